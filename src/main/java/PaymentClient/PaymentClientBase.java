package PaymentClient;

import PaymentClient.Command.AdminCommand;
import PaymentClient.Command.CommandBase;
import PaymentClient.Command.CommandException;
import PaymentClient.Command.DigitalOrderCommand;
import PaymentClient.Command.ExtensionCommand;
import PaymentClient.Command.proxy.AuthenticationDetails;
import PaymentClient.Command.proxy.PaymentServerProxy;
import PaymentClient.Command.proxy.ProxyFactory;
import PaymentClient.util.PCConfigurationService;
import QSI.PaymentServer.SSL.DigitalOrder;
import QSI.QSISecurity.SecureDocument;

import com.brilatia.utility.AppContext;
import com.brilatia.utility.QsiError;
import com.brilatia.utility.Version;
import com.brilatia.utility.configuration.ConfigurationService;
import com.brilatia.utility.logging.Logging;
import com.brilatia.utility.logging.LoggingDelegate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 *
 * Common base class for the payment client. It loads the setup properties,
 * creates the commands and exposes the client operations.
 *
 */
public abstract class PaymentClientBase
{
  /**
   * The properties file name.
   */
  protected static final String PROPERTIES_FILE = "setup.properties";
  /** The property name for the target URL */
  protected static final String TARGET_URL = "TargetURL";
  /** The property name for the encryption format (DPS, PDPS or FDPS) */
  protected static final String ENC_FORMAT = "EncFormat";
  /** The property name for setting the ThreadTrace flag */
  protected static final String THREAD_TRACE = "ThreadTrace";

  /** The property name for the proxy helper host */
  protected static final String PROXY_HOST = "ProxyHost";
  /** The property name for the proxy helper port */
  protected static final String PROXY_PORT = "ProxyPort";
  /** The property name for the proxy helper type */
  protected static final String PROXY_TYPE = "ProxyType";
  /** The property name for the proxy helper user */
  protected static final String PROXY_USER = "ProxyUser";
  /** The property name for the proxy helper password */
  protected static final String PROXY_PASS = "ProxyPass";

  /**
   * The delegate is static, so every constructed instance reassigns the same field.
   */
  private static LoggingDelegate log;

  private PaymentServerProxy m_paymentServerProxy;

  /**
   * The target URL
   */
  private String m_targetURL;
  /**
   * The format for transactions (1=DPS, 0=PDPS and 2=FDPS)
   */
  private int m_encFormat = SecureDocument.ENC_FORMAT_RSA;
  /**
   * The internal Version
   */
  private Version m_version;
  /**
   * The version string
   */
  private String m_clientVersion;
  /**
   * The thread trace flag
   */
  private boolean m_threadTrace = false;

  /**
   * The Hashtable used for storing field results.
   */
  private Hashtable m_results = new Hashtable();

  /**
   * Used for handling multiple results from the server, its the result object
   * corresponding to the last request.
   */
  private CommandBase m_currentCommand;

  /**
   * These stay null until makeCommands runs from init(), so init() must complete before any API
   * call.
   */
  private DigitalOrderCommand m_digitalOrderCommand;
  private ExtensionCommand m_extensionCommand;
  private AdminCommand m_adminCommand;


  /**
   * Constructor for the PaymentClientBase class. This will initialise logging
   * and log the operating system and java version in use.
   *
   * @exception PaymentClientException
   *
   */
  public PaymentClientBase()
    throws PaymentClientException
  {
    // Must run before initialiseLogging and loadPropertyFile, which both locate files through
    // AppContext.getConfigDir().
    AppContext.setContext(AppContext.CONTEXT_DIR_TAG, "PaymentClient");

    initialiseLogging();

    log.info("PaymentClientBase() constructor called");

    String os = System.getProperties().getProperty("os.name");
    String osVersion = System.getProperties().getProperty("os.version");
    String javaVersion = System.getProperties().getProperty("java.version");

    m_version = new Version();
    m_clientVersion = m_version.getFullClientVersion();

    log.info("PaymentClientBase() starting on OS " + os + " version " + osVersion + " using java version " + javaVersion);
  }

  /**
   * Init method for Payment Client.
   *
   * @exception PaymentClientException
   */
  protected void init()
    throws PaymentClientException
  {
    log.debug("PaymentClientBase.init() called");
    loadProperties();
    // Order matters. makeCommands passes m_paymentServerProxy and m_encFormat into each command,
    // and loadProperties sets both. Reversing the calls would build commands with a null proxy and
    // the default format.
    makeCommands();
  }

