/*
 * Drives a customer pole display through a native library called via JNative, turning order and
 * payment amounts into short text plus a status code. Each display call goes through sendDisplay,
 * which first makes sure the serial port is open, then sends the text, then the status code.
 * Instances with the same port number share one native connection, tracked in a static map that is
 * locked by synchronizing on the map itself. The native port is closed only when the last instance
 * on that port leaves, through closePort, which finalize calls. loadProperties should run before
 * the first display call so the port and baud rate are already set.
 */
package com.jalratro.workbench.device;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.ResourceBundle;

import org.xvolks.jnative.JNative;
import org.xvolks.jnative.Type;

public class ZhongQiCustomerDisplay implements CustomerDisplay {
    private String displayId;

    private String deviceName;

    /**
     * Defaults stay in effect unless loadProperties reads a valid integer for them.
     */
    private int port = 1; //com1

    private int baudRate = 2400;

    /**
     * These codes are passed to LED_SetStatus only after the matching text has been sent.
     */
    private static final int CLEAR_CODE = 0x30;

    private static final int ORDER_LINE_CODE = 0x31;

    private static final int PAYMENT_DUE_CODE = 0x32;

    private static final int PAYMENT_PAID_CODE = 0x33;

    private static final int CHANGE_CODE = 0x34;

    /**
     * Maps a port number to the instances using it; a key is present only after OpenPort, SetMode
     * and LED_Init all succeeded for that port.
     */
    private static HashMap<Integer, HashSet<ZhongQiCustomerDisplay>> openPorts = new HashMap<Integer, HashSet<ZhongQiCustomerDisplay>>();

    private static ResourceBundle messages = ResourceBundle
            .getBundle(ZhongQiCustomerDisplay.class.getName() + "Res");

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#finalize()
     */
    protected void finalize() throws Throwable {
        // Drops this instance from its port's user set, which may close the native port if no
        // other instance still uses it.
        closePort();
        super.finalize();
    }

    private void openPort() throws IOException {
        synchronized (openPorts) {
            HashSet<ZhongQiCustomerDisplay> ports = openPorts.get(port);
            // Only the first user of a port runs the native open sequence; every later instance
            // just joins the existing set.
            if (ports == null) {
                try {
                    JNative nativeCall = new JNative("LcdVfdDll.dll",
                            "OpenPort");
                    nativeCall.setRetVal(Type.INT);
                    nativeCall
                            .setParameter(0, Type.INT, String.valueOf(port));
                    nativeCall.setParameter(1, Type.INT, String
                            .valueOf(baudRate));
                    nativeCall.invoke();
                    if (nativeCall.getRetValAsInt() == 0) {
                        throw new Exception(messages
                                .getString("MSG_FAILED_TO_OPEN_PORT"));
                    }

                    nativeCall = new JNative("LcdVfdDll.dll", "SetMode");
                    nativeCall.setRetVal(Type.INT);
                    nativeCall.setParameter(0, Type.INT, "0");
                    nativeCall.invoke();
                    if (nativeCall.getRetValAsInt() == 0) {
                        throw new Exception(messages
                                .getString("MSG_FAILED_TO_SET_MODE"));
                    }

                    nativeCall = new JNative("LcdVfdDll.dll", "LED_Init");
                    nativeCall.setRetVal(Type.INT);
                    nativeCall.invoke();
                    if (nativeCall.getRetValAsInt() == 0) {
                        throw new Exception(messages
                                .getString("MSG_FAILED_TO_INITIALIZE"));
                    }
                } catch (Exception e) {
                    // Failures are rethrown as IOException with the resource message, and the map
                    // is left unchanged, so the next display call retries the whole open sequence.
                    throw new IOException(e.getMessage());
                }
                // The instance is registered only after all three native calls returned nonzero.
                ports = new HashSet<ZhongQiCustomerDisplay>();
                openPorts.put(port, ports);
            }
            // The set keeps repeated calls from the same instance from being counted twice.
            if (ports != null && !ports.contains(this)) {
                ports.add(this);
            }
        }
    }

