/*
 * Edits one desktop node's properties in a modal two-tab dialog and writes the edited values back
 * into the caller's NodeInfo object. The public add and modify methods both delegate to
 * showDialog. showDialog checks the owner, builds the dialog and centres it over the owner. It
 * then copies the NodeInfo fields into the controls and blocks on setVisible until the dialog is
 * disposed. The confirm listener checks the description, copies the editable values into the same
 * NodeInfo and sets confirmed, which showDialog then returns. Function fields are read-only and
 * change only through the function selection dialog.
 */
package com.jalratro.workbench.desktop;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/**
 * Node Property Dialog.
 */
@SuppressWarnings("serial")
public class NodePropertyDialog extends JDialog {

  /**
   * Add a node.
   * 
   * @param owner the owner window
   * @param nodeInfo the node info
   * @return true if add
   */
  public static boolean add(Window owner, DesktopFrame.NodeInfo nodeInfo) {
    // Uses exactly the same flow as modify. The result is true only when the user confirmed with a
    // non-blank description.
    return showDialog(owner, nodeInfo);
  }

  /**
   * Modify a node.
   * 
   * @param owner the owner window
   * @param nodeInfo the node info
   * @return true if modified
   */
  public static boolean modify(Window owner, DesktopFrame.NodeInfo nodeInfo) {
    // Changes are written into the passed nodeInfo in place, and only on confirm. Cancel or
    // closing the window leaves it untouched.
    return showDialog(owner, nodeInfo);
  }

  /**
   * Show dialog.
   * 
   * @param owner the owner window
   * @param nodeInfo the node info
   * @return true being confirmed
   */
  private static boolean showDialog(Window owner,
      DesktopFrame.NodeInfo nodeInfo) {
    // A missing or non-Frame owner, or a missing nodeInfo, returns false without showing anything.
    // Callers cannot tell this apart from a cancel.
    if (owner == null || !(owner instanceof Frame)) {
      // Must have an owner of type Frame
      return false;
    } else if (nodeInfo == null) {
      // Must have node info
      return false;
    }

    // The constructor has already built and packed the components, so the preferred size read
    // below is the final layout size.
    NodePropertyDialog dialog = new NodePropertyDialog((Frame) owner);

    // Kept on the instance so the confirm listener can write into the same object the caller
    // holds.
    dialog.nodeInfo = nodeInfo;

    Dimension dialogSize = dialog.getPreferredSize();
    Dimension ownerSize = owner.getSize();
    Point ownerPoint = owner.getLocation();

    // Centres over the owner. Example: owner 800x600 at (100,50) and dialog 400x300 give x =
    // (800-400)/2+100 = 300 and y = (600-300)/2+50 = 200. A dialog larger than its owner gets a
    // negative offset and extends past the owner's top-left corner.
    dialog.setLocation((ownerSize.width - dialogSize.width) / 2 + ownerPoint.x,
        (ownerSize.height - dialogSize.height) / 2 + ownerPoint.y);

    dialog.descriptionField.setText(nodeInfo.description);

    // Display only: shows the PATH or ITEM caption, and the confirm listener never reads it back.
    dialog.typeField.setText(nodeInfo.isPath ? DataModel.getDefault().getCaption(
        "PATH") : DataModel.getDefault().getCaption("ITEM"));

    dialog.pathField.setText(nodeInfo.path);

    dialog.urlField.setText(nodeInfo.url);

    dialog.remarksArea.setText(nodeInfo.remarks);

    // The spinner keeps its default number model, which has no minimum or maximum, so any integer
    // is accepted.
    dialog.seqNumSpinner.setValue(nodeInfo.seqNum);

    // Path nodes carry no function, so the function tab is removed. The confirm listener skips the
    // function fields on the same isPath flag, so the two checks must stay in step.
    if (nodeInfo.isPath) {
      dialog.tabbedPane.remove(dialog.functionPanel);
    } else {
      dialog.funcIdField.setText(nodeInfo.funcId);

      dialog.funcNameField.setText(nodeInfo.funcName);

      dialog.moduleField.setText(nodeInfo.module);

      dialog.methodField.setText(nodeInfo.method);

      dialog.parmStrField.setText(nodeInfo.parmStr);

      dialog.privSelfChkBox.setSelected(nodeInfo.privSelfChk);

      dialog.privIdField.setText(nodeInfo.privId);

      dialog.privNameField.setText(nodeInfo.privName);

      dialog.iconPathField.setText(nodeInfo.iconPath);

      // An item node with no function id opens on the function tab so the user can pick one.
      // Otherwise the basic tab, added first, stays selected.
      if (dialog.funcIdField.getText().length() == 0) {
        dialog.tabbedPane.setSelectedComponent(dialog.functionPanel);
      }
    }

    // Because the dialog is modal, this call blocks until a listener or the window close disposes
    // it. Only then is confirmed read.
    dialog.setVisible(true);

    return dialog.confirmed;
  }

