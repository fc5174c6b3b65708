package QSI.QSISecurity;

import com.brilatia.utility.QsiError;
import com.brilatia.utility.QsiException;

/**
 * This exception is defined as
 * "<code>This is the exception that is sent/returned if there is a communication error with the SimpleSigner class.</code>".
 * Thrown by <code>PackData.unPackData()</code> when the packed data is incomplete.
 */
public class PackDataException extends QsiException {
	static final long serialVersionUID = 2215821461401458793L;
	public PackDataException(Object obj) {
		super(QsiError.QSISIGNERREADFROMSTREAMEXCEPTION, obj);
	}
}
