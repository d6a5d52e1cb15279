/*
 * Turns a "name,styles,size" string into a Font. The parse method returns name, style and size,
 * using null or -1 to mark missing parts, and getFont fills those parts from a default font, or
 * else from plain style and size 12.
 */
package com.jalratro.workbench.clientutil;

import java.awt.Font;

public class FontUtilities {
  // Parse font configuration
  // conf = font name, attributes, size
  public static Object[] parse(String conf) {
    String fontName = null; // default font name
    int attributes = -1; // use invalid attributes
    int size = -1; // use invalid font size
    if (conf != null && conf.length() > 0) {
      String[] attrs = conf.split(","); //$NON-NLS-1$
      if (attrs.length > 0 && attrs[0].length() > 0) {
        fontName = attrs[0];
      }

      // Styles are joined with "+" and added to PLAIN, so "Arial,BOLD+ITALIC,14" parses to
      // {"Arial", 3, 14}. Unknown words add nothing.
      if (attrs.length > 1 && attrs[1].length() > 1) {
        attributes = Font.PLAIN;
        for (String attr : attrs[1].split("\\+")) { //$NON-NLS-1$
          if (attr.equalsIgnoreCase("BOLD")) //$NON-NLS-1$
            attributes += Font.BOLD;
          else if (attr.equalsIgnoreCase("ITALIC")) //$NON-NLS-1$
            attributes += Font.ITALIC;
        }
      }

      if (attrs.length > 2 && attrs[2].length() > 0) {
        try {
          // A size that is not an integer is ignored and stays -1.
          size = Integer.parseInt(attrs[2]);
        } catch (Exception e) {

        }
      }
    }

    return new Object[] { fontName, attributes, size };
  }

  public static Font getFont(String conf, Font defaultFont) {
    Object[] values = parse(conf);
    String fontName = null;
    // Only a missing name falls back to the default font's face name; with no default font the
    // name stays null.
    if (values[0] == null && defaultFont != null)
      fontName = defaultFont.getFontName();
    else
      fontName = (String) values[0];
    int attributes = (Integer) values[1];
    if (attributes < 0) {
      if (defaultFont != null)
        attributes = defaultFont.getStyle();
      else
        attributes = Font.PLAIN;
    }
    int size = (Integer) values[2];
    if (size < 0) {
      if (defaultFont != null)
        size = defaultFont.getSize();
      else
        size = 12;
    }

    return new Font(fontName, attributes, size);
  }

  public static Font getFont(String conf) {
    return getFont(conf, null);
  }
}
