/*
 * Collects application and system metrics into a tree of named events, accumulators, meters,
 * averaging meters and containers, and renders them as text blocks whose fields are separated by
 * USAGE_SPACE. Nodes are created on first lookup under the owning map's lock, and nested nodes
 * take keys made of the parent key, the '\007' character and their own name. Per-user activity
 * takes one of two paths chosen by ILMTEnabled: usage() either queues records that a daemon admin
 * thread drains each minute into open sessions and a capped history, or updates a synchronized
 * 15-minute sliding window whose peaks are kept per day in a six-day ring of top-ten lists. System
 * counters come from a platform-specific performance monitor picked in the constructor, and the
 * networker is given a Hidden object through which it pulls the full report, selected counters,
 * usage peaks, the user list and user history.
 */
package com.fentanix.pch;

import com.fentanix.pch.internal.GCstats;
import com.fentanix.pch.internal.GetUsageReport;
import com.fentanix.pch.internal.HiResInterval15;
import com.fentanix.pch.internal.Interval;
import com.fentanix.pch.internal.Networker13;
import com.fentanix.pch.internal.Networker14;
import com.fentanix.pch.internal.NetworkerBase;
import com.fentanix.pch.internal.Sender;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * Each instance owns its own node registry and usage state, but startTime and the two history
 * warning flags are static and so shared by every instance in the JVM.
 */
public final class Listener {
    public final static String DURATION = "duration";
    /**
     * Severity codes passed through to the networker with custom messages; the one-argument
     * recordCustomMessage uses INFO and thread-monitor timeouts use CRITICAL.
     */
    private static final int INFO = 1;
    public static final int WARNING = 2;
    public static final int CRITICAL = 3;
    public static final int FATAL = 4;
    /**
     * Names of extra performance counters that getSystemStats appends to the CPU block, on Windows
     * only; every access locks the set itself because getSystemStats iterates it while callers may
     * add or remove names.
     */
    private final HashSet extraCounters = new HashSet(10);
    /**
     * Top-level registry of events, containers, meters and averaging meters keyed by bare name;
     * one map holds every kind, so reusing a name for a different kind makes the cast in the
     * matching lookup throw ClassCastException.
     */
    private final ConcurrentHashMap children = new ConcurrentHashMap(20);
    private final static Runtime runtime = Runtime.getRuntime();

    private boolean listenerEnabled = true;
    /**
     * Numeric class codes written into each Events block header, so a reader can tell the CPU,
     * network, disk, RPC and user blocks apart.
     */
    private static final int CPUclass =
        PCHeventClass.CPU.toInt();

    private static final int Networkclass =
        PCHeventClass.NETWORK.toInt();

    private static final int Diskclass =
        PCHeventClass.DISK.toInt();

    private static final int RPCclass =
        PCHeventClass.RPC.toInt();

    protected static final int UserClass =
        PCHeventClass.USER.toInt();

    /**
     * Stays null when the listener is disabled or the networker cannot be built, which turns
     * setInterval and recordCustomMessage into no-ops.
     */
    private NetworkerBase networker = null;
    private boolean isWindows = false;
    /**
     * Created lazily by createTimer and shared by every ThreadMonitorImpl; shutdown cancels it,
     * after which scheduling throws and the monitors swallow the exception.
     */
    private Timer intervalTimer = null;
    /**
     * End-of-day boundary for the non-ILMT usage path; it stays null until the first usage call on
     * that path, and listCounters relies on that null to leave out the named-users meters.
     */
    private Calendar currentDay = null;

    private org.apache.log4j.Logger myLogger = null;

    public static final int MS_PER_SEC = 1000;
    public static final int SECS_PER_MIN = 60;
    public static final int MINS_PER_HOUR = 60;
    /**
     * Size of the ring of per-day top-ten lists, so usage reports cover the current day and up to
     * five earlier ones.
     */
    private static final int DAYS_BACK = 6;
    private static final int TopN = 10;
    /**
     * 900000 ms; serves both as the sliding window over which named users are counted and as the
     * minimum spacing between peaks kept in a TopNList.
     */
    private static final int timeWindow =
    SECS_PER_MIN * MS_PER_SEC * 15; // 15 minute window
    /**
     * Initial capacity for the user map and the per-user count array; the array grows by this
     * amount each time it fills.
     */
    private static final int InitialExpectedNumberOfUsers = 1000;
    /**
     * Distinct users with at least one usage record inside the sliding window; the min and max
     * below cover the period since listCounters last reported and reset them to the current value.
     */
    private int namedUsersCount = 0;
    private int namedUsersMin = 0;
    private int namedUsersMax = 0;
    private int userListMin = 0;
    private int userListMax = 0;
    /**
     * Usage records in arrival order; the head is the oldest and is trimmed once it falls outside
     * the window.
     */
    private final LinkedList userList = new LinkedList();
    /**
     * Maps each user name seen on the non-ILMT path to a permanent slot in userCountValues;
     * entries are never removed, so slot numbers stay valid for the snapshots held in TopNList.
     */
    private final HashMap userCount =
        new HashMap(InitialExpectedNumberOfUsers);
    /**
     * Number of window records per user slot; TopNList copies this array into each peak it keeps
     * so the usage report can list per-user counts.
     */
    private int[] userCountValues = new int[InitialExpectedNumberOfUsers];
    private int nextIndex = 0;
    private final TopNList[] topUsers = new TopNList[DAYS_BACK];
    private final TopNList[] topUsage = new TopNList[DAYS_BACK];
    /**
     * Ring position of the current day; usage advances it modulo DAYS_BACK when an event's time
     * passes currentDay.
     */
    private int currentTopIndex = 0;
    private TopNList usersTop10;
    private TopNList usageTop10;

    /**
     * Field separator for every report line; USAGE_SPACE_STRING is the same character for Sender
     * calls and for splitting the returnCounters argument.
     */
    private static final char USAGE_SPACE = '\b';
    private static final String USAGE_SPACE_STRING =
        String.valueOf(USAGE_SPACE);
    private static final String USERS_METER = "Current Named Users";
    private static final String USAGE_METER = "Current Usage";

    // Per application Instance
    protected static final long startTime = System.currentTimeMillis();

    /**
     * ILMT pipeline: usage() appends transaction records to user_tx, the admin thread drains them
     * into user_current, and superseded or expired sessions move to user_hist until getUserHistory
     * drains them or the cap purges the oldest.
     */
    ConcurrentLinkedQueue<User_tx_rec> user_tx;
    /**
     * Open session per user name; a merge installs a new record instead of changing the old one in
     * place.
     */
    ConcurrentHashMap<String, User_rec> user_current;
    ConcurrentLinkedQueue<User_rec> user_hist;

    //UR tx record
    class User_tx_rec {
        /**
         * One queued usage call: the user, the caller-supplied time and the count it carried.
         */
        String user = "";
        long time_of_rpc = 0;
        int num_rpc = 0;
    }

    //UR user record
    class User_rec {
        String user = "";
        long time_of_first_rpc = 0;
        long time_of_last_rpc = 0;
        /**
         * When the admin thread first built the session; expiry is measured from this, while the
         * merge window is measured from time_of_first_rpc.
         */
        long time_rec_created = 0;
        int num_rpc = 0;
    }

    Thread adminThread = null;
    long time_of_last_collection = 0;
    /**
     * Cap on user_hist; a system property may replace it with any non-negative integer, and zero
     * stops anything from being added to history.
     */
    int MAX_HISTORY = 2500000;
    /**
     * Selects the per-user tracking path in usage(); true unless a system property sets it to
     * disabled.
     */
    boolean ILMTEnabled = true;
    /**
     * 900000 ms by default, or 120000 ms when the session property asks for two minutes; both the
     * merge window and the expiry delay use it.
     */
    long USER_SESSION_IN_MILLIS = MS_PER_SEC * SECS_PER_MIN * 15; // 15 minutes
    /**
     * Static, so each warning is logged at most once per JVM however many listeners exist.
     */
    static boolean warn95 = true;
    static boolean warnPurge = true;


    /**
     * Immutable pair of user name and event time kept in userList for the sliding window.
     */
    final static class UsageRecord {
    final String user;
    final long when;
    UsageRecord(String user, long when) {
	this.user = user;
	this.when = when;
    }
    public final long getTime() {
	return when;
    }

    public final String getName() {
	return user;
    }
    }

    /**
     * Keeps up to TopN peak readings for one day, spaced more than timeWindow apart, each with a
     * snapshot of the per-user counts at that moment.
     */
    final class TopNList {
    /**
     * One peak slot; reset only zeroes count, which makes report skip it while its snapshot buffer
     * is kept for reuse by the next set.
     */
    final class TopNElement {
	int[] elementCounts = null;
	long when = 0;
	int count = 0;
	public final long getTime() {
	return when;
	}
	public final int getCount() {
	return count;
	}
	/**
	 * Copies the caller's array because userCountValues keeps changing after the peak is taken;
	 * the buffer is reallocated only when too short, and since userCountValues only grows, a
	 * reused buffer is always fully overwritten.
	 */
	public final void set(long when,
			  int count,
			  int[] elementCounts) {
	this.when = when;
	this.count = count;
	if (this.elementCounts == null ||
		this.elementCounts.length < elementCounts.length)
	    this.elementCounts = new int[elementCounts.length];
	System.arraycopy(elementCounts, 0, this.elementCounts, 0, elementCounts.length);
	}
	public final void reset() {
	this.count = 0;
	}
	/**
	 * Writes one line: peak count, peak time in whole seconds, then name and count for each user
	 * whose snapshot slot is positive; users added after the snapshot fail the length check and
	 * are skipped. Reset slots and peaks outside start..end inclusive write nothing.
	 */
	public final void report(long start,
			 long end,
			 Sender s) {
	if (elementCounts != null &&
		count > 0 &&
		when >= start && when <= end) {
	    s.send(String.valueOf(count));
	    s.send(USAGE_SPACE_STRING);
	    s.send(String.valueOf(when/MS_PER_SEC));
	    for (Iterator i = userCount.entrySet().iterator(); i.hasNext(); ) {
		Map.Entry e = (Map.Entry)i.next();
		int index = ((Integer)e.getValue()).intValue();
		if (index < elementCounts.length &&
		elementCounts[index] > 0) {
		    s.send(USAGE_SPACE_STRING);
		    s.send((String)e.getKey());
		    s.send(USAGE_SPACE_STRING);
		    s.send(String.valueOf(elementCounts[index]));
		}
	    }
	    s.send(String.valueOf('\n'));
	}
	}
    };

