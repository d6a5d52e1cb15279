/*
 * An internal frame where the user manages their to-do template subscriptions. The left table
 * holds the subscribed rows: a provider loads them through SubscribedBean.read, and a resolver
 * saves them through SubscribedBean.write, both running on the shared wireWorker. The right table
 * lists the templates the user may pick, either all templates or those reached through the user's
 * roles, and the mode radio buttons switch between the two cached lists. When the frame opens, the
 * worker checks privileges and loads both template lists, and its hook then turns on the provider
 * and selects the "all" mode. Subscribing, unsubscribing, saving, cancelling and loading all
 * change the dirty flag, which drives the button states and the prompt shown when the frame
 * closes.
 */
package com.jalratro.workbench.todo.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.LoadEvent;
import com.borland.dx.dataset.LoadListener;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.RowStatus;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.swing.JDatePicker;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientdataset.DeltaRecordSetResolver;
import com.jalratro.workbench.clientdataset.DeltaRecordSetWriter;
import com.jalratro.workbench.clientdataset.RecordSetProvider;
import com.jalratro.workbench.clientdataset.RecordSetReader;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.security.intf.SysRoleTodoTemplet;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.todo.intf.SysTodoSubscribe;
import com.jalratro.workbench.todo.intf.SysTodoTemplate;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * 待办事项订阅窗口。
 */
public class SysTodoSubscribeFrame extends FunctionFrame {
	private JPanel spacerPanel;

	private JButton selectAllButton;

	/**
	 * Right-hand list of templates that can be subscribed, refilled from templateRecordSet or
	 * roleTemplateRecordSet by loadAvailableList.
	 */
	private StorageDataSet availableDataSet;

	private JTextField unitNameField;

	private JDatePicker expiryDatePicker;

	private JTextField unitNumField;

	/**
	 * Left-hand list of current subscriptions, keyed in subscribeSelected by TTP_ID plus
	 * LSND_UNIT_ID; its changes reach the server only through saveChanges.
	 */
	private StorageDataSet subscribedDataSet;

	private JButton findUnitButton;

	private JButton subscribeButton;

	private JLabel expiryDateLabel;

	private JLabel unitNameLabel;

	private JPanel unitNumButtonPanel;

	private JLabel unitNumLabel;

	private JPanel availableBottomPanel;

	private JdbTable availableTable;

	private TableScrollPane availableScrollPane;

	private JButton unsubscribeButton;

	private JPanel subscribedBottomPanel;

	private JdbTable subscribedTable;

	private TableScrollPane subscribedScrollPane;

	private JPanel availablePanel;

	private JPanel subscribedPanel;

	private JSplitPane splitPane;

	private JButton cancelButton;

	private JButton saveButton;

	private JButton refreshButton;

	private JButton closeButton;

	private JToolBar toolBar;

	private ButtonGroup modeGroup;

	private JRadioButton allModeButton;

	private JRadioButton roleModeButton;

	/**
	 * 指示当前订阅列表是否脏。
	 */
	private boolean dirty = false;

	/**
	 * 指示当前用户是否具有查看待办事项订阅的权限。
	 *
	 * @see #checkPrivileges()
	 */
	private boolean canView = false;

	/**
	 * 指示当前用户是否具有增加待办事项订阅的权限。
	 *
	 * @see #checkPrivileges()
	 */
	private boolean canAdd = false;

	/**
	 * 指示当前用户是否具有删除待办事项订阅的权限。
	 *
	 * @see #checkPrivileges()
	 */
	private boolean canDelete = false;

	/**
	 * 新增订阅时所选企业单元的 UNIT_ID。
	 */
	private BigDecimal selectedUnitId = Global.GLOBAL_ID;

	/**
	 * All templates as loaded by loadTemplates; stays null until the open-time worker has run.
	 */
	private RecordSet templateRecordSet = null;

	/**
	 * Templates reachable through the user's roles, as loaded by loadRoleTemplates; null until the
	 * worker has run.
	 */
	private RecordSet roleTemplateRecordSet = null;

	/**
	 * Message texts come from a bundle named after this class's package plus ".Res".
	 */
	private static ResourceBundle resourceBundle =
			ResourceBundle.getBundle(SysTodoSubscribeFrame.class.getPackage().
					getName() + ".Res");

	/**
	 * 创建待办事项模板订阅窗体。
	 */
	public SysTodoSubscribeFrame() {
		// initComponents reads the action fields; they are already set here because instance field
		// initializers run before the constructor body.
		setBounds(0, 0, 600, 400);

		// A failure while building the UI is only printed, so the frame can still open with some
		// components missing.
		try {
			initComponents();
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}

		pack();
		// Clearing the spinner means "no expiry"; subscribeSelected tests this null to leave
		// EXPD_DATE unset.
		expiryDatePicker.getSpinner().setValue(null);
		// Hands the title, content pane and split pane to the worker, which runs the load started
		// when the frame opens.
		wireWorker.attachDesktop(getTitle(), 3, getContentPane(), new Component[] { splitPane });
	}

