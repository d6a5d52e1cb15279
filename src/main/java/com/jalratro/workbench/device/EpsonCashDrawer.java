/*
 * Opens a cash drawer by calling OpenDrawer in CashDrawer.dll through JNative with the configured
 * port name.
 */
package com.jalratro.workbench.device;

import java.util.Properties;

import org.xvolks.jnative.JNative;
import org.xvolks.jnative.Type;

public class EpsonCashDrawer implements CashDrawer {

    @Override
    public void loadProperties(Properties properties) {
        deviceId = properties.getProperty("id");

        deviceName = properties.getProperty("device_name");

        portName = properties.getProperty("port_name");
    }

    @Override
    public String getId() {
        return deviceId;
    }

    @Override
    public String getName() {
        return deviceName;
    }

    @Override
    public boolean open() {
        try {
            // No configured port counts as success without touching any hardware.
            if (portName == null || portName.length() == 0) {
                return true;
            }
            JNative eJNative = new JNative("CashDrawer.dll", "OpenDrawer");
            eJNative.setParameter(0, Type.STRING, portName);
            // The native function returns nothing, so true only means the call did not throw. Any
            // exception, including a missing DLL, turns into false.
            eJNative.setRetVal(Type.VOID);
            eJNative.invoke();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private String deviceId;

    private String deviceName;

    private String portName;
}
