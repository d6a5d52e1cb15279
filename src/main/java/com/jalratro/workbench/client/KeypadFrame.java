/*
 * Wraps a KeypadPanel in an always-on-top, undecorated frame that never becomes the focused
 * window. Each build call rebuilds the panel and then packs the frame to its new size, and
 * refreshState passes straight through to the panel.
 */
package com.jalratro.workbench.client;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JRootPane;

public class KeypadFrame extends JFrame {
	private final KeypadPanel keypadPanel;
	
	private static final ResourceBundle bundle;
	
	static {
		// Loads the Res bundle from this class's own package, used for the window title.
		bundle = ResourceBundle.getBundle(new StringBuilder(KeypadFrame.class.getPackage().getName()).append(".Res").toString());
	}
	
	public KeypadFrame() {
		keypadPanel = new KeypadPanel();
		
		configureWindow();
	}
	
	public void build(String config) {
		keypadPanel.build(config);
		pack();
	}
	
	public void build(int leftOffset, int topOffset, ArrayList<HashMap<String, Object>> actions, HashMap<String, Object> StateMachine) {
		keypadPanel.build(leftOffset, topOffset, actions, StateMachine);
		pack();
	}
	
	public void refreshState() {
		keypadPanel.refreshState();
	}
	
	private void configureWindow() {
		setAlwaysOnTop(true);
		// A non-focusable window state keeps keyboard focus in the previously focused window when
		// the keypad is clicked.
		setFocusableWindowState(false);
		setFocusable(false);
		setUndecorated(true);
		getRootPane().setWindowDecorationStyle(JRootPane.QUESTION_DIALOG);
		
		setTitle(bundle.getString("KEYPAD"));
		getContentPane().add(keypadPanel, BorderLayout.CENTER);
	}
}
