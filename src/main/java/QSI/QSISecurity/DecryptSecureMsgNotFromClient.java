package QSI.QSISecurity;

import com.brilatia.utility.QsiError;
import com.brilatia.utility.QsiException;

/**
 * This exception is defined as
 * "<code>This is the exception that is sent/returned if the expected value between the encrypted values do not match. (QatBody vs. EncBodyData)</code>".
 *
 * Contains information about EcrBodyData and QatBody mismatch.
 */
public class DecryptSecureMsgNotFromClient extends QsiException {
	static final long serialVersionUID = 8239575416319303730L;
public DecryptSecureMsgNotFromClient(Object obj) {
		super(QsiError.DECRYPTSECUREMSGNOTFROMCLIENT, obj);
	}
}
