/*
 * Splits a code into named fields by a scheme of '+'-joined items. Quoted items are literal
 * delimiters that are found in the code in order. Each run of unquoted items between delimiters
 * forms a group that is matched with the code text between them. Within a group, "name=length"
 * fields take fixed widths from the left up to the first field without a positive length; fields
 * after it take widths from the right, and that field gets what remains.
 */
package com.jalratro.workbench.util;

import java.util.ArrayList;
import java.util.HashMap;

public class ElementedCodeParser {

  /**
   * Example: scheme "a=2+b+c=1+'-'+d" with code "XYabcZ-77" gives the segments "XYabcZ" and "77",
   * so a="XY", c="Z", b="abc" and d="77".
   */
  public static HashMap<String, String> parse(String scheme, String code) {
    HashMap<String, String> r = new HashMap<String, String>();
    ArrayList<ArrayList<String>> listsOfNames =
        new ArrayList<ArrayList<String>>();
    ArrayList<ArrayList<String>> listsOfLengths =
        new ArrayList<ArrayList<String>>();
    ArrayList<String> segments = new ArrayList<String>();
    ArrayList<String> names = null;
    ArrayList<String> lengths = null;
    String[] as = scheme.split("\\" + "+");
    int ci = 0;
    for (int i = 0; i < as.length; i++) {
      String as0 = as[i];
      boolean specStr = as0.length() >= 3 &&
          as0.charAt(0) == '\'' &&
          as0.charAt(as0.length() - 1) == '\'';
      if (specStr) {
        // Text before a delimiter is kept only when a group precedes it. A missing delimiter takes
        // the rest of the code, so later groups get "".
        int cj = code.indexOf(as0.substring(1, as0.length() - 1), ci);
        if (cj >= 0) {
          if (names != null) {
            segments.add(code.substring(ci, cj));
          }
          ci = cj + as0.length() - 2;
        } else {
          if (names != null) {
            segments.add(code.substring(ci, code.length()));
          }
          ci = code.length();
        }
        names = lengths = null;
      } else {
        if (names == null) {
          names = new ArrayList<String>();
          lengths = new ArrayList<String>();
          listsOfNames.add(names);
          listsOfLengths.add(lengths);
        }
        if (as0.contains("=")) {
          int vi = as0.lastIndexOf("=");
          names.add(as0.substring(0, vi).trim());
          lengths.add(as0.substring(vi + 1).trim());
        } else {
          names.add(as0.trim());
          lengths.add("0");
        }
      }
    }
    // The final segment is whatever follows the last delimiter. Segments line up with groups by
    // index because each group's text is added when its closing delimiter is met.
    if (ci < code.length()) {
      segments.add(code.substring(ci, code.length()));
    } else {
      segments.add("");
    }

    for (int i = 0; i < listsOfNames.size(); i++) {
      ArrayList<String> seg_names = listsOfNames.get(i);
      ArrayList<String> seg_lengths = listsOfLengths.get(
          i);
      String s = segments.get(i);
      // infLevel is the first field whose length is not positive, or the group size when every
      // field is fixed. A non-numeric length throws NumberFormatException.
      int infLevel = seg_lengths.size();
      for (int j = 0; j < seg_lengths.size(); j++) {
        if (Integer.parseInt(seg_lengths.get(j)) <= 0) {
          infLevel = j;
          break;
        }
      }
      int cj = 0;
      for (int j = 0; j < infLevel; j++) {
        int lj = cj +
            Integer.parseInt(seg_lengths.get(j));
        // Left fields are clipped at the segment end, so short text yields shorter or empty
        // values.
        lj = Math.min(lj, s.length());
        r.put(seg_names.get(j), s.substring(cj, lj));
        cj = lj;
      }
      int ce = s.length();
      for (int j = seg_names.size() - 1; j > infLevel; j--) {
        int lj = ce - Integer.parseInt(seg_lengths.get(j));
        // Right-side fields stop at cj, so they never overlap the left fields.
        lj = Math.max(lj, cj);
        r.put(seg_names.get(j), s.substring(lj, ce));
        ce = lj;
      }
      if (infLevel >= 0 && infLevel < seg_names.size()) {
        r.put(seg_names.get(infLevel), s.substring(cj, ce));
      }
    }
    return r;
  }
}
