package QSI.PaymentServer.SSL;

import com.brilatia.utility.logging.Logging;
import com.brilatia.utility.logging.LoggingDelegate;

import java.util.Hashtable;

/**
 * This class holds a static map of full-key to short-key mappings
 * as well as when they were introduced in the Payment Client
 *
 */
public class DigitalReceiptField {

    /** The library logger. */
    private static final LoggingDelegate m_log =
             Logging.getInstance().getDelegate(DigitalReceiptField.class);
    private static final PCVersion PC_3_0 = new PCVersion("3072");
    private static final PCVersion PC_3_1_0_0 = new PCVersion("3010000");
    /**
     * Both maps hold the same KeyMap objects, one map keyed by each side. These fields must stay
     * above the static block because static initializers run in textual order. Moved below it,
     * addKey would meet null maps.
     */
    private static final Hashtable FULLKEYS_TO_SHORTKEYS = new Hashtable(64);
    private static final Hashtable SHORTKEYS_TO_FULLKEYS = new Hashtable(64);

    /**
     *  Registers the full key, the short key used in the communication between
     *  the client and the server, and the client version that introduced each field.
     */
    static
    {
        // Full keys must be unique, and so must short keys. A duplicate overwrites the earlier
        // entry in one map while the other map still points at the old KeyMap. The version given
        // is the first client that understands the short key; older clients are sent the full key.
        addKey(DigitalReceipt.SESSION_ID_NAME,         "z00", PC_3_0);
        addKey(DigitalReceipt.ORDER_INFO_NAME,         "z01", PC_3_0);
        addKey(DigitalReceipt.MERCHANT_ID_NAME,        "z02", PC_3_0);

        addKey(DigitalReceipt.PURCHASE_AMOUNT_NAME,    "z03", PC_3_0);
        addKey(DigitalReceipt.PURCHASE_AMOUNT_INTEGER, "z04", PC_3_0);
        addKey(DigitalReceipt.LOCALE_ID_NAME,          "z05", PC_3_0);
        addKey(DigitalReceipt.RECEIPT_NO_NAME,         "z06", PC_3_0);
        addKey(DigitalReceipt.ACQ_RESPONSE_CODE_NAME,  "z07", PC_3_0);

        addKey(DigitalReceipt.QSI_RESPONSE_CODE_NAME,  "z08", PC_3_0);
        addKey(DigitalReceipt.AUTHORIZE_ID_NAME,       "z09", PC_3_0);
        addKey(DigitalReceipt.BATCH_NO_NAME,           "z0A", PC_3_0);
        addKey(DigitalReceipt.TRANSACTION_NO_NAME,     "z0B", PC_3_0);
        addKey(DigitalReceipt.DR_NAME,                 "z0C", PC_3_0);

        addKey(DigitalReceipt.ID_NAME,                 "z0D", PC_3_0);
        addKey(DigitalReceipt.TRANS_TYPE_NAME,         "z0E", PC_3_0);
        addKey(DigitalReceipt.ERROR,                   "z0F", PC_3_0);
        addKey(DigitalReceipt.RESULT,                  "z10", PC_3_0);
        addKey(DigitalReceipt.REWARD_POINTS,           "z11", PC_3_0);

        addKey(DigitalReceipt.TOPUP_AMOUNT,            "z12", PC_3_0);
        addKey(DigitalReceipt.CARD_TYPE,               "z13", PC_3_0);
        addKey(DigitalReceipt.MERCHANT_TXN_REF,        "z14", PC_3_0);
        addKey(DigitalReceipt.FOUND_MULTIPLE_DRS,      "z15", PC_3_0);
        addKey(DigitalReceipt.DR_EXISTS,               "z16", PC_3_0);

        addKey(DigitalReceipt.ACQ_AVS_RESPONSE_CODE_NAME,  "z17", PC_3_0);
        addKey(DigitalReceipt.AVS_RESPONSE_CODE_NAME,  "z18", PC_3_0);
        addKey(DigitalReceipt.ACQ_CSC_RESPONSE_CODE_NAME,  "z19", PC_3_0);

        addKey(DigitalReceipt.CSC_RESPONSE_CODE_NAME,  "z1A", PC_3_0);
        addKey(DigitalReceipt.AVS_REQUEST_LEVEL_NAME,  "z1B", PC_3_0);
        addKey(DigitalReceipt.CSC_REQUEST_LEVEL_NAME,  "z1C", PC_3_0);
        addKey(DigitalReceipt.AVS_STREET_NAME,  "z1D", PC_3_0);
        addKey(DigitalReceipt.AVS_CITY_NAME,  "z1E", PC_3_0);

        addKey(DigitalReceipt.AVS_STATE_NAME,  "z1F", PC_3_0);
        addKey(DigitalReceipt.AVS_POSTCODE_NAME,  "z20", PC_3_0);
        addKey(DigitalReceipt.AVS_COUNTRY_NAME,  "z21", PC_3_0);

        addKey(DigitalReceipt.THREEDSECURE_ACQ_ECI,  "z22", PC_3_0);

        addKey(DigitalReceipt.THREEDSECURE_CAVV,  "z23", PC_3_0);
        addKey(DigitalReceipt.THREEDSECURE_XID,  "z24", PC_3_0);
        addKey(DigitalReceipt.ATHN_UNDETERMINED_CODE,  "z25", PC_3_0);

        addKey (DigitalReceipt.SECURE_CODE_VER_TYPE,  "z26", PC_3_1_0_0);
        addKey (DigitalReceipt.SECURE_CODE_VER_STATUS,  "z27", PC_3_1_0_0);
        addKey (DigitalReceipt.SECURE_CODE_VER_TOKEN,  "z28", PC_3_1_0_0);
        addKey (DigitalReceipt.SECURE_CODE_VER_SEC_LEVEL,  "z29", PC_3_1_0_0);

        addKey (DigitalReceipt.SECURE_CODE_3DS_ECI,  "z2A", PC_3_1_0_0);
        addKey (DigitalReceipt.SECURE_CODE_3DS_STATUS,  "z2B", PC_3_1_0_0);
        addKey (DigitalReceipt.SECURE_CODE_3DS_ENROLLED,  "z2C", PC_3_1_0_0);

        addKey (DigitalReceipt.PURCHASECARD_COMODITY_CODE,  "z2D", PC_3_1_0_0);
        addKey (DigitalReceipt.PURCHASECARD_PURCH_IDENT,  "z2E", PC_3_1_0_0);
        addKey (DigitalReceipt.PURCHASECARD_CUST_REF_NO,  "z2F", PC_3_1_0_0);
    }

