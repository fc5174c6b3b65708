package QSI.QSISecurity;

import com.brilatia.utility.AppContext;
import com.brilatia.utility.Assert;
import com.brilatia.utility.ParserException;
import com.brilatia.utility.QsiError;
import com.brilatia.utility.QsiException;
import com.brilatia.utility.logging.Logging;
import com.brilatia.utility.logging.LoggingDelegate;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;

/**
 * A SecureDocument represents an entire document looking 
 * from the message level, as opposed to the element level
 * within the document. A SecureDocument is a message sent to 
 * or from a Payment Server; in either case it might be encrypted.
 * <p>
 * This base class is needed to represent request and/or
 * response messages. They may or may not be encrypted, depending 
 * on context. This Class provides the encrypt and decrypt 
 * routines around this use case.
 */
public abstract class SecureDocument
{
    /**
     * The logging delegate (to the logging subsystem).
     */
    private static final LoggingDelegate s_log = 
        Logging.getInstance().getDelegate(SecureDocument.class);
    
    /** flag to indicate whether this is server-side (true) 
     *  or client side (false) usage 
     * */
    public static final boolean IS_SERVERSIDE = true;
    /** flag to indicate whether this is client-side (false) 
     *  or server-side (true) usage 
     * */
    public static final boolean IS_CLIENTSIDE = false;

    /** flag to indicate the encryption state */
    public static final boolean IS_ENCRYPTED = true;
    /** flag to indicate the encryption state */
    public static final boolean IS_UNENCRYPTED = false;
    
    /** flag to indicate encryption type */
    public static final int ENC_FORMAT_PLAIN = 0;
    /** flag to indicate encryption type */
    public static final int ENC_FORMAT_RSA = 1;
    /** flag to indicate encryption type */
    public static final int ENC_FORMAT_ENVELOPED = 2;
    
    // Key file names.
    /** key used for sending to the server */
    public static final String PAYMENT_CLIENT_SITE_KEY = "qsi.3";
    /** key used to receive from the server */
    public static final String PAYMENT_CLIENT_SERVER_KEY = "qsi.4";
    
    private String       m_encData;
    private String       m_decData;   // Decrypted CDATA
    private PackData     m_packData;
    private QSISecureAgent m_secAgent;
    
    private boolean      m_isServerSide;

    private String       m_privateKeyFile;
    private String       m_publicKeyFile;
    
    private String       m_digestData;   // Base64 digest value of the decrypted data
    private int		     m_encFormat;
    
    protected SecureDocument()
    {
        super();
        m_isServerSide = IS_SERVERSIDE;    // default to server-side
        m_encData = null;
        m_decData = null;
        m_secAgent = null;
        m_packData = null;
        m_digestData = null;
        m_encFormat = ENC_FORMAT_RSA;
    }

    /**
     * Dump the contents of the object.
     */
    public void dump()
    {
        s_log.warn("Encrypted Data : " + m_encData);
        s_log.warn("Decrypted Data : " + m_decData);
        s_log.warn("Pack Data      : " + m_packData);
        s_log.warn("Secure Agent   : " + (m_secAgent!=null));
        s_log.warn("Server Side?   : " + m_isServerSide);
        s_log.warn("Priv Key File  : " + m_privateKeyFile);
        s_log.warn("Pub Key File   : " + m_publicKeyFile);
    }

    /**
     * Set the encryption format to use.
     * @param format The format to use when encrypting.
     */
    public void setEncryptionFormat(int format)
    {
    	m_encFormat = format;
    }
    
    /**
     * Get the key id to use.
     * @return The key to use.
     */
    protected abstract String getKeyId();
    
    /**
     * Encrypt this document.
     * @return (String) The String notation of the encrypted document.
     * @exception QsiException
     */
    protected String encrypt()  throws QsiException
    {
        Assert.isNotNull(m_secAgent); // a secure agent is required
        Assert.isNotNull(getDecryptedData());  // assure decrypted data for encryption 
        
        try
        {
	        m_encData = m_secAgent.secureMessageUsingKeyFile(getDecryptedData(), 
	                m_publicKeyFile, m_privateKeyFile, m_encFormat );
	        return m_encData;
        }
        catch(Exception e)
        {
        	s_log.error("Unable to encrypt data", e);
        	throw new QsiException(QsiError.QSIBADRSA_ENCRYPT, e );
        }
        
    }

    /**
     * Decrypt this document.
     * @return (String) The String notation of the decrypted document.
     * @exception QsiException
     */
    protected String decrypt() throws QsiException
    {
        Assert.isNotNull(m_secAgent);
        Assert.isNotNull(getEncryptedData()); // make sure we have data to decrypt!
        
        try
        {
        	m_packData = m_secAgent.decryptMessageUsingKeyFile( getEncryptedData(), 
        				m_privateKeyFile, m_encFormat );
        	m_decData = m_packData.getData();
        }
        catch (Exception e)
        {
            // Log the response that could not be decrypted, then report the failure.
            s_log.error("Could not decrypt the response! It wasn't a valid DR " + 
                    "and it wasn't an error message.", e);
            if (s_log.isWarnEnabled())
            {
                StringBuffer warning = new StringBuffer(512);
                warning.append("The response was from the Payment Server was:");
                warning.append(System.getProperty("line.separator"));
                warning.append(getEncryptedData());
                s_log.warn(warning.toString());
            }

            throw new QsiException(QsiError.QSIBADRSA_DECRYPT, e );
        }
        return m_decData;
    }

