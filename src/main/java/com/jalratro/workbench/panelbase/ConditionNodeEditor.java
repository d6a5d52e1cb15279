/*
 * Provides the in-place editor for a JTree whose DefaultMutableTreeNode user objects are
 * ConditionNodeWrapper instances. getTreeCellEditorComponent picks one of three shared components
 * for the node: the combo for joint types other than "NOT", the negation panel for "NOT", or the
 * leaf panel otherwise. It also stores the tree, row and expansion state that later sizing calls
 * read. getCellEditorValue then builds a new wrapper from whichever component was picked and
 * stores it in the tree's last selected node. Changes in any component are passed to the tree as
 * "data" or "negation" property changes.
 */
package com.jalratro.workbench.panelbase;

import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.dataformat.CodeValue;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.HierarchyBoundsAdapter;
import java.awt.event.HierarchyEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.AbstractCellEditor;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellEditor;

/**
 * TreeCellEditor for a ConditionTree
 * 
 */
public class ConditionNodeEditor extends AbstractCellEditor implements
		TreeCellEditor {

	// ~ Static fields/initializers
	// ===============================================================================

	private static final long serialVersionUID = 6212601016928157214L;

	// ~ Instance fields
	// ================================================================================

	private JTree tree = null;
	/**
	 * Copied from the last getTreeCellEditorComponent call so that calculateEditorSize can run
	 * later, for example on an ancestor resize, without those arguments.
	 */
	private boolean expanded;
	private boolean leaf;
	private int row;
	/**
	 * Compared by identity in getCellEditorValue to decide which kind of wrapper to build.
	 */
	private Component currentEditor = null;

	/**
	 * Starts with AND and OR; setJointItems replaces these entries.
	 */
	private JComboBox jointCombo = new JComboBox();

	private ConditionNotNodeEditorPanel notPanel = new ConditionNotNodeEditorPanel();

	private ConditionLeafNodeEditorPanel leafPanel = new ConditionLeafNodeEditorPanel();

	// ~ Constructors
	// ================================================================================

	/**
	 * Creates a new ConditionNodeEditor object.
	 */
	public ConditionNodeEditor() {
		super();

		this.jointCombo.addItem(new CodeValue("AND", ConditionJointNode
				.getCaption("AND")));
		this.jointCombo.addItem(new CodeValue("OR", ConditionJointNode
				.getCaption("OR")));
		// Any selection change is forwarded, including the reset to -1 and the reselect done in
		// getTreeCellEditorComponent; before the first edit the tree is null and nothing is
		// forwarded.
		this.jointCombo.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (ConditionNodeEditor.this.tree != null) {
					// The old and new values differ (0 and 1), so JComponent never suppresses the
					// event as unchanged.
					ConditionNodeEditor.this.tree.firePropertyChange("data", 0,
							1);
				}
			}
		});

		this.notPanel.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if (evt.getPropertyName().equals("negation")
						&& (ConditionNodeEditor.this.tree != null)) {
					ConditionNodeEditor.this.tree.firePropertyChange(
							"negation", 0, 1);
				}
			}
		});

		this.leafPanel.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if (evt.getPropertyName().equals("data")
						&& (ConditionNodeEditor.this.tree != null)) {
					ConditionNodeEditor.this.tree.firePropertyChange("data", 0,
							1);
				}
			}
		});

		// Keeps the leaf editor's container as wide as the tree allows whenever an ancestor is
		// resized, using the row and state of the last edit.
		this.leafPanel.addHierarchyBoundsListener(new HierarchyBoundsAdapter() {
			public void ancestorResized(HierarchyEvent e) {
				ConditionNodeEditor.this.leafPanel.getParent().setSize(
						calculateEditorSize());
			}
		});
	}

	// ~ Methods
	// ========================================================================================

	public Object getCellEditorValue() {
		ConditionNodeWrapper wrapper;

		if (this.currentEditor == this.jointCombo) {
			ConditionJointNode node = new ConditionJointNode();
			// An index of -1 means no entry matched, so joinType keeps the ConditionJointNode
			// default.
			if (this.jointCombo.getSelectedIndex() >= 0) {
				node.joinType = (String) ((CodeValue) this.jointCombo
						.getSelectedItem()).code;
			}
			wrapper = new ConditionJointNodeWrapper(node);
		} else if (this.currentEditor == this.notPanel) {
			// The negation panel holds no editable value, so a plain "NOT" joint is rebuilt every
			// time.
			wrapper = new ConditionJointNodeWrapper(new ConditionJointNode(
					"NOT"));
		} else {
			try {
				// The flag tells the leaf panel whether a node is selected; any checked failure is
				// rethrown unchecked, keeping only its message.
				wrapper = this.leafPanel
						.getValue(this.tree.getLastSelectedPathComponent() != null);
			} catch (Exception ex) {
				throw new RuntimeException(ex.getMessage());
			}
		}

		// Replaces the selected node's user object, so the selected node is assumed to be the one
		// being edited.
		if (this.tree.getLastSelectedPathComponent() != null) {
			((DefaultMutableTreeNode) this.tree
					.getLastSelectedPathComponent()).setUserObject(wrapper);
		}

		return wrapper;
	}

	public Component getTreeCellEditorComponent(JTree tree, Object value,
			boolean isSelected, boolean expanded, boolean leaf, int row) {

		this.tree = tree;
		this.expanded = expanded;
		this.leaf = leaf;
		this.row = row;

		ConditionNodeWrapper userObject = (ConditionNodeWrapper) ((DefaultMutableTreeNode) value)
				.getUserObject();

		if (userObject instanceof ConditionJointNodeWrapper) {
			String joinType = ((ConditionJointNode) userObject.node).joinType;
			// Example: joinType "OR" with the default items selects index 1; "NOT" switches to the
			// negation panel instead.
			if (!joinType.equals("NOT")) {
				this.currentEditor = this.jointCombo;
				// Cleared first so that a joinType with no matching entry leaves no stale
				// selection from an earlier edit.
				this.jointCombo.setSelectedIndex(-1);
				for (int i = 0; i < this.jointCombo.getItemCount(); i++) {
					if (((CodeValue) this.jointCombo.getItemAt(i)).code
							.equals(joinType)) {
						this.jointCombo.setSelectedIndex(i);
						break;
					}
				}
			} else {
				this.currentEditor = this.notPanel;
			}
		} else {
			// Sized before the value is loaded so the panel lays out at the width the row allows.
			this.leafPanel.setPreferredSize(calculateEditorSize());
			this.leafPanel.setValue((ConditionLeafNodeWrapper) userObject);
			this.currentEditor = this.leafPanel;
		}

		return this.currentEditor;
	}

	/**
	 * Width is the tree width minus the row's x offset minus the icon and its text gap, floored at
	 * 0; height is the leaf panel's preferred height. Example: tree 400, row x 40, icon 16, gap 4
	 * gives 340.
	 */
	private Dimension calculateEditorSize() {
		int iconWidth = 0;

		// With any other renderer, iconWidth stays 0.
		if (this.tree.getCellRenderer() instanceof DefaultTreeCellRenderer) {
			DefaultTreeCellRenderer renderer = (DefaultTreeCellRenderer) this.tree
					.getCellRenderer();
			if (renderer != null) {
				Icon icon;

				// Picks the same icon the renderer would draw for this row's leaf or expanded
				// state.
				if (this.leaf) {
					icon = renderer.getLeafIcon();
				} else if (this.expanded) {
					icon = renderer.getOpenIcon();
				} else {
					icon = renderer.getClosedIcon();
				}

				if (icon != null) {
					iconWidth = icon.getIconWidth()
							+ renderer.getIconTextGap();
				} else {
					iconWidth = renderer.getIconTextGap();
				}
			}
		}

		Rectangle rowRect = this.tree.getRowBounds(this.row);
		Dimension size = this.leafPanel.getPreferredSize();
		size.width = Math.max(this.tree.getWidth() - rowRect.x - iconWidth, 0);

		return size;
	}

	/**
	 * Replaces every choice; each item's code must be a String, because getCellEditorValue casts
	 * it.
	 */
	public void setJointItems(ArrayList<CodeValue> jointItems) {
		this.jointCombo.removeAllItems();

		for (CodeValue item : jointItems) {
			this.jointCombo.addItem(item);
		}
	}

	public void setLeafItems(ArrayList<ConditionItem> leafItems) {
		this.leafPanel.setItems(leafItems);
	}

	public void setLeafNodesExpandedListener(
			ConditionLeafNodesExpandedListener listener) {
		leafPanel.setNodesExpandedListener(listener);
	}
}
