/*
 * Sends SMS through a native library called via JNative, using the Sms_Connection,
 * Sms_Disconnection and Sms_Send functions of sms.dll. loadProperties must supply the provider,
 * serial port and baud rate that connect passes to the library. The connected flag that connect
 * and disconnect maintain decides whether send tries the library at all.
 */
package com.jalratro.workbench.device;

import com.jalratro.econnect.dataformat.VariantHolder;

import java.io.IOException;
import java.util.Properties;
import java.util.ResourceBundle;

import org.xvolks.jnative.JNative;
import org.xvolks.jnative.Type;

public class GuoJunSmsGateWay implements SmsGateway {

    private String deviceId;

    private String deviceName;

    private boolean connected = false;

    private int comPort;

    private int baudRate;

    private String dllProvider;

    private static ResourceBundle messages = ResourceBundle.getBundle(GuoJunSmsGateWay.class.getPackage().getName()
            + ".Res");

    public void loadProperties(Properties props) {
        deviceId = props.getProperty("id");
        deviceName = props.getProperty("device_name");
        // Integer.parseInt throws NumberFormatException when com_port or baud_rate is missing or
        // not numeric.
        comPort = Integer.parseInt(props.getProperty("com_port"));
        dllProvider = props.getProperty("dll_provider");
        baudRate = Integer.parseInt(props.getProperty("baud_rate"));
    }

    public String getId() {
        return deviceId;
    }

    public String getName() {
        return deviceName;
    }

    public void connect() throws IOException {
        try {
            JNative n = new JNative("sms.dll", "Sms_Connection");
            int l = 0;
            // Parameters are bound by position, with l counting up from 0: provider, port, baud
            // rate, then two empty strings.
            n.setParameter(l++, dllProvider);
            n.setParameter(l++, comPort);
            n.setParameter(l++, baudRate);
            n.setParameter(l++, "");
            n.setParameter(l++, "");
            n.setRetVal(Type.INT);
            n.invoke();
            int result = n.getRetValAsInt();
            // A zero return means the connection failed; any other value counts as connected.
            if (result == 0) {
                connected = false;
            } else {
                connected = true;
            }
            return;
        } catch (Throwable e) {
            // Failures here are only printed; connected keeps its earlier value, and no
            // IOException reaches the caller.
            e.printStackTrace();
        }
    }

    public void disconnect() throws IOException {
        try {
            JNative n = new JNative("sms.dll", "Sms_Disconnection");
            n.setRetVal(Type.INT);
            n.invoke();
            int result = n.getRetValAsInt();
            // Only a zero return clears the flag; a non-zero return leaves connected unchanged.
            if (result != 0) {
                return;
            }
            connected = false;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean send(String phoneNumber, String message, VariantHolder<String> errorMessage) {
        if (!this.isConnected()) {
            errorMessage.value = messages.getString("MSG_SMS_GATEWAY_HAS_NOT_BEEN_CONNECTED");
            return false;
        }
        try {
            JNative n = new JNative("sms.dll", "Sms_Send");
            int l = 0;
            n.setParameter(l++, phoneNumber);
            n.setParameter(l++, message);
            n.setRetVal(Type.INT);
            n.invoke();
            int result = n.getRetValAsInt();
            // A zero return yields false without setting errorMessage, so callers may see an
            // earlier or null message.
            if (result == 0) {
                return false;
            } else {
                return true;
            }
        } catch (Throwable e) {
            // Native or binding failures are reported through errorMessage rather than thrown.
            errorMessage.value = e.getMessage();
            return false;
        }
    }
}
