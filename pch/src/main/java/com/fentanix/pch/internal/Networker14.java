package com.fentanix.pch.internal;

import com.fentanix.pch.Listener;
import com.fentanix.pch.PCHcallable;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Manages all network communications with the System Manager using a single
 * non-blocking selector. Incoming manager connections are accepted on the
 * primary port; if that port is taken, this instance binds another port and
 * registers it with the primary.
 */
public final class Networker14 extends NetworkerBase
{
	// ===========================================================================
	// Global Fields
	// ===========================================================================
	/**
	 * Master socket selector.
	 */
	private Selector acceptSelector = null;

	/**
	 * List of entries to broadcast to all managers. All updates will be placed
	 * on this list to be sent asynchronously.
	 */	
	private final LinkedList broadcastList = new LinkedList();
	
    /**
     * Lists to pass information between the ManagerConnection objects
     * and the main listening thread. This list is used to update all running managers.
     */
	private final LinkedList updateList = new LinkedList();
    /**
     * List to pass ports from managers to the main thread for updating.
     */
    private final LinkedList portList = new LinkedList();
    
	/**
	 * If we are a secondary (running on a different port than the primary port),
	 * this is the port we listen on, which is registered with the primary.
	 */
	private int registerPort = -1;
	
	// Objects used for UTF-8 charset conversion
	private final Charset charset			= Charset.forName("UTF-8");
	/**
	 * Shared by all connections. The encoder is reset at the start of each send; the decoder keeps
	 * its state across reads.
	 */
	private final CharsetEncoder m_encoder 	= charset.newEncoder();
	private final CharsetDecoder m_decoder 	= charset.newDecoder();
	
	/**
	 * Flag to let this object know when it should stop. It is checked each
	 * time the select() call returns.
	 */
	private volatile boolean shuttingDown = false;
	
	// ===========================================================================
	// Constructors
	// ===========================================================================
	public Networker14(
		PCHcallable heartbeatObject,
		Properties config,
		Logger logger,
		GetUsageReport usageReporting) 
	{
		super(heartbeatObject, config, logger, usageReporting);
	}

	// ===========================================================================
	// Networker Internal Fields & Methods
	// ===========================================================================
	
	/**
	 *	Class to wrap the connection information and provide 2-way send/receive.
	 */
	protected final class ManagerConnection implements Sender {

		// ===========================================================================
		// Manager Connection Fields
		// ===========================================================================
		/**
		 * Channel for all socket communications. 
		 */	
		final SocketChannel m_sc;

		/**
		 * Selection key for the channel for this connection.
		 */
		final SelectionKey m_selkey;
	
		/**
		 * Flag indicating whether all updates should be passed to this manager.
		 * If it is false, then just historical data will be sent.
		 */
		private boolean m_automaticMode = false;
	
		/**
		 * Buffer for all communications with the manager.
		 * All messages destined for the manager are written to this buffer before
		 * attempting to send them. If any are left over, they will be sent the next
		 * time this socket is available for writing. The buffer grows when needed.
		 */
		private ByteBuffer m_xmitBuffer = ByteBuffer.allocate(1024);
		
		/**
		 * Define a limit to keep the buffer from growing too much.
		 */
		private long xmitBufferLimit = 1024*1024*10;

		/**
		 * Buffer for anything sent while history files are still being sent.
		 * Its contents are moved to the transmission buffer once all files
		 * have been sent, so the messages follow the history.
		 */
		private ByteBuffer m_afterBuffer = ByteBuffer.allocate(100);

	    /**
	     * Buffer specifically for reading from socket.
		 * A single command line may not exceed this size.
	     */
	    final ByteBuffer m_receiveBuffer = ByteBuffer.allocateDirect(1024);

		/**
		 * Trailing partial line from the last read, prepended to the text of
		 * the next read.
		 */
		private String previouslyConverted = null;
	
		/**
		 * List to hold the historical data. First object is moved to the
		 * stream buffer and sent first and so forth. Once all files have
		 * been sent, store all messages postfixed by this history request.
		 */
		final LinkedList filesToSend = new LinkedList();
	
		// ===========================================================================
		// Internal ManagerConnection Fields
		// ===========================================================================
		/**
		 * Scratch buffer for reading history files.
		 */
	    final byte[] cbuf = new byte[1024];
	    
	    /**
	     * If this socket is a manager that is being monitored, then this value
	     * will contain local port for monitoring callback.
	     */
	    int m_registeredPort = -1;
	    
