package com.brilatia.utility.logging;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.ErrorCode;
import org.apache.log4j.spi.LoggingEvent;

/**
A logging appender which sends each log statement to a UDP socket as a single frame.
<p>
Usage notes:<br>
If the systemTitle property is set, it is prepended to each log message followed by a
 separator, so a client handling several log streams can route messages accordingly.
<p>
The default port is 30444
<p>
*/
public class UDPAppender extends AppenderSkeleton
{
	
	/** Default port value		*/
	private static final int DEFAULT_PORT = 30444;

	/** Separator between title/message data		*/
	private static final String TITLE_SEPARATOR = "~#~";
	
	/** The IP address of the target log server		*/
	private String m_ipAddress;
	
	/** The port on this IP to send messages to		*/
	private int m_port = DEFAULT_PORT;
	
	/** Optional system id/title to be passed		*/
	private String m_systemTitle = null;
	
	/** Configuration validated, and log can be appended to		*/
	private boolean m_configOK = false;
	
	/** The UDP socket reference		*/
	private DatagramSocket m_socket;

    /**
	 	Property getter
    */
	public String getIpAddress()
	{
		return m_ipAddress;
	}

    /**
	 	Property setter
    */
	public void setIpAddress(String ipAddress)
	{
		m_ipAddress = ipAddress;
	}

    /**
	 	Property getter
    */
	public int getPort()
	{
		return m_port;
	}

    /**
	 	Property setter
    */
	public void setPort(int port)
	{
		m_port = port;
	}

    /**
	 	Property getter
    */
	public String getSystemTitle()
	{
		return m_systemTitle;
	}

    /**
	 	Property setter
    */
	public void setSystemTitle(String systemTitle)
	{
		m_systemTitle = systemTitle;
	}

    /**
		Called after all of the configuration information has been provided.
		Sanity check that the Ip address has been set.
    */
	public void activateOptions()
	{
		super.activateOptions();

		// Only the address is checked here; an unknown host or unusable port shows up when
		// openSocket first runs.
		if ( (m_ipAddress != null) && (m_ipAddress.trim().length() != 0) )
		{
			m_configOK = true;
		}
		else
		{
			// With m_configOK left false, every later append drops its event with no further
			// report.
			errorHandler.error("Unable to open UDP socket: no IP address specified");
		}

	}

    /**
		Returns true as a layout is needed to get text messages formatted.
    */
	public boolean requiresLayout()
	{
		return true;
	}

    /**
		Close this appender instance, close and release the UDP socket
    */
	public void close()
	{
		// openSocket checks only m_socket and m_configOK, so an append after close opens a new
		// socket.
		if (m_socket != null)
		{
			m_socket.close();
			m_socket = null;
		}
	}

    /**
		The parent appender class handles most of the logging mechanics.  We only need to use the
		configured layout to format the message and write it down the UDP socket.
    */
	protected synchronized void append(LoggingEvent event)
	{
		// Synchronized so that opening, sending and dropping the socket never overlap between
		// threads.
		if (openSocket() == true)
		{
			try
			{
				String logMessage = formatLogMessage(event);
				// getBytes uses the platform default charset, so non-ASCII text depends on the
				// JVM's encoding.
				byte[] data = logMessage.getBytes();
				// No address is needed on the packet because connect in openSocket fixed the
				// destination. A message too large for one datagram fails here.
				DatagramPacket packet = new DatagramPacket(data, data.length);
				m_socket.send(packet);
			}
			catch (IOException ioe)
			{
				errorHandler.error("Unable to write to UDP socket", ioe, ErrorCode.GENERIC_FAILURE);
				// The next append opens a new socket, so one failed send does not stop later ones.
				m_socket.close();
				m_socket = null;
			}
		}
	}

    /**
		Opens the socket if it is not already open and the configuration is valid.
		Returns whether a socket is available for sending.
    */
	private boolean openSocket()
	{
		// While no socket is open, every append tries again, and each failure is reported.
		boolean socketOK = false;
		if (m_socket != null)
		{
			socketOK = true;
		}
		else
		{
			try
			{
				if (m_configOK == true)
				{
					m_socket = new DatagramSocket();
					// The host name is resolved on every open. Connecting a UDP socket sends
					// nothing; it only fixes the destination.
					m_socket.connect(InetAddress.getByName(m_ipAddress), m_port);
					socketOK = true;
				}
			}
			catch (Exception e)
			{
				errorHandler.error("Unable to open UDP socket to IP address: " + m_ipAddress + ", port: " + m_port, e, ErrorCode.GENERIC_FAILURE);
				if (m_socket != null)
				{
					m_socket.close();
				}
				m_socket = null;
			}
		}
		return socketOK;
	}

    /**
		Format the message for UDP send.
		If a system title has been configured, this is prepended to the message with the defined separator string.
    */
	private String formatLogMessage(LoggingEvent event)
	{
		StringBuffer buf = new StringBuffer(100);
		if (m_systemTitle != null)
		{
			buf.append(m_systemTitle);
			// For example, title "app1" gives "app1~#~" followed by the layout output.
			buf.append(TITLE_SEPARATOR);
		}
		buf.append(getLayout().format(event));
		
		return buf.toString();
	}

}
