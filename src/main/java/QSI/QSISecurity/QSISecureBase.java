package QSI.QSISecurity;

import com.brilatia.utility.Hex;
import com.brilatia.utility.PropertyFile;
import com.brilatia.utility.QsiError;
import com.brilatia.utility.QsiException;
import com.brilatia.utility.QsiUrlEncoder;
import com.brilatia.utility.logging.Logging;
import com.brilatia.utility.logging.LoggingDelegate;
import com.brilatia.utility.logging.NullMessageType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The QSISecure class provides for
 * <ul>
 *    <li> creating a digital signature of a msg which to be sent to PS
 *    <li> creating a symmetric key used to encrypt the client's input
 *    <li> encrypting a msg
 * </ul>
 *                                   
 */
public abstract class QSISecureBase {
    /** logging utility */
    private static final LoggingDelegate m_log =  Logging.getInstance().getDelegate(QSISecureBase.class);
    
    /** default security provider that we use */
    protected static final String DEFAULT_SEC_PROVIDER = "au.net.aba.crypto.provider.ABAProvider";

	/** default asymmetric key provider that we use */
	protected static final String DEFAULT_ASYMM_PROVIDER = "ABA";

    /** default symmetric key provider that we use */
    protected static final String DEFAULT_SYMM_PROVIDER = "ABA";

    /** default security context provider that we use */
    protected static final String DEFAULT_SC_PROVIDER = "SUN";

	/** default asymmetric algorithm that we use */
	protected static final String DEFAULT_ALGORITHM = "RSA";
	
    /** default symmetric algorithm that we use */
    protected static final String DEFAULT_SYMMALGORITHM = "DESede";

	/** default asymmetric secure random algorithm that we use */
	protected static final String DEFAULT_PR_ALGORITHM = "SHA1PRNG";

	/** default asymmetric signature algorithm that we use */
	protected static final String DEFAULT_SG_ALGORITHM = "MD5withRSA";

	/** default asymmetric key digest method that we use */
	protected static final String DEFAULT_DIGEST = "SHA-1";

	/** default asymmetric strength of the key that we use */
	protected static final int DEFAULT_STRENGTH = 280;
	
	/** default asymmetric key algorithm/mode/padding that we use */
	protected static final String DEFAULT_TRANSFRM = "RSA/ECB/PKCS1Padding";

    /** default symmetric key algorithm/mode/padding that we use */
    protected static final String DEFAULT_SYMMTRANSFRM = "DESede/CBC/PKCS5Padding";

    /** default password based encryption algorithm that we use */
    protected static final String DEFAULT_PBE_ALGORITHM = "PBEWithMD5AndDES";

    /** default initial vector that we use */
    protected static final String DEFAULT_INITIAL_VECTOR = "";
	
	/** one way fixed length */
	protected static final int ONEWAY_FIXLENGTH = 16;

    /** The security provider that we use */
    protected static String m_secProvider;

	/** The asymmetric key provider that we use */
	protected static String m_asymmProvider;

    /** The symmetric key provider that we use */
    protected static String m_symmProvider;

    /** The symmetric algorithm that we use */
    protected static String m_symmAlgorithm;
	
    /** The symmetric algorithm/mode/padding that we use */
    protected static String m_symmTransfrm;

    /** The password based encryption algorithm that we use */
    protected static String m_pbeAlgorithm;

    /** The initial vector that we use */
    protected static String m_initialVector;

	/** The security Context provider that we use */
	protected static String m_ourScProvider;

	/** The asymmetric algorithm that we use */
	protected static String m_ourAlgorithm;

	/** The asymmetric secure random algorithm that we use */
	protected static String m_ourPrAlgorithm;

	/** The asymmetric signature algorithm that we use */
	protected static String m_ourSgAlgorithm;

	/** The asymmetric key digest method that we use */
	protected static String m_ourDigest;

	/** The asymmetric strength of the key that we use */
	protected static int m_ourStrength;
	
	/** The asymmetric key algorithm/mode/padding that we use */
	protected static String m_ourTransfrm;
	
	/** The security Context provider that we use */
	protected static String m_theirScProvider;

	/** The asymmetric algorithm that we use */
	protected static String m_theirAlgorithm;

	/** The asymmetric secure random algorithm that we use */
	protected static String m_theirPrAlgorithm;

	/** The asymmetric signature algorithm that we use */
	protected static String m_theirSgAlgorithm;

	/** The asymmetric key digest method that we use */
	protected static String m_theirDigest;

	/** The asymmetric strength of the key that we use */
	protected static int m_theirStrength;
	
	/** The asymmetric key algorithm/mode/padding that we use */
	protected static String m_theirTransfrm;
	
	/** Flag used to check if parameters are inited */
	protected static boolean m_initialized = false;
	
	private static CryptoService m_staticallyConfiguredCryptoService;
    
	/** random source used to generate the envelope keys */
	private static SecureRandom m_sr = new SecureRandom();

    /** our private key, used to decrypt messages and to sign messages */
    protected PrivateKey m_ourPrivateKey;

