package com.fentanix.pch;

/**
 * interface representing a data accumulator, which enables the
 * recording of positive values and event counts.
 *
 * @see         Meter
 * @see         AveragingMeter
 */
public interface Accumulator {

    /**
     * records a positive number, and sets the value of the
     * <code>Accumulator</code> to the time in milliseconds since the
     * last recording.
     *
     * @param value		the positive value to record
     */
    public abstract void recordValue(long value);

    /**
     * records a positive number, and sets the value of the
     * <code>Accumulator</code> to the time in milliseconds since the
     * last recording.
     *
     * @param value		the positive value to record
     * @param weight		is <code>false</code> to record an event, otherwise
     *			<code>true</code> if interested in milliseconds
     */
    public abstract void recordValue(long value, boolean weight);

    /**
     * @return		the <code>Event</code> this <code>Accumulator</code> is
     *			recording on
     * @see Event
     */
    public abstract Event getEvent();

    /**
     * @return		the current value of the <code>Accumulator </code>
     */
    public abstract double getValue();

}