  /**
   * Returns a DigitalOrder URL.
   *
   * The PaymentClient API
   *
   * @param sessionID Session Id
   * @param merchantID Merchant Id
   * @param purchaseAmount purchase Amount
   * @param localeID Locale ID
   * @param dr_url merchant DR redirect URL
   * @return url A DigitalOrder URL as a String, or null if none is available
   * @throws PaymentClientException
   */
  public String getDigitalOrder(String sessionID, String merchantID, int purchaseAmount, String localeID, String dr_url)
    throws PaymentClientException
  {
    try
    {
      saveCommand(m_digitalOrderCommand);
      if (sanityCheck())
      {
        checkForPipeCharacter("Session Id", sessionID);
        checkForPipeCharacter("Merchant Id", merchantID);
        checkForPipeCharacter("Locale", localeID);
        checkForPipeCharacter("DR URL", dr_url);
        // Runs after the pipe checks, so a field containing '|' is reported before an invalid
        // amount.
        checkPositiveInt(purchaseAmount);

        m_digitalOrderCommand.doDigitalOrder(sessionID, merchantID, purchaseAmount, localeID, dr_url);
        // The first result must be selected before DigitalOrder.DO can be read. If the server
        // returns no result, the method returns null rather than throwing.
        if (nextResult())
        {
          return getResultField("DigitalOrder.DO");
        }
      }
      return null;
    }
    catch (Exception ex)
    {
      throw handleException(ex);
    }
    finally
    {
      // Runs on success and failure alike. Fields added with addDigitalOrderField therefore apply
      // to one call only and must be added again before the next.
      m_digitalOrderCommand.clearFields();
    }
  }

  /**
   * Returns a DigitalOrder in string format rather than as a URL.
   *
   * The PaymentClient API
   *
   * @param sessionID Session Id
   * @param merchantID Merchant Id
   * @param purchaseAmount purchase Amount
   * @param localeID Locale ID
   * @return string A DigitalOrder string (as opposed to a URL), or null if none is available
   * @throws PaymentClientException
   */
  public String getDigitalOrderNonURL(String sessionID, String merchantID, int purchaseAmount, String localeID)
    throws PaymentClientException
  {
    try
    {
      saveCommand(m_digitalOrderCommand);
      if (sanityCheck())
      {
        checkForPipeCharacter("Session Id", sessionID);
        checkForPipeCharacter("Merchant Id", merchantID);
        checkForPipeCharacter("Locale", localeID);
        // No DR URL is taken here, so only three string fields are checked.
        checkPositiveInt(purchaseAmount);

        m_digitalOrderCommand.doDigitalOrderNonURL(sessionID, merchantID, purchaseAmount, localeID);
        if (nextResult())
        {
          return getResultField("DigitalOrder.DO");
        }
      }
      return null;
    }
    catch (Exception ex)
    {
      throw handleException(ex);
    }
    finally
    {
      m_digitalOrderCommand.clearFields();
    }
  }

  /**
   * Delegates to doMOTODigitalOrder; the locale and DR URL are ignored.
   *
   * @param sessionID Session Id
   * @param merchantID Merchant Id
   * @param purchaseAmount purchase Amount in cents
   * @param localeID Locale ID
   * @param dr_url
   * @exception PaymentClientException
   * @see #doMOTODigitalOrder(String, String, int)
   */
  public boolean sendMOTODigitalOrder(String sessionID, String merchantID, int purchaseAmount, String localeID, String dr_url)
    throws PaymentClientException
  {
    return doMOTODigitalOrder(sessionID, merchantID, purchaseAmount);
  }

  /**
   * Sends a MOTO digital order.
   * <br>
   * All exceptions thrown are passed to <code>handleException(ex)</code> which stores the
   * message in the <b>PaymentClient.Error</b> result.
   *
   * @param sessionID Session Id
   * @param merchantID Merchant Id
   * @param purchaseAmount purchase Amount in cents
   * @exception PaymentClientException
   * @see #addDigitalOrderField(String, String)
   */
  public boolean doMOTODigitalOrder(String sessionID, String merchantID, int purchaseAmount)
    throws PaymentClientException
  {
    try
    {
      saveCommand(m_digitalOrderCommand);
      if (sanityCheck())
      {
        checkForPipeCharacter("Session Id", sessionID);
        checkForPipeCharacter("Merchant Id", merchantID);
        checkPositiveInt(purchaseAmount);

        // Locale and DR URL are passed as null.
        m_digitalOrderCommand.doExtendedDigitalOrder(sessionID, merchantID, purchaseAmount, null, null);
      }
      // Returns true without reading a result and without checking nextResult. Unlike
      // getDigitalOrder, no DigitalOrder.DO is fetched here.
      return true;
    }
    catch (Exception ex)
    {
      throw handleException(ex);
    }
    finally
    {
      m_digitalOrderCommand.clearFields();
    }
  }