    /**
     * <P> Payment Server's public key used to encrypt the message to be sent to
     * the payment server & to verify digital signature sent by the server.
     */
    protected PublicKey m_theirPublicKey;

	private CryptoService m_cryptoService;

	/**
	 * constructor. registers the configured security provider and uses the
	 * statically configured crypto service
	 */
	public QSISecureBase() throws NoSuchProviderException, ClassNotFoundException, IllegalAccessException, InstantiationException {
		// load the configured provider class and register it
		Class providerClass = Class.forName(m_secProvider);
		Security.addProvider((Provider)providerClass.newInstance());
		
		m_cryptoService = m_staticallyConfiguredCryptoService;
		
		m_log.debug("QSISecureBase() constructor .. done...", NullMessageType.UNSPECIFIED_TYPE);
	}

	/**
	 * @return the QSISecure interface that client can send a msg to the
	 *      PaymentServer
	 */
	public static QSISecureBase getInstance() throws QsiException {
		try {
			m_log.debug("QSISecureBase() initializeSecureParam", NullMessageType.UNSPECIFIED_TYPE);
			initializeSecureParam(); // does nothing if already initialized
			return new QSISecure14();
		} catch (Exception e) {
			throw new QsiException(QsiError.SECUREBASECONSTRUCT, e.toString());
		}
	}
	
	public static QSISecureBase getInstance(CryptoService cryptoService) throws QsiException {
		QSISecureBase instance = QSISecureBase.getInstance();
		instance.m_cryptoService = cryptoService; 
		return instance;
	}
	
	/**
	 * reads the security parameters from the property file and sets up the
	 * statically configured crypto service, once
	 */
	public static synchronized void initializeSecureParam() throws Exception {
		if (!m_initialized) {
			PropertyFile propf = new PropertyFile(QSISecureBase.class);
			
			m_secProvider = propf.getString("SecProvider", DEFAULT_SEC_PROVIDER);
			m_asymmProvider = propf.getString("AsymmProvider", DEFAULT_ASYMM_PROVIDER);
			
            m_symmProvider = propf.getString("SymmProvider", DEFAULT_SYMM_PROVIDER);
			m_symmAlgorithm = propf.getString("SymmAlgorithm", DEFAULT_SYMMALGORITHM);
			m_symmTransfrm = propf.getString("SymmTransfrm", DEFAULT_SYMMTRANSFRM);
            m_pbeAlgorithm = propf.getString("PBEAlgorithm", DEFAULT_PBE_ALGORITHM);
            m_initialVector = propf.getString("InitialVector", DEFAULT_INITIAL_VECTOR);
			
			m_ourScProvider = propf.getString("ScProvider", DEFAULT_SC_PROVIDER);
			m_ourAlgorithm = propf.getString("Algorithm", DEFAULT_ALGORITHM);
			m_ourPrAlgorithm = propf.getString("PrAlgorithm", DEFAULT_PR_ALGORITHM);
			m_ourSgAlgorithm = propf.getString("SgAlgorithm", DEFAULT_SG_ALGORITHM);
			m_ourDigest = propf.getString("Digest", DEFAULT_DIGEST);
			m_ourStrength = propf.getInt("Strength", DEFAULT_STRENGTH);
			m_ourTransfrm = propf.getString("Transfrm", DEFAULT_TRANSFRM);
			
			m_theirScProvider = propf.getString("ScProvider", DEFAULT_SC_PROVIDER);
			m_theirAlgorithm = propf.getString("Algorithm", DEFAULT_ALGORITHM);
			m_theirPrAlgorithm = propf.getString("PrAlgorithm", DEFAULT_PR_ALGORITHM);
			m_theirSgAlgorithm = propf.getString("SgAlgorithm", DEFAULT_SG_ALGORITHM);
			m_theirDigest = propf.getString("Digest", DEFAULT_DIGEST);
			m_theirStrength = propf.getInt("Strength", DEFAULT_STRENGTH);
			m_theirTransfrm = propf.getString("Transfrm", DEFAULT_TRANSFRM);
			
			CryptoProviderConfig cryptoConfig = new QSISecureBaseCryptoProviderConfig();
			
			if (DEFAULT_SEC_PROVIDER.equals(m_secProvider))
				m_staticallyConfiguredCryptoService = new BaseCryptoService(cryptoConfig);
			else
				m_staticallyConfiguredCryptoService = new BlockRSACryptoService(cryptoConfig);
							
			m_log.debug("QSISecure.initializeSecureParam from " + propf, NullMessageType.UNSPECIFIED_TYPE);
			m_initialized = true;
		}
    }

