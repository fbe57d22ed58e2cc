/*
 * Serves System Manager clients over TCP. run binds the primary port; if that port is taken, it
 * binds a secondary port, registers that port with the primary holder over a localhost link, and
 * accepts clients on it. Each accepted socket becomes a ManagerConnection with two threads: a
 * reader that executes command lines, and a writer that drains a per-connection queue of strings
 * and history FileReaders. Connections sit in the shared activeManagers list, which is always
 * locked while iterated or changed; broadcast, updateManagers and registerPort send blocks out
 * through it. When a registration link ends, rebind tries to take the primary port and swaps the
 * new server socket in by closing the old one.
 */
package com.fentanix.pch.internal;

import com.fentanix.pch.PCHcallable;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

import org.apache.log4j.Logger;

/** 
 * Networker class to support System Manager
 */
public final class Networker13 extends NetworkerBase
{
    /** Construct Networker13 */
    public Networker13( PCHcallable heartbeatObject, Properties config_properties, Logger loggerIn, GetUsageReport hiddenListener ) 
    { super( heartbeatObject, config_properties, loggerIn, hiddenListener ); } 

    /** manager connections */ 
    final protected class ManagerConnection implements com.fentanix.pch.internal.Sender
    {
        /**
         * Stays -1 until the peer sends a valid register command. A positive value marks the peer
         * as a secondary instance listening on that port, and new managers are told about it.
         */
        int registeredPort = -1;    // if this connection is a registration, the port
        /**
         * Set and cleared by the auto and manual commands; only connections with this set receive
         * blocks passed to updateManagers.
         */
        boolean automaticMode = false;
        /**
         * Outgoing queue of String blocks and history FileReaders, drained in order by the writer
         * thread. Its own monitor guards it and is used to wake the writer.
         */
        final LinkedList objectsToSend = new LinkedList();
        final Socket socket;

        /** construct a registration ManagerConnection */
        ManagerConnection(Socket socketIn, int portIn)
        {
            // Outbound link to the primary holder: only a discarder thread is started, and the
            // connection is not added to activeManagers, so it gets no broadcasts.
            socket = socketIn;
            new DiscarderThread(portIn);
        }

        /** construct ManagerConnection */
        ManagerConnection(Socket socketIn) 
        { 
            socket = socketIn;
            // The reader starts first; the writer starts last, after the greeting and the
            // registered-port list are already queued.
            new ReaderThread();

            {
                // Send the connected message with a time stamp
                StringBuffer tmp_buf = new StringBuffer(200);
                // Greeting: the connected string, the word time, a space and the current epoch
                // milliseconds, then a blank line.
                tmp_buf.append(connectedString).append("time");
                tmp_buf.append(SPACE).append(System.currentTimeMillis()).append(EOL);
                tmp_buf.append(EOL);
                objectsToSend.add(tmp_buf.toString());
            }
            
            // Tells the new manager about each secondary instance already registered through
            // another connection, one Registered line per port; nothing is queued if none has
            // registered.
            synchronized(activeManagers)
            {
                Iterator iter = activeManagers.iterator();
                if (iter.hasNext())
                {
                    StringBuffer blk = new StringBuffer(200);
                    while (iter.hasNext())
                    {
                        ManagerConnection conn = (ManagerConnection)iter.next();
                        if (conn.registeredPort>0) blk.append("Registered").append(SPACE).append(conn.registeredPort).append(EOL);
                    }
                    
                    if (blk.length()>0) objectsToSend.add(blk.toString());
                }
            }
            
            new WriterThread();
        }
        
        public boolean isAutomatic() { return (automaticMode); }

        /**
         * True once a register command has set a port; registerPort uses this so registrations are
         * not echoed to secondary instances.
         */
        public boolean isRegistration() { return (registeredPort!=-1); }
                        
        /**
         * All three thread classes are daemon threads that start themselves in their constructors,
         * so open connections never keep the JVM alive.
         */
        final class ReaderThread extends Thread
        {
            ReaderThread() { setDaemon(true); start(); }

            public void run() { read(); }
        }
        
        final class WriterThread extends Thread
        {
            WriterThread() { setDaemon(true); start(); }
        
            public void run() { write(); }
        }

        // This keeps the channel open if we are a registration.
        final class DiscarderThread extends Thread
        {
            final int myPort;

            DiscarderThread(int portIn) { myPort = portIn; setDaemon(true); start(); }
        
            public void run() { readAndDiscard(myPort); }
        }
        
