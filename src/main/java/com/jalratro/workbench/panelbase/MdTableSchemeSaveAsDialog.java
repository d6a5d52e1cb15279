/*
 * Asks the user for an ID and a name in a modal dialog and hands them back as a map. Callers use
 * the static input method, which picks an owner window, shows the dialog and then waits, because
 * the dialog is modal, until it is disposed or hidden before returning the result field. Only
 * ConfirmAction fills that field, after checking that both values are non-blank: the trimmed ID
 * goes under MDA_ID and the trimmed name under MDA_NAME. Cancel or closing the window leaves it
 * null.
 */
package com.jalratro.workbench.panelbase;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dx.dataset.Column;
import com.jalratro.econnect.DataModel;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

public class MdTableSchemeSaveAsDialog extends JDialog {
	/**
	 * These actions are created during field initialization, which runs before any constructor
	 * calls initialize, so they already exist when buildLayout hands them to the buttons.
	 */
	private ConfirmAction confirmAction = new ConfirmAction();
	private CancelAction cancelAction = new CancelAction();
	private JLabel idLabel;
	private JTextField idField;
	private JButton cancelButton;
	private JButton confirmButton;
	private JPanel buttonPanel;
	private JPanel formPanel;
	private JLabel nameLabel;
	private JTextField nameField;
	/**
	 * Stays null unless Confirm passes validation; input returns it once the modal dialog has
	 * closed.
	 */
	private HashMap<String, Object> result = null;

	/**
	 * Packing right after building sizes the dialog to its two 30-column fields. Each text field
	 * then gets a document built from the character case and precision of a column named after the
	 * matching SYS_MDA field, so typed text follows those column settings.
	 */
	private void initialize() {
		buildLayout();
		pack();
		
		Column column;
		
		column = new Column("SYS_MDA.MDA_ID");
		idField.setDocument(new DBPlainDocument(column.getCharacterCase(),
				column.getPrecision()));
		column = new Column("SYS_MDA.MDA_NAME");
		nameField.setDocument(new DBPlainDocument(column.getCharacterCase(),
				column.getPrecision()));
		
		HelpManager.getDefault().registerHelpKey(getRootPane(),
				this.getClass().getName());
		// Binding Enter to each focused button makes Enter run that button's own action, so Enter
		// pressed on Cancel cancels rather than confirms.
		confirmButton.registerKeyboardAction(confirmAction, KeyStroke
				.getKeyStroke(KeyEvent.VK_ENTER, 0),
				JComponent.WHEN_FOCUSED);
		cancelButton.registerKeyboardAction(cancelAction, KeyStroke
				.getKeyStroke(KeyEvent.VK_ENTER, 0),
				JComponent.WHEN_FOCUSED);
	}

	public MdTableSchemeSaveAsDialog() {
		super();
		initialize();
	}

	public MdTableSchemeSaveAsDialog(Frame frame) {
		super(frame);
		initialize();
	}

	public MdTableSchemeSaveAsDialog(Dialog dialog) {
		super(dialog);
		initialize();
	}

	private void buildLayout() {
		GridBagConstraints constraint;
		// Being modal is what makes setVisible in input block until an action disposes the dialog.
		setModal(true);

		setTitle(DataModel.getDefault().getCaption("SAVE_AS"));

		formPanel = new JPanel();
		formPanel.setBorder(new TitledBorder(null,
				MessageFormat.format(DataModel.getDefault().getCaption(
						"INFO_OF"), DataModel.getDefault().getCaption(
						"SYS_MDA")), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		GridBagLayout formPanelLayout = new GridBagLayout();
		// The ID and name sit in rows 0 and 2, and rows 1 and 3 are 5-pixel gaps. Columns 0 and 4
		// are 5-pixel margins, with labels in column 1 and fields in column 2.
		formPanelLayout.rowHeights = new int[] { 0, 5, 0, 5 };
		formPanelLayout.columnWidths = new int[] { 5, 0, 0, 0, 5 };
		formPanel.setLayout(formPanelLayout);
		getContentPane().add(formPanel, BorderLayout.CENTER);

		idLabel = new JLabel();
		idLabel.setText(DataModel.getDefault().getLabel("SYS_MDA.MDA_ID"));
		constraint = new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0);
		formPanel.add(idLabel, constraint);

		idField = new JTextField();
		idField.setColumns(30);
		// Weight 1.0 with horizontal fill lets only the ID field widen on resize; the name field
		// below keeps its preferred width.
		constraint = new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0);
		formPanel.add(idField, constraint);

		nameLabel = new JLabel();
		nameLabel.setText(DataModel.getDefault().getLabel("SYS_MDA.MDA_NAME"));
		constraint = new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0);
		formPanel.add(nameLabel, constraint);

