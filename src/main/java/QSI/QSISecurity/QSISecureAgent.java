package QSI.QSISecurity;

import com.brilatia.utility.logging.Logging;
import com.brilatia.utility.logging.LoggingDelegate;

import java.io.FileNotFoundException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;

/**
*
* This class handles secure (public key) messaging with the payment server. It works
* through the QSISecureBase singleton, which works on one key set at a time.
*/
public class QSISecureAgent 
{
   /**
    * This class' logging delegate.
    */
   private static final LoggingDelegate m_log =Logging.getInstance().getDelegate(QSISecureAgent.class);

    /**
     * Internal data members for all instances of this class:
     *
     * m_secureServer - instance of the QSISecure class, a singleton
     * m_providerID   - a name assigned by the systems manager to the
     *                  communicating machines.
     * m_consumerID   - a name assigned by the systems manager to
     *                  identify each user.
     */
    private QSISecureBase m_secureServer = null;
    private String        m_providerID   = null;
    private String        m_consumerID   = null;

    /**
     * This constructor sets the provider to a default value.
     */
    public QSISecureAgent() throws QSISecureBadKeyFile
      {
        this( QSIBaseKey.PROVIDER_TAG );
      }

    /**
     * Constructor. Initialize this agent for encoding and decoding
     * secure messages.
     *
       @param providerID The provider of the service
       @exception QSISecureBadKeyFile This is thrown if the secure server cannot be obtained.
     */
    public QSISecureAgent( String providerID ) throws QSISecureBadKeyFile
    {
        try	{
            // Start the QSISecure Singleton
                m_secureServer = QSISecureBase.getInstance();
                m_providerID = providerID;
        }  
        catch (Exception e) 
        {
	    throw new QSISecureBadKeyFile( "QSISecure::QSISecureAgent() for providerID: " + providerID);
        }

   }

    /**
     * Digest a message string
     * @param plainText The message to be digested
     * @param userID The user of interest
     * @return The digested message
     */
    public String digestMessage( String plainText, String userID) 
        throws NoSuchAlgorithmException,  SignatureException, QSISecureBadKeyFile, QSISecureBadUserID
    {

      m_consumerID = userID;

      return m_secureServer.getQSIBase64DigestOf( plainText);
    }

      
    /**
     * Check a signed message is not changed: presumably sent by the
     * payment server.
     * @param packedData The packed data consisting of the message and its signature.
     * @param pubKey RSAKey instance holding the public key
     * @return If security valid
     */
    public boolean validMessage( PackData packedData, RSAKey pubKey ) 
        throws SignatureException,  NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException
     {
        m_secureServer.setPubKey ( pubKey);
        return m_secureServer.isContextValid( packedData.getData(),packedData.getSignature() );
     }
      
      
    /**
     * Help to set the consumer ID
     * @param userID The user ID
     */
    public void setConsumerID( String userID )
     {
        m_consumerID = userID;
     }

    /**
     * Check a secure message is not changed. Same as the method above except
     * that the key file is used instead of the actual values.
     * @param packedData  The packed data consisting of unenciphered message and signature
     * @param publicKeyFile The file containing the public RSA key
     * @return If the MAC of packedData is consistent
     */
    public boolean validMessageUsingKeyFile( PackData packedData, String publicKeyFile ) 
        throws SignatureException,  NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException
     {
	m_secureServer.setPubKey(publicKeyFile);
	return m_secureServer.isContextValid( packedData.getData(), packedData.getSignature() );
     }


      /**
       * Secure a cleartext message using key File. This version uses the files
       * directly instead of the actual data.
       * @param plainText The message to be secured
       * @param publicKeyFile The file containing the public RSA key
       * @param privateKeyFile The file containing the private RSA key
       * @param encFormat What encryption to use for these messages
       * @return The secured message
      */
      public String secureMessageUsingKeyFile( String plainText, String publicKeyFile,
                                               String privateKeyFile, int encFormat )
              throws NoSuchAlgorithmException,SignatureException, NoSuchProviderException, QSISecureBadKeyFile, GeneralSecurityException
      {
          try     {
              m_secureServer.setPubKey(publicKeyFile);
              m_secureServer.setPrivKey(privateKeyFile);
              return secureMsg (plainText, encFormat);
            }
          catch (FileNotFoundException e)
            {
              throw new QSISecureBadKeyFile("secureMssageUsingKeyFile file not found");
            }
      }


