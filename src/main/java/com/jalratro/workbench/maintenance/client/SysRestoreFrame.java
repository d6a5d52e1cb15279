/*
 * Restores the database from a backup file the user names, for users holding the restore
 * permission. On first open, a background job on the shared worker checks that permission and asks
 * the server which DBMS it runs. The job's hook then closes the frame if the permission is
 * missing, or else selects the matching tab and disables the other. The restore action reads the
 * path from that DBMS's tab and rejects an empty path. It then sends the path to the server's
 * restore call on the same worker, and the hook shows a done message. The toolbar close button and
 * the frame's close box both reach internalFrameClosing, which interrupts the worker and disposes
 * the frame.
 */
package com.jalratro.workbench.maintenance.client;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.intf.SysInformation;
import com.jalratro.workbench.maintenance.intf.SysDatabase;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * eConnect database resume UI provider.
 */
public class SysRestoreFrame extends FunctionFrame {

  private JPanel mssqlSpacer;

  private JPanel accessSpacer;

  private JButton restoreButton;

  private JToolBar toolBar;

  private JButton closeButton;

  private JPanel southPanel;

  private JPanel mssqlPanel;

  private JTabbedPane tabs;

  private JLabel mssqlFileLabel;

  private JTextField mssqlFileField;

  private JPanel accessPanel;

  private JLabel accessFileLabel;

  private JTextField accessFileField;

  /**
   * Stays true until a load finds the privilege granted, so later opens skip the check.
   */
  private boolean needsInit = true;

  /**
   * DBMS name from SysInformation, written on the worker thread; only "ACCESS" and "MSSQL" select
   * a tab and a file field.
   */
  private String dbms;

  /**
   * Path sent as DATA_FILE; it is set only for the two known DBMS names, so for any other value it
   * stays null and every restore reports a missing file.
   */
  private String dataFile;

  private VisibleWireWorker worker = new VisibleWireWorker();

  private boolean hasPrivilege = false;

  private RestoreAction restoreAction = new RestoreAction();

  private CloseAction closeAction = new CloseAction();