	/**
	 * envelope packData: RC4 encrypt it with a random key and add that key
	 * encrypted with the payment server's public key
	 * @param packData
	 *      packData to be enveloped
	 * @see PackData
	 * @return the enveloped data (QSI url encoded)
	 */
	public String envelopePackedData(PackData packData)throws NoSuchAlgorithmException, SignatureException, QSISecureBadKeyFile {
		m_log.debug("QSISecureBase.envelopePackedData called", NullMessageType.UNSPECIFIED_TYPE);

		byte[] packedData = packData.getPackedData();
		byte[] key = new byte[16];

		m_sr.nextBytes(key);
		
		RC4 rc4 = new RC4(key); 
		byte[] enc = rc4.doFinal(packedData);

		byte[] ekey = encryptIt(key);
		
		byte[] env = new byte[enc.length + ekey.length + 8]; 
		env[0] = (byte)(ekey.length >>> 24);
		env[1] = (byte)(ekey.length >>> 16);
		env[2] = (byte)(ekey.length >>> 8);
		env[3] = (byte)(ekey.length & 0xff);
		System.arraycopy(ekey, 0, env, 4, ekey.length); 
		env[ekey.length + 4] = (byte)(enc.length >>> 24);
		env[ekey.length + 5] = (byte)(enc.length >>> 16);
		env[ekey.length + 6] = (byte)(enc.length >>> 8);
		env[ekey.length + 7] = (byte)(enc.length & 0xff);
		System.arraycopy(enc, 0, env, ekey.length + 8, enc.length);

		return new String(QsiUrlEncoder.encode(env));
	}
	
	/**
	 * unenvelope and decrypt packData
	 * @param qsiUrlEncoded
	 *      enveloped msg
	 * @see PackData
	 * @return PackData
	 * @throws QSISecureBadKeyFile
	 */
	public PackData unenvelopeSecure(String qsiUrlEncoded)throws NoSuchAlgorithmException, SignatureException, PackDataException, QSISecureBadKeyFile {
		m_log.debug("QSISecureBase.unenvelopeSecure", NullMessageType.UNSPECIFIED_TYPE);
		
		byte[] cipherText = QsiUrlEncoder.decode(qsiUrlEncoded);
		
		if (cipherText.length < 4) throw new PackDataException("Encrypted Msg is too small and does not contain length field.");
		
		int len = 0;
		for (int i = 0; i < 4; i++) {
			len <<= 8;
			len += cipherText[i] & 0xff;
		}
		
		// The stated key length must leave room for the two 4-byte length fields.
		if (len < 0 || len > cipherText.length - 8) throw new PackDataException("Length of Encrypted Msg (" + (cipherText.length-4) + ") is less than the stated length (" + len + ").  " +				"Maybe client is using wrong encryption scheme.");

		byte[] encKey = new byte[len];
		System.arraycopy(cipherText, 4, encKey, 0, len);		
		
		byte[] key = decryptIt(encKey);
		
		RC4 rc4 = new RC4(key);
		byte[] pack = rc4.doFinal(cipherText, len + 8, cipherText.length - len - 8); 		
		
		PackData unPackedData = new PackData();
		unPackedData.unPackData(pack);

		return unPackedData;
	}

	/**
	 * sign the msg and Encrypt it and encode with Base64
	 * @param input
	 *           the inputs part
	 * @return encrypted msg
	 * @see PackData
	 */
	public String encryptSecure(String input)throws NoSuchAlgorithmException, SignatureException, QSISecureBadKeyFile, NoSuchProviderException {
		m_log.debug("QSISecure::encryptSecure() called...", NullMessageType.UNSPECIFIED_TYPE);
		// turn our input text into bytes
		byte[] inputBytes = input.getBytes();
		// generate the signature of this input.
		byte[] signature = signIt(inputBytes);

		m_log.debug("QSISecure::signPackMsg().signature and len:" + signature.length, NullMessageType.UNSPECIFIED_TYPE);

		PackData packData = new PackData(input, signature);

		byte[] packedData = packData.getPackedData();

		m_log.debug("QSISecure::encryptSecure().packed data and len:" + packedData.length, NullMessageType.UNSPECIFIED_TYPE);

		byte[] cipherText = encryptIt(packedData);

		String base64 = new String(QsiUrlEncoder.encode(cipherText));

		return java.net.URLEncoder.encode(base64);
	}

	/**
	 * Encrypt the message using the Key
	 * @param key Key
	 * @param inBytes what is to be encrypted
	 * @return encrypted message
     * @throws QSISecureBadKeyFile
	 */
	public byte[] enCipherIt(Key key, byte[] inBytes) throws QSISecureBadKeyFile {
		try {
			return m_cryptoService.encipher(key, inBytes);
		} catch (Exception e) {
			m_log.error("Error in CryptoService.encipher()", e, NullMessageType.UNSPECIFIED_TYPE);
			throw new QSISecureBadKeyFile("QSISecureBase::enCipherIt() ...");
		}
	}
	
	/**
	* Encrypt String passed in using KeyString passed
	* @param encodedKey KeyString
	* @param input what is to be encrypted
	* @return encrypted message (base64 encoded)
    * @throws QSISecureBadKeyFile
	*/
	public String enCipherSecure(String encodedKey, String input) throws QSISecureBadKeyFile {
		m_log.debug("QSISecure::enCipherIt() called...", NullMessageType.UNSPECIFIED_TYPE);

		// turn our encoded key text back into bytes
		String keyString = Hex.toString(QsiUrlEncoder.decode(encodedKey.toCharArray()));
		SecretKeySpec keySpec = new SecretKeySpec(Hex.fromString(keyString), m_symmAlgorithm);

		// turn our input text into bytes
		byte[] inputBytes = input.getBytes();
		
		byte[] cipherText = enCipherIt(keySpec, inputBytes);
		
		return new String(QsiUrlEncoder.encode(cipherText));
	}

