/*
 * Key listener that changes each typed letter to upper or lower case according to the mode; NORMAL
 * leaves keystrokes unchanged.
 */
package com.jalratro.workbench.clientutil;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * @deprecated
 */
@Deprecated
public class CharacterCaseAdapter extends KeyAdapter {
	public static final int NORMAL = 0;

	public static final int UPPER_CASE = 1;

	public static final int LOWER_CASE = 2;

	/**
	 * Any value other than the three constants acts like NORMAL. setMode applies from the next
	 * keystroke.
	 */
	private int mode;

	public CharacterCaseAdapter(int mode) {
		this.mode = mode;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	@Override
	public void keyTyped(KeyEvent e) {
		if (mode == UPPER_CASE) {
			if (Character.isLowerCase(e.getKeyChar()))
				e.setKeyChar(Character.toUpperCase(e.getKeyChar()));
		} else if (mode == LOWER_CASE) {
			if (Character.isUpperCase(e.getKeyChar()))
				e.setKeyChar(Character.toLowerCase(e.getKeyChar()));
		}
	}
}
