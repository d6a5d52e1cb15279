/*
 * Builds a CustomerDisplay from a configuration file named after its id with the .cdp extension,
 * found through ResourceLocater. The properties are loaded and the id is forced into them under
 * "id". The class named by "class" is then instantiated with its no-argument constructor and
 * handed the properties through loadProperties.
 */
package com.jalratro.workbench.device;

import com.jalratro.econnect.util.ResourceLocater;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.ResourceBundle;

public class CustomerDisplayFactory {
    private static ResourceBundle resources = ResourceBundle
            .getBundle(CustomerDisplayFactory.class.getPackage().getName() + ".Res");

    public static CustomerDisplay getDevice(String id) throws Exception {
        try {
            Properties properties = new Properties();
            InputStream inputStream = ResourceLocater.loadStream(id + ".cdp");
            if (inputStream == null) {
                throw new Exception(
                        MessageFormat.format(
                                resources.getString("MSG_CUSTOMER_DISPLAY_CONFIGURATION_NOT_FOUND"),
                                id));
            }
            properties.load(inputStream);
            inputStream.close();
            properties.put("id", id);
            CustomerDisplay o = (CustomerDisplay) Class.forName(properties.getProperty("class"))
                    .newInstance();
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