		/**
		 * True if this connection was opened by this server to the primary to
		 * register its port. Input from it is discarded, and if it is closed
		 * a rebind to the primary port is attempted.
		 */
		final boolean m_bToPrimary;
		
		// ===========================================================================
		// Manager Connection Methods
		// ===========================================================================
		/**
		 * Constructor; queues the initial message for sending.
		 */
		ManagerConnection(
			SocketChannel sc, 
			SelectionKey selkey,
			String initialMessage,
			boolean bToPrimary)
		{
			// Buffers start empty; the initial message is queued or written at once.
			m_sc		= sc;
			m_selkey	= selkey;
			
			// Set up receive buffer for connection to manager.
			m_receiveBuffer.rewind();
			
			// Clear out buffers used for writing.
			m_xmitBuffer.clear();
			// When the initial message cannot be written completely, the selector is woken so its
			// next pass adds OP_WRITE.
			m_afterBuffer.clear();
			
			// Connecting to the primary or the primary connecting to this server?
			m_bToPrimary = bToPrimary;
			
			// Send the initial message, waking the selector if data is left over.
			if (send(initialMessage))
				acceptSelector.wakeup();
		}

		/**
		 *	Read input from the specified <code>SocketChannel</code> until a read
		 *	would block.
		 */
	    public final void read()
	    {
			// Called on the selector thread and does one read per readiness event.
			try
			{ 
				// Try to read in another buffer from the remote socket
				int nread = m_sc.read(m_receiveBuffer);
	
				// Nothing read
				if (nread == 0)
				{
					// A full buffer without a complete line means the line is too long
					if (m_receiveBuffer.position() == m_receiveBuffer.limit())
					{  
					    logger.error("System Manager: Overly long input line received from Manager");
						close(); // too long line is dire abnormality
					}
					return;
				}
				
				// Finish shutting down if we got an EOF
				if (nread < 0)
				{
					close();
					if (m_bToPrimary)
						rebind();
					return;
				}

				// Input from the primary is ignored
				if (m_bToPrimary)
				{
					m_receiveBuffer.clear();
					return;
				}
				
				// Track how much we've changed the position
				int remaining = m_receiveBuffer.position();
				
				m_receiveBuffer.flip();
				CharBuffer charBuf = CharBuffer.allocate(remaining);
				// With endOfInput false, a multi-byte sequence split across reads stays undecoded
				// until the next read.
				CoderResult result = m_decoder.decode(m_receiveBuffer, charBuf, false);
				
				// Got bad UTF-8 string from manager. Ignore it.
				if (result.isError())
				{
					logger.error("System Manager: Failed to decode command from manager");
					// The whole buffer is discarded, but a partial line already held in
					// previouslyConverted is kept.
					m_receiveBuffer.clear();
					return;
				}
			
				// Keep any undecoded bytes for the next read
				m_receiveBuffer.compact();
				
				// Flip and look at the string version
				charBuf.flip(); 
				String sbuf = charBuf.toString();
				
				// Prepend any partial line left from the last read
				if (previouslyConverted != null)
				{
					sbuf = previouslyConverted + sbuf;
					previouslyConverted = null;
				}
			
				// Now parse the string-buffer into lines and execute them individually.
				String [] lines = Listener.splitString(sbuf, '\n');
							
				// The last entry is either empty or an incomplete line,
				// which is kept for the next read.
				int len = lines.length;
				// For example, "auto\nman" executes "auto" and keeps "man" for the next read.
				if (len > 0)
				{
					if (lines[len-1].length() == 0)
						len--;
					else
						previouslyConverted = lines[--len];
					
					// Go through all lines
					for (int i=0; i<len; i++)
						execute(lines[i].trim());
				}

				// A partial line longer than the receive buffer is too long
				if (previouslyConverted != null && previouslyConverted.length() > m_receiveBuffer.capacity())
				{
					// A partial line longer than 1024 chars closes the connection.
					logger.error("System Manager: Overly long input line received from Manager");
					close();
				}
			}
			catch (IOException e)
			{ 
				// For the link to the primary, an I/O error also triggers a rebind.
				close();
				if (m_bToPrimary)
					rebind();
			}
	    }	    	
		    	
		/**
		 * Close the <code>SocketChannel</code> related to this 
		 * <code>ManagerConnection</code>.
		 */	    						
	    public final void close()
	    {
			try
			{
				// Cancelling the key removes the connection from the selector on its next select;
				// queued history streams are then closed.
				m_selkey.cancel();
				m_sc.close();
				while (filesToSend.size() > 0)
					((BufferedInputStream)filesToSend.removeFirst()).close();
			}
			catch (Exception ex)
			{
			}
		}
	
