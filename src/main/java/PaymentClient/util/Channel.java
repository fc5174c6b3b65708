package PaymentClient.util;

import java.io.IOException;

/**
 * Channel class converts normal in/out streams to message based send/receive
 * operations.  It uses a Transport as the concrete object for the actual
 * implementation.
 */
public class Channel
{
	/**
	 * Each ISO8859_1 byte maps to exactly one char, so send(byte[]) and receiveBytes() carry
	 * arbitrary bytes unchanged while this encoding is kept.
	 */
	private static final String ENCODING = "ISO8859_1";

	/**
	 * This is null until setTransport is called. Calling send, receive or close on a Channel built
	 * with the default constructor throws NullPointerException.
	 */
	private Transportable m_transport = null;

	private String m_data = "";
	private String m_encoding = ENCODING;

	/**
	 * The default constructor.
	 */
	public Channel() {}

	/**
	 * The complete constructor.
	 *
	 * @param	transport	A Transport object.
	 */
	public Channel( Transportable transport )
	{
		this();
		setTransport( transport );
	}

	/**
	 * Set the encoding for this pipe
	 * @param	encoding	The name of the converter type
	 */
	public void setEncoding( String encoding )
	{
		// The name must be supported by the platform. Otherwise send(byte[]) and receiveBytes()
		// throw UnsupportedEncodingException, which is an IOException.
		m_encoding = encoding;
	}

	/**
	 * Set the transport for the Channel object.
	 *
	 * @param	transport	A Transportable object.
	 */
	public void setTransport( Transportable transport )
	{
		m_transport = transport;
	}

	/**
	 * Send a message over the channel using its transport object.
	 *
	 * @param	message	The message to be sent over the channel.
	 */
	public void send( String message ) throws IOException
	{
		m_transport.send( message );
	}

	/**
	 * Send a message over the channel using its transport object.
	 *
	 * @param	message	The message to be sent over the channel.
	 */
	public void send( byte[] message ) throws IOException
	{
		// Convert it to a string and send it
		send( new String( message, m_encoding ) );
	}

	/**
	 * Get a message from the channel using its transport object.
	 *
	 * @return	The message received over the channel.
	 */
	public String receive() throws IOException
	{
		m_data = m_transport.receive();
		return m_data;
	}

	/**
	 * Get a message from the channel using its transport object.
	 *
	 * @return	The message received over the channel as a byte array.
	 */
	public byte[] receiveBytes() throws IOException
	{
		// If the transport returns null (StringTransport does at end of stream), getBytes throws
		// NullPointerException instead of returning null.
		m_data = m_transport.receive();
		return m_data.getBytes( m_encoding );
	}

	/**
	 * Closes the channel.
	 */
	public void close()
	{
		m_transport.close();
	}
}