  /**
   * The PaymentClient API
   *
   * @param aCryptedReceipt Digital Order receipt query string
   * @exception PaymentClientException
   */
  public boolean decryptDigitalReceipt(String aCryptedReceipt)
    throws PaymentClientException
  {
    try
    {
      m_results.clear();
      if (sanityCheck())
      {
        // Makes nextResult, getResultCount and getResultRecord refer to the receipt just
        // processed.
        m_currentCommand = m_digitalOrderCommand;
        m_digitalOrderCommand.processDigitalReceipt(aCryptedReceipt);
      }
      return true;
    }
    catch (CommandException ex)
    {
      throw handleException(ex);
    }
  }

  /** The PaymentClient API
   *
   * No longer supported; always throws.
   *
   * @param aCryptedReceipt
   * @param merchantId
   * @exception PaymentClientException
   */
  public boolean decryptDigitalReceipt(String aCryptedReceipt, String merchantId)
    throws PaymentClientException
  {
    throw new PaymentClientException("decryptDigitalReceipt() using merchantId is no longer supported");
  }

  /**
   * m_targetURL is set only by loadProperties, so init must have run before any operation calls
   * this. After a successful load the URL always carries a format suffix, so this returns true.
   */
  boolean sanityCheck()
  {
    return m_targetURL.length() >= 1;
  }

  /**
   * Runs the named extension class with the given parameters.
   *
   * The PaymentClient API
   *
   * @param  extensionClassName
   * @param  extensionParams Following the classname is the list of parameters in 'name=value' format.
   * @exception PaymentClientException
   */
  public boolean doExtension(String extensionClassName, String extensionParams)
    throws PaymentClientException
  {
    try
    {
      saveCommand(m_extensionCommand);
      // Unlike the other operations, no pipe-character check, sanityCheck or clearFields is
      // applied here.
      m_extensionCommand.doExtension(extensionClassName, extensionParams);
      return true;
    }
    catch (Exception ex)
    {
      throw handleException(ex);
    }
  }

  /**
   * This method will perform a capture on an existing order.
   *
   * @param merchant  Merchant
   * @param transNo   Transaction Number
   * @param amount    Amount
   * @param user      User Name
   * @param password  Password
   * @exception PaymentClientException
   * @see #doAdminRefund(String, long, int, String, String)
   */
  public boolean doAdminCapture(String merchant, long transNo, int amount, String user, String password)
    throws PaymentClientException
  {
    try
    {
      saveCommand(m_adminCommand);
      checkForPipeCharacter("Merchant Id", merchant);
      checkForPipeCharacter("User name", user);
      checkForPipeCharacter("Password", password);
      // Capture and refund require a positive amount. The void operations take no amount.
      checkPositiveInt(amount);
      m_adminCommand.doAdminCapture(merchant, transNo, amount, user, password);
      return true;
    }
    catch (Exception ex)
    {
      throw handleException(ex);
    }
    finally
    {
      m_adminCommand.clearFields();
    }
  }

  /**
   * The PaymentClient API
   *
   * @param merchant
   * @param transNo
   * @param amount
   * @param user
   * @param password
   * @exception PaymentClientException
   * @see #doAdminCapture(String, long, int, String, String)
   */
  public boolean doAdminRefund(String merchant, long transNo, int amount, String user, String password)
    throws PaymentClientException
  {
    try
    {
      saveCommand(m_adminCommand);
      checkForPipeCharacter("Merchant Id", merchant);
      checkForPipeCharacter("User name", user);
      checkForPipeCharacter("Password", password);
      checkPositiveInt(amount);
      m_adminCommand.doAdminRefund(merchant, transNo, amount, user, password);
      return true;
    }
    catch (Exception ex)
    {
      throw handleException(ex);
    }
    finally
    {
      m_adminCommand.clearFields();
    }
  }

  /**
   * The PaymentClient API
   *
   * @param merchant
   * @param transNo
   * @param user
   * @param password
   * @throws PaymentClientException
   * @see #doAdminVoidPurchase(String, long, String, String)
   * @see #doAdminVoidRefund(String, long, String, String)
   */
  public boolean doAdminVoidCapture(String merchant, long transNo, String user, String password)
    throws PaymentClientException
  {
    try
    {
      saveCommand(m_adminCommand);
      checkForPipeCharacter("Merchant Id", merchant);
      checkForPipeCharacter("User name", user);
      checkForPipeCharacter("Password", password);
      m_adminCommand.doAdminVoidCapture(merchant, transNo, user, password);
      return true;
    }
    catch (Exception ex)
    {
      throw handleException(ex);
    }
    finally
    {
      m_adminCommand.clearFields();
    }
  }