    private void closePort() {
        synchronized (openPorts) {
            HashSet<ZhongQiCustomerDisplay> ports = openPorts.get(port);
            if (ports != null) {
                ports.remove(this);
            }
            // When the last user leaves, the entry is removed and ClosePort is called with no port
            // argument; any exception it throws is ignored.
            if (ports != null && ports.size() == 0) {
                openPorts.remove(port);

                try {
                    JNative nativeCall = new JNative("LcdVfdDll.dll",
                            "ClosePort");
                    nativeCall.setRetVal(Type.INT);
                    nativeCall.invoke();
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
    }

    /**
     * Opens the port on every call; after the first successful open this only adds the instance to
     * the existing set. A null message is sent as "0".
     */
    private void sendDisplay(int code, String message) throws IOException {
        try {
            openPort();

            JNative nativeCall = new JNative("LcdVfdDll.dll", "LED_SendData");
            nativeCall.setRetVal(Type.INT);
            nativeCall
                    .setParameter(0, Type.STRING, message == null ? "0"
                            : message);
            nativeCall.invoke();
            // A zero return from the native call counts as failure, the same rule used for the
            // open sequence.
            if (nativeCall.getRetValAsInt() == 0) {
                throw new Exception(messages
                        .getString("MSG_FAILED_TO_SEND_DATA"));
            }

            nativeCall = new JNative("LcdVfdDll.dll", "LED_SetStatus");
            nativeCall.setRetVal(Type.INT);
            nativeCall.setParameter(0, Type.INT, String.valueOf(code));
            nativeCall.invoke();
            if (nativeCall.getRetValAsInt() == 0) {
                throw new Exception(messages
                        .getString("MSG_FAILED_TO_SET_STATUS"));
            }
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.jalratro.workbench.device.CustomerDisplay#loadProperties(java.
     * util.Properties)
     */
    public void loadProperties(Properties displayProperties) {
        displayId = displayProperties.getProperty("id");
        deviceName = displayProperties.getProperty("device_name");
        try {
            // Integer.parseInt throws on a missing or non-numeric value, so a bad entry keeps the
            // previous port, 1 by default; baudRate below works the same way.
            port = Integer.parseInt(displayProperties.getProperty("port"));
        } catch (Exception e) {
            // do nothing
        }
        try {
            baudRate = Integer.parseInt(displayProperties
                    .getProperty("baudRate"));
        } catch (Exception e) {
            // do nothing
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.jalratro.workbench.device.CustomerDisplay#getId()
     */
    public String getId() {
        return displayId;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.jalratro.workbench.device.CustomerDisplay#getName()
     */
    public String getName() {
        return deviceName;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.jalratro.workbench.device.CustomerDisplay#clear()
     */
    public void clear() throws IOException {
        // Sends empty text together with the clear status code.
        sendDisplay(CLEAR_CODE, "");
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.jalratro.workbench.device.CustomerDisplay#welcome(java.util.HashMap
     * )
     */
    public void welcome(HashMap<String, Object> data) throws IOException {
    }

    /**
     * This method indicates whether the order summary can be repetitively
     * refreshed.
     * 
     * @return boolean
     */
    public boolean orderSummaryRefreshable() {
        // Returning false tells callers not to refresh the order summary again and again.
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.jalratro.workbench.device.CustomerDisplay#displayOrderSummary(
     * java.util.HashMap)
     */
    public void displayOrderSummary(HashMap<String, Object> data)
            throws IOException {
    }

    public void displayOrderLine(HashMap<String, Object> data)
            throws IOException {
        // The pattern always prints two decimals and as many integer digits as needed, with at
        // least one: 12.5 becomes "12.50" and 0.5 becomes "0.50". A missing price sends nothing.
        BigDecimal price = (BigDecimal) data.get("FNL_PRICE");
        if (price != null)
            sendDisplay(ORDER_LINE_CODE, new DecimalFormat("#####0.00")
                    .format(price));
    }

    /**
     * This method indicates whether the payment summary can be repetitively
     * refreshed.
     * 
     * @return boolean
     */
    public boolean paymentSummaryRefreshable() {
        // Returning true lets callers refresh the payment summary repeatedly.
        return true;
    }

    public void displayPaymentSummary(HashMap<String, Object> data)
            throws IOException {
        BigDecimal totalToPay = (BigDecimal) data.get("TTL_EXPD_VAL");
        BigDecimal totalPaid = (BigDecimal) data.get("TTL_PAY_VAL");
        // compareTo ignores scale, so a paid total of 0.00 counts as zero. For example, due 20 and
        // paid 0 shows "20.00" with the due code, while paid 5 shows "5.00" with the paid code.
        if (totalPaid != null && totalPaid.compareTo(BigDecimal.ZERO) != 0) {
            sendDisplay(PAYMENT_PAID_CODE, new DecimalFormat("#####0.00")
                    .format(totalPaid));
        } else if (totalToPay != null) {
            sendDisplay(PAYMENT_DUE_CODE, new DecimalFormat("#####0.00")
                    .format(totalToPay));
        }
    }

    /**
     * Sends nothing; on this display, payment data appears only through the summary and the
     * change.
     */
    public void displayPaymentLine(HashMap<String, Object> data)
            throws IOException {
    }

    public void displayPaymentChange(HashMap<String, Object> data)
            throws IOException {
        // A missing change value sends nothing. Otherwise it is formatted like the other amounts,
        // so 3 becomes "3.00".
        BigDecimal change = (BigDecimal) data.get("CHG_VAL");
        if (change != null)
            sendDisplay(CHANGE_CODE, new DecimalFormat("#####0.00")
                    .format(change));
    }

}
