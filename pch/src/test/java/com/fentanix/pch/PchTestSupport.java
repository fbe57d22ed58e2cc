package com.fentanix.pch;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Starts Listeners as a host program does and talks to them as a manager does. */
final class PchTestSupport {

    /**
     * Port 0 lets the system pick an unused port. The socket is closed again before returning so
     * that a Listener can bind the same number.
     */
    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Writes a PchConfig.properties with these lines and points filenet.pchconfig at it. */
    static void useConfig(String... lines) throws IOException {
        File f = File.createTempFile("PchConfig", ".properties");
        f.deleteOnExit();
        try (FileWriter w = new FileWriter(f)) {
            for (String line : lines)
                w.write(line + "\n");
        }
        System.setProperty("filenet.pchconfig", f.getPath());
    }

    /** A Listener created the way a host program creates it, on a port of its own. */
    static Listener start(int port, String name, PCHcallable callable, String... config) throws IOException {
        // port_number always comes first, then the caller's lines in order. For example,
        // start(9000, "A", null, "x=1") writes port_number=9000 and then x=1.
        String[] lines = new String[config.length + 1];
        lines[0] = "port_number=" + port;
        System.arraycopy(config, 0, lines, 1, config.length);
        useConfig(lines);
        try {
            return new Listener(name, "1.0", "guid-" + name, "1", callable, true);
        } finally {
            // Cleared even when construction throws, so a later start or test never picks up this
            // file.
            System.clearProperty("filenet.pchconfig");
        }
    }

    /** A manager connection: one command a line, replies read line by line. */
    static final class Manager implements AutoCloseable {
        final Socket socket;
        final BufferedReader in;
        final Writer out;

        Manager(int port) throws Exception {
            Socket s = null;
            // Up to 52 attempts, 100 ms apart (about 5 s), because the Listener may not be
            // accepting yet. The last ConnectException is rethrown.
            for (int i = 0; s == null; i++) {
                try {
                    s = new Socket("localhost", port);
                } catch (ConnectException e) {
                    if (i > 50)
                        throw e;
                    Thread.sleep(100);
                }
            }
            socket = s;
            // With a 15 s read timeout, a reply that never comes fails the test instead of hanging
            // it.
            socket.setSoTimeout(15000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
        }

        /** Reads the greeting: name\bvalue lines up to the empty line. */
        Map<String, String> greeting() throws IOException {
            Map<String, String> props = new HashMap<>();
            String line;
            // Stops at the empty line or at end of stream. A line with no backspace makes
            // substring throw.
            while ((line = in.readLine()) != null && line.length() > 0) {
                int i = line.indexOf('\b');
                props.put(line.substring(0, i), line.substring(i + 1));
            }
            return props;
        }

        void send(String command) throws IOException {
            // Flushed so that the command leaves now rather than waiting in the writer's buffer.
            out.write(command + "\n");
            out.flush();
        }

        String readLine() throws IOException {
            return in.readLine();
        }

        /** Reads lines up to the first that starts with prefix and returns it. */
        String lineStartingWith(String prefix) throws IOException {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.startsWith(prefix))
                    return line;
            }
            throw new IOException("connection ended before a line starting with " + prefix);
        }

        /** Sends the command, then uptime, and returns the lines that came before the Uptime reply. */
        List<String> reply(String command) throws IOException {
            // The Uptime reply marks the end of the command's output, so replies of any length are
            // read whole.
            send(command);
            send("uptime");
            List<String> lines = new ArrayList<>();
            String line;
            while (!(line = in.readLine()).startsWith("Uptime\b"))
                lines.add(line);
            return lines;
        }

        public void close() throws IOException {
            socket.close();
        }
    }

    private PchTestSupport() {}
}
