package com.fentanix.pch;

/**
 * interface representing a positive duration.  The duration is
 * defined between a <code>start()</code> call and a <code>stop()</call>
 * call.  The duration is computed as the time difference in
 * milliseconds.
 *
 * @see			Accumulator
 */
public interface Duration {

    /**
     * starts an interval for a time interval
     */
    public abstract void start();

    /**
     * starts an interval for a time interval.
     *
     * @param throughput	specifies an accumulator which will receive a value
     * if the duration since the last time a start() was true is positive.
     * @see			Accumulator
     */
    public abstract void start(Accumulator throughput);

    /**
     * records the number of milliseconds since the last start() was
     * issued, and samples the data size, if an accumulator was
     * specified.
     * The execution is done asynchronously, for performance purposes.
     * The actual recording thus occurs sometime after stop() returns.
     *
     * @return		returns the number of milliseconds sampled since the
     *			<code>start()</code> call was made.
     */
    public abstract long stop();

    /**
     * records the number of milliseconds since the last start() was
     * issued, and samples the data size, if an accumulator was specified
     *
     * @param doWait	if <code>doWait</code> is <code>true</code>, causes the
     *			recording is done synchronously---the operation will be
     *			visible in the PerfDump output when this method
     *			returns.  Otherwise, if <code>doWait</code> is
     *			<code>false</code>, the recording is done
     *			asynchronously---the operation will be visible
     *			sometime in the future.
     * @return		returns the number of milliseconds sampled since the
     *			<code>start()</code> call was made.
     */
    public abstract long stop(boolean doWait);

}
