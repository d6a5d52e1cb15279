/*
 * Runs a screen that lists master rows, edits one master row with its detail rows, and sends the
 * changes to a server. The constructor builds the layout and listeners, and the first time the
 * frame or select dialog opens, `open` links the detail data sets and prepares data and rights on
 * the worker. Every server call goes through `start`, which allows only one worker run at a time
 * and calls back on the Swing thread. Shared flags steer the listeners: `masterLoading` and
 * `detailLoadings` mute them while code writes rows, `modified` and `inletModified` block moving
 * away from unsaved work, and `fetchedRow` with `fetchTimer` keeps the current master row from
 * being fetched twice.
 */
package com.jalratro.workbench.framebase;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.RowStatus;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.workbench.clientdataset.DataSetExceptionAdapter;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientdataset.DuplicateRowException;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.FilterSchemeStore;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.text.JTextComponent;
import javax.swing.event.InternalFrameEvent;

/**
 * Base of the master-detail screens: a list of master rows (listTable over masterDataSet), the
 * form of the current master row (masterPanel), its detail rows in tabs (detailPane, the first tab
 * holding detailTable over detailDataSet) and an optional side panel (inletPanel). One master row
 * is edited at a time; its details go with it when it is saved.
 * <p>
 * Opening (the frame being shown, {@link #show(Component, ConditionTree)},
 * {@link #showByKey(Component, Object)} or {@link #select(Component, ConditionTree, boolean, boolean)})
 * runs {@link #prepareData()} and {@link #checkPrivileges()} on the worker (a frame without the
 * view right says so and closes), then {@link #prepared(Object)}, builds the condition items, calls
 * {@link #prepareConditions()} and applies the default filter scheme on the Swing thread, and lists
 * the rows. The filter action opens the advanced filter (conditions, sort, schemes). Moving to a
 * master row fetches it ({@link #fetchEntity(Object)}, {@link #loadEntity(Object)}); saving sends
 * the master row and the detail changes through {@link #addEntity(Object, Object)} or
 * {@link #modifyEntity(Object, Object, Object)}; deleting uses {@link #removeEntity(Object)}.
 */
public class MasterDetailFrame extends FunctionFrame {
	private static final long serialVersionUID = 1L;

	/** Rows a list asks for when nothing else is said; 0 or less = no limit. Set at sign-in. */
	public static int DEFAULT_MAX_ROWS = 0;

	/** Rows a list may return at most; 0 or less = no limit. Set at sign-in. */
	public static int MANDATORY_MAX_ROWS = 0;

	/** "NAME=STROKE;..." for RF (refresh), NW (new), SV (save), CA (cancel), DL (delete). */
	public static String DEFAULT_HOT_KEYS = null;

	/**
	 * From UI_MASTER_DETAIL_FRAME "ADV_FL_SYNC_MODE=": "REPLACE" - advanced filter conditions take
	 * the place of the filter given to show(parent, filter); anything else - both apply.
	 */
	public static String DEFAULT_ADVANCED_FILTER_SYNC_MODE = null;

	/**
	 * Store of the users' filter schemes by the frame's class name (set at sign-in); null keeps
	 * none. The first scheme listed is applied when a frame opens.
	 */
	public static FilterSchemeStore filterSchemeStore = null;

	/** Caption key (or text) of the first detail tab; from UI_MASTER_DETAIL_FRAME "TAB_NAME=". */
	public static String DEFAULT_TAB_NAME = null;

	/** Resize weight of mainPane (list | content); from UI_MASTER_DETAIL_FRAME "MD_RS_WEIGHT=". */
	public static double DEFAULT_MAIN_PANE_RESIZE_WEIGHT = 0.0D;

	// ---- rights (set in checkPrivileges) ----

	protected boolean canView = true;

	/**
	 * The insert, modify and delete rights start false, so a subclass whose `checkPrivileges` sets
	 * nothing gets a view-only frame. In select mode `afterPrepare` forces all three back to
	 * false.
	 */
	protected boolean canInsert = false;

	protected boolean canModify = false;

	protected boolean canDelete = false;

	// ---- what the subclass says in prepareData ----

	/** The entity interface (an intf like config.intf.SysCode) the default list/get/add/modify/remove use. */
	protected Class entityClass = null;

	/** Master columns whose values make the key of a master row. */
	protected String[] keyColumns = new String[0];

	/** Master columns no two listed master rows may share. */
	protected String[] uniqueColumns = null;

	/**
	 * For each detail data set, the columns `checkDuplicate` checks when a row is added or
	 * updated. The key columns and the unique columns of `detailUniqueColumns` are checked
	 * separately, so each list must be unique on its own.
	 */
	protected HashMap<DataSet, String[]> detailKeyColumns = new HashMap<DataSet, String[]>();

	protected HashMap<DataSet, String[]> detailUniqueColumns = new HashMap<DataSet, String[]>();

	// ---- data ----

	protected StorageDataSet masterDataSet = new StorageDataSet();

	/**
	 * The data set of the first detail tab, bound to `detailTable`. The base `linkDetailDataSets`
	 * registers it, and if an override leaves it out, `link` disables its four actions for good.
	 */
	protected StorageDataSet detailDataSet = new StorageDataSet();

	/** True while master rows are loaded or written by code: edits then count as no change. */
	protected boolean masterLoading = false;

	/** Detail data sets in the order of the fetched and saved arrays (after the master). */
	protected ArrayList<DataSet> detailDataSets = new ArrayList<DataSet>();

	/**
	 * `showDetailStatus` looks actions up here per data set. A data set without an entry just has
	 * no action of that kind updated.
	 */
	protected HashMap<DataSet, Action> detailNewActions = new HashMap<DataSet, Action>();

	protected HashMap<DataSet, Action> detailDeleteActions = new HashMap<DataSet, Action>();

	protected HashMap<DataSet, Action> detailClearActions = new HashMap<DataSet, Action>();

	/**
	 * The data change listener installed in `link` writes the data set's row count into its label
	 * after every change.
	 */
	protected HashMap<DataSet, JLabel> detailRowCountLabels = new HashMap<DataSet, JLabel>();

	/** A detail data set mapped to TRUE is being loaded or written by code. */
	protected HashMap<DataSet, Boolean> detailLoadings = new HashMap<DataSet, Boolean>();

	/**
	 * Data-aware components of the form bound to masterDataSet; those mapped to TRUE are enabled
	 * when the current master row may be edited. A subclass puts FALSE to keep one out.
	 */
	protected HashMap<DataSetAware, Boolean> masterComponents = new HashMap<DataSetAware, Boolean>();

	// ---- filter ----

	protected ArrayList<ConditionItem> conditionItems = new ArrayList<ConditionItem>();

	/** Fixed restriction of the listed rows (select callers, subclasses). */
	protected ConditionTree boundTree = new ConditionTree();

	// ---- user interface ----

	protected VisibleWireWorker worker = new VisibleWireWorker();

	protected JToolBar mainToolBar = new JToolBar();

	protected JPanel titlePanel = new JPanel();

	/**
	 * List on the left, content on the right. The resize weight is read from
	 * `DEFAULT_MAIN_PANE_RESIZE_WEIGHT` once, while the constructor builds the layout, so a later
	 * change to the static does not reach frames already built.
	 */
	protected JSplitPane mainPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

	protected JSplitPane listPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

	protected TableScrollPane listTablePane = new TableScrollPane();

	protected JdbTable listTable = new JdbTable();

	/** Form (left) and inletPanel (right, when shown). */
	protected JSplitPane contentPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

	/** masterPanel (top) and detailPane (bottom). */
	protected JSplitPane formPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

	protected JPanel masterPanel = new JPanel();

	protected JPanel formFooterPanel = new JPanel();

	protected JTabbedPane detailPane = new JTabbedPane();

	protected JPanel detailPanel = new JPanel();

	protected TableScrollPane detailTablePane = new TableScrollPane();

	protected JdbTable detailTable = new JdbTable();

	protected JPanel inletPanel = new JPanel();

	/** Further operations of a subclass, opened from the toolbar. */
	protected JPopupMenu extOpMenu = new JPopupMenu();

	protected JButton newButton = new JButton();

	/**
	 * Hidden in select mode, together with the new, save, cancel and delete buttons.
	 */
	private JButton closeButton = new JButton();

	private JButton refreshButton = new JButton();

	private JButton filterButton = new JButton();

	private JButton saveButton = new JButton();

	private JButton cancelButton = new JButton();

	private JButton deleteButton = new JButton();

	private JButton printButton = new JButton();

	private JButton extOpButton = new JButton();

	private JPanel formPanel = new JPanel();

	private JPanel statusPanel = new JPanel();

	private JToolBar detailToolBar = new JToolBar();

	private JButton detailBatchButton = new JButton();

