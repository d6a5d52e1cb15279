/*
 * Shows a modal dialog that reads one user's record and lets the user view or change its privilege
 * date formula. loadData runs once, when the window first opens, on the shared worker: it fetches
 * the user record and the view and modify permissions, then fills the read-only info fields. It
 * ends by clicking refresh, which fetches the formula itself and calls setModified for the first
 * time, so the action and field states are set from then on. Keystrokes mark the formula as
 * modified; save sends it to the server, and cancel restores the last value read or saved. Closing
 * through the toolbar or the window frame both go through confirmClose.
 */
package com.jalratro.workbench.security.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dx.dataset.CharacterCase;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.security.intf.SysUser;
import com.jalratro.workbench.security.intf.SysUserPa;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.Beans;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;

public class SysUserPrivilegeDateDialog extends JDialog {
	private JPanel mainPanel;

	private JPanel contentPanel;

	private JToolBar toolBar;

	private JButton saveButton;

	private JButton refreshButton;

	private JButton closeButton;

	private JButton cancelButton;

	private JPanel infoPanel;

	private JPanel spacerPanel;

	private JPanel fillerPanel;

	private JTextField userNameField;

	private JLabel userNameLabel;

	private JTextField userNumField;

	private JLabel userNumLabel;

	private JTextField userCodeField;

	private JLabel userCodeLabel;

	private JTextField privDateFmlField;

	private JLabel privDateFmlLabel;

	private JPanel southPanel;

	/**
	 * One worker runs the load, refresh and save requests. Each caller sets a worker and a hook,
	 * then calls start, and each hook clears itself when it runs.
	 */
	private VisibleWireWorker worker = new VisibleWireWorker();

	/**
	 * Last formula read from or written to the server. Cancel restores it, so it must be updated
	 * only after a server call succeeds.
	 */
	private String savedFormula = null;

	/**
	 * Record key passed unchanged to every server call. Refresh does nothing when it is null.
	 */
	private Object[] keys = null;

	private boolean modified = false;

	/**
	 * Makes loadData run once. It is cleared only after the load hook has filled the fields.
	 */
	private boolean loadPending = true;

	/**
	 * Both permission flags are written by loadPermissions on the worker thread and read
	 * afterwards in hooks and updateActionStates. Until the first load finishes they keep their
	 * default false.
	 */
	private boolean viewable;

	private boolean modifiable;

	private CloseAction closeAction = new CloseAction();

	private RefreshAction refreshAction = new RefreshAction();

	private SaveAction saveAction = new SaveAction();

	private CancelAction cancelAction = new CancelAction();

	/**
	 * Walks up the component tree from showingOn to the first Frame or JDialog and uses it as the
	 * owner. If neither is found, no dialog is shown. Because the dialog is modal, setVisible
	 * blocks until it is disposed.
	 */
	static public void execute(Component showingOn, Object[] keys) {
		JDialog dialog = null;
		Component parent = showingOn;

		while (parent != null && !(parent instanceof Frame)
				&& !(parent instanceof JDialog)) {
			parent = parent.getParent();
		}

		if (parent != null) {
			if (parent instanceof Frame) {
				dialog = new SysUserPrivilegeDateDialog((Frame) parent, keys);
			} else if (parent instanceof JDialog) {
				dialog = new SysUserPrivilegeDateDialog((Dialog) parent, keys);
			}
		}

		if (dialog == null) {
			return;
		}

		dialog.setLocationRelativeTo(showingOn);
		dialog.setVisible(true);
	}

	public SysUserPrivilegeDateDialog(Dialog owner, Object[] keys) {
		super(owner);
		this.keys = keys;

		init();
	}

	public SysUserPrivilegeDateDialog(Frame owner, Object[] keys) {
		super(owner);
		this.keys = keys;

		init();
	}

	/**
	 * Both checks share one message holder, so after the second call it holds whatever the second
	 * validate put there. Neither result is checked for failure here; each one is only stored.
	 */
	private void loadPermissions() throws Exception {
		VariantHolder message = new VariantHolder();

		viewable = SysUserPaHelper.validate(null,
				"SYS_USER_DATE_RANGE_VIEW", Global.UNKNOWN_ID, message);

		modifiable = SysUserPaHelper.validate(null,
				"SYS_USER_DATE_RANGE_MODIFY", Global.UNKNOWN_ID,
				message);
	}

	private void setModified(boolean modified) {
		this.modified = modified;
		updateActionStates();
	}

	private boolean isModified() {
		return modified;
	}

