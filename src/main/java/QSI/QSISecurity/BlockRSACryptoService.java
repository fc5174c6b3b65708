package QSI.QSISecurity;

import com.brilatia.utility.logging.Logging;
import com.brilatia.utility.logging.LoggingDelegate;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * <p>Provides the <code>CryptoService</code> methods using block-wise
 * RSA encryption and decryption.
 * </p>
 * <p>
 * Works with the following signature algorithms only:
 * <ul>
 * <li>MD5withRSA</li>
 * </ul>
 * <p>
 * Uses the <code>MD5DigestInfo</code> class to implement signing and verification.
 * </p>
 */

class BlockRSACryptoService extends BaseCryptoService {

	private static final LoggingDelegate m_log =
	    Logging.getInstance().getDelegate(BlockRSACryptoService.class);

	/**
	 * Construct an instance with the given configuration.
	 *
	 * @param config <code>CryptoProviderConfig</code> object
	 * @throws <code>IllegalArgumentException</code> if either the "our"
	 * or the "their" signature algorithm is not <code>MD5withRSA</code>.
	 */

	public BlockRSACryptoService(CryptoProviderConfig config) {
		super(config);
		boolean usingMD5WithRSA =
		    "MD5withRSA".equalsIgnoreCase(m_config.getOurSgAlgorithm())
		    &&
		    "MD5withRSA".equalsIgnoreCase(m_config.getTheirSgAlgorithm());
		if (!usingMD5WithRSA) {
			throw new IllegalArgumentException(
			    "BlockRSACryptoService only works with 'MD5withRSA' signature algorithm.");
		}
	}

	/**
	 * Encrypt an array of bytes, using the given key.
	 *
	 * @param input array of bytes to encrypt
	 * @param publicKey user's public key
	 * @return array of bytes containing the encrypted data
	 */
	public byte[] encrypt(byte[] input,
	                      PublicKey publicKey)
	throws
	    ShortBufferException,
	    IllegalBlockSizeException,
	    BadPaddingException,
	    NoSuchPaddingException,
	    InvalidKeyException,
	    NoSuchProviderException,
	    NoSuchAlgorithmException {
		return blockEncrypt(input, publicKey);
	} //end encrypt


	/**
	 * Decrypt an array of bytes, using the given key.
	 *
	 * @param input Array of bytes to decrypt.
	 * @param privateKey user's private key
	 * @return Array of bytes containing the decrypted data.
	 */

	public byte[] decrypt(byte[] input,
	                      PrivateKey privateKey)
	throws
	    IllegalBlockSizeException,
	    BadPaddingException,
	    NoSuchPaddingException,
	    InvalidKeyException,
	    NoSuchProviderException,
	    NoSuchAlgorithmException {
		return blockDecrypt(input, privateKey);
	} //end decrypt


	/**
	 * Obtain an array of bytes from the input, and
	 * sign with the private key.
	 *
	 * @param input original message to be signed
	 * @param privateKey the user's private key
	 * @return an array of bytes containing the signature
	 */

	public byte[] sign(final byte[] input, final PrivateKey privateKey)
		throws NoSuchAlgorithmException, SignatureException,	
	               InvalidKeyException, NoSuchProviderException
	{
		byte[] digestInfo = generateASN1encodedMD5digest(input);

		// Sign the ASN1-encoded digest.
		try
		{
			return blockEncrypt(digestInfo, privateKey);
		}
		catch (IllegalBlockSizeException e)
		{
			throw chainRuntimeException("sign", e);
		}
		catch (NoSuchPaddingException e)
		{
			throw chainRuntimeException("sign", e);
		}
		catch (BadPaddingException e)
		{
			throw chainRuntimeException("sign", e);
		}
		catch (ShortBufferException e)
		{
			throw chainRuntimeException("sign", e);
		}
	} //end sign


	/**
	 * Verify  a signature against an array of bytes and
	 * the given public key.  
	 *
	 * @param inputMsg original message to check
	 * @param givenSignature  signature of original message
	 * @param publicKey    the user's public key
	 * @return A boolean indicating if the signature was verified successfully
	 */

	public boolean verify(final byte[] inputMsg, final byte[] givenSignature,
		final PublicKey publicKey)
		throws NoSuchAlgorithmException, NoSuchProviderException,
	               InvalidKeyException, SignatureException
	{
		byte[] digest = new byte[0];
		// Decode the signature.
		try
		{
			digest = blockDecrypt(givenSignature, publicKey);
		}
		catch (NoSuchPaddingException e)
		{
			throw chainRuntimeException("verify", e);
		}
		catch (BadPaddingException e)
		{
			throw chainRuntimeException("verify", e);
		}
		catch (IllegalBlockSizeException e)
		{
			throw chainRuntimeException("verify", e);
		}

		byte[] digestInfo = generateASN1encodedMD5digest(inputMsg);

		// Compare the decoded signature with the message digest.
		if (arraysAreEqual(digest, digestInfo))
		{
			return true;
		}

		return false;
	} //end verify