	private JLabel detailRowCountLabel = new JLabel("0");

	/**
	 * Through `doDefaultCloseAction` the frame fires its closing event; with `DO_NOTHING_ON_CLOSE`
	 * set, the closing listener (`confirmClose`) then decides whether it really closes.
	 */
	private final Action closeAction = FrameSupport.action("CLOSE", "close", new Runnable() {
		public void run() {
			doDefaultCloseAction();
		}
	});

	private final Action refreshAction = FrameSupport.action("REFRESH", "refresh", new Runnable() {
		public void run() {
			refresh();
		}
	});

	/**
	 * Works only while the worker is idle, and refreshes only when the filter dialog reports a
	 * change; `refresh` still refuses while rows are modified.
	 */
	private final Action filterAction = FrameSupport.action("FILTER", "filter", new Runnable() {
		public void run() {
			if (worker.isIdle() && advancedFilter.edit(MasterDetailFrame.this, filterSchemeStore, conditionItems)) {
				refresh();
			}
		}
	});

	private final Action newAction = FrameSupport.action("NEW", "add", new Runnable() {
		public void run() {
			newMaster();
		}
	});

	private final Action saveAction = FrameSupport.action("SAVE", "save", new Runnable() {
		public void run() {
			save();
		}
	});

	private final Action cancelAction = FrameSupport.action("CANCEL", "cancel", new Runnable() {
		public void run() {
			cancel();
		}
	});

	private final Action deleteAction = FrameSupport.action("DELETE", "delete", new Runnable() {
		public void run() {
			delete();
		}
	});

	private final Action printAction = FrameSupport.action("PRINT", "print", new Runnable() {
		public void run() {
			print();
		}
	});

	private final Action extOpAction = FrameSupport.action("TOOL", "functions", new Runnable() {
		public void run() {
			extOpMenu.show(extOpButton, 0, extOpButton.getHeight());
		}
	});

	/**
	 * The detail actions of the first tab always work on `detailDataSet` and `detailTable`.
	 * Subclasses give their other tabs their own actions through the maps.
	 */
	private final Action detailNewAction = FrameSupport.action("NEW_LINE", "addDetail", new Runnable() {
		public void run() {
			newDetail(detailDataSet, detailTable);
		}
	});

	private final Action detailDeleteAction = FrameSupport.action("DELETE_LINE", "deleteDetail", new Runnable() {
		public void run() {
			deleteDetail(detailDataSet, detailTable);
		}
	});

	private final Action detailClearAction = FrameSupport.action("CLEAR_LINES", "clearDetail", new Runnable() {
		public void run() {
			clearDetail(detailDataSet, detailTable);
		}
	});

	/**
	 * The extra check is needed because `detailBatch` itself checks nothing before adding rows.
	 */
	private final Action detailBatchAction = FrameSupport.action("BATCH_NEW", "batchDetail", new Runnable() {
		public void run() {
			if (isMasterEditable()) {
				detailBatch();
			}
		}
	});

	// ---- state ----

	private boolean modified = false;

	/**
	 * Set by the subclass for changes in the side panel. Like `modified`, it blocks refresh, new
	 * and delete and enables save and cancel, but `save` only flushes the side panel when the
	 * master and detail rows are unchanged.
	 */
	private boolean inletModified = false;

	/**
	 * Set once in `open`. Most actions and listeners do nothing before it, and a second `open`
	 * (frame and dialog both firing, or a reopen) returns at once.
	 */
	private boolean opened = false;

	/**
	 * Guards `link`, so the listeners are added to each detail data set only once.
	 */
	private boolean linked = false;

	/**
	 * True for the whole life of a frame used through `select`. It forces read-only rights and
	 * makes double-click and the select button choose rows.
	 */
	private boolean selecting = false;

	/**
	 * Set by `newMaster` around the moves it makes, so the navigation listener does not fetch the
	 * row being left.
	 */
	private boolean suppressNavigation = false;

	/**
	 * Non-null only in select mode. `closeNow` disposes it instead of the frame, and `report` uses
	 * it as the dialog owner.
	 */
	private JDialog selectDialog = null;

	/**
	 * Reset to null at the start of each `select` and filled only by `choose`, so leaving the
	 * dialog without choosing returns null.
	 */
	private RecordSet selectedRecords = null;

	/** Key to show instead of listing (showByKey). */
	private Object shownKey = null;

	/**
	 * When set, `afterPrepare` fetches only `shownKey` instead of listing rows.
	 */
	private boolean showingByKey = false;

	/** Filter given by show(parent, filter); the advanced filter goes with it by the sync mode. */
	private ConditionTree initialFilter = null;

	/**
	 * Rebuilt from the advanced filter and `initialFilter` at each refresh, then combined with
	 * `boundTree` into the criteria.
	 */
	private ConditionTree filterTree = new ConditionTree();

	/** The advanced filter: conditions (a copy goes into filterTree), sort and schemes. */
	private FrameSupport.AdvancedFilter advancedFilter = new FrameSupport.AdvancedFilter();

	/**
	 * Non-null while a fetch waits for the worker to become idle. `scheduleFetch` treats it as "a
	 * fetch is already pending".
	 */
	private Timer fetchTimer = null;

	/** Internal row of the master row last fetched (or being fetched); -1 = none. */
	private long fetchedRow = -1;

	/**
	 * Run once after the next successful save (`confirmClose` uses it to close). The failure path
	 * of `save` clears it, so a later save does not close the frame.
	 */
	private Runnable afterSave = null;

	public MasterDetailFrame() {
		super();
		buildLayout();
		installListeners();
		// The names, default strokes and actions are parallel arrays: position 0 of each goes
		// together (RF, CTRL+R, refresh), and so on up to DL, CTRL+D, delete. `DEFAULT_HOT_KEYS`
		// is passed in alongside them.
		FrameSupport.bindHotKeys(DEFAULT_HOT_KEYS, new String[] { "RF", "NW", "SV", "CA", "DL" }, new String[] {
				"CTRL+R", "CTRL+N", "CTRL+S", "CTRL+Z", "CTRL+D" }, new Action[] { refreshAction, newAction,
				saveAction, cancelAction, deleteAction }, (JComponent) getContentPane(), listTable, detailTable);
		// not showStatus(): the subclass's fields do not exist yet
		showBaseStatus();
	}

