/*
 * Lets a user with the database-upgrade permission see the current database version, choose among
 * the pending upgrade versions the server reports, and run the upgrade. On first open, a
 * background job on the shared worker checks the permission and fetches the version list. Its hook
 * then fills the version field, closes the frame if the permission is missing, and otherwise fills
 * the list. The update action reuses the same worker for the upgrade call; its hook then shows the
 * new version and empties the list. The toolbar close button and the frame's close box both reach
 * internalFrameClosing, which interrupts the worker before disposing the frame.
 */
package com.jalratro.workbench.maintenance.client;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.intf.SysParameter;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.maintenance.intf.SysDatabase;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * UI frame for upgrading an eConnect database.
 */
public class SysDatabaseUpgraderFrame extends FunctionFrame {
  /**
   * Versions from the last load; null until the load hook runs, and UpdateAction treats null the
   * same as an empty list.
   */
  private String[] versions;

  private JList versionList;

  private JPanel listPanel;

  private JScrollPane listScrollPane;

  private DefaultListModel listModel;

  private JToolBar toolBar;

  private JPanel statusPanel;

  private JPanel innerPanel;

  private JPanel versionPanel;

  private JLabel versionLabel;

  private JTextField versionField;

  private JButton updateButton;

  private JButton closeButton;

  private JPanel centerPanel;

  private JCheckBox selectAllBox;

  private JPanel southPanel;

  /**
   * Stays true until a load finishes with the privilege granted, so opening the frame again after
   * that fetches nothing.
   */
  private boolean needsLoad = true;

  /**
   * Written on the worker thread by checkUpgradePrivilege and read in the load hook; when false
   * the frame closes itself.
   */
  private boolean hasUpgradePrivilege = false;

  /**
   * One worker serves both the initial load and every upgrade; each job installs its own worker
   * and hook just before start.
   */
  private VisibleWireWorker worker = new VisibleWireWorker();

  private CloseAction closeAction = new CloseAction();

  private UpdateAction updateAction = new UpdateAction();

  /**
   * Check upgrade privilege
   *
   * @throws Exception
   */
  private void checkUpgradePrivilege() throws Exception {
    VariantHolder errorMessage = new VariantHolder();

    // Stores whether the current user holds SYS_DATABASE_UPGRADE for Global.UNKNOWN_ID; the load
    // hook reads this result.
    hasUpgradePrivilege = SysUserPaHelper.validate(null,
        "SYS_DATABASE_UPGRADE", Global.UNKNOWN_ID, errorMessage);
  }

  public SysDatabaseUpgraderFrame() {
    setBounds(0, 0, 400, 400);

    buildUi();

    if (Beans.isDesignTime()) {
      return;
    }
  }

