package com.fentanix.pch;

import com.fentanix.pch.internal.Interval;

/**
 * This OpenPerfMon library for MS Windows is implemented using native calls.
 * The methods in the library encapsulate the internal numeric data gleamed
 * from broadcast messages on the network and status queries from the
 * operating system that represent system performance statistics.  The netstats
 * queried are from the local host. The OS calls to query the internal
 * data representing system counters is encapsulated in the native
 * WinPerfMon functions.
 * <P>
 * The order of events are as follows:
 * <pre>
 * 1. <PerfMonServer>.refreshData()
 *    2. <PerfMon>.requestData()
 *       3. Decode the result field for the appropriate performance parameter.
 *    4. Wait for the thread through a PerfMon.waitForResults().
 *    5. Fill all local variables with queried values in PerfMon.
 * </pre>
 *
 * WinPerfMon.java implements the PerfMon abstraction.
 *
 */
public class WinPerfMon extends PerfMon implements Interval
{
    static {
	// The native library is loaded when the class initializes; if it cannot be found, the class
	// cannot be used.
	System.loadLibrary("WinPerfMon");
    }

    private static final int CPU_USER = 0;
    private static final int CPU_INTERRUPT = 1;
    private static final int CPU_SYS = 2;
    public static final int CPU_IDLE = 3;

    /**
     * Matches the two drive fields read by getDKxfer.
     */
    private static final int DK_NDRIVES = 2;

    private long cptime0 = 0;
    private long cptime1 = 0;
    private long cptime2 = 0;
    private long cptime3 = 0;
    private long m_dkxfer0 = 0;
    private long m_dkxfer1 = 0;
    private long m_pgin = 0;
    private long m_pgout = 0;
    private long m_interrupts = 0;
    private long m_contextSwitches = 0;
    private final long m_bootTime = 0;
    private long m_memAvailable = 0;
    private int m_packetsIn = 0;
    private int m_packetsOut = 0;
    private int m_errorsIn = 0;
    private int m_errorsOut = 0;
    private final int m_collisions = 0;

    /**
     * The native requestData is the only refresh step; these getters just return the stored
     * fields.
     */
    public final long getCPtime (int index)
    {
	switch(index) {

	case CPU_USER:
	    return cptime0;

	case CPU_INTERRUPT:
	    return cptime1;

	case CPU_SYS:
	    return cptime2;

	// Any index outside 0..2, including a negative one, returns the idle time.
	default:
	case CPU_IDLE:
	    return cptime3;

	}
    }

    /**
     * Any index other than 0 returns the second drive.
     */
    public final long getDKxfer(int i) { return (i == 0 ? m_dkxfer0 : m_dkxfer1);}
    public final long getPgIn() { return m_pgin; }
    public final long getPgOut() { return m_pgout; }
    /**
     * Swap counts, collisions and boot time are always 0 on this platform class.
     */
    public final long getSwapIn() { return 0;}
    public final long getSwapOut() { return 0;}
    public final long getInterrupts() { return m_interrupts; }
    public final int getPacketsIn() { return m_packetsIn; }
    public final int getErrorsIn() { return m_errorsIn; }
    public final int getErrorsOut() { return m_errorsOut; }
    public final int getCollisions() { return 0; }
    public final long getContextSwitches() { return m_contextSwitches; }
    public final long getBootTime() { return 0; }
    public final long getPacketsOut() { return m_packetsOut; }
    public final long getMemAvailable() { return m_memAvailable; }

    public native void requestData();

    public native long lookupCounter(String counter);

    /**
     * Always true, so callers go straight on after requestData.
     */
    public final boolean waitForResults() {
	return true;
    }

    public final int getNDrives() {
	return DK_NDRIVES;
    }
    
    public void close() { }

    public WinPerfMon() {}

    /* Interval */
    public native long begin();
    public native long end(long context);
    /* Interval */
}