		/**
		 *	<p>Writes contents of the transmission buffer to the
		 *	<code>SocketChannel</code> until it is exhausted or a write would
		 *	block. The caller is responsible for checking if there is more data in
		 *	the transmission buffer for the particular <code>ManagerConnection</code>
		 *	and calling interestOps() on the <code>SelectionKey</code> and fixing
		 *	its interestOps to remove the <code>OP_WRITE</code> flag if there are
		 *	no more outstanding requests.</p>
		 *
		 *	@return 	true if there is more data left that was not able to 
		 * 				be sent to the manager. false if everything was sent.
		 */
	    public final synchronized boolean write()
	    {
			// History bytes are read only while no message bytes are pending, so they never
			// interleave with them.
			while (m_xmitBuffer.position() == 0 && filesToSend.size() > 0)
			{
				BufferedInputStream is = (BufferedInputStream)filesToSend.getFirst();
				int nbytes;
				// Set when the socket could not take a whole chunk. The file stays at the head of
				// the list and resumes from its current position on the next call.
				boolean bReturn = false;
				try
				{
					while ((nbytes = is.read(cbuf)) > 0)
					{
						// Put as many as we can.
						m_xmitBuffer.put(cbuf, 0, nbytes);
						
						// Write them to the client
						m_xmitBuffer.flip();
						m_sc.write(m_xmitBuffer);
						m_xmitBuffer.compact();
						
						// If we have more to write, stop reading more.
						if (m_xmitBuffer.position() > 0)
						{
							bReturn = true;
							break;
						}
					}
					
					// Close the stream and remove it from the list
					if (!bReturn)
					{
						// The file has been sent in full.
						is.close();
						filesToSend.removeFirst();
					}
				}
				catch (Exception e)
				{
					// all bad, just move on
					filesToSend.removeFirst();
					// A read or write error drops this file and moves on to the next.
					try { is.close(); } catch (IOException e2) { }
				}
				
				// Data is still pending
				if (bReturn)
					return true;
				
				// if we reached the end of the list, copy the rest of the strings into it
				if (filesToSend.size() == 0 && m_afterBuffer.position() > 0)
				{
					// After the last file, messages sent during the history follow it.
					int needed = m_afterBuffer.position();
					if (needed > m_xmitBuffer.remaining())
					{
						// The transmit buffer is empty here, so replacing it loses nothing.
						m_xmitBuffer = ByteBuffer.allocate(needed + 100);
						m_xmitBuffer.clear();
					}
					
					// Copy in the new info
					m_afterBuffer.flip();
					m_xmitBuffer.put(m_afterBuffer);	  
					m_afterBuffer.compact();
				}
			}
			
			if (m_xmitBuffer.position() == 0)
				return false;		
			else
			{
				m_xmitBuffer.flip();
				try
				{
					m_sc.write(m_xmitBuffer);
					m_xmitBuffer.compact();

					// Report whether there is still data to send.
					return m_xmitBuffer.position() > 0 || filesToSend.size() > 0;
				} 
				catch (IOException e)
				{		
					close();
					return false;
				}
			}
		} // end write() method
		