    /**
     * Slot most recently written, -1 when empty; decides whether a new reading raises that peak or
     * starts another.
     */
    int lastAdded = -1;
    final TopNElement[] element = new TopNElement[TopN];
    /**
     * Slot with the smallest count once all TopN slots are filled; -1 while still filling, which
     * selects the fill branch in updateTopN.
     */
    int currentMinimumIndex = -1;
    public int bypassed = 0;
    public int replaced_recent = 0;
    public int added = 0;
    public int updated = 0;
    /**
     * While filling, a reading may open the next slot only after this time, which is the last
     * opened slot's time plus timeWindow.
     */
    long baseTime = 0;

    TopNList() {
	for (int i = 0; i < TopN; i++) {
	element[i] = new TopNElement();
	}
    }

    /**
     * While filling, a reading more than timeWindow after the last opened slot opens the next one,
     * and a reading inside it only raises the current slot. Example with a 900000 ms window: count
     * 5 at 0 fills slot 0, count 7 at 600000 replaces it, count 3 at 900001 opens slot 1. After
     * the tenth slot opens, the minimum is computed and later readings must beat it.
     */
    public final void updateTopN(long when, int count, int[] counts) {
	if (currentMinimumIndex < 0) {
	    if (lastAdded < 0) {
	    baseTime = when + timeWindow;
	    element[++lastAdded /* == 0 */].set(when, count, counts);
	    added++;
	    return; // first element
	    }
	    if (baseTime < when) {
	    added++;
	    element[++lastAdded].set(when, count, counts);
	    baseTime = when + timeWindow;
	    if (lastAdded < TopN - 1)
	        return; // fill TopN
	    } else if (element[lastAdded].getCount() < count) {
	    replaced_recent++;
	    element[lastAdded].set(when, count, counts);
	    return;
	    } else {
	    // nothing to update
	    bypassed++;
	    return;
	    }
	} else {
	    // nothing to update
	    if (count <= element[currentMinimumIndex].getCount()) {
	    bypassed++;
	    return;
	    }

	    // enough time has elapsed since the last added element: replace the minimum
	    if (lastAdded < 0 || element[lastAdded].getTime() + timeWindow < when) {
	    if (currentMinimumIndex == lastAdded) {
	        bypassed++;
	        return;
	    }
	    updated++;
	    element[lastAdded = currentMinimumIndex].set(when, count, counts);
	    } else if (element[lastAdded].getCount() < count) {
	    replaced_recent++;
	    element[lastAdded].set(when, count, counts);
	    } else {
	    bypassed++;
	    return;
	    }
	}
	// compute next currentMinimumIndex;
	currentMinimumIndex = 0;
	int currentMinimum = element[0].getCount();
	int count2;
	for (int i = 1; i < TopN; i++) {
	    if ((count2 = element[i].getCount()) < currentMinimum) {
	    currentMinimum = count2;
	    currentMinimumIndex = i;
	    }
	}
    }

    /**
     * Zeroing counts and clearing both indices puts the list back into the filling state for a new
     * day.
     */
    public final void reset() {
	lastAdded = -1;
	currentMinimumIndex = -1;
	for (int i = 0; i < TopN; i++) {
	    element[i].reset();
	}
    }

    public final void report(final long start,
			 final long end,
			 final Sender s) {
	for (int i = 0; i < TopN; i++)
	    element[i].report(start, end, s);
    }
    }

    /**
     * Watchdog: a one-shot task scheduled interval ms ahead records message as CRITICAL unless
     * ping cancels and reschedules it first. An interval of zero or less schedules nothing.
     */
    protected final class ThreadMonitorImpl implements ThreadMonitor {
    final class TT extends TimerTask {
        public final void run() {
        recordCustomMessage(message, CRITICAL);
        }
    }

    private final String message;
    private TT currentTT = null;
    private int interval;

    ThreadMonitorImpl(String message, int interval)
    {
        this.message = message;
        this.interval = interval;
        if (interval > 0) {
        createTimer();
        try {
            // A scheduling failure, such as on a timer already cancelled by shutdown, is swallowed
            // and leaves no task pending.
            intervalTimer.schedule(currentTT = new TT(), interval);
        } catch (Exception e) {
            // ignore
        }
        }
    }

    /**
     * Restarts the countdown, so the message fires only after a full interval passes without
     * another ping.
     */
    public final void ping() {
        try {
        currentTT.cancel();
        if (interval > 0) {
            createTimer();
            intervalTimer.schedule(currentTT = new TT(), interval);
        }
        } catch (Exception e) {
        // ignore
        }
    }

    /**
     * Cancels any pending task and, for a positive interval, restarts the countdown from now with
     * the new length; zero or less leaves the monitor idle until a later positive value.
     */
    public final void setInterval (int interval) {
        try {
        if (currentTT != null)
            currentTT.cancel();
        this.interval = interval;
        if (interval > 0) {
            createTimer();
            intervalTimer.schedule(currentTT = new TT(), interval);
        }
        } catch (Exception e) {
        // ignore
        }
    };

    public final int getInterval () {
        return interval;
    };

    /**
     * Cancels only the pending task; a later ping or a positive setInterval arms the monitor
     * again.
     */
    public final void disable() {
        try {
        currentTT.cancel();
        } catch (Exception e) {
        // ignore
        }
    }
    }

    /**
     * Times one span and feeds its length to an accumulator; start must come before stop, since
     * stop measures from the stored start value.
     */
    protected final class InternalDuration implements Duration
    {
    protected long start = 0;
    protected Accumulator accum = null;
    InternalDuration(Accumulator accum)
    {
        this.accum = accum;
    }
    public final void start()
    {
        if (intervalObject != null)
        start = intervalObject.begin ();
    }

    /**
     * Switches the target accumulator, so one duration object can be reused across accumulators.
     */
    public final void start(Accumulator accum)
    {
        this.accum = accum;

        if (intervalObject != null)
        start = intervalObject.begin ();
    }

    public final long stop()
    {
        // The result's unit is whatever the interval object's end returns; without an interval
        // object, as on a disabled listener, 0 is recorded.
        long time = intervalObject != null ?
        intervalObject.end (start) : 0;
        accum.recordValue (time);
        return time;
    }

    /**
     * Passes record through; InternalAccumulator then also counts one event on its owner when
     * record is true.
     */
    public long stop(boolean record)
    {
        long time = intervalObject != null ?
        intervalObject.end (start) : 0;
        accum.recordValue (time, record);
        return time;
    }
    }

    /**
     * Gauge with a current value and the min and max observed since the last zeroing report; it
     * can own child meters and averaging meters keyed under its own key.
     */
    protected final class InternalMeter extends Meter implements EventTree
    {
    /**
     * Atomic so setting and incrementing need no lock; min and max are touched under the meter's
     * monitor only when a new extreme shows up.
     */
    private final AtomicLong value = new AtomicLong(0);
    /**
     * Starts at 0 and the value can never go below 0, so min stays 0 until appendValues with zero
     * resets both extremes to the current value.
     */
    private long min = 0;
    private long max = 0;
    final String key;
    final ConcurrentHashMap children = new ConcurrentHashMap(1);

    InternalMeter(String key)
    {
        this.key = key;
    }

    public final PCHeventClass getPCHclass() {
        return PCHeventClass.USER;
    };

    /**
     * Negative values are ignored. Inside the lock the extremes are checked against the atomic
     * value again, because another thread may have changed it after set.
     */
    public final void setValue(long value1)
    {
        long currentValue;

        if (value1 < 0) {
        return;
        }
        value.set(value1);
        if (value1 > max) {
        synchronized(this) {
            currentValue = value.longValue();
            if (currentValue > max) {
            max = currentValue;
            }
            if (currentValue < min) {
            min = currentValue;
            }
        }
        } else if (value1 < min) {
        synchronized(this) {
            currentValue = value.longValue();
            if (currentValue < min) {
            min = currentValue;
            }
        }
        }
    }

    /**
     * Negative adjustments are allowed, but a result below zero is clamped to 0; for example a
     * value of 2 adjusted by -5 becomes 0, not -3.
     */
    public final void incrementValue(final long adjustBy)
    {
        long currentValue = value.addAndGet(adjustBy);
        if (currentValue < 0) {
        value.set(0);
        currentValue = 0;
        }

        if (currentValue > max ||
        currentValue < min) {
        synchronized(this) {
            if (currentValue > max) {
            max = currentValue;
            }
            if (currentValue < min) {
            min = currentValue;
            }
        }
        }

    }

    public final void incrementValue()
    {
        incrementValue(1);
    }

    public final long getValue()
    {
        return value.longValue();
    }

    public AveragingMeter lookupAveragingMeter(final String name,
						  final AveragingMeter.MeterType type,
						  final long ropTimeInSeconds)
    {
        // Children get keys of the form parentKey, separator, name, so report lines carry the full
        // path that returnCounters can resolve.
        return internalLookupAveragingMeter(name, type, ropTimeInSeconds, children, key + '\007');
    }

    /**
     * Double-checked creation: a lock-free get on the ConcurrentHashMap, then a second get and the
     * put under the map's monitor, so concurrent callers with one name always receive the same
     * instance.
     */
    public Meter lookupMeter(final String name)
    {
        InternalMeter m = (InternalMeter)children.get(name);
        if (m == null) {
        synchronized (children) {
            m = (InternalMeter)children.get(name);
            if (m == null) {
            m = new InternalMeter(key + '\007' + name);
            children.put(name, m);
            }
        }
        }
        return m;
    }

    /**
     * A miss is retried under the lock that lookup methods hold while creating, so a child being
     * created at that moment is waited for; this never creates anything.
     */
    public final Object lookupChild(String name)
    {
        Object result = children.get(name);
        
        if (result == null)
        synchronized(children) {
            result = children.get(name);
        }
        
        return result;
    }

    /**
     * Writes key, current value, min and max separated by USAGE_SPACE. With zero set, both
     * extremes restart from the current value, so the next line covers only the next period.
     */
    public final void appendValues(StringBuffer sb, boolean zero)
    {
        sb.append(key);
        sb.append(USAGE_SPACE);
        sb.append(value.longValue());
        sb.append(USAGE_SPACE);
        sb.append(min > max ? max: min);
        sb.append(USAGE_SPACE);
        sb.append(max);
        sb.append('\n');
        if (zero) min = max = value.longValue(); 
    }

