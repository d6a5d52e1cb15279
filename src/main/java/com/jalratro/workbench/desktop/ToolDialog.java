/*
 * A modal dialog for editing a list of tool names and commands stored as a properties file. When
 * the window opens, loadTools reads the file into a two-column StorageDataSet sorted by name. The
 * New, Delete, Save, Cancel and Close buttons work on that set. An edit listener refuses rows
 * lacking a name or command and enables Save and Cancel on any change. saveTools writes every row
 * back to the file. edit shows the dialog and reports whether any save found pending changes.
 */
package com.jalratro.workbench.desktop;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.ErrorResponse;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.LaunchDirectory;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class ToolDialog extends JDialog {
  private JPanel listPanel;
  private TableScrollPane scrollPane;
  private JdbTable table;
  private JPanel buttonPanel;
  private JButton addButton;
  private GridBagLayout buttonLayout;
  private JButton deleteButton;
  private JPanel spacerPanel;
  private JButton closeButton;
  private JButton saveButton;
  private JButton cancelButton;
  private StorageDataSet dataSet;
  private boolean modified = false;

  public ToolDialog(Frame frame) {
    super(frame);
    
    // Errors from initComponents are swallowed, and pack still runs.
    try {
      initComponents();
    } catch (Exception e) {
    }

    this.pack();
    
    // Only the Frame-owned form registers a help key, keyed on the class name.
    HelpManager.getDefault().registerHelpKey(getContentPane(),
        this.getClass().getName());
  }

  public ToolDialog(Dialog dialog) {
    super(dialog);
    try {
      initComponents();
    } catch (Exception e) {
    }

    this.pack();
  }

  private void loadTools() {
    try {
      dataSet.empty();
      
      // startLoading hands back one Variant per column. They are filled before each loadRow, and
      // loading mode ends in the finally block.
      Variant[] variants = dataSet.startLoading(null, 8, false);
      Properties properties = new Properties();

      InputStream inputStream = ResourceLocater.loadStream(
          Workbench.toolsFileName);
      
      // A missing tools file leaves the list empty instead of failing.
      if (inputStream != null) {
        properties.load(inputStream);
        inputStream.close();
      }

      // Properties keys come back in no set order, which is why the rows are sorted after loading.
      Iterator i = properties.keySet().iterator();
      
      while (i.hasNext()) {
        String tool_Name = (String) i.next();
        String command = properties.getProperty(tool_Name);
        
        variants[dataSet.getColumn("TOOL_NAME").getOrdinal()].setString(tool_Name);
        variants[dataSet.getColumn("COMMAND").getOrdinal()].setString(command);
        dataSet.loadRow();
      }
      
      // Accepts the loaded rows as the base state, so changesPending stays false until the user
      // edits. The sort is then by TOOL_NAME in the default locale.
      dataSet.mergeChanges(false);
      dataSet.setSort(new SortDescriptor("UIDX$", new String[] 
          {"TOOL_NAME"},
        new boolean[1], Locale.getDefault().toString(),
        3));
      dataSet.first();
      
      deleteButton.setEnabled(dataSet.getRowCount() > 0);
    } catch (Exception e) {
      JOptionPane.showMessageDialog(this, ExceptionFormat.format(e),
          getTitle(), JOptionPane.ERROR_MESSAGE);
    } finally {
      // Runs even when reading fails, so the set always leaves loading mode.
      dataSet.endLoading();
    }
  }

  private void saveTools() {
    // Worked out before the merge below clears pending changes. Once true, it stays true for the
    // life of the dialog.
    modified = modified || dataSet.changesPending();

    try {
      Properties properties = new Properties();

      dataSet.first();
      
      // Walks every row from the first. If two rows share a TOOL_NAME, the later row's command
      // wins, because put replaces the earlier value.
      while (dataSet.inBounds()) {
        properties.put(dataSet.getString("TOOL_NAME"), 
            dataSet.getString("COMMAND"));
        dataSet.next();
      }
      
      FileOutputStream fileOutputStream = new FileOutputStream(
          LaunchDirectory.getFileName(Workbench.toolsFileName));
      
      properties.store(fileOutputStream, null);
      fileOutputStream.close();
      // After the write, changes are merged, so a later Cancel resets to the saved rows, not to
      // the loaded ones.
      dataSet.mergeChanges(false);
      dataSet.first();
    } catch (Exception e) {
      JOptionPane.showMessageDialog(this, ExceptionFormat.format(e),
          getTitle(), JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Returns false without showing anything when owner is null or is neither a Frame nor a Dialog.
   * The dialog is modal, so setVisible blocks until it is disposed, and modified is read only
   * after it closes.
   */
  public static boolean edit(Window owner) {
    if (owner == null || !(owner instanceof Frame || owner instanceof Dialog))
      return false;
    
    ToolDialog d;

    if (owner instanceof Frame)
      d = new ToolDialog((Frame) owner);
    else
      d = new ToolDialog((Dialog) owner);

    d.setLocationRelativeTo(owner);
    d.pack();    
    d.setVisible(true);

    return d.modified;
  }

  private void initComponents() throws Exception {
    this.setModal(true);

    // Rows are read when the window opens, after every component exists. deleteButton's state is
    // set at that point.
    this.addWindowListener(new WindowAdapter() {

      @Override
      public void windowOpened(WindowEvent event) {
        loadTools();
      }
      
    });
    this.setTitle(MessageFormat.format(
        DataModel.getDefault().getCaption("CONFIGURER_OF"), 
        new Object[] {DataModel.getDefault().getCaption("TOOL")}));

    dataSet = new StorageDataSet();
    // The listener checks each row as it posts and turns Save and Cancel on when data changes.
    dataSet.addEditListener(new ListDataSetEditListener());

    Column column1 = new Column();
    column1.setModel("TOOL.TOOL_NAME");

    Column column2 = new Column();
    column2.setModel("TOOL.COMMAND");

    dataSet.setColumns(new Column[] {column1, column2});

    listPanel = new JPanel();
    this.getContentPane().add(listPanel);
    listPanel.setLayout(new BorderLayout());
    listPanel.setBorder(new TitledBorder(null,DataModel.getDefault().getCaption(
        "LIST"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null,
        null));

    scrollPane = new TableScrollPane();
    listPanel.add(scrollPane);

    table = new JdbTable();
    scrollPane.setPreferredSize(new Dimension(table.getRowHeight() * 15, 
        table.getRowHeight() * 10));
    table.setDataSet(dataSet);
    scrollPane.getViewport().add(table);

    buttonPanel = new JPanel();
    this.getContentPane().add(buttonPanel, BorderLayout.EAST);

    buttonLayout = new GridBagLayout();
    // A single button column with 5-pixel gaps. Rows 1, 3, 5 and 7 hold New, Delete, Save and
    // Cancel. The weight-1 spacer in row 8 pushes Close down to row 9.
    buttonLayout.columnWidths = new int[] {5, 0, 5};
    buttonLayout.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
    buttonPanel.setLayout(buttonLayout);

    addButton = new JButton();
    addButton.addActionListener(new AddButtonActionListener());
    addButton.setText(DataModel.getDefault().getCaption("NEW"));
    buttonPanel.add(addButton, new GridBagConstraints(1, 1, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(
            0, 0, 0, 0), 0, 0));

    deleteButton = new JButton();
    deleteButton.addActionListener(new RemoveButtonActionListener());
    // Delete, Save and Cancel start disabled until loading or editing enables them.
    deleteButton.setEnabled(false);
    deleteButton.setText(DataModel.getDefault().getCaption("DELETE"));
    buttonPanel.add(deleteButton, new GridBagConstraints(1, 3, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(
            0, 0, 0, 0), 0, 0));

    saveButton = new JButton();
    saveButton.addActionListener(new SaveButtonActionListener());
    saveButton.setEnabled(false);
    saveButton.setText(DataModel.getDefault().getCaption("SAVE"));
    buttonPanel.add(saveButton, new GridBagConstraints(1, 5, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(
            0, 0, 0, 0), 0, 0));

    cancelButton = new JButton();
    cancelButton.setEnabled(false);
    cancelButton.addActionListener(new CancelButtonActionListener());
    cancelButton.setText(DataModel.getDefault().getCaption("CANCEL"));
    buttonPanel.add(cancelButton, new GridBagConstraints(1, 7, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(
            0, 0, 0, 0), 0, 0));

    spacerPanel = new JPanel();
    spacerPanel.setLayout(new BorderLayout());
    buttonPanel.add(spacerPanel, new GridBagConstraints(1, 8, 1, 1, 0, 1,
        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,
            0, 0, 0), 0, 0));

    closeButton = new JButton();
    closeButton.addActionListener(new CloseButtonActionListener());
    closeButton.setText(DataModel.getDefault().getCaption("CLOSE"));
    buttonPanel.add(closeButton, new GridBagConstraints(1, 9, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(
            0, 0, 0, 0), 0, 0));
  }

  private class AddButtonActionListener implements ActionListener {

    public void actionPerformed(ActionEvent event) {
      try {
        // An open edit is posted first, which runs the checks in updating. If they throw, the
        // error is shown and no row is added.
        if (dataSet.isEditing())
          dataSet.post();

        dataSet.addRow(new DataRow(dataSet));
        deleteButton.setEnabled(true);
        saveButton.setEnabled(true);
        cancelButton.setEnabled(true);
      } catch (Exception e) {
        JOptionPane.showMessageDialog(ToolDialog.this, 
            ExceptionFormat.format(e), ToolDialog.this.getTitle(), 
            JOptionPane.ERROR_MESSAGE);
      }
    }
  }

  private class RemoveButtonActionListener implements ActionListener {

    public void actionPerformed(ActionEvent event) {
      // An empty set has nothing to delete.
      if (dataSet.getRowCount() == 0)
        return;

      dataSet.deleteRow();
      deleteButton.setEnabled(dataSet.getRowCount() > 0);
      // After a delete, Save and Cancel follow whether any change is still pending.
      saveButton.setEnabled(dataSet.changesPending());
      cancelButton.setEnabled(dataSet.changesPending());
    }
  }

  private class SaveButtonActionListener implements ActionListener {

    public void actionPerformed(ActionEvent event) {
      saveTools();
      saveButton.setEnabled(false);
      cancelButton.setEnabled(false);
    }
  }

  private class CancelButtonActionListener implements ActionListener {

    public void actionPerformed(ActionEvent event) {
      // cancel drops the edit in progress. reset then returns the set to its last merged state,
      // which is the load or the last save.
      dataSet.cancel();
      dataSet.reset();
      dataSet.first();
      saveButton.setEnabled(false);
      cancelButton.setEnabled(false);
    }
  }

  private class CloseButtonActionListener implements ActionListener {

    public void actionPerformed(ActionEvent event) {
      // Closing with pending changes saves them through the Save button instead of discarding
      // them.
      if (dataSet.changesPending())
        saveButton.doClick();

      ToolDialog.this.dispose();
    }
  }

  private class ListDataSetEditListener extends EditAdapter {

    /**
     * A row posts only when TOOL_NAME and COMMAND are both non-blank. A whitespace-only value
     * counts as blank. The name is checked first, so a row blank in both reports TOOL_NAME.
     */
    public void updating(DataSet dataset, ReadWriteRow readwriterow, ReadRow readrow)
      throws Exception {
      if (!dataset.isNull("TOOL_NAME") && 
          dataset.getString("TOOL_NAME").trim().length() != 0) {
        if (dataset.isNull("COMMAND") || 
            dataset.getString("COMMAND").trim().length() == 0)
          throw new ColumnRequiredException(readwriterow
              .getColumn("COMMAND"), table);
      } else
        throw new ColumnRequiredException(readwriterow
            .getColumn("TOOL_NAME"), table);
    }

    /**
     * Any change to the set enables Save and Cancel.
     */
    public void modifying(DataSet set) {
        saveButton.setEnabled(true);
        cancelButton.setEnabled(true);
    }

    public void updateError(DataSet dataset, ReadWriteRow readwriterow, 
        DataSetException datasetexception, ErrorResponse errorresponse) {
      // Aborts the failing update and shows its exception in an error box titled with the dialog's
      // title.
      errorresponse.abort();
      JOptionPane.showMessageDialog(ToolDialog.this, 
          ExceptionFormat.format(datasetexception),
          ToolDialog.this.getTitle(), JOptionPane.ERROR_MESSAGE);
    }
  }
}