		// ===========================================================================
		//
		// ===========================================================================
		/**
		 * Send an "async" message to the manager.
		 */
	    public final synchronized boolean send(String message)
		{
			// Initial check
			if (message.length() < 1)
				return false;
	
			// Remember whether the buffer was empty
			int oldpos = m_xmitBuffer.position();
			
			// If there are files to send, copy it to the queue for later use
			if (filesToSend.size() > 0)
			{
				try
				{	
					// While files are pending, the message waits in m_afterBuffer. Returning true
					// asks the caller to wake the selector.
					byte [] bytes = message.getBytes("UTF-8");
					int needed = m_afterBuffer.remaining();
					if (bytes.length > needed)
					{
						// Grows with 400 bytes to spare; for example, 90 bytes held plus a 50-byte
						// message gives 540.
						ByteBuffer buf = ByteBuffer.allocate(m_afterBuffer.position() + bytes.length + 400);
						m_afterBuffer.flip();
						buf.put(m_afterBuffer);
						m_afterBuffer = buf;
					}
					m_afterBuffer.put(bytes);
				}
				catch (Exception e)
				{
					// bad, dont worry about it
				}
				return true;
			}
			
			// Attempt to encode to UTF-8 character set and place into our transmission
			// buffer for later transmission.
			m_encoder.reset();	// We are starting over
			// Encodes after any pending bytes. Only if the buffer was empty before this call does
			// send write at once; otherwise the selector thread writes.
			CharBuffer cbuf = CharBuffer.wrap(message);
			
			// Got to dynamically allocate the space: Go until overflow is complete
			CoderResult res = m_encoder.encode(cbuf, m_xmitBuffer, true);
			// The buffer doubles from 1024 until the message fits or the capacity passes 10485760
			// bytes.
			while (res.isOverflow())
			{
				// If we are growing too large, just set the buffer to empty and try again.
				if (m_xmitBuffer.capacity() > xmitBufferLimit)
				{
					// Past the limit, all unsent bytes are discarded, including the part of this
					// message already encoded. The rest of the message is encoded into the emptied
					// buffer.
					m_xmitBuffer.clear();
					res = m_encoder.encode(cbuf, m_xmitBuffer, true);
					break;
				}
				
				// Grow buffer size
				ByteBuffer buf = ByteBuffer.allocate(m_xmitBuffer.capacity() * 2);

				// Copy in where we left off
				m_xmitBuffer.flip();
				// Copies the bytes already encoded into the larger buffer.
				buf.put(m_xmitBuffer);

				// Prepare for receiving more data
				m_xmitBuffer = buf;
				
				// Figure out where we now are
				res = m_encoder.encode(cbuf, m_xmitBuffer, true);
			}
			
			// Flush out the encoder
			try
			{
				// Flush errors are ignored.
				m_encoder.flush(m_xmitBuffer);
			}
			catch (Exception e)
			{
			}
	
			// Try to write as much as we can to the socket.
			return (oldpos == 0) ? write() : true;
		}

		public final int getRegisteredPort()
		{ return m_registeredPort; }
	
		// ===========================================================================
		//
		// ===========================================================================
		/**
		 *	Executes a line of text received from the manager over the socket.
		 */
		final void execute(String line)
		{
			// heartbeat -- ping based
			if (line.equals("heartbeat"))
			{
				StringBuffer hbeat = new StringBuffer(40);
				// Fields are separated by '\b' and lines end with '\n'.
				hbeat.append("Heartbeat").append('\b');
				hbeat.append((heartbeatObject.getHealth()) ? "up" : "down").append('\n');
				
				// A true result means bytes are left, so the selector must add OP_WRITE.
				if (send(hbeat.toString()))
					acceptSelector.wakeup();
			}
			
			// history request
			else if (line.equals("history"))
			{
				sendHistory();
			}
			
			// counters request
			else if (line.equals("counters"))
			{
				synchronized(this)
				{
					// Create one-shot counter update
					currentDataBlock = listenerHidden.listCounters(false);
				}
				
				if (send(currentDataBlock))
					acceptSelector.wakeup();
			}
	
			// return info on just one counter
			else if (line.length() > 9 && line.substring(0,9).equals("counters "))
			{
				String data = listenerHidden.returnCounters(line.substring(9).trim());
				if (data != null)
					send(data);
			}
			
			// Set automatic mode
			else if (line.equals("auto"))
			{
				m_automaticMode = true;
			}
			
			// Set manual mode
			else if (line.equals("manual"))
			{
				m_automaticMode = false;
			}
			
			// uptime
			else if (line.equals("uptime"))
			{
				// Adding 500 rounds to the nearest second.
				long diff = System.currentTimeMillis() - startTime + 500;
				long rounded = diff / 1000L;
				String uptime = "Uptime" + '\b' + rounded + '\n';
				send(uptime);
			}
			
			// register another port
			else if (line.length() > 9 && line.substring(0,9).equals("register "))
			{
				try
				{
					int port = Integer.parseInt(line.substring(9));
					// Out-of-range ports are dropped without logging.
					if (port <= 0 || port > 65535)
						return;
					
					m_registeredPort = port;
					// The Registered line is sent later by the selector thread.
					registerPort(port);
				} 
				catch (Exception e)
				{
				    logger.error("System Manager: Invalid port specified in register command");
					// bad request, ignore it
				}
			}
			
			// Entry in a custom log file
			else if (line.length() > 7 && line.substring(0,7).equals("custom "))
			{
				new ExecuteCustomMsg(line.substring(7).trim());
			}
			
			// Report during this period
			else if (line.length() == 7 && line.equals("license"))
			{
				listenerHidden.getUsageReport(0L, System.currentTimeMillis(), this);
			}
			// Request user list
			else if (line.length() == 5 && line.equals("users"))
			{
				listenerHidden.getUserList(this);
			}
			// Request user history list
			else if (line.length() == 12 && line.equals("user_history"))
			{
				listenerHidden.getUserHistory(this);
			}
			// Report during specific time period (seconds)
			else if (line.length() > 7 && line.substring(0,8).equals("license "))
			{
				// Times are in seconds; "60 120" covers 60000 to 120000 ms, and a single value
				// means up to now.
				line = line.substring(8);

				int idx = line.indexOf(' ');
				try
				{
					long start = 0L, end = 0L;
					
					// Only a start time given: report up to now
					if (idx < 0)
					{
						start = Long.parseLong(line) * 1000L;
						end = System.currentTimeMillis();
					}
					else
					{
						start = Long.parseLong(line.substring(0,idx)) * 1000L;
						end = Long.parseLong(line.substring(idx+1)) * 1000L;
					}
					listenerHidden.getUsageReport(
						start, 
						end, 
						this);
				} catch (Exception e)
				{
				    logger.error("System Manager: Invalid time range specified in license command received from manager");
					// bad request, just ignore it
				}
			}
			else if (line.length() > 9 && line.substring(0,9).equals("interval "))
			{
				try
				{
					// Trimmed; a non-numeric value is logged and ignored.
					setInterval(Integer.parseInt(line.substring(9).trim()));
				}
				catch (Exception ex)
				{
				    logger.error("System Manager: Invalid interval setting received from manager");
					// bad, oh well
				}
			}
			else
			    logger.error("System Manager: Invalid command received by listener: " + line);
		}
	
