package com.jalratro.workbench.panelbase;

import java.util.EventListener;
import java.util.EventObject;

/**
 * The listener interface for receiving sortListChange events.
 */
public interface SortListChangeListener extends EventListener {
	/**
	 * Invoked when the sort list has changed.
	 *
	 * @param evt the change event
	 */
	public void changed(EventObject evt);
}
