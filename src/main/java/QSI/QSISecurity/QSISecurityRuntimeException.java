package QSI.QSISecurity;

import com.brilatia.utility.ChainedRuntimeException;

/**
 * When there is an error in the QSI Security functionality.
 * Similar to the {@link java.lang.RuntimeException}.
 */
public class QSISecurityRuntimeException extends ChainedRuntimeException
{
    /**
     * Default constructor.
     */
    public QSISecurityRuntimeException()
    {
    	super();
    }

    /**
     * Create a new <code>QSISecurityRuntimeException</code> with the specified detail Message.
     * @param detailMessage the detail Message.
     */
    public QSISecurityRuntimeException(String detailMessage)
    {
        super(detailMessage);
    }

   
    /**
     * Create a new <code>QSISecurityRuntimeException</code> with the specified detail Message 
     * and nested <code>Throwable</code>.
     * @param detailMessage the detail Message.
     * @param throwable The nested <code>Throwable</code>.
     */
    public QSISecurityRuntimeException(String detailMessage,Throwable throwable)
    {
        super(detailMessage, throwable);
    }

}
