package com.fentanix.pch.internal;

import jdk.internal.perf.Perf;

/** 
* Interval timing based on the jdk.internal.perf.Perf class
* 
* Uses the high resolution counter (and its frequency) to compute time intervals.
* Although the interval is calculated in nanoseconds, the precision is limited by the frequency.
*/
public final class HiResInterval implements Interval
{
    private final Perf perf = Perf.getPerf();
    private final double ticksPerMicrosecond;

    public HiResInterval()
    {
        // For example, a 10 MHz counter gives 10.0 ticks per microsecond.
        ticksPerMicrosecond = perf.highResFrequency()/1000000.0;
    }

    /** Returns the opaque clock tick value, to be used by end */
    public final long begin() { return (perf.highResCounter()); }

    /** Returns the interval in nanoseconds since the most recent begin() method call that returned the ticks argument */
    public final long end(long begin_ticks) 
    {
        // Ticks times 1000 divided by ticks per microsecond gives nanoseconds, rounded by +0.5.
        // For example, 25 ticks at 10.0 give 2500 ns.
        return ((long)(((perf.highResCounter()-begin_ticks)*1000L)/ticksPerMicrosecond+0.5));
    } 
}
