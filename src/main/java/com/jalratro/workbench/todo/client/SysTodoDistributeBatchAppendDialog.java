/*
 * Shows a modal picker that turns chosen to-do templates into subscription records for one user.
 * When the window first opens, a background worker loads every template into allRecords. Choosing
 * a user, by typing a number or through a lookup dialog, sets userId and starts a second remote
 * load of that user's role templates into roleRecords. loadRows fills the one shared dataSet from
 * whichever set the radio buttons choose, but only once a user is known. AppendAction copies the
 * selected rows into resultRecords, stamps them with the user number, unit number and optional
 * expiry date, and closes the dialog so select() can return them.
 */
package com.jalratro.workbench.todo.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.swing.JDatePicker;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysPersonnelHelper;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.security.intf.SysRoleTodoTemplet;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.todo.intf.SysTodoTemplate;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

public class SysTodoDistributeBatchAppendDialog extends JDialog {
	private JPanel userPanel;
	private JLabel userNumLabel;
	private JPanel userNumPanel;
	private JTextField userNumField;
	private JdbButton userNumButton;
	private JLabel userNameLabel;
	private JTextField userNameField;
	private JPanel userSpacerPanel;
	private ButtonGroup modeGroup;
	private JRadioButton allRadio;
	private JRadioButton byObjectRadio;
	private JPanel listPanel;
	private TableScrollPane tableScrollPane;
	private JdbTable table;
	private JPanel unitPanel;
	private JLabel unitNumLabel;
	private JPanel unitNumPanel;
	private JTextField unitNumField;
	private JdbButton unitNumButton;
	private JLabel unitNameLabel;
	private JTextField unitNameField;
	private JLabel expdDateLabel;
	private JDatePicker expdDatePicker;
	private JPanel buttonPanel;
	private JPanel buttonFillerPanel;
	private JPanel actionPanel;
	private JButton appendButton;
	private JButton cancelButton;
	/**
	 * The only table model in the dialog: the table shows it, loadRows refills it, and
	 * AppendAction reads the selected rows from it.
	 */
	private StorageDataSet dataSet;

	/**
	 * Runs both remote loads off the event thread; RefreshAction does nothing while it is busy, so
	 * only one load runs at a time.
	 */
	private VisibleWireWorker worker = new VisibleWireWorker();

	/**
	 * Stays null until Append runs; select() returns it, so Cancel or closing the window yields
	 * null.
	 */
	private RecordSet resultRecords;
	/**
	 * True until the first load of all templates has finished its hook; windowOpened starts that
	 * load only while this is set.
	 */
	private boolean loadPending = true;
	/**
	 * Set only by a successful user lookup and cleared on every key typed in the user number
	 * field; loadRows shows nothing while it is null.
	 */
	private BigDecimal userId = null;

	/**
	 * allRecords is loaded once when the window opens; roleRecords is replaced each time a user is
	 * chosen.
	 */
	private RecordSet allRecords = null;
	private RecordSet roleRecords = null;

	private AppendAction appendAction = new AppendAction();

	private class AppendAction extends AbstractAction {
		AppendAction() {
			super(DataModel.getDefault().getCaption("APPEND"), null);
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			// With no row selected the dialog stays open and resultRecords stays null.
			if (table.getSelectedRow() < 0)
				return;

			RecordFormat rf = new RecordFormat("@");

			// Copies dataSet's column layout, so each field of the record matches a dataSet column
			// by name.
			DataSetHelper.saveMetaToRecordFormat(dataSet, rf);

			resultRecords = new RecordSet(rf);

			resultRecords.setTrace(false);

			// One DataRow is reused: getDataRow overwrites it for each selected index before it is
			// copied into a new Record.
			DataRow row = new DataRow(dataSet);

			for (int selectedRow : table.getSelectedRows()) {
				table.getDataSet().getDataRow(selectedRow, row);

				Record r = new Record(rf);

				DataSetHelper.saveRowToRecord(row, r);

				// The field text is written as typed, after the row values are copied, so it
				// replaces whatever the template row held.
				r.getField("SUBR_NUM").setString(userNumField.getText());
				r.getField("LSND_UNIT_NUM").setString(unitNumField.getText());

				// With no date picked, EXPD_DATE keeps the value copied from the row.
				if (expdDatePicker.getDate() != null) {
					r.getField("EXPD_DATE").setDate(expdDatePicker.getDate());
				}

				resultRecords.append(r);
			}

			dispose();
		}
	}

