/*
 * Shows a modal dialog in which a PropertyListPanel lays out the properties of one record set and,
 * on confirm, writes them into another. The static show method picks an owner window, applies the
 * options and builds the panel from sourceRecords. It then packs, queues focus handling and blocks
 * in setVisible until an action disposes the dialog. It returns the confirmed flag, which only
 * ConfirmAction sets to true, so Cancel or closing the window yields false.
 */
package com.jalratro.workbench.panelbase;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

public class PropertyListDialog extends JDialog {
	private JPanel mainPanel;
	private JPanel fillerPanel;
	private PropertyListPanel propertyPanel;
	private JPanel buttonPanel;
	private JButton confirmButton;
	private JButton cancelButton;
	private JPanel bottomLeftPanel;
	private RecordSet sourceRecords;
	private RecordSet targetRecords;
	/**
	 * Starts false for each new dialog and is read by show after the modal wait ends.
	 */
	private boolean confirmed;
	private ConfirmAction confirmAction = new ConfirmAction();
	private CancelAction cancelAction = new CancelAction();

	private void initialize() {
		// This size holds only until show calls pack, which resizes the dialog to its preferred
		// size. Exceptions from buildLayout are printed rather than thrown to the caller.
		setBounds(0, 0, 400, 400);
		try {
			buildLayout();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public PropertyListDialog() {
		super();
		initialize();
	}

	public PropertyListDialog(Frame frame) {
		super(frame);
		initialize();
	}

	public PropertyListDialog(Dialog dialog) {
		super(dialog);
		initialize();
	}

	private void buildLayout() throws Exception {
		GridBagConstraints constraint;
		setModal(true);

		mainPanel = new JPanel();
		mainPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption(
				"PROPERTY"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		GridBagLayout mainPanelLayout = new GridBagLayout();
		// The property panel sits in row 1 between 5-pixel margins. The filler below it has
		// weighty 1.0, so any extra height goes to the filler and the properties stay at the top.
		mainPanelLayout.rowHeights = new int[] { 5, 0, 5 };
		mainPanelLayout.columnWidths = new int[] { 5, 0, 5 };
		mainPanel.setLayout(mainPanelLayout);
		getContentPane().add(mainPanel, BorderLayout.CENTER);

		propertyPanel = new PropertyListPanel();
		mainPanel.add(propertyPanel, new GridBagConstraints(1, 1, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		fillerPanel = new JPanel();
		mainPanel.add(fillerPanel, new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

		buttonPanel = new JPanel();
		GridBagLayout buttonPanelLayout = new GridBagLayout();
		// Column 0 holds an empty panel with weightx 1.0 that takes up spare width, pushing
		// Confirm (column 1) and Cancel (column 3) to the right with a 5-pixel gap in column 2
		// between them.
		buttonPanelLayout.columnWidths = new int[] { 5, 0, 5, 0, 5 };
		buttonPanelLayout.rowHeights = new int[] { 5, 0, 5 };
		buttonPanel.setLayout(buttonPanelLayout);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		bottomLeftPanel = new JPanel();
		bottomLeftPanel.setLayout(new BorderLayout());
		buttonPanel.add(bottomLeftPanel, new GridBagConstraints(0, 1, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		confirmButton = new JButton();
		confirmButton.setAction(confirmAction);
		buttonPanel.add(confirmButton, new GridBagConstraints(1, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		cancelButton = new JButton();
		cancelButton.setAction(cancelAction);
		buttonPanel.add(cancelButton, new GridBagConstraints(3, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

	}
	
	/**
	 * Finds its owner by the same walk up the ancestors to the nearest Dialog or Frame. options
	 * may be null. When present, its keys propertiesPerRow (default 2) and fieldMaxWidth (default
	 * is the panel's own value) must map to Integer values; for example, {propertiesPerRow=3} sets
	 * the panel's propertiesPerRow to 3 and keeps its fieldMaxWidth.
	 */
	public static boolean show(Component parent, String title,
			RecordSet sourceRecords, RecordSet targetRecords, boolean editable, HashMap<String, Object> options) {
		PropertyListDialog dialog;
		if (parent instanceof Dialog) {
			dialog = new PropertyListDialog((Dialog) parent);
		} else if (parent instanceof Frame) {
			dialog = new PropertyListDialog((Frame) parent);
		} else {
			Container owner = parent.getParent();
			while (owner != null && (!(owner instanceof Dialog))
					&& !(owner instanceof Frame)) {
				owner = owner.getParent();
			}

			if (owner != null) {
				if (owner instanceof Dialog) {
					dialog = new PropertyListDialog((Dialog)owner);
				} else {
					dialog = new PropertyListDialog((Frame)owner);
				}
			} else {
				dialog = new PropertyListDialog();
			}
		}
		
		dialog.sourceRecords = sourceRecords;
		dialog.targetRecords = targetRecords;
		int propertiesPerRow = 2;
		int fieldMaxWidth = dialog.propertyPanel.fieldMaxWidth;
		if (options != null) {
			Object obj = options.get("propertiesPerRow");
			if (obj != null) {
				propertiesPerRow = (Integer)obj;
			}
			obj = options.get("fieldMaxWidth");
			if (obj != null) {
				fieldMaxWidth = (Integer)obj;
			}
		}
		
		dialog.setTitle(title);

		dialog.propertyPanel.propertiesPerRow = propertiesPerRow;
		dialog.propertyPanel.fieldMaxWidth = fieldMaxWidth;
		dialog.propertyPanel.editable = editable;
		// The panel settings above must be in place before build, which reads them. A failure here
		// is printed, and the dialog still opens.
		try {
			dialog.propertyPanel.build(dialog.sourceRecords);
		} catch (Exception e) {
			e.printStackTrace();
		}
		dialog.pack();

		dialog.setLocationRelativeTo(parent);

		// This is queued before setVisible, so it runs from the event queue while the modal call
		// below waits. An editable panel gets focus first and then, on a further queued event, the
		// first component the focus policy finds inside it, so that request comes after the
		// panel's own. A read-only panel focuses Confirm instead.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (dialog.propertyPanel.editable) {
					final Component firstComponent = dialog
							.getFocusTraversalPolicy().getFirstComponent(
									dialog.propertyPanel);
					dialog.propertyPanel.requestFocusInWindow();
					if (firstComponent != null) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								firstComponent.requestFocusInWindow();
							}
						});
					}
				} else {
					dialog.confirmButton.requestFocusInWindow();
				}
			}
		});

		dialog.setVisible(true);

		return dialog.confirmed;
	}
	
	private class CancelAction extends AbstractAction {
		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"CANCEL"));
		}

		/**
		 * Leaves targetRecords untouched, so show returns false with the records as they were.
		 */
		public void actionPerformed(ActionEvent e) {
			confirmed = false;
			dispose();
		}
	}

	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"CONFIRM"));
		}

		/**
		 * A read-only panel skips verifying and storing, so Confirm just closes with true. An
		 * exception from clear or store is reported like a failed verify: its message appears in
		 * an error box, confirmed stays false and the dialog stays open.
		 */
		public void actionPerformed(ActionEvent e) {
			if (propertyPanel.editable) {
				// The values are verified before targetRecords is cleared, so a refused Confirm
				// keeps the dialog open and leaves targetRecords as it was.
				try {
					propertyPanel.verify();
					targetRecords.clear();
					propertyPanel.store(targetRecords);
				} catch (Exception e2) {
					JOptionPane.showMessageDialog(PropertyListDialog.this,
							e2.getMessage(), PropertyListDialog.this.getTitle(),
							JOptionPane.ERROR_MESSAGE);
					return;
				}
			}

			confirmed = true;
			dispose();
		}
	}
}
