package com.fentanix.pch.internal;

/** Interface of methods required to provide accurate call interval timing */
public interface Interval
{
    /** Returns the opaque clock tick value, to be used by end */
    long begin();

    /** Returns the interval in nanoseconds since the most recent begin() method call that returned the ticks argument */
    long end(long ticks);
}
