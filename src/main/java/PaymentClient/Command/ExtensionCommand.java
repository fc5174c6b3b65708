package PaymentClient.Command;

import PaymentClient.Command.proxy.PaymentServerProxy;
import PaymentClient.messages.DigitalOrder;
import PaymentClient.messages.DigitalOrderWrapper;

import com.brilatia.utility.QsiError;
import com.brilatia.utility.QsiLocale;
import com.brilatia.utility.Version;
import com.brilatia.utility.logging.Logging;
import com.brilatia.utility.logging.LoggingDelegate;
import com.brilatia.utility.logging.NullMessageType;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

//------------------------------------------------------------------------------
/**
 * This is the command object for the dealing with the extended process
 * being used.<BR />
 */
public class ExtensionCommand extends CommandBase
{

    private static final int EXTENSION        = 1;

    /** The logger is keyed by this class. */
    private static final LoggingDelegate LOG =
        Logging.getInstance().getDelegate(ExtensionCommand.class);

    /**
     * Constructor for the command, which prepares the command for use.
     * 
     * @param version       The version to base this request on.
     * @param resultHolder  The results to load variables into.
     * @param psp           The server proxy used to reach the payment server.
     * @param encFormat     The encryption format used for the messages.
     */
    public ExtensionCommand(Version version, Hashtable resultHolder,
                            PaymentServerProxy psp, int encFormat)
    {
        super(version, resultHolder, psp, encFormat);
    }  //  ExtensionCommand()

    /**
     * This converts the user parameters into a DigitalOrder and sends it to
     * the payment server as an extension command.
     * 
     * @param extensionClassName The extension class name
     * @param extensionParameters The extension parameters, separated by new
     * lines and with actual parameters separated by '='s.
     * @return true if the operation succeeded, false if no result came back.
     * @exception CommandException Thrown if the operation fails.
     */
    public boolean doExtension(String extensionClassName,
                               String extensionParameters)
        throws CommandException
    {

        try {
            LOG.debug("doExtension() start",NullMessageType.UNSPECIFIED_TYPE);
            setResultsCount(0);
            // The table is cleared first, so values left by an earlier command do not travel with
            // the extension request.
            getParams().clear();
            getParams().put("command","extension");
            getParams().put("name",extensionClassName);
            // Each line must be name=value, and blank lines are skipped. A line with no value,
            // such as "a" or "=b", makes the second nextToken throw, and that surfaces as
            // CommandException. Text after a second '=' is dropped, so "a=b=c" stores a as b.
            StringTokenizer params = new StringTokenizer(extensionParameters,"\n");
            while(params.hasMoreTokens()){
                StringTokenizer pairs = new StringTokenizer(params.nextToken(),"=");
                getParams().put(pairs.nextToken(),pairs.nextToken());
            }
            
            // Placeholder order values; the extension request itself is
            // carried in the parameters.
            DigitalOrder order =
                new DigitalOrderWrapper(VERSION,
                                 "",
                                 "TEST",
                                 1,
                                 new QsiLocale("en"),
                                 "DR_URL",
                                 "",
                                 getParams());
            order.setEncryptionFormat(m_encFormat);
            // If getDigitalReceipt returns false, nothing is stored and the method still returns
            // true. A true return with a null result gives false instead.
            if(getDigitalReceipt(order)) {
                LOG.debug("Got Extension Result",NullMessageType.UNSPECIFIED_TYPE);
                if(getResult() != null) {
                    setType(EXTENSION);
                    setResultsCount(1);
                    getResultVector().removeAllElements();
                    getResultVector().addElement(getResult());
                    resetResultEnumeration();
                }
                else {
                    return false;
                }
            }
        } catch (Exception ex) {
            // Every failure, parsing errors included, is logged and rethrown under the same error
            // code, with the cause attached.
            LOG.warn(QsiError.PCCMDEXTENSIONINTERNAL + ":"+ex.toString(),
                    NullMessageType.UNSPECIFIED_TYPE);
            throw new CommandException(QsiError.PCCMDEXTENSIONINTERNAL,ex);
        }

        LOG.debug("doExtension() end",NullMessageType.UNSPECIFIED_TYPE);
        return(true);

    }  //  doExtension()

    /**
     * Consumes one entry per call, cast to String, and loads it into the result holder. Returns
     * false when there is no enumeration or no entry left.
     */
    public boolean nextResult()
    {
        Enumeration results = getResultEnumeration();

        if ((results != null) && results.hasMoreElements()) {
            String result = (String)results.nextElement();

            String key = "";

            switch(getType()){
            case EXTENSION:
                addFieldToResults("Extension.Result", result);
                break;

            default:

                break;
            }

            addFieldToResults(key, result);
            return(true);
        }else{
            return(false);
        }
        

    }

}  //  ExtensionCommand
//------------------------------------------------------------------------------