		/**
		 *	Synchronize ourselves and write the data we have available.
		 */
		final void sendHistory()
		{
			// Same lock as the selector loop's dispatch block and the queueing methods.
			synchronized(Networker14.this)
			{
				// Should we wake it up
				boolean wakeup = !this.hasData();
				
				// Use the in-memory history list if there is one
				if (historyList != null)
				{
					// Send the remains of the history list
					for (Iterator iter = historyList.iterator(); iter.hasNext();)
					{
						String msg = (String)iter.next();
						// send returns true when bytes are left unsent.
						wakeup |= this.send(msg);
					}
				}
				// Otherwise queue the history files, older one first.
				// Files that cannot be opened are skipped.
				else
				{
					// historyFiles[1] is queued before historyFiles[0].
					synchronized(historyFiles)
					{
						// Copy the data to the outgoing list
						try
						{ filesToSend.add(new BufferedInputStream(new FileInputStream(historyFiles[1]))); }
						catch (Exception e)
						{ }

						try
						{ filesToSend.add(new BufferedInputStream(new FileInputStream(historyFiles[0]))); }
						catch (Exception e)
						{ }
					}
				}
				
				// Wake the selector up if it's sleeping
				if (wakeup)
					acceptSelector.wakeup();
			}
		} // end sendHistory() method
	
		/**
		 * Returns true if there is any data to send to this manager.
		 * Synchronized to ensure proper access to the transmission 
		 * queues.
		 */
		public final synchronized boolean hasData()
		{
			// Bytes in m_afterBuffer do not count until the files are done.
			return m_xmitBuffer.position() > 0 || filesToSend.size() > 0;
		}

	} // end ManagerConnection class
	// ===========================================================================
	
	/**
	 *	Sets each connection's interest ops: read always, and write only while
	 *	the connection has data pending.
	 */
	private void adjustInterestOps()
	{
		// Go through all the keys and set the interest ops properly
		for (Iterator iter = acceptSelector.keys().iterator(); iter.hasNext(); )
		{
			SelectionKey selkey = (SelectionKey)iter.next();
			// Keys cancelled by close are skipped; changing their interest ops would throw.
			if (!selkey.isValid())
				continue;
				
			// Grab attached object
			ManagerConnection mc = (ManagerConnection)selkey.attachment();
			if (mc == null)
				continue;
				
			// Ask for write readiness only while data is pending.
			if (mc.hasData())
				selkey.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
			else
				selkey.interestOps(SelectionKey.OP_READ);
		}  	
	} // end adjustInterestOps() method

