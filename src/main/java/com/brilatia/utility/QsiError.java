/*
 * Defines a fixed set of severity-tagged numeric status codes as singleton objects of one class,
 * built once when the class initialises. Each constant is made through one of three factory
 * helpers that pick the level letter, and the private constructor adds every new instance to a
 * shared registry vector in creation order. Callers compare codes by identity, list them all with
 * getErrors, or map a number back to its object with getInstance. Deserialization goes through the
 * same registry lookup, so a code read from a stream resolves to the existing object and identity
 * comparison keeps working.
 */
package com.brilatia.utility;

import com.brilatia.utility.logging.Logging;
import com.brilatia.utility.logging.LoggingDelegate;

import java.io.InvalidObjectException;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Uses the type-safe constant pattern: the only constructor is private, so the objects built in
 * the static block below are the only ones the class creates itself. Serializable is implemented
 * so these codes can travel inside serialized objects, and readResolve maps each one back onto its
 * registered instance.
 */
public class QsiError
implements Serializable
{

    /**
     * Serialization matches this value against the stream's class descriptor, and it is honoured
     * at package access. Changing it makes codes serialized under the old value fail to
     * deserialize with an InvalidClassException.
     */
    static final long serialVersionUID = 5189592463289476465L;
    /**
     * Assigned once in the static block through the project's logging factory, keyed by this
     * class. It is the first assignment in that block, so an exception from the factory would stop
     * class initialisation before any code constant exists.
     */
    private static final LoggingDelegate m_log;
    /**
     * Level letters kept in m_level and used as the first character of each code's string form.
     * The three is-methods compare against them with char equality.
     */
    private static final char ERROR_LEVEL = 'E';
    private static final char WARNING_LEVEL = 'W';
    private static final char INFO_LEVEL = 'I';
    /**
     * These public constants are blank finals, so the compiler requires the static block to assign
     * each exactly once. The value behind each name is fixed by the factory call and number used
     * there.
     */
    public static final QsiError UNDEFINED;
    public static final QsiError BADDO;
    public static final QsiError BADDO_NOTENUFFIELDS;
    public static final QsiError BADDO_TOOMANYFIELDS;
    public static final QsiError BADDO_SESSIONID;
    public static final QsiError BADDO_MERCHANTID;
    public static final QsiError BADDO_AMOUNT;
    public static final QsiError BADDO_LOCALE;
    public static final QsiError BADDO_VERSION;
    public static final QsiError BADDO_EXTRAPARAMS;
    public static final QsiError DR_PARAM;
    public static final QsiError BADDR_EXTRAPARAMS;
    public static final QsiError BADDR;
    public static final QsiError BADDR_NOTENUFFIELDS;
    public static final QsiError BADDR_TOOMANYFIELDS;
    public static final QsiError BADDR_SESSIONID;
    public static final QsiError BADDR_MERCHANTID;
    public static final QsiError BADDR_AMOUNT;
    public static final QsiError BADDR_LOCALE;
    public static final QsiError DR_IDERROR;
    public static final QsiError BADDRDELIVERYURL;
    public static final QsiError BADDRDELIVERYIO;
    public static final QsiError BADTRANSLOGSTRING;
    public static final QsiError BADTRANSLOG_NOTENUFFIELDS;
    public static final QsiError BADTRANSLOG_TOOMANYFIELDS;
    public static final QsiError BADTRANSLOG_AMOUNT;
    public static final QsiError BADTRANSLOG_LOCALE;
    public static final QsiError TRANSLOGFILEERROR;
    public static final QsiError BADQFTMESSAGE;
    public static final QsiError BADACQUIRERTYPE;
    public static final QsiError BADTRANSPORTTYPE;
    public static final QsiError BADMESSAGETYPE;
    public static final QsiError BADMERCHANTTRANSMODE;
    public static final QsiError BADTRANSCOUNTERTYPE;
    public static final QsiError DECRYPTSECUREMSGNOTFROMCLIENT;
    public static final QsiError QSISIGNERREADFROMSTREAMEXCEPTION;
    public static final QsiError DOCOMCREATIONEXCEPTION;
    public static final QsiError PAYMENTCLIENTRECEIPTEXCEPTION;
    public static final QsiError INVALID_PERMISSION;
    public static final QsiError UNSATISFIEDLINK;
    public static final QsiError BADMERCHANTID;
    public static final QsiError BADTRANSMISSION;
    public static final QsiError BADPARSER;
    public static final QsiError BADACQUIRERRESPONSE;
    public static final QsiError TRACEFILEERROR;
    public static final QsiError BADCOOKIE;
    public static final QsiError REMOTE;
    public static final QsiError BADSESSION;
    public static final QsiError BADLOCALE;
    public static final QsiError BADPAYMENTTYPE;
    public static final QsiError NOPAYMENTTYPES;
    public static final QsiError BADGATEWAY;
    public static final QsiError BADSESSIONVALUE;
    public static final QsiError RUNTIMEEXCEPTION;
    public static final QsiError BADPARAM;
    public static final QsiError BADCURRENCY;
    public static final QsiError FILEBACKUPFAIL;
    public static final QsiError FILESAVEFAIL;
    public static final QsiError FILEIOERROR;
    public static final QsiError FILENOTFOUND;
    public static final QsiError FILENOTFOUNDWARN;
    public static final QsiError DB_SQLERROR;
    public static final QsiError DB_NODATABASE;
    public static final QsiError DB_NOCONNECT;
    public static final QsiError DB_BADROWCOUNT;
    public static final QsiError DB_BADVALUEFORMAT;
    public static final QsiError DB_BADLINECOUNT;
    public static final QsiError DB_DUPPRIMARYAGENT;
    public static final QsiError DB_UNKNOWNDATABASETYPE;
    public static final QsiError DB_UNKNOWNTRANSACTIONLEVEL;
    public static final QsiError DB_UNSUPPORTEDTRANSACTIONLEVEL;
    public static final QsiError ILLEGALUSERNAME;
    public static final QsiError ILLEGALPASSWORD;
    public static final QsiError CRYPTO_MISSING_SECURITY_PROVIDER;
    public static final QsiError CRYPTO_KEYSTORE_CREATION;
    public static final QsiError CRYPTO_KEY_NOT_FOUND;
    public static final QsiError CRYPTO_CIPHER_INITIALISATION;
    public static final QsiError CRYPTO_DO_FINAL;
    public static final QsiError CRYPTO_BADMAC;
    public static final QsiError CRYPTO_BAD_MSG_TYPE;
    public static final QsiError CRYPTO_MSG_FORMAT;
    public static final QsiError CRYPTO_SIGNATURE_VERIFY;
    public static final QsiError CRYPTO_SIGNATURE_CREATE;
    public static final QsiError CRYPTO_DER_DECODE;
    public static final QsiError QSISECURENEWKEYEXCEPTION;
    public static final QsiError QSISECUREBADKEYFILE;
    public static final QsiError QSISECUREBADKEYSTORE;
    public static final QsiError QSISECUREBADKEYRETRIEVE;
    public static final QsiError BADDO_WNGENCRYPTFMT;
    public static final QsiError BADDO_WNGENCRYPTSIG;
    public static final QsiError BADTRANSMODE;
    public static final QsiError QSISECUREBADUSERID;
    public static final QsiError QSIBADJCE_KEYID;
    public static final QsiError QSIBADJCE_DECRYPT;
    public static final QsiError QSIBADJCE_ENCRYPT;
    public static final QsiError QSIBADJCE_ALGORITHM;
    public static final QsiError QSIBADJCE_KEY;
    public static final QsiError QSIBADSIGNATURE_KEY;
    public static final QsiError QSIBADRSA_DECRYPT;
    public static final QsiError QSIBADRSA_ENCRYPT;
    public static final QsiError SECURECGIPARAMBADKEYFILE;
    public static final QsiError SECURECGIPARAMBADPRIVKEY;
    public static final QsiError SECURECGIPARAMBADPUBKEY;
    public static final QsiError SECUREBASECONSTRUCT;
    public static final QsiError ACQIRER_ILLEGAL;
    public static final QsiError TRANS_NORMALERROR;
    public static final QsiError TRANS_RECONCILIATIONERROR;
    public static final QsiError COUNTER_EXCEEDMAXERROR;
    public static final QsiError TERMPOOL_ERROR;
    public static final QsiError TERMINAL_GENERICERROR;
    public static final QsiError TERMINAL_NEARLY_FULL;
    public static final QsiError TERMINAL_FULL;
    public static final QsiError TERMINAL_NOTRECONCILESTATE;
    public static final QsiError BADISSUENUMLENGTH;
    public static final QsiError BADCREDITCARD_SPECS;
    public static final QsiError BADCREDITCARD_IN_DB;
    public static final QsiError BADCARDLENGTH;
    public static final QsiError BADCARDNUMBER;
    public static final QsiError BADCARDPREFIX;
    public static final QsiError BADCARDCHECKDIGIT;
    public static final QsiError BADCARDEXPIRYDATE;
    public static final QsiError BADCARDDATELENGTH;
    public static final QsiError BADCARDTYPE;
    public static final QsiError BADCARDSECURECODE;
    public static final QsiError BADCARDCUSTREFNO;
    public static final QsiError BADCARDENQUIRY_CONFIG;
    public static final QsiError BADCARDPCORDERNO;
    public static final QsiError BADCARDTICKETNO;
    public static final QsiError BADCARDCOMMODITYCODE;
    public static final QsiError BADSECURENUMLENGTH;
    public static final QsiError BADAVSDATALENGTH;
    public static final QsiError BADAVSDATAVALUE;
    public static final QsiError TERMINAL_CANNOTDELETE;
    public static final QsiError TERMINAL_CANNOTCREATE;
    public static final QsiError BADACK_NOTENUFFIELDS;
    public static final QsiError BADACK_TOOMANYFIELDS;
    public static final QsiError BADACK_VERSION;
    public static final QsiError BADACK_MERCHANTID;
    public static final QsiError BADACK_UNIQUEID;
    public static final QsiError BADACK_NOTVALID;
    public static final QsiError PCINIT;
    public static final QsiError PCDO;
    public static final QsiError PCPDR;
    public static final QsiError PCEXTENSION;
    public static final QsiError PCCAPTURE;
    public static final QsiError PCREFUND;
    public static final QsiError PCVOIDCAPTURE;
    public static final QsiError PCVOIDREFUND;
    public static final QsiError PCXAHISTORY;
    public static final QsiError PCXALISTBYTIME;
    public static final QsiError PCQUERYDRACCESS;
    public static final QsiError PCRECONCILIATION;
    public static final QsiError PCRECONCILIATIONDETAIL;
    public static final QsiError PCRECONCILIATIONHISTORY;
    public static final QsiError PCCMDBASEGETDR;
    public static final QsiError PCCMDBASEGETDRRECEIVED;
    public static final QsiError PCCMDEDO;
    public static final QsiError PCCMDDOINTERNAL;
    public static final QsiError PCCMDEDOINTERNAL;
    public static final QsiError PCCMDPDRINTERNAL;
    public static final QsiError PCCMDADMININTERNAL;
    public static final QsiError PCCMDEXTENSIONINTERNAL;
    public static final QsiError PSHANDLERBASE_NULLDO;
    public static final QsiError PSHANDLERBASE_NULLPARAM;
    public static final QsiError PSHANDLERFACTORY_COMMANDMISSING;
    public static final QsiError PSHANDLERFACTORY_NULLDO;
    public static final QsiError PSBADRECURRINGTRANSNO;
    public static final QsiError PSHANDLERADMIN_UNKNOWNPARAM;
    public static final QsiError PSHANDLERADMIN_UNKNOWNTYPE;
    public static final QsiError PSHANDLERADMIN_VERIFY;
    public static final QsiError PSHANDLERADMIN_MISSINGPARAM;
    public static final QsiError PSHANDLERADMIN_CAPTURE;
    public static final QsiError PSHANDLERADMIN_REFUND;
    public static final QsiError PSHANDLERADMIN_VOIDCAPTURE;
    public static final QsiError PSHANDLERADMIN_VOIDREFUND;
    public static final QsiError PSHANDLERADMIN_XAHISTORY;
    public static final QsiError PSHANDLERADMIN_XALISTBYTIME;
    public static final QsiError PSHANDLERADMIN_RECONCILIATION;
    public static final QsiError PSHANDLERADMIN_RECONCILIATIONDETAIL;
    public static final QsiError PSHANDLERADMIN_RECONCILIATIONHISTORY;
    public static final QsiError PSHANDLERADMIN_BADLOGIN;
    public static final QsiError PSHANDLERADMIN_INTERNAL;
    public static final QsiError PSHANDLERADMIN_BAD_RECUR_TRANS_NO;
    public static final QsiError PSHANDLERADMIN_NOPERMISSION;
    public static final QsiError PSHANDLERADMIN_PURCHASE;
    public static final QsiError PSHANDLERADMIN_VOIDPURCHASE;
    public static final QsiError PSHANDLERADMIN_QUERYDR;
    public static final QsiError PSHANDLERDO_MISSINGPARAM;
    public static final QsiError PSHANDLERDO_VERIFY;
    public static final QsiError PSHANDLERDO_DO;
    public static final QsiError PSHANDLERDO_NOPERMISSION;
    public static final QsiError PSHANDLERDO_DP_NOT_AVAIL;
    public static final QsiError PSHANDLERDO_MAX_DP_LIMIT;
    public static final QsiError PSHANDLERDO_INVALID_RECURTXNO;
    public static final QsiError PSHANDLEREXTENSION_MISSINGPARAM;
    public static final QsiError PSHANDLEREXTENSION_EXTENSION;
    public static final QsiError PSDPS_NULLDO;
    public static final QsiError PSDPS_INTERNAL;
    public static final QsiError SD_CARDDETAILERROR;
    public static final QsiError SD_CARDERROREXISTS;
    public static final QsiError PA_EXCEEDEDRETRYCOUNT;
    public static final QsiError PA_INSTANTIATIONFAILED;
    public static final QsiError PA_IOERROR;
    public static final QsiError PA_NOTERMINAL;
    public static final QsiError PA_ERROR_START_PROTOCOL_RECONCONTROLLER;
    public static final QsiError ILLEGALACQUIREREXCEPTION;
    public static final QsiError ILLEGALACQUIREROBJECTEXCEPTION;
    public static final QsiError MESSAGEEXCEPTION;
    public static final QsiError MALFORMEDMESSAGEEXCEPTION;
    public static final QsiError ILLEGALMESSAGEOBJECTEXCEPTION;
    public static final QsiError TRANSPORTEXCEPTION;
    public static final QsiError TRANSPORTTYPE;
    public static final QsiError TRANSPORTCONNECT;
    public static final QsiError TRANSPORTIO;
    public static final QsiError ILLEGALTRANSPORTOBJECTEXCEPTION;
    public static final QsiError PERMANENTSOCKETCONNECT;
    public static final QsiError PERMANENTSOCKETJIICLASS;
    public static final QsiError PERMANENTSOCKETMISMATCHED;
    public static final QsiError PERMANENTSOCKETMALFORMED;
    public static final QsiError PERMANENTSOCKETUNAVAILABLE;
    public static final QsiError PERMANENTSOCKETDISCONNECT;
    public static final QsiError CONNECTION_CLOSED;
    public static final QsiError NO_IO_AVAILABLE;
    public static final QsiError HOSTSOCKETUNAVAILABLE;
    public static final QsiError HEADER_NOT_IDENTIFIED;
    public static final QsiError INVALID_MESSAGE_LENGTH;
    public static final QsiError STARTOFTEXT_MARKER_INVALID;
    public static final QsiError ENDOFTEXT_MARKER_INVALID;
    public static final QsiError LRC_INVALID;
    public static final QsiError INIT_STARTED;
    public static final QsiError INIT_STOPPED;
    public static final QsiError INIT_INVALIDENTRY;
    public static final QsiError INIT_DUPLICATEENTRY;
    public static final QsiError INIT_PARSEERROR;
    public static final QsiError TASK_EXECUTE;
    public static final QsiError TASK_EXECUTEERROR;
    public static final QsiError TASK_TERMINATE;
    public static final QsiError TASK_KILLED;
    public static final QsiError TASK_RESPAWNED;
    public static final QsiError CRON_STARTED;
    public static final QsiError CRON_STOPPED;
    public static final QsiError CRON_PARSEERROR;
    public static final QsiError CRON_INVALIDENTRY;
    public static final QsiError NULL_POINTER;
    public static final QsiError URL_DECODE_EXCEPTION;
    public static final QsiError DATE_PARSE_EXCEPTION;
    public static final QsiError CLASS_NOT_INITIALISED;
    public static final QsiError GENERAL_MAILERROR;
    public static final QsiError SENDMAILERROR;
    public static final QsiError RECEIVEMAILERROR;
    public static final QsiError EXRF_CARDTYPE_ERROR;
    public static final QsiError EXRF_LIMIT_ERROR;
    public static final QsiError EXRF_COUNT_ERROR;
    public static final QsiError EXRF_MERCHANTPRIV_ERROR;
    public static final QsiError EXRF_MERCHANTAGENTPRIV_ERROR;
    public static final QsiError EXRF_TRANSTYPE_ERROR;
    public static final QsiError TXF_GENERICERROR;
    public static final QsiError TXF_CRITICALERROR;
    public static final QsiError TXF_SERIOUSERROR;
    public static final QsiError TXF_RULEFILEERROR;
    public static final QsiError TXF_STATESTRINGERROR;
    public static final QsiError TXF_USECASENAMEERROR;
    public static final QsiError TXF_CLASSNAMEERROR;
    public static final QsiError TXF_PAGEHOLDERERROR;
    public static final QsiError RMI_BADHOSTNAME;
    public static final QsiError XML_FATALPARSERERROR;
    public static final QsiError XML_PARSERERROR;
    public static final QsiError XML_PARSERWARNING;
    public static final QsiError XML_BADPARAMETER;
    public static final QsiError XML_BADPARAMETERINDEX;
    public static final QsiError XML_BADPROVIDERCLASS;
    public static final QsiError XML_MISSINGATTRIBUTE;
    public static final QsiError SPD_INVALIDTIMEFORMAT;
    public static final QsiError SPD_NOVALIDTIME;
    public static final QsiError SPD_NOSTATUSFILE;
    public static final QsiError SPD_PROPERTYLOADERROR;
    public static final QsiError SPD_CANTFINDFILE;
    public static final QsiError SPD_IOEXCEPTION;
    public static final QsiError SPD_OVERWRITING;
    public static final QsiError SPD_SECURITYEXCEPTION;
    public static final QsiError SPD_INVALIDMERCHANTID;
    public static final QsiError SPD_CANTCREATEFILENAME;
    public static final QsiError SPD_DUPLICATESTATMENT;
    public static final QsiError SPD_INVALIDPAYMENTTYPE;
    public static final QsiError SPD_NULLDIRECTORY;
    public static final QsiError SPD_VALIDATIONFAILED;
    public static final QsiError CIE_IOEXCEPTION;
    public static final QsiError CIE_ZIPIOEXCEPTION;
    public static final QsiError CIE_NOVALIDOUTPUTDIR;
    public static final QsiError PRE_ISSUEID;
    public static final QsiError PRE_NO_LOGON_USER;
    public static final QsiError PRE_PS_MERCHANT_CREATE_ERROR;
    public static final QsiError PRE_LOGOUT;
    public static final QsiError PRE_PAYMENT_CREATE_ERROR;
    public static final QsiError PRE_SSL_PAYMENT_CREATE_ERROR;
    public static final QsiError PRE_SET_PAYMENT_CREATE_ERROR;
    public static final QsiError PRE_SEND_EMAIL_FAILED;
    public static final QsiError PRE_INVALID_ACCESS;
    public static final QsiError PRE_INVALID_USER_INPUT;
    public static final QsiError AD_PARSE_ERROR;
    public static final QsiError AD_INVALID_KEY_TYPE;
    public static final QsiError AD_INVALID_FIELD_VALIDATOR;
    public static final QsiError AD_VALIDATION_FAILED;
    public static final QsiError AD_INVALID_FIELD_NAME;
    public static final QsiError AD_MISSING_KEY;
    public static final QsiError AD_INVALID_DATE_MASK;
    public static final QsiError AD_ERROR_CREATING_VALIDATOR;
    public static final QsiError AD_UPDATE_FAILED;
    public static final QsiError RR_INVALID_REFERENCE_NUM;
    public static final QsiError RR_VALIDATION_FAILED;
    public static final QsiError RR_INVALID_PARAMETER;
    public static final QsiError PCAD_INVALID_TRANSACTION_TYPE;
    public static final QsiError TI_OPTIMISTIC_LOCK_FAILED;
    public static final QsiError TI_FAILED_TO_OBTAIN_LOCK;
    public static final QsiError NOACQUIRERRESPONSE;
    /**
     * Private, but its constructor call still registers it like the public codes, so getErrors
     * lists it and getInstance(9999) returns it.
     */
    private static final QsiError TEST_ERROR;
    /**
     * Registry of every instance in construction order. It is shared by all code and is written
     * only by the constructor, which runs only during static initialisation. getErrors and
     * getInstance read it afterwards. It has no initializer, so the constructor creates it on the
     * first call.
     */
    private static Vector m_vec;
    /**
     * Set to false as the last step of the static block, which matches the default for a boolean
     * field. No method in this class reads it.
     */
    private static boolean m_initialised;
    public static final String LOGRESOURCEBASENAME_TAG = "LogResourceBasename";
    public static final String DEFAULT_LOGRESOURCEBASENAME = "QSI.PaymentServer.LogStrings";
    public static final String LOGRESOURCELOCALE_TAG = "LogResourceLocale";
    private static ResourceBundle m_logResource;
    public static final String USERRESOURCEBASENAME_TAG = "UserResourceBasename";
    private static String m_userBasename;
    public static final String DEFAULT_USERRESOURCEBASENAME = "QSI.PaymentServer.UserStrings";
    private static ResourceBundle m_userResource;
    private static Locale m_userLocale;
    /**
     * One of the three level letters, taken from the factory that created the instance. It decides
     * which of isError, isWarning and isInformation returns true.
     */
    private char m_level;
    /**
     * Numeric identity of the code. getInstance and readResolve look instances up by this value
     * alone and ignore the level.
     */
    private int m_code;
    /**
     * Cached at construction so toString and getLogString return the same String object each time
     * and never rebuild it.
     */
    private String m_string;

    /**
     * Stores the level and code, builds the display string, then adds the instance to the
     * registry. Registration happens inside the constructor, so any instance made through the
     * factories can be found by getInstance without a separate call.
     */
    private QsiError(char level, int code)
    {
        super();
        m_level = level;
        m_code = code;
        // A char followed by a String is string concatenation, not arithmetic. Level 'W' with code
        // 5001 gives "W5001", and level 'E' with code 5000 gives "E5000".
        m_string = m_level + Integer.toString(m_code);
        // The first constructor call, made for UNDEFINED, finds the vector null and creates it.
        // Every later call appends to that same vector.
        if (m_vec == null)
            m_vec = new Vector();
        // Appending keeps construction order. getErrors therefore yields codes in the order the
        // static block creates them, and getInstance scans in that order too.
        m_vec.addElement(this);
    }

    /**
     * Returns the cached level-plus-number string, for example "E5058" for REMOTE, so string
     * concatenation and logging show the compact code rather than the default object text.
     */
    public String toString()
    {
        return m_string;
    }

    /**
     * Returns exactly the same cached string as toString. Log lines and string conversion always
     * agree.
     */
    public String getLogString()
    {
        return m_string;
    }

    /**
     * True only for codes created through error(). The level letter is a single char, so at most
     * one of the three is-methods is true for an instance, and the factories make sure one of them
     * is.
     */
    public boolean isError()
    {
        return m_level == ERROR_LEVEL;
    }

    /**
     * True only for codes created through warn(), such as BADDO or TERMINAL_FULL.
     */
    public boolean isWarning()
    {
        return m_level == WARNING_LEVEL;
    }

    /**
     * True only for codes created through info(), such as ILLEGALPASSWORD or the card-validation
     * codes from 5150 upward, except BADCARDTYPE, which is error level.
     */
    public boolean isInformation()
    {
        return m_level == INFO_LEVEL;
    }

    /**
     * Enumerates the live registry in construction order, beginning with UNDEFINED (E5000) and
     * ending with the private TEST_ERROR (E9999). The result reads the shared vector directly
     * rather than a copy.
     */
    public static Enumeration getErrors()
    {
        return m_vec.elements();
    }

    /**
     * Identity comparison is enough because each code has exactly one registered object, and
     * readResolve keeps that true after deserialization. hashCode is inherited from Object, which
     * stays consistent with this identity-based equals.
     */
    public boolean equals(Object obj)
    {
        return this == obj;
    }

    /**
     * Finds a registered code by its number. For example, getInstance(5059) returns BADSESSION,
     * whose level is 'W'. The scan is linear over the registry, so the cost grows with the number
     * of constants.
     */
    public static QsiError getInstance(int code)
    {
        for (int i = 0; i < m_vec.size(); i++)
        {
            QsiError resp = (QsiError)m_vec.elementAt(i);
            // Only the number is compared. If two constants ever shared a number, the one created
            // first would always be returned and the later one could never be reached through this
            // method.
            if (code == resp.m_code)
                return resp;
        }

        // An unregistered number, such as 5010, which falls in a gap in the table, raises
        // IllegalArgumentException with the bare number "5010" as its message. It never returns
        // null.
        throw new IllegalArgumentException(Integer.toString(code));
    }

    /**
     * Called by Java serialization after an instance is read. It replaces that fresh copy with the
     * registered singleton, so identity-based equals and == comparisons against the public
     * constants still hold for deserialized codes.
     */
    private Object readResolve()
        throws InvalidObjectException
    {
        // Accepts only objects whose runtime class is exactly QsiError. Any other class reaching
        // this method is rejected rather than mapped onto a base-class singleton.
        if (getClass() != QsiError.class)
            throw new InvalidObjectException("subclass didn't correctly implement readResolve()");
        try
        {
            // The replacement is chosen by number alone. A stream carrying code 5001 resolves to
            // BADDO with level 'W', even if the serialized level letter differed.
            return getInstance(m_code);
        }
        catch (IllegalArgumentException e)
        {
            // Turns the lookup's IllegalArgumentException into the checked InvalidObjectException
            // that serialization expects, naming the number that failed. A stream holding, say,
            // code 5010 therefore fails to deserialize instead of producing an unregistered
            // instance.
            throw new InvalidObjectException("unknown QsiError code: " + m_code);
        }
    }

    /**
     * Builds and registers an error-level code. error(5000) yields an instance whose string is
     * "E5000" and whose isError() is true.
     */
    private static QsiError error(int code)
    {
        return new QsiError(ERROR_LEVEL, code);
    }

    /**
     * Builds and registers a warning-level code. warn(5074) gives "W5074", used for
     * FILENOTFOUNDWARN, while the same kind of condition as error(5073) gives FILENOTFOUND.
     */
    private static QsiError warn(int code)
    {
        return new QsiError(WARNING_LEVEL, code);
    }

    /**
     * Builds and registers an information-level code. info(5091) gives "I5091" for
     * ILLEGALPASSWORD, so isError() is false for it.
     */
    private static QsiError info(int code)
    {
        return new QsiError(INFO_LEVEL, code);
    }

    /**
     * Runs once when the class initialises and assigns every blank-final constant in textual
     * order. That order becomes the registry order seen by getErrors and by getInstance's scan. A
     * new code needs a field declaration above plus one factory call here with an unused number.
     */
    static 
    {
        // Comes before any constant is built, so the logging delegate is in place by the time the
        // first QsiError constructor runs.
        m_log = Logging.getInstance().getDelegate(QsiError.class);
        // The first constructor call. It creates the registry vector and stores UNDEFINED at index
        // 0 with string "E5000".
        UNDEFINED = error(5000);
        BADDO = warn(5001);
        BADDO_NOTENUFFIELDS = warn(5002);
        BADDO_TOOMANYFIELDS = warn(5003);
        BADDO_SESSIONID = warn(5004);
        BADDO_MERCHANTID = warn(5005);
        BADDO_AMOUNT = warn(5006);
        BADDO_LOCALE = warn(5007);
        // Levels can differ inside one numbered group: codes 5001 to 5007 are warnings, while 5008
        // and 5009 are errors. The level depends only on which factory is called, not on the
        // number range.
        BADDO_VERSION = error(5008);
        BADDO_EXTRAPARAMS = error(5009);
        DR_PARAM = error(5018);
        BADDR_EXTRAPARAMS = error(5019);
        BADDR = warn(5020);
        BADDR_NOTENUFFIELDS = warn(5021);
        BADDR_TOOMANYFIELDS = warn(5022);
        BADDR_SESSIONID = warn(5023);
        BADDR_MERCHANTID = warn(5024);
        BADDR_AMOUNT = warn(5025);
        BADDR_LOCALE = warn(5026);
        DR_IDERROR = error(5027);
        BADDRDELIVERYURL = error(5028);
        BADDRDELIVERYIO = error(5029);
        BADTRANSLOGSTRING = error(5030);
        BADTRANSLOG_NOTENUFFIELDS = error(5031);
        BADTRANSLOG_TOOMANYFIELDS = error(5032);
        BADTRANSLOG_AMOUNT = error(5033);
        BADTRANSLOG_LOCALE = error(5034);
        TRANSLOGFILEERROR = error(5035);
        BADQFTMESSAGE = error(5040);
        BADACQUIRERTYPE = error(5041);
        BADTRANSPORTTYPE = error(5042);
        BADMESSAGETYPE = error(5043);
        BADMERCHANTTRANSMODE = error(5044);
        BADTRANSCOUNTERTYPE = error(5045);
        DECRYPTSECUREMSGNOTFROMCLIENT = error(5046);
        QSISIGNERREADFROMSTREAMEXCEPTION = error(5047);
        DOCOMCREATIONEXCEPTION = error(5048);
        PAYMENTCLIENTRECEIPTEXCEPTION = error(5049);
        INVALID_PERMISSION = error(5050);
        UNSATISFIEDLINK = error(5051);
        BADMERCHANTID = error(5052);
        BADTRANSMISSION = error(5053);
        BADPARSER = error(5054);
        BADACQUIRERRESPONSE = error(5055);
        TRACEFILEERROR = error(5056);
        BADCOOKIE = warn(5057);
        REMOTE = error(5058);
        BADSESSION = warn(5059);
        BADLOCALE = error(5060);
        BADPAYMENTTYPE = error(5061);
        NOPAYMENTTYPES = error(5062);
        BADGATEWAY = error(5063);
        BADSESSIONVALUE = error(5064);
        RUNTIMEEXCEPTION = error(5065);
        BADPARAM = error(5066);
        BADCURRENCY = error(5067);
        FILEBACKUPFAIL = error(5070);
        FILESAVEFAIL = error(5071);
        FILEIOERROR = error(5072);
        FILENOTFOUND = error(5073);
        FILENOTFOUNDWARN = warn(5074);
        DB_SQLERROR = error(5080);
        DB_NODATABASE = error(5081);
        DB_NOCONNECT = error(5082);
        DB_BADROWCOUNT = error(5083);
        DB_BADVALUEFORMAT = error(5084);
        DB_BADLINECOUNT = error(5085);
        DB_DUPPRIMARYAGENT = error(5086);
        DB_UNKNOWNDATABASETYPE = warn(5087);
        DB_UNKNOWNTRANSACTIONLEVEL = error(5088);
        DB_UNSUPPORTEDTRANSACTIONLEVEL = error(5089);
        ILLEGALUSERNAME = error(5090);
        // This credential code is information level rather than error level, so callers that
        // branch on isError() treat it as non-fatal.
        ILLEGALPASSWORD = info(5091);
        CRYPTO_MISSING_SECURITY_PROVIDER = error(5100);
        CRYPTO_KEYSTORE_CREATION = error(5101);
        CRYPTO_KEY_NOT_FOUND = error(5102);
        CRYPTO_CIPHER_INITIALISATION = error(5103);
        CRYPTO_DO_FINAL = error(5104);
        CRYPTO_BADMAC = error(5105);
        CRYPTO_BAD_MSG_TYPE = error(5106);
        CRYPTO_MSG_FORMAT = error(5108);
        CRYPTO_SIGNATURE_VERIFY = error(5109);
        CRYPTO_SIGNATURE_CREATE = error(5110);
        CRYPTO_DER_DECODE = error(5111);
        QSISECURENEWKEYEXCEPTION = error(5120);
        QSISECUREBADKEYFILE = error(5121);
        QSISECUREBADKEYSTORE = error(5122);
        QSISECUREBADKEYRETRIEVE = error(5123);
        BADDO_WNGENCRYPTFMT = error(5124);
        BADDO_WNGENCRYPTSIG = error(5125);
        BADTRANSMODE = error(5126);
        QSISECUREBADUSERID = error(5127);
        QSIBADJCE_KEYID = error(5128);
        QSIBADJCE_DECRYPT = error(5129);
        QSIBADJCE_ENCRYPT = error(5130);
        QSIBADJCE_ALGORITHM = error(5131);
        QSIBADJCE_KEY = error(5132);
        QSIBADSIGNATURE_KEY = error(5133);
        QSIBADRSA_DECRYPT = error(5134);
        QSIBADRSA_ENCRYPT = error(5135);
        SECURECGIPARAMBADKEYFILE = error(5136);
        SECURECGIPARAMBADPRIVKEY = error(5137);
        SECURECGIPARAMBADPUBKEY = error(5138);
        SECUREBASECONSTRUCT = error(5139);
        ACQIRER_ILLEGAL = error(5140);
        TRANS_NORMALERROR = error(5141);
        TRANS_RECONCILIATIONERROR = error(5142);
        COUNTER_EXCEEDMAXERROR = error(5143);
        TERMPOOL_ERROR = error(5144);
        TERMINAL_GENERICERROR = error(5145);
        TERMINAL_NEARLY_FULL = warn(5146);
        TERMINAL_FULL = warn(5147);
        TERMINAL_NOTRECONCILESTATE = error(5148);
        // The card-validation codes in this run are information level, with BADCARDTYPE at 5159 as
        // the one error-level code among them.
        BADISSUENUMLENGTH = info(5150);
        BADCREDITCARD_SPECS = info(5151);
        BADCREDITCARD_IN_DB = info(5152);
        BADCARDLENGTH = info(5153);
        BADCARDNUMBER = info(5154);
        BADCARDPREFIX = info(5155);
        BADCARDCHECKDIGIT = info(5156);
        BADCARDEXPIRYDATE = info(5157);
        BADCARDDATELENGTH = info(5158);
        BADCARDTYPE = error(5159);
        BADCARDSECURECODE = info(5160);
        BADCARDCUSTREFNO = info(5161);
        BADCARDENQUIRY_CONFIG = info(5162);
        BADCARDPCORDERNO = info(5163);
        BADCARDTICKETNO = info(5164);
        BADCARDCOMMODITYCODE = info(5165);
        BADSECURENUMLENGTH = info(5166);
        BADAVSDATALENGTH = info(5167);
        BADAVSDATAVALUE = info(5168);
        TERMINAL_CANNOTDELETE = error(5170);
        TERMINAL_CANNOTCREATE = error(5171);
        BADACK_NOTENUFFIELDS = warn(5180);
        BADACK_TOOMANYFIELDS = warn(5181);
        BADACK_VERSION = error(5182);
        BADACK_MERCHANTID = warn(5183);
        BADACK_UNIQUEID = warn(5184);
        BADACK_NOTVALID = error(5185);
        PCINIT = error(5200);
        PCDO = error(5201);
        PCPDR = error(5202);
        PCEXTENSION = error(5203);
        PCCAPTURE = error(5204);
        PCREFUND = error(5205);
        PCVOIDCAPTURE = error(5206);
        PCVOIDREFUND = error(5207);
        PCXAHISTORY = error(5208);
        PCXALISTBYTIME = error(5209);
        PCQUERYDRACCESS = error(5210);
        PCRECONCILIATION = error(5220);
        PCRECONCILIATIONDETAIL = error(5221);
        PCRECONCILIATIONHISTORY = error(5222);
        PCCMDBASEGETDR = error(5230);
        PCCMDBASEGETDRRECEIVED = error(5231);
        PCCMDEDO = error(5232);
        PCCMDDOINTERNAL = error(5233);
        PCCMDEDOINTERNAL = error(5234);
        PCCMDPDRINTERNAL = error(5235);
        // Numbers are not strictly contiguous within a name group: these two follow 5235 but use
        // 5336 and 5337. getInstance must be given those exact values to find them.
        PCCMDADMININTERNAL = error(5336);
        PCCMDEXTENSIONINTERNAL = error(5337);
        PSHANDLERBASE_NULLDO = error(5400);
        PSHANDLERBASE_NULLPARAM = error(5401);
        PSHANDLERFACTORY_COMMANDMISSING = error(5402);
        PSHANDLERFACTORY_NULLDO = error(5403);
        PSBADRECURRINGTRANSNO = error(5404);
        PSHANDLERADMIN_UNKNOWNPARAM = error(5410);
        PSHANDLERADMIN_UNKNOWNTYPE = error(5411);
        PSHANDLERADMIN_VERIFY = error(5412);
        PSHANDLERADMIN_MISSINGPARAM = error(5413);
        PSHANDLERADMIN_CAPTURE = error(5414);
        PSHANDLERADMIN_REFUND = error(5415);
        PSHANDLERADMIN_VOIDCAPTURE = error(5416);
        PSHANDLERADMIN_VOIDREFUND = error(5417);
        PSHANDLERADMIN_XAHISTORY = error(5418);
        PSHANDLERADMIN_XALISTBYTIME = error(5419);
        PSHANDLERADMIN_RECONCILIATION = error(5420);
        PSHANDLERADMIN_RECONCILIATIONDETAIL = error(5421);
        PSHANDLERADMIN_RECONCILIATIONHISTORY = error(5422);
        PSHANDLERADMIN_BADLOGIN = info(5423);
        PSHANDLERADMIN_INTERNAL = error(5424);
        PSHANDLERADMIN_BAD_RECUR_TRANS_NO = info(5425);
        PSHANDLERADMIN_NOPERMISSION = info(5426);
        PSHANDLERADMIN_PURCHASE = error(5427);
        PSHANDLERADMIN_VOIDPURCHASE = error(5428);
        PSHANDLERADMIN_QUERYDR = error(5429);
        PSHANDLERDO_MISSINGPARAM = error(5430);
        PSHANDLERDO_VERIFY = error(5431);
        PSHANDLERDO_DO = error(5432);
        PSHANDLERDO_NOPERMISSION = info(5433);
        PSHANDLERDO_DP_NOT_AVAIL = info(5434);
        PSHANDLERDO_MAX_DP_LIMIT = info(5435);
        PSHANDLERDO_INVALID_RECURTXNO = info(5436);
        PSHANDLEREXTENSION_MISSINGPARAM = error(5440);
        PSHANDLEREXTENSION_EXTENSION = error(5441);
        PSDPS_NULLDO = error(5450);
        PSDPS_INTERNAL = error(5451);
        SD_CARDDETAILERROR = error(5500);
        SD_CARDERROREXISTS = error(5501);
        PA_EXCEEDEDRETRYCOUNT = error(5600);
        PA_INSTANTIATIONFAILED = error(5601);
        PA_IOERROR = error(5602);
        PA_NOTERMINAL = error(5603);
        PA_ERROR_START_PROTOCOL_RECONCONTROLLER = error(5604);
        ILLEGALACQUIREREXCEPTION = error(5660);
        ILLEGALACQUIREROBJECTEXCEPTION = error(5661);
        MESSAGEEXCEPTION = error(5670);
        MALFORMEDMESSAGEEXCEPTION = error(5671);
        ILLEGALMESSAGEOBJECTEXCEPTION = error(5672);
        TRANSPORTEXCEPTION = error(5680);
        TRANSPORTTYPE = error(5681);
        TRANSPORTCONNECT = error(5682);
        TRANSPORTIO = error(5683);
        ILLEGALTRANSPORTOBJECTEXCEPTION = error(5684);
        // Socket connect and disconnect events are information level, while mismatched, malformed
        // and unavailable conditions in this run are warnings.
        PERMANENTSOCKETCONNECT = info(5690);
        PERMANENTSOCKETJIICLASS = error(5691);
        PERMANENTSOCKETMISMATCHED = warn(5692);
        PERMANENTSOCKETMALFORMED = warn(5693);
        PERMANENTSOCKETUNAVAILABLE = warn(5694);
        PERMANENTSOCKETDISCONNECT = info(5695);
        CONNECTION_CLOSED = error(5696);
        NO_IO_AVAILABLE = error(5697);
        HOSTSOCKETUNAVAILABLE = warn(5730);
        HEADER_NOT_IDENTIFIED = error(5750);
        INVALID_MESSAGE_LENGTH = error(5751);
        STARTOFTEXT_MARKER_INVALID = error(5752);
        ENDOFTEXT_MARKER_INVALID = error(5753);
        LRC_INVALID = error(5754);
        INIT_STARTED = info(5800);
        INIT_STOPPED = info(5801);
        INIT_INVALIDENTRY = warn(5802);
        INIT_DUPLICATEENTRY = warn(5803);
        INIT_PARSEERROR = error(5804);
        TASK_EXECUTE = info(5805);
        TASK_EXECUTEERROR = error(5806);
        TASK_TERMINATE = info(5807);
        TASK_KILLED = info(5808);
        TASK_RESPAWNED = warn(5809);
        CRON_STARTED = info(5810);
        CRON_STOPPED = info(5811);
        CRON_PARSEERROR = error(5812);
        CRON_INVALIDENTRY = warn(5813);
        NULL_POINTER = error(5910);
        URL_DECODE_EXCEPTION = warn(5911);
        DATE_PARSE_EXCEPTION = error(5912);
        CLASS_NOT_INITIALISED = error(5913);
        GENERAL_MAILERROR = error(5920);
        SENDMAILERROR = error(5921);
        RECEIVEMAILERROR = error(5922);
        EXRF_CARDTYPE_ERROR = info(5930);
        EXRF_LIMIT_ERROR = info(5931);
        EXRF_COUNT_ERROR = info(5932);
        EXRF_MERCHANTPRIV_ERROR = info(5933);
        EXRF_MERCHANTAGENTPRIV_ERROR = info(5934);
        EXRF_TRANSTYPE_ERROR = info(5935);
        TXF_GENERICERROR = error(6000);
        TXF_CRITICALERROR = error(6001);
        TXF_SERIOUSERROR = error(6002);
        TXF_RULEFILEERROR = error(6010);
        TXF_STATESTRINGERROR = error(6011);
        TXF_USECASENAMEERROR = error(6012);
        TXF_CLASSNAMEERROR = error(6013);
        TXF_PAGEHOLDERERROR = error(6014);
        RMI_BADHOSTNAME = error(6100);
        XML_FATALPARSERERROR = error(7000);
        XML_PARSERERROR = error(7001);
        XML_PARSERWARNING = error(7002);
        XML_BADPARAMETER = error(7003);
        XML_BADPARAMETERINDEX = error(7004);
        XML_BADPROVIDERCLASS = error(7005);
        XML_MISSINGATTRIBUTE = error(7006);
        SPD_INVALIDTIMEFORMAT = error(7050);
        SPD_NOVALIDTIME = error(7100);
        SPD_NOSTATUSFILE = warn(7101);
        SPD_PROPERTYLOADERROR = error(7102);
        SPD_CANTFINDFILE = error(7104);
        SPD_IOEXCEPTION = error(7106);
        SPD_OVERWRITING = info(7107);
        SPD_SECURITYEXCEPTION = error(7108);
        SPD_INVALIDMERCHANTID = error(7109);
        SPD_CANTCREATEFILENAME = error(7110);
        SPD_DUPLICATESTATMENT = error(7111);
        SPD_INVALIDPAYMENTTYPE = error(7112);
        SPD_NULLDIRECTORY = error(7113);
        SPD_VALIDATIONFAILED = error(7114);
        CIE_IOEXCEPTION = error(7120);
        CIE_ZIPIOEXCEPTION = error(7121);
        CIE_NOVALIDOUTPUTDIR = error(7122);
        PRE_ISSUEID = error(7200);
        PRE_NO_LOGON_USER = error(7201);
        PRE_PS_MERCHANT_CREATE_ERROR = error(7202);
        PRE_LOGOUT = info(7203);
        PRE_PAYMENT_CREATE_ERROR = error(7204);
        PRE_SSL_PAYMENT_CREATE_ERROR = error(7205);
        PRE_SET_PAYMENT_CREATE_ERROR = error(7206);
        PRE_SEND_EMAIL_FAILED = warn(7207);
        PRE_INVALID_ACCESS = warn(7208);
        PRE_INVALID_USER_INPUT = error(7209);
        AD_PARSE_ERROR = error(7300);
        AD_INVALID_KEY_TYPE = error(7301);
        AD_INVALID_FIELD_VALIDATOR = error(7302);
        AD_VALIDATION_FAILED = error(7303);
        AD_INVALID_FIELD_NAME = error(7304);
        AD_MISSING_KEY = error(7305);
        AD_INVALID_DATE_MASK = error(7306);
        AD_ERROR_CREATING_VALIDATOR = error(7307);
        AD_UPDATE_FAILED = error(7308);
        RR_INVALID_REFERENCE_NUM = error(7350);
        RR_VALIDATION_FAILED = error(7351);
        RR_INVALID_PARAMETER = error(7352);
        PCAD_INVALID_TRANSACTION_TYPE = error(7400);
        TI_OPTIMISTIC_LOCK_FAILED = error(7500);
        TI_FAILED_TO_OBTAIN_LOCK = error(7501);
        // The last public constant. It is registered just before the private test code, so it is
        // the second-to-last element that getErrors returns.
        NOACQUIRERRESPONSE = error(9000);
        // Registered last, with string "E9999". It stays reachable through getErrors and
        // getInstance(9999) even though the field is private.
        TEST_ERROR = error(9999);
        // Runs after every constant has been built and registered, so it is the final step of
        // class initialisation.
        m_initialised = false;
    }
}
