/*
 * Pairs a SortNode with its SortItem for display in SortListPanel. toString gives the node name
 * when there is no item, the item's caption when both names match, and the item's name otherwise.
 */
package com.jalratro.workbench.panelbase;

import com.jalratro.econnect.condutil.SortItem;
import com.jalratro.econnect.condutil.SortNode;

public class SortNodeWrapper {

	public SortNodeWrapper(SortNode node, SortItem item) {
		this.node = node;
		this.item = item;
	}

	public SortNode node;

	public SortItem item;

	public String toString() {
		if (item == null)
			return node.name;
		return !item.name.equals(node.name) ? item.name : item.caption;
	}
	
}
