package com.telravio.cloud.saas.internal;

import org.opensaml.DefaultBootstrap;
import org.opensaml.xml.ConfigurationException;

/**
 * Initialises OpenSAML once for every class of this library that uses its builders and parsers.
 */
public final class TelravioBootstrap {

    /**
     * Read and written only inside the synchronized bootstrap(), so every caller sees the latest
     * value.
     */
    private static boolean bootstrapped;

    private TelravioBootstrap() { }

    /**
     * Runs the OpenSAML bootstrap on the first call; later calls do nothing.
     *
     * @throws IllegalStateException if OpenSAML cannot be configured
     */
    public static synchronized void bootstrap() {
        if (bootstrapped) {
            return;
        }
        try {
            DefaultBootstrap.bootstrap();
        } catch (ConfigurationException e) {
            // Callers run this from static blocks, which cannot throw a checked exception.
            throw new IllegalStateException("Unable to initialise OpenSAML", e);
        }
        // This is set only after DefaultBootstrap succeeds, so a call that threw leaves it false
        // and the next call tries again.
        bootstrapped = true;
    }
}
