/*
 * Creates SMS gateways from configuration resources. The configuration named "<id>.sms" is loaded
 * and its "id" entry is set. The class named under "class" is instantiated and given the
 * properties. Any failure is reported as an Exception.
 */
package com.jalratro.workbench.device;

import com.jalratro.econnect.util.ResourceLocater;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.ResourceBundle;

public class SmsGatewayFactory {
    private static ResourceBundle resources = ResourceBundle.getBundle
    ( SmsGatewayFactory.class.getPackage().getName() + ".Res" )
    ;

    public static SmsGateway getDevice(String id) throws Exception {
        try {
            Properties properties = new Properties();
            // The id selects the resource, so the id "main" reads "main.sms".
            InputStream input = ResourceLocater.loadStream
            ( id + ".sms" )
            ;

            if ( input == null )
                throw new Exception
                ( MessageFormat.format
                ( resources.getString("MSG_SMS_GATEWAY_CONFIGURATION_NOT_FOUND") ,
                id
                )
                )
                ;
            properties.load(input);
            input.close();
            // The id is stored after loading, so it replaces any "id" entry the file contains.
            properties.put("id", id);
            // The configured class needs a public no-argument constructor and must implement
            // SmsGateway, or the call fails here.
            SmsGateway gateway = ( SmsGateway )
            Class.forName( properties.getProperty("class") ).newInstance()
            ;
            gateway.loadProperties(properties);
            return gateway;
	    }
	    catch (Throwable t) {
            // Checked exceptions pass through unchanged, and Errors are rethrown as plain
            // Exceptions that keep only the message.
            throw ( t instanceof Exception ) ? ( Exception ) t
            :
	        new Exception(t.getMessage())
	        ;
	    }
	}
}