  /**
   * The PaymentClient API
   *
   * @param merchant
   * @param transNo
   * @param user
   * @param password
   * @throws PaymentClientException
   * @see #doAdminVoidCapture(String, long, String, String)
   * @see #doAdminVoidRefund(String, long, String, String)
   */
  public boolean doAdminVoidPurchase(String merchant, long transNo, String user, String password)
    throws PaymentClientException
  {
    try
    {
      saveCommand(m_adminCommand);
      checkForPipeCharacter("Merchant Id", merchant);
      checkForPipeCharacter("User name", user);
      checkForPipeCharacter("Password", password);
      m_adminCommand.doAdminVoidPurchase(merchant, transNo, user, password);
      return true;
    }
    catch (Exception ex)
    {
      throw handleException(ex);
    }
    finally
    {
      m_adminCommand.clearFields();
    }
  }

  /**
   * The PaymentClient API
   *
   * @param merchant
   * @param transNo
   * @param user
   * @param password
   * @throws PaymentClientException
   * @see #doAdminVoidCapture(String, long, String, String)
   * @see #doAdminVoidPurchase(String, long, String, String)
   */
  public boolean doAdminVoidRefund(String merchant, long transNo, String user, String password)
    throws PaymentClientException
  {
    try
    {
      saveCommand(m_adminCommand);
      checkForPipeCharacter("Merchant Id", merchant);
      checkForPipeCharacter("User name", user);
      checkForPipeCharacter("Password", password);
      m_adminCommand.doAdminVoidRefund(merchant, transNo, user, password);
      return true;
    }
    catch (Exception ex)
    {
      throw handleException(ex);
    }
    finally
    {
      m_adminCommand.clearFields();
    }
  }

  /**
   * The PaymentClient API
   *
   * @param merchantId
   * @param merchantTxnRef
   * @param user
   * @param password
   * @exception PaymentClientException
   */
  public boolean doQueryDR(String merchantId, String merchantTxnRef, String user, String password)
    throws PaymentClientException
  {
    // The authorisation check runs before saveCommand. A refusal leaves the previous results in
    // place and only adds or overwrites PaymentClient.Error.
    if (!PCAuthorisation.isQueryDREnabled())
    {
      throw handleException(new PaymentClientException(QsiError.PCQUERYDRACCESS));
    }

    try
    {
      saveCommand(m_adminCommand);
      checkForPipeCharacter("Merchant Id", merchantId);
      checkForPipeCharacter("Merchant Transaction Reference", merchantTxnRef);
      checkForPipeCharacter("User name", user);
      checkForPipeCharacter("Password", password);
      m_adminCommand.queryDR(merchantId, merchantTxnRef, user, password);
      return true;
    }
    catch (CommandException ex)
    {
      throw handleException(ex);
    }
    finally
    {
      m_adminCommand.clearFields();
    }
  }

  /**
   * The PaymentClient API
   *
   * @param merchant
   * @param transNo
   * @param user
   * @param password
   * @exception PaymentClientException
   */
  public boolean doAdminFinancialTransactionHistory(String merchant, long transNo, String user, String password)
    throws PaymentClientException
  {
    try
    {
      saveCommand(m_adminCommand);
      checkForPipeCharacter("Merchant Id", merchant);
      checkForPipeCharacter("User name", user);
      checkForPipeCharacter("Password", password);
      m_adminCommand.doAdminFinancialTransactionHistory(merchant, transNo, user, password);
      return true;
    }
    catch (Exception ex)
    {
      throw handleException(ex);
    }
    finally
    {
      m_adminCommand.clearFields();
    }
  }

  /**
   * @param merchant
   * @param startDate
   * @param endDate
   * @param user
   * @param password
   * @exception PaymentClientException
   * @see #doSpannedAdminFinancialTransactionHistory(java.lang.String, java.lang.String,
   *      java.lang.String, java.lang.String, java.lang.String)
   */
  public boolean doAdminFinancialTransactionHistory(String merchant, String startDate, String endDate, String user, String password)
    throws PaymentClientException
  {
    // Delegates unchanged, so both names have identical validation and results.
    return doSpannedAdminFinancialTransactionHistory(merchant, startDate, endDate, user, password);
  }

  /**
   * The PaymentClient API
   *
   * Financial transaction history over a date range.
   *
   * @param merchant  Merchant
   * @param startDate The first date in range
   * @param endDate   The last date in the range
   * @param user      User Name
   * @param password  Password
   * @exception PaymentClientException
   */
  public boolean doSpannedAdminFinancialTransactionHistory(String merchant, String startDate, String endDate, String user, String password)
    throws PaymentClientException
  {
    try
    {
      saveCommand(m_adminCommand);
      checkForPipeCharacter("Merchant Id", merchant);
      checkForPipeCharacter("Start Date", startDate);
      checkForPipeCharacter("End Date", endDate);
      checkForPipeCharacter("User name", user);
      checkForPipeCharacter("Password", password);
      m_adminCommand.doAdminFinancialTransactionHistory(merchant, startDate, endDate, user, password);
      return true;
    }
    catch (Exception ex)
    {
      throw handleException(ex);
    }
    finally
    {
      m_adminCommand.clearFields();
    }
  }