    /**
     * Depth-first walk adding every descendant whose exact runtime class is clazz and whose event
     * class is c; subclasses of clazz do not match.
     */
    public void addSubEvents (LinkedList l, Class clazz, PCHeventClass c)
    {
        for (Iterator i = children.values().iterator(); i.hasNext(); ) {
        EventTree t = ((EventTree)i.next());
        if (t.getClass() == clazz) {
            if (t.getPCHclass() == c) {
            l.add(t);
            }
        }
        t.addSubEvents (l, clazz, c);
        }
    }
    }

    /**
     * Keeps timestamped samples for timeRange and turns them, on each appendValues, into either a
     * per-minute rate (ROP) or a simple moving average (SMA).
     */
    protected class AveragingMeterImpl implements AveragingMeter, EventTree
    {
    protected final MeterType meterType;
    protected long timeRange;

    protected class Element
    {
	public final long value;
	public final long timestamp;

	Element(final long value)
	{
	timestamp = System.currentTimeMillis();
	this.value = value;
	}
    };

    /**
     * Long.MAX_VALUE marks no minimum yet; appendValues prints max whenever min is larger.
     */
    protected long min = Long.MAX_VALUE;
    protected long max = 0;
    protected long currentValue = 0;
    /**
     * Samples in arrival order, so the oldest sits at the head and expiry only has to look there.
     */
    protected final ConcurrentLinkedQueue<Element> valueList;
    protected final String key;

    protected static final String POSITIVE_TIME_ONLY = "Time range must be positive";
    protected static final String NON_NEGATIVE_VALUES_ONLY = "Values recorded must be non-negative";

    /**
     * A range under one second is rejected before anything is stored; the range is kept in
     * milliseconds.
     */
    public AveragingMeterImpl(final String key,
				  final MeterType  meterType,
				  final long ropTimeInSeconds)
    {
        this.valueList = new ConcurrentLinkedQueue<Element>();

        if (ropTimeInSeconds < 1)
        {
        throw new IllegalArgumentException(POSITIVE_TIME_ONLY);
        }

        this.meterType = meterType;
        this.key = key;
        this.timeRange = ropTimeInSeconds * MS_PER_SEC;
    }

    /**
     * Unlike the plain meter, a negative sample throws instead of being ignored; each sample is
     * stamped with the current time when created.
     */
    public void recordValue(long value)
    {
        if (value < 0)
        throw new IllegalArgumentException(NON_NEGATIVE_VALUES_ONLY);
        valueList.add(new Element(value));
    }

    /**
     * Affects only later averaging; samples already dropped under a shorter range are not
     * restored.
     */
    public void setTimeRange(long seconds)
    {
        if (seconds < 1)
        {
        throw new IllegalArgumentException(POSITIVE_TIME_ONLY);
        }

        timeRange = seconds * MS_PER_SEC;
    }

    /**
     * Converts back to seconds; a range set through the constructor or setTimeRange is always a
     * whole number of seconds, so nothing is lost.
     */
    public long getTimeRange()
    {
        return timeRange / MS_PER_SEC;
    }

    public MeterType getType()
    {
        return meterType;
    }

    public long getValue()
    {
        return currentValue;
    }

    public void addSubEvents (LinkedList l, Class clazz, PCHeventClass c)
    {
    }
    public final PCHeventClass getPCHclass()
    {
        return PCHeventClass.USER;
    }

    /**
     * Removes head samples older than now minus timeRange and returns an iterator over the rest,
     * or null when none remain, which both averaging methods treat as an empty window.
     */
    protected Iterator<Element> listValues()
    {
        // clean up current list first
        long currentTime = System.currentTimeMillis();

        long cutoffTime = currentTime - timeRange;

        Element firstElement = valueList.peek();

        while (firstElement != null && firstElement.timestamp < cutoffTime)
        {
        valueList.poll();
        firstElement = valueList.peek();
        }

        return firstElement == null ? null : valueList.iterator();
    }

    /**
     * Sum of the samples in the window divided by elapsed minutes, where uptime since class load
     * is capped at timeRange and rounded to whole minutes. Example: timeRange 300 s and ten
     * minutes of uptime cap at 300000 ms, which rounds to 5; samples summing 52 give (52 + 2) / 5
     * = 10. Below 30 s of uptime the divisor rounds to 0 and the value is 0.
     */
    protected void ropComputeAverage()
    {
        Iterator<Element> i = listValues();

        if (i == null)
        {
        // An empty window reports 0 but, unlike SMA, keeps min and max from earlier reports.
        currentValue = 0;
        }
        else
        {
        long total_sum = 0;
        long minutesElapsed;

        while (i.hasNext())
        {
            final Element e = i.next();

            total_sum += e.value;

        }

        // we must account for the partial interval at the beginning before timeRange is established

        minutesElapsed = System.currentTimeMillis() - startTime;

        if (minutesElapsed > timeRange)
            minutesElapsed = timeRange;

        minutesElapsed = (minutesElapsed + (MS_PER_SEC * SECS_PER_MIN / 2)) / // add 1/2 minute to round
                (MS_PER_SEC * SECS_PER_MIN); // truncates to whole minutes

        // Adding half the divisor rounds to the nearest integer instead of truncating.
        currentValue = minutesElapsed > 0 ? (total_sum + (minutesElapsed / 2)) / minutesElapsed : 0;
        // These extremes track the computed rate across reports, not individual samples.
        if (currentValue > max)
            max = currentValue;
        if (currentValue < min)
            min = currentValue;
        }
    }

    /**
     * Mean of the samples in the window rounded to nearest, with min and max recomputed from those
     * samples alone. Example: samples 3 and 4 give (7 + 1) / 2 = 4, min 3, max 4.
     */
    protected void smaComputeAverage()
    {
        Iterator<Element> i = listValues();

        // An empty window zeroes the value and both extremes.
        if (i == null)
        {
        currentValue = 0;
        max = 0;
        min = 0;
        }
        else
        {
        long total_sum = 0;
        int nbr_values = 0;
        min = Long.MAX_VALUE;
        max = 0;

        while (i.hasNext())
        {
            final Element e = i.next();

            total_sum += e.value;
            ++nbr_values;

            if (e.value < min)
            min = e.value;
            if (e.value > max)
            max = e.value;
        }

        if (nbr_values > 0)
            currentValue = (total_sum + nbr_values / 2) / nbr_values;
        }
    }

    /**
     * Recomputes the value first, so every report also expires old samples; a meter type other
     * than ROP or SMA leaves currentValue unchanged.
     */
    public final void appendValues(StringBuffer sb)
    {
        // re-aggregate all the values into current value
        switch (meterType)
        {
        case ROP:
            ropComputeAverage();
            break;
        case SMA:
            smaComputeAverage();
            break;
        default:
            break;
        }

        // max and min are not reset here

        sb.append(key);
        sb.append(USAGE_SPACE);
        sb.append(currentValue);
        sb.append(USAGE_SPACE);
        sb.append(min > max ? max: min);
        sb.append(USAGE_SPACE);
        sb.append(max);
        sb.append('\n');
    }

    public final String toString()
    {
        return key;
    }
    }

    /**
     * This is a container class used to group sub-events.
     * An instance of this class is returned as a result of a
     * <CODE>lookupContainer</CODE> call on the <CODE>Container</CODE>
     * or <CODE>Listener</CODE> classes.
     */
    protected final class InternalContainer extends Container implements EventTree
    {
    /**
     * Full key of this container; its children sit in the map under bare names but carry key,
     * separator and name as their own keys.
     */
    final String key;
    final ConcurrentHashMap children = new ConcurrentHashMap(20);

    InternalContainer(String key)
    {
        this.key = key;
    }

    /**
     * Containers belong to no event class, so the class filters in addSubEvents never pick a
     * container itself, only its descendants.
     */
    public final PCHeventClass getPCHclass() {
        return null;
    };

    public final Meter lookupMeter(final String name)
    {

        InternalMeter m = (InternalMeter)children.get(name);
        if (m == null) {
        synchronized (children) {
            m = (InternalMeter)children.get(name);
            if (m == null) {
            m = new InternalMeter(key + '\007' + name);
            children.put(name, m);
            }
        }
        }
        return m;
    }

    /**
     * The class c takes effect only when the event is created; a later call with a different class
     * returns the existing event unchanged.
     */
    public final Event lookupEvent(final PCHeventClass c,
				   final String name)
    {
        InternalEvent e = (InternalEvent)children.get(name);
        if (e == null) {
        synchronized (children) {
            e = (InternalEvent)children.get(name);
            if (e == null) {
            e = new InternalEvent(c, key + '\007' + name);
            children.put(name, e);
            }
        }
        }
        return e;
    }

    public final Container lookupContainer(final String name)
    {
        InternalContainer c = (InternalContainer)children.get(name);
        if (c == null) {
        synchronized (children) {
            c = (InternalContainer)children.get(name);
            if (c == null) {
            c = new InternalContainer(key + '\007' + name);
            children.put(name, c);
            }
        }
        }
        return c;
    }

    public AveragingMeter lookupAveragingMeter(final String name,
						  final AveragingMeter.MeterType type,
						  final long timeInSeconds)
    {
        return internalLookupAveragingMeter(name, type, timeInSeconds, children, key + '\007');
    }

    public final Object lookupChild(String name)
    {
        Object result = children.get(name);
        
        if (result == null)
        synchronized(children) {
            result = children.get(name);
        }
        
        return result;
    }

    /**
     * Same depth-first filter as the meter's walk, applied to this container's children.
     */
    public void addSubEvents (LinkedList l, Class clazz, PCHeventClass c)
    {
        for (Iterator i = children.values().iterator(); i.hasNext(); ) {
        EventTree t = ((EventTree)i.next());
        if (t.getClass() == clazz) {
            if (t.getPCHclass() == c) {
            l.add(t);
            }
        }
        t.addSubEvents (l, clazz, c);
        }
    }
    }

    /**
     * Named counter with an event class, an optional parent that receives its counts, and named
     * children: accumulators, sub-events, meters and averaging meters.
     */
    protected final class InternalEvent extends Event implements EventTree
    {
    // 128 bit unsigned accumulator: mp is the high word, ls the low word
    protected final class MPI
    {
        private /* unsigned long */ long mp; // high word
        private long ls = 0; // low word

