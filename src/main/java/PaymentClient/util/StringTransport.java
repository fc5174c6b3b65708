package PaymentClient.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * The string transport is a basic implementation of the transportable
 * interface using BufferedReaders and PrintStreams for transport of strings.
 */
public class StringTransport
	implements Transportable
{
	private BufferedReader	m_in;
	private PrintStream		m_out;

	/**
	 * The only constructor, and it requires at least one thing - both I/O
	 * channels for the transport to build on.
	 *
	 * @param	in	An InputStream for message input
	 * @param	out	An OutputStream for message output
	 */
	public StringTransport( InputStream in, OutputStream out )
	{
		// The reader and the PrintStream use the platform default charset, not Channel's encoding.
		// Channel's encoding only affects its own byte/String conversion.
		m_in	= new BufferedReader( new InputStreamReader( in ) );
		m_out	= new PrintStream( out );
	}

	/**
	 * Sends a message over the transport.
	 *
	 * @param	message		A string message.
	 */
	public void send( String message ) throws IOException
	{
		// The line separator delimits messages. A message containing a line break arrives as
		// several messages at a readLine peer.
		m_out.println( message );
		m_out.flush();
	}

	/**
	 * Receives a message from the transport.
	 *
	 * @return	A string message.
	 */
	public String receive() throws IOException
	{
		// Returns null at end of stream.
		return m_in.readLine();
	}

	/**
	 * Closes the transport.
	 */
	public void close()
	{
		try{
			// PrintStream.close does not throw IOException, so only the reader close can reach the
			// catch.
			m_in.close();
			m_out.close();
		}catch(IOException io){}
	}
}
