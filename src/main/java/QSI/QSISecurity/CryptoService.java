package QSI.QSISecurity;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

/**
 * Abstract definition of methods needed to support providers of
 * cryptographic services ("crypto providers"). "Provider" in this sense
 * generally means "provider of the implementation of a cryptographic
 * operation".  A crypto provider (an implementation of this interface)
 * might, for example, wrap a vendor-specific Security API (such as
 * the Java Runtime's java.security and javax.crypto packages).
 */
interface CryptoService {

	/**
	 * Encrypt an array of bytes, using the given key.
	 *
	 * @param input Array of bytes to encrypt.
	 * @param publicKey User's public key.
	 * @return Array of bytes containing the encrypted data.
	 *
	 */

	public byte[] encrypt (final byte[] input, final PublicKey publicKey)
		throws 
			NoSuchPaddingException,
			NoSuchProviderException,
			NoSuchAlgorithmException,
			InvalidKeyException,
			IllegalBlockSizeException,
			BadPaddingException,
			ShortBufferException;

	/**
	 * Decrypt an array of bytes, using the given key.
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
			BadPaddingException;

	/**
	 * Obtain an array of bytes from the input, and sign with the private key.
	 *
	 * @param input Array of bytes to sign.
	 * @param privateKey the user's private key
	 * @return an array of bytes containing the signature
	 */

	public byte[] sign (final byte[] input, final PrivateKey privateKey)
		throws NoSuchAlgorithmException, SignatureException,
	               InvalidKeyException, NoSuchProviderException;

	/**
	 * Verify a signature against an array of bytes and the given public key.
	 *
	 * @param inputMsg  Array of bytes that was signed.
	 * @param givenSignature the signature that needs to be checked
	 * @param publicKey  the user's public key
	 * @return a boolean indicating if the signature was verified successfully
	 */

	public boolean verify(final byte[] inputMsg, final byte[] givenSignature,
		final PublicKey publicKey) throws NoSuchAlgorithmException,
	               NoSuchProviderException, InvalidKeyException, SignatureException;


	/**
	 * Encrypt an array of bytes, using the configured symmetric algorithm and the given key.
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
			BadPaddingException;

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
			BadPaddingException;

	
	/**
	 * Digest an array of bytes, using the "our" digest algorithm
	 * specified via the configuration object.
	 *
	 * @param input Array of bytes to digest.
	 * @return array of bytes (the digest)
	 * @throws NoSuchAlgorithmException
	 *
	 */

	public byte[] digest(final byte[] input) throws NoSuchAlgorithmException;

}