		nameField = new JTextField();
		nameField.setColumns(30);
		constraint = new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0);
		formPanel.add(nameField, constraint);

		buttonPanel = new JPanel();
		FlowLayout buttonPanelLayout = new FlowLayout();
		buttonPanelLayout.setAlignment(FlowLayout.RIGHT);
		buttonPanel.setLayout(buttonPanelLayout);
		getContentPane().add(buttonPanel, BorderLayout.PAGE_END);

		confirmButton = new JButton();
		confirmButton.setAction(confirmAction);
		buttonPanel.add(confirmButton);

		cancelButton = new JButton();
		cancelButton.setAction(cancelAction);
		buttonPanel.add(cancelButton);
	}

	/**
	 * Walks up from parent to the nearest Dialog or Frame ancestor and uses it as owner; for
	 * example, a button inside a frame's panel yields that frame. With no such ancestor the dialog
	 * has no owner.
	 */
	public static HashMap<String, Object> input(Component parent) {
		MdTableSchemeSaveAsDialog dialog;
		if (parent instanceof Dialog) {
			dialog = new MdTableSchemeSaveAsDialog((Dialog) parent);
		} else if (parent instanceof Frame) {
			dialog = new MdTableSchemeSaveAsDialog((Frame) parent);
		} else {
			Container owner = parent.getParent();
			while (owner != null && (!(owner instanceof Dialog))
					&& !(owner instanceof Frame)) {
				owner = owner.getParent();
			}

			if (owner != null) {
				if (owner instanceof Dialog) {
					dialog = new MdTableSchemeSaveAsDialog((Dialog) owner);
				} else {
					dialog = new MdTableSchemeSaveAsDialog((Frame) owner);
				}
			} else {
				dialog = new MdTableSchemeSaveAsDialog();
			}
		}

		dialog.setLocationRelativeTo(parent);
		dialog.setVisible(true);

		return dialog.result;
	}

	private class CancelAction extends AbstractAction {
		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);
		}

		/**
		 * Clearing result here makes input return null, and dispose ends its modal wait.
		 */
		public void actionPerformed(ActionEvent e) {
			result = null;
			dispose();
		}
	}

	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		/**
		 * The fields are trimmed and checked in order. At the first blank one, an error naming
		 * that field is shown, focus moves to it and the dialog stays open; an ID typed as "  "
		 * fails this way.
		 */
		public void actionPerformed(ActionEvent e) {
			String val = idField.getText().trim();
			if (val.length() == 0) {
				JOptionPane.showMessageDialog(MdTableSchemeSaveAsDialog.this,
						MessageFormat.format(DataModel.getDefault().getSentence(
								"MSG_FIELD_IS_REQUIRED"), DataModel.getDefault()
								.getCaption("SYS_MDA.MDA_ID")),
						MdTableSchemeSaveAsDialog.this.getTitle(),
						JOptionPane.ERROR_MESSAGE);
				idField.requestFocusInWindow();
				return;
			}
			String val2 = nameField.getText().trim();
			if (val2.length() == 0) {
				JOptionPane.showMessageDialog(MdTableSchemeSaveAsDialog.this,
						MessageFormat.format(DataModel.getDefault().getSentence(
								"MSG_FIELD_IS_REQUIRED"), DataModel.getDefault()
								.getCaption("SYS_MDA.MDA_NAME")),
						MdTableSchemeSaveAsDialog.this.getTitle(),
						JOptionPane.ERROR_MESSAGE);
				nameField.requestFocusInWindow();
				return;
			}

			result = new HashMap<String, Object>();
			result.put("MDA_ID", val);
			result.put("MDA_NAME", val2);
			dispose();
		}
	}

}
