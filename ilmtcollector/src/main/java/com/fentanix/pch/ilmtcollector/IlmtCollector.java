/*
 * Connects to one or more remote listeners through a ListenerManager, asks each for its current
 * user list or its user session history, and either prints the replies as comma-separated text or
 * stores them in an embedded JDBC database; a separate purge mode deletes stored activity older
 * than a given year. main parses the mode, loads the config file and, for database modes, opens or
 * creates the database, then constructs an IlmtCollector, which seeds slot 0 of llist and starts
 * the first connection. ConnectionToAListener callbacks, invoked by the ListenerManager, set the
 * volatile connected, ResultsBusy and ResultsDone flags that main polls with sleeps and fixed
 * timeouts. They also append newly registered listeners to llist, which main's loop then visits.
 * The static JDBC connection con has auto-commit turned off, so every write path commits or rolls
 * back itself.
 */
package com.fentanix.pch.ilmtcollector;

import com.fentanix.pchmgrlib.DataBlock;
import com.fentanix.pchmgrlib.Listener;
import com.fentanix.pchmgrlib.ListenerConnection;
import com.fentanix.pchmgrlib.ListenerManager;

import java.io.Console;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;

/**
 * Holds the static state shared by main and the listener callbacks, plus the DDL strings for the
 * schema; an instance is only used by its constructor to seed llist and start the first
 * connection.
 */
public class IlmtCollector {

    /**
     * One slot of llist: the host and port of a listener to visit and the ConnectionToAListener
     * that handles it; the constructor sets id to -1 in slots that are not yet used.
     */
    public class listener_data {
        int id = 0;
        String host = "";
        int port = 0;
        ConnectionToAListener the_listener = null;
        ListenerConnection the_ListenerConnection = null;
    }

    /**
     * The single manager through which every listener connection is started with doConnect.
     */
    public static ListenerManager lm;

    /**
     * Fixed table of 100 slots allocated by the constructor; only indexes 0 to llist_size - 1 hold
     * filled entries.
     */
    public static listener_data[] llist = null;

    /**
     * Count of filled llist entries; it is volatile so main's loop sees entries appended by
     * processRegistration.
     */
    public static volatile int llist_size = 0;

    /**
     * Its monitor serializes appends to llist from processRegistration.
     */
    public static volatile String global_lock = "";

    /**
     * The one JDBC connection for the run, with auto-commit off, so uncommitted work is lost
     * unless commit is called.
     */
    public static Connection con = null;

    /**
     * Set once con is open; main closes con at the end only when this is true, so -c and -o runs
     * never touch it.
     */
    public static boolean db_open = false;

    /**
     * First command-line argument, or a single space when no argument is given, so the later
     * equals checks never run on null.
     */
    public static String mode = null;

    public static String config_file = null;

    /**
     * Cutoff year for -p mode; every other mode sets it to 0.
     */
    public static int purgeyear = 0;

    /**
     * JDBC URL read from the DATABASE_URL config key; null if the key is absent.
     */
    public static String database = null;

    public static String username = null;

    public static String password = null;

    /**
     * Listener implementation for one remote listener: it records the listener's properties and
     * connection when connected, looks up or creates its LISTENER row in -u mode, wakes waiters,
     * and prints or stores user list and history replies; most other callbacks do nothing.
     */
    final class ConnectionToAListener implements Listener {
        /**
         * Index of this listener's slot in llist, used only in log messages.
         */
        public int id = 0;

        public String cl_host = "";

        public int cl_port = 0;

        /**
         * Properties received in connected(); the print methods read them, so they run only after
         * connected() has stored them.
         */
        public Properties cl_props = null;

        public final InetSocketAddress remote;

        /**
         * Connection handed over by connected(); main sends its requests through it, and
         * userHistoryReceived uses it to ask for further batches.
         */
        public ListenerConnection cl_myConnection = null;

        /**
         * Polled by main once per second and read by waitTilConnected; true only after connected()
         * has finished any database work.
         */
        public volatile boolean connected = false;

        /**
         * LISTENER.ID for this listener in -u mode; -2 means no lookup was made, and -1 means none
         * has been found or inserted yet.
         */
        public int db_id = 0;

        /**
         * True once the last reply has been fully handled; main stops waiting on this listener
         * when it turns true.
         */
        public volatile boolean ResultsDone = false;

        /**
         * True while a history batch is being handled; main's result wait resets its timeout
         * counter while this holds.
         */
        public volatile boolean ResultsBusy = false;

        public long time_of_last_activity = 0;

        /**
         * The InetSocketAddress constructor tries to resolve the host name as soon as it runs.
         */
        ConnectionToAListener(int newid, final String host, final int port) {
            id = newid;
            cl_host = host;
            cl_port = port;
            remote = new InetSocketAddress(cl_host, cl_port);
        }