	/**
	* Encrypt String passed in using key passed
	* @param key key
	* @param input what is to be encrypted
	* @return encrypted message (base64 encoded)
    * @throws QSISecureBadKeyFile
	*/
	public String enCipherSecure(SecretKey key, String input) throws QSISecureBadKeyFile {
		m_log.debug("QSISecure::enCipherIt(key, String) called...", NullMessageType.UNSPECIFIED_TYPE);

		// turn our input text into bytes
		byte[] inputBytes = input.getBytes();

		m_log.debug("QSISecure::enCipherIt() construct Cipher", NullMessageType.UNSPECIFIED_TYPE);

		return new String(QsiUrlEncoder.encode(enCipherIt(key, inputBytes)));
	}

	/**
	 * Encrypt using oneway encryption
	 * @param key key
	 * @param inBytes what is to be encrypted
	 * @return encrypted message
     * @throws QSISecureBadKeyFile
	 */
	public byte[] onewayEnCipherIt( Key key, byte[] inBytes) throws QSISecureBadKeyFile {

		m_log.debug("QSISecure::onewayEnCipherIt() called...", NullMessageType.UNSPECIFIED_TYPE);

		byte[] cipherText = enCipherIt(key, inBytes);
				
		// fold the input bytes into the cipher text with XOR
		m_log.debug("QSISecure::onewayEnCipherIt() Xor with the input bytes", NullMessageType.UNSPECIFIED_TYPE);

		for (int i = 0; i < inBytes.length; ++i) {
			cipherText[i % cipherText.length] ^= inBytes[i];
		}

		return cipherText;
	}
	
	/**
	* Encrypt using oneway encryption
	* @param key key
	* @param input what is to be encrypted
	* @return encrypted message (base64 encoded)
    * @throws QSISecureBadKeyFile
	*/
	public String onewayEnCipherSecure(Key key, String input) throws QSISecureBadKeyFile {

		m_log.debug("QSISecure::onewayEnCipherIt() called...", NullMessageType.UNSPECIFIED_TYPE);

		// turn our input text into bytes
		byte[] inputBytes = input.getBytes();

		m_log.debug("QSISecure::onewayEnCipherIt() construct Cipher ", NullMessageType.UNSPECIFIED_TYPE);
		
		return new String(QsiUrlEncoder.encode(onewayEnCipherIt(key, inputBytes)));
	}

	/**
	 * Encrypt using oneway fixed length encryption
	 * @param key key
	 * @param inBytes what is to be encrypted
	 * @return encrypted message of ONEWAY_FIXLENGTH bytes
     * @throws QSISecureBadKeyFile
	 */
	public byte[] onewayFixLenEnCipherIt( Key key, byte[] inBytes) throws QSISecureBadKeyFile {
		byte[] newCipherText = new byte[ONEWAY_FIXLENGTH];
		byte[] owCipherText = onewayEnCipherIt(key, inBytes);
		
		for(int i = 0; i < owCipherText.length; ++i) {
			newCipherText[i % ONEWAY_FIXLENGTH] ^= owCipherText[i];
		}
		return newCipherText;
	}

	/**
	 * Encrypt using oneway fixed length encryption
	 * @param key key
	 * @param input what is to be encrypted
	 * @return encrypted message (base64 encoded)
     * @throws QSISecureBadKeyFile
	 */
	public String onewayFixLenEnCipherSecure(Key key, String input) throws QSISecureBadKeyFile {

		m_log.debug("QSISecure::onewayEnCipherIt() called...", NullMessageType.UNSPECIFIED_TYPE);

		// turn our input text into bytes
		byte[] inputBytes = input.getBytes();

		m_log.debug("QSISecure::onewayEnCipherIt() construct Cipher", NullMessageType.UNSPECIFIED_TYPE);
		
		return new String(QsiUrlEncoder.encode(onewayFixLenEnCipherIt(key, inputBytes)));
	}

