package com.fentanix.pch;

/**
 * A class used to store a general numeric value.
 *
 * @see         Event
 */

public abstract class Meter {

    /**
     * Sets the value of a Meter.
     * @param val The new value of the Meter
     */
    public abstract void setValue(long val);

    /**
     * Increments the value of a Meter.
     * @param val The new value to add to the Meter
     */
    public abstract void incrementValue(long val);

    /**
     * Increments the value of a Meter by one.
     */
    public abstract void incrementValue();

    /**
     * lookup the <code>Meter</code> object
     *
     * @param str		the name of the <code>Meter</code> object
     * @return			the <code>Meter</code> object
     */
    public abstract Meter lookupMeter(String str);

    /**
     * @return		the current value of this <code>Meter</code> object
     */
    public abstract long getValue();

    /**
     * lookup the <code>AveragingMeter</code> object
     *
     * @param name the numeric name of the <code>AveragingMeter</code>
     * @param type the MeterType of the <code>AveragingMeter</code>.  If
     * a meter of this type and name is not found, it is created with
     * default values for range and units.
     * @return The <code>AveragingMeter</code> object, or null if not
     * found and not created.
     * @see AveragingMeter
     */
    public abstract AveragingMeter lookupAveragingMeter(String name, AveragingMeter.MeterType type, long range);

}
