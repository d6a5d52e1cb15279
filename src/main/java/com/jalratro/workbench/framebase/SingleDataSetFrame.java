/*
 * Runs a list window over one StorageDataSet. The constructor builds the Swing layout and the data
 * set listeners, but leaves every action disabled. open runs the rights check and prepareData on
 * the worker, and prepare then finishes the setup on the Swing thread and enables the actions
 * through showStatus. Refresh, save and the mono delete each install a worker, hook, corrector and
 * resumer, then call start, and each clears those handlers when it ends; every action first checks
 * worker.isIdle, so one server call runs at a time. The flags loading, modified and inletModified
 * are shared by the edit listener, showStatus and the actions, and the inlet follows the current
 * saved row through scheduleInlet, refreshInlet and a polling timer.
 */
package com.jalratro.workbench.framebase;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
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
import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.DataSetExceptionAdapter;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientdataset.DuplicateRowException;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.FilterSchemeStore;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PrinterException;
import java.text.MessageFormat;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Base of the function windows that keep one list of records: the rows of {@link #dataSet} are
 * shown in {@link #listTable}, below a filter and a tool bar (close, filter, print, refresh, new,
 * save, cancel, delete), with an optional side panel (the "inlet") that shows data of the current
 * row.
 * <p>
 * Life cycle. When the window opens (or {@link #select} shows it) {@link #checkPrivileges()} and
 * {@link #prepareData()} run on the worker; back on the Swing thread {@link #prepared(Object)}
 * gets what prepareData returned, then the condition and sort items are built from the columns of
 * the data set (less {@link #omitConditionItems} / {@link #omitSortItems}) and
 * {@link #prepareConditions()} may bind pickers to them. A window without the view right closes.
 * Refresh builds {@link #filterTree} from the filter panel and the advanced filter, asks
 * {@link #beforeRefresh()}, then lists on the worker through {@link #listEntity(Object)} with a
 * criteria map ("bound", "filter", "sort", "maxRows"). Posting a row runs
 * {@link #validateData(ReadWriteRow, ReadRow)} and refuses a second row with the same
 * {@link #keyColumns} or {@link #uniqueColumns}. Save sends the changes as one DeltaRecordSet
 * through {@link #flushEntity(Object)} when {@link #isEntityFlushable()}, writes back what the
 * server returns and makes the rows unchanged; a mono editable entity
 * ({@link #isEntityMonoEditable()}) is instead changed row by row and deleted at once through
 * {@link #removeEntity(Object)}. Each time another saved row becomes current the inlet is emptied
 * ({@link #clearInlet()}) and listed again ({@link #listInlet()}).
 * <p>
 * The rights {@link #canView}, {@link #canInsert}, {@link #canModify} and {@link #canDelete} rule
 * the actions and which cells of the list can be edited; without a checkPrivileges of its own a
 * window is viewable and read only.
 */
public class SingleDataSetFrame extends FunctionFrame {

    /**
     * Rows one refresh asks for; 0 or less asks for all. Set at sign-in from the parameter
     * DEFAULT_MAX_ROWS.
     */
    public static int DEFAULT_MAX_ROWS = 0;

    /**
     * Rows one refresh may ask for at most; 0 or less sets no limit. Set at sign-in from the
     * parameter MANDATORY_MAX_ROWS.
     */
    public static int MANDATORY_MAX_ROWS = 0;

    /**
     * Hot keys as "NAME=STROKE;NAME=STROKE", e.g. "SV=F2;DL=CTRL+DELETE". The names are RF
     * (refresh), NW (new), SV (save), CA (cancel) and DL (delete); a name not given keeps its
     * default (CTRL+R, CTRL+N, CTRL+S, CTRL+Z, CTRL+D), a stroke that cannot be read leaves the
     * action without a key. Set at sign-in from the parameter DEFAULT_HOT_KEYS.
     */
    public static String DEFAULT_HOT_KEYS = null;

    /**
     * How the advanced filter and the filter panel work together: "REPLACE" - while the advanced
     * filter holds conditions they take the place of the panel's; anything else (the default) -
     * both apply. Set at sign-in from ADV_FL_SYNC_MODE of the parameter UI_SINGLE_DATA_SET_FRAME.
     */
    public static String DEFAULT_ADVANCED_FILTER_SYNC_MODE = null;

    /**
     * Where the advanced filter keeps its named schemes (by the window's class name); null keeps
     * none. The first scheme the store lists is applied when a window opens.
     */
    public static FilterSchemeStore filterSchemeStore = null;

    /**
     * Parallel to DEFAULT_HOT_KEY_STROKES and to the action array in prepare: index 0 is refresh,
     * 1 new, 2 save, 3 cancel, 4 delete. Reordering one array without the others binds strokes to
     * the wrong actions.
     */
    private static final String[] HOT_KEY_NAMES = { "RF", "NW", "SV", "CA", "DL" };

    /**
     * Used for every name that DEFAULT_HOT_KEYS does not give. For example, "SV=F2" gives save F2
     * and leaves refresh on CTRL+R.
     */
    private static final String[] DEFAULT_HOT_KEY_STROKES = { "CTRL+R", "CTRL+N", "CTRL+S",
            "CTRL+Z", "CTRL+D" };

    /** The rows of the window. Subclasses give it its columns in their constructors. */
    protected StorageDataSet dataSet = new StorageDataSet();

    /** True while rows are put in by program, not by the user: no validation, no modified flag. */
    protected boolean loading = false;

    /** The entity interface (an intf with list and flush) the default list and save go through. */
    protected Class entityClass = null;

    /** Columns that identify a row: they make the key removeEntity gets and must be unique. */
    protected String[] keyColumns = null;

    /** Columns whose values no two rows may share. */
    protected String[] uniqueColumns = null;

    /** Items the advanced filter offers, built from the columns before prepareConditions. */
    protected ArrayList<ConditionItem> conditionItems = new ArrayList<ConditionItem>();

    /** Column names the advanced filter does not offer (set in prepared at the latest). */
    protected String[] omitConditionItems = null;

    /** Column names the advanced sort does not offer (set in prepared at the latest). */
    protected String[] omitSortItems = null;

    /** Fixed restriction of every list, e.g. the bound a caller of select gave. */
    protected ConditionTree boundTree = new ConditionTree();

    /** The user's filter of the current refresh; built just before beforeRefresh is asked. */
    protected ConditionTree filterTree = new ConditionTree();

    /** False hides the advanced filter (set it in the constructor). */
    protected boolean advancedFilterModeEnabled = true;

    /**
     * Read by refresh and showStatus; checkPrivileges may clear it, and open then passes it to
     * FrameSupport.checkView on the worker.
     */
    protected boolean canView = true;

    /**
     * Allows new rows. In ListTable it also rules cells of the current row while that row is new
     * or inserted. prepare clears it in select mode.
     */
    protected boolean canInsert = false;

    /**
     * Rules which cells of saved rows can be edited (see ListTable). prepare clears it in select
     * mode.
     */
    protected boolean canModify = false;

    /**
     * Needed for the delete action together with a flushable or mono editable entity and at least
     * one row.
     */
    protected boolean canDelete = false;

    /** Runs the calls to the server; shows its progress at the bottom of the window. */
    protected VisibleWireWorker worker = new VisibleWireWorker();

    /**
     * Every action wraps a private method that checks its own preconditions again, so a hot key or
     * a shared button cannot run it in the wrong state.
     */
    protected Action refreshAction = FrameSupport.action("REFRESH", "refresh", new Runnable() {
        public void run() {
            refresh();
        }
    });

    protected Action filterAction = FrameSupport.action("FILTER", "filter", new Runnable() {
        public void run() {
            // The filter is applied only when the worker is idle and edit returns true; refresh
            // then rebuilds filterTree from the edited conditions.
            if (worker.isIdle() && advancedFilter.edit(SingleDataSetFrame.this, filterSchemeStore,
                    conditionItems)) {
                refresh();
            }
        }
    });

    /**
     * Not in the constructor's disable list, so the window can be closed before it is prepared.
     */
    private Action closeAction = FrameSupport.action("CLOSE", "close", new Runnable() {
        public void run() {
            confirmClose();
        }
    });

    private Action printAction = FrameSupport.action("PRINT", "print", new Runnable() {
        public void run() {
            print();
        }
    });

    private Action newAction = FrameSupport.action("NEW", "add", new Runnable() {
        public void run() {
            newRow();
        }
    });

    private Action saveAction = FrameSupport.action("SAVE", "save", new Runnable() {
        public void run() {
            save();
        }
    });

    private Action cancelAction = FrameSupport.action("CANCEL", "cancel", new Runnable() {
        public void run() {
            cancel();
        }
    });

    private Action deleteAction = FrameSupport.action("DELETE", "delete", new Runnable() {
        public void run() {
            delete();
        }
    });

    private Action selectAction = FrameSupport.action("SELECT", null, new Runnable() {
        public void run() {
            choose();
        }
    });

    /**
     * Clearing selection first makes select return null; closeNow disposes the dialog, and that
     * ends the blocking setVisible in select.
     */
    private Action giveUpAction = FrameSupport.action("CANCEL", null, new Runnable() {
        public void run() {
            selection = null;
            closeNow();
        }
    });

    /**
     * Its buttons are added in a fixed order by buildComponents, and select finds two separators
     * by their position next to refreshButton and cancelButton.
     */
    protected JToolBar mainToolBar;

    protected JButton refreshButton;

    protected JButton newButton;

    protected JButton saveButton;

    protected JButton cancelButton;

    protected JButton deleteButton;

    protected JButton filterButton;

    private JButton closeButton;

    private JButton printButton;

    /** Free panel under the tool bar for the subclass's own controls. */
    protected JPanel titlePanel;

    /** List (left) and inlet (right). */
    protected JSplitPane mainPane;

    /** Filter (top) and list (bottom). */
    protected JSplitPane listPane;

    /** The filter area: {@link #dataSetFilterPanel} and {@link #filterSimplePanel}. */
    protected JComponent filterPanel;

    /** Filter fields configured by the resource "&lt;class path&gt;#dataSetFilterPanel". */
    protected DataSetFilterPanel dataSetFilterPanel;

    /** Free panel of the filter area for the subclass's own filter controls. */
    protected JPanel filterSimplePanel;

    protected JdbTable listTable;

    protected TableScrollPane listTablePane;

    /** The side panel; taken out of the window when no subclass put anything in it. */
    protected JPanel inletPanel;

    /** Free panel in the footer of the list, left of the line count. */
    protected JPanel footerExtendedPanel;

    private JPanel listPanel;

    private JPanel footerPanel;

    private JLabel lineCountValue;

    private JPanel statusPanel;

    /**
     * Holds the select and give-up buttons; hidden until select shows it.
     */
    private JPanel selectPanel;

    /**
     * True from the first user change until load, afterStored or cancel sets it back. While it is
     * set, refresh and filter are blocked, so listing cannot throw changes away.
     */
    private boolean modified = false;

    /**
     * Set by the subclass through setInletModified. While true, the list table is disabled and
     * new, save and delete are off.
     */
    private boolean inletModified = false;

    /**
     * Set only by select. It turns the window into a read-only picker.
     */
    private boolean selecting = false;

    /**
     * Taken from select; prepare then starts a refresh by itself.
     */
    private boolean autoRefresh = false;

    /**
     * Set once by open. Navigation and setModified ignore events before it is set.
     */
    private boolean opened = false;

    /**
     * Set when the internal frame is closed. It stops the inlet timer, refresh and refreshInlet.
     */
    private boolean closed = false;

    /**
     * Asks afterStored to close the window after a save started from confirmClose. Every failure
     * path of save clears it.
     */
    private boolean closeAfterSave = false;

    /** The advanced filter: conditions (a copy goes into filterTree), sort and schemes. */
    private FrameSupport.AdvancedFilter advancedFilter = new FrameSupport.AdvancedFilter();

    /**
     * Non-null only in select mode; closeNow and confirmClose then act on the dialog instead of
     * the frame.
     */
    private JDialog selectDialog = null;

    private RecordSet selection = null;

    /** Internal row whose inlet was last listed; -1 for none. */
    private long inletRow = -1;

    /**
     * One shared timer, started by scheduleInlet when the worker is busy.
     */
    private Timer inletTimer;

    public SingleDataSetFrame() {
        super();

        try {
            // A failure while building is only printed, so the listeners below are still attached.
            buildComponents();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        addInternalFrameListener(new ThisInternalFrameListener());

        dataSet.addEditListener(new DataSetEditListener());
        // Row moves made by the program (loading) or before open are ignored. Otherwise the inlet
        // is scheduled for the new current row and the actions are re-enabled for it.
        dataSet.addNavigationListener(new NavigationListener() {
            public void navigated(NavigationEvent e) {
                if (!loading && opened) {
                    scheduleInlet();
                    showStatus();
                }
            }
        });
        dataSet.addDataChangeListener(new DataChangeAdapter() {
            // Runs for every change, also those made while loading, so the count matches after a
            // refresh or a removal.
            public void dataChanged(DataChangeEvent e) {
                lineCountValue.setText(Integer.toString(dataSet.getRowCount()));
            }
        });

        // A single timer lists the inlet once the worker is free again, for the row current then.
        inletTimer = new Timer(100, new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // It ticks every 100 ms and keeps ticking while the worker is busy. For example,
                // moving to another row during a save starts it; about 100 ms after the save ends,
                // refreshInlet lists the row that is current then, not the one the user left.
                if (closed) {
                    inletTimer.stop();
                } else if (worker.isIdle()) {
                    inletTimer.stop();
                    refreshInlet();
                }
            }
        });
        // Repeating means a busy worker only delays the listing; with a single shot, a tick during
        // a long call would lose it.
        inletTimer.setRepeats(true);

        // Nothing can be done before the window is prepared.
        for (Action action : new Action[] { refreshAction, filterAction, printAction, newAction,
                saveAction, cancelAction, deleteAction, selectAction }) {
            // closeAction is not in this list, so it stays enabled. prepare's call to showStatus
            // enables the rest.
            action.setEnabled(false);
        }
    }

    // ------------------------------------------------------------------ hooks

    /** Sets the rights; runs on the worker. The default leaves the window viewable, read only. */
    protected void checkPrivileges() throws Exception {
    }

    /**
     * Sets entityClass, keyColumns, uniqueColumns and fetches what the window needs (code lists
     * and the like); runs on the worker. What it returns goes to prepared.
     */
    protected Object prepareData() throws Exception {
        // The returned value reaches prepared as result[0]; null is passed as it is.
        return null;
    }

    /** Takes what prepareData fetched; runs on the Swing thread. */
    protected void prepared(Object data) throws Exception {
    }

    /** Binds pickers to the condition items; runs after prepared. */
    protected void prepareConditions() {
    }

    /** Asked before each refresh, after filterTree is built; false cancels the refresh. */
    protected boolean beforeRefresh() {
        // A subclass can read filterTree here and return false to stop the listing; the list is
        // then left as it was, since it is emptied only after this check.
        return true;
    }

    /**
     * Lists the rows for the criteria (a map with "bound", "filter", "sort", "maxRows"); runs on
     * the worker and returns a RecordSet. The default calls list of entityClass.
     */
    protected Object listEntity(Object condition) throws Exception {
        // The check runs on the worker. A subclass that overrides listEntity does not need
        // entityClass.
        if (entityClass == null) {
            throw new IllegalStateException("No entity to list");
        }
        return FrameSupport.list(entityClass, condition);
    }

    /** True when save goes through flushEntity; by default when entityClass can flush. */
    protected boolean isEntityFlushable() {
        // Together with isEntityMonoEditable it decides in showStatus whether new and delete are
        // offered; with neither, both stay disabled.
        return entityClass != null && EntityFlushable.class.isAssignableFrom(entityClass);
    }

    /**
     * Stores the changes (a DeltaRecordSet); runs on the worker. What it returns, when a
     * DeltaRecordSet, is written back into the rows. The default calls flush of entityClass.
     */
    protected Object flushEntity(Object changes) throws Exception {
        // Also called for a mono editable entity: save then passes it one changed row per call.
        return FrameSupport.flush(entityClass, changes);
    }

    /** True when rows are stored one by one and deleted at once through removeEntity. */
    protected boolean isEntityMonoEditable() {
        // With true, save sends each changed row in its own flushEntity call, and delete goes
        // through removeRows on the server at once instead of marking rows deleted in the list.
        return false;
    }

    /**
     * Deletes the entity with the key (the value of the one key column, or an Object[] of the
     * values of several); runs on the worker. The default calls remove of entityClass.
     */
    protected void removeEntity(Object key) throws Exception {
        // The key comes from keyOf: null when keyColumns is unset or empty, the bare value for one
        // column, an Object[] in column order for several. A null column value stays null inside
        // it.
        FrameSupport.remove(entityClass, key);
    }

    /** Checks a row before it is posted; throw (e.g. ColumnRequiredException) to refuse it. */
    protected void validateData(ReadWriteRow row, ReadRow oldRow) throws Exception {
    }

    /**
     * Lists the inlet for the current row. True when it is listed on return; false when the
     * listing goes on in the background (the subclass then shows the status itself).
     */
    protected boolean listInlet() {
        // Returning true makes refreshInlet call showInletStatus at once.
        return true;
    }

    /** Empties the inlet. */
    protected void clearInlet() {
    }

    /**
     * Stores the inlet's changes. True when they are stored on return; false when storing goes on
     * in the background.
     */
    protected boolean flushInlet() {
        // Returning false makes confirmClose keep the window open; the subclass finishes storing
        // and clears inletModified itself.
        return true;
    }

    /** Enables the inlet's controls. */
    protected void showInletStatus() {
    }

    // ------------------------------------------------------------------ state

    /** Enables the actions by the rights and the state of the rows; subclasses call it first. */
    protected void showStatus() {
        // hasRows counts a new row still being edited, so delete can throw away a row that was
        // never posted.
        boolean hasRows = !dataSet.isEmpty() || dataSet.isEditingNewRow();
        boolean storable = isEntityFlushable() || isEntityMonoEditable();

        // Refresh and filter empty the list and list it again, so they are off while either the
        // list or the inlet holds unsaved changes.
        refreshAction.setEnabled(canView && !modified && !inletModified);
        filterAction.setEnabled(advancedFilterModeEnabled && !modified && !inletModified);
        printAction.setEnabled(!dataSet.isEmpty());
        // In select mode only selectAction can be enabled; all editing actions are off whatever
        // the rights.
        newAction.setEnabled(!selecting && canInsert && storable && !inletModified);
        saveAction.setEnabled(!selecting && modified && !inletModified);
        cancelAction.setEnabled(!selecting && modified);
        deleteAction.setEnabled(!selecting && canDelete && storable && hasRows
                && !inletModified);
        // Needs at least one row; choose uses the current row when the table has no selection.
        selectAction.setEnabled(selecting && !dataSet.isEmpty());
        // While the inlet has unsaved changes the current row must not change.
        listTable.setEnabled(!inletModified);
        lineCountValue.setText(Integer.toString(dataSet.getRowCount()));
    }

    protected boolean isModified() {
        return modified;
    }

    /**
     * Calls back only on a real change. Before open, showStatus would enable actions ahead of
     * prepare, so it is skipped.
     */
    protected void setModified(boolean modified) {
        if (this.modified != modified) {
            this.modified = modified;
            if (opened) {
                // The inlet's controls follow the list's modified state too.
                showInletStatus();
                showStatus();
            }
        }
    }

    protected boolean isSelecting() {
        return selecting;
    }

    protected boolean isInletModified() {
        return inletModified;
    }

    /** May be called from the worker thread; the status is then shown on the Swing thread. */
    protected void setInletModified(boolean inletModified) {
        // The field is written on the calling thread; the components are updated only on the Swing
        // thread.
        this.inletModified = inletModified;
        if (SwingUtilities.isEventDispatchThread()) {
            showInletStatus();
            showStatus();
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    showInletStatus();
                    showStatus();
                }
            });
        }
    }

    // ------------------------------------------------------------------ select mode

    /** select(owner, bound, multiSelect, true). */
    public RecordSet select(Component owner, ConditionTree bound, boolean multiSelect) {
        return select(owner, bound, multiSelect, true);
    }

    /**
     * Shows this window as a modal dialog to pick rows, within the bound, and returns them (with
     * all columns) or null when none was picked. With autoRefresh the list is listed at once.
     */
    public RecordSet select(Component owner, ConditionTree bound, boolean multiSelect,
            boolean autoRefresh) {
        // The owner may be a window, a component inside one, or null; null gives the dialog no
        // owner window.
        Window window = owner instanceof Window ? (Window) owner
                : owner == null ? null : SwingUtilities.getWindowAncestor(owner);

        // These fields are read later by prepare and showStatus, so they are set before the dialog
        // opens and open runs.
        selecting = true;
        this.autoRefresh = autoRefresh;
        selection = null;
        if (bound != null) {
            // boundTree takes the bound's conditions through its marshalled form instead of
            // holding the caller's tree. With a null bound it keeps what it had.
            boundTree.unmarshal(bound.marshal());
        }
        listTable.setSelectionMode(multiSelect ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
                : ListSelectionModel.SINGLE_SELECTION);
        // Only look-up actions are offered while picking.
        mainToolBar.getComponent(mainToolBar.getComponentIndex(refreshButton) + 1).setVisible(false);
        mainToolBar.getComponent(mainToolBar.getComponentIndex(cancelButton) + 1).setVisible(false);
        newButton.setVisible(false);
        saveButton.setVisible(false);
        cancelButton.setVisible(false);
        deleteButton.setVisible(false);
        selectPanel.setVisible(true);

        // The title is the caption SELECT_OF formatted with this window's title as argument 0.
        selectDialog = new JDialog(window, MessageFormat.format(DataModel.getDefault()
                .getCaption("SELECT_OF"), getTitle()), Dialog.ModalityType.APPLICATION_MODAL);
        // The dialog takes over this frame's content pane, so the table, filter and status panel
        // built in buildComponents serve the dialog.
        selectDialog.setContentPane(getContentPane());
        selectDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        selectDialog.addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                // open runs when the dialog appears, with the dialog as the owner that data set
                // errors are reported to.
                open();
            }

            public void windowClosing(WindowEvent e) {
                // The close box counts as giving up: selection becomes null and the dialog is
                // disposed.
                giveUpAction.actionPerformed(new ActionEvent(selectDialog, 0, null));
            }
        });
        selectDialog.pack();
        selectDialog.setLocationRelativeTo(owner);
        // Blocks until a selection is made or given up.
        selectDialog.setVisible(true);

        // Lets the window's own close listeners run.
        dispose();
        // Null when the user gave up or closed the dialog; otherwise the RecordSet built by
        // choose.
        return selection;
    }

    // ------------------------------------------------------------------ building

    private void buildComponents() throws Exception {
        setClosable(true);
        setResizable(true);
        setMaximizable(true);
        setIconifiable(true);
        // Closing goes through internalFrameClosing and confirmClose, so unsaved changes can be
        // saved or kept.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        getContentPane().setLayout(new BorderLayout());

        JPanel northPanel = new JPanel(new BorderLayout());
        getContentPane().add(northPanel, BorderLayout.NORTH);

        // Subclasses hide the separator after the refresh button or after the cancel button when
        // they hide the edit buttons, so each group keeps exactly one separator in front of it.
        mainToolBar = new JToolBar();
        mainToolBar.setFloatable(false);
        northPanel.add(mainToolBar, BorderLayout.NORTH);
        closeButton = toolButton(closeAction);
        mainToolBar.addSeparator();
        filterButton = toolButton(filterAction);
        printButton = toolButton(printAction);
        mainToolBar.addSeparator();
        refreshButton = toolButton(refreshAction);
        mainToolBar.addSeparator();
        newButton = toolButton(newAction);
        saveButton = toolButton(saveAction);
        cancelButton = toolButton(cancelAction);
        mainToolBar.addSeparator();
        deleteButton = toolButton(deleteAction);

        titlePanel = new JPanel(new BorderLayout());
        northPanel.add(titlePanel, BorderLayout.CENTER);

        JPanel filterArea = new JPanel(new BorderLayout());
        filterArea.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption(
                "FILTER_CONDITIONS"), TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        // open compares listPane's top component with filterPanel to decide whether to drop the
        // filter area.
        filterPanel = filterArea;
        dataSetFilterPanel = new DataSetFilterPanel();
        dataSetFilterPanel.setName("dataSetFilterPanel");
        filterArea.add(dataSetFilterPanel, BorderLayout.CENTER);
        filterSimplePanel = new JPanel(new BorderLayout());
        filterArea.add(filterSimplePanel, BorderLayout.SOUTH);

        listPanel = new JPanel(new BorderLayout());
        listPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("LIST"),
                TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        listTablePane = new TableScrollPane();
        listPanel.add(listTablePane, BorderLayout.CENTER);
        // ListTable applies the rights to cell editing.
        listTable = new ListTable();
        listTable.setName("listTable");
        listTable.setDataSet(dataSet);
        listTable.addMouseListener(new ListTableMouseListener());
        listTablePane.setViewportView(listTable);

        footerPanel = new JPanel(new BorderLayout());
        listPanel.add(footerPanel, BorderLayout.SOUTH);
        footerExtendedPanel = new JPanel(new BorderLayout());
        footerPanel.add(footerExtendedPanel, BorderLayout.CENTER);
        JPanel countPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        countPanel.add(new JLabel(DataModel.getDefault().getLabel("LINE_COUNT")));
        lineCountValue = new JLabel("0");
        countPanel.add(lineCountValue);
        footerPanel.add(countPanel, BorderLayout.EAST);

        listPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, filterPanel, listPanel);
        listPane.setBorder(null);
        // Weight 0 gives extra height to the list, not the filter.
        listPane.setResizeWeight(0);

        inletPanel = new JPanel(new BorderLayout());
        mainPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, listPane, inletPanel);
        mainPane.setBorder(null);
        // Extra width is shared evenly between the list and the inlet.
        mainPane.setResizeWeight(0.5);
        getContentPane().add(mainPane, BorderLayout.CENTER);

        selectPanel = new JPanel();
        GridBagLayout selectLayout = new GridBagLayout();
        // Gaps of 5 pixels around two button rows; the last row takes all the weight, so the
        // buttons sit at the top of the panel.
        selectLayout.columnWidths = new int[] { 5, 0, 5 };
        selectLayout.rowHeights = new int[] { 5, 0, 5, 0, 5 };
        selectLayout.rowWeights = new double[] { 0, 0, 0, 0, 1 };
        selectPanel.setLayout(selectLayout);
        JButton selectButton = new JButton(selectAction);
        selectPanel.add(selectButton, new GridBagConstraints(1, 1, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                0, 0));
        JButton giveUpButton = new JButton(giveUpAction);
        selectPanel.add(giveUpButton, new GridBagConstraints(1, 3, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                0, 0));
        selectPanel.setVisible(false);
        getContentPane().add(selectPanel, BorderLayout.EAST);

        // Handed to the worker in open, which shows its progress there.
        statusPanel = new JPanel(new BorderLayout());
        getContentPane().add(statusPanel, BorderLayout.SOUTH);
    }

    /**
     * The text is cleared so only the action's icon shows. Buttons are added in call order, and
     * select relies on that order.
     */
    private JButton toolButton(Action action) {
        JButton button = new JButton();
        button.setAction(action);
        button.setText("");
        mainToolBar.add(button);
        return button;
    }

    // ------------------------------------------------------------------ opening and closing

    private void open() {
        // Both the internal frame's open event and the select dialog's window event call this;
        // only the first call prepares the window.
        if (opened) {
            return;
        }
        opened = true;

        Component owner = selectDialog != null ? selectDialog : this;
        DataSetExceptionAdapter.getDefaultAdapter().registerDataSets(new DataSet[] { dataSet },
                owner);
        // Subclasses add the columns before this point, so opening here fixes the columns the
        // filter panel and condition items see.
        if (!dataSet.isOpen()) {
            dataSet.open();
        }

        // An inlet nobody filled is not shown at all.
        if (inletPanel.getComponentCount() == 0 && mainPane.getRightComponent() == inletPanel) {
            mainPane.setRightComponent(null);
            mainPane.setDividerSize(0);
        }

        // The filter fields come from "<class path>#dataSetFilterPanel[#...].properties".
        dataSetFilterPanel.loadConfig(dataSet, getClass().getName().replace('.', '/') + "#"
                + dataSetFilterPanel.getName());
        // The filter panel's own refresh button shares refreshAction, so its enabled state follows
        // showStatus.
        if (dataSetFilterPanel.getRefreshButton().isVisible()) {
            dataSetFilterPanel.getRefreshButton().setAction(refreshAction);
        }
        // A filter area with neither configured fields nor the subclass's own controls is left out.
        if (dataSetFilterPanel.getDefinition() == null && dataSetFilterPanel.getSchema() == null
                && filterSimplePanel.getComponentCount() == 0
                && listPane.getTopComponent() == filterPanel) {
            listPane.setTopComponent(null);
            listPane.setDividerSize(0);
        }
        if (!advancedFilterModeEnabled) {
            // Hides only the button; the action itself is still controlled by
            // advancedFilterModeEnabled in showStatus.
            filterButton.setVisible(false);
        }

        worker.attachDesktop(getTitle(), 3, statusPanel, new Object[] { refreshAction,
                filterAction, printAction, newAction, saveAction, cancelAction, deleteAction,
                selectAction, mainToolBar, titlePanel, mainPane });

        // Schemes are fetched only when a store exists and the advanced filter is shown; otherwise
        // result[1] is null.
        final boolean withSchemes = filterSchemeStore != null && advancedFilterModeEnabled;
        // The store keys schemes by the window's class name, so all windows of one subclass share
        // them.
        final String queryId = getClass().getName();

        // The result has a fixed shape: [0] is what prepareData returned, [1] is the scheme list
        // or null. prepare reads both by index.
        worker.setWorker(new WireWorker.Worker() {
            public Object work() throws Throwable {
                checkPrivileges();
                FrameSupport.checkView(canView, getTitle());
                Object data = prepareData();
                return new Object[] { data, withSchemes
                        ? FrameSupport.AdvancedFilter.list(filterSchemeStore, queryId) : null };
            }
        });
        worker.setHook(new WireWorker.Hook() {
            public void hook(Object result) {
                // Cleared first so that none of this call's handlers stays installed for the next
                // worker call, such as the refresh that prepare may start.
                clearHandlers();
                try {
                    prepare((Object[]) result);
                } catch (Exception ex) {
                    // A window whose Swing-side preparation failed would keep its actions
                    // disabled, so the error is shown and the window closes.
                    JOptionPane.showMessageDialog(SingleDataSetFrame.this,
                            ExceptionFormat.format(ex), getTitle(), JOptionPane.ERROR_MESSAGE);
                    closeNow();
                }
            }
        });
        // A window that cannot be prepared closes; the worker has shown why.
        worker.setCorrector(new WireWorker.Corrector() {
            public void correct(Throwable cause) {
                clearHandlers();
                closeNow();
            }
        });
        worker.setResumer(new WireWorker.Resumer() {
            public void resume() {
                clearHandlers();
                closeNow();
            }
        });
        worker.start();
    }

    /**
     * Select mode overrides whatever checkPrivileges set, so a picker is always read only.
     */
    private void prepare(Object[] result) throws Exception {
        if (selecting) {
            canInsert = false;
            canModify = false;
            canDelete = false;
        }
        // Key columns become primary key columns of the data set before prepared runs; names the
        // data set lacks are skipped.
        if (keyColumns != null) {
            for (String name : keyColumns) {
                Column column = dataSet.hasColumn(name);
                if (column != null && !column.isPrimaryKey()) {
                    column.setPrimaryKey(true);
                }
            }
        }

        prepared(result[0]);

        // The items are built from the columns as prepared left them, so columns added or omit
        // lists set in prepared take effect.
        conditionItems.clear();
        ConditionItemsHelper.load(conditionItems, dataSet, omitConditionItems);
        prepareConditions();
        advancedFilter.prepared(dataSet, omitSortItems, (RecordSet) result[1]);

        // The three arrays line up by index. For example, DEFAULT_HOT_KEYS "DL=CTRL+DELETE" binds
        // delete to CTRL+DELETE and keeps CTRL+R, CTRL+N, CTRL+S and CTRL+Z for the others.
        FrameSupport.bindHotKeys(DEFAULT_HOT_KEYS, HOT_KEY_NAMES, DEFAULT_HOT_KEY_STROKES,
                new Action[] { refreshAction, newAction, saveAction, cancelAction, deleteAction },
                (JComponent) getContentPane(), listTable);

        // First call that enables the actions, now that rights and columns are known.
        showStatus();
        if (autoRefresh) {
            // Deferred to a later event so it starts after this hook has returned; refresh does
            // nothing while the worker is not idle.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    refresh();
                }
            });
        }
    }

    private void clearHandlers() {
        worker.setHook(null);
        worker.setCorrector(null);
        worker.setResumer(null);
    }

    private void confirmClose() {
        // In select mode, closing means giving up the pick.
        if (selectDialog != null) {
            giveUpAction.actionPerformed(new ActionEvent(this, 0, null));
            return;
        }
        if (!modified && !inletModified) {
            closeNow();
            return;
        }
        // Yes stores first, No discards the changes, and Cancel or closing the prompt keeps the
        // window open.
        switch (JOptionPane.showConfirmDialog(this, DataModel.getDefault().getSentence(
                "MSG_EXIT_WITHOUT_SAVING_PROMPT"), getTitle(), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)) {
        case JOptionPane.YES_OPTION:
            // The inlet is stored before the list. If storing goes on in the background, the list
            // is not saved and the window stays open.
            if (inletModified && !flushInlet()) {
                // The inlet is stored in the background; the window stays open.
                return;
            }
            if (modified) {
                // Closes once the save succeeded; a failed save keeps the changes on screen.
                closeAfterSave = true;
                // save returns at once if posting fails (flag cleared) or if there is nothing to
                // send (afterStored closes at once). Otherwise it starts the worker, and the hook
                // closes the window later.
                save();
                // Still set when the save failed at once; a save on the worker closes when done.
                if (worker.isIdle()) {
                    closeAfterSave = false;
                }
                return;
            }
            closeNow();
            break;
        case JOptionPane.NO_OPTION:
            closeNow();
            break;
        default:
            break;
        }
    }

    private void closeNow() {
        // A running call is interrupted before the window goes away.
        worker.interrupt();
        if (selectDialog != null) {
            // In select mode, disposing the dialog ends the blocking setVisible in select, which
            // then disposes the frame.
            selectDialog.dispose();
        } else {
            dispose();
        }
    }

    private class ThisInternalFrameListener extends InternalFrameAdapter {
        public void internalFrameOpened(InternalFrameEvent e) {
            open();
        }

        public void internalFrameClosing(InternalFrameEvent e) {
            confirmClose();
        }

        public void internalFrameClosed(InternalFrameEvent e) {
            // dispose in select runs after the dialog is gone, so the cleanup is guarded to run
            // once.
            if (closed) {
                return;
            }
            closed = true;
            inletTimer.stop();
            worker.interrupt();
            DataSetExceptionAdapter.getDefaultAdapter().deregisterDataSets(
                    new DataSet[] { dataSet });
            // The dialog may already be disposed by closeNow; it is disposed here only if it still
            // exists.
            if (selectDialog != null && selectDialog.isDisplayable()) {
                selectDialog.dispose();
            }
        }
    }

    // ------------------------------------------------------------------ listing

    private void refresh() {
        // Also refused while changes are pending, because listing empties the data set.
        if (!worker.isIdle() || closed || !canView || modified || inletModified) {
            return;
        }
        try {
            // A RuntimeException from building the filter is shown as its message, and the list
            // keeps its rows.
            buildFilterTree();
        } catch (RuntimeException ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (!beforeRefresh()) {
            return;
        }
        // Built on the Swing thread and captured as final, so the worker reads none of the frame's
        // mutable trees.
        final Object criteria = FrameSupport.buildCriteria(boundTree, filterTree,
                advancedFilter.sortList, DEFAULT_MAX_ROWS, MANDATORY_MAX_ROWS);

        // The list is emptied first, so it shows nothing while listing and after a failure.
        loading = true;
        try {
            dataSet.empty();
        } finally {
            loading = false;
        }
        // Forces the next scheduleInlet to list the inlet even if the same internal row number
        // comes back.
        inletRow = -1;
        clearInlet();

        worker.setWorker(new WireWorker.Worker() {
            public Object work() throws Throwable {
                return listEntity(criteria);
            }
        });
        worker.setHook(new WireWorker.Hook() {
            public void hook(Object result) {
                clearHandlers();
                load((RecordSet) result);
            }
        });
        // A failed or stopped listing leaves the list empty and the actions re-enabled.
        worker.setCorrector(new WireWorker.Corrector() {
            public void correct(Throwable cause) {
                clearHandlers();
                showStatus();
            }
        });
        worker.setResumer(new WireWorker.Resumer() {
            public void resume() {
                clearHandlers();
                showStatus();
            }
        });
        worker.start();
    }

    private void load(RecordSet result) {
        loading = true;
        try {
            // Emptied again under loading so nothing added since the refresh began survives. A
            // null result leaves the list empty.
            dataSet.empty();
            if (result != null) {
                DataSetHelper.loadFromRecordSet(dataSet, result, false, null);
            }
        } finally {
            loading = false;
        }
        // Rows listed from the server count as unchanged, so save and cancel are off.
        modified = false;
        showStatus();
        if (!dataSet.isEmpty()) {
            dataSet.first();
        }
        // The first row has usually scheduled the inlet already through the navigation listener,
        // and this call then stops on the same row. With an empty list, row and inletRow are both
        // -1, and because -1 is not skipped, refreshInlet still clears the inlet and shows its
        // status.
        scheduleInlet();
    }

    /** filterTree = the filter panel's conditions and the advanced filter's, by the sync mode. */
    private void buildFilterTree() {
        // The combined result is written into filterTree, which beforeRefresh and the criteria
        // then read.
        advancedFilter.buildFilterTree(dataSetFilterPanel.buildFilterTree(true),
                DEFAULT_ADVANCED_FILTER_SYNC_MODE, filterTree);
    }

    // ------------------------------------------------------------------ inlet

    private void scheduleInlet() {
        if (closed || !opened) {
            return;
        }
        long row = currentSavedRow();
        // The same saved row is not listed twice. -1 always goes through, so a change to "no row"
        // clears the inlet.
        if (row == inletRow && row != -1) {
            return;
        }
        // When the worker is idle, the inlet is listed at once. Otherwise the timer waits; a
        // running timer is left alone, and it reads the current row only when it fires.
        if (worker.isIdle()) {
            refreshInlet();
        } else if (!inletTimer.isRunning()) {
            inletTimer.start();
        }
    }

    /** The internal row of the current row when it is a saved, unchanged row; else -1. */
    private long currentSavedRow() {
        // Any unsaved change in the list gives -1. For example, after a cell edit and a move to
        // another row, the inlet stays empty until save or cancel.
        if (dataSet.isEmpty() || dataSet.isEditingNewRow() || modified) {
            return -1;
        }
        // An inserted row that was posted but not yet saved has nothing on the server to list.
        if ((dataSet.getStatus() & RowStatus.INSERTED) != 0) {
            return -1;
        }
        return dataSet.getInternalRow();
    }

    private void refreshInlet() {
        // Loading moves rows through states that are not final, so nothing is listed then.
        if (closed || loading) {
            return;
        }
        long row = currentSavedRow();
        if (row == inletRow && row != -1) {
            return;
        }
        // Recorded before listing, so a call for the same row while its inlet is being listed is
        // skipped.
        inletRow = row;
        clearInlet();
        if (row == -1) {
            showInletStatus();
            return;
        }
        // A false return means the listing goes on in the background, and the subclass then shows
        // the inlet status itself.
        if (listInlet()) {
            showInletStatus();
        }
    }

    // ------------------------------------------------------------------ editing

    private class DataSetEditListener extends EditAdapter {
        public void inserted(DataSet ds) throws Exception {
            // Changes made by the program under loading never set modified; the user's inserts,
            // edits and deletes do.
            if (!loading) {
                setModified(true);
            }
        }

        public void modifying(DataSet ds) throws Exception {
            if (!loading) {
                setModified(true);
            }
        }

        public void deleted(DataSet ds) throws Exception {
            if (!loading) {
                setModified(true);
            }
        }

        public void canceling(DataSet ds) throws Exception {
            // The listener runs before the cancel takes effect, so the check waits for a later
            // event. If no edit remains and nothing is pending, the cancelled row was the only
            // change.
            if (!loading) {
                // A cancelled new row may have been the only change.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (!dataSet.isEditing() && !dataSet.changesPending()) {
                            setModified(false);
                        }
                    }
                });
            }
        }

        public void adding(DataSet ds, ReadWriteRow row) throws Exception {
            if (!loading) {
                // A new row has no old values, so it is passed as both rows.
                validateData(row, row);
                checkDuplicates(row);
            }
        }

        public void updating(DataSet ds, ReadWriteRow row, ReadRow oldRow) throws Exception {
            if (!loading) {
                validateData(row, oldRow);
                checkDuplicates(row);
            }
        }
    }

    /** Refuses the row when another row has the same key or unique values. */
    private void checkDuplicates(ReadWriteRow row) {
        // The key columns and the unique columns are checked separately. A row is refused if it
        // matches another row on all key columns, or on all unique columns.
        for (String[] columns : new String[][] { keyColumns, uniqueColumns }) {
            if (columns == null || columns.length == 0) {
                continue;
            }
            // Holds only the compared columns, so each other row is read without its remaining
            // values.
            DataRow other = new DataRow(dataSet, columns);
            Variant value = new Variant();
            Variant otherValue = new Variant();
            // The row being posted sits at the current position and is not compared with itself;
            // every other row is read once, so the cost grows with the row count.
            int current = dataSet.getRow();
            for (int i = 0; i < dataSet.getRowCount(); i++) {
                if (i == current) {
                    continue;
                }
                dataSet.getDataRow(i, other);
                boolean same = true;
                for (String name : columns) {
                    row.getVariant(name, value);
                    other.getVariant(name, otherValue);
                    // Two nulls count as equal, and null against a value counts as different. For
                    // example, with uniqueColumns {"CODE"}, posting CODE "A" while another row has
                    // "A" throws DuplicateRowException; so does posting null while another row has
                    // null.
                    if (value.isNull() != otherValue.isNull() || !value.isNull()
                            && !value.equals(otherValue)) {
                        same = false;
                        break;
                    }
                }
                if (same) {
                    throw new DuplicateRowException(row, columns);
                }
            }
        }
    }

    /** The list refuses edits the rights do not allow: new rows need canInsert, others canModify. */
    private class ListTable extends JdbTable {
        private static final long serialVersionUID = 1L;

        public boolean isCellEditable(int row, int column) {
            // In select mode nothing is editable; otherwise JdbTable's own rules are asked first.
            if (selecting || !super.isCellEditable(row, column)) {
                return false;
            }
            // The status is read from the current row, so this test can match only when row is the
            // current one; every other row falls to canModify.
            boolean newRow = row == dataSet.getRow()
                    && (dataSet.isEditingNewRow() || (dataSet.getStatus() & RowStatus.INSERTED) != 0);
            return newRow ? canInsert : canModify;
        }
    }

    private class ListTableMouseListener extends MouseAdapter {
        public void mouseClicked(MouseEvent e) {
            // A double click picks rows only while selectAction is enabled, that is, in select
            // mode with at least one row.
            if (selecting && e.getClickCount() >= 2 && selectAction.isEnabled()) {
                selectAction.actionPerformed(new ActionEvent(listTable, 0, null));
            }
        }
    }

    private void report(Exception ex) {
        // When data set exception listeners exist, they report the error against the table;
        // otherwise a dialog shows the formatted exception.
        if (DataSetException.getExceptionListeners() != null) {
            DataSetException.handleException(dataSet, listTable, ex);
        } else {
            JOptionPane.showMessageDialog(this, ExceptionFormat.format(ex), getTitle(), JOptionPane.ERROR_MESSAGE);
        }
    }

    /** The internal rows of the selected rows, or of the current row when one row is selected. */
    private long[] targetRows() {
        // With several rows selected, the current row is moved through each one to read its
        // internal id, and it ends on the last one. For example, selected view rows 2 and 5 give
        // the internal ids of rows 2 and 5, and row 5 stays current.
        if (listTable.getSelectedRowCount() > 1) {
            int[] selected = listTable.getSelectedRows();
            long[] rows = new long[selected.length];
            for (int i = 0; i < selected.length; i++) {
                dataSet.goToRow(selected[i]);
                rows[i] = dataSet.getInternalRow();
            }
            return rows;
        }
        return new long[] { dataSet.getInternalRow() };
    }

    private Object keyOf(ReadRow row) {
        // No key columns gives a null key.
        if (keyColumns == null || keyColumns.length == 0) {
            return null;
        }
        Variant value = new Variant();
        Object[] key = new Object[keyColumns.length];
        for (int i = 0; i < keyColumns.length; i++) {
            row.getVariant(keyColumns[i], value);
            key[i] = value.isNull() ? null : value.getAsObject();
        }
        // For example, keyColumns {"ID"} with 7 gives 7, and {"A","B"} gives Object[] {a, b}.
        return key.length == 1 ? key[0] : key;
    }

    private void afterStored(Object result) {
        // Under loading, writing back the server's values and accepting the changes neither set
        // modified nor run validation.
        loading = true;
        try {
            if (result instanceof DeltaRecordSet) {
                DataSetHelper.backfillFromDeltaRecordSet(dataSet, (DeltaRecordSet) result);
            }
            // Makes every row unchanged, so the next save starts from an empty delta.
            dataSet.mergeChanges(false);
        } finally {
            loading = false;
        }
        modified = false;
        if (!dataSet.isEmpty()) {
            // Shows the values the server wrote back.
            dataSet.goToRow(dataSet.getRow());
        }
        showStatus();
        if (closeAfterSave) {
            closeAfterSave = false;
            closeNow();
        } else {
            // The saved row may have new values, so its inlet is listed again even when the row
            // number is the same.
            inletRow = -1;
            scheduleInlet();
        }
    }

    private void save() {
        if (!modified || !worker.isIdle()) {
            return;
        }
        try {
            // A pending edit is posted first so it is part of the delta. If posting fails
            // (validation or duplicate), the error is reported and a close waiting on the save is
            // dropped.
            if (dataSet.isEditing()) {
                dataSet.post();
            }
        } catch (Exception ex) {
            closeAfterSave = false;
            report(ex);
            return;
        }

        final DeltaRecordSet delta = new DeltaRecordSet();
        DataSetHelper.saveToDeltaRecordSet(dataSet, delta, false, false);
        // With no changed records, the rows are made unchanged without a server call.
        if (delta.recordCount() == 0) {
            afterStored(null);
            return;
        }
        // Read on the Swing thread and captured for the worker.
        final boolean mono = isEntityMonoEditable();

        worker.setWorker(new WireWorker.Worker() {
            public Object work() throws Throwable {
                if (!mono) {
                    return flushEntity(delta);
                }
                // One call per row; every answer is written back.
                DeltaRecordSet answers = new DeltaRecordSet();
                for (int i = 0; i < delta.recordCount(); i++) {
                    // Each record keeps its id, state, new and old values in a set of the same
                    // format, so flushEntity sees the shape of the full delta.
                    DeltaRecordSet one = new DeltaRecordSet(delta.getFormat());
                    one.append(delta.getId(i), delta.getState(i), delta.getNewRecord(i), delta
                            .getOldRecord(i));
                    // An exception in one call ends the loop and the hook is not reached; the
                    // corrector then leaves every change pending in the list.
                    Object answer = flushEntity(one);
                    if (answer instanceof DeltaRecordSet) {
                        DeltaRecordSet a = (DeltaRecordSet) answer;
                        for (int j = 0; j < a.recordCount(); j++) {
                            answers.append(a.getId(j), a.getState(j), a.getNewRecord(j), a
                                    .getOldRecord(j));
                        }
                    }
                }
                return answers;
            }
        });
        worker.setHook(new WireWorker.Hook() {
            public void hook(Object result) {
                clearHandlers();
                afterStored(result);
            }
        });
        worker.setCorrector(new WireWorker.Corrector() {
            public void correct(Throwable cause) {
                clearHandlers();
                closeAfterSave = false;
                showStatus();
            }
        });
        worker.setResumer(new WireWorker.Resumer() {
            public void resume() {
                clearHandlers();
                closeAfterSave = false;
                showStatus();
            }
        });
        worker.start();
    }

    /** Deletes the rows of a mono editable entity at once on the server, then from the list. */
    private void removeRows(final long[] rows) {
        // Nothing is sent unless the user confirms.
        if (JOptionPane.showConfirmDialog(this, DataModel.getDefault().getSentence(
                "MSG_DELETE_PROMPT"), getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }
        // Keys are read on the Swing thread before the worker starts, so the worker never touches
        // the data set.
        final Object[] keys = new Object[rows.length];
        DataRow row = new DataRow(dataSet);
        for (int i = 0; i < rows.length; i++) {
            dataSet.goToInternalRow(rows[i]);
            dataSet.getDataRow(dataSet.getRow(), row);
            keys[i] = keyOf(row);
        }
        // A one-element array lets the worker's count reach the hook.
        final int[] removed = new int[1];
        worker.setWorker(new WireWorker.Worker() {
            public Object work() throws Throwable {
                for (Object key : keys) {
                    removeEntity(key);
                    // Counted after each successful call, so an exception leaves the number of
                    // keys the server removed before it.
                    removed[0]++;
                }
                return null;
            }
        });
        // The same handler serves success, failure and stop. For example, with three rows, if the
        // second removeEntity throws, removed[0] is 1 and only the first row leaves the list.
        WireWorker.Hook done = new WireWorker.Hook() {
            public void hook(Object result) {
                clearHandlers();
                // Only the rows the server removed leave the list.
                loading = true;
                try {
                    for (int i = 0; i < removed[0]; i++) {
                        dataSet.goToInternalRow(rows[i]);
                        dataSet.emptyRow();
                    }
                    // With other unsaved edits pending, the changes are not accepted here, so
                    // those edits stay for save or cancel.
                    if (!modified) {
                        dataSet.mergeChanges(false);
                    }
                } finally {
                    loading = false;
                }
                showStatus();
                inletRow = -1;
                scheduleInlet();
            }
        };
        worker.setHook(done);
        worker.setCorrector(new WireWorker.Corrector() {
            public void correct(Throwable cause) {
                done.hook(null);
            }
        });
        worker.setResumer(new WireWorker.Resumer() {
            public void resume() {
                done.hook(null);
            }
        });
        worker.start();
    }

    // ------------------------------------------------------------------ actions

    private void print() {
        try {
            listTable.print();
        } catch (PrinterException ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
        }
    }

    private void newRow() {
        // The action's state is checked again because this method can be reached while the action
        // is disabled.
        if (!newAction.isEnabled() || !worker.isIdle()) {
            return;
        }
        try {
            // The new row goes after the last one; moving there posts a pending edit.
            mainToolBar.requestFocusInWindow();
            if (!dataSet.isEmpty()) {
                dataSet.last();
            }
            dataSet.insertRow(false);
        } catch (Exception ex) {
            report(ex);
            return;
        }
        // Set here as well, so save and cancel are enabled while the new row is still being
        // edited.
        setModified(true);
        // Focus goes back to the table so the user can type into the new row.
        listTable.requestFocusInWindow();
    }

    private void cancel() {
        // Nothing to cancel, or a call is running whose result would land on rows that were reset.
        if (!modified || !worker.isIdle()) {
            return;
        }
        // The edit in progress goes first, then every change since the last list or save.
        loading = true;
        // Under loading, the reverted rows do not run validation or set modified again.
        try {
            dataSet.cancel();
            dataSet.reset();
        } finally {
            loading = false;
        }
        modified = false;
        if (!dataSet.isEmpty()) {
            // Moving to the same row shows the reverted values.
            dataSet.goToRow(dataSet.getRow());
        }
        showStatus();
        inletRow = -1;
        scheduleInlet();
    }

    private void delete() {
        if (!deleteAction.isEnabled() || !worker.isIdle()) {
            return;
        }
        // A new row that was never posted is only cancelled; the canceling listener then clears
        // modified if it was the only change.
        if (dataSet.isEditingNewRow()) {
            dataSet.cancel();
            return;
        }
        if (dataSet.isEmpty()) {
            return;
        }
        long[] rows;
        try {
            // Internal row ids stay valid while rows are deleted; view positions do not.
            rows = targetRows();
        } catch (Exception ex) {
            report(ex);
            return;
        }
        if (isEntityMonoEditable()) {
            removeRows(rows);
            return;
        }
        try {
            // Rows are marked deleted in the list and sent at the next save. If one row fails, the
            // error is reported, the loop stops, and the rows before it stay deleted.
            for (long row : rows) {
                dataSet.goToInternalRow(row);
                dataSet.deleteRow();
            }
        } catch (Exception ex) {
            report(ex);
        }
        setModified(true);
        showStatus();
    }

    private void choose() {
        if (!selecting || dataSet.isEmpty()) {
            return;
        }
        // The table's selection is used; with none, the current row is taken.
        int[] rows = listTable.getSelectedRows();
        if (rows.length == 0) {
            rows = new int[] { dataSet.getRow() };
        }
        RecordFormat format = new RecordFormat("@");
        // The result carries every column of the data set, not only the visible ones.
        DataSetHelper.saveMetaToRecordFormat(dataSet, format);
        RecordSet result = new RecordSet(format);
        result.setTrace(false);
        DataRow row = new DataRow(dataSet);
        for (int index : rows) {
            dataSet.getDataRow(index, row);
            Record record = new Record(format);
            DataSetHelper.saveRowToRecord(row, record);
            result.append(record);
        }
        // Setting selection before closing makes select return these rows once the dialog is
        // disposed.
        selection = result;
        closeNow();
    }
}
