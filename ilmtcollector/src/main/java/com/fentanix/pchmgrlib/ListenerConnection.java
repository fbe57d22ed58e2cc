package com.fentanix.pchmgrlib;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** An open connection to a Listener, to which requests are sent one command a line. */
public class ListenerConnection {
    private final Socket socket;
    private final Writer out;

    /**
     * Package-private: ListenerManager creates it once the socket has connected. The writer
     * encodes UTF-8, to match the reader on the same socket.
     */
    ListenerConnection(final Socket socket) throws IOException {
        this.socket = socket;
        this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
    }

    /** Asks for the current user list; the reply goes to {@link Listener#userListReceived}. */
    public void requestUserList() throws IOException {
        send("users");
    }

    /** Asks for (and so drains) the user history; the reply goes to {@link Listener#userHistoryReceived}. */
    public void requestUserHistory() throws IOException {
        send("user_history");
    }

    /**
     * Socket.isConnected stays true once connected, even after close, so the isClosed test is what
     * makes this false after close().
     */
    public boolean isConnected() {
        return socket.isConnected() && !socket.isClosed();
    }

    /**
     * Synchronized so that commands from two threads never interleave inside one line. The flush
     * sends each command at once instead of leaving it in the writer's buffer.
     */
    synchronized void send(final String command) throws IOException {
        out.write(command + "\n");
        out.flush();
    }

    /**
     * Closing the socket also ends a readLine blocked on it in the reader thread.
     */
    void close() {
        try {
            socket.close();
        } catch (final IOException e) {
            // already closed
        }
    }
}
