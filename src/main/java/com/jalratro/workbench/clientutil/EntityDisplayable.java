/*
 * Contract for showing, beside an owner component, the entity a key identifies.
 */
package com.jalratro.workbench.clientutil;

import java.awt.Component;
import java.util.HashMap;

public interface EntityDisplayable {
	public boolean display(Component ownerComponent, String type,
			HashMap<String, String> parameters, Object key);
}
