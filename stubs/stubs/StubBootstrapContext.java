/*
 * Stand-in for the BootstrapContext that a J2CA container hands to a resource adapter.
 * Only createTimer works, as J2SETimerImpl calls it: it gives a real java.util.Timer,
 * whose thread is named after this stand-in. The other methods throw
 * UnsupportedOperationException.
 */
package stubs;

import java.util.Timer;

import javax.resource.spi.BootstrapContext;
import javax.resource.spi.XATerminator;
import javax.resource.spi.work.WorkManager;
import javax.transaction.TransactionSynchronizationRegistry;

public class StubBootstrapContext implements BootstrapContext
{
    /** The name of the threads of the timers this stand-in creates. */
    public static final String TIMER_THREAD = "StubBootstrapContext-timer";

    public Timer
    createTimer() {
        return new Timer(TIMER_THREAD, true);
    }

    public WorkManager getWorkManager() { throw new UnsupportedOperationException(); }
    public XATerminator getXATerminator() { throw new UnsupportedOperationException(); }
    public boolean isContextSupported(Class c) { throw new UnsupportedOperationException(); }
    public TransactionSynchronizationRegistry getTransactionSynchronizationRegistry() { throw new UnsupportedOperationException(); }
}
