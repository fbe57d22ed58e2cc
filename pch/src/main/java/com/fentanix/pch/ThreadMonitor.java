package com.fentanix.pch;

/**
 * A ThreadMonitor can be used to routinely check a thread.  If a thread
 * fails to "ping" the ThreadMonitor within some interval, it is reported
 * unhealthy.<p>
 *
 * The test thread calls ping() to notify the ThreadMonitor that the thread
 * is still alive.  If the thread fails to ping, the ThreadMonitor will
 * set a health of false for the duration of the stale thread.
 *
 * @see			PerfMonServer.register
 * @see                 PerfMonSever.deregister
 * @see PerfMonServer 
 * @see                 Event
 */
public interface ThreadMonitor {
	

    /**
     * The method used to indicate that the thread is alive.
     *
     */
    public abstract void ping();

    /**
     * Set the time interval, in seconds, in which a ping() call must be received.
     *
     * @param timeInSec     the statistics time interval in seconds
     * @see                 ThreadMonitor
     * @see                 PerfMonServer.register
     * @see                 PerfMonServer.deregister
     */
    public abstract void setInterval(int timeInSec);

    /**
     * @return              the statistics time interval in seconds
     *
     * @see                 ThreadMonitor
     * @see                 PerfMonServer.register
     * @see                 PerfMonServer.deregister
     */
    public abstract int getInterval();

    /**
     * disables the monitor so that it is always healthy.  The monitor
     * remains registered and can be re-enable by a call to ping().
     *
     */
    public abstract void disable();

}
