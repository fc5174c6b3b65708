/*
 * Per-connection task that builds a fresh payment client and hands it, with the socket, to a
 * message processor chosen by name. It then always releases its handler slot and closes the
 * socket. PCService creates it, calls setSocket, and queues it for a PCHandler thread, so
 * setSocket must precede run.
 */
package PaymentClient;

import PaymentClient.processor.MessageProcessor;
import PaymentClient.processor.MessageProcessorFactory;

import com.brilatia.utility.logging.Logging;
import com.brilatia.utility.logging.LoggingDelegate;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.util.Vector;

class PaymentClientThread implements Runnable {

    private static final LoggingDelegate LOG = Logging.getInstance()
            .getDelegate(PaymentClientThread.class);

    private Vector m_parameters;

    private byte m_buffer[] = new byte[1024];

    private Socket m_socket;

    private PaymentClientImpl m_paymentClient;

    private PCService m_pcService;
    
    private String m_msgProcessorName;

    PaymentClientThread (PCService pc, String msgProcessorName) {
        m_pcService = pc;
        m_msgProcessorName = msgProcessorName;
    }

    public void setSocket(Socket socket) throws IOException {
        this.m_socket = socket;
    }

    public void run() {
        try {

            m_paymentClient = new PaymentClientImpl();
            // The processor is fetched from the factory by the configured name on every run.
            MessageProcessor mp = MessageProcessorFactory.getMessageProcessor(m_msgProcessorName);
            mp.setPaymentClient(m_paymentClient);

            mp.process(m_socket);

        } catch (InterruptedIOException iioe) {
            // Socket read timed out

        } catch (IOException io) {
            // Connection failed or closed

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Placed before the close so the slot is returned even if closing fails, balancing the
            // decrement in PCService.run.
            m_pcService.incrementAvailableHandlerCount();
            try {
                System.out.println(Thread.currentThread().getName()
                        + " is closing socket with local port "
                        + m_socket.getLocalPort() + ", remote port "
                        + m_socket.getPort());
                m_socket.close();
            } catch (Exception e1) {
                LOG.error(e1.getMessage());
            }
        }
    }
}
