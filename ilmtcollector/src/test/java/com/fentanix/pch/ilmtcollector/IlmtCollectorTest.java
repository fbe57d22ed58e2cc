/*
 * Starts several Listeners in this JVM once for the whole class, each from a config file of its
 * own. Each test then runs IlmtCollector as a separate java process against them and checks the
 * exit code, the output and the Derby database it writes. The tests build their expectations from
 * the fields startListeners sets: the ports, now and host. Tests that read user history first wait
 * for every Listener's first sweep. The options the tests drive are -c and -o to print user lists
 * and history, -u to store history, -t to test the setup and -p to purge.
 */
package com.fentanix.pch.ilmtcollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fentanix.pch.Listener;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs the collector as its users do, as a program of its own, against real Listeners. */
public class IlmtCollectorTest {
    static final long MINUTE = 60 * 1000L;
    /**
     * Holds every Listener created, for the sweep wait and for shutdown. Its size also numbers the
     * config files, so each Listener reads a different one.
     */
    static final List<Listener> listeners = new ArrayList<>();
    static File dir;
    static int primaryPort, secondaryPort, historyPort, storedPort1, storedPort2, refusedPort;
    static long now;
    static String host;

    /**
     * Binds port 0 so the system picks a free port, then closes it before returning; the Listener
     * binds that number later.
     */
    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static File write(String name, String text) throws IOException {
        File f = new File(dir, name);
        try (FileWriter w = new FileWriter(f)) {
            w.write(text);
        }
        return f;
    }

    /**
     * Makes one connect attempt. A failure sleeps 100 ms, so a caller's loop polls about ten times
     * a second.
     */
    static boolean listening(int port) throws InterruptedException {
        try (Socket s = new Socket("localhost", port)) {
            return true;
        } catch (IOException e) {
            Thread.sleep(100);
            return false;
        }
    }

    /** A Listener as a host program creates it, reading a PchConfig.properties of its own. */
    static Listener listener(String name, String config) throws IOException {
        // The property is set only around the constructor and cleared in finally, so it is not
        // left set for the next Listener.
        System.setProperty("filenet.pchconfig", write("PchConfig-" + listeners.size(), config).getPath());
        try {
            // identity expects this GUID ("guid-" plus the name) and the instance "1" in the
            // collector's output.
            Listener l = new Listener(name, "1.0", "guid-" + name, "1", null, true);
            listeners.add(l);
            return l;
        } finally {
            System.clearProperty("filenet.pchconfig");
        }
    }

    @BeforeClass
    public static void startListeners() throws Exception {
        dir = Files.createTempDirectory("ilmtcollector").toFile();
        // The host name the tests expect in each identity and in the LISTENER.HOSTNAME column.
        host = InetAddress.getLocalHost().getHostName();
        now = System.currentTimeMillis();
        primaryPort = freePort();
        secondaryPort = freePort();
        // Primary and Secondary share one config that names both ports. Secondary is created only
        // once Primary listens, and the first test expects it listed at secondaryPort.
        Listener primary = listener("Primary", "port_number=" + primaryPort + "\nsecondary_port=" + secondaryPort);
        primary.usage("alice");
        // alice counts 1 call and bob 2, the counts the -c test expects.
        primary.usage("bob", now, 2);
        for (int i = 0; !listening(primaryPort); i++)
            assertTrue("the primary listens", i < 50);
        Listener secondary = listener("Secondary", "port_number=" + primaryPort + "\nsecondary_port=" + secondaryPort);
        secondary.usage("carol");
        // a second call after the session: the first session is in the history at the first sweep
        Listener history = listener("History", "port_number=" + (historyPort = freePort()));
        // A usage with count 3 twenty minutes ago, then a later one. The -o test expects
        // "dave,first,first,3", with start and end both at that first time.
        history.usage("dave", now - 20 * MINUTE, 3);
        history.usage("dave", now - 2 * MINUTE);
        // a user name longer than USERS.USERNAME holds
        Listener refused = listener("Refused", "port_number=" + (refusedPort = freePort()));
        String dn = "cn=Jane Doe,ou=Accounts Payable,ou=Finance,o=Example Corporation,c=US,dc=example,dc=com";
        refused.usage(dn, now - 20 * MINUTE);
        refused.usage(dn, now - 2 * MINUTE);
        // two Listeners that look the same to the database, each with a history of its own
        for (String user : new String[] {"erin", "frank"}) {
            int port = freePort();
            if (storedPort1 == 0)
                storedPort1 = port;
            else
                storedPort2 = port;
            Listener stored = listener("Stored", "port_number=" + port);
            stored.usage(user, now - 20 * MINUTE);
            stored.usage(user, now - 2 * MINUTE);
        }
        // more than one reply's worth of history (10000 records) on the second
        for (int i = 0; i < 10000; i++) {
            // The last Listener is frank's, so it holds 10001 sessions. The collector stores them
            // as a batch of 10000 and then 1, and LISTENER.ID 1 ends with 10002 rows once erin's
            // is counted.
            listeners.get(listeners.size() - 1).usage("user" + i, now - 20 * MINUTE);
            listeners.get(listeners.size() - 1).usage("user" + i, now - 2 * MINUTE);
        }
    }

