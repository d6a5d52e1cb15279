/*
 * Keeps an ordered list of distinct strings that can be loaded from, and rendered back to, a
 * separator-delimited string. load replaces the whole content, and toString joins the entries with
 * the same separator.
 */
package com.jalratro.workbench.util;

import java.util.ArrayList;

public class ElementList {

  private ArrayList<String> elements;

  private char separator;

  private String separatorPattern;

  public ElementList() {
    this(';');
  }

  public ElementList(char separator) {
    this(separator, null);
  }

  public ElementList(String elements) {
    this(';', elements);
  }

  /**
   * load splits with a regex, so '+' and '|' get a backslash; every other separator is used as the
   * pattern unchanged.
   */
  public ElementList(char separator, String elements) {
    this.elements = new ArrayList<String>();
    this.separator = separator;
    if (separator != '+' && separator != '|') {
      this.separatorPattern = "" + separator;
    } else {
      this.separatorPattern = "\\" + separator;
    }
    load(elements);
  }

  /**
   * Clears first, so null leaves the list empty. Pieces are trimmed and blanks and repeats are
   * dropped; "a; b;;a" gives a, b.
   */
  public void load(String newElements) {
    elements.clear();
    if (newElements == null) {
      return;
    }
    String[] es = newElements.split(separatorPattern);
    for (String e : es) {
      String s = e.trim();
      if (s.length() > 0 && elements.indexOf(s) < 0) {
        this.elements.add(s);
      }
    }
  }

  /**
   * Unlike load, add does not trim and does not reject an empty string; it only skips duplicates.
   */
  public void add(String element) {
    if (elements.indexOf(element) < 0) {
      elements.add(element);
    }
  }

  public boolean remove(String element) {
    return elements.remove(element);
  }

  public boolean exist(String element) {
    return (elements.indexOf(element) >= 0);
  }

  public void clear() {
    elements.clear();
  }

  public int size() {
    return elements.size();
  }

  /**
   * Returns a new array, so changing it leaves the list untouched.
   */
  public String[] elements() {
    return elements.toArray(new String[0]);
  }

  @Override
  public String toString() {
    StringBuffer r = new StringBuffer();
    for (String s : elements) {
      if (r.length() > 0) {
        r.append(separator);
      }
      r.append(s);
    }
    return r.toString();
  }
}