      /** 
       * Decrypt a secured message
       * @param anEncryptedString The encrypted signed message
       * @param privateKeyFile The file containing the private RSA key
       * @param encFormat Encryption type to use
       * @return The decrypted message
       */
      public PackData decryptMessageUsingKeyFile( String anEncryptedString, String privateKeyFile, int encFormat )
              throws NoSuchAlgorithmException,SignatureException,  QSISecureBadKeyFile, DecryptSecureMsgNotFromClient, GeneralSecurityException
      {
          try  {
              m_secureServer.setPrivKey(privateKeyFile);
              return decryptMsg( anEncryptedString, encFormat );
          } catch (PackDataException e) {
            throw new DecryptSecureMsgNotFromClient ("QSISecureAgent::decryptMessageusingKeyFile " + e.toString() );
          } catch (java.io.FileNotFoundException e) {
          throw new QSISecureBadKeyFile ("QSISecureAgent::decryptMessageusingKeyFile " + e.toString() );
          }
     }


      /**
       * Digest a message given the key file paths.
       * @param plainText The text to be digested
       * @param publicKeyFile The public key file
       * @param privateKeyFile The private key file
       * @return The Base64 digest of "plainText"
       */
      public String digestMessageUsingKeyFile( String plainText, String publicKeyFile,
                                               String privateKeyFile )
              throws NoSuchAlgorithmException, QSISecureBadKeyFile
      {
        try     {   
          m_secureServer.setPubKey(publicKeyFile);
          m_secureServer.setPrivKey(privateKeyFile);
          return m_secureServer.getQSIBase64DigestOf( plainText);
            }
        catch (java.io.FileNotFoundException e) 
            {
              throw new QSISecureBadKeyFile ("QSISecureAgent::deigestMessageusingKeyFile " + e.toString() ); 
            }
      }

      /**
       * Secure a message according to encFormat:<br>
       * <ul>
       * <li>ENC_FORMAT_PLAIN - No encipherment</li>
       * <li>ENC_FORMAT_ENVELOPED - Signed and enveloped</li>
       * <li>otherwise - Signed and RSA encrypted</li>
       * </ul>
       */
      private String secureMsg( String plainText, int encFormat )
          throws GeneralSecurityException, QSISecureBadKeyFile {

         String results = plainText;
         m_log.debug("QSISecureAgent.secureMsg, length of input is " + plainText.length() + ", encFormat is " + encFormat );

         switch (encFormat) 
         {
            case SecureDocument.ENC_FORMAT_ENVELOPED:
            {
                
                results = m_secureServer.envelopePackedData (m_secureServer.signPackMsg(plainText));
                break;
            }
            case SecureDocument.ENC_FORMAT_PLAIN:
            {
                break;
            }
            default:  // QSISecure.ENC_FORMAT_RSA
            {
                results = m_secureServer.encryptPackedData (m_secureServer.signPackMsg(plainText));
                break;
            }
         }
        return results;

      }


      /**
       * Un-secures a message according to encFormat:<br>
       * <ul>
       * <li>ENC_FORMAT_PLAIN - No encipherment</li>
       * <li>ENC_FORMAT_ENVELOPED - Enveloped</li>
       * <li>otherwise - RSA encrypted</li>
       * </ul>
       * @param cipherText The ciphered text to be decrypted
       * @param encFormat The type of encryption to use
       * @return The decrypted text
       */
      private PackData decryptMsg( String cipherText, int encFormat )
          throws GeneralSecurityException, QSISecureBadKeyFile, PackDataException
      {

         PackData results = null;

         m_log.debug("QSISecureAgent.decryptMsg, length of input is " + cipherText.length() + ", encFormat is " + encFormat );

         switch (encFormat)
         {
            case SecureDocument.ENC_FORMAT_ENVELOPED:
            {
                results = m_secureServer.unenvelopeSecure(cipherText);
                break;
            }
            case SecureDocument.ENC_FORMAT_PLAIN:
            {
                // A plain message carries no signature.
                results = new PackData (cipherText, new byte[0] );
                break;
            }
            default:  // QSISecure.ENC_FORMAT_RSA
            {
               results = m_secureServer.decryptSecure( cipherText );
               break;
            }
         }
         return results;

      }
}
