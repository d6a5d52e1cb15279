/*
 * Starts the list converter: reads ListConverter.properties when present, loads the help system it
 * names or one named after the class, and shows the converter frame; any failure is only printed.
 */
package com.jalratro.workbench.desktop;

import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.workbench.clientutil.HelpManager;

import java.io.InputStream;
import java.util.Properties;

public class ListConverter {
	public ListConverter() {
	}

	public static void main(String[] args) {
		try {
			Properties properties = new Properties();
			InputStream stream;
			if ((stream = ResourceLocater.loadStream(ListConverter.class.getSimpleName() + ".properties")) != null) {
				properties.load(stream);
				stream.close();
			}

			String helpSystem = properties.getProperty("help_system");
			// An empty help_system counts as unset.
			if (helpSystem == null || helpSystem.length() == 0) {
				helpSystem = ListConverter.class.getSimpleName();
			}

			HelpManager.load(helpSystem);
			(new ListConverterFrame()).setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