        /**
         * Executes each UTF-8 line from the peer until end of stream or an I/O error. It then
         * closes the input, which also closes the socket, and removes this connection from
         * activeManagers.
         */
        void read()
        {
            InputStreamReader sisr;
            
            try 
            { sisr = new InputStreamReader(socket.getInputStream(), "UTF-8"); } 
            catch (Exception exc) { return; }
            
            BufferedReader br = new BufferedReader(sisr);
            
            try
            {
                String cmdline;
                
                while ( (cmdline = br.readLine())!=null ) execute(cmdline);
            }
            catch (IOException ioe)
            {}
            
            try { br.close(); }
            catch (Exception exc) {}
            
            // Queues an empty block so a writer parked in wait() on an empty queue wakes up.
            send("");
            synchronized(activeManagers)
            { activeManagers.remove(this); }
        }

        /**
         * Sends a register line carrying this instance's secondary port to the primary holder,
         * then reads and ignores input until the link ends. After that, rebind tries to take the
         * primary port or to register again.
         */
        void readAndDiscard(int portIn)
        {
            try 
            { 
                OutputStreamWriter osw = new OutputStreamWriter(socket.getOutputStream(), "UTF-8"); 
                osw.write("register "+portIn+'\n');
                osw.flush();
            } 
            catch (Exception exc) { return; }

            BufferedReader br = null;

            try
            {
                br = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")); 
                while ( br.readLine()!=null );      // Only necessary to keep the manager alive in a registration.
            }
            catch (Exception exc) { }
            
            try { if (br!=null) br.close(); }
            catch (Exception exc) {}
            
            rebind();
        }
        
        
        /**
         * Blocks until the queue has an entry, then writes that entry and flushes, so each block
         * reaches the peer as soon as it is dequeued.
         */
        void write()
        {
            // FileReader contents are copied through this 1024-character buffer.
            char[] cbuf = new char[1024];
            OutputStreamWriter osw;
            
            try 
            { osw = new OutputStreamWriter(socket.getOutputStream(), "UTF-8"); }
            catch (Exception exc) { return; }
            
            Object next;
            
            try
            {
                for (;;)
                {
                    synchronized(objectsToSend)
                    {
                        while (objectsToSend.isEmpty()) objectsToSend.wait();
                        
                        next = objectsToSend.removeFirst();
                    }
                    
                    if (next==null) continue;
                    
                    // Strings are written as they are; any other entry is cast to FileReader,
                    // streamed to its end, and closed even if the copy fails.
                    if (next instanceof String) osw.write((String)next);
                    else
                    {
                        FileReader fr = (FileReader)next;
                        try
                        {
                            int charsRead;
                            while ( (charsRead = fr.read(cbuf)) > 0 ) osw.write(cbuf, 0, charsRead);
                        }
                        finally { try { fr.close(); } catch (Exception exc) {} }
                    }
                    
                    osw.flush();
                }
            } 
            catch (Exception exc) 
            { 
                // Any failure ends this writer for good: the stream is closed, and FileReaders
                // still queued are closed so no history file stays open.
                try { osw.close(); } catch (Exception exc2) {} 
                // close the history files still queued
                synchronized(objectsToSend)
                {
                    for (Iterator iter = objectsToSend.iterator(); iter.hasNext(); )
                        if ((next = iter.next()) instanceof FileReader) try { ((FileReader)next).close(); } catch (Exception exc3) {}
                }
                return;
            }
        }
        
        /**
         * Enqueues the block and wakes the writer. It always returns true because delivery happens
         * later on the writer thread, and write errors are not reported back.
         */
        public boolean send(String blk) 
        { 
            synchronized(objectsToSend) 
            { objectsToSend.add(blk); objectsToSend.notifyAll(); }
            return (true);
        }
        
