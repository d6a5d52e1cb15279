/*
 * Collects an ID and a name for saving a filter scheme through a modal dialog. The static input
 * method picks an owner window from the given component, shows the dialog and blocks until it is
 * disposed. It then returns the map filled by the confirm action, which holds QRP_ID and QRP_NAME,
 * or null when the user cancelled or closed the window. Both values are trimmed and must be
 * non-empty before the dialog accepts them.
 */
package com.jalratro.workbench.clientutil;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dx.dataset.Column;
import com.jalratro.econnect.DataModel;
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

public class FilterSchemeSaveAsDialog extends JDialog {
  /**
   * Checks the ID before the name, so when both are blank only the ID error is shown and focus
   * goes to the ID field. The dialog stays open until both checks pass.
   */
  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"),//$NON-NLS-1$
          null);
    }

    public void actionPerformed(ActionEvent e) {
      String id = idField.getText().trim();
      if (id.length() == 0) {
        // The required-field sentence is filled with the localized caption of the missing column,
        // so the message names the field that was left empty.
        JOptionPane.showMessageDialog(FilterSchemeSaveAsDialog.this,
            MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),//$NON-NLS-1$
                DataModel.getDefault().getCaption("SYS_QRP.QRP_ID")),//$NON-NLS-1$
            getTitle(), javax.swing.JOptionPane.ERROR_MESSAGE);
        idField.requestFocusInWindow();
        return;
      }

      String name = nameField.getText().trim();
      if (name.length() == 0) {
        JOptionPane.showMessageDialog(FilterSchemeSaveAsDialog.this,
            MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),//$NON-NLS-1$
                DataModel.getDefault().getCaption("SYS_QRP.QRP_NAME")),//$NON-NLS-1$
            getTitle(), javax.swing.JOptionPane.ERROR_MESSAGE);
        nameField.requestFocusInWindow();
        return;
      }

      // The map is built only after both checks pass, so input() sees either null or a map holding
      // both keys.
      result = new HashMap<String, Object>();
      result.put("QRP_ID", id);//$NON-NLS-1$
      result.put("QRP_NAME", name);//$NON-NLS-1$

      // Disposing ends the modal setVisible call in input(), which then reads result.
      dispose();
    }
  }

  private class CancelAction extends AbstractAction {
    CancelAction() {
      super(DataModel.getDefault().getCaption("CANCEL"),//$NON-NLS-1$
          null);
    };

    public void actionPerformed(ActionEvent e) {
      // Clearing result makes a cancel return null to input().
      result = null;
      dispose();
    };
  };

  /**
   * These initializers run before the constructor body, so both actions exist when
   * createComponents assigns them to the buttons.
   */
  private ConfirmAction confirmAction = new ConfirmAction();
  private CancelAction cancelAction = new CancelAction();

  private JLabel idLabel;
  private JTextField idField;
  private JButton cancelButton;
  private JButton confirmButton;
  private JPanel buttonPanel;
  private JPanel schemePanel;
  private JLabel nameLabel;
  private JTextField nameField;

  /**
   * Stays null unless confirm succeeds. Closing the window from its title bar also leaves it null,
   * because only the two actions write it.
   */
  private HashMap<String, Object> result = null;

  private void initialize() {
    createComponents();

    this.pack();

    // Each text field gets a DBPlainDocument built from the character case and precision of its
    // SYS_QRP column.
    Column idColumn = new Column("SYS_QRP.QRP_ID");//$NON-NLS-1$
    idField.setDocument(new DBPlainDocument(idColumn.getCharacterCase(),
        idColumn.getPrecision()));

    Column nameColumn = new Column("SYS_QRP.QRP_NAME");//$NON-NLS-1$
    nameField.setDocument(new DBPlainDocument(nameColumn.getCharacterCase(),
        nameColumn.getPrecision()));

    // Uses the class name as the help topic for the whole root pane.
    HelpManager.getDefault().registerHelpKey(getRootPane(), getClass().getName());

    // Binds Enter to each button's own action only while that button has focus, so pressing Enter
    // on the focused Cancel button cancels rather than confirms.
    confirmButton.registerKeyboardAction(confirmAction, KeyStroke.getKeyStroke(
        KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
    cancelButton.registerKeyboardAction(cancelAction, KeyStroke.getKeyStroke(
        KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
  }

  public FilterSchemeSaveAsDialog() {
    super();
    initialize();
  }

  public FilterSchemeSaveAsDialog(Dialog dialog) {
    super(dialog);
    initialize();
  }

  public FilterSchemeSaveAsDialog(Frame frame) {
    super(frame);
    initialize();
  }

  private void createComponents() {
    setModal(true);
    setTitle(DataModel.getDefault().getCaption("SAVE_AS"));//$NON-NLS-1$
    schemePanel = new JPanel();
    schemePanel.setBorder(new TitledBorder(null, DataModel.getDefault()
        .getCaption("SCHEME"), TitledBorder.DEFAULT_JUSTIFICATION,//$NON-NLS-1$
        TitledBorder.DEFAULT_POSITION, null, null));
    GridBagLayout gbl_schemePanel = new GridBagLayout();
    // Rows 1 and 3 and columns 0 and 3 are fixed 5-pixel spacers. The labels and fields sit in
    // columns 1 and 2 of rows 0 and 2.
    gbl_schemePanel.rowHeights = new int[] { 0, 5, 0, 5 };
    gbl_schemePanel.columnWidths = new int[] { 5, 0, 0, 5 };
    schemePanel.setLayout(gbl_schemePanel);
    getContentPane().add(schemePanel, BorderLayout.CENTER);

    idLabel = new JLabel();
    idLabel.setText(DataModel.getDefault().getLabel("SYS_QRP.QRP_ID"));//$NON-NLS-1$
    schemePanel.add(idLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    idField = new JTextField();
    idField.setColumns(30);
    // Only the ID field has a horizontal weight and fill, so it takes any extra width when the
    // dialog is resized.
    schemePanel.add(idField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    nameLabel = new JLabel();
    nameLabel.setText(DataModel.getDefault().getLabel("SYS_QRP.QRP_NAME"));//$NON-NLS-1$
    schemePanel.add(nameLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    nameField = new JTextField();
    nameField.setColumns(30);
    schemePanel.add(nameField, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));

    buttonPanel = new JPanel();
    FlowLayout flowLayout = new FlowLayout();
    flowLayout.setAlignment(FlowLayout.RIGHT);
    buttonPanel.setLayout(flowLayout);
    getContentPane().add(buttonPanel, BorderLayout.PAGE_END);

    confirmButton = new JButton();
    confirmButton.setAction(confirmAction);
    buttonPanel.add(confirmButton);

    cancelButton = new JButton();
    cancelButton.setAction(cancelAction);
    buttonPanel.add(cancelButton);
  }

  /**
   * Chooses an owner in this order: the parent itself when it is a Dialog or Frame, else its
   * nearest Dialog or Frame ancestor, else no owner at all.
   */
  public static HashMap<String, Object> input(Component parent) {
    FilterSchemeSaveAsDialog dialog;
    if (parent instanceof Dialog)
      dialog = new FilterSchemeSaveAsDialog((Dialog) parent);
    else
      if (parent instanceof Frame)
        dialog = new FilterSchemeSaveAsDialog((Frame) parent);
      else {
        Container who = parent.getParent();
        while (who != null && !(who instanceof Dialog || who instanceof Frame))
          who = who.getParent();
        if (who != null) {
          if (who instanceof Dialog)
            dialog = new FilterSchemeSaveAsDialog((Dialog) who);
          else
            dialog = new FilterSchemeSaveAsDialog((Frame) who);
        } else
          dialog = new FilterSchemeSaveAsDialog();
      }

    dialog.setLocationRelativeTo(parent);
    // Blocks here because the dialog is modal, and resumes once either action calls dispose or the
    // window is closed.
    dialog.setVisible(true);

    return dialog.result;
  }
}
