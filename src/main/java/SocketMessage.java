/*
 * A command-line client that opens one TCP connection to a host and port and runs one of three
 * request/reply exchanges: a batch of MOTO requests, a capture, or a QueryDR. main fills a
 * Properties table with defaults, overrides them from "-name value" options, and hands the values
 * to the constructor, which picks the exchange from the static s_command. Every exchange writes
 * one newline-ended, comma-separated text line and then blocks for exactly one reply line. Each
 * exchange goes on only if that first reply starts with "1", and every line sent and received is
 * echoed to standard output.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Properties;

/**
 * Test program that sends MOTO, capture and QueryDR commands using the
 * socket protocol.
 * 
 * Usage: java SocketMessage host port moto|capture|queryDR [options]
 */
public class SocketMessage {
    /**
     * The command names matched against s_command. The match is case-sensitive, so "QueryDR" falls
     * through to the unknown-command branch.
     */
    private static final String MOTO_TRANSACTION = "moto";
    private static final String CAPTURE_TRANSACTION = "capture";
    private static final String QUERY_DR = "queryDR";
    /**
     * The single connection for the run: openSocket sets it, the send methods share it, and
     * closeSocket releases it.
     */
    private Socket   m_socket;
    
    /**
     * These defaults are always overwritten by main from args[0] and args[1] before any connection
     * is opened.
     */
    private static String s_host = "localhost";
    private static int s_port = 9050;
    /**
     * Set only by main. It must be assigned before the constructor runs, because the constructor
     * calls equals on it.
     */
    private static String s_command;
    /**
     * Option table. main writes the defaults first and the command-line overrides second, so a
     * user-supplied value replaces the default under the same key.
     */
    private static Properties s_values = new Properties();

    /**
     * Does all the work in construction: it connects, runs one exchange chosen by s_command, then
     * disconnects. All exchanges reuse the same socket, so several MOTO requests go down one
     * connection one after another.
     */
    public SocketMessage(String merchantId, String sessionId, String amount, String localeId, String cardNum, String cardExp, String numtrans, String txNo, String user, String password, String merchantTxnRef) {
        openSocket();
        if (s_command.equals(MOTO_TRANSACTION)) {
            // numtrans is parsed on every check. A non-numeric value throws NumberFormatException
            // here, which main's catch reports before printing usage. With numtrans "3" and the
            // default session id, the ids sent are "SocketMOTOTest: Transaction 0" through
            // "SocketMOTOTest: Transaction 2".
            for (int i=0; i < Integer.parseInt(numtrans); i++) {
                String sessionid = sessionId + ": Transaction " + i;
                // The returnURL slot is always passed as an empty string, so that field of the
                // request line is blank.
                sendMOTOCommand(sessionid, merchantId, amount, localeId, "", cardNum, cardExp);
            }
        } else if (s_command.equals(CAPTURE_TRANSACTION)) {
        	sendAdminCapture(merchantId, txNo, amount, user, password);
        } else if (s_command.equals(QUERY_DR)) {
        	sendQueryDR(merchantId, merchantTxnRef, user, password);
        } else {
        	System.out.println("Unknown command");
        	// usage calls System.exit, so on this path the closeSocket call below is never
        	// reached.
        	usage();
        }
        // Runs after the chosen exchange returns normally or after its IOException has been
        // printed.
        closeSocket();
    }
    
