/*
 * Shows a modal search dialog where the user picks one of two personnel criteria, a number or a
 * full name, and returns that choice to the caller. The constructor builds the layout once. A
 * window listener selects the number option when the window opens, and change listeners on the
 * radio buttons move focus to the matching text field. find() clears the shared result and blocks
 * in setVisible(true) until an action disposes the dialog. It then returns what FindAction stored:
 * a two-element array of criterion key and trimmed text, or null after a cancel or a window close.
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

public class SysOwnerPersonnelFindDialog extends JDialog {

  /**
   * The actions are built in field initializers, so their button captions are read from DataModel
   * before the constructor body runs.
   */
  private FindAction findAction = new FindAction();

  private CancelAction cancelAction = new CancelAction();

  private ButtonGroup buttonGroup = new ButtonGroup();

  private JPanel spacerPanel;

  private JTextField nameField;

  private JRadioButton nameRadio;

  private JTextField numField;

  private JRadioButton numRadio;

  private JButton cancelButton;

  private JButton findButton;

  private JPanel buttonPanel;

  private JPanel conditionPanel;

  /**
   * FindAction writes this and find() reads it. Element 0 is the criterion key and element 1 the
   * trimmed field text; for example, typing "  1234 " in the number field gives {"PRSNL_NUM",
   * "1234"}. Null means no search was chosen.
   */
  private String result[] = null;

  public SysOwnerPersonnelFindDialog(Dialog owner) {
    super(owner);
    setBounds(0, 0, 300, 200);
    buildComponents();
    pack();
    // The help key is the fully qualified class name, so renaming or moving the class changes
    // which help topic the root pane maps to.
    HelpManager.getDefault().registerHelpKey(getRootPane(), this.getClass().getName());
    addWindowListener(new WindowAdapter() {

      public void windowOpened(WindowEvent e) {
        // Selecting here, after the window is visible, lets the change listener move focus into
        // numField. During construction the listeners ignore changes because isVisible() is still
        // false.
        numRadio.setSelected(true);
      }

    });
    setLocationRelativeTo(owner);
  }

  private void buildComponents() {
    // The SEARCH_CONDITIONS_OF caption is used as a MessageFormat pattern, and the SYS_PRSNL
    // caption fills its argument.
    setTitle(MessageFormat.format(
        DataModel.getDefault().getCaption("SEARCH_CONDITIONS_OF"),
        DataModel.getDefault().getCaption("SYS_PRSNL")));
    // Modality is what makes setVisible(true) in find() block until FindAction or CancelAction
    // disposes the dialog.
    setModal(true);
    conditionPanel = new JPanel();
    conditionPanel.setBorder(new TitledBorder(null,
        DataModel.getDefault().getCaption("SEARCH_CONDITIONS"),
        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    GridBagLayout gridBagLayout = new GridBagLayout();
    // Rows 1 and 3 and columns 0 and 3 reserve minimum gaps around the criterion rows 0 and 2.
    // Zero entries leave the other rows and columns sized by their components.
    gridBagLayout.rowHeights = new int[] { 0, 5, 0, 5 };
    gridBagLayout.columnWidths = new int[] { 5, 0, 5, 5 };
    conditionPanel.setLayout(gridBagLayout);
    getContentPane().add(conditionPanel, BorderLayout.CENTER);
    numRadio = new JRadioButton();
    numRadio.addChangeListener(new ByPrsnlNumButtonChangeListener());
    buttonGroup.add(numRadio);
    numRadio.setText(MessageFormat.format(
        DataModel.getDefault().getCaption("BY_OBJECT"),
        DataModel.getDefault().getCaption("SYS_PRSNL_OWNER.PRSNL_NUM")));
    conditionPanel.add(numRadio,
        new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    numField = new JTextField();
    // Twenty columns set the preferred width of column 2, which nameField shares because it fills
    // horizontally.
    numField.setColumns(20);
    conditionPanel.add(numField,
        new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    nameRadio = new JRadioButton();
    nameRadio.addChangeListener(new ByPrsnlNameButtonChangeListener());
    buttonGroup.add(nameRadio);
    nameRadio.setText(MessageFormat.format(
        DataModel.getDefault().getCaption("BY_OBJECT"),
        DataModel.getDefault().getCaption("SYS_PRSNL.FULL_NAME")));
    conditionPanel.add(nameRadio,
        new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    nameField = new JTextField();
    conditionPanel.add(nameField,
        new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    spacerPanel = new JPanel();
    // The spacer takes the text field's preferred height and has weight 1.0 both ways, so it
    // absorbs extra space and keeps the criterion rows at the top.
    spacerPanel
        .setPreferredSize(new Dimension(0, (int) numField.getPreferredSize().getHeight()));
    conditionPanel.add(spacerPanel,
        new GridBagConstraints(1, 3, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    buttonPanel = new JPanel();
    FlowLayout flowLayout1 = new FlowLayout();
    flowLayout1.setAlignment(FlowLayout.RIGHT);
    buttonPanel.setLayout(flowLayout1);
    getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    findButton = new JButton();
    findButton.setAction(findAction);
    buttonPanel.add(findButton);
    cancelButton = new JButton();
    cancelButton.setAction(cancelAction);
    buttonPanel.add(cancelButton);
    // Only numField gets the upper-case CharacterCase document; nameField keeps its default
    // document.
    numField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
  }

  /**
   * Clears any earlier result before the blocking call, so a cancel on this call can't return the
   * previous search.
   */
  public String[] find() {
    result = null;
    setVisible(true);
    return result;
  }

  private class ByPrsnlNumButtonChangeListener implements ChangeListener {

    public void stateChanged(ChangeEvent e) {
      // ChangeListener also fires for arming and pressing, so the isSelected check limits focus
      // requests to the button that is now selected.
      if (isVisible() && numRadio.isSelected()) {
        numField.requestFocusInWindow();
      }
    }

  }

  private class ByPrsnlNameButtonChangeListener implements ChangeListener {

    public void stateChanged(ChangeEvent e) {
      if (isVisible() && nameRadio.isSelected()) {
        nameField.requestFocusInWindow();
      }
    }

  }

  private class FindAction extends AbstractAction {

    FindAction() {
      super(DataModel.getDefault().getCaption("SEARCH"), null);
    }

    public void actionPerformed(ActionEvent ae) {
      // The ButtonGroup allows at most one selected radio. If neither is selected, result stays
      // null and the caller sees the same value as a cancel.
      if (numRadio.isSelected()) {
        // Text is trimmed but may be empty, so a blank field yields {"PRSNL_NUM", ""}.
        result = new String[] { "PRSNL_NUM", numField.getText().trim() };
      } else if (nameRadio.isSelected()) {
        result = new String[] { "PRSNL_NAME", nameField.getText().trim() };
      }
      // Disposing ends the modal wait inside find().
      dispose();
    }

  }

  private class CancelAction extends AbstractAction {

    CancelAction() {
      super(DataModel.getDefault().getCaption("CANCEL"), null);
    }

    public void actionPerformed(ActionEvent ae) {
      // Leaves result at the null that find() set.
      dispose();
    }

  }

}
