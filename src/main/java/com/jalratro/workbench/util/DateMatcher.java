/*
 * Tests whether a date falls in a window defined relative to a base date. A rule string of
 * "key:[spec]" entries separated by ';' is parsed once into key/spec pairs. The map-based match
 * looks up each key's base date and stops at the first hit; the single-date match uses the first
 * entry without a key. The static match does the comparing after cutting both dates down to their
 * day.
 */
package com.jalratro.workbench.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class DateMatcher {

  private ArrayList<String[]> rule;
  
  /**
   * An entry that is only "[spec]" becomes a keyless rule. "due:[0D,5D]" gives key "due" and spec
   * "[0D,5D]"; the spec is not trimmed, and only the part after the first colon is kept.
   */
  public DateMatcher(String s) {
    rule = new ArrayList<>();
    String[] ss = s.split("\\" + ";");
    for (String entry : ss) {
      String trimmed = entry.trim();
      if (trimmed.length() == 0) {
        continue;
      }
      String[] parts = trimmed.split(":");
      String key0 = parts[0].trim();
      String date0 = parts.length > 1 ?
          parts[1] :
          "";
      if (key0.length() > 0 && key0.charAt(0) == '[' &&
          key0.charAt(key0.length() - 1) == ']') {
        date0 = key0;
        key0 = "";
      }
      rule.add(new String[] {key0, date0});
    }
  }

  /**
   * Puts date's month, day and time into value's year, the year before and the year after, and
   * returns whichever is closest to value; e.g. 28 Dec with value 3 Jan 2024 gives 28 Dec 2023. On
   * ties the same year wins, then the earlier year.
   */
  public static Date getNearestAnnualDate(Date date, Date value) {
    if (date == null || value == null) {
      return null;
    }
    Calendar cal = Calendar.getInstance();
    cal.setTime(value);
    int vr = cal.get(Calendar.YEAR);
    
    cal.setTime(date); 
    cal.set(Calendar.YEAR, vr);
    Date d0 = cal.getTime();
    cal.set(Calendar.YEAR, vr - 1);
    Date d1 = cal.getTime();
    cal.set(Calendar.YEAR, vr + 1);
    Date d2 = cal.getTime();
    long t0 = Math.abs(value.getTime() - d0.getTime());
    long t1 = Math.abs(value.getTime() - d1.getTime());
    long t2 = Math.abs(value.getTime() - d2.getTime());

    Date r = d0;
    long t = t0;
    if (t > t1) {
      r = d1;
      t = t1;
    }
    if (t > t2) {
      r = d2;
      t = t2;
    }
    return r;
  }
  
  /**
   * Clearing the calendars and setting only year, month and day drops the time of both dates, so
   * they are compared at midnight. An empty spec means "[D]" (same day), and a spec without
   * brackets never matches.
   */
  public static boolean match(String s, Date ds, Date de) {
    if (ds == null || de == null) {
      return false;
    }
    if (s == null || s.length() == 0) {
      s = "[D]";
    }
    if (s.charAt(0) != '[' || s.charAt(s.length() - 1) != ']') {
      return false;
    }
    s = s.substring(1, s.length() - 1).toUpperCase();
    Calendar c0 = Calendar.getInstance();
    c0.setTime(ds);
    int y0 = c0.get(Calendar.YEAR);
    int m0 = c0.get(Calendar.MONTH);
    int d0 = c0.get(Calendar.DAY_OF_MONTH);
    c0.clear();
    c0.set(y0, m0, d0);
    
    Calendar c1 = Calendar.getInstance();
    c1.setTime(de);
    int y1 = c1.get(Calendar.YEAR);
    int m1 = c1.get(Calendar.MONTH);
    int d1 = c1.get(Calendar.DAY_OF_MONTH);
    c1.clear();
    c1.set(y1, m1, d1);
    
    // A two-part spec sets an inclusive window by shifting the base by each offset, a number plus
    // Y, M or D; e.g. base 10 March with "[-1M,2D]" accepts 10 Feb to 12 March. An unparsable
    // number counts as 0, and a one-letter or unknown-unit part leaves the base unshifted.
    String[] a = s.split(",");
    if (a.length >= 2) {
      Calendar[] cr = new Calendar[2];
      for (int i = 0; i < 2; i++) {
        cr[i] = Calendar.getInstance();
        cr[i].setTime(c0.getTime());
        if (a[i].length() > 1) {
          int n = 0;
          try {
            n = Integer.parseInt(a[i].substring(0, a[i].length() - 1));
          } catch (Exception ex0) {
          }
          char qf = a[i].charAt(a[i].length() - 1);
          if (qf == 'Y') {
            cr[i].add(Calendar.YEAR, n);
          } else if (qf == 'M') {
            cr[i].add(Calendar.MONTH, n);
          } else if (qf == 'D') {
            cr[i].add(Calendar.DAY_OF_MONTH, n);
          }
        }
      }
      if (cr[0].compareTo(c1) <= 0 && cr[1].compareTo(c1) >= 0) {
        return true;
      } else {
        return false;
      }
    } else {
      // "[M]" and "[Y]" compare only the month field or the year field, so "[M]" matches the same
      // month in any year.
      if (s.equals("D")) {
        return c0.getTime().equals(c1.getTime());
      } else if (s.equals("M")) {
        return c0.get(Calendar.MONTH)== c1.get(Calendar.MONTH) ?
            true :
            false;
      } else if (s.equals("Y")) {
        return c0.get(Calendar.YEAR) == c1.get(Calendar.YEAR) ?
            true :
            false;
      } else {
        return false;
      }
    }
  }
  
  /**
   * A key missing from the map gives a null base date, which never matches. An empty rule list
   * returns false.
   */
  public boolean match(HashMap<String, Date> m, Date de) {
    boolean r = false;
    for (int i = 0; i < rule.size(); i++) {
      r = match(rule.get(i)[1], m.get(rule.get(i)[0]), de);
if (r
) {
        break;
      }
    }
    return r;
  }
  
  /**
   * With no keyless entry, dr stays "" and falls back to same-day matching.
   */
  public boolean match(Date ds, Date de) {
    String dr = "";
    for (int i = 0; i < rule.size(); i++) {
      if (rule.get(i)[0].length() == 0) {
        dr = rule.get(i)[1];
        break;
      }
    }
    return match(dr, ds, de);
  }
}
