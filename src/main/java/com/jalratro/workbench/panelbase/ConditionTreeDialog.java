/*
 * Modal dialog that shows a ConditionTreePanel with confirm and cancel buttons. The static show
 * method finds an owner from the parent, loads the items and tree into the panel, and sizes it. It
 * then blocks in setVisible until an action disposes the dialog, and returns the confirmed flag.
 * In editable mode, confirming replaces the caller's ConditionTree contents with the panel's tree;
 * cancelling only clears the flag and closes.
 */
package com.jalratro.workbench.panelbase;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

public class ConditionTreeDialog extends JDialog {

	// ~ Instance fields
	// ================================================================================

	private JPanel structurePanel;
	private ConditionTreePanel treePanel;
	private JPanel buttonPanel;
	private JButton confirmButton;
	private JButton cancelButton;
	private JPanel spacerPanel;

	/**
	 * The caller's tree, which ConfirmAction refills in place.
	 */
	private ConditionTree tree;

	/**
	 * Set to true only by a successful ConfirmAction, so closing the window by other means makes
	 * show return false.
	 */
	private boolean confirmed;

	private ConfirmAction confirmAction = new ConfirmAction();
	private CancelAction cancelAction = new CancelAction();

	// ~ Constructors
	// ===========================================================================================

	private void initDialog() {
		// Only an initial size; show later calls pack, which replaces it.
		this.setBounds(0, 0, 400, 300);
		// A failure while building is only printed, so the dialog can be left partly built.
		try {
			buildContent();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Constructs a ConditionTreeDialog.
	 */
	public ConditionTreeDialog() {
		super();

		initDialog();
	}

	/**
	 * Constructs a ConditionTreeDialog.
	 * 
	 * @param owner
	 *            The owner Dialog
	 */
	public ConditionTreeDialog(Dialog owner) {
		super(owner);

		initDialog();
	}

	/**
	 * Constructs a ConditionTreeDialog.
	 * 
	 * @param owner
	 *            The owner Frame
	 */
	public ConditionTreeDialog(Frame owner) {
		super(owner);

		initDialog();
	}

	// ~ Methods
	// ========================================================================================

	private void buildContent() throws Exception {
		// Modal, so setVisible in show blocks until an action disposes the dialog.
		this.setModal(true);

		// 设置结构树面板

		this.structurePanel = new JPanel();
		this.structurePanel.setBorder(new TitledBorder(null, DataModel
				.getDefault().getCaption("STRUCTURE"),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		GridBagLayout structurePanelLayout = new GridBagLayout();

		// The 5-pixel rows and columns give a margin around the tree panel in cell (1,1).
		structurePanelLayout.rowHeights = new int[] { 5, 0, 5 };
		structurePanelLayout.columnWidths = new int[] { 5, 0, 5 };
		this.structurePanel.setLayout(structurePanelLayout);
		this.getContentPane().add(this.structurePanel, BorderLayout.CENTER);
		this.treePanel = new ConditionTreePanel();
		this.structurePanel.add(this.treePanel, new GridBagConstraints(1, 1, 1,
				1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		// 设置按钮面板

		this.buttonPanel = new JPanel();
		GridBagLayout buttonPanelLayout = new GridBagLayout();
		// Column 0 holds a spacer with weight 1 that pushes the buttons right; confirm is in
		// column 1 and cancel in column 3, with 5-pixel gaps.
		buttonPanelLayout.columnWidths = new int[] { 5, 0, 5, 0, 5 };
		buttonPanelLayout.rowHeights = new int[] { 5, 0, 5 };
		this.buttonPanel.setLayout(buttonPanelLayout);
		this.getContentPane().add(this.buttonPanel, BorderLayout.SOUTH);
		{
			this.spacerPanel = new JPanel();
			this.spacerPanel.setLayout(new BorderLayout());
			this.buttonPanel.add(this.spacerPanel, new GridBagConstraints(0, 1,
					1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		}
		{
			this.confirmButton = new JButton();
			this.confirmButton.setAction(this.confirmAction);
			this.buttonPanel.add(this.confirmButton,
					new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
							GridBagConstraints.CENTER,
							GridBagConstraints.NONE, new Insets(0, 0, 0,
									0), 0, 0));
		}
		{
			this.cancelButton = new JButton();
			this.cancelButton.setAction(this.cancelAction);
			this.buttonPanel.add(this.cancelButton,
					new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0,
							GridBagConstraints.CENTER,
							GridBagConstraints.NONE, new Insets(0, 0, 0,
									0), 0, 0));
		}
	}

	/**
	 * Confirm tree.
	 * 
	 * @param parent
	 *            The parent Component
	 * @param title
	 *            Title of the Dialog
	 * @param items
	 *            Condition Items
	 * @param tree
	 *            Condition Tree
	 * @param editable
	 *            Whether the tree can be edited
	 * @param prop
	 *            Optional properties ("visibleRowCount", "sizeRatio")
	 * 
	 * @return boolean Return true if the selection was confirmed, otherwise
	 *         returns false
	 */
	public static boolean show(final Component parent, final String title,
			final ArrayList<ConditionItem> items, final ConditionTree tree,
			boolean editable, HashMap<String, Object> prop) {
		final ConditionTreeDialog dialog;

		// Owner lookup: a Dialog or Frame parent is used directly; otherwise the nearest Dialog or
		// Frame ancestor is used; if none exists the dialog has no owner.
		if (parent instanceof Dialog) {
			dialog = new ConditionTreeDialog((Dialog) parent);
		} else if (parent instanceof Frame) {
			dialog = new ConditionTreeDialog((Frame) parent);
		} else {
			// parent must not be null
			Container owner = parent.getParent();
			while ((owner != null)
					&& (!(owner instanceof Dialog) && !(owner instanceof Frame))) {
				owner = owner.getParent();
			}

			if (owner != null) {
				if (owner instanceof Dialog) {
					dialog = new ConditionTreeDialog((Dialog) owner);
				} else {
					dialog = new ConditionTreeDialog((Frame) owner);
				}
			} else {
				dialog = new ConditionTreeDialog();
			}
		}

		final ConditionTreeDialog dialogTemp = dialog;

		// Defaults used when prop is null or lacks a key; any value given must be an Integer and a
		// Double, or the casts throw.
		int visibleRowCount = 15;
		double sizeRatio = 1.5;
		if (prop != null) {
			Object value = prop.get("visibleRowCount");
			if (value != null) {
				visibleRowCount = (Integer) value;
			}

			value = prop.get("sizeRatio");
			if (value != null) {
				sizeRatio = (Double) value;
			}
		}

		dialog.setTitle(title);
		dialog.tree = tree;
		// The preferred size is read only after setVisibleRowCount, so its height reflects the row
		// count.
		dialog.treePanel.setItems(items);
		dialog.treePanel.setTree(tree);
		dialog.treePanel.setEditable(editable);
		dialog.treePanel.setVisibleRowCount(visibleRowCount);

		Dimension size = dialog.treePanel.getPreferredSize();
		// Example: a preferred height of 300 and ratio 1.5 give a width of 450; a ratio of 0 or
		// less keeps the panel's own width.
		if (sizeRatio > 0) {
			size.width = (int) (size.height * sizeRatio);
			dialog.treePanel.setPreferredSize(size);
		}

		dialog.pack();
		dialog.setLocationRelativeTo(parent);

		// Focus is requested after the dialog is showing. When editable, the panel is focused
		// first and its first focusable component in a second deferred step; otherwise the confirm
		// button gets focus.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (dialogTemp.treePanel.isEditable()) {
					final Component firstComponent = dialogTemp
							.getFocusTraversalPolicy().getFirstComponent(
									dialogTemp.treePanel);

					dialogTemp.treePanel.requestFocusInWindow();

					if (firstComponent != null) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								firstComponent.requestFocusInWindow();
							}
						});
					}
				} else {
					dialogTemp.confirmButton.requestFocusInWindow();
				}
			}
		});

		dialog.setVisible(true);

		// Read after setVisible returns, which for this modal dialog happens once it is disposed
		// or hidden.
		return dialog.confirmed;
	}

	/**
	 * Clears target and returns value unchanged; because value is an argument, it is computed
	 * before the clear happens.
	 */
	private static <T> T clearThen(ConditionTree target, T value) {
		target.clear();
		return value;
	}

	private class CancelAction extends AbstractAction {

		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);

			this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"CANCEL"));
		}

		public void actionPerformed(ActionEvent e) {
			// Leaves the caller's tree as it is; only the flag and the dialog are affected.
			ConditionTreeDialog.this.confirmed = false;
			ConditionTreeDialog.this.dispose();
		}
	}

	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
			this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"CONFIRM"));
		}

		public void actionPerformed(ActionEvent e) {

			// In read-only mode nothing is copied back, and confirming just sets the flag.
			if (ConditionTreeDialog.this.treePanel.isEditable()) {
				try {
					// The panel's tree is marshalled first; the caller's tree is then cleared and
					// refilled from that copy. In read-only mode it is not touched.
					tree.unmarshal(clearThen(tree, ConditionTreeDialog.this.treePanel
							.getTree().marshal()));
				} catch (Exception ex) {
					// On failure the dialog stays open with confirmed unchanged. If unmarshal
					// threw, the caller's tree has already been cleared.
					JOptionPane.showMessageDialog(
							ConditionTreeDialog.this,
							ex.getMessage(),
							ConditionTreeDialog.this.getTitle(),
							JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			ConditionTreeDialog.this.confirmed = true;
			ConditionTreeDialog.this.dispose();
		}
	}
}