	private void loadAvailableList() {
		RecordSet recordSet;

		// Mode decides the source: all templates when "all" is selected, otherwise the role-based
		// list.
		recordSet = allModeButton.isSelected() ? templateRecordSet : roleTemplateRecordSet;

		// A null list means the worker has not loaded it, and then the table keeps its current
		// rows. Emptying first makes a mode switch replace the rows rather than append to them, so
		// the repeated calls from the item listener are harmless.
		if (recordSet != null) {
			availableDataSet.empty();
			DataSetHelper.loadFromRecordSet(availableDataSet, recordSet);
			if (!availableDataSet.isEmpty()) {
				availableDataSet.first();
			}
		}

		updateButtonStates();
	}

	/**
	 * 设置当前列表的脏标志。
	 *
	 * @param dirty
	 *            新的脏标志
	 */
	private void setDirty(boolean dirty) {
		// Skipping when the flag is unchanged avoids recomputing button states on every insert or
		// delete event.
		if (this.dirty == dirty) {
			return;
		}

		this.dirty = dirty;

		updateButtonStates();
	}

	/**
	 * 判断当前列表是否脏。
	 *
	 * @return 如果当前列表是脏，返回<code>true</code>；否则返回<code>false</code>
	 */
	private boolean isDirty() {
		return dirty;
	}

	/**
	 * 读取事项事项模板列表。
	 */
	private void loadTemplates() {
		// The holder is an out-parameter that the stub fills; it is seeded with an empty record
		// set.
		VariantHolder recordSet = new VariantHolder();
		recordSet.value = new TransientRecordSet();

		VariantHolder message = new VariantHolder();

		SysTodoTemplate sysTodoTemplate =
				(SysTodoTemplate) new RMIProxy(Consumer.getDefaultConsumer()
						.getSession()).newStub(SysTodoTemplate.class);

		try {
			// A false return is turned into a RemoteException carrying the server message, which
			// is then only printed.
			if (!sysTodoTemplate.list(null, recordSet, message)) {
				throw new RemoteException((String) message.value);
			}
		} catch (RemoteException ex) {
			ex.printStackTrace();
		}

		// Assigned even after a failure, so the field ends up holding whatever is left in the
		// holder (the seeded empty set if nothing was written) rather than null.
		templateRecordSet = (RecordSet) recordSet.value;
	}