        MPI() { this.mp = 0; }

        // carries into mp when the unsigned low word overflows
        public final void add(final long value)
        {
            // Carry detection treats both words as unsigned; the branches cover low word's top bit
            // clear, both top bits set (always a carry), and low word set with value clear.
            // Example: ls = -1, all ones, plus 1 gives new_ls = 0, which is non-negative, so mp
            // becomes 1 and ls 0, the value 2^64.
            final long new_ls = ls + value;
            
            if (ls >= 0) {
            if (value < 0 && (new_ls >= 0 || new_ls < value)) {
                mp += 1;
            }
            } else if (value < 0) {
            mp += 1;
            } else if (new_ls >= 0 || new_ls < ls) {
            mp += 1;
            }
            ls = new_ls;
        }
            
        public final void addSquare(final long a)
        {
	// Splits the value into 32-bit halves b and c, so a^2 = c^2 + bc·2^33 + b^2·2^64; the low 31
	// bits of bc shifted by 33 go through add, the remaining bits of bc go straight to mp. Callers
	// pass only non-negative values, so b is below 2^31 and b·c fits a long. Example: a = 2^32 + 3
	// gives b = 1, c = 3: adds 9, then 3 << 33, then 1 to mp.
	final long b = a >>> 32; // unsigned 
	final long c = a & 0x00000000FFFFFFFFl;
	add(c * c);
	final long d = b * c;
	add((d & 0x000000007FFFFFFFl) << 33);
	mp += d >>> 31;
	mp += b * b;
        }

        /**
         * Hex digits of the 128-bit value: ls alone when mp is 0, otherwise mp followed by ls
         * left-padded with zeros to 16 digits; mp 1 and ls 9 give 1, fifteen zeros, then 9.
         */
        public final String toString()
        {
            String ls_string = java.lang.Long.toHexString(ls);
            int i;

            if (mp == 0)
            return ls_string;

            StringBuffer mpString = new StringBuffer(java.lang.Long.toHexString(mp));

            for (i = ls_string.length(); i < 16; i++)
            {
            mpString.append('0');
            }
            
            mpString.append(ls_string);

            return mpString.toString();
        }
    }

    /**
     * Sum, sum of squares, min and max of non-negative values, all updated under the owning
     * event's monitor, which ReportEvents also holds while printing the event.
     */
    protected final class InternalAccumulator implements Accumulator, EventTree
    {
        final MPI sum = new MPI();
        final MPI sumSquared = new MPI();
        /**
         * Long.MAX_VALUE means no value since the last reset; appendAccumulators prints it as 0.
         */
        private long min = Long.MAX_VALUE;
        private long max = 0;

        /**
         * Negative values are dropped silently; this form does not count an event.
         */
        public final void recordValue(final long value)
        {
        if (value < 0)
            return;
        synchronized (InternalEvent.this) {
            sum.add(value);
            sumSquared.addSquare(value);
            if (value > max) {
                if (value > max) {
                    max = value;
                }
            }
            if (value < min) {
                if (value < min) {
                    min = value;
                }
            }
        }
        }

        /**
         * Same update, and with doCount true one event is counted on the owner, and its parents,
         * inside the same lock, so the count and the sums move together.
         */
        public final void recordValue(final long value,
                      final boolean doCount)
        {
        if (value < 0)
            return;
        synchronized (InternalEvent.this) {
            sum.add(value);
            sumSquared.addSquare(value);
            if (value > max) {
                if (value > max) {
                    max = value;
                }
            }
            if (value < min) {
                if (value < min) {
                    min = value;
                }
            }

            if (doCount)
            InternalEvent.this.recordEvent();
        }
        }

        public final Event getEvent()
        {
        return InternalEvent.this;
        }

        static final double twoTo64 = 18446744073709551616f;
        /**
         * Running sum as a double; when the high word is non-zero it is combined with the low word
         * under the lock so both words come from the same update.
         */
        public double getValue() {
        if (sum.mp == 0)
            return sum.ls;
        synchronized (InternalEvent.this) {
            return sum.mp * twoTo64 + sum.ls;
        }
        }
        public final String getSum()
        {
        return sum.toString();
        }

        public final String getSumSquared()
        {
        return sumSquared.toString();
        }

        /**
         * With reset, returns the current minimum and restarts it from Long.MAX_VALUE for the next
         * period.
         */
        public final long getMin(final boolean reset)
        {
        if (reset) {
            final long result = min;

            min = Long.MAX_VALUE;
            return result;
        }
        return min;
        }

        /**
         * With reset, the maximum restarts from 0, the smallest value a recorded sample can have.
         */
        public final long getMax(final boolean reset)
        {
        if (reset) {
            final long result = max;

            max = 0;
            return result;
        }
        return max;
        }

        public void addSubEvents (LinkedList l, Class clazz, PCHeventClass c)
        {
        }
        public PCHeventClass getPCHclass() {
        return null;
        };
    }
    
    /**
     * Decides whether listCounters puts the event in the USER or the RPC block and which bucket
     * returnCounter uses; sub-events created by name inherit it.
     */
    final PCHeventClass m_class;
    final AtomicLong count = new AtomicLong();
    final String key;
    final ConcurrentHashMap children = new ConcurrentHashMap(10);

    public void addSubEvents (LinkedList l, Class clazz, PCHeventClass c)
    {
        for (Iterator i = children.values().iterator(); i.hasNext(); ) {
        EventTree t = ((EventTree)i.next());
        if (t.getClass() == clazz) {
            if (t.getPCHclass() == c) {
            l.add(t);
            }
        }
        t.addSubEvents (l, clazz, c);
        }
    }

    /**
     * Set by lookupEvent(name, true) on the child; every count recorded on the child is then added
     * here too, and so on up the chain.
     */
    InternalEvent parent = null;

    InternalEvent(PCHeventClass c, String key)
    {
        this.key = key;
        this.m_class = c;
    }

    public final void recordEvent()
    {
        count.incrementAndGet();
        if (parent != null) {
        parent.recordEvent();
        }
    }

    /**
     * Non-positive counts are ignored, so a count can never go down.
     */
    public final void recordEvent(int count)
    {
        if (count <= 0)
        return;
        this.count.addAndGet(count);
        if (parent != null) {
        parent.recordEvent(count);
        }
    }

    public final long getCount()
    {
        return count.longValue();
    }

    public final String toString()
    {
        return key;
    }

    public final Accumulator lookupAccumulator(final String name)
    {
        InternalAccumulator acc = (InternalAccumulator)children.get(name);
        if (acc == null) {
        synchronized (children) {
            acc = (InternalAccumulator)children.get(name);
            if (acc == null) {
            acc = new InternalAccumulator();
            children.put(name, acc);
            }
        }
        }
        return acc;
    }

    public final Event lookupEvent(final String name)
    {
        InternalEvent ev = (InternalEvent)children.get(name);
        if (ev == null) {
        synchronized (children) {
            ev = (InternalEvent)children.get(name);
            if (ev == null) {
            // Child events inherit this event's class and get the full path key.
            ev = new InternalEvent(m_class, key + '\007' + name);
            children.put(name, ev);
            }
        }
        }
        return ev;
    }
    
    /**
     * Setting parent again on repeated calls with countChildren true changes nothing; a call with
     * false never clears an existing link.
     */
    public final Event lookupEvent(final String name,
				   final boolean countChildren)
    {
	final InternalEvent result = (InternalEvent)lookupEvent(name);

	if (countChildren) {
	    result.parent = this;
	}

	return result;
    };
    
    public final Meter lookupMeter(final String name)
    {
        InternalMeter m = (InternalMeter)children.get(name);
        if (m == null) {
        synchronized (children) {
            m = (InternalMeter)children.get(name);
            if (m == null) {
            m = new InternalMeter(key + '\007' + name);
            children.put(name, m);
            }
        }
        }
        return m;
    }

    /**
     * Same key format and double-checked creation as internalLookupAveragingMeter; type and
     * timeInSeconds apply only when the meter is first created.
     */
    public AveragingMeter lookupAveragingMeter(final String name,
						  final AveragingMeter.MeterType type,
						  final long timeInSeconds)
    {
        AveragingMeterImpl m = (AveragingMeterImpl)children.get(name);
        if (m == null) {
        synchronized (children) {
            m = (AveragingMeterImpl)children.get(name);
            if (m == null) {
            m = new AveragingMeterImpl(key + '\007' + name, type, timeInSeconds);
            children.put(name, m);
            }
        }
        }
        return m;
    }

    public final Object lookupChild(String name)
    {
        Object result = children.get(name);
        
        if (result == null)
        synchronized(children) {
            result = children.get(name);
      }
        
        return result;
    }

    /**
     * Appends one group per accumulator child: name, hex sum, hex sum of squares, min and max,
     * each preceded by USAGE_SPACE; an untouched minimum prints 0, and zero resets both extremes
     * after reading. Other kinds of child are skipped.
     */
    public final void appendAccumulators(final StringBuffer sb, final boolean zero) {
        for (Iterator i = children.keySet().iterator(); i.hasNext(); ) {
        String name = (String)i.next();
        final Object child = children.get(name);
        if (child != null &&
            child instanceof InternalAccumulator) {
            final InternalAccumulator ia = (InternalAccumulator)child;
            long min = ia.getMin(zero);
            if (min == Long.MAX_VALUE)
            min = 0;
            sb.append(USAGE_SPACE);
            sb.append(name);
            sb.append(USAGE_SPACE);
            sb.append(ia.getSum());
            sb.append(USAGE_SPACE);
            sb.append(ia.getSumSquared());
            sb.append(USAGE_SPACE);
            sb.append(min);
            sb.append(USAGE_SPACE);
            sb.append(ia.getMax(zero));
        }
        }
    }

    public final PCHeventClass getPCHclass() {
        return m_class;
    };
    }

    /**
     * Writes one key-and-count row of a counter block.
     */
    private static void addValue(final StringBuffer sb,
						 final String key,
						 final long count)
    {
        sb.append(key);
	sb.append(USAGE_SPACE);
	sb.append(count);
	sb.append('\n');
    }
        
