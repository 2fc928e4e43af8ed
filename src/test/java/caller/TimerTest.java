package caller;

import com.ibm.correlation.ACTContext;
import com.ibm.correlation.EngineCollectionException;
import com.ibm.correlation.EngineException;
import com.ibm.correlation.ITimer;
import com.ibm.correlation.IWakeUp;
import com.ibm.correlation.engine.ACTEngineFactory;
import com.ibm.correlation.engine.IEngine;
import com.ibm.correlation.engine.IEngineExceptionListener;
import com.ibm.correlation.engine.RuleSet;
import com.ibm.correlation.engine.util.scheduler.J2EETimerImpl;
import com.ibm.correlation.engine.util.scheduler.J2SETimerImpl;
import com.ibm.correlation.messages.Catalog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.naming.InitialContext;

import commonj.timers.Timer;
import commonj.timers.TimerListener;

import junit.framework.TestCase;
import stubs.StubBootstrapContext;
import stubs.StubTimerManager;

/**
 * Timers: wake-ups on the plain Java timer, the J2CA container's timer and the
 * application server's TimerManager.
 */
public class TimerTest extends TestCase
{
    List fired = Collections.synchronizedList(new ArrayList());
    List heard = Collections.synchronizedList(new ArrayList());
    CountDownLatch latch;
    StubTimerManager tm = new StubTimerManager();
    IEngineExceptionListener listener = new IEngineExceptionListener() {
        public void handleEngineException(EngineCollectionException ex) {
            heard.add(ex);
        }
    };

    /** Records its data and thread; fails when told to, once the time "until" has passed. */
    class WakeUp implements IWakeUp {
        boolean fail;
        long until;
        String thread;

        public void wakeUp(Object data) throws EngineException {
            thread = Thread.currentThread().getName();
            fired.add(data);
            latch.countDown();
            while (System.currentTimeMillis() <= until) {
                Thread.yield();
            }
            if (fail) throw new EngineException("ENGINE_INTERNAL_ERROR");
        }
    }

    protected void setUp() throws Exception {
        new InitialContext().rebind("java:comp/env/tm/ACTTimerManager", tm);
    }

    /** The engine's timer, as a rule reaches it through its scope. */
    static ITimer timerOf(IEngine engine) throws EngineException {
        RuleSet rs = new RuleSet(new ACTContext(), "rs");
        engine.setRuleSet(rs);
        return rs.getScope().getEngine().getTimer();
    }

    static IEngine engine(String timerClass, HashMap providers) throws EngineException {
        Properties props = new Properties();
        if (timerClass != null) props.setProperty(IEngine.TIMER_CLASS, timerClass);
        return ACTEngineFactory.createEngine(new ACTContext(), props, providers);
    }

    void await(int count) throws InterruptedException {
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        assertEquals(count, fired.size());
    }

    public void testJ2seTimer() throws Exception {
        IEngine engine = engine(J2SETimerImpl.class.getName(), null);
        engine.setEngineExceptionListener(listener);
        ITimer timer = timerOf(engine);
        latch = new CountDownLatch(3);
        WakeUp last = new WakeUp(), removed = new WakeUp(), failing = new WakeUp();
        failing.fail = true;

        timer.addWakeUp(20, new WakeUp(), "once");
        timer.addWakeUp(20, removed, "removed");
        timer.removeWakeUp(removed);
        timer.addWakeUp(30, failing, "failing");
        timer.addWakeUp(60, last, "last");
        try {
            timer.addWakeUp(60, last, "again");
            fail();
        } catch (IllegalStateException e) {
            assertEquals(Catalog.getMessage("DUPLICATE_SCHEDULING_ERROR", last), e.getMessage());
        }
        try {
            timer.addWakeUp(0, new WakeUp(), "none");
            fail();
        } catch (IllegalArgumentException e) {
        }
        await(3);
        assertEquals(RuleSetTest.list(new String[] { "once", "failing", "last" }), fired);
        assertEquals(1, heard.size());

        engine.shutdown();
        try {
            timer.addWakeUp(20, new WakeUp(), "after");
            fail();
        } catch (RuntimeException stopped) {
        }
    }