	private void loadRoleTemplates() {

		// The user and owner IDs come from the consumer environment and are passed as the two
		// input parameters of listByUser.
		BigDecimal UserId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
				"USER_ID");
		BigDecimal OwnerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
				"OWNER_ID");
		Object[] inParams = { UserId, OwnerId };
		VariantHolder recordSet = new VariantHolder();
		recordSet.value = new TransientRecordSet();
		VariantHolder message = new VariantHolder();
		SysRoleTodoTemplet roletplt = (SysRoleTodoTemplet) new RMIProxy(
				Consumer.getDefaultConsumer().getSession()).newStub(SysRoleTodoTemplet.class);
		try {
			if (!(roletplt.listByUser(inParams, recordSet, message))) {
				throw new RemoteException((String) message.value);
			}
		} catch (RemoteException ex) {
			ex.printStackTrace();
		}

		// As in loadTemplates, a failed call still leaves the holder's content here.
		roleTemplateRecordSet = (RecordSet) recordSet.value;
	}

	/**
	 * 订阅选中项。
	 */
	private void subscribeSelected() {
		VariantHolder message = new VariantHolder();

		// 验证查看待办事项订阅的权限（结果未使用）
		BigDecimal userId = (BigDecimal) Consumer
				.getDefaultConsumer().getEnv("OWNER_ID");
		SysUserPaHelper.validate(null, "SYS_TODO_SUBSCRIBE_VIEW", Global.UNKNOWN_ID, message);

		// *NOTE* In the following algorithm, we interpret the "existing" as
		// the one with the same TTP_ID and LSND_UNIT_ID.

		DataRow existence_test = new DataRow(subscribedDataSet, new String[] {
				"TTP_ID", "LSND_UNIT_ID" });
		Variant scope = new Variant();
		Variant templateId = new Variant();
		Variant title = new Variant();
		Variant priv = new Variant();
		// Selected rows are read by index through getVariant, so the dataset cursor does not move
		// while looping.
		int[] rows = availableTable.getSelectedRows();
		for (int i = 0; i < rows.length; i++) {
			availableDataSet.getVariant("TODO_SCP", rows[i], scope);
			availableDataSet.getVariant("TTP_ID", rows[i], templateId);
			availableDataSet.getVariant("TITLE", rows[i], title);
			availableDataSet.getVariant("PRIV_ID", rows[i], priv);

			String ttp_id = templateId.getString().trim();
			String ttp_title = title.getString().trim();
			String msg_priv_id = priv.isNull() ? null : priv.getString().trim();

			// Scope "U" templates are checked for the add privilege against the owner value read
			// above, and all other scopes against the global ID. A denial shows a message and
			// skips only that template.
			if (scope.getString().trim().equals("U")) {
				if (!SysUserPaHelper.validate(null, "SYS_TODO_SUBSCRIBE_ADD", userId, message)) {
					JOptionPane.showMessageDialog(SysTodoSubscribeFrame.this,
							MessageFormat.format(resourceBundle.getString(
									"MSG_TODO_SUBSCRIBE_PRIVILEGE_NOT_GRANTED"),
									ttp_title), getTitle(),
							JOptionPane.ERROR_MESSAGE);
					continue;
				}
			} else {
				if (!SysUserPaHelper.validate(null, "SYS_TODO_SUBSCRIBE_ADD", Global.GLOBAL_ID, message)) {
					JOptionPane.showMessageDialog(SysTodoSubscribeFrame.this,
							MessageFormat.format(resourceBundle.getString(
									"MSG_TODO_SUBSCRIBE_PRIVILEGE_NOT_GRANTED"),
									ttp_title), getTitle(),
							JOptionPane.ERROR_MESSAGE);
					continue;
				}
			}

			// 如果订阅了通道对应的消息，则判断订阅相应消息的权限
			// 消息对应的权限，可以为空，空的话，则不需要判断权限
			if (msg_priv_id != null && msg_priv_id.length() > 0 && !SysUserPaHelper.validate(null, msg_priv_id, selectedUnitId, message)) {
				JOptionPane.showMessageDialog(SysTodoSubscribeFrame.this,
						message.value, getTitle(), JOptionPane.ERROR_MESSAGE);

				continue;
			}

			// The key uses selectedUnitId, which the unit number field's focus handler sets back
			// to the global ID when the field is emptied.
			existence_test.setString("TTP_ID", ttp_id);
 			existence_test.setBigDecimal("LSND_UNIT_ID", this.selectedUnitId);

			// 32: locate from the first row
			if (subscribedDataSet.locate(existence_test, 32)) {
				if (expiryDatePicker.getSpinner().getValue() == null) {
					subscribedDataSet.setAssignedNull("EXPD_DATE");
				} else {
					subscribedDataSet.setDate("EXPD_DATE", new Date(
							expiryDatePicker.getDate().getTime()));
				}
			} else {
				// insertRow(false) inserts after the current row, so moving to the last row first
				// appends the new subscription at the end.
				subscribedDataSet.last();
				subscribedDataSet.insertRow(false);
				// With a unit number entered, the row takes the selected unit's ID, number and
				// name; otherwise it is a global subscription, with number and name left unset.
				if (unitNumField.getText().trim().length() != 0) {
					 this.subscribedDataSet.setBigDecimal("LSND_UNIT_ID", this.selectedUnitId);
					 this.subscribedDataSet.setString("LSND_UNIT_NUM", this.unitNumField.getText().trim());
					 this.subscribedDataSet.setString("LSND_UNIT_NAME", this.unitNameField.getText().trim());
				}else{
						this.subscribedDataSet.setBigDecimal("LSND_UNIT_ID",Global.GLOBAL_ID);
				}

				subscribedDataSet.setString("TTP_ID", ttp_id);
				subscribedDataSet.setString("TITLE", ttp_title);
				// With no date picked, EXPD_DATE stays null on the new row.
				if (expiryDatePicker.getSpinner().getValue() != null) {
					subscribedDataSet.setDate("EXPD_DATE", new Date(
							expiryDatePicker.getDate().getTime()));
				}
			}
		}

		// Posts the last pending insert or edit. The list is marked dirty even when every selected
		// template was skipped.
		subscribedDataSet.post();

		setDirty(true);
	}

	private void updateButtonStates() {
		// Refresh is disabled while there are unsaved changes, so a reload cannot silently drop
		// them; save and cancel are enabled only then.
		refreshButton.setEnabled(!isDirty());
		saveButton.setEnabled(isDirty());
		cancelButton.setEnabled(isDirty());

		// Unsubscribe stays usable while a new row is still being edited, even if no rows have
		// been posted yet.
		unsubscribeButton.setEnabled((subscribedDataSet.getRowCount() > 0)
				|| subscribedDataSet.isEditingNewRow());

		subscribeButton.setEnabled(!availableDataSet.isEmpty());

		subscribedDataSet.setEnableInsert(canAdd);
		// Read as (not empty and canDelete) or current row newly inserted. A user without the
		// delete privilege can still remove rows they added but have not yet saved.
		subscribedDataSet.setEnableDelete(!subscribedDataSet.isEmpty() && canDelete
				|| ((subscribedDataSet.getStatus() & RowStatus.INSERTED) != 0));
		// Only newly inserted rows can be updated; rows that came from the server are read-only in
		// the table.
		subscribedDataSet
				.setEnableUpdate((subscribedDataSet.getStatus() & RowStatus.INSERTED) != 0);
	}

	private void initComponents() throws Exception {
		// The subscribed list gets its rows from recordSetProvider and saves through
		// deltaResolver. Its listeners keep the dirty flag and the button states in step with
		// loads, stores, edits and row moves.
		subscribedDataSet = new StorageDataSet();
		subscribedDataSet.addStoreListener(new SubscribedDataSetStoreListener());
		subscribedDataSet.addLoadListener(new SubscribedDataSetLoadListener());
		subscribedDataSet.addEditListener(new SubscribedDataSetEditListener());
		subscribedDataSet.setProvider(recordSetProvider);
		subscribedDataSet.setResolver(deltaResolver);
		// Cells cannot be typed into; rows change only through the subscribe and unsubscribe
		// buttons.
		subscribedDataSet.setEditable(false);
		subscribedDataSet
				.addNavigationListener(new DataSetNavigationListener());

		Column columnTpltId = new Column();
		columnTpltId.setModel("SYS_TTP.TTP_ID");

		Column columnTitle = new Column();
		columnTitle.setModel("SYS_TTP.TITLE");

		Column columnNumId = new Column();
		// The unit ID stays hidden but is kept as part of the duplicate key and the saved row.
		columnNumId.setVisible(0);
		columnNumId.setModel("SYS_TODO_SUBS.LSND_UNIT_ID");

		Column columnNum = new Column();
		columnNum.setModel("LSND_UNIT.LSND_UNIT_NUM");

		Column columnName = new Column();
		columnName.setModel("LSND_UNIT.LSND_UNIT_NAME");

		Column columnDate = new Column();
		columnDate.setModel("SYS_TODO_SUBS.EXPD_DATE");

		// Column models refer to DataModel metadata, which supplies captions and types. The column
		// names used in subscribeSelected must match these models.
		subscribedDataSet.setColumns(new Column[] { columnTpltId, columnTitle,
				columnNumId, columnNum, columnName, columnDate });

		// Available data set.
		availableDataSet = new StorageDataSet();
		availableDataSet.setEditable(false);

		Column columnTpltId1 = new Column();
		columnTpltId1.setModel("SYS_TTP.TTP_ID");

		Column columnTitle1 = new Column();
		columnTitle1.setModel("SYS_TTP.TITLE");

		Column columnTodoScp = new Column();
		columnTodoScp.setModel("SYS_TTP.TODO_SCP");
		columnTodoScp.setVisible(0);

		Column columnPrivId = new Column();
		columnPrivId.setModel("SYS_MTP.PRIV_ID");
		columnPrivId.setVisible(0);

		availableDataSet.setColumns(new Column[] { columnTpltId1, columnTitle1, columnTodoScp, columnPrivId });

		setTitle(MessageFormat.format(DataModel.getDefault().getCaption("SUBSCRIPTION_OF"), DataModel.getDefault().getCaption("SYS_TODO")));
		setResizable(true);
		setMaximizable(true);
		setIconifiable(true);
		setClosable(true);
		// The frame does not close by itself; every close request goes through
		// internalFrameClosing, which may prompt about unsaved changes.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
		addInternalFrameListener(new ThisInternalFrameListener());
		getContentPane().add(toolBar, BorderLayout.NORTH);

		closeButton = new JButton();
		closeButton.setAction(closeAction);
		// Toolbar buttons show only the action's icon; the caption is still available as the
		// tooltip set by each action.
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

		toolBar.addSeparator();

		// Both radio buttons share one listener type. Neither is selected here; the worker hook
		// selects "all" once the template lists are loaded.
		allModeButton = new JRadioButton();
		allModeButton.addItemListener(
		new ModeItemChangeListener()
		);
		allModeButton.setText(DataModel.getDefault().getCaption("ALL"));
		toolBar.add(allModeButton);

		roleModeButton = new JRadioButton();
		roleModeButton.addItemListener(
		new ModeItemChangeListener()
		);
		roleModeButton.setText(MessageFormat.format(DataModel.getDefault()
				.getCaption("BY_OBJECT"), DataModel.getDefault().getCaption(
				"SYS_ROLE")));
		toolBar.add(roleModeButton);

		modeGroup = new ButtonGroup();
		modeGroup.add(allModeButton);
		modeGroup.add(roleModeButton);

		// Left side: current subscriptions. Right side: templates that can be picked. A resize
		// weight of 0.5 splits extra space evenly.
		splitPane = new JSplitPane();
		splitPane.setOneTouchExpandable(true);
		splitPane.setResizeWeight(0.5);
		getContentPane().add(splitPane);

		subscribedPanel = new JPanel();
		subscribedPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("SELECTED_LIST"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		subscribedPanel.setLayout(new BorderLayout());
		splitPane.setLeftComponent(subscribedPanel);

		subscribedScrollPane = new TableScrollPane();
		subscribedPanel.add(subscribedScrollPane, BorderLayout.CENTER);

		subscribedTable = new JdbTable();
		subscribedTable.setName("subscribedTable");
		// Size is derived from row height; with rows 16 pixels high this gives 160 by 240.
		subscribedScrollPane.setPreferredSize(new java.awt.Dimension(
				subscribedTable.getRowHeight() * 10, subscribedTable.getRowHeight() * 15));
		subscribedTable.setDataSet(subscribedDataSet);
		subscribedScrollPane.setViewportView(subscribedTable);

		subscribedBottomPanel = new JPanel();
		GridBagLayout subscribedBottomPanelLayout = new GridBagLayout();
		// The 5-pixel outer rows and columns act as padding around the buttons; the spacer panel
		// in column 2 takes the spare width.
		subscribedBottomPanelLayout.rowHeights = new int[] { 5, 0, 5 };
		subscribedBottomPanelLayout.columnWidths = new int[] { 5, 0, 0, 0, 5 };
		subscribedBottomPanel.setLayout(subscribedBottomPanelLayout);
		subscribedPanel.add(subscribedBottomPanel, BorderLayout.SOUTH);

		selectAllButton = new JButton();
		selectAllButton.setAction(selectAllAction);
		subscribedBottomPanel.add(selectAllButton, new GridBagConstraints(1, 1,
				1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		spacerPanel = new JPanel();
		subscribedBottomPanel.add(spacerPanel, new GridBagConstraints(2, 1, 1,
				1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		unsubscribeButton = new JButton();
		unsubscribeButton.setAction(unsubscribeAction);
		subscribedBottomPanel.add(unsubscribeButton, new GridBagConstraints(3,
				1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		availablePanel = new JPanel();
		availablePanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("SELECTABLE_LIST"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		availablePanel.setLayout(new BorderLayout());
		splitPane.setRightComponent(availablePanel);

		availableScrollPane = new TableScrollPane();
		availablePanel.add(availableScrollPane);

		availableTable = new JdbTable();
		availableTable.setName("availableTable");
		availableTable.setDataSet(availableDataSet);
		availableScrollPane.setPreferredSize(new java.awt.Dimension(
				availableTable.getRowHeight() * 10, availableTable.getRowHeight() * 15));
		availableScrollPane.setViewportView(availableTable);

		availableBottomPanel = new JPanel();
		GridBagLayout subscriptionPanelPanelLayout = new GridBagLayout();
		// Two content rows, one for unit number and name and one for expiry date and the subscribe
		// button, separated by 5-pixel gaps.
		subscriptionPanelPanelLayout.rowHeights = new int[] { 5, 0, 5, 0, 5 };
		subscriptionPanelPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0,
				0, 5 };
		availableBottomPanel.setLayout(subscriptionPanelPanelLayout);
		availablePanel.add(availableBottomPanel, BorderLayout.SOUTH);

		unitNumLabel = new JLabel();
		unitNumLabel.setText(DataModel.getDefault().getLabel(
				"LSND_UNIT.LSND_UNIT_NUM"));
		availableBottomPanel.add(unitNumLabel, new GridBagConstraints(1, 1, 1,
				1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		unitNumButtonPanel = new JPanel();
		unitNumButtonPanel.setLayout(new BorderLayout());
		availableBottomPanel.add(unitNumButtonPanel, new GridBagConstraints(2,
				1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 40, 0));

		findUnitButton = new JdbButton();
		findUnitButton
				.addActionListener(
				new ListenedUnitNumButtonActionListener()
				);
		findUnitButton.setMargin(new Insets(0, 0, 0, 0));
		findUnitButton
				.setIcon(new ImageIcon(
						getClass()
								.getClassLoader()
								.getResource(
										"com/jalratro/workbench/resources/buttons/find.png")));
		unitNumButtonPanel.add(findUnitButton, BorderLayout.EAST);

		// The unit number field resolves the typed number when it loses focus, and each keystroke
		// clears the shown name until that lookup fills it again.
		unitNumField = new JTextField();
		unitNumField
				.addKeyListener(
				new ListenedUnitNumFieldKeyListener()
				);
		unitNumField
				.addFocusListener(
				new ListenedUnitNumFieldFocusListener()
				);
				// The document upper-cases whatever is typed and limits its length to 25
				// characters.
				unitNumField.setDocument(new DBPlainDocument(
						CharacterCase.upperCase, 25));
		unitNumField.setColumns(8);
		unitNumButtonPanel.add(unitNumField);

		unitNameLabel = new JLabel();
		unitNameLabel.setText(DataModel.getDefault().getLabel(
				"LSND_UNIT.LSND_UNIT_NAME"));
		availableBottomPanel.add(unitNameLabel, new GridBagConstraints(4, 1, 1,
				1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		unitNameField = new JTextField();
		unitNameField.setColumns(10);
		// Filled only by the unit lookup or the selection dialog.
		unitNameField.setEditable(false);
		availableBottomPanel.add(unitNameField, new GridBagConstraints(5, 1, 1,
				1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 80, 0));

		expiryDateLabel = new JLabel();
		expiryDateLabel.setText(DataModel.getDefault().getLabel(
				"SYS_MSG_SUBS.EXPD_DATE"));
		availableBottomPanel.add(expiryDateLabel, new GridBagConstraints(1, 3,
				1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		expiryDatePicker = new JDatePicker();
		availableBottomPanel.add(expiryDatePicker, new GridBagConstraints(2, 3,
				1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		subscribeButton = new JButton();
		subscribeButton.setAction(subscribeAction);
		availableBottomPanel.add(subscribeButton, new GridBagConstraints(5, 3,
				1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

	}

	/**
	 * 检查当前用户的权限。
	 *
	 * @throws Exception
	 *             出错时抛出异常
	 */
	protected void checkPrivileges() throws Exception {
		// Runs as the worker's task before the templates load. Each privilege is checked against
		// the unknown-ID scope; canView decides whether the frame stays open.
		VariantHolder message = new VariantHolder();

		canView = (SysUserPaHelper.validate(null, "SYS_TODO_SUBSCRIBE_VIEW",
				Global.UNKNOWN_ID, message));

	    canAdd = (SysUserPaHelper.validate(null, "SYS_TODO_SUBSCRIBE_ADD",
	        Global.UNKNOWN_ID, message));

	    canDelete = (SysUserPaHelper.validate(null, "SYS_TODO_SUBSCRIBE_DELETE",
	        Global.UNKNOWN_ID, message));
	}

	private class DataSetNavigationListener implements NavigationListener {
		/**
		 * A row move can change whether the current row is a new insert, which affects delete and
		 * update enabling, so the button states are recomputed.
		 */
		public void navigated(NavigationEvent navigationEvent) {
			updateButtonStates();
		}
	}

	/**
	 * Both are built in the instance initializer below from subscribedBean and wireWorker.
	 */
	private RecordSetProvider recordSetProvider;

	private DeltaRecordSetResolver deltaResolver;

	/**
	 * 待办事项订阅的读写 bean。
	 *
	 * <p>
	 * 通过 RMI 调用 <code>SysTodoSubscribe</code>：{@linkplain #read()} 读取订阅列表，
	 * {@linkplain #write(DeltaRecordSet)} 提交发生改变的记录。
	 * </p>
	 */
	private class SubscribedBean implements RecordSetReader,
			DeltaRecordSetWriter {

		/**
		 * 读取待办事项订阅列表。
		 */
		public RecordSet read() throws RemoteException {
			// Failure is thrown rather than printed, so the provider and the worker's corrector
			// see it.
			VariantHolder recordSet = new VariantHolder();
			recordSet.value = new TransientRecordSet();

			VariantHolder message = new VariantHolder();

			SysTodoSubscribe sysTodoSubscribe = (SysTodoSubscribe) new RMIProxy(
					Consumer.getDefaultConsumer().getSession()).newStub(SysTodoSubscribe.class);

			if (!sysTodoSubscribe.list(null, recordSet, message)) {
				throw new RemoteException((String) message.value);
			}

			return (RecordSet) recordSet.value;
		}

		/**
		 * 更新更改过的记录。
		 */
		public DeltaRecordSet write(DeltaRecordSet resolverDeltaSet)
				throws RemoteException {
			VariantHolder virtualEffectKeys = new VariantHolder();
			VariantHolder message = new VariantHolder();

			SysTodoSubscribe sysTodoSubscribe = (SysTodoSubscribe) new RMIProxy(
					 Consumer.getDefaultConsumer()
							.getSession()).newStub(SysTodoSubscribe.class);

			// The keys returned in virtualEffectKeys are not used; returning null hands no delta
			// back to the resolver.
			if (!sysTodoSubscribe.flush(resolverDeltaSet, virtualEffectKeys, message)) {
				throw new RemoteException((String) message.value);
			}

			return null;
		}
	}

	/**
	 * 判断当前数据集中的数据是否改变的监听器。
	 */
	private class SubscribedDataSetEditListener extends EditAdapter {
		/**
		 * Only inserts and deletes mark the list dirty here; a date change on an existing row is
		 * marked dirty by subscribeSelected itself.
		 */
		public void deleted(DataSet dataSet) {
			setDirty(true);
		}

		public void inserted(DataSet dataSet) {
			setDirty(true);
		}
	}

	/**
	 * 数据加载后清除脏标志的监听器。
	 */
	private class SubscribedDataSetLoadListener implements LoadListener {
		/**
		 * After a load or refresh the table matches the server, so there is nothing to save.
		 */
		public void dataLoaded(LoadEvent loadEvent) {
			setDirty(false);
		}
	}

	/**
	 * 判断当前显示的数据被保存的监听器。
	 */
	private class SubscribedDataSetStoreListener implements StoreListener {
		/**
		 * Fires after saveChanges has stored the delta.
		 */
		public void dataStored(StoreEvent storeEvent) {
			setDirty(false);
		}
	}

	/**
	 * 关闭当前窗口的动作类。
	 *
	 * <p>
	 * 这个类分配给“关闭”按钮。
	 * </p>
	 */
	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);

			// Icon loading is skipped in visual builders, where the resource may not be on the
			// classpath.
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/close.png")));
			}

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"CLOSE"));
		}

		/**
		 * Firing the closing event sends this button down the same path as the title-bar close
		 * box, including the unsaved-changes prompt.
		 */
		public void actionPerformed(ActionEvent actionEvent) {
			// 请求关闭窗口
			fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
		}
	}

	/**
	 * 重读数据列表的动作类。
	 *
	 * <p>
	 * 这个类分配给“重读”按钮。
	 * </p>
	 */
	private class RefreshAction extends AbstractAction {
		RefreshAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null);

			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/refresh.png")));
			}

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"REFRESH"));
		}

		/**
		 * The available list is rebuilt from the cached record sets without calling the server
		 * again; only the subscribed list is fetched again through its provider.
		 */
		public void actionPerformed(ActionEvent actionEvent) {
			loadAvailableList();
			subscribedDataSet.refresh();
			updateButtonStates();
		}
	}

	/**
	 * 保存数据列表的更改的动作类。
	 *
	 * <p>
	 * 这个类分配给“保存”按钮。
	 * </p>
	 */
	private class SaveAction extends AbstractAction {
		SaveAction() {
			super(DataModel.getDefault().getCaption("SAVE"), null);

			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/save.png")));
			}

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"SAVE"));
		}

		public void actionPerformed(ActionEvent actionEvent) {
			// Posting first makes sure a row still being edited is part of the saved delta.
			subscribedDataSet.post();
			subscribedDataSet.saveChanges();
			setDirty(false);
		}
	}

	/**
	 * 取消当前数据列表的更改的动作类。
	 *
	 * <p>
	 * 这个类分配给“取消”按钮。
	 * </p>
	 */
	private class CancelAction extends AbstractAction {
		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);

			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/cancel.png")));
			}

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"CANCEL"));
		}

		public void actionPerformed(ActionEvent actionEvent) {
			// cancel drops the row being edited; reset then throws away every change made since
			// the last load or save.
			subscribedDataSet.cancel();
			subscribedDataSet.reset();
			setDirty(false);
		}
	}

	/**
	 * 订阅选中项的动作类。
	 *
	 * <p>
	 * 这个类分配给“订阅”按钮。
	 * </p>
	 */
	private class SubscribeAction extends AbstractAction {
		SubscribeAction() {
			super(DataModel.getDefault().getCaption("SUBSCRIBE"), null);
		}

		public void actionPerformed(ActionEvent actionEvent) {
			subscribeSelected();
		}
	}

	/**
	 * 删除已订阅项的动作类。
	 *
	 * <p>
	 * 这个类分配给“退订”按钮。
	 * </p>
	 */
	private class UnsubscribeAction extends AbstractAction {
		UnsubscribeAction() {
			super(DataModel.getDefault().getCaption("UNSUBSCRIBE"), null);
		}

		public void actionPerformed(ActionEvent actionEvent) {
			// Does nothing when no row is selected.
			if (subscribedTable.getSelectedRow() < 0) {
				return;
			}

			// Internal row IDs are collected before any delete, because deleting shifts the
			// visible indices. With rows 1 and 3 selected, deleting row 1 first would move the old
			// row 3 up to index 2.
			int[] selectedRows = subscribedTable.getSelectedRows();
			long[] rows = new long[selectedRows.length];

			for (int i = 0; i < selectedRows.length; i++) {
				subscribedDataSet.goToRow(selectedRows[i]);
				rows[i] = subscribedDataSet.getInternalRow();
			}

			for (long row : rows) {
				subscribedDataSet.goToInternalRow(row);
				subscribedDataSet.deleteRow();
			}
		}
	}

	/**
	 * 选择所有已订阅项的动作类。
	 *
	 * <p>
	 * 这个类分配给“选择全部”按钮。
	 * </p>
	 */
	private class SubscribedSelectAllAction extends AbstractAction {
		SubscribedSelectAllAction() {
			super(DataModel.getDefault().getCaption("SELECT_ALL"), null);
		}

		public void actionPerformed(ActionEvent actionEvent) {
			subscribedTable.selectAll();
		}
	}

	/**
	 * 选择企业单元编号按钮单击监听类。
	 *
	 * <p>
	 * 这个类分配给“查找”按钮。
	 * </p>
	 */
	private class ListenedUnitNumButtonActionListener implements ActionListener {
		public void actionPerformed(ActionEvent actionEvent) {
			BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
					.getEnv("OWNER_ID");
			// A null result means the dialog was cancelled; otherwise only the first record
			// returned is used.
			RecordSet selectedUnitRecords =
					SysOwnerUnitSelectDialog.select(SysTodoSubscribeFrame.this, ownerId,
							null, null, false, true);

			if (selectedUnitRecords != null) {
				selectedUnitId = selectedUnitRecords.getRecord(0).getField(
						"UNIT_ID").getNumber();
				unitNumField.setText(selectedUnitRecords.getRecord(0).getField(
						"UNIT_NUM").getString());
				unitNameField.setText(selectedUnitRecords.getRecord(0).getField(
						"UNIT_NAME").getString());
			}
		}
	}

	/**
	 * 当企业单元编号域失去焦点时的监听类。
	 *
	 * <p>
	 * 当企业单元编号域输入了一个编号并且焦点发生转移时，按该编号查找企业单元并回填
	 * 编号和名称；找不到时提示错误并把焦点移回编号域。编号为空时恢复为全局单元。
	 * </p>
	 */
	private class ListenedUnitNumFieldFocusListener extends FocusAdapter {
		public void focusLost(FocusEvent fe) {
			String text = unitNumField.getText().trim();

			// An empty field means a global subscription; the name was already cleared by the key
			// listener.
			if (text == null || text.length() == 0) {
				selectedUnitId = Global.GLOBAL_ID;
				return;
			}

			BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
					.getEnv("OWNER_ID");

			VariantHolder unitHolder = new VariantHolder();
			unitHolder.value = new TransientRecordSet();
			VariantHolder message = new VariantHolder();

			try {
				// The number is looked up under the current owner. A false result becomes an
				// exception so that it shares the error path below.
				if (!SysUnitHelper.get(ownerId, text, null, true, SysTodoSubscribeFrame.this,
						unitHolder, message)) {
					throw new Exception((String) message.value);
				}

				RecordSet rs = (RecordSet) unitHolder.value;

				selectedUnitId = rs.getRecord(0).getField("UNIT_ID").getNumber();
				unitNumField.setText(rs.getRecord(0).getField("UNIT_NUM")
						.getString());
				unitNameField.setText(rs.getRecord(0).getField("UNIT_NAME")
						.getString());
			} catch (Exception ex) {
				// On failure, selectedUnitId keeps its previous value. The refocus is queued with
				// invokeLater so that it runs after the focus change in progress has finished.
				JOptionPane.showMessageDialog(SysTodoSubscribeFrame.this,
						ex.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);

				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						unitNumField.requestFocusInWindow();
					}
				});
			}
		}
	}

	/**
	 * 企业单元号码域按键监听类。
	 */
	private class ListenedUnitNumFieldKeyListener extends KeyAdapter {
		public void keyTyped(KeyEvent ke) {
			// Any keystroke makes the shown name stale until the next lookup fills it in again.
			unitNameField.setText("");
		}
	}

	private class ThisInternalFrameListener extends InternalFrameAdapter {
		public void internalFrameClosed(InternalFrameEvent e) {
			// Also disposes the top-level window that holds this frame, when that ancestor is a
			// Window.
			Container parent = toolBar.getTopLevelAncestor();
			if (parent instanceof Window) {
				((Window) parent).dispose();
			}
		}

		public void internalFrameClosing(InternalFrameEvent e) {
			if (isDirty()) {
				// 1: yes/no/cancel, 3: question message
				switch (JOptionPane
						.showConfirmDialog(SysTodoSubscribeFrame.this,
								DataModel.getDefault().getSentence(
										"MSG_EXIT_WITHOUT_SAVING_PROMPT"),
								getTitle(), JOptionPane.YES_NO_CANCEL_OPTION,
								JOptionPane.QUESTION_MESSAGE)) {
				// Yes saves and then closes. No stops the worker and closes without saving. Cancel
				// keeps the frame open, and so does any other answer, such as dismissing the dialog.
				case JOptionPane.YES_OPTION:
					subscribedDataSet.saveChanges();
					dispose();
					break;

				case JOptionPane.NO_OPTION:
					wireWorker.interrupt();
					dispose();
					break;

				case JOptionPane.CANCEL_OPTION:
				default:
					break;
				}
			} else {
				// With no unsaved changes the frame closes without asking, after stopping any
				// worker run still in progress.
				wireWorker.interrupt();
				dispose();
			}
		}

		public void internalFrameOpened(InternalFrameEvent e) {
			// The work runs in a fixed order: privileges, then all templates, then role templates.
			// The hook relies on canView and both lists being set by then.
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					checkPrivileges();
					loadTemplates();
					loadRoleTemplates();
					return null;
				}
			});

			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					// Clearing hook, corrector and resumer stops later runs of the shared worker
					// (provider loads and resolver saves) from repeating this setup.
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);

					// Enabled only now, so the subscribed list is not fetched before the privilege
					// check has run.
					recordSetProvider.setEnabled(true);

					// Selecting "all" fires the item listener, which fills the right-hand table
					// from templateRecordSet.
					allModeButton.setSelected(true);

					// Without the view privilege the frame asks to close; it is not dirty at this
					// point, so it closes without a prompt.
					if (!canView) {
						// 请求关闭窗口
						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					}

					updateButtonStates();
				}
			});

			wireWorker.setCorrector(new WireWorker.Corrector() {
				public void correct(Throwable t) {
					updateButtonStates();
				}
			});

			wireWorker.setResumer(new WireWorker.Resumer() {
				public void resume() {
					updateButtonStates();
				}
			});

			wireWorker.start();
		}
	}

	/**
	 * One worker is shared by the open-time load, the provider and the resolver, and it is
	 * declared before the initializer block that uses it.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	private SubscribedBean subscribedBean = new SubscribedBean();

	/**
	 * 内部类成员初始化。
	 */
	{
		// Runs after wireWorker and subscribedBean are set, since instance initializers run in the
		// order they appear in the source.
		recordSetProvider = new RecordSetProvider(subscribedBean, wireWorker);
		deltaResolver = new DeltaRecordSetResolver(subscribedBean, wireWorker);
	}

	private CloseAction closeAction = new CloseAction();

	private RefreshAction refreshAction = new RefreshAction();

	private SaveAction saveAction = new SaveAction();

	private CancelAction cancelAction = new CancelAction();

	private SubscribeAction subscribeAction = new SubscribeAction();

	private UnsubscribeAction unsubscribeAction = new UnsubscribeAction();

	/**
	 * 选择所有已经订阅的动作类。
	 */
	private SubscribedSelectAllAction selectAllAction = new SubscribedSelectAllAction();

	private class ModeItemChangeListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
		    // Called for both the deselected and the selected event of a mode switch; because
		    // loadAvailableList empties the table first, the last call decides what is shown.
		    loadAvailableList();
		}
	}

}