    /**
     * Timer source for InternalDuration; stays null when the constructor returns early for a
     * disabled listener, so durations then record 0.
     */
    private Interval intervalObject;
    /**
     * Null on a disabled listener or when no counter source could be loaded; listCounters then
     * leaves out the system blocks.
     */
    private PerfMon perfMon = null;
    /**
     * Label of the I/O-wait CPU row on non-Windows systems; the constructor changes it to nice for
     * one particular os.name value.
     */
    private String waitOrNice = "wait";

    /**
     * Names for at most four drives; further drives are not reported.
     */
    private final static String diskNames[] = { "disk0", "disk1", "disk2", "disk3" };

    /**
     * Writes the NETWORK, DISK and CPU blocks from the latest perfMon sample. Each platform branch
     * closes the DISK block and opens the CPU header, so the rows after the branch all land in the
     * CPU block. It expects the sample requested and completed, as listCounters arranges.
     */
    private void getSystemStats(StringBuffer sb,
				long timestamp)
    {
    sb.append("Events");
    sb.append(USAGE_SPACE);
    sb.append(Networkclass);
    sb.append(USAGE_SPACE);
    sb.append(timestamp);
    sb.append('\n');
        addValue(sb, "collisions", perfMon.getCollisions());
        addValue(sb, "errors_in", perfMon.getErrorsIn());
        addValue(sb, "errors_out", perfMon.getErrorsOut());
        addValue(sb, "packets_in", perfMon.getPacketsIn());
    addValue(sb, "packets_out", perfMon.getPacketsOut());
    sb.append('\n');

    sb.append("Events");
    sb.append(USAGE_SPACE);
    sb.append(Diskclass);
    sb.append(USAGE_SPACE);
    sb.append(timestamp);
    sb.append('\n');
    
    addValue(sb, "pg_in", perfMon.getPgIn());
        addValue(sb, "pg_out", perfMon.getPgOut());

    if (isWindows) {
        addValue(sb, "reads", perfMon.getDKxfer(0));
        addValue(sb, "writes", perfMon.getDKxfer(1));

        sb.append('\n');

        sb.append("Events");
    sb.append(USAGE_SPACE);
    sb.append(CPUclass);
    sb.append(USAGE_SPACE);
    sb.append(timestamp);
    sb.append('\n');

        addValue(sb, "memory", perfMon.getMemAvailable());
        addValue(sb, "interrupt", perfMon.getCPtime(PerfMon.CPU_INTERRUPT));
        // Locked because addCounter and removeCounter may change the set while it is iterated
        // here.
        synchronized (extraCounters) {
            for (Iterator it = extraCounters.iterator(); it.hasNext();) {
                final String name = (String)it.next();
                addValue(sb, name, perfMon.lookupCounter(name));
            }
        }
    } else {
        final int drives = perfMon.getNDrives();
        for (int i = 0; i < drives && i < diskNames.length; ++i)
        addValue(sb, diskNames[i], perfMon.getDKxfer(i));

                addValue(sb, "swap_ins", perfMon.getSwapIn());
                addValue(sb, "swap_outs", perfMon.getSwapOut());

        sb.append('\n');

        sb.append("Events");
    sb.append(USAGE_SPACE);
    sb.append(CPUclass);
    sb.append(USAGE_SPACE);
    sb.append(timestamp);
    sb.append('\n');

        addValue(sb, waitOrNice, perfMon.getCPtime(PerfMon.CPU_WIO));
    }
    addValue(sb, "user", perfMon.getCPtime(PerfMon.CPU_USER));
    addValue(sb, "system", perfMon.getCPtime(PerfMon.CPU_SYS));
    addValue(sb, "idle", perfMon.getCPtime(PerfMon.CPU_IDLE));

    addValue(sb, "switches", perfMon.getContextSwitches());
    addValue(sb, "interrupts", perfMon.getInterrupts());

    addValue(sb, "jvm_free_memory", runtime.freeMemory());
    addValue(sb, "jvm_total_memory", runtime.totalMemory());

    sb.append('\n');
    }

    /**
     * Same exact-class filter as the nested nodes' walk, starting from the top-level registry.
     */
    protected final void addSubEvents (LinkedList l, Class clazz, PCHeventClass c)
    {
        for (Iterator i = children.values().iterator(); i.hasNext(); ) {
        EventTree t = ((EventTree)i.next());
        if (t.getClass() == clazz) {
            if (t.getPCHclass() == c) {
            l.add(t);
            }
        }
        t.addSubEvents (l, clazz, c);
        }
    }

    /**
     * Collects every InternalEvent of class c at any depth; a child that throws during the walk is
     * skipped along with its subtree rather than failing the whole report.
     */
    private void addSubEvents (LinkedList l, PCHeventClass c)
    {
        for (Iterator i = children.values().iterator(); i.hasNext(); ) {
        try {
            EventTree t = ((EventTree)i.next());
            if (t instanceof InternalEvent) {
            if (((InternalEvent)t).getPCHclass() == c) {
                l.add(t);
            }
            } 
            t.addSubEvents (l, InternalEvent.class, c);
        } catch (Exception e) {}
        }
    }

    /**
     * Collects meters and averaging meters at all depths; both kinds report USER as their class,
     * which is why the walks filter on USER.
     */
    private void addMeters (LinkedList l)
    {
        for (Iterator i = children.values().iterator(); i.hasNext(); ) {
        try {
            EventTree t = ((EventTree)i.next());
            if (t instanceof InternalMeter ||
            t instanceof AveragingMeterImpl) {
            l.add(t);
            } 
            t.addSubEvents (l, InternalMeter.class, PCHeventClass.USER);
            t.addSubEvents (l, AveragingMeterImpl.class, PCHeventClass.USER);
        } catch (Exception e) {}
        }
    }

    /**
     * Writes one Events block: header with class code and timestamp, one row per event with its
     * count and accumulator groups, then optional extra text and the blank line that ends the
     * block. Each row is built under the event's monitor, so accumulator updates cannot interleave
     * with it.
     */
    private final static void ReportEvents (StringBuffer sb,
				long timestamp,
				boolean zero,
				Iterator i,
				int cls,
				String userString)
    {
        sb.append("Events");
	sb.append(USAGE_SPACE);
	sb.append(cls);
	sb.append(USAGE_SPACE);
	sb.append(timestamp);
	sb.append('\n');
        while (i.hasNext()) {
        InternalEvent e = (InternalEvent)i.next();
        synchronized (e) {
            sb.append(e.toString());
	    sb.append(USAGE_SPACE);
            sb.append(e.getCount());
            e.appendAccumulators(sb, zero); 
	    sb.append('\n');
        }
        }
	if (userString != null)
	    sb.append(userString);
        sb.append('\n');
    }

    /**
     * Construct a new Listener instance.
     * @param compName the component name to be associated with this Listener.
     * This should be a short but unique name which identifies the source of the
     * associated data.
     * @param compVersion the component version
     * @param pcaller a
     * callback.PCHcallable instance
     */
    public Listener(final String compName,
                    final String compVersion,
                    final PCHcallable pcaller)
    {
    this(compName, compVersion, pcaller, true);
    }

    /**
     * Construct a new Listener instance.
     * @param compName the component name to be associated with this Listener.
     * This should be a short but unique name which identifies the source of the
     * associated data.
     * @param compVersion the component version
     */
    public Listener(final String compName,
                    final String compVersion)
    {
    this(compName, compVersion, null);
    }

    /**
     * Construct a new Listener instance.
     * @param compName the component name to be associated with this Listener.
     * This should be a short but unique name which identifies the source of the
     * associated data.
     * @param compVersion the component version
     * @param pcaller a callback.PCHcallable instance (not passed on)
     * @param enabled a boolean value
     */
    public Listener(final String compName,
                    final String compVersion,
                    final PCHcallable pcaller,
                    final boolean enabled)
    {
    this(compName, compVersion, null, null, null, enabled);
    }
    
