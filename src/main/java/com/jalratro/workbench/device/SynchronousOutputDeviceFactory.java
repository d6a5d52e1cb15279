/*
 * Builds a synchronous output device from the "<deviceId>.sop" resource. The properties are
 * loaded, the "id" entry is set to the requested id, and the class named under "class" is created
 * by reflection. That instance receives the properties through loadProperties. Every failure,
 * including Errors, reaches the caller as an Exception.
 */
package com.jalratro.workbench.device;

import com.jalratro.econnect.util.ResourceLocater;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Factory class used to create a synchronous output device implementation.
 *
 */
public class SynchronousOutputDeviceFactory {
    private static ResourceBundle resources =
        ResourceBundle.getBundle(SynchronousOutputDeviceFactory
            .class.getPackage().getName()
                + ".Res");

    public static SynchronousOutputDevice getDevice(String deviceId
        ) throws Exception {
        try {
            Properties properties = new Properties();
            // The extension ".sop" keeps output configurations apart, so "display" reads
            // "display.sop".
            InputStream input = ResourceLocater.loadStream(deviceId + ".sop");

            if (input == null) {
                throw new Exception(MessageFormat.format(resources
                    .getString("MSG_SYNCHRONOUS_OUTPUT_DEVICE_CONFIGURATION_NOT_FOUND"),
                        deviceId));
            }
            properties.load(input);
            input.close();
            // Written after load so the requested id takes precedence over the file's own "id"
            // value.
            properties.put("id", deviceId);

            // The named class needs a public no-argument constructor; a missing "class" entry or a
            // wrong type fails in this statement.
            SynchronousOutputDevice synchronousOutputDevice = (SynchronousOutputDevice)
                Class.forName(properties.getProperty("class")).newInstance();

            synchronousOutputDevice.loadProperties(properties);

            return synchronousOutputDevice;
	    }
	    catch (Throwable throwable) {
	        // Exceptions propagate as they are, while Errors become a new Exception carrying only
	        // their message.
	        throw (throwable instanceof Exception) ? (Exception) throwable
	                : new Exception(throwable.getMessage());
	    }
	}
}
