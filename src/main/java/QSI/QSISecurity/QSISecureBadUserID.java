package QSI.QSISecurity;

import com.brilatia.utility.QsiError;
import com.brilatia.utility.QsiException;

/**
 * Class for a bad user ID exception for
 * QSISecure classes
 */
public class QSISecureBadUserID extends QsiException {
	
    static final long serialVersionUID = -1182905442949593570L;
    
    public QSISecureBadUserID (Object what) {
        super ( QsiError.QSISECUREBADUSERID, what );
    }
}