    /**
     * Construct a new Listener instance.
     * @param compName the component name to be associated with this Listener.
     * This should be a unique short name which identifies the source of the
     * associated data.
     * @param compVersion the component version
     * @param appGuid the application GUID
     * @param appInstance the application instance
     * @param pcaller a callback.PCHcallable instance
     * @param enabled a boolean value
     */
    public Listener(final String compName,
                    final String compVersion,
		    final String appGuid,
                    final String appInstance,
		    final PCHcallable pcaller,
		    final boolean enabled)
    {
    // The queues and the day ring are built before any early return, so usage, shutdown and the
    // report methods find them even on a disabled listener.
    user_tx = new ConcurrentLinkedQueue<User_tx_rec>();
    user_current = new ConcurrentHashMap<String, User_rec>();
    user_hist = new ConcurrentLinkedQueue<User_rec>();

    for (int i = 0; i < DAYS_BACK; ++i) {
        topUsers[i] = new TopNList();
        topUsage[i] = new TopNList();
    }
    usersTop10 = topUsers[currentTopIndex = 0];
    usageTop10 = topUsage[currentTopIndex = 0];

    try
    {
        myLogger = org.apache.log4j.Logger.getLogger(Listener.class);
    }
    catch (Exception e)
    {
        // Without a logger the listener stays disabled and every later logging call is avoided by
        // the early return.
        listenerEnabled = false;
        System.out.println("System Manager: Unable to initialize log4j. Listener is disabled.");
        return;
    }

    if (!enabled)
    {
        listenerEnabled = false;
        myLogger.info("System Manager: Listener is disabled by the constructor.");
        return;
    }

    String pchEnabled = System.getProperty("filenet.pch");
    // Any value other than disabled leaves the listener running.
    if (pchEnabled != null)
    {
        if (pchEnabled.equals("disabled"))
        {
        myLogger.info("System Manager: Listener is disabled by the Java property: filenet.pch=disabled");
        listenerEnabled = false;
        return;
        }
    }

    myLogger.info("System Manager: Starting Listener.");

    // Read ILMT properties
    String ILMT = System.getProperty("filenet.pch.ILMT");
    // Only the exact values enabled and disabled change the flag; any other value just logs the
    // current setting.
    if (ILMT != null)
    {
        if (ILMT.equals("enabled"))
        {
        ILMTEnabled = true;
        }
        if (ILMT.equals("disabled"))
        {
        ILMTEnabled = false;
        }
        myLogger.info("System Manager: ILMT data collection set to: " + ILMTEnabled);
    }

    String ILMT_SESSION = System.getProperty("filenet.pch.ILMT.SESSION");
    // Only the exact value 2MIN shortens sessions; any other value keeps 15 minutes.
    if (ILMT_SESSION != null)
    {
        if (ILMT_SESSION.equals("2MIN"))
        {
        USER_SESSION_IN_MILLIS = MS_PER_SEC * SECS_PER_MIN * 2;
        }
        myLogger.info("System Manager: ILMT User Session set to: " + USER_SESSION_IN_MILLIS);
    }

    String ILMT_MAX_HISTORY = System.getProperty("filenet.pch.ILMT.MAX_HISTORY");
    int n = -1;

    // A negative or unparsable value keeps the default; -2 only marks the parse failure and fails
    // the n >= 0 test like -1 does.
    if (ILMT_MAX_HISTORY != null)
    {
        try
        {
        n = Integer.parseInt(ILMT_MAX_HISTORY);
        }
        catch (NumberFormatException e)
        {
        // invalid property: keep the default
        n = -2;
        }
        if (n >= 0)
        {
        MAX_HISTORY = n;
        }
        myLogger.info("System Manager: ILMT maximum history records set to: " + MAX_HISTORY);
    }

    // Identification properties handed to the networker; null arguments are left out.
    final Properties props = new Properties();

    if (compName != null) {
        props.setProperty("app_name", compName);
    }
    if (compVersion != null) {
        props.setProperty("app_version", compVersion);
    }

    if (appGuid != null) {
        props.setProperty("app_guid", appGuid);
    }
    if (appInstance != null) {
        props.setProperty("app_instance", appInstance);
    }

    myLogger.info("System Manager: Starting Listener admin thread.");
    // Started before the networker is built, so it runs even if that fails; as a daemon it does
    // not keep the JVM alive.
    adminThread = new admin_thread();
    adminThread.setDaemon(true);
    adminThread.start();

    try
    {
        final String os = System.getProperty("os.name");
        
        if (os == null || os.length() == 0)
        myLogger.error
            ("System Manager: Unable to find system property 'os.name'");
        
        isWindows = os.startsWith("Windows");
        
        if (isWindows) {
        WinPerfMon wmon = new WinPerfMon();
        wmon.requestData();
        perfMon = wmon;
        intervalObject = new HiResInterval15();
        } else {
        if (os.equals("HP-UX")) {
                waitOrNice = "nice";
        }
        LinuxPerfMon lmon = new LinuxPerfMon();
        
        lmon.requestData();
        
        // The native reader is used when it supplies every counter; otherwise Rstat is used.
        if (lmon.hasAllCounters()) {
            perfMon = lmon;
        } else {
            perfMon = new Rstat(myLogger);
        }
        intervalObject = new HiResInterval15();
        }
    }
    catch (Throwable x)
    {
        // Any Throwable while loading a counter source leaves perfMon null but still installs the
        // interval object, so durations keep working without system statistics.
        perfMon = null;
        if (isWindows)
        {
        myLogger.error("System Manager: Unable to load class for Windows system performance counters: is WinPerfMon.dll available?");
        }
        else
        {
        myLogger.error("System Manager: Unable to load Rstat class for Unix performance counter access: is UDP available to me?");
        }
        myLogger.error("Reason: " + x.getLocalizedMessage());
        intervalObject = new HiResInterval15();
    }

    try
    {
        String key = System.getProperty("java.runtime.version");
	// Picks the networker by the runtime version prefix; both kinds receive a Hidden instance for
	// their report calls.
	if (key != null && key.startsWith("1.3.")) {
	    networker = new Networker13(pcaller, props, myLogger, new Hidden());
	} else {
	    networker = new Networker14(pcaller, props, myLogger, new Hidden());
	}
	networker.start(); // once the subclass's fields are set
    }
    catch (Throwable x)
    {
        // A failure leaves networker null, turning message and interval calls into no-ops.
        myLogger.error("System Manager: Couldn't instantiate networker---System Manager disabled.  Cause: " + x.getLocalizedMessage());
    }
    }

    /**
     * Top-level events use the bare name as their key, so their report rows begin with just the
     * name.
     */
    public final Event lookupEvent(final PCHeventClass c,
				   final String name)
    {
        InternalEvent e = (InternalEvent)children.get(name);
        if (e == null) {
        synchronized (children) {
            e = (InternalEvent)children.get(name);
            if (e == null) {
            e = new InternalEvent(c, name);
            children.put(name, e);
            }
        }
        }
        return e;
    }

    public final Container lookupContainer(final String name)
    {
        InternalContainer c = (InternalContainer)children.get(name);
        if (c == null) {
        synchronized (children) {
            c = (InternalContainer)children.get(name);
            if (c == null) {
            c = new InternalContainer(name);
            children.put(name, c);
            }
        }
        }
        return c;
    }

    /**
     * Shared by every level: key is the parent's key plus separator, or empty at the top, and m is
     * the map whose monitor guards creation. type and timeInSeconds apply only when the meter is
     * created.
     */
    protected AveragingMeter internalLookupAveragingMeter(final String name,
						  final AveragingMeter.MeterType type,
						  final long timeInSeconds,
						  final ConcurrentHashMap m,
						  final String key)
    {
        AveragingMeterImpl am = (AveragingMeterImpl)m.get(name);
        if (am == null) {
        synchronized (m) {
            am = (AveragingMeterImpl)m.get(name);
            if (am == null) {
            am = new AveragingMeterImpl(key + name, type, timeInSeconds);
            m.put(name, am);
            }
        }
        }
        return am;
    }

    public AveragingMeter lookupAveragingMeter(final String name,
                                                   final AveragingMeter.MeterType type,
                                                   final long timeInSeconds) {
        return internalLookupAveragingMeter(name, type, timeInSeconds, children, "");
    }

    public final Meter lookupMeter(final String name) {
        Meter m = (Meter)children.get(name);
        if (m == null) {
        synchronized (children) {
            m = (Meter)children.get(name);
            if (m == null) {
            m = new InternalMeter(name);
            children.put(name, m);
            }
        }
        }
        return m;
    }

    /**
     * Splits on every occurrence of sep and keeps empty pieces, so k separators always give k + 1
     * strings. Example: splitString("a/b/", '/') gives a, b and an empty string; a string without
     * sep comes back as a one-element array.
     */
    public static String [] splitString(final String s,
					final char sep) {
        int count = 0;
        for (int i = 0; i < s.length(); ++i) {
        if (s.charAt(i) == sep)
            count++;
        }
        if (count < 1) {
        final String[] result = new String[1];
        result[0] = s;
        return result;
        }
        final String[] result = new String[count + 1];
        int j = 0;
        int k = 0;
        for (int i = 0; i < s.length(); ++i) {
        if (s.charAt(i) == sep) {
            result[k++] = s.substring(j, i);
            j = i + 1;
        }
        }
        result[count] = s.substring(j);
        return result;
    }

    public static long lookupCounter(final String name)
    {
        return 0;
    }

    /**
     * Each call returns a new duration bound to value and timed with this listener's interval
     * object.
     */
    public final Duration durationFactory(final Accumulator value)
    {
        return new InternalDuration(value);
    }

    /**
     * This method should be called by the Listener client as it exits.
     * It allows Listener to close various resources that it created upon
     * initialization (e.g., sockets).
     */
    public final void shutdown() {
    if (networker != null) {
        networker.updateHistory();
        networker.close();
    }
    if (perfMon != null)
        perfMon.close();
    // Cancelling the shared timer stops every pending thread-monitor task; later scheduling
    // attempts fail and the monitors ignore them.
    if (intervalTimer != null) {
        intervalTimer.cancel();
    }

    if (adminThread != null) {
        myLogger.info("System Manager: Stopping Listener admin thread...");
        adminThread.stop();
    }

    // Queued and historic user records are discarded, not reported.
    user_tx.clear();
    user_current.clear();
    user_hist.clear();
    }

    /**
     * Names added here are read through perfMon.lookupCounter on Windows only; a duplicate name
     * collapses in the set.
     */
    public final void addCounter(final String name)
    {
    synchronized (extraCounters) {
        extraCounters.add(name);
    }
    }

    public final void removeCounter(final String name)
    {
    synchronized (extraCounters) {
        try {
            extraCounters.remove(name);
        } catch (Exception e) {
            // ignore
        }
    }
    };

    public final void setInterval(int nSeconds)
    {
    // Converts seconds to the milliseconds the networker receives.
    if (networker != null)
        networker.setInterval(nSeconds * MS_PER_SEC);
    }

    public final void recordCustomMessage(final String message)
    {
    if (networker != null)
        networker.recordCustomMessage(message, INFO);
    }

    public final void recordCustomMessage(final String message, final int severity)
    {
    if (networker != null)
        networker.recordCustomMessage(message, severity);
    }
    
    /**
     * An intervalInMS of zero or less gives a monitor that stays idle until setInterval supplies a
     * positive interval.
     */
    public final ThreadMonitor threadMonitorFactory(final String message,
                                                    final int intervalInMS) {
    return new ThreadMonitorImpl (message, intervalInMS);
    }

    /**
     * Moves currentDay to the last millisecond of the day containing time, in the calendar's
     * default time zone, by setting hour, minute, second and millisecond to their maxima; usage
     * compares event times against it to detect a new day.
     */
    private void updateCurrentDay(long time) {
    currentDay.setTimeInMillis(time);

    currentDay.set(Calendar.HOUR_OF_DAY,
               currentDay.getMaximum(Calendar.HOUR_OF_DAY));
    currentDay.set(Calendar.MINUTE,
               currentDay.getMaximum(Calendar.MINUTE));
    currentDay.set(Calendar.SECOND,
               currentDay.getMaximum(Calendar.SECOND));
    currentDay.set(Calendar.MILLISECOND,
               currentDay.getMaximum(Calendar.MILLISECOND));
    }


