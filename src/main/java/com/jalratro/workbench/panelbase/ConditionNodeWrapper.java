package com.jalratro.workbench.panelbase;

import com.jalratro.econnect.condutil.ConditionNode;

/**
 * Wrapper for ConditionNode
 * 
 * @see ConditionJointNodeWrapper
 * @see ConditionLeafNodeWrapper
 * 
 */
public abstract class ConditionNodeWrapper {
	// ~ Instance fields
	// ================================================================================

	public ConditionNode node;
}