    @AfterClass
    public static void stopListeners() {
        for (Listener l : listeners)
            l.shutdown();
    }

    /** Waits for the admin threads' first sweep, a minute after the Listeners started. */
    static void awaitSweep() throws InterruptedException {
        // Polls every 500 ms, with no time limit, until each Listener's ILMT "Last Thread Sweep"
        // meter is nonzero, then waits one more second.
        for (Listener l : listeners)
            while (l.lookupContainer("ILMT").lookupMeter("Last Thread Sweep").getValue() == 0)
                Thread.sleep(500);
        Thread.sleep(1000);
    }

    /**
     * Points DATABASE_URL at a Derby database in dir named after the argument, and rewrites the
     * file on each call.
     */
    static File config(String database) throws IOException {
        return write(database + ".conf", "DATABASE_URL=jdbc:derby:" + new File(dir, database).getPath()
                     + "\nDATABASE_USERNAME=ilmt\nDATABASE_PASSWORD=ilmt\n");
    }

    static final class Run {
        int exit;
        String out, err;
    }

    /** Runs the command in dir, with input on its standard input. */
    static Run run(String input, String... command) throws Exception {
        // Output goes to the files out and err in dir, which each run overwrites. The input is
        // written and standard input closed before waiting, so the program sees end of input. A
        // run still going after three minutes fails the assertion.
        ProcessBuilder pb = new ProcessBuilder(command).directory(dir);
        File out = new File(dir, "out"), err = new File(dir, "err");
        pb.redirectOutput(out).redirectError(err);
        Process p = pb.start();
        try (OutputStream in = p.getOutputStream()) {
            in.write(input.getBytes());
        }
        assertTrue("finished", p.waitFor(3, TimeUnit.MINUTES));
        Run r = new Run();
        r.exit = p.exitValue();
        r.out = new String(Files.readAllBytes(out.toPath()));
        r.err = new String(Files.readAllBytes(err.toPath()));
        return r;
    }

