package com.fentanix.pch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fentanix.pch.PchTestSupport.Manager;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ListenerTest {
    static final BlockingQueue<String> customMessages = new ArrayBlockingQueue<>(10);
    static volatile boolean healthy = true;
    static int port;
    static Listener listener;

    @BeforeClass
    public static void startListener() throws Exception {
        port = PchTestSupport.freePort();
        listener = PchTestSupport.start(port, "TestApp", new PCHcallable() {
            public boolean getHealth() { return healthy; }
            public void processCustomMessage(String msg) { customMessages.add(msg); }
        });
    }

    @AfterClass
    public static void stopListener() {
        listener.shutdown();
    }

    static String join(List<String> lines) {
        return String.join("\n", lines) + "\n";
    }

    @Test
    public void greetsEachManagerOnTheConfiguredPort() throws Exception {
        try (Manager m = new Manager(port)) {
            Map<String, String> greeting = m.greeting();
            assertEquals("1.3", greeting.get("protocol"));
            assertEquals("TestApp", greeting.get("app_name"));
            assertEquals("1.0", greeting.get("app_version"));
            assertEquals("guid-TestApp", greeting.get("app_guid"));
            assertEquals("1", greeting.get("app_instance"));
            assertNotNull(greeting.get("hostname"));
            long time = Long.parseLong(greeting.get("time"));
            assertTrue(Math.abs(System.currentTimeMillis() - time) < 10000);
        }
    }

    @Test
    public void countersReportEventsAccumulatorsAndDurations() throws Exception {
        Event requests = listener.lookupEvent(PCHeventClass.USER, "Requests");
        requests.recordEvent();
        requests.recordEvent(3);
        requests.lookupEvent("Sub", true).recordEvent();
        Accumulator bytes = requests.lookupAccumulator("bytes");
        bytes.recordValue(5);
        bytes.recordValue(7, true);
        Event calls = listener.lookupEvent(PCHeventClass.RPC, "Calls");
        Duration d = listener.durationFactory(calls.lookupAccumulator("time"));
        d.start();
        Thread.sleep(5);
        long ns = d.stop();
        assertTrue(ns >= 5000000);

        try (Manager m = new Manager(port)) {
            m.greeting();
            String reply = join(m.reply("counters"));
            assertTrue(reply, reply.contains("Events\b4\b"));
            assertTrue(reply, reply.contains("\nRequests\b6\bbytes\bc\b4a\b5\b7\n"));
            assertTrue(reply, reply.contains("\nRequests\u0007Sub\b1\n"));
            assertTrue(reply, reply.contains("Events\b0\b"));
            assertTrue(reply, reply.contains("\nCalls\b0\btime\b" + Long.toHexString(ns) + "\b"));
        }
    }

    @Test
    public void sumsAreUnsigned128BitHex() throws Exception {
        Accumulator big = listener.lookupEvent(PCHeventClass.USER, "Big").lookupAccumulator("v");
        big.recordValue(Long.MAX_VALUE);
        big.recordValue(Long.MAX_VALUE);
        Accumulator square = listener.lookupEvent(PCHeventClass.USER, "Square").lookupAccumulator("v");
        square.recordValue(0x100000001L);
        try (Manager m = new Manager(port)) {
            m.greeting();
            assertTrue(m.reply("counters Big").get(1).startsWith("Big\b0\bv\bfffffffffffffffe\b7ffffffffffffffe0000000000000002\b"));
            big.recordValue(Long.MAX_VALUE); // carries into the high word
            assertTrue(m.reply("counters Big").get(1).startsWith("Big\b0\bv\b17ffffffffffffffd\bbffffffffffffffd0000000000000003\b"));
            assertEquals("Square\b0\bv\b100000001\b10000000200000001\b4294967297\b4294967297",
                         m.reply("counters Square").get(1));
        }
    }

    @Test
    public void countersReportContainersMetersAndAveragingMeters() throws Exception {
        Container pool = listener.lookupContainer("Pool");
        Meter active = pool.lookupMeter("Active");
        active.setValue(5);
        active.incrementValue();
        active.incrementValue(3);
        pool.lookupMeter("Active").lookupMeter("Peak").setValue(12);
        AveragingMeter sma = pool.lookupAveragingMeter("Latency", AveragingMeter.MeterType.SMA, 60);
        sma.recordValue(10);
        sma.recordValue(20);
        sma.recordValue(40);
        listener.lookupMeter("Queue").setValue(4);
        listener.lookupMeter("Free").setValue(3);
        listener.lookupMeter("Free").incrementValue(-5);
        pool.lookupEvent(PCHeventClass.USER, "Jobs").recordEvent();

        try (Manager m = new Manager(port)) {
            m.greeting();
            String reply = join(m.reply("counters"));
            assertTrue(reply, reply.contains("\nPool\u0007Active\b9\b0\b9\n"));
            assertTrue(reply, reply.contains("\nPool\u0007Active\u0007Peak\b12\b0\b12\n"));
            assertTrue(reply, reply.contains("\nPool\u0007Latency\b23\b10\b40\n"));
            assertTrue(reply, reply.contains("\nQueue\b4\b0\b4\n"));
            assertTrue(reply, reply.contains("\nFree\b0\b0\b3\n"));
            assertTrue(reply, reply.contains("\nPool\u0007Jobs\b1\n"));
        }
    }

    @Test
    public void countersWithPathsReturnJustThoseCounters() throws Exception {
        listener.lookupContainer("Cache").lookupMeter("Size").setValue(42);
        listener.lookupEvent(PCHeventClass.RPC, "Lookups").recordEvent(2);
        AveragingMeter sma = listener.lookupContainer("Cache").lookupAveragingMeter("Latency", AveragingMeter.MeterType.SMA, 60);
        sma.recordValue(10);
        sma.recordValue(20);
        sma.recordValue(60);
        listener.lookupEvent(PCHeventClass.RPC, "Reads").lookupAccumulator("bytes").recordValue(7);
        try (Manager m = new Manager(port)) {
            m.greeting();
            String reply = join(m.reply("counters Cache\u0007Size\bLookups\bNoSuchCounter\bCache\u0007Latency"
                                        + "\bReads\u0007bytes\bCache\u0007Latency\u0007x"));
            assertTrue(reply, reply.contains("Meters\b"));
            assertTrue(reply, reply.contains("\nCache\u0007Size\b42\b0\b42\n"));
            assertTrue(reply, reply.contains("Events\b0\b"));
            assertTrue(reply, reply.contains("\nLookups\b2\n"));
            assertTrue(reply, reply.contains("\nCache\u0007Latency\b30\b10\b60\n"));
            assertFalse(reply, reply.contains("Garbage Collectors"));
            assertEquals(6, reply.split("\n").length);
            assertEquals("[Heartbeat\bup]", m.reply("heartbeat").toString());
        }
    }

    @Test
    public void countersIncludeSystemAndJvmStatistics() throws Exception {
        try (Manager m = new Manager(port)) {
            m.greeting();
            String reply = join(m.reply("counters"));
            assertTrue(reply, reply.contains("Events\b2\b"));
            assertTrue(reply, reply.contains("\npackets_in\b"));
            assertTrue(reply, reply.contains("Events\b1\b"));
            assertTrue(reply, reply.contains("\npg_in\b"));
            assertTrue(reply, reply.contains("Events\b3\b"));
            for (String cpu : new String[] {"pg_in", "user", "system", "idle", "switches", "interrupts"}) {
                String line = reply.substring(reply.indexOf("\n" + cpu + "\b") + 1);
                assertTrue(line, Long.parseLong(line.substring(cpu.length() + 1, line.indexOf('\n'))) > 0);
            }
            assertTrue(reply, reply.contains("\nGarbage Collectors\u0007"));
            assertTrue(reply, reply.contains("\nJVM Memory Statistics\u0007Memory usage of the heap for object allocation\b"));
        }
    }

    @Test
    public void answersHeartbeatUptimeAndCustomMessages() throws Exception {
        try (Manager m = new Manager(port); Manager other = new Manager(port)) {
            m.greeting();
            other.greeting();
            other.out.write("heart"); // the rest of the line comes later
            other.out.flush();
            Thread.sleep(200);
            healthy = true;
            assertEquals("[Heartbeat\bup]", m.reply("heartbeat").toString());
            other.send("beat");
            assertEquals("Heartbeat\bup", other.readLine());
            healthy = false;
            assertEquals("[Heartbeat\bdown]", m.reply("heartbeat").toString());
            healthy = true;
            m.send("uptime");
            assertTrue(Long.parseLong(m.readLine().substring("Uptime\b".length())) >= 0);
            m.send("custom restart the cache");
            assertEquals("restart the cache", customMessages.poll(10, TimeUnit.SECONDS));
        }
    }

    @Test
    public void customMessagesGoToEveryManagerAndTheHistory() throws Exception {
        try (Manager m1 = new Manager(port); Manager m2 = new Manager(port)) {
            m1.greeting();
            m2.greeting();
            listener.recordCustomMessage("disk almost full", Listener.WARNING);
            listener.recordCustomMessage("plain note");
            assertTrue(m1.lineStartingWith("CustomLevel\b").endsWith("\b2\bdisk almost full"));
            assertTrue(m2.lineStartingWith("CustomLevel\b").endsWith("\b2\bdisk almost full"));
            assertTrue(m2.lineStartingWith("CustomLevel\b").endsWith("\b1\bplain note"));
            String history = join(m1.reply("history"));
            assertTrue(history, history.contains("\b2\bdisk almost full\n"));
            // while the other manager keeps the Listener busy
            long end = System.currentTimeMillis() + 1000;
            Thread busy = new Thread(() -> {
                try {
                    while (System.currentTimeMillis() < end)
                        m2.send("uptime");
                } catch (IOException e) {
                    // m1 then waits in vain
                }
            });
            busy.start();
            Thread.sleep(300);
            listener.recordCustomMessage("while busy");
            assertTrue(m1.lineStartingWith("CustomLevel\b").endsWith("\b1\bwhile busy"));
            busy.join();
        }
    }

    @Test
    public void threadMonitorReportsAMissedPing() throws Exception {
        try (Manager m = new Manager(port)) {
            m.greeting();
            ThreadMonitor pinged = listener.threadMonitorFactory("pinged thread", 400);
            ThreadMonitor disabled = listener.threadMonitorFactory("disabled thread", 300);
            disabled.disable();
            ThreadMonitor late = listener.threadMonitorFactory("late thread", 0);
            late.setInterval(200);
            ThreadMonitor stuck = listener.threadMonitorFactory("stuck thread", 100);
            stuck.setInterval(500);
            for (int i = 0; i < 8; i++) {
                Thread.sleep(100);
                pinged.ping();
            }
            pinged.disable();
            String line = m.lineStartingWith("CustomLevel\b");
            assertTrue(line, line.endsWith("\b" + Listener.CRITICAL + "\blate thread"));
            line = m.lineStartingWith("CustomLevel\b");
            assertTrue(line, line.endsWith("\b" + Listener.CRITICAL + "\bstuck thread"));
            stuck.disable();
            Thread.sleep(500);
            assertEquals("[Heartbeat\bup]", m.reply("heartbeat").toString());
        }
    }

    @Test
    public void ignoresUnknownAndMalformedCommands() throws Exception {
        try (Manager m = new Manager(port)) {
            m.greeting();
            for (String bad : new String[] {"bogus", "interval abc", "interval 10", "license x y",
                                            "register 99999", "register abc", "counters NoSuchCounter"})
                assertEquals(bad, "[]", m.reply(bad).toString());
            assertEquals("[Heartbeat\bup]", m.reply("heartbeat").toString());
        }
    }

    static void assertNothingListens(int p) throws Exception {
        Thread.sleep(300);
        try (Socket s = new Socket("localhost", p)) {
            fail("something listens on " + p);
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void disabledListenerRecordsNothing() throws Exception {
        int p = PchTestSupport.freePort();
        PchTestSupport.useConfig("port_number=" + p);
        Listener off = new Listener("Off", "1.0", null, false);
        System.setProperty("filenet.pch", "disabled");
        Listener offByProperty;
        try {
            offByProperty = new Listener("Off2", "1.0");
        } finally {
            System.clearProperty("filenet.pch");
            System.clearProperty("filenet.pchconfig");
        }
        for (Listener l : new Listener[] {off, offByProperty}) {
            l.usage("nobody");
            assertEquals(0, l.user_tx.size());
            assertNull(l.adminThread);
            l.shutdown();
        }
        assertNothingListens(p);
    }

    @Test
    public void shutdownWritesALastBlockAndClosesThePort() throws Exception {
        int p = PchTestSupport.freePort();
        Listener l = PchTestSupport.start(p, "Closing", null);
        l.lookupEvent(PCHeventClass.USER, "LastOne").recordEvent();
        try (Manager m = new Manager(p)) {
            m.greeting();
            m.send("auto");
            m.reply("heartbeat");
            l.shutdown();
            assertEquals("LastOne\b1", m.lineStartingWith("LastOne\b"));
            while (m.readLine() != null) {
                // the Listener closes the connection
            }
        }
        assertNothingListens(p);
        l.adminThread.join(5000);
        assertFalse(l.adminThread.isAlive());
    }

    @Test
    public void networker13ServesTheSameProtocol() throws Exception {
        int p = PchTestSupport.freePort();
        String version = System.getProperty("java.runtime.version");
        System.setProperty("java.runtime.version", "1.3.1");
        Listener old;
        try {
            old = PchTestSupport.start(p, "OldJvm", null);
        } finally {
            System.setProperty("java.runtime.version", version);
        }
        old.lookupEvent(PCHeventClass.USER, "Hits").recordEvent(2);
        old.lookupContainer("Box").lookupMeter("Level").setValue(3);
        try (Manager m = new Manager(p)) {
            Map<String, String> greeting = m.greeting();
            assertEquals("OldJvm", greeting.get("app_name"));
            assertEquals("1.3.1", greeting.get("java.runtime.version"));
            assertNotNull(greeting.get("time"));
            String reply = join(m.reply("counters"));
            assertTrue(reply, reply.contains("\nHits\b2\n"));
            reply = join(m.reply("counters Box\u0007Level"));
            assertTrue(reply, reply.contains("\nBox\u0007Level\b3\b3\b3\n"));
            assertEquals("[Heartbeat\bup]", m.reply("heartbeat").toString());
        }
    }
}
