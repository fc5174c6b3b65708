package PaymentClient.messages;

/**
 * The base set of functionality required by all of our digital documents.
 * Currently these include the Digital Order and the Digital Receipt.
 */
public interface DigitalDocument
{
    /**
     * Returns the digital document as a base 64 encoded string representing
     * an encrypted stream of data.
     *
     * @return a String representing the encrypted digital document data.
     */
    public String getEncryptedData();

    /**
     * Returns the digital document data as string representing the
     * plain text content.
     *
     * @return a String representing the digital document data.
     */
    public String getDecryptedData();
    
}