  /**
   * Constructor.
   * 
   * @param owner the owner frame
   */
  private NodePropertyDialog(Frame owner) {
    super(owner);
    initComponents();
    // Packing after initComponents sizes the dialog to the full layout, which showDialog uses for
    // centring.
    pack();

    // The help key is this class's name, registered on the content pane.
    HelpManager.getDefault().registerHelpKey(this.getContentPane(),
        getClass().getName());
  }

  private void initComponents() {
    // Modality is what makes showDialog's setVisible call wait for the user.
    setModal(true);

    // Closing from the title bar only disposes the dialog, so confirmed stays false exactly as on
    // cancel.
    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    // The PROPERTY_OF caption is used as a MessageFormat pattern, with the NODE caption as its
    // first argument.
    setTitle(MessageFormat.format(
        DataModel.getDefault().getCaption("PROPERTY_OF"), DataModel
            .getDefault().getCaption("NODE")));

    contentPanel = new JPanel();
    getContentPane().add(contentPanel);
    contentPanel.setLayout(new BorderLayout());
    // The bottom inset is 0, so the button row's flow-layout gap is the only space below the
    // buttons.
    contentPanel.setBorder(new EmptyBorder(5, 5, 0, 5));

    tabbedPane = new JTabbedPane();
    contentPanel.add(tabbedPane, BorderLayout.CENTER);

    buttonPanel = new JPanel();
    FlowLayout buttonPanelLayout = new FlowLayout();
    buttonPanelLayout.setAlignment(FlowLayout.RIGHT);
    buttonPanel.setLayout(buttonPanelLayout);
    contentPanel.add(buttonPanel, BorderLayout.SOUTH);

    confirmButton = new JButton();
    confirmButton.setText(DataModel.getDefault().getCaption("CONFIRM"));
    confirmButton.addActionListener(new ConfirmButtonActionListener());
    buttonPanel.add(confirmButton);

    cancelButton = new JButton();
    cancelButton.setText(DataModel.getDefault().getCaption("CANCEL"));
    cancelButton.addActionListener(new CancelButtonActionListener());
    buttonPanel.add(cancelButton);

    basicPanel = new JPanel();
    basicLayout = new GridBagLayout();
    basicPanel.setLayout(basicLayout);
    // Odd rows 1 to 11 hold the label/field pairs, and even rows are 5-pixel gaps, three of which
    // also carry separators. Columns 0 and 3 are 5-pixel margins, column 1 holds labels and column
    // 2 holds fields.
    basicLayout.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5 };
    basicLayout.columnWidths = new int[] { 5, 0, 0, 5 };
    tabbedPane.add(DataModel.getDefault().getCaption("BASIC"), basicPanel);

    descriptionLabel = new JLabel();
    descriptionField = new JTextField();

    basicSeparator = new JSeparator();

    typeLabel = new JLabel();
    typeField = new JTextField();

    pathLabel = new JLabel();
    pathField = new JTextField();

    urlLabel = new JLabel();
    urlField = new JTextField();

    urlSeparator = new JSeparator();

    remarksLabel = new JLabel();
    remarksScrollPane = new JScrollPane();
    remarksArea = new JTextArea();

    remarksSeparator = new JSeparator();

    seqNumLabel = new JLabel();
    seqNumSpinner = new JSpinner();

    descriptionLabel.setText(DataModel.getDefault().getLabel(
        "SYS_MENU_DTL.DESCRIPTION"));

    basicSeparator.setBorder(null);

    typeLabel.setText(DataModel.getDefault().getLabel("TYPE"));
    // Type and path are shown but never edited or written back.
    typeField.setEditable(false);

    pathLabel.setText(DataModel.getDefault().getLabel("PATH"));
    pathField.setEditable(false);

    urlLabel.setText(DataModel.getDefault().getLabel("SYS_MENU_DTL.URL"));