		/**
		 * Dispatches one command line. Exact matches are tested before their prefixed forms, and
		 * each prefix test checks the length first, so substring only runs on lines long enough
		 * for the prefix.
		 */
		void execute(String cmdline)
        {
            if (cmdline.equals("heartbeat"))
            {
                StringBuffer tmp_buf = new StringBuffer(40);
                tmp_buf.append("Heartbeat").append(SPACE);
                tmp_buf.append(heartbeatObject.getHealth()?"up":"down").append(EOL);

                send(tmp_buf.toString());
            }
            else if ( cmdline.equals("history") )
            { sendHistory(); }
            else if ( cmdline.equals("counters") )
            {
                // Stores the listing in the outer currentDataBlock field under this connection's
                // lock, then queues it.
                synchronized(this)
                { currentDataBlock = listenerHidden.listCounters(false); }
                send(currentDataBlock);
            }
            else if ( (cmdline.length()>9) && (cmdline.substring(0, 9).equals("counters ")) )
            {
                // The name after the prefix is trimmed; when returnCounters gives null, nothing is
                // sent.
                String dataBlock = listenerHidden.returnCounters(cmdline.substring(9).trim());
                if (dataBlock!=null) send(dataBlock);
            }
            else if ( cmdline.equals("auto") )
            { automaticMode = true; }
            else if ( cmdline.equals("manual") )
            { automaticMode = false; }
            else if ( cmdline.equals("uptime") )
            {
                // Whole seconds since startTime, rounded to the nearest second: 12,600 ms gives
                // (12600 + 500) / 1000 = 13.
                send("Uptime" + SPACE + ((System.currentTimeMillis()-startTime+500L)/1000L) + EOL);
            }
            else if ( (cmdline.length()>9) && (cmdline.substring(0, 9).equals("register ")) )
            {
                try
                {
                    // A number outside 1..65535 is ignored without logging; only a non-numeric
                    // value throws and is logged.
                    int port = Integer.parseInt(cmdline.substring(9));
                    if ( (port>0) && (port<=65535) )
                    {
                        // The port is recorded before the announcement, so registerPort skips this
                        // connection itself.
                        registeredPort = port;
                        registerPort(port);
                    }
                }
                catch (Exception exc) { logger.error("System Manager: Invalid port specified in register command"); }
            }
            else if ( (cmdline.length()>7) && (cmdline.substring(0, 7).equals("custom ")) )
            { new ExecuteCustomMsg(cmdline.substring(7).trim()); }
            else if ( (cmdline.length()==7) && (cmdline.equals("license")) )
            { listenerHidden.getUsageReport(0, System.currentTimeMillis(), this); }
            else if ( (cmdline.length()==5) && (cmdline.equals("users")) )
            { listenerHidden.getUserList(this); }
            else if ( (cmdline.length()>7) && (cmdline.substring(0, 8).equals("license ")) )
            {
                // Times arrive in epoch seconds and are scaled to milliseconds. One value means
                // from then until now; two space-separated values give both ends, so license 100
                // 200 asks for 100000 to 200000 ms.
                String timeFields = cmdline.substring(8);
                int spaceIndex = timeFields.indexOf(' ');
                
                try
                {
                    long startTime, endTime;
                    
                    if (spaceIndex<0)
                    {
                        startTime = 1000L * Long.parseLong(timeFields);
                        endTime = System.currentTimeMillis();
                    }
                    else
                    {
                        startTime = 1000L * Long.parseLong(timeFields.substring(0, spaceIndex));
                        endTime = 1000L * Long.parseLong(timeFields.substring(spaceIndex+1));
                    }
                    
                    listenerHidden.getUsageReport(startTime, endTime, this);
                }
                catch (Exception exc) 
                { logger.error("System Manager: Invalid time range specified in license command received from manager"); }
            }
            else if ( (cmdline.length()>9) && (cmdline.substring(0, 9).equals("interval ")) )
            {
                // Parse failures, and any exception from setInterval, are logged and the
                // connection stays open.
                try { setInterval(Integer.parseInt(cmdline.substring(9))); }
                catch (Exception exc)
                { logger.error("System Manager: Invalid interval setting received from manager"); }
            }
            else
            { logger.error("System Manager: Invalid command received by listener: " + cmdline); }
        }

        /**
         * Queues history behind anything already pending, holding the queue lock so no other block
         * slips in between. historyList is used when present; otherwise historyFiles[1] is queued
         * before historyFiles[0], and a file that cannot be opened is skipped.
         */
        void sendHistory()
        {
            synchronized(objectsToSend)
            {
                if (historyList != null)
                {
                    synchronized(historyList)
                    {
                        Iterator iter = historyList.iterator();
                        while (iter.hasNext()) objectsToSend.add(iter.next());
                    }
                }
                else
                {
                    synchronized(historyFiles)
                    {
                        try { objectsToSend.add(new FileReader(historyFiles[1])); }
                        catch (Exception exc) { }
                        try { objectsToSend.add(new FileReader(historyFiles[0])); }
                        catch (Exception exc) { }
                    }
                }

                // Wakes the writer once for the whole batch.
                objectsToSend.notifyAll();
            }
        }
    }

    /**
     * Returns a server socket to use when the primary port is taken. With a positive
     * secondaryPortNumber it tries that port and the next 100, so 9000 gives 9000 through 9100 and
     * null after that. Otherwise it binds port 0 to get any free port.
     */
    private ServerSocket pickSecondaryPort()
    {
        if (secondaryPortNumber > 0)
        {
            for (int nextPort = secondaryPortNumber; true; nextPort++)
            {
                if (nextPort > secondaryPortNumber+100)
                {
                    logger.error("System Manager: Unable to bind to secondary port---reporting disabled");
                    return(null);
                }
                
                try
                { return(new ServerSocket(nextPort)); } 
                catch (Exception exc) { }
            }
        }
        
        try
        { return(new ServerSocket(0)); }
        catch (Exception exc) { logger.error("System Manager: Unable to bind to secondary port---reporting disabled"); return(null); }
    }

