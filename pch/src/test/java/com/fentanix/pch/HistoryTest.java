/*
 * Drives Listeners through the manager protocol with PchTestSupport's Manager and times the meter
 * blocks they send. Each block begins with a "Meters\b" line carrying its timestamp, so the
 * difference between consecutive blocks gives the interval. One test switches a manager between
 * automatic and manual delivery; the other checks how many blocks the history keeps.
 */
package com.fentanix.pch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fentanix.pch.PchTestSupport.Manager;

import java.util.List;

import org.junit.Test;

public class HistoryTest {

    /**
     * "Meters\b1500" gives 1500.
     */
    static long meterTime(String line) {
        return Long.parseLong(line.substring("Meters\b".length()));
    }

    static int countMeterBlocks(List<String> lines) {
        int n = 0;
        for (String line : lines)
            if (line.startsWith("Meters\b"))
                n++;
        return n;
    }

    @Test
    public void autoManagersGetABlockEachInterval() throws Exception {
        int port = PchTestSupport.freePort();
        Listener listener = PchTestSupport.start(port, "Periodic", null);
        try (Manager m = new Manager(port)) {
            m.greeting();
            m.send("auto");
            m.reply("heartbeat");
            // The Java call and the "interval" command are expected to use different units.
            // setInterval(2) gives gaps near 2000 ms and "interval 1000" near 1000 ms, each within
            // 500 ms.
            listener.setInterval(2);
            long t1 = meterTime(m.lineStartingWith("Meters\b"));
            long t2 = meterTime(m.lineStartingWith("Meters\b"));
            long t3 = meterTime(m.lineStartingWith("Meters\b"));
            assertEquals(2000, t2 - t1, 500);
            assertEquals(2000, t3 - t2, 500);

            m.send("interval 1000");
            long t4 = meterTime(m.lineStartingWith("Meters\b"));
            long t5 = meterTime(m.lineStartingWith("Meters\b"));
            assertEquals(1000, t5 - t4, 500);

            m.send("manual");
            m.reply("heartbeat");
            // After "manual", no blocks arrive unasked, yet the history still holds the earlier
            // ones.
            Thread.sleep(1500);
            assertEquals(0, countMeterBlocks(m.reply("heartbeat")));
            assertTrue(countMeterBlocks(m.reply("history")) >= 5);
        } finally {
            listener.shutdown();
        }
    }

    @Test
    public void historyRotatesAfterOutputCountBlocks() throws Exception {
        int port = PchTestSupport.freePort();
        Listener listener = PchTestSupport.start(port, "Rotating", null, "output_interval=1", "output_count=2");
        try (Manager m = new Manager(port)) {
            m.greeting();
            // With output_interval=1 and output_count=2, one block is expected after 1.3 s. Five
            // seconds later the history should hold two or three blocks, not the six that were
            // produced.
            Thread.sleep(1300);
            assertEquals(1, countMeterBlocks(m.reply("history")));
            Thread.sleep(5000);
            int blocks = countMeterBlocks(m.reply("history"));
            assertTrue("history holds " + blocks + " blocks", blocks >= 2 && blocks <= 3);
        } finally {
            listener.shutdown();
        }
    }
}
