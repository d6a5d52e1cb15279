/*
 * Runs a database backup on the server to a file name the user types. On the first open, the
 * shared worker checks the SYS_BACKUP privilege and asks the server which DBMS it runs. Its hook
 * then does one of two things: it fires a closing event when the privilege is missing, or it
 * selects the tab for that DBMS and disables the other tab. The backup action reads the file field
 * of the matching tab and rejects a blank name. It then reuses the same worker to call the remote
 * backup with the name under "DATA_FILE", and shows a done message in the hook. Closing interrupts
 * the worker and disposes the frame.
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
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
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

public class SysBackupFrame extends FunctionFrame

{
	private JPanel accessButtonPanel;

	private JPanel mssqlButtonPanel;

	private JButton backupButton;

	private JToolBar toolBar;

	private JButton closeButton;

	private JPanel southPanel;

	private JPanel mssqlPanel;

	private JTabbedPane tabbedPane;

	private JLabel mssqlFileLabel;

	private JTextField mssqlFileField;

	private JPanel accessPanel;

	private JLabel accessFileLabel;

	private JTextField accessFileField;

	/**
	 * Becomes false only after a privileged first open finishes, so later open events skip the
	 * check.
	 */
	private boolean firstOpen = true;

	/**
	 * Filled by the open task from the server. "ACCESS" and "MSSQL" choose a tab and file field;
	 * null or any other value chooses neither.
	 */
	private String dbms;

	/**
	 * Kept between clicks. When dbms matches neither name it is not reassigned, so the empty check
	 * sees the previous value, or null.
	 */
	private String dataFile;

	/**
	 * One worker serves both the open check and every backup. Each use sets its own task and hook
	 * before start.
	 */
	private VisibleWireWorker worker = new VisibleWireWorker();

	/**
	 * Written by checkPrivileges inside the open task and read afterwards in that task's hook.
	 */
	private boolean privileged = false;

	private BackupAction backupAction = new BackupAction();

	private CloseAction closeAction = new CloseAction();

	private static ResourceBundle resourceBundle = ResourceBundle
	.getBundle(SysBackupFrame.class.getPackage().getName() + ".Res");

	/**
	 * For "ACCESS" the Access tab is shown and the MS SQL tab is disabled, and for "MSSQL" the
	 * reverse. With null or another value both tabs stay enabled and the first one added, MS SQL,
	 * stays selected.
	 */
	private void selectTabByDbms() {
		if (dbms != null) {
			if (dbms.equals("ACCESS")) {
				this.tabbedPane.setSelectedComponent(accessPanel);
				tabbedPane.setEnabledAt(tabbedPane
						.indexOfComponent(mssqlPanel), false);
			} else if (dbms.equals("MSSQL")) {
				this.tabbedPane.setSelectedComponent(mssqlPanel);
				tabbedPane.setEnabledAt(tabbedPane
						.indexOfComponent(accessPanel), false);
			}
		}
	}

	/**
	 * Only the boolean from validate is kept; the message it fills is discarded.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder errorMessage = new VariantHolder();

		this.privileged = SysUserPaHelper.validate(null, "SYS_BACKUP",
				Global.UNKNOWN_ID, errorMessage);
	}

	/**
	 * pack at the end replaces the 450x320 size with the preferred size, so only the 0,0 origin
	 * survives from setBounds. An exception from initComponents is printed, and the frame is still
	 * packed.
	 */
	public SysBackupFrame() {
		super();
		this.setBounds(0, 0, 450, 320);
		try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.pack();
	}

	private void initComponents() throws Exception {
		this
				.setTitle(DataModel.getDefault().getCaption(
						"BACKUP"));
		this.setResizable(true);
		this.setMaximizable(true);
		this.setIconifiable(true);
		this.setClosable(true);
		// The close box then only fires the closing event, which the listener answers by
		// interrupting the worker and disposing.
		this.setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
		this.addInternalFrameListener(new ThisInternalFrameListener());
		{
			toolBar = new JToolBar(DataModel.getDefault()
					.getCaption("TOOL_BAR"));
			getContentPane().add(toolBar, BorderLayout.NORTH);
			{
				closeButton = new JButton();
				closeButton.setAction(closeAction);
				// Clearing the text leaves the action's icon alone on the button, while the
				// tooltip still comes from SHORT_DESCRIPTION.
				closeButton.setText("");
				toolBar.add(closeButton);
			}
			{
				toolBar.addSeparator();
				backupButton = new JButton();
				backupButton.setAction(backupAction);
				backupButton.setText("");
				toolBar.add(backupButton);
			}
		}
		{
			tabbedPane = new JTabbedPane();
			getContentPane().add(tabbedPane);
			{
				mssqlPanel = new JPanel();
				GridBagLayout mssqlPanelLayout = new GridBagLayout();
				// Five-pixel margin rows and columns surround the label in column 1 and the field
				// in column 2.
				mssqlPanelLayout.rowHeights = new int[] { 5, 0, 5 };
				mssqlPanelLayout.columnWidths = new int[] { 5, 0, 0, 5 };
				mssqlPanel.setLayout(mssqlPanelLayout);
				tabbedPane.addTab("MS SQL Server", null, mssqlPanel, null);
				{
					mssqlFileLabel = new JLabel();
					mssqlPanel.add(mssqlFileLabel, new GridBagConstraints(1, 1,
							1, 1, 0.0, 0.0, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
							0));
					mssqlFileLabel.setText(DataModel.getDefault().getLabel(
							"BACKUP_FILE"));
				}
				{
					mssqlFileField = new JTextField();
					mssqlPanel.add(mssqlFileField, new GridBagConstraints(2, 1,
							1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0,
									0), 0, 0));
					mssqlFileField.setColumns(40);
					// The MS SQL panel's preferred size is made square from the field's preferred
					// width. A field 300 pixels wide gives a 300x300 panel, which sets the tab
					// area's size when pack runs.
					Dimension dim = mssqlFileField.getPreferredSize();
					dim.height = dim.width;
					mssqlPanel.setPreferredSize(dim);
				}
				{
					mssqlButtonPanel = new JPanel();
					BorderLayout mapButtonPanelLayout = new BorderLayout();
					mssqlButtonPanel.setLayout(mapButtonPanelLayout);
					// The empty panel in row 2 has weighty 1.0, so it takes the spare height and
					// keeps the label and field at the top.
					mssqlPanel.add(mssqlButtonPanel, new GridBagConstraints(2,
							2, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
							0));
				}
			}
			{
				accessPanel = new JPanel();
				GridBagLayout accessPanelLayout = new GridBagLayout();
				accessPanelLayout.rowHeights = new int[] { 5, 0, 5 };
				accessPanelLayout.columnWidths = new int[] { 5, 0, 0, 5 };
				accessPanel.setLayout(accessPanelLayout);
				tabbedPane.addTab("Access", null, accessPanel, null);
				{
					accessFileLabel = new JLabel();
					accessPanel.add(accessFileLabel, new GridBagConstraints(1,
							1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
							0));
					accessFileLabel.setText(DataModel.getDefault().getLabel(
							"BACKUP_FILE"));
				}
				{
					accessFileField = new JTextField();
					accessPanel.add(accessFileField, new GridBagConstraints(2,
							1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL,
							new Insets(0, 0, 0, 0), 0, 0));
					accessFileField.setColumns(40);
				}
				{
					accessButtonPanel = new JPanel();
					BorderLayout accessButtonPanelLayout = new BorderLayout();
					accessButtonPanel.setLayout(accessButtonPanelLayout);
					accessPanel.add(accessButtonPanel, new GridBagConstraints(
							2, 2, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
							0));
				}
			}
		}
		{
			southPanel = new JPanel();
			getContentPane().add(southPanel, BorderLayout.SOUTH);
			BorderLayout southPanelLayout = new BorderLayout();
			southPanel.setLayout(southPanelLayout);
		}
	}

	private class ThisInternalFrameListener extends InternalFrameAdapter {
		public void internalFrameOpened(InternalFrameEvent e) {
			// After a successful first open, reopening does not repeat the privilege and DBMS
			// query.
			if (!firstOpen) {
				return;
			}

			// The worker is bound to the south panel and given the toolbar and tabs before either
			// task is started.
			worker.attachDesktop(getTitle(), 3,
					southPanel, new Object[] { toolBar, tabbedPane });
			worker.setWorker(new WireWorker.Worker() {

				public Object work() throws Throwable {
					checkPrivileges();

					// A SysInformation stub over the default consumer's session; dbms() is a
					// remote call made inside the task.
					SysInformation sysInfo = (SysInformation) new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(SysInformation.class);

					dbms = sysInfo.dbms();
					return null;
				}

			});
			worker.setHook(new WireWorker.Hook() {
				public void hook(Object param) {
					// The hook removes itself first, so a later start of the shared worker cannot
					// rerun this open logic.
					worker.setHook(null);
					if (!privileged) {
						// Without the privilege, firstOpen stays true and the closing event
						// reaches internalFrameClosing, which interrupts and disposes.
						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
						return;
					}
					firstOpen = false;
					selectTabByDbms();
				}
			});
			worker.start();
		}

		public void internalFrameClosing(InternalFrameEvent e) {
			// Interrupting first stops a running open or backup task before the frame goes away.
			worker.interrupt();
			dispose();
		}

		public void internalFrameClosed(InternalFrameEvent e) {
			// A Window found here holds the toolbar outside the frame, as when it has been
			// floated, and it is disposed along with the frame.
			Container c = toolBar.getTopLevelAncestor();

			if (c instanceof Window) {
				((Window) c).dispose();
			}
		}
	}

	private class BackupAction extends AbstractAction {
		BackupAction() {
			super(DataModel.getDefault().getCaption("BACKUP"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/"
										+ "buttons/run.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("BACKUP"));
		}

		/**
		 * Example: dbms "MSSQL" and a field holding " db.bak " give dataFile "db.bak", which is
		 * then sent to the server.
		 */
		public void actionPerformed(ActionEvent e) {
			if (dbms != null) {
				if (dbms.equals("ACCESS")) {
					// Trimming makes a field of only spaces count as empty.
					dataFile = accessFileField.getText().toString().trim();
				} else if (dbms.equals("MSSQL")) {
					dataFile = mssqlFileField.getText().toString().trim();
				}
			}
			if (dataFile == null || dataFile.equals("")) {
				JOptionPane.showMessageDialog(SysBackupFrame.this,
						resourceBundle.getString("MSG_DATA_FILE_IS_REQUIRED"),
						getTitle(), JOptionPane.ERROR_MESSAGE);
				return;
			}

			worker.setWorker(new WireWorker.Worker() {

				public Object work() throws Throwable {
					HashMap params = new HashMap();

					params.put("DATA_FILE", dataFile);

					VariantHolder errorMessage = new VariantHolder();

					// backup returns false and puts its text in errorMessage. That text becomes a
					// RemoteException so the failure leaves through the worker instead of
					// returning null.
					boolean success = ((SysDatabase) new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(SysDatabase.class)).backup(params,
							errorMessage);

					if (!success) {
						throw new RemoteException((String) errorMessage.value);
					}

					return null;
				}

			});
			worker.setHook(new WireWorker.Hook() {

				public void hook(Object param) {
					// Shows the done message, then clears the hook so the open logic and later
					// runs start without it.
					JOptionPane.showMessageDialog(SysBackupFrame.this,
							resourceBundle.getString("MSG_BACKUP_DONE"),
							getTitle(), JOptionPane.INFORMATION_MESSAGE);
					worker.setHook(null);
				}

			});
			worker.start();
		}
	}

	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/"
										+ "buttons/close.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CLOSE"));
		}

		public void actionPerformed(ActionEvent e) {
			// Goes through the same closing event as the close box, so the worker is interrupted
			// too.
			fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
		}
	}
}
