/*
 * Measures intervals with System.nanoTime, or with currentTimeMillis scaled to nanoseconds when
 * the timerMode property equals 2.
 */
package com.fentanix.pch.internal;

public final class HiResInterval15 implements Interval

{
	boolean UseMillis = false;

	public HiResInterval15() {

		if(null != System.getProperty("com.fentanix.apiimpl.smm.timerMode") &&
				System.getProperty("com.fentanix.apiimpl.smm.timerMode").equals("2")) {
			UseMillis = true;
		}

	}

	public long begin() {
		if(UseMillis) {
			return (System.currentTimeMillis())*1000000;
		}
		return (System.nanoTime());
	}

	public long end(long begin_ticks) {
		long elapsed = 0;
		if(UseMillis) {
			elapsed = (System.currentTimeMillis())*1000000 -  begin_ticks;
		} else {	
			elapsed = (System.nanoTime()) - begin_ticks;
		}
		// Clamps a negative difference, such as a wall clock stepped backwards, to zero.
		if(0 > elapsed) elapsed = 0;
		return (elapsed);
	}

}
