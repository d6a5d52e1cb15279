/*
 * Contract for an output device that is configured from properties and writes a String value in a
 * call that may block or be interrupted.
 */
package com.jalratro.workbench.device;

import java.io.IOException;
import java.util.Properties;

/**
 * Interface declaration of synchronous output device.
 *
 */
public interface SynchronousOutputDevice {
    void loadProperties(Properties properties);

    String getId();

    String getName();

    void write(String value) throws IOException, InterruptedException;
}
