/*
 * Produces short decimal check codes by encrypting text with Des under a key and folding the
 * cipher bytes into digits. The static form depends only on key and text. The dynamic form puts
 * six digits from a shifted time in front; validateDynamic reads them back to rebuild the expiry
 * moment, rejects it if that moment has passed, then recomputes the digit tail and compares it.
 */
package com.jalratro.workbench.util;

import com.jalratro.econnect.util.Des;

import java.util.Calendar;
import java.util.Date;

public class CkcUnit {

  /**
   * Each signed cipher byte is added into bucket i % l, and each bucket becomes the last digit of
   * its absolute sum; e.g. l=4 and bytes 5,-3,7,1,2 give sums 7,-3,7,1 and so "7371".
   */
  public static String generateStatic(String key, String s, int l) {
    byte[] a = (new Des(key.getBytes())).encrypt(s.getBytes());
    int[] cc = new int[l];
    for (int i = 0; i < cc.length; i++) {
      cc[i] = 0;
    }
    for (int i = 0; i < a.length; i++) {
      cc[i % l] += a[i];
    }
    StringBuffer r = new StringBuffer();
    for (int i = 0; i < cc.length; i++) {
      r.append((char) ('0' + Math.abs(cc[i]) % 10));
    }
    return r.toString();
  }

  /**
   * vd is a count plus unit H, N or S (e.g. "30N") added to when. An unparsable count leaves the
   * shift at 0, and any other unit or a one-character vd adds nothing. l is raised to at least 7
   * so that at least one check digit follows the six time digits.
   */
  public static String generateDynamic(String key, String s,
      Date when, int l, String vd) {
    if (l < 7) {
      l = 7;
    }
    Calendar when0 = Calendar.getInstance();
    when0.setTime(when);
    String t = "";
    int n = 0;
    if (vd.length() > 1) {
      t = vd.substring(vd.length() - 1).toUpperCase();
      try {
        n = Integer.parseInt(vd.substring(0, vd.length() - 1));
      } catch (NumberFormatException ex) {
      }
    }
    if (t.equals("H")) {
      when0.add(Calendar.HOUR, n);
    } else if (t.equals("N")) {
      when0.add(Calendar.MINUTE, n);
    } else if (t.equals("S")) {
      when0.add(Calendar.SECOND, n);
    }
    int yd = when0.get(Calendar.DAY_OF_YEAR);
    int hr0 = when0.get(Calendar.HOUR_OF_DAY);
    int mn0 = when0.get(Calendar.MINUTE);
    int ss0 = when0.get(Calendar.SECOND);
    // The last digit of the day of year, then the seconds of the day, zero-padded to six; e.g. day
    // 123 at 10:05:30 gives 3*100000+36330 = "336330".
    String yhnsz =
      "000000" +
      Integer.toString(yd % 10 * 100000 + hr0 * 3600 + mn0 * 60 + ss0);
    yhnsz = yhnsz.substring(yhnsz.length() - 6);
    byte[] a = (new Des(key.getBytes())).encrypt((s + yhnsz).getBytes());
    StringBuffer r = new StringBuffer();
    int[] cc = new int[l - 6];
    for (int i = 0; i < cc.length; i++) {
      cc[i] = 0;
    }
    for (int i = 0; i < a.length; i++) {
      cc[i % (l - 6)] += a[i];
    }
    for (int i = 0; i < cc.length; i++) {
      r.append(((char) ('0' + Math.abs(cc[i]) % 10)));
    }
    return yhnsz + r.toString();
  }
  
  /**
   * Rebuilds the expiry from the prefix: the first date from cur onward whose day of year ends in
   * the first digit, at the time given by the next five. A non-digit prefix throws
   * NumberFormatException.
   */
  public static boolean validateDynamic(String key, String s,
      String ck, Date cur) {
    if (ck.length() < 7) {
      return false;
    }
    int ycyzs = Integer.parseInt(ck.substring(0, 1));
    int yhnsz = Integer.parseInt(ck.substring(1, 6));
    int hr = yhnsz / 3600;
    int mi = (yhnsz - hr * 3600) / 60;
    int se = (yhnsz - hr * 3600 - mi * 60) % 60;

    Calendar checkWhen = Calendar.getInstance();
    Calendar now = Calendar.getInstance();
    now.setTime(cur);
    
    // Days ahead, kept in 0..9; e.g. digit 3 on day 128 gives 3-8+10 = 5.
    int diff = ycyzs - now.get(Calendar.DAY_OF_YEAR) % 10;
    if (diff < 0) {
      diff += 10;
    }

    checkWhen.clear();
    checkWhen.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH),
        now.get(Calendar.DAY_OF_MONTH));
    checkWhen.add(Calendar.DAY_OF_YEAR, diff);
    checkWhen.set(Calendar.HOUR_OF_DAY, hr);
    checkWhen.set(Calendar.MINUTE, mi);
    checkWhen.set(Calendar.SECOND, se);
    if (checkWhen.getTime().compareTo(now.getTime()) < 0) {
      return false;
    }
    // Recomputes the tail over the same six-digit prefix, with as many buckets as ck has digits
    // after it.
    byte[] a =
        (new Des(key.getBytes())).encrypt((s + ck.substring(0, 6)).getBytes());
    StringBuffer r = new StringBuffer();
    int[] cc = new int[ck.length() - 6];
    for (int i = 0; i < cc.length; i++) {
      cc[i] = 0;
    }
    for (int i = 0; i < a.length; i++) {
      cc[i % (ck.length() - 6)] += a[i];
    }
    for (int i = 0; i < cc.length; i++) {
      r.append(((char) ('0' + Math.abs(cc[i]) % 10)));
    }
    return r.toString().equals(ck.substring(6));
  }
}
