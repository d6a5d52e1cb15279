/*
 * Acts as an SMS gateway that writes each message as a text line to a send file in the exchange
 * directory. loadProperties sets the identity and paths and creates the exchange directory if
 * absent. connect opens the send file, send writes to it while it is open, and disconnect closes
 * it; the open stream is the shared state that isConnected reports.
 */
package com.jalratro.workbench.device;

import com.jalratro.econnect.dataformat.VariantHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.ResourceBundle;

public class FileSmsGateway implements SmsGateway {
	private static ResourceBundle messages = ResourceBundle.getBundle(
            FileSmsGateway.class.getPackage().getName() + ".Res");

    private String deviceId;

	private String deviceName;

	private String exchangeDirectory = System.getProperty("user.dir");

	private String sendFileName = "SMD_SEND.txt";

    /**
     * Non-null exactly between connect and disconnect; isConnected and send rely on this.
     */
    private FileOutputStream outputStream = null;

	public void loadProperties(Properties props) {
		deviceId = props.getProperty("id");
		deviceName = props.getProperty("device_name");

		String value = props.getProperty("exchange_directory");

		if ((value != null) && (value.length() > 0)) {
			exchangeDirectory = value;
		}

		File file = new File(exchangeDirectory);

		if (!file.exists()) {
			file.mkdir();
		}

		value = props.getProperty("send_file_name");

        if ((value != null) && (value.length() > 0)) {
            sendFileName = value;
        }
	}

	public String getId() {
		return deviceId;
	}

	public String getName() {
		return deviceName;
	}

    public void connect() throws IOException {
        synchronized (this) {
            String filePath = exchangeDirectory;
            if ((filePath.length() > 0)
                    && (filePath.charAt(filePath.length() - 1) != '\\')
                    && (filePath.charAt(filePath.length() - 1) != '/')) {
                filePath += File.separator;
            }
            filePath += sendFileName;

            File file = new File(filePath);
            if (!file.exists()) {
                // FileOutputStream without the append flag truncates the file, so each connect
                // starts with an empty send file.
                file.createNewFile();
            }
            outputStream = new FileOutputStream(file);
        }
    }

    public boolean isConnected() {
        if (outputStream != null) {
            return true;
        } else {
            return false;
        }
    }

    public void disconnect() throws IOException {
        synchronized (this) {
            if (outputStream != null) {
                outputStream.close();
            }
            // Cleared even when no stream was open, so disconnect can be called repeatedly.
            outputStream = null;
        }
    }

    public boolean send(String phoneNumber, String message,
            VariantHolder<String> errorMessage) {
        if (!this.isConnected()) {
            // When not connected, the reason is returned through errorMessage instead of an
            // exception.
            errorMessage.value = messages
                    .getString("MSG_SMS_GATEWAY_HAS_NOT_BEEN_CONNECTED");
            return false;
        }
        try {
            // Each entry is "phone:message" followed by the platform line separator, e.g. "555:Hi"
            // on its own line.
            outputStream.write((phoneNumber + ":" + message).getBytes());
            outputStream.write(System.getProperty("line.separator").getBytes());
        } catch (IOException ex) {
            // A write failure is reported through errorMessage and a false result rather than
            // thrown.
            errorMessage.value = ex.getMessage();
            return false;
        }
        return true;
    }
}
