package QSI.QSISecurity;

/**
 * A class to encrypt and decrypt via the RC4 algorithm.
 */
public class RC4
{
    /**
     * The key as a byte array.
     */
    private byte[] m_key;
    /**
     * The current internal state.
     */
    private short[] m_state = null;
    private short   m_x;
    private short   m_y;
    /**
     * The context length.
     */
    private static final int CONTEXT_LENGTH = 256;
    /**
     * Create a new instance of <code>RC4</code>.
     */
    public RC4(byte[] key)
    {
        m_key = key;

        // Initialize the state
        m_state = new short[CONTEXT_LENGTH];
        prepare(m_key);
    }

    /**
     * Encrypt the provided text.
     * @param in The text to encrypt.
     */
    public byte[] doFinal(byte[] in)
    {
        return doFinal(in, 0, in.length);
    }
    
    /**
     * Encrypt the provided text.
     * @param in The buffer to encrypt from
     * @param offset The offset in the buffer to start at.
     * @param len The amount of data to encrypt.
     */
    public byte[] doFinal(byte[] in, int offset, int len)
    {
        byte[] tmp = new byte[len];
        for ( int i = 0; i < len; i++ )
        {
            tmp[ i ] = cipher( in[ i + offset ] );
        }
        return tmp;
    }
    
    /**
     * Setup the state based on the raw key bytes.
     */
    private void prepare(byte[] data)
    {
        int index1 = 0;
        int index2 = 0;

        m_x = 0;
        m_y = 0;

        // Initialize the state
        for ( short i = 0; i < m_state.length; i++ )
        {
            m_state[ i ] = i;
        }

        // Do the RC4 algorithm
        short tmp;
        for ( int i = 0; i < m_state.length; ++i )
        {
            index2 = ( ( data[ index1 ] & 0xff ) + m_state[ i ] + index2 ) % CONTEXT_LENGTH;

            // Swap index1 -> index2
            tmp = m_state[ i ];
            m_state[ i ] = m_state[ index2 ];
            m_state[ index2 ] = tmp;

            // If we've exhausted the key wrap it around
            index1 = ( ( index1 + 1 ) % data.length );
        }
    }

    /**
     * Cipher the specified input via the RC4 algorithm.
     * @param plainText is the the bytes to cipher.
     */
    public byte cipher(byte plainText)
    {
        int x = m_x;
        int y = m_y;
        x = ( x + 1 ) % CONTEXT_LENGTH;
        y = ( m_state[ x ] + y ) % CONTEXT_LENGTH;

        // Now swap the positions of x & y
        short tmp;
        tmp = m_state[ x ];
        m_state[ x ] = m_state[ y ];
        m_state[ y ] = tmp;

        // Grab the next XOR byte index
        int xorIndex = ( m_state[ x ] + m_state[ y ] ) % CONTEXT_LENGTH;

        // Save state
        m_x = (short) x;
        m_y = (short) y;

        // Now XOR the input against the state index
        return (byte) ( ( ( plainText ^ m_state[ xorIndex ] ) & 0xff ) );
    }


}
