/*
 * Creates a Dog from "<id>.dog" found through ResourceLocater. The properties are loaded, "id" is
 * set to the requested id, the class named by "class" is instantiated with its no-argument
 * constructor, and loadProperties runs before it is returned.
 */
package com.jalratro.workbench.device;

import com.jalratro.econnect.util.ResourceLocater;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.ResourceBundle;

public class DogFactory {
    private static ResourceBundle resources = ResourceBundle
            .getBundle(DogFactory.class.getPackage().getName() + ".Res");

    public static Dog getDevice(String id) throws Exception {
        try {
            Properties properties = new Properties();
            InputStream inputStream = ResourceLocater.loadStream(id + ".dog");
            if (inputStream == null) {
                throw new Exception(MessageFormat
                        .format(resources.getString("MSG_DOG_CONFIGURATION_NOT_FOUND"), id));
            }
            properties.load(inputStream);
            inputStream.close();
            properties.put("id", id);
            // A missing "class" property or a class that does not implement Dog fails here with an
            // exception, which the catch below passes on unchanged.
            Dog o = (Dog) Class.forName(properties.getProperty("class")).newInstance();
            o.loadProperties(properties);
            return o;
        } catch (Throwable t) {
            if (t instanceof Exception) {
                throw (Exception) t;
            }
            throw new Exception(t.getMessage());
        }
    }
}
