package com.brilatia.paymentclient.diagnostics;

import java.io.IOException;

/**
 * This class contain the main method to execute the diagnostics.
 * At the end of the diagnostic run the contents are saved into a
 * text file in the working directory.
 */
public class PaymentClientDiagnostics {
    private static final String FILE_NAME = "PaymentClientDiagnostics";

    private PaymentClientDiagnostics() {
    }

    public static void main(String[] args) {
        Logger log = new Logger();

        // display the header
        log.writeMessage(DiagnosticMessage.HEADER_MESSAGE);

        // collect the system data
        // exit if the system data was not retrieved
        SystemDataCollector systemCollector = new SystemDataCollector(log);
        SystemData systemData = systemCollector.getSystemData();
        // On this path no test runs and nothing is saved to the log file.
        if (systemData == null) {
            waitToExit();
            return;
        }

        // collect the user data
        UserDataCollector userCollector = new UserDataCollector(log, systemData);
        UserData userData = userCollector.getUserInputData();

        DiagnosticData diagData = new DiagnosticData(systemData, userData);
        // createPCTest has already saved the log file before returning null.
        PaymentClientTest pcTest = createPCTest(log, systemData, userData);
        if (pcTest == null) {
            waitToExit();
            return;
        }

        // execute the payment client tests
        pcTest.executeTest(diagData);

        // Queued writeMessage output reaches the file only here. A run that throws before this
        // point saves nothing.
        log.writeToFile();
        waitToExit();

    }

    private static void waitToExit() {
        System.out.println("Press [ENTER] to exit");
        try {
            // Blocks for one byte, so a console window stays open until ENTER is pressed.
            System.in.read();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static PaymentClientTest createPCTest(Logger log, SystemData sysData, UserData userData) {
        try {
            // Any test type other than MOTO, ignoring case, gets the SSL test.
            if (userData.getTestType().equalsIgnoreCase(UserData.MOTO_STRING)) {
                return new MotoTest(log);
            } else {
                // assume the test type is SSL
                return new SSLTest(log);
            }
        } catch (NoClassDefFoundError ex) {
            // FILE_NAME matches this class's simple name and is the name reported as the place the
            // error was thrown.
            log.writeMessage(DiagnosticMessage.NO_CLASS_DEF_ERROR, new String[] { FILE_NAME });
            log.writeMessage(DiagnosticMessage.CHECK_CLASSPATH, new String[] { sysData.getClasspath() });
            log.writeMessage(ex);
        } catch (Throwable ex) {
            // report that the test could not be created
            log.writeMessage(DiagnosticMessage.FAILED);
            log.writeMessage(DiagnosticMessage.UNKNOWN_ERROR);
            log.writeMessage(ex);
        }
        log.writeToFile();
        return null;
    }
}
