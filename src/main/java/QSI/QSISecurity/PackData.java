package QSI.QSISecurity;

import com.brilatia.utility.logging.Logging;
import com.brilatia.utility.logging.LoggingDelegate;

import java.io.IOException;

/**
 * This class is responsible for encapsulating the data and its signature
 * into a packed data stream.
 */
public class PackData {
	private String data = null; //data to be sent on
	private byte[] signature = null; //signature to send data with
	private static final LoggingDelegate m_log =
			Logging.getInstance().getDelegate(PackData.class);


	/**
	 * Constructs an empty PackData element.
	 */
	PackData(){
	}

	/**
	 * Constructs a PackData element from the given data
	 * string and digital signature.
	 *
	 * @param  input String to be placed in the data field.
	 * @param  aSignature bytes to be copied into the signature field.
	 */
	PackData(String input, byte[] aSignature){
		data = input;
		signature = new byte[aSignature.length];
		for(int i=0;i<aSignature.length;i++)
			signature[i] = aSignature[i];
	}

	public byte[] getPackedData() {
		byte[] result = null;

		try {
			// write data and signature to the ByteArrayStream
			java.io.ByteArrayOutputStream sw = new java.io.ByteArrayOutputStream();
			java.io.DataOutputStream oos = new java.io.DataOutputStream(sw);
			oos.writeInt(data.getBytes().length); //write the string length
			oos.write(data.getBytes());

			oos.writeInt(signature.length);
			for(int i=0;i<signature.length;i++)
				oos.writeByte(signature[i]);

			result = sw.toByteArray();
			oos.close();

		} catch (final Throwable t) {
			m_log.warn("Exception has been caught :",t);
		}
		return result;
	}

	public void unPackData(byte[] inStream) throws PackDataException {
		java.io.ByteArrayInputStream bais = new java.io.ByteArrayInputStream(inStream);
		String strParam;
		byte[] theSignature;

		//read data & signature from the ByteArrayStream
		java.io.DataInputStream dis = new java.io.DataInputStream(bais);

		try{
			int theLength = dis.readInt();
			if (theLength < 0 || theLength > dis.available())
				throw new PackDataException("Too few data members - inStream: " + inStream);
			byte[] inData = new byte[theLength];

			dis.read(inData, 0, theLength);
			strParam = new String(inData);
		}catch (IOException e){
			throw new PackDataException("Too few data members - inStream: " + inStream);
		}

		data=strParam;
		
		try{
			int theLength = dis.readInt();
			if (theLength < 0 || theLength > dis.available())
				throw new PackDataException("Too few data members - signature" + inStream);
			theSignature = new byte[theLength];

			for (int i = 0; i < theLength; i++)
				theSignature[i] = dis.readByte();
		}catch(IOException e){
			throw new PackDataException("Too few data members - signature" + inStream);
		}
		
		signature = theSignature;
	}
	
	/**
	 *  Used to retrieve the data string for this object.
	 *
	 * @return String  unencrypted data that has been previously set in
	 * PackData.
	 */
	public String getData(){
		return data;
	}

	/**
	 * Used to retrieve the bytes for this objects signature.
	 *
	 * @return byte[]  The signature array.
	 */

	public byte[] getSignature(){
		return signature;
	}
}
