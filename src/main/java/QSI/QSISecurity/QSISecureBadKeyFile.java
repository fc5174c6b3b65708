package QSI.QSISecurity;

import com.brilatia.utility.QsiError;
import com.brilatia.utility.QsiException;

/**
 * Class for a bad key file exception for
 * QSISecure classes
 */
public class QSISecureBadKeyFile extends QsiException {
	
    static final long serialVersionUID = 5908555412934873609L;
    
    public QSISecureBadKeyFile (Object what) {
        super ( QsiError.QSISECUREBADKEYFILE, what );
    }
}
