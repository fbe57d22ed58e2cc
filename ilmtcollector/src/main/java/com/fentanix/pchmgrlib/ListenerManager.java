/*
 * Connects to a Listener on a daemon thread of its own and turns what it sends into callbacks on
 * that Listener. read collects the greeting, name/value lines up to an empty line, and calls
 * connected; it then splits each later line on the separator and hands it to dispatch. If the
 * connect fails, the Listener gets failedConnection and nothing else. Once connected, the thread
 * ends by closing the socket and calling lostConnection.
 */
package com.fentanix.pchmgrlib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Connects managers to Listeners over TCP and reads what each Listener sends in a
 * thread of its own: lines whose fields are separated by '\b'.
 */
public class ListenerManager {
    /**
     * A backspace character, not the regex word boundary "\\b"; used as a split pattern, it
     * matches only itself.
     */
    private static final String SPACE = "\b";

    public ListenerManager() {
    }

    /** Connects to listener.getRemoteAddress() and hands what it sends to listener, in the background. */
    public void doConnect(final Listener listener) {
        final Thread reader = new Thread(() -> read(listener), "ListenerManager " + listener.getRemoteAddress());
        reader.setDaemon(true);
        reader.start();
    }

    private void read(final Listener listener) {
        final Socket socket = new Socket();
        final ListenerConnection connection;
        try {
            socket.connect(listener.getRemoteAddress());
            connection = new ListenerConnection(socket);
        } catch (final IOException e) {
            listener.failedConnection();
            return;
        }
        boolean err = false;
        try {
            final BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // the greeting: name\bvalue lines up to an empty line
            final Properties props = new Properties();
            String line;
            // Stops at end of stream or at the first empty line. Only the first separator splits a
            // line, so "a\bb\bc" stores a as "b\bc". A line with no separator, or one that starts
            // with it, is dropped.
            while ((line = in.readLine()) != null && line.length() > 0) {
                final int sep = line.indexOf(SPACE);
                if (sep > 0) {
                    props.setProperty(line.substring(0, sep), line.substring(sep + 1));
                }
            }
            // Null here means the stream ended inside the greeting: connected is skipped and
            // lostConnection(false) follows.
            if (line != null) {
                listener.connected(listener.getRemoteAddress().toString(), props, connection);
                while ((line = in.readLine()) != null) {
                    dispatch(listener, line.split(SPACE));
                }
            }
        } catch (final IOException | RuntimeException e) {
            err = true;
        }
        connection.close();
        listener.lostConnection(err);
    }

    private static void dispatch(final Listener listener, final String[] fields) {
        if (fields[0].equals("Registered") && fields.length > 1) {
            listener.processRegistration(Integer.parseInt(fields[1].trim()));
        } else if (fields[0].equals("user_list")) {
            // user\bcount pairs
            final int n = (fields.length - 1) / 2;
            final String[] users = new String[n];
            final int[] rpc = new int[n];
            for (int i = 0; i < n; i++) {
                users[i] = fields[1 + 2 * i];
                rpc[i] = Integer.parseInt(fields[2 + 2 * i]);
            }
            listener.userListReceived(users, rpc);
        } else if (fields[0].equals("User_History")) {
            // user\bfirst\blast\bcount groups
            final int n = (fields.length - 1) / 4;
            final String[] users = new String[n];
            final long[] start = new long[n];
            final long[] end = new long[n];
            final int[] rpc = new int[n];
            for (int i = 0; i < n; i++) {
                users[i] = fields[1 + 4 * i];
                start[i] = Long.parseLong(fields[2 + 4 * i]);
                end[i] = Long.parseLong(fields[3 + 4 * i]);
                rpc[i] = Integer.parseInt(fields[4 + 4 * i]);
            }
            listener.userHistoryReceived(users, start, end, rpc);
        }
    }
}
