/*
 * Opens a cash drawer by launching an external program under the working directory.
 */
package com.jalratro.workbench.device;

import java.util.Properties;

public class GSanCashDrawer implements CashDrawer {
    private String deviceId;

    private String deviceName;

    public void loadProperties(Properties props) {
        deviceId = props.getProperty("id");
        deviceName = props.getProperty("device_name");
    }

    public String getId() {
        return deviceId;
    }

    public String getName() {
        return deviceName;
    }

    public boolean open() {
        try {
            // Uses backslash separators, resolving to user.dir followed by \cashDrawer\Open.
            String cmd = System.getProperty("user.dir") + "\\cashDrawer\\Open";
            Runtime.getRuntime().exec(cmd);
        } catch (Exception ex) {
            // Returns false only if the launch throws; the process is not awaited, so its own
            // outcome is not checked.
            return false;
        }
        return true;
    }

}
