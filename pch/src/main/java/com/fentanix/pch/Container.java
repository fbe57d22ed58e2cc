package com.fentanix.pch;

/**
 * the <code>Container</code> class is the abstract base class for all
 * classes that hold (or contain) PerfMon objects.
 *
 * @see Meter
 * @see AveragingMeter
 * @see Event
 */
public abstract class Container {

    /**
     * lookup an existing <code>Meter</code> contained in this
     * <code>Container</code> object.
     *
     * @param str		the name of the <code>Meter </code> object
     * @return			the <code>Meter</code> object, or <code>null</code>
     *			if not found.
     */
    public abstract Meter lookupMeter(String str);

    /**
     * lookup an existing <code>Event</code> contained in this
     * <code>Container</code> object or create and insert it if necessary.
     *
     * @param ec		the <code>EventClass</code> of the
     *			<code>Event</code> if to be newly constructed
     * @param str		the name of the <code>Event </code> object
     * @return			the <code>Event</code> object
     */
    public abstract Event lookupEvent(PCHeventClass ec, String str);

    /**
     * lookup an existing <code>Container</code> contained in this
     * <code>Container</code> object.
     *
     * @param str		the name of the <code>Container</code> object
     * @return			the <code>Container</code> object, or
     *			<code>null</code> if not found.
     * @see Container
     */
    public abstract Container lookupContainer(String str);

    /**
     * lookup an existing <code>AveragingMeter</code> contained in this
     * <code>Container</code> object.
     *
     * @param name the name of the <code>AveragingMeter</code>
     * @param type the <code>MeterType</code> of the <code>AveragingMeter</code>.
     * If an <code>AveragingMeter</code> with <code>name</code> and
     * <code>type</code> is not found, it is created with default
     * values for <code>range</code> and <code>units</code>.
     * @return The <code>AveragingMeter</code> object, or <code>null</code>
     * if not found and not created.
     */

    public abstract AveragingMeter lookupAveragingMeter
           (String name, AveragingMeter.MeterType type, long range);

}