    public void testJ2caBootstrapContextTimer() throws Exception {
        HashMap providers = new HashMap();
        providers.put(IEngine.J2CA_BOOTSTRAP_CONTEXT, new StubBootstrapContext());
        IEngine engine = engine(J2SETimerImpl.class.getName(), providers);
        latch = new CountDownLatch(1);
        WakeUp wakeUp = new WakeUp();

        timerOf(engine).addWakeUp(20, wakeUp, "j2ca");
        await(1);
        assertEquals(StubBootstrapContext.TIMER_THREAD, wakeUp.thread);
        engine.shutdown();
    }

    public void testJ2eeTimerManager() throws Exception {
        IEngine engine = engine(J2EETimerImpl.class.getName(), null);
        engine.setEngineExceptionListener(listener);
        ITimer timer = timerOf(engine);
        latch = new CountDownLatch(4);
        WakeUp removed = new WakeUp(), failing = new WakeUp();

        timer.addWakeUp(60, new WakeUp(), "later");
        timer.addWakeUp(20, new WakeUp(), "sooner");
        timer.addWakeUp(40, removed, "removed");
        timer.removeWakeUp(removed);
        timer.addWakeUp(30, failing, "failing");
        failing.fail = true;
        failing.until = System.currentTimeMillis() + 60;
        timer.addWakeUp(100, new WakeUp(), "last");
        await(4);
        assertEquals(RuleSetTest.list(new String[] { "sooner", "failing", "later", "last" }), fired);
        assertEquals(1, heard.size());

        engine.shutdown();
        try {
            tm.schedule((J2EETimerImpl) timer, 10);
            fail();
        } catch (IllegalStateException stopped) {
        }
    }

    /** The soonest wake-up is removed while the next one is already due: the next still runs. */
    public void testJ2eeRemoveSoonestWhenNextIsDue() throws Exception {
        IEngine engine = engine(J2EETimerImpl.class.getName(), null);
        ITimer timer = timerOf(engine);
        latch = new CountDownLatch(1);
        final CountDownLatch busy = new CountDownLatch(1);
        // Another component's expiry holds the server's timer thread meanwhile.
        tm.schedule(new TimerListener() {
            public void timerExpired(Timer t) {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                }
            }
        }, 1);
        WakeUp removed = new WakeUp();

        timer.addWakeUp(20, removed, "removed");
        timer.addWakeUp(30, new WakeUp(), "due");
        timer.removeWakeUp(removed);
        Thread.sleep(60);
        timer.addWakeUp(10000, new WakeUp(), "later");
        busy.countDown();
        await(1);
        assertEquals("due", fired.get(0));
        engine.shutdown();
    }

    /** Removals made on one thread while another adds and removes wake-ups are none of them lost. */
    public void testJ2eeRemoveWhileAdding() throws Exception {
        IEngine engine = engine(J2EETimerImpl.class.getName(), null);
        final ITimer timer = timerOf(engine);
        final AtomicReference toRemove = new AtomicReference();
        Thread remover = new Thread() {
            public void run() {
                while (!isInterrupted()) {
                    IWakeUp w = (IWakeUp) toRemove.getAndSet(null);
                    if (w != null) timer.removeWakeUp(w);
                }
            }
        };
        remover.start();
        WakeUp mine = new WakeUp();
        try {
            for (int i = 0; i < 5000; i++) {
                WakeUp other = new WakeUp();
                timer.addWakeUp(100000, other, "other");
                toRemove.set(other);
                // Refused as a duplicate when the removal below was lost in an earlier round.
                timer.addWakeUp(100000, mine, "mine");
                timer.removeWakeUp(mine);
                while (toRemove.get() != null) {
                    Thread.yield();
                }
            }
        } finally {
            remover.interrupt();
            engine.shutdown();
        }
    }

    public void testDefaultTimerChoice() throws Exception {
        String root = System.getProperty("was.install.root");
        try {
            System.setProperty("was.install.root", "/opt/server");
            IEngine server = engine(null, null);
            assertTrue(timerOf(server) instanceof J2EETimerImpl);
            server.shutdown();
            HashMap providers = new HashMap();
            providers.put(IEngine.J2CA_BOOTSTRAP_CONTEXT, new StubBootstrapContext());
            IEngine container = engine(null, providers);
            assertTrue(timerOf(container) instanceof J2SETimerImpl);
            container.shutdown();

            System.clearProperty("was.install.root");
            try {
                engine(null, null);
                fail();
            } catch (EngineException e) {
                RecordingRule.assertMessage(e, "NO_TIMER_FOR_ENGINE", null);
            }
        } finally {
            if (root != null) System.setProperty("was.install.root", root);
            else System.clearProperty("was.install.root");
        }
    }
}
