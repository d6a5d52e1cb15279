/*
 * Copies the rows of chosen tables from one database to another. The source and destination lists
 * come from the ".ds" files that LaunchPath lists, and the table names come from a text file with
 * one name per line, shown in the list. Run hands a WireWorker.Worker to the shared
 * VisibleWireWorker. For each selected table it can delete the destination rows first, then reads
 * every source row and inserts it through a named-parameter INSERT. When a table fails, the user
 * chooses to retry, skip or stop. Startup values can be preset from DataPump.argTable.
 */
package com.jalratro.workbench.desktop;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.DatabasePool;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.util.LaunchPath;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.swing.ExtensionFileFilter;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * 数据泵用户界面类
 */

public class DataPumpFrame
    extends JFrame {
  /**
   * Holds the source, destination, clear and file controls on one grid; the constructor also
   * passes it, with listPanel and buttonPanel, to worker.attachDesktop.
   */
  private final JPanel optionPanel = new JPanel();
  private final JLabel sourceLabel = new JLabel(DataModel.getDefault().getLabel(
      "SOURCE"));
  private final JComboBox sourceBox = new JComboBox();
  private final JLabel destinationLabel = new JLabel(DataModel.getDefault().
      getLabel(
          "DESTINATION"));
  private final JComboBox destinationBox = new JComboBox();
  private final JCheckBox clearCheckBox = new JCheckBox(MessageFormat.format(
      DataModel.
      getDefault().getCaption("CLEAR_OBJECT"),
      DataModel.getDefault().
      getCaption("DATA")));
  private final JPanel listPanel = new JPanel();
  private final JScrollPane listScrollPane = new JScrollPane();
  private final JList fileList = new JList();
  private final JPanel southPanel = new JPanel();
  private final JPanel westPanel = new JPanel();
  private final JPanel buttonPanel = new JPanel();
  private final JButton runButton = new JButton(DataModel.getDefault().
                                                getCaption("RUN"));
  private final JButton closeButton = new JButton(DataModel.getDefault().
      getCaption("CLOSE"));
  private final JLabel fileLabel = new JLabel(DataModel.getDefault().getLabel(
      "FILE"));
  private final JPanel filePanel = new JPanel();
  private final JTextField fileField = new JTextField();
  private final JButton findButton = new JButton();
  private final JButton selectAllButton = new JButton(DataModel.getDefault().
      getCaption("SELECT_ALL"));
  private final JPanel spacerPanel = new JPanel();
  /**
   * Path last read into the list. The field listeners compare the field text with it, so the list
   * reloads only when the text has changed; since it starts empty, an empty field never reloads on
   * focus loss.
   */
  private String filePath = "";

  /**
   * One worker serves every run; each Run press replaces its worker and hook before calling start.
   */
  private VisibleWireWorker worker = new VisibleWireWorker();

  /**
   * Loaded once per class from the package name plus ".Res"; it supplies the frame title and the
   * retry prompt.
   */
  private static ResourceBundle bundle = ResourceBundle.getBundle(DataPumpFrame.
      class.getPackage().getName() +
      ".Res");

  /**
   * 构造器
   */
  public DataPumpFrame() {
    // Both listeners call loadFileList only when the text differs from filePath.
    fileField.addKeyListener(new DataPumpFrame.DefFileFieldKeyListener());
    fileField.addFocusListener(new DataPumpFrame.DefFileFieldFocusListener());
    fileField.setColumns(10);
    buildUi();
    // pack comes before setLocationRelativeTo so that centering uses the final size.
    pack();
    // Each name loses its suffix, e.g. "main.ds" (7 chars) becomes "main" (7 - 3 = 4 chars). Both
    // boxes get the same names, so any data source can be either side. A null result leaves both
    // boxes empty.
    String fileNames[] = LaunchPath.listFileNames(".ds");
    if (fileNames != null) {
      for (String name : fileNames) {
        name = name.substring(0, name.length() - ".ds".length());
        sourceBox.addItem(name);
        destinationBox.addItem(name);
      }
    }
    HelpManager.getDefault().registerHelpKey(getContentPane(), getClass().getName());
    setLocationRelativeTo(null);
    // getTitle() is read here, so buildUi must already have set the title.
    worker.attachDesktop(getTitle(), 3, westPanel,
                         new Component[] {
                         optionPanel,
                         listPanel,
                         buttonPanel
    });

    {
      // Missing or empty arguments keep the default selection; a name that is not in a
      // non-editable combo box leaves the selection unchanged.
      String source = DataPump.argTable.getProperty("source");
      String destination = DataPump.argTable.getProperty("destination");
      String file = DataPump.argTable.getProperty("file");
      if ( (source != null) && (source.length() > 0)) {
        sourceBox.setSelectedItem(source);
      }
      if ( (destination != null) && (destination.length() > 0)) {
        destinationBox.setSelectedItem(destination);
      }
      // Loading here also sets filePath, so a later focus loss on the unchanged field does not
      // reload.
      if ( (file != null) && (file.length() > 0)) {
        fileField.setText(file);
        loadFileList();
      }
    }
  }

  /**
   * Rebuilds the table list from the file named in fileField. Each line is trimmed; blank lines
   * and lines starting with '#' are dropped, so "  orders  " becomes "orders" and "#orders" is
   * skipped. A missing file gives an empty list. A read error prints the stack trace and keeps the
   * lines read so far. The model is always replaced, which also drops any earlier selection.
   */
  private void loadFileList() {
    // Set before the existence check, so a path to a missing file is not reloaded again until the
    // text changes.
    this.filePath = fileField.getText();
    DefaultListModel model = new DefaultListModel();
    File file = new File(this.filePath);
    if (file.exists()) {
      try {
        // The reader uses the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(new
            FileInputStream(file)));
        String line;
        while ( (line = reader.readLine()) != null) {
          line = line.trim();
          if ( (line.length() > 0) && (line.charAt(0) != '#')) {
            model.addElement(line);
          }
        }
        reader.close();
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    fileList.setModel(model);
  }

  private void buildUi() {
    setTitle(bundle.getString("DATA_PUMP"));
    // Closing the window from its frame ends the JVM, while the Close button only disposes the
    // frame.
    setDefaultCloseOperation(EXIT_ON_CLOSE);

    optionPanel.setBorder(new TitledBorder(null, DataModel.getDefault().
                                           getCaption("OPTION"),
                                           TitledBorder.DEFAULT_JUSTIFICATION,
                                           TitledBorder.DEFAULT_POSITION, null,
                                           null));
    getContentPane().add(optionPanel, BorderLayout.NORTH);
    GridBagLayout gridBagLayout_3 = new GridBagLayout();
    // Five-pixel gap columns alternate with content columns: 1–2 hold source, 4–5 hold destination
    // and 7 holds the clear box. Rows 0 and 2 hold content, with gaps after each.
    gridBagLayout_3.columnWidths = new int[] {
        5, 0, 0, 5, 0, 0, 5, 0, 5};
    gridBagLayout_3.rowHeights = new int[] {
        0, 5, 0, 5};
    optionPanel.setLayout(gridBagLayout_3);
    optionPanel.add(sourceLabel,
                    new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    // A prototype of 20 'A' characters fixes the box width whatever the names are.
    sourceBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 20));
    optionPanel.add(sourceBox,
                    new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));
    optionPanel.add(destinationLabel,
                    new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    destinationBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 20));
    optionPanel.add(destinationBox,
                    new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));
    optionPanel.add(clearCheckBox,
                    new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    optionPanel.add(fileLabel,
                    new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    // Spans six columns (2 through 7), so the file field runs under both boxes and the checkbox.
    optionPanel.add(filePanel,
                    new GridBagConstraints(2, 2, 6, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.BOTH,
                                           new Insets(0, 0, 0, 0), 0, 0));
    filePanel.setLayout(new BorderLayout(0, 0));
    filePanel.add(fileField);
    findButton.addActionListener(new DataPumpFrame.DefFileButtonActionListener());
    findButton.setMargin(new Insets(0, 0, 0, 0));
    findButton.setIcon(
        new ImageIcon(
        getClass().getClassLoader().getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));
    filePanel.add(findButton, BorderLayout.EAST);
    listPanel.setBorder(new TitledBorder(null, DataModel.getDefault().
                                         getCaption("LIST"),
                                         TitledBorder.DEFAULT_JUSTIFICATION,
                                         TitledBorder.DEFAULT_POSITION, null,
                                         null));
    getContentPane().add(listPanel, BorderLayout.CENTER);
    listPanel.setLayout(new BorderLayout(0, 0));
    listPanel.add(listScrollPane);
    // Sets the list's preferred height to 20 rows, which pack uses.
    fileList.setVisibleRowCount(20);
    listScrollPane.setViewportView(fileList);
    getContentPane().add(southPanel, BorderLayout.SOUTH);
    southPanel.setLayout(new BorderLayout(0, 0));
    // Left empty here and handed to worker.attachDesktop.
    southPanel.add(westPanel, BorderLayout.WEST);
    westPanel.setLayout(new BorderLayout(0, 0));
    southPanel.add(buttonPanel);
    GridBagLayout gridBagLayout_2 = new GridBagLayout();
    // Select All sits in column 1; the spacer in column 2 has weightx 1 and takes the spare width,
    // pushing Run (3) and Close (5) to the right.
    gridBagLayout_2.columnWidths = new int[] {
        5, 0, 5, 0, 5, 0, 5};
    gridBagLayout_2.rowHeights = new int[] {
        5, 0, 5};
    buttonPanel.setLayout(gridBagLayout_2);
    closeButton.addActionListener(new DataPumpFrame.CloseButtonActionListener());
    runButton.addActionListener(new DataPumpFrame.RunButtonActionListener());
    selectAllButton.addActionListener(new DataPumpFrame.SelectAllButtonActionListener());
    buttonPanel.add(selectAllButton,
                    new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    buttonPanel.add(spacerPanel,
                    new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    buttonPanel.add(runButton,
                    new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.NORTHWEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    buttonPanel.add(closeButton,
                    new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.NORTHWEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
  }

  private class CloseButtonActionListener
      implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      DataPumpFrame.this.dispose();
    }
  }

  /**
   * Opens a chooser at the working directory with a TXT filter. On approval it writes the absolute
   * path into the field and loads the list at once, without waiting for Enter or focus loss.
   */
  private class DefFileButtonActionListener
      implements ActionListener {
    public void actionPerformed(ActionEvent ev) {
      JFileChooser fileChooser = new JFileChooser();
      File path = new File(".");
      if (path.exists()) {
        fileChooser.setCurrentDirectory(path);
      }
      fileChooser.addChoosableFileFilter(new ExtensionFileFilter(new String[] {
          "TXT"}, DataModel.getDefault().getCaption("FFD_TXT")));
      if (fileChooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
        fileField.setText(fileChooser.getSelectedFile().getAbsolutePath());
        loadFileList();
      }
    }
  }

  private class DefFileFieldFocusListener
      extends FocusAdapter {
    public void focusLost(FocusEvent ev) {
      if (fileField.getText().equals(filePath)) {
        return;
      }
      loadFileList();
    }
  }

  /**
   * Only Enter reloads; other keys just edit the text.
   */
  private class DefFileFieldKeyListener
      extends KeyAdapter {
    public void keyPressed(KeyEvent ev) {
      if (ev.getKeyCode() == KeyEvent.VK_ENTER) {
        if (fileField.getText().equals(filePath)) {
          return;
        }
        loadFileList();
      }
    }
  }

  /**
   * Reads every Swing value on the event thread into final locals before the worker starts, so
   * work() reads no component.
   */
  private class RunButtonActionListener
      implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      final String source = (String) sourceBox.getSelectedItem();
      final String destination = (String) destinationBox.getSelectedItem();
      // Null when a box is empty because no ".ds" files were found.
      if ( (source == null) || (destination == null)) {
        return;
      }
      if (source.equals(destination)) {
        JOptionPane.showMessageDialog(DataPumpFrame.this,
                                      MessageFormat.
                                      format(DataModel.getDefault().getSentence(
            "MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"), new Object[] {
            DataModel.getDefault().
            getCaption("SOURCE"), DataModel.getDefault().getCaption(
            "DESTINATION")}), DataPumpFrame.this.getTitle(),
                                      JOptionPane.ERROR_MESSAGE);
        return;
      }

      // Selected table names in list order. With none selected the loop does not run, and the done
      // message still appears.
      final Object objects[] = fileList.getSelectedValues();
      final boolean clear = clearCheckBox.isSelected();
      worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          // Both connections are opened fresh for each run.
          Connection srcDBC = new DatabasePool(source).getConnection();
          Connection dstDBC = new DatabasePool(destination).getConnection();

          NamedStatement srcStmt = new NamedStatement(srcDBC);
          NamedStatement dstStmt = new NamedStatement(dstDBC);

          // Carries the user's dialog answer from the event thread back to the loop.
          VariantHolder holder = new VariantHolder();

          for (int idx = 0; idx < objects.length; idx++) {
            final String dataName = (String) objects[idx];
            worker.stepInto(dataName);
            try {
              // With clear on, every destination row is deleted before copying, and a retry
              // repeats the delete.
              if (clear) {
                dstStmt.prepare("DELETE FROM " + dataName);
                dstStmt.executeUpdate();
              }

              // The whole source table is loaded into an in-memory RecordSet before any insert.
              srcStmt.prepare("SELECT * FROM " + dataName);
              RecordSet rs = new RecordSet();
              RecordSetHelper.loadFromResultSet(srcStmt.executeQuery(), rs);

              ArrayList fields = rs.getFormat().getFields();

              // Field names serve as both column names and parameter names: fields ID and NAME of
              // table T give "INSERT INTO T(ID,NAME) VALUES (:ID,:NAME)".
              StringBuffer insert = new StringBuffer();
              insert.append("INSERT INTO ").append(dataName).append("(");
              for (int i = 0; i < fields.size(); i++) {
                if (i > 0) {
                  insert.append(",");
                }
                insert.append( ( (RecordFieldFormat) fields.get(i)).getName());
              }
              insert.append(") VALUES (");
              for (int i = 0; i < fields.size(); i++) {
                if (i > 0) {
                  insert.append(",");
                }
                insert.append(":").append( ( (RecordFieldFormat) fields.get(i)).
                                          getName());
              }
              insert.append(")");
              dstStmt.prepare(insert.toString());
              // One executeUpdate per record, after every field has been bound by name from that
              // record.
              for (int i = 0; i < rs.recordCount(); i++) {
                Record r = rs.getRecord(i);
                for (int j = 0; j < fields.size(); j++) {
                  ResolveHelper.setParameter(dstStmt,
                                             ( (RecordFieldFormat) fields.get(j)).
                                             getName(),
                                             r.
                                             getField( ( (RecordFieldFormat)
                      fields.get(j)).
                      getName()));
                }
                dstStmt.executeUpdate();
              }
            }
            catch (final Exception e) {
              // An interruption is rethrown so that it ends the whole run instead of prompting.
              if (e instanceof InterruptedException) {
                throw e;
              }
              // invokeAndWait blocks this loop until the user answers, and it requires that work()
              // not run on the event thread.
              SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                  holder.value = JOptionPane.showConfirmDialog(DataPumpFrame.this,
                      (e.getMessage() != null ? e.getMessage() : e) +
                      System.
                      getProperty("line.separator") +
                      bundle.getString("MSG_RETRY_PROMPT"),
                      DataPumpFrame.this.getTitle(),
                      JOptionPane.YES_NO_CANCEL_OPTION,
                      JOptionPane.QUESTION_MESSAGE);
                }
              });
              // Yes undoes the coming idx++ so the same table runs again. No moves to the next
              // table. Cancel, or closing the dialog, leaves the loop; the remaining tables are
              // skipped and work() still returns normally.
              if ( (Integer) holder.value == JOptionPane.YES_OPTION) {
                idx--;
              }
              else
              if ( (Integer) holder.value == JOptionPane.NO_OPTION) {
                continue;
              }
              else {
                break;
              }
            }
          }

          return null;
        }
      });
      // The hook ignores its argument (work() returns null) and only shows the done message.
      worker.setHook(new WireWorker.Hook() {
        public void hook(Object obj) {
          JOptionPane.showMessageDialog(DataPumpFrame.this,
                                        DataModel.getDefault().getSentence(
              "MSG_DONE"),
                                        DataPumpFrame.this.getTitle(),
                                        JOptionPane.INFORMATION_MESSAGE);
        }
      });
      // Must follow setWorker and setHook so this run uses the new pair.
      worker.start();
    }
  }

  private class SelectAllButtonActionListener
      implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // The guard avoids passing -1 as the end index when the list is empty.
      if (fileList.getModel().getSize() > 0) {
        fileList.setSelectionInterval(0, fileList.getModel().getSize() - 1);
      }
    }
  }
}
