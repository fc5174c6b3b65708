package PaymentClient;

import PaymentClient.util.PCConfigurationService;

import com.brilatia.utility.AppContext;
import com.brilatia.utility.configuration.ConfigurationService;
import com.brilatia.utility.logging.Logging;
import com.brilatia.utility.logging.LoggingDelegate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

/**
 * Payment Client service frontend
 * 
 */
public class PCService {

    /**
     * Read from the context config directory in init, not the logging config directory.
     */
    private static final String PROPERTIES_FILE = "PCService.properties";

    private static final String IP_NUMBER_KEY = "ipNumber";

    private final PCQueue m_workQueue = new PCQueue();

    /**
     * Holds trimmed ipNumber* values, matched against the peer's getHostAddress() text, so entries
     * must use that exact form.
     */
    private Set m_validIPs = Collections.synchronizedSet(new HashSet());

    /**
     * Guards the handler counters and min/max/total stats shared by the accept loop, client
     * threads and the monitor.
     */
    private Object m_lock = new Object();

    /** The socket server waiting for connections */
    private ServerSocket m_server;
    
    /** The message processor to use with this service */
    private String m_messageProcessor;

    /** The port on which the server is running */
    private int m_port;

    /** The total number of threads (or Handlers) running */
    private int m_threads;

    /** The number of available Handlers */
    private int m_availableHandlerCount;

    /** The minimum number of Handlers used since the last monitor cycle */
    private int m_minHandlers = 0;

    /** The maximum number of Handlers used since the last monitor cycle */
    private int m_maxHandlers = 0;

    /** The total number of Handlers obtained since the last monitor cycle */
    private int m_totalHandlers = 0;

    /**
     * Time to wait to receive a full data request from a client before closing
     * the connection.
     */
    private int m_threadTimeout;

    /** If true, reject new connection if available handler count exhausted */
    private boolean m_rejectExtraConnection = false;

    /** Logging */
    private static final LoggingDelegate s_log = Logging.getInstance()
            .getDelegate(PCService.class);

    /*
     * constructor
     */
    public PCService() {
        // Initialises logging before the first message is logged below.
        initialiseLogging();
        s_log.info("PCService() constructor called");
    }

    /*
     * main execution method
     */
    public static void main(String[] args) {
        PCService server = new PCService();
        // init also binds the server socket, so an unreadable properties file or a busy port exits
        // with status 1.
        if (!server.init()) {
            // we could not read the configuration file
            System.out.println("Initialization failed : ");
            System.out.println("Information incorrect in the properties file : "
                    + PROPERTIES_FILE);
            System.exit(1);
        }

        // Start up the WorkerThreads
        server.startWorkerThreads();

        // go into listen mode
        server.run();
    }

    /*
     * Wait for connections and place them to work thread
     */
    public void run() {
        // Accept loop runs as long as m_server is non-null; each accepted socket is vetted, then
        // queued for a handler.
        System.out
                .println("Payment Client listener up on port: " + m_port);

        // Logs handler usage every five minutes for the life of the process.
        PCMonitor pcMonitor = new PCMonitor(this);
        pcMonitor.start();

        while (m_server != null) {
            Socket connection = null;
            try {
                // The read timeout set next is 0, meaning no timeout, when the 'timeout' property
                // is absent.
                connection = m_server.accept();

                // Set per connection socket timeout
                connection.setSoTimeout(m_threadTimeout);

                // Check IP address
                InetAddress connAddr = connection.getInetAddress();
                // A peer whose address equals the local interface address is allowed regardless of
                // the ipNumber list.
                boolean isLocalHost = connection.getLocalAddress().equals(
                        connAddr);
                boolean isValidHost = m_validIPs.contains(connAddr
                        .getHostAddress());
                s_log.debug("Received connection from '"
                        + connAddr.getHostAddress() + "' -> local host "
                        + isLocalHost + ", valid host " + isValidHost);

                if (isLocalHost || isValidHost) {
                    // Check, decrement and stats update happen atomically against releases from
                    // client threads and the monitor's reset.
                    synchronized (m_lock) {
                        // If no handler is available, close and log
                        // extra attempts.
                        if (m_rejectExtraConnection && m_availableHandlerCount <= 0) {
                            s_log
                                    .info("Available Handler count exceeded - PCService rejecting "
                                            + connection);
                            closeSocket(connection);
                            // continue leaves the synchronized block, so m_lock is released.
                            continue;
                        }
                        // With rejectExtraConnection false the count can go below zero; the
                        // connection is still queued and waits for a free handler.
                        s_log
                                .info("Obtaining handler. Old available handler count="
                                        + m_availableHandlerCount
                                        + " New available handler count="
                                        + (m_availableHandlerCount - 1));
                        m_availableHandlerCount--;
                        m_totalHandlers++;
                        // m_totalHandlers counts accepted connections since the last monitor
                        // reset.
                        updateStats();
                    }

                    s_log.debug("Accepted " + connection);

                    // Start new thread
                    PaymentClientThread pct = new PaymentClientThread(this, m_messageProcessor);
                    pct.setSocket(connection);
                    // The slot taken above is given back in the finally block of
                    // PaymentClientThread.run.
                    execute(pct);
                } else {
                    s_log.debug("Unauthorised ip: " + connAddr);
                    closeSocket(connection);
                }
            } catch (Exception e) {
                // Any failure closes this socket and the loop carries on with the next accept.
                s_log.error("Error while attempting to service connection: "
                        + connection, e);
                closeSocket(connection);
            }
        }
    }