        @Override
        public void error(final int code) {
            // Only logs the code to standard output; no state changes.
            System.out.println("Warning: id=" + id + " received error().code=" + code);
        }

        /**
         * @param serverInfo
         *            Not used
         * @param props
         *            Properties of the Listener
         * @param connection
         *            This Object's ListenerConnection
         */
        @Override
        public void connected(final String serverInfo, final Properties props, final ListenerConnection connection) {
            System.err.println("Connected to Listener #" + id + " [" + cl_host + ":" + cl_port + "]");
            PreparedStatement prep_p = null;
            ResultSet generated = null;

            // Missing properties default to empty strings, so both the lookup and the insert bind
            // a value for every column instead of null.
            String app_name = props.getProperty("app_name", "");
            String app_version = props.getProperty("app_version", "");
            String app_guid = props.getProperty("app_guid", "");
            String app_instance = props.getProperty("app_instance", "");

            String app_par_name = props.getProperty("app_par_name", "");
            String app_par_version = props.getProperty("app_par_version", "");
            String app_par_guid = props.getProperty("app_par_guid", "");
            String app_par_instance = props.getProperty("app_par_instance", "");

            String hostname = props.getProperty("hostname", "");
            String listener_ver = props.getProperty("listener_version", "");

            String os_arch = props.getProperty("os.arch", "");
            String os_name = props.getProperty("os.name", "");
            String os_ver = props.getProperty("os.version", "");

            String procs = props.getProperty("processors", "");
            String protocol = props.getProperty("protocol", "");

            cl_myConnection = connection;
            cl_props = props;

            // Modes other than -u leave db_id at -2 and never use the database here.
            db_id = -2;
            if (mode.equals("-u")) {
                try {
                    db_id = -1;
                    System.err.println("Searching database for this Listener...");
                    // A listener counts as already known when app name, version, guid, instance
                    // and hostname all match; parent and OS fields are not compared, so they are
                    // only recorded when the row is first inserted, and the first matching row is
                    // taken.
                    prep_p = con.prepareStatement(
                            "select * from listener where app_name=? and app_version=? and app_guid=? and app_instance=? and hostname=?");
                    prep_p.setString(1, app_name);
                    prep_p.setString(2, app_version);
                    prep_p.setString(3, app_guid);
                    prep_p.setString(4, app_instance);
                    prep_p.setString(5, hostname);
                    ResultSet rs_p3 = prep_p.executeQuery();
                    if (rs_p3.next()) {
                        db_id = rs_p3.getInt("id");
                        System.err.println("Found LISTENER.ID = " + db_id);
                    }
                    // Auto-commit is off, so this ends the read transaction explicitly.
                    con.commit();

                    rs_p3.close();
                    prep_p.close();

                    // Still -1 means no existing row matched the five identifying fields.
                    if (db_id == -1) {
                        // create listener row in database
                        System.err.println("Existing Listener like this not found in database. " + "Inserting new LISTENER row...");
                        // Naming the ID column asks the driver to return the identity value;
                        // CREATE_TS comes from the database clock, while CREATE_CTM is bound to
                        // epoch milliseconds from this JVM.
                        PreparedStatement prep_ch = con.prepareStatement(
                                "insert into listener" + "(app_name, app_version, app_guid, app_instance, "
                                        + "app_par_name, app_par_version, app_par_guid, app_par_instance, "
                                        + "hostname, listener_ver, os_arch, os_name, os_ver, procs, listener_proto, "
                                        + "create_ts, create_ctm) "
                                        + "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,CURRENT_TIMESTAMP,?)", new String[] { "ID" });
                        prep_ch.setString(1, app_name);
                        prep_ch.setString(2, app_version);
                        prep_ch.setString(3, app_guid);
                        prep_ch.setString(4, app_instance);
                        prep_ch.setString(5, app_par_name);
                        prep_ch.setString(6, app_par_version);
                        prep_ch.setString(7, app_par_guid);
                        prep_ch.setString(8, app_par_instance);
                        prep_ch.setString(9, hostname);
                        prep_ch.setString(10, listener_ver);
                        prep_ch.setString(11, os_arch);
                        prep_ch.setString(12, os_name);
                        prep_ch.setString(13, os_ver);
                        prep_ch.setString(14, procs);
                        prep_ch.setString(15, protocol);
                        prep_ch.setLong(16, System.currentTimeMillis());
                        prep_ch.executeUpdate();
                        con.commit();

                        // If the driver returns no key row, db_id stays -1.
                        generated = prep_ch.getGeneratedKeys();
                        if (generated.next()) {
                            db_id = generated.getInt(1);
                            System.err.println("Inserted new LISTENER.ID: [" + db_id + "]");
                        }
                        con.commit();

                        generated.close();
                        prep_ch.close();
                    }

                } catch (final Exception e) {
                    System.err.println("Error: Got an Exception from JDBC - " + "Can't select or insert 'LISTENER' row.");
                    IlmtCollector.checkSQLError(e);
                    System.exit(1);
                }
            }

            // The flag is set only after the database work above, so main cannot request history
            // before db_id is ready; notifyAll under this monitor wakes any caller blocked in
            // waitTilConnected.
            synchronized (this) {
                connected = true;
                notifyAll();
            }

        }

