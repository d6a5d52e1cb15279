/*
 * Converts between texts and keyboard keys for Swing: buildKeyStroke parses a hot-key text into a
 * KeyStroke, resolving modifiers through getModifierMask and key names through getVirtualKey, and
 * getKeyCode lists the virtual keys to press to type one character. A key name resolves first as a
 * single letter or digit, then through the alias table, then by reflection on KeyEvent's public
 * VK_ fields. The only state is the static alias table and the punctuation tables, which must stay
 * aligned by index with PLAIN_KEYS.
 */
package com.jalratro.workbench.clientutil;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;

import javax.swing.KeyStroke;

/**
 * Builds key strokes from the texts used in hot-key settings and keypad layouts.
 */
public class KeyStrokeHelper {

  /** Short key names of the settings that are not the name of a KeyEvent.VK_ constant. */
  private static final HashMap<String, Integer> KEY_ALIASES = new HashMap<String, Integer>();

  static {
    // Aliases are stored in upper case because getVirtualKey upper-cases names before the lookup;
    // several aliases may share one code.
    KEY_ALIASES.put("ESC", KeyEvent.VK_ESCAPE);
    KEY_ALIASES.put("DEL", KeyEvent.VK_DELETE);
    KEY_ALIASES.put("INS", KeyEvent.VK_INSERT);
    KEY_ALIASES.put("BACK", KeyEvent.VK_BACK_SPACE);
    KEY_ALIASES.put("BS", KeyEvent.VK_BACK_SPACE);
    KEY_ALIASES.put("BACKSPACE", KeyEvent.VK_BACK_SPACE);
    KEY_ALIASES.put("RETURN", KeyEvent.VK_ENTER);
    KEY_ALIASES.put("ADD", KeyEvent.VK_ADD);
    KEY_ALIASES.put("PLUS", KeyEvent.VK_ADD);
    KEY_ALIASES.put("SUB", KeyEvent.VK_SUBTRACT);
    KEY_ALIASES.put("MUL", KeyEvent.VK_MULTIPLY);
    KEY_ALIASES.put("DIV", KeyEvent.VK_DIVIDE);
    KEY_ALIASES.put("DEC", KeyEvent.VK_DECIMAL);
    KEY_ALIASES.put("SEP", KeyEvent.VK_SEPARATOR);
    KEY_ALIASES.put("PGUP", KeyEvent.VK_PAGE_UP);
    KEY_ALIASES.put("PGDN", KeyEvent.VK_PAGE_DOWN);
    KEY_ALIASES.put("CAPS", KeyEvent.VK_CAPS_LOCK);
    KEY_ALIASES.put("CAPSLOCK", KeyEvent.VK_CAPS_LOCK);
    KEY_ALIASES.put("NUM", KeyEvent.VK_NUM_LOCK);
    KEY_ALIASES.put("NUMLOCK", KeyEvent.VK_NUM_LOCK);
    KEY_ALIASES.put("SCROLL", KeyEvent.VK_SCROLL_LOCK);
    KEY_ALIASES.put("SCROLLLOCK", KeyEvent.VK_SCROLL_LOCK);
  }

