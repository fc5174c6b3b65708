package PaymentClient.processor;

import PaymentClient.PaymentClientImpl;

import java.net.Socket;

/**
 * MessageProcessorFactory creates implementations by class name through reflection, so each needs
 * an accessible no-argument constructor.
 */
public interface MessageProcessor
{

	/**
	 * Sets the payment client to the member variable.
	 *  
	 * @param pc the PaymentClientImpl object.
	 */
	public void setPaymentClient(PaymentClientImpl pc); 
	
	/**
	 * Process the message on the socket.
	 * 
	 * @param socket the socket to process.
	 * @throws Exception if any errors occur processing the socket.
	 */
	public void process(Socket socket) throws Exception;

	/**
	 * Have we reached the end of the message on the socket.
	 * 
	 * @return true if we have reached the end of the message, false if another
	 *         read from the socket is needed.
	 */
	public boolean isEndOfMessageReached();

}