	/**
	 * Encrypt using password based encryption
	 * @param password password
	 * @param input what is to be encrypted
	 * @return encrypted message (base64 encoded)
     * @throws QSISecureBadKeyFile
	 */
	public String PBEEnCipherIt(String password, String input) throws QSISecureBadKeyFile {
		try {
			m_log.debug("QSISecure::onewayEnCipherIt() called...", NullMessageType.UNSPECIFIED_TYPE);

			byte[] salt = new byte[10];
			PBEParameterSpec paramSpec = new PBEParameterSpec(salt, 10);
			char[] passwd = new char[password.length()];
			password.getChars(0, passwd.length, passwd, 0);
			PBEKeySpec keySpec = new PBEKeySpec(passwd);
			SecretKeyFactory keyFact =
								SecretKeyFactory.getInstance(m_pbeAlgorithm, m_symmProvider);
			SecretKey key = keyFact.generateSecret(keySpec);

			// turn our input text into bytes
			byte[] inputBytes = input.getBytes();

			Cipher pbeCipher = Cipher.getInstance(m_pbeAlgorithm, m_symmProvider);

			m_log.debug("QSISecure::onewayEnCipherIt() construct Cipher ", NullMessageType.UNSPECIFIED_TYPE);
			pbeCipher.init(Cipher.ENCRYPT_MODE, key,paramSpec);

			// do the final encrypt.
			byte[] cipherText = pbeCipher.doFinal(inputBytes);

			m_log.debug("QSISecureBase::onewayEnCipherIt() init() called...", NullMessageType.UNSPECIFIED_TYPE);
			
			return new String(QsiUrlEncoder.encode(cipherText));
		} catch (Exception e) {
			throw new QSISecureBadKeyFile("QSISecureBase::enCipherIt() ...");
		}
	}

	/**
	 * Decrypt the message passed in using the KeyString passed
	 * @param encodedKey KeyString
	 * @param input what is to be decrypted
	 * @return decrypted message
     * @throws QSISecureBadKeyFile
	 */
	public String deCipherSecure(String encodedKey, String input) throws QSISecureBadKeyFile {

		m_log.debug("QSISecureBase::deCipherIt() called...", NullMessageType.UNSPECIFIED_TYPE);

		String keyString = Hex.toString(QsiUrlEncoder.decode(encodedKey));

		SecretKeySpec keySpec = new SecretKeySpec(Hex.fromString(keyString), m_symmAlgorithm);

		byte[] inputBytes = QsiUrlEncoder.decode(input);

		m_log.debug("QSISecureBase::deCipherIt() construct Cipher", NullMessageType.UNSPECIFIED_TYPE);
		
		return new String(deCipherIt(keySpec, inputBytes));
	}
	
	/**
	 * DeCipher given encrypted message using symmetric key.
	 * @param key symmetric key
	 * @param inBytes Cipher Text
	 * @return DeCiphered message
	 */
	public byte[] deCipherIt(SecretKey key, byte[] inBytes) throws QSISecureBadKeyFile {
		try {
			return m_cryptoService.decipher(key, inBytes);
		} catch (Throwable e) {
			m_log.error("Error in CryptoService.encipher()", e, NullMessageType.UNSPECIFIED_TYPE);
			throw new QSISecureBadKeyFile("QSISecureBase::deCipherIt() ...");
		}
	}
	
	/**
	 * DeCipher given encrypted message using symmetric key.
	 * @param key key needs to decipher the encrypted message
	 * @param input BASE 64 Encoded cipher text
	 * @return DeCiphered message
     * @throws QSISecureBadKeyFile
	 */
	public String deCipherSecure(SecretKey key, String input) throws QSISecureBadKeyFile {

		m_log.debug("QSISecureBase::deCipherIt(key, String) called...", NullMessageType.UNSPECIFIED_TYPE);

		// turn our cipher text back into bytes
		byte[] inputBytes = QsiUrlEncoder.decode(input);

		// do the final decrypt.
		m_log.debug("QSISecureBase::deCipherIt(key, String) construct Cipher", NullMessageType.UNSPECIFIED_TYPE);
		return new String(deCipherIt(key, inputBytes));
	}

	/**
	 * <P>Generates the DES MAC of the given bytes using the given key.
	 * @param key
	 * @param inBytes
	 * @return array of byte containing MAC for the inBytes
     * @throws QSISecureBadKeyFile
	 **/

	public byte[] macIt(Key key, byte[] inBytes) throws QSISecureBadKeyFile {
		try {
			m_log.debug("QSISecure::macIt() called...", NullMessageType.UNSPECIFIED_TYPE);

			Mac mac =
				Mac.getInstance("DESMac", m_symmProvider);

			m_log.debug("QSISecureBase::macIt() init() called...", NullMessageType.UNSPECIFIED_TYPE);
			
			mac.init(key);
			byte[] macText = mac.doFinal(inBytes);

			m_log.debug("QSISecureBase::macIt() doFinal() called...", NullMessageType.UNSPECIFIED_TYPE);

			return macText;

		} catch (Exception e) {
			throw new QSISecureBadKeyFile("QSISecureBase::macIt() ... " + e.toString());
		}
	}

	/**
	 * <P>Generates the DES MAC of the given msg using the hex encoded key.
	 * @param encodedKey hex encoded DES key
	 * @param input message
	 * @throws QSISecureBadKeyFile 
	 * @return the MAC of the message (base64 encoded)
	 */

	public String macSecure(String encodedKey, String input) throws QSISecureBadKeyFile {
		SecretKeySpec keySpec = new SecretKeySpec(Hex.fromString(encodedKey), "DES");

		m_log.debug("QSISecure::macSecure() called...", NullMessageType.UNSPECIFIED_TYPE);

		// turn our input text into bytes
		byte[] inputBytes = input.getBytes();

		return new String(QsiUrlEncoder.encode(macIt(keySpec, inputBytes)));
	}

