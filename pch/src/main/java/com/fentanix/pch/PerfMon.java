package com.fentanix.pch;

/**
 * This abstract base class defines the API for a monitor for the OpenPCH.
 * OpenPCH needs information about the health of the running process as well
 * as the operating system statistics. This API is purposefully basic and has
 * simple semantics so that implementations, here with MS Windows' and rstat,
 * are simple to implement.
 * <p>
 * The <code>getXXX</code> set of methods presume that the data has been
 * requested and its results awaited.  The <code>getXXX</code> set of methods
 * is non-blocking and provides access to internally cached results of the OS.
 *
 * <pre>

 PerfMon.requestData()
 PerfMon.waitForResults()
 ...
 PerfMon.getCPtime(<CPUSTAT>)
 PerfMon.getDKxfer(<disk index>)
 PerfMon.getContextSwitches()

 * </pre>
 *
 */

public abstract class PerfMon {

    /**
     * Equals the number of distinct CPU_* indices, 0 through 3.
     */
    static final int	CPUSTATES   = 4;

    public static final int	CPU_USER    = 0;
    /**
     * CPU_INTERRUPT and CPU_WIO share index 1, so getCPtime(1) holds only one of the two figures,
     * not both.
     */
    public static final int	CPU_INTERRUPT = 1;
    public static final int	CPU_WIO     = 1;
    public static final int	CPU_SYS     = 2;
    public static final int	CPU_IDLE    = 3;

    /**
     * index is one of the CPU_* constants, in the range 0 to CPUSTATES - 1.
     */
    public abstract long getCPtime(int index);

    public abstract int getNDrives();

    public abstract long getDKxfer(int i);

    public abstract long getPgIn();
    public abstract long getPgOut();
    public abstract long getSwapIn();
    public abstract long getSwapOut();
    public abstract long getInterrupts();
    public abstract int getPacketsIn();
    public abstract int getErrorsIn();
    public abstract int getErrorsOut();
    public abstract int getCollisions();
    public abstract long getContextSwitches();
    public abstract long getBootTime();
    public abstract long getPacketsOut();

    /**
     * Call requestData and then waitForResults before any getter; the getters only read the cached
     * results and do not refresh them.
     */
    public abstract void requestData();
    public abstract boolean waitForResults();

    public abstract long getMemAvailable();

    public abstract long lookupCounter(String counter);

    //
    // Indicates that the current performance monitor object is will no
    // longer be used.  Gives it a chance to free up resources it may be
    // holding onto.
    //
    public abstract void close();
}
