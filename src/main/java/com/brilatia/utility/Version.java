package com.brilatia.utility;

import PaymentClient.PaymentClientException;

import java.util.StringTokenizer;

/**
 * This class wraps a utility to determine the version of this client
 */

public
class Version
{
    /* Name of the version file*/
    private static final String VERSION_FILE = "Version.properties";
    /** Property tag for client version */
    private static final String CLIENT_VERSION_TAG = "ClientVersion";

    /** No version string may be specified */
    public static final String NO_VERSION = "0.0.0.0";  // major.minor.mr.unplanned e.g. 3.0.2.0

    private String m_fullClientVersion;
    private int    m_clientVersionInt = 0;
    private String m_clientVersion;

    /**
     * Constructor obtains version string from the properties file
     * and translates it into a single version number
     *
     * @throws PaymentClientException on error
     */
    public Version()
        throws PaymentClientException {

        PropertyFile prop = new PropertyFile(VERSION_FILE);
        m_fullClientVersion = prop.getString(CLIENT_VERSION_TAG);
        // A malformed version in the file makes construction fail with PaymentClientException.
        m_clientVersionInt = getVersionNumber(m_fullClientVersion);
        m_clientVersion = String.valueOf(m_clientVersionInt);
    }

    /**
     * Returns the client Version in the form A.B.C.D
     */
    public String
    getFullClientVersion() {
        return m_fullClientVersion;
    }

    /**
     * Returns the client version number as a string, see getClientVersionNumber()
     */
    public String
    getClientVersion() {
        return m_clientVersion;
    }

    /**
     * Used for comparing version ints to client versions - 6.0.1.0 = 6000100
     */
    public int
    getClientVersionNumber()
        throws PaymentClientException
    {
        return m_clientVersionInt;
    }

    /**
     * given a.b.c.d, it returns a * 1000000 + b * 10000 + c * 100 + d
     */
    public static int
    getVersionNumber(String versionString)
        throws PaymentClientException {
        // StringTokenizer skips empty tokens, so "3.0..2.0" has four fields and is read as
        // 3.0.2.0. A null string throws NullPointerException here.
        StringTokenizer tokenizer = new StringTokenizer(versionString, ".");

        int tokCount = 0;
        int versionNumber = 0;
        try {
            while (tokenizer.hasMoreTokens()) {
                String tok = tokenizer.nextToken();
                switch (tokCount) {
                    case 0: versionNumber += (Integer.parseInt(tok) * 1000000); break;
                    case 1: versionNumber += (Integer.parseInt(tok) * 10000); break;
                    case 2: versionNumber += (Integer.parseInt(tok) * 100); break;
                    case 3: versionNumber += (Integer.parseInt(tok) * 1); break;
                    default: break;
                }
                tokCount++;
            }
            // More than four fields are read but ignored by the default case and then rejected
            // here, as are fewer than four.
            if (tokCount != 4) {
                throw new PaymentClientException(QsiError.BADDO_VERSION, "Payment Client version '" + versionString +
                                                 "' not in correct format, " +
                                                 "Must be in the format major.minor.mr.unplanned, " +
                                                 "e.g. 3.0.2.0");
            }
        } catch (NumberFormatException ex) {
            // A non-numeric field is reported with the same error as a wrong field count.
            throw new PaymentClientException(QsiError.BADDO_VERSION, "Payment Client version '" + versionString +
                                             "' not in correct format, " +
                                             "Must be in the format major.minor.mr.unplanned, " +
                                             "e.g. 3.0.2.0");
        }

        return versionNumber;
    }

}
