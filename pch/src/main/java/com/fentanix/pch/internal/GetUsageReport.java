package com.fentanix.pch.internal;

import org.apache.log4j.Logger;

/**
 * Interface to get the usage report
 */
public interface GetUsageReport
{

	/**
	 * Gets the usage report.
	 * 
	 * @param startTime
	 *            the start time
	 * @param endTime
	 *            the end time
	 * @param sender
	 *            the sender
	 */
	void getUsageReport(long startTime, long endTime, Sender sender);

	/**
	 * Gets the user list.
	 * 
	 * @param sender
	 *            the sender
	 */
	void getUserList(Sender sender);

	/**
	 * Gets the user history.
	 * 
	 * @param sender
	 *            the sender
	 */
	void getUserHistory(Sender sender);

	/**
	 * Lookup child.
	 * 
	 * @param name
	 *            the name
	 * @return the object
	 */
	Object lookupChild(String name);

	/**
	 * List counters.
	 * 
	 * @param sendHistory
	 *            the send history
	 * @return the list of counters
	 */
	String listCounters(boolean sendHistory);

	/**
	 * Gets the logger.
	 * 
	 * @return the logger
	 */
	Logger getLogger();

	/**
	 * Returns the counters for the given name.
	 * 
	 * @param name
	 *            the name
	 * @return the string
	 */
	String returnCounters(String name);
}
