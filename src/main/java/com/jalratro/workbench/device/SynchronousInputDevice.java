/*
 * Contract for an input device that is configured from properties and returns read data as a
 * String from a call that may block.
 */
package com.jalratro.workbench.device;

import java.io.IOException;
import java.util.Properties;

/**
 * Synchronous input device interface declaration.
 *
 */
public interface SynchronousInputDevice {
    void loadProperties(Properties properties);

    String getId();

    String getName();

    String read() throws IOException, InterruptedException;
}