  /**
   * The PaymentClient API
   *
   * @param merchant
   * @param startDate
   * @param endDate
   * @param user
   * @param password
   * @exception PaymentClientException
   */
  public boolean doAdminShoppingTransactionHistory(String merchant, String startDate, String endDate, String user, String password)
    throws PaymentClientException
  {
    try
    {
      saveCommand(m_adminCommand);
      checkForPipeCharacter("Merchant Id", merchant);
      checkForPipeCharacter("Start Date", startDate);
      checkForPipeCharacter("End Date", endDate);
      checkForPipeCharacter("User name", user);
      checkForPipeCharacter("Password", password);
      m_adminCommand.doAdminShoppingTransactionHistory(merchant, startDate, endDate, user, password);
      return true;
    }
    catch (Exception ex)
    {
      throw handleException(ex);
    }
    finally
    {
      m_adminCommand.clearFields();
    }
  }

  /**
   * The PaymentClient API
   *
   * @param merchant account identifier
   * @param startDate start of date range
   * @param endDate end of date range
   * @param lastTransNum id of the last transaction successfully fetched
   * @param maxTrans max number of transactions to fetch
   * @param user client userid
   * @param password client password
   * @exception PaymentClientException
   */
  public boolean doAdminLimitedShoppingTransactionHistory(String merchant, String startDate,
                                                          String endDate, long lastTransNum,
                                                          int maxTrans, String user,
                                                          String password)
    throws PaymentClientException
  {
    try
    {
      saveCommand(m_adminCommand);
      checkForPipeCharacter("Merchant Id", merchant);
      checkForPipeCharacter("Start Date", startDate);
      checkForPipeCharacter("End Date", endDate);
      checkForPipeCharacter("User name", user);
      checkForPipeCharacter("Password", password);
      m_adminCommand.doAdminLimitedShoppingTransactionHistory(merchant, startDate, endDate,
                                                              lastTransNum, maxTrans,
                                                              user, password);
      return true;
    }
    catch (Exception ex)
    {
      throw handleException(ex);
    }
    finally
    {
      m_adminCommand.clearFields();
    }
  }

  /**
   * The PaymentClient API
   *
   * @param merchant
   * @param user
   * @param password
   * @exception PaymentClientException
   */
  public boolean doAdminReconciliation(String merchant, String user, String password)
    throws PaymentClientException
  {
    try
    {
      saveCommand(m_adminCommand);
      checkForPipeCharacter("Merchant Id", merchant);
      checkForPipeCharacter("User name", user);
      checkForPipeCharacter("Password", password);
      m_adminCommand.doAdminReconciliation(merchant, user, password);
      return true;
    }
    catch (Exception ex)
    {
      throw handleException(ex);
    }
    finally
    {
      m_adminCommand.clearFields();
    }
  }

  /**
   * The PaymentClient API
   *
   * @param merchant
   * @param batchNo
   * @param user
   * @param password
   * @throws PaymentClientException
   */
  public boolean doAdminReconciliationDetail(String merchant, int batchNo, String user, String password)
    throws PaymentClientException
  {
    try
    {
      saveCommand(m_adminCommand);
      checkForPipeCharacter("Merchant Id", merchant);
      checkForPipeCharacter("User name", user);
      checkForPipeCharacter("Password", password);
      m_adminCommand.doAdminReconciliationDetail(merchant, batchNo, user, password);
      return true;
    }
    catch (Exception ex)
    {
      throw handleException(ex);
    }
    finally
    {
      m_adminCommand.clearFields();
    }
  }

  /**
   * The PaymentClient API
   *
   * @param merchant
   * @param startDate
   * @param endDate
   * @param user
   * @param password
   * @throws PaymentClientException
   */
  public boolean doAdminReconciliationHistory(String merchant, String startDate, String endDate, String user, String password)
    throws PaymentClientException
  {
    try
    {
      saveCommand(m_adminCommand);
      checkForPipeCharacter("Merchant Id", merchant);
      checkForPipeCharacter("Start Date", startDate);
      checkForPipeCharacter("End Date", endDate);
      checkForPipeCharacter("User name", user);
      checkForPipeCharacter("Password", password);
      m_adminCommand.doAdminReconciliationHistory(merchant, startDate, endDate, user, password);
      return true;
    }
    catch (Exception ex)
    {
      throw handleException(ex);
    }
    finally
    {
      m_adminCommand.clearFields();
    }
  }