	/**
	 * <P>Generates the DES MAC of the given msg using the given key.
	 * @param key key
	 * @param input message
	 * @throws QSISecureBadKeyFile 
	 * @return the MAC of the message (base64 encoded)
	 */

	public String macSecure(Key key, String input) throws QSISecureBadKeyFile {

		m_log.debug("QSISecure::macSecure(key, String) called...", NullMessageType.UNSPECIFIED_TYPE);

		// turn our input text into bytes
		byte[] inputBytes = input.getBytes();

		return new String(QsiUrlEncoder.encode(macIt(key, inputBytes)));
	}

	/**
	 * sign the msg
	 * @param input
	 *          string msg input
	 * @return PackData holding the input and its signature
	 */
	public PackData signPackMsg(String input)throws NoSuchAlgorithmException, SignatureException, QSISecureBadKeyFile, NoSuchProviderException {
		m_log.debug("QSISecure::signPackMsg() called...", NullMessageType.UNSPECIFIED_TYPE);

		// turn our input text into bytes
		byte[] inputBytes = input.getBytes();

		// generate the signature of this input.
		byte[] signature = signIt(inputBytes);
		m_log.debug(
			"QSISecure::signPackMsg().signature and len:" + signature.length, NullMessageType.UNSPECIFIED_TYPE);
		return new PackData(input, signature);
	}

	/**
	 * Encrypt the msg and encode with Base64
	 * @param packData
	 *      packData to be encrypted
	 * @see PackData
	 * @return encrypted msg
	 */
	public String encryptPackedData(PackData packData)
		throws
			NoSuchAlgorithmException,
			SignatureException,
			QSISecureBadKeyFile
		 {
		m_log.debug("QSISecure::encryptSecure() called...", NullMessageType.UNSPECIFIED_TYPE);

		byte[] packedData = packData.getPackedData();

		m_log.debug(
			"QSISecure::encryptSecure().packed data and len:"
				+ packedData.length, NullMessageType.UNSPECIFIED_TYPE);
		byte[] cipherText = encryptIt(packedData);

		String base64 =  new String(QsiUrlEncoder.encode(cipherText));
		return java.net.URLEncoder.encode(base64);
	}

	/**
	 * Decrypt and unpack msg
	 * @param qsiUrlEncoded
	 *      encrypted msg
	 * @see PackData
	 * @return PackData
	 */
	public PackData decryptSecure(String qsiUrlEncoded)throws NoSuchAlgorithmException, SignatureException, PackDataException, QSISecureBadKeyFile {
		m_log.debug("QSISecure::decryptSecure() called.", NullMessageType.UNSPECIFIED_TYPE);

		PackData unPackedData = new PackData();
		byte[] cipherText = QsiUrlEncoder.decode(qsiUrlEncoded.toCharArray());

		// do the final decrypt.
		byte[] plainText = decryptIt(cipherText);

		// turn plaintext back into our bytes.
		unPackedData.unPackData(plainText);

		return unPackedData;
	}

	/**
	 * check msg input part was signed by "who" we think it was signed by
	 * @param strOriginalInputPart
	 *      original input
	 * @param msgSignature
	 *      signature of the input
	 * @return true if input signed by payment server, else false
	 */
	public boolean isContextValid(String strOriginalInputPart, byte[] msgSignature)	throws SignatureException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException
		{

		boolean msgIsFromClient = false;
		msgIsFromClient = verifyIt(strOriginalInputPart.getBytes(), msgSignature);
		m_log.debug("QSISecure::DecryptSecure() msgIsFromClient: "
				+ msgIsFromClient, NullMessageType.UNSPECIFIED_TYPE);

		return msgIsFromClient;
	}

	/**
	 * does nothing
	 * @param key
	 */
	public void setSymmKey(String key) {	}
		
	/**
	 * set our private key, will be used when we need to decrypt a msg from client side or generate a
	 * digital signature to send with a msg
	 * @param fileName
	 */
	public void setPrivKey(String fileName) throws FileNotFoundException {
		BigInteger sm, se;

		m_log.debug("QSISecure.setPrivKey() fileName: "  + fileName, NullMessageType.UNSPECIFIED_TYPE);

		// restore the saved key.
		PropertyFile keyPropf = new PropertyFile(new File(fileName));

		keyPropf.load();
		m_log.debug("QSISecure.setPrivKey() sm", NullMessageType.UNSPECIFIED_TYPE);
		sm = new BigInteger(QsiUrlEncoder.decode(keyPropf.getString("sm")));

		m_log.debug("QSISecure.setPrivKey() se", NullMessageType.UNSPECIFIED_TYPE);
		se = new BigInteger(QsiUrlEncoder.decode(keyPropf.getString("se")));

		m_log.debug("QSISecure.setPrivKey() ...", NullMessageType.UNSPECIFIED_TYPE);
		m_ourPrivateKey = generatePrivateKey(sm, se);

	}

