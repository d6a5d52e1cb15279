package com.jalratro.workbench.panelbase;

import java.util.EventListener;
import java.util.EventObject;

/**
 * Event listener for ConditionTree
 * 
 */
public interface ConditionTreeChangeListener extends EventListener {

	/**
	 * ConditionTree changed.
	 * 
	 * @param event
	 *            The change event
	 */
	void changed(EventObject event);
}