		/**
		 * Use MD5 to create a digest compatible with RSA signature or validation.
		 */
		private byte[] generateASN1encodedMD5digest(byte[] input)
			throws NoSuchAlgorithmException, NoSuchProviderException
		{
			MessageDigest md5 = MessageDigest.getInstance("MD5", m_config.getAsymmProvider());
			byte[] digest = md5.digest(input);

			// Create the ASN.1-encoded digest.
			return MD5DigestInfo.encodeDigest(digest);
		}

	/**
	 * Perform encryption in blocks.
	 * Used both for signing (RSA encryption of a message digest)
	 * and for encryption of data.
	 *
	 * @param plaintext array of bytes to be encrypted
	 * @param encryptionKey public or private key
	 */
	private byte[] blockEncrypt(byte[] plaintext, Key encryptionKey)
		throws NoSuchProviderException, NoSuchAlgorithmException,
		NoSuchPaddingException, InvalidKeyException,
		BadPaddingException, ShortBufferException,
		IllegalBlockSizeException
	{
		Cipher cipher = Cipher.getInstance(m_config.getTheirTransfrm(),
										m_config.getAsymmProvider());
		cipher.init(Cipher.ENCRYPT_MODE, encryptionKey);

                int keySize = getKeySize(encryptionKey);

                int     outputBlockSize = (keySize + 7) / 8;
		int     inputBlockSize  = outputBlockSize - 11; // 11 bytes of overhead for type II block

		int     numFullBlocks = plaintext.length / inputBlockSize;
		int     numExtraBytes = plaintext.length % inputBlockSize;

		int resultLen = (numFullBlocks * outputBlockSize)
			+ (numExtraBytes > 0 ? outputBlockSize : 0);
		byte ciphertext[] = new byte[resultLen];

		for (int i = 0; i != numFullBlocks; i++) {
			cipher.doFinal(plaintext, i * inputBlockSize, inputBlockSize, ciphertext, i * outputBlockSize);
		}

		// Encrypt last block if there is one
		if (numExtraBytes != 0)
		{
			cipher.doFinal(plaintext, plaintext.length - numExtraBytes, numExtraBytes,
				ciphertext, ciphertext.length - outputBlockSize);
		}

		return ciphertext;
	} // end blockEncrypt


	/**
	 * Perform decryption in blocks.
	 *
	 * @param ciphertext the array of bytes to be decrypted.
	 * @param decryptionKey the key to use in decrypting (the ciphertext).
	 * @return array of bytes containing the blocks of decrypted text.
	 */
	private byte[] blockDecrypt(byte[]ciphertext, Key decryptionKey)
		throws NoSuchProviderException, NoSuchAlgorithmException,
		NoSuchPaddingException, InvalidKeyException,
		BadPaddingException, IllegalBlockSizeException
	{
		Cipher decryptCipher = Cipher.getInstance(m_config.getOurTransfrm(),
										m_config.getAsymmProvider());
		decryptCipher.init(Cipher.DECRYPT_MODE, decryptionKey);

              	int keySize = getKeySize(decryptionKey);
                int     outputChunkSize = (keySize + 7) / 8;
		int     inputChunkSize  = outputChunkSize - 11; // 11 bytes of overhead for type II block

		int     numBlocks = ciphertext.length / outputChunkSize;
		if (numBlocks == 0)
		{
			// Less than one block of ciphertext holds no data.
			return new byte[0];
		}
		byte[][] plaintextBlocks = new byte[numBlocks][];

		// Decrypt all blocks of ciphertext.
		for (int i = 0; i != numBlocks; i++)
		{
			plaintextBlocks[i] = decryptCipher.doFinal(ciphertext, i * outputChunkSize, outputChunkSize);
		}

		// Compute length of resulting array.
		int resultLen = (inputChunkSize * (plaintextBlocks.length - 1))
			+ plaintextBlocks[plaintextBlocks.length-1].length;

		// Construct result array.
		byte[] plaintext = new byte[resultLen];
		for (int i = 0; i != plaintextBlocks.length; i++)
		{
			byte[] block = plaintextBlocks[i];
			System.arraycopy(block, 0, plaintext, i*inputChunkSize, block.length);
		}

		return plaintext;
	} // end blockDecrypt


        private int getKeySize(Key key) throws InvalidKeyException
        {
		int keyLen;

		/* Allow RSA keys of various sizes. */
		if (key instanceof java.security.interfaces.RSAKey)
		{
			keyLen = ((java.security.interfaces.RSAKey)key).getModulus().bitLength();
		}
		else
		{
			/* Only RSA keys are supported. */
			throw new InvalidKeyException("Only RSA keys valid in " + this.getClass().getName());
		}

		return keyLen;        	
        }

	private QSISecurityRuntimeException chainRuntimeException(String methodName, Exception e)
	{
		return new QSISecurityRuntimeException("Exception in BlockRSACryptoService."
				+ methodName + "()", e);
	}

	private boolean arraysAreEqual(byte[] decryptedSignature,
				       byte[] digestInfo)
	{
		if (decryptedSignature.length != digestInfo.length)
		{
			return false;
		}

		for (int i = 0 ; i < digestInfo.length ; ++i)
		{
			if (decryptedSignature[i] != digestInfo[i])
			{
				return false;
			}
		}
		return true;
	}



}
