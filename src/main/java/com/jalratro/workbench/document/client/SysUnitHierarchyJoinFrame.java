/*
 * Presents two read-only tables of unit hierarchies, the joined ones above and the selectable ones
 * below, and lets the user join or break away from one row at a time. Every remote step goes
 * through one shared VisibleWireWorker. Each action sets a worker that calls the SysUnitHierarchy
 * stub, sets a hook that applies the result to the two StorageDataSets, then starts it, and each
 * hook clears itself first. Opening the frame runs a worker that stores the view privilege in
 * canView; its hook then clicks refresh, which loads both lists for the owner taken from the
 * consumer environment. A successful join or break-away moves the current row between the data
 * sets locally rather than reloading, and showStatus then updates which buttons can be used.
 */
package com.jalratro.workbench.document.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.document.intf.SysUnitHierarchy;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class SysUnitHierarchyJoinFrame extends FunctionFrame {
	/**
	 * Join this sys unit hierarchy.
	 * 
	 * <p><b>CORE</b></p>
	 * <p>
	 * 3、绑定权限相关
	 * <br>
	 * 此处自定义JoinAction方法
	 * <br>
	 * 首先声明了一个VariantHolder对象，这里重要的是传值问题。
	 * 然后肯定要先验证权限，验证成功后会传入数据库判断
	 * 失败返回false，将消息赋予holder.value字符串
	 * </p>
	 * <p>
	 * 4、绑定按钮事件监听
	 * <br>
	 * 首先需要获取到数据，这同样需要在创建 DataSet 对象的时候进行相应绑定
	 * <br>
	 * 这里传入了两个字段信息，同样进行相关操作
	 * <br>
	 * 此处先设定了线程工作 setWorker，来连接到数据库进行处理
	 * <br>
	 * 然后是工作完成后的动作 setHook
	 * <br>
	 * 最后启动处理 start
	 * 
	 */
	private JoinAction joinAction = new JoinAction();

	/**
	 * Quit this sys unit hierarchy.
	 * 
	 * <p><b>CORE</b></p>
	 * <p>
	 * 3、绑定权限相关
	 * <br>
	 * 此处自定义QuitAction方法
	 * <br>
	 * 首先声明了一个VariantHolder对象，这里重要的是传值问题。
	 * 数据库处理失败返回false，将消息赋予holder.value字符串
	 * </p>
	 * <p>
	 * 4、绑定按钮事件监听
	 * <br>
	 * 首先需要获取到数据，这同样需要在创建 DataSet 对象的时候进行相应绑定
	 * <br>
	 * 成功则进行后续处理（即更新表格中的不同表格信息）
	 * <br>
	 * 此处先设定了线程工作 setWorker，来连接到数据库进行处理
	 * <br>
	 * 然后是工作完成后的动作 setHook
	 * <br>
	 * 最后启动处理 start
	 * 
	 */
	private QuitAction quitAction = new QuitAction();

	/**
	 * Close this sys unit hierarchy join frame.
	 * 
	 * <p><b>CORE</b></p>
	 */
	private CloseAction closeAction = new CloseAction();

	/**
	 * Reload all.
	 * 
	 * <p><b>CORE</b></p>
	 * <p>
	 * 3、绑定权限相关
	 * <br>
	 * 此处自定义RefreshAction方法
	 * <br>
	 * 直接setWorker，连接数据库进行查询语句处理，返回的RecordSet存入数组RecordSet[]返回
	 * <br>
	 * setHook，调用DataSetHelper进行数据填充
	 * </p>
	 */
	private RefreshAction refreshAction = new RefreshAction();

	/**
	 * Holds the frame's own messages, loaded from the Res bundle in this class's package; the join
	 * and break-away confirmation prompts come from it.
	 */
	static private ResourceBundle resourceBundle = ResourceBundle.getBundle(
			SysUnitHierarchyJoinFrame.class.getPackage().getName() + ".Res");

	/**
	 * WireWorker object.
	 * 
	 * <p><b>CORE</b></p>
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	/**
	 * Flag can view.
	 * 
	 * <p><b>CORE</b></p>
	 * <p>
	 * 2、绑定权限相关
	 * </p>
	 */
	private boolean canView = false;

	/**
	 * pack() at the end resizes the frame to its components' preferred sizes, so the 500 by 375
	 * bounds set earlier only hold until then. The listener is added here, before the frame is
	 * shown, because the opened event is what starts the permission check and the first load.
	 */
	public SysUnitHierarchyJoinFrame() {
		super();
		setIconifiable(true);
		setClosable(true);
		setResizable(true);
		setMaximizable(true);
		this.setBounds(0, 0, 500, 375);
		initComponents();
		this.addInternalFrameListener(new ThisInternalFrameListener());
		pack();
	}

	/**
	 * Prepare the data operating on.
	 * 
	 * @return Any object as the hook's input
	 * @throws Exception
	 * 
	 * <p><b>CORE</b></p>
	 */
	private Object prepareData() throws Exception {
		// Nothing is prepared: the null returned here is what the opening worker hands to its hook
		// and on to refreshData, which ignores it.
		return null;
	}

	/**
	 * Refresh data.
	 * 
	 * @param parameter
	 *            Any object as the hook's input
	 * @throws Exception
	 * 
	 * <p><b>CORE</b></p>
	 */
	private void refreshData(Object parameter) throws Exception {
		// Reuses the toolbar refresh action, so the first load and a manual refresh take the same
		// worker and hook path.
		refreshButton.doClick();
	}

	/**
	 * Check data privileges.
	 * 
	 * @throws Exception
	 * 
	 * <p><b>CORE</b></p>
	 * <p>
	 * 1、绑定权限相关
	 * <br>
	 * 这里自定义checkViewPermission方法
	 * </p>
	 * <p>
	 * 声明了一个VariantHolder对象，因为要验证权限，而且是只有这个功能的权限
	 * <br>
	 * 返回的SysUserPaHelper会判断用户是否存在此权限，确定后会返回一个true
	 * </p>
	 */
	private void checkViewPermission() throws Exception {
		// The holder receives any message from the check but is not read here; only the boolean
		// reaches canView, which the opening hook reads to choose between loading and closing.
		VariantHolder holder = new VariantHolder();
		canView = SysUserPaHelper.validate(null, "SYS_UNIT_HIERARCHY_JOINED_VIEW", Global.UNKNOWN_ID, holder);
	}

	/***** Below is visual code *****/

	/**
	 * Reload joined and unjoined sys units.
	 * 
	 * <p><b>CORE</b></p>
	 */
	private JButton refreshButton;

	/**
	 * Close this sys unit join frame.
	 * 
	 * <p><b>CORE</b></p>
	 */
	private JButton closeButton;

	/**
	 * Tool bar.
	 * 
	 * <p><b>CORE</b></p>
	 */
	private JToolBar toolBar;

	/**
	 * Unjoined sys unit DataSet.
	 * 
	 * <p><b>CORE</b></p>
	 */
	private StorageDataSet unjoinedDataSet;

	/**
	 * Joined sys unit DataSet.
	 * 
	 * <p><b>CORE</b></p>
	 */
	private StorageDataSet joinedDataSet;

	/**
	 * Desktop panel.
	 * 
	 * <p><b>CORE</b></p>
	 */
	private JPanel desktopPanel;

	/**
	 * Panel.
	 * 
	 * <p><b>CORE</b></p>
	 */
	private JPanel holderPanel;

	/**
	 * Table.
	 * 
	 * <p><b>CORE</b></p>
	 */
	private JdbTable unjoinedTable;

	/**
	 * Scroll pane.
	 * 
	 * <p><b>CORE</b></p>
	 */
	private TableScrollPane unjoinedScrollPane;

	/**
	 * Selectable list panel.
	 * 
	 * <p><b>CORE</b></p>
	 */
	private JPanel unjoinedPanel;

	/**
	 * Break away button.
	 * 
	 * <p><b>CORE</b></p>
	 */
	private JButton breakAwayButton;

	/**
	 * Join button.
	 * 
	 * <p><b>CORE</b></p>
	 */
	private JButton joinButton;

	/**
	 * Button panel.
	 * 
	 * <p><b>CORE</b></p>
	 */
	private JPanel buttonPanel;

	/**
	 * Table.
	 * 
	 * <p><b>CORE</b></p>
	 */
	private JdbTable joinedTable;

	/**
	 * Scroll pane.
	 * 
	 * <p><b>CORE</b></p>
	 */
	private TableScrollPane joinedScrollPane;

	/**
	 * Selected list panel.
	 * 
	 * <p><b>CORE</b></p>
	 */
	private JPanel joinedPanel;

	/**
	 * Init the component.
	 * 
	 * <p><b>CORE</b></p>
	 * <p>
	 * 1、此处声明我们的一堆数据源。我们要显示的前面的表格，里面有自己建好的字段，也有从 table 连接查询得到的信息，因为要进行连接查询
	 * <br>
	 * 此处声明的是每个Column变量后，最后利用 DataSet.setColumns() 方法来设置这些数据，相当于对此数据源进行了初始化
	 * </p>
	 */
	private void initComponents() {
		
		// Both data sets get the same five columns in the same order, which the join and
		// break-away hooks rely on when they copy a row from one set into a row shaped like the
		// other. Each column model names a source table and field.
		joinedDataSet = new StorageDataSet();
		Column joinedDataSetColumnUNIT_HIER_ID = new Column();
		joinedDataSetColumnUNIT_HIER_ID.setModel("SYS_UNIT_HIER.UNIT_HIER_ID");
		Column joinedDataSetColumnUNIT_HIER_NAME = new Column();
		joinedDataSetColumnUNIT_HIER_NAME.setModel("SYS_UNIT_HIER.UNIT_HIER_NAME");
		Column joinedDataSetColumnOWNER_ID = new Column();
		joinedDataSetColumnOWNER_ID.setModel("SYS_UNIT_HIER_DTL.OWNER_ID");
		// Kept in the data set because JoinAction reads OWNER_ID from the current unjoined row and
		// sends it to the server.
		joinedDataSetColumnOWNER_ID.setVisible(0);
		Column joinedDataSetColumnOWNER_CODE = new Column();
		joinedDataSetColumnOWNER_CODE.setModel("OWNER.OWNER_CODE");
		Column joinedDataSetColumnOWNER_NAME = new Column();
		joinedDataSetColumnOWNER_NAME.setModel("OWNER.OWNER_NAME");
		joinedDataSet.setColumns(new Column[] {
				joinedDataSetColumnUNIT_HIER_ID, joinedDataSetColumnUNIT_HIER_NAME, joinedDataSetColumnOWNER_ID,
				joinedDataSetColumnOWNER_CODE, joinedDataSetColumnOWNER_NAME });
		// Opened empty so the tables can be bound below; rows only arrive when the refresh hook
		// loads them.
		joinedDataSet.open();

		unjoinedDataSet = new StorageDataSet();
		Column unjoinedDataSetColumnUNIT_HIER_ID =new Column();
		unjoinedDataSetColumnUNIT_HIER_ID.setModel("SYS_UNIT_HIER.UNIT_HIER_ID");
		Column unjoinedDataSetColumnUNIT_HIER_NAME =new Column();
		unjoinedDataSetColumnUNIT_HIER_NAME.setModel("SYS_UNIT_HIER.UNIT_HIER_NAME");
		Column unjoinedDataSetColumnOWNER_ID =new Column();
		unjoinedDataSetColumnOWNER_ID.setModel("SYS_UNIT_HIER_DTL.OWNER_ID");
		// Matches the joined set's OWNER_ID setup, since QuitAction copies rows back into this set
		// and the two layouts must agree.
		unjoinedDataSetColumnOWNER_ID.setVisible(0);
		Column unjoinedDataSetColumnOWNER_CODE =new Column();
		unjoinedDataSetColumnOWNER_CODE.setModel("OWNER.OWNER_CODE");
		Column unjoinedDataSetColumnOWNER_NAME =new Column();
		unjoinedDataSetColumnOWNER_NAME.setModel("OWNER.OWNER_NAME");
		unjoinedDataSet.setColumns(new Column[] {
				unjoinedDataSetColumnUNIT_HIER_ID,unjoinedDataSetColumnUNIT_HIER_NAME,unjoinedDataSetColumnOWNER_ID,
				unjoinedDataSetColumnOWNER_CODE,unjoinedDataSetColumnOWNER_NAME});
		unjoinedDataSet.open();

		/**
		 * 排版布局
		 */
		GridBagLayout gridBagLayout = new GridBagLayout();
		// The five grid rows hold, top to bottom, the toolbar, the joined panel, the join and
		// break-away buttons, the unjoined panel and the holder panel; these values are minimum
		// heights, so rows 0, 2 and 4 are at least 5 pixels tall.
		gridBagLayout.rowHeights = new int[] { 5, 0, 5, 0, 5 };
		getContentPane().setLayout(gridBagLayout);

		// The JOINING_OF caption is used as a MessageFormat pattern, filled with the SYS_UNIT_HIER
		// caption as its first argument.
		this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption("JOINING_OF"),
				DataModel.getDefault().getCaption("SYS_UNIT_HIER")));
		// The close box only fires the closing event; ThisInternalFrameListener then interrupts
		// the worker and disposes the frame.
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
		getContentPane().add(toolBar, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,

		GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,

		new Insets(0, 0, 0, 0), 0, 0));

		closeButton = new JButton();
		closeButton.setAction(closeAction);
		// setAction copies the action's name into the button text, so the text is cleared
		// afterwards to leave only the close icon.
		closeButton.setText("");
		toolBar.add(closeButton);

		toolBar.addSeparator();

		refreshButton = new JButton();
		refreshButton.setAction(refreshAction);
		refreshButton.setText("");
		toolBar.add(refreshButton);

		this.joinedPanel = new JPanel();
		joinedPanel.setBorder(
				new TitledBorder(null, DataModel.getDefault().getCaption("SELECTED_LIST"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		joinedPanel.setLayout(new BorderLayout());
		// Only this panel has horizontal weight 1.0, so it takes the extra width; it and the
		// unjoined panel share extra height evenly at 0.5 each.
		getContentPane().add(joinedPanel,
				new GridBagConstraints(0, 1, 1, 1, 1.0, 0.5,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 0), 0, 0));

		joinedScrollPane = new TableScrollPane();
		joinedPanel.add(joinedScrollPane, BorderLayout.CENTER);

		joinedTable = new JdbTable();
		joinedTable.setName("joinedTable");

		joinedTable.setEditable(false);
		joinedTable.setDataSet(joinedDataSet);
		joinedScrollPane.setViewportView(joinedTable);
		// Sizes the viewport in row heights, 25 wide by 10 tall; with a row height of 16 pixels
		// that is 400 by 160.
		joinedScrollPane.setPreferredSize(new Dimension(
				joinedTable.getRowHeight() * 25,
				joinedTable.getRowHeight() * 10));

		buttonPanel = new JPanel();
		FlowLayout buttonPanelFlowLayout = new FlowLayout();
		buttonPanelFlowLayout.setAlignment(FlowLayout.RIGHT);
		buttonPanel.setLayout(buttonPanelFlowLayout);
		getContentPane().add(buttonPanel,
				new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));

		joinButton = new JButton();
		// setAction then replaces this text with the action's name, which comes from the same JOIN
		// caption.
		joinButton.setText(DataModel.getDefault().getCaption("JOIN"));
		joinButton.setAction(joinAction);
		buttonPanel.add(joinButton);

		breakAwayButton = new JButton();
		// The button's action is QuitAction, whose name comes from the same BREAK_AWAY caption and
		// replaces this text.
		breakAwayButton.setText(DataModel.getDefault().getCaption("BREAK_AWAY"));
		breakAwayButton.setAction(quitAction);
		buttonPanel.add(breakAwayButton);

		unjoinedPanel = new JPanel();
		unjoinedPanel.setBorder(
				new TitledBorder(null, DataModel.getDefault().getCaption("SELECTABLE_LIST"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		unjoinedPanel.setLayout(new BorderLayout());
		getContentPane().add(unjoinedPanel,
				new GridBagConstraints(0, 3, 1, 1, 0.0, 0.5,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 0), 0, 0));

		unjoinedScrollPane = new TableScrollPane();
		unjoinedPanel.add(unjoinedScrollPane, BorderLayout.CENTER);

		unjoinedTable = new JdbTable();
		unjoinedTable.setName("unjoinedTable");

		unjoinedTable.setEditable(false);
		unjoinedTable.setDataSet(unjoinedDataSet);
		unjoinedScrollPane.setViewportView(unjoinedTable);
		unjoinedScrollPane.setPreferredSize(new Dimension(
				unjoinedTable.getRowHeight() * 25,
				unjoinedTable.getRowHeight() * 10));

		holderPanel = new JPanel();
		holderPanel.setLayout(new BorderLayout());
		getContentPane().add(holderPanel,
				new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));

		desktopPanel = new JPanel();
		desktopPanel.setLayout(new BorderLayout());
		// desktopPanel is handed to the wire worker through attachDesktop when the frame opens;
		// the holder panel keeps it in the bottom grid row.
		holderPanel.add(desktopPanel);
	}

	/**
	 * Show status according row count.
	 * 
	 * <p><b>CORE</b></p>
	 * <p>
	 * 绑定权限涉及
	 * <br>
	 * 因为此处前面所做的事情是显示, 这里我们也需要对按钮进行一个显示的控制, 所以就有这个方法
	 * <br>
	 * 注意: 还有一点很重要, 就是所有对按钮的可用性, 比如是否可点击, 都是要在AWT线程里执行的
	 * </p>
	 */
	protected void showStatus() {
		// Returns without changing anything when called off the event dispatch thread.
		if (!SwingUtilities.isEventDispatchThread()) {
			return;
		}
		boolean selectable = unjoinedTable.getRowCount() > 0;
		boolean joined = joinedTable.getRowCount() > 0;
		quitAction.setEnabled(!joined);
		joinAction.setEnabled(!selectable);
		// These last two calls fix the final state: each action is enabled exactly when its source
		// table has rows, so with 0 unjoined and 3 joined rows join is off and break away is on.
		quitAction.setEnabled(joined);
		joinAction.setEnabled(selectable);
	}

	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
			if (!Beans.isDesignTime()) {
				putValue("SmallIcon", //$NON-NLS-1$
						new ImageIcon(
								getClass().getClassLoader().getResource(
										"com/jalratro/workbench/" + "resources/buttons/close" + ".png"))); //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
			}
			putValue("ShortDescription", DataModel.getDefault() //$NON-NLS-1$
					.getCaption("CLOSE")); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent e) {
			// Fires the closing event rather than disposing directly, so the toolbar button
			// follows the same listener path as the close box.
			fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
		}
	}

	private class JoinAction extends AbstractAction {
		JoinAction() {
			super(DataModel.getDefault().getCaption("JOIN"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// The join privilege is checked on the calling thread before any dialog; a refusal
			// throws with the validator's message, so neither the prompt nor the remote call
			// happens.
			VariantHolder errorMessageHolder = new VariantHolder();
			/**
			 * 此处同样获得权限, 确保是否能执行这个操作
			 */
			if (!SysUserPaHelper.validate(null, "SYS_UNIT_HIERARCHY_JOIN", Global.UNKNOWN_ID,
					errorMessageHolder)) {
				/**
				 * 没有权限时, 以返回的消息抛出异常
				 */
				throw new RuntimeException((String) errorMessageHolder.value);
			}
			/**
			 * 此处是AWT线程的内容，用于生成是否进行操作的提示对话框，返回为0则为可执行
			 * <br>
			 * <font color='red'>注意：当前JOptionPane为自己封装的</font>
			 * <br>
			 * 消息Key为String类型的MSG_UNIT_HIERARCHY_JOIN_PROMPT，取自本包的 Res 资源
			 * <br>
			 * 标题取自当前窗口的标题
			 */
			if (JOptionPane.showConfirmDialog(SysUnitHierarchyJoinFrame.this,
					resourceBundle.getString("MSG_UNIT_HIERARCHY_JOIN_PROMPT"), getTitle(),
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
				return;
			}
			// The key values of the current unjoined row are captured into final locals after the
			// user confirms, so the worker sends that row. A null OWNER_ID is passed on as null
			// instead of being read as a number.
			final String unitHierId = unjoinedDataSet
					.getString("UNIT_HIER_ID");
			final BigDecimal ownerId = unjoinedDataSet.isNull("OWNER_ID") ? null
					: unjoinedDataSet.getBigDecimal("OWNER_ID");
			// The worker calls join through a stub built on the default consumer's session; a
			// false result is turned into a RemoteException carrying the message the server put in
			// the holder.
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					VariantHolder errorMessageHolder = new VariantHolder();
					if (!((SysUnitHierarchy) new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(SysUnitHierarchy.class)).join(unitHierId,
							ownerId, errorMessageHolder)) {
						throw new RemoteException(
								(String) errorMessageHolder.value);
					}
					return null;
				}
			});
			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object parameter) {
					// Clears itself first so a later start of the shared worker does not repeat
					// this move.
					wireWorker.setHook(null);
					// Moves the row locally instead of reloading: the current unjoined row is
					// copied into a row shaped like the joined set, appended there and made
					// current, then deleted from the unjoined set.
					DataRow row = new DataRow(joinedDataSet);
					DataRow newRow = new DataRow(unjoinedDataSet);
					unjoinedDataSet.getDataRow(newRow);
					newRow.copyTo(row);
					joinedDataSet.addRow(row);
					joinedDataSet.last();
					unjoinedDataSet.deleteRow();
					showStatus();
				}
			});
			wireWorker.start();
		}
	}

	private class QuitAction extends AbstractAction {
		QuitAction() {
			super(DataModel.getDefault().getCaption("BREAK_AWAY"), null);
		}

		public void actionPerformed(ActionEvent e) {
			if (JOptionPane.showConfirmDialog(SysUnitHierarchyJoinFrame.this,
					resourceBundle.getString("MSG_UNIT_HIERARCHY_QUIT_PROMPT"),
					getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
				return;
			}
			// Only the hierarchy id of the current joined row is captured and sent; quit takes no
			// owner argument.
			final String unitHierId = joinedDataSet.getString("UNIT_HIER_ID");
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					VariantHolder errorMessageHolder = new VariantHolder();
					if (!((SysUnitHierarchy) new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(SysUnitHierarchy.class)).quit(unitHierId,
							errorMessageHolder)) {
						throw new RemoteException(
								(String) errorMessageHolder.value);
					}
					return null;
				}
			});
			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object parameter) {
					// Same self-clearing as the join hook, before the row is moved.
					wireWorker.setHook(null);
					// Mirror of the join move: the current joined row is read, copied into a row
					// shaped like the unjoined set, appended there as the last row, and deleted
					// from the joined set.
					DataRow row = new DataRow(joinedDataSet);
					DataRow newRow = new DataRow(unjoinedDataSet);
					joinedDataSet.getDataRow(row);
					row.copyTo(newRow);
					unjoinedDataSet.addRow(newRow);
					unjoinedDataSet.last();
					joinedDataSet.deleteRow();
					showStatus();
				}
			});
			wireWorker.start();
		}
	}

	private class RefreshAction extends AbstractAction {
		RefreshAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null);
			if (!Beans.isDesignTime()) {
				putValue("SmallIcon", //$NON-NLS-1$
						new ImageIcon(
								getClass().getClassLoader().getResource(
										"com/jalratro/workbench/" + "resources/buttons/refresh" + ".png"))); //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
			}
			putValue("ShortDescription", DataModel.getDefault() //$NON-NLS-1$
					.getCaption("REFRESH")); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent e) {
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					// Index 0 holds the joined list and index 1 the unjoined list, the order the
					// hook reads them in.
					RecordSet[] recordSets = new RecordSet[2];
					VariantHolder recordSetHolder = new VariantHolder();
					// One holder, starting with an empty TransientRecordSet, serves both calls;
					// the joined result is read out of it before the same holder is passed to
					// listUnjoined.
					recordSetHolder.value = new TransientRecordSet();
					VariantHolder errorMessageHolder = new VariantHolder();
					SysUnitHierarchy unitHier = (SysUnitHierarchy) new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(SysUnitHierarchy.class);
					// Both lists are requested for the owner stored under OWNER_ID in the consumer
					// environment.
					BigDecimal ownerId = (BigDecimal) Consumer
							.getDefaultConsumer().getEnv("OWNER_ID");
					boolean result = unitHier
							.listJoined(ownerId, recordSetHolder,
									errorMessageHolder);
					// Either call returning false stops the worker with a RemoteException carrying
					// the server's message, so no half-filled array is returned.
					if (!result) {
						throw new RemoteException(
								(String) errorMessageHolder.value);
					}
					recordSets[0] = (RecordSet) recordSetHolder.value;
					result = unitHier.listUnjoined(ownerId, recordSetHolder,
							errorMessageHolder);
					if (!result) {
						throw new RemoteException(
								(String) errorMessageHolder.value);
					}
					recordSets[1] = (RecordSet) recordSetHolder.value;
					return recordSets;
				}
			});
			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					// Each set is emptied before loading so a refresh replaces its rows instead of
					// adding to them; the cursor then goes to the first row, the row the join and
					// break-away buttons act on.
					wireWorker.setHook(null);
					joinedDataSet.empty();
					DataSetHelper.loadFromRecordSet(joinedDataSet,
							((RecordSet[]) result)[0]);
					joinedDataSet.first();

					unjoinedDataSet.empty();
					DataSetHelper.loadFromRecordSet(unjoinedDataSet,
							((RecordSet[]) result)[1]);
					unjoinedDataSet.first();
					showStatus();
				}
			});
			wireWorker.start();
		}
	}

	private class ThisInternalFrameListener extends InternalFrameAdapter {
		@Override
		public void internalFrameOpened(InternalFrameEvent e) {
			// Connects the worker to desktopPanel and the two list panels before the opening
			// worker is started below.
			wireWorker.attachDesktop(getTitle(),
					3, desktopPanel,
					new Component[] { joinedPanel, unjoinedPanel });
			// This hook runs after the permission check. It clears all three callbacks before
			// calling refreshData, because refresh sets its own hook on this same worker and
			// clearing afterwards would drop that hook.
			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object parameter) {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);
					boolean uiOK = true;
					try {
						// Loads only with the view privilege; without it, or if loading throws,
						// the frame is closed instead of showing empty lists.
						if (canView) {
							refreshData(parameter);
						}
					} catch (Exception ex) {
						uiOK = false;
						JOptionPane.showMessageDialog(
								SysUnitHierarchyJoinFrame.this, ExceptionFormat
										.format(ex), getTitle(),
								JOptionPane.ERROR_MESSAGE);
					}
					if (canView && uiOK) {
						showStatus();
					} else {
						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					}
				}
			});
			// The corrector, which receives a Throwable, and the resumer below each clear all
			// three callbacks and then fire the closing event, so neither leaves the opening
			// callbacks on the shared worker.
			wireWorker.setCorrector(new WireWorker.Corrector() {
				public void correct(Throwable e0) {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);
					fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});
			wireWorker.setResumer(new WireWorker.Resumer() {
				public void resume() {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);
					fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					// Runs prepareData and then the permission check, returning prepareData's
					// result for the hook; canView is set here and read in the hook.
					Object parameter = prepareData();
					checkViewPermission();
					return parameter;
				}
			});
			wireWorker.start();
		}

		@Override
		public void internalFrameClosing(InternalFrameEvent e) {
			// Stops any remote call still running on the shared worker before the frame is
			// disposed.
			wireWorker.interrupt();
			dispose();
		}

		@Override
		public void internalFrameClosed(InternalFrameEvent e) {
			// Once this frame is closed, the top-level ancestor of its toolbar is disposed as well
			// when it is a Window.
			Container topWindow = toolBar.getTopLevelAncestor();
			if (topWindow instanceof Window) {
				((Window) topWindow).dispose();
			}
		}
	}

}
