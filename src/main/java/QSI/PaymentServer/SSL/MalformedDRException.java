/*
 * Exception for a malformed DR, optionally carrying a QsiError and an attached object, each
 * constructor forwarding its arguments unchanged to QsiException.
 */
package QSI.PaymentServer.SSL;

import com.brilatia.utility.QsiError;
import com.brilatia.utility.QsiException;

public class MalformedDRException
    extends QsiException
{
    /**
     * Fixed serialization identifier; changing it breaks deserializing earlier instances.
     */
    static final long serialVersionUID = -2457053435707547732L;

    /** Default Constructor */
    public MalformedDRException()
    {
        super();
    }

    /** Constructor */
    public MalformedDRException(QsiError error)
    {
        super(error);
    }

    /** Constructor */
    public MalformedDRException(QsiError error, Object obj)
    {
        super(error, obj);
    }
}
