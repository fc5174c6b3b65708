package QSI.PaymentServer.SSL;

import com.brilatia.utility.QsiError;
import com.brilatia.utility.QsiException;

/** 
 * The DOParameterException exception is used to indicate a problem with an SSL Digital Order
 * parameter set up by the client.
 */
public class DOParameterException extends QsiException {
	
	public DOParameterException() { super(); }
	public DOParameterException(QsiError error) { super(error); }
	public DOParameterException(QsiError error, Object arg) { super(error, arg); }
    /**
     * Fixed value; changing it stops previously serialized instances from deserializing.
     */
    static final long serialVersionUID = -5109345228319807868L;
}
