package PaymentClient.util;

import java.io.IOException;

/**
 * A message based transport used by a Channel.
 */
public interface Transportable {
	/**
	 * Sends a message over the transport.
	 *
	 * @param	message		A string message.
	 */
	public void send(String message) throws IOException;

	/**
	 * Receives a message from the transport.
	 *
	 * @return	A string message.
	 */
	public String receive() throws IOException;

	/**
	 * Closes the transport.
	 */
	public void close();
}
