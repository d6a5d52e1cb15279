/*
 * Turns the name of one of the listed java.awt.Color constants, or an rgb(r,g,b) triple, into a
 * Color, ignoring case.
 */
package com.jalratro.workbench.clientutil;

import java.awt.Color;

public class ColorUtilities {
	
	public static Color getColor(String text)
			throws IllegalArgumentException {
		Color color = null;
		String uct = text.toUpperCase();
		// For example "rgb(255, 128, 0)" becomes "255, 128, 0" and then three trimmed ints; any
		// parts after the third are ignored.
		if (uct.startsWith("RGB(") && uct.endsWith(")")) {
			uct = uct.substring(4, uct.length() - 1);
			String[] sds = uct.split(",");
			// With fewer than three parts nothing is thrown and null is returned.
			if (sds.length >= 3) {
				try {
					// Color rejects components outside 0 to 255 and parseInt rejects non-numbers;
					// both reach the caller as IllegalArgumentException.
					color = new Color(
							Integer.parseInt(sds[0].trim())
							, Integer.parseInt(sds[1].trim())
							, Integer.parseInt(sds[2].trim()));
				} catch (Exception e) {
					throw new IllegalArgumentException(e.getMessage(), e);
				}
			}
		} else if (uct.equals("WHITE")) {
			color = Color.WHITE;
		} else if (uct.equals("LIGHT_GRAY")) {
			color = Color.LIGHT_GRAY;
		} else if (uct.equals("GRAY")) {
			color = Color.GRAY;
		} else if (uct.equals("DARK_GRAY")) {
			color = Color.DARK_GRAY;
		} else if (uct.equals("BLACK")) {
			color = Color.BLACK;
		} else if (uct.equals("RED")) {
			color = Color.RED;
		} else if (uct.equals("PINK")) {
			color = Color.PINK;
		} else if (uct.equals("ORANGE")) {
			color = Color.ORANGE;
		} else if (uct.equals("YELLOW")) {
			color = Color.YELLOW;
		} else if (uct.equals("GREEN")) {
			color = Color.GREEN;
		} else if (uct.equals("MAGENTA")) {
			color = Color.MAGENTA;
		} else if (uct.equals("CYAN")) {
			color = Color.CYAN;
		} else if (uct.equals("BLUE")) {
			color = Color.BLUE;
		} else {
			// The message shows the uppercased text rather than the text as given.
			throw new IllegalArgumentException(
					"Invalid color: " + uct + ".");
		}
		return color;
	}
}
