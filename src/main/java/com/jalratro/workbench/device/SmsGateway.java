/*
 * Declares what an SMS gateway offers: configuration from properties, identity, connection
 * lifecycle, and sending a message to an address with error details returned through a holder.
 */
package com.jalratro.workbench.device;

import com.jalratro.econnect.dataformat.VariantHolder;

import java.io.IOException;
import java.util.Properties;

public interface SmsGateway {
    void loadProperties(Properties properties);
    String getId();
    String getName();
    void connect() throws IOException;
    boolean isConnected();
    void disconnect() throws IOException;
    boolean send(String address, String message, VariantHolder<String> errorInfoHolder);
}
