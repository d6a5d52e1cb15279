/*
 * Asks the user for one string in a modal dialog, through a text field or, when options are given,
 * an editable combo box. The static input methods pick the owner window, fill in title, label,
 * control and initial value, then block in setVisible until the dialog closes and return the value
 * field. ConfirmAction stores the trimmed text of whichever control is visible; Enter triggers it
 * through the default button and Escape triggers CancelAction.
 */
package com.jalratro.workbench.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dx.dataset.CharacterCase;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientutil.HelpManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

public class FieldInputDialog extends JDialog {
  private JComboBox optionBox;

  private JPanel spacerPanel;

  /**
   * Clears the text field and closes the dialog but leaves value as preset, so input returns
   * initialValue.
   */
  private class CancelAction extends AbstractAction {
    CancelAction() {
      super(DataModel.getDefault().getCaption("CANCEL"), null);
    }

    public void actionPerformed(ActionEvent e) {
      inputField.setText("");
      dispose();
    }
  }

  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // input makes exactly one control visible, so visibility picks the source.
      if (inputField.isVisible()) {
        value = inputField.getText().trim();
      } else {
        value = (String) optionBox.getSelectedItem();
        // An editable combo box with nothing selected returns null, which is confirmed as an empty
        // string.
        if (value == null) {
          value = "";
        } else {
          value = value.trim();
        }
      }

