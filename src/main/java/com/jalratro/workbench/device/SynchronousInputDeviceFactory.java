/*
 * Builds a synchronous input device from the "<deviceId>.sip" resource. The properties are loaded
 * from it and tagged with the id. The class named under "class" is instantiated and the properties
 * are passed to it. Every failure, including Errors, reaches the caller as an Exception.
 */
package com.jalratro.workbench.device;

import com.jalratro.econnect.util.ResourceLocater;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Factory class used to create a synchronous input device implementation.
 *
 */
public class SynchronousInputDeviceFactory {
    private static ResourceBundle resources =
        ResourceBundle.getBundle(SynchronousInputDeviceFactory
            .class.getPackage().getName()
                + ".Res");

    public static SynchronousInputDevice getDevice(String deviceId
        ) throws Exception {
        try {
            Properties properties = new Properties();
            // The device id alone picks the file, for example "scanner" leads to "scanner.sip".
            InputStream input = ResourceLocater.loadStream(deviceId + ".sip");

            // A missing resource gives a localized message naming the device id.
            if (input == null) {
                throw new Exception(MessageFormat.format(resources
                    .getString("MSG_SYNCHRONOUS_INPUT_DEVICE_CONFIGURATION_NOT_FOUND"),
                        deviceId));
            }
            properties.load(input);
            input.close();
            // Set after load, so this id wins over any "id" line in the file.
            properties.put("id", deviceId);

            // Reflection needs a public no-argument constructor; a class that does not implement
            // the interface fails at the cast.
            SynchronousInputDevice synchronousInputDevice = (SynchronousInputDevice)
                Class.forName(properties.getProperty("class")).newInstance();

            synchronousInputDevice.loadProperties(properties);

            return synchronousInputDevice;
	    }
	    catch (Throwable throwable) {
	        // Errors such as a missing class definition are wrapped so the caller has to handle
	        // only Exception.
	        throw (throwable instanceof Exception) ? (Exception) throwable
	                : new Exception(throwable.getMessage());
	    }
	}
}
