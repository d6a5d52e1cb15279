/*
 * Starts the keypad window from Keypad.properties, optionally refusing to run twice by binding a
 * local port. It then loads help, builds the keypad from the formula setting and places it on
 * screen.
 */
package com.jalratro.workbench.desktop;

import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.workbench.client.KeypadFrame;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.types.BoolStr;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.Properties;
import javax.swing.WindowConstants;

public class Keypad {
	/**
	 * Kept in a static field so the bound socket stays referenced while the process runs.
	 */
	private static ServerSocket instanceSocket;

	public Keypad() {
	}

	public static void main(String[] args) {
		try {
			Properties properties = new Properties();
			InputStream stream;
			// A missing properties resource leaves every setting unset, so the defaults below
			// apply.
			if ((stream = ResourceLocater.loadStream(Keypad.class.getSimpleName() + ".properties")) != null) {
				properties.load(stream);
				stream.close();
			}

			boolean singleInstance = BoolStr.getBoolean(properties.getProperty("single_instance"));
			// Stays -1, which turns the single-instance check off, unless single_instance is true
			// and port_no parses as an integer; a bad or missing port_no is ignored.
			int port = -1;
			if (singleInstance) {
				try {
					port = Integer.parseInt(properties.getProperty("port_no"));
				} catch (Exception e) {
				}
			}

			// binding the port fails when another instance already holds it
			if (port > 0) {
				try {
					instanceSocket = new ServerSocket(port);
				} catch (IOException e) {
					// The port is already taken, so this instance exits quietly without showing a
					// window.
					return;
				}
			}

			String property = properties.getProperty("help_system");
			if (property == null || property.length() == 0) {
				property = Keypad.class.getSimpleName();
			}

			HelpManager.load(property);
			KeypadFrame frame;
			(frame = new KeypadFrame()).setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
			frame.build(properties.getProperty("formula"));
			int x = 0;
			int y = 0;
			// Unknown or absent positions leave the frame at (0,0), the same as left_top. For
			// right_bottom on a 1920x1080 screen with a 300x400 frame, the frame goes to
			// (1620,680).
			property = properties.getProperty("position", "");
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			if (property.equalsIgnoreCase("left_top")) {
				x = 0;
				y = 0;
			} else if (property.equalsIgnoreCase("right_top")) {
				x = screenSize.width - frame.getWidth();
				y = 0;
			} else if (property.equalsIgnoreCase("left_bottom")) {
				x = 0;
				y = screenSize.height - frame.getHeight();
			} else if (property.equalsIgnoreCase("right_bottom")) {
				x = screenSize.width - frame.getWidth();
				y = screenSize.height - frame.getHeight();
			} else if (property.equalsIgnoreCase("left")) {
				x = 0;
				y = (screenSize.height - frame.getHeight()) / 2;
			} else if (property.equalsIgnoreCase("right")) {
				x = screenSize.width - frame.getWidth();
				y = (screenSize.height - frame.getHeight()) / 2;
			} else if (property.equalsIgnoreCase("top")) {
				x = (screenSize.width - frame.getWidth()) / 2;
				y = 0;
			} else if (property.equalsIgnoreCase("bottom")) {
				x = (screenSize.width - frame.getWidth()) / 2;
				y = screenSize.height - frame.getHeight();
			} else if (property.equalsIgnoreCase("center")) {
				x = (screenSize.width - frame.getWidth()) / 2;
				y = (screenSize.height - frame.getHeight()) / 2;
			}

			frame.setLocation(x, y);
			frame.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
