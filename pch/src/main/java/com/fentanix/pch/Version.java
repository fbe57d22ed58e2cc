package com.fentanix.pch;

/**
 * PCH Version and date built.
 */
public final class Version {
	/**
	 * These are compile-time constants, so referencing classes inline them and must be recompiled
	 * after a change.
	 */
	public static final String buildVersion = "5.0.0.129";
	public static final String buildDate    = "Mon 10.21.2013";
	public static final String buildLine    = "pch511.129";
}