      dispose();
    }
  }

  /**
   * Field initializers run before every constructor body, so both actions exist when initialize
   * binds them; their handlers touch controls that are only built later in buildComponents.
   */
  private ConfirmAction confirmAction = new ConfirmAction();

  private CancelAction cancelAction = new CancelAction();

  private JLabel contentLabel;

  private JTextField inputField;

  private JButton cancelButton;

  private JButton confirmButton;

  private JPanel buttonPanel;

  private JPanel inputPanel;

  /**
   * Read by input after the dialog closes; preset to initialValue and overwritten only by
   * ConfirmAction.
   */
  private String value;

  private void initialize() {
    buildComponents();
    pack();

    HelpManager.getDefault().registerHelpKey(this.getRootPane(),
        this.getClass().getName());

    // Needs confirmButton from buildComponents. Escape goes into the WHEN_IN_FOCUSED_WINDOW map,
    // so it reaches cancelAction wherever focus sits in the dialog.
    getRootPane().setDefaultButton(confirmButton);
    ((JComponent) getContentPane()).getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
        KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ES");
    ((JComponent) getContentPane()).getActionMap().put("ES", cancelAction);
  }

  public FieldInputDialog() {
    initialize();
  }

  public FieldInputDialog(Dialog owner) {
    super(owner);
    initialize();
  }

  public FieldInputDialog(Frame owner) {
    super(owner);
    initialize();
  }

  private void buildComponents() {
    // Modality makes setVisible(true) in input block until the dialog is disposed or hidden.
    this.setModal(true);

    GridBagConstraints c = null;

    inputPanel = new JPanel();
    inputPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
        .getCaption("INPUT"),
        javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
        javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));

    GridBagLayout gridBagLayout = new GridBagLayout();
    // Columns 0 and 4 are 5-pixel margins and row 1 a 5-pixel gap; the label takes column 1, the
    // text field 2 and the combo box 3, with only one of the last two visible.
    gridBagLayout.columnWidths = new int[] { 5, 0, 0, 0, 5 };
    gridBagLayout.rowHeights = new int[] { 0, 5 };
    inputPanel.setLayout(gridBagLayout);
    this.getContentPane().add(inputPanel, BorderLayout.CENTER);

    contentLabel = new JLabel();
    contentLabel.setText(DataModel.getDefault().getLabel("CONTENT"));
    c = new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);
    inputPanel.add(contentLabel, c);

    inputField = new JTextField();
    c = new GridBagConstraints(2, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);
    inputPanel.add(inputField, c);
    inputField.setColumns(15);

    optionBox = new JComboBox();
    optionBox.setEditable(true);
    c = new GridBagConstraints(3, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);
    inputPanel.add(optionBox, c);
    optionBox.setVisible(false);

    spacerPanel = new JPanel();
    spacerPanel.setLayout(new BorderLayout());
    spacerPanel.setPreferredSize(new Dimension(0, contentLabel
        .getPreferredSize().width));
    // Weight 1 makes the spacer absorb extra height, keeping the input row at the top.
    inputPanel.add(spacerPanel, new GridBagConstraints(2, 1, 1, 1, 0, 1,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));

    buttonPanel = new JPanel();
    FlowLayout flowLayout = new FlowLayout();
    flowLayout.setAlignment(FlowLayout.RIGHT);
    buttonPanel.setLayout(flowLayout);
    this.getContentPane().add(buttonPanel, BorderLayout.PAGE_END);

    confirmButton = new JButton();
    confirmButton.setAction(confirmAction);
    buttonPanel.add(confirmButton);

    cancelButton = new JButton();
    cancelButton.setAction(cancelAction);
    buttonPanel.add(cancelButton);
  }

  public static String input(Component parent, String captionKey,
      String initialValue, CharacterCase characterCase, int maxLength) {
    return input(parent, captionKey, initialValue, characterCase, maxLength,
        null);
  }

  /**
   * Returns the confirmed, trimmed text, or initialValue if the dialog closes without confirming;
   * a null or empty options array selects the text field.
   */
  public static String input(Component parent, String captionKey,
      String initialValue, CharacterCase characterCase, int maxLength,
      String[] options) {
    FieldInputDialog dialog = null;

    if (parent instanceof Dialog) {
      dialog = new FieldInputDialog((Dialog) parent);
    } else if (parent instanceof Frame) {
      dialog = new FieldInputDialog((Frame) parent);
    } else {
      // Climbs to the first enclosing Dialog or Frame to own the dialog; with none, the dialog is
      // created without an owner.
      Container p = parent.getParent();

      while (p != null && !(p instanceof Dialog) && !(p instanceof Frame)) {
        p = p.getParent();
      }

      if (p != null) {
        if (p instanceof Dialog) {
          dialog = new FieldInputDialog((Dialog) p);
        } else {
          dialog = new FieldInputDialog((Frame) p);
        }
      } else {
        dialog = new FieldInputDialog();
      }
    }

    // The title formats the INPUTTER_OF caption with the caption of captionKey; the label uses the
    // label text of the same key.
    dialog.setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
        "INPUTTER_OF"), DataModel.getDefault().getCaption(
        captionKey)));
    dialog.contentLabel.setText(DataModel.getDefault().getLabel(captionKey));

    if (options == null || options.length == 0) {
      dialog.inputField.setVisible(true);
      dialog.optionBox.setVisible(false);

      if (maxLength > 0) {
        // Width is maxLength clamped to 30..50 columns: 10 gives 30, 40 gives 40, 80 gives 50.
        dialog.inputField.setColumns(Math.max(Math.min(maxLength, 50), 30));
      }

      // The document goes in before setText, since replacing it drops any text already in the
      // field.
      dialog.inputField.setDocument(new DBPlainDocument(characterCase,
          maxLength));
      dialog.inputField.setText(initialValue);
    } else {
      dialog.inputField.setVisible(false);
      dialog.optionBox.setVisible(true);

      Vector<String> items = new Vector<String>();

      for (int i = 0; i < options.length; i++) {
        items.add(options[i]);
      }

      dialog.optionBox.setModel(new DefaultComboBoxModel<String>(items));

      JTextField field = (JTextField) dialog.optionBox.getEditor()
          .getEditorComponent();

      if (maxLength > 0) {
        // Applies the same 30..50 clamp by sizing the combo box to a prototype string.
        dialog.optionBox.setPrototypeDisplayValue(StringUtilities
            .stringOfChar('A', Math.max(Math.min(maxLength, 50), 30)));
      }

      field.setDocument(new DBPlainDocument(characterCase, maxLength));
      dialog.optionBox.setSelectedItem(initialValue);
    }

    dialog.value = initialValue;
    dialog.pack();
    dialog.setLocationRelativeTo(parent);
    dialog.setVisible(true);

    return dialog.value;
  }
}