	/**
	 * set payment server public key
	 * @param fileName
	 */
	public void setPubKey(String fileName){
		BigInteger pm, pe;

		m_log.debug("QSISecure.setPubKey() FileName: " + fileName, NullMessageType.UNSPECIFIED_TYPE);

		// restore the saved key.
		PropertyFile keyPropf = new PropertyFile(new File(fileName));

		keyPropf.load();

		m_log.debug("QSISecure.setPubKey() pm", NullMessageType.UNSPECIFIED_TYPE);
		pm = new BigInteger(QsiUrlEncoder.decode(keyPropf.getString("pm")));

		m_log.debug("QSISecure.setPubKey() pe", NullMessageType.UNSPECIFIED_TYPE);
		pe = new BigInteger(QsiUrlEncoder.decode(keyPropf.getString("pe")));

		m_log.debug("QSISecure.setPubKey() ...", NullMessageType.UNSPECIFIED_TYPE);
		m_theirPublicKey = generatePublicKey(pm, pe);

	}

	/**
	 * set our private key, will be used when we need to decrypt a msg from client side or generate a
	 * digital signature to send with a msg
	 * @param key
	 */
	public void setPrivKey(RSAKey key){
		BigInteger sm, se;

		m_log.debug("QSISecure.setPrivKey(RSAKey)", NullMessageType.UNSPECIFIED_TYPE);

		sm = new BigInteger(QsiUrlEncoder.decode(key.getModulus()));

		m_log.debug("QSISecure.setPrivKey() se", NullMessageType.UNSPECIFIED_TYPE);
		se = new BigInteger(QsiUrlEncoder.decode(key.getExponent()));

		m_log.debug("QSISecure.setPrivKey() ...", NullMessageType.UNSPECIFIED_TYPE);
		m_ourPrivateKey = generatePrivateKey(sm, se);

	}

	/**
	 * set payment server public key
	 * @param key
	 */
	public void setPubKey(RSAKey key) {
		BigInteger pm, pe;

		m_log.debug("QSISecure::setPubKey() ...", NullMessageType.UNSPECIFIED_TYPE);

		pm = new BigInteger(QsiUrlEncoder.decode(key.getModulus()));

		m_log.debug("SISecure::setPubKey() pe", NullMessageType.UNSPECIFIED_TYPE);
		pe = new BigInteger(QsiUrlEncoder.decode(key.getExponent()));

		m_log.debug("SISecure::setPubKey() ...", NullMessageType.UNSPECIFIED_TYPE);
		m_theirPublicKey = generatePublicKey(pm, pe);

	}

	/**
	 * encrypt a msg
	 * @param input
	 *          bytes to be encrypted
	 * @return encrypted msg
	 */
	protected byte[] encryptIt(byte[] input)throws NoSuchAlgorithmException, QSISecureBadKeyFile {
		try {
			return m_cryptoService.encrypt(input, m_theirPublicKey);
		} catch (NoSuchProviderException e) {
			throw new NoSuchAlgorithmException();
		} catch (Exception e) {
			throw new QSISecureBadKeyFile("QSISecure::encryptIt() exception caught" + e.toString());
		}
	}

	/**
	 * decrypt an encrypted msg
	 * @param input
	 *           bytes to be decrypted
	 * @return decrypted msg
	 */
	protected byte[] decryptIt(byte[] input) throws NoSuchAlgorithmException, QSISecureBadKeyFile {
		try {
			return m_cryptoService.decrypt(input, m_ourPrivateKey);
		} catch (NoSuchProviderException e) {
			m_log.error("QSISecure::decryptIt() e:" + e, NullMessageType.UNSPECIFIED_TYPE);
			throw new NoSuchAlgorithmException();
		} catch (Exception e) {
			throw new QSISecureBadKeyFile("QSISecure::decryptIt() exception caught " + e.toString());
		}
	}

	/**
	 * generate signature for msg
	 * @param input
	 *            bytes to be signed
	 * @return signature of msg
	 */
	protected byte[] signIt(byte[] input)throws NoSuchAlgorithmException, SignatureException, QSISecureBadKeyFile, NoSuchProviderException {
		m_log.debug("QSISecure.signIt() called", NullMessageType.UNSPECIFIED_TYPE);
		
		try {
			return m_cryptoService.sign(input, m_ourPrivateKey);
			
		} catch (InvalidKeyException e) {
			m_log.error("signIt() InvalidKeyException:" + e, NullMessageType.UNSPECIFIED_TYPE);
			throw new QSISecureBadKeyFile("QSISecure::signIt()");
		}
	}

	/**
	 * Verify the signature of an encrypted msg if the signature does not match
	 * then the msg could be corrupted or modified or its from an intruder
	 * @param inputMsg
	 *            bytes that were signed
	 * @param givenSignature
	 *            signature of inputMsg
	 * @return true if input actually signed by who we thought
	 */
	protected boolean verifyIt(byte[] inputMsg, byte[] givenSignature) throws NoSuchAlgorithmException, SignatureException, InvalidKeyException, NoSuchProviderException {
		boolean ok = false;
		
		m_log.debug("QSISecure::verifyIt() called...", NullMessageType.UNSPECIFIED_TYPE);

		ok = m_cryptoService.verify(inputMsg, givenSignature, m_theirPublicKey);
		
		m_log.debug("QSISecure::verifyIt() done...", NullMessageType.UNSPECIFIED_TYPE);

		return ok;
	}

