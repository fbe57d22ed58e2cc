/*
 * Checks the host's system counters two ways. The Rstat counters are compared with /proc/stat read
 * just before the request and again after the results arrive, so each one must lie between the two
 * readings. A Listener started while os.name reads as Windows must list disk and CPU event groups
 * in its counters reply. In that reply, a counter added at runtime appears in the CPU group, and
 * it is gone once removed.
 */
package com.fentanix.pch;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fentanix.pch.PchTestSupport.Manager;

import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.log4j.Logger;
import org.junit.Test;

public class SystemStatsTest {

    /** The numbers after the first word of /proc/stat's line of that name. */
    static long[] procStat(String name) throws Exception {
        for (String line : Files.readAllLines(Paths.get("/proc/stat"))) {
            // The pattern takes runs of spaces, so a line such as "cpu  10 20" gives the fields
            // cpu, 10 and 20.
            String[] f = line.split(" +");
            if (f[0].equals(name)) {
                // The first word is skipped, so "ctxt 12345" returns the single value 12345.
                long[] values = new long[f.length - 1];
                for (int i = 1; i < f.length; i++)
                    values[i - 1] = Long.parseLong(f[i]);
                return values;
            }
        }
        throw new AssertionError("no " + name + " line in /proc/stat");
    }

    static void assertBetween(String what, long low, long value, long high) {
        assertTrue(what + ": " + low + " <= " + value + " <= " + high, low <= value && value <= high);
    }

    @Test
    public void rstatReadsThisHostsCountersFromRstatd() throws Exception {
        Rstat rstat = new Rstat(Logger.getLogger(SystemStatsTest.class));
        // These readings and those after waitForResults bracket the moment rstatd sampled, because
        // the kernel counters only grow.
        long[] cpu0 = procStat("cpu"), intr0 = procStat("intr"), ctxt0 = procStat("ctxt");
        rstat.requestData();
        assertTrue("rstatd answered", rstat.waitForResults());
        long[] cpu1 = procStat("cpu"), intr1 = procStat("intr"), ctxt1 = procStat("ctxt");
        rstat.close();
        // rstatd's cpu states: user, nice, system, idle
        for (int i = 0; i < 4; i++)
            assertBetween("cpu time " + i, cpu0[i], rstat.getCPtime(i), cpu1[i]);
        // The first number on the intr line is the total across all interrupts.
        assertBetween("interrupts", intr0[0], rstat.getInterrupts(), intr1[0]);
        assertBetween("context switches", ctxt0[0], rstat.getContextSwitches(), ctxt1[0]);
    }

    @Test
    public void onWindowsTheListenerReportsWinPerfMonCounters() throws Exception {
        SocketChannel.open().close(); // loads the JDK's socket classes while os.name is still this system's
        int port = PchTestSupport.freePort();
        String os = System.getProperty("os.name");
        // os.name is changed only around the constructor and is restored even if start throws, so
        // later code sees the real system.
        System.setProperty("os.name", "Windows 10");
        Listener listener;
        try {
            listener = PchTestSupport.start(port, "OnWindows", null);
        } finally {
            System.setProperty("os.name", os);
        }
        try (Manager m = new Manager(port)) {
            m.greeting();
            listener.addCounter("ctxt");
            String reply = String.join("\n", m.reply("counters"));
            // The disk group, whose header begins Events\b1\b, must be followed by four numeric
            // lines and then an empty line.
            String disk = reply.substring(reply.indexOf("Events\b1\b"));
            assertTrue(disk, disk.matches("(?s)[^\n]*\npg_in\b\\d+\npg_out\b\\d+\nreads\b\\d+\nwrites\b\\d+\n\n.*"));
            // In the CPU group, ctxt must be positive while it is added.
            String cpu = reply.substring(reply.indexOf("Events\b3\b"));
            assertTrue(cpu, cpu.matches("(?s)[^\n]*\nmemory\b[1-9]\\d*\ninterrupt\b\\d+\nctxt\b[1-9]\\d*\nuser\b.*"));
            listener.removeCounter("ctxt");
            assertFalse(String.join("\n", m.reply("counters")).contains("\nctxt\b"));
        } finally {
            listener.shutdown();
        }
    }
}