	/**
	 * Binds the primary port if it is free. Otherwise it binds a secondary port and registers it
	 * with the primary. It then runs the selector loop until close is called.
	 */
	private void acceptConnections() throws Exception
	{
	    // Create a new non-blocking server socket channel
		ServerSocketChannel ssc = ServerSocketChannel.open();
		ServerSocket ss = ssc.socket();

	    // Bind the server socket to the specified address and port
		boolean success = true;
		try
		{ ss.bind(new InetSocketAddress(portNumber)); }
		catch (Exception e0)
		{
			success = false;
			// The failed channel is closed before opening the next one.
			ssc.close();

			// Automatic port selection: try up to 100 ports starting with the secondary port number
			if (secondaryPortNumber > 0)
			{
				int endPort = secondaryPortNumber + 100;
				// registerPort is the loop variable, so after a successful bind it holds the bound
				// port.
				for (registerPort=secondaryPortNumber; registerPort < endPort; registerPort++)
				{
					try
					{
						ssc = ServerSocketChannel.open();
						ssc.socket().bind(new InetSocketAddress(registerPort));
						success = true;
						break;
					}
					catch (Exception ioe)
					{ ssc.close(); /*keep going*/ }
				}
				
				// Error if we can't bind to any port
				if (!success)
				{
					// Returns without a selector, so broadcast, updateManagers and registerPort
					// stay no-ops.
					registerPort = -1;
					logger.error("System Manager: Unable to bind to any port in specified range");
					return;
				}
			}
			else
			{
				// Try to find any open port
				try
				{
					ssc = ServerSocketChannel.open();
					ss = ssc.socket();
					// Binding to null picks a free ephemeral port.
					ss.bind(null);
					registerPort = ss.getLocalPort();
					success = true;
				}
				catch (Exception ioe)
				{
					logger.error("System Manager: Unable to bind to OS-selected port: " + ioe.getLocalizedMessage());
					return;
				}
			}
		}
		
		// Set non-blocking accept
	    ssc.configureBlocking(false);
		
		// Create a new selector
		acceptSelector = Selector.open();
		
		// Register accepts on the server socket with the selector.
		ssc.register(acceptSelector, SelectionKey.OP_ACCEPT);
		
		// Primary needs to know this port also!
		if (registerPort > 0)
		{
			// We are acting as a client and an open server
			try
			{
				// Connect to the primary, then switch to non-blocking mode
				SocketChannel sc = SocketChannel.open(new InetSocketAddress("localhost", portNumber));
				// Connects in blocking mode, then switches to non-blocking. Marked bToPrimary, so
				// replies are discarded and EOF triggers a rebind.
				sc.configureBlocking(false);

				// Register the new connection and create a new handler
				SelectionKey key = sc.register(
					acceptSelector,
					SelectionKey.OP_READ);					

				// Create an object to encapsulate all the local connection info
				// and attach it to the selection key
				key.attach(new ManagerConnection(sc, key, "register " + registerPort + '\n', true));				
			}
			catch (Exception e0)
			{
				// The secondary keeps serving its own port even if registration fails.
				logger.error("System Manager: Secondary unable to connect to primary: " + e0.getLocalizedMessage());
			}
		}			
		
	    // Here's where everything happens. The select method will
	    // return when any operations registered above have occurred, the
	    // thread has been interrupted, etc.
		while (!shuttingDown)
		{
			// Add any modes which may have become available. So when a socket
			// goes from unwritable to writable, it will be updated here.
			adjustInterestOps();
	  
			// If there is nothing, we may be here for a while
		    int num = acceptSelector.select();

			// We need to synchronize the inner section to prevent anyone from sneaking in.
			synchronized(this)
			{
				// Deliver any data queued by other threads.
				{
					// Any new data from some other thread should be broadcasted to all listeners
					while (broadcastList.size() > 0)
					{
						// These queues are drained under the Networker14 lock, which broadcast,
						// updateManagers and registerPort also take.
						String data = (String)broadcastList.removeFirst();				

						// Send the data to all connection listeners.
						Iterator iter = acceptSelector.keys().iterator();
						while (iter.hasNext())
						{	
							SelectionKey selkey = (SelectionKey)iter.next();
							if (!selkey.isValid())
								continue;
				
							// Grab attached object
							ManagerConnection mc = (ManagerConnection)selkey.attachment();
							if (mc == null)
								continue;
						
							// Only send to connections which are not from other servers
							if (mc.getRegisteredPort() != -1 || mc.m_bToPrimary)
								continue;
						
							// Skips connections to or from other servers.
							mc.send(data);
						}
					}
					
					// Now send all the updated data to listeners who have asked for it--and who are ready
					while (updateList.size() > 0)
					{
						// Manual-mode connections and those still receiving history skip this
						// update; it is not kept for them.
						String data = (String)updateList.removeFirst();				

						// Send the data to all connection listeners.
						Iterator iter = acceptSelector.keys().iterator();
						while (iter.hasNext())
						{	
							SelectionKey selkey = (SelectionKey)iter.next();
							if (!selkey.isValid())
								continue;
				
							// Grab attached object
							ManagerConnection mc = (ManagerConnection)selkey.attachment();
							if (mc == null)
								continue;
						
							// Only send updates to active connections subscribing to them
							if (!mc.m_automaticMode || mc.filesToSend.size() > 0)
								continue;
						
							// Only send to connections which are not from other servers
							if (mc.getRegisteredPort() != -1 || mc.m_bToPrimary)
								continue;
						
							mc.send(data);
						}
					}
									
					// Any new ports which have come up recently
					StringBuffer portmsg = new StringBuffer(100);
					while (portList.size() > 0)
					{
						// Each port is sent as a Registered line to every manager connection.
						Integer port = (Integer)portList.removeFirst();
						
						// Make our microscopic message
						portmsg.setLength(0);
						portmsg.append("Registered").append('\b').append(port.intValue()).append('\n');
						
						// Send the data to all connection listeners.
						Iterator iter = acceptSelector.keys().iterator();
						while (iter.hasNext())
						{	
							SelectionKey selkey = (SelectionKey)iter.next();
							if (!selkey.isValid())
								continue;
				
							// Grab attached object
							ManagerConnection mc = (ManagerConnection)selkey.attachment();
							if (mc == null)
								continue;
						
							// Only send to connections which are not from other servers
							if (mc.getRegisteredPort() != -1 || mc.m_bToPrimary)
								continue;
							
							// All the same message
							mc.send(portmsg.toString());
						}
					}
				}
				// We are handling the given number of connections for which data is ready
				if (num > 0)
				{	
				    // Obtain an iterator over the Set of SelectionKey objects
				    Iterator iter = acceptSelector.selectedKeys().iterator();
				    
				    // Look at each key in the selected set
				    while (iter.hasNext())
				    {
					    // Get key
						SelectionKey key = (SelectionKey)iter.next();
			
						// Remove current entry 
						iter.remove();
					
						// Check if valid before we do anything
						if (!key.isValid())
							continue;
								
					    // Accept the new connection
						if (key.isAcceptable())
						{
							// Wait for a connection 
							ServerSocketChannel cssc = (ServerSocketChannel)key.channel();
							// In non-blocking mode accept may return null when no connection is
							// pending.
							SocketChannel channel = cssc.accept();
							if (channel == null)
								continue;

							// Set non-blocking mode for the accepted socket
							channel.configureBlocking(false);
						
							// Register the new connection and create a new handler
							SelectionKey selkey = channel.register(
								acceptSelector,
								SelectionKey.OP_READ);					
							
							// Greeting: connection string and current time
							StringBuffer msg = new StringBuffer(200);
							// The greeting is the connected string, a time line and a blank line,
							// then one Registered line per known secondary.
							msg.append(connectedString);
							msg.append("time").append('\b');
							msg.append(System.currentTimeMillis()).append('\n').append('\n'); 
						
							// Iterate all through secondary connecting servers, send their ports
							for (Iterator iter2 = acceptSelector.keys().iterator(); iter2.hasNext();)
							{
								// The new key has no attachment yet, so it is skipped.
								SelectionKey selkey2 = (SelectionKey)iter2.next();
								if (!selkey2.isValid())
									continue;
								
								// Grab attached object
								ManagerConnection mc = (ManagerConnection)selkey2.attachment();
								if (mc == null)
									continue;
								
								// We only are concerned with port numbers.				
								int port = mc.getRegisteredPort();
								if (port == -1)
									continue;
								
								// Add a "Registered" line for the port
								msg.append("Registered").append('\b').append(port).append('\n');
							}
							
							// Create an object to encapsulate all of the vital information			
							selkey.attach(new ManagerConnection(channel, selkey, msg.toString(), false));
						}
						else  
						{       	
							// Grab the object to which this channel is currently attached						
							ManagerConnection mc = (ManagerConnection)key.attachment();
							
							// Handle incoming data
							if (key.isReadable())
								mc.read();
					           
							// Is there data left to write for this key 
							if (key.isValid() && key.isWritable())
								mc.write();
						}
					}
				}
			}
		}
		
    	// Terminate all outstanding connections.
		Iterator iter = acceptSelector.keys().iterator();
		// Closes every connection once shuttingDown ends the loop.
		while (iter.hasNext())
		{	
			SelectionKey selkey = (SelectionKey)iter.next();
			if (!selkey.isValid())
				continue;

			// Grab attached object
			ManagerConnection mc = (ManagerConnection)selkey.attachment();
			if (mc != null)
				mc.close();
		}

		// Shut down and return to the caller
		acceptSelector.close();
		// The server channel from this method is closed; channels added by rebind close only with
		// the selector's keys.
		ssc.close();
	} // end acceptConnections() method