    static String[] collector(String... args) {
        // Uses the same java binary and class path as this test, so the collector runs with the
        // classes under test.
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), IlmtCollector.class.getName()));
        command.addAll(Arrays.asList(args));
        return command.toArray(new String[0]);
    }

    /**
     * identity(32775, "History") gives "localhost,32775,History,1.0,guid-History,1," followed by
     * the host and a newline.
     */
    static String identity(int port, String name) {
        return "localhost," + port + "," + name + ",1.0,guid-" + name + ",1," + host + "\n";
    }

    @Test
    public void printsTheCurrentUserListsOfTheListenerAndOfItsSecondary() throws Exception {
        awaitSweep();
        Run r = run("", collector("-c", config("unused").getPath(), "localhost", "" + primaryPort));
        assertEquals(r.err, 0, r.exit);
        String primary = "Current User List for: " + identity(primaryPort, "Primary");
        // alice and bob may come in either order, so both orders are accepted.
        assertTrue(r.out, r.out.contains(primary + "alice,1\nbob,2\n") || r.out.contains(primary + "bob,2\nalice,1\n"));
        assertTrue(r.out, r.out.contains("Current User List for: " + identity(secondaryPort, "Secondary") + "carol,1\n"));
    }

    @Test
    public void printsTheUserHistory() throws Exception {
        awaitSweep();
        Run r = run("", collector("-o", config("unused").getPath(), "localhost", "" + historyPort));
        assertEquals(r.err, 0, r.exit);
        long first = now - 20 * MINUTE;
        assertTrue(r.out, r.out.endsWith("User History from: " + identity(historyPort, "History")
                                         + "dave," + first + "," + first + ",3\n"));
    }

    static List<String> rows(Connection con, String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (ResultSet rs = con.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                    row.append(i > 1 ? "," : "").append(rs.getString(i));
                rows.add(row.toString());
            }
        }
        return rows;
    }

    static void shutdownDatabase(String url) {
        try {
            DriverManager.getConnection(url + ";shutdown=true");
        } catch (SQLException expected) {
            // Derby reports a shut down database this way
        }
    }

    @Test
    public void storesTheUserHistoryInTheDatabase() throws Exception {
        awaitSweep();
        File conf = config("stored");
        // The first run inserts the shared LISTENER row and stores erin's one session. The second
        // run finds that row and needs two batches for frank's Listener.
        Run r = run("", collector("-u", conf.getPath(), "localhost", "" + storedPort1));
        assertEquals(r.err, 0, r.exit);
        assertTrue(r.err, r.err.contains("Inserted new LISTENER.ID: [1]") && r.err.contains("Processed 1 records."));
        r = run("", collector("-u", conf.getPath(), "localhost", "" + storedPort2));
        assertEquals(r.err, 0, r.exit);
        assertTrue(r.err, r.err.contains("Found LISTENER.ID = 1"));
        assertTrue(r.err, r.err.contains("Processed 10000 records. Requesting the next batch...\n"));
        assertTrue(r.err, r.err.contains("Processed 1 records."));
        String url = "jdbc:derby:" + new File(dir, "stored").getPath();
        try (Connection con = DriverManager.getConnection(url, "ilmt", "ilmt")) {
            assertEquals("[1,Stored,guid-Stored," + host + "]",
                         rows(con, "select id, app_name, app_guid, hostname from listener").toString());
            long first = now - 20 * MINUTE;
            // List.toString joins rows with ", ", which is where the space before the second row
            // comes from.
            assertEquals("[1,erin," + first + "," + first + ",1, 1,frank," + first + "," + first + ",1]",
                         rows(con, "select a.listener_fk, u.username, a.start_ctm, a.end_ctm, a.num_rpc"
                                   + " from user_activity a join users u on u.id = a.users_fk"
                                   + " where u.username in ('erin', 'frank') order by u.username").toString());
            assertEquals("[10002,10002]", rows(con, "select count(*), count(distinct users_fk) from user_activity"
                                                    + " where listener_fk = 1").toString());
        } finally {
            // Shuts Derby down in this JVM, which releases the database for other JVMs.
            shutdownDatabase(url);
        }
        // a batch the database refuses ends the run, not reported as processed
        r = run("", collector("-u", config("refused").getPath(), "localhost", "" + refusedPort));
        assertEquals(r.err, 1, r.exit);
        assertTrue(r.err, r.err.contains("Can't insert row.") && !r.err.contains("Processed"));
    }

    @Test
    public void testsTheDatabaseAndTheListenerConnection() throws Exception {
        // This run creates the fresh database "tested"; Derby writes service.properties into each
        // database directory it creates. There is no sweep wait, since only the connection is
        // checked.
        Run r = run("", collector("-t", config("tested").getPath(), "localhost", "" + historyPort));
        assertEquals(r.err, 0, r.exit);
        assertTrue(r.err, r.err.contains("Created tables."));
        assertTrue(r.err, r.err.contains("Connected.\nTest completed.\n"));
        assertTrue(new File(dir, "tested/service.properties").exists());
    }

    @Test
    public void purgesActivityBeforeTheYearAfterAskingOnTheConsole() throws Exception {
        File conf = config("purged");
        // Sets the collector's static connection settings and calls createNewDatabase in this JVM
        // to create the tables. The try closes IlmtCollector.con afterwards.
        IlmtCollector.database = "jdbc:derby:" + new File(dir, "purged").getPath();
        IlmtCollector.username = "ilmt";
        IlmtCollector.password = "ilmt";
        IlmtCollector.createNewDatabase();
        try (Connection con = IlmtCollector.con;
             PreparedStatement insert = con.prepareStatement(
                     "insert into user_activity(listener_fk, users_fk, start_ctm, end_ctm, num_rpc) values (1,1,?,?,1)")) {
            // Inserts one activity row just before 2020 in UTC and one just after; a purge with
            // year 2020 is expected to keep only the second.
            for (String date : new String[] {"2019-12-31T23:00:00Z", "2020-01-02T00:00:00Z"}) {
                long t = java.time.Instant.parse(date).toEpochMilli();
                insert.setLong(1, t);
                insert.setLong(2, t);
                insert.executeUpdate();
            }
            con.commit();
        }
        // Embedded Derby lets only one JVM boot a database at a time, and the collector runs in
        // another JVM, so the database is shut down here first.
        shutdownDatabase(IlmtCollector.database);
        // the question needs a console: script gives the collector a terminal
        String command = String.join(" ", collector("-p", conf.getPath(), "2020")).replace("$", "\\$");
        // For script, -q drops its own messages, -e returns the command's exit code and -c runs
        // the command. The typescript goes to /dev/null, so what the collector prints on the
        // terminal lands in out. Answering N is expected to exit 1, and Y to exit 0.
        Run no = run("N\n", "script", "-qec", command, "/dev/null");
        assertEquals(no.out, 1, no.exit);
        assertTrue(no.out, no.out.contains("Are you sure (Y/N)? ") && no.out.contains("Purge aborted."));
        Run yes = run("Y\n", "script", "-qec", command, "/dev/null");
        assertEquals(yes.out, 0, yes.exit);
        assertTrue(yes.out, yes.out.contains("Purge complete."));
        try (Connection con = DriverManager.getConnection(IlmtCollector.database, "ilmt", "ilmt")) {
            assertEquals("[" + java.time.Instant.parse("2020-01-02T00:00:00Z").toEpochMilli() + "]",
                         rows(con, "select start_ctm from user_activity").toString());
        } finally {
            shutdownDatabase(IlmtCollector.database);
        }
    }

    @Test
    public void wrongArgumentsOrAnUnreadableConfigFileEndTheRun() throws Exception {
        // No arguments, an unknown option, and a missing host and port: each prints the usage line
        // and exits 1.
        for (String[] args : new String[][] {{}, {"-x", "IlmtReporter.conf", "localhost", "32775"}, {"-c", "a.conf"}}) {
            Run r = run("", collector(args));
            assertEquals(1, r.exit);
            assertTrue(r.err, r.err.contains("Usage: IlmtCollector OPTION CONFIG_FILE [ LISTENER_HOST LISTENER_PORT | PURGE_YEAR ]"));
        }
        // A well-formed command line whose config file doesn't exist also exits 1, with an error
        // naming the file.
        Run r = run("", collector("-c", new File(dir, "missing.conf").getPath(), "localhost", "32775"));
        assertEquals(1, r.exit);
        assertTrue(r.err, r.err.contains("Error: Unable to open config file: "));
    }
}