  void saveCommand(CommandBase currentCommand)
  {
    // Each operation starts with an empty result store. Results and any PaymentClient.Error from
    // the previous call are gone once the next call begins.
    m_results.clear();
    m_currentCommand = currentCommand;
  }

  /**
   * The PaymentClient API
   *
   * The TxSource field is only added when transaction source is authorised.
   *
   * @param key
   * @param value
   */
  public void addDigitalOrderField(String key, String value)
  {
    // A null key or value is silently ignored.
    if ((key != null) && (value != null))
    {
      // The TxSource match ignores case, so "txsource" is also restricted.
      if (!key.equalsIgnoreCase(DigitalOrder.MERCH_TX_SOURCE))
      {
        m_digitalOrderCommand.addField(key, value);
      }
      else
      {
        // When transaction source is not enabled, TxSource is dropped without any error.
        if (PCAuthorisation.isTransactionSourceEnabled())
        {
          m_digitalOrderCommand.addField(key, value);
        }
      }
    }
  }

  /**
   * The PaymentClient API
   *
   * @param key
   * @param value
   */
  public void addAdminCommandField(String key, String value)
  {
    if ((key != null) && (value != null))
    {
      // Fields stay on the admin command until the next admin operation's finally block clears
      // them.
      m_adminCommand.addField(key, value);
    }
  }

  /**
   * Indicate next result. Call this method to check if there is another result
   * available (ie moving through multiple results).
   *
   * The PaymentClient API
   *
   */
  public boolean nextResult()
  {
    // Before any operation there is no current command, so this returns false.
    if (m_currentCommand != null)
    {
      return m_currentCommand.nextResult();
    }
    return false;
  }

  /**
   * Get the value of a result field.
   * If <code>null</code> is returned then an error is stored in the <code>PaymentClient.Error</code> result field.
   * <br><br>
   * The PaymentClient API
   *
   * @param aResultName Result field.
   * @return Value of the field, or <code>null</code> if the result could not be found.
   */
  public String getResultField(String aResultName)
  {
    String result = null;

    Object resObj = m_results.get(aResultName);
    if (resObj != null)
    {
      result = resObj.toString();
    }

    // A lookup miss writes PaymentClient.Error into the shared results and replaces any earlier
    // error message. After a miss, getAvailableFieldKeys also lists PaymentClient.Error.
    if (result == null)
    {
      m_results.put("PaymentClient.Error", "Error: Could not locate result for " + aResultName);
      return null;
    }
    return result;
  }

  /**
   * Get the total number of results.
   *
   * @return The total number of results.
   */
  public int getResultCount()
  {
    // Returns 0 until an operation has set the current command.
    if (m_currentCommand != null)
    {
      return m_currentCommand.getResultsCount();
    }
    return 0;
  }

  /**
   * Same as getResultCount().
   *
   * @return The total number of results.
   */
  public int getResultsCount()
  {
    return getResultCount();
  }

  /**
   * Get A Result Record.  Given an integer index, will return the result string or null if there is
   * no record at that index.
   *
   * @param index
   * @return Result Record as a String
   */
  public String getResultRecord(int index)
  {
    String retVal = null;

    if (m_currentCommand != null)
    {
      Vector results = m_currentCommand.getResultSet();
      try
      {
        // An out-of-range or negative index throws inside elementAt and is turned into null here.
        // A null result set is treated the same way.
        retVal = (String) results.elementAt(index);
      }
      catch (Exception e)
      {
        retVal = null;
      }
    }
    return retVal;
  }

  private void initialiseLogging()
  {
    log = Logging.getInstance().getDelegate(PaymentClientBase.class);
    File configDir = AppContext.getConfigDir();
    ConfigurationService service = new PCConfigurationService(configDir.getAbsolutePath());

    try
    {
      // A logging failure is reported on stderr only; construction continues.
      Logging.getInstance().initialise(service, PCConfigurationService.LOGGING_CONFIG_KEY);
    }
    catch (Exception e)
    {
      System.err.println("Unable to initialise logging for this instance");
      e.printStackTrace();
    }
  }

  void loadProperties()
    throws PaymentClientException
  {
    Properties properties = loadPropertyFile();
    loadProperties(properties);
  }

  Properties loadPropertyFile()
    throws PaymentClientException
  {
    Properties props = new Properties();
    File propFile = AppContext.getConfigDir();
    File configFile = new File(propFile, PROPERTIES_FILE);

    try (FileInputStream file = new FileInputStream(configFile))
    {
      props.load(file);
      return props;
    }
    catch (IOException e)
    {
      // A missing or unreadable setup.properties fails init with PCINIT and keeps the IOException
      // as the cause.
      throw new PaymentClientException(QsiError.PCINIT, e);
    }
  }