    /**
     * Each pass of the outer loop adopts a socket that rebind may have prepared. If there is none,
     * it binds the primary port, or else sets up a secondary port plus a registration link. It
     * then accepts clients until the server socket fails or is closed.
     */
    public final void run()
    {
        Socket outgoingSocket = null;
        
        for (;;)
        {
            // Counts binding rounds within one pass; after 10 failed rounds, reporting stops and
            // run returns.
            int retryCount = 0;
            
            acceptSocket = newAcceptSocket;
            newAcceptSocket = null;
            
            for (;;)
            {
                // A socket prepared by rebind skips binding entirely.
                if (acceptSocket!=null) break;
            
                if (++retryCount > 10)
                {
                    logger.error("System Manager: Unable to bind or connect to primary port---reporting disabled");
                    return;
                }
                
                try
                {
                    acceptSocket = new ServerSocket(portNumber);
                    break;
                }
                catch (Exception exc2)
                {
                    // The primary port is held elsewhere, so this instance listens on a secondary
                    // port and registers it with the holder through a localhost connection.
                    acceptSocket = pickSecondaryPort();
                    if (acceptSocket==null) return;
                    
                    try
                    {
                        outgoingSocket = new Socket("localhost", portNumber);
                        new ManagerConnection(outgoingSocket, acceptSocket.getLocalPort());
                    }
                    catch (Exception exc3)
                    {
                        // If connecting or registering fails, both sockets are released, and the
                        // next round, after about a second, tries the primary port again.
                        try { acceptSocket.close(); } catch (Exception exc4) {}
                        acceptSocket = null;
                        try { outgoingSocket.close(); } catch (Exception exc4) {}
                        outgoingSocket = null;
                        
                        try
                        { sleep(1000); }
                        catch (Exception exc5) 
                        { return; }
                    }
                }
            }
 
            try
            {
                for (;;)
                {
                    // Each accepted client gets its own reader and writer threads, so this loop
                    // goes straight back to accept.
                    Socket clientSocket = acceptSocket.accept();
                    synchronized(activeManagers)
                    { activeManagers.add(new ManagerConnection(clientSocket)); }
                }
            }
            catch (Exception exc)
            {
                // Reached when accept fails, including when rebind has closed this socket after
                // binding the primary port. Both sockets are released and the outer loop picks up
                // newAcceptSocket.
                if (acceptSocket!=null)
                {
                    try { acceptSocket.close(); } catch (Exception exc2) {} 
                    acceptSocket = null;
                }
                
                if (outgoingSocket!=null)
                {
                    try { outgoingSocket.close(); } catch (Exception exc2) {}
                    outgoingSocket = null;
                }
            }
        }
    }

    /**
     * Runs on a discarder thread after its registration link ends. If the primary port can be
     * bound, the new socket is left in newAcceptSocket and the current one is closed, which makes
     * accept in run throw so run swaps sockets. Otherwise it waits 100 ms and registers the
     * current listening port with whoever now holds the primary port, giving up after 20 failed
     * rounds.
     */
    private void rebind()
    {
        int retryCount = 0;
            
        for (;;)
        {
            try
            { 
                newAcceptSocket = new ServerSocket(portNumber);
                try { acceptSocket.close(); } catch (Exception exc) {}
                return; 
            }
            catch (Exception exc) 
            { 
                try 
                {
                    sleep(100);
                    new ManagerConnection(new Socket("localhost", portNumber), acceptSocket.getLocalPort());
                    return; 
                }
                catch (Exception exc2) {}
                
                if (++retryCount<20) continue;

                logger.error("System Manager: Unable to bind to primary port or connect to it---reporting disabled");
                return;
            }
        }
    }
        
    /**
     * Tells each active connection that is not itself a registration about a newly registered
     * secondary port.
     */
    private void registerPort(int port)
    {
        String blk = "Registered" + SPACE + port + EOL;
        synchronized(activeManagers)
        {
            Iterator iter = activeManagers.iterator();
            while (iter.hasNext())
            {
                ManagerConnection conn = (ManagerConnection)iter.next();
                if (!conn.isRegistration()) conn.send(blk);
            }
        }
    }

    /**
     * Queues the block on every active connection whatever its mode, holding this object's lock as
     * well as the list lock.
     */
    public final synchronized void broadcast(String blk)
    { 
        synchronized(activeManagers)
        {
            Iterator iter = activeManagers.iterator();
            while (iter.hasNext()) 
            { ((ManagerConnection)iter.next()).send(blk); }
        }
    }
    

	@Override
	public void close() {
	}

	/**
	 * Works like broadcast, but only connections in automatic mode receive the block.
	 */
	@Override
	protected final void updateManagers(String blk)
	{
		synchronized(activeManagers)
		{
			Iterator iter = activeManagers.iterator();
			while (iter.hasNext())
			{
				ManagerConnection conn = (ManagerConnection)iter.next();
				if (conn.isAutomatic()) conn.send(blk);
			}
		}
	}
}
