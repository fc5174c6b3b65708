package QSI.QSISecurity;

import com.brilatia.utility.PropertyFile;
import com.brilatia.utility.QsiUrlEncoder;
import com.brilatia.utility.logging.Logging;
import com.brilatia.utility.logging.LoggingDelegate;
import com.brilatia.utility.logging.NullMessageType;

import java.io.File;
import java.io.FileNotFoundException;
import java.math.BigInteger;
import java.security.NoSuchProviderException;

/**
* QSISecure implementation that builds the RSA private key from a key file
* or from an RSAKey instance.
*/
public class QSISecure14  extends QSISecureBase
{	
    /** This class' logging delegate. */
    private static final LoggingDelegate m_log = Logging.getInstance().getDelegate(QSISecure14.class);

    public QSISecure14() throws NoSuchProviderException, ClassNotFoundException, IllegalAccessException, InstantiationException
    {
       super();
    }

    /**
     * Set the private key. This requires the public/private key file to be
     * supplied. Keys will be set upon reading in from the supplied file.
     * 
     * @param privateKeyFilename Name of the file containing the public/private key
     * @exception FileNotFoundException thrown if properties file cannot be found
     */
    public void setPrivKey( String privateKeyFilename ) throws FileNotFoundException
    {
        PropertyFile keyPropf = new PropertyFile( new File( privateKeyFilename ) );
        keyPropf.load();

        BigInteger sm = new BigInteger (QsiUrlEncoder.decode (keyPropf.getString ("sm")));
        BigInteger se = new BigInteger (QsiUrlEncoder.decode (keyPropf.getString ("se")));
        m_ourPrivateKey = super.generatePrivateKey( sm, se );
    }

    /**
     * Set the private key. This requires the appropriate RSAKey object to be
     * supplied.
     *
     * @param key Instance of the RSAKey object containing the private key data
     */
    public void setPrivKey( RSAKey key ) 
    {
        try {
            BigInteger sm = new BigInteger (QsiUrlEncoder.decode (key.getModulus()));
            BigInteger se = new BigInteger (QsiUrlEncoder.decode (key.getExponent()));
            m_ourPrivateKey = super.generatePrivateKey( sm, se );
        } catch (Exception e) {
            m_log.warn ("Exception has been caught :", e, NullMessageType.UNSPECIFIED_TYPE );
            throw new QSISecurityRuntimeException("Unable to recreate our private key.", e);
        }
    }
}
