/*
 * Asks for the type, number and name under which an analysis templet is saved, in a modal dialog,
 * and hands the three values back to the caller. input() picks the nearest Dialog or Frame as the
 * owner, builds the dialog and shows it; setVisible blocks until ConfirmAction or CancelAction
 * disposes the window, and input() then reads the result field. Each constructor runs
 * initialize(), which builds the layout, fills the type combo box from the ATP_TYPE code table and
 * sets up the two text fields. ConfirmAction checks type, then number, then name; it sets result
 * only when all three are present.
 */
package com.jalratro.workbench.analysis.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dx.dataset.Column;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.types.AnalysisTempletType;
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
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

/**
 * Modal prompt for the type, number and name under which an analysis templet is saved. input()
 * returns {ATP_TYPE, ATP_NUM, ATP_NAME}, or null when the dialog is cancelled or closed.
 */
public class AtpSaveAsDialog extends JDialog {
  /**
   * Combo box item for one ATP_TYPE code; shows the code's description.
   */
  private static class TypeItem {
    /**
     * The value placed in result[0]; description is only what the combo box shows.
     */
    private String code;
    private String description;

    TypeItem(String code, String description) {
      this.code = code;
      this.description = description;
    }

    /**
     * The combo box's default renderer shows items through toString, so the list shows
     * descriptions rather than codes.
     */
    public String toString() {
      return description;
    }
  }