    /**
     *  Add a new full to short key mapping
     *  @param fullKey   the full key (what the sysetm internally uses)
     *  @param shortKey  the short key (what is sent across to the client)
     *  @param introVer  the version of the payment client that first incorporated this field
     */
    private static void addKey(String fullKey, String shortKey, PCVersion introVer)
    {
        // Hashtable rejects null keys and values, so every argument here must be non-null.
        KeyMap km = new KeyMap(fullKey, shortKey, introVer);
        SHORTKEYS_TO_FULLKEYS.put(shortKey, km);
        FULLKEYS_TO_SHORTKEYS.put(fullKey, km);
    }

    /** Internal constructor for data bean class */
    private DigitalReceiptField()
    {
        super();
    }

    /**
     * Get the short key for a given full key from a client of a certain version.
     *
     * Note: This method accepts already encoded keys and does not un-mangle
     *       them - make sure only full keys are passed in here.
     *
     * @param key           the full key to transform
     * @param clientVersion the pc version of the client
     * @return key        short key for the full key (or original key if not known)
     */
    public static String getShortKey(String key, PCVersion clientVersion)
    {
        // Hashtable.containsKey throws on null, so a null key is returned unchanged before the
        // lookup.
        if (key == null)
        {
            m_log.debug("The full key is null. No full to short key mapping was performed.");
            return key;
        }

        if ( FULLKEYS_TO_SHORTKEYS.containsKey(key) )
        {
            KeyMap km = (KeyMap)FULLKEYS_TO_SHORTKEYS.get(key);
            // clientVersion must not be null. Example: VerType is introduced at 3010000. For a
            // 3072 client it stays "DigitalReceipt.VerType"; for 3010000 or later it becomes
            // "z26".
            String retVal = (km.getIntroducedVersion().compareTo(clientVersion) <= 0) ? km.getShortKey() : key;
            m_log.debug("The full key ["+key+"] is known by the client "+clientVersion+" as ["+retVal+"]");
            return retVal;
        }
        else
        {
            // Unknown keys pass through unchanged, so fields missing from the table are sent under
            // their full names.
            m_log.debug("The full key ["+key+"] is unknown. Returning ["+key+"]");
            return key;
        }
    }

    /**
     * Get the full key for a given short key.
     *
     * Note: This method accepts already encoded keys and does not un-mangle
     *       them - make sure only short keys are passed in here.
     *
     * @param key            the short key to transform
     * @return key         full key for the short key (or original key if not known)
     */
    public static String getFullKey(String key)
    {
        if (key == null)
        {
            m_log.debug("The short key is null. No short to full key mapping was performed.");
            return key;
        }

        // This lookup ignores client version: any registered short key maps back to its full key.
        if ( SHORTKEYS_TO_FULLKEYS.containsKey(key) )
        {
            KeyMap km = (KeyMap)SHORTKEYS_TO_FULLKEYS.get(key);
            m_log.debug("The short key ["+key+"] is known as ["+km.getFullKey()+"]");
            return km.getFullKey();
        }
        else
        {
            m_log.debug("The short key ["+key+"] is unknown. Returning ["+key+"]");
            return key;
        }
    }


    /**
     * A small data structure to hold key mapping information
     */
    static class KeyMap
    {
        /**
         * Never changed after construction. One instance is shared by both lookup tables.
         */
        private String     m_fullKey;
        private String     m_shortKey;
        private PCVersion  m_introVersion;

        public KeyMap(String fullKey, String shortKey, PCVersion introVer)
        {
            m_fullKey = fullKey;
            m_shortKey = shortKey;
            m_introVersion = introVer;
        }

        public String getFullKey()
        {
            return m_fullKey;
        }

        public String getShortKey()
        {
            return m_shortKey;
        }

        public PCVersion getIntroducedVersion()
        {
            return m_introVersion;
        }
    }
}
