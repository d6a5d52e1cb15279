/*
 * Creates a MisPos device from the resource id + ".mps": loads its properties, adds the id, builds
 * the class named by "class" through reflection, then calls loadProperties.
 */
package com.jalratro.workbench.device;

import com.jalratro.econnect.util.ResourceLocater;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.ResourceBundle;

public class MisPosFactory {

	private static ResourceBundle resources = ResourceBundle.getBundle(MisPosFactory.class.getPackage()
																						  .getName() + ".Res");

	public static MisPos getDevice(String id) throws Exception {
		try {
			Properties properties = new Properties();
			InputStream inputStream = ResourceLocater.loadStream(id + ".mps");

			if (inputStream == null) {
				throw new Exception(MessageFormat.format(resources.getString("MSG_MIS_POS_CONFIGURATION_NOT_FOUND"),
														 id));
			}

			properties.load(inputStream);
			inputStream.close();
			// Put after load, so it replaces any "id" key in the file.
			properties.put("id", id);

			MisPos misPos = (MisPos) Class.forName(properties.getProperty("class"))
										  .newInstance();

			misPos.loadProperties(properties);

			return misPos;
		} catch (Throwable e) {
			// Errors such as ExceptionInInitializerError are rethrown as a plain Exception that
			// keeps only their message.
			if (e instanceof Exception) {
				throw (Exception) e;
			} else {
				throw new Exception(e.getMessage());
			}
		}
	}

}