    remarksLabel.setText(DataModel.getDefault().getLabel("SYS_MENU_DTL.REMARKS"));
    remarksScrollPane.setViewportView(remarksArea);
    // Ten rows by fifty columns sets the text area's preferred size, which largely fixes the
    // packed dialog's width and height.
    remarksArea.setRows(10);
    remarksArea.setColumns(50);

    seqNumLabel.setText(DataModel.getDefault().getLabel("SYS_MENU_DTL.SEQ_NUM"));
    ((JSpinner.DefaultEditor) seqNumSpinner.getEditor()).getTextField().setColumns(5);

    // The constraints arguments are gridx, gridy, gridwidth, gridheight, weightx, weighty, anchor,
    // fill, insets, ipadx and ipady. Labels have zero weight, so extra width goes to the fields in
    // column 2.
    basicPanel.add(descriptionLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));
    basicPanel.add(descriptionField, new GridBagConstraints(2, 1, 1, 1, 1, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    basicPanel.add(basicSeparator, new GridBagConstraints(1, 2, 2, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    basicPanel.add(typeLabel, new GridBagConstraints(1, 3, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));
    basicPanel.add(typeField, new GridBagConstraints(2, 3, 1, 1, 1, 0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));
    basicPanel.add(pathLabel, new GridBagConstraints(1, 5, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));
    basicPanel.add(pathField, new GridBagConstraints(2, 5, 1, 1, 1, 0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));
    basicPanel.add(urlLabel, new GridBagConstraints(1, 7, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));
    basicPanel.add(urlField, new GridBagConstraints(2, 7, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    basicPanel.add(urlSeparator, new GridBagConstraints(1, 8, 2, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    basicPanel.add(remarksLabel, new GridBagConstraints(1, 9, 1, 1, 0, 0,
        GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    // The remarks area is the only basic-tab cell with weighty 1 and fill BOTH, so it absorbs all
    // extra height when the dialog grows.
    basicPanel.add(remarksScrollPane, new GridBagConstraints(2, 9, 1, 1, 1, 1,
        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0,
            0, 0), 0, 0));
    basicPanel.add(remarksSeparator, new GridBagConstraints(1, 10, 2, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    basicPanel.add(seqNumLabel, new GridBagConstraints(1, 11, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));
    // Fill NONE keeps the spinner at its five-column width instead of stretching it.
    basicPanel.add(seqNumSpinner, new GridBagConstraints(2, 11, 1, 1, 1, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));

    functionPanel = new JPanel();
    functionLayout = new GridBagLayout();
    functionLayout.columnWidths = new int[] { 5, 0, 0, 5 };
    // Twenty-one entries cover rows 0 to 20. Components sit on odd rows 1 to 19 and the spacer
    // panel fills row 20.
    functionLayout.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0,
        5, 0, 5, 0, 5, 0, 5, 0, 5 };
    functionPanel.setLayout(functionLayout);
    // Added as the second tab, so removing it for path nodes leaves only the basic tab.
    tabbedPane.add(DataModel.getDefault().getCaption("SYS_FUNCTION"),
        functionPanel);

    funcIdLabel = new JLabel();
    funcIdField = new JTextField();

    funcNameLabel = new JLabel();
    funcNameField = new JTextField();

    moduleLabel = new JLabel();
    moduleField = new JTextField();

    methodLabel = new JLabel();
    methodField = new JTextField();

    parmStrLabel = new JLabel();
    parmStrField = new JTextField();

    privSelfChkLabel = new JLabel();
    privSelfChkBox = new JCheckBox();

    privIdLabel = new JLabel();
    privIdField = new JTextField();

    privNameLabel = new JLabel();
    privNameField = new JTextField();

    iconPathLabel = new JLabel();
    iconPathField = new JTextField();

    functionButton = new JButton();

    spacerPanel = new JPanel();

    funcIdLabel.setText(DataModel.getDefault().getLabel(
        "SYS_MENU_DTL.FUNC_ID"));
    // Every function field is read-only and is filled only from a record picked through the
    // function button. This keeps the id, name, module and privilege values together from one
    // selection.
    funcIdField.setEditable(false);

    funcNameLabel.setText(DataModel.getDefault().getLabel(
        "SYS_FUNCTION.FUNC_NAME"));
    funcNameField.setEditable(false);

    moduleLabel.setText(DataModel.getDefault()
        .getLabel("SYS_FUNCTION.MODULE"));
    moduleField.setEditable(false);

    methodLabel.setText(DataModel.getDefault()
        .getLabel("SYS_FUNCTION.METHOD"));
    methodField.setEditable(false);

    parmStrLabel.setText(DataModel.getDefault().getLabel(
        "SYS_FUNCTION.PARM_STR"));
    parmStrField.setEditable(false);

    privSelfChkLabel.setText(DataModel.getDefault().getLabel(
        "SYS_FUNCTION.PRIV_SELF_CHK"));
    // Disabled rather than made non-editable, since a check box has no editable mode.
    privSelfChkBox.setEnabled(false);

    privIdLabel
        .setText(DataModel.getDefault().getLabel("SYS_FUNCTION.PRIV_ID"));
    privIdField.setEditable(false);

    privNameLabel.setText(DataModel.getDefault().getLabel(
        "SYS_PRIVILEGE.PRIV_NAME"));
    privNameField.setEditable(false);

    iconPathLabel.setText(DataModel.getDefault().getLabel(
        "SYS_FUNCTION.ICON_PATH"));
    iconPathField.setEditable(false);

    functionButton.setText(DataModel.getDefault().getPopUp("SYS_FUNCTION"));
    functionButton.addActionListener(new FunctionButtonActionListener());

    functionPanel.add(funcIdLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    functionPanel.add(funcIdField, new GridBagConstraints(2, 1, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    functionPanel.add(funcNameLabel, new GridBagConstraints(1, 3, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    functionPanel.add(funcNameField, new GridBagConstraints(2, 3, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    functionPanel.add(moduleLabel, new GridBagConstraints(1, 5, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    functionPanel.add(moduleField, new GridBagConstraints(2, 5, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    functionPanel.add(methodLabel, new GridBagConstraints(1, 7, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    functionPanel.add(methodField, new GridBagConstraints(2, 7, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    functionPanel.add(parmStrLabel, new GridBagConstraints(1, 9, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    functionPanel.add(parmStrField, new GridBagConstraints(2, 9, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    functionPanel.add(privSelfChkLabel, new GridBagConstraints(1, 11, 1, 1, 0,
        0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
            0, 0), 0, 0));
    functionPanel.add(privSelfChkBox, new GridBagConstraints(2, 11, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    functionPanel.add(privIdLabel, new GridBagConstraints(1, 13, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    functionPanel.add(privIdField, new GridBagConstraints(2, 13, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    functionPanel.add(privNameLabel, new GridBagConstraints(1, 15, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    functionPanel.add(privNameField, new GridBagConstraints(2, 15, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    functionPanel.add(iconPathLabel, new GridBagConstraints(1, 17, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
            0, 0, 0), 0, 0));
    functionPanel.add(iconPathField, new GridBagConstraints(2, 17, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    functionPanel.add(functionButton, new GridBagConstraints(2, 19, 1, 1, 0, 0,
        GridBagConstraints.EAST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    // The weighted spacer in the last row takes all spare space, keeping the function fields
    // packed at the top.
    functionPanel.add(spacerPanel, new GridBagConstraints(1, 20, 2, 1, 1, 1,
        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0,
            0, 0), 0, 0));
  }

  private JTextField urlField;
  private JLabel urlLabel;

  private JPanel contentPanel;

  private JTabbedPane tabbedPane;

  private JButton confirmButton;
  private JButton cancelButton;

  private JPanel basicPanel;
  private JLabel descriptionLabel;
  private JTextField descriptionField;
  private JLabel typeLabel;
  private JSeparator basicSeparator;
  private JLabel pathLabel;
  private JTextField pathField;
  private JLabel remarksLabel;
  private JTextArea remarksArea;
  private JLabel seqNumLabel;
  private JSpinner seqNumSpinner;
  private JSeparator urlSeparator;
  private JSeparator remarksSeparator;
  private GridBagLayout basicLayout;
  private JPanel buttonPanel;

  private JPanel functionPanel;
  private GridBagLayout functionLayout;
  private JLabel funcIdLabel;
  private JTextField funcIdField;
  private JLabel funcNameLabel;
  private JTextField funcNameField;
  private JLabel moduleLabel;
  private JTextField moduleField;
  private JLabel methodLabel;
  private JTextField methodField;
  private JLabel parmStrLabel;
  private JTextField parmStrField;
  private JLabel privSelfChkLabel;
  private JCheckBox privSelfChkBox;
  private JLabel privIdLabel;
  private JTextField privIdField;
  private JButton functionButton;
  private JLabel privNameLabel;
  private JTextField privNameField;
  private JPanel spacerPanel;

  private JTextField typeField;
  private JLabel iconPathLabel;
  private JTextField iconPathField;
  private JScrollPane remarksScrollPane;

  /**
   * The caller's object: filled into the controls by showDialog and written back only on confirm.
   */
  private DesktopFrame.NodeInfo nodeInfo;
  /**
   * Stays false unless the confirm listener passes validation. Cancel resets it to false.
   */
  private boolean confirmed = false;

  /**
   * Confirm Button ActionListener.
   */
  private class ConfirmButtonActionListener implements ActionListener {
    public void actionPerformed(ActionEvent event) {
      // Trimming and writing back makes whitespace-only input count as empty and stores the
      // description without surrounding spaces. For example, "  Reports " becomes "Reports".
      descriptionField.setText(descriptionField.getText().trim());

      if (descriptionField.getText().length() == 0) {
        // The required-field sentence is used as a pattern, with the description caption as its
        // argument, and shown as an error over this dialog.
        JOptionPane.showMessageDialog(NodePropertyDialog.this, MessageFormat
            .format(DataModel.getDefault().getSentence(
                "MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption(
                "SYS_MENU_DTL.DESCRIPTION")), getTitle(),
            javax.swing.JOptionPane.ERROR_MESSAGE);

        descriptionField.requestFocus();

        // Returning here keeps the dialog open, with confirmed false and nodeInfo unchanged.
        return;
      }

      nodeInfo.description = descriptionField.getText();

      nodeInfo.url = urlField.getText();

      nodeInfo.remarks = remarksArea.getText();

      // The cast relies on the spinner's default number model holding Integer values.
      nodeInfo.seqNum = (Integer) seqNumSpinner.getValue();

      // Function values are written only for item nodes. For path nodes those nodeInfo fields keep
      // their previous values.
      if (!nodeInfo.isPath) {
        nodeInfo.funcId = funcIdField.getText();

        nodeInfo.funcName = funcNameField.getText();

        nodeInfo.module = moduleField.getText();

        nodeInfo.method = methodField.getText();

        nodeInfo.parmStr = parmStrField.getText();

        nodeInfo.privSelfChk = privSelfChkBox.isSelected();

        nodeInfo.privId = privIdField.getText();

        nodeInfo.privName = privNameField.getText();

        nodeInfo.iconPath = iconPathField.getText();
      }

      // confirmed must be set before dispose, because dispose ends the modal wait in showDialog,
      // which then returns this flag.
      confirmed = true;
      dispose();
    }
  }

  /**
   * Cancel Button ActionListener.
   */
  private class CancelButtonActionListener implements ActionListener {
    public void actionPerformed(ActionEvent event) {
      confirmed = false;
      dispose();
    }
  }

  /**
   * Function Button ActionListener.
   */
  private class FunctionButtonActionListener implements ActionListener {
    public void actionPerformed(ActionEvent event) {
      // A null result means nothing was chosen and leaves every field as it was.
      Record function = FunctionSelectDialog.select(NodePropertyDialog.this);

      if (function != null) {
        funcIdField.setText(function.getField("FUNC_ID").getString());
        // The record's DESCRIPTION field is shown as the function name.
        funcNameField.setText(function.getField("DESCRIPTION").getString());

        moduleField.setText(function.getField("MODULE").getString());
        methodField.setText(function.getField("METHOD").getString());

        parmStrField.setText(function.getField("PARM_STR").getString());

        // The stored flag is a string, and BoolStr turns it into the check box state.
        privSelfChkBox.setSelected(BoolStr.getBoolean(function.getField(
            "PRIV_SELF_CHK").getString()));
        privIdField.setText(function.getField("PRIV_ID").getString());

        privNameField.setText(function.getField("PRIV_NAME").getString());

        iconPathField.setText(function.getField("ICON_PATH").getString());

        // The function name fills the description only when it is blank. For example, an empty
        // description becomes the picked function's name, but an existing description is kept.
        if (descriptionField.getText().trim().length() == 0) {
          descriptionField.setText(funcNameField.getText());
        }
      }
    }
  }
}
