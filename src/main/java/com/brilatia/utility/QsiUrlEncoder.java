package com.brilatia.utility;

import com.brilatia.utility.logging.Logging;
import com.brilatia.utility.logging.LoggingDelegate;

/**
 Supports subsituting '+' -> '.', '=' -> '_', and '/' -> '*'.
 General operation is:
 <OL>
 <LI>Encode()
 <LI>Decode()
 </OL>
 */
public class QsiUrlEncoder
{
    /**
     * decode maps every '.', '_' and '*' back, so a round trip is exact only if Base64.encode
     * never emits those characters.
     */
    private static char m_subTable[][] = { {'+', '.'}, {'=','_'}, {'/','*'} };
    private static final int ORIGINAL = 0;
    private static final int SUBSTITUTED = 1;
    private static final LoggingDelegate m_log = Logging.getInstance().getDelegate(QsiUrlEncoder.class);
    /**
     * Translates raw binary to web safe. No more illegal characters.
     * Note that upon conversion, the original character is translated
     * into a web safe character presumably this causes a loss of information. However,
     * by virtue of the fact that the original algorithm by which characters were
     * assigned to binaries is freely available, we have not lose information.
     * Consider the case when translation XYZ->ABC occurs. Now consider the
     * case when original translation occurs at receiver, i.e. ABC->XYZ.
     * Because of the common known algorithm, the receiver can perform a corresponding
     * untranslation, i.e. ABC->XYZ.
     */
    public static char[] encode(byte[] in)
    {
        Assert.isNotNull(in);
        // translate from binary to character
        char[] out = Base64.encode(in);

       // substitute characters
        for (int i = 0; i < out.length; i++)
            for (int j = 0; j < m_subTable.length; j++)
                if (out[i] == m_subTable[j][ORIGINAL])
                    out[i] = m_subTable[j][SUBSTITUTED];

        return out;
    }

    public static String encodeToString(byte[] in)
    {
        return new String(encode(in));
    }


    /**
     Decodes a provided char[]. Supplied char[] is assumed to be encoded
     using the Web-safe base64 algo.

     @param       encoded           char[]
     @return                        byte[]
     */
    public static byte[] decode(char[] encoded)
    {
        Assert.isNotNull("QsiUrlEncoder.decode(char[]) must be supplied a non-null char[]", encoded);
        Assert.isTrue("QsiUrlEncoder.decode(char[]) must be supplied a non-empty char[]", encoded.length > 0);

        // Ignore trailing '\n' and '\r' characters appended to the input
        int len;
        // Counts down past trailing '\n' and '\r' characters; len ends as the length of the data
        // to decode.
        for (len = encoded.length; len > 0 && ((encoded[len-1] == '\n') || (encoded[len-1] == '\r')); len--);

        char[] temp = null;
        // Copies only when something was trimmed. Otherwise temp is the caller's own array, and
        // the substitution below rewrites it in place.
        if (len < encoded.length)
        {
            temp = new char[len];
            System.arraycopy(encoded, 0, temp, 0, len);
        }
        else
            temp = encoded;

        // substitute
        for (int i = 0; i < temp.length; i++)
            for (int j = 0; j < m_subTable.length; j++)
                if (temp[i] == m_subTable[j][SUBSTITUTED])
                {
                    temp[i] = m_subTable[j][ORIGINAL];
                    // break limits each character to one reverse substitution.
                    break;
                }

        return Base64.decode(temp);
    }

    /**
     * Overload of decode()
     */
    public static byte[] decode(String encoded)
    {
        Assert.isNotNull(encoded);
        // toCharArray returns a new array, so this overload never alters the caller's data.
        return decode(encoded.toCharArray());
    }

}
