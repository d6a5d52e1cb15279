/*
 * Builds an internal frame for designing analysis templets of a model and running them as a table,
 * spread cross-tab, drilldown or chart. run(String) stores the model id and an optional templet
 * filter, and the first open loads code lists, model data and templets through wireWorker from the
 * ModelAnalyzer service. Choosing a templet fetches its four record sets, which applyRecordSets
 * loads into the design data sets and applyFieldSets into the run panels. Refresh, save, save as
 * and delete use the same service, and most actions first require wireWorker to be idle. A dirty
 * flag set by data set and tree listeners drives the buttons and the close prompt.
 */
package com.jalratro.workbench.analysis.client;
import com.borland.dbswing.DBTableModel;
import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ItemListDescriptor;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.MinAggOperator;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.RowStatus;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdArrangeType;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.SortItem;
import com.jalratro.econnect.condutil.SortList;
import com.jalratro.econnect.condutil.SortNode;
import com.jalratro.econnect.dataformat.CharacterCase;
import com.jalratro.econnect.dataformat.DataType;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.analysis.intf.ModelAnalyzer;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetExceptionAdapter;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.AttributeChecker;
import com.jalratro.workbench.clientutil.CodeTable;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.ContainerHelper;
import com.jalratro.workbench.clientutil.EntityDisplayer;
import com.jalratro.workbench.clientutil.Report;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.config.client.SysPhraseHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.ChartPanel;
import com.jalratro.workbench.panelbase.ConditionTreeChangeListener;
import com.jalratro.workbench.panelbase.ConditionTreePanel;
import com.jalratro.workbench.panelbase.MdTablePanel;
import com.jalratro.workbench.panelbase.ParameterListPanel;
import com.jalratro.workbench.panelbase.SortListPanel;
import com.jalratro.workbench.panelbase.SumListPanel;
import com.jalratro.workbench.security.client.SysPrivilegeFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.security.intf.SysPrivilege;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TooManyListenersException;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Frame for designing and running the records held in templetDataSet, with a design card and a run
 * card. Source entities and fields come from the SYS_ALM_ENT and SYS_ALM_FLD data sets. The output
 * fields, sums and sort order go into the fieldSet, atpCondDataSet and atpSumDataSet data sets.
 */
public class ModelAnalyzerFrame extends FunctionFrame {

