/*
 * Starts LoggingProbe as a separate process with log4j settings written into a test root's config,
 * then checks its standard output, the client.log file and datagrams caught on a loopback UDP
 * socket. Messages logged before initialise go to standard out and, once logging starts, also
 * reach the file and the UDP appender; the quiet option silences all of them; an unknown
 * configuration key still lets logging start.
 */
package com.brilatia.utility.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import PaymentClient.TestServers;
import PaymentClient.TestServers.Program;

/** The log4j settings of the config folder, read by a program that logs before and after it starts logging. */
class LoggingTest
{
    /**
     * Each argument given to TestServers.root is this settings-file prefix followed by one log4j
     * property line.
     */
    static final String SETTINGS = "com.brilatia.utility.logging.Logging.properties:";

    static Path root(int udpPort) throws Exception
    {
        // The root logger is set to INFO with two appenders, file and udp; the udp layout "%p %m"
        // makes each event the level, a space and the message.
        return TestServers.root(SETTINGS + "log4j.rootLogger=INFO, file, udp",
            SETTINGS + "log4j.appender.file.File=client.log",
            SETTINGS + "log4j.appender.udp=com.brilatia.utility.logging.UDPAppender",
            SETTINGS + "log4j.appender.udp.IpAddress=127.0.0.1",
            SETTINGS + "log4j.appender.udp.Port=" + udpPort,
            SETTINGS + "log4j.appender.udp.SystemTitle=probe",
            SETTINGS + "log4j.appender.udp.layout=org.apache.log4j.PatternLayout",
            SETTINGS + "log4j.appender.udp.layout.ConversionPattern=%p %m");
    }

    @Test
    void messagesGoToStandardOutUntilLoggingStartsThenToTheAppenders() throws Exception
    {
        // Port 0 binds any free port on the loopback address, and that port number goes into the
        // appender settings.
        try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
        {
            // With a 10 second receive timeout, a datagram that never comes fails the test instead
            // of hanging it.
            udp.setSoTimeout(10000);
            Path root = root(udp.getLocalPort());
            try (Program probe = TestServers.start(root, "com.brilatia.utility.logging.LoggingProbe"))
            {
                assertEquals(0, probe.exit());
                String out = probe.output();
                // The line logged before initialise appears on standard out with the XX0000 code,
                // and the one after initialise does not.
                assertTrue(out.contains("INFO com.brilatia.utility.logging.LoggingProbe - XX0000 - before initialise"), out);
                assertFalse(out.contains("after initialise"), out);
            }
            String log = Files.readString(root.resolve("client.log"));
            // The message logged before initialise also reaches the file, ahead of the one logged
            // after it.
            assertTrue(log.indexOf("XX0000 - before initialise") < log.indexOf("XX0000 - after initialise"), log);
            // An error logged with an exception gives the message and the exception text, then the
            // exception again with its stack trace lines.
            assertTrue(log.contains("XX0000 - failed - java.lang.IllegalStateException: boom\njava.lang.IllegalStateException: boom\n\tat "), log);
            // The debug message falls below the INFO threshold.
            assertFalse(log.contains("extra debug"), log);

            byte[] buffer = new byte[4096];
            String events = "";
            // Datagrams are read until the "after initialise" event arrives, and each must begin
            // with the SystemTitle "probe" and "~#~".
            while (!events.contains("after initialise"))
            {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                String event = new String(packet.getData(), 0, packet.getLength());
                assertTrue(event.startsWith("probe~#~"), event);
                events += event + "\n";
            }
            // The message logged before initialise also arrives over UDP, in the "%p %m" layout.
            assertTrue(events.contains("probe~#~INFO XX0000 - before initialise\n"), events);
        }
    }

    @Test
    void quietModeLogsNothing() throws Exception
    {
        try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
        {
            // Here no datagram is expected, so a short timeout keeps assertThrowsTimeout from
            // waiting long.
            udp.setSoTimeout(2000);
            Path root = root(udp.getLocalPort());
            // The -DQSI.Log.Quiet=true option is given to the probe's JVM.
            try (Program probe = TestServers.start(root, new String[] { "-DQSI.Log.Quiet=true" }, "com.brilatia.utility.logging.LoggingProbe"))
            {
                assertEquals(0, probe.exit());
                assertFalse(probe.output().contains("before initialise"), probe.output());
            }
            assertFalse(Files.exists(root.resolve("client.log")));
            assertThrowsTimeout(udp);
        }
    }

    @Test
    void loggingStartsWithoutItsConfiguration() throws Exception
    {
        // "NoSuchKey" becomes the probe's args[0] and so the second argument to initialise in
        // place of "PaymentClient"; the probe must still exit with 0 and report that logging
        // started.
        try (Program probe = TestServers.start(TestServers.root(), "com.brilatia.utility.logging.LoggingProbe", "NoSuchKey"))
        {
            assertEquals(0, probe.exit());
            assertTrue(probe.output().contains("...Logging system initialised"), probe.output());
        }
    }

    /**
     * Passes only when receive times out, that is, when no datagram arrives within the socket's
     * timeout.
     */
    static void assertThrowsTimeout(DatagramSocket udp)
    {
        org.junit.jupiter.api.Assertions.assertThrows(java.net.SocketTimeoutException.class,
            () -> udp.receive(new DatagramPacket(new byte[100], 100)));
    }
}
