package QSI.QSISecurity;

import com.brilatia.utility.QsiError;
import com.brilatia.utility.QsiException;

/**
 * Class for a new key exception for
 * QSISecure classes
 */
public class QSISecureNewKeyException extends QsiException{
	
    static final long serialVersionUID = 36448579161009409L;
    
    public QSISecureNewKeyException (Object what) {
        super ( QsiError.QSISECURENEWKEYEXCEPTION, what );
    }

}