	/**
	 * hash the given msg with the crypto service's digest
	 * @param input
	 *           the msg to be hashed
	 * @return the digest (QSI url encoded)
	 */
	public String getQSIBase64DigestOf(String input) throws NoSuchAlgorithmException {
		return new String(QsiUrlEncoder.encode(m_cryptoService.digest(input.getBytes())));
	}

	/**
	 * generate digest of the msg
	 * @param input
	 *          bytes to be hashed,
	 * @return hash value
	 */
	protected byte[] digest(byte[] input)throws NoSuchAlgorithmException {
		m_log.debug("QSISecure::digest() called...", NullMessageType.UNSPECIFIED_TYPE);
		byte[] raw;

		MessageDigest md = MessageDigest.getInstance(m_ourDigest);
		md.update(input);
		raw = md.digest();

		m_log.debug("QSISecure::digest() done...", NullMessageType.UNSPECIFIED_TYPE);

		return raw;
	}

	/**
	 * generate a new symmetric key
	 * @return the new symmetric key
	 */

	public SecretKey generateNewSymmKey() throws QSISecureNewKeyException {
		try {
			m_log.debug("QSISecure::generateNewSymmKey() started", NullMessageType.UNSPECIFIED_TYPE);
			// generate the new key
			KeyGenerator keyGen = KeyGenerator.getInstance(m_symmAlgorithm, m_symmProvider);

			SecureRandom random = new SecureRandom();
			keyGen.init(random);

			return keyGen.generateKey();
		} catch (Exception e) {
			m_log.error("#generateNewSymmKey()",e, NullMessageType.UNSPECIFIED_TYPE);
			throw new QSISecureNewKeyException("QSISecureBase::generateNewSymmKey()");
		}

	}

	/**
	 * save the given key properties to fileName, writing them to fileName+".save"
	 * first and then replacing fileName with it
	 * @param fileName
	 * @param propf
	 */
	public static void saveKeyToFile(String fileName, Properties propf)throws QSISecureBadKeyFile {
		File f = new File(fileName);
		File temp = new File(f.getPath() + ".save");
		try {
			//Save the file.
			try (FileOutputStream out = new FileOutputStream(temp)) {
				propf.store(out, "Keys");
			}
			f.delete();
			temp.renameTo(f);
		} catch (Exception e) {
			m_log.error("Profile data save error: " + f.getPath() + ": " + e.getMessage(), NullMessageType.UNSPECIFIED_TYPE);
			temp.delete();
			throw new QSISecureBadKeyFile("QSISecureBase::saveKeyToFile filename: " + fileName);
		}
	}

	// We have a modulus and exponent, generate a crypto key
	protected PrivateKey generatePrivateKey(BigInteger sm, BigInteger se) {
		RSAPrivateKeySpec keyspec = new RSAPrivateKeySpec(sm, se);

		try {
			KeyFactory kf = KeyFactory.getInstance(m_ourAlgorithm, m_asymmProvider);
			return kf.generatePrivate(keyspec);
		} catch (GeneralSecurityException e) {
			m_log.error("Unable to recreate our private key.",e, NullMessageType.UNSPECIFIED_TYPE);
			throw new QSISecurityRuntimeException("Unable to recreate our private key.", e);
		}
	}

	// We have a modulus and exponent, generate a crypto key
	protected PublicKey generatePublicKey(BigInteger sm, BigInteger se) {
		RSAPublicKeySpec keyspec = new RSAPublicKeySpec(sm, se);

		try {
			KeyFactory kf = KeyFactory.getInstance(m_ourAlgorithm, m_asymmProvider);
			return kf.generatePublic(keyspec);
		} catch (GeneralSecurityException e) {
			m_log.error(
				"Unable to recreate the Payment Server's public key.", e, NullMessageType.UNSPECIFIED_TYPE);
			throw new QSISecurityRuntimeException("Unable to recreate the Payment Server's public key.", e);
		}
	}
	
	private static class QSISecureBaseCryptoProviderConfig implements CryptoProviderConfig {

		public String getTheirTransfrm() {
			return QSISecureBase.m_theirTransfrm;
		}
		public String getOurTransfrm() {
			return QSISecureBase.m_ourTransfrm;
		}
		public String getAsymmProvider() {
			return QSISecureBase.m_asymmProvider;
		}
		public String getOurSgAlgorithm() {
			return QSISecureBase.m_ourSgAlgorithm;
		}
		public String getTheirSgAlgorithm() {
			return QSISecureBase.m_theirSgAlgorithm;
			
		}
		public String getSymmTransfrm() {
			return QSISecureBase.m_symmTransfrm;
		}
		public String getSymmProvider() {
			return QSISecureBase.m_symmProvider;
		}
		public String getInitialVector() {
			return QSISecureBase.m_initialVector;
		}
		public String getOurDigest() {
			return QSISecureBase.m_ourDigest;
		}

	}
}
