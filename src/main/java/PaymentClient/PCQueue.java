package PaymentClient;

import java.util.Vector;

/**
 * FIFO work queue shared by the handler threads; put and take synchronize on this instance.
 */
public class PCQueue {
    private Vector m_queue;
   
    public PCQueue() {
        this.m_queue = new Vector();
    }

    /*
     * add stuff to the Work Queue to be executed by the Handler Threads
     */
    public synchronized void put(Object x) throws InterruptedException {
        m_queue.addElement(x);
        // A single notify is enough because each put adds exactly one element.
        notify();
    }
    
    /*
     * used by threads waiting to execute stuff when Client puts it in the Q
     */
    public synchronized Object take() throws InterruptedException {
        // Loop re-checks emptiness because wait can return spuriously or after another taker
        // emptied the queue.
        while (m_queue.isEmpty()) {
            try {
                wait();
            } catch (InterruptedException ie) {
                // the handler is being stopped
                throw ie;
            }           
        }
        Object retVal = m_queue.elementAt(0);
        m_queue.removeElementAt(0);
        
        return retVal;
    }

    /*
     * returns the size of the Work Queue
     */
    public int size() {
        return this.m_queue.size();
    }

}