        /**
         * Waits for a single notify from connected() or failedConnection() and then returns the
         * flag, which is false after a failed connection; it returns at once if already connected.
         */
        public synchronized boolean waitTilConnected() {
            if (!connected) {
                try {
                    wait();
                } catch (final Exception e) {
                    e.printStackTrace();
                    System.exit(1);
                }
            }
            return connected;
        }

        /**
         * Sets the flag false and wakes waiters, so waitTilConnected returns false instead of
         * blocking; main's polling loop simply runs until its 30-second limit.
         */
        @Override
        public void failedConnection() {
            System.err.println("Warning: Listener #" + id + " Connection to " + remote + " failed.");
            synchronized (this) {
                connected = false;
                notifyAll();
            }
        }

        /**
         * Only logs; the connected flag keeps its last value.
         */
        @Override
        public void lostConnection(final boolean err) {
            System.err.println("Warning: Listener #" + id + " Lost connection.");
        }

        /**
         * Callbacks that this collector has no use for are left empty.
         */
        @Override
        public void heartbeatResult(final boolean silent) {}

        @Override
        public void processDataBlock(final DataBlock dataBlock) {}

        @Override
        public void processRawEvent(final int abbreviation, final String[] elms, final long time, final String app_instance) {}

        @Override
        public void usersReceived(final String[] users) {}

        @Override
        public void usageReceived(final String[] usage) {}

        @Override
        public void licenseReceived() {}

        @Override
        public void processBoot(final long time) {}

        @Override
        public void uptimeReceived(int ms) {
        }

        /**
         * Another listener has connected.
         *
         * @param port
         *            Listener's TCP listen port
         */
        @Override
        public void processRegistration(final int port) {
            // Prints the resolved address of the reporting listener, but the new entry below
            // stores that listener's host string.
            final InetAddress addr = remote.getAddress();
            System.err.println("Another listener is on port " + port + " at " + addr);
            synchronized (global_lock) {
                // The new entry takes the next free slot, with the reporting listener's host and
                // the registered port; for example, with llist_size 1, a registration for port
                // 32776 fills slot 1 and raises llist_size to 2. The new object is not connected
                // here; main's loop calls doConnect for every entry above index 0.
                final int new_id = llist_size;
                llist[new_id].id = new_id;
                llist[new_id].host = cl_host;
                llist[new_id].port = port;
                // this is a different ConnectionToAListener
                llist[new_id].the_listener = new ConnectionToAListener(llist[new_id].id,
                        llist[new_id].host, llist[new_id].port);
                // Writing the volatile count last makes the slot's fields visible to main before
                // main can read that index.
                llist_size = new_id + 1; // once the entry is filled
            }
        }

        /**
         * Handle custom/unrecognized messages.
         *
         * @param type
         *            Custom Type
         * @param timestamp
         *            Timestamp (milliseconds) at the listener host when this event was received, ms since 1970
         */
        @SuppressWarnings("unused")
        @Override
        public void processCustom(final String type, final long timestamp, final int rpc) {}

        /**
         * @return The remote address of this Listener.
         */
        @Override
        public InetSocketAddress getRemoteAddress() {
            return remote;
        }

        @Override
        public void userListReceived(final String[] users, final int[] rpc) {
            // Prints one header line of host, port and five connection properties separated by
            // commas, then one "user,rpc" line per entry; users and rpc are paired by index.
            System.err.println("id=" + id + " Recieved Current User List for [" + cl_host + ":" + cl_port + "]");

            System.out.print("Current User List for: " + cl_host + "," + cl_port + ",");
            System.out.print(cl_props.get("app_name") + ",");
            System.out.print(cl_props.get("app_version") + ",");
            System.out.print(cl_props.get("app_guid") + ",");
            System.out.print(cl_props.get("app_instance") + ",");
            System.out.print(cl_props.get("hostname"));
            System.out.println();
            for (int j = 0; j < users.length; j++) {
                System.out.println(users[j] + "," + rpc[j]);
            }
            // Any reply, even an empty list, ends main's wait for this listener.
            ResultsDone = true;
        }

