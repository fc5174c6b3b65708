package com.brilatia.utility.logging;

import com.brilatia.utility.AppContext;

import PaymentClient.util.PCConfigurationService;

/** Logs before and after logging is initialised from the config folder, as the programs do. */
public class LoggingProbe
{
    public static void main(String[] args)
    {
        LoggingDelegate log = Logging.getInstance().getDelegate(LoggingProbe.class);
        log.info("before initialise");
        Logging.getInstance().initialise(new PCConfigurationService(AppContext.getConfigDir().getAbsolutePath()),
            args.length > 0 ? args[0] : "PaymentClient");
        log.info("after initialise");
        log.error("failed", new IllegalStateException("boom"));
        log.debug("extra debug");
    }
}