    /**
     * Closes by firing INTERNAL_FRAME_CLOSING rather than disposing, so
     * ThisInternalFrameListener.internalFrameClosing decides whether to prompt about unsaved
     * changes, save first, or dispose at once. Unlike most actions here it has no wireWorker idle
     * check; the closing handler interrupts the worker on the paths where it disposes directly.
     */
    private class CloseAction extends AbstractAction {
        public CloseAction() {
            super(DataModel.getDefault().getCaption("CLOSE"), null);
            // Icons are loaded from the class path only when Beans.isDesignTime() is false, so a
            // GUI builder can create the action without the image files; the caption and tooltip
            // come from DataModel captions in both cases. Every action class in this frame follows
            // the same pattern.
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().
                        getResource("com/jalratro/workbench/resources/buttons/close.png")));
            }
            putValue(Action.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("CLOSE"));
        }

        public void actionPerformed(ActionEvent e) {
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
    }

    /**
     * Starts an empty templet by moving the combo box to index 0. applyLoadedData puts a blank
     * record there, with ATP_TYPE U and no ATP_NUM, when the user may save new templets and the
     * caller did not name both type and number; selecting a record without ATP_NUM makes
     * AtpComboItemListener reset both halves locally instead of calling the server.
     * updateTempletButtons enables this action only while allowSaveNew is set and nothing is
     * dirty.
     */
    private class NewAction extends AbstractAction {
        public NewAction() {
            super(DataModel.getDefault().getCaption("NEW"), null);
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().
                        getResource("com/jalratro/workbench/resources/buttons/add.png")));
            }
            putValue(Action.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("NEW"));
        }

        public void actionPerformed(ActionEvent e) {
            if (!wireWorker.isIdle()) {
                return;
            }

            // Nothing is reloaded when index 0 is already selected, because the combo box fires an
            // item event only on a real change. The size test keeps setSelectedIndex(0) away from
            // an empty model, where JComboBox rejects the index; with an empty model
            // getSelectedIndex() is -1, so the first test alone would pass.
            if (templetComboBox.getSelectedIndex() != 0 &&
                templetComboBox.getModel().getSize() > 0) {
                templetComboBox.setSelectedIndex(0);
            }
        }
    }

    /**
     * Hands the result table to its own saveToFile routine. The constructor enables the action
     * once from dataTable.isExportable(), and exportButton belongs to the toolbar group that is
     * visible only in the table view of run mode.
     */
    private class ExportAction extends AbstractAction {
        public ExportAction() {
            super(DataModel.getDefault().getCaption("EXPORT"), null);
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().
                        getResource(
                        "com/jalratro/workbench/resources/buttons/export.png")));
            }
            putValue(Action.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("EXPORT"));
        }

        public void actionPerformed(ActionEvent e) {
            if (!wireWorker.isIdle()) {
                return;
            }

            dataTable.saveToFile();
        }
    }

    /**
     * Prints through a report listener that applyFieldSets builds when the templet's RPT_ID is not
     * empty; for an empty RPT_ID applyFieldSets clears the listener and disables this action. A
     * null reportAction makes the action do nothing.
     */
    private class PrintAction extends AbstractAction {
        /**
         * Set only by applyFieldSets, to the ActionListener that Report.buildReportAction returns
         * for printButton and the current RPT_ID.
         */
        private ActionListener reportAction = null;

        public PrintAction() {
            super(DataModel.getDefault().getCaption("PRINT"), null);
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().
                        getResource("com/jalratro/workbench/resources/buttons/print.png")));
            }
            putValue(Action.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("PRINT"));
        }

        public void actionPerformed(ActionEvent e) {
            if (!wireWorker.isIdle()) {
                return;
            }

            if (reportAction != null) {
                reportAction.actionPerformed(e);
            }
        }
    }

    /**
     * Opens viewPopupMenu below viewButton. The menu holds three check items that show or hide the
     * parameter, filter and sum panels of the run card, followed, after separatorAnchorMenuItem,
     * by a separator and one item per linked object that rebuildObjectMenu found usable for the
     * columns currently shown.
     */
    private class ViewAction extends AbstractAction {
        public ViewAction() {
            super(DataModel.getDefault().getCaption("VIEW"), null);
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().
                        getResource(
                        "com/jalratro/workbench/resources/buttons/view.png")));
            }
            putValue(Action.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("VIEW"));
        }

        public void actionPerformed(ActionEvent e) {
            if (!wireWorker.isIdle()) {
                return;
            }

            // The y offset equals the button height, so the menu's top edge sits on the button's
            // bottom edge; x 0 lines up their left edges.
            viewPopupMenu.show(viewButton, 0, viewButton.getHeight());
        }
    }

    /**
     * Returns to the design card. setDetailMode(false) hides the run-only toolbar items and shows
     * the templet editing buttons; no data is reloaded, so unsaved design edits stay where they
     * are.
     */
    private class DesignModeAction extends AbstractAction {
        public DesignModeAction() {
            super(DataModel.getDefault().getCaption("DESIGN_MODE"), null);
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().
                        getResource(
                        "com/jalratro/workbench/resources/buttons/design.png")));
            }
            putValue(Action.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("DESIGN_MODE"));
        }

        public void actionPerformed(ActionEvent e) {
            if (!wireWorker.isIdle()) {
                return;
            }

            setDetailMode(false);
        }
    }

    /**
     * Loaded once for the class from the Res bundle in this class's package. The only key read
     * here is MSG_REPORT_FILE_GENERATED, shown after a run whose output went to a file.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle(
            ModelAnalyzerFrame.class.getPackage().getName() + ".Res");

    private JToggleButton chartModeButton;
    /**
     * Output fields of the templet being edited, one row per SYS_ATP_FLD record, shown in
     * fieldTable. Its listeners mark the templet dirty, complete each posted row with
     * checkFieldRow and remove dependent sum and sort rows on delete; its MAX_LINE_NUM and
     * MIN_LINE_NUM aggregate columns drive the move buttons.
     */
    private StorageDataSet fieldSet;
    /**
     * Holds the single header row of the selected templet. Every control on the atp and basic info
     * panels is bound to one of its columns, and the save, cancel and delete logic read its row
     * status.
     */
    private StorageDataSet templetDataSet;
    private JdbTable fieldTable;
    /**
     * Makes design and run mode exclusive; only the two mode toggles are in this group.
     */
    private ButtonGroup modeButtonGroup = new ButtonGroup();
    private JToggleButton designModeButton;
    private JButton cancelButton;
    private JPanel designPanel;
    private ConditionTreePanel conditionTreePanel;
    private JTabbedPane designTabbedPane;
    private ConditionTreePanel filterPanel;
    private JComboBox templetComboBox;
    private JLabel templetLabel;
    private JToggleButton runModeButton;
    private SortListPanel sortListPanel;
    private ConditionTreePanel bindingTreePanel;
    private JPopupMenu viewPopupMenu;
    private JPanel sumPanel;
    private SumListPanel sumListPanel;
    private ParameterListPanel parameterListPanel;
    private JPanel parameterPanel;
    /**
     * Result grid of the run card. It shows chartDataSet, or spreadedDataSet while the spread box
     * is ticked; AtpComboItemListener names it with a key built from model, type, user and templet
     * number, and its getID() goes to the drilldown and chart panels as GRID_ID.
     */
    private JdbTable dataTable;
    /**
     * Captioned SPREAD_OUT; ticking it swaps dataTable over to spreadedDataSet through
     * SpreadedCheckActionListener. applyFieldSets enables it only when the templet has key
     * columns, value columns and a TD_KEY, and ticks it when DFLT_TD reads as true.
     */
    private JCheckBox autoRefreshCheckBox;
    /**
     * Row limit sent as maxRows with each run. refreshMaxRows sets both its value and its allowed
     * range from the templet, the defaults and the save-to-file choice.
     */
    private JSpinner maxRowsSpinner;
    private JLabel maxRowsLabel;
    private JPanel resultPanel;
    private JButton viewButton;
    private JButton refreshButton;
    private JButton exportButton;
    private JToggleButton mdTableModeButton;
    private JToggleButton tableModeButton;
    private JButton printButton;
    private JButton closeButton;
    private JToolBar toolBar;
    private MdTablePanel mdTablePanel;
    private ChartPanel chartPanel;
    /**
     * Keeps the table, drilldown and chart toggles exclusive. The constructor adds the buttons
     * after buildComponents has created them and then selects the table view.
     */
    private final ButtonGroup viewModeGroup = new ButtonGroup();
    /**
     * Runs one remote call off the event thread and then its hook. Each remote operation installs
     * a worker and hook before start(), and most actions return early while it is not idle rather
     * than begin a second call.
     */
    private VisibleWireWorker wireWorker = new VisibleWireWorker();
    /**
     * True until the first load hook runs; internalFrameOpened ignores later open events, so the
     * data sets are registered and the initial load starts only once.
     */
    private boolean firstOpen = true;
    /**
     * Holds the result of the SYS_ANALYSIS_MODEL_RUN privilege check made in loadInitialData. When
     * it is false the load hook fires the closing event right after applying the data.
     */
    private boolean busy = false;
    /**
     * True when the user may define own templets (SYS_ANALYSIS_TEMPLET_USER_DEFINE), and forced
     * true for users with the system right. It gates the blank new entry, New, Save As, and saving
     * or deleting U-type templets.
     */
    private boolean allowSaveNew = false;
    /**
     * Result of the SYS_ANALYSIS_TEMPLET_SYSTEM_DEFINE check. It lets the user save and delete any
     * templet, pick any type in Save As, and edit ATP_TYPE on rows being entered.
     */
    private boolean canDefineSystemTemplet = false;
    /**
     * True when the SYSTEM.FILE attribute is enabled. It makes saveToFileCheck visible and lets
     * FILE_MODE_MAX_ROWS set activeMaxRows.
     */
    private boolean exporting = false;
    /**
     * Row count used when the templet gives no MAX_ROWS; the DEFAULT_MAX_ROWS parameter replaces
     * 1000 when it parses as an integer.
     */
    private int defaultMaxRows = 1000;
    /**
     * Upper bound for the spinner while saving to file is off. Zero or less, which is also the
     * value kept when MANDATORY_MAX_ROWS does not parse, means no bound.
     */
    private int mandatoryMaxRows = 0;
    /**
     * MAX_ROWS of the templet last applied, 0 when that column is null; refreshMaxRows falls back
     * to defaultMaxRows when it is 0 or less.
     */
    private int maxRows = 0;
    /**
     * First comma-separated part of the run argument; every ModelAnalyzer call from this frame
     * passes it.
     */
    private String modelId;
    /**
     * Starts as the optional type from the run argument, which restricts the templet list, and is
     * then replaced by ATP_TYPE of each templet chosen in the combo box.
     */
    private String atpType;
    /**
     * Starts as the optional templet number from the run argument and then holds ATP_NUM of the
     * chosen templet. Empty means the blank, unsaved entry is selected, which DeleteAction and the
     * close prompt test.
     */
    private String templetName = "";
    /**
     * DFLT_MDA_ID of the applied templet, sent as MDA_ID whenever the drilldown panel is prepared
     * or run.
     */
    private String analyzerId;
    /**
     * DFLT_CHT_ID of the applied templet, sent as CHT_ID whenever the chart panel is prepared or
     * run.
     */
    private String chartId;
    /**
     * Read-only data set holding the rows of the last run. applyFieldSets closes the old one and
     * builds a new one whose columns come from the templet's fields and sums, so every widget
     * showing it is pointed at the new instance there.
     */
    private StorageDataSet chartDataSet;
    /**
     * Cross-tab view over chartDataSet, recreated in applyFieldSets. Its source is attached lazily
     * by the spread box and table view actions and detached before each run loads new rows.
     */
    private TdDataSet spreadedDataSet;
    /**
     * These six record sets are, in order, elements 0 to 5 of the array that ModelAnalyzer.prepare
     * returns; applyLoadedData assigns them by index, so the order here must match the server's
     * answer.
     */
    private RecordSet modelRecordSet;
    /**
     * Model parameters; fed to parameterListPanel, and when there are none the parameter panel is
     * hidden and its menu item disabled.
     */
    private RecordSet fieldRecords;
    private RecordSet entityRecordSet;
    /**
     * Fields of all entities after applyLoadedData has filled names, types and sizes from their
     * FLD_RS_ID formats. applyRecordSets copies these values into S-kind templet fields, and the
     * design and filter trees draw their items from it.
     */
    private RecordSet fieldRecordSet;
    /**
     * Templet list behind the combo box. Combo index i shows record i, which DeleteAction and the
     * startup selection rely on when they use one index for both.
     */
    private RecordSet templetRecordSet;
    /**
     * Linked objects of the model; each record has OBJ_ID, OBJ_NAME, KEY_FLDS and DSP_FML, which
     * rebuildObjectMenu and menuItemListener read.
     */
    private RecordSet linkRecords;
    /**
     * Link items built by rebuildObjectMenu; a double click on the result picks one of them by
     * index.
     */
    private ArrayList<JMenuItem> menuItems = new ArrayList<JMenuItem>();
    /**
     * Main toolbar items from exportButton through autoRefreshCheckBox, captured in the
     * constructor. setDetailMode and the three view actions show them only in the table view of
     * run mode.
     */
    private Component[] designPanels = null;
    /**
     * Items moved from mdTablePanel's own toolbar into the main toolbar; visible only in the
     * drilldown view of run mode.
     */
    private Component[] expressionComponents = null;
    /**
     * Items moved from chartPanel's toolbar into the main toolbar; visible only in the chart view
     * of run mode.
     */
    private Component[] chartComponents = null;
    /**
     * Original parent of each toolbar in the frame, recorded in the constructor. At close, a
     * toolbar whose parent has changed sits in a window of its own, which is then disposed.
     */
    private HashMap<JToolBar, Container> toolBarParents = new HashMap<>();
    /**
     * Privilege record chosen in the PRIV_ID dialog or fetched by the PRIV_ID validator. It lives
     * only from that moment until the validator has copied its DESCRIPTION into PRIV_NAME.
     */
    private Record currentRecord = null;
    /**
     * True while the run card is shown. The binding and condition tree listeners mark the templet
     * dirty only while it is false.
     */
    private boolean detailMode = false;
    /**
     * Set by any edit to the templet header, its fields, sums, sorts or the two design trees, and
     * cleared after each apply, save, cancel or delete. It enables Save and Cancel, disables New,
     * and decides whether closing asks about unsaved changes.
     */
    private boolean dirty = false;
    // Set while the templet combo box is changed by code
    private boolean closing = false;
    /**
     * Sorts fieldSet by LINE_NUM under the index name IDX$; the one-element boolean array holds
     * false, so the order is ascending. MoveUpFieldButtonActionListener compares getSort() with
     * this exact instance and reapplies it when a different sort is active.
     */
    private SortDescriptor fieldSortDescriptor = new SortDescriptor(
            "IDX$",
            new String[] {"LINE_NUM"}, new boolean[1],
            Locale.getDefault().toString(), 0);
    /**
     * Same LINE_NUM ascending order as fieldSortDescriptor, kept as a separate instance for
     * atpCondDataSet.
     */
    private SortDescriptor rowSort = new SortDescriptor(
            "IDX$",
            new String[] {"LINE_NUM"}, new boolean[1],
            Locale.getDefault().toString(), 0);
    /**
     * Same LINE_NUM ascending order, kept as a separate instance for atpSumDataSet.
     */
    private SortDescriptor columnSort = new SortDescriptor(
            "IDX$",
            new String[] {"LINE_NUM"}, new boolean[1],
            Locale.getDefault().toString(), 0);
    /**
     * Holds the model's entities (SYS_ALM_ENT columns) shown in almEntTable. Moving between its
     * rows refilters fieldDataSet to the current entity's fields.
     */
    private StorageDataSet almFldDataSet;
    /**
     * Fields of all entities (SYS_ALM_FLD columns), filtered by AlmFldDataSetRowFilterListener to
     * the entity current in almFldDataSet. It is the source for the two add-to-output buttons.
     */
    private StorageDataSet fieldDataSet;
    /**
     * Sum rows of the templet (SYS_ATP_SUM columns), shown in atpSumTable. Each row's EXPRESSION
     * holds the FLD_ID of the output field it sums, which lets deleting that field find and remove
     * the row.
     */
    private StorageDataSet atpCondDataSet;
    /**
     * Sort rows of the templet (SYS_ATP_SORT columns), shown in atpSortTable. Inserts are switched
     * on only inside addTrendField, so new rows come only from S-kind output fields.
     */
    private StorageDataSet atpSumDataSet;
    /**
     * Code lists loaded by applyLoadedData; each backs a pick list or item list that shows a
     * description or phrase for a stored code.
     */
    private StorageDataSet atpTypeDataSet;
    private StorageDataSet dataTypeDataSet;
    private StorageDataSet charCaseDataSet;
    private StorageDataSet sumOprDataSet;
    private StorageDataSet codeTableDataSet;
    private StorageDataSet tdArgTypeDataSet;
    private StorageDataSet trendDataSet;
    private StorageDataSet dfltTdDataSet;
    private StorageDataSet dspModeDataSet;
    private StorageDataSet fldKindDataSet;
    private JButton moveDownSumFieldButton;
    private JButton moveUpSumFieldButton;
    private JButton deleteSumFieldButton;
    private JButton toSortFieldButton;
    private JButton toSumFieldButton;
    private JButton moveDownFieldButton;
    private JButton moveUpFieldButton;
    private JButton deleteFieldButton;
    private JButton allToAtpFieldButton;
    private JButton newSumFieldButton;
    private JButton newFieldButton;
    private JButton saveAtpButton;
    private JButton toAtpFieldButton;
    private JdbTextField atpNumField;
    private JdbComboBox atpTypeComboBox;
    private JButton deleteAtpButton;
    private JButton newAtpButton;
    private JButton saveAsButton;
    private JPanel cardPanel;
    private JSplitPane runPane;
    private JCheckBoxMenuItem separatorAnchorMenuItem;
    private JCheckBoxMenuItem parameterMenuItem;
    /**
     * Spinner cap while saveToFileCheck is ticked. It stays 0, meaning no cap, unless exporting is
     * on; then it starts at mandatoryMaxRows and takes FILE_MODE_MAX_ROWS when that parses.
     */
    private int activeMaxRows = 0;

    private JButton deleteSortFieldButton;
    private JButton moveUpSortFieldButton;
    private JButton moveDownSortFieldButton;
    private JCheckBox saveToFileCheck;
    private JdbTextField atpNameField;
    private JdbTable atpSortTable;
    private TableScrollPane atpSortTablePane;
    private JToolBar atpSortToolBar;
    private JPanel atpSortPanel;
    private JdbTable atpSumTable;
    private TableScrollPane atpSumTablePane;
    private JToolBar atpSumToolBar;
    private JPanel atpSumPanel;
    private JSplitPane sumSortSplitPane;
    private TableScrollPane atpFldTablePane;
    private JToolBar atpFldToolBar;
    private JPanel atpFldPanel;
    private JdbTable almFldTable;
    private TableScrollPane almFldTablePane;
    private JToolBar almFldToolBar;
    private JPanel almFldPanel;
    private JdbTable almEntTable;
    private TableScrollPane almEntTablePane;
    private JSplitPane atpFldSplitPane;
    private JSplitPane almSplitPane;
    private JSplitPane outputSplitPane;
    private JdbTextArea remarksTextArea;
    private JScrollPane remarksScrollPane;
    private JPanel fillerPanel;
    private JdbTextField rptIdField;
    private JLabel rptIdLabel;
    private JdbComboBox dfltTdComboBox;
    private JLabel dfltTdLabel;
    private JdbComboBox tdArgTypeComboBox;
    private JLabel tdArgTypeLabel;
    private JdbComboBox tdCodeTblComboBox;
    private JLabel tdCodeTblLabel;
    private JdbTextField tdKeyField;
    private JLabel tdKeyLabel;
    private JdbTextField valFmlField;
    private JLabel valFmlLabel;
    private JdbTextField keyFmlField;
    private JLabel keyFmlLabel;
    private JdbTextField atpMaxRowsField;
    private JdbTextField privNameField;
    private JLabel privNameLabel;
    private JdbButton privIdButton;
    private JdbTextField privIdField;
    private JPanel privIdPanel;
    private JLabel privIdLabel;
    private JLabel atpNumLabel;
    private JLabel atpNameLabel;
    private JLabel atpTypeLabel;
    private JPanel remarksPanel;
    private JPanel basicInfoPanel;
    private JPanel atpPanel;
    private JCheckBoxMenuItem filterMenuItem;
    private JSplitPane filterSplitPane;
    private JPanel runTopPanel;
    private JPanel statusPanel;
    private TableScrollPane resultTablePane;
    private JPanel runBottomPanel;
    private JLabel atpMaxRowsLabel;
    private JPanel atpSelectPanel;
    private JLabel dspModeLabel;
    private JdbComboBox dspModeComboBox;
    private JLabel dfltMdaIdLabel;
    private JdbTextField dfltMdaIdField;
    private JLabel dfltChtIdLabel;
    private JdbTextField dfltChtIdField;

    private CloseAction closeAction = new CloseAction();
    private RefreshAction refreshAction = new RefreshAction();
    private TableModeAction tableModeAction = new TableModeAction();
    private MdTableModeAction mdTableModeAction = new MdTableModeAction();
    private ChartModeAction chartModeAction = new ChartModeAction();
    private ExportAction exportAction = new ExportAction();
    private PrintAction printAction = new PrintAction();
    private ViewAction viewAction = new ViewAction();
    private NewAction newAction = new NewAction();
    private SaveAction saveAction = new SaveAction();
    private SaveAsAction saveAsAction = new SaveAsAction();
    private CancelAction cancelAction = new CancelAction();
    private DeleteAction deleteAction = new DeleteAction();
    private RunModeAction runModeAction = new RunModeAction();
    private DesignModeAction designModeAction = new DesignModeAction();

    /**
     * Opens the linked object for the current result row. Each link item carries its OBJ_ID as
     * component name; the part of the link's KEY_FLDS before '=' lists field expressions separated
     * by ';', each is mapped through fieldSet to a FLD_ID, and that column's value in the current
     * row becomes a binding value. DSP_FML gives the display name and optional parameters after
     * '?'. The click is dropped silently when there are no links, no rows, or any key cannot be
     * resolved.
     */
    private ActionListener menuItemListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            if (linkRecords == null) {
                return;
            }

            // Reads whichever data set the table shows, chartDataSet or the spread view, so the
            // key values come from the row the user sees.
            DataSet ds = dataTable.getDataSet();

            if (ds.isEmpty()) {
                return;
            }

            String objId = ((JMenuItem)e.getSource()).getName();
            int link = linkRecords.locate(0, "OBJ_ID", objId, 0);

            if (link < 0) {
                return;
            }

            Record linkRecord = linkRecords.getRecord(link);
            // Example: KEY_FLDS "ORD.NO;ORD.LINE=NO;LINE" becomes "ORD.NO;ORD.LINE" after the
            // split on '=', and then the two keys ORD.NO and ORD.LINE. A value without '=' is used
            // whole.
            String dataColumns = linkRecord.getField("KEY_FLDS").getString().
                                 trim();
            if (dataColumns.length() > 0) {
                dataColumns = dataColumns.split("=")[0];
            }
            String displayFormula = linkRecord.getField("DSP_FML").getString().
                                    trim();

            if (dataColumns.length() == 0 || displayFormula.length() == 0) {
                return;
            }

            // Get binding values
            String[] columns = dataColumns.split(";");
            boolean ok = true;
            Object[] bindingValues = new Object[columns.length];
            Variant v = new Variant();
            // One search row over the EXPRESSION column of fieldSet, reused for every key; each
            // key expression is written into it before locate.
            DataRow row = new DataRow(fieldSet, "EXPRESSION");

            for (int i = 0; i < columns.length; i++) {
                row.setString("EXPRESSION", columns[i]);

                // A key with no output field of that expression, or whose FLD_ID is not a column
                // of the shown data set, stops the loop and the click does nothing. locate also
                // moves fieldSet's current row, so the design field table may show another row
                // afterwards.
                if (!fieldSet.locate(row, 32)) {
                    ok = false;
                    break;
                }

                String fldId = fieldSet.getString("FLD_ID");

                if (ds.hasColumn(fldId) == null) {
                    ok = false;
                    break;
                }

                // The Variant v is reused for each key; the value is taken out with getAsObject on
                // each pass and stored by key position.
                ds.getVariant(fldId, v);
                bindingValues[i] = v.getAsObject();
            }

            if (!ok) {
                return;
            }

            // Example: DSP_FML "OrderView?mode=read|tab=2" gives name0 "OrderView" and the
            // parameters mode=read and tab=2. A pair without '=' is skipped, and a formula without
            // '?' or ending in '?' gives no parameters.
            int q = displayFormula.indexOf('?');
            String name0 = (q >= 0 ? displayFormula.substring(0, q) :
                            displayFormula);
            HashMap<String, String> parameters = new HashMap<String, String>();

            if (q >= 0 && q < (displayFormula.length() - 1)) {
                String[] values = displayFormula.substring(q + 1).split("\\|");

                for (String value: values) {
                    String[] parts = value.split("=");

                    if (parts.length >= 2) {
                        parameters.put(parts[0], parts[1]);
                    }
                }
            }

            // A single key is passed as a bare value and several keys as an Object array in key
            // order.
            EntityDisplayer.defaultDisplayer.display(Workbench.workArea, name0,
                    parameters,
                    bindingValues.length > 1 ? bindingValues :
                             bindingValues[0]);
        }
    };

    /**
     * Builds the components, then reshapes the main toolbar: it records toolbar parents, groups
     * the view toggles, captures the table-view items, moves the drilldown and chart panels'
     * toolbar items into the main toolbar, and binds Ctrl shortcuts. No data is loaded here; that
     * starts when the frame is first opened.
     */
    public ModelAnalyzerFrame() {
        // Initial bounds only; pack() below resizes the frame to the preferred sizes of its
        // content.
        setBounds(0, 0, 600, 400);
        // A failure while building is printed to standard output and construction continues with
        // pack().
        try {
            buildComponents();
        } catch (Exception e) {
            System.out.println(e);
        }
        pack();
        // Export is enabled once, here, from the table's own capability.
        exportAction.setEnabled(dataTable.isExportable());
        // Zero minimum sizes let runPane's divider shrink the result area below the panels' own
        // minimums.
        mdTablePanel.setMinimumSize(new Dimension(0, 0));
        chartPanel.setMinimumSize(new Dimension(0, 0));

        // Every JToolBar under the root pane, including the small toolbars of the design tables,
        // is listed with its current parent; internalFrameClosed compares against these to find
        // toolbars that now sit in windows of their own.
        ArrayList toolBars = new ArrayList();
        ContainerHelper.listComponents(getRootPane(), toolBars, JToolBar.class);
        for (Component toolBar : (ArrayList<Component>) toolBars) {
            toolBarParents.put((JToolBar) toolBar, toolBar.getParent());
        }

        // The view toggles join their group only now because buildComponents has just created
        // them; selecting one then deselects the other two.
        viewModeGroup.add(tableModeButton);
        viewModeGroup.add(mdTableModeButton);
        viewModeGroup.add(chartModeButton);
        // The drilldown and chart views can be chosen only when their panel reports an
        // implementation.
        mdTableModeAction.setEnabled(mdTablePanel.isImplemented());
        chartModeAction.setEnabled(chartPanel.isImplemented());

        // The run toolbar items from exportButton through autoRefreshCheckBox, both inclusive, are
        // captured as one group. For example, indexes 3 to 7 give 5 components. exportButton must
        // come before autoRefreshCheckBox in toolBar for the size to be positive.
        int firstIndex = toolBar.getComponentIndex(exportButton);
        int lastIndex = toolBar.getComponentIndex(autoRefreshCheckBox);
        designPanels = new Component[lastIndex - firstIndex + 1];
        for (int i = firstIndex; i <= lastIndex; i++) {
            designPanels[i - firstIndex] = toolBar.getComponent(i);
        }

        // Move the drilldown and chart toolbar items into the run toolbar, hidden
        JToolBar mdToolBar = mdTablePanel.getToolBar();
        // The toolbar is taken out of the drilldown panel. Its buttons are first copied into an
        // array, because removing them while reading getComponent(i) would shift the indexes.
        mdTablePanel.remove(mdToolBar);
        expressionComponents = new Component[mdToolBar.getComponentCount()];
        for (int i = 0; i < mdToolBar.getComponentCount(); i++) {
            expressionComponents[i] = mdToolBar.getComponent(i);
        }
        for (Component component : expressionComponents) {
            component.setVisible(false);
            mdToolBar.remove(component);
            // Pre-incrementing lastIndex inserts each item directly after the previous one, so the
            // moved items keep their order and follow autoRefreshCheckBox. The chart items below
            // continue from the same lastIndex, so they land after the drilldown items.
            toolBar.add(component, ++lastIndex);
        }

        JToolBar chartToolBar = chartPanel.getToolBar();
        chartPanel.remove(chartToolBar);
        chartComponents = new Component[chartToolBar.getComponentCount()];
        for (int i = 0; i < chartToolBar.getComponentCount(); i++) {
            chartComponents[i] = chartToolBar.getComponent(i);
        }
        for (Component component : chartComponents) {
            component.setVisible(false);
            chartToolBar.remove(component);
            toolBar.add(component, ++lastIndex);
        }

        // Selecting the table view at start runs TableModeAction, which shows the result table
        // card and the table-view toolbar items; its spread branch is skipped because the box is
        // not ticked yet.
        tableModeButton.doClick();

        // Ctrl+R, N, S, Z, D and P are registered for WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so they
        // work wherever focus is inside the frame. Each key name maps to the same Action instance
        // the toolbar button uses, so the enabled state and the idle checks are shared.
        InputMap inputMap = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_MASK), "REFRESH");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_MASK), "NEW");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK), "SAVE");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_MASK), "CANCEL");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_MASK), "DELETE");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_MASK), "PRINT");
        ActionMap actionMap = getActionMap();
        actionMap.put("REFRESH", refreshAction);
        actionMap.put("NEW", newAction);
        actionMap.put("SAVE", saveAction);
        actionMap.put("CANCEL", cancelAction);
        actionMap.put("DELETE", deleteAction);
        actionMap.put("PRINT", printAction);
    }

  /**
   * Combo box item wrapping one templet record; the combo shows its toString. A record without
   * ATP_NUM, the blank new entry, shows as "[#]" plus its name, and a saved one shows its ATP_TYPE
   * description, looked up in the ATP_TYPE code list, in brackets before ATP_NAME.
   */
  private class AnalysisTempletWrapper {
    private Record record;

    public AnalysisTempletWrapper(Record record) {
      this.record = record;
    }

    public Record getRecord() {
      return record;
    }

    public String toString() {
      if (record == null) {
        return "";
      }
      if (record.getField("ATP_NUM").getString().length() == 0) {
        return "[#]" + record.getField("ATP_NAME").getString();
      } else {
        Record typeCodeRecord = SysCodeHelper.getByCode("ATP_TYPE",
            record.getField("ATP_TYPE").getString());

        return '[' + typeCodeRecord.getField("DESCRIPTION").getString()
            + "]" + record.getField("ATP_NAME").getString();
      }
    }
  }

  /**
   * Runs on the wireWorker thread when the frame first opens and touches no Swing component. It
   * fetches ten code lists, asks ModelAnalyzer.prepare for the model's record sets, checks three
   * privileges and reads the row-limit parameters into fields. The result is a two-element array,
   * code lists first, that applyLoadedData unpacks.
   */
  private Object loadInitialData() throws Exception {
    // The order here is a contract with applyLoadedData, which loads element i into a fixed data
    // set, from 0 ATP_TYPE to 9 DSP_MODE. BOOLEAN, at index 7, feeds dfltTdDataSet, the pick list
    // behind DFLT_TD.
    RecordSet[] result = new RecordSet[] {
        SysCodeHelper.getRecordSet("ATP_TYPE"),
        SysCodeHelper.getRecordSet("DATA_TYPE"),
        SysCodeHelper.getRecordSet("CHAR_CASE"),
        SysCodeHelper.getRecordSet("SUM_OPR"),
        SysPhraseHelper.getRecordSet("CODE_TBL"),
        SysCodeHelper.getRecordSet("TD_ARG_TYPE"),
        SysCodeHelper.getRecordSet("TREND"),
        SysCodeHelper.getRecordSet("BOOLEAN"),
        SysCodeHelper.getRecordSet("FLD_KIND"),
        SysCodeHelper.getRecordSet("DSP_MODE")
    };

    VariantHolder records = new VariantHolder();

    // prepare replaces this placeholder with its answer; applyLoadedData casts the final value to
    // an array of six record sets.
    records.value = new TransientRecordSet();

    VariantHolder result2 = new VariantHolder();

    // A false return means the server refused; the message it left in result2 becomes the text of
    // a RemoteException thrown out of the worker.
    if (!((ModelAnalyzer) new RMIProxy(Consumer
        .getDefaultConsumer().getSession()).newStub(ModelAnalyzer.class))
        .prepare(modelId, records, result2)) {
      throw new RemoteException((String) result2.value);
    }
    busy = SysUserPaHelper.validate(null, "SYS_ANALYSIS_MODEL_RUN",
        Global.UNKNOWN_ID, result2);
    allowSaveNew = SysUserPaHelper.validate(null,
        "SYS_ANALYSIS_TEMPLET_USER_DEFINE", Global.UNKNOWN_ID, result2);
    canDefineSystemTemplet = SysUserPaHelper.validate(null,
        "SYS_ANALYSIS_TEMPLET_SYSTEM_DEFINE", Global.UNKNOWN_ID,
        result2);
    // A user with the system right may always save new templets, whatever the user-define check
    // returned.
    if (canDefineSystemTemplet) {
      allowSaveNew = true;
    }
    exporting = AttributeChecker.isEnabled("SYSTEM.FILE");
    // A missing or non-numeric parameter makes parseInt throw; the exception is swallowed and the
    // field keeps its previous value, 1000 for defaultMaxRows and 0 for mandatoryMaxRows.
    try {
      defaultMaxRows = Integer.parseInt(SysParameterHelper.getValue("DEFAULT_MAX_ROWS"));
    } catch (Exception ex) {
    }
    try {
      mandatoryMaxRows = Integer.parseInt(SysParameterHelper.getValue("MANDATORY_MAX_ROWS"));
    } catch (Exception ex) {
    }
    // activeMaxRows changes only while exporting is enabled. If the second parse fails, it stays at
    // mandatoryMaxRows.
    if (exporting) {
      activeMaxRows = mandatoryMaxRows;
      String value = SysParameterHelper.getValue("FILE_MODE_MAX_ROWS");
      if (value.length() > 0) {
        try {
          activeMaxRows = Integer.parseInt(value);
        } catch (Exception ex) {}
      }
    }
    // Returned as Object[] because the worker returns one Object; element 0 is the RecordSet[] of
    // code lists and element 1 the value prepare left in records.
    return new Object[] {
        result,
        records.value
    };
  }

  /**
   * Runs in the load hook. It fills the code-list data sets, keeps the six model record sets in
   * fields, completes entity and field display data, filters and lists the templets, loads the
   * entity and field tables, and finally schedules the switch to run mode and the first templet
   * selection.
   */
  private void applyLoadedData(Object loadedData) throws Exception {
    RecordSet[] result = (RecordSet[]) ((Object[]) loadedData)[0];

    // Index i of the first array matches the order built in loadInitialData; changing one list
    // without the other attaches the wrong codes to a pick list.
    DataSetHelper.loadFromRecordSet(atpTypeDataSet, result[0]);
    DataSetHelper.loadFromRecordSet(dataTypeDataSet, result[1]);
    DataSetHelper.loadFromRecordSet(charCaseDataSet, result[2]);
    DataSetHelper.loadFromRecordSet(sumOprDataSet, result[3]);
    DataSetHelper.loadFromRecordSet(codeTableDataSet, result[4]);
    DataSetHelper.loadFromRecordSet(tdArgTypeDataSet, result[5]);
    DataSetHelper.loadFromRecordSet(trendDataSet, result[6]);
    DataSetHelper.loadFromRecordSet(dfltTdDataSet, result[7]);
    DataSetHelper.loadFromRecordSet(fldKindDataSet, result[8]);
    DataSetHelper.loadFromRecordSet(dspModeDataSet, result[9]);

    RecordSet[] modelAndTempletRecordSet = (RecordSet[]) ((Object[]) loadedData)[1];

    modelRecordSet = modelAndTempletRecordSet[0];
    fieldRecords = modelAndTempletRecordSet[1];
    entityRecordSet = modelAndTempletRecordSet[2];
    fieldRecordSet = modelAndTempletRecordSet[3];
    templetRecordSet = modelAndTempletRecordSet[4];
    linkRecords = modelAndTempletRecordSet[5];
    entityRecordSet.setTrace(false);
    for (int i = 0; i < entityRecordSet.recordCount(); i++) {
      Record entityRecord = entityRecordSet.getRecord(i);
      String entityName = entityRecord.getField("ENT_NAME").getString();

      // A blank ENT_NAME gets a display name by entity type: T takes the caption of its TBL_ID, M
      // its SUB_ALM_NAME, S its ENT_ID; other types stay blank.
      if (entityName == null || entityName.length() == 0) {
        String entityType = entityRecord.getField("ENT_TYPE").getString();

        if (entityType.equals("T")) {
          entityRecord.getField("ENT_NAME").setString(
              DataModel.getDefault().getCaption(
              entityRecord.getField("TBL_ID").getString()));
        } else if (entityType.equals("M")) {
          entityRecord.getField("ENT_NAME").setString(
              entityRecord.getField("SUB_ALM_NAME").getString());
        } else if (entityType.equals("S")) {
          entityRecord.getField("ENT_NAME").setString(
              entityRecord.getField("ENT_ID").getString());
        }
      }
    }
    fieldRecordSet.setTrace(false);
    for (int i = 0; i < fieldRecordSet.recordCount(); i++) {
      Record fieldRecord = fieldRecordSet.getRecord(i);
      String formatString = fieldRecord.getField("FLD_RS_ID").getString();

      // Fields with a FLD_RS_ID format string take type, length, decimals and case from it, the
      // label only when FLD_NAME is blank and the width only when WIDTH is null. Case becomes U
      // for upper, L for lower and N otherwise; applyRecordSets and addFieldFromEntity later copy
      // these values into templet fields.
      if (formatString != null && formatString.length() > 0) {
        RecordFieldFormat format = new RecordFieldFormat(formatString);
        String fieldName = fieldRecord.getField("FLD_NAME").getString();

        if (fieldName == null || fieldName.length() == 0) {
          fieldRecord.getField("FLD_NAME")
              .setString(format.getLabel());
        }
        fieldRecord.getField("DATA_TYPE")
            .setString(DataType.getDescription(format.getType()));
        fieldRecord.getField("DATA_LEN")
            .setNumber(new BigDecimal(format.getLength()));
        fieldRecord.getField("DATA_DEC")
            .setNumber(new BigDecimal(format.getDecimal()));
        if (fieldRecord.getField("WIDTH").isNull()) {
          fieldRecord.getField("WIDTH")
              .setNumber(new BigDecimal(format.getWidth()));
        }
        fieldRecord.getField("CHAR_CASE")
            .setString(format.getCharacterCase() == CharacterCase.upperCase ? "U"
                : (format.getCharacterCase() == CharacterCase.lowerCase ? "L"
                  : "N"));
      }
    }
    // The frame title becomes the model name from the first model record, replacing the SYS_ALM
    // caption set in buildComponents.
    setTitle(modelRecordSet.getRecord(0).getField("ALM_NAME").getString());
    parameterListPanel.setList(fieldRecords);
    // With no parameters, the click unticks the parameter item, which starts ticked, so its
    // listener hides parameterPanel; the item is then disabled so the panel cannot be shown again.
    if (fieldRecords.recordCount() == 0) {
      parameterMenuItem.doClick();
      parameterMenuItem.setEnabled(false);
    }
    // Runs backwards so deleting record i does not shift records still to be checked. A record is
    // removed when a type was requested and its ATP_TYPE differs, or else when a number was
    // requested and its ATP_NUM differs. Example: argument "M1,S,T1" leaves only the S templet
    // numbered T1.
    for (int i = templetRecordSet.recordCount() - 1; i >= 0; i--) {
      Record templetRecord = templetRecordSet.getRecord(i);

      if (atpType != null && atpType.length() > 0
          && !templetRecord.getField("ATP_TYPE").getString().equals(atpType)) {
        templetRecordSet.delete(i);
      } else if (templetName != null && templetName.length() > 0
          && !templetRecord.getField("ATP_NUM").getString()
          .equals(templetName)) {
        templetRecordSet.delete(i);
      }
    }
    // The blank entry is added at index 0 only when the caller did not name both type and number
    // and the user may save new templets. Its ATP_TYPE U with empty ATP_NUM is what
    // AnalysisTempletWrapper shows as "[#]" and what AtpComboItemListener treats as a new templet.
    if ((atpType == null || atpType.length() == 0)
        || (templetName == null || templetName.length() == 0)) {
      if (allowSaveNew) {
        templetRecordSet.insert(0);
        templetRecordSet.getRecord(0).getField("ATP_TYPE").setString("U");
      }
    }

    // Items are built in templetRecordSet order, so a combo index can be used directly as a record
    // index.
    Vector templetItems = new Vector();

    for (int i = 0; i < templetRecordSet.recordCount(); i++) {
      templetItems.add(
          new AnalysisTempletWrapper(templetRecordSet.getRecord(i)));
    }
    templetComboBox.setModel(
        new DefaultComboBoxModel(templetItems));
    // Clearing the selection makes the later setSelectedIndex a real change, so
    // AtpComboItemListener fires even for index 0.
    templetComboBox.setSelectedIndex(-1);
    // Each table is emptied before loading so a reload cannot duplicate rows.
    almFldDataSet.empty();
    DataSetHelper.loadFromRecordSet(almFldDataSet, entityRecordSet);
    fieldDataSet.empty();
    DataSetHelper.loadFromRecordSet(fieldDataSet, fieldRecordSet);
    // Moving to the first entity lets AlmEntDataSetNavigationListener refilter fieldDataSet to
    // that entity's fields before the add buttons are updated.
    almFldDataSet.first();
    updateFieldButtons();
    if (!canDefineSystemTemplet) {
      atpTypeComboBox.setEnabled(false);
    }
    // The LINE_NUM sorts are set after the loads; the move buttons and the MIN and MAX aggregates
    // work on rows in LINE_NUM order.
    fieldSet.setSort(fieldSortDescriptor);
    atpCondDataSet.setSort(rowSort);
    atpSumDataSet.setSort(columnSort);
    // Deferred with invokeLater so it runs after this hook returns. runModeButton.doClick switches
    // to the run card through RunModeAction; the requested templet is then located by type and
    // number, falling back to the first entry, and the selection fires AtpComboItemListener, which
    // loads it.
    if (templetComboBox.getItemCount() > 0) {
      SwingUtilities.invokeLater(new Runnable() {

        public void run() {
          runModeButton.doClick();
          if (templetName.length() > 0) {
            int index = templetRecordSet.locate(0, new String[] {
                "ATP_TYPE",
                "ATP_NUM"
            }, new Object[] {
                atpType,
                templetName
            }, 0);

            if (index >= 0) {
              templetComboBox.setSelectedIndex(index);
            }
          }
          if (templetComboBox.getSelectedIndex() < 0
              && templetComboBox.getModel().getSize() > 0) {
            templetComboBox.setSelectedIndex(0);
          }
        }
      });
    }
  }

  /**
   * Rebuilds the link entries at the end of viewPopupMenu. A link qualifies when its KEY_FLDS part
   * before '=' and its DSP_FML are both non-empty and every ';'-separated key matches an output
   * field whose FLD_ID is a column of the table's current data set. Everything after
   * separatorAnchorMenuItem is removed first, and a separator plus the items are added only when
   * at least one link qualifies.
   */
  private void rebuildObjectMenu() {
    menuItems.clear();
    // With no output fields no key can resolve, so no item is built, but old entries are still
    // removed below.
    if (linkRecords != null && fieldSet.getRowCount() > 0) {
      for (int i = 0; i < linkRecords.recordCount(); i++) {
        Record link = linkRecords.getRecord(i);
        String objectId = link.getField("OBJ_ID").getString();
        String objectName = link.getField("OBJ_NAME").getString();

        if (objectName.length() == 0) {
          objectName = objectId;
        }
        String keyFields = link.getField("KEY_FLDS").getString().trim();

        if (keyFields.length() > 0) {
          keyFields = keyFields.split("=")[0];
        }
        String display = link.getField("DSP_FML").getString().trim();

        if (keyFields.length() == 0 || display.length() == 0) {
          continue;
        }
        String[] keys = keyFields.split(";");
        boolean valid = true;
        // Checked against the data set the table shows now; SpreadedCheckActionListener calls this
        // method again after switching between chartDataSet and the spread view, whose columns
        // differ.
        DataSet dataSet = dataTable.getDataSet();
        DataRow findRow = new DataRow(fieldSet, "EXPRESSION");

        // Every key expression must map to a field whose column is shown in the table
        for (String key : keys) {
          findRow.setString("EXPRESSION", key);
          // As in menuItemListener, locate moves fieldSet's current row as a side effect.
          if (!fieldSet.locate(findRow, 32)) {
            valid = false;
            break;
          }
          if (dataSet.hasColumn(fieldSet.getString("FLD_ID")) == null) {
            valid = false;
            break;
          }
        }
        if (valid) {
          JMenuItem menuItem = new JMenuItem(objectName);

          menuItem.setName(objectId);
          menuItem.addActionListener(menuItemListener);
          menuItems.add(menuItem);
        }
      }
    }
    int index = viewPopupMenu.getComponentIndex(separatorAnchorMenuItem);

    // Removing from the end down to just after the anchor keeps the lower indexes valid, and it
    // also removes the separator added by the previous call.
    for (int i = viewPopupMenu.getComponentCount() - 1; i > index; i--) {
      viewPopupMenu.remove(i);
    }
    if (menuItems.size() > 0) {
      viewPopupMenu.addSeparator();
      for (JMenuItem item : menuItems) {
        viewPopupMenu.add(item);
      }
    }
  }

  /**
   * Entry point; argument has the form "modelId[,atpType[,templetNumber]]". Example: "M1" lists
   * every templet of model M1, "M1,U" only type U templets, "M1,S,T1" only the S templet T1.
   * Missing parts keep the fields' current values, and setVisible(true) opens the frame, whose
   * open listener starts the load.
   */
  public void run(String argument) {
    String[] arguments = argument.split(",");

    if (arguments.length > 0) {
      modelId = arguments[0];
    }
    if (arguments.length > 1) {
      atpType = arguments[1];
    }
    if (arguments.length > 2) {
      templetName = arguments[2];
    }
    setVisible(true);
  }

  /**
   * Switches between the run card (detail true) and the design card, showing either the run-only
   * toolbar items or the templet editing buttons. The three item groups follow the selected view
   * toggle, so in run mode exactly the group of the selected view is visible and in design mode
   * none is.
   */
  private void setDetailMode(boolean detail) {
    detailMode = detail;
    viewButton.setVisible(detail);
    // The toolbar component right after viewButton is hidden and shown along with it. The same
    // rule holds after saveAsButton, cancelButton and deleteAtpButton, so those pairs must
    // stay adjacent in the toolbar.
    toolBar.getComponent(toolBar.getComponentIndex(viewButton) + 1)
        .setVisible(detail);
    tableModeButton.setVisible(detail);
    mdTableModeButton.setVisible(detail);
    chartModeButton.setVisible(detail);
    // The loop variables reuse the names of the designPanel and chartPanel fields; inside the
    // loops they mean array elements, and the designPanel used for the card switch at the end is
    // the field again.
    for (Component designPanel : designPanels) {
      designPanel.setVisible(detail && tableModeButton.isSelected());
    }
    for (Component designPanel : expressionComponents) {
      designPanel.setVisible(detail && mdTableModeButton.isSelected());
    }
    for (Component chartPanel : chartComponents) {
      chartPanel.setVisible(detail && chartModeButton.isSelected());
    }
    maxRowsLabel.setVisible(detail);
    maxRowsSpinner.setVisible(detail);
    // The save-as, new, save, cancel and delete buttons are for design only; hiding each trailing
    // separator with them leaves no empty separators in run mode.
    saveAsButton.setVisible(!detail);
    toolBar.getComponent(
        toolBar.getComponentIndex(saveAsButton) + 1)
        .setVisible(!detail);
    newAtpButton.setVisible(!detail);
    saveAtpButton.setVisible(!detail);
    cancelButton.setVisible(!detail);
    toolBar.getComponent(
        toolBar.getComponentIndex(cancelButton) + 1)
        .setVisible(!detail);
    deleteAtpButton.setVisible(!detail);
    toolBar.getComponent(
        toolBar.getComponentIndex(deleteAtpButton) + 1)
        .setVisible(!detail);
    ((CardLayout) cardPanel.getLayout()).show(cardPanel, detail
        ? runPane.getName() : designPanel.getName());
  }

  /**
   * Recomputes the enabled state of New, Save, Save As, Cancel and Delete from dirty, the two
   * templet rights and the state of the templet row, then sets whether ATP_NUM and ATP_TYPE may be
   * edited.
   */
  private void updateTempletButtons() {
    String templetType = templetDataSet.getString("ATP_TYPE");

    // Each action is toggled to the opposite state first so that the final state always fires a change
    boolean newEnabled =
        allowSaveNew && !dirty;

    newAction.setEnabled(!newEnabled);
    newAction.setEnabled(newEnabled);

    // && binds tighter than ||, so Save needs dirty and then either the system right, or the user
    // right together with a row being entered, an inserted row or a U-type row. Example: a user
    // without the system right editing a stored S-type templet gets Save disabled even when dirty.
    boolean saveEnabled =
        dirty && (
        canDefineSystemTemplet
        ||
        allowSaveNew

        &&

        (templetDataSet.isEditingNewRow()
        || (templetDataSet.getStatus() & RowStatus.INSERTED) != 0
        || templetType.equals("U")));

    saveAction.setEnabled(!saveEnabled);
    saveAction.setEnabled(saveEnabled);

    // Save As needs the user right and a row that is neither being entered nor inserted, so it is
    // offered only for templets already stored on the server.
    boolean saveAsEnabled =
        allowSaveNew && !templetDataSet.isEditingNewRow()
        && (templetDataSet.getStatus() & RowStatus.INSERTED) == 0;

    saveAsAction.setEnabled(!saveAsEnabled);
    saveAsAction.setEnabled(saveAsEnabled);

    // Cancel needs only dirty; CancelAction itself tells a stored templet from the blank one.
    boolean cancelEnabled = dirty;

    cancelAction.setEnabled(!cancelEnabled);
    cancelAction.setEnabled(cancelEnabled);

    // Delete needs some row to act on and then either the system right, or the user right with a
    // row being entered or a U-type row.
    boolean deleteEnabled =
        (!templetDataSet.isEmpty() || templetDataSet.isEditingNewRow()
        || (templetDataSet.getStatus() & RowStatus.INSERTED) != 0)
        && (canDefineSystemTemplet
        || allowSaveNew
        && (templetDataSet.isEditingNewRow() || templetType.equals("U")));

    deleteAction.setEnabled(!deleteEnabled);
    deleteAction.setEnabled(deleteEnabled);
    // ATP_NUM is editable only while a new row is being entered; the type choice also needs the
    // right to define system templets.
    if (templetDataSet.isEditingNewRow()) {
      atpNumField.setEditable(true);
      atpTypeComboBox.setEnabled(canDefineSystemTemplet);
    } else {
      atpNumField.setEditable(false);
      atpTypeComboBox.setEnabled(false);
    }
  }

  /**
   * Both add-to-output buttons need a current row in the filtered fieldDataSet, so an entity
   * without fields disables them.
   */
  private void updateFieldButtons() {
    boolean enabled = fieldDataSet.inBounds();

    toAtpFieldButton.setEnabled(enabled);
    allToAtpFieldButton.setEnabled(enabled);
  }

  private void updateLineButtons() {
    newFieldButton.setEnabled(true);
    if (!fieldSet.isEditingNewRow() && fieldSet.getRowCount() <= 0) {
      deleteFieldButton.setEnabled(false);
      moveUpFieldButton.setEnabled(false);
      moveDownFieldButton.setEnabled(false);
      toSumFieldButton.setEnabled(false);
      toSortFieldButton.setEnabled(false);
    } else {
      deleteFieldButton.setEnabled(true);

      BigDecimal max = fieldSet.getBigDecimal("MAX_LINE_NUM");
      BigDecimal min = fieldSet.getBigDecimal("MIN_LINE_NUM");
      BigDecimal now = fieldSet.getBigDecimal("LINE_NUM");
      int maxNum = max == null ? -1 : max.intValue();
      int minNum = min == null ? -1 : min.intValue();
      int nowNum = now == null ? 0 : now.intValue();

      moveUpFieldButton.setEnabled(nowNum > minNum);
      moveDownFieldButton.setEnabled(nowNum < maxNum);
      String fieldKind = fieldSet.getString("FLD_KIND");

      toSumFieldButton.setEnabled(true);
      // Sorting is offered only for fields of kind S.
      toSortFieldButton.setEnabled(fieldKind.equals("S"));
    }
  }

  /**
   * Same bound rule as updateLineButtons, applied to atpCondDataSet. moveUpSumFieldButton follows
   * the lower bound and moveDownSumFieldButton follows the upper one.
   */
  private void updateRowButtons() {
    newSumFieldButton.setEnabled(true);
    if (atpCondDataSet.getRowCount() > 0
        || atpCondDataSet.isEditingNewRow()) {
      deleteSumFieldButton.setEnabled(true);

      BigDecimal max = atpCondDataSet.getBigDecimal("MAX_LINE_NUM");
      BigDecimal min = atpCondDataSet.getBigDecimal("MIN_LINE_NUM");
      BigDecimal now = atpCondDataSet.getBigDecimal("LINE_NUM");
      int maxNum = max == null ? -1 : max.intValue();
      int minNum = min == null ? -1 : min.intValue();
      int nowNum = now == null ? 0 : now.intValue();

      moveUpSumFieldButton.setEnabled(nowNum > minNum);
      moveDownSumFieldButton.setEnabled(nowNum < maxNum);
    } else {
      deleteSumFieldButton.setEnabled(false);
      moveUpSumFieldButton.setEnabled(false);
      moveDownSumFieldButton.setEnabled(false);
    }
  }

  /**
   * Sort toolbar counterpart of updateLineButtons for atpSumDataSet; the sort toolbar has no New
   * button, so only Delete and the two move buttons change.
   */
  private void updateResultButtons() {
    if (atpSumDataSet.getRowCount() <= 0
        && !atpSumDataSet.isEditingNewRow()) {
      deleteSortFieldButton.setEnabled(false);

      moveUpSortFieldButton.setEnabled(false);
      moveDownSortFieldButton.setEnabled(false);
    } else {
      deleteSortFieldButton.setEnabled(true);

      BigDecimal max_line_num = atpSumDataSet.getBigDecimal("MAX_LINE_NUM");
      BigDecimal min_line_num = atpSumDataSet.getBigDecimal("MIN_LINE_NUM");
      BigDecimal line_num = atpSumDataSet.getBigDecimal("LINE_NUM");
      // A missing MIN_LINE_NUM or MAX_LINE_NUM becomes -1 and a missing LINE_NUM becomes 0. E.g.
      // MIN 1, MAX 5, LINE 3 enables both buttons, and LINE 1 disables only moveUpSortFieldButton.
      // With both bounds null, LINE 0 gives 0 > -1 true and 0 < -1 false.
      int maxLineNum = max_line_num == null ? -1 : max_line_num.intValue();
      int minLineNum = min_line_num == null ? -1 : min_line_num.intValue();
      int lineNum = line_num == null ? 0 : line_num.intValue();
      
      moveUpSortFieldButton.setEnabled(lineNum > minLineNum);
      moveDownSortFieldButton.setEnabled(lineNum < maxLineNum);
    }
  }

  /**
   * Loads a templet into the four design data sets and the two design tree panels. null means a
   * new templet: one U-type row is inserted and both trees start empty. Otherwise resultSets holds
   * templet, fields, sums and sorts; field and sum records are completed from model field formats
   * before loading, and sort rows for fields that no longer exist are dropped.
   */
  private void applyRecordSets(RecordSet[] resultSets) {
    // Each set is cancelled before it is emptied so a pending edit is discarded first.
    templetDataSet.cancel();
    templetDataSet.empty();
    fieldSet.cancel();
    fieldSet.empty();
    atpCondDataSet.cancel();
    atpCondDataSet.empty();
    atpSumDataSet.cancel();
    atpSumDataSet.empty();

    // The row is inserted but not posted, so it counts as being entered; updateTempletButtons then
    // makes ATP_NUM editable.
    if (resultSets == null) {
      templetDataSet.insertRow(false);
      templetDataSet.setString("ATP_TYPE", "U");
      // For a new templet the type box follows the user right here, while updateTempletButtons,
      // which the callers run afterwards, ties it to the system right for rows being entered.
      atpTypeComboBox.setEnabled(allowSaveNew);
      // A new templet has no computed fields, so the tree items come only from the model's fields.
      ArrayList items = new ArrayList();
      ConditionItemsHelper.load(items, this.fieldRecordSet, this);
      this.bindingTreePanel.setItems(items);
      this.conditionTreePanel.setItems(items);
      this.bindingTreePanel.setTree(null);
      this.conditionTreePanel.setTree(null);
    } else {
      RecordSet atpSet = resultSets[0];
      RecordSet fldSet = resultSets[1];
      RecordSet codSet = resultSets[2];
      RecordSet sumSet = resultSets[3];

      fldSet.setTrace(false);
      // An empty EXPRESSION defaults to the field's own FLD_ID. S-kind fields copy name, format,
      // type, sizes, width and case from the model field named by an ENT.FLD expression; C-kind
      // fields derive them from their own FLD_RS_ID; any other kind, or an S field whose model
      // field is missing, becomes type OBJECT with CODE_TBL and EXPRESSION cleared.
      for (int i = fldSet.recordCount() - 1; i >= 0; i--) {
        Record fldRecord = fldSet.getRecord(i);
        String fld_id = fldRecord.getField("FLD_ID").getString();
        String fld_kind = fldRecord.getField("FLD_KIND").getString();
        String code_tbl = fldRecord.getField("CODE_TBL").getString();
        String expression = fldRecord.getField("EXPRESSION").getString();
        if (expression.length() == 0) {
          expression = fld_id;
        }
        if (fld_kind.equals("S")) {
          // The expression must split on '.' into exactly two parts. Example: "ORD.AMT" locates
          // ENT_ID ORD with FLD_ID AMT in fieldRecordSet, while "AMT" or "A.B.C" gives loc -1 and
          // the OBJECT branch.
          String[] ids = expression.split("\\.");
          int loc = -1;
          if (ids.length == 2) {
            loc = this.fieldRecordSet.locate(0,
                new String[] { "ENT_ID", "FLD_ID" }, ids, 0);
          }
          if (loc >= 0) {
            String fld_name = fldRecord.getField("FLD_NAME").getString();
            if (fld_name == null || fld_name.length() == 0) {
              fldRecord.getField("FLD_NAME").setString(
                  this.fieldRecordSet.getRecord(loc).getField("FLD_NAME").getString());
            }
            fldRecord.getField("FLD_RS_ID").setString(
                this.fieldRecordSet.getRecord(loc).getField("FLD_RS_ID").getString());
            fldRecord.getField("DATA_TYPE").setString(
                this.fieldRecordSet.getRecord(loc).getField("DATA_TYPE").getString());
            fldRecord.getField("DATA_LEN").setNumber(
                this.fieldRecordSet.getRecord(loc).getField("DATA_LEN").getNumber());
            fldRecord.getField("DATA_DEC").setNumber(
                this.fieldRecordSet.getRecord(loc).getField("DATA_DEC").getNumber());
            if (fldRecord.getField("WIDTH").isNull()) {
              fldRecord.getField("WIDTH").setNumber(
                  this.fieldRecordSet.getRecord(loc).getField("WIDTH").getNumber());
            }
            fldRecord.getField("CHAR_CASE").setString(
                this.fieldRecordSet.getRecord(loc).getField("CHAR_CASE").getString());
            if (fldRecord.getField("CODE_TBL").isNull()) {
              fldRecord.getField("CODE_TBL").setString(code_tbl);
            }
          } else {
            fldRecord.getField("DATA_TYPE").setString(
                com.jalratro.workbench.config.types.DataType.OBJECT);
            fldRecord.getField("CODE_TBL").clear();
            fldRecord.getField("EXPRESSION").clear();
          }
        } else if (fld_kind.equals("C")) {
          String fld_rs_id = fldRecord.getField("FLD_RS_ID").getString();
          if (fld_rs_id != null && fld_rs_id.length() > 0) {
            RecordFieldFormat fldRsFldFormat = new RecordFieldFormat(fld_rs_id);
            String fld_name = fldRecord.getField("FLD_NAME").getString();
            if (fld_name == null || fld_name.length() == 0) {
              fldRecord.getField("FLD_NAME").setString(
                  fldRsFldFormat.getLabel());
            }
            fldRecord.getField("DATA_TYPE").setString(
                DataType.getDescription(fldRsFldFormat.getType()));
            fldRecord.getField("DATA_LEN").setNumber(
                new BigDecimal(fldRsFldFormat.getLength()));
            fldRecord.getField("DATA_DEC").setNumber(
                new BigDecimal(fldRsFldFormat.getDecimal()));
            if (fldRecord.getField("WIDTH").isNull()) {
              fldRecord.getField("WIDTH").setNumber(
                  new BigDecimal(fldRsFldFormat.getWidth()));
            }
            fldRecord.getField("CHAR_CASE").setString(
                fldRsFldFormat.getCharacterCase() == CharacterCase.upperCase ? "U"
                    : fldRsFldFormat.getCharacterCase() == CharacterCase.lowerCase ? "L"
                        : "N");
          }
        } else {
          fldRecord.getField("DATA_TYPE").setString(
              com.jalratro.workbench.config.types.DataType.OBJECT);
          fldSet.getRecord(i).getField("EXPRESSION").clear();
          fldRecord.getField("CODE_TBL").clear();
        }
      }

      codSet.setTrace(false);
      // Sum records with a FLD_RS_ID get name, type, sizes, width and case from it, the same way
      // C-kind fields do above.
      for (int i = 0; i < codSet.recordCount(); i++) {
        Record codRecord = codSet.getRecord(i);
        String fld_rs_id = codRecord.getField("FLD_RS_ID").getString();
        if (fld_rs_id != null && fld_rs_id.length() > 0) {
          RecordFieldFormat fldRsFldFormat = new RecordFieldFormat(fld_rs_id);
          String fld_name = codRecord.getField("FLD_NAME").getString();
          if (fld_name == null || fld_name.length() == 0) {
            codRecord.getField("FLD_NAME").setString(
                fldRsFldFormat.getLabel());
          }
          codRecord.getField("DATA_TYPE").setString(
              DataType.getDescription(fldRsFldFormat.getType()));
          codRecord.getField("DATA_LEN").setNumber(
              new BigDecimal(fldRsFldFormat.getLength()));
          codRecord.getField("DATA_DEC").setNumber(
              new BigDecimal(fldRsFldFormat.getDecimal()));
          if (codRecord.getField("WIDTH").isNull()) {
            codRecord.getField("WIDTH").setNumber(
                new BigDecimal(fldRsFldFormat.getWidth()));
          }
          codRecord.getField("CHAR_CASE").setString(
              fldRsFldFormat.getCharacterCase() == CharacterCase.upperCase ? "U"
                  : fldRsFldFormat.getCharacterCase() == CharacterCase.lowerCase ? "L"
                      : "N");
        }
      }

      sumSet.setTrace(false);
      // Backwards because of the deletes: a sort row whose FLD_ID has no output field is dropped,
      // and each remaining one takes FLD_NAME from its field for display in atpSortTable.
      for (int i = sumSet.recordCount() - 1; i >= 0; i--) {
        Record record = sumSet.getRecord(i);
        int loc = fldSet.locate(0, "FLD_ID",
            record.getField("FLD_ID").getString(), 0);
        if (loc >= 0) {
          record.getField("FLD_NAME").setString(
              fldSet.getRecord(loc).getField("FLD_NAME").getString());
        } else {
          sumSet.delete(i);
        }
      }

      templetDataSet.mergeChanges(true);
      DataSetHelper.loadFromRecordSet(templetDataSet, atpSet);
      fieldSet.mergeChanges(true);
      DataSetHelper.loadFromRecordSet(fieldSet, fldSet);
      atpCondDataSet.mergeChanges(true);
      DataSetHelper.loadFromRecordSet(atpCondDataSet, codSet);
      atpSumDataSet.mergeChanges(true);
      DataSetHelper.loadFromRecordSet(atpSumDataSet, sumSet);
      // Each set starts on its first row so the button updates at the end read a real row.
      fieldSet.first();
      atpCondDataSet.first();
      atpSumDataSet.first();
      // Tree items are the model fields plus every C-kind output field without SUM_OPR; the same
      // list backs both design trees.
      ArrayList items = new ArrayList();
      ConditionItemsHelper.load(items, this.fieldRecordSet, this);
      for (int i = 0; i < fldSet.recordCount(); i++) {
        Record record = fldSet.getRecord(i);
        if (record.getField("FLD_KIND").getString().equals("C")
            && record.getField("SUM_OPR").getString().length() == 0) {
          ConditionItemsHelper.load(items, record, this);
        }
      }
      this.bindingTreePanel.setItems(items);
      this.conditionTreePanel.setItems(items);

      // The trees are stored as text in BND_TREE and COND_TREE and rebuilt from getBytes, the
      // reverse of new String(marshal()) used by the run and save actions; both directions use the
      // platform default charset.
      Record atpRecord = atpSet.getRecord(0);
      ConditionTree bdTree = new ConditionTree();
      bdTree.unmarshal(atpRecord.getField("BND_TREE").getString().getBytes());
      this.bindingTreePanel.setTree(bdTree);
      ConditionTree condTree = new ConditionTree();
      condTree.unmarshal(atpRecord.getField("COND_TREE").getString().getBytes());
      this.conditionTreePanel.setTree(condTree);
    }
    // All three design toolbars are refreshed for the newly loaded rows.
    updateLineButtons();
    updateRowButtons();
    updateResultButtons();
  }

  /**
   * Rebuilds the run card for a templet. It always discards the old result and spread data sets
   * and closes the drilldown and chart panels; with null it only resets the spread box, the link
   * menu, the filter and the sort list. Otherwise it reads the templet header, builds result
   * columns, filter and sort items, configures the spread view and printing, runs an active
   * drilldown or chart panel, and selects the view named by DSP_MODE.
   */
  private void applyFieldSets(RecordSet[] resultSets) {
    // Detached first so neither widget is left on the data set about to be closed.
    dataTable.setDataSet(null);
    sumListPanel.setDataSet(null);

    if (chartDataSet != null) {
      chartDataSet.close();
    }
    // A fresh read-only set per templet, because buildMeta below defines its columns from this
    // templet's fields and sums.
    chartDataSet = new StorageDataSet();
    chartDataSet.setEditable(false);
    if (spreadedDataSet != null) {
      spreadedDataSet.close();
      spreadedDataSet.setDataSet(null);
    }
    // The old spread view is closed and cut off from its source before a new one replaces it.
    spreadedDataSet = new TdDataSet();
    spreadedDataSet.setEditable(false);
    // Both panels are closed; the view actions and the run hook check isOpen and isPrepared before
    // using them again.
    mdTablePanel.close();
    chartPanel.close();

    if (resultSets == null) {
      // Unticking by doClick runs SpreadedCheckActionListener, which rebuilds the link menu
      // itself; when the box is already clear the menu is rebuilt directly.
      if (autoRefreshCheckBox.isSelected()) {
        autoRefreshCheckBox.doClick();
      } else {
        rebuildObjectMenu();
      }
      filterPanel.setTree(null);
      sortListPanel.setList(null);
      sortListPanel.setItems(null);
    } else {
      // Same order as applyRecordSets: template, fields, sums (atpCondDataSet), sorts (atpSumDataSet).
      RecordSet atpSet = resultSets[0];
      RecordSet fldSet = resultSets[1];
      RecordSet sumSet = resultSets[2];
      RecordSet sorSet = resultSets[3];

      Record atpRecord = atpSet.getRecord(0);
      // A null MAX_ROWS becomes 0, which refreshMaxRows treats as not set.
      maxRows = atpRecord.getField("MAX_ROWS").isNull() ? 0
          : atpRecord.getField("MAX_ROWS").getInt();
      String keyFml = atpRecord.getField("KEY_FML").getString();
      String valFml = atpRecord.getField("VAL_FML").getString();
      String tdKey = atpRecord.getField("TD_KEY").getString();
      String tdCodeTbl = atpRecord.getField("TD_CODE_TBL").getString();
      String tdArgType = atpRecord.getField("TD_ARG_TYPE").getString();
      String defaultTd = atpRecord.getField("DFLT_TD").getString();
      String rptId = atpRecord.getField("RPT_ID").getString();
      String dspMode = atpRecord.getField("DSP_MODE").getString();
      analyzerId = atpRecord.getField("DFLT_MDA_ID").getString();
      chartId = atpRecord.getField("DFLT_CHT_ID").getString();

      // Builds the result columns from the fields and sums; a failure is printed and the rest of
      // the run card is still configured.
      try {
        DataSetHelper.buildMeta(chartDataSet, fldSet, sumSet);
      } catch (Exception e) {
        System.out.println(ExceptionFormat.format(e));
      }

      dataTable.setDataSet(chartDataSet);
      sumListPanel.setDataSet(chartDataSet);
      sumListPanel.setList(sumSet);
      // No sums: the sum item is unticked by click, which hides sumPanel through its listener, and
      // disabled. With sums it is enabled and, if needed, ticked by click so the sum panel shows.
      if (sumSet.recordCount() == 0) {
        if (separatorAnchorMenuItem.isSelected()) {
          separatorAnchorMenuItem.doClick();
        }
        separatorAnchorMenuItem.setEnabled(false);
      } else {
        separatorAnchorMenuItem.setEnabled(true);
        if (!separatorAnchorMenuItem.isSelected()) {
          separatorAnchorMenuItem.doClick();
        }
      }

      // The run filter gets the same item list as the design trees: model fields plus C-kind
      // output fields without SUM_OPR.
      ArrayList items = new ArrayList();
      ConditionItemsHelper.load(items, this.fieldRecordSet, this);
      for (int i = 0; i < fldSet.recordCount(); i++) {
        Record record = fldSet.getRecord(i);
        if (record.getField("FLD_KIND").getString().equals("C")
            && record.getField("SUM_OPR").getString().length() == 0) {
          ConditionItemsHelper.load(items, record, this);
        }
      }
      filterPanel.setItems(items);
      ConditionTree condTree = new ConditionTree();
      condTree.unmarshal(atpRecord.getField("COND_TREE").getString().getBytes());
      filterPanel.setTree(condTree);

      // Only S-kind fields of a sortable type become sort choices; BLOB, CLOB and OBJECT fields
      // are left out.
      ArrayList fields = new ArrayList();
      for (int i = 0; i < fldSet.recordCount(); i++) {
        Record record = fldSet.getRecord(i);
        String fld_kind = record.getField("FLD_KIND").getString();
        String dataType = record.getField("DATA_TYPE").getString();
        if (fld_kind.equals("S")
            && !dataType.equals(com.jalratro.workbench.config.types.DataType.BLOB)
            && !dataType.equals(com.jalratro.workbench.config.types.DataType.CLOB)
            && !dataType.equals(com.jalratro.workbench.config.types.DataType.OBJECT)) {
          fields.add(new SortItem(record.getField("FLD_ID").getString(),
              record.getField("FLD_NAME").getString()));
        }
      }
      sortListPanel.setItems(fields);
      // The templet's stored sort rows, FLD_ID and TREND each, become the initial sort list. The
      // user may change it in sortListPanel before each refresh without editing atpSumDataSet.
      SortList sorList = new SortList();
      for (int i = 0; i < sorSet.recordCount(); i++) {
        Record record = sorSet.getRecord(i);
        String fld_id = record.getField("FLD_ID").getString();
        String trend = record.getField("TREND").getString();
        sorList.add(new SortNode(fld_id, trend));
      }
      sortListPanel.setList(sorList);
      refreshMaxRows();

      // The save-to-file box is offered only when the SYSTEM.FILE attribute is enabled.
      this.saveToFileCheck.setVisible(this.exporting);

      // Default table header arrangement.
      dataTable
          .setMultiLineHeaderMode(JdbTable.MultiLineHeaderMode.highlight);
      // The header settings are reset to these defaults for every templet, so options from a
      // previous code table do not carry over; they are set again below only when this templet's
      // code table supplies them.
      dataTable.setHeaderFixedLineCount(-1);
      dataTable.setHeaderGroupMap(null);
      dataTable.setHeaderGroupColumnName(null);

      // Spread (cross-tab) settings.
      spreadedDataSet
          .setArrangeType(tdArgType.equals("C") ? TdArrangeType.byColumn
              : TdArrangeType.byValue);
      // TD_ARG_TYPE C arranges by column and any other value by value. KEY_FML and VAL_FML are
      // '|'-separated lists. Example: VAL_FML "AMT=SUM|QTY" sets value columns "AMT=SUM" and "QTY"
      // and enabled columns "AMT" and "QTY", since each enabled entry is cut at its first '='.
      spreadedDataSet.setKeyColumns(keyFml.split("\\|"));
      String[] prepares = valFml.split("\\|");
      spreadedDataSet.setValueColumns(prepares);
      // prepares is cloned so the array already given to setValueColumns keeps its '=' suffixes
      // while the copy is cut.
      String[] enable = prepares.clone();
      for (int i = 0; i < enable.length; i++) {
        int index = enable[i].indexOf('=');
        enable[i] = index >= 0 ? enable[i].substring(0, index) : enable[i];
      }
      spreadedDataSet.setEnabledValueColumns(enable);
      spreadedDataSet.setExpandedKeyName(tdKey);
      // A spread key with a code table takes the table's keys, captions and default key as
      // expanded values. Each key is converted to the data type of the TD_KEY column of
      // chartDataSet, so that name must be one of the result columns.
      if (tdCodeTbl.length() > 0 && tdKey.length() > 0) {
        int type = chartDataSet.getColumn(tdKey).getDataType();
        ArrayList keys = CodeTable.defaultCodeTable.getKeys(tdCodeTbl);
        ArrayList<Variant> variants = new ArrayList<Variant>();
        for (int i = 0; i < keys.size(); i++) {
          Variant v = new Variant();
          v.setAsObject(keys.get(i), type);
          variants.add(v);
        }
        spreadedDataSet.setExpandedKeyValues(variants);
        HashMap captions = CodeTable.defaultCodeTable
            .getCaptions(tdCodeTbl);
        HashMap<Variant, String> tdCaptions = new HashMap<Variant, String>();
        for (Object key : captions.keySet()) {
          Variant v = new Variant();
          v.setAsObject(key, type);
          tdCaptions.put(v, (String) captions.get(key));
        }
        spreadedDataSet.setExpandedKeyCaptions(tdCaptions);
        // String, BigDecimal and Date defaults go into the Variant through their matching setter;
        // a Date becomes a java.sql.Date with the same millisecond value.
        Object value = CodeTable.defaultCodeTable.getDefaultKey(tdCodeTbl);
        if (value != null) {
          Variant variant = new Variant();
          if (value instanceof String) {
            variant.setString((String) value);
          } else if (value instanceof BigDecimal) {
            variant.setBigDecimal((BigDecimal) value);
          } else if (value instanceof Date) {
            variant.setDate(new java.sql.Date(((Date) value).getTime()));
          }
          spreadedDataSet.setDefaultExpandedKeyValue(variant);
        }

        // Header arrangement from the code table's spread options.
        HashMap spreadedOptionMap = CodeTable.defaultCodeTable
            .getSpreadedOptions(tdCodeTbl);
        // The code table's header options replace the defaults only when all four of them are
        // present.
        if (spreadedOptionMap != null) {
          JdbTable.MultiLineHeaderMode multiLineHeaderMode = (JdbTable.MultiLineHeaderMode) spreadedOptionMap
              .get("multiLineHeaderMode");
          Integer headerFixedLineCount = (Integer) spreadedOptionMap
              .get("headerFixedLineCount");
          ArrayList headerGroupMap = (ArrayList) spreadedOptionMap
              .get("headerGroupMap");
          String headerGroupColumnName = (String) spreadedOptionMap
              .get("headerGroupColumnName");
          if (multiLineHeaderMode != null && headerFixedLineCount != null
              && headerGroupMap != null && headerGroupColumnName != null) {
            dataTable.setMultiLineHeaderMode(multiLineHeaderMode);
            dataTable.setHeaderFixedLineCount(headerFixedLineCount);
            dataTable.setHeaderGroupMap(headerGroupMap);
            dataTable.setHeaderGroupColumnName(headerGroupColumnName);
          }
        }
      }

      // Spreading is offered only when key columns, value columns and an expanded key name are all
      // set.
      if (this.spreadedDataSet.getKeyColumns().length > 0
          && this.spreadedDataSet.getValueColumns().length > 0
          && this.spreadedDataSet.getExpandedKeyName().length() > 0) {
        autoRefreshCheckBox.setEnabled(true);
      } else {
        autoRefreshCheckBox.setEnabled(false);
      }
      // DFLT_TD read as true ticks the box by click, whose listener switches the table to the
      // spread view and rebuilds the link menu; otherwise the menu is rebuilt here for the plain
      // result.
      if (this.autoRefreshCheckBox.isEnabled() && BoolStr.getBoolean(defaultTd)) {
        autoRefreshCheckBox.doClick();
      } else {
        rebuildObjectMenu();
      }
      if (rptId.length() > 0) {
        // The builder reads parameterListPanel and the chartDataSet field when the report is built,
        // so it uses the data set of the latest run.
        this.printAction.reportAction = Report.buildReportAction(
            printButton, rptId, new Report.Builder() {
              public void build(String actNO,
                  VariantHolder<HashMap<String, Object>> parameterHolder,
                  VariantHolder<Object> dataSetHolder) {
                // Build the report parameters.
                parameterHolder.value = Report.buildParametersFromRow(
                    parameterListPanel.getEditSet(), null);
                // Build the input data set.
                dataSetHolder.value = chartDataSet;
              }
            });
        this.printAction.setEnabled(true);
      } else {
        this.printAction.reportAction = null;
        this.printAction.setEnabled(false);
      }
      // When the drilldown or chart view is already selected, that panel is run at once on the
      // new, still empty chartDataSet with the templet's MDA_ID or CHT_ID.
      if (this.mdTableModeButton.isSelected()) {
        HashMap<String, Object> parameter = new HashMap<String, Object>();
        parameter.put("GRID_ID", this.dataTable.getID());
        parameter.put("MDA_ID", this.analyzerId);
        this.mdTablePanel.run(this.chartDataSet, parameter);
      } else if (this.chartModeButton.isSelected()) {
        HashMap<String, Object> parameter = new HashMap<String, Object>();
        parameter.put("GRID_ID", this.dataTable.getID());
        parameter.put("CHT_ID", this.chartId);
        this.chartPanel.run(this.chartDataSet, parameter);
      }
      // DSP_MODE MD or CT clicks the drilldown or chart toggle when it is not yet selected; in
      // every other case the table toggle is clicked if it is not selected. The click runs the
      // view action, which prepares the panel if needed and switches the result card.
      if (dspMode.equals("MD") && !this.mdTableModeButton.isSelected()) {
        this.mdTableModeButton.doClick();
      } else if (dspMode.equals("CT") && !this.chartModeButton.isSelected()) {
        this.chartModeButton.doClick();
      } else if (!this.tableModeButton.isSelected()) {
        this.tableModeButton.doClick();
      }
    }
  }

  /**
   * Sets the spinner value and range from the templet's MAX_ROWS, the default and the cap for the
   * current save-to-file choice. Example: MAX_ROWS null, default 1000, mandatory 500, box clear:
   * value min(1000, 500) = 500, range 1 to 500. With the box ticked and activeMaxRows 0: value
   * 1000, range 0 to Integer.MAX_VALUE.
   */
  private void refreshMaxRows() {
    // init max rows.
    int maxRows = this.maxRows <= 0 ? defaultMaxRows : this.maxRows;
    // The local maxRows declared just above shadows the field; a default of 0 or less makes it 0
    // here.
    if (maxRows <= 0) {
      maxRows = 0;
    }
    // With saveToFileCheck selected the cap is activeMaxRows, otherwise mandatoryMaxRows. A cap of
    // 0 or less means no cap.
    int limit = this.saveToFileCheck.isSelected() ? this.activeMaxRows
        : this.mandatoryMaxRows;
    if (limit > 0) {
      maxRows = Math.min(maxRows, limit);
    }
    this.maxRowsSpinner.setValue(maxRows);

    SpinnerNumberModel model = (SpinnerNumberModel) this.maxRowsSpinner.getModel();
    if (limit > 0) {
      model.setMinimum(1);
      model.setMaximum(limit);
    } else {
      model.setMinimum(0);
      model.setMaximum(Integer.MAX_VALUE);
    }
  }

  /**
   * Appends the field current in fieldDataSet to the output fields as an S-kind field with
   * expression ENT_ID.FLD_ID. A FLD_ID already in fieldSet gets the first free suffix _2, _3 and
   * so on; example: AMT and AMT_2 taken gives AMT_3, while the expression keeps the original AMT.
   * Posting runs checkFieldRow, which assigns LINE_NUM one past the current maximum.
   */
  private void addFieldFromEntity() {
    if (!fieldDataSet.inBounds()) {
      return;
    }
    String entId = fieldDataSet.getString("ENT_ID");
    String fldId = fieldDataSet.getString("FLD_ID");
    String expr = new StringBuilder().append(entId).append(".").append(fldId).toString();
    DataRow keys = new DataRow(fieldSet, new String[] {"FLD_ID"});
    keys.setString("FLD_ID", fldId);
    // locate moves fieldSet's cursor; the insert below starts from the last row whichever row the
    // search left current.
    if (fieldSet.locate(keys, 32)) {
      // Fix ID if conflict
      for (int i = 2;; i++) {
        keys.setString("FLD_ID", new StringBuilder().append(fldId).append("_").append(i).toString());
        if (!fieldSet.locate(keys, 32)) {
          fldId = new StringBuilder().append(fldId).append("_").append(i).toString();
          break;
        }
      }
    }
    fieldSet.last();
    // insertRow runs AtpFldDataSetEditListener.inserted, which sets FLD_KIND C; the FLD_KIND S set
    // below replaces it.
    fieldSet.insertRow(false);
    fieldSet.setString("FLD_ID", fldId);
    fieldSet.setString("FLD_RS_ID", fieldDataSet.getString("FLD_RS_ID"));
    fieldSet.setString("FLD_NAME", fieldDataSet.getString("FLD_NAME"));
    fieldSet.setString("DATA_TYPE", fieldDataSet.getString("DATA_TYPE"));
    fieldSet.setBigDecimal("DATA_LEN", fieldDataSet.getBigDecimal("DATA_LEN"));
    fieldSet.setBigDecimal("DATA_DEC", fieldDataSet.getBigDecimal("DATA_DEC"));
    fieldSet.setBigDecimal("WIDTH", fieldDataSet.getBigDecimal("WIDTH"));
    fieldSet.setString("CHAR_CASE", fieldDataSet.getString("CHAR_CASE"));
    fieldSet.setString("EXPRESSION", expr);
    fieldSet.setString("CODE_TBL", fieldDataSet.getString("CODE_TBL"));
    fieldSet.setString("FLD_KIND", "S");

    fieldSet.post();
  }

  /**
   * Adds a sum row for the current output field. FLD_ID gets the first free suffix .0, .1 and so
   * on, so AMT becomes AMT.0 and a second sum of AMT becomes AMT.1, while EXPRESSION keeps the
   * plain FLD_ID that ties the row to its field. NUMBER fields start with SUM and all others with
   * MAX.
   */
  private void addSummaryField() {
    if (!fieldSet.inBounds()) {
      return;
    }
    String fldId = fieldSet.getString("FLD_ID");
    String expr = fldId;
    DataRow keys = new DataRow(atpCondDataSet, "FLD_ID");
    int j = 0;
    for (;;) {
      // Fix ID if conflict
      keys.setString("FLD_ID", new StringBuilder().append(fldId).append(".").append(j).toString());
      if (!atpCondDataSet.locate(keys, 32)) {
        fldId += "." + j;
        break;
      }
      j++;
    }
    atpCondDataSet.last();
    atpCondDataSet.insertRow(false);
    atpCondDataSet.setString("FLD_ID", fldId);
    atpCondDataSet.setString("FLD_RS_ID", fieldSet.getString("FLD_RS_ID"));
    atpCondDataSet.setString("FLD_NAME", fieldSet.getString("FLD_NAME"));
    atpCondDataSet.setString("DATA_TYPE", fieldSet.getString("DATA_TYPE"));
    atpCondDataSet.setBigDecimal("DATA_LEN", fieldSet.getBigDecimal("DATA_LEN"));
    atpCondDataSet.setBigDecimal("DATA_DEC", fieldSet.getBigDecimal("DATA_DEC"));
    atpCondDataSet.setBigDecimal("WIDTH", fieldSet.getBigDecimal("WIDTH"));
    atpCondDataSet.setString("CHAR_CASE", fieldSet.getString("CHAR_CASE"));
    atpCondDataSet.setString("SUM_OPR",
        fieldSet.getString("DATA_TYPE").equals(com.jalratro.workbench.config.types.DataType.NUMBER)
            ? "SUM"
            : "MAX");
    atpCondDataSet.setString("EXPRESSION", expr);

    // Posting runs checkSummaryRow, which fills LINE_NUM one past MAX_LINE_NUM when it is null.
    atpCondDataSet.post();

    updateRowButtons();
  }

  /**
   * Adds a sort row for the current output field when it is S-kind and not yet sorted; a second
   * request for the same FLD_ID does nothing. TREND starts as A.
   */
  private void addTrendField() {
    if (fieldSet.getRowCount() == 0 || !fieldSet.getString("FLD_KIND").equals("S")) {
      return;
    }
    String fldId = fieldSet.getString("FLD_ID");
    DataRow keys = new DataRow(atpSumDataSet, "FLD_ID");
    keys.setString("FLD_ID", fldId);
    if (atpSumDataSet.locate(keys, 32)) {
      return;
    }

    // atpSumDataSet is built with inserts disabled, so insertion is switched on only around this
    // one insert and off again after the post.
    atpSumDataSet.setEnableInsert(true);
    atpSumDataSet.last();
    atpSumDataSet.insertRow(false);
    atpSumDataSet.setString("FLD_ID", fldId);

    atpSumDataSet.setString("FLD_NAME", fieldSet.getString("FLD_NAME"));
    atpSumDataSet.setString("TREND", "A");
    
    atpSumDataSet.post();
    
    atpSumDataSet.setEnableInsert(false);
    
    updateResultButtons();
  }
  
  /**
   * Called by AtpDataSetEditListener before a templet row is added or updated. A blank ATP_NUM or
   * ATP_NAME throws ColumnRequiredException naming the column and the field to focus, so the post
   * fails.
   */
  private void checkAtpRow(ReadWriteRow atpRow, ReadRow oldRow) throws Exception {
    if (atpRow.getString("ATP_NUM").length() == 0) {
      throw new ColumnRequiredException(atpRow.getColumn("ATP_NUM"), atpNumField);
    }
    if (atpRow.getString("ATP_NAME").length() == 0) {
      throw new ColumnRequiredException(atpRow.getColumn("ATP_NAME"), atpNameField);
    }
  }
  
  private void checkFieldRow(ReadWriteRow fldRow, ReadRow oldRow) throws Exception {
    if (fieldSet.isNull("FLD_ID")) {
      throw new ColumnRequiredException(fldRow.getColumn("FLD_ID"), fieldTable);
    }
    if (fieldSet.getString("FLD_RS_ID").length() == 0) {
      if (fieldSet.isNull("DATA_TYPE")) {
        throw new ColumnRequiredException(fldRow.getColumn("DATA_TYPE"), fieldTable);
      }
      if (fieldSet.isNull("DATA_LEN")) {
        throw new ColumnRequiredException(fldRow.getColumn("DATA_LEN"), fieldTable);
      }
      if (fieldSet.isNull("DATA_DEC")) { 
        fieldSet.setBigDecimal("DATA_DEC", BigDecimal.ZERO);
      }
      if (fieldSet.isNull("WIDTH")) { 
        fieldSet.setBigDecimal("WIDTH", BigDecimal.ZERO);
      }
      if (fieldSet.isNull("CHAR_CASE")) { 
        fieldSet.setString("CHAR_CASE", "N");
      }
    }
    if (fieldSet.isNull("LINE_NUM")) {
      fieldSet.setBigDecimal("LINE_NUM", fieldSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
    }
  }
  
  /**
   * Sum counterpart of checkFieldRow: the column checks use the row passed in, the LINE_NUM
   * default uses atpCondDataSet's current row, and a failure names atpSumTable as the component to
   * focus.
   */
  private void checkSummaryRow(ReadWriteRow atpRow, ReadRow oldRow) throws Exception {
    if (atpRow.isNull("FLD_ID")) {
      throw new ColumnRequiredException(atpRow.getColumn("FLD_ID"), atpSumTable);
    }
    if (atpRow.getString("FLD_RS_ID").length() == 0) {
      if (atpRow.isNull("DATA_TYPE")) {
        throw new ColumnRequiredException(atpRow.getColumn("DATA_TYPE"), atpSumTable);
      }
      if (atpRow.isNull("DATA_LEN")) {
        throw new ColumnRequiredException(atpRow.getColumn("DATA_LEN"), atpSumTable);
      }
      if (atpRow.isNull("DATA_DEC")) { 
        atpRow.setBigDecimal("DATA_DEC", BigDecimal.ZERO);
      }
      if (atpRow.isNull("WIDTH")) {
        atpRow.setBigDecimal("WIDTH", BigDecimal.ZERO);
      }
      if (atpRow.isNull("CHAR_CASE")) { 
        atpRow.setString("CHAR_CASE", "N");
      }
    }
    if (atpCondDataSet.isNull("LINE_NUM")) {
      atpCondDataSet.setBigDecimal("LINE_NUM", 
          atpCondDataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
    }
  }
  
  /**
   * Sort rows need nothing but a LINE_NUM, which defaults to one past MAX_LINE_NUM of
   * atpSumDataSet.
   */
  private void checkTrendRow(ReadWriteRow snpRow, ReadRow oldRow) throws Exception {
    if (atpSumDataSet.isNull("LINE_NUM")) {
      atpSumDataSet.setBigDecimal("LINE_NUM", 
          atpSumDataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
    }
  }

  /**
   * Creates every data set and component. The data sets come first because the bound components
   * below attach to them; columns are described by setModel with table and column names, and each
   * *_DESC column is a pick list that shows a DESCRIPTION for its stored code. The toolbar order
   * built here is relied on by the constructor and setDetailMode.
   */
  private void buildComponents() throws TooManyListenersException {

    // The code-list data sets start without rows; applyLoadedData fills them later, and the pick
    // lists below read CODE and DESCRIPTION from them.
    dataTypeDataSet = new StorageDataSet();
    charCaseDataSet = new StorageDataSet();
    sumOprDataSet = new StorageDataSet();
    atpTypeDataSet = new StorageDataSet();

    codeTableDataSet = new StorageDataSet();
    tdArgTypeDataSet = new StorageDataSet();
    trendDataSet = new StorageDataSet();
    dfltTdDataSet = new StorageDataSet();

    fldKindDataSet = new StorageDataSet();
    dspModeDataSet = new StorageDataSet();

    almFldDataSet = new StorageDataSet(); {
      // Moving to another entity refilters fieldDataSet, so the field table follows the entity
      // table.
      almFldDataSet.addNavigationListener(new AlmEntDataSetNavigationListener());
      Column column1 = new Column();
      column1.setModel("SYS_ALM_ENT.ENT_ID");

      Column column2 = new Column();
      column2.setModel("SYS_ALM_ENT.LINE_NUM");
      column2.setVisible(0);

      Column column3 = new Column();
      column3.setModel("SYS_ALM_ENT.ENT_TYPE");
      column3.setVisible(0);

      Column column4 = new Column();
      column4.setModel("SYS_ALM_ENT.TBL_ID");
      column4.setVisible(0);

      Column column5 = new Column();
      column5.setModel("SYS_SUB_ALM.SUB_ALM_NAME");
      column5.setVisible(0);

      Column column6 = new Column();
      column6.setModel("SYS_ALM_ENT.ENT_NAME");

      almFldDataSet.setColumns(new Column[] {column1, column2,
          column3, column4, column5, column6});
      almFldDataSet.open();
    }

    fieldDataSet = new StorageDataSet(); {
      // The row filter keeps only fields of the current entity; refilter() in the entity
      // navigation listener applies it again after each move.
      fieldDataSet.addRowFilterListener(
          new AlmFldDataSetRowFilterListener());
      Column column0 = new Column();
      column0.setModel("SYS_ALM_FLD.ENT_ID");
      column0.setVisible(0);

      Column column1 = new Column();
      column1.setModel("SYS_ALM_FLD.FLD_ID");

      Column column2 = new Column();
      column2.setModel("SYS_ALM_FLD.LINE_NUM");
      column2.setVisible(0);

      Column column3 = new Column();
      column3.setModel("SYS_ALM_FLD.FLD_RS_ID");
      column3.setVisible(0);

      Column column4 = new Column();
      column4.setModel("SYS_ALM_FLD.FLD_NAME");

      Column column5 = new Column();
      column5.setModel("SYS_ALM_FLD.DATA_TYPE");
      column5.setVisible(0);

      Column column5a = new Column();
      column5a.setModel("SYS_CODE_DESC.DATA_TYPE_DESC");
      // Pick list: DATA_TYPE_DESC shows the DESCRIPTION from dataTypeDataSet, and choosing one
      // writes the matching CODE to DATA_TYPE. The other *_DESC columns in this method follow the
      // same pattern with their own code lists.
      column5a.setPickList(
          new PickListDescriptor(dataTypeDataSet, new String[] {"CODE"},
              new String[] {"DESCRIPTION"}, new String[] {"DATA_TYPE"},
              "DESCRIPTION", true));

      Column column6 = new Column();
      column6.setModel("SYS_ALM_FLD.DATA_LEN");

      Column column7 = new Column();
      column7.setModel("SYS_ALM_FLD.DATA_DEC");

      Column column8 = new Column();
      column8.setModel("SYS_ALM_FLD.WIDTH");

      Column column9 = new Column();
      column9.setModel("SYS_ALM_FLD.CHAR_CASE");
      column9.setVisible(0);

      Column column9a = new Column();
      column9a.setModel("SYS_CODE_DESC.CHAR_CASE_DESC");
      column9a.setPickList(
          new PickListDescriptor(charCaseDataSet, new String[] {"CODE"},
              new String[] {"DESCRIPTION"}, new String[] {"CHAR_CASE"},
              "DESCRIPTION", true));

      Column column10 = new Column();
      column10.setModel("SYS_ALM_FLD.CODE_TBL");
      // CODE_TBL offers the PHRASE values of codeTableDataSet as a list of choices.
      column10.setItemList(
          new ItemListDescriptor(codeTableDataSet,"PHRASE", true));

      Column column11 = new Column();
      column11.setModel("SYS_ALM_FLD.EDT_FML");
      column11.setVisible(0);

      fieldDataSet.setColumns(new Column[] {column0, column1, column2,
          column3, column4, column5, column5a, column6,
          column7, column8, column9, column9a, column10,
          column11});
      fieldDataSet.open();
    }

    templetDataSet = new StorageDataSet(); {
      // templetDataSet holds one row for the record being edited. All design fields and combo boxes
      // further down bind to it by column name, so the names used there must match the columns
      // declared here.
      templetDataSet.addDataChangeListener(
          new AtpDataSetDataChangeListener());
      templetDataSet.addEditListener(new AtpDataSetEditListener());
      Column column1 = new Column();
      column1.setModel("SYS_ATP.ATP_NUM");

      Column column2 = new Column();
      column2.setModel("SYS_ATP.ATP_NAME");

      Column column3 = new Column();
      // Changing ATP_TYPE also sets USER_ID: the session user for U and Global.GLOBAL_ID for any
      // other type.
      column3.addColumnChangeListener(
          new AtpDataSetAtpTypeColumnChangeListener());
      column3.setModel("SYS_ATP.ATP_TYPE");

      Column column3a = new Column();
      column3a.setModel("SYS_CODE_DESC.ATP_TYPE_DESC");
      column3a.setPickList(
            new PickListDescriptor(atpTypeDataSet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"ATP_TYPE"},
                "DESCRIPTION", true));

      Column column4 = new Column();
      column4.setModel("SYS_ATP.USER_ID");

      Column column5 = new Column();
      // PRIV_ID gets a validator that fills PRIV_NAME and a custom edit that opens the privilege
      // selection dialog.
      column5.addColumnChangeListener(
          new AtpDataSetPrivIdColumnChangeListener());
      column5.addColumnCustomEditListener(
          new AtpDataSetAtpPrivIdColumnCustomEditListener());
      column5.setModel("SYS_ATP.PRIV_ID");

      Column column5a = new Column();
      column5a.setModel("SYS_PRIVILEGE.PRIV_NAME");

      Column column6 = new Column();
      column6.setModel("SYS_ATP.BND_TREE");

      Column column7 = new Column();
      column7.setModel("SYS_ATP.COND_TREE");

      Column column8 = new Column();
      column8.setModel("SYS_ATP.MAX_ROWS");

      Column column9 = new Column();
      column9.setModel("SYS_ATP.KEY_FML");

      Column column10 = new Column();
      column10.setModel("SYS_ATP.VAL_FML");

      Column column11 = new Column();
      column11.setModel("SYS_ATP.TD_KEY");

      Column column12 = new Column();
      column12.setModel("SYS_ATP.TD_CODE_TBL");
      column12.setItemList(
            new ItemListDescriptor(codeTableDataSet,"PHRASE", true));

      Column column13 = new Column();
      column13.setModel("SYS_ATP.TD_ARG_TYPE");

      Column column13a = new Column();
      column13a.setModel("SYS_CODE_DESC.TD_ARG_TYPE_DESC");
      column13a.setPickList(
            new PickListDescriptor(tdArgTypeDataSet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"TD_ARG_TYPE"},
                "DESCRIPTION", true));

      Column column14 = new Column();
      column14.setModel("SYS_ATP.DFLT_TD");

      Column column14a = new Column();
      column14a.setModel("SYS_CODE_DESC.DFLT_TD_DESC");
      column14a.setPickList(
            new PickListDescriptor(dfltTdDataSet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"DFLT_TD"},
                "DESCRIPTION", true));

      Column column15 = new Column();
      column15.setModel("SYS_ATP.RPT_ID");

      Column column16 = new Column();
      column16.setModel("SYS_ATP.DSP_MODE");

      Column column16a = new Column();
      column16a.setModel("SYS_CODE_DESC.DSP_MODE_DESC");
      column16a.setPickList(
            new PickListDescriptor(dspModeDataSet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"DSP_MODE"},
                "DESCRIPTION", true));

      Column column17 = new Column();
      column17.setModel("SYS_ATP.DFLT_MDA_ID");

      Column column18 = new Column();
      column18.setModel("SYS_ATP.DFLT_CHT_ID");

      Column column19 = new Column();
      column19.setModel("SYS_ATP.REMARKS");

      templetDataSet.setColumns(new Column[] {column1, column2, column3,
          column3a, column4, column5, column5a, column6, column7,
          column8, column9, column10, column11, column12, column13,
          column13a, column14, column14a, column15,
          column16, column16a, column17, column18, column19});
      templetDataSet.open();
    }

    fieldSet = new StorageDataSet(); {
      // Listeners mark the templet dirty, check and complete posted rows, cascade deletes to sum
      // and sort rows, and keep the field toolbar in step with the current row.
      fieldSet.addDataChangeListener(
          new AtpFldDataSetDataChangeListener());
      fieldSet.addEditListener(new AtpFldDataSetEditListener());
      fieldSet.addNavigationListener(new AtpFldDataSetNavigationListener());
      Column column1 = new Column();
      column1.setModel("SYS_ATP_FLD.FLD_ID");

      Column column2 = new Column();
      column2.setModel("SYS_ATP_FLD.LINE_NUM");

      Column column3 = new Column();
      column3.setModel("SYS_ATP_FLD.FLD_KIND");
      column3.setVisible(0);

      Column column3a = new Column();
      column3a.setModel("SYS_CODE_DESC.FLD_KIND_DESC");
      column3a.setPickList(
          new PickListDescriptor(fldKindDataSet, new String[] {"CODE"},
              new String[] {"DESCRIPTION"}, new String[] {"FLD_KIND"},
              "DESCRIPTION", true));

      Column column4 = new Column();
      column4.setModel("SYS_ATP_FLD.FLD_RS_ID");

      Column column5 = new Column();
      column5.setModel("SYS_ATP_FLD.FLD_NAME");

      Column column6 = new Column();
      column6.setModel("SYS_ATP_FLD.DATA_TYPE");
      column6.setVisible(0);

      Column column6a = new Column();
      column6a.setModel("SYS_CODE_DESC.DATA_TYPE_DESC");
      column6a.setPickList(
            new PickListDescriptor(dataTypeDataSet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"DATA_TYPE"},
                "DESCRIPTION", true));

      Column column7 = new Column();
      column7.setModel("SYS_ATP_FLD.DATA_LEN");

      Column column8 = new Column();
      column8.setModel("SYS_ATP_FLD.DATA_DEC");

      Column column9 = new Column();
      column9.setModel("SYS_ATP_FLD.WIDTH");

      Column column10 = new Column();
      column10.setModel("SYS_ATP_FLD.CHAR_CASE");
      column10.setVisible(0);

      Column column10a = new Column();
      column10a.setModel("SYS_CODE_DESC.CHAR_CASE_DESC");
      column10a.setPickList(
            new PickListDescriptor(charCaseDataSet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"CHAR_CASE"},
                "DESCRIPTION", true));

      Column column11 = new Column();
      column11.setModel("SYS_ATP_FLD.CODE_TBL");
      column11.setItemList(
            new ItemListDescriptor(codeTableDataSet,"PHRASE", true));

      Column column12 = new Column();
      column12.setModel("SYS_ATP_FLD.SUM_OPR");
      column12.setVisible(0);

      Column column12a = new Column();
      column12a.setModel("SYS_CODE_DESC.SUM_OPR_DESC");
      column12a.setPickList(
          new PickListDescriptor(sumOprDataSet, new String[] {"CODE"},
              new String[] {"DESCRIPTION"}, new String[] {"SUM_OPR"},
              "DESCRIPTION", true));

      Column column13 = new Column();
      column13.setModel("SYS_ATP_FLD.EXPRESSION");

      Column column14 = new Column();
      column14.setVisible(0);
      column14.setModel("SYS_ATP_FLD.LINE_NUM");
      // MAX_LINE_NUM and MIN_LINE_NUM aggregate LINE_NUM over the whole data set, since no group
      // column is given; checkFieldRow and updateLineButtons read them from the current row.
      column14.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
      column14.setCalcType(2);
      column14.setColumnName("MAX_LINE_NUM");

      Column column15 = new Column();
      column15.setVisible(0);
      column15.setAgg(new AggDescriptor(null, "LINE_NUM", new MinAggOperator()));
      column15.setCalcType(2);
      column15.setModel("SYS_ATP_FLD.LINE_NUM");
      column15.setColumnName("MIN_LINE_NUM");

      // The order in this array, not the order of declaration, is the column order of the data set
      // and therefore of fieldTable. LINE_NUM (column2) sits after the descriptive columns, and
      // the two aggregates come last.
      fieldSet.setColumns(new Column[] {column1, column3,
          column3a, column5, column12, column12a, column13, column4,
          column6, column6a, column7, column8, column9, column10,
          column10a, column11, column2, column14, column15});
      fieldSet.open();
    }

    atpCondDataSet = new StorageDataSet(); {
      // atpCondDataSet takes the AtpSum listener classes and the sum toolbar handlers, while
      // atpSumDataSet below takes the AtpSort ones.
      atpCondDataSet.addNavigationListener(
          new AtpSumDataSetNavigationListener());
      atpCondDataSet.addDataChangeListener(
          new AtpSumDataSetDataChangeListener());
      atpCondDataSet.addEditListener(new AtpSumDataSetEditListener());
      Column column1 = new Column();
      column1.setModel("SYS_ATP_SUM.FLD_ID");

      Column column2 = new Column();
      column2.setModel("SYS_ATP_SUM.LINE_NUM");

      Column column3 = new Column();
      column3.setModel("SYS_ATP_SUM.FLD_RS_ID");
      column3.setVisible(0);

      Column column4 = new Column();
      column4.setModel("SYS_ATP_SUM.FLD_NAME");

      Column column5 = new Column();
      column5.setModel("SYS_ATP_SUM.DATA_TYPE");
      column5.setVisible(0);

      Column column5a = new Column();
      column5a.setModel("SYS_CODE_DESC.DATA_TYPE_DESC");
      column5a.setPickList(
            new PickListDescriptor(dataTypeDataSet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"DATA_TYPE"},
                "DESCRIPTION", true));

      Column column6 = new Column();
      column6.setModel("SYS_ATP_SUM.DATA_LEN");

      Column column7 = new Column();
      column7.setModel("SYS_ATP_SUM.DATA_DEC");

      Column column8 = new Column();
      column8.setModel("SYS_ATP_SUM.WIDTH");

      Column column9 = new Column();
      column9.setModel("SYS_ATP_SUM.CHAR_CASE");
      column9.setVisible(0);

      Column column9a = new Column();
      column9a.setModel("SYS_CODE_DESC.CHAR_CASE_DESC");
      column9a.setPickList(
            new PickListDescriptor(charCaseDataSet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"CHAR_CASE"},
                "DESCRIPTION", true));

      Column column10 = new Column();
      column10.setModel("SYS_ATP_SUM.SUM_OPR");
      column10.setVisible(0);

      Column column10a = new Column();
      column10a.setModel("SYS_CODE_DESC.SUM_OPR_DESC");
      column10a.setPickList(
          new PickListDescriptor(sumOprDataSet, new String[] {"CODE"},
              new String[] {"DESCRIPTION"}, new String[] {"SUM_OPR"},
              "DESCRIPTION", true));

      Column column11 = new Column();
      column11.setModel("SYS_ATP_SUM.EXPRESSION");

      Column column12 = new Column();
      column12.setVisible(0);
      // Same MAX/MIN pair as in fieldSet, here giving the LINE_NUM range of the sum rows.
      column12.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
      column12.setCalcType(2);
      column12.setModel("SYS_ATP_SUM.LINE_NUM");
      column12.setColumnName("MAX_LINE_NUM");

      Column column13 = new Column();
      column13.setVisible(0);
      column13.setAgg(new AggDescriptor(null, "LINE_NUM", new MinAggOperator()));
      column13.setCalcType(2);
      column13.setModel("SYS_ATP_SUM.LINE_NUM");
      column13.setColumnName("MIN_LINE_NUM");

      atpCondDataSet.setColumns(new Column[] {column1, column3, column4,
          column5, column5a, column6, column7, column8,
          column9, column9a, column10, column10a, column11,
          column2, column12, column13});
      atpCondDataSet.open();
    }

    atpSumDataSet = new StorageDataSet(); {
      atpSumDataSet.addNavigationListener(
          new AtpSortDataSetNavigationListener());
      atpSumDataSet.addDataChangeListener(
          new AtpSortDataSetDataChangeListener());
      atpSumDataSet.addEditListener(new AtpSortDataSetEditListener());
      // Inserts stay off except inside addTrendField; FLD_ID and FLD_NAME are read-only, so only
      // LINE_NUM and TREND are edited in the sort table.
      atpSumDataSet.setEnableInsert(false);
      Column column1 = new Column();
      column1.setEditable(false);
      column1.setModel("SYS_ATP_SORT.FLD_ID");

      Column column2 = new Column();
      column2.setModel("SYS_ATP_SORT.LINE_NUM");

      Column column3 = new Column();
      column3.setEditable(false);
      column3.setModel("SYS_ATP_FLD.FLD_NAME");

      Column column4 = new Column();
      column4.setModel("SYS_ATP_SORT.TREND");
      column4.setVisible(0);

      Column column4a = new Column();
      column4a.setModel("SYS_CODE_DESC.TREND_DESC");
      column4a.setPickList(
          new PickListDescriptor(trendDataSet, new String[] {"CODE"},
              new String[] {"DESCRIPTION"}, new String[] {"TREND"},
              "DESCRIPTION", true));

      Column column5 = new Column();
      column5.setVisible(0);
      column5.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
      column5.setCalcType(2);
      column5.setModel("SYS_ATP_SORT.LINE_NUM");
      column5.setColumnName("MAX_LINE_NUM");

      Column column6 = new Column();
      column6.setVisible(0);
      column6.setAgg(new AggDescriptor(null, "LINE_NUM", new MinAggOperator()));
      column6.setCalcType(2);
      column6.setModel("SYS_ATP_SORT.LINE_NUM");
      column6.setColumnName("MIN_LINE_NUM");

      atpSumDataSet.setColumns(new Column[] {column1, column3, column4,
          column4a, column2, column5, column6});
      atpSumDataSet.open();
    }

    setTitle(DataModel.getDefault().getCaption("SYS_ALM"));
    // The frame's close box only fires the closing event; internalFrameClosing decides whether and
    // when to dispose.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    setClosable(true);
    addInternalFrameListener(new ThisInternalFrameListener());
    setIconifiable(true);
    setMaximizable(true);
    setResizable(true);

    {
      statusPanel = new JPanel();
      getContentPane().add(statusPanel, "South");
      statusPanel.setLayout(new BorderLayout());
    }

    {
      // Toolbar order: close, refresh, design and run toggles, view, save as, new, save, cancel,
      // delete, the three view toggles, print, export, the spread box and the templet selector,
      // with separators between groups. setDetailMode hides the separator after view, save as,
      // cancel and delete by index, and the constructor captures export through the spread box and
      // inserts the drilldown and chart items after the box.
      toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
      getContentPane().add(toolBar, "North");

      {
        closeButton = new JButton();
        closeButton.setAction(closeAction);
        closeButton.setText("");
        toolBar.add(closeButton);
      }

      toolBar.addSeparator();

      {
        refreshButton = new JButton();
        refreshButton.setAction(refreshAction);
        refreshButton.setText("");
        toolBar.add(refreshButton);
      }
      toolBar.addSeparator();

      {
        designModeButton = new JToggleButton();
        modeButtonGroup.add(designModeButton);
        designModeButton.setAction(designModeAction);
        designModeButton.setText("");
        toolBar.add(designModeButton);
      }

      {
        runModeButton = new JToggleButton();
        modeButtonGroup.add(runModeButton);
        runModeButton.setAction(runModeAction);
        runModeButton.setText("");
        toolBar.add(runModeButton);
      }

      toolBar.addSeparator();

      {
        viewButton = new JButton();
        viewButton.setAction(viewAction);
        viewButton.setText("");
        toolBar.add(viewButton);

        viewPopupMenu = new JPopupMenu();
        attachPopupMenu(viewButton, viewPopupMenu);

        {
          parameterMenuItem = new JCheckBoxMenuItem();
          parameterMenuItem.addActionListener(
              new ParameterMenuItemActionListener());
          // The three panel items start ticked, matching the panels, which start visible.
          parameterMenuItem.setSelected(true);
          parameterMenuItem.setText(DataModel.getDefault().getCaption("PARAMETER"));
          viewPopupMenu.add(parameterMenuItem);
        }

        {
          filterMenuItem = new JCheckBoxMenuItem();
          filterMenuItem.addActionListener(
              new FilterMenuItemActionListener());
          filterMenuItem.setSelected(true);
          filterMenuItem.setText(DataModel.getDefault().getCaption("FILTER"));
          viewPopupMenu.add(filterMenuItem);
        }

        {
          // This sum item also marks where the link section of the menu begins; rebuildObjectMenu
          // keeps everything up to and including it.
          separatorAnchorMenuItem = new JCheckBoxMenuItem();
          separatorAnchorMenuItem.addActionListener(
              new SumMenuItemActionListener());
          separatorAnchorMenuItem.setSelected(true);
          separatorAnchorMenuItem.setText(DataModel.getDefault().getCaption("SUM"));
          viewPopupMenu.add(separatorAnchorMenuItem);
        }
      }

      toolBar.addSeparator();

      {
        saveAsButton = new JButton();
        saveAsButton.setAction(saveAsAction);
        saveAsButton.setText("");
        toolBar.add(saveAsButton);
      }
      toolBar.addSeparator();

      {
        newAtpButton = new JButton();
        newAtpButton.setAction(newAction);
        newAtpButton.setText("");
        toolBar.add(newAtpButton);
      }

      {
        saveAtpButton = new JButton();
        saveAtpButton.setAction(saveAction);
        saveAtpButton.setText("");
        toolBar.add(saveAtpButton);
      }

      {
        cancelButton = new JButton();
        cancelButton.setAction(cancelAction);
        cancelButton.setText("");
        toolBar.add(cancelButton);
      }
      toolBar.addSeparator();

      {
        deleteAtpButton = new JButton();
        deleteAtpButton.setAction(deleteAction);
        deleteAtpButton.setText("");
        toolBar.add(deleteAtpButton);
      }
      toolBar.addSeparator();

      {
        tableModeButton = new JToggleButton();
        tableModeButton.setAction(tableModeAction);
        tableModeButton.setText("");
        toolBar.add(tableModeButton);
      }

      {
        mdTableModeButton = new JToggleButton();
        mdTableModeButton.setAction(mdTableModeAction);
        mdTableModeButton.setText("");
        toolBar.add(mdTableModeButton);
      }
      {
        chartModeButton = new JToggleButton();
        chartModeButton.setAction(chartModeAction);
        chartModeButton.setText("");
        toolBar.add(chartModeButton);
      }
      toolBar.addSeparator();

      {
        printButton = new JButton();
        printButton.setAction(printAction);
        printButton.setText("");
        toolBar.add(printButton);
      }
      toolBar.addSeparator();

      {
        exportButton = new JButton();
        exportButton.setAction(exportAction);
        exportButton.setText("");
        toolBar.add(exportButton);
      }
      toolBar.addSeparator();

      {
        // Its action only swaps the table's data set and rebuilds the link menu; no request is
        // sent.
        autoRefreshCheckBox = new JCheckBox();
        toolBar.add(autoRefreshCheckBox);
        autoRefreshCheckBox.addActionListener(
                new SpreadedCheckActionListener());
        autoRefreshCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
      }
      toolBar.addSeparator();

      {
        atpSelectPanel = new JPanel();
        GridBagLayout atpSelectLayout = new GridBagLayout();
        atpSelectLayout.columnWidths = new int[]{0, 0, 5, 0, 0};
        atpSelectPanel.setLayout(atpSelectLayout);
        toolBar.add(atpSelectPanel);

        {
          templetLabel = new JLabel();
          atpSelectPanel.add(templetLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                  GridBagConstraints.CENTER, GridBagConstraints.NONE,
                  new Insets(0, 0, 0, 0), 0, 0));
          templetLabel.setText(DataModel.getDefault().getLabel("TEMPLET"));
        }

        {
          templetComboBox = new JComboBox();
          // An empty prototype keeps the combo from measuring its items for its preferred width;
          // the 1.0 x weight of its grid cell gives it the spare width instead.
          templetComboBox.setPrototypeDisplayValue("");
          templetComboBox.addItemListener(new AtpComboItemListener());
          atpSelectPanel.add(templetComboBox,
              new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                  GridBagConstraints.CENTER,
                  GridBagConstraints.HORIZONTAL,
                  new Insets(0, 0, 0, 0), 0, 0));
        }

        {
          saveToFileCheck = new JCheckBox();
          // Ticking or clearing the box changes which cap applies, so the spinner range is
          // recomputed.
          saveToFileCheck.addItemListener(new SaveToFileCheckItemListener());
          saveToFileCheck.setText(DataModel.getDefault().getCaption("SAVE_TO_FILE"));
          atpSelectPanel.add(saveToFileCheck, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                  GridBagConstraints.CENTER, GridBagConstraints.NONE,
                  new Insets(0, 0, 0, 0), 0, 0));
        }

        {
          maxRowsLabel = new JLabel();
          atpSelectPanel.add(maxRowsLabel, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
                  GridBagConstraints.CENTER, GridBagConstraints.NONE,
                  new Insets(0, 0, 0, 0), 0, 0));
          maxRowsLabel.setText(DataModel.getDefault().getLabel("MAX_ROWS"));
        }

        {
          // The spinner's text field is given seven columns of width.
          maxRowsSpinner = new JSpinner();
          ((JSpinner.DefaultEditor)maxRowsSpinner.getEditor()).
          getTextField().setColumns(7);
          atpSelectPanel.add(maxRowsSpinner, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                  GridBagConstraints.CENTER, GridBagConstraints.NONE,
                  new Insets(0, 0, 0, 0), 0, 0));
        }
      }
    }

    {
      // Two cards, named runPane and designPanel; setDetailMode shows one of them by the
      // component's name.
      cardPanel = new JPanel();
      cardPanel.setLayout(new CardLayout());
      getContentPane().add(cardPanel);

      {
        runPane = new JSplitPane();
        runPane.setName("runPane");
        cardPanel.add(runPane, runPane.getName());
        runPane.setOneTouchExpandable(true);
        runPane.setOrientation(JSplitPane.VERTICAL_SPLIT);

        {
          runBottomPanel = new JPanel();
          runBottomPanel.setLayout(new BorderLayout());
          runPane.setBottomComponent(runBottomPanel);

          {
            resultPanel = new JPanel();
            resultPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("RESULT"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
            runBottomPanel.add(resultPanel, BorderLayout.CENTER);
            // A second CardLayout, keyed by component name, for the three result views:
            // "resultTablePane", "mdTablePanel" and "chartPanel". The table pane is added first
            // and so is shown first.
            resultPanel.setLayout(new CardLayout(0, 0));

            {
              resultTablePane = new TableScrollPane();
              resultTablePane.setName("resultTablePane");
              resultPanel.add(resultTablePane, resultTablePane.getName());

              {
                dataTable = new JdbTable();
                dataTable.addMouseListener(
                    new ResultTableMouseListener());
                dataTable.setEditable(false);
                // chartDataSet is still null here; applyFieldSets gives the table its real result
                // set later.
                dataTable.setDataSet(chartDataSet);
                resultTablePane.setViewportView(dataTable);
                // Preferred size in row heights, 35 wide and 10 tall, so it scales with the table
                // font.
                resultTablePane.setPreferredSize(
                    new Dimension(
                        dataTable.getRowHeight() *35,
                        dataTable.getRowHeight() *10));
              }
            }

            {
              mdTablePanel = MdTablePanel.newInstance();
              mdTablePanel.setName("mdTablePanel");
              // A zero preferred size keeps the other cards from enlarging the result area, since
              // CardLayout sizes to its largest card.
              mdTablePanel.setPreferredSize(new Dimension(0, 0));
              resultPanel.add(mdTablePanel, mdTablePanel.getName());
            }

            {
              chartPanel = ChartPanel.newInstance();
              chartPanel.setName("chartPanel");
              chartPanel.setPreferredSize(new Dimension(0, 0));
              resultPanel.add(chartPanel, chartPanel.getName());
            }
          }

          {
            sumPanel = new JPanel();
            runBottomPanel.add(sumPanel, BorderLayout.SOUTH);
            GridBagLayout sumLayout = new GridBagLayout();
            // Grid columns 0 and 2 and row 1 are empty 5-pixel spacers around the list in cell (1,
            // 0).
            sumLayout.rowHeights = new int[]{0, 5};
            sumLayout.columnWidths = new int[]{5, 0, 5};
            sumPanel.setLayout(sumLayout);
            sumPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SUM"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));

            {
              sumListPanel = new SumListPanel();
              sumPanel.add(sumListPanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0,
                  GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                  new Insets(0, 0, 0, 0), 0, 0));
           }
          }
        }

        {
          runTopPanel = new JPanel();
          runTopPanel.setLayout(new BorderLayout());
          runPane.setTopComponent(runTopPanel);

          {
            filterSplitPane = new JSplitPane();
            // The filter tree gets 80% of extra width and the sort list the rest.
            filterSplitPane.setResizeWeight(0.8);
            filterSplitPane.setOneTouchExpandable(true);
            filterSplitPane.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("FILTER_CONDITIONS"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
            runTopPanel.add(filterSplitPane);

            {
              filterPanel = new ConditionTreePanel();
              filterSplitPane.setLeftComponent(filterPanel);
            }

            {
              sortListPanel = new SortListPanel();
              filterSplitPane.setRightComponent(sortListPanel);
            }
          }

          {
            parameterPanel = new JPanel();
            runTopPanel.add(parameterPanel, BorderLayout.NORTH);
            GridBagLayout parameterLayout = new GridBagLayout();
            parameterLayout.columnWidths = new int[]{5, 0, 5};
            parameterLayout.rowHeights = new int[]{0, 5};
            parameterPanel.setLayout(parameterLayout);
            parameterPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("PARAMETER"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));

            {
              parameterListPanel = new ParameterListPanel();
              parameterPanel.add(parameterListPanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0,
                  GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                  new Insets(0, 0, 0, 0), 0, 0));
            }
          }
        }
      }

      /******** Design ********/
      {
        designPanel = new JPanel();
        designPanel.setName("designPanel");
        designPanel.setLayout(new BorderLayout());
        cardPanel.add(designPanel, designPanel.getName());

        {
          atpPanel = new JPanel();
          GridBagLayout atpLayout = new GridBagLayout();
          atpLayout.rowHeights = new int[]{0, 5};
          // Columns 0, 3, 6 and 9 are 5-pixel spacers separating the label and field pairs in
          // columns 1-2, 4-5 and 7-8.
          atpLayout.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
          atpPanel.setLayout(atpLayout);
          atpPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SYS_ATP"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
          designPanel.add(atpPanel, BorderLayout.NORTH);

          {
            atpNumLabel = new JLabel();
            atpNumLabel.setText(DataModel.getDefault().getLabel("SYS_ATP.ATP_NUM"));
            // The ATP_NUM and ATP_NAME labels use the active caption colour; they are the two
            // columns checkAtpRow requires.
            atpNumLabel.setForeground(SystemColor.activeCaption);
            atpPanel.add(atpNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
          }

          {
            atpNumField = new JdbTextField();
            atpNumField.setDataSet(templetDataSet);
            atpNumField.setColumnName("ATP_NUM");
            atpNumField.setColumns(15);
            atpPanel.add(atpNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
          }

          {
            atpNameLabel = new JLabel();
            atpNameLabel.setForeground(SystemColor.activeCaption);
            atpNameLabel.setText(DataModel.getDefault().getLabel("SYS_ATP.ATP_NAME"));
            atpPanel.add(atpNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
          }

          {
            atpNameField = new JdbTextField();
            atpNameField.setDataSet(templetDataSet);
            atpNameField.setColumnName("ATP_NAME");
            atpNameField.setColumns(30);
            atpPanel.add(atpNameField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
          }

          {
            atpTypeLabel = new JLabel();
            atpTypeLabel.setText(DataModel.getDefault().getLabel("SYS_ATP.ATP_TYPE"));
            atpPanel.add(atpTypeLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
          }

          {
            atpTypeComboBox = new JdbComboBox();
            atpTypeComboBox.setDataSet(templetDataSet);
            atpTypeComboBox.setColumnName("ATP_TYPE_DESC");
            // Ten 'A' characters set the box's preferred width.
            atpTypeComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
            atpPanel.add(atpTypeComboBox, new GridBagConstraints(8, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
          }
        }

        {
          designTabbedPane = new JTabbedPane();
          designPanel.add(designTabbedPane);

          {
            outputSplitPane = new JSplitPane();
            outputSplitPane.setOneTouchExpandable(true);
            // The entity side of the output tab takes 30% of extra width, the output field side
            // 70%.
            outputSplitPane.setResizeWeight(0.3);
            designTabbedPane.addTab(DataModel.getDefault().getCaption("OUTPUT"), null, outputSplitPane, null);

            {
              almSplitPane = new JSplitPane();
              almSplitPane.setOneTouchExpandable(true);
              almSplitPane.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SYS_ALM_ENT"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
              // Entity table above, entity fields below; the entity table takes 20% of extra
              // height.
              almSplitPane.setResizeWeight(0.2);
              almSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
              outputSplitPane.setLeftComponent(almSplitPane);

              {
                almEntTablePane = new TableScrollPane();
                almSplitPane.setLeftComponent(almEntTablePane);

                {
                  almEntTable = new JdbTable();
                  almEntTable.setEditable(false);
                  almEntTable.setDataSet(almFldDataSet);
                  almEntTablePane.setViewportView(almEntTable);
                  almEntTablePane.setPreferredSize(
                      new Dimension(
                          almEntTable.getRowHeight() *5,
                          almEntTable.getRowHeight() *5));
                }
              }

              {
                almFldPanel = new JPanel();
                almFldPanel.setLayout(new BorderLayout());
                almFldPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SYS_ALM_FLD"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
                almSplitPane.setRightComponent(almFldPanel);

                {
                  almFldToolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
                  almFldPanel.add(almFldToolBar, BorderLayout.NORTH);

                  {
                    toAtpFieldButton = new JButton();
                    toAtpFieldButton.setToolTipText(DataModel.getDefault().getCaption("OUTPUT"));
                    toAtpFieldButton.addActionListener(new ToAtpFieldButtonActionListener());
                    toAtpFieldButton.setIcon(
                        new ImageIcon(
                            getClass().getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/export.png")));
                    almFldToolBar.add(toAtpFieldButton);
                  }

                  {
                    allToAtpFieldButton = new JButton();
                    allToAtpFieldButton.setToolTipText(DataModel.getDefault().getCaption("OUTPUT_ALL"));
                    allToAtpFieldButton.addActionListener(new AllToAtpFieldButtonActionListener());
                    allToAtpFieldButton.setIcon(
                        new ImageIcon(
                            getClass().getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/exportAll.png")));
                    almFldToolBar.add(allToAtpFieldButton);
                  }
                }
                {
                  almFldTablePane = new TableScrollPane();
                  almFldPanel.add(almFldTablePane, BorderLayout.CENTER);

                  {
                    almFldTable = new JdbTable();
                    almFldTable.setEditable(false);
                    almFldTable.setDataSet(fieldDataSet);
                    almFldTablePane.setViewportView(almFldTable);
                    almFldTablePane.setPreferredSize(
                        new Dimension(almFldTable.getRowHeight() * 5, almFldTable.getRowHeight() * 5));
                  }
                }
              }
            }

            {
              atpFldSplitPane = new JSplitPane();
              atpFldSplitPane.setOneTouchExpandable(true);
              // fieldTable on top keeps 80% of any extra height; the sum and sort panels share
              // the rest.
              atpFldSplitPane.setResizeWeight(0.8);
              atpFldSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
              outputSplitPane.setRightComponent(atpFldSplitPane);

              {
                atpFldPanel = new JPanel();
                atpFldPanel.setLayout(new BorderLayout());
                atpFldPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SYS_ATP_FLD"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
                atpFldSplitPane.setLeftComponent(atpFldPanel);

                {
                  atpFldToolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
                  atpFldPanel.add(atpFldToolBar, BorderLayout.NORTH);

                  {
                    newFieldButton = new JButton();
                    newFieldButton.setToolTipText(DataModel.getDefault().getCaption("NEW"));
                    newFieldButton.addActionListener(new NewFieldButtonActionListener());
                    newFieldButton.setIcon(
                        new ImageIcon(
                            getClass().getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/add.png")));
                    atpFldToolBar.add(newFieldButton);
                  }

                  atpFldToolBar.addSeparator();

                  {
                    deleteFieldButton = new JButton();
                    deleteFieldButton.setToolTipText(DataModel.getDefault().getCaption("DELETE"));
                    deleteFieldButton.addActionListener(new DeleteFieldButtonActionListener());
                    deleteFieldButton.setIcon(
                        new ImageIcon(
                            getClass().getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/delete.png")));
                    atpFldToolBar.add(deleteFieldButton);
                  }

                  atpFldToolBar.addSeparator();

                  {
                    moveUpFieldButton = new JButton();
                    moveUpFieldButton.setToolTipText(DataModel.getDefault().getCaption("MOVE_UP"));
                    moveUpFieldButton.addActionListener(new MoveUpFieldButtonActionListener());
                    moveUpFieldButton.setIcon(new ImageIcon(
                          getClass().getClassLoader().getResource(
                              "com/jalratro/workbench/resources/buttons/moveUp.png")));
                    atpFldToolBar.add(moveUpFieldButton);
                  }

                  {
                    moveDownFieldButton = new JButton();
                    moveDownFieldButton.setToolTipText(DataModel.getDefault().getCaption("MOVE_DOWN"));
                    moveDownFieldButton.addActionListener(new MoveDownFieldButtonActionListener());
                    moveDownFieldButton.setIcon(new ImageIcon(
                        getClass().getClassLoader().getResource(
                            "com/jalratro/workbench/resources/buttons/moveDown.png")));
                    atpFldToolBar.add(moveDownFieldButton);
                  }

                  atpFldToolBar.addSeparator();

                  {
                    toSumFieldButton = new JButton();
                    toSumFieldButton.setToolTipText(DataModel.getDefault().getCaption("SUM"));
                    toSumFieldButton.addActionListener(new ToSumFieldButtonActionListener());
                    toSumFieldButton.setIcon(
                        new ImageIcon(
                            getClass().getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/sum.png")));
                    atpFldToolBar.add(toSumFieldButton);
                  }

                  {
                    toSortFieldButton = new JButton();
                    toSortFieldButton.setToolTipText(DataModel.getDefault().getCaption("SORT"));
                    toSortFieldButton.addActionListener(new ToSortFieldButtonActionListener());
                    toSortFieldButton.setIcon(
                        new ImageIcon(
                            getClass().getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/sort.png")));
                    atpFldToolBar.add(toSortFieldButton);
                  }
                }

                {
                  atpFldTablePane = new TableScrollPane();
                  atpFldPanel.add(atpFldTablePane, BorderLayout.CENTER);

                  {
                    fieldTable = new JdbTable();
                    fieldTable.setDataSet(fieldSet);
                    atpFldTablePane.setViewportView(fieldTable);
                    atpFldTablePane.setPreferredSize(
                        new Dimension(fieldTable.getRowHeight() *5, fieldTable.getRowHeight() *10));
                  }
                }
              }

              {
                sumSortSplitPane = new JSplitPane();
                sumSortSplitPane.setOneTouchExpandable(true);
                // Sum and sort panels share extra width evenly.
                sumSortSplitPane.setResizeWeight(0.5);
                atpFldSplitPane.setRightComponent(sumSortSplitPane);

                {
                  atpSumPanel = new JPanel();
                  atpSumPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SYS_ATP_SUM"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
                  atpSumPanel.setLayout(new BorderLayout());
                  sumSortSplitPane.setLeftComponent(atpSumPanel);

                  {
                    atpSumToolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
                    atpSumPanel.add(atpSumToolBar, BorderLayout.NORTH);

                    {
                      newSumFieldButton = new JButton();
                      newSumFieldButton.setToolTipText(DataModel.getDefault().getCaption("NEW"));
                      newSumFieldButton.addActionListener(new NewSumFieldButtonActionListener());
                      newSumFieldButton.setIcon(
                          new ImageIcon(
                              getClass().getClassLoader().getResource(
                                  "com/jalratro/workbench/resources/buttons/add.png")));
                      atpSumToolBar.add(newSumFieldButton);
                    }

                    atpSumToolBar.addSeparator();

                    {
                      deleteSumFieldButton = new JButton();
                      deleteSumFieldButton.setToolTipText(DataModel.getDefault().getCaption("DELETE"));
                      deleteSumFieldButton.addActionListener(new DeleteSumFieldButtonActionListener());
                      deleteSumFieldButton.setIcon(
                          new ImageIcon(
                              getClass().getClassLoader().getResource(
                                  "com/jalratro/workbench/resources/buttons/delete.png")));
                      atpSumToolBar.add(deleteSumFieldButton);
                    }

                    atpSumToolBar.addSeparator();

                    {
                      moveUpSumFieldButton = new JButton();
                      moveUpSumFieldButton.setToolTipText(DataModel.getDefault().getCaption("MOVE_UP"));
                      moveUpSumFieldButton.addActionListener(new MoveUpSumFieldButtonActionListener());
                      moveUpSumFieldButton.setIcon(
                          new ImageIcon(
                              getClass().getClassLoader().getResource(
                                  "com/jalratro/workbench/resources/buttons/moveUp.png")));
                      atpSumToolBar.add(moveUpSumFieldButton);
                    }

                    {
                      moveDownSumFieldButton = new JButton();
                      moveDownSumFieldButton.setToolTipText(DataModel.getDefault().getCaption("MOVE_DOWN"));
                      moveDownSumFieldButton.addActionListener(new MoveDownSumFieldButtonActionListener());
                      moveDownSumFieldButton.setIcon(
                          new ImageIcon(
                              getClass().getClassLoader().getResource(
                                  "com/jalratro/workbench/resources/buttons/moveDown.png")));
                      atpSumToolBar.add(moveDownSumFieldButton);
                    }
                  }

                  {
                    atpSumTablePane = new TableScrollPane();
                    atpSumPanel.add(atpSumTablePane, BorderLayout.CENTER);

                    {
                      atpSumTable = new JdbTable();
                      atpSumTable.setDataSet(atpCondDataSet);
                      atpSumTablePane.setViewportView(atpSumTable);
                      atpSumTablePane.setPreferredSize(
                          new Dimension(atpSumTable.getRowHeight() *5, atpSumTable.getRowHeight() *3));
                    }
                  }
                }

                {
                  atpSortPanel = new JPanel();
                  atpSortPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SYS_ATP_SORT"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
                  atpSortPanel.setLayout(new BorderLayout());
                  sumSortSplitPane.setRightComponent(atpSortPanel);

                  {
                    atpSortToolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
                    atpSortPanel.add(atpSortToolBar, BorderLayout.NORTH);

                    {
                      deleteSortFieldButton = new JButton();
                      deleteSortFieldButton.setToolTipText(DataModel.getDefault().getCaption("DELETE"));
                      deleteSortFieldButton.addActionListener(new DeleteSortFieldButtonActionListener());
                      deleteSortFieldButton.setIcon(
                          new ImageIcon(
                              getClass().getClassLoader().getResource(
                                  "com/jalratro/workbench/resources/buttons/delete.png")));
                      atpSortToolBar.add(deleteSortFieldButton);
                    }

                    atpSortToolBar.addSeparator();

                    {
                      moveUpSortFieldButton = new JButton();
                      moveUpSortFieldButton.setToolTipText(DataModel.getDefault().getCaption("MOVE_UP"));
                      moveUpSortFieldButton.addActionListener(new MoveUpSortFieldButtonActionListener());
                      moveUpSortFieldButton.setIcon(
                          new ImageIcon(
                              getClass().getClassLoader().getResource(
                                  "com/jalratro/workbench/resources/buttons/moveUp.png")));
                      atpSortToolBar.add(moveUpSortFieldButton);
                    }

                    {
                      moveDownSortFieldButton = new JButton();
                      moveDownSortFieldButton.setToolTipText(DataModel.getDefault().getCaption("MOVE_DOWN"));
                      moveDownSortFieldButton.addActionListener(new MoveDownSortFieldButtonActionListener());
                      moveDownSortFieldButton.setIcon(
                          new ImageIcon(
                              getClass().getClassLoader().getResource(
                                  "com/jalratro/workbench/resources/buttons/moveDown.png")));
                      atpSortToolBar.add(moveDownSortFieldButton);
                    }
                  }

                  {
                    atpSortTablePane = new TableScrollPane();
                    atpSortPanel.add(atpSortTablePane, BorderLayout.CENTER);

                    {
                      atpSortTable = new JdbTable();
                      atpSortTable.setDataSet(atpSumDataSet);
                      atpSortTablePane.setViewportView(atpSortTable);
                      atpSortTablePane.setPreferredSize(
                          new Dimension(atpSortTable.getRowHeight() *5, atpSortTable.getRowHeight() *3));
                    }
                  }
                }
              }
            }
          }

          {
            bindingTreePanel = new ConditionTreePanel();
            // Both tree changes and the panel's "data" property mark the templet dirty while in
            // design mode.
            bindingTreePanel.addChangeListener(
                new AtpBndTreePanelConditionTreeChangeListener());
            bindingTreePanel.addPropertyChangeListener(
                new AtpBndTreePanelPropertyChangeListener());
            designTabbedPane.addTab(DataModel.getDefault().getCaption("SYS_ATP.BND_TREE"), null, bindingTreePanel, null);
          }

          {
            conditionTreePanel = new ConditionTreePanel();
            conditionTreePanel.addChangeListener(
                new AtpCondTreePanelConditionTreeChangeListener());
            designTabbedPane.addTab(DataModel.getDefault().getCaption("SYS_ATP.COND_TREE"), null, conditionTreePanel, null);
          }

          {
            basicInfoPanel = new JPanel();
            GridBagLayout basicInfoLayout = new GridBagLayout();
            // Odd rows 1 to 11 hold the fields and even rows are 5-pixel gaps; row 12 holds
            // fillerPanel, whose y weight of 1.0 pushes all rows to the top.
            basicInfoLayout.rowHeights = new int[]{5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
            basicInfoLayout.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
            basicInfoPanel.setLayout(basicInfoLayout);
            designTabbedPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicInfoPanel, null);

            {
              privIdLabel = new JLabel();
              basicInfoPanel.add(privIdLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                  GridBagConstraints.WEST, GridBagConstraints.NONE,
                  new Insets(0, 0, 0, 0), 0, 0));
              privIdLabel.setText(DataModel.getDefault().getLabel("SYS_ATP.PRIV_ID"));
            }

            {
              privIdPanel = new JPanel();
              privIdPanel.setLayout(new BorderLayout());
              basicInfoPanel.add(privIdPanel, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
                  GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                  new Insets(0, 0, 0, 0), 0, 0));

              {
                privIdField = new JdbTextField();
                privIdField.setDataSet(templetDataSet);
                privIdField.setColumnName("PRIV_ID");
                privIdField.setColumns(15);
                privIdPanel.add(privIdField);
              }

              {
                privIdButton = new JdbButton();
                privIdButton.setDataSet(templetDataSet);
                privIdButton.setMargin(new Insets(0, 0, 0, 0));
                privIdButton.setIcon(
                    new ImageIcon(
                        getClass().getClassLoader().getResource(
                            "com/jalratro/workbench/resources/buttons/find.png")));
                privIdButton.setColumnName("PRIV_ID");
                privIdPanel.add(privIdButton, BorderLayout.EAST);
              }
            }

            {
              privNameLabel = new JLabel();
              basicInfoPanel.add(privNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                  GridBagConstraints.WEST, GridBagConstraints.NONE,
                  new Insets(0, 0, 0, 0), 0, 0));
              privNameLabel.setText(DataModel.getDefault().getLabel("SYS_PRIVILEGE.PRIV_NAME"));
            }

            {
              privNameField = new JdbTextField();
              privNameField.setDataSet(templetDataSet);
              // Read-only; PRIV_NAME is filled by the PRIV_ID validator.
              privNameField.setEditable(false);
              privNameField.setColumnName("PRIV_NAME");
              basicInfoPanel.add(privNameField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
                  GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                  new Insets(0, 0, 0, 0), 0, 0));
              privNameField.setColumns(15);
            }

            {
              atpMaxRowsLabel = new JLabel();
              atpMaxRowsLabel.setText(DataModel.getDefault().getLabel("SYS_ATP.MAX_ROWS"));
              basicInfoPanel.add(atpMaxRowsLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
                  GridBagConstraints.WEST, GridBagConstraints.NONE,
                  new Insets(0, 0, 0, 0), 0, 0));
            }

            {
              atpMaxRowsField = new JdbTextField();
              atpMaxRowsField.setDataSet(templetDataSet);
              atpMaxRowsField.setColumnName("MAX_ROWS");
              atpMaxRowsField.setColumns(5);
              basicInfoPanel.add(atpMaxRowsField, new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0,
                  GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                  new Insets(0, 0, 0, 0), 0, 0));
            }

            {
              keyFmlLabel = new JLabel();
              keyFmlLabel.setText(DataModel.getDefault().getLabel("SYS_ATP.KEY_FML"));
              basicInfoPanel.add(keyFmlLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                  GridBagConstraints.WEST, GridBagConstraints.NONE,
                  new Insets(0, 0, 0, 0), 0, 0));
            }

            {
              keyFmlField = new JdbTextField();
              keyFmlField.setDataSet(templetDataSet);
              keyFmlField.setColumnName("KEY_FML");
              // The formula fields span seven grid columns, 2 to 8, across all three label and
              // field pairs.
              basicInfoPanel.add(keyFmlField, new GridBagConstraints(2, 3, 7, 1, 0.0, 0.0,
                  GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                  new Insets(0, 0, 0, 0), 0, 0));
            }

            {
              valFmlLabel = new JLabel();
              valFmlLabel.setText(DataModel.getDefault().getLabel("SYS_ATP.VAL_FML"));
              basicInfoPanel.add(valFmlLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
                  GridBagConstraints.WEST, GridBagConstraints.NONE,
                  new Insets(0, 0, 0, 0), 0, 0));
            }

            {
              valFmlField = new JdbTextField();
              valFmlField.setDataSet(templetDataSet);
              valFmlField.setColumnName("VAL_FML");
              basicInfoPanel.add(valFmlField, new GridBagConstraints(2, 5, 7, 1, 0.0, 0.0,
                  GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                  new Insets(0, 0, 0, 0), 0, 0));
            }

            {
              tdKeyLabel = new JLabel();
              tdKeyLabel.setText(DataModel.getDefault().getLabel("SYS_ATP.TD_KEY"));
              basicInfoPanel.add(tdKeyLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
                  GridBagConstraints.WEST, GridBagConstraints.NONE,
                  new Insets(0, 0, 0, 0), 0, 0));
            }

            {
              tdKeyField = new JdbTextField();
              tdKeyField.setDataSet(templetDataSet);
              tdKeyField.setColumnName("TD_KEY");
              basicInfoPanel.add(tdKeyField, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0,
                  GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                  new Insets(0, 0, 0, 0), 0, 0));
            }

            {
              tdCodeTblLabel = new JLabel();
              tdCodeTblLabel.setText(DataModel.getDefault().getLabel("SYS_ATP.TD_CODE_TBL"));
              basicInfoPanel.add(tdCodeTblLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0,
                  GridBagConstraints.WEST, GridBagConstraints.NONE,
                  new Insets(0, 0, 0, 0), 0, 0));
            }

            {
              tdCodeTblComboBox = new JdbComboBox();
              // Editable, so a code table name can be typed as well as chosen from the PHRASE
              // list.
              tdCodeTblComboBox.setEditable(true);
              tdCodeTblComboBox.setDataSet(templetDataSet);
              tdCodeTblComboBox.setColumnName("TD_CODE_TBL");
              tdCodeTblComboBox.setPrototypeDisplayValue("");
              basicInfoPanel.add(tdCodeTblComboBox, new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0,
                  GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                  new Insets(0, 0, 0, 0), 0, 0));
            }

            {
              tdArgTypeLabel = new JLabel();
              tdArgTypeLabel.setText(DataModel.getDefault().getLabel("SYS_ATP.TD_ARG_TYPE"));
              basicInfoPanel.add(tdArgTypeLabel, new GridBagConstraints(7, 7, 1, 1, 0.0, 0.0,
                  GridBagConstraints.WEST, GridBagConstraints.NONE,
                  new Insets(0, 0, 0, 0), 0, 0));
            }

            {
              tdArgTypeComboBox = new JdbComboBox();
              tdArgTypeComboBox.setDataSet(templetDataSet);
              // Bound to the description column; choosing a description stores the code in
              // TD_ARG_TYPE through the pick list.
              tdArgTypeComboBox.setColumnName("TD_ARG_TYPE_DESC");
              tdArgTypeComboBox.setPrototypeDisplayValue("");
              basicInfoPanel.add(tdArgTypeComboBox, new GridBagConstraints(8, 7, 1, 1, 0.0, 0.0,
                  GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                  new Insets(0, 0, 0, 0), 0, 0));
            }

            {
              dfltTdLabel = new JLabel();
              dfltTdLabel.setText(DataModel.getDefault().getLabel("SYS_ATP.DFLT_TD"));
              basicInfoPanel.add(dfltTdLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0,
                  GridBagConstraints.WEST, GridBagConstraints.NONE,
                  new Insets(0, 0, 0, 0), 0, 0));
            }

            {
              dfltTdComboBox = new JdbComboBox();
              dfltTdComboBox.setDataSet(templetDataSet);
              dfltTdComboBox.setColumnName("DFLT_TD_DESC");
              basicInfoPanel.add(dfltTdComboBox, new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0,
                  GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                  new Insets(0, 0, 0, 0), 0, 0));
            }

            {
              rptIdLabel = new JLabel();
              rptIdLabel.setText(DataModel.getDefault().getLabel("SYS_ATP.RPT_ID"));
              basicInfoPanel.add(rptIdLabel, new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0,
                  GridBagConstraints.WEST, GridBagConstraints.NONE,
                  new Insets(0, 0, 0, 0), 0, 0));
            }

            {
              rptIdField = new JdbTextField();
              rptIdField.setDataSet(templetDataSet);
              rptIdField.setColumnName("RPT_ID");
              basicInfoPanel.add(rptIdField, new GridBagConstraints(5, 9, 4, 1, 0.0, 0.0,
                  GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                  new Insets(0, 0, 0, 0), 0, 0));
            }

            {
              dspModeLabel = new JLabel();
              dspModeLabel.setText(DataModel.getDefault().getLabel("SYS_ATP.DSP_MODE"));
              basicInfoPanel.add(dspModeLabel, new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0,
                  GridBagConstraints.WEST, GridBagConstraints.NONE,
                  new Insets(0, 0, 0, 0), 0, 0));
            }

            {
              dspModeComboBox = new JdbComboBox();
              dspModeComboBox.setDataSet(templetDataSet);
              dspModeComboBox.setColumnName("DSP_MODE_DESC");
              dspModeComboBox.setPrototypeDisplayValue("");
              basicInfoPanel.add(dspModeComboBox, new GridBagConstraints(2, 11, 1, 1, 0.0, 0.0,
                  GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                  new Insets(0, 0, 0, 0), 0, 0));
            }

            {
              dfltMdaIdLabel = new JLabel();
              dfltMdaIdLabel.setText(DataModel.getDefault().getLabel("SYS_ATP.DFLT_MDA_ID"));
              basicInfoPanel.add(dfltMdaIdLabel, new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0,
                  GridBagConstraints.WEST, GridBagConstraints.NONE,
                  new Insets(0, 0, 0, 0), 0, 0));
            }

            {
              dfltMdaIdField = new JdbTextField();
              dfltMdaIdField.setDataSet(templetDataSet);
              dfltMdaIdField.setColumnName("DFLT_MDA_ID");
              basicInfoPanel.add(dfltMdaIdField, new GridBagConstraints(5, 11, 1, 1, 0.0, 0.0,
                  GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                  new Insets(0, 0, 0, 0), 0, 0));
            }

            {
              dfltChtIdLabel = new JLabel();
              dfltChtIdLabel.setText(DataModel.getDefault().getLabel("SYS_ATP.DFLT_CHT_ID"));
              basicInfoPanel.add(dfltChtIdLabel, new GridBagConstraints(7, 11, 1, 1, 0.0, 0.0,
                  GridBagConstraints.WEST, GridBagConstraints.NONE,
                  new Insets(0, 0, 0, 0), 0, 0));
            }

            {
              dfltChtIdField = new JdbTextField();
              dfltChtIdField.setDataSet(templetDataSet);
              dfltChtIdField.setColumnName("DFLT_CHT_ID");
              basicInfoPanel.add(dfltChtIdField, new GridBagConstraints(8, 11, 1, 1, 0.0, 0.0,
                  GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                  new Insets(0, 0, 0, 0), 0, 0));
            }

            {
              fillerPanel = new JPanel();
              fillerPanel.setLayout(new BorderLayout());
              basicInfoPanel.add(fillerPanel, new GridBagConstraints(1, 12, 1, 1, 0.0, 1.0,
                  GridBagConstraints.CENTER, GridBagConstraints.NONE,
                  new Insets(0, 0, 0, 0), 0, 0));
            }
          }

          {
            remarksPanel = new JPanel();
            remarksPanel.setLayout(new BorderLayout());
            designTabbedPane.addTab(DataModel.getDefault().getCaption("SYS_ATP.REMARKS"), null, remarksPanel, null);

            {
              remarksScrollPane = new JScrollPane();
              remarksPanel.add(remarksScrollPane);

              {
                remarksTextArea = new JdbTextArea();
                // Bound to REMARKS of the same templetDataSet row, inside a scroll pane so that long
                // text scrolls.
                remarksTextArea.setDataSet(templetDataSet);
                remarksTextArea.setColumnName("REMARKS");
                remarksScrollPane.setViewportView(remarksTextArea);
              }
            }
          }
        }
      }
    }
  }

	private static void attachPopupMenu(Component component, JPopupMenu menu) {
	}

	/**
	 * Keeps the entity field list in step with the current entity: refilter, go to the first
	 * field, then update the add buttons.
	 */
	private class AlmEntDataSetNavigationListener implements NavigationListener {

		@Override
		public void navigated(NavigationEvent e) {
			ModelAnalyzerFrame.this.fieldDataSet.refilter();
			ModelAnalyzerFrame.this.fieldDataSet.first();
			ModelAnalyzerFrame.this.updateFieldButtons();
		}
	}

	/**
	 * With no current entity every field row is ignored; otherwise only fields whose ENT_ID equals
	 * the current entity's are added.
	 */
	private class AlmFldDataSetRowFilterListener implements RowFilterListener {

		@Override
		public void filterRow(ReadRow row, RowFilterResponse response) {
			if (!ModelAnalyzerFrame.this.almFldDataSet.inBounds()) {
				response.ignore();
			} else {
				String entId = ModelAnalyzerFrame.this.almFldDataSet
						.getString("ENT_ID");

				if (row.getString("ENT_ID").equals(entId)) {
					response.add();
				}
			}
		}
	}

	/**
	 * Marks the templet dirty on the first binding tree change made in design mode; later changes
	 * skip the button update because dirty is already set.
	 */
	private class AtpBndTreePanelConditionTreeChangeListener implements
		ConditionTreeChangeListener {

		@Override
		public void changed(EventObject event) {
			if (!ModelAnalyzerFrame.this.detailMode
					&& !ModelAnalyzerFrame.this.dirty) {
				ModelAnalyzerFrame.this.dirty = true;
				ModelAnalyzerFrame.this.updateTempletButtons();
			}
		}
	}

	/**
	 * Same rule as the change listener, applied to the panel's "data" property.
	 */
	private class AtpBndTreePanelPropertyChangeListener implements
		PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			if (evt.getPropertyName().equals("data")
					&& !ModelAnalyzerFrame.this.detailMode
					&& !ModelAnalyzerFrame.this.dirty) {
				ModelAnalyzerFrame.this.dirty = true;
				ModelAnalyzerFrame.this.updateTempletButtons();
			}
		}
	}

	/**
	 * Loads the templet chosen in the combo box; closing suppresses it while code adds and selects
	 * an item after a save. A saved templet, one with ATP_NUM, is fetched with prepareTemplet on
	 * wireWorker and applied in the hook; the blank entry is reset locally with
	 * applyRecordSets(null) and applyFieldSets(null). Both paths end with dirty cleared and the
	 * buttons updated.
	 */
	private class AtpComboItemListener implements ItemListener {

		@Override
		public void itemStateChanged(ItemEvent e) {
			if (ModelAnalyzerFrame.this.closing) {
				return;
			}

			// JComboBox fires DESELECTED for the old item as well; only SELECTED loads.
			if (e.getStateChange() == ItemEvent.SELECTED) {
				Record newTemplet = ((AnalysisTempletWrapper) e.getItem()).getRecord();

				ModelAnalyzerFrame.this.atpType = newTemplet.getField("ATP_TYPE").getString();
				ModelAnalyzerFrame.this.templetName = newTemplet.getField("ATP_NUM").getString();
				if (ModelAnalyzerFrame.this.templetName.length() > 0) {
					// The worker returns the record sets in the order templet, fields, sums, sorts
					// that applyRecordSets and applyFieldSets read.
					ModelAnalyzerFrame.this.wireWorker
							.setWorker(new WireWorker.Worker() {
								@Override
								public Object work() throws Throwable {
									VariantHolder resultSets = new VariantHolder();
									resultSets.value = new TransientRecordSet();

									VariantHolder messageHolder = new VariantHolder();

									// A false return turns the server's message into a
									// RemoteException, and the worker ends with that exception
									// instead of a result.
									if (!((ModelAnalyzer) new RMIProxy(Consumer
											.getDefaultConsumer()
											.getSession())
											.newStub(ModelAnalyzer.class))
											.prepareTemplet(
													ModelAnalyzerFrame.this.modelId,
													ModelAnalyzerFrame.this.atpType,
													ModelAnalyzerFrame.this.templetName,
													resultSets, messageHolder)) {
										throw new RemoteException(
												(String) messageHolder.value);
									}

									return resultSets.value;
								}
							});
					ModelAnalyzerFrame.this.wireWorker
							.setHook(new WireWorker.Hook() {
								@Override
								public void hook(final Object result) {
									ModelAnalyzerFrame.this.atpType = ModelAnalyzerFrame.this.atpType;
									ModelAnalyzerFrame.this.templetName = ModelAnalyzerFrame.this.templetName;
									// The table name keys the templet: S templets use
									// "model:S:number", others add the user id, as in
									// "M1:U@42:T1", so equal numbers of different users give
									// different names.
									if (ModelAnalyzerFrame.this.atpType
											.equals("S")) {
										ModelAnalyzerFrame.this.dataTable
												.setName(ModelAnalyzerFrame.this.modelId
														+ ":"
														+ ModelAnalyzerFrame.this.atpType
														+ ":"
														+ ModelAnalyzerFrame.this.templetName);
									} else {
										ModelAnalyzerFrame.this.dataTable
												.setName(ModelAnalyzerFrame.this.modelId
														+ ":"
														+ ModelAnalyzerFrame.this.atpType
														+ "@"
														+ Consumer
																.getDefaultConsumer()
																.getSession()
																.getContext()
																.getTopic(
																		"USER_ID")
														+ ":"
														+ ModelAnalyzerFrame.this.templetName);
									}

									// Applying touches Swing components and the data sets bound to
									// them, so it is posted to the event thread.
									SwingUtilities.invokeLater(new Runnable() {
										@Override
										public void run() {
											RecordSet[] resultSets = (RecordSet[]) result;

											ModelAnalyzerFrame.this
													.applyRecordSets(resultSets);
											ModelAnalyzerFrame.this
													.applyFieldSets(resultSets);
											// dirty is cleared after both applies, so any listener
											// that set it while rows were loaded is overridden.
											ModelAnalyzerFrame.this.dirty = false;
											ModelAnalyzerFrame.this
													.updateTempletButtons();
										}
									});
								}
							});
					ModelAnalyzerFrame.this.wireWorker.start();
				} else {
					ModelAnalyzerFrame.this.atpType = ModelAnalyzerFrame.this.atpType;
					ModelAnalyzerFrame.this.templetName = ModelAnalyzerFrame.this.templetName;
					// The blank entry clears the table name and resets both halves without
					// contacting the server.
					ModelAnalyzerFrame.this.dataTable.setName(null);
					ModelAnalyzerFrame.this.applyRecordSets(null);
					ModelAnalyzerFrame.this.applyFieldSets(null);
					ModelAnalyzerFrame.this.dirty = false;
					ModelAnalyzerFrame.this.updateTempletButtons();
				}
			}
		}
	}

	private class AtpCondTreePanelConditionTreeChangeListener implements
		ConditionTreeChangeListener {

		@Override
		public void changed(EventObject event) {
			if (!ModelAnalyzerFrame.this.detailMode
					&& !ModelAnalyzerFrame.this.dirty) {
				ModelAnalyzerFrame.this.dirty = true;
				ModelAnalyzerFrame.this.updateTempletButtons();
			}
		}
	}

	/**
	 * Opens the privilege selection frame and returns the chosen PRIV_ID as a string Variant, or
	 * null when nothing was chosen. The chosen record is kept in currentRecord so the PRIV_ID
	 * validator can take its DESCRIPTION without a server call.
	 */
	private class AtpDataSetAtpPrivIdColumnCustomEditListener implements
		ColumnCustomEditListener {

		@Override
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet = (new SysPrivilegeFrame())
					.select(ModelAnalyzerFrame.this, null, false);

			if (recordSet != null) {
				ModelAnalyzerFrame.this.currentRecord = recordSet.getRecord(0);

				Variant v = new Variant(Variant.STRING);

				v.setString(ModelAnalyzerFrame.this.currentRecord.getField(
						"PRIV_ID").getString());

				return v;
			}

			return null;
		}
	}

	private class AtpDataSetAtpTypeColumnChangeListener extends
		ColumnChangeAdapter {

		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			if (newValue.getString().equals("U")) {
				dataSet.setBigDecimal("USER_ID", (BigDecimal) Consumer
						.getDefaultConsumer().getSession().getContext()
						.getTopic("USER_ID"));
			} else {
				dataSet.setBigDecimal("USER_ID", Global.GLOBAL_ID);
			}
		}
	}

	/**
	 * Any data change on the templet row marks it dirty; the check limits the button update to the
	 * first change.
	 */
	private class AtpDataSetDataChangeListener extends DataChangeAdapter {

		@Override
		public void dataChanged(DataChangeEvent event) {
			if (!ModelAnalyzerFrame.this.dirty) {
				ModelAnalyzerFrame.this.dirty = true;
				ModelAnalyzerFrame.this.updateTempletButtons();
			}
		}
	}

	/**
	 * Validates templet rows on add and update, gives new rows ATP_TYPE U, TD_ARG_TYPE V and
	 * DFLT_TD F, and marks the templet dirty when editing starts.
	 */
	private class AtpDataSetEditListener extends EditAdapter {

		@Override
		public void adding(DataSet dataSet, ReadWriteRow row)
				throws Exception {
			ModelAnalyzerFrame.this.checkAtpRow(row, null);
		}

		@Override
		public void inserted(DataSet dataSet) {
			dataSet.setString("ATP_TYPE", "U");
			dataSet.setString("TD_ARG_TYPE", "V");
			dataSet.setString("DFLT_TD", "F");
		}

		@Override
		public void modifying(DataSet dataSet) {
			if (!ModelAnalyzerFrame.this.dirty) {
				ModelAnalyzerFrame.this.dirty = true;
				ModelAnalyzerFrame.this.updateTempletButtons();
			}
		}

		@Override
		public void updating(DataSet dataSet, ReadWriteRow row, ReadRow where)
				throws Exception {
			ModelAnalyzerFrame.this.checkAtpRow(row, where);
		}
	}

	/**
	 * Validates PRIV_ID edits. An empty value is stored as an assigned null and PRIV_NAME set to
	 * null too; a non-empty value must name a privilege, whose DESCRIPTION becomes PRIV_NAME.
	 */
	private class AtpDataSetPrivIdColumnChangeListener extends
		ColumnChangeAdapter {

		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			if (newValue.getString().length() == 0) {
				newValue.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("PRIV_NAME");
			} else {
				// A record just picked in the privilege dialog is reused when its PRIV_ID matches,
				// which avoids a server lookup. Any other value is fetched through SysPrivilege. A
				// failed lookup becomes a DataAwareException tied to the column and privIdField, and
				// PRIV_NAME is left unchanged.
				if (ModelAnalyzerFrame.this.currentRecord == null
						|| !ModelAnalyzerFrame.this.currentRecord.getField(
								"PRIV_ID").getString()
								.equals(newValue.getString())) {
					SysPrivilege intf = (SysPrivilege) (new RMIProxy(
							Consumer.getDefaultConsumer().getSession()))
							.newStub(SysPrivilege.class);
					VariantHolder resultSet = new VariantHolder();

					resultSet.value = new TransientRecordSet();

					VariantHolder messageHolder = new VariantHolder();

					try {
						if (!intf.get(newValue.getString(), resultSet,
								messageHolder)) {
							throw new Exception((String) messageHolder.value);
						}

						ModelAnalyzerFrame.this.currentRecord = ((RecordSet) resultSet.value)
								.getRecord(0);
					} catch (Exception e) {
						throw new DataAwareException(1004,
								e.getMessage(), column,
								ModelAnalyzerFrame.this.privIdField);
					}
				}

				try {
					dataSet.setString("PRIV_NAME",
							ModelAnalyzerFrame.this.currentRecord.getField(
									"DESCRIPTION").getString());
				} finally {
					// currentRecord is cleared even when setting PRIV_NAME fails, so a later edit
					// cannot reuse an old pick.
					ModelAnalyzerFrame.this.currentRecord = null;
				}
			}
		}
	}

	private class AtpFldDataSetDataChangeListener extends DataChangeAdapter {

		@Override
		public void dataChanged(DataChangeEvent event) {
			if (!ModelAnalyzerFrame.this.dirty) {
				ModelAnalyzerFrame.this.dirty = true;
				ModelAnalyzerFrame.this.updateTempletButtons();
			}
		}
	}

	/**
	 * Output field rows: checkFieldRow on add and update, FLD_KIND C for rows inserted by hand,
	 * dirty on edit, and a cascade to sum and sort rows on delete.
	 */
	private class AtpFldDataSetEditListener extends EditAdapter {

		@Override
		public void adding(DataSet dataSet, ReadWriteRow row)
				throws Exception {
			ModelAnalyzerFrame.this.checkFieldRow(row, null);
		}

		@Override
		public void deleting(DataSet dataSet) {
			// Before a field is deleted, the first sum row whose EXPRESSION equals its FLD_ID and
			// the sort row with the same FLD_ID are deleted, then the field toolbar is updated.
			DataRow dataRow = new DataRow(
					ModelAnalyzerFrame.this.atpCondDataSet, new String[] { "EXPRESSION" });

			dataRow.setString("EXPRESSION", dataSet.getString("FLD_ID"));
			if (ModelAnalyzerFrame.this.atpCondDataSet.locate(dataRow,
					32)) {
				ModelAnalyzerFrame.this.atpCondDataSet.deleteRow();
			}
			dataRow = new DataRow(ModelAnalyzerFrame.this.atpSumDataSet,
					new String[] { "FLD_ID" });
			dataRow.setString("FLD_ID", dataSet.getString("FLD_ID"));
			if (ModelAnalyzerFrame.this.atpSumDataSet.locate(dataRow,
					32)) {
				ModelAnalyzerFrame.this.atpSumDataSet.deleteRow();
			}
			ModelAnalyzerFrame.this.updateLineButtons();
		}

		@Override
		public void inserted(DataSet dataSet) {
			// Rows inserted by hand default to kind C; addFieldFromEntity overwrites this with S.
			dataSet.setString("FLD_KIND", "C");
			ModelAnalyzerFrame.this.updateLineButtons();
		}

		@Override
		public void modifying(DataSet dataSet) {
			if (!ModelAnalyzerFrame.this.dirty) {
				ModelAnalyzerFrame.this.dirty = true;
				ModelAnalyzerFrame.this.updateTempletButtons();
			}
		}

		@Override
		public void updating(DataSet dataSet, ReadWriteRow row, ReadRow where)
				throws Exception {
			ModelAnalyzerFrame.this.checkFieldRow(row, where);
		}
	}

	private class AtpFldDataSetNavigationListener implements NavigationListener {

		@Override
		public void navigated(NavigationEvent e) {
			ModelAnalyzerFrame.this.updateLineButtons();
		}
	}

	private class AtpSortDataSetDataChangeListener extends DataChangeAdapter {

		@Override
		public void dataChanged(DataChangeEvent event) {
			if (!ModelAnalyzerFrame.this.dirty) {
				ModelAnalyzerFrame.this.dirty = true;
				ModelAnalyzerFrame.this.updateTempletButtons();
			}
		}
	}

	/**
	 * Sort rows only need LINE_NUM filled on add or update; starting an edit marks the templet
	 * dirty.
	 */
	private class AtpSortDataSetEditListener extends EditAdapter {

		@Override
		public void adding(DataSet dataSet, ReadWriteRow row)
				throws Exception {
			ModelAnalyzerFrame.this.checkTrendRow(row, null);
		}

		@Override
		public void modifying(DataSet dataSet) {
			if (!ModelAnalyzerFrame.this.dirty) {
				ModelAnalyzerFrame.this.dirty = true;
				ModelAnalyzerFrame.this.updateTempletButtons();
			}
		}

		@Override
		public void updating(DataSet dataSet, ReadWriteRow row, ReadRow where)
				throws Exception {
			ModelAnalyzerFrame.this.checkTrendRow(row, where);
		}
	}

	private class AtpSortDataSetNavigationListener implements
		NavigationListener {

		@Override
		public void navigated(NavigationEvent e) {
			ModelAnalyzerFrame.this.updateResultButtons();
		}
	}

	private class AtpSumDataSetDataChangeListener extends DataChangeAdapter {

		@Override
		public void dataChanged(DataChangeEvent event) {
			if (!ModelAnalyzerFrame.this.dirty) {
				ModelAnalyzerFrame.this.dirty = true;
				ModelAnalyzerFrame.this.updateTempletButtons();
			}
		}
	}

	/**
	 * Sum rows are completed by checkSummaryRow on add and update; starting an edit marks the
	 * templet dirty.
	 */
	private class AtpSumDataSetEditListener extends EditAdapter {

		@Override
		public void adding(DataSet dataSet, ReadWriteRow row)
				throws Exception {
			ModelAnalyzerFrame.this.checkSummaryRow(row, null);
		}

		@Override
		public void modifying(DataSet dataSet) {
			if (!ModelAnalyzerFrame.this.dirty) {
				ModelAnalyzerFrame.this.dirty = true;
				ModelAnalyzerFrame.this.updateTempletButtons();
			}
		}

		@Override
		public void updating(DataSet dataSet, ReadWriteRow row, ReadRow where)
				throws Exception {
			ModelAnalyzerFrame.this.checkSummaryRow(row, where);
		}
	}

	private class AtpSumDataSetNavigationListener implements
		NavigationListener {

		@Override
		public void navigated(NavigationEvent e) {
			ModelAnalyzerFrame.this.updateRowButtons();
		}
	}

	/**
	 * Discards design edits. For a saved templet each data set is cancelled and reset, its
	 * contents copied into record sets and applied again as if just fetched; for the blank entry
	 * both applies run with null. Either way dirty ends false.
	 */
	private class CancelAction extends AbstractAction {
		public CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/cancel.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CANCEL"));
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			if (ModelAnalyzerFrame.this.wireWorker.isIdle()) {
				RecordSet[] resultSets = null;

				// The selected combo entry tells a saved templet from the blank one: an empty
				// ATP_NUM means blank.
				if (((AnalysisTempletWrapper) (ModelAnalyzerFrame.this.templetComboBox
						.getSelectedItem())).getRecord().getField("ATP_NUM")
						.getString().length() > 0) {
					ModelAnalyzerFrame.this.templetDataSet.cancel();
					ModelAnalyzerFrame.this.templetDataSet.reset();
					ModelAnalyzerFrame.this.fieldSet.cancel();
					ModelAnalyzerFrame.this.fieldSet.reset();
					ModelAnalyzerFrame.this.atpCondDataSet.cancel();
					ModelAnalyzerFrame.this.atpCondDataSet.reset();
					ModelAnalyzerFrame.this.atpSumDataSet.cancel();
					ModelAnalyzerFrame.this.atpSumDataSet.reset();

					TransientRecordSet recordSet0 = new TransientRecordSet();
					TransientRecordSet recordSet1 = new TransientRecordSet();
					TransientRecordSet recordSet2 = new TransientRecordSet();
					TransientRecordSet recordSet3 = new TransientRecordSet();

					DataSetHelper.saveToRecordSet(
							ModelAnalyzerFrame.this.templetDataSet, recordSet0,
							true, null);
					DataSetHelper.saveToRecordSet(ModelAnalyzerFrame.this.fieldSet,
							recordSet1, true, null);
					DataSetHelper.saveToRecordSet(
							ModelAnalyzerFrame.this.atpCondDataSet, recordSet2,
							true, null);
					DataSetHelper.saveToRecordSet(
							ModelAnalyzerFrame.this.atpSumDataSet, recordSet3,
							true, null);
					// Same order applyRecordSets and applyFieldSets read: templet, fields, sums,
					// sorts.
					resultSets = new RecordSet[] { recordSet0, recordSet1,
							recordSet2, recordSet3 };
				}
				ModelAnalyzerFrame.this.applyRecordSets(resultSets);
				ModelAnalyzerFrame.this.applyFieldSets(resultSets);
				ModelAnalyzerFrame.this.dirty = false;
				ModelAnalyzerFrame.this.updateTempletButtons();
			}
		}
	}

	/**
	 * Adds every field of the current entity. addFieldFromEntity inserts into fieldSet, not
	 * fieldDataSet, so walking fieldDataSet with next() is not disturbed.
	 */
	private class AllToAtpFieldButtonActionListener implements ActionListener {

		@Override
		public void actionPerformed(java.awt.event.ActionEvent e) {
			ModelAnalyzerFrame.this.fieldDataSet.first();
			while (ModelAnalyzerFrame.this.fieldDataSet.inBounds()) {
				ModelAnalyzerFrame.this.addFieldFromEntity();
				ModelAnalyzerFrame.this.fieldDataSet.next();
			}
			ModelAnalyzerFrame.this.updateLineButtons();
		}
	}

	/**
	 * Shows the chart card with its toolbar items. When the chart toggle is selected but the panel
	 * is not open, the panel is prepared once with GRID_ID and CHT_ID and then refreshed with
	 * chartDataSet.
	 */
	private class ChartModeAction extends AbstractAction {
		public ChartModeAction() {
			super(DataModel.getDefault().getCaption("CHART"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/chart.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CHART"));
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			if (ModelAnalyzerFrame.this.wireWorker.isIdle()) {
				if (ModelAnalyzerFrame.this.chartModeButton.isSelected()
						&& !ModelAnalyzerFrame.this.chartPanel.isOpen()) {
					if (!ModelAnalyzerFrame.this.chartPanel.isPrepared()) {
						HashMap<String, Object> context = new HashMap<>();

						context.put("GRID_ID", ModelAnalyzerFrame.this.dataTable.getID());
						context.put("CHT_ID", ModelAnalyzerFrame.this.chartId);
						ModelAnalyzerFrame.this.chartPanel.prepare(
								ModelAnalyzerFrame.this.chartDataSet, context);
					}
					ModelAnalyzerFrame.this.chartPanel.refresh();
				}

				for (Component element : ModelAnalyzerFrame.this.designPanels) {
					element.setVisible(false);
				}

				for (Component element : ModelAnalyzerFrame.this.expressionComponents) {
					element.setVisible(false);
				}

				for (Component element : ModelAnalyzerFrame.this.chartComponents) {
					element.setVisible(true);
				}
				((CardLayout) ModelAnalyzerFrame.this.resultPanel.getLayout())
						.show(ModelAnalyzerFrame.this.resultPanel,
								ModelAnalyzerFrame.this.chartPanel.getName());
			}
		}
	}

  /**
   * Deletes the selected templet. A saved one is confirmed, removed on the server with
   * removeTemplet, and then removed from templetRecordSet and the combo box at the same index; the
   * blank entry is discarded by clicking Cancel.
   */
  private class DeleteAction extends AbstractAction {

    public DeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE"), null);

      if (!Beans.isDesignTime())
        putValue(
            SMALL_ICON,
            new ImageIcon(
                getClass().getClassLoader().getResource(
                    "com/jalratro/workbench/resources/buttons/delete.png")));
      putValue(SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("DELETE"));
    }

    public void actionPerformed(ActionEvent e) {
      if (!wireWorker.isIdle())
        return;

      if (templetName.length() > 0) {
        if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(
            ModelAnalyzerFrame.this, MessageFormat
                .format(DataModel.getDefault().getSentence(
                    "MSG_DELETE_OBJECT_PROMPT"), DataModel
                    .getDefault().getCaption("SYS_ATP")),
            getTitle(), JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE))
          return;

        // Checked again after the modal dialog, during which other events can start a job.
        if (!wireWorker.isIdle())
          return;

        class RemoveTempletWorker implements
            WireWorker.Worker {
          public Object work() throws Throwable {
            VariantHolder errorMessageHolder = new VariantHolder();
            if (!((ModelAnalyzer) new RMIProxy(Consumer.getDefaultConsumer()
                .getSession()).newStub(ModelAnalyzer.class)).removeTemplet(
                modelId, atpType, templetName,
                errorMessageHolder)) {
              throw new RemoteException(
                  (String) errorMessageHolder.value);
            }

            return null;
          }
        }

        wireWorker.setWorker(new RemoveTempletWorker());

        class RemoveTempletHook implements WireWorker.Hook {
          public void hook(Object result) {
            // The hook unregisters itself, as most one-shot hooks in this frame do, so the next
            // job starts without it.
            wireWorker.setHook(null);

            dirty = false;
            updateTempletButtons();
            // The record goes first, while getSelectedIndex still names the deleted entry;
            // removing the selected combo item moves the selection, which lets
            // AtpComboItemListener load the entry now selected.
            templetRecordSet
                .delete(templetComboBox.getSelectedIndex());
            templetComboBox.removeItemAt(templetComboBox
                .getSelectedIndex());
          }
        }

        wireWorker.setHook(new RemoveTempletHook());
        wireWorker.start();
      } else {
        cancelButton.doClick();
      }
    }
  }

  /**
   * deleteRow runs AtpFldDataSetEditListener.deleting, which removes the field's sum and sort rows
   * first.
   */
  private class DeleteFieldButtonActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      if (fieldSet.getRowCount() > 0 || fieldSet.isEditingNewRow())
        fieldSet.deleteRow();
    }
  }

  /**
   * Any pending sort edit is cancelled first, then the current row, if there is one, is deleted.
   */
  private class DeleteSortFieldButtonActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      atpSumDataSet.cancel();
      if (atpSumDataSet.inBounds())
        atpSumDataSet.deleteRow();
    }
  }

  private class DeleteSumFieldButtonActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      atpCondDataSet.cancel();
      if (atpCondDataSet.inBounds())
        atpCondDataSet.deleteRow();
    }
  }

  /**
   * resetToPreferredSizes moves runPane's divider to fit the top panel's new preferred height.
   */
  private class FilterMenuItemActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      filterSplitPane.setVisible(filterMenuItem.isSelected());
      runPane.resetToPreferredSizes();
    }
  }

  /**
   * Drilldown counterpart of ChartModeAction: prepare once with GRID_ID and MDA_ID, refresh when
   * selected but not open, show only the drilldown toolbar items, and switch the result card.
   */
  private class MdTableModeAction extends AbstractAction {

    public MdTableModeAction() {
      super(DataModel.getDefault().getCaption("MD_TABLE"), null);

      if (!Beans.isDesignTime())
        putValue(
            SMALL_ICON,
            new ImageIcon(
                getClass().getClassLoader().getResource(
                    "com/jalratro/workbench/resources/buttons/mdTable.png")));
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "MD_TABLE"));
    }

    public void actionPerformed(ActionEvent e) {
      if (!wireWorker.isIdle())
        return;
      if (mdTableModeButton.isSelected() && !mdTablePanel.isOpen()) {
        if (!mdTablePanel.isPrepared()) {
          HashMap params = new HashMap();
          params.put("GRID_ID", dataTable.getID());
          params.put("MDA_ID", analyzerId);
          mdTablePanel.prepare(chartDataSet, params);
        }
        mdTablePanel.refresh();
      }
      for (Component c : designPanels)
        c.setVisible(false);
      for (Component c : expressionComponents)
        c.setVisible(true);
      for (Component c : chartComponents)
        c.setVisible(false);
      ((CardLayout) resultPanel.getLayout()).show(resultPanel, mdTablePanel
          .getName());
    }
  }

  /**
   * Swaps LINE_NUM with the next row. Example: current 2, next 3: the next row gets 2 and the
   * current row 3; if the next value is not higher, the current row gets lid + 1 instead.
   */
  private class MoveDownFieldButtonActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      long id = fieldSet.getInternalRow();
      int lid = fieldSet.getBigDecimal("LINE_NUM").intValue();
      fieldSet.next();
      int tlid = fieldSet.getBigDecimal("LINE_NUM").intValue();
      if (tlid <= lid)
        tlid = lid + 1;
      // The neighbour is written first while it is current; posting can re-sort, so the original
      // row is reached again by internal row id rather than by position.
      fieldSet.setBigDecimal("LINE_NUM", new BigDecimal(lid));
      fieldSet.post();
      fieldSet.goToInternalRow(id);
      fieldSet.setBigDecimal("LINE_NUM", new BigDecimal(tlid));
      fieldSet.post();
      fieldSet.goToRow(fieldSet.getRow());
    }
  }

  /**
   * Same swap as the field move-down, for sort rows; the LINE_NUM sort is reapplied if another is
   * active.
   */
  private class MoveDownSortFieldButtonActionListener implements
      ActionListener {
    public void actionPerformed(ActionEvent e) {
      if (atpSumDataSet.getSort() != columnSort)
        atpSumDataSet.setSort(columnSort);
      // getRow() is the position in the sorted view, so the last position cannot move down.
      if (atpSumDataSet.getRow() >= atpSumDataSet.getRowCount() - 1)
        return;
      long id = atpSumDataSet.getInternalRow();
      int lid = atpSumDataSet.getBigDecimal("LINE_NUM").intValue();
      atpSumDataSet.next();
      int tlid = atpSumDataSet.getBigDecimal("LINE_NUM").intValue();
      if (tlid <= lid)
        tlid = lid + 1;
      atpSumDataSet.setBigDecimal("LINE_NUM", new BigDecimal(lid));
      atpSumDataSet.post();
      atpSumDataSet.goToInternalRow(id);
      atpSumDataSet.setBigDecimal("LINE_NUM", new BigDecimal(tlid));
      atpSumDataSet.post();
      atpSumDataSet.goToRow(atpSumDataSet.getRow());
    }
  }

  /**
   * Same swap for sum rows, with rowSort reapplied and the last row unable to move down.
   */
  private class MoveDownSumFieldButtonActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      if (atpCondDataSet.getSort() != rowSort)
        atpCondDataSet.setSort(rowSort);
      if (atpCondDataSet.getRow() >= atpCondDataSet.getRowCount() - 1)
        return;
      long id = atpCondDataSet.getInternalRow();
      int lid = atpCondDataSet.getBigDecimal("LINE_NUM").intValue();
      atpCondDataSet.next();
      int tlid = atpCondDataSet.getBigDecimal("LINE_NUM").intValue();
      if (tlid <= lid)
        tlid = lid + 1;
      atpCondDataSet.setBigDecimal("LINE_NUM", new BigDecimal(lid));
      atpCondDataSet.post();
      atpCondDataSet.goToInternalRow(id);
      atpCondDataSet.setBigDecimal("LINE_NUM", new BigDecimal(tlid));
      atpCondDataSet.post();
      atpCondDataSet.goToRow(atpCondDataSet.getRow());
    }
  }

  /**
   * Swaps LINE_NUM with the previous row. Example: current 3, previous 2: the previous row gets 3
   * and the current row 2; if the previous value is not lower, the current row gets lid - 1. The
   * first row, getRow() 0, does nothing.
   */
  private class MoveUpFieldButtonActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      if (fieldSet.getSort() != fieldSortDescriptor)
        fieldSet.setSort(fieldSortDescriptor);
      if (fieldSet.getRow() <= 0)
        return;
      long id = fieldSet.getInternalRow();
      int lid = fieldSet.getBigDecimal("LINE_NUM").intValue();
      fieldSet.prior();
      int tlid = fieldSet.getBigDecimal("LINE_NUM").intValue();
      if (tlid >= lid)
        tlid = lid - 1;
      fieldSet.setBigDecimal("LINE_NUM", new BigDecimal(lid));
      fieldSet.post();
      fieldSet.goToInternalRow(id);
      fieldSet.setBigDecimal("LINE_NUM", new BigDecimal(tlid));
      fieldSet.post();
      fieldSet.goToRow(fieldSet.getRow());
    }
  }

  /**
   * Same move-up swap for sort rows under columnSort.
   */
  private class MoveUpSortFieldButtonActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      if (atpSumDataSet.getSort() != columnSort)
        atpSumDataSet.setSort(columnSort);
      if (atpSumDataSet.getRow() <= 0)
        return;
      long id = atpSumDataSet.getInternalRow();
      int lid = atpSumDataSet.getBigDecimal("LINE_NUM").intValue();
      atpSumDataSet.prior();
      int tlid = atpSumDataSet.getBigDecimal("LINE_NUM").intValue();
      if (tlid >= lid)
        tlid = lid - 1;
      atpSumDataSet.setBigDecimal("LINE_NUM", new BigDecimal(lid));
      atpSumDataSet.post();
      atpSumDataSet.goToInternalRow(id);
      atpSumDataSet.setBigDecimal("LINE_NUM", new BigDecimal(tlid));
      atpSumDataSet.post();
      atpSumDataSet.goToRow(atpSumDataSet.getRow());
    }
  }

  /**
   * Same move-up swap for sum rows under rowSort.
   */
  private class MoveUpSumFieldButtonActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      if (atpCondDataSet.getSort() != rowSort)
        atpCondDataSet.setSort(rowSort);
      if (atpCondDataSet.getRow() <= 0)
        return;
      long id = atpCondDataSet.getInternalRow();
      int lid = atpCondDataSet.getBigDecimal("LINE_NUM").intValue();
      atpCondDataSet.prior();
      int tlid = atpCondDataSet.getBigDecimal("LINE_NUM").intValue();
      if (tlid >= lid)
        tlid = lid - 1;
      atpCondDataSet.setBigDecimal("LINE_NUM", new BigDecimal(lid));
      atpCondDataSet.post();
      atpCondDataSet.goToInternalRow(id);
      atpCondDataSet.setBigDecimal("LINE_NUM", new BigDecimal(tlid));
      atpCondDataSet.post();
      atpCondDataSet.goToRow(atpCondDataSet.getRow());
    }
  }

  /**
   * The new row goes at the end; the inserted listener sets FLD_KIND C and checkFieldRow assigns
   * LINE_NUM when it is posted.
   */
  private class NewFieldButtonActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      fieldSet.last();
      fieldSet.insertRow(false);
    }
  }

  private class NewSumFieldButtonActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      atpCondDataSet.last();
      atpCondDataSet.insertRow(false);
    }
  }

  /**
   * Shows or hides the parameter panel and lets runPane resize for it.
   */
  private class ParameterMenuItemActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      parameterPanel.setVisible(parameterMenuItem.isSelected());
      runPane.resetToPreferredSizes();
    }
  }
  
  /**
   * Runs the templet as now designed. Pending field, sum and sort edits are posted, an empty field
   * list is refused, and the frame switches to run mode if needed, which rebuilds the run panels
   * from the design data. The request then goes to ModelAnalyzer.run on wireWorker, and the hook
   * loads the returned rows or reports the generated file.
   */
  private class RefreshAction extends AbstractAction {
    public RefreshAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null); //$NON-NLS-1$
      if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource("com/jalratro/workbench/resources/buttons/refresh.png"))); //$NON-NLS-1$
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REFRESH")); //$NON-NLS-1$
    }
    
    public void actionPerformed(ActionEvent ae) {
      if (!wireWorker.isIdle()) return;
      
      // post() commits any row still being edited so saveToRecordSet below includes it.
      fieldSet.post();
      atpCondDataSet.post();
      atpSumDataSet.post();
      
      if (fieldSet.getRowCount() == 0) {
				JOptionPane.showMessageDialog(ModelAnalyzerFrame.this,
						MessageFormat.format(DataModel.getDefault().getSentence("MSG_TABLE_CAN_NOT_BE_EMPTY"), //$NON-NLS-1$
								DataModel.getDefault().getCaption("SYS_ATP_FLD")), getTitle(), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
        return;
      }
      
      if (!runModeButton.isSelected()) {
				runModeButton.doClick();
      }
      
      final HashMap params = new HashMap();
      try {
				// Request keys: parameters, fields, bound (the binding tree), filter, sort,
				// maxRows, saveToFile as a BoolStr string, and for a saved templet userId and
				// atpNumber. Fields and the binding tree come from the design side, filter and
				// sort from the run panels.
				params.put("parameters", parameterListPanel.getList()); //$NON-NLS-1$
				
				TransientRecordSet fieldRecords = new TransientRecordSet();
				DataSetHelper.saveToRecordSet(fieldSet, fieldRecords, true, null);
				params.put("fields", fieldRecords); //$NON-NLS-1$
				
				params.put("bound", bindingTreePanel.getTree()); //$NON-NLS-1$
				
				params.put("filter", filterPanel.getTree()); //$NON-NLS-1$
				params.put("sort", sortListPanel.getList()); //$NON-NLS-1$
				
				// Only a saved templet, one with ATP_NUM, adds userId and atpNumber from its combo
				// record.
				AnalysisTempletWrapper w = (AnalysisTempletWrapper)templetComboBox.getSelectedItem();
				if (w != null && w.record.getField("ATP_NUM").getString().length() > 0) { //$NON-NLS-1$
					params.put("userId", w.record.getField("USER_ID").getNumber()); //$NON-NLS-1$ //$NON-NLS-2$
					params.put("atpNumber", w.record.getField("ATP_NUM").getString()); //$NON-NLS-1$ //$NON-NLS-2$
				}
				
				params.put("maxRows", maxRowsSpinner.getValue()); //$NON-NLS-1$
				params.put("saveToFile", BoolStr.getString(saveToFileCheck.isSelected())); //$NON-NLS-1$
				  
      } catch (Exception ce) {
				// Any failure while building the request is shown and nothing is sent.
				JOptionPane.showMessageDialog(ModelAnalyzerFrame.this, ExceptionFormat.format(ce), getTitle(), JOptionPane.ERROR_MESSAGE);
				return;
      }
      
      class AnalysisWorker implements WireWorker.Worker {
		private Object params;
		
		public AnalysisWorker(Object p) {
		  this.params = p;
		}
		
		public Object work() throws Throwable {
		  VariantHolder results = new VariantHolder();
		  results.value = new TransientRecordSet();
		  VariantHolder failure = new VariantHolder();
		  if (!((ModelAnalyzer)new RMIProxy(Consumer.getDefaultConsumer().
					getSession()).newStub(ModelAnalyzer.class)).run(modelId, 
						params, results, failure)) {
		    throw new RemoteException((String)failure.value);
		  }
		  return results.value;
		}
      }

      wireWorker.setWorker(new AnalysisWorker(params));
      
      class AnalysisHook implements WireWorker.Hook {
				/**
				 * The previous result is cleared first: the spread view is detached and emptied,
				 * chartDataSet emptied and both panels closed, even when the output goes to a
				 * file.
				 */
				public void hook(Object results) {
				  wireWorker.setHook(null);
				  
				  spreadedDataSet.setDataSet(null);
				  spreadedDataSet.empty();
					
          chartDataSet.empty();
          mdTablePanel.close();
          chartPanel.close();

				  // Rows are loaded only when the output did not go to a file; then the selected
				  // view decides the follow-up: spread reattached in table view, drilldown or
				  // chart prepared once and refreshed.
				  if (!saveToFileCheck.isSelected()) {
				    DataSetHelper.loadFromRecordSet(chartDataSet, (RecordSet)results, false, null);
				    chartDataSet.first();
				    
				    if (tableModeButton.isSelected()) {
						  if (autoRefreshCheckBox.isSelected()) {
						    spreadedDataSet.setDataSet(chartDataSet);
						    spreadedDataSet.first();
						  }
						  
				    } else if (mdTableModeButton.isSelected()){
				      
				      if (!mdTablePanel.isPrepared()) {
				        HashMap resourceMap = new HashMap();
				        resourceMap.put("GRID_ID", dataTable.getID()); //$NON-NLS-1$
				        resourceMap.put("MDA_ID", analyzerId); //$NON-NLS-1$
				      	mdTablePanel.prepare(chartDataSet, resourceMap);
					  }
					  mdTablePanel.refresh();
							
				    } else if (chartModeButton.isSelected()) {
							    
				      if (!chartPanel.isPrepared()) {
				        HashMap resourceMap = new HashMap();
				        resourceMap.put("GRID_ID", dataTable.getID()); //$NON-NLS-1$
				        resourceMap.put("CHT_ID", chartId); //$NON-NLS-1$
				      	chartPanel.prepare(chartDataSet, resourceMap);
					  }
				      chartPanel.refresh();
				    }  
				  } else {
				    // For file output the worker's result is formatted into the bundle message
				    // instead of being loaded.
				    JOptionPane.showMessageDialog(ModelAnalyzerFrame.this, MessageFormat.format(bundle
								.getString("MSG_REPORT_FILE_GENERATED"), //$NON-NLS-1$
								results), getTitle(), JOptionPane.INFORMATION_MESSAGE);
					}
				}
      }
      
      wireWorker.setHook(new AnalysisHook());
      wireWorker.start();
    }
  }

  /**
   * Double-clicking the result opens a linked object. The clicked column's FLD_ID, or the single
   * destination column of its pick list, is looked up in fieldSet; the first link item whose
   * KEY_FLDS, split on both '=' and ';', contains that field's EXPRESSION is clicked, and item 0
   * when none matches.
   */
  private class ResultTableMouseListener extends MouseAdapter {

		@Override
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() == 2) {
				// Nothing happens without link items, because item 0 must exist as the fallback.
				if (ModelAnalyzerFrame.this.linkRecords == null || menuItems.size() == 0)
					return;
				int selected = 0;
            int i2 = ModelAnalyzerFrame.this.dataTable.getSelectedColumn();
            if (i2 >= 0) {
            	int d2 = ModelAnalyzerFrame.this.dataTable.getColumnModel().getColumn(i2).getModelIndex();
            	String fldId = ((DBTableModel)ModelAnalyzerFrame.this.dataTable.getModel()).getColumn(d2).getColumnName();
            	// Example: a column CUST_DESC whose pick list writes CUST resolves to FLD_ID CUST;
            	// if that field's EXPRESSION is ORD.CUST, a link with KEY_FLDS "ORD.CUST=ID" gives
            	// the tokens ORD.CUST and ID and is chosen.
            	Column column = ModelAnalyzerFrame.this.dataTable.getDataSet().hasColumn(fldId);
            	if (column != null && column.getPickList() != null &&
            			column.getPickList().getDestinationColumns() != null &&
            			column.getPickList().getDestinationColumns().length == 1) { //Should be only one
            		fldId = column.getPickList().getDestinationColumns()[0];
            	}
            	DataRow fldRow = new DataRow(ModelAnalyzerFrame.this.fieldSet, "FLD_ID"); //$NON-NLS-1$
            	fldRow.setString("FLD_ID", fldId); //$NON-NLS-1$
            	if (ModelAnalyzerFrame.this.fieldSet.locate(fldRow, 32)) {
            		String expression = ModelAnalyzerFrame.this.fieldSet.getString("EXPRESSION"); //$NON-NLS-1$
            		for (i2 = 0; i2 < ModelAnalyzerFrame.this.menuItems.size(); i2++) {
            			int rowIndex = ModelAnalyzerFrame.this.linkRecords.locate(0, "OBJ_ID", //$NON-NLS-1$
            					menuItems.get(i2).getName(), 0);
            			if (rowIndex < 0)
            				continue;
            			Record linkRecord = ModelAnalyzerFrame.this.linkRecords.getRecord(rowIndex);
            			String[] arr = linkRecord.getField("KEY_FLDS").getString().replace('=', ';').split(";"); //$NON-NLS-1$ //$NON-NLS-2$
            			boolean isTrue = false;
            			for (String s : arr) {
            				if (s.equals(expression)) {
            					isTrue = true;
            					break;
            				}
            			}
            			if (isTrue) {
            				selected = i2;
            				break;
            			}
            		}
            	}
            }
            // doClick runs menuItemListener with the chosen item as source.
            menuItems.get(selected).doClick();
			}
		}
   }
  
  /**
   * Switches to the run card and rebuilds it from the design: the trees are written into
   * templetDataSet, the four design sets are copied into record sets and passed to applyFieldSets.
   * No server call is made.
   */
  private class RunModeAction extends AbstractAction {
    public RunModeAction() {
      super(DataModel.getDefault().getCaption("RUN_MODE"), null); //$NON-NLS-1$
      if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource("com/jalratro/workbench/resources/buttons/run.png"))); //$NON-NLS-1$
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("RUN_MODE")); //$NON-NLS-1$
    }
    
    public void actionPerformed(ActionEvent ae) {
      if (!wireWorker.isIdle()) return;
      
      setDetailMode(true);
      
      TransientRecordSet templetRecords = new TransientRecordSet();
      TransientRecordSet fieldRecords = new TransientRecordSet();
      TransientRecordSet condRecords = new TransientRecordSet();
      TransientRecordSet sumRecords = new TransientRecordSet();
      
      // Written only when the marshalled text differs, so switching modes without tree changes
      // leaves the row unedited and the templet not dirty.
      String bindingStr = new String(bindingTreePanel.getTree().marshal());
      if (!templetDataSet.getString("BND_TREE").equals(bindingStr)) { //$NON-NLS-1$
				templetDataSet.setString("BND_TREE", bindingStr); //$NON-NLS-1$
      }
      
      String condStr = new String(conditionTreePanel.getTree().marshal());
      if (!templetDataSet.getString("COND_TREE").equals(condStr)) { //$NON-NLS-1$
				templetDataSet.setString("COND_TREE", condStr); //$NON-NLS-1$
      }
      
      DataSetHelper.saveToRecordSet(templetDataSet, templetRecords, true, null);
      
      // An empty templet set gets one blank record, because applyFieldSets reads record 0 of the
      // first set.
      if (templetRecords.recordCount() == 0) {
				templetRecords.insert(0);
				templetRecords.post();
      }
      
      DataSetHelper.saveToRecordSet(fieldSet, fieldRecords, true, null);
      DataSetHelper.saveToRecordSet(atpCondDataSet, condRecords, true, null);
      DataSetHelper.saveToRecordSet(atpSumDataSet, sumRecords, true, null);
      
      // The order of the array, templet, fields, conditions, sums, is part of what applyFieldSets
      // receives.
      applyFieldSets(new RecordSet[] {
        templetRecords, fieldRecords, condRecords, sumRecords
      });
    }
  }
  
  /**
   * Saves the templet's changes. The trees are written into the row, all four sets posted and
   * their changes collected into delta record sets, which saveTemplet receives with the row's
   * ATP_TYPE and ATP_NUM. The hook merges the changes, clears dirty, and adds a new templet to the
   * list and combo or updates the selected entry.
   */
  private class SaveAction extends AbstractAction {
    public SaveAction() {
      super(DataModel.getDefault().getCaption("SAVE"), null); //$NON-NLS-1$
      if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource("com/jalratro/workbench/resources/buttons/save.png"))); //$NON-NLS-1$
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SAVE")); //$NON-NLS-1$
    }
    
    public void actionPerformed(ActionEvent ae) {
      if (!wireWorker.isIdle()) return;
      
      String bindingStr = new String(bindingTreePanel.getTree().marshal());
      if (!templetDataSet.getString("BND_TREE").equals(bindingStr)) { //$NON-NLS-1$
				templetDataSet.setString("BND_TREE", bindingStr); //$NON-NLS-1$
      }
      
      String condStr = new String(conditionTreePanel.getTree().marshal());
      if (!templetDataSet.getString("COND_TREE").equals(condStr)) { //$NON-NLS-1$
				templetDataSet.setString("COND_TREE", condStr); //$NON-NLS-1$
      }
      // Posting the templet row runs checkAtpRow, so a missing number or name ends the save here
      // with an exception.
      templetDataSet.post();
      
      fieldSet.post();
      atpCondDataSet.post();
      atpSumDataSet.post();
      
      DeltaRecordSet templetRecords = new DeltaRecordSet();
      DeltaRecordSet fieldRecords = new DeltaRecordSet();
      DeltaRecordSet condRecords = new DeltaRecordSet();
      DeltaRecordSet sumRecords = new DeltaRecordSet();
      
      // Each set's changes go into its own DeltaRecordSet, sent in the order templet, fields,
      // sums, sorts.
      DataSetHelper.saveToDeltaRecordSet(templetDataSet, templetRecords, false, false);
      DataSetHelper.saveToDeltaRecordSet(fieldSet, fieldRecords, false, false);
      DataSetHelper.saveToDeltaRecordSet(atpCondDataSet, condRecords, false, false);
      DataSetHelper.saveToDeltaRecordSet(atpSumDataSet, sumRecords, false, false);
      
      if (!wireWorker.isIdle()) return;
      
      class TempletSaveWorker implements WireWorker.Worker {
				private String templetType, templetNum;
				private Object sets;
				
				public TempletSaveWorker(String ty, String tn, Object sets) {
					templetNum = tn;
					templetType = ty; 
					this.sets = sets;
				}
				
				public Object work() throws Throwable {
					VariantHolder failure = new VariantHolder();
					if (!((ModelAnalyzer)new RMIProxy(Consumer.getDefaultConsumer().
							getSession()).newStub(ModelAnalyzer.class)).saveTemplet(modelId, 
									templetType, templetNum, sets, failure)) {
						throw new RemoteException((String)failure.value);
					}
					return null;
				}
      }

      wireWorker.setWorker(new TempletSaveWorker(
					templetDataSet.getString("ATP_TYPE"), //$NON-NLS-1$
					templetDataSet.getString("ATP_NUM"), //$NON-NLS-1$
					new DeltaRecordSet[] {
						templetRecords, fieldRecords, condRecords, sumRecords
					}));
      
      class TempletSaveHook implements WireWorker.Hook {
				public void hook(Object failure) {
					wireWorker.setHook(null);
					
					// status bit 4 marks a newly inserted templet row
					boolean templetAdded = (templetDataSet.getStatus() & RowStatus.INSERTED) != 0;
					
					// Changes are merged only after templetAdded has been read from the row
					// status.
					templetDataSet.mergeChanges(true);
					fieldSet.mergeChanges(true);
					atpCondDataSet.mergeChanges(true);
					atpSumDataSet.mergeChanges(true);
					
					dirty = false;
					
					DataRow cachedRow = new DataRow(templetDataSet);
					templetDataSet.getDataRow(cachedRow);
					
					if (templetAdded) {
					  
						// A new templet is appended to templetRecordSet with USER_ID by type: S
						// gets Global.GLOBAL_ID and others the session user.
						Record rec = templetRecordSet.insert(templetRecordSet.recordCount()); 
						
						DataSetHelper.saveRowToRecord(cachedRow, rec);
						
						rec.getField("USER_ID").setNumber((BigDecimal)((rec.getField("ATP_TYPE").getString()). //$NON-NLS-1$
								equals("S") ? //$NON-NLS-1$
										Global.GLOBAL_ID : Consumer.getDefaultConsumer().getSession().
										getContext().getTopic("USER_ID"))); //$NON-NLS-1$
						rec.post();
						
						// closing keeps AtpComboItemListener from reloading the templet just saved
						// when the new item is added and selected; finally resets it even if the
						// combo throws.
						closing = true;
						try {
							templetComboBox.addItem(new AnalysisTempletWrapper(
									templetRecordSet.getRecord(templetRecordSet.recordCount() - 1)));
							templetComboBox.setSelectedIndex(templetComboBox.getItemCount() - 1);
						} finally {
							closing = false; 
						}
					} else {
						// An existing templet's combo record is overwritten with the saved row,
						// and repaint redraws the label, which may now show a new name.
						DataSetHelper.saveRowToRecord(cachedRow, ((AnalysisTempletWrapper)templetComboBox.
								getSelectedItem()).record);
						templetComboBox.repaint();
					}
					updateTempletButtons();
				}
      }
      wireWorker.setHook(new TempletSaveHook());
      wireWorker.start();
    }
  }

	private class ToSumFieldButtonActionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			addSummaryField();
		}
	}

	private class ToSortFieldButtonActionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			addTrendField();
		}
	}

	/**
	 * Adds the current entity field to the output and refreshes the field toolbar.
	 */
	private class ToAtpFieldButtonActionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			addFieldFromEntity();
			updateLineButtons();
		}
	}

	/**
	 * Shows or hides sumPanel with its menu item; applyFieldSets clicks the item to follow whether
	 * the templet has sums.
	 */
	private class SumMenuItemActionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			sumPanel.setVisible(separatorAnchorMenuItem.isSelected());
		}
	}

	/**
	 * Switches dataTable between the spread view and chartDataSet, attaching the spread view's
	 * source on first use, moves to the first row, and rebuilds the link menu for the columns now
	 * shown.
	 */
	private class SpreadedCheckActionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			if(autoRefreshCheckBox.isSelected())
			{
				if(spreadedDataSet.getDataSet() == null)
					spreadedDataSet.setDataSet(chartDataSet);

				dataTable.setDataSet(spreadedDataSet);

				spreadedDataSet.first();
			}
			else
			{
				dataTable.setDataSet(chartDataSet);

				chartDataSet.first();
			}

			rebuildObjectMenu();
		}
	}

	/**
	 * Recomputes the row limit whenever the save-to-file box changes state.
	 */
	private class SaveToFileCheckItemListener implements ItemListener
	{
		public void itemStateChanged(ItemEvent e)
		{
			refreshMaxRows();
		}
	}

	/**
	 * Shows the result table card with the table-view toolbar items. When the spread box is ticked
	 * but the spread view has no source yet, chartDataSet is attached first; the action does
	 * nothing at design time or while a request runs.
	 */
	private class TableModeAction extends AbstractAction
	{
		public TableModeAction()
		{
			super(DataModel.getDefault().getCaption("TABLE"),null);

			if(!Beans.isDesignTime())
			{
				putValue(SMALL_ICON,new ImageIcon(
					this.getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/table.png")));
			}

			putValue(SHORT_DESCRIPTION,DataModel.getDefault().getCaption("TABLE"));
		}

		public void actionPerformed(ActionEvent e)
		{
			if(!wireWorker.isIdle() || Beans.isDesignTime())
				return;

			if(autoRefreshCheckBox.isSelected() && spreadedDataSet.getDataSet() == null)
			{
				spreadedDataSet.setDataSet(chartDataSet);

				spreadedDataSet.first();
			}

			for(Component designPanel:designPanels) designPanel.setVisible(true);

			for(Component expressionComponent:expressionComponents)
				expressionComponent.setVisible(false);

			for(Component chartComponent:chartComponents)
				chartComponent.setVisible(false);

			((CardLayout)resultPanel.getLayout()).show(resultPanel,resultTablePane.getName());
		}
	}

	/**
	 * Saves a copy under a new type, number and name from AtpSaveAsDialog. Without the system
	 * right the dialog offers type U only, and without any save right the action does nothing.
	 * Every current row is sent as a delta entry, with the new header values, and the hook
	 * inserts, lists and selects the new templet.
	 */
	private class SaveAsAction extends AbstractAction
	{
		public SaveAsAction()
		{
			super(DataModel.getDefault().getCaption("SAVE_AS"),null);

			if(!Beans.isDesignTime())
			{
				putValue(SMALL_ICON,new ImageIcon(
					this.getClass().getClassLoader().getResource(
					"com/jalratro/workbench/resources/buttons/saveAs.png")));
			}

			putValue(SHORT_DESCRIPTION,DataModel.getDefault().getCaption("SAVE_AS"));
		}

		public void actionPerformed(ActionEvent e)
		{
			if(!wireWorker.isIdle()) return;

			String[] allowedTypes;

			if(canDefineSystemTemplet)
				allowedTypes = null;
			else
			{
				if(!allowSaveNew) return;

				allowedTypes = new String[] {"U"};
			}

			// The dialog returns type, number and name in that order, or null when cancelled.
			Object[] result = AtpSaveAsDialog.input(ModelAnalyzerFrame.this,allowedTypes);

			if(result == null) return;

			final String atpType = (String)result[0];
			final String atpNum = (String)result[1];
			final String atpName = (String)result[2];

			String bindingTree = new String(bindingTreePanel.getTree().marshal());

			if(!templetDataSet.getString("BND_TREE").equals(bindingTree))
				templetDataSet.setString("BND_TREE",bindingTree);

			String conditionTree = new String(conditionTreePanel.getTree().marshal());

			if(!templetDataSet.getString("COND_TREE").equals(conditionTree))
				templetDataSet.setString("COND_TREE",conditionTree);

			templetDataSet.post();
			fieldSet.post();
			atpCondDataSet.post();
			atpSumDataSet.post();

			final DeltaRecordSet templetDeltaRecordSet = new DeltaRecordSet();
			final DeltaRecordSet fieldDeltaRecordSet = new DeltaRecordSet();
			final DeltaRecordSet atpCondDeltaRecordSet = new DeltaRecordSet();
			final DeltaRecordSet atpSumDeltaRecordSet = new DeltaRecordSet();

			// The header row is copied and given the new type, number and name; templetDataSet
			// itself keeps the old values.
			final RecordSet templetRecordSet = new TransientRecordSet();

			DataSetHelper.saveToRecordSet(templetDataSet,templetRecordSet,true,null);

			templetRecordSet.getRecord(0).getField("ATP_TYPE").setString(atpType);
			templetRecordSet.getRecord(0).getField("ATP_NUM").setString(atpNum);
			templetRecordSet.getRecord(0).getField("ATP_NAME").setString(atpName);

			templetDeltaRecordSet.clear(templetRecordSet.getFormat());

			// Each delta entry pairs a record with its row's internal row id. The loops below walk
			// the data set with first() and next() in step with record i, so saveToRecordSet must
			// list rows in the order those calls visit them.
			templetDeltaRecordSet.append((int)templetDataSet.getInternalRow(),
				1,(Record)templetRecordSet.getRecord(0).clone(),null);

			final RecordSet modelSet = new TransientRecordSet();

			DataSetHelper.saveToRecordSet(fieldSet,modelSet,true,null);

			fieldDeltaRecordSet.clear(modelSet.getFormat());

			fieldSet.first();

			for(int i = 0;i < modelSet.recordCount();i++)
			{
				fieldDeltaRecordSet.append((int)fieldSet.getInternalRow(),
					1,(Record)modelSet.getRecord(i).clone(),null);

				fieldSet.next();
			}

			final RecordSet atpCondSet = new TransientRecordSet();

			DataSetHelper.saveToRecordSet(atpCondDataSet,atpCondSet,true,null);

			atpCondDeltaRecordSet.clear(atpCondSet.getFormat());

			atpCondDataSet.first();

			for(int i = 0;i < atpCondSet.recordCount();i++)
			{
				atpCondDeltaRecordSet.append((int)atpCondDataSet.getInternalRow(),
					1,(Record)atpCondSet.getRecord(i).clone(),null);

				atpCondDataSet.next();
			}

			final RecordSet atpSumSet = new TransientRecordSet();

			DataSetHelper.saveToRecordSet(atpSumDataSet,atpSumSet,true,null);

			atpSumDeltaRecordSet.clear(atpSumSet.getFormat());

			atpSumDataSet.first();

			for(int i = 0;i < atpSumSet.recordCount();i++)
			{
				atpSumDeltaRecordSet.append((int)atpSumDataSet.getInternalRow(),
					1,(Record)atpSumSet.getRecord(i).clone(),null);

				atpSumDataSet.next();
			}

			if(!wireWorker.isIdle()) return;

			class SaveWorker implements WireWorker.Worker
			{
				private String atpType,atpNum;
				private Object delta;

				public SaveWorker(String atpType,String atpNum,Object delta)
				{
					this.atpNum = atpNum;
					this.atpType = atpType;
					this.delta = delta;
				}

				public Object work() throws Throwable
				{
					VariantHolder message = new VariantHolder();

					if(!((ModelAnalyzer)new RMIProxy(
						Consumer.getDefaultConsumer().getSession()).newStub(
						ModelAnalyzer.class)).saveTemplet(modelId,atpType,atpNum,delta,
						message))
						throw new RemoteException((String)message.value);

					// Returns the deltas it sent so the hook can read the new header record from
					// them.
					return delta;
				}
			}

			wireWorker.setWorker(new SaveWorker(atpType,atpNum,
				new DeltaRecordSet[] {templetDeltaRecordSet,fieldDeltaRecordSet,
					atpCondDeltaRecordSet,atpSumDeltaRecordSet}));

			class SaveHook implements WireWorker.Hook
			{
				public void hook(Object result)
				{
					wireWorker.setHook(null);

					// The new header record is inserted as a new row of templetDataSet and posted,
					// then copied into templetRecordSet for the combo box.
					Record templetRecord = ((DeltaRecordSet[])result)[0].getNewRecord(0);

					templetDataSet.insertRow(false);
					DataSetHelper.loadRowFromRecord(templetDataSet,templetRecord);
					templetDataSet.post();

					DataRow dataRow = new DataRow(templetDataSet);

					templetDataSet.getDataRow(dataRow);

					Record tmpRecord = ModelAnalyzerFrame.this.templetRecordSet.insert(ModelAnalyzerFrame.this.templetRecordSet.recordCount());

					DataSetHelper.saveRowToRecord(dataRow,tmpRecord);

					templetDataSet.mergeChanges(true);
					fieldSet.mergeChanges(true);
					atpCondDataSet.mergeChanges(true);
					atpSumDataSet.mergeChanges(true);

					dirty = false;

					// Same USER_ID rule as TempletSaveHook: S gets Global.GLOBAL_ID and other
					// types the session user.
					tmpRecord.getField("USER_ID").setNumber(
						(BigDecimal)(tmpRecord.getField("ATP_TYPE").getString().equals("S")?
							Global.GLOBAL_ID:
							Consumer.getDefaultConsumer().getSession().getContext().getTopic("USER_ID")));

					tmpRecord.post();

					// As in TempletSaveHook, closing keeps the new combo selection from reloading
					// the templet.
					closing = true;

					try
					{
						templetComboBox.addItem(new AnalysisTempletWrapper(
							ModelAnalyzerFrame.this.templetRecordSet.getRecord(ModelAnalyzerFrame.this.templetRecordSet.recordCount() - 1)));

						templetComboBox.setSelectedIndex(templetComboBox.getItemCount() - 1);
					}
					finally
					{
						closing = false;
					}

					updateTempletButtons();
				}
			}

			wireWorker.setHook(new SaveHook());

			wireWorker.start();
		}
	}

	/**
	 * Frame lifecycle: the first open registers the data sets and starts the initial load, closing
	 * prompts about unsaved changes, and closed stops the worker, disposes floated toolbars and
	 * unregisters the data sets.
	 */
	private class ThisInternalFrameListener extends InternalFrameAdapter
	{
		@Override
		public void internalFrameClosed(InternalFrameEvent e)
		{
			// Stops any request still running.
			wireWorker.interrupt();

			for(JToolBar toolBar:toolBarParents.keySet())
			{
				// A toolbar whose parent is no longer the recorded one sits in a window of its
				// own, which is disposed with the frame.
				if(toolBar.getParent() != toolBarParents.get(toolBar))
				{
					Container container = toolBar.getTopLevelAncestor();

					if(container instanceof Window) ((Window)container).dispose();
				}
			}

			DataSetExceptionAdapter.getDefaultAdapter().deregisterDataSets(
				new DataSet[] {templetDataSet,fieldSet,atpCondDataSet,atpSumDataSet});
		}

		@Override
		public void internalFrameOpened(InternalFrameEvent e)
		{
			if(!firstOpen) return;

			// Registered so that exceptions from these four data sets are reported against this
			// frame; internalFrameClosed unregisters the same four.
			DataSetExceptionAdapter.getDefaultAdapter().registerDataSets(
				new DataSet[] {templetDataSet,fieldSet,atpCondDataSet,atpSumDataSet},
				ModelAnalyzerFrame.this);

			// The worker shows its progress in statusPanel and is given the toolbar and the card
			// panel, the two regions the user works in.
			wireWorker.attachDesktop(getTitle(),3,statusPanel,
				new Component[] {toolBar,cardPanel});

			wireWorker.setHook(new WireWorker.Hook()
				{
					public void hook(Object result)
					{
						wireWorker.setHook(null);
						wireWorker.setCorrector(null);
						wireWorker.setResumer(null);

						firstOpen = false;

						// The frame fires its closing event when the SYS_ANALYSIS_MODEL_RUN check
						// returned false or when applying the data threw; in the second case the
						// error is shown first.
						boolean shouldClose = true;

						try
						{
							applyLoadedData(result);
						}
						catch(Exception ex)
						{
							shouldClose = false;
							JOptionPane.showMessageDialog(ModelAnalyzerFrame.this,
								ExceptionFormat.format(ex),getTitle(),
								JOptionPane.ERROR_MESSAGE);
						}

						if(!busy || !shouldClose)
							fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					}
				});

			// If the load ends through the corrector or the resumer instead of the hook, the frame
			// is disposed; each of the three callbacks clears all three so none outlives the load.
			wireWorker.setCorrector(new WireWorker.Corrector()
				{
					public void correct(Throwable t)
					{
						wireWorker.setHook(null);
						wireWorker.setCorrector(null);
						wireWorker.setResumer(null);

						dispose();
					}
				});

			wireWorker.setResumer(new WireWorker.Resumer()
				{
					public void resume()
					{
						wireWorker.setHook(null);
						wireWorker.setCorrector(null);
						wireWorker.setResumer(null);

						dispose();
					}
				});

			wireWorker.setWorker(new WireWorker.Worker()
				{
					public Object work() throws Throwable
					{
						// The remote load runs here, off the event thread, and its result reaches
						// the hook above.
						return loadInitialData();
					}
				});

			wireWorker.start();
		}

		@Override
		public void internalFrameClosing(InternalFrameEvent e)
		{
			// An event without a source is ignored.
			if(e.getSource() == null) return;

			// The prompt appears only for a saved templet with changes the user may save; any
			// other case closes at once.
			if(dirty && templetName.length() > 0 && saveAction.isEnabled())
			{
				switch(JOptionPane.showConfirmDialog(ModelAnalyzerFrame.this,
					DataModel.getDefault().getSentence("MSG_EXIT_WITHOUT_SAVING_PROMPT"),
					getTitle(),JOptionPane.YES_NO_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE))
				{
					case JOptionPane.YES_OPTION:
						// Yes: the cleaner set before saving disposes the frame once wireWorker
						// runs it, but only if TempletSaveHook has cleared dirty; otherwise the
						// frame stays open with its changes.
						wireWorker.setCleaner(new WireWorker.Cleaner()
							{
								public void clean()
								{
									wireWorker.setCleaner(null);

									if(!dirty)
										dispose();
								}
							});

						// The save runs through the same action the toolbar uses, with that action
						// as the event source.
						saveAction.actionPerformed(new ActionEvent(saveAction,
							0,
							(String)saveAction.getValue("ActionCommandKey")));

						break;

					case JOptionPane.NO_OPTION:
						// No: the changes are dropped, any running request is stopped and the
						// frame disposed.
						wireWorker.interrupt();
						dispose();

						break;

					// Keeps the frame open, as does closing the prompt itself.
					case JOptionPane.CANCEL_OPTION:
					default:
						break;
				}
			}
			else
			{
				wireWorker.interrupt();
				dispose();
			}
		}
	}
}
