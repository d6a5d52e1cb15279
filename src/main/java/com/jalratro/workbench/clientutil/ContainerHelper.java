/*
 * Collects every component in a tree whose class is clazz or a subtype of it, walking depth first
 * with each parent added before its children, and appends them to the caller's list.
 */
package com.jalratro.workbench.clientutil;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;

public class ContainerHelper {
	public static void listComponents(Component component,
			ArrayList<Component> componentList, Class<?> clazz) {
		if (clazz.isAssignableFrom(component.getClass())) {
			componentList.add(component);
		}

		if (component instanceof Container) {
			Component[] children = ((Container) component).getComponents();

			for (Component child : children) {
				listComponents(child, componentList, clazz);
			}
		}
	}
}