        @Override
        public void userHistoryReceived(final String[] users, final long[] start, final long[] end, final int[] rpc) {
            // Set first, so main's timeout counter keeps resetting while this batch is handled.
            ResultsBusy = true;
            // In -o mode the batch is printed as a header line followed by one
            // "user,start,end,rpc" line per record; start and end are printed as raw numbers.
            if (mode.equals("-o")) {
                System.out.print("User History from: " + cl_host + "," + cl_port + ",");
                System.out.print(cl_props.get("app_name") + ",");
                System.out.print(cl_props.get("app_version") + ",");
                System.out.print(cl_props.get("app_guid") + ",");
                System.out.print(cl_props.get("app_instance") + ",");
                System.out.print(cl_props.get("hostname"));
                System.out.println();
                for (int j = 0; j < users.length; j++) {
                    System.out.print(users[j] + ",");
                    System.out.print(start[j] + ",");
                    System.out.print(end[j] + ",");
                    System.out.println(rpc[j]);
                }
            }

            // In -u mode each record maps its username to a USERS.ID, inserting the user if
            // needed, and then adds one USER_ACTIVITY row linked to this listener's db_id.
            if (mode.equals("-u")) {
                System.err.println("Processing user history records for LISTENER.ID: [" + db_id + "]");
                try {
                    int users_fk = 0;
                    // The three statements are prepared once per batch and rebound for each
                    // record.
                    PreparedStatement prep_u = con.prepareStatement(
                            "select * from users where username=?");
                    PreparedStatement prep_iu = con.prepareStatement(
                            "insert into users(username) values (?)", new String[] { "ID" });
                    PreparedStatement prep_ua = con.prepareStatement(
                            "insert into user_activity(listener_fk, users_fk, start_ctm, end_ctm, num_rpc) values (?,?,?,?,?)");

                    for (int i = 0; i < users.length; i++) {
                        // -1 marks that the username has not been found in USERS yet.
                        users_fk = -1;
                        prep_u.setString(1, users[i]);
                        ResultSet rs_u = prep_u.executeQuery();
                        if (rs_u.next()) {
                            users_fk = rs_u.getInt("id");
                        }
                        rs_u.close();

                        // Unknown username: insert it and take the generated ID; USERS_UIX2 keeps
                        // usernames unique, so each name maps to one ID.
                        if (users_fk == -1) {
                            // insert new user row
                            prep_iu.setString(1, users[i]);
                            prep_iu.executeUpdate();

                            ResultSet generated = prep_iu.getGeneratedKeys();
                            while (generated.next()) {
                                users_fk = generated.getInt(1);
                            }
                            generated.close();
                        }

                        prep_ua.setInt(1, db_id);
                        prep_ua.setInt(2, users_fk);
                        prep_ua.setLong(3, start[i]);
                        prep_ua.setLong(4, end[i]);
                        prep_ua.setInt(5, rpc[i]);
                        prep_ua.executeUpdate();

                        // For a batch of 10000 this commits at i = 0, 2000, 4000, 6000, 8000 and
                        // 9999; batches of fewer than 20 records commit after every record.
                        if ((i == 0) || (i == (users.length - 1)) || (users.length < 20)) {
                            con.commit();
                        } else if ((i % 2000) == 0) {
                            con.commit(); // commit every 2000 records
                        }
                    }
                    // Commits anything left after the last periodic commit.
                    con.commit();
                    prep_ua.close();
                    prep_iu.close();
                    prep_u.close();

                } catch (final Exception e) {
                    System.err.println("Error: got an Exception from JDBC - " + "Can't insert row.");
                    IlmtCollector.checkSQLError(e);
                    try {
                        con.rollback();
                    } catch (final SQLException e1) {}
                    System.exit(1);
                }
            }

            // A batch of 10000 or more is taken to be a full page, so ResultsDone stays false and
            // the next batch is requested; its reply comes back into this method. The chain ends
            // with the first batch under 10000. If the request fails, ResultsDone stays false and
            // main's wait runs out.
            if (users.length >= 10000) { // if there is probably more data
                ResultsDone = false; // we are not actually done
                System.err.println("    Processed " + users.length + " records. Requesting the next batch...");
                try {
                    cl_myConnection.requestUserHistory(); // request the next batch
                } catch (final IOException e) {
                    System.err.println("Error: Unable to request the next batch of User History records.");
                }
            } else {
                ResultsDone = true;
                System.err.println("    Processed " + users.length + " records.");
            }
            // Cleared last, after ResultsDone has been decided, so main never sees both flags
            // false in the middle of a batch.
            ResultsBusy = false;

        }

        @Override
        public void processUserHistory(final String[] users, final long[] start, final long[] end, final int[] rpc) {

        }

        @Override
        public void heartbeat() throws IOException {}

        @Override
        public void sendCustomMessage(final String data) throws IOException {}

        /**
         * True only when a ListenerConnection has been recorded and it reports itself connected;
         * this is separate from the connected flag, which only the callbacks set.
         */
        @Override
        public boolean isConnected() {
            return (!(
            (cl_myConnection == null) || (cl_myConnection.isConnected() == false)));
        }

        @Override
        public void sendUptimeRequest() throws IOException {}

        @Override
        public void requestCounters() throws IOException {}

        @Override
        public void requestUsage() throws IOException {}

