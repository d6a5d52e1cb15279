/*
 * Moves a single exchange file between a data directory and an exchange directory by byte copy.
 * When the expected source file is missing, a Swing file chooser lets the user pick one instead.
 * loadProperties must run first: it sets the device identity, replaces the default exchange
 * directory and file name only with non-empty values, creates the exchange directory if absent,
 * and records the data directory that both transfer methods read. uploadFile copies from the data
 * directory into the exchange directory, downloadFile copies the other way, and both use the same
 * exchange file name on each side.
 */
package com.jalratro.workbench.device;

import com.jalratro.econnect.DataModel;
import com.jalratro.swing.ExtensionFileFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;

public class FileDataCollector implements DataCollector {
	private static ResourceBundle messages =
        ResourceBundle.getBundle(FileDataCollector.class.getName() + "Res");

	private String deviceId;

	private String deviceName;

	/**
	 * Defaults to the working directory and is only replaced by a non-empty value, so the transfer
	 * methods can read its last character without a length check.
	 */
	private String exchangeDirectory = System.getProperty("user.dir");

	private String exchangeFileName = "PD.txt";

	private String dataDirectory;

	public void loadProperties(Properties props) {
		deviceId = props.getProperty("id");
		deviceName = props.getProperty("device_name");

		String value = props.getProperty("exchange_directory");

		if ((value != null) && (value.length() > 0)) {
			exchangeDirectory = value;
		}

		File file = new File(exchangeDirectory);

		if (!file.exists()) {
			// mkdir creates only the last path element, and its result is not checked.
			file.mkdir();
		}

		value = props.getProperty("exchange_file_name");

		if ((value != null) && (value.length() > 0)) {
			exchangeFileName = value;
		}

		// May be null when the key is absent; uploadFile and downloadFile dereference it, so
		// data_directory must be set before either one runs.
		dataDirectory = props.getProperty("data_directory");
	}

	public String getId() {
		return deviceId;
	}

	public String getName() {
		return deviceName;
	}

    public String uploadFile() throws IOException {
        String uploadFilePath = dataDirectory;
        // A separator is added only to a non-empty path with no trailing slash or backslash:
        // "C:\data" with "PD.txt" gives "C:\data" plus the separator plus "PD.txt", while an empty
        // data directory leaves just "PD.txt", relative to the working directory.
        if ((uploadFilePath.length() > 0)
                && (uploadFilePath.charAt(uploadFilePath.length() - 1) != '\\')
                && (uploadFilePath.charAt(uploadFilePath.length() - 1) != '/')) {
            uploadFilePath += File.separator;
        }
        uploadFilePath += exchangeFileName;
        if (!new File(uploadFilePath).exists()) {
            JFileChooser fileChooser = new JFileChooser();
            File file = new File(dataDirectory);
            if (file.exists()) {
                fileChooser.setCurrentDirectory(file);
            }
            fileChooser.addChoosableFileFilter(
                    new ExtensionFileFilter(new String[] { "TXT" },
                            DataModel.getDefault().getCaption("FFD_TXT")));
            // Cancelling or closing the dialog aborts the upload with an IOException carrying the
            // MSG_CANCELLED text.
            if (fileChooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
                throw new IOException(messages.getString("MSG_CANCELLED"));
            }
            uploadFilePath = fileChooser.getSelectedFile().getAbsolutePath();
        }

        // The destination is the exchange-directory copy of the exchange file; it is overwritten,
        // and its path is returned to the caller.
        String filePath = exchangeDirectory;

        if ((filePath.charAt(filePath.length() - 1) != '\\')
                && (filePath.charAt(filePath.length() - 1) != '/')) {
            filePath += File.separator;
        }

        filePath += exchangeFileName;

        FileInputStream inputStream = new FileInputStream(uploadFilePath);
        FileOutputStream outputStream = new FileOutputStream(filePath);
        try {
            int b;
            // Copies one byte per read call until end of stream; the finally block closes both
            // streams whether or not the copy succeeds.
            while ((b = inputStream.read()) != -1) {
                outputStream.write(b);
            }
            return filePath;
        } finally {
            inputStream.close();
            outputStream.close();
        }
    }

    public void downloadFile(String filePath) throws IOException {
        String filePath1 = exchangeDirectory;

        if ((filePath1.charAt(filePath1.length() - 1) != '\\')
                && (filePath1.charAt(filePath1.length() - 1) != '/')) {
            filePath1 += File.separator;
        }

        filePath1 += exchangeFileName;

        // Here the source is the exchange-directory file; only if it is missing does the user pick
        // one through a save dialog opened in the exchange directory.
        if (!new File(filePath1).exists()) {
            JFileChooser fileChooser = new JFileChooser();
            File file = new File(exchangeDirectory);
            if (file.exists()) {
                fileChooser.setCurrentDirectory(file);
            }
            fileChooser.addChoosableFileFilter(
                    new ExtensionFileFilter(new String[] { "TXT" },
                            DataModel.getDefault().getCaption("FFD_TXT")));
            if (fileChooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) {
                throw new IOException(messages.getString("MSG_CANCELLED"));
            }
            filePath1 = fileChooser.getSelectedFile().getAbsolutePath();
            // Checks the whole path, so "report" becomes "report.txt", but a path with a dot in
            // any directory name, such as "v1.2/report", gets no extension.
            if (filePath1.indexOf('.') < 0) {
                filePath1 += ".txt";
            }
        }

        // The destination is the data-directory copy of the exchange file, built with the same
        // empty-path rule as in uploadFile.
        String downloadFilePath = dataDirectory;

        if ((downloadFilePath.length() > 0)
                && (downloadFilePath.charAt(downloadFilePath.length() - 1) != '\\')
                && (downloadFilePath.charAt(downloadFilePath.length() - 1) != '/')) {
            downloadFilePath += File.separator;
        }

        downloadFilePath += exchangeFileName;

        FileInputStream inputStream = new FileInputStream(filePath1);
        FileOutputStream outputStream = new FileOutputStream(downloadFilePath);
        try {
            int b;
            while ((b = inputStream.read()) != -1) {
                outputStream.write(b);
            }
        } finally {
            inputStream.close();
            outputStream.close();
        }
    }
}
