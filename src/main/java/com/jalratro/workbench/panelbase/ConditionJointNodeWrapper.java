/*
 * Adapts a ConditionJointNode to the ConditionNodeWrapper base and displays the node's join-type
 * caption, or empty text when no node is set.
 */
package com.jalratro.workbench.panelbase;

import com.jalratro.econnect.condutil.ConditionJointNode;

public class ConditionJointNodeWrapper extends ConditionNodeWrapper {
	public ConditionJointNodeWrapper(ConditionJointNode node) {
		super();
		
		this.node = node;
	}

	public String toString() {
		if (node == null) return "";
		
		return ConditionJointNode.getCaption(((ConditionJointNode)node).joinType);
	}

}
