/*
 * Collects a new menu's ID, a description and an optional menu to copy from, in a modal dialog
 * that hands them back through execute. When the window first opens, a background
 * VisibleWireWorker asks the SysMenu service for all menus and fills the source combo box, so the
 * combo stays empty until that call finishes. The New button checks that both text fields are
 * filled, then sets confirmed and disposes the dialog; Cancel clears confirmed and disposes it.
 * Disposing ends the modal setVisible call inside execute, which then copies the fields into the
 * caller's map and returns confirmed.
 */
package com.jalratro.workbench.desktop;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dx.dataset.CharacterCase;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.intf.SysMenu;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

public class MenuAddDialog
    extends JDialog {
  /**
   * Set true only by the New button after both fields pass validation. It stays false on Cancel
   * and on a title-bar close, since DISPOSE_ON_CLOSE disposes without touching it.
   */
  private boolean confirmed = false;

  public MenuAddDialog() {
    // Registered before the dialog can be shown, so that windowOpened starts the menu list load on
    // first display.
    this.addWindowListener(new ThisWindowListener());
    this.initComponents();
    // menuIdField exists only after initComponents, so its document is replaced here. The
    // DBPlainDocument is built with CharacterCase.upperCase and 30, which matches the 30 columns
    // the field is sized to.
    this.menuIdField.setDocument(new DBPlainDocument(CharacterCase.upperCase,
        30));
    // The row-3 spacer gets zero width and a height equal to the ID label's preferred width. pack
    // runs afterwards, so the dialog's size takes this height into account.
    this.spacerPanel.setPreferredSize(new Dimension(0,
        this.menuIdLabel.getPreferredSize().width));
    this.pack();
    HelpManager.getDefault().registerHelpKey(this.getContentPane(),
                                             this.getClass().getName());
  }

  /**
   * Blocks in setVisible until the dialog is disposed, because initComponents makes it modal. The
   * map is filled even after Cancel or a title-bar close, so a caller must check the returned flag
   * before using the values.
   */
  public boolean execute(HashMap<String, Object> values) {
    this.setVisible(true);
    values.put("MENU_ID", this.menuIdField.getText());
    values.put("DESCRIPTION", this.descriptionField.getText());
    String sourceMenuId = null;
    // The index is -1 while the list load has not finished, which leaves the source null. Choosing
    // the blank first entry gives its empty code string instead.
    if (this.sourceComboBox.getSelectedIndex() >= 0) {
      sourceMenuId = (String) ( (CodeValue) this.sourceComboBox.getSelectedItem()).code;
    }
    values.put("SOURCE_MENU_ID", sourceMenuId);

    return this.confirmed;
  }

  private void initComponents() {
    this.setTitle(DataModel.getDefault().getCaption("SYS_MENU"));
    this.setModal(true);
    this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

    this.formPanel = new JPanel();
    GridBagLayout formPanelLayout = new GridBagLayout();
    // Column 0 holds the labels at their natural width. Column 1 receives all extra horizontal
    // space.
    formPanelLayout.columnWeights = new double[] {
        0, 1};
    this.formPanel.setLayout(formPanelLayout);
    this.formPanel.setBorder(new TitledBorder(null,
        DataModel.getDefault().getCaption("CONTENT"), TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));
    this.getContentPane().add(this.formPanel, BorderLayout.CENTER);

    this.menuIdLabel = new JLabel();
    this.menuIdLabel.setText(DataModel.getDefault().getLabel(
        "SYS_MENU.MENU_ID"));
    this.formPanel.add(this.menuIdLabel,
                       new GridBagConstraints(0, 0, 1, 1, 0, 0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 5, 5, 0), 0, 0));

    this.menuIdField = new JTextField();
    this.menuIdField.setColumns(30);
    this.formPanel.add(this.menuIdField,
                       new GridBagConstraints(1, 0, 1, 1, 1, 0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 5, 5), 0, 0));

    this.descriptionLabel = new JLabel();
    this.descriptionLabel.setText(DataModel.getDefault().getLabel(
        "SYS_MENU.DESCRIPTION"));
    this.formPanel.add(this.descriptionLabel,
                       new GridBagConstraints(0, 1, 1, 1, 0, 0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 5, 5, 0), 0, 0));

    this.descriptionField = new JTextField();
    this.formPanel.add(this.descriptionField,
                       new GridBagConstraints(1, 1, 1, 1, 0, 0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 5, 5), 0, 0));

    this.sourceLabel = new JLabel();
    this.sourceLabel.setText(MessageFormat.format(DataModel.getDefault().
        getLabel("SOURCE_OF"), DataModel.getDefault().getCaption("DETAIL")));
    this.formPanel.add(this.sourceLabel,
                       new GridBagConstraints(0, 2, 1, 1, 0, 0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 5, 5, 0), 0, 0));

    this.sourceComboBox = new JComboBox();
    this.formPanel.add(this.sourceComboBox,
                       new GridBagConstraints(1, 2, 1, 1, 0, 0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 5, 5), 0, 0));

    this.spacerPanel = new JPanel();
    this.spacerPanel.setLayout(new BorderLayout());
    // This spacer is the only row with weighty 1. Extra height therefore collects below the three
    // field rows instead of spreading them apart.
    this.formPanel.add(this.spacerPanel,
                       new GridBagConstraints(1, 3, 1, 1, 0, 1,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    this.buttonPanel = new JPanel();
    this.getContentPane().add(this.buttonPanel, BorderLayout.EAST);
    GridBagLayout buttonPanelLayout = new GridBagLayout();
    // There are four rows: New, Cancel, a stretching spacer row (row weight 1) and a trailing
    // zero-size row. The column is at least 57 pixels wide, and both buttons fill it horizontally,
    // so they end up the same width.
    buttonPanelLayout.columnWidths = new int[] {
        57, 0};
    buttonPanelLayout.rowHeights = new int[] {
        23, 0, 0, 0};
    buttonPanelLayout.columnWeights = new double[] {
        1, Double.MIN_VALUE};
    buttonPanelLayout.rowWeights = new double[] {
        0, 0, 1, Double.MIN_VALUE};
    this.buttonPanel.setLayout(buttonPanelLayout);

    this.addButton = new JButton();
    this.addButton.addActionListener(new AddButtonActionListener());
    this.addButton.setText(DataModel.getDefault().getCaption("NEW"));
    this.buttonPanel.add(this.addButton,
                         new GridBagConstraints(0, 0, 1, 1, 0, 0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.HORIZONTAL,
                                                new Insets(5, 5, 0, 5), 0, 0));

    this.cancelButton = new JButton();
    this.cancelButton.addActionListener(new CancelButtonActionListener());
    this.cancelButton.setText(DataModel.getDefault().getCaption("CANCEL"));
    this.buttonPanel.add(this.cancelButton,
                         new GridBagConstraints(0, 1, 1, 1, 0, 0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.HORIZONTAL,
                                                new Insets(5, 5, 0, 5), 0, 0));

    this.buttonSpacerPanel = new JPanel();
    this.buttonPanel.add(this.buttonSpacerPanel,
                         new GridBagConstraints(0, 2, 1, 1, 0, 1,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.BOTH,
                                                new Insets(0, 0, 0, 0), 0, 0));
    this.buttonSpacerPanel.setLayout(new BorderLayout());

    // southPanel holds no components of its own; windowOpened passes it to the list worker's
    // attachDesktop call.
    this.southPanel = new JPanel();
    this.getContentPane().add(this.southPanel, BorderLayout.SOUTH);
    this.southPanel.setLayout(new BorderLayout());
  }

  private JPanel spacerPanel;
  private JTextField descriptionField;
  private JLabel descriptionLabel;
  private JTextField menuIdField;
  private JLabel menuIdLabel;
  private JButton cancelButton;
  private JButton addButton;
  private JPanel buttonPanel;
  private JPanel formPanel;
  private JPanel buttonSpacerPanel;
  private JPanel southPanel;
  private JLabel sourceLabel;
  private JComboBox sourceComboBox;

  private class ThisWindowListener
      extends WindowAdapter {
    public void windowOpened(WindowEvent e) {
      VisibleWireWorker sourceWorker = new VisibleWireWorker(
          MenuAddDialog.this.getTitle()) {
        // Calls SysMenu.list through an RMIProxy stub on the default consumer's session. list is
        // seeded with an empty TransientRecordSet to receive the rows, and echo receives a
        // message. A false return is turned into an Exception carrying echo.value.
        protected Object work() throws Throwable {
          VariantHolder list = new VariantHolder();
          list.value = new TransientRecordSet();
          VariantHolder echo = new VariantHolder();

          boolean ok = ( (SysMenu) new RMIProxy(Consumer.getDefaultConsumer().
                        getSession()).newStub(SysMenu.class)).
                  list(null, list, echo);

          if (!ok) {
            throw new Exception( (String) echo.value);
          }

          return list.value;
        }

        // Builds the combo model from the returned RecordSet. A blank CodeValue comes first, then
        // one CodeValue per record from MENU_ID and DESCRIPTION, in record order. For example,
        // three menus returned give four entries, and selecting index 0 makes "no source" the
        // default.
        protected void finished() {
          RecordSet result = (RecordSet) this.getValue();
          Vector<CodeValue> v = new Vector<CodeValue> ();
          v.add(new CodeValue("", ""));
          for (int i = 0; i < result.recordCount(); i++) {
            v.add(new CodeValue(result.getRecord(i).getField("MENU_ID").
                                getString(),
                                result.getRecord(i).getField("DESCRIPTION").
                                getString()));
          }
          DefaultComboBoxModel sourceComboBoxModel = new DefaultComboBoxModel(v);
          MenuAddDialog.this.sourceComboBox.setModel(sourceComboBoxModel);
          MenuAddDialog.this.sourceComboBox.setSelectedIndex(0);
        }
      };

      // The worker is attached to the dialog's title and southPanel, with null for the last
      // argument, before start() launches it.
      sourceWorker.attachDesktop(MenuAddDialog.this.getTitle(),
                                 3,
                                 MenuAddDialog.this.southPanel
                                 , null
                                 );
      sourceWorker.start();
    }
  }

  private class AddButtonActionListener
      implements ActionListener {
    /**
     * Validates MENU_ID first, then DESCRIPTION. The first empty field shows an error naming its
     * caption and returns, leaving the dialog open and confirmed unchanged.
     */
    public void actionPerformed(ActionEvent e) {
      MenuAddDialog.this.menuIdField.setText(MenuAddDialog.this.menuIdField.
                                             getText());
      if (MenuAddDialog.this.menuIdField.getText().length() == 0) {
        JOptionPane.showMessageDialog(MenuAddDialog.this,
                                      MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().
            getCaption("SYS_MENU.MENU_ID")),
                                      MenuAddDialog.this.getTitle(),
                                      JOptionPane.ERROR_MESSAGE);
        return;
      }

      MenuAddDialog.this.descriptionField.setText(MenuAddDialog.this.
                                                  descriptionField.getText());
      if (MenuAddDialog.this.descriptionField.getText().length() == 0) {
        JOptionPane.showMessageDialog(MenuAddDialog.this,
                                      MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().
            getCaption("SYS_MENU.DESCRIPTION")),
                                      MenuAddDialog.this.getTitle(),
                                      JOptionPane.ERROR_MESSAGE);
        return;
      }

      // Set before dispose so that execute, which resumes once the dialog is gone, sees true.
      MenuAddDialog.this.confirmed = true;
      MenuAddDialog.this.dispose();
    }
  }

  private class CancelButtonActionListener
      implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // Reset explicitly so execute reports false after Cancel.
      MenuAddDialog.this.confirmed = false;
      MenuAddDialog.this.dispose();
    }
  }
}