    /*
     * Start a new 'Handler'
     */
    public void startWorkerThreads() {
        // Call after init has set m_threads; every handler shares m_workQueue.
        for (int i = 0; i < m_threads; i++) {
            PCHandler pcHandler = new PCHandler(m_workQueue);
            (new Thread(pcHandler)).start();
        }
    }

    public void execute(Runnable runnable) {
        try {
            m_workQueue.put(runnable);
        } catch (InterruptedException ie) {
            // Restores the interrupt flag; the runnable is not queued in this case.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Increment the number of available Handlers.
     * The client thread calls this when it has finished its processing and 
     * is available for re-use by another client.
     * Called by Client thread to indicate it can be reused by another client.
     */
    public void incrementAvailableHandlerCount() {
        // Same lock as the accept path; updateStats must only run while m_lock is held.
        synchronized (m_lock) {
            s_log.info("Releasing handler. Old available handler count="
                    + m_availableHandlerCount + " New available handler count="
                    + (m_availableHandlerCount + 1));
            m_availableHandlerCount++;
            updateStats();
        }
    }

    /*
     * Logging configuration.
     */
    private void initialiseLogging() {
        File configDir = AppContext.getConfigDir();
        ConfigurationService service = new PCConfigurationService(configDir
                .getAbsolutePath());
        Logging.getInstance().initialise(service, PCConfigurationService.LOGGING_CONFIG_KEY);
    }

    /*
     * Read properties file to get the port number and a list of valid IPs
     */
    private boolean init() {

        // Returns false for an unreadable file or a port that cannot be bound; a non-numeric port
        // or timeout throws NumberFormatException.
        Properties properties = new Properties();
        File configFile = AppContext.getContextConfigDir();
        String propFile = configFile.toString() + File.separator
                + PROPERTIES_FILE;

        try (FileInputStream file = new FileInputStream(propFile)) {
            properties.load(file);
        } catch (Exception e) {
            s_log.fatal("Cannot read from " + propFile, e);
            return false;
        }

        // get the port
        String port = properties.getProperty("port");
        if (port != null) {
            m_port = Integer.parseInt(port);
        } else {
            // Default port when 'port' is absent.
            m_port = 9050;
        }

        String timeout = properties.getProperty("timeout");
        if (timeout != null) {
            // Property is in seconds, e.g. 30 becomes 30000 ms for setSoTimeout.
            m_threadTimeout = Integer.parseInt(timeout) * 1000;
        } else {
            // 0 disables the socket read timeout.
            m_threadTimeout = 0;
        }

        // bind the socket
        try {
            // Binding here makes a port clash fail startup instead of the listen loop.
            m_server = new ServerSocket(m_port);
        } catch (IOException e) {
            s_log.fatal("Cannot bind to port " + m_port, e);
            return false;
        }

        // create our list of valid IP addresses
        Enumeration enumeration = properties.propertyNames();

        while (enumeration.hasMoreElements()) {
            String key = (String) enumeration.nextElement();
            // Every key beginning with 'ipNumber', e.g. ipNumber1 and ipNumber2, adds one address;
            // duplicates collapse in the set.
            if (key.startsWith(IP_NUMBER_KEY)) {
                String ipAddress = properties.getProperty(key, "").trim();
                m_validIPs.add(ipAddress);
            }
        }

        String threads = properties.getProperty("threads");
        if (threads != null) {
            try {
                m_threads = Integer.parseInt(threads);
                // Capped at 60 handler threads; a value of 0 or less starts none, so queued work
                // would never run.
                if (m_threads > 60) {
                    m_threads = 60;
                }
            } catch (NumberFormatException e) {
                // default to 10
                m_threads = 10;
            }
        } else {
            //default
            m_threads = 10;
        }
        // All handlers start free; updateStats derives used handlers as m_threads minus this
        // count.
        m_availableHandlerCount = m_threads;

        String rejectExtraConn = properties
                .getProperty("rejectExtraConnection");
        if (rejectExtraConn != null) {
            try {
                // Boolean.valueOf gives true only for 'true' in any case; any other string gives
                // false.
                m_rejectExtraConnection = Boolean.valueOf(rejectExtraConn)
                        .booleanValue();
            } catch (Exception e) {
                m_rejectExtraConnection = false;
            }
        }

        try {
            m_messageProcessor = Objects.requireNonNull(properties.getProperty("messageProcessor"));
        } catch (Exception e) {
            s_log.fatal("messageProcessor not set in the properties file");
            return false;
        }

        return true;
    }

    /**
     * Update the minimum/maximum thread stats.
     */
    private void updateStats() {
        // Update minimum/maximum threads used since the last monitoring cycle
        int usedThreads = m_threads - m_availableHandlerCount;
        // Caller must hold m_lock. E.g. 10 threads with 7 available gives 3 used, which may lower
        // the minimum or raise the maximum.
        if (usedThreads < m_minHandlers) {
            m_minHandlers = usedThreads;
        }

        if (usedThreads > m_maxHandlers) {
            m_maxHandlers = usedThreads;
        }
    }

    /**
     * Close socket.
     */
    private void closeSocket(Socket connection) {
        // Accepts null; close failures are ignored so the caller always continues.
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException e) {
                // oh well, we tried
            }
        }
    }

