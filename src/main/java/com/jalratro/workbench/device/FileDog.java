/*
 * Keeps the dog record built by the AbstractDog superclass in a plain file, by default
 * "machine.id" in the working directory. It identifies the device by host name and by a decrypted
 * machine gene.
 */
package com.jalratro.workbench.device;

import com.jalratro.econnect.util.Encrypter;
import com.jalratro.econnect.util.MachineInformation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Properties;

public class FileDog extends AbstractDog {
	private String fileName = "machine.id";

	@Override
	public void loadProperties(Properties props) {
		super.loadProperties(props);

		String value = props.getProperty("file_name");

		if ((value != null) && (value.length() > 0)) {
			fileName = value;
		}
	}

	public void load() throws IOException, InterruptedException {
		FileInputStream is = new FileInputStream(new File(fileName));
		// Sizes the buffer from available() and reads once, then decodes the bytes with the
		// platform charset before parsing.
		byte[] buffer = new byte[is.available()];
		is.read(buffer);
		is.close();
		parseData(new String(buffer));
	}

	public void store() throws IOException, InterruptedException {
		FileOutputStream os = new FileOutputStream(new File(fileName));
		os.write(buildData().getBytes());
		os.close();
	}

	public String getType() {
		return "FILE";
	}

	public String getDeviceUid() throws IOException {
		return InetAddress.getLocalHost().getHostName();
	}

	public String getDeviceString() throws IOException {
		try {
			return Encrypter.decrypt(MachineInformation.defaultGetter.getGene());
		} catch (Exception e) {
			// Any failure, checked or not, is rethrown as an IOException that keeps only the
			// message.
			throw new IOException(e.getMessage());
		}
	}
}
