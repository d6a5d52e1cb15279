/*
 * Callback handed to both value panels by setNodesExpandedListener.
 */
package com.jalratro.workbench.panelbase;

public interface ConditionLeafNodesExpandedListener
{
	public boolean leafNodesExpanded(Object[] items);
}
