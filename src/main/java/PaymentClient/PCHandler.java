/*
 * Worker loop that repeatedly takes Runnables from a shared PCQueue and runs them on the current
 * thread until interrupted.
 */
package PaymentClient;

class PCHandler implements Runnable {
    
    private PCQueue m_pcQueue; 
    
    public PCHandler (PCQueue inQueue) {
        m_pcQueue = inQueue;
    }

    public void run() {
        System.out.println("PCHandler " + Thread.currentThread().getName()
                            + " has started");
        try {
            while(true) {
                // take blocks while the queue is empty; an interrupt during the wait ends this
                // loop.
                Runnable runnable = (Runnable) m_pcQueue.take();
                
                if (runnable != null) {
                    System.out.println("pcHandler " +
                            Thread.currentThread().getName() + " is running");
                    // An unchecked exception here escapes run and ends the worker.
                    runnable.run();
                }
            }
        } catch (InterruptedException ie) {
            // Interrupted; stop handling work
            return;
        }
    }

}
