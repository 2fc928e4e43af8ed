/*
 * Stand-in for the commonj TimerManager (and its Timer) that an application server
 * serves in JNDI for J2EETimerImpl. Only the members J2EETimerImpl calls do work:
 * schedule(TimerListener, long) really fires timerExpired after the delay (a negative
 * delay throws IllegalArgumentException), Timer.cancel and Timer.getScheduledExecutionTime,
 * and stop, after which schedule throws IllegalStateException. Expiries run one at a time
 * on one thread.
 * Every other method throws UnsupportedOperationException.
 */
package stubs;

import commonj.timers.Timer;
import commonj.timers.TimerListener;
import commonj.timers.TimerManager;

import java.util.Date;
import java.util.TimerTask;

public class StubTimerManager implements TimerManager
{
    private final java.util.Timer mTimer = new java.util.Timer(true);

    public Timer
    schedule(final TimerListener listener, long delay) {
        StubTimer timer = new StubTimer(listener, System.currentTimeMillis() + delay);
        mTimer.schedule(timer.mTask, delay);
        return timer;
    }

    /** Stops the timer: its thread ends, and schedule throws IllegalStateException from then on. */
    public void
    stop() {
        mTimer.cancel();
    }

    public boolean isStopped() { throw new UnsupportedOperationException(); }
    public boolean isStopping() { throw new UnsupportedOperationException(); }
    public boolean isSuspended() { throw new UnsupportedOperationException(); }
    public boolean isSuspending() { throw new UnsupportedOperationException(); }
    public void resume() { throw new UnsupportedOperationException(); }
    public void suspend() { throw new UnsupportedOperationException(); }
    public boolean waitForStop(long timeout) { throw new UnsupportedOperationException(); }
    public boolean waitForSuspend(long timeout) { throw new UnsupportedOperationException(); }
    public Timer schedule(TimerListener l, long delay, long period) { throw new UnsupportedOperationException(); }
    public Timer schedule(TimerListener l, Date time) { throw new UnsupportedOperationException(); }
    public Timer schedule(TimerListener l, Date time, long period) { throw new UnsupportedOperationException(); }
    public Timer scheduleAtFixedRate(TimerListener l, long delay, long period) { throw new UnsupportedOperationException(); }
    public Timer scheduleAtFixedRate(TimerListener l, Date time, long period) { throw new UnsupportedOperationException(); }

    /** One scheduled expiry: a task on the java.util.Timer that calls the listener. */
    private static class StubTimer implements Timer
    {
        private final long mTime;

        private final TimerTask mTask;

        StubTimer(final TimerListener listener, long time) {
            mTime = time;
            mTask = new TimerTask() {
                public void run() {
                    listener.timerExpired(StubTimer.this);
                }
            };
        }

        public boolean cancel() { return mTask.cancel(); }
        public long getScheduledExecutionTime() { return mTime; }
        public long getPeriod() { throw new UnsupportedOperationException(); }
        public TimerListener getTimerListener() { throw new UnsupportedOperationException(); }
    }
}
