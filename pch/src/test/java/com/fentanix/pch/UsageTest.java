package com.fentanix.pch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fentanix.pch.PchTestSupport.Manager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** User activity; the ILMT listeners are started together so that one admin sweep serves them all. */
public class UsageTest {
    static final long MINUTE = 60 * 1000L;
    static final Listener[] all = new Listener[4];
    static int ilmtPort, twoMinutePort, noHistoryPort, windowPort;
    static long now;

    static Listener startWith(String property, String value, int port, String name) throws Exception {
        System.setProperty(property, value);
        try {
            return PchTestSupport.start(port, name, null);
        } finally {
            System.clearProperty(property);
        }
    }

    @BeforeClass
    public static void recordUsage() throws Exception {
        now = System.currentTimeMillis();
        all[0] = PchTestSupport.start(ilmtPort = PchTestSupport.freePort(), "Ilmt", null);
        all[0].usage("alice", now - 20 * MINUTE);
        all[0].usage("alice", now - 2 * MINUTE); // a later call outside alice's session
        all[0].usage("erin", now - 10 * MINUTE, 2);
        all[0].usage("erin", now - MINUTE); // the same session
        all[0].usage("bob");
        all[0].usage("carol", "10.0.0.7");

        all[1] = startWith("filenet.pch.ILMT.SESSION", "2MIN", twoMinutePort = PchTestSupport.freePort(), "TwoMinutes");
        all[1].usage("dave", now - 3 * MINUTE);
        all[1].usage("dave", now);

        all[2] = startWith("filenet.pch.ILMT.MAX_HISTORY", "0", noHistoryPort = PchTestSupport.freePort(), "NoHistory");
        all[2].usage("frank", now - 20 * MINUTE);
        all[2].usage("frank", now);

        all[3] = startWith("filenet.pch.ILMT", "disabled", windowPort = PchTestSupport.freePort(), "Window");
    }

    @AfterClass
    public static void stopListeners() {
        for (Listener l : all)
            l.shutdown();
    }

    static Map<String, String> pairs(String line, int first) {
        String[] f = line.split("\b");
        Map<String, String> m = new TreeMap<>();
        for (int i = first; i + 1 < f.length; i += 2)
            m.put(f[i], f[i + 1]);
        return m;
    }

    /** Waits for the admin thread's first sweep and returns the users reply. */
    static String usersAfterSweep(Manager m) throws Exception {
        String line = "";
        for (int i = 0; i < 90 && !line.contains("\b"); i++) {
            if (i > 0)
                Thread.sleep(1000);
            line = m.reply("users").get(0).replaceFirst("^user_list\b$", "");
        }
        return line;
    }

    @Test
    public void ilmtSweepBuildsTheUserListAndTheHistory() throws Exception {
        try (Manager m = new Manager(ilmtPort)) {
            m.greeting();
            String users = usersAfterSweep(m);
            assertEquals("{alice=1, bob=1, carol=1, erin=3}", pairs(users, 1).toString());
            assertTrue(users, users.startsWith("user_list\b") && users.endsWith("\b"));

            List<String> history = m.reply("user_history");
            assertEquals("[User_History\balice\b" + (now - 20 * MINUTE) + "\b" + (now - 20 * MINUTE) + "\b1\b]",
                         history.toString());
            assertEquals("drained", "[]", m.reply("user_history").toString());

            String meters = String.join("\n", m.reply("counters ILMT\u0007Q1 User Transaction Queue Size\b"
                                                      + "ILMT\u0007User History Queue Max"));
            assertTrue(meters, meters.contains("\nILMT\u0007Q1 User Transaction Queue Size\b6\b"));
            assertTrue(meters, meters.contains("\nILMT\u0007User History Queue Max\b2500000\b"));
        }
    }

