package QSI.QSISecurity;

import com.brilatia.utility.logging.Logging;
import com.brilatia.utility.logging.LoggingDelegate;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * <p>Base implementation of the <code>CryptoService</code> interface.
 * Configured by an object implementing <code>CryptoProviderConfig</code>.</p>
 */
class BaseCryptoService implements CryptoService
{
	private static final LoggingDelegate m_log =
	    Logging.getInstance().getDelegate(QSISecureBase.class);

	/**
	 * Object that implements the <code>CryptoProviderConfig</code>
	 * interface, to provide configuration information
	 * for doing crypto operations. 
	 */
	protected CryptoProviderConfig m_config;

	// Created by the constructor; not used by this class itself.
	protected SecureRandom m_secureRandom;


	/**
	 * Construct an instance with the given configuration object,
	 * and set up a SecureRandom object.
	 * @param config <code>CryptoProviderConfig</code> instance
	 * used to control the functionality of this class.
	 */
	public BaseCryptoService (CryptoProviderConfig config)
	{
		m_config = config;
		m_secureRandom = new SecureRandom ();
	}


	/**
	 * Encrypt an array of bytes, using the given key.
	 * This method simply calls doFinal() on the Cipher object;
	 * no initialization vector is used.
	 *
	 * @param input Array of bytes to encrypt.
	 * @param publicKey User's public key.
	 * @return Array of bytes containing the encrypted data.
	 */

	public byte[] encrypt (final byte[] input, final PublicKey publicKey)
	throws
		NoSuchPaddingException,
		NoSuchProviderException,
		NoSuchAlgorithmException,
		InvalidKeyException,
		IllegalBlockSizeException,
		BadPaddingException,
		ShortBufferException
	{
		Cipher cipher = Cipher.getInstance (m_config.getTheirTransfrm (), m_config.getAsymmProvider ());
		cipher.init (Cipher.ENCRYPT_MODE, publicKey);
		return cipher.doFinal (input);

	} //end encrypt


	/**
	 * Decrypt an array of bytes, using the given key.
	 * This method simply calls doFinal() on the Cipher object;
	 * no initialization vector is used.
	 *
	 * @param input Array of bytes to decrypt.
	 * @param privateKey User's private key.
	 * @return Array of bytes containing the decrypted data.
	 */

	public byte[] decrypt (final byte[] input, final PrivateKey privateKey)
	throws
		NoSuchPaddingException,
		NoSuchProviderException,
		NoSuchAlgorithmException,
		InvalidKeyException,
		IllegalBlockSizeException,
		BadPaddingException
	{
		Cipher cipher = Cipher.getInstance(m_config.getOurTransfrm(),
					m_config.getAsymmProvider());
		cipher.init (Cipher.DECRYPT_MODE, privateKey);
		return cipher.doFinal (input);

	} //end decrypt


	/**
	 * Obtain an array of bytes from the input, and sign with the private key.
	 *
	 * @param input original message to be signed
	 * @param privateKey the user's private key
	 * @return an array of bytes containing the signature
	 */

	public byte[] sign (final byte[] input, final PrivateKey privateKey)
        throws NoSuchAlgorithmException,
	       NoSuchProviderException,
	       InvalidKeyException,
	       SignatureException
	{
		Signature sig = Signature.getInstance(m_config.getOurSgAlgorithm(),
					m_config.getAsymmProvider());

		sig.initSign(privateKey);
		sig.update(input, 0, input.length);
		return sig.sign();

	} //end sign


	/**
	 * Verify a signature against an array of bytes and the given public key.
	 *
	 * @param inputMsg the original message to be checked
	 * @param givenSignature the signature of the original message
	 * @param publicKey  the user's public key
	 * @return a boolean indicating if the signature was verified successfully
	 */

	public boolean verify (final byte[] inputMsg, final byte[] givenSignature,
	   final PublicKey publicKey)
	throws
	       NoSuchAlgorithmException,
               NoSuchProviderException,
	       InvalidKeyException,
	       SignatureException
	{
		Signature sig = Signature.getInstance(m_config.getTheirSgAlgorithm(),
					m_config.getAsymmProvider());

		sig.initVerify(publicKey);
		sig.update(inputMsg, 0, inputMsg.length);
		return sig.verify(givenSignature);

	} //end verify

	/**
	 * Encrypt an array of bytes, using the configured symmetric transformation and the given key.
	 *
	 * @param key User's key.
	 * @param inBytes Array of bytes to encrypt.
	 * @return Array of bytes containing the encrypted data.
	 */

	public byte[] encipher (final Key key, final byte[] inBytes)
	throws
		NoSuchPaddingException,
		NoSuchProviderException,
		NoSuchAlgorithmException,
		InvalidKeyException,
		InvalidAlgorithmParameterException,
		IllegalBlockSizeException,
		BadPaddingException
	{
		Cipher symmCipher = Cipher.getInstance(m_config.getSymmTransfrm(),
					m_config.getSymmProvider());

		// If a non-empty IV is configured, use it to construct the IV
		//  param spec object.  Otherwise, initialize without an IV.
		String initialVector = m_config.getInitialVector();
		if (initialVector.length() == 0)
		{
			// No IV configured.
			symmCipher.init(Cipher.ENCRYPT_MODE, key);
		}
		else
		{
			// Initialize the IV from the given value.
			IvParameterSpec ivSpec = new IvParameterSpec(initialVector.getBytes());
			symmCipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
		}

		// Encipher.
		return symmCipher.doFinal(inBytes);
	} // end encipher


	/**
	 * Decrypt an array of bytes, using the given key.
	 *
	 * @param key User's <code>SecretKey</code> object
	 * @param inBytes Array of bytes to decrypt.
	 * @return Array of bytes containing the decrypted data.
	 */

	public byte[] decipher (final SecretKey key, final byte[] inBytes)
	throws
		NoSuchProviderException,
		NoSuchPaddingException,
		NoSuchAlgorithmException,
		InvalidKeyException,
		InvalidAlgorithmParameterException,
		IllegalBlockSizeException,
		BadPaddingException
	{
		Cipher symmCipher = Cipher.getInstance(m_config.getSymmTransfrm(),
			m_config.getSymmProvider());

		String initialVector = m_config.getInitialVector();
		if (initialVector.length() == 0)
		{
			// No IV configured.
			symmCipher.init(Cipher.DECRYPT_MODE, key);
		}
		else
		{
			// Initialize the initial vector.
			IvParameterSpec ivSpec = new IvParameterSpec(initialVector.getBytes());
			symmCipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
		}

		// Decipher.
		return symmCipher.doFinal(inBytes);
	} // end decipher

	/**
	 * Digest an array of bytes, using the "our" digest algorithm
	 * specified via the configuration object.
	 *
	 * @param input Array of bytes to digest.
	 * @return array of bytes (the digest).
	 *
	 * @throws NoSuchAlgorithmException
	 */


	public byte[] digest(final byte[] input) throws NoSuchAlgorithmException
	{
		m_log.debug("QSISecure::digest() called...");
		MessageDigest md = MessageDigest.getInstance(m_config.getOurDigest());
		md.update(input);
		byte[] raw = md.digest();
		m_log.debug("QSISecure::digest() done...");
		return raw;
	} // end digest


} // end class BaseCryptoService