	// ===========================================================================
	// Networker API
	// ===========================================================================
	/**
	 * Method to allow accepting of connections.
	 */
	@Override
	public final void run()
	{
		// Any exception ends the selector thread after it is logged.
		try
		{ acceptConnections(); }
		catch (Exception ex)
		{ logger.error("System Manager: Unexpected error: " + ex.getLocalizedMessage()); }
	}

	private void rebind() {
		// If we shut down the server connection, try to rebind to it.
		ServerSocketChannel ssc = null;
		// Built once from the current registerPort and reused on each attempt.
		String registerMsg = "register " + registerPort + '\n';
		// Five attempts with 100 ms before each, about half a second at most on the selector
		// thread.
		for (int i=0; i<5; i++) {
			try {
				// Short delay before each attempt
				Thread.sleep(100L);

				// If it exists, then we will fail here.
				ssc = ServerSocketChannel.open();
				// Succeeds only if no other server holds the primary port.
				ssc.socket().bind(new InetSocketAddress(portNumber));
				
				// Success, install the server socket channel on the main loop
				ssc.configureBlocking(false);

				// Register accepts on the server socket with the selector.
				ssc.register(acceptSelector, SelectionKey.OP_ACCEPT);
				// The new accept channel joins the existing selector; the secondary channel stays
				// registered.
				return;
			} catch (Exception ignore) {
				// We failed, someone else probably already got it--connect to it.
				if (ssc != null)
					try { ssc.close(); ssc = null; } catch (Exception ex) {}
				
				// See if we can connect to it
				try {
					// Connect to the primary, then switch to non-blocking mode
					SocketChannel sc = SocketChannel.open(new InetSocketAddress("localhost", portNumber));
					// Another server holds the primary port, so register with it again as a
					// secondary.
					sc.configureBlocking(false);
					
					// Register the new connection and create a new handler
					SelectionKey key = sc.register(acceptSelector, SelectionKey.OP_READ);					

					// Create an object to encapsulate all the local connection info
					// and attach it to the selection key, we need to send information to the primary
					key.attach(new ManagerConnection(sc, key, registerMsg, true));				
					// One successful connection is enough.
					return;
				} catch (Exception e2) {
					// Try again
				}
			}
		}
		// After five failures, this server keeps only its secondary port.
		logger.error("System Manager: Unable to bind to primary port or connect to it---reporting disabled");
	}

