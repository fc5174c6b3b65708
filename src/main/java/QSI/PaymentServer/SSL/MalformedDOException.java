/*
 * Exception carrying an optional QsiError and attached object, each constructor passing its
 * arguments unchanged to QsiException.
 */
package QSI.PaymentServer.SSL;

import com.brilatia.utility.QsiError;
import com.brilatia.utility.QsiException;

public class MalformedDOException
    extends QsiException
{
    /**
     * Fixed serialization identifier; changing it breaks deserializing earlier instances.
     */
    static final long serialVersionUID = 2734245996426096565L;


    public MalformedDOException()
    {
        super();
    }
    public MalformedDOException(QsiError error)
    {
        super(error);
    }
    public MalformedDOException(QsiError error, Object obj)
    {
        super(error, obj);
    }
   
}
