package dorlavex.common;

/**
 *
 * Critical Section is provide the same function like C#
 *
 */
public final class CCriticalSection {

    protected Object _monitor = new Object();
    protected boolean using = false;

    public CCriticalSection() {
    }

    /**
     * Lock current thread and wait until no other thread holds the section!
     */
    public void Lock() {
        // Not reentrant: a thread calling Lock twice waits on itself. An interrupt is kept
        // pending until the section is taken.
        boolean interrupted = false;
        try {
            synchronized (_monitor) {
                while (using) {
                    try {
                        _monitor.wait();
                    } catch (InterruptedException ie) {
                        interrupted = true;
                    }
                }
                using = true;
            }
        } catch (Exception e) {
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Leave the section and wake one waiting thread
     */
    public void Unlock() {
        // Any thread may unlock; ownership is not checked.
        synchronized (_monitor) {
            using = false;
            _monitor.notify();
        }
    }


}
