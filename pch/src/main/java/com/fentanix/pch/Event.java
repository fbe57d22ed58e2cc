package com.fentanix.pch;

/**
 * The <code>Event</code> class holds a variety of statistics about an
 * abstract 'event'.  An Event may be an activated user thread, a
 * remote procedure call, a processed file, etc.  Dump the
 * PerfMon to a web page to see the statistics structure.
 *
 * <UL><LI> 1.  number of invocations</LI>
 * <LI> 2.  time of last activation</LI>
 * <LI> 3.  numeric statistics on:<UL><LI> data throughput</LI>
 * <LI> CPU utilization</LI>
 * <LI> elapsed time</LI>
 * <LI> performance counters</LI></UL></LI>
 * </UL>
 *
 * The user activates a <code>recordEvent()</code> call to update statistics
 * about the event.
 *
 * @see         Accumulator
 * @see         Container
 */
public abstract class Event {

    /**
     * increments the event counter and records the activation time
     *
     */
    public abstract void recordEvent();

    /**
     * increments the event counter by <code>count</code> and
     * records the activation time
     *
     * @param count	the specified quantity to add to the counter
     */
    public abstract void recordEvent(int count);

    /**
     * accessor for the <code>Event </code> counter
     *
     * @return		the counter value for this <code>Event</code>
     */
    public abstract long getCount();

    /**
     * provides a simple toString()
     *
     * @return		the name of this <code>Event</code>
     */
    public abstract String toString();

    /**
     * lookup an existing <code>Accumulator</code> contained in this
     * <code>Event</code> object or create and insert it if necessary.
     * An <code>Accumulator</code> can be used to store general
     * quantities over time, including throughput.  It can also be
     * inserted into a Thread Pool object to receive feedback about
     * activities.
     *
     * @param str		the name of the <code>Accumulator </code> object
     * @return			the <code>Accumulator</code> object
     * @see Accumulator
     */
    public abstract Accumulator lookupAccumulator(String str);

    /**
     * lookup an existing <code>Event</code> contained in this
     * <code>Event</code> object or create and insert it if necessary.
     * An <code>Event</code> can be used to store high level event
     * information. It can also be inserted into a Thread Pool object
     * to receive feedback about activities.
     *
     * @param str		the name of the <code>Event</code> object
     * @return			the <code>Event</code> object
     * @see Container
     */
    public abstract Event lookupEvent(String str);

    /**
     * lookup an existing <code>Event</code> contained in this
     * <code>Event</code> object or create and insert it if necessary
     * and <code>createFlag</code> is <code>true</code>.
     * An <code>Event</code> can be used to store high level event
     * information. It can also be inserted into a Thread Pool
     * object to receive feedback about activities.
     *
     * @param str the name of the <code>Event</code> object
     * @param createFlag	specifies that if the requested Event is in fact
     *			<code>null</code>, then it can can be created and inserted
     * @return the <code>Event</code> object
     */
    public abstract Event lookupEvent(String str, boolean createFlag);

    /**
     * lookup an existing <code>Meter</code> contained in this
     * <code>Event</code> object.  A <code>Meter</code> can be used
     * to store a general numeric counter.
     *
     * @param str		the name of the <code>Meter</code> object
     * @return			the <code>Meter</code> object or <code>null</code>
     *			if not found
     * @see Meter
     * @see Container
     */
    public abstract Meter lookupMeter(String str);

    /**
     * lookup an existing <code>AveragingMeter</code> contained in this
     * <code>Event</code> object.  An <code>AveragingMeter</code> can be used
     * to store a time-weighted average of a value over time.
     *
     * @param name the numeric name of the <code>AveragingMeter</code>
     * @param type the MeterType of the <code>AveragingMeter</code>.  If
     * a meter of this type and name is not found, it is created with
     * default values for range and units.
     * @return The <code>AveragingMeter</code> object, or null if not
     * found and not created.
     * @see AveragingMeter
     */
    public abstract AveragingMeter lookupAveragingMeter(String name, 
						     AveragingMeter.MeterType type, 
						     long range);
}
