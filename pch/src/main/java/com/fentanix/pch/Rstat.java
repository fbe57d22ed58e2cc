/*
 * Queries a host's rstat service over UDP and decodes counters from the reply. The private
 * constructor sends a fixed request to port 111 of the host and, from a 28-byte reply, takes the
 * port for later exchanges; only then is the instance ready. Each round is requestData(), which
 * sends a request stamped with a fresh transaction id, then waitForResults(), which receives into
 * m_buf; every getter decodes words from that shared buffer, so values hold whatever the last
 * reply left.
 */
package com.fentanix.pch;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.apache.log4j.Logger;

/**
 * This class encapsulates the list of methods to query the operating
 * system (OS) for its internal performance counters.  It allows the
 * use of the Unix utility rstat which queries the performance data of
 * the current host.
 *
 */
public final class Rstat extends PerfMon {

    /**
     * Same value as PerfMon.CPUSTATES; it fixes the word offsets used by the getters below.
     */
    public static final int CPUSTATES = 4;

    private static final int DK_NDRIVES = 4;
    /**
     * Receive timeout in milliseconds for the socket.
     */
    private static final int TIME_LIMIT = 5000;

    private final byte request[] = {
	(byte) 0x40, (byte) 0x99, (byte) 0xcd, (byte) 0xe6,
	0x00, 0x00, 0x00, 0x00,
	0x00, 0x00, 0x00, 0x02,
	0x00, 0x01, (byte) 0x86, (byte) 0xa0,
	0x00, 0x00, 0x00, 0x02,
	0x00, 0x00, 0x00, 0x03,
	0x00, 0x00, 0x00, 0x00,
	0x00, 0x00, 0x00, 0x00,
	0x00, 0x00, 0x00, 0x00,
	0x00, 0x00, 0x00, 0x00,
	0x00, 0x01, (byte) 0x86, (byte) 0xa1,
	0x00, 0x00, 0x00, 0x03,
	0x00, 0x00, 0x00, 0x11,
	0x00, 0x00, 0x00, 0x00
    };
    private final byte request2[] = {
	(byte) 0x40, (byte) 0x96, (byte) 0x7d, (byte) 0x77,
	0x00, 0x00, 0x00, 0x00,
	0x00, 0x00, 0x00, 0x02,
	0x00, 0x01, (byte) 0x86, (byte) 0xa1,
	0x00, 0x00, 0x00, 0x03,
	0x00, 0x00, 0x00, 0x01,
	0x00, 0x00, 0x00, 0x00,
	0x00, 0x00, 0x00, 0x00,
	0x00, 0x00, 0x00, 0x00,
	0x00, 0x00, 0x00, 0x00
    };
    
    /**
     * Set only by a valid port reply and cleared when a send fails; while false, requestData()
     * does nothing and waitForResults() returns false.
     */
    private boolean m_ready = false;

    private final byte [] m_buf = new byte[128];
    private final DatagramPacket m_receivePacket =
		new DatagramPacket(m_buf, m_buf.length);
    private final DatagramPacket m_sendPacket =
		new DatagramPacket(request, request.length);
    private DatagramSocket m_ds = null;
    /**
     * Shared by all instances and seeded from the clock cut to int; requestData() increments it
     * before each send.
     */
    private static int m_clnt_xid = (int) System.currentTimeMillis();

    /**
     * Leaves no socket and m_ready false, so this instance never exchanges data.
     */
    public Rstat() {}

    /**
     * Reads word i as four big-endian bytes at offset 4*i, giving a signed int.
     */
    private int intAt(int i)
    {
	i *= 4;
	int result = m_buf[i] & 0xff;
	for ( int ix = 1; ix < 4; ix++)
	{
	    result = (result << 8) | (m_buf[i+ix] & 0xff);
	}
	return result;
    }
    
    /**
     * Same decoding as intAt but built in a long, so the word stays unsigned: bytes FF FF FF FF
     * give 4294967295 here and -1 from intAt.
     */
    private long longAt(int i)
    {
	i *= 4;
	long result = m_buf[i] & 0xff;
	for ( int ix = 1; ix < 4; ix++)
	{
	    result = (result << 8) | (m_buf[i+ix] & 0xff);
	}
	return result;
    }