        @Override
        public void requestUsage(final long since) throws IOException {}

        @Override
        public void requestUsage(final long since, final long until) throws IOException {}

        @Override
        public void requestHistory() throws IOException {}

    }

    /**
     * Check for SQL Exception
     */
    public static void checkSQLError(final Exception e) {
        if (e instanceof SQLException) // Exception is a SQL one
        {
            System.err.println("Error: The following SQL error(s) occured:");
            for (SQLException e0 = (SQLException) e; e0 != null; e0 = e0.getNextException()) {
                System.err.println("  SQLState= " + e0.getSQLState());
                System.err.println("  Severity= " + e0.getErrorCode());
                System.err.println("  Message = " + e0.getMessage());
            }
        } else { // Exception is a non 'SQL' one
            System.err.println("Error: A non SQL error occured.");
            e.printStackTrace();
        }
    }

    /**
     * Opens the configured URL with ";create=true" appended, which tells the embedded Derby driver
     * to create the database if it does not exist, and replaces con. It then creates the four
     * tables and their indexes, committing after each group, and seeds ILMT_DB_INFO with one row
     * so that main's later update has a row to stamp. Any failure exits with status 1; otherwise
     * it returns true.
     */
    public static boolean createNewDatabase() {
        System.err.println("Warning: Creating new database in: " + database);

        try {
            con = DriverManager.getConnection(
                    database + ";create=true", username, password);
            con.setAutoCommit(false); // handle transaction manually
        } catch (final Exception e) {
            System.err.println("Error: Got an Exception from JDBC getConnection() - " + "Can't open the database.");
            IlmtCollector.checkSQLError(e);
            System.exit(1);
        }
        db_open = true;
        System.err.println("Database created.");

        System.err.println("Creating tables...");

        try {
            PreparedStatement prep_ch = con.prepareStatement(
                    IlmtCollector.ILMT_DB_INFO);
            prep_ch.executeUpdate();
            PreparedStatement prep_ch2 = con.prepareStatement(
                    IlmtCollector.ILMT_DB_INFO_2);
            prep_ch2.executeUpdate();
            PreparedStatement prep_ch3 = con.prepareStatement(
                    IlmtCollector.ILMT_DB_INFO_3);
            // CREATE_CTM is bound to the current epoch milliseconds; CREATE_TS comes from the
            // database clock.
            prep_ch3.setLong(1, System.currentTimeMillis());
            prep_ch3.executeUpdate();
            con.commit();
            prep_ch.close();
            prep_ch2.close();
            prep_ch3.close();

            PreparedStatement prep_l = con.prepareStatement(
                    LISTENER);
            prep_l.executeUpdate();
            PreparedStatement prep_l2 = con.prepareStatement(
                    LISTENER_2);
            prep_l2.executeUpdate();
            con.commit();
            prep_l.close();
            prep_l2.close();

            PreparedStatement prep_u = con.prepareStatement(
                    USERS);
            prep_u.executeUpdate();
            PreparedStatement prep_u2 = con.prepareStatement(
                    USERS_2);
            prep_u2.executeUpdate();
            PreparedStatement prep_u3 = con.prepareStatement(
                    USERS_3);
            prep_u3.executeUpdate();
            con.commit();
            prep_u.close();
            prep_u2.close();
            prep_u3.close();

            PreparedStatement prep_ua = con.prepareStatement(
                    USER_ACTIVITY);
            prep_ua.executeUpdate();
            PreparedStatement prep_ua2 = con.prepareStatement(
                    USER_ACTIVITY_2);
            prep_ua2.executeUpdate();
            PreparedStatement prep_ua3 = con.prepareStatement(
                    USER_ACTIVITY_3);
            prep_ua3.executeUpdate();
            con.commit();
            prep_ua.close();
            prep_ua2.close();
            prep_ua3.close();

        } catch (final Exception e) {
            System.err.println("Error: Got an Exception from JDBC - Can't create a table.");
            IlmtCollector.checkSQLError(e);
            System.exit(1);
        }

        System.err.println("Created tables.");

        return true;
    }

    /**
     * Allocates the 100 llist slots with id -1, fills slot 0 from the command-line host and port,
     * and starts connecting without waiting for the result; main then polls the connected flag.
     */
    IlmtCollector(final String host, final int port) throws Exception {

        lm = new ListenerManager();

        llist = new listener_data[100];
        for (int i = 0; i < llist.length; i++) {
            llist[i] = new listener_data();
            llist[i].id = -1;
        }
        llist[0].id = 0;
        llist_size = 1;

        llist[0].host = host;
        llist[0].port = port;
        llist[0].the_listener = new ConnectionToAListener(llist[0].id, llist[0].host, llist[0].port);
        lm.doConnect(llist[0].the_listener);
    }