    /**
     * Synchronized on the listener, as are the reports reading the same state. On the ILMT path
     * the call only queues a record for the admin thread; otherwise the sliding window and the
     * day's top-ten lists are updated at once.
     */
    public final synchronized void usage(final String name,
                  long time,
                  int count)
    {
    if (!listenerEnabled) {
        return;
    }

    if (name == null) {
        return;
    }

    if (ILMTEnabled)
    {
        // create User_tx_rec
        final User_tx_rec user_tx_rec = new User_tx_rec();

        user_tx_rec.user = name;
        user_tx_rec.time_of_rpc = time;
        user_tx_rec.num_rpc = count;
        user_tx.add(user_tx_rec);
    } else {
        if (currentDay == null) {
        currentDay = new GregorianCalendar();
        updateCurrentDay(time);
        } else if (time > currentDay.getTimeInMillis()) {
        updateCurrentDay(time);
        if (++currentTopIndex >= DAYS_BACK)
            currentTopIndex = 0;
        usersTop10 = topUsers[currentTopIndex];
        usageTop10 = topUsage[currentTopIndex];
        usersTop10.reset();
        usageTop10.reset();
        }
        userList.addLast(new UsageRecord(name, time));
        Integer i = (Integer)userCount.get(name);
        if (i == null) {
        i = nextIndex++;
        userCount.put(name, i);
        // Grows by InitialExpectedNumberOfUsers when the next free slot would fall outside the
        // array; after the thousandth distinct user the array goes from 1000 to 2000 slots.
        if (nextIndex >= userCountValues.length) {
            int[] newUserCountValues = new int[InitialExpectedNumberOfUsers + userCountValues.length];

            System.arraycopy(userCountValues, 0, newUserCountValues, 0, userCountValues.length);
            userCountValues = newUserCountValues;
        }
        }
        // A count going from 0 to 1 means the user has just entered the window.
        if (++userCountValues[i.intValue()] == 1) {
        ++namedUsersCount;
        }
        // drop records older than the time window
        final long cutoff = time - timeWindow;
        // Trimming stops at the first record still inside the window, relying on records arriving
        // in time order.
        while (userList.size() > 0) {
        UsageRecord ur = (UsageRecord)userList.getFirst();
        if (ur != null && ur.getTime() < cutoff) {
            userList.removeFirst();
            i = (Integer)userCount.get(ur.getName());
            if (--userCountValues[i.intValue()] == 0) {
            namedUsersCount--;
            } else if (userCountValues[i.intValue()] < 0){
            myLogger.info("System Manager: Invalid value for user count");
            userCountValues[i.intValue()] = 0;
            }
        } else {
            break;
        }
        }
        if (namedUsersCount < namedUsersMin)
        namedUsersMin = namedUsersCount;
        if (namedUsersCount > namedUsersMax)
        namedUsersMax = namedUsersCount;
        if (userList.size() < userListMin)
        userListMin = userList.size();
        if (userList.size() > userListMax)
        userListMax = userList.size();
        // Named-user peaks and total-usage peaks are tracked separately, each with a snapshot of
        // the per-user counts.
        usersTop10.updateTopN(time, namedUsersCount, userCountValues);
        usageTop10.updateTopN(time, userList.size(), userCountValues);
    }
    }

    public final void usage(final String name) {
    usage(name, System.currentTimeMillis(), 1);
    }

    public final void usage(final String name,
                            final String ip) {
    usage(name, System.currentTimeMillis(), 1);
    }

    public final void usage(final String name,
                            final long time) {
    usage(name, time, 1);
    }

    public final long getLastCollectionTime() {
        // Time of the last getUserHistory call, 0 before the first; the admin thread also
        // publishes it as a meter.
        return time_of_last_collection;
    }

    public final int getHistoryRecordCount() {
        int rc = 0;
    if (!user_hist.isEmpty())
        rc = user_hist.size();
        return rc;
    }

    /**
     * Free capacity of the history queue, floored at 0 while an overflow awaits the admin thread's
     * purge.
     */
    public final int getHistoryRecordsFree() {
    int rc = MAX_HISTORY;
    if (!user_hist.isEmpty()) {
        int hist = user_hist.size();
        if (hist > MAX_HISTORY)
            rc = 0;
        else 
            rc = MAX_HISTORY - hist;
    }
        return rc;
    }

    /**
     * Counts sessions whose window, measured from their first RPC, has not ended; sessions past it
     * that the admin thread has not yet expired are left out.
     */
    private final int getUserListCount() {
    int rc = 0; // current user list count
    if (!user_current.isEmpty()) {
        for (User_rec u: user_current.values()) {
        // Do not include users outside of time window
        if (System.currentTimeMillis() < u.time_of_first_rpc + USER_SESSION_IN_MILLIS)
            rc++;
        }
    }
    return rc;
    }
    
    /**
     * Report interface handed to the networker; every method from here through returnCounter
     * belongs to it and reads the listener's state through the outer instance.
     */
    protected final class Hidden implements GetUsageReport {
    /**
     * Lists peaks oldest day first: ring slots after currentTopIndex, then those up to it; with
     * currentTopIndex 2 the order is 3, 4, 5, 0, 1, 2. Both monitors are held, so usage cannot
     * change the lists and other writers to s cannot interleave.
     */
    public final void getUsageReport(long start, long end,
                     Sender s)
    {
        synchronized (Listener.this) {
        synchronized (s) {
            s.send("users\n");
            for (int i = currentTopIndex + 1; i < DAYS_BACK; ++i) {
            topUsers[i].report(start, end, s);
            }
            for (int i = 0; i <= currentTopIndex; ++i) {
            topUsers[i].report(start, end, s);
            }
            s.send("\nusage\n");
            for (int i = currentTopIndex + 1; i < DAYS_BACK; ++i) {
            topUsage[i].report(start, end, s);
            }
            for (int i = 0; i <= currentTopIndex; ++i) {
            topUsage[i].report(start, end, s);
            }
            s.send("\n");
        }
        }
    }

    /**
     * On the ILMT path lists open sessions with their RPC counts, each pair followed by a
     * separator; otherwise lists every user ever seen on the window path with its current window
     * count, zero included, with separators only between pairs.
     */
    public final void getUserList(Sender s) {
        if (ILMTEnabled) {
        s.send("user_list\b");
        if (!user_current.isEmpty()) {
            for (User_rec u: user_current.values()) {
            // Do not include users outside of time window
            if (System.currentTimeMillis() < u.time_of_first_rpc + USER_SESSION_IN_MILLIS) {
                s.send(u.user + '\b' + u.num_rpc + '\b');
            }
            }
        }
        s.send("\n");
        } else {
            synchronized (Listener.this) {
	        s.send("user_list\b");
                for (Iterator i = userCount.keySet().iterator(); i.hasNext(); ) {
                    final String user = (String)i.next();
                    final int count = userCountValues[((Integer)userCount.get(user)).intValue()];
                    s.send(user + '\b' + count);
                    if (i.hasNext()) {
                        s.send("\b");
                    }
                }
                s.send("\n");
            }
        }
    }
    
    /**
     * Drains at most 10000 of the oldest history records per call, so a larger backlog takes
     * several calls; drained records are gone even if the sender fails. The collection time is
     * stamped even when nothing is sent.
     */
    public final void getUserHistory(Sender s) {
        // Purge collected user history
        int cap = 10000;
        long now = System.currentTimeMillis();

        time_of_last_collection = now;

        if (!user_hist.isEmpty()) {
        s.send("User_History\b");
        int hist = user_hist.size();
        cap = Math.min(hist, cap);
        
        while (cap > 0) {
            User_rec u = user_hist.poll();
            if (u == null)
            break;
	    s.send(u.user + '\b' + u.time_of_first_rpc + '\b' +
		   u.time_of_last_rpc + '\b' + u.num_rpc + '\b');
            cap--;
            u = null;
        }
        s.send("\n");
        }
    }

    /**
     * Builds one full report: USER events with GC statistics, RPC events, a Meters block, then
     * system statistics, leaving out blocks with nothing to show. Every plain meter's min and max
     * restart after this report; accumulator extremes restart only when zero is true.
     */
    public final String listCounters(boolean zero) {
    final StringBuffer sb = new StringBuffer(children.size() * 25);
    final long timestamp = System.currentTimeMillis();
    String garbageCollectorStats = null;

    if (perfMon != null) {
        // The sample is requested before the event blocks are built and collected through
        // waitForResults at the end.
        perfMon.requestData();
    }

    try {
        garbageCollectorStats = GCstats.getGCstats();
    } catch (Throwable t) {
    }

    {
        final LinkedList l = new LinkedList();

        addSubEvents(l, PCHeventClass.USER);
        if (!l.isEmpty() || garbageCollectorStats != null)
        ReportEvents(sb, timestamp, zero, l.iterator(), UserClass, garbageCollectorStats);
    }

    {
        final LinkedList l = new LinkedList();

        addSubEvents(l, PCHeventClass.RPC);
        if (!l.isEmpty())
        ReportEvents(sb, timestamp, zero, l.iterator(), RPCclass, null);
    }

    {
        LinkedList l = new LinkedList();
        String garbageCollectorMeters = null;

        addMeters(l);

        try {
            garbageCollectorMeters = GCstats.getGCmeters();
        } catch (Throwable t) {
        }

        // currentDay is non-null once the non-ILMT usage path has run, which is when the two
        // named-user meters have data.
        if (!l.isEmpty() || currentDay != null || garbageCollectorMeters != null) {
        sb.append("Meters");
        sb.append(USAGE_SPACE);
        sb.append(timestamp);
        sb.append('\n');  
        Iterator i = l.iterator();
        while (i.hasNext()) {
            final Object o = i.next();
            if (o instanceof InternalMeter) {
            InternalMeter m = (InternalMeter)o;
            m.appendValues(sb, true);
            } else if (o instanceof AveragingMeterImpl) {
            AveragingMeterImpl m = (AveragingMeterImpl)o;
            m.appendValues(sb);
            }
        }
        if (currentDay != null) {
            sb.append(USERS_METER);
            sb.append(USAGE_SPACE);
            sb.append(namedUsersCount);
            sb.append(USAGE_SPACE);
            sb.append(namedUsersMin);
            sb.append(USAGE_SPACE);
            sb.append(namedUsersMax);
            sb.append('\n');
            // Extremes restart from the current value so the next report covers only its own
            // period.
            namedUsersMin = namedUsersMax = namedUsersCount;
            sb.append(USAGE_METER);
            sb.append(USAGE_SPACE);
            sb.append(userList.size());
            sb.append(USAGE_SPACE);
            sb.append(userListMin);
            sb.append(USAGE_SPACE);
            sb.append(userListMax);
            sb.append('\n');
            userListMin = userListMax = userList.size();
        }
        if (garbageCollectorMeters != null) {
            sb.append(garbageCollectorMeters);
        }

        sb.append('\n');
        }
    }

    if (perfMon != null && perfMon.waitForResults()) {
        getSystemStats(sb, timestamp);
    }

    return sb.toString();
    }
    
