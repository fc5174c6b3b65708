/*
 * Exception for Payment Client failures, built from a message, a cause, or a QsiError's log string
 * optionally followed by an object or a cause.
 */
package PaymentClient;

import com.brilatia.utility.ChainedException;
import com.brilatia.utility.QsiError;

/**
 * This exception is specifically thrown by the Payment Client.
 */
public class PaymentClientException extends ChainedException {
    
    /**
     * Constructor
     */
    public PaymentClientException(String message) {
        super(message);
    }

    /**
     * Constructor
     */
    public PaymentClientException(Throwable cause) {
        // The message holds the cause's toString after "Caused by: ".
        super("Caused by: " + cause, cause);
    }

    /**
     * Constructor
     */
    public PaymentClientException(QsiError error) {
        super(error.getLogString());
    }

    /**
     * Constructor
     */
    public PaymentClientException(QsiError error, Object obj) {
        // The object is concatenated, so null appears as "null".
        super(error.getLogString() + ": " + obj);
    }

    /**
     * Constructor
     */
    public PaymentClientException(QsiError error, Throwable ex) {
        super(error.getLogString(), ex);
    }

}