    /**
     * Sends the card number, then the expiry, then the MOTO line, reading one reply after each.
     * Only if the MOTO reply begins with "1" does it send the "5" line and eight DigitalReceipt
     * field lines, each paired with one reply.
     */
    private void sendMOTOCommand(String sessionID, String merchantID, String amount, String locale, String returnURL, String cardNum, String cardExp) {
        String returnValue = null;
        String cardNumber = "7,CardNum," + cardNum + "\n";
        String cardExpiry = "7,CardExp," + cardExp + "\n";
        // Field order is session id, merchant id, amount, locale, return URL. Values are joined
        // raw, so a comma inside any argument adds an extra field to the line.
        String motoDO = "6,"+sessionID+","+merchantID+","+amount+","+locale+","+returnURL+"\n";
        String digRecResult = "4,DigitalReceipt.Result\n";
        String digRecSession = "4,DigitalReceipt.SessionId\n";
        String digRecMerchant = "4,DigitalReceipt.MerchantId\n";       
        String digRecAmount = "4,DigitalReceipt.PurchaseAmountInteger\n";
        String digRecReceiptNo = "4,DigitalReceipt.ReceiptNo\n";
        String digRecTransNo = "4,DigitalReceipt.TransactionNo\n";
        String digRecAcqRes = "4,DigitalReceipt.AcqResponseCode\n";
        String digRecQSIRes = "4,DigitalReceipt.QSIResponseCode\n";
        String nextResult = "5\n";
        
        try {
            OutputStream os = m_socket.getOutputStream();
            // A new reader is built on each call over the socket's input stream. Replies are read
            // as newline-terminated lines in the platform default charset, which also encodes the
            // outgoing bytes through getBytes().
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(m_socket.getInputStream()));
            System.out.print(cardNumber);
            // Each write is followed by exactly one readLine before the next write. This keeps
            // every reply paired with the request that produced it, so adding or removing a write
            // without its read shifts all later replies.
            os.write(cardNumber.getBytes());
            returnValue = bufferedReader.readLine();
            System.out.println(returnValue);
            System.out.print(cardExpiry);
            os.write(cardExpiry.getBytes());
            returnValue = bufferedReader.readLine();
            System.out.println(returnValue);
            
            System.out.print(motoDO);
            os.write(motoDO.getBytes());
            returnValue = bufferedReader.readLine();
            System.out.println(returnValue);
            
            // Only the first character of the reply to the MOTO line is tested, for example
            // "1,..." passes. The replies to the two card lines are printed but never checked.
            if(returnValue.substring(0,1).equals("1")) {
            
                // The "5" line is sent before any DigitalReceipt field is requested. The eight
                // field lines that follow are printed in the order sent: result, session,
                // merchant, amount, receipt number, transaction number, acquirer code, response
                // code.
                System.out.print(nextResult);
                os.write(nextResult.getBytes());
                returnValue = bufferedReader.readLine();
                System.out.println(returnValue);
                System.out.print(digRecResult);
                os.write(digRecResult.getBytes());
                returnValue = bufferedReader.readLine(); 
                System.out.println(returnValue);
                System.out.print(digRecSession);
                os.write(digRecSession.getBytes());
                returnValue = bufferedReader.readLine();
                System.out.println(returnValue);
                System.out.print(digRecMerchant);
                os.write(digRecMerchant.getBytes());
                returnValue = bufferedReader.readLine();
                System.out.println(returnValue);
                System.out.print(digRecAmount);
                os.write(digRecAmount.getBytes());
                returnValue = bufferedReader.readLine();
                System.out.println(returnValue);
                System.out.print(digRecReceiptNo);
                os.write(digRecReceiptNo.getBytes());
                returnValue = bufferedReader.readLine();
                System.out.println(returnValue);
                System.out.print(digRecTransNo);
                os.write(digRecTransNo.getBytes());
                returnValue = bufferedReader.readLine();
                System.out.println(returnValue);
                System.out.print(digRecAcqRes);
                os.write(digRecAcqRes.getBytes());
                returnValue = bufferedReader.readLine();
                System.out.println(returnValue);
                System.out.print(digRecQSIRes);
                os.write(digRecQSIRes.getBytes());
                returnValue = bufferedReader.readLine();
                System.out.println(returnValue);
                
            } else {
                // Any first character other than "1" ends the exchange here, and no receipt fields
                // are requested.
                System.out.println("failure");
            }
            
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as the MOTO exchange, but with a single request line and only five receipt
     * fields afterwards: result, session, merchant, transaction number, response code.
     */
    private void sendAdminCapture(String merchantID, String txNo, String amount, String user, String password) {
        String returnValue = null;
        // Field order is merchant id, transaction number (from -captxnum), amount, user, password.
        // The password travels in plain text inside the line.
        String adminCapture = "14,"+merchantID+","+txNo+","+amount+","+user+","+password+"\n";
        String digRecResult = "4,DigitalReceipt.Result\n";
        String digRecSession = "4,DigitalReceipt.SessionId\n";
        String digRecMerchant = "4,DigitalReceipt.MerchantId\n";       
        String digRecTransNo = "4,DigitalReceipt.TransactionNo\n";
        String digRecQSIRes = "4,DigitalReceipt.QSIResponseCode\n";

        String nextResult = "5\n";
        
        try {
            OutputStream os = m_socket.getOutputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(m_socket.getInputStream()));

            System.out.print(adminCapture);
            os.write(adminCapture.getBytes());
            returnValue = bufferedReader.readLine();
            System.out.println(returnValue);
            
            // The gate reads the first character of the reply to the capture line.
            if(returnValue.substring(0,1).equals("1")) {
            
                System.out.print(nextResult);
                os.write(nextResult.getBytes());
                returnValue = bufferedReader.readLine();
                // Unlike the other exchanges, some replies here are printed with a label prefix.
                // This changes only the console output, not what is sent.
                System.out.println("Next Result: " + returnValue);
                System.out.print(digRecResult);
                os.write(digRecResult.getBytes());
                returnValue = bufferedReader.readLine(); 
                System.out.println("DigitalReceipt.Result: " + returnValue);
                System.out.print(digRecSession);
                os.write(digRecSession.getBytes());
                returnValue = bufferedReader.readLine();
                System.out.println(returnValue);
                System.out.print(digRecMerchant);
                os.write(digRecMerchant.getBytes());
                returnValue = bufferedReader.readLine();
                System.out.println("MerchantID: " + returnValue);
                System.out.print(digRecTransNo);
                os.write(digRecTransNo.getBytes());
                returnValue = bufferedReader.readLine();
                System.out.println(returnValue);
                System.out.print(digRecQSIRes);
                os.write(digRecQSIRes.getBytes());
                returnValue = bufferedReader.readLine();
                System.out.println(returnValue);

                
            } else {
                System.out.println("failure");
            }
            
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Sends one query line and, if it is accepted, the "5" line followed by the same eight
     * DigitalReceipt field requests as the MOTO exchange, in the same order.
     */
    private void sendQueryDR(String merchantId, String merchantTxnRef, String user, String password) {
        String returnValue = null;
        // Field order is merchant id, merchant transaction reference, user, password. The
        // reference defaults to an empty string, which leaves the second field blank.
        String queryDR = "29,"+merchantId+","+merchantTxnRef+","+user+","+password+"\n";
        String digRecResult = "4,DigitalReceipt.Result\n";
        String digRecSession = "4,DigitalReceipt.SessionId\n";
        String digRecMerchant = "4,DigitalReceipt.MerchantId\n";       
        String digRecAmount = "4,DigitalReceipt.PurchaseAmountInteger\n";
        String digRecReceiptNo = "4,DigitalReceipt.ReceiptNo\n";
        String digRecTransNo = "4,DigitalReceipt.TransactionNo\n";
        String digRecAcqRes = "4,DigitalReceipt.AcqResponseCode\n";
        String digRecQSIRes = "4,DigitalReceipt.QSIResponseCode\n";

        String nextResult = "5\n";
        
        try {
            OutputStream os = m_socket.getOutputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(m_socket.getInputStream()));

            System.out.print(queryDR);
            os.write(queryDR.getBytes());
            returnValue = bufferedReader.readLine();
            System.out.println(returnValue);
            
            // As in the other exchanges, only a reply whose first character is "1" leads on to the
            // receipt requests.
            if(returnValue.substring(0,1).equals("1")) {
            
                System.out.print(nextResult);
                os.write(nextResult.getBytes());
                returnValue = bufferedReader.readLine();
                System.out.println(returnValue);
                System.out.print(digRecResult);
                os.write(digRecResult.getBytes());
                returnValue = bufferedReader.readLine(); 
                System.out.println(returnValue);
                System.out.print(digRecSession);
                os.write(digRecSession.getBytes());
                returnValue = bufferedReader.readLine();
                System.out.println(returnValue);
                System.out.print(digRecMerchant);
                os.write(digRecMerchant.getBytes());
                returnValue = bufferedReader.readLine();
                System.out.println(returnValue);
                System.out.print(digRecAmount);
                os.write(digRecAmount.getBytes());
                returnValue = bufferedReader.readLine();
                System.out.println(returnValue);
                System.out.print(digRecReceiptNo);
                os.write(digRecReceiptNo.getBytes());
                returnValue = bufferedReader.readLine();
                System.out.println(returnValue);
                System.out.print(digRecTransNo);
                os.write(digRecTransNo.getBytes());
                returnValue = bufferedReader.readLine();
                System.out.println(returnValue);
                System.out.print(digRecAcqRes);
                os.write(digRecAcqRes.getBytes());
                returnValue = bufferedReader.readLine();
                System.out.println(returnValue);
                System.out.print(digRecQSIRes);
                os.write(digRecQSIRes.getBytes());
                returnValue = bufferedReader.readLine();
                System.out.println(returnValue);

                
            } else {
                System.out.println("failure");
            }
            
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Uses the host and port that main parsed. Any connection error is printed and swallowed,
     * leaving m_socket unassigned.
     */
    private void openSocket()
    {
        try {
            m_socket = new Socket(s_host, s_port);
        } catch (Exception e)  {
            e.printStackTrace();
        }
    }
    
    /**
     * Called once at the end of the constructor. An IOException from close is printed and not
     * rethrown.
     */
    private void closeSocket() {
        try {
            m_socket.close();
        } 
        catch (IOException ioe) {
            ioe.printStackTrace();
        }
        
    }
    
    /**
     * Prints the option summary and ends the process with status 0, so no caller code after a
     * usage() call ever runs.
     */
    private static void usage() {
        System.out.println("Usage: ");
        System.out.println("java SocketMessage host port moto|capture|queryDR");
        System.out.println("[-merchantid value] [-cardnum value] [-cardexp value] ");
        System.out.println("[-amount value] [-captxnum value] [-user value] [-pwd value] ");
        System.out.println("[-sessionid value] [-numtrans value] [-localeId value]");
        System.out.println("[-merchantTxnRef value]");
        System.exit(0);
    }
    
    public static void main(String[] args) {
        // Fewer than three arguments, or a first argument of "-help", ends the program through
        // usage before any parsing.
        if (args.length == 0 || args[0].equals("-help") || args.length < 3) {
            usage();
        }
        
        s_host = args[0];
        // This parse runs outside the try below, so a non-numeric port throws out of main instead
        // of reaching the catch that prints usage.
        s_port = Integer.parseInt(args[1]);
        s_command = args[2];
        
        try {
            // Set up default values
            s_values.setProperty("sessionid", "SocketMOTOTest");
            // Several of these keys are set but never read back below. Only the eleven keys
            // fetched after the loop reach the exchanges.
            s_values.setProperty("msgtype", "01");
            s_values.setProperty("cardnum", "5123456789012346");
            s_values.setProperty("amount", "100");
            s_values.setProperty("merchantid", "M000001");
            s_values.setProperty("cardexp", "0202");
            s_values.setProperty("numtrans", "1");
            s_values.setProperty("localeId", "en_AU");
            s_values.setProperty("csc", "");
            s_values.setProperty("avs1", "");
            s_values.setProperty("avs2", "");
            s_values.setProperty("avs3", "");
            s_values.setProperty("avs4", "4000");
            s_values.setProperty("avs5", "");
            s_values.setProperty("extpay", "");
            s_values.setProperty("captxnum", "");
            s_values.setProperty("user", "user");
            s_values.setProperty("pwd", "password0");
            s_values.setProperty("merchantTxnRef", "");
            
            // Process command line arguments
            String key = "";
            
            // The scan starts at args[2], the command word itself. Because key is still empty at
            // that point, the word is ignored. For "-sessionid A B" the key becomes "sessionid"
            // and the value "A B", since words after an option are joined with single spaces until
            // the next dash-prefixed word.
            for (int i=2; i < args.length; ++i) {
                if (args[i].startsWith("-")) {
                    // This is an option name
                    key = args[i].substring(1);
                    // Clearing the value when the option name is seen means a repeated option
                    // keeps only its last words. An option given with no words, such as a bare
                    // "-cardnum", replaces the default with an empty string.
                    s_values.setProperty(key, "");
                } else {
                    // Any word starting with "-" is treated as an option name, so a negative
                    // amount such as "-5" becomes a key named "5" rather than a value.
                    if (!key.equals("")) {
                        // The value of the option; several words are joined with spaces
                        if (s_values.getProperty(key).equals("")) {
                            // The first word after an option replaces the empty value. Later words
                            // are appended after a space.
                            s_values.setProperty(key, args[i]);
                        } else {
                            s_values.setProperty(key, s_values.getProperty(key) + " " + args[i]);
                        }
                    }
                }
            }
        
            // Keys are case-sensitive, so "-merchantId" creates a separate entry and leaves
            // "merchantid" at its default.
            String merchantId = s_values.getProperty("merchantid");
            String sessionId = s_values.getProperty("sessionid");
            String amount = s_values.getProperty("amount");
            String localeId = s_values.getProperty("localeId");
            String cardNum = s_values.getProperty("cardnum");
            String cardExp = s_values.getProperty("cardexp");
            String count = s_values.getProperty("numtrans");
            String txNo = s_values.getProperty("captxnum");
            String user = s_values.getProperty("user");
            String password = s_values.getProperty("pwd");
            String merchantTxnRef = s_values.getProperty("merchantTxnRef");
            
            // The constructor performs the entire network exchange. Exceptions it throws that are
            // not caught inside the send methods, such as NumberFormatException, land in the catch
            // below.
            new SocketMessage( merchantId, sessionId, amount, localeId, cardNum, cardExp, count, txNo, user, password, merchantTxnRef);
        } catch (Exception e) {
            // After printing the trace, usage ends the process with exit status 0.
            e.printStackTrace();
            usage();
        }
    }
}
