package QSI.QSISecurity;

import com.brilatia.utility.Cachetable;
import com.brilatia.utility.logging.Logging;
import com.brilatia.utility.logging.LoggingDelegate;

import java.util.Properties;

/**
 * This is the base class for specific key implementations.
 * It holds the user id and the private and public modulus and exponent
 * of a key as strings.
 *
 * The create and store methods are encapsulated within the derived classes.
 *
 * This class provides a common interface for the classes dealing with the following key types:
 *	- Public Key
 *	- Private Key
 */
public abstract class QSIBaseKey{

 	private static final LoggingDelegate m_log =
			Logging.getInstance().getDelegate(QSIBaseKey.class);

	/**
	 * Indicates the private key component type.
	 */
	public static final int PRIVATE_KEY = 0;
	
	/**
	 * Indicates the public key component type.
	 */
	public static final int PUBLIC_KEY = 1;

	/**
	 * Common provider tag for all derivative QSIKey classes.
	 */
	public static final String PROVIDER_TAG = "QSI_PS";

	/**
	 * Result attribute mapping to <code>READY_KEY</code> state of the key in
	 * the Key Table.
	 */
	public static final int READY_KEY = 0;

	/**
	 * Result attribute mapping to <code>NORMAL_KEY</code> state of the key in
	 * the Key Table.
	 */
	public static final int NORMAL_KEY = 1;

	/**
	 * Result attribute mapping to <code>BACKUP_KEY</code> state of the key in
	 * the Key Table.
	 */
	public static final int BACKUP_KEY = 2;


	/**
	 * Table name QSISecurity will use internally to access keys.
	 */
	protected static final String m_tableName = "KeyTable";

	/**
	 * The cache of Private Keys.
	 */
	private static Cachetable m_privateCache = new Cachetable(10000L);

	/**
	 * The cache of Public Keys.
	 */
	private static Cachetable m_publicCache = new Cachetable(10000L);


	protected int    m_keyType = -1;
	protected String  m_userID = null;
	protected String  m_privModulus = null;
	protected String  m_privExponent = null;
	protected String  m_pubModulus = null;
	protected String  m_pubExponent = null;

	class KeyCacheIndex{
		String m_userID = null;
		int m_keyType = -1;

		KeyCacheIndex(String userID, int keyType){
			m_userID = userID;
			m_keyType = keyType;
		}
		public boolean equals(Object o){
			if (o instanceof KeyCacheIndex){
				KeyCacheIndex keyCache = (KeyCacheIndex)o ;
				return m_userID.equals(keyCache.m_userID) &&
						m_keyType == keyCache.m_keyType;
			} else {
				return false;
			}
		}
		public int hashCode(){
			return m_userID.hashCode();
		}
	}


	/**
	 * Creates an instance of this class for the given user id.
	 *
	 * @param userID is the user id of the key.
	 */
	public QSIBaseKey(String userID){
		m_userID = userID;
	}
	
	/**
	 * Creates an instance of this class holding the given key components.
	 */
	public QSIBaseKey(String userID, String privModulus, String privExponent,
	                  String pubModulus, String pubExponent){
		m_userID = userID;
		m_privModulus = privModulus;
		m_privExponent = privExponent;
		m_pubModulus = pubModulus;
		m_pubExponent = pubExponent;
	}

	/**
	 * Mutator for the user id
	 * @param userID is the string with the user id
	 */
	public void setUserID(String userID){
		m_userID = userID;
	}


	/**
	 * Sets the private exponent.
	 *
	 * @param exponent is the string with the private exponent
	 */
	public void setPrivExponent(String exponent){
		m_privExponent = exponent;
	}

	/**
	 * Sets the private modulus.
	 *
	 * @param modulus string with the private modulus
	 */
	public void setPrivModulus(String modulus){
		m_privModulus = modulus;
	}

	/**
	 * Sets the public modulus.
	 *
	 * @param modulus string with the public modulus
	 */
	public void setPubModulus(String modulus){
		m_pubModulus = modulus;
	}

	/**
	 * Sets the public exponent.
	 *
	 * @param exponent String with the public exponent
	 */
	public void setPubExponent(String exponent){
		m_pubExponent = exponent;
	}


	/**
	 * Flushes all QSIBaseKey created caches.
	 */
	public static void flushCaches(){
		m_log.debug("Flushing caches from QSIBaseKey class");
		m_privateCache.clean();
		m_publicCache.clean();
	}

	/**
	 * Internal method that populates the properties object that
	 * is going to be written off to a file.
	 *
	 * @param aPrivKey is the private key information to be stuffed into
	 *						a properties object
	 * @param keyFileName is the name of the file to be stored w/ the private key
	 */
	protected void saveToPrivFile(RSAKey aPrivKey, String keyFileName) throws QSISecureBadKeyFile{
			Properties propf = new Properties();

			// store the modulus and exponent under short property names
			propf.clear();
			propf.put("sm", aPrivKey.getModulus());
			propf.put("se", aPrivKey.getExponent());

			QSISecureBase.saveKeyToFile(keyFileName,propf);
	}

	/**
	 * Does nothing.
	 */
	protected void finalize() throws Exception{
	}

	/**
	 * Returns the user id for this object.
	 *
	 *@return user ID.
	 */
	public String getUserID(){
		return m_userID;
	}

	/**
	 * Returns this objects public exponent.
	 *
	 *@return public exponent.
	 */
	public String getPubExponent(){
		return m_pubExponent;
	}


	/**
	 * Returns this objects public modulus.
	 *
	 *@return public modulus.
	 */
	public String getPubModulus(){
		return m_pubModulus;
	}

	/**
	 * Returns the Private modulus for this key.
	 *
	 * @return private modulus.
	 */
	public String getPrivModulus(){
		return m_privModulus;
	}
	
	/**
	 * Returns the Private exponent for this key.
	 *
	 * @return private exponent.
	 */
	public String getPrivExponent(){
		return m_privExponent;
	}
}