	/**
	 * `DO_NOTHING_ON_CLOSE` lets the closing listener ask about unsaved changes before anything is
	 * disposed.
	 */
	private void buildLayout() {
		setClosable(true);
		setResizable(true);
		setMaximizable(true);
		setIconifiable(true);
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		Container content = getContentPane();

		content.setLayout(new BorderLayout());

		JPanel northPanel = new JPanel(new BorderLayout());

		mainToolBar.setFloatable(false);
		addButton(closeButton, closeAction);
		mainToolBar.addSeparator();
		addButton(refreshButton, refreshAction);
		addButton(filterButton, filterAction);
		mainToolBar.addSeparator();
		addButton(newButton, newAction);
		addButton(saveButton, saveAction);
		addButton(cancelButton, cancelAction);
		mainToolBar.addSeparator();
		addButton(deleteButton, deleteAction);
		mainToolBar.addSeparator();
		addButton(printButton, printAction);
		addButton(extOpButton, extOpAction);
		extOpButton.setVisible(false);
		northPanel.add(mainToolBar, BorderLayout.NORTH);
		titlePanel.setLayout(new GridBagLayout());
		northPanel.add(titlePanel, BorderLayout.CENTER);
		content.add(northPanel, BorderLayout.NORTH);

		// list: the rows (the filter action opens the advanced filter dialog)
		listTable.setDataSet(masterDataSet);
		listTable.setEditable(false);
		listTablePane.setViewportView(listTable);
		// The size is measured in table rows. For example, a row height of 16 gives a list 192
		// pixels wide and 240 high.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 12, listTable.getRowHeight() * 15));
		listPane.setBorder(null);
		listPane.setTopComponent(null);
		listPane.setBottomComponent(listTablePane);
		listPane.setResizeWeight(0.0D);

		// form: master fields above, detail tabs below, footer under both
		masterPanel.setLayout(new GridBagLayout());
		detailTable.setDataSet(detailDataSet);
		detailTablePane.setViewportView(detailTable);
		// 20 by 8 rows; with a row height of 16 that is 320 by 128 pixels.
		detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 20, detailTable.getRowHeight() * 8));
		detailToolBar.setFloatable(false);
		addDetailButton(detailNewAction);
		addDetailButton(detailDeleteAction);
		addDetailButton(detailClearAction);
		detailBatchButton.setAction(detailBatchAction);
		detailBatchButton.setText("");
		detailToolBar.add(detailBatchButton);
		// Decided by reflection on the runtime class, which inside this constructor is already the
		// subclass. So the batch button shows only when a subclass declares its own `detailBatch`.
		detailBatchButton.setVisible(overrides("detailBatch"));
		detailToolBar.add(Box.createHorizontalGlue());
		detailToolBar.add(new JLabel(DataModel.getDefault().getLabel("LINE_COUNT")));
		detailToolBar.add(Box.createHorizontalStrut(5));
		detailToolBar.add(detailRowCountLabel);
		detailToolBar.add(Box.createHorizontalStrut(5));
		detailPanel.setLayout(new BorderLayout());
		detailPanel.add(detailToolBar, BorderLayout.NORTH);
		detailPanel.add(detailTablePane, BorderLayout.CENTER);
		// An empty or null `DEFAULT_TAB_NAME` falls back to the caption key "DETAIL".
		detailPane.addTab(DataModel.getDefault().getCaption(DEFAULT_TAB_NAME == null || DEFAULT_TAB_NAME.length() == 0
				? "DETAIL" : DEFAULT_TAB_NAME), null, detailPanel, null);
		formPane.setBorder(null);
		formPane.setTopComponent(masterPanel);
		formPane.setBottomComponent(detailPane);
		formPane.setResizeWeight(0.0D);
		formFooterPanel.setLayout(new BorderLayout());
		formPanel.setLayout(new BorderLayout());
		formPanel.add(formPane, BorderLayout.CENTER);
		formPanel.add(formFooterPanel, BorderLayout.SOUTH);

		// content: form, and the inlet at the right when a subclass shows it
		inletPanel.setVisible(false);
		contentPane.setBorder(null);
		contentPane.setLeftComponent(formPanel);
		contentPane.setRightComponent(null);
		// A weight of 1.0 gives all extra width to the form, so the side panel keeps its preferred
		// width when the frame grows.
		contentPane.setResizeWeight(1.0D);

		mainPane.setLeftComponent(listPane);
		mainPane.setRightComponent(contentPane);
		mainPane.setResizeWeight(DEFAULT_MAIN_PANE_RESIZE_WEIGHT);
		content.add(mainPane, BorderLayout.CENTER);

		statusPanel.setLayout(new BorderLayout());
		content.add(statusPanel, BorderLayout.SOUTH);

		setTitle(DataModel.getDefault().getCaption("DETAIL_INFO"));
	}

	private void addButton(JButton button, Action action) {
		button.setAction(action);
		button.setText("");
		mainToolBar.add(button);
	}

	private void addDetailButton(Action action) {
		JButton button = new JButton(action);

		button.setText("");
		detailToolBar.add(button);
	}

	/** True when the subclass has its own body for the protected hook of this name (no parameters). */
	private boolean overrides(String name) {
		// Walks from the runtime class up to, but not including, this class. `getDeclaredMethod`
		// finds the hook at any visibility, but only with no parameters. For example, in C extends
		// B extends `MasterDetailFrame`, a `detailBatch` declared in B makes this return true.
		for (Class<?> c = getClass(); c != null && c != MasterDetailFrame.class; c = c.getSuperclass()) {
			try {
				c.getDeclaredMethod(name);
				return true;
			} catch (NoSuchMethodException e) {
				// look further up
			}
		}

		return false;
	}

	private void installListeners() {
		// Edits of master rows. `modifying` marks the frame modified on the first change. `adding`
		// and `updating` validate the row and check `uniqueColumns`, and an exception thrown there
		// refuses the post. All of this is skipped while code loads rows.
		masterDataSet.addEditListener(new EditAdapter() {
			public void modifying(DataSet ds) {
				if (!masterLoading && !modified) {
					setModified(true);
				}
			}

			public void adding(DataSet ds, ReadWriteRow row) throws Exception {
				if (!masterLoading) {
					validateMaster(row, null);
					checkDuplicate(ds, row, uniqueColumns);
				}
			}

			public void updating(DataSet ds, ReadWriteRow row, ReadRow oldRow) throws Exception {
				if (!masterLoading) {
					validateMaster(row, oldRow);
					checkDuplicate(ds, row, uniqueColumns);
				}
			}
		});
		// Only moves made by the user while the frame is open fetch the new current row; moves
		// made during loads or by `newMaster` are ignored.
		masterDataSet.addNavigationListener(new NavigationListener() {
			public void navigated(NavigationEvent event) {
				if (!masterLoading && !suppressNavigation && opened) {
					masterMoved(true);
				}
			}
		});
		// Showing the side panel loads it for the current master row. Before `open` it is left
		// empty.
		inletPanel.addComponentListener(new ComponentAdapter() {
			public void componentShown(ComponentEvent e) {
				if (opened) {
					loadInlet();
				}
			}
		});
		listTable.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (selecting && e.getClickCount() == 2 && !masterDataSet.isEmpty()) {
					choose();
				}
			}
		});
		// Opening the frame runs `open` with listing; closing asks about unsaved changes first;
		// `closed` stops the timer and the worker and deregisters the data sets.
		addInternalFrameListener(new InternalFrameAdapter() {
			public void internalFrameOpened(InternalFrameEvent e) {
				open(MasterDetailFrame.this, true);
			}

			public void internalFrameClosing(InternalFrameEvent e) {
				confirmClose();
			}

			public void internalFrameClosed(InternalFrameEvent e) {
				closed();
			}
		});
	}

	/**
	 * Registers the detail data sets (once): the base links detailDataSet with its actions and row
	 * count label; subclasses add theirs after calling this, or leave it out for a master-only
	 * form.
	 */
	private void link() {
		// Called from `open`, so overrides of `linkDetailDataSets` run only when the frame opens,
		// after the subclass's constructor has finished.
		if (linked) {
			return;
		}
		linked = true;
		linkDetailDataSets();
		// The first tab's actions are kept off when the override did not register `detailDataSet`.
		// `showDetailStatus` only enables actions found in the maps, and it enables the batch
		// action only when `detailDataSet` is linked.
		if (!detailDataSets.contains(detailDataSet)) {
			detailNewAction.setEnabled(false);
			detailDeleteAction.setEnabled(false);
			detailClearAction.setEnabled(false);
			detailBatchAction.setEnabled(false);
		}
		for (final DataSet ds : detailDataSets) {
			// A subclass may have put its own flag already; otherwise the data set starts as not
			// loading.
			if (!detailLoadings.containsKey(ds)) {
				detailLoadings.put(ds, Boolean.FALSE);
			}
			// `modifying`, `inserted` and `deleted` mark the frame modified. `adding` and
			// `updating` validate the row and then check the key columns and the unique columns as
			// two separate rules. Loading by code skips all of it.
			ds.addEditListener(new EditAdapter() {
				public void modifying(DataSet dataSet) {
					detailChanged(ds);
				}

				public void inserted(DataSet dataSet) {
					detailChanged(ds);
				}

				public void deleted(DataSet dataSet) {
					detailChanged(ds);
				}

				public void adding(DataSet dataSet, ReadWriteRow row) throws Exception {
					if (!isDetailLoading(ds)) {
						validateDetail(ds, row, null);
						checkDuplicate(ds, row, detailKeyColumns.get(ds));
						checkDuplicate(ds, row, detailUniqueColumns.get(ds));
					}
				}

				public void updating(DataSet dataSet, ReadWriteRow row, ReadRow oldRow) throws Exception {
					if (!isDetailLoading(ds)) {
						validateDetail(ds, row, oldRow);
						checkDuplicate(ds, row, detailKeyColumns.get(ds));
						checkDuplicate(ds, row, detailUniqueColumns.get(ds));
					}
				}
			});
			// Runs for every data change, loads included, so the row count label and the detail
			// actions stay current.
			ds.addDataChangeListener(new DataChangeAdapter() {
				public void dataChanged(DataChangeEvent event) {
					JLabel label = detailRowCountLabels.get(ds);

					if (label != null) {
						label.setText(String.valueOf(ds.getRowCount()));
					}
					if (opened) {
						showDetailStatus();
					}
				}
			});
		}
	}

	private void detailChanged(DataSet ds) {
		if (!isDetailLoading(ds) && !modified) {
			setModified(true);
		}
	}

	/**
	 * A master load also counts, so loading a master row silences the listeners of every detail
	 * data set.
	 */
	private boolean isDetailLoading(DataSet ds) {
		Boolean loading = detailLoadings.get(ds);

		return masterLoading || (loading != null && loading.booleanValue());
	}

	/**
	 * Refuses a row whose values in the given columns equal another row's (rows whose values are
	 * all null are not compared).
	 */
	private void checkDuplicate(DataSet ds, ReadWriteRow row, String[] columns) {
		// With fewer than 2 rows in the data set there is nothing to compare, and an empty or null
		// column list means no rule.
		if (columns == null || columns.length == 0 || ds.getRowCount() < 2) {
			return;
		}

		Variant[] values = new Variant[columns.length];
		boolean allNull = true;

		for (int i = 0; i < columns.length; i++) {
			values[i] = new Variant();
			row.getVariant(columns[i], values[i]);
			allNull &= values[i].isNull();
		}
		if (allNull) {
			return;
		}

		// The row being posted is skipped by its index, so it is never compared with its own
		// stored values. For example, with columns {CODE} and rows 0 and 1 holding CODE "A" and
		// "B", changing row 1 to "A" matches row 0 and throws `DuplicateRowException`.
		int current = ds.getRow();
		Variant other = new Variant();

		for (int r = 0; r < ds.getRowCount(); r++) {
			if (r == current) {
				continue;
			}

			boolean same = true;

			for (int i = 0; i < columns.length && same; i++) {
				ds.getVariant(columns[i], r, other);
				// Every column must match for a duplicate. The loop stops at the first column that
				// differs.
				same = other.equals(values[i]);
			}
			if (same) {
				throw new DuplicateRowException(row, columns);
			}
		}
	}

	// =============================================================================================
	// Opening
	// =============================================================================================

	/**
	 * Prepares the frame on the worker and then lists (or shows the key given to showByKey).
	 * owner is the window (frame or select dialog) that reports data errors.
	 */
	private void open(final Component owner, final boolean autoRefresh) {
		// The owner is the window used to report data errors: the frame itself, or the select
		// dialog.
		if (opened) {
			return;
		}
		opened = true;
		link();
		// Registered with their owner for error reports; `closed` deregisters the same list.
		DataSetExceptionAdapter.getDefaultAdapter().registerDataSets(allDataSets(), owner);
		worker.attachDesktop(getTitle(), 3, statusPanel, new Object[] { mainToolBar, mainPane });
		collectMasterComponents(formPanel);
		// The form stays disabled until the rights are known; `afterPrepare` and `masterMoved`
		// enable it as the row allows.
		enableForm(false);
		showStatus();

		start(new WireWorker.Worker() {
			public Object work() throws Throwable {
				// prepareData first: several checkPrivileges read what it found (address privileges).
				Object data = prepareData();

				checkPrivileges();
				// If anything in this run throws (`prepareData`, `checkPrivileges` or this check),
				// the third argument of `start` closes the frame.
				FrameSupport.checkView(canView, getTitle());

				// Data and the user's filter schemes (null without a store) go back as a
				// two-element array, which the hook takes apart.
				return new Object[] { data, filterSchemeStore == null ? null : FrameSupport.AdvancedFilter.list(
						filterSchemeStore, MasterDetailFrame.this.getClass().getName()) };
			}
		}, new WireWorker.Hook() {
			public void hook(Object result) {
				afterPrepare(((Object[]) result)[0], (RecordSet) ((Object[]) result)[1], autoRefresh);
			}
		}, new Runnable() {
			public void run() {
				closeNow();
			}
		});
	}

	/**
	 * Runs on the Swing thread once the preparing run succeeds.
	 */
	private void afterPrepare(Object data, RecordSet schemes, boolean autoRefresh) {
		if (selecting) {
			canInsert = false;
			canModify = false;
			canDelete = false;
		}
		masterDataSet.setEnableInsert(canInsert);
		// Deletes are always allowed on the data set, because `delete` removes the row locally
		// only after the server has deleted it; the user's right is checked in `delete`.
		masterDataSet.setEnableDelete(true);

		try {
			// If `prepared` throws, the frame reports the error and closes, because nothing below
			// can be trusted to work.
			prepared(data);
		} catch (Exception e) {
			report(e);
			closeNow();
			return;
		}

		// The condition items are rebuilt from the master columns as `prepared` left them, before
		// the subclass adjusts them and the advanced filter takes them over.
		conditionItems.clear();
		ConditionItemsHelper.load(conditionItems, masterDataSet);
		prepareConditions();
		advancedFilter.prepared(masterDataSet, null, schemes);
		// The tools button shows only if `prepareData` or `prepared` put items into `extOpMenu`.
		extOpButton.setVisible(extOpMenu.getComponentCount() > 0);
		// Applies the rights to the still-empty master set and clears the details, so the form
		// starts in a consistent state.
		masterMoved(false);

		if (showingByKey) {
			fetchShown();
		} else if (autoRefresh) {
			refresh();
		}
	}

	/**
	 * Puts the form's components bound to masterDataSet into masterComponents as they are built:
	 * those the subclass made read-only (or disabled), and tables, with FALSE, so that they stay
	 * so.
	 */
	private void collectMasterComponents(Container container) {
		// Runs once in `open`, before `prepared`. Editable text components and enabled others map
		// to TRUE, while read-only or disabled ones and tables map to FALSE. `putIfAbsent` keeps
		// entries a subclass put in earlier.
		if (container instanceof DataSetAware && ((DataSetAware) container).getDataSet() == masterDataSet
				&& container != listTable) {
			boolean open = container instanceof JdbTable ? false : container instanceof JTextComponent
					? ((JTextComponent) container).isEditable() : container.isEnabled();

			masterComponents.putIfAbsent((DataSetAware) container, Boolean.valueOf(open));
		}
		for (Component child : container.getComponents()) {
			if (child instanceof Container) {
				collectMasterComponents((Container) child);
			}
		}
	}

	/**
	 * `detailDataSet` is always included, even when a master-only form did not link it, because it
	 * is still bound to `detailTable`.
	 */
	private DataSet[] allDataSets() {
		ArrayList<DataSet> sets = new ArrayList<DataSet>();

		sets.add(masterDataSet);
		sets.addAll(detailDataSets);
		if (!sets.contains(detailDataSet)) {
			sets.add(detailDataSet);
		}

		return sets.toArray(new DataSet[sets.size()]);
	}

	/**
	 * Opens the frame in the desktop of parent (or the program's work area) with the given filter
	 * and lists the rows.
	 */
	public void show(Component parent, ConditionTree filter) {
		// The filter is kept for every refresh; `DEFAULT_ADVANCED_FILTER_SYNC_MODE` decides how it
		// combines with the advanced filter.
		initialFilter = filter;
		display(parent);
	}

	/**
	 * Opens the frame in the desktop of parent (or the program's work area) showing the one master
	 * row with this key.
	 */
	public void showByKey(Component parent, Object key) {
		shownKey = key;
		showingByKey = true;
		display(parent);
	}

	/**
	 * The frame is added to the desktop only when it has no parent yet, so showing it again does
	 * not add it twice. Becoming visible the first time fires the opened event, and that event
	 * runs `open`.
	 */
	private void display(Component parent) {
		JDesktopPane desktop = null;

		try {
			desktop = FrameSupport.findDesktop(parent);
		} catch (LinkageError e) {
			// no desktop of the program in this process
		}
		if (desktop != null && getParent() == null) {
			desktop.add(this);
		}
		setVisible(true);
		try {
			setSelected(true);
		} catch (java.beans.PropertyVetoException e) {
			// stays unselected
		}
	}

	public RecordSet select(Component owner, ConditionTree bound, boolean multiSelect) {
		return select(owner, bound, multiSelect, true);
	}

	/**
	 * Shows the frame in a modal dialog for choosing master rows (read-only) and returns the chosen
	 * rows, or null when the dialog was left without a choice.
	 */
	public RecordSet select(Component owner, ConditionTree bound, boolean multiSelect, final boolean autoRefresh) {
		// The dialog is application-modal, so `setVisible(true)` below blocks until the dialog is
		// disposed, and only then is `selectedRecords` read.
		selecting = true;
		selectedRecords = null;
		if (bound != null) {
			boundTree = bound;
		}

		Window window = owner == null ? null : owner instanceof Window ? (Window) owner : SwingUtilities
				.getWindowAncestor(owner);
		final JDialog dialog = new JDialog(window, MessageFormat.format(DataModel.getDefault().getCaption("SELECT_OF"),
				getTitle()), Dialog.ModalityType.APPLICATION_MODAL);

		selectDialog = dialog;
		listTable.setSelectionMode(multiSelect ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
				: ListSelectionModel.SINGLE_SELECTION);
		// Select mode shows no editing buttons; the dialog's own select and cancel buttons replace
		// them.
		for (JButton button : new JButton[] { closeButton, newButton, saveButton, cancelButton, deleteButton }) {
			button.setVisible(false);
		}

		JPanel host = new JPanel(new BorderLayout());
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton selectButton = new JButton(DataModel.getDefault().getCaption("SELECT"));
		JButton giveUpButton = new JButton(DataModel.getDefault().getCaption("CANCEL"));

		selectButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				choose();
			}
		});
		giveUpButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		});
		buttonPanel.add(selectButton);
		buttonPanel.add(giveUpButton);
		// The frame's content pane moves into the dialog. The internal frame itself is never
		// shown, so the dialog's `windowOpened` runs `open` instead, with the dialog as owner.
		host.add(getContentPane(), BorderLayout.CENTER);
		host.add(buttonPanel, BorderLayout.SOUTH);
		dialog.setContentPane(host);
		dialog.getRootPane().setDefaultButton(selectButton);
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				open(dialog, autoRefresh);
			}

			public void windowClosed(WindowEvent e) {
				closed();
			}
		});
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);

		return selectedRecords;
	}

	/** Takes the selected master rows (the current one when none is selected) and closes the dialog. */
	private void choose() {
		// Refused while the worker runs, for example during a refresh, so rows are never taken
		// from a half-loaded list.
		if (!selecting || masterDataSet.isEmpty() || !worker.isIdle()) {
			return;
		}

		RecordFormat format = new RecordFormat("@");

		DataSetHelper.saveMetaToRecordFormat(masterDataSet, format);

		RecordSet records = new RecordSet(format);
		// Selected table rows are used directly as data set row numbers. With nothing selected,
		// the current row is taken; for example, rows {2, 5} give two records, in that order.
		int[] rows = listTable.getSelectedRows();
		DataRow row = new DataRow(masterDataSet);

		records.setTrace(false);
		if (rows.length == 0) {
			rows = new int[] { masterDataSet.getRow() };
		}
		for (int r : rows) {
			Record record = new Record(format);

			masterDataSet.getDataRow(r, row);
			DataSetHelper.saveRowToRecord(row, record);
			records.append(record);
		}
		selectedRecords = records;
		if (selectDialog != null) {
			selectDialog.dispose();
		}
	}

	// =============================================================================================
	// Hooks
	// =============================================================================================

	/** Sets canView, canInsert, canModify and canDelete; runs on the worker after prepareData. */
	protected void checkPrivileges() throws Exception {
	}

	/**
	 * Sets entityClass, keyColumns and the like and fetches what the frame needs (code lists); runs
	 * on the worker. The result is handed to {@link #prepared(Object)}.
	 */
	protected Object prepareData() throws Exception {
		return null;
	}

	/** Takes the result of prepareData on the Swing thread. */
	protected void prepared(Object data) throws Exception {
	}

	/** Called after conditionItems is built from masterDataSet's columns (e.g. to bind pickers). */
	protected void prepareConditions() {
	}

	/**
	 * Registers the detail data sets with their new/delete/clear actions and row count labels.
	 * Subclasses with more detail sets call this first and add theirs; an empty override makes a
	 * master-only form (single RecordSet/DeltaRecordSet instead of arrays).
	 */
	protected void linkDetailDataSets() {
		// The base registration: `detailDataSet` at index 0 of `detailDataSets`, so it is entry 1
		// of the fetched and saved arrays.
		detailDataSets.add(detailDataSet);
		detailNewActions.put(detailDataSet, detailNewAction);
		detailDeleteActions.put(detailDataSet, detailDeleteAction);
		detailClearActions.put(detailDataSet, detailClearAction);
		detailRowCountLabels.put(detailDataSet, detailRowCountLabel);
	}

	/** Whether the current master row may be modified (besides canModify). */
	protected boolean canModifyRow() {
		return true;
	}

	/** Whether the current master row may be deleted (besides canDelete). */
	protected boolean canDeleteRow() {
		return true;
	}

	/** Called after a master row was inserted by the new action. */
	protected void afterInsert() {
	}

	/** Checks a master row before it is posted; throws to refuse it. */
	protected void validateMaster(ReadWriteRow row, ReadRow oldRow) throws Exception {
	}

	/** Checks a row of the detail data set ds before it is posted; throws to refuse it. */
	protected void validateDetail(DataSet ds, ReadWriteRow row, ReadRow oldRow) throws Exception {
	}

	/** Adds several detail rows at once (the batch action of the detail tab). */
	protected void detailBatch() {
	}

	/** Called before listing; false cancels the refresh. */
	protected boolean beforeRefresh() {
		return true;
	}

	/** Called after the current master row changed or its rights were applied. */
	protected void showRowStatus() {
	}

	/** Lists the master rows: entityClass.list(condition, ...). */
	protected Object listEntity(Object condition) throws Exception {
		// `criteria` is the object `refresh` builds from `boundTree`, the filter tree, the sort
		// list and the row limits.
		return FrameSupport.list(entityClass, condition);
	}

	/**
	 * Fetches one master row and its details: entityClass.get(key, ...) into a RecordSet[]{master,
	 * detail...} (or one RecordSet without detail sets).
	 */
	protected Object fetchEntity(Object key) throws Exception {
		Object result;

		// Entry 0 is the master and entry i is `detailDataSets.get(i - 1)`. For example, two
		// detail sets give an array of 3 `TransientRecordSet` objects; without detail sets a
		// single record set is passed instead.
		if (detailDataSets.size() != 0) {
			result = new RecordSet[detailDataSets.size() + 1];
			for (int i = 0; i < detailDataSets.size() + 1; i++) {
				((RecordSet[]) result)[i] = new TransientRecordSet();
			}
		} else {
			result = new TransientRecordSet();
		}

		return FrameSupport.get(entityClass, key, result);
	}

	/** Adds a master row with its details; returns {new key, data the server sends back}. */
	protected Object addEntity(Object key, Object data) throws Exception {
		return FrameSupport.add(entityClass, key, data);
	}

	/**
	 * Saves the changes of a master row and its details; key = the key as loaded, lastKey = the
	 * key the row has now; returns {key, data the server sends back}.
	 */
	protected Object modifyEntity(Object key, Object data, Object lastKey) throws Exception {
		return FrameSupport.modify(entityClass, key, data, lastKey);
	}

	/** Deletes the master row with this key. */
	protected void removeEntity(Object key) throws Exception {
		FrameSupport.remove(entityClass, key);
	}

	/** Loads the side panel for the current master row; false = it loads on its own (async). */
	protected boolean listInlet() {
		return true;
	}

	/** Empties the side panel. */
	protected void clearInlet() {
	}

	/** Saves the side panel; false = it saves on its own (async). */
	protected boolean flushInlet() {
		return true;
	}

	/** Updates the side panel's actions. */
	protected void showInletStatus() {
	}

	// =============================================================================================
	// Keys and entities
	// =============================================================================================

	/**
	 * The key of the current master row: the value of the one key column, or an Object[] of the
	 * key columns' values.
	 */
	protected Object buildKey() {
		return buildKey(masterDataSet);
	}

	private Object buildKey(ReadRow row) {
		// With no key columns the key is null. One column gives its bare value; several give an
		// Object[] in `keyColumns` order. For example, {A, B} with values 7 and null gives {7,
		// null}.
		if (keyColumns == null || keyColumns.length == 0) {
			return null;
		}

		Object[] key = new Object[keyColumns.length];
		Variant value = new Variant();

		for (int i = 0; i < keyColumns.length; i++) {
			row.getVariant(keyColumns[i], value);
			key[i] = value.isNull() ? null : value.getAsObject();
		}

		return key.length == 1 ? key[0] : key;
	}

	/** The key of the current master row as it was loaded. */
	private Object buildOriginalKey() {
		// The original row holds the values as loaded, so after the user edits a key column,
		// `modifyEntity` can still find the stored row.
		DataRow original = new DataRow(masterDataSet);

		masterDataSet.getOriginalRow(original);

		return buildKey(original);
	}

	/**
	 * Puts a fetched entity into the current master row (values only, the row stays unchanged) and
	 * its detail record sets into the detail data sets (RecordSet[]{master, detail...}; a null
	 * entry leaves its data set as it is).
	 */
	protected void loadEntity(Object fetched) {
		RecordSet[] sets = fetched instanceof RecordSet[] ? (RecordSet[]) fetched : new RecordSet[] {
				(RecordSet) fetched };
		// The previous flag is restored rather than cleared, so a caller that already set
		// `masterLoading` (such as `fetchShown`) keeps it set.
		boolean savedLoading = masterLoading;

		masterLoading = true;
		try {
			// `setStoredValue` writes into the current internal row without going through an edit,
			// which keeps the row's status unchanged. Only the first record is used, and only when
			// both the record set and the master set have rows.
			if (sets.length > 0 && sets[0] != null && sets[0].recordCount() > 0 && !masterDataSet.isEmpty()) {
				Record record = sets[0].getRecord(0);
				long row = masterDataSet.getInternalRow();

				for (Column column : masterDataSet.getColumns()) {
					// Only columns with calc type 0 that have a field of the same name in the
					// record are written; other columns keep their values.
					if (column.getCalcType() == 0 && record.getField(column.getColumnName()) != null) {
						masterDataSet.setStoredValue(row, column.getColumnName(), DataSetHelper.getValueFromField(
								column.getDataType(), record.getField(column.getColumnName())));
					}
				}
			}
			// Extra entries are ignored. For example, 4 record sets with 2 detail data sets load
			// entries 1 and 2 and skip entry 3; a null entry leaves its data set as it is.
			for (int i = 1; i < sets.length && i <= detailDataSets.size(); i++) {
				if (sets[i] != null) {
					loadDetail(detailDataSets.get(i - 1), sets[i]);
				}
			}
		} finally {
			masterLoading = savedLoading;
		}
	}

	private void loadDetail(DataSet ds, RecordSet records) {
		// The storage is emptied and loaded, so a data set that views another storage fills
		// through that storage.
		StorageDataSet storage = ds instanceof StorageDataSet ? (StorageDataSet) ds : ds.getStorageDataSet();
		Boolean savedLoading = detailLoadings.get(ds);

		// Marked as loading so that emptying and loading neither set `modified` nor run validation
		// and duplicate checks.
		detailLoadings.put(ds, Boolean.TRUE);
		try {
			storage.empty();
			if (records != null) {
				DataSetHelper.loadFromRecordSet(storage, records);
			}
			if (!ds.isEmpty()) {
				ds.first();
			}
		} finally {
			detailLoadings.put(ds, savedLoading == null ? Boolean.FALSE : savedLoading);
		}
	}

	/**
	 * `loadDetail` with null only empties, so every detail data set ends empty and out of loading
	 * mode.
	 */
	private void clearDetails() {
		for (DataSet ds : detailDataSets) {
			loadDetail(ds, null);
		}
	}

	// =============================================================================================
	// Status
	// =============================================================================================

	protected boolean isModified() {
		return modified;
	}

	/**
	 * Other code assigns the field directly when it calls `showStatus` or `masterMoved` itself
	 * right after.
	 */
	protected void setModified(boolean modified) {
		this.modified = modified;
		showStatus();
	}

	protected boolean isInletModified() {
		return inletModified;
	}

	protected void setInletModified(boolean inletModified) {
		this.inletModified = inletModified;
		showStatus();
		showInletStatus();
	}

	/**
	 * Tests the INSERTED bit of the current row's status, so a row added by `newMaster` counts as
	 * new until `saved` merges the changes.
	 */
	private boolean isNewRow() {
		return !masterDataSet.isEmpty() && (masterDataSet.getStatus() & RowStatus.INSERTED) != 0;
	}

	/** Whether the current master row (and so its details) may be edited now. */
	private boolean isMasterEditable() {
		// A new row needs only `canInsert`; an existing row needs both `canModify` and
		// `canModifyRow`. For example, `canInsert` true and `canModify` false allows editing only
		// rows not yet saved.
		if (selecting || !opened || masterDataSet.isEmpty()) {
			return false;
		}

		return isNewRow() ? canInsert : canModify && canModifyRow();
	}

	/** Enables the actions from the rights and the state of the frame. */
	protected void showStatus() {
		showBaseStatus();
	}

	/**
	 * Called directly from the constructor because `showStatus` can be overridden and the subclass
	 * is not yet built there. While rows are modified, save and cancel are on; refresh, filter and
	 * new are off; and the list table is disabled so the user cannot move to another row.
	 */
	private void showBaseStatus() {
		boolean empty = masterDataSet.isEmpty();
		boolean busy = modified || inletModified;
		boolean ready = opened && !selecting;

		refreshAction.setEnabled(opened && !busy && canView);
		filterAction.setEnabled(opened && !busy);
		newAction.setEnabled(ready && !busy && canInsert);
		saveAction.setEnabled(ready && busy);
		cancelAction.setEnabled(ready && busy);
		// A new row can always be deleted, since `delete` just cancels it. An existing row needs
		// no pending changes and both delete rights.
		deleteAction.setEnabled(ready && !empty && (isNewRow() || !busy && canDelete && canDeleteRow()));
		// Print depends only on there being rows, select mode included.
		printAction.setEnabled(!empty);
		listTable.setEnabled(!busy);
		showDetailStatus();
	}

	private void showDetailStatus() {
		boolean editable = isMasterEditable();

		for (DataSet ds : detailDataSets) {
			// A new row still being typed counts as a row, so delete and clear work while the
			// first detail line is entered.
			boolean rows = !ds.isEmpty() || ds.isEditingNewRow();
			Action action;

			if ((action = detailNewActions.get(ds)) != null) {
				action.setEnabled(editable);
			}
			if ((action = detailDeleteActions.get(ds)) != null) {
				action.setEnabled(editable && rows);
			}
			if ((action = detailClearActions.get(ds)) != null) {
				action.setEnabled(editable && rows);
			}
		}
		detailBatchAction.setEnabled(editable && detailDataSets.contains(detailDataSet));
	}

	/** Applies the rights of the current master row to the form and the detail data sets. */
	private void applyRowRights() {
		boolean editable = isMasterEditable();

		// Update stays allowed on an empty master set when `canModify` is set, and it is never
		// allowed in select mode.
		masterDataSet.setEnableUpdate(!selecting && (isNewRow() || canModify && (masterDataSet.isEmpty()
				|| canModifyRow())));
		enableForm(editable);
		for (DataSet ds : detailDataSets) {
			// Detail edits follow the master row's rights in all three kinds: insert, update and
			// delete.
			ds.setEnableInsert(editable);
			ds.setEnableUpdate(editable);
			ds.setEnableDelete(editable);
		}
	}

	private void enableForm(boolean editable) {
		DataSetHelper.enableDataAwareComponents(masterComponents, editable);
	}

	/** The current master row changed: rights, details, side panel; fetch = load it from the server. */
	private void masterMoved(boolean fetch) {
		// Rights are applied first, because clearing the details and the status calls below read
		// the data sets' state.
		applyRowRights();
		if (masterDataSet.isEmpty()) {
			clearDetails();
			clearInlet();
		} else if (isNewRow()) {
			clearInlet();
		} else if (fetch) {
			// A different row than the one last fetched clears the stale details at once, so the
			// previous row's lines never show under the new row. The same row keeps its details,
			// and `fetchCurrent` then returns early.
			if (masterDataSet.getInternalRow() != fetchedRow) {
				clearDetails();
				clearInlet();
				fetchedRow = -1;
			}
			scheduleFetch();
		}
		showRowStatus();
		showStatus();
	}

	// =============================================================================================
	// Worker runs
	// =============================================================================================

	/** Starts a run of the worker unless it is busy; the hooks are cleared when the run ends. */
	private boolean start(WireWorker.Worker work, final WireWorker.Hook hook, final Runnable onFailure) {
		// Returns false without queuing when a run is active, so each caller must accept that its
		// request is dropped.
		if (!worker.isIdle()) {
			return false;
		}
		worker.setWorker(work);
		worker.setHook(new WireWorker.Hook() {
			public void hook(Object result) {
				// Hooks are cleared before the caller's hook runs, so hooks set by a run started
				// inside that hook (as `saved` does through `fetchCurrent`) are not wiped
				// afterwards.
				clearHooks();
				hook.hook(result);
			}
		});
		// The corrector (handed the failure's Throwable) and the resumer both end in `onFailure`,
		// after clearing the hooks.
		worker.setCorrector(new WireWorker.Corrector() {
			public void correct(Throwable cause) {
				clearHooks();
				if (onFailure != null) {
					onFailure.run();
				}
			}
		});
		worker.setResumer(new WireWorker.Resumer() {
			public void resume() {
				clearHooks();
				if (onFailure != null) {
					onFailure.run();
				}
			}
		});
		worker.start();

		return true;
	}

	private void clearHooks() {
		worker.setHook(null);
		worker.setCorrector(null);
		worker.setResumer(null);
	}

	/** Fetches the current master row once the worker is idle (unless it is fetched already). */
	private void scheduleFetch() {
		// At most one pending fetch. If the worker is busy, the timer polls every 100 ms, and
		// `fetchCurrent` reads the current row only when it fires. So moving quickly over many
		// rows fetches just the row the user stopped on.
		if (fetchTimer != null) {
			return;
		}
		if (worker.isIdle()) {
			fetchCurrent(false);
			return;
		}
		fetchTimer = new Timer(100, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (worker.isIdle()) {
					fetchTimer.stop();
					fetchTimer = null;
					// A frame closed or edited while the fetch waited does not fetch.
					if (opened && !modified) {
						fetchCurrent(false);
					}
				}
			}
		});
		fetchTimer.start();
	}

	/** Fetches the current master row; again = also when it was fetched already. */
	private void fetchCurrent(boolean again) {
		// No fetch for an empty set or a new row. A row already fetched is skipped unless `again`
		// is set, which `saved` uses to reload after the server wrote to it.
		if (masterDataSet.isEmpty() || isNewRow() || !again && masterDataSet.getInternalRow() == fetchedRow) {
			return;
		}

		// Row and key are captured now, because the result arrives later.
		final long row = masterDataSet.getInternalRow();
		final Object key = buildKey();

		if (start(new WireWorker.Worker() {
			public Object work() throws Throwable {
				return fetchEntity(key);
			}
		}, new WireWorker.Hook() {
			public void hook(Object result) {
				// A result that arrives after the user moved, emptied the list or started editing
				// is dropped, so it never overwrites other data.
				if (masterDataSet.isEmpty() || masterDataSet.getInternalRow() != row || modified) {
					return;
				}
				loadEntity(result);
				rowShown();
			}
		}, new Runnable() {
			public void run() {
				fetchedRow = -1;
			}
		})) {
			// Set only when the run really started. The failure path resets it to -1, so moving
			// back to the row fetches it again.
			fetchedRow = row;
		}
	}

	/** After the current master row and its details were loaded. */
	private void rowShown() {
		applyRowRights();
		showRowStatus();
		showStatus();
		// The side panel loads in a later event, after the rights and status of the fetched row
		// are in place.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				loadInlet();
			}
		});
	}

	/** Shows the row given to showByKey as the only listed row. */
	private void fetchShown() {
		// With no failure path, a failed fetch leaves the frame open with an empty list.
		start(new WireWorker.Worker() {
			public Object work() throws Throwable {
				return fetchEntity(shownKey);
			}
		}, new WireWorker.Hook() {
			public void hook(Object result) {
				RecordSet master = result instanceof RecordSet[] ? ((RecordSet[]) result)[0] : (RecordSet) result;

				masterLoading = true;
				try {
					masterDataSet.empty();
					clearDetails();
					if (master != null) {
						DataSetHelper.loadFromRecordSet(masterDataSet, master);
					}
					if (!masterDataSet.isEmpty()) {
						masterDataSet.first();
						loadEntity(result);
						// Marks the shown row as fetched. Because `masterLoading` is set, the move
						// to `first()` above does not start a second fetch.
						fetchedRow = masterDataSet.getInternalRow();
					}
				} finally {
					masterLoading = false;
				}
				setModified(false);
				rowShown();
			}
		}, null);
	}

	private void loadInlet() {
		// The side panel is not reloaded over unsaved master changes, or while it is hidden.
		if (!opened || !inletPanel.isVisible() || modified) {
			return;
		}
		clearInlet();
		// Only when `listInlet` reports the load as done is the panel marked unmodified; a panel
		// that loads on its own handles that itself.
		if (!masterDataSet.isEmpty() && !isNewRow() && listInlet()) {
			inletModified = false;
			showStatus();
		}
		showInletStatus();
	}

	// =============================================================================================
	// Actions
	// =============================================================================================

	private void refresh() {
		// Any pending change, a busy worker or `beforeRefresh` returning false cancels the refresh
		// without a message.
		if (!opened || modified || inletModified || !worker.isIdle() || !beforeRefresh()) {
			return;
		}
		advancedFilter.buildFilterTree(initialFilter, DEFAULT_ADVANCED_FILTER_SYNC_MODE, filterTree);

		// The criteria are built on the Swing thread before the run starts; the worker only passes
		// them to `listEntity`.
		final Object criteria = FrameSupport.buildCriteria(boundTree, filterTree, advancedFilter.sortList,
				DEFAULT_MAX_ROWS, MANDATORY_MAX_ROWS);

		start(new WireWorker.Worker() {
			public Object work() throws Throwable {
				return listEntity(criteria);
			}
		}, new WireWorker.Hook() {
			public void hook(Object result) {
				masterLoading = true;
				try {
					// Reset because the list is reloaded, and a new row may reuse an internal row
					// number that was fetched before.
					fetchedRow = -1;
					masterDataSet.empty();
					clearDetails();
					if (result instanceof RecordSet) {
						DataSetHelper.loadFromRecordSet(masterDataSet, (RecordSet) result);
					}
					if (!masterDataSet.isEmpty()) {
						masterDataSet.first();
					}
				} finally {
					masterLoading = false;
				}
				setModified(false);
				// `masterMoved(false)` clears and applies rights without fetching. The fetch of
				// the first row is then deferred to a later event, once the list has settled.
				masterMoved(false);
				if (!masterDataSet.isEmpty()) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							scheduleFetch();
						}
					});
				}
			}
		}, null);
	}

	private void newMaster() {
		if (!opened || modified || inletModified || !canInsert || !worker.isIdle()) {
			return;
		}
		mainToolBar.requestFocusInWindow();
		// Moving to the last row and inserting would otherwise fire the navigation listener and
		// start a fetch of the row being left.
		suppressNavigation = true;
		try {
			if (!masterDataSet.isEmpty()) {
				masterDataSet.last();
			}
			masterDataSet.insertRow(false);
		} catch (DataSetException e) {
			// A refused insert leaves the frame unmodified and changes nothing else.
			DataSetException.handleException(masterDataSet, listTable, e);
			return;
		} finally {
			suppressNavigation = false;
		}
		clearDetails();
		fetchedRow = -1;
		// Set before `masterMoved` so that the status it shows already treats the new row as a
		// pending change.
		modified = true;
		masterMoved(false);
		afterInsert();
		showRowStatus();
		showStatus();
	}

	/** Posts the edits in progress of the master and detail data sets; false when one is refused. */
	private boolean postAll() {
		// Detail data sets are posted first and the master last. The first refusal shows its error
		// and stops, leaving later data sets still in edit.
		ArrayList<DataSet> sets = new ArrayList<DataSet>(detailDataSets);

		sets.add(masterDataSet);
		for (DataSet ds : sets) {
			try {
				if (ds.isEditing()) {
					ds.post();
				}
			} catch (Exception e) {
				// Errors in every detail data set are shown against `detailTable`.
				DataSetException.handleException(ds, ds == masterDataSet ? null : detailTable, e);
				return false;
			}
		}

		return true;
	}

	private void save() {
		if (!opened || selecting || !worker.isIdle()) {
			return;
		}
		// With no row changes, save only flushes the side panel; the panel is marked clean only
		// when `flushInlet` reports it finished.
		if (!modified) {
			if (inletModified && flushInlet()) {
				setInletModified(false);
			}
			return;
		}
		if (masterDataSet.isEmpty() || !postAll()) {
			return;
		}

		// Decides between `addEntity` and `modifyEntity`, and which key is sent.
		final boolean adding = isNewRow();
		DeltaRecordSet masterDelta = new DeltaRecordSet();

		DataSetHelper.saveToDeltaRecordSet(masterDataSet, masterDelta, false, false);
		if (!adding && masterDelta.recordCount() == 0) {
			// The waiters expect the master row with every change, also when only details changed.
			RecordFormat format = new RecordFormat("@");

			// The delta has one record, with the current row as the new values and the original
			// row as the old values, stored under the row's internal number in modified state.
			DataSetHelper.saveMetaToRecordFormat(masterDataSet, format);
			masterDelta = new DeltaRecordSet(format);

			Record newRecord = new Record(format);
			Record oldRecord = new Record(format);
			DataRow row = new DataRow(masterDataSet);

			masterDataSet.getDataRow(row);
			DataSetHelper.saveRowToRecord(row, newRecord);
			masterDataSet.getOriginalRow(row);
			DataSetHelper.saveRowToRecord(row, oldRecord);
			masterDelta.append((int) masterDataSet.getInternalRow(), DeltaRecordSet.STATE_MODIFIED, newRecord, oldRecord);
		}

		final Object data;

		// Without detail sets the master delta goes alone. Otherwise an array goes in the same
		// order as `fetchEntity`; two detail sets, for example, give [master, detail 1, detail 2].
		if (detailDataSets.isEmpty()) {
			data = masterDelta;
		} else {
			DeltaRecordSet[] deltas = new DeltaRecordSet[detailDataSets.size() + 1];

			deltas[0] = masterDelta;
			for (int i = 0; i < detailDataSets.size(); i++) {
				deltas[i + 1] = new DeltaRecordSet();
				DataSetHelper.saveToDeltaRecordSet(detailDataSets.get(i), deltas[i + 1], false, false);
			}
			data = deltas;
		}

		// A new row sends its current key. An existing row sends the key as loaded plus the
		// current one: a code changed from "A" to "B" sends key "A" and lastKey "B".
		final Object key = adding ? buildKey() : buildOriginalKey();
		final Object lastKey = buildKey();
		// Saved for `saved`, which goes back to this row to write the server's answer.
		final long row = masterDataSet.getInternalRow();

		start(new WireWorker.Worker() {
			public Object work() throws Throwable {
				return adding ? addEntity(key, data) : modifyEntity(key, data, lastKey);
			}
		}, new WireWorker.Hook() {
			public void hook(Object result) {
				saved(row, result);
			}
		}, new Runnable() {
			public void run() {
				afterSave = null;
			}
		});
	}

	/** The row was saved: the server's values and key go into it, changes are merged, it is fetched again. */
	private void saved(long row, Object result) {
		// An answer that is not an Object[] counts as no new key and no data. For example, {42,
		// deltas} sets a key of 42 and backfills from the deltas.
		Object[] answer = result instanceof Object[] ? (Object[]) result : new Object[] { null, null };
		Object newKey = answer.length > 0 ? answer[0] : null;
		Object refresh = answer.length > 1 ? answer[1] : null;

		masterLoading = true;
		try {
			masterDataSet.goToInternalRow(row);
			try {
				// An array of deltas backfills by index, entry 0 into the master and entry i into
				// detail set i - 1; a single delta goes into the master.
				if (refresh instanceof DeltaRecordSet[]) {
					DeltaRecordSet[] deltas = (DeltaRecordSet[]) refresh;

					for (int i = 0; i < deltas.length && i <= detailDataSets.size(); i++) {
						if (deltas[i] != null) {
							DataSetHelper.backfillFromDeltaRecordSet(i == 0 ? masterDataSet : detailDataSets.get(i - 1),
									deltas[i]);
						}
					}
				} else if (refresh instanceof DeltaRecordSet) {
					DataSetHelper.backfillFromDeltaRecordSet(masterDataSet, (DeltaRecordSet) refresh);
				}
			} catch (RuntimeException e) {
				// the row is fetched again below
			}
			if (newKey != null && keyColumns != null && keyColumns.length > 0) {
				// One key column takes the whole new key. Several key columns need an Object[], or
				// nothing is written. Null entries keep the row's current value; for example, keys
				// {ID} with new key 42 store ID = 42.
				Object[] values = keyColumns.length == 1 ? new Object[] { newKey } : newKey instanceof Object[]
						? (Object[]) newKey : new Object[0];

				for (int i = 0; i < values.length && i < keyColumns.length; i++) {
					if (values[i] != null) {
						Variant value = new Variant();

						value.setAsObject(values[i], masterDataSet.getColumn(keyColumns[i]).getDataType());
						masterDataSet.setStoredValue(row, keyColumns[i], value);
					}
				}
			}
			// Merging makes the current values the loaded ones, so the row is no longer new or
			// modified and `buildOriginalKey` gives the saved key.
			masterDataSet.mergeChanges(false);
			for (DataSet ds : detailDataSets) {
				ds.mergeChanges(false);
			}
		} finally {
			masterLoading = false;
		}
		// Cleared before `masterMoved` so the status enables refresh again. `fetchCurrent(true)`
		// reloads the row even though `fetchedRow` already names it.
		modified = false;
		masterMoved(false);
		fetchCurrent(true);

		// Taken and cleared before it runs, so it runs at most once even if it saves again.
		Runnable then = afterSave;

		afterSave = null;
		if (then != null) {
			then.run();
		}
	}

	private void cancel() {
		if (!opened || selecting || !worker.isIdle()) {
			return;
		}
		// With only the side panel changed, cancel reloads the side panel and leaves the rows
		// alone.
		if (!modified) {
			if (inletModified) {
				inletModified = false;
				loadInlet();
				showStatus();
			}
			return;
		}

		boolean wasNew = isNewRow();

		// Under `masterLoading` the cancels and resets neither set `modified` nor run validation,
		// and the navigation listener ignores the moves.
		masterLoading = true;
		try {
			for (DataSet ds : detailDataSets) {
				ds.cancel();
				ds.getStorageDataSet().reset();
			}
			masterDataSet.cancel();
			masterDataSet.reset();
		} finally {
			masterLoading = false;
		}
		modified = false;
		// Fetches only when a new row was cancelled, since the current row may then be a different
		// one; an existing row keeps the reset details.
		masterMoved(wasNew);
	}

	private void delete() {
		if (!opened || selecting || masterDataSet.isEmpty() || !worker.isIdle()) {
			return;
		}
		// A row not yet saved is dropped locally through `cancel`, with no server call and no
		// question asked.
		if (isNewRow()) {
			cancel();
			return;
		}
		if (modified || inletModified || !canDelete || !canDeleteRow()) {
			return;
		}
		if (JOptionPane.showConfirmDialog(this, DataModel.getDefault().getSentence("MSG_DELETE_PROMPT"), getTitle(),
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
			return;
		}

		final Object key = buildKey();
		final long row = masterDataSet.getInternalRow();

		start(new WireWorker.Worker() {
			public Object work() throws Throwable {
				removeEntity(key);
				return null;
			}
		}, new WireWorker.Hook() {
			public void hook(Object result) {
				masterLoading = true;
				try {
					// The local delete happens only if the row still exists; merging then keeps it
					// from counting as a pending change. `masterMoved(true)` then fetches
					// whichever row became current.
					if (masterDataSet.goToInternalRow(row)) {
						masterDataSet.deleteRow();
						masterDataSet.mergeChanges(false);
					}
					clearDetails();
					fetchedRow = -1;
				} finally {
					masterLoading = false;
				}
				masterMoved(true);
			}
		}, null);
	}

	private void print() {
		try {
			listTable.print();
		} catch (Exception e) {
			report(e);
		}
	}

	/**
	 * The new line goes after the last row, and the frame counts as modified at once, before the
	 * line is posted.
	 */
	private void newDetail(DataSet ds, JdbTable table) {
		if (!isMasterEditable()) {
			return;
		}
		try {
			if (!ds.isEmpty()) {
				ds.last();
			}
			ds.insertRow(false);
			setModified(true);
			table.requestFocusInWindow();
		} catch (DataSetException e) {
			DataSetException.handleException(ds, table, e);
		}
	}

	private void deleteDetail(DataSet ds, JdbTable table) {
		if (!isMasterEditable()) {
			return;
		}
		try {
			// A line still being inserted is cancelled rather than deleted, so no empty row is
			// posted.
			if (ds.isEditingNewRow()) {
				ds.cancel();
			} else if (!ds.isEmpty()) {
				ds.deleteRow();
			}
		} catch (DataSetException e) {
			DataSetException.handleException(ds, table, e);
		}
	}

	private void clearDetail(DataSet ds, JdbTable table) {
		if (!isMasterEditable()) {
			return;
		}
		try {
			// All lines are removed from the data set; each deletion marks the frame modified
			// through the detail edit listener.
			ds.deleteAllRows();
		} catch (DataSetException e) {
			DataSetException.handleException(ds, table, e);
		}
	}

	// =============================================================================================
	// Closing
	// =============================================================================================

	private void confirmClose() {
		// With no row changes the frame closes at once. A change only in the side panel does not
		// stop it.
		if (!modified) {
			closeNow();
			return;
		}
		switch (JOptionPane.showConfirmDialog(this, DataModel.getDefault().getSentence(
				"MSG_EXIT_WITHOUT_SAVING_PROMPT"), getTitle(), JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE)) {
		case JOptionPane.YES_OPTION:
			// closes only when the save succeeds
			afterSave = new Runnable() {
				public void run() {
					closeNow();
				}
			};
			save();
			// If `save` did not start a run (a post was refused, nothing changed or the worker was
			// busy), the close is dropped so a later save cannot close the frame unexpectedly.
			if (worker.isIdle()) {
				afterSave = null;
			}
			break;
		case JOptionPane.NO_OPTION:
			// Cleared so nothing left later treats the discarded edits as pending.
			modified = false;
			closeNow();
			break;
		// Cancel or closing the question leaves the frame open, unchanged.
		default:
			break;
		}
	}

	private void closeNow() {
		// The worker is interrupted before disposing. Disposing the dialog fires `windowClosed`,
		// and disposing the frame fires `internalFrameClosed`; both lead to `closed`.
		worker.interrupt();
		if (selectDialog != null) {
			selectDialog.dispose();
		} else {
			dispose();
		}
	}

	private void closed() {
		// A fetch still waiting for the worker is dropped, so its timer does not fire after the
		// frame is gone.
		if (fetchTimer != null) {
			fetchTimer.stop();
			fetchTimer = null;
		}
		worker.interrupt();
		DataSetExceptionAdapter.getDefaultAdapter().deregisterDataSets(allDataSets());
	}

	private void report(Throwable t) {
		// The message falls back to `toString` when the exception has none, and the dialog sits
		// over the select dialog in select mode.
		JOptionPane.showMessageDialog(selectDialog != null ? selectDialog : this, t.getMessage() == null ? t
				.toString() : t.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
	}
}
