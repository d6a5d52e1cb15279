/*
 * Static Swing helpers that underline a label with a bottom border so it looks like a link, and
 * remove that underline again. Another opens a URI with the platform launcher chosen from os.name.
 * A shared key listener lets + and - step the selection of an enabled, non-editable combo box.
 */
package com.jalratro.workbench.clientutil;

import java.awt.SystemColor;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.MatteBorder;

public class UIHelper {
	/**
	 * One listener instance serves every combo box; it keeps no state and reads the combo from
	 * each event.
	 */
	private static KeyListener comboHotKeyListener = new KeyAdapter() {
		public void keyTyped(KeyEvent e) {
			JComboBox combo = (JComboBox) e.getComponent();
			if (!combo.isEnabled() || combo.isEditable()) {
				return;
			}
			if (e.getKeyChar() == '+') {
				// Selection stops at the ends rather than wrapping; with no selection (index -1)
				// and at least one item, + selects index 0.
				if (combo.getSelectedIndex() < combo.getItemCount() - 1) {
					combo.setSelectedIndex(combo.getSelectedIndex() + 1);
				}
			} else if (e.getKeyChar() == '-') {
				if (combo.getSelectedIndex() > 0) {
					combo.setSelectedIndex(combo.getSelectedIndex() - 1);
				}
			}
		}
	};

	public static void enableHyperlink(JLabel label, boolean enable) {
		if (enable) {
			MatteBorder matteBorder = new MatteBorder(0, 0, 1, 0, SystemColor.infoText);
			Border border = label.getBorder();
			AbstractBorder newBorder;
			if (border == null) {
				newBorder = matteBorder;
			} else {
				// An existing border becomes the outside border, and the one-pixel bottom line
				// sits inside it.
				newBorder = new CompoundBorder(border, matteBorder);
			}
			label.setBorder(newBorder);
		} else {
			Border border = label.getBorder();
			Border newBorder = null;
			if (border != null) {
				// Removal assumes the shape built when enabling: a CompoundBorder is reduced to
				// its outside border, a bare MatteBorder is dropped, and any other border stays.
				if (border instanceof CompoundBorder) {
					newBorder = ((CompoundBorder) border).getOutsideBorder();
				} else if (!(border instanceof MatteBorder)) {
					newBorder = border;
				}
			}
			label.setBorder(newBorder);
		}
	}

	public static void openWebsite(String uri) {
		String os = System.getProperty("os.name").toUpperCase();
		// An IOException from exec is ignored, so the method returns with no feedback when the
		// launcher cannot start.
		try {
			if (os.startsWith("WINDOWS")) {
				// Hand the URI to the shell protocol handler as a single argument
				Runtime.getRuntime().exec(new String[] { "rundll32", "url.dll,FileProtocolHandler", uri });
			} else if (os.startsWith("MAC")) {
				Runtime.getRuntime().exec(new String[] { "open", uri });
			} else {
				Runtime.getRuntime().exec(new String[] { "xdg-open", uri });
			}
		} catch (IOException ignored) {
		}
	}

	public static void enableComponentHotKeys(JComponent comp) {
		if (comp instanceof JComboBox) {
			// Removing first means repeated calls never register the shared listener twice.
			comp.removeKeyListener(comboHotKeyListener);
			comp.addKeyListener(comboHotKeyListener);
		}
	}
}
