/*
 * Builds an on-screen keypad of buttons from a text configuration, and types each button's
 * keystroke into whichever component has focus through java.awt.Robot. build(String) splits the
 * configuration into tokens, reads the grid size and global settings, and turns every other token
 * into a key attribute map via parseKeyAttributes. build(int, int, ...) then lays the keys out on
 * a GridBagLayout. It fills buttonKeyStrokes, which the click listener reads. Lock-key buttons
 * show switch icons, kept in step with the toolkit's locking state by refreshState and by a key
 * dispatcher that the ancestor listener adds and removes.
 */
package com.jalratro.workbench.client;

import com.jalratro.workbench.clientutil.ColorUtilities;

import java.awt.Color;
import java.awt.Font;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public class KeypadPanel extends JPanel {
	public KeypadPanel() {
		super();
		setup();

		// If the platform refuses low-level input control, robot stays null and every button click
		// is ignored.
		try {
			robot = new java.awt.Robot();
		} catch (java.awt.AWTException e) {
			System.out.println(com.jalratro.econnect.util.ExceptionFormat
					.format(e));
		}
		// No buttons exist yet, so this only records the lock flags that build will later show.
		refreshState();
	}

	private void setup() {
		// The panel and every button are non-focusable, so a click leaves focus on the component
		// meant to receive the Robot keystrokes.
		this.setFocusable(false);

		this.addAncestorListener(new ThisAncestorListener());
	}

	/**
	 * Each lock button that build has recorded gets the on or off icon from the classpath, and
	 * null buttons are skipped.
	 */
	private void updateSwitchIcons() {
		if (this.capsLockButton != null) {
			this.capsLockButton.setIcon(new ImageIcon(this.getClass()
					.getClassLoader().getResource(
							"com/jalratro/workbench/resources/buttons/"
									+ (this.capsLockOn ? "switchOn.png"
											: "switchOff.png"))));
		}
		if (this.numLockButton != null) {
			this.numLockButton.setIcon(new ImageIcon(this.getClass()
					.getClassLoader().getResource(
							"com/jalratro/workbench/resources/buttons/"
									+ (this.numLockOn ? "switchOn.png"
											: "switchOff.png"))));
		}
		if (this.scrollLockButton != null) {
			this.scrollLockButton.setIcon(new ImageIcon(this.getClass()
					.getClassLoader().getResource(
							"com/jalratro/workbench/resources/buttons/"
									+ (this.scrollLockOn ? "switchOn.png"
											: "switchOff.png"))));
		}
	}

	public void refreshState() {
		this.capsLockOn = java.awt.Toolkit.getDefaultToolkit()
				.getLockingKeyState(java.awt.event.KeyEvent.VK_CAPS_LOCK);
		this.numLockOn = java.awt.Toolkit.getDefaultToolkit().getLockingKeyState(
				java.awt.event.KeyEvent.VK_NUM_LOCK);
		this.scrollLockOn = java.awt.Toolkit.getDefaultToolkit().getLockingKeyState(
				java.awt.event.KeyEvent.VK_SCROLL_LOCK);
		this.updateSwitchIcons();
	}

	/**
	 * Splits on ';' only outside double quotes, where a quote preceded by a backslash does not
	 * close the quote. For example, columns=3;rows=2;key:"A;B" gives three tokens, the last being
	 * key:"A;B".
	 */
	public void build(String configuration) {
		java.util.ArrayList tokens = new java.util.ArrayList();
		boolean inQuote = false;
		int start = 0;
		for (int i = 0; i < configuration.length(); i++) {
			char c = configuration.charAt(i);
			if (c == '"') {
				if (inQuote) {
					if (i != 0 && configuration.charAt(i - 1) == '\\') {
						// Continue
					} else {
						inQuote = false;
					}
				} else {
					inQuote = true;
				}
			} else {
				if (inQuote) {
					// Continue
				} else {
					if (c == ';') {
						tokens.add(configuration.substring(start, i));
						start = i + 1;
					}
				}
			}
		}

		// Adds trailing text only when it is non-empty, so a final ';' yields no empty token.
		if (start <= configuration.length() - 1) {
			tokens.add(configuration.substring(start));
		}

		int columns = 0;
		int rows = 0;
		java.util.ArrayList keys = new java.util.ArrayList();
		java.util.HashMap globalAttributes = new java.util.HashMap();

		for (int i = 0; i < tokens.size(); i++) {
			String token = (String) tokens.get(i);
			int equalsIndex = token.indexOf('=');

			String attrName = "";
			String attrValue = "";
			// A token with no '=' or starting with '=' keeps an empty name and falls through to
			// key parsing.
			if (equalsIndex > 0) {
				attrName = token.substring(0, equalsIndex).trim();
				attrValue = token.substring(equalsIndex + 1);
			}
			if (attrName.equalsIgnoreCase("columns")) {
				try {
					// Values are not trimmed, so "columns= 3" fails parseInt and is silently
					// ignored, leaving 0. parseFloat for minSize does tolerate surrounding spaces.
					columns = Integer.parseInt(attrValue);
				} catch (NumberFormatException e) {
				}
			} else if (attrName.equalsIgnoreCase("rows")) {
				try {
					rows = Integer.parseInt(attrValue);
				} catch (NumberFormatException e) {
				}
			} else if (attrName.equalsIgnoreCase("minSize")) {
				try {
					globalAttributes.put("minSize", Float.parseFloat(attrValue));
				} catch (NumberFormatException e) {
				}
			} else if (attrName.equalsIgnoreCase("font")) {
				Font font = com.jalratro.workbench.clientutil.FontUtilities
						.getFont(attrValue);
				if (font != null) {
					globalAttributes.put("font", font);
				}
			} else {
				java.util.HashMap attributes = this.parseKeyAttributes(token);
				// Keys whose attributes all failed to parse are dropped here.
				if (attributes != null && attributes.size() > 0) {
					keys.add(attributes);
				}
			}
		}

		this.build(columns, rows, keys, globalAttributes);
	}

	/**
	 * Splits on '|' with the same quote rules as build(String), then maps known names to typed
	 * values.
	 */
	private java.util.HashMap parseKeyAttributes(String configuration) {
		java.util.HashMap attributes = new java.util.HashMap();
		java.util.ArrayList tokens = new java.util.ArrayList();
		boolean inQuote = false;
		int start = 0;
		for (int i = 0; i < configuration.length(); i++) {
			char c = configuration.charAt(i);
			if (c == '\"') {
				if (inQuote) {
					if (i != 0 && configuration.charAt(i - 1) == '\\') {
						// Continue
					} else {
						inQuote = false;
					}
				} else {
					inQuote = true;
				}
			} else {
				if (inQuote) {
					// Continue
				} else {
					if (c == '|') {
						tokens.add(configuration.substring(start, i));
						start = i + 1;
					}
				}
			}
		}

		if (start < configuration.length()) {
			tokens.add(configuration.substring(start));
		}

		for (int i = 0; i < tokens.size(); i++) {
			String token = (String) tokens.get(i);
			String attrName = null;
			String attrValue = "";
			// The name ends at the last ':' before the first quote. caption:"a:b" gives the name
			// caption, while x:y:3 gives the name x:y, which matches nothing and is ignored.
			for (int j = 0; j < token.length(); j++) {
				char c = token.charAt(j);
				if(c == '\"') {
					break;
				}
				if (c == ':') {
					attrName = token.substring(0, j);
					attrValue = token.substring(j + 1);
				}
			}

			// A token with no colon before a quote is taken as the key itself, so F1 alone means
			// key:F1.
			if (attrName == null) {
				attrName = "key";
				attrValue = token;
			}

			// Strips the enclosing quotes and removes only backslashes that directly precede a
			// quote, so "say \"hi\"" becomes say "hi".
			if (attrValue.length() >= 2 && attrValue.charAt(0) == '"'
					&& attrValue.charAt(attrValue.length() - 1) == '"') {
				attrValue = attrValue.substring(1, attrValue.length() - 1);
				if (attrValue.indexOf('"') >= 0) {
					StringBuffer newValue = new StringBuffer();
					for (int j = 0; j < attrValue.length(); j++) {
						char c = attrValue.charAt(j);
						if (c == '\\' && j < attrValue.length() - 1
								&& attrValue.charAt(j + 1) == '"') {
							// Drop the backslash that escapes a quote
						} else {
							newValue.append(c);
						}
					}
					attrValue = newValue.toString();
				}
			}

			// Empty values are ignored, so caption: or caption:"" leaves the caption to be derived
			// from the key.
			if (attrValue.length() == 0) {
				continue;
			}

			// Names match case-insensitively but are stored under the fixed spellings that build
			// reads. Unknown names, bad numbers and colours that ColorUtilities cannot resolve are
			// dropped.
			if (attrName.equalsIgnoreCase("x")) {
				try {
					attributes.put("x", Integer.parseInt(attrValue));
				} catch (NumberFormatException e) {
				}
			} else if (attrName.equalsIgnoreCase("y")) {
				try {
					attributes.put("y", Integer.parseInt(attrValue));
				} catch (NumberFormatException e) {
				}
			} else if (attrName.equalsIgnoreCase("width")) {
				try {
					attributes.put("width", Integer.parseInt(attrValue));
				} catch (NumberFormatException e) {
				}
			} else if (attrName.equalsIgnoreCase("height")) {
				try {
					attributes.put("height", Integer.parseInt(attrValue));
				} catch (NumberFormatException e) {
				}
			} else if (attrName.equalsIgnoreCase("key")) {
				attributes.put("key", attrValue);
			} else if (attrName.equalsIgnoreCase("caption")) {
				attributes.put("caption", attrValue);
			} else if (attrName.equalsIgnoreCase("bgColor")) {
				Color bgColor = ColorUtilities.getColor(attrValue);
				if (bgColor != null) {
					attributes.put("bgColor", bgColor);
				}
			} else if (attrName.equalsIgnoreCase("fgColor")) {
				Color fgColor = ColorUtilities.getColor(attrValue);
				if (fgColor != null) {
					attributes.put("fgColor", fgColor);
				}
			}
		}

		return attributes;
	}

	public void build(int gridColumns, int gridRows,
			ArrayList<HashMap<String, Object>> keyAttributesList,
			HashMap<String, Object> globalAttributes) {
		// Clears the old lock-button references so updateSwitchIcons never touches buttons that
		// are no longer shown.
		this.removeAll();
		this.capsLockButton = null;
		this.numLockButton = null;
		this.scrollLockButton = null;

		Font font = null;
		// A value of -1 means minSize was not given.
		float minSize = -1;
		if (globalAttributes != null) {
			font = (Font) globalAttributes.get("font");
			if (globalAttributes.containsKey("minSize")) {
				minSize = ((Float) globalAttributes.get("minSize"))
						.floatValue();
			}
		}

		// Minimum cell size is the font line height times minSize. For example, a 16-pixel line
		// height and minSize 2.5 give 40 pixels.
		int minSizeInPixels = 0;
		if (minSize > 0) {
			JButton sampleButton = new JButton();
			if (font != null) {
				sampleButton.setFont(font);
			}
			minSizeInPixels = Math.round(sampleButton.getFontMetrics(
					sampleButton.getFont()).getHeight()
					* minSize);
		}

		java.awt.GridBagLayout gridBagLayout = new java.awt.GridBagLayout();
		// Even indices are 5-pixel gaps and odd indices are key cells, so 3 columns give widths
		// 5,m,5,m,5,m,5.
		gridBagLayout.columnWidths = new int[gridColumns * 2 + 1];
		for (int i = 0; i < gridBagLayout.columnWidths.length; i++) {
			gridBagLayout.columnWidths[i] = i % 2 == 0 ? 5 : minSizeInPixels;
		}

		gridBagLayout.rowHeights = new int[gridRows * 2 + 1];
		for (int i = 0; i < gridBagLayout.rowHeights.length; i++) {
			gridBagLayout.rowHeights[i] = i % 2 == 0 ? 5 : minSizeInPixels;
		}
		this.setLayout(gridBagLayout);

		// Only keys added by this call remain mapped, matching the buttons left after removeAll.
		this.buttonKeyStrokes.clear();
		int nextCellX = 0;
		int nextCellY = 0;

		for (java.util.Iterator iter = keyAttributesList.iterator(); iter
				.hasNext();) {
			java.util.HashMap keyAttributes = (java.util.HashMap) iter.next();

			int cellX = -1;
			int cellY = -1;
			int cellWidth = 1;
			int cellHeight = 1;
			if (keyAttributes.containsKey("x")) {
				// x and y are 1-based in the configuration. A missing value, or x:0, leaves -1 and
				// the key is auto-placed.
				cellX = ((Integer) keyAttributes.get("x")).intValue() - 1;
			}
			if (keyAttributes.containsKey("y")) {
				cellY = ((Integer) keyAttributes.get("y")).intValue() - 1;
			}
			if (keyAttributes.containsKey("width")) {
				cellWidth = ((Integer) keyAttributes.get("width")).intValue();
			}
			if (keyAttributes.containsKey("height")) {
				cellHeight = ((Integer) keyAttributes.get("height")).intValue();
			}

			String key = (String) keyAttributes.get("key");
			String caption = (String) keyAttributes.get("caption");
			Color bgColor = (Color) keyAttributes.get("bgColor");
			Color fgColor = (Color) keyAttributes.get("fgColor");

			// Entries without a key are skipped, and the key name KB is treated as DEL.
			if (key == null || key.length() == 0) {
				continue;
			}
			if (key.equals("KB")) {
				key = "DEL";
			}

			// Auto-placed keys start where the previous placed key left the cursor.
			if (cellX < 0) {
				cellX = nextCellX;
			}
			if (cellY < 0) {
				cellY = nextCellY;
			}
			// Only the start cell is checked against the grid, and a key starting outside it is
			// skipped without moving the cursor.
			if (cellX < 0 || cellX >= gridColumns || cellY < 0
					|| cellY >= gridRows) {
				// Out of bounds
				continue;
			}
			if (cellWidth < 0) {
				cellWidth = 1;
			}
			if (cellHeight < 0) {
				cellHeight = 1;
			}

			// Keys that KeyStrokeHelper cannot map are skipped.
			KeyStroke keyStroke = com.jalratro.workbench.clientutil.KeyStrokeHelper
					.buildKeyStroke(key);
			if (keyStroke == null) {
				continue;
			}
			// With no caption, a few key names get a symbol and others show the name, with a
			// single letter upper-cased: a becomes A, ADD becomes +.
			if (caption == null || caption.length() == 0) {
				if (key.equals("ADD") || key.equals("PLUS")) {
					caption = "+";
				} else if (key.equals("SUB")) {
					caption = "-";
				} else if (key.equals("DIV")) {
					caption = "/";
				} else if (key.equals("DEC")) {
					caption = ".";
				} else if (key.equals("SEP")) {
					caption = ":";
				} else if (key.equals("BACK")) {
					caption = "BS";
				} else {
					caption = key;
					if (caption.length() == 1
							&& Character.isLetter(caption.charAt(0))) {
						caption = caption.toUpperCase();
					}
				}
			}

			JButton button = new JButton();
			if (font != null) {
				button.setFont(font);
			}
			button.setText(caption);
			if (bgColor != null) {
				button.setBackground(bgColor);
			}
			if (fgColor != null) {
				button.setForeground(fgColor);
			}
			button.setText(caption);
			button.setFocusable(false);
			button.addActionListener(buttonListener);
			// Cell n sits at grid index 2n+1 and a span of w cells covers 2w-1 indices, taking in
			// the inner gaps. For example, x:2 width:2 gives gridx 3 and gridwidth 3.
			this.add(button, new java.awt.GridBagConstraints(cellX * 2 + 1,
					cellY * 2 + 1, cellWidth * 2 - 1, cellHeight * 2 - 1, 1,
					1, java.awt.GridBagConstraints.CENTER,
					java.awt.GridBagConstraints.BOTH,
					new java.awt.Insets(0, 0, 0, 0), 0, 0));
			this.buttonKeyStrokes.put(button, keyStroke);

			// If several buttons share a lock key, the last one built gets the icon.
			if (keyStroke.getKeyCode() == java.awt.event.KeyEvent.VK_CAPS_LOCK) {
				this.capsLockButton = button;
			} else if (keyStroke.getKeyCode() == java.awt.event.KeyEvent.VK_NUM_LOCK) {
				this.numLockButton = button;
			} else if (keyStroke.getKeyCode() == java.awt.event.KeyEvent.VK_SCROLL_LOCK) {
				this.scrollLockButton = button;
			}

			// The cursor moves right of this key, wrapping to column 0 and down by this key's
			// height. With 4 columns, a key at x 2 and width 2 sends the next key to column 0 of
			// the row below.
			nextCellX = cellX + cellWidth;
			nextCellY = cellY;
			if (nextCellX >= gridColumns) {
				nextCellX = 0;
				nextCellY += cellHeight;
			}
		}
		// Shows the current lock flags on any newly recorded lock buttons.
		this.updateSwitchIcons();
	}

	/**
	 * Keeps the key dispatcher registered only between the panel being added and removed.
	 */
	private class ThisAncestorListener implements AncestorListener {
		public void ancestorAdded(AncestorEvent event) {
			KeyboardFocusManager.getCurrentKeyboardFocusManager()
					.addKeyEventDispatcher(keyDispatcher);
		}

		public void ancestorMoved(AncestorEvent event) {
			return;
		}

		public void ancestorRemoved(AncestorEvent event) {
			KeyboardFocusManager.getCurrentKeyboardFocusManager()
					.removeKeyEventDispatcher(keyDispatcher);
		}
	}

	private Robot robot = null;

	/**
	 * Maps each JButton to the KeyStroke it types, filled by build and read on click.
	 */
	private java.util.HashMap buttonKeyStrokes = new java.util.HashMap();

	private JButton capsLockButton = null;

	private JButton numLockButton = null;

	private JButton scrollLockButton = null;

	private boolean capsLockOn = false;

	private boolean numLockOn = false;

	private boolean scrollLockOn = false;

	/**
	 * Sees every key event in the application and refreshes the matching lock flag from the
	 * toolkit. Returning false lets the event continue through normal dispatch.
	 */
	private KeyEventDispatcher keyDispatcher = new KeyEventDispatcher() {
		public boolean dispatchKeyEvent(java.awt.event.KeyEvent e) {
			switch (e.getKeyCode()) {
			case java.awt.event.KeyEvent.VK_CAPS_LOCK:
				capsLockOn = java.awt.Toolkit.getDefaultToolkit()
						.getLockingKeyState(e.getKeyCode());
				updateSwitchIcons();
				break;
			case java.awt.event.KeyEvent.VK_NUM_LOCK:
				numLockOn = java.awt.Toolkit.getDefaultToolkit().getLockingKeyState(
						e.getKeyCode());
				updateSwitchIcons();
				break;
			case java.awt.event.KeyEvent.VK_SCROLL_LOCK:
				scrollLockOn = java.awt.Toolkit.getDefaultToolkit().getLockingKeyState(
						e.getKeyCode());
				updateSwitchIcons();
				break;
			}
			return false;
		}
	};

	private ActionListener buttonListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() instanceof JButton) {
				if (robot == null) {
					return;
				}

				// Looks up the keystroke for the clicked button in the map that build filled.
				KeyStroke keyStroke = (KeyStroke) buttonKeyStrokes
						.get(e.getSource());
				int[] keyCodes = null;

				// A keystroke without a key code is a character keystroke, so KeyStrokeHelper
				// turns the character into one or more key codes to press together.
				int virtualKeyCode = keyStroke.getKeyCode();
				char keyChar = keyStroke.getKeyChar();
				if (virtualKeyCode > 0) {
					keyCodes = new int[] { virtualKeyCode };
				} else {
					keyCodes = com.jalratro.workbench.clientutil.KeyStrokeHelper
							.getKeyCode(keyChar);
				}

				// Only the extended _DOWN_MASK modifier bits are tested.
				int modifiers = keyStroke.getModifiers();
				boolean shiftKey = (modifiers & InputEvent.SHIFT_DOWN_MASK) != 0;
				boolean ctrlKey = (modifiers & InputEvent.CTRL_DOWN_MASK) != 0;
				boolean altKey = (modifiers & InputEvent.ALT_DOWN_MASK) != 0;

				// Presses modifiers first, then the keys in order, releases the keys in reverse
				// and releases the modifiers last. For example, Ctrl+C is sent as Ctrl down, C
				// down, C up, Ctrl up.
				if (shiftKey) {
					robot.keyPress(java.awt.event.KeyEvent.VK_SHIFT);
				}
				if (ctrlKey) {
					robot.keyPress(java.awt.event.KeyEvent.VK_CONTROL);
				}
				if (altKey) {
					robot.keyPress(java.awt.event.KeyEvent.VK_ALT);
				}

				for (int i = 0; i < keyCodes.length; i++) {
					robot.keyPress(keyCodes[i]);
				}
				for (int i = keyCodes.length - 1; i >= 0; i--) {
					robot.keyRelease(keyCodes[i]);
				}

				if (shiftKey) {
					robot.keyRelease(java.awt.event.KeyEvent.VK_SHIFT);
				}
				if (ctrlKey) {
					robot.keyRelease(java.awt.event.KeyEvent.VK_CONTROL);
				}
				if (altKey) {
					robot.keyRelease(java.awt.event.KeyEvent.VK_ALT);
				}
			}
		}
	};
}
