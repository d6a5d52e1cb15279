/*
 * Builds a Swing Border from a text spec of semicolon-separated KEY=VALUE pairs. The CATEGORY key
 * picks a bevel, empty, etched, line or matte border, and the other keys supply that factory's
 * arguments. Colours are parsed by ColorUtilities.getColor and sizes by Integer.parseInt. A
 * missing or unknown category ends in IllegalArgumentException.
 */
package com.jalratro.workbench.clientutil;

import java.awt.Color;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

public class BorderUtilities {
	
	public static Border getBorder(String text)
			throws IllegalArgumentException {
		// Keys are uppercased so that key case does not matter, but values keep their case. A
		// later duplicate key overwrites an earlier one; for example " category = line ;
		// thickness=2" maps CATEGORY to line and THICKNESS to 2.
		String[] kvs = text.split(";");
		HashMap<String, String> ht = new HashMap<String, String>();
		for (String kv : kvs) {
			kv = kv.trim();
			if (0 == kv.length()) {
				continue;
			}
			// A segment without '=' or with an empty key or value is dropped. Only the text
			// between the first and second '=' becomes the value, so "A=b=c" stores b.
			String[] ss = kv.split("=");
			if (ss.length >= 2) {
				ss[0] = ss[0].trim();
				ss[1] = ss[1].trim();
				if (0 == ss[0].length() || 0 == ss[1].length()) {
					continue;
				}
			} else {
				continue;
			}
			ht.put(ss[0].toUpperCase(), ss[1]);
		}
		String category = ht.get("CATEGORY");
		if (null == category) {
			category = "";
		}			
		// The category is matched ignoring case, but TYPE must be exactly LOWERED; any other TYPE
		// value gives a raised bevel.
		if (category.equalsIgnoreCase("BEVEL")) {
			String type = ht.get("TYPE");
			int t = null != type && type.equals("LOWERED")
				? BevelBorder.LOWERED
				: BevelBorder.RAISED;
			// A colour key that is absent stays null and is passed as null to the factory.
			String _highlightOuter = ht.get("HIGHLIGHTOUTER");
			Color highlightOuter = null != _highlightOuter
				? ColorUtilities.getColor(_highlightOuter)
				: null;
			String _highlightInner = ht.get("HIGHLIGHTINNER");
			Color highlightInner = null != _highlightInner
				? ColorUtilities.getColor(_highlightInner)
				: null;
			String _shadowOuter = ht.get("SHADOWOUTER");
			Color shadowOuter = null != _shadowOuter
				? ColorUtilities.getColor(_shadowOuter)
				: null;
			String _shadowInner = ht.get("SHADOWINNER");
			Color shadowInner = null != _shadowInner
				? ColorUtilities.getColor(_shadowInner)
				: null;
			return BorderFactory.createBevelBorder(
					t, highlightOuter, highlightInner
					, shadowOuter, shadowInner);			
		} else if (category.equalsIgnoreCase("EMPTY")) {
			//EMPTY;TOP=0;LEFT=0;BOTTOM=0;RIGHT=0
			String _top = ht.get("TOP");
			// A missing inset defaults to 0. A non-numeric value throws NumberFormatException,
			// which is a subclass of the declared IllegalArgumentException.
			int top = null != _top
				? Integer.parseInt(_top)
				: 0;
			String _left = ht.get("LEFT");
			int left = null != _left
				? Integer.parseInt(_left)
				: 0;
			String _bottom = ht.get("BOTTOM");
			int bottom = null != _bottom
				? Integer.parseInt(_bottom)
				: 0;
			String _right = ht.get("RIGHT");
			int right = null != _right
				? Integer.parseInt(_right)
				: 0;
			return BorderFactory.createEmptyBorder(top, left, bottom, right);
		} else if (category.equalsIgnoreCase("ETCHED")) {
			//ETCHED;TYPE=LOWERED;HIGHLIGHT=WHITE;SHADOW=BLACK
			String _type = ht.get("TYPE");
			int etchType = null != _type && _type.equals("LOWERED")
				? EtchedBorder.LOWERED : EtchedBorder.RAISED;
			String _highlight = ht.get("HIGHLIGHT");
			Color highlight = null != _highlight
				? ColorUtilities.getColor(_highlight) : null;
			String _shadow = ht.get("SHADOW");
			Color shadow = null != _shadow
				? ColorUtilities.getColor(_shadow) : null;
			return BorderFactory.createEtchedBorder(etchType, highlight, shadow);
		} else if (category.equalsIgnoreCase("LINE")) {
			//LINE;COLOR=BLACK;THICKNESS=1
			String _color = ht.get("COLOR");
			Color color = null != _color
				? ColorUtilities.getColor(_color)
				: null;
			String _thickness = ht.get("THICKNESS");
			// Without THICKNESS the line is built with a thickness of 0.
			int thickness = null != _thickness
				? Integer.parseInt(_thickness)
				: 0;
			return BorderFactory.createLineBorder(color, thickness);
		} else if (category.equalsIgnoreCase("MATTE")) {
			//MATTE;TOP=0;LEFT=0;BOTTOM=0;RIGHT=0;COLOR=BLACK;[;TITLEICON=a.jpg]
			String _top = ht.get("TOP");
			int top = null != _top
				? Integer.parseInt(_top)
				: 0;
			String _left = ht.get("LEFT");
			int left = null != _left
				? Integer.parseInt(_left)
				: 0;
			String _bottom = ht.get("BOTTOM");
			int bottom = null != _bottom
				? Integer.parseInt(_bottom)
				: 0;
			String _right = ht.get("RIGHT");
			int right = null != _right
				? Integer.parseInt(_right)
				: 0;
			String _color = ht.get("COLOR");
			Color color = null != _color
				? ColorUtilities.getColor(_color)
				: null;
			// The icon is loaded as a class-path resource and is used only when COLOR is absent;
			// if both are given, the colour wins.
			String _titleIcon = ht.get("TITLEICON");
			ImageIcon titleIcon = null != _titleIcon
				? new ImageIcon(BorderUtilities.class.
						getClassLoader().getResource(_titleIcon))
				: null;
			if (null != color) {
				return BorderFactory.createMatteBorder(
						top, left, bottom, right, color);
			} else {
				return BorderFactory.createMatteBorder(
						top, left, bottom, right, titleIcon);
			}
		}
		// Reached when CATEGORY is empty, missing or not one of the five handled names.
		throw new IllegalArgumentException(
				"Invalid border: " + text + ".");
	}
}
