/*
 * Modal dialog that keeps a list of connection settings, each stored as a ".con" properties file.
 * The settings are shown in an editable table backed by an in-memory StorageDataSet. When the
 * window opens, every file found is loaded as one row. Add, Delete and cell edits stay pending in
 * the data set until Save. Save turns the pending records into file writes and deletes. Cancel
 * returns the rows to the last loaded or saved state. Port and service are kept mutually
 * exclusive, and each row is checked before it is posted. edit() shows the dialog and reports
 * whether anything was saved.
 */
package com.jalratro.workbench.desktop;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ItemListDescriptor;
import com.borland.dx.dataset.ProviderHelp;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.ErrorResponse;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.LaunchDirectory;
import com.jalratro.econnect.util.LaunchPath;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * 客户端/服务端连接信息查询/输入对话框。
 */
public class ConnectionDialog
    extends JDialog {
  private JPanel
    tablePanel;
  private TableScrollPane
    tableScrollPane;
  private JdbTable
    table;
  private JPanel
    buttonPanel;
  private JButton
    addButton;
  private GridBagLayout
    buttonLayout;
  private JButton
    removeButton;
  private JPanel
    spacerPanel;
  private JButton
    closeButton;
  private JButton
    saveButton;
  private JButton
    cancelButton;
  private StorageDataSet
    dataSet;
  /**
   * Becomes true once a save finds at least one pending record and then stays true; edit returns
   * it after the modal dialog closes.
   */
  private boolean
    changed = false;
  /**
   * Creates new form ConnectionDialog
   */
  public ConnectionDialog(Frame frame) {
    // There are two constructors so that edit can parent the dialog to either a Frame or a Dialog;
    // both build the same components.
    super(frame);

    try {
      initComponents();
    }
    catch (java.lang.Exception ignore) {
    }

    pack();

    HelpManager.getDefault().registerHelpKey(getContentPane(),
                                             getClass().getName());
  }

  /**
   * Creates new form ConnectionDialog
   */
  public ConnectionDialog(Dialog dialog) {
    super(dialog);

    try {
      initComponents();
    }
    catch (java.lang.Exception ignore) {
    }

    pack();

    HelpManager.getDefault().registerHelpKey(getContentPane(),
                                             getClass().getName());
  }

  /**
   * Runs from windowOpened, so each dialog loads the files afresh. The data set is emptied and
   * bulk-loaded, then the loaded rows are merged so they do not count as pending. It is then
   * sorted by name, and Delete is enabled only if a row exists.
   */
  private void loadConnections() {
    dataSet.empty();
    // The single Variant buffer returned here is reused for every row, which is why the loop
    // clears every slot before filling it; otherwise a field missing from one file would keep the
    // previous file's value.
    Variant[] values = dataSet.startLoading(null, 8, false);
    java.util.ArrayList list = new java.util.ArrayList();
    String[] names = LaunchPath.listFileNames(".con");

    for (String file : names) {
      // Drops the four-character ".con" extension, e.g. "office.con" becomes the connection name
      // "office".
      list.add(file.substring(0, file.length() - 4));
    }
    try {
      for (String entry : (java.util.ArrayList<String>)list) {
        for (int i = 0; i < values.length; i++) {
          values[i].setAssignedNull();
        }
        values[dataSet.getColumn("CON_NAME").getOrdinal()].setString(entry);
        Properties settings = new Properties();
        java.io.InputStream stream =
            ResourceLocater.loadStream(entry + ".con");
        // If no stream is found, the properties stay empty and the row loads with only CON_NAME
        // set.
        if (stream != null) {
          settings.load(stream);
          stream.close();
        }
        values[dataSet.getColumn("CON_ALIAS").getOrdinal()].setString(settings.
            getProperty("alias"));
        values[dataSet.getColumn("HOST").getOrdinal()].setString(settings.
            getProperty("host"));
        String s = settings.getProperty("port");
        // PORT is left null when the property is missing or empty. A non-numeric value makes
        // BigDecimal throw, which ends the loop and is reported by the catch below.
        if ( (s != null) && (s.length() > 0)) {
          values[dataSet.getColumn("PORT").getOrdinal()].setBigDecimal(new java.
              math.BigDecimal(settings.getProperty("port")));
        }
        values[dataSet.getColumn("SERVICE").getOrdinal()].setString(settings.
            getProperty("service"));
        values[dataSet.getColumn("ALT_LIST").getOrdinal()].setString(settings.
            getProperty("alternative_list"));
        dataSet.loadRow();
      }
      // Merging the loaded rows makes them the baseline, so saveChanges later sees only the user's
      // edits and Cancel's reset returns to this state.
      dataSet.mergeChanges(false);
      // Sorts on CON_NAME in the default locale; the one-element boolean array defaults to false,
      // giving a single ascending key.
      dataSet.setSort(new com.borland.dx.dataset.SortDescriptor("UIDX$",
          new
          String[] {
          "CON_NAME"}
          , new boolean[1],
          java.util.Locale.
          getDefault().toString(), 3));
      removeButton.setEnabled(dataSet.getRowCount() > 0);
    }
    catch (Exception e) {
      JOptionPane.showMessageDialog(this, ExceptionFormat.format(e), getTitle(),
                                    JOptionPane.ERROR_MESSAGE);
    }
    finally {
      // In finally so that the data set always leaves loading mode, even when a file fails to
      // read.
      dataSet.endLoading();
    }
    dataSet.first();
  }

  /**
   * Collects all pending inserts, updates and deletes into a DeltaRecordSet. It then builds a map
   * from connection name to Properties, where a Properties value means write the file and null
   * means delete it, and applies the map to the files. Because later records overwrite earlier
   * keys, renaming "lab" to "lab2" and then inserting a new "lab" leaves "lab" mapped to settings
   * rather than null, so the file is rewritten instead of deleted.
   */
  private void saveChanges() {
    DeltaRecordSet dirty = new DeltaRecordSet();
    DataSetHelper.saveToDeltaRecordSet(dataSet, dirty, true, false);
    // Set before the writes, so it records that something was pending even if a write then fails.
    changed = changed || (dirty.recordCount() > 0);
    try {
      boolean success = false;
      try {
        HashMap map = new HashMap();
        for (int i = 0; i < dirty.recordCount(); i++) {
          switch (dirty.getState(i)) {
            // deleted
            case 3: {
              map.put(dirty.getNewRecord(i).getField("CON_NAME").getString(),
                      null);
              break;
            }
            // inserted
            case 1: {
              String name = dirty.getNewRecord(i).getField("CON_NAME").getString();
              Properties settings = new Properties();
              // A null alias is left out of the file entirely, so loading reads it back as null.
              if (!dirty.getNewRecord(i).getField("CON_ALIAS").isNull()) {
                settings.setProperty("alias",
                                     dirty.getNewRecord(i).getField("CON_ALIAS").
                                     getString());
              }
              settings.setProperty("host", dirty.getNewRecord(i).getField("HOST").
                                   getString());
              settings.setProperty("port", dirty.getNewRecord(i).getField("PORT").
                                   toString());
              settings.setProperty("service",
                                   dirty.getNewRecord(i).getField("SERVICE").
                                   getString());
              settings.setProperty("alternative_list",
                                   dirty.getNewRecord(i).getField("ALT_LIST").
                                   getString());
              map.put(name, settings);
              break;
            }
            // updated
            case 2: {
              String name = dirty.getNewRecord(i).getField("CON_NAME").getString();
              String oldName = dirty.getOldRecord(i).getField("CON_NAME").
                  getString();
              // A rename schedules the old file for deletion, e.g. "lab" renamed to "lab2" maps
              // lab to null and lab2 to its settings.
              if (!name.equals(oldName)) {
                map.put(oldName, null);
              }
              Properties settings = new Properties();
              if (!dirty.getNewRecord(i).getField("CON_ALIAS").isNull()) {
                settings.setProperty("alias",
                                     dirty.getNewRecord(i).getField("CON_ALIAS").
                                     getString());
              }
              settings.setProperty("host", dirty.getNewRecord(i).getField("HOST").
                                   getString());
              settings.setProperty("port", dirty.getNewRecord(i).getField("PORT").
                                   toString());
              settings.setProperty("service",
                                   dirty.getNewRecord(i).getField("SERVICE").
                                   getString());
              settings.setProperty("alternative_list",
                                   dirty.getNewRecord(i).getField("ALT_LIST").
                                   getString());
              map.put(name, settings);
              break;
            }
          }
        }
        // Null entries delete the file if it exists; other entries overwrite the whole file with
        // Properties.store, so nothing from an older version of that file survives.
        for (Object pair : map.keySet()) {
          String name = (String)pair;
          java.io.File file = new java.io.File(LaunchDirectory.getFileName(name +
              ".con"));
          Properties settings = (Properties)map.get(name);
          if (settings == null) {
            if (file.exists()) {
              file.delete();
            }
          }
          else {
            java.io.FileOutputStream output =
                new java.io.FileOutputStream(file);
            settings.store(output, null);
            output.close();
          }
        }
        // Reached only after every map entry has been applied; the finally block passes this flag
        // so a failure leaves the rows pending for another Save or a Cancel.
        success = true;
      }
      finally {
        dataSet.resetPendingStatus(success);
        ProviderHelp.endResolution(dataSet.getStorageDataSet());
      }
    }
    catch (Exception e) {
      JOptionPane.showMessageDialog(this, ExceptionFormat.format(e), getTitle(),
                                    JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Returns false without showing anything when the parent is null or neither a Frame nor a
   * Dialog. The dialog is modal, so setVisible blocks until it is disposed, and the saved flag is
   * read afterwards.
   */
  public static boolean edit(java.awt.Window parent) {
    if ( (parent == null) ||
        ( ! (parent instanceof Frame) && ! (parent instanceof Dialog))) {
      return false;
    }
    ConnectionDialog dialog;
    if (parent instanceof Frame) {
      dialog = new ConnectionDialog( (Frame)parent);
    }
    else {
      dialog = new ConnectionDialog( (Dialog)parent);
    }
    dialog.setLocationRelativeTo(parent);
    dialog.pack();
    dialog.setVisible(true);

    return dialog.changed;
  }

  /**
   * Builds the data set, its columns and listeners, and the table with its button column. The
   * column models name CONNECTION fields, and the SERVICE column offers a pick list built from the
   * ".svc" files found.
   */
  private void initComponents() throws Exception {
    setModal(true);
    // Loading is hooked to the window-open event rather than done here, so it runs after pack and
    // positioning.
    addWindowListener(new ThisWindowListener());
    this.setTitle(MessageFormat.
                  format(DataModel.getDefault().getCaption("CONFIGURER_OF"),
                         DataModel.getDefault().getCaption("CONNECTION")));

    dataSet = new StorageDataSet();
    dataSet.addEditListener(new ListDataSetEditListener());

    Column col1 = new Column();
    col1.setModel("CONNECTION.CON_NAME");
    Column col2 = new Column();
    col2.setModel("CONNECTION.CON_ALIAS");
    Column col3 = new Column();
    col3.setModel("CONNECTION.HOST");
    Column col4 = new Column();
    col4.addColumnChangeListener(new ListDataSetPortColumnChangeListener());
    col4.setModel("CONNECTION.PORT");
    Column col5 = new Column();
    col5.addColumnChangeListener(new ListDataSetServiceColumnChangeListener());
    col5.setModel("CONNECTION.SERVICE");
    java.util.ArrayList list = new java.util.ArrayList();
    String[] names = LaunchPath.listFileNames(".svc");
    // Service choices are ".svc" file names without their four-character extension, e.g.
    // "main.svc" becomes "main".
    for (String file : names) {
      list.add(file.substring(0, file.length() - 4));
    }
    col5.setItemList(new ItemListDescriptor(list.toArray(), true));
    Column col6 = new Column();
    col6.setModel("CONNECTION.ALT_LIST");
    dataSet.setColumns(new Column[] {
                       col1,
                       col2,
                       col3,
                       col4,
                       col5,
                       col6}
                       );

    tablePanel = new JPanel();
    getContentPane().add(tablePanel);
    tablePanel.setLayout(new BorderLayout());
    tablePanel.setBorder(new TitledBorder(null,
                                          DataModel.getDefault().getCaption(
        "LIST"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION));

    tableScrollPane = new TableScrollPane();
    tablePanel.add(tableScrollPane);
    table = new JdbTable();
    // The scroll pane size scales with the table's row height: a 16-pixel row gives 336 by 240
    // pixels.
    tableScrollPane.setPreferredSize(new Dimension(21 * table.getRowHeight(),
        15 * table.getRowHeight()));
    table.setDataSet(dataSet);
    tableScrollPane.getViewport().add(table);

    buttonPanel = new JPanel();
    getContentPane().add(buttonPanel, BorderLayout.EAST);
    buttonLayout = new GridBagLayout();
    // Zero-width column and zero-height rows size to their content between 5-pixel gaps. Buttons
    // sit in rows 1, 3, 5 and 7, and the spacer in row 8 has the only vertical weight, so it
    // absorbs extra height and keeps Close at the bottom in row 9.
    buttonLayout.columnWidths = new int[] {
        5, 0, 5};
    buttonLayout.rowHeights = new int[] {
        5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
    buttonPanel.setLayout(buttonLayout);

    addButton = new JButton();
    addButton.addActionListener(new AddButtonActionListener());
    addButton.setText(DataModel.getDefault().getCaption("NEW"));
    buttonPanel.add(addButton,
                    new GridBagConstraints(1, 1, 1, 1, 0.0,
                                           0.0, GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    removeButton = new JButton();
    removeButton.addActionListener(new RemoveButtonActionListener());
    // Delete, Save and Cancel start disabled; loading enables Delete when rows exist, and the
    // first edit enables Save and Cancel through the modifying callback.
    removeButton.setEnabled(false);
    removeButton.setText(DataModel.getDefault().getCaption("DELETE"));
    buttonPanel.add(removeButton,
                    new GridBagConstraints(1, 3, 1, 1, 0.0,
                                           0.0, GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    saveButton = new JButton();
    saveButton.addActionListener(new SaveButtonActionListener());
    saveButton.setEnabled(false);
    saveButton.setText(DataModel.getDefault().getCaption("SAVE"));
    buttonPanel.add(saveButton,
                    new GridBagConstraints(1, 5, 1, 1, 0.0,
                                           0.0, GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    cancelButton = new JButton();
    cancelButton.setEnabled(false);
    cancelButton.addActionListener(new CancelButtonActionListener());
    cancelButton.setText(DataModel.getDefault().getCaption("CANCEL"));
    buttonPanel.add(cancelButton,
                    new GridBagConstraints(1, 7, 1, 1, 0.0,
                                           0.0, GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    spacerPanel = new JPanel();
    spacerPanel.setLayout(new BorderLayout());
    buttonPanel.add(spacerPanel, new GridBagConstraints(1, 8, 1, 1, 0.0,
        1.0, GridBagConstraints.CENTER,
        GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 0, 0));

    closeButton = new JButton();
    closeButton.addActionListener(new CloseButtonActionListener());
    closeButton.setText(DataModel.getDefault().getCaption("CLOSE"));
    buttonPanel.add(closeButton,
                    new GridBagConstraints(1, 9, 1, 1, 0.0,
                                           0.0, GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));
  }

  private class RemoveButtonActionListener
      implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // Nothing to delete on an empty list, which also keeps deleteRow from running with no
      // current row.
      if (dataSet.getRowCount() == 0) {
        return;
      }
      dataSet.deleteRow();
      removeButton.setEnabled(dataSet.getRowCount() > 0);
      // After a delete, Save and Cancel follow whether any change is still pending.
      saveButton.setEnabled(dataSet.changesPending());
      cancelButton.setEnabled(dataSet.changesPending());
    }
  }

  private class AddButtonActionListener
      implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      try {
        // A row still being edited is posted first so its checks run before a blank row is
        // appended.
        if (dataSet.isEditing()) {
          dataSet.post();
        }
        // Appends an empty row; the user must then fill in a name, a host, and a port or service
        // before it can be posted.
        dataSet.addRow(new com.borland.dx.dataset.DataRow(dataSet));
        removeButton.setEnabled(true);
        saveButton.setEnabled(true);
        cancelButton.setEnabled(true);
      }
      catch (Exception ex) {
        JOptionPane.showMessageDialog(ConnectionDialog.this,
                                      ExceptionFormat.format(ex), getTitle(),
                                      JOptionPane.ERROR_MESSAGE);
      }
    }
  }

  private class CloseButtonActionListener
      implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // Closing saves pending changes through the Save handler rather than discarding them; the
      // dialog is disposed whether or not that save succeeds.
      if (dataSet.changesPending()) {
        saveButton.doClick();
      }
      dispose();
    }
  }

  private class CancelButtonActionListener
      implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // Drops the current edit, then reset returns the rows to the last loaded or saved baseline
      // and moves to the first row.
      dataSet.cancel();
      dataSet.reset();
      dataSet.first();
      saveButton.setEnabled(false);
      cancelButton.setEnabled(false);
    }
  }

  private class SaveButtonActionListener
      implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // Posting first runs the updating checks; a refused row stays in edit and nothing is saved.
      if (dataSet.isEditing()) {
        dataSet.post();
      }
      if (dataSet.isEditing()) {
        return;
      }
      saveChanges();
      saveButton.setEnabled(dataSet.changesPending());
      cancelButton.setEnabled(dataSet.changesPending());
    }
  }

  private class ListDataSetEditListener
      extends EditAdapter {
    public void updating(DataSet dataSet, ReadWriteRow row, ReadRow readRow) throws
        Exception {
      if (dataSet.isNull("CON_NAME") ||
          dataSet.getString("CON_NAME").trim().length() == 0) {
        throw new ColumnRequiredException(row.getColumn("CON_NAME"),
                                          table);
      }
      if (dataSet.isNull("HOST") ||
          dataSet.getString("HOST").trim().length() == 0) {
        throw new ColumnRequiredException(row.getColumn("HOST"),
                                          table);
      }
      if (dataSet.isNull("PORT") &&
          dataSet.getString("SERVICE").trim().length() == 0) {
        throw new ColumnRequiredException(row.getColumn("PORT"),
                                          table);
      }
    }

    /**
     * The first change to any row enables Save and Cancel.
     */
    public void modifying(DataSet dataSet) {
      saveButton.setEnabled(true);
      cancelButton.setEnabled(true);
    }

    /**
     * Aborting the failed update keeps the row in edit mode, which the Save handler checks before
     * calling saveChanges; the error is then shown to the user.
     */
    public void updateError(DataSet dataSet, ReadWriteRow row, DataSetException e,
                            ErrorResponse response) {
      response.abort();
      JOptionPane.showMessageDialog(ConnectionDialog.this,
                                    ExceptionFormat.format(e), getTitle(),
                                    JOptionPane.ERROR_MESSAGE);
    }

  }

  private class ThisWindowListener
      extends WindowAdapter {
    public void windowOpened(WindowEvent e) {
      loadConnections();
    }
  }

  private class ListDataSetPortColumnChangeListener
      extends ColumnChangeAdapter {
    /**
     * Entering a port clears SERVICE; together with the service listener, this keeps at most one
     * of the two set.
     */
    public void changed(DataSet dataSet, Column column, Variant value) {
      if (!dataSet.isNull("PORT")) {
        dataSet.setAssignedNull("SERVICE");
      }
    }
  }

  private class ListDataSetServiceColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant value) {
      // Choosing a non-blank service, e.g. "main", sets PORT to null, so the saved file uses the
      // service instead of a port.
      if (dataSet.getString("SERVICE").trim().length() > 0) {
        dataSet.setAssignedNull("PORT");
      }
    }
  }

}