  void loadProperties(Properties properties)
    throws PaymentClientException
  {
    // A missing EncFormat makes Integer.parseInt(null) throw NumberFormatException. parseInt then
    // logs a warning and falls back to 1, so DPS is used.
    m_encFormat = parseInt(properties, ENC_FORMAT, SecureDocument.ENC_FORMAT_RSA);
    log.info("EncFormat set to " + m_encFormat);

    m_targetURL = properties.getProperty(TARGET_URL, "").trim();
    // The URL is trimmed first, so an empty or whitespace-only TargetURL fails init with PCINIT.
    if (m_targetURL.length() < 1)
    {
      throw new PaymentClientException(QsiError.PCINIT, "TargetURL is a required field");
    }
    log.info("TargetURL set to '" + m_targetURL + "'");
    // Ensures exactly one slash before the format suffix. Both "pc" and "pc/" end up as "pc/dps".
    if (!m_targetURL.endsWith("/"))
    {
      m_targetURL += "/";
    }
    // The path segment depends on EncFormat: 0 gives "pdps", 2 gives "fdps", and any other value,
    // including an unparsable or missing one, gives "dps". For example, a TargetURL of "pc" with
    // EncFormat 0 becomes "pc/pdps".
    switch (m_encFormat)
    {
      case SecureDocument.ENC_FORMAT_PLAIN:
        m_targetURL += "pdps";
        break;
      case SecureDocument.ENC_FORMAT_ENVELOPED:
        m_targetURL += "fdps";
        break;
      default:
        m_targetURL += "dps";
    }

    m_threadTrace = parseBoolean(properties, THREAD_TRACE);
    log.info("ThreadTrace set to " + m_threadTrace);

    // Must run after the suffix is appended, because the proxy is built with the final
    // m_targetURL. Running it earlier would point the proxy at the bare base URL.
    initialiseProxy(properties);
  }

  /**
   * Defines the proxy settings.
   * <p/>
   * A proxy type of none (the default) connects without a proxy; any other
   * type is passed to the proxy factory with the configured host and port.
   * <p/>
   * Authentication details are only supplied when a proxy user is configured.
   *
   * @param properties Config properties
   *
   * @throws PaymentClientException If there was an error in the process.
   */
  private void initialiseProxy(Properties properties)
    throws PaymentClientException
  {
    // "none" is matched case-insensitively and is the default when ProxyType is absent. Any other
    // value is handed to ProxyFactory.createProxy as given.
    String proxyType = properties.getProperty(PROXY_TYPE, ProxyFactory.PROXY_TYPE_NONE);
    if (proxyType.equalsIgnoreCase(ProxyFactory.PROXY_TYPE_NONE))
    {
      m_paymentServerProxy = ProxyFactory.createNoProxy(m_targetURL);
    }
    else
    {
      String proxyHost = properties.getProperty(PROXY_HOST, "localhost");
      // Port 1080 is used when ProxyPort is missing or not an integer; a warning is logged.
      int proxyPort = parseInt(properties, PROXY_PORT, 1080);

      // User and password are trimmed. An empty user means no AuthenticationDetails, and ProxyPass
      // is then ignored.
      String proxyUser = properties.getProperty(PROXY_USER, "").trim();
      String proxyPass = properties.getProperty(PROXY_PASS, "").trim();
      AuthenticationDetails authDetails = null;

      // only add authentication details if a user has been specified
      if (proxyUser.length() > 0)
      {
        authDetails = new AuthenticationDetails(proxyUser, proxyPass);
      }
      m_paymentServerProxy = ProxyFactory.createProxy(proxyType, proxyHost, proxyPort, authDetails, m_targetURL);
    }
  }

  void makeCommands()
  {
    // All three commands share the one m_results table. Whatever a command writes is what
    // getResultField, getResultFieldBuffer and getAvailableFieldKeys read. Clearing m_results in
    // saveCommand therefore clears results for every command.
    m_digitalOrderCommand = new DigitalOrderCommand(m_version, m_results, m_paymentServerProxy, m_encFormat);
    m_adminCommand = new AdminCommand(m_version, m_results, m_paymentServerProxy, m_encFormat);
    m_extensionCommand = new ExtensionCommand(m_version, m_results, m_paymentServerProxy, m_encFormat);
  }

  boolean parseBoolean(Properties prop, String field)
  {
    String value = prop.getProperty(field);
    // Only "true" or "yes", in any case, count as true. A missing property yields null, and
    // equalsIgnoreCase(null) returns false.
    return "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value);
  }

