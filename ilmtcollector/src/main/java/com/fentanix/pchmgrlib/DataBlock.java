package com.fentanix.pchmgrlib;

/**
 * A block of counters sent by a Listener, handed to {@link Listener#processDataBlock}.
 * No caller reads one yet, so it has no members.
 */
public class DataBlock {
}