	/**
	 * The second call on each action decides its state. Refresh ends enabled only while there are
	 * no unsaved edits. Save and cancel end enabled only when there are edits and the user may
	 * modify. Until this first runs, all four actions keep AbstractAction's default enabled state.
	 */
	private void updateActionStates() {
		refreshAction.setEnabled(isModified());
		refreshAction.setEnabled(!isModified());

		privDateFmlField.setEditable(modifiable);

		saveAction.setEnabled(!isModified() || !modifiable);
		saveAction.setEnabled(isModified() && modifiable);

		cancelAction.setEnabled(!isModified() || !modifiable);
		cancelAction.setEnabled(isModified() && modifiable);

	}

	/**
	 * Errors from buildUi are printed and not rethrown, so the steps after pack run whether or not
	 * it succeeded.
	 */
	private void init() {
		try {
			buildUi();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		pack();

		// The document is replaced after the field is built, so typed text is converted to upper
		// case.
		privDateFmlField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
		
		HelpManager.getDefault().registerHelpKey(getRootPane(),
				getClass().getName());
		// The worker is given the title, the south panel and the toolbar and main panel, which it
		// uses while requests run.
		worker.attachDesktop(getTitle(), 3,
				southPanel, new Component[] { toolBar, mainPanel });
	}

	/**
	 * With unsaved edits the user gets three choices. Cancel, or closing the prompt, keeps the
	 * dialog open. Yes saves, and disposes only once the save has cleared the modified flag. No
	 * drops the edits, stops any running request and disposes.
	 */
	private void confirmClose() {
		if (isModified()) {
			switch (JOptionPane
					.showConfirmDialog(
							this,
							DataModel.getDefault().getSentence(
									"MSG_EXIT_WITHOUT_SAVING_PROMPT"),
							getTitle(), JOptionPane.YES_NO_CANCEL_OPTION,
							JOptionPane.QUESTION_MESSAGE)) {
			case JOptionPane.CANCEL_OPTION:
			case JOptionPane.CLOSED_OPTION:
				break;
			case JOptionPane.YES_OPTION:
				// The cleaner removes itself before it checks the flag, so a later request does
				// not dispose the dialog. If modified is still true, for example because the save
				// hook never ran, the dialog stays open.
				worker.setCleaner(new WireWorker.Cleaner() {
					@Override
					public void clean() {

						worker.setCleaner(null);

						if (!modified) {
							dispose();
						}
					}
				});

				// Runs the same code path as the toolbar save button, including its early return
				// when the worker is busy.
				saveAction.actionPerformed(new ActionEvent(saveAction, 0,
						(String) saveAction.getValue(Action.ACTION_COMMAND_KEY)));

				break;
			default:
				worker.interrupt();
				dispose();
			}
		} else {
			worker.interrupt();
			dispose();
		}
	}

	private void loadData() {
		if (!loadPending) {
			return;
		}

		// Runs off the event thread. A false result from get becomes a RemoteException carrying
		// the server's message, and the permissions are then loaded in the same job.
		worker.setWorker(new WireWorker.Worker() {
			@Override
			public Object work() throws Throwable {
				RecordSet[] resultSets = new RecordSet[1];

				VariantHolder message = new VariantHolder();
				VariantHolder rsHolder = new VariantHolder();
				rsHolder.value = new TransientRecordSet();

				if (((SysUser) new RMIProxy(Consumer.getDefaultConsumer()
						.getSession()).newStub(SysUser.class)).get(keys,
						rsHolder, message)) {
					resultSets[0] = (RecordSet) rsHolder.value;
				} else {
					throw new RemoteException((String) message.value);
				}

				loadPermissions();

				return resultSets;
			}
		});

		// Record 0 is used only when the user may view and the set is not empty. Otherwise the
		// dialog stops the worker and closes itself. An empty formula leaves the field's current
		// text as it is.
		worker.setHook(new WireWorker.Hook() {
			@Override
			public void hook(Object result) {
				worker.setHook(null);
				RecordSet rset = ((RecordSet[]) result)[0];

				if (viewable && rset.recordCount() > 0) {
					userCodeField.setText(rset.getRecord(0).getField(
							"USER_CODE").getString());
					userNumField.setText(rset.getRecord(0).getField(
							"USER_NUM").getString());
					userNameField.setText(rset.getRecord(0).getField(
							"USER_NAME").getString());
					savedFormula = rset.getRecord(0).getField("PRIV_DATE_FML").getString();
					if (savedFormula != null && savedFormula.length() > 0) {
						privDateFmlField.setText(savedFormula);
					}
				} else {
					worker.interrupt();
					dispose();
				}

				loadPending = false;

				// The refresh that follows reloads the formula and calls setModified(false), which
				// applies the permissions just loaded to the field and actions. This click relies
				// on refresh still being enabled.
				refreshButton.doClick();
			}
		});

		worker.start();
	}

	/**
	 * DO_NOTHING_ON_CLOSE sends the window's close button through windowClosing to confirmClose,
	 * so unsaved edits are never dropped without the prompt.
	 */
	private void buildUi() throws Exception {
		this.setTitle(DataModel.getDefault().getCaption(
				"SYS_USER.PRIV_DATE_FML"));
		this.setResizable(true);
		this.setModal(true);
		this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new ThisDialogListener());

		toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));

		getContentPane().add(toolBar, BorderLayout.NORTH);

		closeButton = new JButton();
		closeButton.setAction(closeAction);
		// setAction copies the action name into the button text; clearing it afterwards leaves
		// only the icon, with the caption as the tooltip.
		closeButton.setText("");
		toolBar.add(closeButton);

		toolBar.addSeparator();

		refreshButton = new JButton();
		refreshButton.setAction(refreshAction);
		refreshButton.setText("");
		toolBar.add(refreshButton);

		toolBar.addSeparator();

		saveButton = new JButton();
		saveButton.setAction(saveAction);
		saveButton.setText("");
		toolBar.add(saveButton);

		cancelButton = new JButton();
		cancelButton.setAction(cancelAction);
		cancelButton.setText("");
		toolBar.add(cancelButton);

		mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		getContentPane().add(mainPanel, BorderLayout.CENTER);

		infoPanel = new JPanel();
		GridBagLayout infoPanelLayout = new GridBagLayout();
		infoPanelLayout.rowHeights = new int[] { 0, 5 };
		// Columns 0, 3, 6 and 9 are 5-pixel gaps, and each label and field pair uses the two
		// columns between them. The second row is a 5-pixel bottom margin.
		infoPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0,
				5 };
		infoPanel.setLayout(infoPanelLayout);
		infoPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("INFO"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		mainPanel.add(infoPanel, BorderLayout.NORTH);

		userCodeLabel = new JLabel();
		userCodeLabel.setText(DataModel.getDefault().getLabel(
				"USER.USER_CODE"));
		infoPanel.add(userCodeLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		userCodeField = new JTextField();
		infoPanel.add(userCodeField, new GridBagConstraints(2, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		userCodeField.setColumns(10);
		userCodeField.setEditable(false);

		userNumLabel = new JLabel();
		userNumLabel.setText(DataModel.getDefault().getLabel(
				"USER.USER_NUM"));
		infoPanel.add(userNumLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		userNumField = new JTextField();
		userNumField.setEditable(false);
		userNumField.setColumns(10);
		infoPanel.add(userNumField, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		userNameLabel = new JLabel();
		userNameLabel.setText(DataModel.getDefault().getLabel(
				"USER.USER_NAME"));
		infoPanel.add(userNameLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		userNameField = new JTextField();
		userNameField.setEditable(false);
		userNameField.setColumns(10);
		infoPanel.add(userNameField, new GridBagConstraints(8, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		spacerPanel = new JPanel();
		// The spacer is the only cell with horizontal weight, so it takes any extra width and
		// keeps the three pairs packed at the left.
		infoPanel.add(spacerPanel, new GridBagConstraints(9, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		contentPanel = new JPanel();
		contentPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("CONTENT"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		GridBagLayout contentPanelLayout = new GridBagLayout();
		contentPanelLayout.columnWidths = new int[] { 5, 0, 0, 5 };
		contentPanelLayout.rowHeights = new int[] { 0, 5 };
		contentPanel.setLayout(contentPanelLayout);
		mainPanel.add(contentPanel, BorderLayout.CENTER);

		privDateFmlLabel = new JLabel();
		privDateFmlLabel.setText(DataModel.getDefault().getLabel(
				"SYS_USER.PRIV_DATE_FML"));
		contentPanel.add(privDateFmlLabel, new GridBagConstraints(1, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		privDateFmlField = new JTextField();
		privDateFmlField.addKeyListener(new PrivDateFmlFieldKeyLisnter());
		contentPanel.add(privDateFmlField, new GridBagConstraints(2, 0, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		fillerPanel = new JPanel();
		// The filler takes all extra height, which keeps the formula row at the top as the dialog
		// grows. The formula field itself stretches across the width.
		contentPanel.add(fillerPanel, new GridBagConstraints(2, 1, 1, 1, 1.0,
				1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		southPanel = new JPanel();
		southPanel.setLayout(new BorderLayout());
		getContentPane().add(southPanel, BorderLayout.SOUTH);

	}

	/**
	 * Does nothing while any request is still running. The text is trimmed in the field itself, so
	 * the value sent and the value stored in savedFormula are the same; for example "  ab " is
	 * saved as "ab".
	 */
	private void saveDateFormula() {
		if (!worker.isIdle()) {
			return;
		}

		privDateFmlField.setText(privDateFmlField.getText().trim());

		worker.setWorker(new WireWorker.Worker() {
			@Override
			public Object work() throws Throwable {
				VariantHolder message = new VariantHolder();

				if (!((SysUserPa) new RMIProxy(Consumer.getDefaultConsumer()
						.getSession()).newStub(SysUserPa.class)).setDateFormula(keys,
						privDateFmlField.getText(), message)) {
					throw new RemoteException((String) message.value);
				}

				return null;
			}
		});

		worker.setHook(new WireWorker.Hook() {
			@Override
			public void hook(Object result) {
				worker.setHook(null);
				// Reached only after setDateFormula returned true, so savedFormula now matches the
				// server.
				savedFormula = privDateFmlField.getText();
				setModified(false);
			}
		});

		worker.start();
	}

	private class ThisDialogListener extends WindowAdapter {
		@Override
		public void windowOpened(WindowEvent event) {
			loadData();
		}

		@Override
		public void windowClosing(WindowEvent event) {
			confirmClose();
		}
	}

	/**
	 * All four actions build themselves the same way. The icon is loaded from the classpath only
	 * outside design time, and the caption also serves as the tooltip.
	 */
	private class SaveAction extends AbstractAction {
		SaveAction() {
			super(DataModel.getDefault().getCaption("SAVE"), null);

			if (!Beans.isDesignTime()) {
				putValue(
						Action.SMALL_ICON,
						new ImageIcon(
								SysUserPrivilegeDateDialog.class
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/save.png")));//$NON-NLS-1$
			}

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("SAVE"));
		}

		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			saveDateFormula();
		}
	}

	private class CancelAction extends AbstractAction {
		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);

			if (!Beans.isDesignTime()) {
				putValue(
						Action.SMALL_ICON,
						new ImageIcon(
								SysUserPrivilegeDateDialog.class
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/cancel.png")));//$NON-NLS-1$
			}

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CANCEL"));
		}

		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			// Makes no server call: it shows the last value read or saved, or an empty field if
			// there is none, and clears the modified flag.
			privDateFmlField.setText(savedFormula == null ? "" : savedFormula);
					
			setModified(false);
		}
	}

	private class RefreshAction extends AbstractAction {
		RefreshAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null);

			if (!Beans.isDesignTime()) {
				putValue(
						Action.SMALL_ICON,
						new ImageIcon(
								SysUserPrivilegeDateDialog.class
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/refresh.png")));//$NON-NLS-1$
			}

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("REFRESH"));
		}

		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			// Reads the formula from the server and replaces both the field and savedFormula,
			// discarding any unsaved edits. A null result shows as an empty field.
			if (keys == null) {
				return;
			}

			worker.setWorker(new WireWorker.Worker() {
				@Override
				public Object work() throws Throwable {
					VariantHolder message = new VariantHolder();
					VariantHolder dataHolder = new VariantHolder();

					if (!((SysUserPa) new RMIProxy(Consumer.getDefaultConsumer()
							.getSession()).newStub(SysUserPa.class)).getDateFormual(
							keys, dataHolder, message)) {
						throw new RemoteException((String) message.value);
					}

					return dataHolder.value;
				}
			});

			worker.setHook(new WireWorker.Hook() {
				@Override
				public void hook(Object result) {
					worker.setHook(null);

					savedFormula = (String) result;
					privDateFmlField.setText(savedFormula == null ? "" : savedFormula);
					
					setModified(false);
				}
			});

			worker.start();
		}
	}

	/**
	 * Runs the same path as the window's close button, so the unsaved-edit prompt applies to both.
	 */
	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);

			if (!Beans.isDesignTime()) {
				putValue(
						Action.SMALL_ICON,
						new ImageIcon(
								SysUserPrivilegeDateDialog.class
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/close.png")));//$NON-NLS-1$
			}

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CLOSE"));
		}

		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			confirmClose();
		}
	}

	/**
	 * Every key press counts as an edit, even one that does not change the text, such as an arrow
	 * key. This flag drives the prompt in confirmClose and the save and cancel states.
	 */
	private class PrivDateFmlFieldKeyLisnter extends KeyAdapter {

		@Override
		public void keyPressed(KeyEvent keyevent) {
			setModified(true);
		}

	}

}