    /**
     *
     * Returns the Base64 digest value of the decrypted data, computing it on first use.
     * 
     * @return (String) Base64 digest String
     * 
     **/
    public String toQSIBase64Digest() throws NoSuchAlgorithmException, QSISecureBadKeyFile
    {

        if(m_digestData == null)
            m_digestData = getSecureAgent().digestMessageUsingKeyFile(getDecryptedData(),
                             m_publicKeyFile, m_privateKeyFile );
        return m_digestData;
    }

    /**
     * Retrieve the encrypted document. If there is no encrypted data generate it.
     * @return (String) The encrypted document.
     * @throws QsiException
     */
    public String  getEncryptedData() throws QsiException
    {
        if(m_encData == null)
        {
            // Generate it if we don't have any.
            encrypt();
        }
        return m_encData;
    }

	/**
	 * Return the decrypted data.
	 * @return (String) The decrypted data.
	 */
	public String getDecryptedData()
    {
       if(m_decData == null)
       {
           // Generate it if we don't have any.
           m_decData = toString();
       }
       return m_decData;
    }

    /**
     * Returns the pack data.
     * @return  (PackData) The pack data entity.
     */
    protected PackData getPackData()
    {
        return m_packData;
    }

    /**
     * Get our secure agent.
     * @return The QSISecureAgent in use.
     */
    protected QSISecureAgent getSecureAgent()
    {
        return m_secAgent;
    }

    /**
     * Determine if this document is valid.
     * @return (boolean) Is Valid?
     * @exception DecryptSecureMsgNotFromClient
     * @exception NoSuchAlgorithmException
     * @exception NoSuchProviderException
     * @exception QsiException
     * @exception InvalidKeyException
     * @exception SignatureException
     */
    public boolean isValid() throws DecryptSecureMsgNotFromClient, QsiException, 
            NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException
    {
        Assert.isNotNull(m_secAgent);
        return m_secAgent.validMessageUsingKeyFile(getPackData(), m_publicKeyFile);
    }

    /**
     * This transaction is originating from the server-side midtier, or not?
     * @returns (boolean) Is it from the server side?
     */
    public boolean isServerSide()
    {
        return m_isServerSide;
    }
    
    /** 
     * Set the encrypted data value.
     * @param encData The encrypted data.
     */
    protected void setEncryptedData(String encData) 
    {
        m_encData = encData;
    }
    
    /** 
     * Set the decrypted data value.
     * @param decData The decrypted data.
     */
    protected void setDecryptedData(String decData) 
    {
        m_decData = decData;
    }

    /**
     * Sets this object to server-side.  This initializes the security, signing, & encryption
     * layers of parsing & broadcasting.
     **/
    protected void setServerSide() 
    {
        m_isServerSide = IS_SERVERSIDE;
        setServerSecureAgent();
    }

    /**
     * Sets this object to client-side, using key file.  This initializes the security, signing, & encryption
     * layers of parsing & broadcasting.
     **/
    protected void setClientSide()
    {
        m_isServerSide = IS_CLIENTSIDE;
        setClientSecureAgent();
    }

    /**
     * Set our state up to represent a Server-side object.
     */
    private void setServerSecureAgent()
    {
        try
        {
            m_secAgent = new QSISecureAgent(QSIBaseKey.PROVIDER_TAG);
        }
        catch ( QSISecureBadKeyFile e )
        {
            s_log.error("Statment.Constructor(), ERROR! Secure Agent creation failed", e);
            m_secAgent = null;
            throw new QSISecurityRuntimeException("Secure Agent creation failed", e);
        }
    }
    
    /**
     * Set our state up to represent a Payment Client object.
     */
    private void setClientSecureAgent()
    {
        AppContext.setContext(AppContext.CONTEXT_DIR_TAG,  "PaymentClient"); // KeyFiles in appContext dir.
        
        try
        {
            m_secAgent = new QSISecureAgent();
            m_privateKeyFile = getMerchantPrivateKey();
            m_publicKeyFile = getServerPublicKey();
        }
        catch ( QSISecureBadKeyFile e )
        {
            s_log.error("Statment.Constructor(), ERROR! Secure Agent creation failed", e);
            m_secAgent = null;
            throw new QSISecurityRuntimeException("Secure Agent creation failed", e);
        }
    }
    
    /**
     * Get the fully qualified file name of the private key.
     * @return (String) The private key filename.
     */
    protected String getMerchantPrivateKey()
    {
        File file = AppContext.getConfigDir();
        return file.toString() + File.separator + PAYMENT_CLIENT_SITE_KEY;
    }
    
    /**
     * Get the fully qualified file name of the server's public key.
     * @return String The server's public key filename.
	 */
	protected String getServerPublicKey()
	{
        File file = AppContext.getConfigDir();
        return file.toString() + File.separator + PAYMENT_CLIENT_SERVER_KEY;
	}
    
    /**
     * Establish a connection to the particular resource and log the response.
     * @param destURL The URL to connect to.
     */
    protected void connect(String destURL) throws IOException, ParserException
    {
        byte[] buffer = new byte[1024];
        
        // Use URLConnection class to submit the request & read the returning response
        URL url = new URL(destURL);
        
        URLConnection   con;
        con = url.openConnection();
        con.setDoInput(true);
        con.setDoOutput(true);
        
        try (BufferedInputStream inStream = new BufferedInputStream(con.getInputStream()))
        {
            // Read the incoming DR from the Connection
            int read;
            while (((read = inStream.read(buffer, 0, buffer.length)) != -1))
            {
                s_log.debug("Response=" + new String(buffer, 0, read));
            }
        }
    }

}