  /**
   * Returns the key stroke of a text such as "F9", "ESC", "CTRL+S" or "CTRL+SHIFT+F5" (modifiers
   * CTRL, SHIFT, ALT, META, ALTGR joined to the key by '+', names in any case), a keypad key name
   * such as "7", "A", "DEL" or "ADD", a single other character (a typed stroke without key code,
   * e.g. "*"), or the Swing form of KeyStroke.getKeyStroke such as "ctrl S". Returns null for null,
   * blank or unknown texts.
   */
  public static KeyStroke buildKeyStroke(String text) {
    // Blanks around the whole text are ignored; blanks around each '+' part are trimmed further
    // down.
    if (text == null || text.trim().length() == 0) {
      return null;
    }
    text = text.trim();

    // The last '+' splits the modifiers from the key, so a '+' at the start or end, as in '+' or
    // 'CTRL+', is no separator and the whole text takes the single-key path; 'ctrl+shift+F5' gives
    // CTRL_DOWN_MASK|SHIFT_DOWN_MASK with the key F5.
    int plus = text.lastIndexOf('+');
    if (plus > 0 && plus < text.length() - 1) {
      int modifiers = 0;
      for (String modifier : text.substring(0, plus).split("\\+")) {
        int mask = getModifierMask(modifier.trim());
        // One unknown modifier rejects the whole text rather than being dropped.
        if (mask == 0) {
          return null;
        }
        modifiers |= mask;
      }
      int keyCode = getVirtualKey(text.substring(plus + 1).trim());
      // A modifier stroke needs a key code, so a key getVirtualKey cannot name, as in 'CTRL+*',
      // makes the text give null.
      return keyCode == KeyEvent.VK_UNDEFINED ? null : KeyStroke.getKeyStroke(keyCode, modifiers);
    }

    int keyCode = getVirtualKey(text);
    if (keyCode != KeyEvent.VK_UNDEFINED) {
      return KeyStroke.getKeyStroke(keyCode, 0);
    }
    // A single character that is no letter or digit becomes a typed-character stroke, which
    // carries no key code.
    if (text.length() == 1) {
      return KeyStroke.getKeyStroke(text.charAt(0));
    }
    try {
      // As a last resort the text is read in Swing's own syntax, such as 'ctrl S' or 'alt shift
      // X'; any IllegalArgumentException it throws becomes null.
      return KeyStroke.getKeyStroke(text);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  private static int getModifierMask(String name) {
    // Upper-casing with Locale.ENGLISH makes names such as 'ctrl' match whatever the default
    // locale is; an unknown name gives 0, which buildKeyStroke treats as a rejection.
    switch (name.toUpperCase(Locale.ENGLISH)) {
      case "CTRL":
      case "CONTROL":
        return InputEvent.CTRL_DOWN_MASK;
      case "SHIFT":
        return InputEvent.SHIFT_DOWN_MASK;
      case "ALT":
        return InputEvent.ALT_DOWN_MASK;
      case "META":
        return InputEvent.META_DOWN_MASK;
      case "ALTGR":
      case "ALT_GRAPH":
        return InputEvent.ALT_GRAPH_DOWN_MASK;
      default:
        return 0;
    }
  }

  /**
   * The virtual key code of a key name: a letter or digit, an alias above or the name of a
   * KeyEvent.VK_ constant without its prefix. VK_UNDEFINED when there is none.
   */
  private static int getVirtualKey(String name) {
    // A single character resolves only as a letter or digit; anything else, like '*', gives
    // VK_UNDEFINED and is left to the caller.
    if (name.length() == 1) {
      char c = Character.toUpperCase(name.charAt(0));
      if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
        // The VK_ codes of letters and digits are their upper-case characters.
        return c;
      }
      return KeyEvent.VK_UNDEFINED;
    }
    // Aliases are checked before reflection: 'PGUP' is an alias, while 'PAGE_UP' or 'F12' are
    // found as VK_PAGE_UP and VK_F12; 's' does not get here and becomes 'S', 83, the value of
    // VK_S.
    name = name.toUpperCase(Locale.ENGLISH);
    Integer alias = KEY_ALIASES.get(name);
    if (alias != null) {
      return alias.intValue();
    }
    try {
      Field field = KeyEvent.class.getField("VK_" + name);
      // Only int fields count, and getInt(null) reads the static value.
      if (field.getType() == int.class) {
        return field.getInt(null);
      }
    } catch (NoSuchFieldException | IllegalAccessException e) {
      // Not a key name
    }
    return KeyEvent.VK_UNDEFINED;
  }

  /** Unshifted punctuation of a US keyboard layout, with its key. */
  private static final String PLAIN_CHARS = "-=[]\\;',./`";
  /**
   * Entry i is the key of both PLAIN_CHARS and SHIFTED_CHARS at index i, so the two strings and
   * this array must keep the same length and order.
   */
  private static final int[] PLAIN_KEYS = {KeyEvent.VK_MINUS, KeyEvent.VK_EQUALS,
      KeyEvent.VK_OPEN_BRACKET, KeyEvent.VK_CLOSE_BRACKET, KeyEvent.VK_BACK_SLASH,
      KeyEvent.VK_SEMICOLON, KeyEvent.VK_QUOTE, KeyEvent.VK_COMMA, KeyEvent.VK_PERIOD,
      KeyEvent.VK_SLASH, KeyEvent.VK_BACK_QUOTE};
  /** The characters typed with SHIFT on the same keys as PLAIN_CHARS. */
  private static final String SHIFTED_CHARS = "_+{}|:\"<>?~";
  /** The characters typed with SHIFT on the digit keys 0-9. */
  private static final String SHIFTED_DIGITS = ")!@#$%^&*(";

  /**
   * Returns the virtual keys to press, in this order, to type the character on a US keyboard
   * layout, e.g. {VK_A} for 'a' and {VK_SHIFT, VK_A} for 'A'. The array is empty when the
   * character has no key.
   */
  public static int[] getKeyCode(char c) {
    // A lower-case letter uses the key of its upper-case form, because the codes of VK_A to VK_Z
    // equal 'A' to 'Z'.
    if (c >= 'a' && c <= 'z') {
      return new int[] {Character.toUpperCase(c)};
    }
    if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
      // An upper-case letter adds SHIFT before its key; a digit is its own code, so '7' gives
      // {VK_7}, that is 55.
      return c >= 'A' ? new int[] {KeyEvent.VK_SHIFT, c} : new int[] {c};
    }
    switch (c) {
      case ' ':
        return new int[] {KeyEvent.VK_SPACE};
      case '\n':
      case '\r':
        return new int[] {KeyEvent.VK_ENTER};
      case '\t':
        return new int[] {KeyEvent.VK_TAB};
      case '\b':
        return new int[] {KeyEvent.VK_BACK_SPACE};
      default:
        break;
    }
    // The tables are searched in the order plain, shifted, shifted digits: '_' is index 0 of
    // SHIFTED_CHARS and gives {VK_SHIFT, VK_MINUS}; '@' is index 2 of SHIFTED_DIGITS and gives
    // {VK_SHIFT, VK_2}, since VK_0 to VK_9 are consecutive.
    int index = PLAIN_CHARS.indexOf(c);
    if (index >= 0) {
      return new int[] {PLAIN_KEYS[index]};
    }
    index = SHIFTED_CHARS.indexOf(c);
    if (index >= 0) {
      return new int[] {KeyEvent.VK_SHIFT, PLAIN_KEYS[index]};
    }
    index = SHIFTED_DIGITS.indexOf(c);
    if (index >= 0) {
      return new int[] {KeyEvent.VK_SHIFT, KeyEvent.VK_0 + index};
    }
    // Any other character falls back to its extended key code with no SHIFT; a character without
    // one gives an empty array.
    int keyCode = KeyEvent.getExtendedKeyCodeForChar(c);
    return keyCode == KeyEvent.VK_UNDEFINED ? new int[0] : new int[] {keyCode};
  }
}