  /**
   * Its caption comes from DataModel and is fetched when the dialog's fields are initialised.
   */
  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    /**
     * Number and name are trimmed, so blank-only input counts as empty.
     */
    public void actionPerformed(ActionEvent e) {
      // The checks run in field order, and the first failure ends the action. For example, with a
      // type chosen, number "  " and name empty, only the number message appears and focus moves
      // to the number field. The dialog stays open.
      TypeItem type = (TypeItem) typeComboBox.getSelectedItem();
      // The selection is null when the combo box is empty, e.g. when allowedTypes is an empty
      // array, because neither loop in loadTypes then adds an item.
      if (type == null) {
        showRequired("SYS_ATP.ATP_TYPE");
        typeComboBox.requestFocusInWindow();
        return;
      }

      String num = numField.getText().trim();
      if (num.length() == 0) {
        showRequired("SYS_ATP.ATP_NUM");
        numField.requestFocusInWindow();
        return;
      }

      String name = nameField.getText().trim();
      if (name.length() == 0) {
        showRequired("SYS_ATP.ATP_NAME");
        nameField.requestFocusInWindow();
        return;
      }

      // The type is stored as its code, not as the description shown, in the order the javadoc of
      // input() promises.
      result = new Object[] {type.code, num, name};
      // Disposing the window ends the modal setVisible call in input(), which then returns this
      // array.
      dispose();
    }
  }

  private class CancelAction extends AbstractAction {
    CancelAction() {
      super(DataModel.getDefault().getCaption("CANCEL"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // This clears any earlier result, so Cancel always yields null from input().
      result = null;
      dispose();
    }
  }

  /**
   * These field initialisers run before any constructor body, so both actions exist when
   * initialize() calls createComponents() and attaches them to the buttons.
   */
  private ConfirmAction confirmAction = new ConfirmAction();
  private CancelAction cancelAction = new CancelAction();

  private JPanel atpPanel;
  private JLabel typeLabel;
  private JComboBox typeComboBox;
  private JLabel numLabel;
  private JTextField numField;
  private JLabel nameLabel;
  private JTextField nameField;
  private JPanel buttonPanel;
  private JButton confirmButton;
  private JButton cancelButton;

  /**
   * Set only by ConfirmAction after all checks pass; any other way of closing leaves it null.
   */
  private Object[] result = null;

  /**
   * Ownerless form, used by input() when the parent has no Dialog or Frame above it.
   */
  public AtpSaveAsDialog(String[] allowedTypes) {
    super();
    initialize(allowedTypes);
  }

  /**
   * Owned by a dialog; input() uses it when the parent is, or sits inside, a Dialog.
   */
  public AtpSaveAsDialog(Dialog dialog, String[] allowedTypes) {
    super(dialog);
    initialize(allowedTypes);
  }

  /**
   * Owned by a frame; input() uses it when the parent is, or sits inside, a Frame.
   */
  public AtpSaveAsDialog(Frame frame, String[] allowedTypes) {
    super(frame);
    initialize(allowedTypes);
  }

  private void initialize(String[] allowedTypes) {
    // The components must exist before loadTypes fills typeComboBox and before the fields'
    // documents are replaced below.
    createComponents();
    loadTypes(allowedTypes);
    pack();

    // The documents take the character case and length of the SYS_ATP columns.
    Column numColumn = new Column("SYS_ATP.ATP_NUM");
    numField.setDocument(new DBPlainDocument(numColumn.getCharacterCase(),
        numColumn.getPrecision()));
    Column nameColumn = new Column("SYS_ATP.ATP_NAME");
    nameField.setDocument(new DBPlainDocument(nameColumn.getCharacterCase(),
        nameColumn.getPrecision()));

    // Registered on the root pane under the class name, so help for the dialog is looked up by
    // that key.
    HelpManager.getDefault().registerHelpKey(getRootPane(), getClass().getName());

    // Enter on a focused button runs that button's own action.
    confirmButton.registerKeyboardAction(confirmAction, KeyStroke.getKeyStroke(
        KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
    cancelButton.registerKeyboardAction(cancelAction, KeyStroke.getKeyStroke(
        KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
  }

  /**
   * Offers the ATP_TYPE codes in code table order; with allowedTypes given, only those codes. An
   * allowed code missing from the code table is offered under its own name.
   */
  private void loadTypes(String[] allowedTypes) {
    // The first pass keeps the code table's order. For example, with allowedTypes {"B", "X"} and a
    // table A, B, C, it adds B with its description; the second pass then adds X, shown as "X".
    RecordSet codes = SysCodeHelper.getRecordSet(AnalysisTempletType.ID_STRING);
    for (int i = 0; i < codes.recordCount(); i++) {
      Record code = codes.getRecord(i);
      String value = code.getField("CODE").getString();
      // A null allowedTypes accepts every code in the table.
      if (allowedTypes == null || Arrays.asList(allowedTypes).contains(value)) {
        typeComboBox.addItem(new TypeItem(value, code.getField("DESCRIPTION").getString()));
      }
    }
    // Allowed codes that the table lacks come after the table's codes, in the order of
    // allowedTypes.
    if (allowedTypes != null) {
      for (String value : allowedTypes) {
        // A negative result from locate is taken to mean the code is not in the table.
        if (codes.locate(0, "CODE", value, 0) < 0) {
          typeComboBox.addItem(new TypeItem(value, value));
        }
      }
    }
  }

  /**
   * field is a caption key. Its caption fills the single argument of the MSG_FIELD_IS_REQUIRED
   * sentence, and the message uses the dialog title.
   */
  private void showRequired(String field) {
    JOptionPane.showMessageDialog(this, MessageFormat.format(DataModel.getDefault()
        .getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption(field)),
        getTitle(), javax.swing.JOptionPane.ERROR_MESSAGE);
  }

  private void createComponents() {
    // Modality is what makes setVisible in input() block until the dialog is disposed.
    setModal(true);
    setTitle(DataModel.getDefault().getCaption("SAVE_AS"));

    atpPanel = new JPanel();
    atpPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SYS_ATP"),
        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    // The rows and columns are set explicitly so that the zero-height gap rows and side margins
    // listed below keep their size.
    GridBagLayout atpLayout = new GridBagLayout();
    // Rows 1, 3 and 5 are 5-pixel gaps; columns 0 and 3 are 5-pixel side margins.
    atpLayout.rowHeights = new int[] {0, 5, 0, 5, 0, 5};
    atpLayout.columnWidths = new int[] {5, 0, 0, 5};
    atpPanel.setLayout(atpLayout);
    getContentPane().add(atpPanel, BorderLayout.CENTER);

    typeLabel = new JLabel();
    typeLabel.setText(DataModel.getDefault().getLabel("SYS_ATP.ATP_TYPE"));
    // Labels sit in grid column 1, left-aligned at their preferred size.
    atpPanel.add(typeLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    typeComboBox = new JComboBox();
    // The inputs sit in grid column 2 with weightx 1.0 and horizontal fill, so they take any extra
    // width when the dialog is resized.
    atpPanel.add(typeComboBox, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    numLabel = new JLabel();
    numLabel.setText(DataModel.getDefault().getLabel("SYS_ATP.ATP_NUM"));
    atpPanel.add(numLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    numField = new JTextField();
    // Thirty columns sets the preferred width that pack() uses for the dialog.
    numField.setColumns(30);
    atpPanel.add(numField, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    nameLabel = new JLabel();
    nameLabel.setText(DataModel.getDefault().getLabel("SYS_ATP.ATP_NAME"));
    atpPanel.add(nameLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    nameField = new JTextField();
    nameField.setColumns(30);
    atpPanel.add(nameField, new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    buttonPanel = new JPanel();
    FlowLayout buttonLayout = new FlowLayout();
    buttonLayout.setAlignment(FlowLayout.RIGHT);
    buttonPanel.setLayout(buttonLayout);
    // The buttons sit right-aligned in a row below the input panel.
    getContentPane().add(buttonPanel, BorderLayout.PAGE_END);

    confirmButton = new JButton();
    confirmButton.setAction(confirmAction);
    buttonPanel.add(confirmButton);

    cancelButton = new JButton();
    cancelButton.setAction(cancelAction);
    buttonPanel.add(cancelButton);
  }

  /**
   * Shows the dialog modally and blocks until it is closed. allowedTypes limits the ATP_TYPE
   * codes offered (null offers all of them). Returns {ATP_TYPE, ATP_NUM, ATP_NAME} or null.
   */
  public static Object[] input(Component parent, String[] allowedTypes) {
    AtpSaveAsDialog dialog;
    // A Dialog or Frame passed directly becomes the owner itself.
    if (parent instanceof Dialog) {
      dialog = new AtpSaveAsDialog((Dialog) parent, allowedTypes);
    } else if (parent instanceof Frame) {
      dialog = new AtpSaveAsDialog((Frame) parent, allowedTypes);
    } else {
      // The nearest enclosing Dialog or Frame owns the dialog; with none it has no owner.
      Container owner = parent == null ? null : parent.getParent();
      while (owner != null && !(owner instanceof Dialog || owner instanceof Frame)) {
        owner = owner.getParent();
      }
      if (owner instanceof Dialog) {
        dialog = new AtpSaveAsDialog((Dialog) owner, allowedTypes);
      } else if (owner instanceof Frame) {
        dialog = new AtpSaveAsDialog((Frame) owner, allowedTypes);
      } else {
        dialog = new AtpSaveAsDialog(allowedTypes);
      }
    }

    // The dialog is centred over the parent; with a null parent, Swing centres it on the screen.
    dialog.setLocationRelativeTo(parent);
    // This call blocks here until one of the actions disposes the dialog.
    dialog.setVisible(true);

    // result stays readable after dispose; it is null unless ConfirmAction completed.
    return dialog.result;
  }
}
