package PaymentClient.messages;

import QSI.PaymentServer.SSL.DOParameterException;

/**
 * The interface representing the functionality required for all of our
 * digital order implementations.
 * All digital order implementations should extend this model to ensure
 * that each basic digital order functionality is present.
 */
public interface DigitalOrder extends DigitalDocument
{

    /**
     * Returns the uniquely identifiable key which represents this digital
     * order.
     *
     * @return a String representing the digital order's key.
     */
    public String getDigitalOrderKey();
    
    /**
     * Validates the state of this digital order to ensure that each mandadory field
     * exists appropriately.
     *
     * @return true if the DigitalOrder is valid for sending to the server.
     * @throws DOParameterException if a DigitalOrder field is of the wrong data type, 
     * or if it is an invalid data length.
     */
    public boolean validate() throws DOParameterException;

    /**
     * Set the encryption format to be used for the digital order.
     *
     * @param encFormat The encryption format
     */
    public void setEncryptionFormat(int encFormat);
}