    public final Object lookupChild(String name)
    {
        Object result = children.get(name);
        
        if (result == null)
        synchronized(children) {
            result = children.get(name);
        }
        
        return result;
    }

    public final Logger getLogger() {
    return myLogger;
    }

    /**
     * Resolves each separator-delimited path and groups the rows into one block per event class
     * plus a Meters block, leaving out empty blocks. Unknown paths and paths ending at an
     * accumulator add nothing, nothing is reset, and block order follows HashMap iteration, so it
     * is not fixed.
     */
    public final String returnCounters(String paths)
    {
    if (paths == null || paths.length() == 0) {
        return null;
    }
    String[] array = paths.split(USAGE_SPACE_STRING);
    final StringBuffer sb = new StringBuffer();
    Map m = new HashMap();
    
    m.put(String.valueOf (PCHeventClass.CPU.toInt()), new StringBuffer());
    m.put(String.valueOf (PCHeventClass.DISK.toInt()), new StringBuffer());
    m.put(String.valueOf (PCHeventClass.NETWORK.toInt()), new StringBuffer());
    m.put(String.valueOf (PCHeventClass.RPC.toInt()), new StringBuffer());
    m.put(String.valueOf (PCHeventClass.USER.toInt()), new StringBuffer());
    m.put("Meters", new StringBuffer());
    
    for (int x = 0; x < array.length; x++)
        returnCounter(array[x], m);
    
    long time = System.currentTimeMillis();
    for( Iterator it = m.entrySet().iterator(); it.hasNext(); ) {
        Map.Entry me = (Map.Entry)it.next();
        String key = (String)me.getKey();
        StringBuffer value1 = (StringBuffer)me.getValue();
        if (value1.length() == 0)
        continue;
        if (!"Meters".equals(key)){
        sb.append("Events");
        sb.append(USAGE_SPACE);
        sb.append(key);
        sb.append(USAGE_SPACE);
        sb.append(time);
        sb.append('\n');  
        sb.append(value1.toString());
        sb.append('\n');  
        }
        else
        {
        sb.append("Meters");
        sb.append(USAGE_SPACE);
        sb.append(time);
        sb.append('\n');
        sb.append(value1.toString());
        sb.append('\n');
        }
    }
    
    return sb.toString();
    }

    /**
     * Walks a key split on the '\007' separator: first down through containers, then through event
     * or meter children, one segment per level. A path ending at a container, or one that reaches
     * a node without children while segments remain, adds nothing.
     */
    private void returnCounter (String name, Map m) {
        String[] a = splitString(name, '\007');
        Object o = children.get(a[0]);
        if (o == null)
        return;
        int i = 1;
        // container
        while (o instanceof InternalContainer) {
        if (i >= a.length)
            return;
        o = ((InternalContainer)o).lookupChild(a[i++]);
        }

        // event - meter
        while (i < a.length) {
        if (o == null)
            return;
        if (o instanceof InternalEvent) {
            o = ((InternalEvent)o).lookupChild(a[i++]);
        } else if (o instanceof InternalMeter) {
            o = ((InternalMeter)o).lookupChild(a[i++]);
        } else
            return;
        }

        if (o == null)
        return;
        StringBuffer sb = new StringBuffer(100);
        
        // The event's class code selects its bucket.
        if (o instanceof InternalEvent) {
        InternalEvent ev = (InternalEvent)o;
        
        sb.append(ev.toString());
        sb.append(USAGE_SPACE);
        sb.append(ev.getCount());
        ev.appendAccumulators(sb, false);
        sb.append('\n');
        ((StringBuffer)(m.get(String.valueOf (ev.getPCHclass().toInt())))).append(sb);
        } else if (!(o instanceof InternalEvent.InternalAccumulator)) { // meter
        // An averaging meter recomputes its average here, which also expires its old samples;
        // plain meters are printed without resetting their extremes.
        if (o instanceof AveragingMeterImpl)
            ((AveragingMeterImpl)o).appendValues(sb);
        else
            ((InternalMeter)o).appendValues(sb, false);
        ((StringBuffer)(m.get("Meters"))).append(sb);
        }
    };
    }

    /**
     * Synchronized so concurrent monitors share one daemon Timer; a cancelled timer is not
     * replaced.
     */
    private synchronized void createTimer() {
    if (intervalTimer == null)
        intervalTimer = new Timer(true);
    }

    /**
     * Sole consumer of user_tx and the only place sessions are merged, expired and the history
     * capped; sweeps once a minute until shutdown stops it.
     */
    class admin_thread extends Thread {

    public void run()
    {
        // Registers its diagnostic meters under an ILMT container and sets their baselines once
        // before the loop.
        Container c_ilmt = lookupContainer("ILMT");
        Meter m_Q1_userTX_size = c_ilmt.lookupMeter("Q1 User Transaction Queue Size");
        Meter m_current_user_list = c_ilmt.lookupMeter("Current User List Size");
        Meter m_Q2_current_user_list = c_ilmt.lookupMeter("Q2 Current User List Size (raw)");
        Meter m_Q3_history_size = c_ilmt.lookupMeter("Q3 User History Queue Size");
        Meter m_history_max = c_ilmt.lookupMeter("User History Queue Max");
        Meter m_last_collection = c_ilmt.lookupMeter("Last Collection");
        Meter m_thread_sweep = c_ilmt.lookupMeter("Last Thread Sweep");

        m_Q1_userTX_size.setValue(0);
        m_current_user_list.setValue(0);
        m_Q2_current_user_list.setValue(0);
        m_Q3_history_size.setValue(0);
        m_history_max.setValue(MAX_HISTORY);
        m_last_collection.setValue(0);
        m_thread_sweep.setValue(0);

        while (true) {

        // Sweep every minute
        mysleep(MS_PER_SEC * SECS_PER_MIN);

        myLogger.debug("System Manager: admin thread checking queues...");

        // Mediate collisions and purging of queues via admin thread only
        m_Q1_userTX_size.setValue(user_tx.size());
        m_current_user_list.setValue(getUserListCount());
        m_Q2_current_user_list.setValue(user_current.size());
        m_Q3_history_size.setValue(user_hist.size());
        m_last_collection.setValue(time_of_last_collection);
        m_thread_sweep.setValue(System.currentTimeMillis());
        //
        if (!user_tx.isEmpty()) {

            // put new entries into user_current
            User_tx_rec u = null;

            // Each transaction becomes a candidate session; putIfAbsent installs it for a new
            // user, otherwise it merges with or replaces the existing one.
            while ((u = user_tx.poll()) != null) {
            // create a new record
            User_rec ur = new User_rec();

            ur.user = u.user;
            ur.time_of_first_rpc = u.time_of_rpc;
            ur.time_of_last_rpc = u.time_of_rpc;
            ur.time_rec_created = System.currentTimeMillis();
            ur.num_rpc = u.num_rpc;

            final User_rec existing = user_current.putIfAbsent(ur.user, ur);
            if (existing != null) {
                // The user is already in user_current.
                // If user was last seen within the time window, increment the count
                // otherwise add the user to history queue and update user_current. 
                if (u.time_of_rpc >= existing.time_of_first_rpc &&
                u.time_of_rpc < existing.time_of_first_rpc + USER_SESSION_IN_MILLIS) {
                // Merge keeps the first RPC time and creation time, takes the later last-RPC time
                // and adds the counts. Example with 15-minute sessions: a session opened at minute
                // 0 with 4 RPCs plus 2 RPCs at minute 10 gives 6; if still open, RPCs at minute 16
                // send it to history and start a new session.
                ur.time_of_first_rpc = existing.time_of_first_rpc;
                if (u.time_of_rpc > existing.time_of_last_rpc) {
                    ur.time_of_last_rpc = u.time_of_rpc;
                } else {
                    ur.time_of_last_rpc = existing.time_of_last_rpc;
                }
                ur.time_rec_created = existing.time_rec_created;
                ur.num_rpc = ur.num_rpc + existing.num_rpc;
                } else {
                // Add to history queue and update user_current
                if (MAX_HISTORY > 0)
                    user_hist.add(existing);
                }
                // put returns the record it replaced; null means the user left the map after
                // putIfAbsent, which is logged.
                if (user_current.put(ur.user, ur) == null)
                myLogger.error("System Manager: admin thread logic problem in updating Current User list.");
            }
            u = null;
            }
        }
        
        // Expire users in user_current and move them to the history list
        if (!user_current.isEmpty()) {
            // Sessions expire one session length after the sweep built them, not after their first
            // RPC; removing entries while iterating a ConcurrentHashMap is allowed.
            for (User_rec u : user_current.values()) {
            if (System.currentTimeMillis() >= u.time_rec_created + USER_SESSION_IN_MILLIS) {
                // move from user_current to history queue
                if (MAX_HISTORY > 0)
                    user_hist.add(u);
                user_current.remove(u.user);
            }
            }
        }

        if (!user_hist.isEmpty()) {
            int currentSize = user_hist.size();

            // Warns once when the queue reaches 95% of MAX_HISTORY; with the default 2500000 that
            // is 2375000 records.
            if (warn95 && (float)currentSize/(float)MAX_HISTORY >= 0.95f) {
            myLogger.warn("System Manager: admin thread User History Queue >= 95% full. Check if Collector has run recently.");
            warn95 = false;
            }
            // The oldest records are dropped first until the queue is back at MAX_HISTORY.
            if (currentSize > MAX_HISTORY) {
            int nPurge = currentSize - MAX_HISTORY;

            if (warnPurge) {
                myLogger.warn("System Manager: admin thread User History Queue > MAX_HISTORY. Records will be purged."); 
                warnPurge=false;
            }
            while (nPurge >= 1) {
                user_hist.poll();
                nPurge--;
            }
            }
        }
        }
    }
    }

    /**
     * An interrupt only prints a stack trace and cuts the sleep short, so the admin loop sweeps
     * early.
     */
    protected void mysleep(int milliseconds)
    {
        try {
        Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
        e.printStackTrace();
        }        
    }

    /**
     * Walk contract shared by every node kind stored in a children map; getPCHclass returns null
     * for containers and accumulators, so class filters never select them.
     */
    protected interface EventTree {
    public void addSubEvents (LinkedList l, Class clazz, PCHeventClass c);
    public PCHeventClass getPCHclass();
    }
}
