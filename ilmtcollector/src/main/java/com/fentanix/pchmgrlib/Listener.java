package com.fentanix.pchmgrlib;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Properties;

/**
 * The manager's side of one Listener: where to reach it, and the callbacks that
 * {@link ListenerManager} calls with what the Listener sends.
 */
public interface Listener {

    /** @return the address and port of the Listener */
    InetSocketAddress getRemoteAddress();

    /** The Listener greeted this manager: its name/value lines are in props. */
    void connected(String serverInfo, Properties props, ListenerConnection connection);

    /** The connection to the Listener could not be made. */
    void failedConnection();

    /** The connection ended: err is true when a read failed, false at the end of the stream. */
    void lostConnection(boolean err);

    /**
     * ListenerManager, as it reads a connection, calls only connected, failedConnection,
     * lostConnection, processRegistration, userListReceived and userHistoryReceived. The callbacks
     * from here to processCustom, and processUserHistory, are not driven by it.
     */
    void error(int code);

    void heartbeatResult(boolean silent);

    void processDataBlock(DataBlock dataBlock);

    void processRawEvent(int abbreviation, String[] elms, long time, String app_instance);

    void usersReceived(String[] users);

    void usageReceived(String[] usage);

    void licenseReceived();

    void processBoot(long time);

    void uptimeReceived(int ms);

    /** Another Listener on the same host registered with this one on port. */
    void processRegistration(int port);

    void processCustom(String type, long timestamp, int rpc);

    /** The reply to {@link ListenerConnection#requestUserList}: users and their call counts. */
    void userListReceived(String[] users, int[] rpc);

    /** The reply to {@link ListenerConnection#requestUserHistory}: one session of a user per index. */
    void userHistoryReceived(String[] users, long[] start, long[] end, int[] rpc);

    /**
     * Takes the same parallel arrays as userHistoryReceived, where index i of each array describes
     * one session. A "User_History" line is dispatched to userHistoryReceived, not here.
     */
    void processUserHistory(String[] users, long[] start, long[] end, int[] rpc);

    /**
     * From here on the methods declare IOException, so an implementation that writes a request to
     * the connection can hand a failed write to its caller.
     */
    void heartbeat() throws IOException;

    void sendCustomMessage(String data) throws IOException;

    boolean isConnected();

    void sendUptimeRequest() throws IOException;

    void requestCounters() throws IOException;

    void requestUsage() throws IOException;

    void requestUsage(long since) throws IOException;

    void requestUsage(long since, long until) throws IOException;

    void requestHistory() throws IOException;
}
