/*
 * Creates a MessageProcessor by reflection from a fully qualified class name, so the processor in
 * use is chosen at run time.
 */
package PaymentClient.processor;

import com.brilatia.utility.logging.Logging;
import com.brilatia.utility.logging.LoggingDelegate;

public class MessageProcessorFactory
{

    private static final LoggingDelegate s_log =
        Logging.getInstance().getDelegate(MessageProcessorFactory.class);

	public static MessageProcessor getMessageProcessor(String msgProcessorName) throws Exception
		{
		if(msgProcessorName == null)
			{
			throw new Exception("The Message Processor to be used was not specified in the properties file");
			}
		// load the named class and instantiate it
		MessageProcessor m = (MessageProcessor)Class.forName(msgProcessorName).newInstance();
		s_log.debug("Returning " + m);
		return m;
		
		}
	
	
}
