/*
 * Swing window that turns machine strings into check codes, one at a time or in batch. The license
 * panel holds the id and key, prefilled from MachineCkcGenerator.loadConfig when exactly one id is
 * configured and refilled whenever the id field loses focus. The single tab derives the machine id
 * from the machine string on focus loss. The batch tab edits rows of a StorageDataSet, where
 * changing MACH_STR clears the old code and sets MACH_ID. Generate first checks the key against
 * this machine, then writes codes for whichever tab is selected.
 */
package com.jalratro.workbench.desktop;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.util.Encrypter;
import com.jalratro.workbench.client.ClientInformation;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;

public class MachineCkcGeneratorFrame
    extends JFrame {
  private JTextField licenseIdField;
  private JLabel licenseIdLabel;
  private JTextField ckcField;
  private JLabel ckcLabel;
  private JTextField machineIdField;
  private JLabel machineIdLabel;
  private JTextField machStrField;
  private JLabel machStrLabel;
  private JTextField keyField;
  private JLabel keyLabel;
  private JButton closeButton;
  private JButton copyButton;
  private JButton generateButton;
  private JPanel southPanel;
  private JPanel licensePanel;
  private JTabbedPane tabbedPane;
  private JPanel singleModePanel;
  private JPanel batchModePanel;
  private JButton clearButton;
  private JPanel singleFillerPanel;
  private JToolBar toolBar;
  private JButton newLineButton;
  private JButton deleteLineButton;
  private JButton clearLinesButton;
  private TableScrollPane tableScrollPane;
  private JdbTable dataTable;
  private JPanel singleButtonPanel;
  /**
   * Rows with columns CODE, MACH_STR, MACH_ID and MACH_CKC; created and opened in buildLayout and
   * shown by dataTable.
   */
  private StorageDataSet dataSet;
  /**
   * License id to key map from MachineCkcGenerator.loadConfig; assigned in the constructor after
   * the layout exists and read by LicenseFieldFocusListener.
   */
  private Properties config;
  private static ResourceBundle messages = ResourceBundle.
                                           getBundle(MachineCkcGeneratorFrame.class.
      getPackage().getName() + ".Res");

  public MachineCkcGeneratorFrame() {
    setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

    try {
      // buildLayout must run first: dataSet, the buttons and the text fields used in the rest of
      // the constructor are all created there.
      buildLayout();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    pack();
    HelpManager.getDefault().registerHelpKey(getContentPane(),
                                             getClass().getName());
    setLocationRelativeTo(null);
    // Keeps the delete and clear toolbar buttons enabled only while a row exists or a new row is
    // being edited; both start disabled in buildLayout.
    dataSet.addDataChangeListener(new DataChangeAdapter() {
      public void dataChanged(DataChangeEvent event) {
        deleteLineButton.setEnabled(dataSet.isEditingNewRow() ||
                                    dataSet.getRowCount() > 0);
        clearLinesButton.setEnabled(deleteLineButton.isEnabled());
      }
    });
    // Installed after buildLayout so that the upper-casing document sits on the field built there;
    // the 8 matches the field's 8 columns.
    licenseIdField.setDocument(new DBPlainDocument(CharacterCase.upperCase, 8));

    try {
      config = MachineCkcGenerator.loadConfig();

      // Prefill happens only when exactly one id remains; with zero or several, the user types the
      // id and LicenseFieldFocusListener fills the key. For example, a file with help_system plus
      // one id entry still gives size 1, because loadConfig removes help_system.
      if (config.size() == 1) {
        final String licenseId = (String) config.keys().nextElement();

        if (licenseId != null) {
          licenseIdField.setText(licenseId);
          keyField.setText(config.getProperty(licenseId));
        }
      }

      // With both id and key present, the cursor moves straight to the machine string, the only
      // input still needed.
      if ( (licenseIdField.getText().length() > 0) &&
          (keyField.getText().length() > 0)) {
        machStrField.requestFocusInWindow();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private void buildLayout() throws Exception {
    dataSet = new StorageDataSet();

    // CODE is a free string column for the user's own label; it is not used in generation.
    Column column1 = new Column();
    column1.setColumnName("CODE");
    column1.setCaption(DataModel.getDefault().getCaption("CODE"));
    column1.setDataType(Variant.STRING);
    column1.setScale(30);
    column1.setWidth(6);

    Column column2 = new Column();
    // The other three columns take their definitions from SYS_MACHINE model names. MACH_ID and
    // MACH_CKC are read-only because only code fills them, through the MACH_STR change listener
    // and the generate action.
    column2.setModel("SYS_MACHINE.MACH_STR");
    column2.setHeaderForeground(SystemColor.activeCaption);
    column2.addColumnChangeListener(new ListDataSetMachStrColumnChangeListener());

    Column column3 = new Column();
    column3.setModel("SYS_MACHINE.MACH_ID");
    column3.setEditable(false);

    Column column4 = new Column();
    column4.setModel("SYS_MACHINE.MACH_CKC");
    column4.setEditable(false);
    dataSet.setColumns(new Column[] {
                       column1, column2, column3, column4});
    // The data set must be open before rows are inserted or dataTable is bound to it.
    dataSet.open();

    // The title substitutes the MACH_CKC caption into the GENERATOR_OF pattern.
    setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
        "GENERATOR_OF"), DataModel.getDefault().getCaption(
        "SYS_MACHINE.MACH_CKC")));
    licensePanel = new JPanel();

    GridBagLayout gridBagLayout1 = new GridBagLayout();
    licensePanel.setLayout(gridBagLayout1);
    licensePanel.setBorder(new TitledBorder(null,
        DataModel.getDefault().getCaption("LICENSE"),
        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null,
        null));
    // Layout regions: license panel NORTH, mode tabs CENTER, and Generate/Close SOUTH, shared by
    // both tabs.
    getContentPane().add(licensePanel, BorderLayout.NORTH);
    licenseIdLabel = new JLabel();
    licenseIdLabel.setText(DataModel.getDefault().getLabel("CODE"));
    licensePanel.add(licenseIdLabel,
                     new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                            GridBagConstraints.WEST,
                                            GridBagConstraints.NONE,
                                            new Insets(0, 5, 5, 0), 0, 0));
    licenseIdField = new JTextField();
    licenseIdField.setColumns(8);
    licenseIdField.addFocusListener(new LicenseFieldFocusListener());
    licensePanel.add(licenseIdField,
                     new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                            GridBagConstraints.CENTER,
                                            GridBagConstraints.HORIZONTAL,
                                            new Insets(0, 0, 5, 0), 0, 0));
    keyLabel = new JLabel();
    keyLabel.setText(DataModel.getDefault().getLabel("KEY"));
    licensePanel.add(keyLabel,
                     new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                                            GridBagConstraints.WEST,
                                            GridBagConstraints.NONE,
                                            new Insets(0, 5, 5, 0), 0, 0));
    keyField = new JTextField();
    keyField.setColumns(30);
    // Only the key field has weightx 1.0, so it takes all the extra width of the license row.
    licensePanel.add(keyField,
                     new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0,
                                            GridBagConstraints.CENTER,
                                            GridBagConstraints.HORIZONTAL,
                                            new Insets(0, 0, 5, 5), 0, 0));
    tabbedPane = new JTabbedPane(JTabbedPane.TOP);
    getContentPane().add(tabbedPane, BorderLayout.CENTER);
    singleModePanel = new JPanel();
    tabbedPane.addTab(DataModel.getDefault().getCaption("SINGLE_MODE"), null,
                      singleModePanel, null);

    GridBagLayout gridBagLayout2 = new GridBagLayout();
    singleModePanel.setLayout(gridBagLayout2);
    machStrLabel = new JLabel();
    singleModePanel.add(machStrLabel,
                        new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(5, 5, 0, 0), 0, 0));
    machStrLabel.setText(DataModel.getDefault().getLabel("SYS_MACHINE.MACH_STR"));
    machStrField = new JTextField();
    singleModePanel.add(machStrField,
                        new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(5, 0, 0, 5), 0, 0));

    machineIdLabel = new JLabel();
    singleModePanel.add(machineIdLabel,
                        new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(5, 5, 0, 0), 0, 0));
    machineIdLabel.setText(DataModel.getDefault().getLabel("SYS_MACHINE.MACH_ID"));

    machineIdField = new JTextField();
    singleModePanel.add(machineIdField,
                        new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(5, 0, 0, 5), 0, 0));
    machineIdField.setEditable(false);

    ckcLabel = new JLabel();
    singleModePanel.add(ckcLabel,
                        new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(5, 5, 0, 0), 0, 0));
    ckcLabel.setText(DataModel.getDefault().getLabel("SYS_MACHINE.MACH_CKC"));

    ckcField = new JTextField();
    singleModePanel.add(ckcField,
                        new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(5, 0, 0, 5), 0, 0));
    ckcField.setEditable(false);
    singleFillerPanel = new JPanel();
    // The filler spans both columns with weighty 1.0 and soaks up spare height, keeping the fields
    // at the top and the Clear/Copy buttons at the bottom.
    singleModePanel.add(singleFillerPanel,
                        new GridBagConstraints(0, 3, 2, 1, 0.0, 1.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.BOTH,
                                               new Insets(0, 0, 0, 0), 0, 0));
    singleFillerPanel.setLayout(new BorderLayout(0, 0));
    singleButtonPanel = new JPanel();
    singleModePanel.add(singleButtonPanel,
                        new GridBagConstraints(0, 4, 2, 1, 0.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.BOTH,
                                               new Insets(0, 0, 0, 0), 0, 0));

    FlowLayout flowLayout2 = new FlowLayout();
    flowLayout2.setAlignment(FlowLayout.RIGHT);
    flowLayout2.setVgap(5);
    flowLayout2.setHgap(5);
    singleButtonPanel.setLayout(flowLayout2);
    clearButton = new JButton();
    singleButtonPanel.add(clearButton);
    clearButton.addActionListener(new SingleClearButtonActionListener());
    clearButton.setText(DataModel.getDefault().getCaption("CLEAR"));
    copyButton = new JButton();
    singleButtonPanel.add(copyButton);
    copyButton.addActionListener(new CopyButtonActionListener());
    copyButton.setText(DataModel.getDefault().getCaption("COPY"));
    // This listener fills machineIdField when the machine string field loses focus, so the id
    // appears before Generate is pressed.
    machStrField.addFocusListener(new MachStrFieldFocusListener());
    batchModePanel = new JPanel();
    tabbedPane.addTab(DataModel.getDefault().getCaption("BATCH_MODE"), null,
                      batchModePanel, null);

    BorderLayout borderLayout1 = new BorderLayout();
    borderLayout1.setHgap(0);
    borderLayout1.setVgap(0);
    batchModePanel.setLayout(borderLayout1);
    toolBar = new JToolBar();
    toolBar.setName(DataModel.getDefault().getCaption("TOOL_BAR"));
    batchModePanel.add(toolBar, BorderLayout.NORTH);
    newLineButton = new JButton();
    newLineButton.addActionListener(new NewLineButtonActionListener());
    newLineButton.setIcon(new ImageIcon(
        getClass().getClassLoader().
        getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
    newLineButton.setToolTipText(DataModel.getDefault().getCaption("NEW_LINE"));
    toolBar.add(newLineButton);
    deleteLineButton = new JButton();
    deleteLineButton.addActionListener(new DeleteLineButtonActionListener());
    // Starts disabled because the data set is empty; the data change listener added in the
    // constructor enables it later.
    deleteLineButton.setEnabled(false);
    deleteLineButton.setIcon(new ImageIcon(
        getClass().getClassLoader().
        getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
    deleteLineButton.setToolTipText(DataModel.getDefault().getCaption(
        "DELETE_LINE"));
    toolBar.add(deleteLineButton);
    clearLinesButton = new JButton();
    clearLinesButton.addActionListener(new ClearLinesButtonActionListener());
    clearLinesButton.setEnabled(false);
    clearLinesButton.setIcon(new ImageIcon(
        getClass().getClassLoader().
        getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
    clearLinesButton.setToolTipText(DataModel.getDefault().getCaption(
        "CLEAR_LINES"));
    toolBar.add(clearLinesButton);
    tableScrollPane = new TableScrollPane();
    batchModePanel.add(tableScrollPane, BorderLayout.CENTER);
    dataTable = new JdbTable();
    dataTable.setDataSet(dataSet);
    tableScrollPane.setViewportView(dataTable);
    // Preferred size is counted in row heights, 20 wide by 10 tall; with a row height of 16 the
    // table asks for 320 by 160 pixels.
    tableScrollPane.setPreferredSize(new Dimension(
        dataTable.getRowHeight() * 20,
        dataTable.getRowHeight() * 10));
    southPanel = new JPanel();

    FlowLayout flowLayout1 = new FlowLayout();
    flowLayout1.setAlignment(FlowLayout.RIGHT);
    southPanel.setLayout(flowLayout1);
    getContentPane().add(southPanel, BorderLayout.SOUTH);
    generateButton = new JButton();
    // One Generate button serves both tabs; its listener checks which tab is selected.
    generateButton.addActionListener(new GenerateButtonActionListener());
    generateButton.setText(DataModel.getDefault().getCaption("GENERATE"));
    southPanel.add(generateButton);
    closeButton = new JButton();
    closeButton.addActionListener(new CloseButtonActionListener());
    closeButton.setText(DataModel.getDefault().getCaption("CLOSE"));
    southPanel.add(closeButton);
  }

  /**
   * Keeps MACH_ID in step with MACH_STR in a batch row. Both derived columns are nulled first, so
   * a code made for the old string never stays beside a new one. A non-empty string is decrypted
   * and split on ";", and the fourth piece becomes MACH_ID: decrypted text "a;b;c;M1" gives "M1",
   * while "a;b" leaves MACH_ID null.
   */
  private class ListDataSetMachStrColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant value) {
      dataSet.setAssignedNull("MACH_CKC");
      dataSet.setAssignedNull("MACH_ID");

      // An empty string skips decryption and leaves both columns null.
      if (value.getString().length() > 0) {
        final String[] machineField = Encrypter.decrypt(value.getString()).
            split(";");

        if (machineField.length >= 4) {
          dataSet.setString("MACH_ID", machineField[3]);
        }
      }
    }
  }

  private class NewLineButtonActionListener
      implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      dataSet.insertRow(false);
    }
  }

  private class DeleteLineButtonActionListener
      implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // Uses the same test as the button-enable rule, so a click with nothing to delete does
      // nothing.
      if (dataSet.isEditingNewRow() || dataSet.getRowCount() > 0) {
        dataSet.deleteRow();
      }
    }
  }

  private class SingleClearButtonActionListener
      implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      machStrField.setText("");
    }
  }

  private class CopyButtonActionListener
      implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // JTextComponent.copy copies only the selection to the system clipboard, so the whole code
      // is selected first.
      ckcField.selectAll();
      ckcField.copy();
    }
  }

  private class GenerateButtonActionListener
      implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      try {
        final String licenseId = licenseIdField.getText();
        // The key is decrypted with the typed license id, and the result must equal this machine's
        // decrypted string. A mismatch throws a bare exception, and so does any failure inside
        // decrypt; both reach the same handler.
        final String password = Encrypter.decrypt(licenseId, keyField.getText());

        if (!password.equals(Encrypter.decrypt(ClientInformation.
                                               getMachineString()))) {
          throw new Exception();
        }
      } catch (Exception ex) {
        // The handler puts focus on the key field, shows MSG_INVALID_KEY and returns, so no code
        // is generated with a rejected key.
        keyField.requestFocusInWindow();
        JOptionPane.showMessageDialog(MachineCkcGeneratorFrame.this,
                                      messages.getString("MSG_INVALID_KEY"),
                                      getTitle(), JOptionPane.ERROR_MESSAGE);
        return;
      }

      // Single mode writes one code from the current id and machine string fields.
      if (tabbedPane.getSelectedComponent() == singleModePanel) {
        ckcField.setText(Encrypter.generateCkc(licenseIdField.getText(),
            machStrField.getText()));
      } else {
        // post commits the row being edited so its MACH_STR is included; first and the inBounds
        // loop then overwrite MACH_CKC on every row, empty rows included.
        dataSet.post();
        dataSet.first();

        while (dataSet.inBounds()) {
          dataSet.setString("MACH_CKC",
                            Encrypter.generateCkc(licenseIdField.getText(),
              dataSet.getString("MACH_STR")));
          dataSet.next();
        }
      }
    }
  }

  private class CloseButtonActionListener
      implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      dispose();
    }
  }

  private class MachStrFieldFocusListener
      extends FocusAdapter {
    /**
     * Same decrypt-and-split as the batch column listener, but it runs even on empty text and
     * clears the id field when fewer than four pieces come back.
     */
    public void focusLost(FocusEvent e) {
      final String[] machineField = Encrypter.decrypt(machStrField.getText()).
          split(";");

      if (machineField.length >= 4) {
        machineIdField.setText(machineField[3]);
      } else {
        machineIdField.setText("");
      }
    }
  }

  private class LicenseFieldFocusListener
      extends FocusAdapter {
    public void focusLost(FocusEvent e) {
      // An unknown id makes getProperty return null, which setText treats as empty; the key stays
      // blank and focus does not move.
      keyField.setText(config.getProperty(licenseIdField.getText()));

      if (keyField.getText().length() > 0) {
        machStrField.requestFocusInWindow();
      }
    }
  }

  private class ClearLinesButtonActionListener
      implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // cancel discards a row still being edited first, so deleteAllRows also removes a new,
      // unposted row.
      dataSet.cancel();
      dataSet.deleteAllRows();
    }
  }

}