    @Test
    public void sessionLengthAndHistoryCapFollowTheirProperties() throws Exception {
        try (Manager two = new Manager(twoMinutePort); Manager none = new Manager(noHistoryPort)) {
            two.greeting();
            none.greeting();
            assertEquals("{dave=1}", pairs(usersAfterSweep(two), 1).toString());
            assertEquals("[User_History\bdave\b" + (now - 3 * MINUTE) + "\b" + (now - 3 * MINUTE) + "\b1\b]",
                         two.reply("user_history").toString());
            assertEquals("{frank=1}", pairs(usersAfterSweep(none), 1).toString());
            assertEquals("[]", none.reply("user_history").toString());
        }
    }

    @Test
    public void withoutIlmtUsageIsCountedInAFifteenMinuteWindow() throws Exception {
        Listener l = all[3];
        long t = System.currentTimeMillis();
        l.usage("ann", t - 20 * MINUTE);
        l.usage("ann", t);
        l.usage("ann", t);
        l.usage("ben", t);
        try (Manager m = new Manager(windowPort)) {
            m.greeting();
            assertEquals("{ann=2, ben=1}", pairs(m.reply("users").get(0), 1).toString());

            List<String> report = m.reply("license");
            assertEquals("users", report.get(0));
            int usage = report.indexOf("usage");
            assertEquals("{ann=2, ben=1}", pairs(report.get(usage - 2), 2).toString());
            assertTrue(report.get(usage - 2), report.get(usage - 2).startsWith("2\b" + t / 1000 + "\b"));
            String lastUsage = report.get(report.size() - 2);
            assertTrue(lastUsage, lastUsage.startsWith("3\b" + t / 1000 + "\b"));
            assertEquals("[users, , usage, ]", m.reply("license " + (t / 1000 + 10)).toString());

            String meters = String.join("\n", m.reply("counters"));
            assertTrue(meters, meters.contains("\nCurrent Named Users\b2\b"));
            assertTrue(meters, meters.contains("\nCurrent Usage\b3\b"));
        }
    }

    @Test
    public void topTenKeepsTheBusiestWindowsOfTheDay() throws Exception {
        int port = PchTestSupport.freePort();
        Listener l = startWith("filenet.pch.ILMT", "disabled", port, "TopTen");
        Calendar day = new GregorianCalendar(2020, Calendar.JANUARY, 1, 1, 0);
        long start = day.getTimeInMillis();
        int[] users = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 5}; // one window each, 16 minutes apart
        for (int w = 0; w < users.length; w++)
            for (int u = 0; u < users[w]; u++)
                l.usage("user" + u, start + w * 16 * MINUTE + u);
        List<String> lines = new ArrayList<>();
        try (Manager m = new Manager(port)) {
            m.greeting();
            List<String> report = m.reply("license " + start / 1000 + " " + (start / 1000 + 86400));
            for (String line : report.subList(1, report.indexOf("")))
                lines.add(line.split("\b")[0]);
        } finally {
            l.shutdown();
        }
        Collections.sort(lines);
        assertEquals("[10, 2, 3, 4, 5, 5, 6, 7, 8, 9]", lines.toString());
    }

    @Test
    public void ropMeterAveragesPerMinuteAndSmaPerValue() throws Exception {
        // ROP counts whole minutes since the Listener class started, at most its range
        Thread.sleep(Math.max(0, Listener.startTime + 31000 - System.currentTimeMillis()));
        AveragingMeter rop = all[0].lookupAveragingMeter("Rop", AveragingMeter.MeterType.ROP, 60);
        AveragingMeter sma = all[0].lookupAveragingMeter("Sma", AveragingMeter.MeterType.SMA, 60);
        for (long v : new long[] {30, 50, 1}) {
            rop.recordValue(v);
            sma.recordValue(v);
        }
        try (Manager m = new Manager(ilmtPort)) {
            m.greeting();
            String meters = String.join("\n", m.reply("counters"));
            assertTrue(meters, meters.contains("\nRop\b81\b81\b81"));
            assertTrue(meters, meters.contains("\nSma\b27\b1\b50"));
        }
    }
}