	/**
	 * Send a <code>String</code> to all manager connections that are not
	 * from other servers.
	 */
	@Override
	public final synchronized void broadcast(String data)
	{
		// If we are started, then we have a selector
		if (acceptSelector != null)
		{
			// Delivered by the selector thread; before acceptConnections has created the selector,
			// the data is dropped.
			broadcastList.add(data);
			acceptSelector.wakeup();
		}
	}

	private synchronized void registerPort(int port)
	{
		// If we are started, then we have a selector
		if (acceptSelector != null)
		{
			// The port is dropped if the selector does not exist yet.
			portList.add(Integer.valueOf(port));
			acceptSelector.wakeup();
		}
	}

    // ===========================================================================
    // Implementation of APIs from NetworkerBase.
    // ===========================================================================
	/**
	 * Add the specified data to an internal queue which will be
	 * processed by the selector thread.
	 */
	@Override
	protected final synchronized void updateManagers(String data)
	{
		// If we are started, then we have a selector
		if (acceptSelector != null)
		{
			// Delivered only to auto-mode connections not receiving history; it is dropped before
			// the selector exists.
			updateList.add(data);
			acceptSelector.wakeup();
		}
	}

    // ===========================================================================
    // Define the close function so we can exit gracefully
    // ===========================================================================
    @Override
    public void close()
    {
		// We are shutting down
		shuttingDown = true;
		
		// Break out of the acceptSelector.select() operation
		if (acceptSelector != null)
			acceptSelector.wakeup();
    }
	
	// ===========================================================================
}
