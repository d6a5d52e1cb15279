/*
 * Builds a set of attribute strings from two sources: the lines of an encrypted resource named
 * after the code name, and a semicolon-separated token string. Resource lines are decrypted and
 * trimmed, blank lines are dropped, and duplicates from either source collapse in the set.
 */
package com.jalratro.workbench.util;

import com.jalratro.econnect.util.Encrypter;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.econnect.util.StringUtilities;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashSet;

public class AttributeSet {

  /**
   * Never throws, because every failure is swallowed and the set built so far is returned. A
   * missing resource (null stream) is skipped, so only the tokens are added; a failure while
   * reading the resource also skips the tokens.
   */
  public static HashSet<String> build(String codeName, String tokens) {
    HashSet<String> r = new HashSet<>();
    try {
      InputStream in =
          ResourceLocater.loadStream(codeName + ".att");
      if (in != null) {
        byte[] buf = new byte[in.available()];
        in.read(buf);
        String s = new String(buf);
        // The key is the code name padded with '0' to eight characters.
        s = Encrypter.decrypt(
            (codeName + StringUtilities.stringOfChar('0', 8)).substring(0, 8),
            s
            );
        in.close();
        BufferedReader b = new BufferedReader(new StringReader(s));
        String t = null;
        while ((t = b.readLine()) != null) {
          t = t.trim();
          if (t.length() != 0) {
            r.add(t);
          }
        }
        b.close();
      }
      // Tokens are split on ';' and empty pieces are skipped, so "a;;b" adds a and b. Tokens are
      // not trimmed, so " a" is kept with its space.
      if (tokens.length() > 0) {
        String al[] = tokens.split(";");
        for (String a : al) {
          if (a.length() > 0) {
            r.add(a);
          }
        }
      }
    } catch (Throwable t) {
    }
    return r;
  }
}