    /**
     * Monitor thread for logging the number of used Handlers.
     */
    private static class PCMonitor extends Thread {

        /**
         * Per-instance logger for the monitor.
         */
        private final LoggingDelegate m_log;

        private final PCService service;

        public PCMonitor(PCService service) {
            this.service = service;
            m_log = Logging.getInstance().getDelegate(PCMonitor.class);
            // Lowest priority so statistics logging does not compete with request handling.
            setPriority(Thread.MIN_PRIORITY);
        }

        public void run() {
            // Every 300000 ms (5 minutes) logs and resets the stats under service.m_lock; an
            // interrupt ends the thread.
            while (true) {
                try {
                    // Wait 5 mins
                    Thread.sleep(1000 * 60 * 5);

                    // Log number of available handlers (alive threads) every 5
                    // mins.
                    synchronized (service.m_lock) {
                        m_log.debug("Minimum threads used: "
                                + service.m_minHandlers);
                        m_log.debug("Maximum threads used: "
                                + service.m_maxHandlers);
                        m_log.debug("Total threads used: "
                                + service.m_totalHandlers);

                        // Re-initialise the minimum/maximum thread count to be
                        // the
                        // current number of 'used' threads.
                        int usedThreads = service.m_threads
                                - service.m_availableHandlerCount;
                        // Resetting to the live usage, not zero, makes the next cycle's min and
                        // max start from the current value.
                        service.m_minHandlers = usedThreads;
                        service.m_maxHandlers = usedThreads;

                        // Reset the total counter
                        service.m_totalHandlers = 0;
                    }
                } catch (InterruptedException ie) {
                    // Interrupted; stop monitoring.
                    return;
                }
            }
        }
    }

}
