/*
 * Modal dialog that asks which single field to search units by, with a radio button per field
 * (unit code, unit name, input code). find shows it and blocks until Find or Cancel disposes it,
 * then returns a two-element array of field name and trimmed text, or null. Selecting a radio
 * button moves focus to its text field, and unit code is selected each time the window opens.
 */
package com.jalratro.workbench.document.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dx.dataset.CharacterCase;
import com.jalratro.econnect.DataModel;
import com.jalratro.workbench.clientutil.HelpManager;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SysUnitFindDialog extends JDialog {

	private ButtonGroup searchModeGroup = new ButtonGroup();

	private FindAction findAction = new FindAction();

	private CancelAction cancelAction = new CancelAction();

	private JPanel spacerPanel;

	private JTextField inputCodeField;

	private JTextField unitNameField;

	private JRadioButton inputCodeButton;

	private JRadioButton unitNameButton;

	private JTextField unitCodeField;

	private JRadioButton unitCodeButton;

	private JButton cancelButton;

	private JButton findButton;

	private JPanel buttonPanel;

	private JPanel conditionPanel;

	/**
	 * Reset to null at the start of each find, so cancelling or closing the window returns null
	 * rather than an earlier answer.
	 */
	private String result[] = null;

	public SysUnitFindDialog(Dialog owner) {
		super(owner);
		setBounds(0, 0, 300, 200);
		buildUi();
		// pack resizes the dialog to its preferred layout size, overriding the 300 by 200 set
		// above.
		pack();
		HelpManager.getDefault().registerHelpKey(getRootPane(), getClass().getName());
		this.addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				// Selecting here, once the dialog is showing, makes the change listener move focus
				// to the unit code field.
				unitCodeButton.setSelected(true);
			}
		});

		setLocationRelativeTo(owner);
	}

	private void buildUi() {
		setTitle(MessageFormat.format(DataModel.getDefault().getCaption("SEARCH_CONDITIONS_OF"), DataModel.getDefault().getCaption("SYS_UNIT")));
		setModal(true);

		conditionPanel = new JPanel();
		conditionPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SEARCH_CONDITIONS"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5 };
		gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5 };
		conditionPanel.setLayout(gridBagLayout);
		getContentPane().add(conditionPanel, BorderLayout.CENTER);

		unitCodeButton = new JRadioButton();

		unitCodeButton.addChangeListener(new ByUnitCodeButtonChangeListener());

		searchModeGroup.add(unitCodeButton);
		unitCodeButton.setText(MessageFormat.format(DataModel.getDefault().getCaption("BY_OBJECT"), DataModel.getDefault().getCaption("SYS_UNIT.UNIT_CODE")));

		conditionPanel.add(unitCodeButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		unitCodeField = new JTextField();

		unitCodeField.setColumns(20);

		conditionPanel.add(unitCodeField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		unitNameButton = new JRadioButton();
		unitNameButton.addChangeListener(new ByUnitNameButtonChangeListener());
		searchModeGroup.add(unitNameButton);
		unitNameButton.setText(MessageFormat.format(DataModel.getDefault().getCaption("BY_OBJECT"), DataModel.getDefault().getCaption("SYS_UNIT.UNIT_NAME")));
		conditionPanel.add(unitNameButton, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		unitNameField = new JTextField();
		conditionPanel.add(unitNameField, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		inputCodeButton = new JRadioButton();
		inputCodeButton.addChangeListener(new ByInputCodeButtonChangeListener());
		searchModeGroup.add(inputCodeButton);
		inputCodeButton.setText(MessageFormat.format(DataModel.getDefault().getCaption("BY_OBJECT"), DataModel.getDefault().getCaption("SYS_UNIT.INPUT_CODE")));

		conditionPanel.add(inputCodeButton, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		inputCodeField = new JTextField();
		conditionPanel.add(inputCodeField, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		spacerPanel = new JPanel();
		// Takes a text field's height and gets the only vertical weight, so extra height goes
		// below the inputs instead of spreading them apart.
		spacerPanel.setPreferredSize(new Dimension(0, unitCodeField.getPreferredSize().height));
		conditionPanel.add(spacerPanel, new GridBagConstraints(1, 5, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		buttonPanel = new JPanel();
		FlowLayout flowLayout = new FlowLayout();
		flowLayout.setAlignment(FlowLayout.RIGHT);
		buttonPanel.setLayout(flowLayout);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		findButton = new JButton();
		findButton.setAction(this.findAction);
		buttonPanel.add(findButton);

		cancelButton = new JButton();
		cancelButton.setAction(this.cancelAction);
		buttonPanel.add(cancelButton);

		// Unit codes typed here are forced to upper case; the other two fields keep the case as
		// typed.
		unitCodeField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
	}

	/**
	 * Because the dialog is modal, setVisible blocks until FindAction or CancelAction disposes it.
	 * Result is then either null or, for example, {"UNIT_NAME", "Sales"}.
	 */
	public String[] find() {
		result = null;
		this.setVisible(true);
		return result;
	}

	private class FindAction extends AbstractAction {
		FindAction() {
			super(DataModel.getDefault().getCaption("SEARCH"), null);
		}

		/**
		 * The ButtonGroup allows at most one selected button. If none is selected, result stays
		 * null. The text may be empty after trimming.
		 */
		public void actionPerformed(ActionEvent event) {
			if (unitCodeButton.isSelected())
				result = new String[] { "UNIT_CODE", unitCodeField.getText().trim() };
			else if (unitNameButton.isSelected())
				result = new String[] { "UNIT_NAME", unitNameField.getText().trim() };
			else if (inputCodeButton.isSelected())
				result = new String[] { "INPUT_CODE", inputCodeField.getText().trim() };
			dispose();
		}

	}

	private class CancelAction extends AbstractAction {
		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);
		}

		public void actionPerformed(ActionEvent event) {
			dispose();
		}
	}

	private class ByUnitCodeButtonChangeListener implements ChangeListener {
		public void stateChanged(ChangeEvent event) {
			// Focus moves only while the dialog is visible, so state changes during construction
			// do not request focus.
			if (isVisible() && unitCodeButton.isSelected())
				unitCodeField.requestFocusInWindow();
		}
	}

	private class ByUnitNameButtonChangeListener implements ChangeListener {
		public void stateChanged(ChangeEvent event) {
			if (isVisible() && unitNameButton.isSelected())
				unitNameField.requestFocusInWindow();
		}
	}

	private class ByInputCodeButtonChangeListener implements ChangeListener {
		public void stateChanged(ChangeEvent event) {
			if (isVisible() && inputCodeButton.isSelected())
				inputCodeField.requestFocusInWindow();
		}
	}
}