  int parseInt(Properties prop, String field, int defaultValue)
  {
    String value = prop.getProperty(field);
    try
    {
      return Integer.parseInt(value);
    }
    catch (NumberFormatException e)
    {
      // For a missing property, value is null and the message shows 'null'.
      log.warn("Cannot parse field '" + field + "' value '" + value + "' to an integer, will use '" + defaultValue + "'");
      return defaultValue;
    }
  }

  void checkPositiveInt(int value)
    throws PaymentClientException
  {
    // Zero is rejected as well as negatives, so an amount of 0 fails with PCDO before anything is
    // sent.
    if (value <= 0)
    {
      throw new PaymentClientException(QsiError.PCDO, "Only positive values are accepted");
    }
  }

  void checkForPipeCharacter(String fieldDescription, String value)
    throws PaymentClientException
  {
    // A null value passes. Any value containing '|', such as "A|B", is rejected with PCDO before
    // the command runs.
    if ((value != null) && (value.indexOf("|") != -1))
    {
      throw new PaymentClientException(QsiError.PCDO, "Invalid Field: the " + fieldDescription + " field contains a '|' character");
    }
  }

  /**
   * The PaymentClient API
   *
   * @return String
   */
  public String getVersion()
  {
    return m_clientVersion;
  }

  /**
   * Returns the payment client field keys as a comma separated list.
   *
   * The PaymentClient API
   *
   * @return String
   */
  public String getAvailableFieldKeys()
  {
    StringBuffer resultKeyBuffer = new StringBuffer();
    Enumeration keys = m_results.keys();
    // The first key is appended without a separator, so the output is "a,b,c" with no trailing
    // comma. An empty store gives "". The order follows Hashtable enumeration and is not fixed.
    if (keys.hasMoreElements())
    {
      String keyStr = (String) keys.nextElement();
      resultKeyBuffer.append(keyStr);
    }
    while (keys.hasMoreElements())
    {
      String keyStr = (String) keys.nextElement();
      resultKeyBuffer.append(",").append(keyStr);
    }
    return resultKeyBuffer.toString();
  }

  /**
   * Returns the thread trace flag
   */
  public boolean isThreadTrace()
  {
    return m_threadTrace;
  }

  /**
   * Add an error result field to the result store
   *
   * @param anErrorString Any string data for the error field
   */
  public void setErrorString(String anErrorString)
  {
    // All existing results are removed, so this error becomes the only field.
    m_results.clear();
    m_results.put("PaymentClient.Error", anErrorString);
  }

  /**
   * Logs the exception and records its message as PaymentClient.Error without clearing other
   * results. It returns a PaymentClientException unchanged and wraps anything else with PCDO. The
   * caller must throw the returned value.
   */
  PaymentClientException handleException(Exception ex)
  {
    // Log the detail of what went wrong.
    log.error("Unexpected system error", ex);

    // Add a field to the result buffer with the error description.
    String message = ex.getMessage();
    // An exception with no message falls back to toString(). A bare NullPointerException, for
    // example, is stored as "java.lang.NullPointerException".
    m_results.put("PaymentClient.Error", message != null ? message : ex.toString());

    // Return the exception for the caller to throw.
    return (ex instanceof PaymentClientException) ? (PaymentClientException) ex : new PaymentClientException(QsiError.PCDO, ex);
  }

  /**
   * The PaymentClient API
   *
   * @param anEchoString what to echo back
   * @return the string prefixed with "echo:"
   */
  public String echo(String anEchoString)
  {
    log.info("echo() called with " + anEchoString);
    // An input of "hi" returns "echo:hi". A null input returns "echo:null".
    return "echo:" + anEchoString;
  }

  /**
   * The PaymentClient API
   *
   * @return the classpath
   */
  public String dumpClassPath()
  {
    // Falls back to "." when java.class.path is not set.
    String classpath = "Classpath " + System.getProperty("java.class.path", ".");
    log.info(classpath);
    return classpath;
  }

  /**
   * The PaymentClient API
   *
   * @param field
   * @return the field value as bytes, or null if it could not be found
   */
  public byte[] getResultFieldBuffer(String field)
  {
    byte[] result = null;
    Object bufferObject = m_results.get(field);
    if (bufferObject instanceof String)
    {
      // String.getBytes() with no argument encodes with the platform default charset.
      result = ((String) bufferObject).getBytes();
    }
    else
    {
      if (bufferObject instanceof byte[])
      {
        result = (byte[]) bufferObject;
      }
    }

    // Same rule as getResultField: a missing field, or a value that is neither a String nor a
    // byte[], records PaymentClient.Error and returns null.
    if (result == null)
    {
      m_results.put("PaymentClient.Error", "Error: Could not locate result for " + field);
    }
    return result;
  }

}
