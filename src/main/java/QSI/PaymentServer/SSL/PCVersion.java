package QSI.PaymentServer.SSL;

 /**
 * The payment client version class is used to parse and make
 * easily comparable a given payment client version
 * Payment client version numbers once 3.0 follow the format
 * <Major Version>.<Minor Version>.<maintenance release>.<unplanned release>.
 *
 * These are represented as an integer in the format
 *  <Major Version><Minor Version><maintenance release><unplanned release>
 *  e.g 3.1.2.4 would be 3010204
 */
public class PCVersion implements Comparable
{
    // first version that has the remaining digits displayed
    private final static int LONG_VERSION_FORMAT = 3000101;

    // array index values
    private static final int MAJOR = 0;
    private static final int MINOR = 1;
    private static final int MAINTENANCE = 2;
    private static final int UNPLANNED = 3;
    private static final String DELIMITER = ".";

    /**
     * Maintenance and unplanned stay 0 for old-format numbers.
     */
    private int[] m_version = new int[4];
    private int m_pcVersionNumber;


    public PCVersion( String pcVersionNumber )
    {
        super();
        try
        {
            // Null or non-numeric input is rethrown as IllegalArgumentException, not
            // NumberFormatException.
            m_pcVersionNumber  = Integer.parseInt(pcVersionNumber);
        }
        catch (NumberFormatException ex)
        {
            throw new IllegalArgumentException("PaymentClient version number" +
                    pcVersionNumber + " is not  a valid number");
        }

            // assume older format
        if (m_pcVersionNumber < LONG_VERSION_FORMAT)
        {
            // older versions are encoded as major * 1024 + minor
            m_version[MAJOR] = m_pcVersionNumber/1024;
            // Example: 3072 gives major 3, minor 0, and 2051 gives major 2, minor 3.
            m_version[MINOR] = m_pcVersionNumber  % 1024;
        }
        else
        {
            // Each part below the major takes two decimal digits. For example, 3010204 gives 3, 1,
            // 2, 4. A minor, maintenance or unplanned part above 99 cannot be expressed.
            int total = 0;
            // major versions are displayed by integer division
            m_version[MAJOR] = m_pcVersionNumber/1000000;
            total += m_version[MAJOR] * 1000000;
            // minor versions are displayed by the next two digits
            m_version[MINOR] = (m_pcVersionNumber - total)/10000;
            total += m_version[MINOR]*10000;
            // the next two digits are maintenance releases
            m_version[MAINTENANCE] = (m_pcVersionNumber - total)/100;
            total += m_version[MAINTENANCE]*100;
            // unplanned releases are the remaining digits
            m_version[UNPLANNED] = m_pcVersionNumber - total;
        }
    }

    public int getMajorVersion()
    {
        return m_version[MAJOR];
    }

    public int getMinorVersion()
    {
        return m_version[MINOR];
    }

    public int getMaintenanceRelease()
    {
        return m_version[MAINTENANCE];
    }

    public int getUnplannedRelease()
    {
        return m_version[UNPLANNED];
    }

    public int getVersionNumber()
    {
        return m_pcVersionNumber;
    }

    /**
     * Compares this object with the specified object for order.
     * Returns a negative integer, zero, or a positive integer as this
     * object is less than, equal to, or greater than the specified object.
     *
     * @param obj the object to be compared.
     * @return a negative integer, zero, or a positive integer as this
     * object is less than, equal to, or greater than the specified object.
     * @throws ClassCastException if the specified object's type prevents it
     *                            from being compared to this Object.
     */
    public int compareTo(Object obj)
    {
        // Ordering uses only the raw number, so old-format and long-format values compare as plain
        // integers. A null or non-PCVersion argument throws.
        PCVersion compareTarget = (PCVersion) obj;

        // compare the numeric version numbers
        if (this.getVersionNumber() < compareTarget.getVersionNumber())
        {
            return -1;
        }
        else if (this.getVersionNumber() > compareTarget.getVersionNumber())
        {
            return 1;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Compares this PaymentClient version object with the specified object for equality.
     *
     * @param other the Object to be compared for equality
     * @return <code>true</code> if the specified object is equal to this object.
     */
    public boolean equals(Object other)
    {
        if (this == other)
        {
            return true;
        }
        else if (!(other instanceof PCVersion))
        {
            return false;
        }
        PCVersion pcVersion = (PCVersion)other;
        // Equal exactly when the raw version numbers match.
        return (this.compareTo(pcVersion) == 0);
    }

    /**
     * Returns a hash code for this version, the raw version number, so that equal versions
     * hash alike.
     */
    public int hashCode()
    {
        return m_pcVersionNumber;
    }

    /**
     * Returns a string representation of this payment client version object. This
     * format is specified below in the format
     * <major>.<minor>.<maintenance>.<unplanned>
     *
     * @return a string representation of this payment client version object
     */
    public String toString()
    {
        String versionStr = m_version[MAJOR] + DELIMITER +
                m_version[MINOR];
        // if this is a long format version number, also display maintenance and unplanned releases
        if (m_pcVersionNumber >= LONG_VERSION_FORMAT)
        {
            versionStr += DELIMITER + m_version[MAINTENANCE] +
                    DELIMITER + m_version[UNPLANNED];
        }
        return versionStr;
    }
}