    /**
     * Parses the mode, loads the config, prepares the database for -u, -t and -p, runs the purge
     * for -p, and otherwise visits every listener in llist in turn, each with its own connect and
     * result timeouts, before closing the database and exiting.
     */
    public static void main(final String[] args) throws Exception {

        String tag = "IBM LMT Collector (";
        tag = tag + "Build-Number=" + "pch511.999";
        tag = tag + ")";

        System.err.println(tag);

        // With no arguments the mode is " ", which matches no option and falls through to the
        // usage text.
        if (args.length >= 1) {
            mode = args[0];
        } else {
            mode = " ";
        }

        String host = null;
        int port = -1;

        // -c, -o, -u and -t need exactly config, host and port; -p needs exactly config and year,
        // for example "-p conf 2013" sets purgeyear to 2013 and host to null. Any other
        // combination prints the usage text and exits with status 1. A non-numeric port or year
        // makes parseInt throw out of main.
        if ((mode.equals("-c") || mode.equals("-o") || mode.equals("-u") || mode.equals("-t")) && (args.length == 4)) {
            purgeyear = 0;
            config_file = args[1];
            host = args[2];
            port = Integer.parseInt(args[3]);
        } else if (mode.equals("-p") && (args.length == 3)) {
            config_file = args[1];
            purgeyear = Integer.parseInt(args[2]);
            host = null;
            port = -1;
        } else {
            System.err.println("Usage: IlmtCollector OPTION CONFIG_FILE [ LISTENER_HOST LISTENER_PORT | PURGE_YEAR ]");
            System.err.println("Where OPTION can be one of the following:");
            System.err.println("   -u   downloads user session history into database " + "(removes the history data from the listener)");
            System.err.println("   -t   tests connection to the database and to the listener host/port");
            System.err.println("   -p   deletes database history records older than date (yyyy)");
            System.err.println("   -h   displays this help");
            System.err.println("Example: IlmtCollector -u IlmtReporter.conf localhost 32775");
            System.err.println("Example: IlmtCollector -t IlmtReporter.conf localhost 32775");
            System.err.println("Example: IlmtCollector -p IlmtReporter.conf 2013");
            System.exit(1);
        }

        // Open the config file
        Properties config = new Properties();
        try {
            FileInputStream in = new FileInputStream(config_file);
            config.load(in);
            in.close();
            // Keys that are absent leave these fields null.
            database = config.getProperty("DATABASE_URL");
            username = config.getProperty("DATABASE_USERNAME");
            password = config.getProperty("DATABASE_PASSWORD");
        } catch (final IOException e0) {
            System.err.println("Error: Unable to open config file: " + config_file);
            System.exit(1);
        }

        // Only -u, -t and -p use the database; -c and -o only print.
        if (mode.equals("-u") || mode.equals("-t") || mode.equals("-p")) {
            // prepare for a JDBC Connection to the Database
            try {
                // Loading the embedded Derby driver class registers it with DriverManager before
                // getConnection is called.
                Class.forName("org.apache.derby.jdbc.EmbeddedDriver").newInstance();
            } catch (final Exception e1) {
                System.err.println("Error: Got an Exception from Class.forName() - Can't find JDBC Driver.");
                IlmtCollector.checkSQLError(e1);
                System.exit(1);
            }

            // open JDBC Connection to the Database
            try {
                con = DriverManager.getConnection(
                        database, username, password);
                con.setAutoCommit(false); // handle transaction manually
            } catch (final Exception e2) {
                // If the database cannot be opened, -u and -t create a new one at the same URL,
                // while -p reports the error and exits with status 1.
                System.err.println("Warning: Can't open the database.");

                if (mode.equals("-u") || mode.equals("-t")) {
                    createNewDatabase();
                }

                if (mode.equals("-p")) {
                    System.err.println("Error: Got an Exception from JDBC getConnection() - Can't open the database.");
                    IlmtCollector.checkSQLError(e2);
                    System.exit(1);
                }
            }
            db_open = true;

            try {
                PreparedStatement prep_p = null;

                // With no WHERE clause, this stamps the update time on every ILMT_DB_INFO row on
                // each database run; a failure here exits with status 1.
                prep_p = con.prepareStatement(
                        "update ILMT_DB_INFO set update_ts=CURRENT_TIMESTAMP, update_ctm=?");
                prep_p.setLong(1, System.currentTimeMillis());
                prep_p.executeUpdate();
                con.commit();
                prep_p.close();
                prep_p = null;

            } catch (final Exception e) {
                System.err.println("Error: Got an Exception from JDBC - Can't update 'ILMT_DB_INFO' table.");
                IlmtCollector.checkSQLError(e);
                System.exit(1);
            }
        }

        // ************************************ Purge Mode Code - if purge mode
        if (mode.equals("-p")) {

            // Only an exact "Y" or "y" continues. With no console, for example when input is
            // redirected, cons is null and the answer is null, so the purge aborts with status 1.
            Console cons = System.console();
            System.out.println("You are about to purge database user history records older than " + purgeyear);
            String answer = (cons == null) ? null : cons.readLine("Are you sure (Y/N)? ");

            if ("Y".equals(answer) || "y".equals(answer)) {
                System.out.println("Purging...");
            } else {
                System.out.println("Purge aborted.");
                System.exit(1);
            }

            // Purge the db of all user_activity records where start_ctm is before purgeyear

            try {
                PreparedStatement prep_p3 = null;

                // cal.clear() zeroes every field, including milliseconds, so the cutoff for year Y
                // is exactly 00:00:00.000 on January 1 of Y in the default time zone.
                DateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS z");
                Calendar cal = Calendar.getInstance();
                cal.clear();
                cal.set(purgeyear, Calendar.JANUARY, 1, 0, 0, 0);
                long time = cal.getTimeInMillis();

                System.err.println("Purging dates < (" + f.format(cal.getTime()) + ")");

                // Deletes only USER_ACTIVITY rows that start before the cutoff; USERS and LISTENER
                // rows are kept.
                prep_p3 = con.prepareStatement(
                        "delete from USER_ACTIVITY where start_ctm < ?");
                prep_p3.setLong(1, time);
                prep_p3.executeUpdate();
                con.commit();
                prep_p3.close();
                prep_p3 = null;

            } catch (final Exception e) {
                System.err.println("Error: Got an Exception - Can't delete from  'USER_ACTIVITY' table.");
                IlmtCollector.checkSQLError(e);
                System.exit(1);
            }

            // close JDBC Connection to the Database
            try {
                con.close();
            } catch (final Exception e2) {
                System.err.println("Error: Got an Exception from JDBC getConnection() - " + "Can't close the database.");
                IlmtCollector.checkSQLError(e2);
                System.exit(1);
            }
            System.err.println("Purge complete.");
            System.err.println("IlmtCollector Done.");
            // -p mode ends here and never connects to a listener.
            System.exit(0); // done in -p mode
        }
        // ************************************ Purge Mode Code - if purge mode

        new IlmtCollector(host, port);

        // A fixed 10-second pause before the loop gives the first connection and any registration
        // callbacks time to arrive.
        try {
            Thread.sleep(10000); // wait 10 seconds
        } catch (final Exception e1) {}

        // llist_size is read again on every pass, so entries that processRegistration appends
        // while the loop runs are visited too.
        for (int i = 0; i < llist_size; i++) {
            System.err.println("--> Processing Listener #" + llist[i].id + ", " + llist[i].host + ", " + llist[i].port);

            // Entry 0 was already started by the constructor; later entries are connected here.
            if (i > 0) // if not the first listener in the list
            {
                try {
                    // Connect to the Listener
                    lm.doConnect(llist[i].the_listener);
                } catch (final Exception e1) {
                    e1.printStackTrace();
                }
            }
            System.err.println("Waiting up to 30 seconds for connection...");
            // Checks the flag once per second, up to 30 times.
            for (int j = 1; (j <= 30) && (llist[i].the_listener.connected == false); j++) { // until connected or 30 seconds elapsed
                try {
                    Thread.sleep(1000); // wait 1 second
                } catch (final Exception e1) {}
            }
            if (llist[i].the_listener.connected) {
                System.err.println("Connected.");
                try {
                    // -c asks for the current user list; -o and -u ask for user history; -t sends
                    // no request and only checks the connection.
                    if (mode.equals("-c")) {
                        System.err.println("Requesting Current User List...");
                        llist[i].the_listener.cl_myConnection.requestUserList();
                    }
                    if (mode.equals("-o")) {
                        System.err.println("Requesting User History...");
                        llist[i].the_listener.cl_myConnection.requestUserHistory();
                    }
                    if (mode.equals("-u")) {
                        System.err.println("Requesting User History for Database Update...");
                        llist[i].the_listener.cl_myConnection.requestUserHistory();
                    }
                } catch (final IOException e1) {
                    System.err.println("Error: Unable to request the first batch of records.");
                }
                if (mode.equals("-t")) {
                    System.err.println("Test completed.");
                } else {
                    System.err.println("Waiting up to 30 seconds for some results...");
                    // Allows up to 30 seconds without progress; while ResultsBusy is true, k goes
                    // back to 1 and the loop's k++ makes it 2, so a long chain of history batches
                    // never times out while a batch is being handled.
                    for (int k = 1; (k <= 30) && (llist[i].the_listener.ResultsDone == false); k++) {
                        if (llist[i].the_listener.ResultsBusy) { // if results are being processed
                            k = 1; // reset the iteration counter
                        }
                        try {
                            Thread.sleep(1000); // wait 1 second
                        } catch (final Exception e1) {}
                    }
                    if (llist[i].the_listener.ResultsDone) {
                        System.err.println("Results Recieved.");
                    } else {
                        System.err.println("No results from this listener.");
                    }
                }
            } else { // else the listener is not connected
                System.err.println("Warning: Failed to connect to this listener.");
            }
        }

        // JDBC Disconnect
        if (db_open) {
            try {
                con.close();
            } catch (final Exception e2) {
                System.err.println("Error: Got an Exception from JDBC getConnection() - Can't close the database.");
                IlmtCollector.checkSQLError(e2);
                System.exit(1);
            }
        }

        System.err.println("IlmtCollector Done.");
        // System.exit ends the JVM even if other threads are still running.
        System.exit(0);
    }

