package PaymentClient.util;

import java.io.IOException;
import java.net.Socket;

/**
 * A specialized implementation of the Channel using Socket class I/O objects.
 * This class will construct a transport object from the socket I/O objects
 * and construct a normal channel class for use.
 */
public class SocketChannel extends Channel {
	private Socket m_socket;

	/**
	 * The default constructor constructs the normal channel object and a
	 * transport object from the instance I/O objects.
	 *
	 * @param	sock	A socket object for the connection
	 */
	public SocketChannel( Socket sock ) throws IOException {
		// super() leaves the transport null. It is set below before the constructor returns.
		super();

		m_socket = sock;
		// Throws IOException if the socket is closed or not connected, so the object is never
		// built.
		setTransport(new StringTransport(m_socket.getInputStream(),
		                                 m_socket.getOutputStream()));

	}

	/**
	 * Closes the internal I/O streams and the channel
	 */
	public void close() {
		// Transport streams close first, then the socket. A socket close failure goes to stderr
		// and is not thrown.
		super.close();

		try {
			if (m_socket != null)
				m_socket.close();
		} catch (IOException e) {
			System.err.println( e );
		}
	}

	/**
	 * Returns a string describing the object.
	 *
	 * @return	A description of the transport object.
	 */
	public String toString() {
		return m_socket.toString();
	}
}
