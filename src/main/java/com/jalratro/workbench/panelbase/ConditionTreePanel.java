/*
 * Edits a condition tree in a Swing panel. setTree copies a ConditionTree into a JTree of
 * DefaultMutableTreeNode objects that hold leaf or joint wrappers, and getTree copies the JTree
 * back out. The toolbar buttons add, delete, group, ungroup and negate nodes, and export or import
 * the tree as marshalled bytes. Each structural edit commits or checks the pending cell edit,
 * rearranges nodes, reloads the model, reselects a node and notifies the registered
 * ConditionTreeChangeListeners. setItems must be called before setTree gets any leaf node, because
 * leaves are matched by name against that list.
 */
package com.jalratro.workbench.panelbase;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.Beans;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class ConditionTreePanel
	extends JPanel {
	private static final long serialVersionUID = 8698760070550858280L;
	
	private JButton importButton;
	private JButton exportButton;
	private JPanel treePanel;
	private JTree tree;
	private JScrollPane scrollPane;
	private JButton ungroupButton;
	private JButton groupButton;
	private JButton negateButton;
	private JButton deleteButton;
	private JButton newButton;
	private JToolBar toolBar;
	
	/**
	 * Real editor inside the tree's DefaultTreeCellEditor; it receives the item list and calls
	 * back into splitLeafNodes when one leaf is given several values.
	 */
	private ConditionNodeEditor nodeEditor = new ConditionNodeEditor();
	/**
	 * Available items; setTree looks up each leaf's item here by name, so this must be non-null
	 * before a tree with leaves is set.
	 */
	private ArrayList<ConditionItem> items;
	
	/**
	 * Mirrors the JTree's editable flag, so that setEditable can skip calls that change nothing.
	 */
	private boolean editable = true;
	
	/**
	 * Notified after each add, delete, group, ungroup and negate, and on "data" property changes;
	 * duplicates are allowed and each registration is called.
	 */
	private ArrayList<ConditionTreeChangeListener> changeListeners
		= new ArrayList<ConditionTreeChangeListener>();
	
	/**
	 * While true, MainTreePropertyChangeListener returns at once; it is raised around
	 * startEditingAtPath calls made by the panel itself, then restored to its saved value in a
	 * finally block, so nested uses keep the outer value.
	 */
	private boolean ignoreTreeEvents = false;
	
	/**
	 * Create the panel.
	 */
	public ConditionTreePanel() {
		super();
		
		//
		// Build user interface
		//
		buildUi();
		
		//
		// Initialize
		//
		tree.setModel(new DefaultTreeModel(null, true));
		// When the editor reports several values for the edited leaf, the returned flag tells it
		// whether the panel split the leaf into an OR group.
		nodeEditor.setLeafNodesExpandedListener(
			new ConditionLeafNodesExpandedListener() {
				public boolean leafNodesExpanded(Object[] values) {
					return splitLeafNodes(values);
				}
			}
		);
		// A fresh DefaultTreeCellRenderer supplies the icons while the editing component comes
		// from nodeEditor.
		tree.setCellEditor(
			new DefaultTreeCellEditor(
				tree, new DefaultTreeCellRenderer(),
				nodeEditor));
		((DefaultTreeSelectionModel)tree.getSelectionModel()).setSelectionMode(
			TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		// With nothing selected yet, this disables delete, group, ungroup and negate; new, export
		// and import stay enabled.
		updateButtonStates();
	}
	
	/**
	 * Places the toolbar at the top and the titled tree panel in the center; captions are looked
	 * up in DataModel by key and icons are loaded from classpath resources.
	 */
	private void buildUi() {
		setLayout(new BorderLayout(0, 0));
		
		toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
		add(toolBar, BorderLayout.NORTH);
		
		newButton = new JButton();
		newButton.addActionListener(new NewButtonActionListener());
		newButton.setToolTipText(DataModel.getDefault().getCaption("NEW"));
		newButton.setIcon(new ImageIcon(ConditionTreePanel.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
		toolBar.add(newButton);
		
		deleteButton = new JButton();
		deleteButton.addActionListener(new DeleteButtonActionListener());
		deleteButton.setToolTipText(DataModel.getDefault().getCaption("DELETE"));
		deleteButton.setIcon(new ImageIcon(ConditionTreePanel.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
		toolBar.add(deleteButton);
		
		toolBar.addSeparator();
		
		groupButton = new JButton();
		groupButton.addActionListener(new GroupButtonActionListener());
		groupButton.setToolTipText(DataModel.getDefault().getCaption("GROUP"));
		groupButton.setIcon(new ImageIcon(ConditionTreePanel.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/group.png")));
		toolBar.add(groupButton);
		
		ungroupButton = new JButton();
		ungroupButton.addActionListener(new UngroupButtonActionListener());
		ungroupButton.setToolTipText(DataModel.getDefault().getCaption("UNGROUP"));
		ungroupButton.setIcon(new ImageIcon(ConditionTreePanel.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/ungroup.png")));
		toolBar.add(ungroupButton);
		
		negateButton = new JButton();
		negateButton.addActionListener(new NegateButtonActionListener());
		negateButton.setToolTipText(DataModel.getDefault().getCaption("NEGATE"));
		negateButton.setIcon(new ImageIcon(ConditionTreePanel.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/negate.png")));
		toolBar.add(negateButton);
		
		toolBar.addSeparator();
		
		exportButton = new JButton();
		exportButton.addActionListener(new ExportButtonActionListener());
		exportButton.setToolTipText(DataModel.getDefault().getCaption("EXPORT"));
		exportButton.setIcon(new ImageIcon(ConditionTreePanel.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/export.png")));
		toolBar.add(exportButton);
		
		importButton = new JButton();
		importButton.addActionListener(new ImportButtonActionListener());
		importButton.setToolTipText(DataModel.getDefault().getCaption("IMPORT"));
		importButton.setIcon(new ImageIcon(ConditionTreePanel.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/import.png")));
		toolBar.add(importButton);
		
		treePanel = new JPanel();
		treePanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("CONDITION_TREE"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		treePanel.setLayout(new BorderLayout(0, 0));
		// With no constraint, BorderLayout puts the tree panel in CENTER.
		add(treePanel);
		
		scrollPane = new JScrollPane();
		treePanel.add(scrollPane);
		
		tree = new JTree();
		// Forwards "data" property events to the change listeners and turns "negation" events into
		// toggleNegation calls.
		tree.addPropertyChangeListener(new MainTreePropertyChangeListener());
		tree.setVisibleRowCount(5);
		tree.setEditable(true);
		// On each selection change this refreshes the buttons and, for a single selection, starts
		// editing.
		tree.addTreeSelectionListener(new MainTreeTreeSelectionListener());
		scrollPane.setViewportView(tree);
	}

	/**
	 * @param items the items to set
	 */
	public void setItems(ArrayList<ConditionItem> items) {
		this.items = items;
		this.nodeEditor.setLeafItems(items);
	}

	/**
	 * Rebuilds the JTree from the flat node list, using getLevel to decide nesting; it relies on
	 * each node following its parent in that list. For example, AND(0), a(1), OR(1), b(2), c(1)
	 * gives AND with children a, OR(b) and c: when c arrives at level 1, the walk climbs from OR
	 * back up to AND. A null tree leaves the view empty. Each node is cloned before it is wrapped.
	 */
	public void setTree(ConditionTree tree) {
		((DefaultTreeModel)this.tree.getModel()).setRoot(null);
		if (tree == null) {
			return;
		}
		DefaultMutableTreeNode currentNode = null;
		int currentLevel = -1;
		
		for (int i = 0; i < tree.getNodes().size(); ++i) {
			ConditionNode condNode
				= (ConditionNode)tree.getNodes().get(i).clone();
			int level = tree.getLevel(tree.getNodes().get(i));
			DefaultMutableTreeNode node;
			if (!(condNode instanceof ConditionJointNode)) {
				ConditionItem item = null;
				// Leaves are matched by name; if no item has the name, the wrapper gets a null
				// item.
				for (ConditionItem it : items) {
					if (it.name.equals(((ConditionLeafNode)condNode).name)) {
						item = it;
						break;
					}
				}
				node = new DefaultMutableTreeNode(
					new ConditionLeafNodeWrapper(
						(ConditionLeafNode)condNode, item),
						false);
			} else {
				node = new DefaultMutableTreeNode(
					new ConditionJointNodeWrapper(
						(ConditionJointNode)condNode),
						true);
			}
			// Climbs out of groups until the current node is shallower than the new one; a node at
			// or above the root's level climbs past the root to null.
			while (currentNode != null && level <= currentLevel) {
				currentNode = (DefaultMutableTreeNode)currentNode.getParent();
				--currentLevel;
			}
			// This branch handles the first node, and also any later node at the root's level or
			// above, which replaces the model with a new one rooted at that node.
			if (currentNode == null) {
				currentLevel = level;
				currentNode = node;
				this.tree.setModel(
					new DefaultTreeModel(
						node,
						true));
			} else {
				currentNode.add(node);
				// Only joint nodes become the attach point, so following deeper nodes go under the
				// latest group and never under a leaf.
				if (condNode instanceof ConditionJointNode) {
					currentNode = node;
					currentLevel = level;
				}
			}
		}
		((DefaultTreeModel)this.tree.getModel()).reload();
		// getRowCount grows as rows expand, so this loop also reaches nested rows and opens the
		// whole tree.
		for (int i = 0; i < this.tree.getRowCount(); ++i) {
			this.tree.expandRow(i);
		}
		// Selecting the first row fires the selection listener, which then starts editing that
		// row.
		if (this.tree.getRowCount() > 0) {
			this.tree.setSelectionRow(0);
		}
	}
	
	/**
	 * Stops any cell edit first so that the pending value is stored in its wrapper before copying.
	 * An empty view returns an empty ConditionTree, and otherwise the tree is copied from the root
	 * in preorder.
	 */
	public ConditionTree getTree() {
		if (this.tree.isEditing()) {
			this.tree.stopEditing();
		}
		ConditionTree ret = new ConditionTree();
		
		if (this.tree.getRowCount() == 0) {
			return ret;
		}

		appendSubtree(
			(DefaultMutableTreeNode)this.tree.getModel().getRoot(), ret, null);
		return ret;
	}
	
	public boolean isEditable() {
		return this.editable;
	}
	
	/**
	 * Only the JTree's editable flag and the button states change here.
	 */
	public void setEditable(boolean editable) {
		if (this.editable == editable) {
			return;
		}
		this.editable = editable;
		this.tree.setEditable(editable);
		updateButtonStates();
	}
	
	public int getVisibleRowCount() {
		return this.tree.getVisibleRowCount();
	}
	
	public void setVisibleRowCount(int newCount) {
		this.tree.setVisibleRowCount(newCount);
	}
	
	/**
	 * Recursive preorder copy: the root clone becomes the tree root and every other clone is added
	 * last under its copied parent. Because children are visited by index, sibling order is
	 * preserved. The clone, not the panel's node, is passed down as the parent.
	 */
	private void appendSubtree(
		DefaultMutableTreeNode sourceParentNode, ConditionTree destTree,
		ConditionNode destParentNode) {
		ConditionNodeWrapper nodeWrapper
			= (ConditionNodeWrapper)sourceParentNode.getUserObject();
		ConditionNode node = (ConditionNode)nodeWrapper.node.clone();
		
		if (destParentNode == null) {
			destTree.setRoot(node);
		} else {
			destTree.addChildLast(destParentNode, node);
		}
		
		for (int i = 0; i < sourceParentNode.getChildCount(); ++i) {
			appendSubtree(
				(DefaultMutableTreeNode)sourceParentNode.getChildAt(i),
				destTree, node);
		}
	}
	
	/**
	 * Adds a new leaf with no item next to the selection, or inside it if it is a group, then
	 * selects it so that editing starts.
	 */
	private void addLeafNode() {
		if (this.tree.isEditing()) {
			// If the pending edit cannot be committed, nothing is added.
			if (!this.tree.stopEditing()) {
				return;
			}
		}
		ConditionLeafNode leafNode = new ConditionLeafNode();
		DefaultMutableTreeNode leafTreeNode = new DefaultMutableTreeNode(
			new ConditionLeafNodeWrapper(leafNode, null), false);
		// On an empty tree the new leaf becomes the root by itself.
		if (this.tree.getRowCount() == 0) { // Empty tree
			this.tree.setModel(
				new DefaultTreeModel(
					leafTreeNode, true));
		} else {
			DefaultMutableTreeNode selectedNode;
			if (this.tree.getSelectionPath() == null) {
				selectedNode
					= (DefaultMutableTreeNode)this.tree.getModel().getRoot();
			} else {
				selectedNode = (DefaultMutableTreeNode)
					this.tree.getLastSelectedPathComponent();
			}
			// Climbs out of NOT wrappers, so the new leaf goes beside the negated node rather than
			// inside the NOT.
			while (true) {
				DefaultMutableTreeNode parentNode
					= (DefaultMutableTreeNode)selectedNode.getParent();
				if (parentNode != null &&
					(parentNode.getUserObject()
					 instanceof ConditionJointNodeWrapper) &&
						((ConditionJointNode)
							(((ConditionJointNodeWrapper)
						 		parentNode.getUserObject()).node)).joinType
						.equals("NOT")) {
					selectedNode = parentNode;
				} else {
					break;
				}
			}
			DefaultMutableTreeNode jointTreeNode;
			// A non-NOT group takes the leaf as a child; a leaf or a NOT node passes it to its
			// parent.
			if (selectedNode.getUserObject()
				instanceof ConditionJointNodeWrapper &&
					!((ConditionJointNode)
						(((ConditionJointNodeWrapper)
							selectedNode.getUserObject()).node)).joinType.
					equals("NOT")) {
				jointTreeNode = selectedNode;
			} else {
				jointTreeNode
					= (DefaultMutableTreeNode)selectedNode.getParent();
			}
			// The target was the root leaf or a root NOT: a new AND root takes the old root and
			// then the new leaf, for example a becomes AND(a, new).
			if (jointTreeNode == null) {
				ConditionJointNode jointNode
					= new ConditionJointNode("AND");
				DefaultMutableTreeNode joinNodeTreeNode
					= new DefaultMutableTreeNode(
						new ConditionJointNodeWrapper(jointNode),
							true);
				this.tree.setModel(
					new DefaultTreeModel(
						joinNodeTreeNode, true));
				jointTreeNode
					= (DefaultMutableTreeNode)this.tree.getModel().getRoot();
				jointTreeNode.add(selectedNode);
			}
			jointTreeNode.add(leafTreeNode);
		}
		DefaultMutableTreeNode parentTreeNode
			= (DefaultMutableTreeNode)leafTreeNode.getParent();
		// A parentless leaf is the new root, so the whole model is reloaded.
		if (parentTreeNode == null) {
			((DefaultTreeModel)this.tree.getModel()).reload();
		} else {
			((DefaultTreeModel)this.tree.getModel()).reload(parentTreeNode);
		}
		this.tree.setSelectionPath(new TreePath(leafTreeNode.getPath()));
		
		// Notify registered ConditionTreeChangeListeners
		for (ConditionTreeChangeListener listener : this.changeListeners) {
			listener.changed(new EventObject(this));
		}
	}

	/**
	 * Deletes every selected node and then tidies the groups left behind; it does not stop a
	 * pending edit first.
	 */
	private void deleteSelected() {
		if (this.tree.getSelectionCount() == 0) {
			return;
		}
		// Nodes are gathered before any removal because removing nodes renumbers the rows.
		int[] selectedRows = this.tree.getSelectionRows();
		DefaultMutableTreeNode[] selectedNodes
			= new DefaultMutableTreeNode[this.tree.getSelectionCount()];
		for (int i = 0; i < selectedNodes.length; ++i) {
			selectedNodes[i] = (DefaultMutableTreeNode)
				this.tree.getPathForRow(selectedRows[i]).
				getLastPathComponent();
		}
		DefaultMutableTreeNode selectedNode = null;
		for (int i = 0; i < selectedNodes.length; ++i) {
			DefaultMutableTreeNode sel = selectedNodes[i];
			// Skips nodes that an earlier iteration already removed together with an ancestor;
			// once the root is null, every remaining node is skipped.
			if (sel.isNodeAncestor(
				(TreeNode)this.tree.getModel().getRoot())) { // Not already deleted
				// Climbs through NOT wrappers so that a negated node is deleted together with its
				// NOT.
				while (true) {
					DefaultMutableTreeNode parentNode
						= (DefaultMutableTreeNode)sel.getParent();
					if (parentNode != null &&
						(parentNode.getUserObject()
						 instanceof ConditionJointNodeWrapper) &&
							((ConditionJointNode)
								(((ConditionJointNodeWrapper)
							 		parentNode.getUserObject()).node)).joinType
							.equals("NOT")) {
						sel = parentNode;
					} else {
						break;
					}
				}
				// selectedNode is reset for each deletion, so the final selection follows the last
				// node processed.
				selectedNode = null;
				DefaultMutableTreeNode parentNode
					= (DefaultMutableTreeNode)sel.getParent();
				DefaultMutableTreeNode topNode = null;
				// Deleting the root empties the tree.
				if (parentNode == null) { // Is root
					((DefaultTreeModel)this.tree.getModel()).setRoot(null);
				} else if (parentNode.getChildCount() <= 2) {
					parentNode.remove(sel);
					DefaultMutableTreeNode parentParentNode
						= (DefaultMutableTreeNode)parentNode.getParent();
					// The survivor is appended last in the grandparent and the group is dropped;
					// for example, deleting b from AND(a, OR(b, c)) gives AND(a, c).
					if (parentNode.getChildCount() == 1) {
						if (parentParentNode != null) {
							DefaultMutableTreeNode lastNode
								= (DefaultMutableTreeNode)
									parentNode.getFirstChild();
							lastNode.removeFromParent();
							parentParentNode.add(lastNode);
							parentParentNode.remove(parentNode);
							topNode = parentParentNode;
							selectedNode = topNode;
						} else { // Root
							DefaultMutableTreeNode newRoot
								= (DefaultMutableTreeNode)
									parentNode.getFirstChild();
							parentNode.remove(newRoot);
							((DefaultTreeModel)this.tree.getModel()).setRoot(
								newRoot);
							selectedNode = newRoot;
						}
					} else {
						// The group had only the deleted child: it is removed from the
						// grandparent, or the tree is emptied if the group was the root.
						if (parentParentNode != null) {
							parentParentNode.remove(parentNode);
							topNode = parentParentNode;
							selectedNode = topNode;
						} else {
							((DefaultTreeModel)this.tree.getModel()).setRoot(
								null);
						}
					}
				} else {
					// With three or more children the group stays; the selection moves to the next
					// sibling, or to the previous sibling when the last child was deleted.
					topNode = parentNode;
					selectedNode
						= (DefaultMutableTreeNode)parentNode.getChildAfter(sel);
					if (selectedNode == null) {
						selectedNode
							= (DefaultMutableTreeNode)
								parentNode.getChildBefore(sel);
					}
					parentNode.remove(sel);
				}
				// Without a surviving ancestor to reload, the whole model is reloaded.
				if (topNode == null) {
					((DefaultTreeModel)this.tree.getModel()).reload();
				} else {
					((DefaultTreeModel)this.tree.getModel()).reload(topNode);
				}
			}
		}
		// Listeners are notified even when nothing could be selected afterwards.
		if (selectedNode != null) {
			TreePath path = new TreePath(selectedNode.getPath());
			this.tree.setSelectionPath(path);
		}
		
		// Notify registered ConditionTreeChangeListeners
		for (ConditionTreeChangeListener listener : this.changeListeners) {
			listener.changed(new EventObject(this));
		}
	}
	
	/**
	 * Wraps the selected siblings in a new group inserted at the position of the first selection
	 * path. The new group takes the opposite of the parent's type: AND gives OR, and any other
	 * type gives AND. Only selected nodes that share the first node's parent move, in
	 * selection-path order. For example, with b and c selected, AND(a, b, c) becomes AND(a, OR(b,
	 * c)). The parent is cast to a joint wrapper, so the first selected node must not be the root.
	 */
	private void groupSelected() {
		if (this.tree.isEditing()) {
			if (!this.tree.stopEditing()) {
				return;
			}
		}
		TreePath[] selectionPaths = this.tree.getSelectionPaths();
		if (selectionPaths == null || selectionPaths.length == 0) {
			return;
		}
		DefaultMutableTreeNode firstNode
			= (DefaultMutableTreeNode)selectionPaths[0].getLastPathComponent();
		DefaultMutableTreeNode parentNode
			= (DefaultMutableTreeNode)firstNode.getParent();
		int firstIndex = parentNode.getIndex(firstNode);
		ConditionJointNode group = new ConditionJointNode();
		if (((ConditionJointNode)
				((ConditionJointNodeWrapper)parentNode.getUserObject()).node).
				joinType.equals("AND")) {
			group.joinType = "OR";
		} else {
			group.joinType = "AND";
		}
		DefaultMutableTreeNode groupNode = new DefaultMutableTreeNode(
			new ConditionJointNodeWrapper(group), true);
		// The group is inserted before any node moves, so firstIndex still points at the first
		// selected node.
		parentNode.insert(groupNode, firstIndex);
		for (int i = 0; i < selectionPaths.length; ++i) {
			DefaultMutableTreeNode node
				= (DefaultMutableTreeNode)
					selectionPaths[i].getLastPathComponent();
			if (node.getParent() == parentNode) {
				node.removeFromParent();
				groupNode.add(node);
			}
		}
		((DefaultTreeModel)this.tree.getModel()).reload(parentNode);
		((DefaultTreeModel)this.tree.getModel()).reload(groupNode);
		TreePath groupPath = new TreePath(groupNode.getPath());
		this.tree.setSelectionPath(groupPath);
		this.tree.expandPath(groupPath);
		
		// Notify registered ConditionTreeChangeListeners
		for (ConditionTreeChangeListener listener : this.changeListeners) {
			listener.changed(new EventObject(this));
		}
	}
	
	/**
	 * Dissolves a group and splices its children into the group's parent at the group's old
	 * position, in order. With a leaf selected, the leaf's group is the one dissolved. For
	 * example, selecting b in AND(a, OR(b, c), d) gives AND(a, b, c, d).
	 */
	private void ungroupSelected() {
		if (this.tree.isEditing()) {
			if (!this.tree.stopEditing()) {
				return;
			}
		}
		DefaultMutableTreeNode groupNode
			= (DefaultMutableTreeNode)this.tree.getLastSelectedPathComponent();
		if (groupNode == null) {
			return;
		}
		DefaultMutableTreeNode node;
		if (groupNode.getUserObject() instanceof ConditionJointNodeWrapper) {
			node = groupNode;
		} else if (groupNode.getUserObject() instanceof ConditionLeafNodeWrapper) {
			node = (DefaultMutableTreeNode)groupNode.getParent();
		} else {
			return;
		}
		DefaultMutableTreeNode parentNode
			= (DefaultMutableTreeNode)node.getParent();
		// The root group has no parent to receive its children, so it is never ungrouped.
		if (parentNode == null) {
			return;
		}
		int firstIndex = parentNode.getIndex(node);
		while (node.getChildCount() > 0) {
			DefaultMutableTreeNode childNode
				= (DefaultMutableTreeNode)node.getFirstChild();
			childNode.removeFromParent();
			parentNode.insert(childNode, firstIndex);
			++firstIndex;
		}
		parentNode.remove(node);
		((DefaultTreeModel)this.tree.getModel()).reload(parentNode);
		TreePath parentPath = new TreePath(parentNode.getPath());
		this.tree.setSelectionPath(parentPath);
		
		// Notify registered ConditionTreeChangeListeners
		for (ConditionTreeChangeListener listener : this.changeListeners) {
			listener.changed(new EventObject(this));
		}
	}

	/**
	 * Removes the NOT around the target, or wraps the target in a new NOT. With no selection the
	 * target is the root. This method is also reached through "negation" property events.
	 */
	private void toggleNegation() {
		if (this.tree.isEditing()) {
			if (!this.tree.stopEditing()) {
				return;
			}
		}
		DefaultMutableTreeNode node;
		if (this.tree.getSelectionPath() == null) {
			node = (DefaultMutableTreeNode)this.tree.getModel().getRoot();
		} else {
			node = (DefaultMutableTreeNode)
				this.tree.getLastSelectedPathComponent();
		}
		if (node == null) {
			return;
		}
		// A node that is not a NOT itself but sits directly under a NOT retargets to that NOT, so
		// negating a negated node removes the negation.
		if (!(node.getUserObject() instanceof ConditionJointNodeWrapper) ||
			!(((ConditionJointNode)
				((ConditionJointNodeWrapper)node.getUserObject()).node).
					joinType.equals("NOT"))) {
			if (node.getParent() != null) {
				DefaultMutableTreeNode parentNode
					= (DefaultMutableTreeNode)node.getParent();
				if (parentNode.getUserObject()
					instanceof ConditionJointNodeWrapper &&
						(((ConditionJointNode)
							(((ConditionJointNodeWrapper)
						 		parentNode.getUserObject()).node)).joinType
						.equals("NOT"))) {
					node = parentNode;
				}
			}
		}
		if (node.getUserObject() instanceof ConditionJointNodeWrapper &&
			((ConditionJointNode)
				((ConditionJointNodeWrapper)node.getUserObject()).node).
				joinType.equals("NOT")) {
			// The child is inserted at the NOT's index before the NOT is removed, so the child
			// takes exactly the NOT's place; a root NOT is replaced as root.
			DefaultMutableTreeNode firstChild = (DefaultMutableTreeNode)
				node.getFirstChild();
			if (firstChild != null) {
				firstChild.removeFromParent();
				if (node.getParent() != null) {
					int index = node.getParent().getIndex(node);
					((DefaultMutableTreeNode)node.getParent()).insert(
						firstChild, index);
				} else {
					((DefaultTreeModel)this.tree.getModel()).setRoot(firstChild);
				}
				((DefaultTreeModel)this.tree.getModel()).reload(firstChild);
				this.tree.setSelectionPath(new TreePath(firstChild.getPath()));
				this.tree.expandPath(new TreePath(firstChild.getPath()));
			}
			node.removeFromParent();
		} else {
			// The NOT is inserted at the node's index before the node is moved into it, so the NOT
			// takes the node's place; for the root, the NOT becomes the new root.
			DefaultMutableTreeNode newParent
				= new DefaultMutableTreeNode(
					new ConditionJointNodeWrapper(
						new ConditionJointNode("NOT")),
						true);
			if (node.getParent() != null) {
				DefaultMutableTreeNode parentNode
					= (DefaultMutableTreeNode)node.getParent();
				parentNode.insert(newParent, parentNode.getIndex(node));
			} else {
				((DefaultTreeModel)this.tree.getModel()).setRoot(newParent);
			}
			node.removeFromParent();
			newParent.add(node);
			((DefaultTreeModel)this.tree.getModel()).reload(newParent);
			this.tree.setSelectionPath(new TreePath(newParent.getPath()));
			this.tree.expandPath(new TreePath(newParent.getPath()));
		}
		
		// Notify registered ConditionTreeChangeListeners
		for (ConditionTreeChangeListener listener : this.changeListeners) {
			listener.changed(new EventObject(this));
		}
	}

	/**
	 * Splits the edited leaf into an OR group that holds the original node plus one clone for each
	 * extra value. For example, values [x, y, z] give OR(node, clone with y, clone with z); index
	 * 0 is left to the edited node. The method returns false and changes nothing with no
	 * selection, no active edit, fewer than two values, a non-leaf editor value, operator BT, ISN
	 * or INN, or dataType 101.
	 */
	private boolean splitLeafNodes(Object[] values) {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)
			this.tree.getLastSelectedPathComponent();
		if (node == null || !this.tree.isEditing() || values.length <= 1) {
			return false;
		}
		Object obj = this.nodeEditor.getCellEditorValue();
		if (!(obj instanceof ConditionLeafNodeWrapper)) {
			return false;
		}
		ConditionLeafNode leaf = (ConditionLeafNode)
			((ConditionLeafNodeWrapper)obj).node;
		if (leaf.operator.equals("BT") || leaf.operator.equals("ISN") ||
			leaf.operator.equals("INN")) {
			return false;
		}
		if (leaf.dataType == 101) {
			return false;
		}
		
		DefaultMutableTreeNode nodeParent
			= (DefaultMutableTreeNode)node.getParent();
		ConditionJointNode orJoinNode = new ConditionJointNode("OR");
		DefaultMutableTreeNode orJoinTreeNode = new DefaultMutableTreeNode(
			new ConditionJointNodeWrapper(orJoinNode), true);
		// An edited root is replaced by the OR root; otherwise the OR group is appended last in
		// the old parent.
		if (nodeParent == null) {
			this.tree.setModel(
				new DefaultTreeModel(
					orJoinTreeNode, true));
		} else {
			nodeParent.add(orJoinTreeNode);
		}
		// DefaultMutableTreeNode.add detaches the node from its old parent first, so the node
		// leaves its old position here.
		orJoinTreeNode.add(node);
		DefaultMutableTreeNode lastSplitLeafNode = null;
		for (int i = 1; i < values.length; ++i) {
			ConditionLeafNodeWrapper leafWrapper
				= (ConditionLeafNodeWrapper)node.getUserObject();
			ConditionLeafNode splitLeaf
				= (ConditionLeafNode)leafWrapper.node.clone();
			// Set the value according to the leaf's data type code
			if (splitLeaf.dataType == 22) {
				splitLeaf.setString((String)values[i]);
			} else if (splitLeaf.dataType == 1) {
				splitLeaf.setNumber((BigDecimal)values[i]);
			} else if (splitLeaf.dataType == 11) {
				splitLeaf.setDate((Date)values[i]);
			} else if (splitLeaf.dataType == 12) {
				splitLeaf.setTime((Date)values[i]);
			} else if (splitLeaf.dataType == 13) {
				splitLeaf.setTimestamp((Date)values[i]);
			}
			lastSplitLeafNode = new DefaultMutableTreeNode(
				new ConditionLeafNodeWrapper(splitLeaf, leafWrapper.item),
					false);
			orJoinTreeNode.add(lastSplitLeafNode);
		}
		if (nodeParent == null) {
			((DefaultTreeModel)this.tree.getModel()).reload();
		} else {
			((DefaultTreeModel)this.tree.getModel()).reload(nodeParent);
		}
		((DefaultTreeModel)this.tree.getModel()).reload(orJoinTreeNode);
		// The last clone is selected and opened for editing; the flag keeps property events raised
		// during that start from reaching the listeners.
		TreePath lastSplitLeafNodePath
			= new TreePath(lastSplitLeafNode.getPath());
		this.tree.setSelectionPath(lastSplitLeafNodePath);
		boolean ignore = this.ignoreTreeEvents;
		try {
			this.ignoreTreeEvents = true;
			this.tree.startEditingAtPath(lastSplitLeafNodePath);
		} finally {
			this.ignoreTreeEvents = ignore;
		}
		return true;
	}

	/**
	 * Group is enabled only for two or more selected siblings that are not all of their parent's
	 * children: in AND(a, b, c), selecting a and b enables it, but selecting all three does not.
	 * Ungroup needs the selected group, or a selected leaf's group, to have a parent of its own.
	 * Delete and negate need any selection.
	 */
	private void updateButtonStates() {
		boolean allInSameGroup = false;
		boolean selected = this.tree.getSelectionCount() > 0;
		if (this.tree.getSelectionCount() > 1) {
			allInSameGroup = true;
			TreePath[] paths = this.tree.getSelectionPaths();
			DefaultMutableTreeNode parentNode = null;
			for (TreePath p : paths) {
				DefaultMutableTreeNode node
					= (DefaultMutableTreeNode)p.getLastPathComponent();
				if (p == paths[0]) {
					parentNode
						= (DefaultMutableTreeNode)node.getParent();
				} else if (node.getParent() != parentNode) {
					allInSameGroup = false;
					break;
				}
			}
			// A null parentNode means the root was selected together with other nodes; since no
			// other node can share the root's null parent, allInSameGroup is already false by
			// then.
			if (allInSameGroup && parentNode != null) {
				if (parentNode.getChildCount() == this.tree.getSelectionCount()) {
					allInSameGroup = false;
				}
			}
		}
		DefaultMutableTreeNode node
			= (DefaultMutableTreeNode)this.tree.getLastSelectedPathComponent();
		
		DefaultMutableTreeNode parentNode = null;
		if (node != null) {
			if (node.getUserObject() instanceof ConditionJointNodeWrapper) {
				parentNode = node;
			} else if (node.getUserObject()
				instanceof ConditionLeafNodeWrapper) {
				parentNode = (DefaultMutableTreeNode)node.getParent();
			}
		}
		boolean ungroup = parentNode != null && parentNode.getParent() != null;
		
		boolean negate = this.tree.getSelectionCount() > 0;
		
		// Beans.isDesignTime is true inside a visual builder, and then the button states are left
		// as they are.
		if (!Beans.isDesignTime()) {
			this.deleteButton.setEnabled(selected);
			this.groupButton.setEnabled(allInSameGroup);
			this.ungroupButton.setEnabled(ungroup);
			this.negateButton.setEnabled(negate);
		}
	}

	public void addChangeListener(ConditionTreeChangeListener listener) {
		this.changeListeners.add(listener);
	}
	
	/**
	 * ArrayList.remove drops only the first matching registration.
	 */
	public void removeChangeListener(ConditionTreeChangeListener listener) {
		this.changeListeners.remove(listener);
	}
	
	/**
	 * Each toolbar listener class only delegates to its edit method.
	 */
	private class NewButtonActionListener
		implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			addLeafNode();
		}
	}
	
	private class DeleteButtonActionListener
		implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			deleteSelected();
		}
	}
	
	private class GroupButtonActionListener
		implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			groupSelected();
		}
	}
	
	private class UngroupButtonActionListener
		implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			ungroupSelected();
		}
	}
	
	private class NegateButtonActionListener
		implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			toggleNegation();
		}
	}
	
	private class ExportButtonActionListener
		implements ActionListener {
		/**
		 * Saves getTree().marshal() to the chosen file, which commits any pending edit; an
		 * existing file is deleted and recreated first. An IOException is shown in an error dialog
		 * titled with the EXPORT caption.
		 */
		public void actionPerformed(ActionEvent e) {
			JFileChooser fileChooser = new JFileChooser();
			fileChooser.setMultiSelectionEnabled(false);
			int ret = fileChooser.showSaveDialog(getTopLevelAncestor());
		    if (ret == JFileChooser.APPROVE_OPTION) {
				try {
					File file = new File(
						fileChooser.getSelectedFile().getAbsolutePath());
					if (file.exists()) {
						file.delete();
					}
					file.createNewFile();
					FileOutputStream fileOut = new FileOutputStream(file, false);
					byte[] bytes = getTree().marshal();
					fileOut.write(bytes);
					fileOut.close();
				} catch (IOException ex) {
					JOptionPane.showMessageDialog(getTopLevelAncestor(),
						ex.getMessage(),
						DataModel.getDefault().getCaption("EXPORT"),
						javax.swing.JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}
	
	private class ImportButtonActionListener
		implements ActionListener {
		/**
		 * Reads the chosen file into a buffer sized by available(), unmarshals it into a new
		 * ConditionTree and shows it through setTree, which matches leaves against the current
		 * items. An IOException is shown in an error dialog.
		 */
		public void actionPerformed(ActionEvent e) {
			JFileChooser fileChooser = new JFileChooser();
			fileChooser.setMultiSelectionEnabled(false);
			int ret = fileChooser.showOpenDialog(getTopLevelAncestor());
		    if (ret == JFileChooser.APPROVE_OPTION) {
				try {
					File file = new File(
						fileChooser.getSelectedFile().getAbsolutePath());
					FileInputStream fileIn = new FileInputStream(file);
					byte[] bytes = new byte[fileIn.available()];
					fileIn.read(bytes);
					ConditionTree tree = new ConditionTree();
					tree.unmarshal(bytes);
					setTree(tree);
					fileIn.close();
				} catch (IOException ex) {
					JOptionPane.showMessageDialog(getTopLevelAncestor(),
						ex.getMessage(),
						DataModel.getDefault().getCaption("IMPORT"),
						javax.swing.JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}
	
	private class MainTreeTreeSelectionListener
		implements TreeSelectionListener {
		/**
		 * For a single selection, editing starts later through invokeLater, after this event has
		 * finished; by then the selection may have changed, so the node is read again and checked
		 * for null.
		 */
		public void valueChanged(TreeSelectionEvent e) {
			updateButtonStates();
			
			// Start editing if only one node is selected
			if (ConditionTreePanel.this.tree.getSelectionCount() == 1) {
				SwingUtilities.invokeLater(
					new Runnable() {
						public void run() {
							DefaultMutableTreeNode node
								= (DefaultMutableTreeNode)
								ConditionTreePanel.this.tree.
								getLastSelectedPathComponent();
							if (node != null) {
								boolean ignore
									= ignoreTreeEvents;
								try {
									ignoreTreeEvents = true;
									tree.startEditingAtPath(
										new TreePath(node.getPath()));
								} finally {
									ignoreTreeEvents = ignore;
								}
							}
						}
					}
				);
			}
		}
	}
	
	private class MainTreePropertyChangeListener
		implements PropertyChangeListener {
		/**
		 * Does nothing while ignoreTreeEvents is set. A "data" event sends listeners an
		 * EventObject whose source is this inner listener, not the panel; a "negation" event
		 * toggles negation on the current selection, and other property names are ignored.
		 */
		public void propertyChange(PropertyChangeEvent e) {
			if (ignoreTreeEvents) {
				return;
			}
			if (e.getPropertyName().equals("data")) {
				for (ConditionTreeChangeListener listener : changeListeners) {
					listener.changed(new EventObject(this));
				}
			} else if (e.getPropertyName().equals("negation")) {
				toggleNegation();
			}
		}
	}
}