    /**
     * Words start at 6, so CPU_IDLE (3) reads word 9, bytes 36 to 39; disk words follow at 10 to
     * 13.
     */
    public final long getCPtime(int index) { return longAt(6+index); }
    public final long getDKxfer(int i) { return longAt(6+CPUSTATES+i); }
    public final long getPgIn() { return longAt(10+CPUSTATES); }
    public final long getPgOut() { return longAt(11+CPUSTATES); }
    public final long getSwapIn() { return longAt(12+CPUSTATES); }
    public final long getSwapOut() { return longAt(13+CPUSTATES); }
    public final long getInterrupts() { return longAt(14+CPUSTATES); }
    public final int getPacketsIn() { return intAt(15+CPUSTATES); }
    public final int getErrorsIn() { return intAt(16+CPUSTATES); }
    public final int getErrorsOut() { return intAt(17+CPUSTATES); }
    public final int getCollisions() { return intAt(18+CPUSTATES); }
    public final long getContextSwitches() { return intAt(19+CPUSTATES); }
    public final long getBootTime()
    {
	// One word times 1000 plus the next divided by 1000, e.g. 10 and 500000 give 10500.
	long a = longAt(23+CPUSTATES) * 1000;
	int b = intAt(24+CPUSTATES) / 1000;
	return a + b;
    }
    
    public final long getCurTime()
    {
	long a = longAt(25+CPUSTATES) * 1000;
	int b = intAt(26+CPUSTATES) / 1000;
	return a + b;
    }

    public final long getPacketsOut() { return intAt(27+CPUSTATES); }

    private Rstat(String host, Logger log)
    {
	try {
    	    m_sendPacket.setAddress(InetAddress.getByName(host));
	    m_sendPacket.setPort(111);
	    m_ds = new DatagramSocket();
	    m_ds.send(m_sendPacket);
	    m_ds.setSoTimeout(TIME_LIMIT);
	    m_ds.receive(m_receivePacket);
	    // Its word 6 becomes the destination port for requestData(); any other reply length leaves
	    // the instance unready.
	    if (m_receivePacket.getLength() == 7*4) { // PMapping has 7 fields
		m_sendPacket.setPort(intAt(6));
		m_ready = true;
	    }
	} catch (Exception e) {
	    log.error("Unable to connect to rstatd---is it running?");
        }
    }

    public Rstat(Logger log)
    {
	this("localhost", log);
    }

    public final void requestData()
    {
	if (!m_ready) return;
	// The new id goes big-endian into the first four bytes, e.g. 0x01020304 becomes 1, 2, 3, 4.
	int xid = ++m_clnt_xid;
	request2[0] = (byte) (xid >> 24 & 0xFF);
	request2[1] = (byte) (xid >> 16 & 0xFF);
	request2[2] = (byte) (xid >> 8  & 0xFF);
	request2[3] = (byte) (xid & 0xFF);
	m_sendPacket.setData(request2);
	try {
	    m_ds.send(m_sendPacket);
        } catch (Exception e) {
	    // presume that failure to send means remote rstat died
            m_ready = false;
        }
    }

    public final boolean waitForResults()
    {
	if (!m_ready) return false;
	try {
	    // Blocks up to TIME_LIMIT milliseconds; a timeout is an IOException and yields false.
	    m_ds.receive(m_receivePacket);
        } catch (IOException e) {
            return false;
        }
	// Only a reply filling the 128-byte buffer counts as a result.
	return m_receivePacket.getLength() == m_buf.length;
    }

    /**
     * Fixed at four, matching the four disk words getDKxfer() reads.
     */
    public final int getNDrives() { return DK_NDRIVES; }

    public long getMemAvailable() { return 0; }
    public long lookupCounter(String counter) { return 0; }

    public void close() {
	try {
	    // m_ds is null when the constructor failed before creating the socket; that exception is
	    // swallowed here.
	    m_ds.close();
	} catch (Exception e) {
	    //
	    // No problem here.
	    //
	}
    }
}
