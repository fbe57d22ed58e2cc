/*
 * Samples system counters on Linux by reading text files under /proc on each requestData() call
 * and caching them in fields that the getters return unchanged until the next call. /proc/stat is
 * parsed first, then /proc/vmstat may override its page and swap values, then disk, memory and
 * interface counters are read; each later file has its own try, so its failure keeps earlier
 * values. nCounters tallies parsed lines for hasAllCounters(), and results records whether the
 * /proc/stat pass finished, which waitForResults() reports without blocking.
 */
package com.fentanix.pch;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * This is the Linux version of the OpenPerfMon API.  It uses the
 * Linux pre-defined kernel API.  The entries needed to
 * power this API are: /proc/stat, /proc/diskstats, /proc/meminfo,
 * /proc/net/dev
 *
 */
public final class LinuxPerfMon extends PerfMon {

    /**
     * Indexed by the PerfMon CPU_ constants and filled only from the aggregate cpu line.
     */
    private final long cptime[] = new long[PerfMon.CPUSTATES];
    private int nDrives = 0;
    /**
     * Per-drive totals indexed by the number after sda; starts with four slots, grows when a
     * higher index appears, and neither it nor nDrives shrinks between calls.
     */
    private long dkXfer[] = new long[4];
    private long pgIn, pgOut;
    private long swapIn, swapOut;
    private long interrupts;
    private int packetsIn, packetsOut;
    private int errorsIn, errorsOut;
    private int collisions;
    private long contextSwitches;
    private long bootTime;
    private long memAvailable;

    private boolean results = false;
    private int nCounters = 0;

    public final long getCPtime(int index) { return cptime[index]; }
    public final int getNDrives( ) { return nDrives; }
    public final long getDKxfer(int i) { return dkXfer[i]; }
    public final long getPgIn() { return pgIn; }
    public final long getPgOut() { return pgOut; }
    public final long getSwapIn() { return swapIn; }
    public final long getSwapOut() { return swapOut; }
    public final long getInterrupts() { return interrupts; }
    public final int getPacketsIn() { return packetsIn; }
    public final int getErrorsIn() { return errorsIn; }
    public final int getErrorsOut() { return errorsOut; }
    public final int getCollisions() { return collisions; }
    public final long getContextSwitches() { return contextSwitches; }
    public final long getBootTime() { return bootTime; }
    public final long getPacketsOut() { return packetsOut; }

