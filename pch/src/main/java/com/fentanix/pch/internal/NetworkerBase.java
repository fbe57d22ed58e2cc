/*
 * Acts as the base thread that regularly collects usage counters, stores them as history and
 * passes them to connected managers through methods that subclasses implement (updateManagers,
 * broadcast, close). The constructor builds the handshake text, reads settings from a properties
 * file on disk or through class loaders, creates the first temp history file and starts a daemon
 * timer. Each timer tick runs a UsageTask, which fills currentDataBlock, then calls recordHistory
 * and then updateManagers. History goes to two rotating temp files guarded by the historyFiles
 * lock, or to an in-memory queue when no temp file can be made; currentOutputCount decides when to
 * rotate or trim.
 */
package com.fentanix.pch.internal;

import com.fentanix.pch.PCHcallable;
import com.fentanix.pch.Version;
import com.fentanix.pch.defaultCallable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public abstract class NetworkerBase extends Thread {

    private final static String PROTOCOL_VERSION    = "1.3";
    public static final char NAME_SEPARATOR = 7;
    public static final char SPACE = 8;
    public static final char EOL = '\n';
    final static String encoding = "UTF-8";


    // protected
    int  portNumber = 32775;  // 0x8007
    /**
     * Never null: the constructor substitutes a defaultCallable when none is given.
     */
    final PCHcallable heartbeatObject;
    int  secondaryPortNumber  = -1;  // -1 means not configured.
    /**
     * Latest counter snapshot, overwritten by every UsageTask run before history and managers
     * receive it.
     */
    String currentDataBlock = null;
    final long startTime    = System.currentTimeMillis();

    // private
    // Daemon timer, runs async to the normal agent thread.
    private final Timer intervalTimer = new Timer(true);
    // Only used when no temp history file could be created.
    ConcurrentLinkedQueue historyList = null;
    /**
     * Index 0 is the file being appended to and rotation moves it to index 1; both slots are read
     * and replaced only while synchronized on this array.
     */
    final File historyFiles[] = new File[2]; // [1] = older
    private final int defaultMaxOutputCount  = 96;  // 'output_count' init setting. One day at the default interval.
    private final int defaultOutputInterval  = 900; // default output_interval. 15 minutes.
    private       int maxOutputCount  = defaultMaxOutputCount;
    /**
     * Entries recorded since the last rotation, compared against maxOutputCount after each write.
     */
    private final AtomicInteger currentOutputCount = new AtomicInteger(0);


    final HashSet activeManagers = new HashSet(10);


    private static final String CONFIG_FILE          = "PchConfig.properties";
    ServerSocket acceptSocket    = null;
    ServerSocket newAcceptSocket = null;
    static final String        thisHost  = "localhost";
    final Logger logger;

    /**
     * Replaced rather than rescheduled by setInterval, because a Timer refuses to schedule a
     * cancelled TimerTask.
     */
    private UsageTask  currentTask = new UsageTask();
    final GetUsageReport listenerHidden;
    /**
     * Handshake text built once in the constructor, one line per known value in the form name,
     * SPACE (char 8), value, newline.
     */
    final String connectedString;

    private final String  historyInRAM = "System Manager: Unable to create temp file---history in RAM: ";

    static final int MAX_SECONDARY_PORTS_TO_TRY = 100;
    static final int REBIND_RETRY_INTERVAL = 100;


    public NetworkerBase(PCHcallable heartbeatObject, Properties props, Logger log, GetUsageReport hidden) {
        listenerHidden = hidden;
        this.heartbeatObject = heartbeatObject != null ? heartbeatObject : new defaultCallable();
        this.logger = log;
        String localHost = "unknown";
        try {
            localHost = InetAddress.getLocalHost().getHostName();

        } catch ( UnknownHostException ex) {
            // keep "unknown"
        }
        // Written into props so the caps loop below picks up hostname and protocol like the other
        // values.
        props.setProperty("hostname", localHost);
        props.setProperty("protocol", PROTOCOL_VERSION);

        // Build the "name SPACE value EOL" lines sent to connecting managers.
        StringBuffer sb = new StringBuffer(500);
        String[] caps = new String[] {
            "protocol", "app_name", "app_version", "app_guid", "app_instance", "hostname",
        };
        String value; int i;
        for (i = 0; i < caps.length; i++) {
            value = props.getProperty(caps[i]);
            // Keys without a value are skipped, so the handshake holds only the entries that are
            // set.
            if (value != null) {
                sb.append(caps[i]);
                sb.append(SPACE);
                sb.append(value);
                sb.append(EOL);
            }
        }

        String[] systemProperties = new String[] {
            "sun.os.patch.level", "java.runtime.version",
            "os.arch", "os.name", "os.version", "user.language",
        };
        for (i=0; i < systemProperties.length; i++) {
            value = System.getProperty(systemProperties[i]);
            if (value != null) {
                sb.append(systemProperties[i]);
                sb.append(SPACE);
                sb.append(value);
                sb.append(EOL);
            }
        }

        sb.append("listener_version");
        sb.append(SPACE);
        sb.append(Version.buildVersion);
        sb.append(EOL);

        Runtime rt = Runtime.getRuntime();
        // Any Throwable from these Runtime queries only drops the processors and jvm_max_memory
        // lines and does not stop construction.
        try {
            int procs    = rt.availableProcessors();
            long maxMem  = rt.maxMemory();

            sb.append("processors");
            sb.append(SPACE);
            sb.append(procs);
            sb.append(EOL);
            sb.append("jvm_max_memory");
            sb.append(SPACE);
            sb.append(maxMem);
            sb.append(EOL);
        } catch (Throwable nonFatal) { // NoSuchMethodError, etc.
        }
        connectedString = sb.toString();

        int outputInterval = defaultOutputInterval;
        ResourceBundle resources = findConfigBundle();
        if (resources != null) {
            // getIntProp returns the given default when a key is missing, unparsable or below 1,
            // so secondaryPortNumber stays -1 unless it is configured with a valid value.
            portNumber           = getIntProp(resources, "port_number", portNumber );
            secondaryPortNumber  = getIntProp(resources, "secondary_port", -1 );

            // Values above 65535 cannot be a TCP port, so the process exits with status 1.
            if (portNumber > 0xffff) {
                this.logger.error("System Manager: Invalid value specified for port_number configuration setting");
                System.exit(1);
            }
            outputInterval       = getIntProp(resources, "output_interval", defaultOutputInterval );
            maxOutputCount       = getIntProp(resources, "output_count", defaultMaxOutputCount );
        }

        // If no temp file can be created, historyList becomes non-null and recordHistory keeps
        // entries in RAM from then on.
        try {
            historyFiles[0] = File.createTempFile("pch", ".history");
            historyFiles[0].deleteOnExit();
        } catch(Exception e) {
            this.logger.error(historyInRAM + e.getLocalizedMessage());
            historyList = new ConcurrentLinkedQueue();
        }

        // seconds to millis
        outputInterval *= 1000;
        // The first run comes one interval after construction: the 900 s default gives a 900000 ms
        // delay and period.
        intervalTimer.scheduleAtFixedRate(currentTask, outputInterval, outputInterval);
        // Marked as a daemon so this thread does not keep the JVM alive; this must happen before
        // the thread is started.
        setDaemon(true);
    }


    /**
     * Tries disk locations before class loaders. A file that opens but cannot be parsed is logged
     * and closed, and the search then continues on the classpath.
     */
    private ResourceBundle findConfigBundle() {
        // 1) Look for the config file:
        //     ${filenet.pchconfig}, else PchConfig.properties in
        //     the current directory, ${user.home}, ${user.dir}, ${java.home}.
        FileInputStream is = findConfigFile();

        if (is != null) {
            try {
                PropertyResourceBundle props = new PropertyResourceBundle(is);
                is.close();
                return props;
            } catch(Exception e) {
                this.logger.error("System Manager: Unable to read configuration file: " + e.getLocalizedMessage());
                try { is.close(); } catch(Exception e2) {}
            }
        }

        // 2) Look in ClassLoaders:

        return findBundleOnClasspath();
    }

    /**
     * A missing key returns defValue without logging. A non-number or a value below 1 logs an
     * error and also returns defValue, so "0" and "abc" both give defValue.
     */
    private int getIntProp(ResourceBundle resources, String key, int defValue) {
        int retval = defValue;
        try {
            String resStr = resources.getString(key);
            if (resStr != null) {
                try {
                    retval = Integer.parseInt(resStr);
                    if (retval < 1) {
                        this.logger.error("System Manager: Invalid value specified for " + key);
                        retval = defValue;
                    }
                } catch(Exception e1) {
                    this.logger.error("System Manager: Invalid value specified for " + key);
                }
            }
        } catch(Exception e) {
            // not present
        }
        return retval;
    }


    /**
     * Tries the class's own loader, then the system loader, then the context loader, then the
     * loader of each class on the current call stack, and returns the first bundle found. The
     * shared tried set means each distinct loader is read at most once. A SecurityException while
     * getting the stack ends the search with null.
     */
    private ResourceBundle findBundleOnClasspath() {
        HashSet tried = new HashSet(20);
        ClassLoader cl = null;

        try {
            cl = getClass().getClassLoader();
        } catch (SecurityException se) {}

        ResourceBundle res = findViaClassLoader(tried, cl);
        if (res != null) {
            return res;
        }

        cl = null;
        try {
            cl = ClassLoader.getSystemClassLoader();
        } catch (SecurityException se) {}

        res = findViaClassLoader(tried, cl);
        if (res != null) {
            return res;
        }

        cl = null;
        try {
            cl = Thread.currentThread().getContextClassLoader();
        } catch (SecurityException se) {}

        res = findViaClassLoader(tried, cl);
        if (res != null) {
            return res;
        }

        // Walk the class loaders of the classes on the call stack.
        try {
            // Subclassing SecurityManager exposes its protected getClassContext without installing
            // a security manager.
            Class stackClasses[] = new TrivialSecurityManagerSubclass().getClassContext();

            for (int i=0; i<stackClasses.length; i++) {
                Class cls = stackClasses[i];
                cl = null;
                try {
                    cl = cls.getClassLoader();
                } catch (SecurityException se) {}

                res = findViaClassLoader(tried, cl);

                if (res != null) {
                    return res;
                }
            }

        } catch (SecurityException se) {
            return null;
        }

        return null;
    }


    /**
     * Returns null for a null or already tried loader, a missing resource or any read error. The
     * loader is marked as tried before it is read, so a failing loader is not retried.
     */
    private static ResourceBundle findViaClassLoader(Set tried, ClassLoader cl) {

        ResourceBundle res = null;
        if (cl == null || tried.contains(cl)) {
            return null;
        }
        tried.add(cl);

        try {
            InputStream is = cl.
                getResourceAsStream(CONFIG_FILE);
            if (is == null) {
                return null;
            }

            res = new PropertyResourceBundle(is);
            is.close();
        } catch(Exception e) {}

        return res;
    }

    /**
     * Exists only to make getClassContext public so the stack walk above can call it.
     */
    private final static class TrivialSecurityManagerSubclass extends SecurityManager {
        public Class[] getClassContext() {
            return super.getClassContext();
        }
    }


    /**
     * A non-empty path in the system property takes precedence; if that file cannot be opened, the
     * method returns null at once without trying other places. Otherwise it checks the working
     * directory, then user.home, user.dir and java.home. The caller owns and closes the returned
     * stream.
     */
    private static FileInputStream findConfigFile() {
        String cfgstr = System.getProperty("filenet.pchconfig");
        if ((cfgstr != null) && (cfgstr.length() > 0)) {
            try {
                return new FileInputStream(cfgstr);
            } catch(Exception e) {
                return null;
            }
        }
        try {
            return new FileInputStream(CONFIG_FILE);

        } catch(Exception e) {}

        FileInputStream fis = findInAPropertiedDirectory("user.home");
        if (fis != null) {
            return fis;
        }
        fis = findInAPropertiedDirectory("user.dir");
        if (fis != null) {
            return fis;
        }
        fis = findInAPropertiedDirectory("java.home");
        return fis;
    }


    /**
     * Returns null when the property is missing, empty or blocked by security, or when the file
     * there cannot be read.
     */
    private static FileInputStream findInAPropertiedDirectory(String key) {
        String dir = null;
        try {
            dir = System.getProperty(key);
        } catch(SecurityException se) {}

        if (dir != null && dir.length() != 0) {
            File fi = new File(dir, CONFIG_FILE);
            try {
                if (!fi.canRead()) {
                    return null;
                }
                return new FileInputStream(fi);
            } catch (Exception ee) {}
        }
        return null;
    }


    /**
     * Runs one full collection cycle on the caller's thread, alongside the timer's own schedule.
     */
    public final void updateHistory() {
        currentTask.run();
    }

    private final class
    UsageTask extends TimerTask {
        /**
         * currentDataBlock is set before history and managers see the snapshot, so the field
         * already holds the newest block while the snapshot is recorded and sent.
         */
        public final void run() {
            currentDataBlock = listenerHidden.listCounters(true);
            recordHistory(currentDataBlock);
            updateManagers(currentDataBlock);
        }
    }



    /**
     * In RAM mode the count is never reset, so once it reaches maxOutputCount each add drops the
     * oldest entry: with 96, the 96th add removes the head and leaves 95. In file mode the notice
     * is appended in UTF-8 under the historyFiles lock, and reaching maxOutputCount rotates the
     * files. Write failures are logged, not thrown.
     */
    private void recordHistory(String usageNotice) {
        if (historyList != null) {
            historyList.add(usageNotice);
            if (currentOutputCount.incrementAndGet() >= maxOutputCount) {
                historyList.remove();
            }
        } else {
            try {
                byte bytes[] = usageNotice.getBytes(NetworkerBase.encoding);
                synchronized(historyFiles) {
                    // Opened in append mode and closed after each write, so no stream stays open
                    // between ticks.
                    FileOutputStream fos = new FileOutputStream(historyFiles[0].toString(), true);
                    try {
                        fos.write(bytes);
                    } finally {
                        fos.close();
                    }
                }
                if (currentOutputCount.incrementAndGet() >= maxOutputCount) {
                    rotateHistoryFiles();
                }
            } catch (Exception ex) {
                this.logger.error("System Manager: Unable to write to history file: " + ex.getLocalizedMessage());
            }
        }
    }


    /**
     * Called on the timer thread, or on the updateHistory caller's thread, with each new snapshot.
     */
    protected abstract void updateManagers(String dataBlock);


    final class
    ExecuteCustomMsg extends Thread {
        final String m_msg;
        ExecuteCustomMsg(String savedInput) {
            m_msg = savedInput;
            setDaemon(true);
            start();
        }
        public void run() {
            heartbeatObject.processCustomMessage(m_msg);
        }
    } // nested class ExecuteCustomMsg


    /**
     * Used by recordCustomMessage to send the same line to managers after it is recorded.
     */
    protected abstract void broadcast(String message);


    public abstract void close();


    /**
     * Shifts the current file to the older slot, opens a fresh temp file, deletes the file that
     * was in the older slot and resets the count. If no new temp file can be created, later
     * entries go to the RAM queue.
     */
    private void rotateHistoryFiles() {
        synchronized(historyFiles) {
            File temp = historyFiles[1];
            historyFiles[1] = historyFiles[0];
            try {
                historyFiles[0] = File.createTempFile("pch", ".history");
                historyFiles[0].deleteOnExit();
            } catch(Exception e) {
                this.logger.error(historyInRAM + e.getLocalizedMessage());
                historyList = new ConcurrentLinkedQueue();
            }
            try {
                temp.delete();
            } catch(Exception e) {}

            currentOutputCount.set(0);
        }
    }

    /**
     * Builds a line of CustomLevel, the time in millis, the severity and the text, separated by
     * SPACE (char 8) and ended by a newline. For example, severity 3 and the text "disk full" give
     * CustomLevel, millis, 3, "disk full". The same string is then recorded and broadcast.
     */
    public final void recordCustomMessage(String messageToRecord, int severity) {
        String message = "CustomLevel" + SPACE + System.currentTimeMillis()
            + SPACE + severity + SPACE + messageToRecord + '\n';
        recordHistory(message);
        broadcast(message);
    }

    /**
     * Takes milliseconds and ignores values under 1000. maxOutputCount is sized to one day: 900000
     * ms gives 86400000/900000 = 96. The integer division happens before 0.5 is added, and any
     * interval above 43200000 ms gives 1, which is raised to 2. The old task is cancelled and the
     * new one is scheduled with no delay, so a cycle runs at once.
     */
    public final synchronized void setInterval(int interval) {
        if (interval < 1000) {
            return;
        }

        // keep one day of history at the new interval
        maxOutputCount = (int)(86400000/interval + 0.5);
        if (maxOutputCount < 2) {
            maxOutputCount = 2;
        }

        currentTask.cancel();
        currentTask    = new UsageTask();

        intervalTimer.scheduleAtFixedRate(currentTask, 0, interval);
    }

}
