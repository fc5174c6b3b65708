/*
 * Serves one merchant socket connection with a line-oriented text protocol. Each request is a
 * comma-separated line whose first field is a numeric method id, and each reply goes back on the
 * same socket, usually as "1,<value>" on success or "0,..." on failure. process loops: it reads a
 * request into m_parameters, processMethod dispatches it to a handler that calls
 * PaymentClientImpl, and the vector is then emptied. Ids 26 and 27 instead carry a length-counted
 * XML value, and id 97 switches the loop into gathering payload characters over later lines before
 * dispatching saved tokens. The parameter vector, the binary-mode fields and one reused
 * ByteArrayOutputStream are shared by all readers.
 */
package PaymentClient.processor.qsi;

import PaymentClient.PaymentClientImpl;
import PaymentClient.processor.MessageProcessor;

import com.brilatia.utility.logging.Logging;
import com.brilatia.utility.logging.LoggingDelegate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

/**
 * One instance serves one connection at a time. setPaymentClient must be called before process,
 * because initTrace reads the trace flag from the payment client; a null client raises an
 * exception that process logs before closing the socket.
 */
public class QSIMessageProcessor implements MessageProcessor {

    private static final LoggingDelegate s_log = Logging.getInstance().getDelegate(QSIMessageProcessor.class);


    /**
     * Method ids sent as the first comma-separated field of each request. processMethod switches
     * on them, and getMethodParameters compares the command text with AACFXML and ADOFXML to
     * choose the XML reader. SWMUF, SWM, DSTUF and DST are accepted but only logged, with no reply
     * written.
     */
    private static final int ECHO = 1;
    private static final int DO = 2;
    private static final int DR = 3;
    private static final int GRF = 4;
    private static final int NXT = 5;
    private static final int MOTO = 6;
    private static final int ADOF = 7;
    private static final int SWMUF = 8;
    private static final int SWM = 9;
    private static final int DSTUF = 10;
    private static final int DST = 11;
    private static final int GRFB = 12;
    private static final int VER = 13;
    private static final int DAC = 14;
    private static final int DAR = 15;
    private static final int DAVC = 16;
    private static final int DAVR = 17;
    private static final int DAFTH = 18;
    private static final int DASTH = 19;
    private static final int DAREC = 20;
    private static final int DARECDET = 21;
    private static final int DARH = 22;
    private static final int GRC = 23;
    private static final int GRR = 24;
    private static final int DAVP = 25;
    private static final int AACFXML = 26;
    private static final int ADOFXML = 27;
    private static final int AACF = 28;
    private static final int DQDR = 29;
    private static final int DSAFTH = 30;
    private static final int DALSTH = 31;
    private static final int DONU = 32;
    private static final int GAFK = 33;
    /**
     * BRP starts a binary read, END stops the loop for this connection, and TERMINATE exits the
     * whole JVM with status 0.
     */
    private static final int BRP = 97;
    private static final int END = 99;
    private static final int TERMINATE = 9999;

    /**
     * Copied from the payment client at the start of each process call; it only gates debug
     * logging.
     */
    private boolean m_trace = false;
    private PaymentClientImpl m_paymentClient;
    private Socket m_socket;
    private InputStream m_in;
    private OutputStream m_out;
    /**
     * Scratch buffer shared by readString, readToComma and handleCommandWithXMLData. Each resets
     * it before use, and toByteArray hands back a copy, so earlier results survive the next reset.
     */
    private ByteArrayOutputStream m_baos;
    /**
     * Tokens of the current request, with element 0 being the method id as text. The readers fill
     * it, processMethod consumes it, and it is emptied after each dispatch.
     */
    private Vector m_parameters;
    /**
     * Tokens of a BRP request after its method id. They are kept until the binary payload is
     * complete and then copied into m_parameters; the last token is the payload size in
     * characters.
     */
    private Vector m_binaryParameters;
    /**
     * True from a successful BRP request until m_b64Index reaches m_binaryStreamSize; while set,
     * process reads payload lines instead of requests.
     */
    private boolean m_binaryStream = false;
    private int m_binaryStreamSize = 0;
    /**
     * Payload characters collected so far. The buffer starts at min(size, 1024) and never grows
     * beyond m_binaryStreamSize.
     */
    private char[] m_base64Encoded = null;
    private int m_binaryDataIndex = 0;
    /**
     * Next write position in m_base64Encoded, which is also the count of payload characters
     * received.
     */
    private int m_b64Index = 0;
    /**
     * Loop flag for process. END clears it, and so does a closed stream in binary mode;
     * isEndOfMessageReached reads it.
     */
    private boolean m_isRunning = false;
    /**
     * Set by readToComma: true when the token ended at a comma, false when it ended at a line
     * feed. It tells handleCommands whether the rest of the line still has to be read.
     */
    private boolean m_haveMoreDataToRead = false;

    
    /**
     * m_binaryParameters is created lazily by doBinaryReadPrepare.
     */
    public QSIMessageProcessor() {
        m_parameters = new Vector();
    }

    public void setPaymentClient(PaymentClientImpl pc) {
        m_paymentClient = pc;
    }

    private void initTrace() {
        m_trace = m_paymentClient.isThreadTrace();
    }

    /**
     * A fresh m_baos is allocated for each connection, before any reader touches it.
     */
    private void setSocket(Socket socket) throws IOException {
        m_socket = socket;
        m_in = socket.getInputStream();
        m_out = socket.getOutputStream();

        m_baos = new ByteArrayOutputStream();
    }