  private void buildUi() {
    versionList = new JList();
    versionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    setTitle(MessageFormat.format(DataModel.getDefault().getCaption("UPGRADER_OF"),
        DataModel.getDefault().getCaption("DATABASE")));
    setResizable(true);
    setIconifiable(true);
    setMaximizable(true);
    setClosable(true);
    // The close box then only fires INTERNAL_FRAME_CLOSING, leaving the listener to interrupt the
    // worker before disposing.
    setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
    addInternalFrameListener(new ThisInternalFrameListener());

    versionPanel = new JPanel();
    versionPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption(
        "VERSION"), TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));
    GridBagLayout versionLayout = new GridBagLayout();
    // Columns 0, 3 and 6 are 5-pixel gaps; the label sits in column 1 and the field spans columns
    // 2 and 3, with row 1 a 5-pixel bottom gap.
    versionLayout.columnWidths = new int[] {
        5, 0, 0, 5, 0, 0, 5 };
    versionLayout.rowHeights = new int[] {
        0, 5 };
    versionPanel.setLayout(versionLayout);

    versionLabel = new JLabel();
    versionLabel.setText(DataModel.getDefault().getLabel("VERSION"));

    versionField = new JTextField();
    versionField.setMargin(new Insets(1, 5, 2, 4));
    // Read-only; filled from the DATABASE_VERSION parameter on load and with the installed target
    // after an upgrade.
    versionField.setEditable(false);

    versionPanel.add(versionLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    versionPanel.add(versionField, new GridBagConstraints(2, 0, 2, 1, 1.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 0, 0));

    toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
    getContentPane().add(toolBar, BorderLayout.NORTH);

    closeButton = new JButton();
    closeButton.setAction(closeAction);
    // Clears the caption set by the action so the button shows only the icon, with the caption
    // kept as its tooltip.
    closeButton.setText("");
    toolBar.add(closeButton);

    toolBar.addSeparator();

    updateButton = new JButton();
    updateButton.setAction(updateAction);
    toolBar.add(updateButton);

    toolBar.addSeparator();

    statusPanel = new JPanel();
    statusPanel.setVisible(false);
    GridBagLayout statusLayout = new GridBagLayout();
    statusLayout.rowHeights = new int[] {
        0, 7 };
    statusLayout.columnWidths = new int[] {
        5, 0, 0, 5 };
    statusPanel.setLayout(statusLayout);
    toolBar.add(statusPanel);

    innerPanel = new JPanel();
    statusPanel.add(innerPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    listScrollPane = new JScrollPane();
    listScrollPane.setViewportView(versionList);

    listPanel = new JPanel();
    listPanel.setBorder(new TitledBorder(null, MessageFormat.format(
        DataModel.getDefault().getLabel("LIST_OF"),
        DataModel.getDefault().getCaption("UPGRADE")),
        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
        null, null));
    listPanel.setLayout(new BorderLayout());
    listPanel.add(listScrollPane, BorderLayout.CENTER);

    // Checked by default, in which case an upgrade sends no TARGET_VERSION; unchecked, a list
    // selection is required.
    selectAllBox = new JCheckBox(DataModel.getDefault().getCaption("SELECT_ALL"), true);

    listPanel.add(selectAllBox, BorderLayout.PAGE_END);

    centerPanel = new JPanel();
    centerPanel.setLayout(new BorderLayout());

    getContentPane().add(centerPanel, BorderLayout.CENTER);

    centerPanel.add(versionPanel, BorderLayout.NORTH);
    centerPanel.add(listPanel, BorderLayout.CENTER);

    southPanel = new JPanel();
    southPanel.setLayout(new BorderLayout());
    getContentPane().add(southPanel, BorderLayout.SOUTH);
  }

  /**
   * Fetch available upgrade versions
   *
   * @return the versions
   * @throws Exception
   */
  private Object fetchVersions() throws Exception {
    SysDatabase sysDatabase = (SysDatabase) new RMIProxy(Consumer
        .getDefaultConsumer().getSession()).newStub(SysDatabase.class);
    VariantHolder errorInfo = new VariantHolder();
    VariantHolder versionsHolder = new VariantHolder();
    // Starts as an empty array so a successful call that sets nothing yields an empty list rather
    // than null.
    versionsHolder.value = new String[0];

    if (!sysDatabase.listUpgradeTask(versionsHolder, errorInfo)) {
      // A false return becomes an exception carrying the server's error text instead of a result.
      throw new Exception((String) errorInfo.value);
    }

    return versionsHolder.value;
  }

  /**
   * Load up new versions
   *
   * @param versions
   * @throws Exception
   */
  private void showVersions(Object versions) throws Exception {
    // The cast expects the String[] returned by fetchVersions; a fresh model replaces the old one,
    // and an empty array leaves the list empty.
    this.versions = (String[]) versions;

    listModel = new DefaultListModel();

    for (int i = 0; i < this.versions.length; ++i)
      listModel.addElement(this.versions[i]);

    versionList.setModel(listModel);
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
      // Sends the toolbar button through the same closing handler as the frame's close box.
      fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
    }
  }

  private class ThisInternalFrameListener extends InternalFrameAdapter {
    @Override
    public void internalFrameOpened(InternalFrameEvent ev) {
      // Runs until one load completes with the privilege granted; a denied load closes the frame
      // without clearing the flag.
      if (!needsLoad) {
        return;
      }

      // Attaches the worker to this frame's south panel, toolbar and center panel once, before the
      // load job; upgrade jobs later run on the same attached worker.
      worker.attachDesktop(getTitle(), 3, southPanel, 
          new Object[] {
              toolBar, centerPanel });
      worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          // The privilege check runs first, so hasUpgradePrivilege is set before the hook reads
          // it; the version list is the job's result.
          checkUpgradePrivilege();

          return fetchVersions();
        }
      });
      worker.setHook(new WireWorker.Hook() {
        public void hook(Object result) { 
          // Clears itself first, since the same worker later runs upgrade jobs that install their
          // own hook.
          worker.setHook(null);

          try {
            // The current version is read even when the privilege is missing; a failure here is
            // only printed and the hook carries on.
            SysParameter sysPara = (SysParameter) new RMIProxy(Consumer
                .getDefaultConsumer().getSession()).newStub(SysParameter.class);
              versionField.setText(sysPara.getValue("DATABASE_VERSION"));
          } catch (Exception e) {
            e.printStackTrace();
          }

          if (!hasUpgradePrivilege) {
            // Closing goes through internalFrameClosing, which interrupts the worker and disposes
            // the frame; needsLoad stays true.
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
            
            return;
          }

          try {
            showVersions(result);
          } catch (Exception e) {
            e.printStackTrace();
          }

          // Set even if showVersions threw, so a later open does not load again.
          needsLoad = false;
        }
      });

      worker.start();
    }

    @Override
    public void internalFrameClosing(InternalFrameEvent ev) {
      // Stops any running load or upgrade job before the frame is disposed.
      worker.interrupt();

      dispose();
    }

    @Override
    public void internalFrameClosed(InternalFrameEvent ev) {
      // If the toolbar's top-level ancestor is a Window, that window is disposed too; any other
      // ancestor is left alone.
      Container parent = toolBar.getTopLevelAncestor();
      if (parent instanceof Window)
        ((Window) parent).dispose();
    }
  }

  private class UpdateAction extends AbstractAction {
    UpdateAction() {
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/run.png")));
      }
    }

    public void actionPerformed(ActionEvent ev) {
      // Covers both a load that has not finished (null) and a server that reported no pending
      // upgrades.
      if (versions == null || versions.length <= 0) {
        JOptionPane.showMessageDialog(SysDatabaseUpgraderFrame.this, resources.getString("MSG_NO_NEW_VERSION_FOUND"), getTitle(),
          JOptionPane.INFORMATION_MESSAGE);

        return;
      }

      // Declared final so the worker's job can use it; it stays empty when Select all is checked.
      final HashMap params = new HashMap();

      if (!selectAllBox.isSelected()) {
        // With Select all unchecked and nothing selected, the action returns without any message.
        if (versionList.getSelectedValue() == null)
          return;
        params.put("TARGET_VERSION", versionList.getSelectedValue());
      }

      worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          VariantHolder errorInfo = new VariantHolder();
          // Runs on the worker thread; a false result is raised as a RemoteException carrying the
          // server's error text.
          SysDatabase sysDatabase = (SysDatabase) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysDatabase.class);

          if (!sysDatabase.upgrade((Object) params, errorInfo)) {
            throw new RemoteException((String) errorInfo.value);
          }

          return null;
        }
      });
      worker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          worker.setHook(null);

          // With Select all checked the field shows the last listed version, e.g. versions[2] for
          // three entries; otherwise it shows the version selected in the list.
          versionField.setText(selectAllBox.isSelected() ? versions[versions.length - 1].toString() : versionList.getSelectedValue().toString());
          listModel.removeAllElements();
          JOptionPane.showMessageDialog(SysDatabaseUpgraderFrame.this, resources.getString("MSG_UPDATE_DONE"), getTitle(),
            JOptionPane.INFORMATION_MESSAGE);
        }
      });

      worker.start();
    }
  }
  
  /**
   * Static, so it loads once when the class initialises, before any action needs
   * MSG_NO_NEW_VERSION_FOUND or MSG_UPDATE_DONE; the bundle is this package's name plus .Res.
   */
  private static ResourceBundle resources = ResourceBundle.getBundle(SysDatabaseUpgraderFrame.class.getPackage().getName() + ".Res");
}
