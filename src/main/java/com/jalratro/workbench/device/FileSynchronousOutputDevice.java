/*
 * Writes text to one output file whose full path loadProperties fixes from the output directory
 * and file name, creating the directory if it is absent.
 */
package com.jalratro.workbench.device;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

public class FileSynchronousOutputDevice implements SynchronousOutputDevice {

	private String deviceId;

	private String deviceName;

	private String outputDirectory = System.getProperty("user.dir");

	private String outputFileName = "OUTPUT.txt";

	private String outputPath;

	public void loadProperties(Properties props) {
		deviceId = props.getProperty("id");
		deviceName = props.getProperty("device_name");

		String value = props.getProperty("output_directory");

		if ((value != null) && (value.length() > 0)) {
			outputDirectory = value;
		}

		File file = new File(outputDirectory);

		if (!file.exists()) {
			file.mkdir();
		}

		value = props.getProperty("output_file_name");

		if ((value != null) && (value.length() > 0)) {
			outputFileName = value;
		}

		// Computed once here, so write must not be called before loadProperties; the directory is
		// never empty, so the last-character check always has a character to read.
		outputPath = outputDirectory;

		if ((outputPath.charAt(outputPath.length() - 1) != '\\')
				&& (outputPath.charAt(outputPath.length() - 1) != '/')) {
			outputPath += java.io.File.separator;
		}
		
		outputPath += outputFileName;

	}

	public String getId() {
		return deviceId;
	}

	public String getName() {
		return deviceName;
	}

	public void write(String data) throws IOException, InterruptedException {
		  // FileWriter without append replaces the file contents on every call, so the file holds
		  // only the latest data.
		  FileWriter fw = new FileWriter(outputPath);  
	      fw.write(data);  
	      fw.close(); 
	}

}