    /**
     * Runs until m_isRunning is cleared or an exception escapes. An IOException, which readToComma
     * and readString raise at end of stream, ends the session without logging. Any other
     * exception, such as a NumberFormatException from a non-numeric method id, is logged. In every
     * case the finally block closes the socket.
     */
    public void process(Socket s) throws Exception {
        setSocket(s);
        m_isRunning = true;

        try {
            initTrace();

            while (m_isRunning) {
                // In binary mode no request is parsed. Each line adds payload characters until the
                // announced size is reached; at that point m_parameters holds the saved BRP
                // tokens, and processMethod dispatches them.
                if (!m_binaryStream)
                    getMethodParameters();
                else
                    getBinaryMethodParameters();

                // processMethod does nothing when m_parameters is empty. This happens while a
                // binary payload is still incomplete or no payload line has arrived yet.
                processMethod();
                // The pause paces the loop. In binary mode getBinaryMethodParameters returns
                // without reading when no bytes are available, so this sleep is what spaces out
                // the polls.
                Thread.sleep(100);

                if (m_in.equals(null))
                    System.out.println("Instream is null");
            }
        } catch (IOException ex) {
            // the merchant closed the connection
        } catch (Exception ex) {
            s_log.error("process - " + ex, ex);
        } finally {
            try {
                s_log.debug("process - closing " + m_socket);
                m_socket.close();
            } catch (Exception e) {
                s_log.debug(e.getMessage());
            }
        }
    }

    /**
     * Request: id, text. It replies "1," plus the echoed text, or "0,0" when the argument is
     * missing or the call fails. Like every handler below, it first skips element 0, the method
     * id, and reads the remaining tokens by position. A missing token therefore raises
     * NoSuchElementException inside the try and becomes the failure reply.
     */
    private void doEcho() {
        try {
            Enumeration elements = m_parameters.elements();
            elements.nextElement();
            writeString("1," + m_paymentClient.echo((String) elements.nextElement()) + "\n");
        } catch (Exception ex) {
            try {
                // If even the failure reply cannot be written, the error is dropped, and the
                // broken stream is met by the next read in process.
                writeString("0,0\n");
            } catch (IOException e) {
            }
        }
    }

    /**
     * Request: id, session id, merchant id, amount, locale, return URL. The amount must parse as
     * an int, so "1000" works while "10.00" throws. Unlike most handlers, the failure reply is
     * "0," followed by the exception's toString text; a null order gives "0,0".
     */
    private void doDigitalOrder() {
        String digitalOrder = "";

        try {
            Enumeration elements = m_parameters.elements();

            elements.nextElement();

            String sessionId = (String) elements.nextElement();
            String merchantId = (String) elements.nextElement();
            int amount = Integer.parseInt((String) elements.nextElement());
            String locale = (String) elements.nextElement();
            String drURL = (String) elements.nextElement();

            digitalOrder = m_paymentClient.getDigitalOrder(sessionId, merchantId, amount, locale, drURL);

            if (digitalOrder != null)
                writeString("1," + digitalOrder + "\n");
            else
                writeString("0,0\n");
        } catch (Exception ex) {
            try {
                writeString("0," + ex.toString() + "\n");
            } catch (Exception e) {
            }
        }
    }

    /**
     * Same request shape and replies as doDigitalOrder, without the trailing return URL; it is
     * reached through method id DONU.
     */
    private void doDigitalOrderNonURL() {
        String digitalOrder = null;

        try {
            Enumeration elements = m_parameters.elements();

            elements.nextElement();

            String sessionId = (String) elements.nextElement();
            String merchantId = (String) elements.nextElement();
            int amount = Integer.parseInt((String) elements.nextElement());
            String locale = (String) elements.nextElement();

            digitalOrder = m_paymentClient.getDigitalOrderNonURL(sessionId, merchantId, amount, locale);

            if (digitalOrder != null)
                writeString("1," + digitalOrder + "\n");
            else
                writeString("0,0\n");
        } catch (Exception ex) {
            try {
                writeString("0," + ex.toString() + "\n");
            } catch (Exception e) {
            }
        }
    }