	private RefreshAction refreshAction = new RefreshAction();

	private class RefreshAction extends AbstractAction {
		RefreshAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null);
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			if (!worker.isIdle())
				return;

			// Emptying first keeps the previous user's rows from showing while the new list loads.
			dataSet.empty();

			if (!worker.isIdle())
				return;

			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					VariantHolder recordSet = new VariantHolder();

					recordSet.value = new TransientRecordSet();

					VariantHolder note = new VariantHolder();

					SysRoleTodoTemplet templet = (SysRoleTodoTemplet) new RMIProxy(Consumer.getDefaultConsumer().getSession())
							.newStub(SysRoleTodoTemplet.class);

					BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

					// listByUser fills the recordSet holder with rows and the note holder with a
					// message, and its boolean result tells which one applies.
					if (templet.listByUser(new Object[]{userId, ownerId}, recordSet, note)) {
						roleRecords = (RecordSet) recordSet.value;

						return roleRecords;
					} else {
						throw new RemoteException((String) note.value);
					}
				}
			});

			worker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					// The hook clears itself so that a later run of the shared worker does not
					// call loadRows again unless a new hook is set.
					worker.setHook(null);

					loadRows();
				}
			});

			worker.start();
		}
	}

	private class ModeItemChangeListener implements ItemListener {
		ModeItemChangeListener() {
		}

		@Override
		public void itemStateChanged(ItemEvent evt) {
			loadRows();
		}
	}

	private class UserNumFieldFocusListener extends FocusAdapter {
		UserNumFieldFocusListener() {
		}

		@Override
		public void focusLost(FocusEvent evt) {
			String number = userNumField.getText().trim();

			// A blank field is left as is; userId was already cleared by the key listener while
			// typing.
			if (number == null || number.length() == 0)
				return;

			BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

			VariantHolder records = new VariantHolder();

			records.value = new TransientRecordSet();

			VariantHolder hint = new VariantHolder();

			try {
				if (SysPersonnelHelper.get(ownerId, number, null, true, SysTodoDistributeBatchAppendDialog.this,
						records, hint)) {
					RecordSet rs = ((RecordSet) records.value);

					userId = rs.getRecord(0).getField("PRSNL_ID").getNumber();

					userNumField.setText(rs.getRecord(0).getField("PRSNL_NUM").getString());
					userNameField.setText(rs.getRecord(0).getField("FULL_NAME").getString());

					// Calls the action directly with a built event; RefreshAction does not read
					// the event.
					refreshAction.actionPerformed(new ActionEvent(refreshAction, 0,
							(String) refreshAction.getValue("ActionCommandKey")));
				} else {
					// A false result is turned into an exception so the hint text and any thrown
					// error are reported by the same message box.
					throw new Exception((String) hint.value);
				}
			} catch (Exception e) {
				JOptionPane.showMessageDialog(SysTodoDistributeBatchAppendDialog.this, e.getMessage(), getTitle(),
						JOptionPane.ERROR_MESSAGE);
				// The focus request is queued so it runs after the focus change now in progress
				// has finished; otherwise that change could move focus on again.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						userNumField.requestFocusInWindow();
					}
				});
			}
		}
	}

	private class UserNumFieldKeyListener extends KeyAdapter {
		UserNumFieldKeyListener() {
		}

		@Override
		public void keyTyped(KeyEvent e) {
			userId = null;
			userNameField.setText("");
			dataSet.empty();

			// Enter moves focus to the unit field, which triggers the focus-lost lookup above.
			if (e.getKeyChar() == '\n') {
				unitNumField.requestFocusInWindow();
			}
		}
	}

	private class UserNumButtonActionListener implements ActionListener {
		UserNumButtonActionListener() {
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

			RecordSet rs = SysOwnerPersonnelSelectDialog.select(SysTodoDistributeBatchAppendDialog.this, ownerId,
					"US", null, false, true);

			if (rs != null) {
				userId = rs.getRecord(0).getField("PRSNL_ID").getNumber();

				userNumField.setText(rs.getRecord(0).getField("PRSNL_NUM").getString());
				userNameField.setText(rs.getRecord(0).getField("FULL_NAME").getString());

				refreshAction.actionPerformed(new ActionEvent(refreshAction, 0,
						(String) refreshAction.getValue("ActionCommandKey")));
			}
		}
	}

	private CancelAction cancelAction = new CancelAction();

	private class CancelAction extends AbstractAction {
		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			dispose();
		}
	}

	private class ListenedUnitNumFieldKeyListener extends KeyAdapter {
		ListenedUnitNumFieldKeyListener() {
		}

		@Override
		public void keyTyped(KeyEvent e) {
			unitNameField.setText("");
			if (e.getKeyChar() == '\n') {
				appendButton.requestFocusInWindow();
			}
		}
	}

	private class ListenedUnitNumFieldFocusListener extends FocusAdapter {
		ListenedUnitNumFieldFocusListener() {
		}

		@Override
		public void focusLost(FocusEvent evt) {
			String number = unitNumField.getText().trim();
			if (number == null || number.length() == 0) {
				return;
			}

			BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
			VariantHolder records = new VariantHolder();
			records.value = new TransientRecordSet();
			VariantHolder hint = new VariantHolder();

			try {
				if (SysUnitHelper.get(ownerId, number, null, true, SysTodoDistributeBatchAppendDialog.this, records,
						hint)) {
					RecordSet rs = ((RecordSet) records.value);
					BigDecimal listenedUnitId = rs.getRecord(0).getField("UNIT_ID").getNumber();
					unitNumField.setText(rs.getRecord(0).getField("UNIT_NUM").getString());
					unitNameField.setText(rs.getRecord(0).getField("UNIT_NAME").getString());
				} else {
					throw new Exception((String) hint.value);

				}
			} catch (Exception e) {
				JOptionPane.showMessageDialog(SysTodoDistributeBatchAppendDialog.this, e.getMessage(), getTitle(),
						JOptionPane.ERROR_MESSAGE);
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						unitNumField.requestFocusInWindow();
					}
				});
			}
		}
	}

	private class ListenedUnitNumButtonActionListener implements ActionListener {
		ListenedUnitNumButtonActionListener() {
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
			RecordSet rs = SysOwnerUnitSelectDialog.select(SysTodoDistributeBatchAppendDialog.this, ownerId, null, null,
					false, true);
			if (rs != null) {
				BigDecimal listenedUnitId = rs.getRecord(0).getField("UNIT_ID").getNumber();
				unitNumField.setText(rs.getRecord(0).getField("UNIT_NUM").getString());
				unitNameField.setText(rs.getRecord(0).getField("UNIT_NAME").getString());
			}
		}
	}

	/**
	 * Creates the dialog owned by the caller's window and blocks until it closes, then returns the
	 * built records or null. For a button inside a Frame the loop climbs to that Frame; a caller
	 * with no Dialog or Frame ancestor gets a dialog with no owner.
	 */
	public static RecordSet select(Component caller, boolean multiSelection) {
		Window wnd = null;

		if (caller instanceof Dialog)
			wnd = new SysTodoDistributeBatchAppendDialog((Dialog) caller);
		else if (caller instanceof Frame)
			wnd = new SysTodoDistributeBatchAppendDialog((Frame) caller);
		else {
			Container parent = caller.getParent();

			while (!(parent == null || parent instanceof Dialog
					|| parent instanceof Frame))
				parent = parent.getParent();

			if (parent != null) {
				if (parent instanceof Dialog)
					wnd = new SysTodoDistributeBatchAppendDialog((Dialog) parent);
				else
					wnd = new SysTodoDistributeBatchAppendDialog((Frame) parent);
			} else
				wnd = new SysTodoDistributeBatchAppendDialog();
		}

		// Centers the dialog over the calling component.
		wnd.setLocationRelativeTo(caller);

		// In single selection mode AppendAction still loops over the selected rows but produces at
		// most one record.
		if (multiSelection)
			((SysTodoDistributeBatchAppendDialog) wnd).table
					.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		else
			((SysTodoDistributeBatchAppendDialog) wnd).table
					.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		((SysTodoDistributeBatchAppendDialog) wnd).resultRecords = null;

		// The dialog is modal, so this call returns only after Append, Cancel or a window close
		// disposes it.
		wnd.setVisible(true);

		return ((SysTodoDistributeBatchAppendDialog) wnd).resultRecords;
	}// select()

	/**
	 * Every constructor builds the same dialog through initialize; only the owner window differs.
	 */
	public SysTodoDistributeBatchAppendDialog() {
		initialize();
	}

	public SysTodoDistributeBatchAppendDialog(Frame owner) {
		super(owner);

		initialize();
	}

	public SysTodoDistributeBatchAppendDialog(Dialog owner) {
		super(owner);

		initialize();
	}

	/**
	 * Builds the components, binds the hot keys for Append and Cancel, and arranges for the first
	 * template load when the window opens.
	 */
	private void initialize() {
		setBounds(0, 0, 700, 550);

		// A failure while building is only printed; the dialog goes on with whatever components
		// were created.
		try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// pack sizes the dialog to its preferred size, so the table's preferred size set in
		// initComponents governs the final size rather than the bounds set above.
		pack();

		String rm = SysParameterHelper.getValue("DEFAULT_HOT_KEYS");
		HashMap<String, String> keyMap = new HashMap<String, String>();

		// The parameter is a ';'-separated list of name=key entries; "SL=F5;ES=" maps SL to F5 and
		// skips "ES=", so Cancel keeps its default ESC.
		if (rm.length() > 0) {
			String[] entries = rm.split(";");

			for (String s : entries) {
				if (s.length() == 0)
					continue;
				if (s.indexOf('=') < 0)
					continue;

				// An entry whose key part is empty is skipped, so that name falls back to its
				// default key.
				if (s.indexOf('=') == (s.length() - 1))
					continue;

				// The split happens at the first '=': "SL=ctrl=X" gives the name "SL" and the key
				// "ctrl=X"; a later entry with the same name replaces an earlier one.
				int n = s.indexOf('=');

				keyMap.put(s.substring(0, n), s.substring(n + 1));
			}
		}

		String[] names = new String[] { "SL", "ES" };
		String[] keys = new String[] { "F9", "ESC" };
		Action[] actions = new Action[] { appendAction, cancelAction };

		InputMap imap = ((JComponent) getContentPane()).getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		ActionMap amap = ((JComponent) getContentPane()).getActionMap();

		for (int i = 0; i < names.length; i++) {
			String name = names[i];
			String key = keyMap.get(name);

			KeyStroke ks = KeyStrokeHelper.buildKeyStroke(key);

			// An unconfigured name gets its default key, F9 for SL or ESC for ES, while a
			// configured key that cannot be parsed leaves that action with no key at all.
			if (ks == null) {
				if (key != null)
					continue;

				ks = KeyStrokeHelper.buildKeyStroke(keys[i]);
			}

			// Bound on the content pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so the keys work
			// wherever focus is inside the dialog.
			imap.put(ks, name);
			amap.put(name, actions[i]);
		}

		HelpManager.getDefault().registerHelpKey(getRootPane(), getClass().getName());

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent evt) {
				// The flag turns false only in the success hook, so a failed load is tried again
				// on a later windowOpened event.
				if (!loadPending)
					return;

				worker.setWorker(new WireWorker.Worker() {
					public Object work() throws Throwable {
						VariantHolder recordSet = new VariantHolder();

						recordSet.value = new TransientRecordSet();

						VariantHolder note = new VariantHolder();

						SysTodoTemplate templet = (SysTodoTemplate) new RMIProxy(Consumer.getDefaultConsumer().getSession())
								.newStub(SysTodoTemplate.class);

						// Lists templates with no filter argument; the result fills allRecords,
						// which the All mode shows.
						if (templet.list(null, recordSet, note)) {
							allRecords = (RecordSet) recordSet.value;

							return allRecords;
						} else {
							throw new RemoteException((String) note.value);
						}
					}
				});

				worker.setHook(new WireWorker.Hook() {
					public void hook(Object result) {
						// Clearing the hook, corrector and resumer stops these callbacks from
						// running again when RefreshAction later starts the same worker with only
						// its own hook.
						worker.setHook(null);
						worker.setCorrector(null);
						worker.setResumer(null);

						// Input in both number fields is limited by the character case and
						// precision of the matching dataSet columns.
						userNumField.setDocument(
								new DBPlainDocument(dataSet.getColumn("SUBR_NUM").getCharacterCase(),
										dataSet.getColumn("SUBR_NUM").getPrecision()));

						unitNumField.setDocument(
								new DBPlainDocument(dataSet.getColumn("LSND_UNIT_NUM").getCharacterCase(),
										dataSet.getColumn("LSND_UNIT_NUM").getPrecision()));

						updateAppendEnabled();

						loadPending = false;
					}
				});

				// On failure and on resume the Append state is recomputed from the current fields
				// and selection.
				worker.setCorrector(new WireWorker.Corrector() {
					public void correct(Throwable e) {
						updateAppendEnabled();
					}
				});

				worker.setResumer(new WireWorker.Resumer() {
					public void resume() {
						updateAppendEnabled();
					}
				});

				worker.start();
			}
		});
	}

	private void updateAppendEnabled() {
		// Append is enabled only when a user name is shown and at least one row is selected; a
		// name such as "Li" with no selected row leaves it disabled. It is recomputed after each
		// loadRows and when the first load finishes.
		boolean enabled = userNameField.getText().length() > 0 && table.getSelectedRowCount() > 0;

		appendAction.setEnabled(enabled);
	}

	private void loadRows() {
		// Picks allRecords in All mode and roleRecords otherwise; if no user is set or the chosen
		// set has not loaded, the table keeps its current contents.
		RecordSet rs = allRadio.isSelected() ? allRecords
				: roleRecords;

		if (userId != null && rs != null) {
			dataSet.empty();

			DataSetHelper.loadFromRecordSet(dataSet, rs);

			// Moves the cursor to the first row only when rows were loaded.
			if (!dataSet.isEmpty())
				dataSet.first();
		}

		updateAppendEnabled();
	}

	/**
	 * Defines the dataSet columns and builds the layout. Only the template id and title columns
	 * show in the table; the hidden ones still travel into the result records through
	 * saveRowToRecord.
	 */
	private void initComponents() throws Exception {
		dataSet = new StorageDataSet();

		Column column0 = new Column();
		column0.setVisible(0);
		column0.setModel("SYS_TODO_SUBS.SUBR_ID");

		Column column1 = new Column();
		column1.setVisible(0);
		column1.setModel("SUBR.SUBR_NUM");

		Column column2 = new Column();
		column2.setModel("SUBR.SUBR_NAME");
		column2.setVisible(0);

		Column column3 = new Column();
		column3.setModel("SYS_TTP.TTP_ID");

		Column column4 = new Column();
		column4.setModel("SYS_TTP.TITLE");

		Column column5 = new Column();
		column5.setModel("SYS_TTP.TODO_SCP");
		column5.setVisible(0);

		Column column6 = new Column();
		column6.setVisible(0);
		column6.setModel("SYS_TODO_SUBS.LSND_UNIT_ID");

		Column column7 = new Column();
		column7.setVisible(0);
		column7.setModel("LSND_UNIT.LSND_UNIT_NUM");

		Column column8 = new Column();
		column8.setModel("LSND_UNIT.LSND_UNIT_NAME");
		column8.setEditable(false);
		column8.setVisible(0);

		Column column9 = new Column();
		column9.setModel("SYS_TODO_SUBS.EXPD_DATE");
		column9.setVisible(0);

		dataSet.setColumns(new Column[] { column0, column1, column2, column3, column4, column5, column6,
				column7, column8, column9 });

		setName("sysTodoDistributeBatchAppendDialog");
		// Closing from the title bar disposes the dialog just as Cancel does, so select() returns
		// null.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setTitle(MessageFormat.format(DataModel.getDefault().getCaption("SELECT_OF"),
				new Object[] { DataModel.getDefault().getCaption("SYS_TODO") }));
		setResizable(true);
		// Modality is what makes setVisible block inside select().
		setModal(true);
		{
			userPanel = new JPanel();
			userPanel.setBorder(
					new TitledBorder(null, DataModel.getDefault().getCaption("SYS_USER"), TitledBorder.LEADING, TitledBorder.TOP, null, null));
			getContentPane().add(userPanel, BorderLayout.NORTH);
			{
				GridBagLayout gridBagLayout = new GridBagLayout();
				// The 5-pixel columns and rows are fixed gaps around and between the label and
				// field pairs.
				gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 0, 5 };
				gridBagLayout.rowHeights = new int[] { 0, 5 };
				userPanel.setLayout(gridBagLayout);
			}
			{
				userNumLabel = new JLabel();
				userNumLabel.setText(DataModel.getDefault().getLabel("USER.USER_NUM"));
				userNumLabel.setForeground(SystemColor.activeCaption);
				userPanel.add(userNumLabel,
						new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
								GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				{
					userNumPanel = new JPanel();
					userPanel.add(userNumPanel,
							new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
									GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
					{
						userNumField = new JTextField();
						userNumField.addKeyListener(new UserNumFieldKeyListener());
						userNumField.addFocusListener(new UserNumFieldFocusListener());
					}
					userNumPanel.setLayout(new BorderLayout(0, 0));
					{
						userNumField.setColumns(12);
						userNumPanel.add(userNumField, BorderLayout.CENTER);
					}
					{
						userNumButton = new JdbButton();
						userNumButton.addActionListener(new UserNumButtonActionListener());
						userNumButton.setMargin(new Insets(0, 0, 0, 0));
						userNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/find.png")));
						userNumPanel.add(userNumButton, BorderLayout.EAST);
					}
				}
			}
			{
				userNameLabel = new JLabel();
				userNameLabel.setText(DataModel.getDefault().getLabel("USER.USER_NAME"));
				userPanel.add(userNameLabel,
						new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
								GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			}
			{
				userNameField = new JTextField();
				userNameField.setColumns(12);
				userNameField.setEditable(false);
				userPanel.add(userNameField,
						new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
								GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			}
			{
				userSpacerPanel = new JPanel();
				// The spacer takes the spare width, pushing the radio buttons to the right edge.
				userPanel.add(userSpacerPanel,
						new GridBagConstraints(7, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
								GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			}
			{
				allRadio = new JRadioButton();
				allRadio.addItemListener(new ModeItemChangeListener());
				allRadio.setText(DataModel.getDefault().getCaption("ALL"));
				// Selecting here fires loadRows before the table exists; it does no harm because
				// userId is still null and the empty user name stops updateAppendEnabled before it
				// reaches the table.
				allRadio.setSelected(true);
				userPanel.add(allRadio,
						new GridBagConstraints(8, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
								GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			}
			{
				byObjectRadio = new JRadioButton();
				byObjectRadio.addItemListener(new ModeItemChangeListener());
				byObjectRadio.setText(MessageFormat.format(
						DataModel.getDefault().getCaption("BY_OBJECT"),
						new Object[] { DataModel.getDefault().getCaption("SYS_ROLE") }));
				userPanel.add(byObjectRadio,
						new GridBagConstraints(9, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
								GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			}
			{
				// The group lets only one mode be selected at a time, so loadRows always sees
				// exactly one choice.
				modeGroup = new ButtonGroup();
				modeGroup.add(allRadio);
				modeGroup.add(byObjectRadio);
			}
		}
		{
			listPanel = new JPanel();
			listPanel.setBorder(
					new TitledBorder(null, DataModel.getDefault().getCaption("SELECTABLE_LIST"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
			getContentPane().add(listPanel, BorderLayout.CENTER);
			listPanel.setLayout(new BorderLayout());
			{
				tableScrollPane = new TableScrollPane();
				listPanel.add(tableScrollPane, BorderLayout.CENTER);
			}
			{
				table = new JdbTable();
				table.setName("availableTable");
				table.setDataSet(dataSet);
				table.setEditable(false);
				// The preferred size is derived from the row height: with 16-pixel rows it is 320
				// by 240 pixels.
				tableScrollPane.setPreferredSize(
						new Dimension(table.getRowHeight() * 20, table.getRowHeight() * 15));
				tableScrollPane.setViewportView(table);
			}
			{
				unitPanel = new JPanel();
				listPanel.add(unitPanel, BorderLayout.SOUTH);
				{
					GridBagLayout gridBagLayout = new GridBagLayout();
					gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
					gridBagLayout.rowHeights = new int[] { 5, 0, 5, 0, 5 };
					unitPanel.setLayout(gridBagLayout);
				}
				{
					unitNumLabel = new JLabel();
					unitNumLabel.setText(
							DataModel.getDefault().getLabel("LSND_UNIT.LSND_UNIT_NUM"));
					unitPanel.add(unitNumLabel,
							new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
									GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{
					unitNumPanel = new JPanel();
					{
						unitNumPanel.setLayout(new BorderLayout());
					}
					unitPanel.add(unitNumPanel,
							new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
									GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
					{
						unitNumField = new JTextField();
						unitNumField.addKeyListener(new ListenedUnitNumFieldKeyListener());
						unitNumField.addFocusListener(new ListenedUnitNumFieldFocusListener());
						unitNumField.setColumns(12);
						unitNumPanel.add(unitNumField, BorderLayout.CENTER);
					}
					{
						unitNumButton = new JdbButton();
						unitNumButton.addActionListener(new ListenedUnitNumButtonActionListener());
						unitNumButton.setMargin(new Insets(0, 0, 0, 0));
						unitNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/find.png")));
						unitNumPanel.add(unitNumButton, BorderLayout.EAST);
					}
				}
				{
					unitNameLabel = new JLabel();
					unitNameLabel.setText(
							DataModel.getDefault().getLabel("LSND_UNIT.LSND_UNIT_NAME"));
					unitPanel.add(unitNameLabel,
							new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
									GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{
					unitNameField = new JTextField();
					unitNameField.setEditable(false);
					unitNameField.setColumns(12);
					unitPanel.add(unitNameField,
							new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
									GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{
					expdDateLabel = new JLabel();
					expdDateLabel.setText(
							DataModel.getDefault().getLabel("SYS_MSG_SUBS.EXPD_DATE"));
					unitPanel.add(expdDateLabel,
							new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
									GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{
					expdDatePicker = new JDatePicker();
					// Starting with no date means EXPD_DATE is overwritten only when the user
					// picks one.
					expdDatePicker.setDate(null);
					unitPanel.add(expdDatePicker,
							new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
									GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
			}
		}
		{
			buttonPanel = new JPanel();
			getContentPane().add(buttonPanel, BorderLayout.SOUTH);
			buttonPanel.setLayout(new BorderLayout());
			{
				buttonFillerPanel = new JPanel();
				// The filler takes the spare width, pushing the action buttons to the right.
				buttonPanel.add(buttonFillerPanel, BorderLayout.CENTER);
				buttonFillerPanel.setLayout(new BorderLayout());
			}
			{
				actionPanel = new JPanel();
				buttonPanel.add(actionPanel, BorderLayout.EAST);
				{
					appendButton = new JButton();
					// setAction ties the button's text and enabled state to the action, so
					// updateAppendEnabled greys the button as well.
					appendButton.setAction(appendAction);
					actionPanel.add(appendButton);
				}
				{
					cancelButton = new JButton();
					cancelButton.setAction(cancelAction);
					actionPanel.add(cancelButton);
				}
			}
		}
	}
}