    /**
     * Single-row bookkeeping table holding the schema version plus creation and last-update times,
     * both as TIMESTAMP and as epoch milliseconds.
     */
    public static String ILMT_DB_INFO = "CREATE TABLE ILMT_DB_INFO (                                        ID               "
    + "INT NOT NULL GENERATED ALWAYS AS IDENTITY,    DB_VERSION       INT,                                          " + "CREATE_TS        TIMESTAMP NOT NULL,                           " + "UPDATE_TS        TIMESTAMP,                                    "
            + "CREATE_CTM       BIGINT NOT NULL,                              " + "UPDATE_CTM       BIGINT,                                       " + "FLAGS            INT  )                                    ";

    public static String ILMT_DB_INFO_2 = "CREATE UNIQUE INDEX IDI_UIX ON ILMT_DB_INFO(ID)";
    /**
     * The bound parameter is CREATE_CTM; DB_VERSION is fixed at 101.
     */
    public static String ILMT_DB_INFO_3 = "INSERT INTO ILMT_DB_INFO(DB_VERSION, CREATE_TS, CREATE_CTM) VALUES " + "(101, CURRENT_TIMESTAMP, ? )";

    /**
     * Columns match the properties that connected() stores for each new listener.
     */
    public static String LISTENER = "CREATE TABLE LISTENER (               "
            + "ID               INT NOT NULL GENERATED ALWAYS AS IDENTITY,     " + "APP_NAME         VARCHAR(200),     " + "APP_VERSION      VARCHAR(80),     " + "APP_GUID         VARCHAR(80),     "
            + "APP_INSTANCE     VARCHAR(1000),     " + "APP_PAR_NAME     VARCHAR(200),     " + "APP_PAR_VERSION  VARCHAR(80),     " + "APP_PAR_GUID     VARCHAR(80),     "
            + "APP_PAR_INSTANCE VARCHAR(1000),     " + "HOSTNAME         VARCHAR(80),     " + "LISTENER_VER     VARCHAR(80),     " + "OS_ARCH          VARCHAR(80),     "
            + "OS_NAME          VARCHAR(80),     " + "OS_VER           VARCHAR(80),     " + "PROCS            VARCHAR(80),     " + "LISTENER_PROTO   VARCHAR(80),     "
            + "CREATE_TS        TIMESTAMP NOT NULL,       " + "UPDATE_TS        TIMESTAMP,                " + "CREATE_CTM       BIGINT NOT NULL,          " + "UPDATE_CTM       BIGINT,                   "
            + "FLAGS            INT )                 ";

