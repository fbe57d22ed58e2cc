package com.fentanix.pch;

/**
 * interface representing an <code>AveragingMeter</code>.  This interface
 * allows the end user to compute a rolling time average, where the value
 * of the <code>AveragingMeter</code> is defined as the mean positive value
 * recorded in the past <code>n</code> seconds.
 *
 * @see			Meter
 * @see			Accumulator
 */
public interface AveragingMeter {

        /**
         * A enumeration that describes the type of an
         * <code>AveragingMeter</code>.
         * @see PerfMonServer#createAveragingMeter
         * @see PerfMonServer#lookupAveragingMeter
         */
        public static enum MeterType {
                /**
                 * SMA and ROP are the two kinds a caller passes to lookupAveragingMeter together
                 * with a range.
                 */
                SMA,
                ROP}//recording over period

        /**
         * records a positive number, and sets the value of the
         * <code>AveragingMeter</code> to the average second since the
         * last recording.  If <code>val</code> is negative, or if
         * <code>val</code> takes longer to record than a system
         * call, the change is not recorded.
         *
         * @param val		the positive value to record
         */
        public abstract void recordValue(long val);

        public abstract void setTimeRange(long r);
        public abstract long getTimeRange();

        public abstract MeterType getType();

        /**
         * Returns a long, unlike Accumulator.getValue which returns a double, so any fractional
         * part of the mean is not available here.
         */
        public abstract long getValue();

        /**
         * @return		the name of this <code>AverageMeter </code> object
         */
        public abstract String toString();

}