    public final void requestData() { 
	// Reset so hasAllCounters() reflects only this pass.
	nCounters = 0;
	try {

	    // a. /proc/stat

	    BufferedReader in =
                       new BufferedReader(new FileReader("/proc/stat"));
	    String line;

	    while ( (line = in.readLine()) != null ) {

	        String fields[] = line.split(" +");
		if ( fields == null || fields.length < 1 ) continue;

		// Columns are taken as read: 1 and 2 summed into user, 3, 6 and 7 into system, 5 into
		// interrupt and 4 into idle.
		if ( fields[0].equals("cpu") ) {
		    cptime[CPU_USER] = Long.parseLong(fields[1]) +
				       Long.parseLong(fields[2]);
		    cptime[CPU_SYS] =
			Long.parseLong(fields[3]) +
			Long.parseLong(fields[6]) +
			Long.parseLong(fields[7]);
		    cptime[CPU_INTERRUPT] = Long.parseLong(fields[5]);
		    cptime[CPU_IDLE] = Long.parseLong(fields[4]);
		    nCounters++;
		} else if ( fields[0].equals("ctxt") ) {
		    contextSwitches = Long.parseLong(fields[1]);
		    nCounters++;
		} else if ( fields[0].equals("btime") ) {
		    bootTime = Long.parseLong(fields[1]);
		    nCounters++;
		} else if ( fields[0].equals("swap") ) {
		    swapIn = Long.parseLong(fields[1]);
		    swapOut = Long.parseLong(fields[2]);
		    nCounters++;
		} else if ( fields[0].equals("page") ) {
		    pgIn = Long.parseLong(fields[1]);
		    pgOut = Long.parseLong(fields[2]);
		    nCounters++;
		} else if ( fields[0].equals("intr") ) {
		    interrupts = Long.parseLong(fields[1]);
		    nCounters++;
		}
	    }

	    in.close();

	    // Current kernels keep the page and swap counts in /proc/vmstat

	    try {
		in = new BufferedReader(new FileReader("/proc/vmstat"));

		while ( (line = in.readLine()) != null ) {
		    String fields[] = line.split(" +");
		    if ( fields[0].equals("pgpgin") ) pgIn = Long.parseLong(fields[1]);
		    else if ( fields[0].equals("pgpgout") ) pgOut = Long.parseLong(fields[1]);
		    else if ( fields[0].equals("pswpin") ) swapIn = Long.parseLong(fields[1]);
		    else if ( fields[0].equals("pswpout") ) swapOut = Long.parseLong(fields[1]);
		}

		in.close();
	    } catch (Exception e1) {}

	    // b. /proc/diskstats

	    try {
		in = new BufferedReader
			    (new FileReader("/proc/diskstats"));
	    
		while ( (line = in.readLine()) != null ) {

		    // 8  0 sda 107585 664030 2184102 1169554 38197 98604 1906784 3113440 0 165795 4282041

		    String [] fields = line.trim().split(" +");
		    // Only names starting with sda and longer than three characters count, so the bare sda
		    // line is skipped and sda2 stores into index 2, raising nDrives to 3; a non-numeric
		    // suffix throws and ends this file's pass with earlier values kept.
		    if ( !fields[2].startsWith("sda") ) continue;
		    if ( fields[2].length() > 3 ) {
			int i = Integer.parseInt(fields[2].substring(3));
			if ( i+1 > nDrives ) {
			    nDrives = i + 1;
			}
			// An index of 4 or more copies the array into one of length i+1, e.g. sda6 gives
			// length 7.
			if ( i >= dkXfer.length ) {
			    long new_dkXfer[] = new long[i+1];
			    System.arraycopy(dkXfer, 0, new_dkXfer, 0,
					     dkXfer.length);
			    dkXfer = new_dkXfer;
			} 
			dkXfer[i] = Long.parseLong(fields[3]) +
				    Long.parseLong(fields[7]);
			nCounters++;
		    }
		}

		in.close();
	    } catch (Exception e2) {}

	    // c. /proc/meminfo
	    
	    try {
		in = new BufferedReader(new FileReader("/proc/meminfo"));
	    
		while ( (line = in.readLine()) != null ) {

		    // MemTotal:      1028792 kB
		    // MemFree:         61784 kB
		    // Buffers:         62364 kB

		    if ( !line.startsWith("MemFree") ) continue;
		    // Splitting on spaces puts the number in fields[1]; it is stored as read, with no unit
		    // conversion.
		    String [] fields = line.split(" +");
		    memAvailable = Long.parseLong(fields[1]);
		    nCounters++;
		}

		in.close();
	    } catch (Exception e3) {}

	    // d. /proc/net/dev
	    
	    try {
		in = new BufferedReader(new FileReader("/proc/net/dev"));
		// Zeroed first because the loop below sums over every eth interface, and each call must
		// start from nothing.
		collisions = 0; errorsOut = 0; errorsIn = 0;
		packetsOut = 0; packetsIn = 0;
	    
		while ( (line = in.readLine()) != null ) {

		    // eth0:40458023 217945 1 0 0 0 0 0  27483341 112985 0 0 0 0 0 1

		    line = line.trim();
		    if ( !line.startsWith("eth") ) continue;
		    // Splitting on spaces and colons puts the name at fields[0] and the first number at
		    // fields[1], so for the sample line packetsIn adds 217945 from fields[2]; each value
		    // is cut to int before summing.
		    String fields[] = line.split("[ :]+");
		    // 32-bit counters, as rstatd reports them
		    packetsIn += (int)Long.parseLong(fields[2]);
		    errorsIn += (int)Long.parseLong(fields[3]);
		    packetsOut += (int)Long.parseLong(fields[10]);
		    errorsOut += (int)Long.parseLong(fields[11]);
		    collisions += (int)Long.parseLong(fields[14]);
		    nCounters++;
		}

		in.close();
	    } catch (Exception e4) {
		try { in.close(); } catch (Exception e5) {}
	    }
	    // Reached only when /proc/stat was read in full; failures in the later files never clear
	    // it.
	    results = true;
	} catch (Exception e) {
	    results = false;
	}
    }

    public final boolean waitForResults() { 
	return results;
    }

    public final long getMemAvailable() { return memAvailable; }
    /**
     * No named counters are read here, so the result is always 0.
     */
    public final long lookupCounter(String counter) { return 0; }

    public void close() { }

    public final boolean hasAllCounters() {
	// CPUSTATES+2 is 6, so any six parsed lines pass, e.g. cpu, ctxt, btime, intr, one drive and
	// MemFree.
	return nCounters >= (CPUSTATES + 2);
    }
}
