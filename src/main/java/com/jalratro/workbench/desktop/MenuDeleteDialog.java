/*
 * Lists every menu returned by the SysMenu service in a read-only table and removes the current
 * one on the server when Delete is pressed. The list loads in a background VisibleWireWorker
 * started when the window opens; its finished step copies the RecordSet into the local
 * StorageDataSet bound to the table. Each delete runs another worker that sends the current row's
 * MENU_ID to SysMenu.remove and, once the call returns, drops that row locally. Cancel only
 * disposes the dialog, and nothing is handed back to the caller.
 */
package com.jalratro.workbench.desktop;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.intf.SysMenu;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

public class MenuDeleteDialog
    extends JDialog {
  public MenuDeleteDialog() {
    this.initComponents();
    this.pack();
    HelpManager.getDefault().registerHelpKey(this.getContentPane(),
                                             this.getClass().getName());
  }

  private void initComponents() {
    // The two columns take their settings from the SYS_MENU.MENU_ID and SYS_MENU.DESCRIPTION
    // models. The dataset is opened empty before the table binds to it; rows arrive only in the
    // list worker's finished step.
    this.dataSet = new StorageDataSet();
    Column ColumnMenu1 = new Column();
    ColumnMenu1.setModel("SYS_MENU.MENU_ID");
    Column ColumnMenu2 = new Column();
    ColumnMenu2.setModel("SYS_MENU.DESCRIPTION");
    this.dataSet.setColumns(new Column[] {
                            ColumnMenu1, ColumnMenu2});
    this.dataSet.open();

    this.setTitle(DataModel.getDefault().getCaption("SYS_MENU"));
    this.addWindowListener(new ThisWindowListener());
    this.setModal(true);
    this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

    this.listPanel = new JPanel();
    this.listPanel.setBorder(new TitledBorder(null,
        DataModel.getDefault().getCaption("LIST"), TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));
    this.listPanel.setLayout(new BorderLayout());
    this.getContentPane().add(this.listPanel, BorderLayout.CENTER);

    this.scrollPane = new TableScrollPane();
    this.listPanel.add(this.scrollPane);

    this.table = new JdbTable();
    this.table.setEditable(false);
    this.table.setDataSet(this.dataSet);
    this.scrollPane.setViewportView(this.table);
    // Sized at 15 row heights wide by 7 tall. With a 16-pixel row, the viewport asks for 240 by
    // 112 pixels.
    this.scrollPane.setPreferredSize(new Dimension(this.table.getRowHeight()
        * 15,
        this.table.getRowHeight() * 7));

    this.buttonPanel = new JPanel();
    GridBagLayout ButtonPanelLayout = new GridBagLayout();
    // Columns and rows 0, 2 and 4 are 5-pixel gaps. Delete sits at (1,1) and Cancel at (1,3), and
    // the weighty 1 spacer in row 4 takes the leftover height so the buttons stay at the top.
    ButtonPanelLayout.columnWidths = new int[] {
        5, 0, 5};
    ButtonPanelLayout.rowHeights = new int[] {
        5, 0, 5, 0, 5};
    this.buttonPanel.setLayout(ButtonPanelLayout);
    this.getContentPane().add(this.buttonPanel, BorderLayout.EAST);

    this.deleteButton = new JButton();
    this.deleteButton.addActionListener(new DeleteButtonActionListener());
    this.deleteButton.setText(DataModel.getDefault().getCaption("DELETE"));
    this.buttonPanel.add(this.deleteButton,
                         new GridBagConstraints(1, 1, 1, 1, 0, 0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.NONE,
                                                new Insets(0, 0, 0, 0), 0, 0));

    this.cancelButton = new JButton();
    this.cancelButton.addActionListener(new CancelButtonActionListener());
    this.cancelButton.setText(DataModel.getDefault().getCaption("CANCEL"));
    this.buttonPanel.add(this.cancelButton,
                         new GridBagConstraints(1, 3, 1, 1, 0, 0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.NONE,
                                                new Insets(0, 0, 0, 0), 0, 0));

    this.spacerPanel = new JPanel();
    this.spacerPanel.setLayout(new BorderLayout());
    this.buttonPanel.add(this.spacerPanel,
                         new GridBagConstraints(1, 4, 1, 1, 0, 1,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.NONE,
                                                new Insets(0, 0, 0, 0), 0, 0));

    this.southPanel = new JPanel();
    this.southPanel.setLayout(new BorderLayout());
    this.getContentPane().add(this.southPanel, BorderLayout.SOUTH);
  }

  private StorageDataSet dataSet;
  private JPanel southPanel;
  private JPanel spacerPanel;
  private JButton cancelButton;
  private JButton deleteButton;
  private JdbTable table;
  private TableScrollPane scrollPane;
  private JPanel buttonPanel;
  private JPanel listPanel;

  private class ThisWindowListener
      extends WindowAdapter {
    public void windowOpened(WindowEvent e) {
      VisibleWireWorker listWorker = new VisibleWireWorker(
          MenuDeleteDialog.this.getTitle()) {
        // Performs the same SysMenu.list call as the other dialogs. A false result becomes an
        // Exception carrying echo.value.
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

        protected void finished() {
          RecordSet result = (RecordSet) this.getValue();

          // first() puts the cursor on the first row so that inBounds holds for Delete right away.
          // Delete is enabled only if at least one row arrived.
          DataSetHelper.loadFromRecordSet(MenuDeleteDialog.this.dataSet, result);

          MenuDeleteDialog.this.dataSet.first();

          MenuDeleteDialog.this.deleteButton.setEnabled(
              MenuDeleteDialog.this.dataSet.getRowCount() > 0);
        }
      };

      listWorker.attachDesktop(MenuDeleteDialog.this.getTitle(),
                               3,
                               MenuDeleteDialog.this.southPanel, null
                               );
      listWorker.start();
    }
  }

  private class DeleteButtonActionListener
      implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // Returns without any remote call when the cursor is on no row.
      if (!MenuDeleteDialog.this.dataSet.inBounds()) {
        return;
      }

      VisibleWireWorker deleteWorker = new VisibleWireWorker(
          MenuDeleteDialog.this.getTitle()) {
        protected Object work() throws Throwable {
          // MENU_ID is read from the dataset's current row inside work. A false result from remove
          // becomes an Exception carrying echo.value.
          String menuId = MenuDeleteDialog.this.dataSet.getString("MENU_ID");

          VariantHolder echo = new VariantHolder();

          boolean ok = ( (SysMenu) new RMIProxy(Consumer.getDefaultConsumer().
                        getSession()).newStub(SysMenu.class)).remove(menuId, echo);

          if (!ok) {
            throw new Exception( (String) echo.value);
          }

          return null;
        }

        protected void finished() {
          // deleteRow drops the dataset's current row, which is the removed menu as long as the
          // cursor still sits on the row whose MENU_ID was sent. Deleting the last remaining row
          // disables the button.
          MenuDeleteDialog.this.dataSet.deleteRow();

          MenuDeleteDialog.this.
              deleteButton.setEnabled(MenuDeleteDialog.this.dataSet.getRowCount() >
                                      0);
        }
      };

      // Unlike the list load, this attachDesktop call also receives an array holding listPanel and
      // buttonPanel.
      deleteWorker.attachDesktop(MenuDeleteDialog.this.getTitle(),
                                 3,
                                 MenuDeleteDialog.this.southPanel
                                 ,
                                 new Object[] {
                                 MenuDeleteDialog.this.listPanel,
                                 MenuDeleteDialog.this.buttonPanel}
      );
      deleteWorker.start();
    }
  }

  private class CancelButtonActionListener
      implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // Closes without a result; any removals already made on the server stay in place.
      MenuDeleteDialog.this.dispose();
    }
  }
}