    public static String LISTENER_2 = "CREATE UNIQUE INDEX LISTENER_UIX ON LISTENER(ID)";

    /**
     * Maps each username to one integer ID, which USER_ACTIVITY.USERS_FK refers to.
     */
    public static String USERS = "CREATE TABLE USERS (                                          "
            + "ID        INT NOT NULL GENERATED ALWAYS AS IDENTITY,      " + "USERNAME  VARCHAR(80) NOT NULL )                      ";
    public static String USERS_2 = "CREATE UNIQUE INDEX USERS_UIX ON USERS(ID)";
    /**
     * Unique on USERNAME, so inserting a name that already exists fails.
     */
    public static String USERS_3 = "CREATE UNIQUE INDEX USERS_UIX2 ON USERS(USERNAME)";

    /**
     * One row per user session: the listener and user IDs, start and end epoch milliseconds, and
     * an RPC count; the _FK columns are plain INT columns with no declared constraint.
     */
    public static String USER_ACTIVITY = "CREATE TABLE USER_ACTIVITY (           "
            + "ID           BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY,      " + "LISTENER_FK  INT NOT NULL,         " + "USERS_FK     INT NOT NULL,         " + "START_CTM    BIGINT NOT NULL,      "
            + "END_CTM      BIGINT NOT NULL,      " + "NUM_RPC      INT NOT NULL )    ";

    public static String USER_ACTIVITY_2 = "CREATE INDEX UA_IX ON USER_ACTIVITY(LISTENER_FK, USERS_FK)";
    /**
     * Composite index on (USERS_FK, START_CTM).
     */
    public static String USER_ACTIVITY_3 = "CREATE INDEX UA_IX2 ON USER_ACTIVITY(USERS_FK, START_CTM)";
}
