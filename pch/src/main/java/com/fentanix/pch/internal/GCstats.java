/*
 * Formats JVM management data from the platform MXBeans into newline-terminated text records,
 * built in a StringBuffer and returned as a String. getGCstats writes one record per garbage
 * collector with its collection count and a hex nanosecond duration. getGCmeters writes class
 * loading, memory and thread figures through the addMeter helpers, each record being a container,
 * a name separator, a label and three numbers. Separators and line ends come from NetworkerBase
 * constants, and nothing is kept between calls, so each call reads the beans afresh.
 */
package com.fentanix.pch.internal;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadMXBean;
import java.util.Iterator;
import java.util.List;

/** 
 * Class to report JVM memory management statistics for software systems management extensions.
 */
public final class GCstats {
    /**
     * Package-private and empty: every member is static, so instances hold no state.
     */
    GCstats() {}
    
    private static final String JVM_MEMORY = "JVM Memory Statistics";
    private static final String JVM_THREADS = "JVM Thread Statistics";
    private static final String CLASS_LOADER_STATS = "Class Loader Statistics";
    
    /** Returns gc stats string. */
    public static String getGCstats()
    {
        StringBuffer buf = new StringBuffer(200);

        List gcmbeans = ManagementFactory.getGarbageCollectorMXBeans();
        if (gcmbeans!=null)
        {
            Iterator iter = gcmbeans.iterator();
            while (iter.hasNext())
            {
                GarbageCollectorMXBean gcbean = (GarbageCollectorMXBean)iter.next();
                // One record per collector: the fixed Garbage Collectors container, then the
                // collector name and its collection count.
                buf.append("Garbage Collectors").append(NetworkerBase.NAME_SEPARATOR);
                buf.append(gcbean.getName()).append(NetworkerBase.SPACE).append(gcbean.getCollectionCount());
                buf.append(NetworkerBase.SPACE).append("duration").append(NetworkerBase.SPACE);
                // Collection time is in milliseconds and is multiplied by 1,000,000 to give
                // nanoseconds, written in lowercase hex. For example, 3 ms becomes 3000000, which
                // is written as 2dc6c0. Three zero fields follow to fill the record layout.
                buf.append(Long.toHexString(gcbean.getCollectionTime()*1000000L)).append(NetworkerBase.SPACE).append(0);
                buf.append(NetworkerBase.SPACE).append(0).append(NetworkerBase.SPACE).append(0).append(NetworkerBase.EOL);
            }
        }

        return (buf.toString());
    }

    /**
     * Record layout: container, NAME_SEPARATOR, label, then value, min and max separated by SPACE,
     * ended by EOL.
     */
    private static void addMeter(StringBuffer buf, String container, String name, long value, long min, long max)
    {
        buf.append(container).append(NetworkerBase.NAME_SEPARATOR).append(name);
        buf.append(NetworkerBase.SPACE).append(value);
        buf.append(NetworkerBase.SPACE).append(min).append(NetworkerBase.SPACE).append(max).append(NetworkerBase.EOL);
    }

    /**
     * Used for plain counts that have no range; min and max are written as 0.
     */
    private static void addMeter(StringBuffer buf, String container, String name, long value)
    { addMeter(buf, container, name, value, 0L, 0L); }


    /** Returns gc meters. */
    public static String getGCmeters()
    {
        StringBuffer buf = new StringBuffer(400);

        // Each bean section is skipped when the factory returns null, so the output can be shorter
        // but never fails.
        ClassLoadingMXBean cbean = ManagementFactory.getClassLoadingMXBean();
        if (cbean!=null)
        {
            addMeter(buf, CLASS_LOADER_STATS, "Classes currently loaded in the JVM", cbean.getLoadedClassCount());
            addMeter(buf, CLASS_LOADER_STATS, "Total number of classes loaded since the JVM started", cbean.getTotalLoadedClassCount());
            addMeter(buf, CLASS_LOADER_STATS, "Total classes unloaded since the JVM started", cbean.getUnloadedClassCount());
        }

        MemoryMXBean mbean = ManagementFactory.getMemoryMXBean();
        if (mbean!=null)
        {
            addMeter(buf, JVM_MEMORY, "Objects pending finalization", mbean.getObjectPendingFinalizationCount());

            MemoryUsage usage = mbean.getNonHeapMemoryUsage();
            // Writes used, init and max in that order; MemoryUsage reports -1 for init or max when
            // they are undefined, and that value is written as is.
            addMeter(buf, JVM_MEMORY, "Usage of non-heap memory by the JVM", usage.getUsed(), usage.getInit(), usage.getMax());

            usage = mbean.getHeapMemoryUsage();
            addMeter(buf, JVM_MEMORY, "Memory usage of the heap for object allocation", usage.getUsed(), usage.getInit(), usage.getMax());
        }

        ThreadMXBean tbean = ManagementFactory.getThreadMXBean();
        if (tbean!=null)
        {
            addMeter(buf, JVM_THREADS, "Number of live daemon threads", tbean.getDaemonThreadCount());
            addMeter(buf, JVM_THREADS, "Peak live thread count since the JVM started", tbean.getPeakThreadCount());
            addMeter(buf, JVM_THREADS, "Current number of live threads including both daemon and non-daemon threads", tbean.getThreadCount());
            addMeter(buf, JVM_THREADS, "Number of threads created and also started since the Java virtual machine started", tbean.getTotalStartedThreadCount());
        }

        return (buf.toString());
    }

}