  /**
   * Check restore privileges
   *
   * @throws Exception
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder errorMessage = new VariantHolder();

    // Stores whether the user holds SYS_RESTORE; the load hook closes the frame when this is
    // false.
    hasPrivilege = SysUserPaHelper.validate(null,
        "SYS_RESTORE", Global.UNKNOWN_ID, errorMessage);
  }

  private void selectTabForDbms() {
    // With a null or unrecognised dbms, both tabs stay enabled and the first tab added, MS SQL
    // Server, stays selected.
    if (dbms != null) {
      if (dbms.equals("ACCESS")) {
        tabs.setSelectedComponent(accessPanel);
        tabs.setEnabledAt(tabs.indexOfComponent(mssqlPanel), false);
      } else if (dbms.equals("MSSQL")) {
        tabs.setSelectedComponent(mssqlPanel);
        tabs.setEnabledAt(tabs.indexOfComponent(accessPanel), false);
      }
    }
  }

  public SysRestoreFrame() {
    setBounds(0, 0, 450, 320);

    // A build failure is only printed, leaving the frame partly built; pack still runs.
    try {
      buildUi();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    // pack resizes the frame to its preferred size, replacing the 450 by 320 set above while
    // keeping the position.
    pack();
  }

  private void buildUi() throws Exception {
    setTitle(DataModel.getDefault().getCaption("RESUME"));
    setResizable(true);
    setMaximizable(true);
    setIconifiable(true);
    setClosable(true);

    setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
    addInternalFrameListener(new ThisInternalFrameListener());

    toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
    getContentPane().add(toolBar, BorderLayout.NORTH);

    closeButton = new JButton();
    closeButton.setAction(closeAction);
    // Icon only; the caption remains as the tooltip.
    closeButton.setText("");
    toolBar.add(closeButton);

    toolBar.addSeparator();

    restoreButton = new JButton();
    restoreButton.setAction(restoreAction);
    restoreButton.setText("");
    toolBar.add(restoreButton);

    tabs = new JTabbedPane();

    // With no constraint, the content pane's BorderLayout puts the tabs in its center.
    getContentPane().add(tabs);

    mssqlPanel = new JPanel();
    GridBagLayout mssqlPanelLayout = new GridBagLayout();
    // Rows 0 and 2 give 5-pixel margins around the label and field in row 1; columns 0 and 3 are
    // 5-pixel side margins.
    mssqlPanelLayout.rowHeights = new int[] {5, 0, 5};
    mssqlPanelLayout.columnWidths = new int[] {5, 0, 0, 5};
    mssqlPanel.setLayout(mssqlPanelLayout);

    tabs.addTab("MS SQL Server", null, mssqlPanel, null);

    {
      mssqlFileLabel = new JLabel();
      mssqlPanel.add(mssqlFileLabel, new GridBagConstraints(1, 1, 1, 1, 0.0,
          0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
          new Insets(0, 0, 0, 0), 0, 0));
      mssqlFileLabel.setText(DataModel.getDefault().getLabel("BACKUP_FILE"));
    }
    {
      mssqlFileField = new JTextField();
      mssqlPanel.add(mssqlFileField, new GridBagConstraints(2, 1, 1, 1, 1.0,
          0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
          new Insets(0, 0, 0, 0), 0, 0));
      mssqlFileField.setColumns(40);
    }

    {
      Dimension d = mssqlFileField.getPreferredSize();
      // Makes the panel's preferred size a square as wide as the field, e.g. a field preferring
      // 440 by 20 gives 440 by 440, which drives the height pack picks.
      d.height = d.width;
      mssqlPanel.setPreferredSize(d);
    }

    {
      mssqlSpacer = new JPanel();
      mssqlSpacer.setLayout(new BorderLayout());
      // Weight 1.0 in row 2 takes all spare height, keeping the label and field at the top of the
      // tab.
      mssqlPanel.add(mssqlSpacer, new GridBagConstraints(2, 2, 1, 1, 0.0,
          1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
          new Insets(0, 0, 0, 0), 0, 0));
    }

    {
      accessPanel = new JPanel();
      GridBagLayout accessPanelLayout = new GridBagLayout();
      accessPanelLayout.rowHeights = new int[] {5, 0, 5};
      accessPanelLayout.columnWidths = new int[] {5, 0, 0, 5};
      accessPanel.setLayout(accessPanelLayout);
      {
        tabs.addTab("Access", null, accessPanel, null);
        {
          accessFileLabel = new JLabel();
          accessPanel.add(accessFileLabel, new GridBagConstraints(1, 1, 1, 1,
              0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
              new Insets(0, 0, 0, 0), 0, 0));
          accessFileLabel.setText(DataModel.getDefault().getLabel("BACKUP_FILE"));
        }
        {
          accessFileField = new JTextField();
          accessPanel.add(accessFileField, new GridBagConstraints(2, 1, 1, 1,
              1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
              new Insets(0, 0, 0, 0), 0, 0));
          accessFileField.setColumns(40);
        }
        {
          accessSpacer = new JPanel();
          // Fills spare height the same way as mssqlSpacer does on the MS SQL tab.
          accessPanel.add(accessSpacer, new GridBagConstraints(2, 2, 1, 1, 0.0,
              1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
              new Insets(0, 0, 0, 0), 0, 0));
          accessSpacer.setLayout(new BorderLayout());
        }
      }
    }

    southPanel = new JPanel();
    getContentPane().add(southPanel, BorderLayout.SOUTH);
    southPanel.setLayout(new BorderLayout());
  }

  private class CloseAction extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);

      if (!Beans.isDesignTime())
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/close.png")));

      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "CLOSE"));
    }

    public void actionPerformed(ActionEvent ev) {
      fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
    }
  }

  private class RestoreAction extends AbstractAction {
    RestoreAction() {
      super(DataModel.getDefault().getCaption("RESUME"), null);

      if (!Beans.isDesignTime())
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/run.png")));

      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "RESUME"));
    }

    public void actionPerformed(ActionEvent ev) {
      if (dbms != null) {
        if (dbms.equals("ACCESS")) {
          // Takes the path from the DBMS's own tab, trimmed, so a field holding only blanks counts
          // as empty.
          dataFile = accessFileField.getText().toString().trim();
        } else if (dbms.equals("MSSQL")) {
          dataFile = mssqlFileField.getText().toString().trim();
        }
      }

      // Checked before any server call; no job starts for an empty path.
      if (dataFile == null || dataFile.equals("")) {
        JOptionPane.showMessageDialog(SysRestoreFrame.this,
            resources.getString("MSG_DATA_FILE_IS_REQUIRED"), getTitle(),
            JOptionPane.ERROR_MESSAGE);

        return;
      }

      worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          // Runs on the worker thread and reads dataFile at that point; a false restore result
          // becomes a RemoteException with the server's message.
          HashMap params = new HashMap();

          params.put("DATA_FILE", dataFile);

          VariantHolder errorInfo = new VariantHolder();
          SysDatabase sysDatabase = (SysDatabase) new RMIProxy(Consumer
              .getDefaultConsumer().getSession()).newStub(SysDatabase.class);

          if (!sysDatabase.restore(params, errorInfo))
            throw new RemoteException((String) errorInfo.value);

          return null;
        }
      });
      worker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          JOptionPane.showMessageDialog(SysRestoreFrame.this,
              resources.getString("MSG_RESTORE_DONE"), getTitle(),
              JOptionPane.INFORMATION_MESSAGE);

          // Removed only after the message, so the hook is not left on the shared worker for a
          // later job.
          worker.setHook(null);
        }
      });

      worker.start();
    }
  }

  private class ThisInternalFrameListener extends InternalFrameAdapter {
    @Override
    public void internalFrameOpened(InternalFrameEvent ev) {
      if (!needsInit)
        return;

      // Attaches the worker to the south panel, toolbar and tabs once, before the first job;
      // restore jobs later run on the same attached worker.
      worker.attachDesktop(getTitle(), 3, southPanel,
          new Object[] {
              toolBar, tabs });
      worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          // The privilege check and the DBMS query run in this order on the worker thread, so both
          // fields are set before the hook reads them.
          checkPrivileges();

          SysInformation sysInfo = (SysInformation) new RMIProxy(Consumer
              .getDefaultConsumer().getSession()).newStub(SysInformation.class);

          dbms = sysInfo.dbms();

          return null;
        }
      });
      worker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          worker.setHook(null);

          if (!hasPrivilege) {
            // Without the privilege, the frame closes through internalFrameClosing, needsInit
            // stays true and no tab is chosen.
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);

            return;
          }

          needsInit = false;

          selectTabForDbms();
        }
      });

      worker.start();
    }

    @Override
    public void internalFrameClosing(InternalFrameEvent ev) {
      // Stops any running load or restore job before the frame is disposed.
      worker.interrupt();

      dispose();
    }
  }
  
  /**
   * Loaded once at class initialisation from the package's Res bundle; supplies the required-file
   * and done messages.
   */
  private static ResourceBundle resources = ResourceBundle.getBundle(SysRestoreFrame.class.getPackage().getName() + ".Res");
}
