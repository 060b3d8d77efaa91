package dorlavex.common;

/**
 *
 * Auto Reset Event is provide the same function like C#
 *
 */
public class CAutoResetEvent {

    private final Object _monitor = new Object();
    private volatile boolean _isOpen = false;

    public CAutoResetEvent(boolean open) {
        _isOpen = open;
    }

    /**
     * Lock current thread and wait for signal set in another thread!
     */
    public void waitOne() {
        // An interrupt ends the wait silently without consuming the signal.
        try {
            synchronized (_monitor) {
                while (!_isOpen) {_monitor.wait();}
                // Clearing the flag consumes the signal, so each set() releases one waiter.
                _isOpen = false;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Lock current thread and wait for signal set in another thread or timeout!
     */
    public void waitOne(long timeout) {
        try {
            synchronized (_monitor) {
                long t = System.currentTimeMillis();
                while (!_isOpen) {
                    _monitor.wait(timeout);

                    // Check for timeout
                    if (System.currentTimeMillis() - t >= timeout) {
                        break;
                    }
                }
                // The flag is cleared whether the wait ended by signal or by timeout, and the
                // caller cannot tell which.
                _isOpen = false;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Set signal to Auto Reset Event
     */
    public void set() {
        synchronized (_monitor) {
            _isOpen = true;
            // notify wakes a single waiter because only one can consume the signal.
            _monitor.notify();
        }
    }

    /**
     * Reset (clear) signal of an Auto Reset Event
     */
    public void reset() {
        _isOpen = false;
    }

}