    /**
     * Request: id, session id, merchant id, amount; the last two arguments of the call are always
     * null. A true result replies "1,1". A false result, a bad amount or a missing token prints
     * the stack trace and replies "0,0".
     */
    private void doMOTODigitalOrder() {
        try {
            Enumeration elements = m_parameters.elements();

            elements.nextElement();

            String sessionId = (String) elements.nextElement();
            String merchantId = (String) elements.nextElement();
            int amount = Integer.parseInt((String) elements.nextElement());

            if (m_paymentClient.sendMOTODigitalOrder(sessionId, merchantId, amount, null, null))
                writeString("1,1\n");
            else
                writeString("0,0\n");
        } catch (Exception ex) {
            try {
                ex.printStackTrace();
                writeString("0,0\n");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Request: id, key, value. This also serves ADOFXML, where handleCommandWithXMLData has
     * already placed the key and the whole XML text as the two tokens. Any exception, including a
     * missing value, gives "0,0".
     */
    private void doAddDigitalOrderField() {
        try {
            Enumeration elements = m_parameters.elements();

            elements.nextElement();

            String key = (String) elements.nextElement();
            String value = (String) elements.nextElement();

            m_paymentClient.addDigitalOrderField(key, value);

            writeString("1,1\n");
        } catch (Exception ex) {
            try {
                writeString("0,0\n");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same shape and replies as doAddDigitalOrderField, for admin command fields. It serves AACF
     * from a tokenized line and AACFXML from the XML reader.
     */
    private void doAddAdminCommandField() {
        try {
            Enumeration elements = m_parameters.elements();

            elements.nextElement();

            String key = (String) elements.nextElement();
            String value = (String) elements.nextElement();

            m_paymentClient.addAdminCommandField(key, value);

            writeString("1,1\n");
        } catch (Exception ex) {
            try {
                writeString("0,0\n");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns a result field as raw bytes through the framed writeBytes format instead of a single
     * line, so values holding line feeds can be sent.
     */
    private void doGetResultFieldBuffer() {
        try {
            Enumeration elements = m_parameters.elements();

            elements.nextElement();

            // The field name is optional: when the request has no second token, the
            // NoSuchElementException is swallowed and null is passed on.
            String el = null;
            try {
                el = (String) elements.nextElement();
            } catch (Exception e) {
            }

            byte[] result = null;
            try {
                result = m_paymentClient.getResultFieldBuffer(el);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (result != null) {
                // Prefixes "1," to the bytes. The length header written by writeBytes counts these
                // two bytes, so a 10-byte field is announced as 00000012.
                byte[] buffer = new byte[result.length + 2];
                buffer[0] = '1';
                buffer[1] = ',';
                for (int cnt = 0; cnt < result.length; cnt++)
                    buffer[cnt + 2] = result[cnt];
						
                if (m_trace)
                    s_log.debug("doGetResultFieldBuffer buffer Length: " + buffer.length);
						
                writeBytes(buffer);
            } else {
                // The failure reply here is "0," with no value, unlike the "0,0" of most handlers.
                // It is written as a plain line, without framing.
                writeString("0,\n");
            }
        } catch (Exception ex) {
            try {
                writeString("0,\n");
            } catch (IOException e) {
            }
        }
    }

    /**
     * Reads no arguments; any failure gives "0,0".
     */
    private void doGetVersion() {
        try {
            writeString("1," + m_paymentClient.getVersion() + "\n");
        } catch (Exception ex) {
            try {
                writeString("0,0\n");
            } catch (IOException e) {
            }
        }
    }

    /**
     * Reads no arguments; the keys come back as one string after "1,", and any failure gives
     * "0,0".
     */
    private void doGetAvailableFieldKeys() {
        try {
            writeString("1," + m_paymentClient.getAvailableFieldKeys() + "\n");
        } catch (Exception ex) {
            try {
                writeString("0,0\n");
            } catch (IOException e) {
            }
        }
    }

    /**
     * Request: id, merchant, transaction number, amount, user, password. The transaction number is
     * parsed as a long and the amount as an int. A parse failure, a missing token or an exception
     * from the call prints the stack trace and replies "0,0"; a true result replies "1,1".
     */
    private void doAdminCapture() {
        try {
            Enumeration elements = m_parameters.elements();
            elements.nextElement();

            String merchant = (String) elements.nextElement();
            long transNo = Long.parseLong((String) elements.nextElement());
            int amount = Integer.parseInt((String) elements.nextElement());
            String user = (String) elements.nextElement();
            String password = (String) elements.nextElement();

            if (m_paymentClient.doAdminCapture(merchant, transNo, amount, user, password))
                writeString("1,1\n");
            else
                writeString("0,0\n");
        } catch (Exception ex) {
            try {
                ex.printStackTrace();
                writeString("0,0\n");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same request shape, parsing and replies as doAdminCapture, passed to doAdminRefund.
     */
    private void doAdminRefund() {
        try {
            Enumeration elements = m_parameters.elements();
            elements.nextElement();

            String merchant = (String) elements.nextElement();
            long transNo = Long.parseLong((String) elements.nextElement());
            int amount = Integer.parseInt((String) elements.nextElement());
            String user = (String) elements.nextElement();
            String password = (String) elements.nextElement();

            if (m_paymentClient.doAdminRefund(merchant, transNo, amount, user, password))
                writeString("1,1\n");
            else
                writeString("0,0\n");
        } catch (Exception ex) {
            try {
                ex.printStackTrace();
                writeString("0,0\n");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Request: id, merchant, transaction number (long), user, password, with no amount. Replies
     * follow the "1,1" and "0,0" pattern of doAdminCapture.
     */
    private void doAdminVoidCapture() {
        try {
            Enumeration elements = m_parameters.elements();
            elements.nextElement();

            String merchant = (String) elements.nextElement();
            long transNo = Long.parseLong((String) elements.nextElement());
            String user = (String) elements.nextElement();
            String password = (String) elements.nextElement();

            if (m_paymentClient.doAdminVoidCapture(merchant, transNo, user, password))
                writeString("1,1\n");
            else
                writeString("0,0\n");
        } catch (Exception ex) {
            try {
                ex.printStackTrace();
                writeString("0,0\n");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Same request shape and replies as doAdminVoidCapture, passed to doAdminVoidPurchase.
     */
    private void doAdminVoidPurchase() {
        try {
            Enumeration elements = m_parameters.elements();
            elements.nextElement();

            String merchant = (String) elements.nextElement();
            long transNo = Long.parseLong((String) elements.nextElement());
            String user = (String) elements.nextElement();
            String password = (String) elements.nextElement();

            if (m_paymentClient.doAdminVoidPurchase(merchant, transNo, user, password))
                writeString("1,1\n");
            else
                writeString("0,0\n");
        } catch (Exception ex) {
            try {
                ex.printStackTrace();
                writeString("0,0\n");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Same request shape and replies as doAdminVoidCapture, passed to doAdminVoidRefund.
     */
    private void doAdminVoidRefund() {
        try {
            Enumeration elements = m_parameters.elements();
            elements.nextElement();

            String merchant = (String) elements.nextElement();
            long transNo = Long.parseLong((String) elements.nextElement());
            String user = (String) elements.nextElement();
            String password = (String) elements.nextElement();

            if (m_paymentClient.doAdminVoidRefund(merchant, transNo, user, password))
                writeString("1,1\n");
            else
                writeString("0,0\n");
        } catch (Exception ex) {
            try {
                ex.printStackTrace();
                writeString("0,0\n");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Request: id, merchant id, merchant transaction reference, user, password. The reference
     * stays as text, so only a missing token or the call itself can fail.
     */
    private void doQueryDR() {
        try {
            Enumeration elements = m_parameters.elements();
            elements.nextElement();

            String merchantId = (String) elements.nextElement();
            String merchantTxnRef = (String) elements.nextElement();
            String user = (String) elements.nextElement();
            String password = (String) elements.nextElement();

            if (m_paymentClient.doQueryDR(merchantId, merchantTxnRef, user, password))
                writeString("1,1\n");
            else
                writeString("0,0\n");
        } catch (Exception ex) {
            try {
                ex.printStackTrace();
                writeString("0,0\n");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Request: id, merchant, transaction number (long), user, password. Only the "1,1" or "0,0"
     * flag is written here, not the history data.
     */
    private void doAdminFinancialTransactionHistory() {
        try {
            Enumeration elements = m_parameters.elements();
            elements.nextElement();

            String merchant = (String) elements.nextElement();
            long transNo = Long.parseLong((String) elements.nextElement());
            String user = (String) elements.nextElement();
            String password = (String) elements.nextElement();

            if (m_paymentClient.doAdminFinancialTransactionHistory(merchant, transNo, user, password))
                writeString("1,1\n");
            else
                writeString("0,0\n");
        } catch (Exception ex) {
            try {
                ex.printStackTrace();
                writeString("0,0\n");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Request: id, merchant, start date, end date, user, password. The dates are passed through as
     * text, without parsing.
     */
    private void doSpannedAdminFinancialTransactionHistory() {
        try {
            Enumeration elements = m_parameters.elements();
            elements.nextElement();

            String merchant = (String) elements.nextElement();
            String startDate = (String) elements.nextElement();
            String endDate = (String) elements.nextElement();
            String user = (String) elements.nextElement();
            String password = (String) elements.nextElement();

            if (m_paymentClient.doSpannedAdminFinancialTransactionHistory(merchant, startDate, endDate, user, password))
                writeString("1,1\n");
            else
                writeString("0,0\n");
        } catch (Exception ex) {
            try {
                ex.printStackTrace();
                writeString("0,0\n");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Same request shape and replies as doSpannedAdminFinancialTransactionHistory.
     */
    private void doAdminShoppingTransactionHistory() {
        try {
            Enumeration elements = m_parameters.elements();
            elements.nextElement();

            String merchant = (String) elements.nextElement();
            String startDate = (String) elements.nextElement();
            String endDate = (String) elements.nextElement();
            String user = (String) elements.nextElement();
            String password = (String) elements.nextElement();

            if (m_paymentClient.doAdminShoppingTransactionHistory(merchant, startDate, endDate, user, password))
                writeString("1,1\n");
            else
                writeString("0,0\n");
        } catch (Exception ex) {
            try {
                ex.printStackTrace();
                writeString("0,0\n");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Performs a Shopping Transaction History limited to a maximum number of
     * transactions, starting after the given last transaction.
     */
    private void doAdminLimitedShoppingTransactionHistory() {
        try {
            Enumeration elements = m_parameters.elements();
            elements.nextElement();

            String merchant = (String) elements.nextElement();
            String startDate = (String) elements.nextElement();
            String endDate = (String) elements.nextElement();
            String lastTrans = (String) elements.nextElement();
            String maxTrans = (String) elements.nextElement();
            String user = (String) elements.nextElement();
            String password = (String) elements.nextElement();
            
            // An empty last-transaction token becomes -1. So "31,m,s,e,,50,u,p" parses
            // lastTransNum as -1 and maxTransNum as 50. An empty maxTrans has no default and
            // throws NumberFormatException, which gives "0,0".
            if ((lastTrans == null) || (lastTrans.equals("")))
            	lastTrans = "-1";
            long lastTransNum = Long.parseLong(lastTrans);
            int maxTransNum = Integer.parseInt(maxTrans);
            boolean success = m_paymentClient.doAdminLimitedShoppingTransactionHistory(merchant, startDate, 
                                                endDate, lastTransNum, maxTransNum, user, password);

            if (success)
                writeString("1,1\n");
            else
                writeString("0,0\n");
        } catch (Exception ex) {
            try {
                ex.printStackTrace();
                writeString("0,0\n");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Request: id, merchant, user, password.
     */
    private void doAdminReconciliation() {
        try {
            Enumeration elements = m_parameters.elements();
            elements.nextElement();

            String merchant = (String) elements.nextElement();
            String user = (String) elements.nextElement();
            String password = (String) elements.nextElement();

            if (m_paymentClient.doAdminReconciliation(merchant, user, password))
                writeString("1,1\n");
            else
                writeString("0,0\n");
        } catch (Exception ex) {
            try {
                ex.printStackTrace();
                writeString("0,0\n");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Request: id, merchant, batch number (parsed as an int), user, password.
     */
    private void doAdminReconciliationDetail() {
        try {
            Enumeration elements = m_parameters.elements();
            elements.nextElement();

            String merchant = (String) elements.nextElement();
            int batchNo = Integer.parseInt((String) elements.nextElement());
            String user = (String) elements.nextElement();
            String password = (String) elements.nextElement();

            if (m_paymentClient.doAdminReconciliationDetail(merchant, batchNo, user, password))
                writeString("1,1\n");
            else
                writeString("0,0\n");
        } catch (Exception ex) {
            try {
                ex.printStackTrace();
                writeString("0,0\n");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Request: id, merchant, start date, end date, user, password; the dates stay as text.
     */
    private void doAdminReconciliationHistory() {
        try {
            Enumeration elements = m_parameters.elements();
            elements.nextElement();

            String merchant = (String) elements.nextElement();
            String startDate = (String) elements.nextElement();
            String endDate = (String) elements.nextElement();
            String user = (String) elements.nextElement();
            String password = (String) elements.nextElement();

            if (m_paymentClient.doAdminReconciliationHistory(merchant, startDate, endDate, user, password))
                writeString("1,1\n");
            else
                writeString("0,0\n");
        } catch (Exception ex) {
            try {
                ex.printStackTrace();
                writeString("0,0\n");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The success reply has a space after the comma, as in "1, 5", unlike the other handlers.
     */
    private void getResultCount() {
        try {
            writeString("1, " + m_paymentClient.getResultCount() + "\n");
        } catch (Exception ex) {
            try {
                ex.printStackTrace();
                writeString("0,0\n");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Request: id, index. The index is parsed as an int before the call; a null record, a bad
     * index or a missing token gives "0,0".
     */
    private void getResultRecord() {
        try {
            Enumeration elements = m_parameters.elements();
            elements.nextElement();

            String index = (String) elements.nextElement();
            String record = m_paymentClient.getResultRecord(Integer.parseInt(index));

            if (record != null)
                writeString("1," + record + "\n");
            else
                writeString("0,0\n");
        } catch (Exception ex) {
            try {
                ex.printStackTrace();
                writeString("0,0\n");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts binary mode and writes no reply. The request is 97 followed by the tokens to dispatch
     * later, ending with the payload size in characters. For example, "97,x,y,8" saves [x, y, 8]
     * and expects 8 payload characters; x becomes the method id dispatched once they have all
     * arrived.
     */
    private void doBinaryReadPrepare() {
        try {
            // The vector is reused across BRP requests, so old tokens are removed first.
            if (m_binaryParameters == null)
                m_binaryParameters = new Vector();
            else
                m_binaryParameters.removeAllElements();

            Enumeration elements = m_parameters.elements();
            elements.nextElement();
            while (elements.hasMoreElements())
                m_binaryParameters.addElement(elements.nextElement());

            // lastElement throws when only the method id was sent. That, or a non-numeric size, is
            // printed and leaves m_binaryStream false, so the connection stays in request mode.
            String theSize = (String) m_binaryParameters.lastElement();
            m_binaryStreamSize = Integer.parseInt(theSize);
            // The first buffer is capped at 1024 characters; ensureBase64Capacity grows it as
            // lines arrive.
            m_base64Encoded = new char[Math.min(m_binaryStreamSize, 1024)];
            m_b64Index = 0;
            // m_binaryStream is set only after the size, buffer and index are ready.
            m_binaryStream = true;

            if (m_trace)
                s_log.debug("BinaryReadPrepare - binaryStreamSize: " + theSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads one payload line when bytes are available and appends the characters after its first
     * comma to m_base64Encoded. For example, with a size of 8, the lines "p,ABCD" and "p,EFGH"
     * bring m_b64Index to 4 and then 8. The second line ends binary mode and restores the saved
     * BRP tokens into m_parameters. Each byte is widened to a char as is, with no charset
     * decoding.
     */
    private void getBinaryMethodParameters() {
        int c;
        char[] tempBuffer = new char[1024];
        char[] binaryParam = null;
        int binBytes = 0, i = 0, params = 0;

        try {
            // available() gates the read: when no payload line has arrived, the method returns at
            // once and process tries again after its pause.
            if (m_in.available() > 0) {
                // The terminating line feed is consumed but not stored. End of stream throws an
                // IOException, which the catch below turns into stopping the loop.
                while ((c = m_in.read()) != '\n') {
                    if (c == -1)
                        throw new IOException("Connection from merchant has been closed prematurely.");
                    // tempBuffer doubles when full, so lines longer than 1024 characters are kept
                    // whole.
                    if (binBytes == tempBuffer.length)
                        tempBuffer = Arrays.copyOf(tempBuffer, binBytes * 2);
                    // Nothing is kept until the first comma has been seen. That comma itself is
                    // skipped because params is incremented after the check; later commas are kept
                    // as payload.
                    if (params > 0)
                        tempBuffer[binBytes++] = (char) c;
                    if (c == ',')
                        params++;
                }

                if (m_trace)
                    s_log.debug("getBinaryMethodParameters - binaryBytes " + binBytes);

                binaryParam = new char[binBytes];

                for (i = 0; i < binBytes; i++)
                    binaryParam[i] = tempBuffer[i];

                // Growth is capped at m_binaryStreamSize, so the announced size bounds the buffer.
                ensureBase64Capacity(m_b64Index + binaryParam.length);

                for (i = 0; i < binaryParam.length; i++)
                    m_base64Encoded[m_b64Index++] = binaryParam[i];

                // Completion needs an exact match, so the payload lines must add up to the
                // announced size.
                if (m_b64Index == m_binaryStreamSize) {
                    m_binaryStream = false;
                    // m_parameters is replaced by the tokens saved by doBinaryReadPrepare, while
                    // the payload itself stays in m_base64Encoded.
                    m_parameters.removeAllElements();
                    Enumeration bps = m_binaryParameters.elements();
                    while (bps.hasMoreElements())
                        m_parameters.addElement(bps.nextElement());

                    if (m_trace)
                        s_log.debug("getBinaryMethodParameters - binaryDataIndex: " + m_binaryDataIndex);
                }
            }
        } catch (IOException e) {
            // A closed stream in binary mode stops the loop instead of escaping as an exception,
            // and process still closes the socket in its finally block.
            m_isRunning = false;
        }
    }

    /**
     * Grows to the larger of the need and double the current length, capped at m_binaryStreamSize.
     * Example with size 5000: length 1024 and need 1500 give max(1500, 2048) = 2048; a later need
     * of 4500 gives max(4500, 4096) = 4500, which stays under the cap.
     */
    private void ensureBase64Capacity(int needed) {
        if (needed > m_base64Encoded.length) {
            int newLength = Math.max(needed, m_base64Encoded.length * 2);
            m_base64Encoded = Arrays.copyOf(m_base64Encoded, Math.min(newLength, m_binaryStreamSize));
        }
    }

    /**
     * Request: id, receipt text. It replies "1,1" when decryptDigitalReceipt returns true and
     * "0,0" otherwise.
     */
    private void doProcessDigitalOrder() {
        try {
            Enumeration elements = m_parameters.elements();

            elements.nextElement();

            if (m_paymentClient.decryptDigitalReceipt((String) elements.nextElement()))
                writeString("1,1\n");
            else
                writeString("0,0\n");
        } catch (Exception ex) {
            try {
                writeString("0,0\n");
            } catch (IOException e) {
            }
        }
    }

    /**
     * Reads no argument after the id. It replies "1,1" when nextResult returns true, and "0,0"
     * when it returns false or throws.
     */
    private void doGetNextResult() {
        try {
            Enumeration elements = m_parameters.elements();

            elements.nextElement();

            if (m_paymentClient.nextResult())
                writeString("1,1\n");
            else
                writeString("0,0\n");
        } catch (Exception ex) {
            try {
                writeString("0,0\n");
            } catch (IOException e) {
            }
        }
    }

    /**
     * Request: id, field name. A null value gives "0,0"; doGetResultFieldBuffer is the framed,
     * byte-level counterpart.
     */
    private void doGetResultField() {
        try {
            Enumeration elements = m_parameters.elements();

            elements.nextElement();

            String result = m_paymentClient.getResultField((String) elements.nextElement());

            if (result != null)
                writeString("1," + result + "\n");
            else
                writeString("0,0\n");
        } catch (Exception ex) {
            try {
                writeString("0,0\n");
            } catch (IOException e) {
            }
        }
    }

    /**
     * Dispatches on element 0 of m_parameters and then empties the vector, so each request is
     * handled once. A non-numeric id throws NumberFormatException, which process logs before
     * closing the connection.
     */
    private void processMethod() throws IOException {
        if (!m_parameters.isEmpty()) {
            int methodId;
            Enumeration elements = m_parameters.elements();

            methodId = Integer.parseInt((String) elements.nextElement());

            switch (methodId) {
                case ECHO:
                    doEcho();
                    break;
                case DO:
                    doDigitalOrder();
                    break;
                case DR:
                    doProcessDigitalOrder();
                    break;
                case GRF:
                    doGetResultField();
                    break;
                case GRFB:
                    doGetResultFieldBuffer();
                    break;
                case NXT:
                    doGetNextResult();
                    break;
                case GAFK:
                    doGetAvailableFieldKeys();
                    break;
                case MOTO:
                    doMOTODigitalOrder();
                    break;
                case VER:
                    doGetVersion();
                    break;
                case ADOF:
                    doAddDigitalOrderField();
                    break;
                // These ids get no reply at all, only a debug log line.
                case SWMUF:
                case SWM:
                case DSTUF:
                case DST:
                    s_log.debug("SET transactions are no longer supported");
                    break;
                case DAR:
                    doAdminRefund();
                    break;
                case DAC:
                    doAdminCapture();
                    break;
                case DAVP:
                    doAdminVoidPurchase();
                    break;
                case DAVC:
                    doAdminVoidCapture();
                    break;
                case DAVR:
                    doAdminVoidRefund();
                    break;
                case DQDR:
                    doQueryDR();
                    break;
                case DAFTH:
                    doAdminFinancialTransactionHistory();
                    break;
                case DASTH:
                    doAdminShoppingTransactionHistory();
                    break;
                case DONU:
                	doDigitalOrderNonURL();
                	break;
                case DAREC:
                    doAdminReconciliation();
                    break;
                case DARECDET:
                    doAdminReconciliationDetail();
                    break;
                case DARH:
                    doAdminReconciliationHistory();
                    break;
                case GRC:
                    getResultCount();
                    break;
                case GRR:
                    getResultRecord();
                    break;
                case BRP:
                    doBinaryReadPrepare();
                    break;
                case DSAFTH:
                    doSpannedAdminFinancialTransactionHistory();
                    break;
                case DALSTH:
                    doAdminLimitedShoppingTransactionHistory();
                    break;
                case AACFXML:
                	doAddAdminCommandField();
                	break;
                case ADOFXML:
                	doAddDigitalOrderField();
                	break;
                case AACF:
                	doAddAdminCommandField();
                	break;
                // END sends no reply; clearing m_isRunning lets process leave its loop and close
                // the socket.
                case END:
                    m_isRunning = false;
                    break;
                case TERMINATE:
                    // exit does not return, so the fall-through into default never writes a reply.
                    Runtime.getRuntime().exit(0);
                // Unrecognized ids get the bare line "unknown". A write failure here propagates to
                // process as an IOException and ends the session.
                default:
                    writeString("unknown\n");
                    break;
            }
            // After BRP this clears only the request tokens; doBinaryReadPrepare has already
            // copied what it needs into m_binaryParameters.
            m_parameters.removeAllElements();
        }
    }

    /**
     * Reads user supplied data up to a line feed, a byte at a time so that the next command stays
     * unread. A carriage return is dropped.
     *
     * @return String
     */
    private String readString() throws IOException {
        // Each call resets the shared m_baos. End of stream before a line feed throws a bare
        // IOException, which process treats as the merchant closing the connection.
        byte[] buffer = new byte[1];
        int n, i;
        m_baos.reset();
        for(;;) {
            n = m_in.read(buffer);
            if( n == -1)
                throw new IOException();

            for(i = 0;i < n; i++) {
                if(buffer[i] == '\n') {
                    // The collected bytes are decoded with the platform default charset.
                    return new String(m_baos.toByteArray());
                } else if (buffer[i] != '\r') {
                    m_baos.write(buffer, i, 1);
                }
            }
        }
    }

    /**
     * Rebuilds the whole request line and splits it on commas into m_parameters. readToComma has
     * already consumed the id and its comma, so the comma is put back before the rest of the line;
     * when the id ended the line, nothing more is read. Example: for "3,abc\n", cmd is "3",
     * readString returns "abc" and the tokens are ["3", "abc"].
     */
    private void handleCommands(byte[] cmd) throws IOException {
        // put together the command and the rest of the line
        String inString = new String(cmd) + 
            (m_haveMoreDataToRead ? "," + readString() : "");

        if (inString != null) {

            // Unlike StringTokenizer, this keeps empty tokens: "1,,x" gives ["1", "", "x"], a
            // trailing comma adds one final empty token, and an empty string gives a single empty
            // token. lastPos is the start of the next token, and nextToken returns null once
            // lastPos passes the length.
            class Tokenize {
                int lastPos = 0;
                public String nextToken(String inStr, String delim) {
                    String returnString = null;
                    if (inStr.length() >= lastPos) {
                        int startPos = lastPos;
                        if (inStr.length() >= (lastPos + 1)) {
                            int endPos = inStr.indexOf(delim, lastPos);
                            if (endPos == -1) 
                                endPos = inStr.length();
                            lastPos = endPos + 1;
                            returnString = inStr.substring(startPos, endPos);
                        } else {
                            returnString = inStr.substring(startPos, lastPos);
                            lastPos++;
                        }
                    }
                    return returnString;
                }
            }
        
            Tokenize tokenizer = new Tokenize();

            m_parameters.removeAllElements();
            String s;

            while ((s = tokenizer.nextToken(inString, ",")) != null) {
                m_parameters.addElement(s);
            }
        }
    }
    
    /**
     * Special handling for commands that carry XML data.
     */
    private void handleCommandWithXMLData(byte[] cmd) throws IOException {
        // The second parameter is the key of the field being added
        String key = new String(readToComma());
        
        // The third parameter indicates the number of bytes that follow and make up
        // the XML data.
        int dataLength = 0;
        // The request has the form id, key, byte count, then exactly that many raw bytes. For
        // example, "27,k,4,<a/>" yields key "k", dataLength 4 and the tokens ["27", "k", "<a/>"].
        try {
            // The third parameter is the length
            String length = new String(readToComma());
            dataLength = Integer.parseInt(length);
        } catch (NumberFormatException nfe) {
            s_log.error("handleCommandWithXMLData - The first parameter after " +
                      "the command must indicate the number of bytes of " +
                      "the XML data that follows.");
            // Rethrown, the NumberFormatException reaches process, which logs it and closes the
            // connection.
            throw nfe;
        }
        
        s_log.debug("PaymentClientThread handleCommandWithXMLData key = " +
                    key + "    dataLength = " + dataLength);

        // Pull data in buf-sized chunks and read them into the byte array output stream 
        byte[] buf = new byte[1024];
        int maxRead = dataLength;
        
        // make sure a single read call doesn't try to read more data than we want.
        if (maxRead > buf.length) {
            maxRead = buf.length;
        }
        // With a count of 0 this read asks for zero bytes and returns 0, so the loop below stores
        // nothing and stops at once.
        int bytesRead = m_in.read(buf, 0, maxRead);
        int totalBytesRead = 0;
        m_baos.reset();
        
        // A read of -1 ends the loop early and keeps whatever arrived. Bytes past the declared
        // count, such as a line feed, are left in the stream for the next request read.
        while (bytesRead > -1) {
            m_baos.write(buf, 0, bytesRead);
            totalBytesRead += bytesRead;
            
            // stop reading if we already read all of the data specified in the header
            if (totalBytesRead >= dataLength) {
                break;
            }
            
            // Each read asks for at most the bytes still owed, so the loop stops exactly at the
            // declared count. For 2500 bytes it requests 1024, 1024 and then 452.
            maxRead = dataLength - totalBytesRead;
            if (maxRead > buf.length) {
                maxRead = buf.length;
            }

            bytesRead = m_in.read(buf, 0, maxRead);
        }

        m_parameters.removeAllElements();
        m_parameters.addElement(new String(cmd));       
        m_parameters.addElement(key);
        // The data is never tokenized, so commas and line feeds inside the XML reach the handler
        // unchanged.
        m_parameters.addElement(new String(m_baos.toByteArray()));
    }

    /**
     * This method reads until a comma (ASCII 44) or a line feed (ASCII 10) is read.
     * If a line feed is detected, then m_haveMoreDataToRead is set to false.
     * @return byte[]
     */
    private byte[] readToComma() throws IOException {
        byte[] buffer = new byte[1];
        int n, i;
        m_baos.reset();

        // Starts true, so a token ended by a comma leaves it true.
        m_haveMoreDataToRead = true;
        while (true) {
            n = m_in.read(buffer);
            if( n == -1)
                throw new IOException("Connection from merchant has been closed prematurely.");

            for(i = 0; i < n; i++) {
                if(buffer[i] == ',') {
                            return m_baos.toByteArray();
                } else if (buffer[i] == '\n'){
                    m_haveMoreDataToRead = false;
                    return m_baos.toByteArray();
                } else {
                    // A carriage return is not dropped here, unlike in readString, so a line
                    // ending "\r\n" leaves '\r' at the end of the token.
                    m_baos.write(buffer, i, 1);
                }
            }
        }
    }

    /**
     * Reads the next command and its parameters into m_parameters.
     */
    private void getMethodParameters() throws IOException {
        // The command may be followed by a number of method parameters depending on which command it is.

        // Read in the command
        byte[] cmd = readToComma();
        
        // handle cases differently based on what the command is.
        String cmdStr = new String(cmd);
        // Only ids 26 and 27 take the XML path. Every other text, including a malformed id, goes
        // to handleCommands and fails later in processMethod if it is not numeric.
        if (cmdStr.equals(String.valueOf(AACFXML)) || 
            cmdStr.equals(String.valueOf(ADOFXML))) {
            handleCommandWithXMLData(cmd);
        } else {
            handleCommands(cmd);
        }
    }

    /**
     * Encodes with the platform default charset and does not flush; callers add the trailing line
     * feed themselves.
     */
    private void writeString(String outString) throws IOException {
        m_out.write(outString.getBytes());
    }

    /**
     * Writes a framed reply: an 8-digit zero-padded length line, then chunks that each start with
     * a flag byte and end with a line feed. Flag '1' marks a chunk cut at a line feed that belongs
     * to the data; flag '0' marks a chunk whose final line feed was added and is not data.
     * Example: "ab\ncd" is sent as "00000005\n", "1ab\n", "0cd\n".
     */
    private void writeBytes(byte[] outBytes) throws IOException {
        int theSize = outBytes.length;
        byte[] chunk = new byte[1024];	
        // Lengths over eight digits are written unpadded, since the loop below only adds zeros.
        String lengthText = String.valueOf(theSize);
        
        while (lengthText.length() < 8) lengthText = "0" + lengthText;
        
        lengthText += "\n";
        m_out.write(lengthText.getBytes());

        // j is the next free slot in chunk. Slot 0 is reserved for the flag, so a full chunk holds
        // 1022 data bytes plus the flag and the line feed.
        int j = 1;

        for (int i = 0; i < theSize; i++) {
            if ((j < 1023) && (outBytes[i] != '\n')) {
                chunk[j++] = outBytes[i];
            } else if (j == 1023) {
                chunk[0] = '0';
                chunk[j] = '\n';
                m_out.write(chunk);
                m_out.flush();
                // Each chunk is flushed and followed by a 100 ms pause before the next one is
                // built.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) { }
                j = 1;
                --i;
                chunk = new byte[1024];
            } else if (outBytes[i] == '\n') {
                // A data line feed closes the chunk at its own position, and only the used slots
                // are copied, so this chunk is j + 1 bytes long.
                chunk[j] = outBytes[i];
                byte[] chunkOut = new byte[j + 1];
                for (int k = 1; k <= j; k++) {
                    chunkOut[k] = chunk[k];
                }

                chunkOut[0] = '1';
                m_out.write(chunkOut);
                m_out.flush();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                }
                j = 1;
                chunk = new byte[1024];
            }
        }

        // j is at least 1 here, so a final '0' chunk is always sent. It is the bare "0\n" when the
        // data is empty or ends with a line feed.
        if (j > 0) {
            byte[] chunkOut = new byte[j + 1];
            for (int k = 1; k < j; k++) chunkOut[k] = chunk[k];
            chunkOut[0] = '0';
            chunkOut[j] = '\n';

            m_out.write(chunkOut);
            m_out.flush();
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * True before process starts, and after its loop is stopped by END or by a closed stream in
     * binary mode. An exception ending process does not clear m_isRunning, so in that case this
     * stays false.
     */
    public boolean isEndOfMessageReached() {
        return !m_isRunning;
    }
}
