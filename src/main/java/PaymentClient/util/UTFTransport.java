package PaymentClient.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The UTF transport is a basic implementation of the transportable
 * interface using DataInputStreams and DataOutputStreams for transport of
 * <strong>UTF</strong> strings.
 */
public class UTFTransport implements Transportable {
private DataInputStream  m_in;
private DataOutputStream m_out;

	/**
	 * The only constructor, and it requires at least one thing - both I/O
	 * channels for the transport to build on.
	 *
	 * @param	in	An InputStream for message input
	 * @param	out	An OutputStream for message output
	 */
	public UTFTransport(InputStream in, OutputStream out) {
		m_in	= new DataInputStream(in);
		m_out	= new DataOutputStream(out);

	}

	/**
	 * Sends a message over the transport.
	 *
	 * @param	message		A string message.
	 */
	public void send(String message) throws IOException {
		// Writes a two-byte length, then modified UTF-8. A string needing more than 65535 bytes
		// throws UTFDataFormatException. DataOutputStream adds no buffer of its own, so nothing is
		// held back here.
		m_out.writeUTF(message);
	}

	/**
	 * Receives a message from the transport.
	 *
	 * @return	A string message.
	 */
	public String receive() throws IOException {
		// Throws EOFException at end of stream, where StringTransport returns null. The peer must
		// use the writeUTF format.
		return m_in.readUTF();
	}

	/**
	 * Closes the transport.
	 */
	public void close() {
		try {
			m_in.close();
			m_out.close();
		} catch (IOException io) {}
	}
}
