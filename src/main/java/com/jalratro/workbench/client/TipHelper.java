/*
 * Shows one shared, undecorated, always-on-top tooltip window just left of a component. The window
 * is reused by each showTip call until closeTip discards it.
 */
package com.jalratro.workbench.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.SystemColor;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;

public class TipHelper {
	private static JDialog tipDialog = null;

	public static void showTip(Component comp, String text) {
		// The window is built only when none exists, so after closeTip the next call builds a new
		// one.
		if (tipDialog == null) {
			tipDialog = new JDialog();
			// The window cannot take focus, so showing the tip does not take keyboard focus from
			// the component.
			tipDialog.setFocusableWindowState(false);
			tipDialog.setFocusable(false);
			tipDialog.setAlwaysOnTop(true);
			tipDialog.setUndecorated(true);
			tipDialog.setResizable(false);
			((JComponent) tipDialog.getContentPane()).setOpaque(false);
			tipDialog.setBackground(SystemColor.YELLOW);
			tipDialog.getRootPane().setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, SystemColor.windowBorder));
			tipDialog.getContentPane().setLayout(new BorderLayout());
			JLabel tipLabel = new JLabel();
			tipLabel.setFont(tipLabel.getFont().deriveFont(Font.PLAIN));
			tipDialog.getContentPane().add(tipLabel, BorderLayout.CENTER);
		}

		((JLabel) tipDialog.getContentPane().getComponent(0)).setText(text);

		// pack sizes the window to the new text before its width is used for placement.
		tipDialog.pack();

		// getLocationOnScreen throws IllegalComponentStateException if the component is not
		// showing on screen.
		Point comploc = comp.getLocationOnScreen();
		
		// Moves the tip left by its own width so its right edge meets the component's left edge; a
		// component at x=300 with a 120-pixel tip puts the tip at x=180, same y.
		comploc.x -= tipDialog.getSize().width;
		
		tipDialog.setLocation(comploc.x, comploc.y);
		tipDialog.setVisible(true);
	}

	public static void closeTip() {
		tipDialog.setVisible(false);
		// Clearing the field makes isTipVisible return false until the next showTip.
		tipDialog = null;
	}

	public static boolean isTipVisible() {
		if (tipDialog != null && tipDialog.isVisible()) {
			return true;
		} else {
			return false;
		}
	}
}
