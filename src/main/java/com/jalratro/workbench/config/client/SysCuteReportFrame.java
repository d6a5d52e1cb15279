/*
 * Edits report definitions in a master-detail frame. Each master row is one report keyed by
 * CRP_ID, with four kinds of child rows: fields, parameters, summaries and objects. SQL, formula
 * and remarks tabs are bound to the master row. prepareData fetches eleven code and phrase record
 * sets, and prepared loads them into lookup datasets that feed the item lists and pick lists built
 * in initComponents. linkDetailDataSets registers the three extra child datasets with the
 * inherited machinery. validateMaster and validateDetail check required columns, fill defaults and
 * number lines, while every privilege-id column shares one cached privilege record.
 */
package com.jalratro.workbench.config.client;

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
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.ItemListDescriptor;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.analysis.client.CuteReporterFrame;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.intf.SysCuteReport;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysPrivilegeFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.security.intf.SysPrivilege;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

/**
 * Builds on MasterDetailFrame and uses its inherited masterDataSet, detailDataSet, detailPane,
 * panels, toolbar and the maps that pair detail datasets with keys, actions and row-count labels.
 * It adds parameter, summary and object detail tabs plus SQL, formula and remarks tabs to them.
 */
public class SysCuteReportFrame extends MasterDetailFrame {

    /**
     * Lookup rows for the master TD_CODE_TBL item list. prepared loads it from the same CODE_TBL
     * record set as detailCodeTblSet.
     */
    private StorageDataSet masterCodeTblSet;

    /**
     * Second dataset holding the CODE_TBL rows, used only by the field tab's CODE_TBL item list,
     * so each list reads its own dataset.
     */
    private StorageDataSet detailCodeTblSet;

    /**
     * TD_ARG_TYPE code rows behind the TD_ARG_TYPE_DESC pick list on the formula tab.
     */
    private StorageDataSet argTypeSet;

    /**
     * DS_ID phrase rows; the master DS_ID column uses its PHRASE column as an item list.
     */
    private StorageDataSet dataSourceSet;

    /**
     * BOOLEAN code rows shared by the DFLT_TD_DESC pick list and the four parameter flag pick
     * lists (VISIBLE, VAL_REQD, IGN_EMP, IS_ARRAY).
     */
    private StorageDataSet booleanSet;

    /**
     * CRP_TYPE phrase rows for the report-type combo box.
     */
    private StorageDataSet reportTypeSet;

    /**
     * DATA_TYPE code rows, with a blank first row added in prepared. The field, parameter and
     * summary DATA_TYPE_DESC pick lists all share it.
     */
    private StorageDataSet dataTypeSet;

    /**
     * ITR_TYPE code rows for the parameter ITR_TYPE_DESC pick list.
     */
    private StorageDataSet iterTypeSet;

    /**
     * PARM_DFLT_SRC code rows for the parameter PARM_DFLT_SRC_DESC pick list.
     */
    private StorageDataSet parmDefaultSrcSet;

    /**
     * CHAR_CASE code rows shared by the field, parameter and summary CHAR_CASE_DESC pick lists.
     */
    private StorageDataSet charCaseSet;

    /**
     * SUM_OPR code rows for the summary SUM_OPR_DESC pick list that validateDetail requires.
     */
    private StorageDataSet sumOprSet;

    /**
     * DSP_MODE code rows for the master DSP_MODE_DESC pick list.
     */
    private StorageDataSet displayModeSet;

    private JPanel parmPanel;

    private JToolBar parmToolBar;

    private JdbTable parmTable;

    private TableScrollPane parmTableScrollPane;

    /**
     * Parameter rows of the current report. It is created in initComponents, and prepareData uses
     * it as a map key, so prepareData must run after the constructor has built the components or
     * the key would be null.
     */
    private StorageDataSet parmDataSet;

    private JButton parmNewButton;

    private JButton parmDeleteButton;

    private JButton parmClearButton;

    /**
     * Summary rows, keyed by FLD_ID in prepareData. Like parmDataSet, it is assigned in
     * initComponents before it can be used as a key.
     */
    private StorageDataSet sumDataSet;

    private JPanel sumPanel;

    private JToolBar sumToolBar;

    private JdbTable sumTable;

    private TableScrollPane sumTableScrollPane;

    private JButton sumNewButton;

    private JButton sumDeleteButton;

    private JButton sumClearButton;

    /**
     * Object rows, keyed by OBJ_ID in prepareData and created in initComponents.
     */
    private StorageDataSet objDataSet;

    private JPanel objPanel;

    private JToolBar objToolBar;

    private JdbTable objTable;

    private TableScrollPane objTableScrollPane;

    private JButton objNewButton;

    private JButton objDeleteButton;

    private JButton objClearButton;

    private JPanel sqlPanel;

    private JScrollPane sqlScrollPane;

    /**
     * Bound to the master SQL column; validateMaster switches to its tab when SQL is blank.
     */
    private JdbTextArea sqlTextArea;

    private JPanel remarksPanel;

    private JScrollPane remarksScrollPane;

    private JPanel fmlPanel;

    private JPanel spacerPanel;

    private JLabel crpIdLabel;

    private JdbTextField crpIdField;

    private JLabel crpNameLabel;

    private JdbTextField crpNameField;

    private JLabel privIdLabel;

    private JdbTextField privIdField;

    private JPanel privIdPanel;

    private JdbButton privIdFindButton;

    private JLabel privNameLabel;

    private JdbTextField privNameField;

    private JLabel dsIdLabel;

    private JdbComboBox dsIdComboBox;

    private JLabel maxRowsLabel;

    private JdbTextField maxRowsField;

    private JLabel rptIdLabel;

    private JdbTextField rptIdField;

    private JLabel dfltTdLabel;

    private JdbComboBox dfltTdDescComboBox;

    private JLabel dfltMdaIdLabel;

    private JdbTextField dfltMdaIdField;

    private JLabel dfltChtIdLabel;

    private JdbTextField dfltChtIdField;

    private JLabel dspModeLabel;

    private JdbComboBox dspModeDescComboBox;

    private JLabel tdCodeTblLabel;

    private JdbComboBox tdCodeTblComboBox;

    private JLabel tdKeyLabel;

    private JdbTextField tdKeyField;

    private JLabel crpTypeLabel;

    private JdbComboBox crpTypeComboBox;

    private JLabel tdArgTypeLabel;

    private JdbComboBox tdArgTypeDescComboBox;

    private JLabel keyFmlLabel;

    private JdbTextField keyFmlField;

    private JLabel valFmlLabel;

    private JdbTextField valFmlField;

    private JPanel parmSouthPanel;

    private JPanel parmCenterPanel;

    private JPanel parmCountPanel;

    private JLabel parmRowCountLabel;

    private JLabel parmLineCountLabel;

    private JPanel sumSouthPanel;

    private JPanel sumCenterPanel;

    private JPanel sumCountPanel;

    private JLabel sumRowCountLabel;

    private JLabel sumLineCountLabel;

    private JPanel objSouthPanel;

    private JPanel objCenterPanel;

    private JPanel objCountPanel;

    private JLabel objRowCountLabel;

    private JLabel objLineCountLabel;

    /**
     * The last privilege record fetched or picked. Every PRIV_ID change and custom-edit listener
     * in all four datasets reads and replaces it, so one listener's lookup can spare the next a
     * server call for the same id.
     */
    private Record privRecord;

    /**
     * Toolbar action that opens the saved report; showStatus enables it only for a saved,
     * non-empty master.
     */
    private SysCuteReportFrame.RunAction runAction;

    /**
     * Detail toolbar actions, one new/delete/clear trio per extra detail dataset.
     * linkDetailDataSets hands them to the inherited action maps.
     */
    private SysCuteReportFrame.ParmNewAction parmNewAction;

    private SysCuteReportFrame.ParmDeleteAction parmDeleteAction;

    private SysCuteReportFrame.ParmClearAction parmClearAction;

    private SysCuteReportFrame.SumNewAction sumNewAction;

    private SysCuteReportFrame.SumDeleteAction sumDeleteAction;

    private SysCuteReportFrame.SumClearAction sumClearAction;

    private SysCuteReportFrame.ObjNewAction objNewAction;

    private SysCuteReportFrame.ObjDeleteAction objDeleteAction;

    private SysCuteReportFrame.ObjClearAction objClearAction;

    private JButton runButton;

    /**
     * Bound to the master REMARKS column on the last tab.
     */
    private JdbTextArea remarksTextArea;

    public SysCuteReportFrame() {
        this.privRecord = null;
        // All actions are built before initComponents, because that method passes them to
        // setAction on the buttons. Created later, the buttons would be wired to null actions.
        this.runAction = new SysCuteReportFrame.RunAction();
        this.parmNewAction = new SysCuteReportFrame.ParmNewAction();
        this.parmDeleteAction = new SysCuteReportFrame.ParmDeleteAction();
        this.parmClearAction = new SysCuteReportFrame.ParmClearAction();
        this.sumNewAction = new SysCuteReportFrame.SumNewAction();
        this.sumDeleteAction = new SysCuteReportFrame.SumDeleteAction();
        this.sumClearAction = new SysCuteReportFrame.SumClearAction();
        this.objNewAction = new SysCuteReportFrame.ObjNewAction();
        this.objDeleteAction = new SysCuteReportFrame.ObjDeleteAction();
        this.objClearAction = new SysCuteReportFrame.ObjClearAction();
        // The bounds set here only hold until pack, which resizes the frame to the preferred sizes
        // of the panes set up in initComponents.
        this.setBounds(0, 0, 800, 600);

        try {
            this.initComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.pack();
    }

    /**
     * Sets the entity class and key metadata the base frame works with, then fetches every lookup
     * list. It returns them as one array in an order that prepared depends on.
     */
    protected Object prepareData() throws Exception {
        this.entityClass = SysCuteReport.class;
        // CRP_ID is both the key and the single unique column of a report row.
        this.keyColumns = new String[]{"CRP_ID"};
        this.uniqueColumns = new String[]{"CRP_ID"};
        // Each detail dataset gets its own key column. Field and summary rows both use FLD_ID, but
        // each is unique only within its own dataset.
        this.detailKeyColumns.put(this.detailDataSet, new String[]{"FLD_ID"});
        this.detailKeyColumns.put(this.parmDataSet, new String[]{"PARM_ID"});
        this.detailKeyColumns.put(this.sumDataSet, new String[]{"FLD_ID"});
        this.detailKeyColumns.put(this.objDataSet, new String[]{"OBJ_ID"});
        // The array order is the contract with prepared. Index 0 is CODE_TBL, 1 TD_ARG_TYPE, 2
        // BOOLEAN, 3 CRP_TYPE, 4 DATA_TYPE, 5 ITR_TYPE, 6 PARM_DFLT_SRC, 7 CHAR_CASE, 8 SUM_OPR, 9
        // DS_ID and 10 DSP_MODE. The phrase sets feed item lists on their PHRASE column; the code
        // sets feed pick lists on CODE and DESCRIPTION.
        return new RecordSet[]{SysPhraseHelper.getRecordSet("CODE_TBL"), SysCodeHelper.getRecordSet("TD_ARG_TYPE"), SysCodeHelper.getRecordSet("BOOLEAN"), SysPhraseHelper.getRecordSet("CRP_TYPE"), SysCodeHelper.getRecordSet("DATA_TYPE"), SysCodeHelper.getRecordSet("ITR_TYPE"), SysCodeHelper.getRecordSet("PARM_DFLT_SRC"), SysCodeHelper.getRecordSet("CHAR_CASE"), SysCodeHelper.getRecordSet("SUM_OPR"), SysPhraseHelper.getRecordSet("DS_ID"), SysCodeHelper.getRecordSet("DSP_MODE")};
    }

    /**
     * Receives the array built by prepareData and copies each record set into its lookup dataset
     * by fixed index. Adding or reordering a lookup means changing both methods together.
     */
    protected void prepared(Object data) {
        RecordSet[] xsrs = (RecordSet[])data;
        DataSetHelper.loadFromRecordSet(this.masterCodeTblSet, xsrs[0]);
        // The same CODE_TBL record set is loaded a second time, into the dataset used by the field
        // tab's item list.
        DataSetHelper.loadFromRecordSet(this.detailCodeTblSet, xsrs[0]);
        DataSetHelper.loadFromRecordSet(this.argTypeSet, xsrs[1]);
        DataSetHelper.loadFromRecordSet(this.booleanSet, xsrs[2]);
        DataSetHelper.loadFromRecordSet(this.reportTypeSet, xsrs[3]);
        // Inserts a row at position 0 of the DATA_TYPE record set before loading it, with CODE
        // cleared and DESCRIPTION empty. The three DATA_TYPE_DESC pick lists therefore begin with
        // a blank choice. Only dataTypeSet gets this row, because no other lookup is loaded from
        // that record set.
        Record rec = xsrs[4].insert(0);
        rec.getField("CODE").clear();
        rec.getField("DESCRIPTION").setString("");
        rec.post();
        DataSetHelper.loadFromRecordSet(this.dataTypeSet, xsrs[4]);
        DataSetHelper.loadFromRecordSet(this.iterTypeSet, xsrs[5]);
        DataSetHelper.loadFromRecordSet(this.parmDefaultSrcSet, xsrs[6]);
        DataSetHelper.loadFromRecordSet(this.charCaseSet, xsrs[7]);
        DataSetHelper.loadFromRecordSet(this.sumOprSet, xsrs[8]);
        DataSetHelper.loadFromRecordSet(this.dataSourceSet, xsrs[9]);
        DataSetHelper.loadFromRecordSet(this.displayModeSet, xsrs[10]);
    }

    /**
     * Refreshes the inherited status first, then the final setEnabled call decides the run button.
     * It ends enabled only when the master has rows and nothing is unsaved. For example, editing a
     * report name disables it until the change is saved.
     */
    protected void showStatus() {
        super.showStatus();
        boolean b = !this.masterDataSet.isEmpty() && !this.isModified();
        this.runAction.setEnabled(!b);
        this.runAction.setEnabled(b);
    }

    /**
     * Builds every dataset, column and widget. The master columns, the field columns, three new
     * detail tabs, the SQL, formula and remarks tabs and the run button are wired to the inherited
     * panels. Each widget is bound to a dataset column by name, so names passed to setColumnName
     * must match the column names that setModel produces.
     */
    private void initComponents() throws Exception {
        // The title and all labels come from DataModel captions and labels keyed by table and
        // column names, not from literals.
        this.setTitle(DataModel.getDefault().getCaption("SYS_CRP"));
        this.masterCodeTblSet = new StorageDataSet();
        this.detailCodeTblSet = new StorageDataSet();
        this.argTypeSet = new StorageDataSet();
        this.booleanSet = new StorageDataSet();
        this.reportTypeSet = new StorageDataSet();
        this.dataTypeSet = new StorageDataSet();
        this.iterTypeSet = new StorageDataSet();
        this.parmDefaultSrcSet = new StorageDataSet();
        this.charCaseSet = new StorageDataSet();
        this.sumOprSet = new StorageDataSet();
        this.dataSourceSet = new StorageDataSet();
        this.displayModeSet = new StorageDataSet();
        // Each Column takes its definition from a TABLE.COLUMN model entry. The activeCaption
        // header colour marks CRP_ID, CRP_NAME and SQL, the same columns validateMaster rejects
        // when blank.
        Column column = new Column();
        column.setHeaderForeground(SystemColor.activeCaption);
        column.setModel("SYS_CRP.CRP_ID");
        Column column1 = new Column();
        column1.setHeaderForeground(SystemColor.activeCaption);
        column1.setModel("SYS_CRP.CRP_NAME");
        Column column2 = new Column();
        column2.setModel("SYS_CRP.PRIV_ID");
        // The change listener resolves PRIV_NAME from PRIV_ID, and the custom-edit listener opens
        // the privilege picker. Both share the privRecord cache.
        column2.addColumnChangeListener(new SysCuteReportFrame.MasterDataSetPrivIdColumnChangeListener());
        column2.addColumnCustomEditListener(new SysCuteReportFrame.MasterDataSetPrivIdColumnCustomEditListener());
        Column column3 = new Column();
        // PRIV_NAME comes from the privilege table's model and is filled by the PRIV_ID listener
        // rather than typed.
        column3.setModel("SYS_PRIVILEGE.PRIV_NAME");
        Column column4 = new Column();
        column4.setModel("SYS_CRP.DS_ID");
        // DS_ID offers the PHRASE values of dataSourceSet as its list.
        column4.setItemList(new ItemListDescriptor(this.dataSourceSet, "PHRASE", true));
        Column column5 = new Column();
        column5.setHeaderForeground(SystemColor.activeCaption);
        column5.setModel("SYS_CRP.SQL");
        Column column6 = new Column();
        column6.setModel("SYS_CRP.MAX_ROWS");
        Column column7 = new Column();
        column7.setModel("SYS_CRP.DSP_MODE");
        // DSP_MODE holds the code and stays hidden. The visible DSP_MODE_DESC column below edits
        // it through a pick list.
        column7.setVisible(0);
        Column column8 = new Column();
        column8.setModel("SYS_CODE_DESC.DSP_MODE_DESC");
        column8.setCalcType(3);
        // The pick list matches dataSourceSet-style lookup rows by CODE to this dataset's DSP_MODE
        // and shows DESCRIPTION. Picking a description therefore writes that row's CODE into the
        // hidden DSP_MODE column.
        column8.setPickList(new PickListDescriptor(this.displayModeSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"DSP_MODE"}, "DESCRIPTION", true));
        Column column9 = new Column();
        column9.setModel("SYS_CRP.KEY_FML");
        Column column10 = new Column();
        column10.setModel("SYS_CRP.VAL_FML");
        Column column11 = new Column();
        column11.setModel("SYS_CRP.TD_KEY");
        Column column12 = new Column();
        column12.setModel("SYS_CRP.TD_CODE_TBL");
        // The master TD_CODE_TBL list draws PHRASE values from masterCodeTblSet.
        column12.setItemList(new ItemListDescriptor(this.masterCodeTblSet, "PHRASE", true));
        Column column13 = new Column();
        column13.setModel("SYS_CRP.TD_ARG_TYPE");
        // Hidden code column paired with TD_ARG_TYPE_DESC below. validateMaster checks this code,
        // not the description, when DFLT_TD is T.
        column13.setVisible(0);
        Column column14 = new Column();
        column14.setModel("SYS_CODE_DESC.TD_ARG_TYPE_DESC");
        column14.setPickList(new PickListDescriptor(this.argTypeSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"TD_ARG_TYPE"}, "DESCRIPTION", true));
        Column column15 = new Column();
        column15.setHeaderForeground(SystemColor.activeCaption);
        column15.setModel("SYS_CRP.DFLT_TD");
        // DFLT_TD holds a BOOLEAN code and is hidden behind DFLT_TD_DESC. validateMaster fills it
        // with F when blank and, when it is T, requires the formula and TD fields.
        column15.setVisible(0);
        Column column16 = new Column();
        column16.setModel("SYS_CODE_DESC.DFLT_TD_DESC");
        column16.setPickList(new PickListDescriptor(this.booleanSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"DFLT_TD"}, "DESCRIPTION", true));
        Column column17 = new Column();
        column17.setModel("SYS_CRP.RPT_ID");
        Column column18 = new Column();
        column18.setModel("SYS_CRP.DFLT_MDA_ID");
        Column column19 = new Column();
        column19.setModel("SYS_CRP.DFLT_CHT_ID");
        Column column20 = new Column();
        column20.setModel("SYS_CRP.CRP_TYPE");
        column20.setItemList(new ItemListDescriptor(this.reportTypeSet, "PHRASE", true));
        Column column21 = new Column();
        column21.setModel("SYS_CRP.REMARKS");
        // The array order sets the dataset's column order. The DFLT_TD pair is placed ahead of the
        // TD_ARG_TYPE pair, so it does not follow the order the columns were built in.
        this.masterDataSet.setColumns(new Column[]{column, column1, column2, column3, column4, column5, column6, column7, column8, column9, column10, column11, column12, column15, column16, column13, column14, column17, column18, column19, column20, column21});
        // The dataset is opened only after all columns are set, so the bound widgets below find
        // their columns.
        this.masterDataSet.open();
        // The list pane's preferred size scales with the row height, 10 rows wide by 15 rows tall.
        // With 18-pixel rows that is 180 by 270 pixels.
        this.listTablePane.setPreferredSize(new Dimension(this.listTable.getRowHeight() * 10, this.listTable.getRowHeight() * 15));
        GridBagLayout gridBagLayout = new GridBagLayout();
        // Odd rows and grid columns 0, 3, 6 and 9 are fixed 5-pixel gaps. Labels go in columns 1,
        // 4 and 7 and editors in 2, 5 and 8 of rows 0, 2, 4 and 6.
        gridBagLayout.rowHeights = new int[]{0, 5, 0, 5, 0, 5, 0, 5};
        gridBagLayout.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
        this.masterPanel.setLayout(gridBagLayout);
        this.crpIdLabel = new JLabel();
        this.crpIdLabel.setText(DataModel.getDefault().getLabel("SYS_CRP.CRP_ID"));
        this.crpIdLabel.setForeground(SystemColor.activeCaption);
        // The label shares the highlight colour of its column header.
        this.masterPanel.add(this.crpIdLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.crpIdField = new JdbTextField();
        this.crpIdField.setDataSet(this.masterDataSet);
        this.crpIdField.setColumnName("CRP_ID");
        this.masterPanel.add(this.crpIdField, new GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.crpNameLabel = new JLabel();
        this.crpNameLabel.setForeground(SystemColor.activeCaption);
        this.crpNameLabel.setText(DataModel.getDefault().getLabel("SYS_CRP.CRP_NAME"));
        this.masterPanel.add(this.crpNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.crpNameField = new JdbTextField();
        this.crpNameField.setDataSet(this.masterDataSet);
        this.crpNameField.setColumnName("CRP_NAME");
        // The name field spans grid columns 5 to 8, covering the third label/editor pair on the
        // first row.
        this.masterPanel.add(this.crpNameField, new GridBagConstraints(5, 0, 4, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.privIdLabel = new JLabel();
        this.privIdLabel.setText(DataModel.getDefault().getLabel("SYS_CRP.PRIV_ID"));
        this.masterPanel.add(this.privIdLabel, new GridBagConstraints(1, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.privIdPanel = new JPanel();
        this.privIdPanel.setLayout(new BorderLayout());
        // privIdPanel sits in the editor cell and holds both the id field and the find button.
        this.masterPanel.add(this.privIdPanel, new GridBagConstraints(2, 2, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.privIdField = new JdbTextField();
        this.privIdField.setEditable(true);
        this.privIdField.setDataSet(this.masterDataSet);
        this.privIdField.setColumnName("PRIV_ID");
        this.privIdPanel.add(this.privIdField);
        this.privIdFindButton = new JdbButton();
        this.privIdFindButton.setDataSet(this.masterDataSet);
        this.privIdFindButton.setColumnName("PRIV_ID");
        this.privIdFindButton.setMargin(new Insets(0, 0, 0, 0));
        this.privIdFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        // "After" is the BorderLayout line-end position, so the find button sits to the right of
        // the id field.
        this.privIdPanel.add(this.privIdFindButton, "After");
        this.privNameLabel = new JLabel();
        this.privNameLabel.setText(DataModel.getDefault().getLabel("SYS_PRIVILEGE.PRIV_NAME"));
        this.masterPanel.add(this.privNameLabel, new GridBagConstraints(4, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.privNameField = new JdbTextField();
        this.privNameField.setDataSet(this.masterDataSet);
        this.privNameField.setColumnName("PRIV_NAME");
        this.masterPanel.add(this.privNameField, new GridBagConstraints(5, 2, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // Read-only because the PRIV_ID change listener fills the name.
        this.privNameField.setEditable(false);
        this.dsIdLabel = new JLabel();
        this.dsIdLabel.setText(DataModel.getDefault().getLabel("SYS_CRP.DS_ID"));
        this.masterPanel.add(this.dsIdLabel, new GridBagConstraints(7, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.dsIdComboBox = new JdbComboBox();
        // An empty prototype gives the combo a minimal natural width; its HORIZONTAL fill then
        // stretches it to the cell.
        this.dsIdComboBox.setPrototypeDisplayValue("");
        this.dsIdComboBox.setDataSet(this.masterDataSet);
        this.dsIdComboBox.setColumnName("DS_ID");
        // Editable, so a value can be typed in addition to the phrases from dataSourceSet.
        this.dsIdComboBox.setEditable(true);
        this.masterPanel.add(this.dsIdComboBox, new GridBagConstraints(8, 2, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.maxRowsLabel = new JLabel();
        this.maxRowsLabel.setText(DataModel.getDefault().getLabel("SYS_CRP.MAX_ROWS"));
        this.masterPanel.add(this.maxRowsLabel, new GridBagConstraints(1, 4, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.maxRowsField = new JdbTextField();
        this.maxRowsField.setDataSet(this.masterDataSet);
        this.maxRowsField.setColumnName("MAX_ROWS");
        this.masterPanel.add(this.maxRowsField, new GridBagConstraints(2, 4, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.dspModeLabel = new JLabel();
        this.dspModeLabel.setText(DataModel.getDefault().getLabel("SYS_CRP.DSP_MODE"));
        this.masterPanel.add(this.dspModeLabel, new GridBagConstraints(4, 4, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.dspModeDescComboBox = new JdbComboBox();
        this.dspModeDescComboBox.setPrototypeDisplayValue("");
        this.dspModeDescComboBox.setDataSet(this.masterDataSet);
        this.dspModeDescComboBox.setColumnName("DSP_MODE_DESC");
        this.masterPanel.add(this.dspModeDescComboBox, new GridBagConstraints(5, 4, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.rptIdLabel = new JLabel();
        this.rptIdLabel.setText(DataModel.getDefault().getLabel("SYS_CRP.RPT_ID"));
        this.masterPanel.add(this.rptIdLabel, new GridBagConstraints(7, 4, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.rptIdField = new JdbTextField();
        this.rptIdField.setDataSet(this.masterDataSet);
        this.rptIdField.setColumnName("RPT_ID");
        this.masterPanel.add(this.rptIdField, new GridBagConstraints(8, 4, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.dfltMdaIdLabel = new JLabel();
        this.dfltMdaIdLabel.setText(DataModel.getDefault().getLabel("SYS_CRP.DFLT_MDA_ID"));
        this.masterPanel.add(this.dfltMdaIdLabel, new GridBagConstraints(1, 6, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.dfltMdaIdField = new JdbTextField();
        this.dfltMdaIdField.setDataSet(this.masterDataSet);
        this.dfltMdaIdField.setColumnName("DFLT_MDA_ID");
        this.masterPanel.add(this.dfltMdaIdField, new GridBagConstraints(2, 6, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.dfltChtIdLabel = new JLabel();
        this.dfltChtIdLabel.setText(DataModel.getDefault().getLabel("SYS_CRP.DFLT_CHT_ID"));
        this.masterPanel.add(this.dfltChtIdLabel, new GridBagConstraints(4, 6, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.dfltChtIdField = new JdbTextField();
        this.dfltChtIdField.setDataSet(this.masterDataSet);
        this.dfltChtIdField.setColumnName("DFLT_CHT_ID");
        this.masterPanel.add(this.dfltChtIdField, new GridBagConstraints(5, 6, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.crpTypeLabel = new JLabel();
        this.crpTypeLabel.setText(DataModel.getDefault().getLabel("SYS_CRP.CRP_TYPE"));
        this.masterPanel.add(this.crpTypeLabel, new GridBagConstraints(7, 6, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.crpTypeComboBox = new JdbComboBox();
        this.crpTypeComboBox.setPrototypeDisplayValue("");
        this.crpTypeComboBox.setDataSet(this.masterDataSet);
        this.crpTypeComboBox.setColumnName("CRP_TYPE");
        this.crpTypeComboBox.setEditable(true);
        this.masterPanel.add(this.crpTypeComboBox, new GridBagConstraints(8, 6, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // Columns of the first (field) detail dataset.
        Column column22 = new Column();
        column22.setHeaderForeground(SystemColor.activeCaption);
        column22.setModel("SYS_CRP_FLD.FLD_ID");
        Column column23 = new Column();
        column23.setModel("SYS_CRP_FLD.LINE_NUM");
        Column column24 = new Column();
        // MAX_LINE_NUM is a hidden aggregate holding the largest LINE_NUM over the whole dataset,
        // since no group columns are given. It is a six-digit BigDecimal with scale 0.
        // validateDetail adds one to it to number new rows.
        column24.setVisible(0);
        column24.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
        column24.setCalcType(2);
        column24.setScale(0);
        column24.setPrecision(6);
        column24.setDataType(Variant.BIGDECIMAL);
        column24.setColumnName("MAX_LINE_NUM");
        Column column25 = new Column();
        column25.setModel("SYS_CRP_FLD.FLD_RS_ID");
        Column column26 = new Column();
        column26.setModel("SYS_CRP_FLD.FLD_NAME");
        Column column27 = new Column();
        column27.setModel("SYS_CRP_FLD.DATA_TYPE");
        column27.setVisible(0);
        Column column28 = new Column();
        column28.setModel("SYS_CODE_DESC.DATA_TYPE_DESC");
        column28.setPickList(new PickListDescriptor(this.dataTypeSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"DATA_TYPE"}, "DESCRIPTION", true));
        Column column29 = new Column();
        column29.setModel("SYS_CRP_FLD.DATA_LEN");
        Column column30 = new Column();
        column30.setModel("SYS_CRP_FLD.DATA_DEC");
        Column column31 = new Column();
        column31.setModel("SYS_CRP_FLD.WIDTH");
        Column column32 = new Column();
        column32.setModel("SYS_CRP_FLD.CHAR_CASE");
        column32.setVisible(0);
        Column column33 = new Column();
        column33.setModel("SYS_CODE_DESC.CHAR_CASE_DESC");
        column33.setPickList(new PickListDescriptor(this.charCaseSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"CHAR_CASE"}, "DESCRIPTION", true));
        Column column34 = new Column();
        column34.setModel("SYS_CRP_FLD.CODE_TBL");
        // The field-level CODE_TBL list uses detailCodeTblSet rather than the master's dataset.
        column34.setItemList(new ItemListDescriptor(this.detailCodeTblSet, "PHRASE", true));
        Column column35 = new Column();
        column35.setModel("SYS_CRP_FLD.PRIV_ID");
        // Custom editing makes the cell open the privilege picker through the custom-edit
        // listener.
        column35.setCustomEditable(true);
        // The field dataset reuses the master listener classes, so it writes PRIV_NAME in this
        // dataset and shares the privRecord cache.
        column35.addColumnChangeListener(new SysCuteReportFrame.MasterDataSetPrivIdColumnChangeListener());
        column35.addColumnCustomEditListener(new SysCuteReportFrame.MasterDataSetPrivIdColumnCustomEditListener());
        Column column36 = new Column();
        // PRIV_NAME is read-only here too, since the listener fills it.
        column36.setEditable(false);
        column36.setModel("SYS_PRIVILEGE.PRIV_NAME");
        // LINE_NUM is placed first, ahead of FLD_ID, and MAX_LINE_NUM sits among the columns even
        // though it is hidden.
        this.detailDataSet.setColumns(new Column[]{column23, column22, column24, column25, column26, column27, column28, column29, column30, column31, column32, column34, column33, column35, column36});
        this.detailDataSet.open();
        // The field table's preferred size is 30 row heights wide by 12 tall.
        this.detailTablePane.setPreferredSize(new Dimension(this.detailTable.getRowHeight() * 30, this.detailTable.getRowHeight() * 12));
        // Renames the inherited first tab for the field rows; the tabs added below follow it in
        // order.
        this.detailPane.setTitleAt(0, DataModel.getDefault().getCaption("SYS_CRP_FLD"));
        this.parmPanel = new JPanel();
        this.parmPanel.setLayout(new BorderLayout());
        // The toolbar title formats the TOOL_BAR_OF caption with the tab's caption as its
        // argument.
        this.parmToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption("SYS_CRP_PARM")));
        this.parmPanel.add(this.parmToolBar, "North");
        this.parmNewButton = new JButton();
        this.parmNewButton.setAction(this.parmNewAction);
        // Clearing the text after setAction leaves an icon-only button, while the action's
        // ShortDescription still supplies the tooltip.
        this.parmNewButton.setText("");
        this.parmToolBar.add(this.parmNewButton);
        this.parmDeleteButton = new JButton();
        this.parmDeleteButton.setAction(this.parmDeleteAction);
        this.parmDeleteButton.setText("");
        this.parmToolBar.add(this.parmDeleteButton);
        this.parmClearButton = new JButton();
        this.parmClearButton.setAction(this.parmClearAction);
        this.parmClearButton.setText("");
        this.parmToolBar.add(this.parmClearButton);
        // parmDataSet is first assigned here, which is why prepareData must not run before the
        // constructor.
        this.parmDataSet = new StorageDataSet();
        Column column37 = new Column();
        column37.setHeaderForeground(SystemColor.activeCaption);
        column37.setModel("SYS_CRP_PARM.PARM_ID");
        Column column38 = new Column();
        column38.setModel("SYS_CRP_PARM.LINE_NUM");
        // Same hidden maximum of LINE_NUM as in the field dataset, used by validateDetail to
        // number new parameter lines.
        Column column39 = new Column();
        column39.setVisible(0);
        column39.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
        column39.setCalcType(2);
        column39.setScale(0);
        column39.setPrecision(6);
        column39.setDataType(Variant.BIGDECIMAL);
        column39.setColumnName("MAX_LINE_NUM");
        Column column40 = new Column();
        column40.setModel("SYS_CRP_PARM.PARM_RS_ID");
        Column column41 = new Column();
        column41.setModel("SYS_CRP_PARM.PARM_NAME");
        Column column42 = new Column();
        column42.setModel("SYS_CRP_PARM.DATA_TYPE");
        column42.setVisible(0);
        Column column43 = new Column();
        column43.setModel("SYS_CODE_DESC.DATA_TYPE_DESC");
        column43.setPickList(new PickListDescriptor(this.dataTypeSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"DATA_TYPE"}, "DESCRIPTION", true));
        Column column44 = new Column();
        column44.setModel("SYS_CRP_PARM.DATA_LEN");
        Column column45 = new Column();
        column45.setModel("SYS_CRP_PARM.DATA_DEC");
        Column column46 = new Column();
        column46.setModel("SYS_CRP_PARM.WIDTH");
        Column column47 = new Column();
        column47.setModel("SYS_CRP_PARM.CHAR_CASE");
        column47.setVisible(0);
        Column column48 = new Column();
        column48.setModel("SYS_CODE_DESC.CHAR_CASE_DESC");
        column48.setPickList(new PickListDescriptor(this.charCaseSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"CHAR_CASE"}, "DESCRIPTION", true));
        Column column49 = new Column();
        // Each of the four flags (VISIBLE, VAL_REQD, IGN_EMP, IS_ARRAY) is a hidden BOOLEAN code
        // with a visible description column. validateDetail fills the code when the description is
        // empty.
        column49.setModel("SYS_CRP_PARM.VISIBLE");
        column49.setVisible(0);
        Column column50 = new Column();
        column50.setModel("SYS_CODE_DESC.VISIBLE_DESC");
        column50.setHeaderForeground(SystemColor.activeCaption);
        column50.setPickList(new PickListDescriptor(this.booleanSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"VISIBLE"}, "DESCRIPTION", true));
        Column column51 = new Column();
        column51.setModel("SYS_CRP_PARM.VAL_REQD");
        column51.setVisible(0);
        Column column52 = new Column();
        column52.setModel("SYS_CODE_DESC.VAL_REQD_DESC");
        column52.setHeaderForeground(SystemColor.activeCaption);
        column52.setPickList(new PickListDescriptor(this.booleanSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"VAL_REQD"}, "DESCRIPTION", true));
        Column column53 = new Column();
        column53.setModel("SYS_CRP_PARM.IGN_EMP");
        column53.setVisible(0);
        Column column54 = new Column();
        column54.setModel("SYS_CODE_DESC.IGN_EMP_DESC");
        column54.setHeaderForeground(SystemColor.activeCaption);
        column54.setPickList(new PickListDescriptor(this.booleanSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"IGN_EMP"}, "DESCRIPTION", true));
        Column column55 = new Column();
        column55.setModel("SYS_CRP_PARM.IS_ARRAY");
        column55.setVisible(0);
        Column column56 = new Column();
        column56.setModel("SYS_CODE_DESC.IS_ARRAY_DESC");
        column56.setHeaderForeground(SystemColor.activeCaption);
        column56.setPickList(new PickListDescriptor(this.booleanSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"IS_ARRAY"}, "DESCRIPTION", true));
        Column column57 = new Column();
        column57.setModel("SYS_CRP_PARM.ITR_TYPE");
        column57.setVisible(0);
        Column column58 = new Column();
        column58.setModel("SYS_CODE_DESC.ITR_TYPE_DESC");
        column58.setPickList(new PickListDescriptor(this.iterTypeSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"ITR_TYPE"}, "DESCRIPTION", true));
        Column column59 = new Column();
        column59.setModel("SYS_CRP_PARM.PARM_DFLT_SRC");
        column59.setVisible(0);
        Column column60 = new Column();
        column60.setModel("SYS_CODE_DESC.PARM_DFLT_SRC_DESC");
        // Default-source codes come from parmDefaultSrcSet through the same hidden-code and
        // description pairing.
        column60.setPickList(new PickListDescriptor(this.parmDefaultSrcSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"PARM_DFLT_SRC"}, "DESCRIPTION", true));
        Column column61 = new Column();
        column61.setModel("SYS_CRP_PARM.DFLT_FML");
        Column column62 = new Column();
        column62.setModel("SYS_CRP_PARM.EDT_FML");
        // The order begins with LINE_NUM, then PARM_ID and the MAX_LINE_NUM aggregate.
        this.parmDataSet.setColumns(new Column[]{column38, column37, column39, column40, column41, column42, column43, column44, column45, column46, column47, column48, column49, column50, column51, column52, column53, column54, column55, column56, column57, column58, column59, column60, column61, column62});
        this.parmDataSet.open();
        this.parmTable = new JdbTable();
        this.parmTable.setName("parmTable");
        this.parmTable.setDataSet(this.parmDataSet);
        this.parmTableScrollPane = new TableScrollPane();
        this.parmTableScrollPane.setViewportView(this.parmTable);
        this.parmPanel.add(this.parmTableScrollPane);
        this.parmSouthPanel = new JPanel();
        this.parmSouthPanel.setLayout(new BorderLayout());
        this.parmPanel.add(this.parmSouthPanel, "South");
        this.parmCountPanel = new JPanel();
        GridBagLayout parmLayout = new GridBagLayout();
        parmLayout.rowHeights = new int[]{5, 0, 5};
        parmLayout.columnWidths = new int[]{5, 0, 0, 5};
        this.parmCountPanel.setLayout(parmLayout);
        this.parmSouthPanel.add(this.parmCountPanel, "East");
        this.parmLineCountLabel = new JLabel();
        this.parmLineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
        this.parmCountPanel.add(this.parmLineCountLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.parmRowCountLabel = new JLabel();
        // Starts at "0". linkDetailDataSets registers it as this dataset's row-count label.
        this.parmRowCountLabel.setText("0");
        this.parmCountPanel.add(this.parmRowCountLabel, new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.parmCenterPanel = new JPanel();
        this.parmSouthPanel.add(this.parmCenterPanel, "Center");
        // Adds the parameter tab after the renamed field tab.
        this.detailPane.addTab(DataModel.getDefault().getCaption("SYS_CRP_PARM"), null, this.parmPanel, null);
        this.parmTableScrollPane.setPreferredSize(new Dimension(this.parmTable.getRowHeight() * 30, this.parmTable.getRowHeight() * 10));
        this.sumPanel = new JPanel();
        this.sumPanel.setLayout(new BorderLayout());
        this.sumToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption("SYS_CRP_SUM")));
        this.sumPanel.add(this.sumToolBar, "North");
        this.sumNewButton = new JButton();
        this.sumNewButton.setAction(this.sumNewAction);
        this.sumNewButton.setText("");
        this.sumToolBar.add(this.sumNewButton);
        this.sumDeleteButton = new JButton();
        this.sumDeleteButton.setAction(this.sumDeleteAction);
        this.sumDeleteButton.setText("");
        this.sumToolBar.add(this.sumDeleteButton);
        this.sumClearButton = new JButton();
        this.sumClearButton.setAction(this.sumClearAction);
        this.sumClearButton.setText("");
        this.sumToolBar.add(this.sumClearButton);
        this.sumTableScrollPane = new TableScrollPane();
        this.sumPanel.add(this.sumTableScrollPane);
        this.sumTable = new JdbTable();
        this.sumTable.setName("sumTable");
        this.sumTableScrollPane.setViewportView(this.sumTable);
        // sumDataSet is created here. It is bound to its table only after its columns are set and
        // it is opened.
        this.sumDataSet = new StorageDataSet();
        Column column63 = new Column();
        column63.setHeaderForeground(SystemColor.activeCaption);
        column63.setModel("SYS_CRP_SUM.FLD_ID");
        Column column64 = new Column();
        column64.setModel("SYS_CRP_SUM.LINE_NUM");
        Column column65 = new Column();
        column65.setVisible(0);
        column65.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
        column65.setCalcType(2);
        column65.setScale(0);
        column65.setPrecision(6);
        column65.setDataType(Variant.BIGDECIMAL);
        column65.setColumnName("MAX_LINE_NUM");
        Column column66 = new Column();
        column66.setModel("SYS_CRP_SUM.FLD_RS_ID");
        Column column67 = new Column();
        column67.setModel("SYS_CRP_SUM.FLD_NAME");
        Column column68 = new Column();
        column68.setModel("SYS_CRP_SUM.DATA_TYPE");
        column68.setVisible(0);
        Column column69 = new Column();
        column69.setModel("SYS_CODE_DESC.DATA_TYPE_DESC");
        column69.setPickList(new PickListDescriptor(this.dataTypeSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"DATA_TYPE"}, "DESCRIPTION", true));
        Column column70 = new Column();
        column70.setModel("SYS_CRP_SUM.DATA_LEN");
        Column column71 = new Column();
        column71.setModel("SYS_CRP_SUM.DATA_DEC");
        Column column72 = new Column();
        column72.setModel("SYS_CRP_SUM.WIDTH");
        Column column73 = new Column();
        column73.setModel("SYS_CRP_SUM.CHAR_CASE");
        column73.setVisible(0);
        Column column74 = new Column();
        column74.setModel("SYS_CODE_DESC.CHAR_CASE_DESC");
        column74.setPickList(new PickListDescriptor(this.charCaseSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"CHAR_CASE"}, "DESCRIPTION", true));
        Column column75 = new Column();
        column75.setHeaderForeground(SystemColor.activeCaption);
        column75.setModel("SYS_CRP_SUM.SUM_OPR");
        column75.setVisible(0);
        Column column76 = new Column();
        // The summary operator description carries the highlight colour, and validateDetail
        // requires it for every summary row.
        column76.setHeaderForeground(SystemColor.activeCaption);
        column76.setModel("SYS_CODE_DESC.SUM_OPR_DESC");
        column76.setPickList(new PickListDescriptor(this.sumOprSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"SUM_OPR"}, "DESCRIPTION", true));
        Column column77 = new Column();
        // Summary rows carry a free-form EXPRESSION alongside the operator.
        column77.setModel("SYS_CRP_SUM.EXPRESSION");
        Column column78 = new Column();
        column78.setModel("SYS_CRP_SUM.PRIV_ID");
        column78.setCustomEditable(true);
        // Summary PRIV_ID uses the master listener classes too, sharing privRecord with the master
        // and field datasets.
        column78.addColumnChangeListener(new SysCuteReportFrame.MasterDataSetPrivIdColumnChangeListener());
        column78.addColumnCustomEditListener(new SysCuteReportFrame.MasterDataSetPrivIdColumnCustomEditListener());
        Column column79 = new Column();
        column79.setModel("SYS_PRIVILEGE.PRIV_NAME");
        column79.setEditable(false);
        // The summary dataset's column order starts with LINE_NUM, then FLD_ID.
        this.sumDataSet.setColumns(new Column[]{column64, column63, column66, column67, column68, column69, column70, column71, column72, column73, column74, column75, column76, column77, column78, column79});
        this.sumDataSet.open();
        // The table is bound after open, so it sees the finished column set.
        this.sumTable.setDataSet(this.sumDataSet);
        this.sumSouthPanel = new JPanel();
        this.sumSouthPanel.setLayout(new BorderLayout());
        this.sumPanel.add(this.sumSouthPanel, "South");
        this.sumCountPanel = new JPanel();
        GridBagLayout sumLayout = new GridBagLayout();
        sumLayout.rowHeights = new int[]{5, 0, 5};
        sumLayout.columnWidths = new int[]{5, 0, 0, 5};
        this.sumCountPanel.setLayout(sumLayout);
        this.sumSouthPanel.add(this.sumCountPanel, "East");
        this.sumLineCountLabel = new JLabel();
        this.sumLineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
        this.sumCountPanel.add(this.sumLineCountLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.sumRowCountLabel = new JLabel();
        this.sumRowCountLabel.setText("0");
        this.sumCountPanel.add(this.sumRowCountLabel, new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.sumCenterPanel = new JPanel();
        this.sumSouthPanel.add(this.sumCenterPanel, "Center");
        this.detailPane.addTab(DataModel.getDefault().getCaption("SYS_CRP_SUM"), null, this.sumPanel, null);
        this.sumTableScrollPane.setPreferredSize(new Dimension(this.sumTable.getRowHeight() * 30, this.sumTable.getRowHeight() * 10));
        this.objPanel = new JPanel();
        this.objPanel.setLayout(new BorderLayout());
        this.objToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption("SYS_CRP_OBJ")));
        this.objPanel.add(this.objToolBar, "North");
        this.objNewButton = new JButton();
        this.objNewButton.setAction(this.objNewAction);
        this.objNewButton.setText("");
        this.objToolBar.add(this.objNewButton);
        this.objDeleteButton = new JButton();
        this.objDeleteButton.setAction(this.objDeleteAction);
        this.objDeleteButton.setText("");
        this.objToolBar.add(this.objDeleteButton);
        this.objClearButton = new JButton();
        this.objClearButton.setAction(this.objClearAction);
        this.objClearButton.setText("");
        this.objToolBar.add(this.objClearButton);
        this.objTableScrollPane = new TableScrollPane();
        this.objPanel.add(this.objTableScrollPane);
        this.objTable = new JdbTable();
        this.objTable.setName("objTable");
        this.objTableScrollPane.setViewportView(this.objTable);
        // objDataSet is created here, with only id, name, display formula, key fields and the
        // privilege pair.
        this.objDataSet = new StorageDataSet();
        Column column80 = new Column();
        column80.setHeaderForeground(SystemColor.activeCaption);
        column80.setModel("SYS_CRP_OBJ.OBJ_ID");
        Column column81 = new Column();
        column81.setModel("SYS_CRP_OBJ.OBJ_NAME");
        Column column82 = new Column();
        column82.setModel("SYS_CRP_OBJ.DSP_FML");
        Column column83 = new Column();
        column83.setModel("SYS_CRP_OBJ.KEY_FLDS");
        Column column84 = new Column();
        column84.setModel("SYS_CRP_OBJ.PRIV_ID");
        column84.setCustomEditable(true);
        // Object rows use their own listener classes, whose logic matches the master ones and
        // writes into the same privRecord cache.
        column84.addColumnChangeListener(new SysCuteReportFrame.ObjDataSetPrivIdColumnChangeListener());
        column84.addColumnCustomEditListener(new SysCuteReportFrame.ObjDataSetPrivIdColumnCustomEditListener());
        Column column85 = new Column();
        column85.setModel("SYS_PRIVILEGE.PRIV_NAME");
        column85.setEditable(false);
        this.objDataSet.setColumns(new Column[]{column80, column81, column82, column83, column84, column85});
        this.objDataSet.open();
        // Bound after open, as with the summary table.
        this.objTable.setDataSet(this.objDataSet);
        this.objSouthPanel = new JPanel();
        this.objSouthPanel.setLayout(new BorderLayout());
        this.objPanel.add(this.objSouthPanel, "South");
        this.objCountPanel = new JPanel();
        GridBagLayout objLayout = new GridBagLayout();
        objLayout.rowHeights = new int[]{5, 0, 5};
        objLayout.columnWidths = new int[]{5, 0, 0, 5};
        this.objCountPanel.setLayout(objLayout);
        this.objSouthPanel.add(this.objCountPanel, "East");
        this.objLineCountLabel = new JLabel();
        this.objLineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
        this.objCountPanel.add(this.objLineCountLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.objRowCountLabel = new JLabel();
        this.objRowCountLabel.setText("0");
        this.objCountPanel.add(this.objRowCountLabel, new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.objCenterPanel = new JPanel();
        this.objSouthPanel.add(this.objCenterPanel, "Center");
        this.detailPane.addTab(DataModel.getDefault().getCaption("SYS_CRP_OBJ"), null, this.objPanel, null);
        this.objTableScrollPane.setPreferredSize(new Dimension(this.objTable.getRowHeight() * 30, this.objTable.getRowHeight() * 10));
        // The SQL tab holds one text area bound to the master SQL column. validateMaster selects
        // this panel when SQL is blank.
        this.sqlPanel = new JPanel();
        this.sqlPanel.setLayout(new BorderLayout());
        this.detailPane.addTab(DataModel.getDefault().getCaption("SYS_CRP.SQL"), null, this.sqlPanel, null);
        this.sqlTextArea = new JdbTextArea();
        this.sqlTextArea.setDataSet(this.masterDataSet);
        this.sqlTextArea.setColumnName("SQL");
        this.sqlScrollPane = new JScrollPane();
        this.sqlPanel.add(this.sqlScrollPane);
        this.sqlScrollPane.setViewportView(this.sqlTextArea);
        this.fmlPanel = new JPanel();
        GridBagLayout fmlLayout = new GridBagLayout();
        // Gap rows alternate with content rows 1, 3, 5 and 7. Row 8 is left for the spacer panel.
        fmlLayout.rowHeights = new int[]{5, 0, 5, 0, 5, 0, 5, 0, 5};
        fmlLayout.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5};
        this.fmlPanel.setLayout(fmlLayout);
        // The formula fields go on a tab captioned SPREAD_OUT.
        this.detailPane.addTab(DataModel.getDefault().getCaption("SPREAD_OUT"), null, this.fmlPanel, null);
        this.keyFmlLabel = new JLabel();
        this.keyFmlLabel.setText(DataModel.getDefault().getLabel("SYS_CRP.KEY_FML"));
        this.fmlPanel.add(this.keyFmlLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.keyFmlField = new JdbTextField();
        this.keyFmlField.setDataSet(this.masterDataSet);
        this.keyFmlField.setColumnName("KEY_FML");
        // The formula fields span grid columns 2 to 5, across both label/editor pairs.
        this.fmlPanel.add(this.keyFmlField, new GridBagConstraints(2, 1, 4, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.valFmlLabel = new JLabel();
        this.valFmlLabel.setText(DataModel.getDefault().getLabel("SYS_CRP.VAL_FML"));
        this.fmlPanel.add(this.valFmlLabel, new GridBagConstraints(1, 3, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.valFmlField = new JdbTextField();
        this.valFmlField.setDataSet(this.masterDataSet);
        this.valFmlField.setColumnName("VAL_FML");
        this.fmlPanel.add(this.valFmlField, new GridBagConstraints(2, 3, 4, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.tdKeyLabel = new JLabel();
        this.tdKeyLabel.setText(DataModel.getDefault().getLabel("SYS_CRP.TD_KEY"));
        this.fmlPanel.add(this.tdKeyLabel, new GridBagConstraints(1, 5, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.tdKeyField = new JdbTextField();
        this.tdKeyField.setDataSet(this.masterDataSet);
        this.tdKeyField.setColumnName("TD_KEY");
        this.fmlPanel.add(this.tdKeyField, new GridBagConstraints(2, 5, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.tdCodeTblLabel = new JLabel();
        this.tdCodeTblLabel.setText(DataModel.getDefault().getLabel("SYS_CRP.TD_CODE_TBL"));
        this.fmlPanel.add(this.tdCodeTblLabel, new GridBagConstraints(4, 5, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.tdCodeTblComboBox = new JdbComboBox();
        // A ten-character prototype sets the combo's natural width; the four- and five-character
        // prototypes below size the other combos the same way.
        this.tdCodeTblComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
        this.tdCodeTblComboBox.setDataSet(this.masterDataSet);
        this.tdCodeTblComboBox.setEditable(true);
        this.tdCodeTblComboBox.setColumnName("TD_CODE_TBL");
        this.tdCodeTblComboBox.setEditable(true);
        this.fmlPanel.add(this.tdCodeTblComboBox, new GridBagConstraints(5, 5, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.tdArgTypeLabel = new JLabel();
        this.tdArgTypeLabel.setText(DataModel.getDefault().getLabel("SYS_CRP.TD_ARG_TYPE"));
        this.fmlPanel.add(this.tdArgTypeLabel, new GridBagConstraints(1, 7, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.tdArgTypeDescComboBox = new JdbComboBox();
        this.tdArgTypeDescComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 5));
        this.tdArgTypeDescComboBox.setDataSet(this.masterDataSet);
        this.tdArgTypeDescComboBox.setColumnName("TD_ARG_TYPE_DESC");
        this.fmlPanel.add(this.tdArgTypeDescComboBox, new GridBagConstraints(2, 7, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.dfltTdLabel = new JLabel();
        this.dfltTdLabel.setText(DataModel.getDefault().getLabel("SYS_CRP.DFLT_TD"));
        this.dfltTdLabel.setForeground(SystemColor.activeCaption);
        this.fmlPanel.add(this.dfltTdLabel, new GridBagConstraints(4, 7, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.dfltTdDescComboBox = new JdbComboBox();
        this.dfltTdDescComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 4));
        this.dfltTdDescComboBox.setDataSet(this.masterDataSet);
        this.dfltTdDescComboBox.setColumnName("DFLT_TD_DESC");
        this.fmlPanel.add(this.dfltTdDescComboBox, new GridBagConstraints(5, 7, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.spacerPanel = new JPanel();
        // The spacer takes all leftover space with weight 1 in both directions, keeping the form
        // rows packed at the top.
        this.fmlPanel.add(this.spacerPanel, new GridBagConstraints(1, 8, 5, 1, 1.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        this.remarksPanel = new JPanel();
        this.remarksPanel.setLayout(new BorderLayout());
        this.detailPane.addTab(DataModel.getDefault().getCaption("SYS_CRP.REMARKS"), null, this.remarksPanel, null);
        this.remarksTextArea = new JdbTextArea();
        this.remarksTextArea.setDataSet(this.masterDataSet);
        this.remarksTextArea.setColumnName("REMARKS");
        this.remarksScrollPane = new JScrollPane();
        this.remarksPanel.add(this.remarksScrollPane);
        this.remarksScrollPane.setViewportView(this.remarksTextArea);
        // The run button is added after a separator on the inherited main toolbar, so it stays
        // apart from the base frame's own buttons.
        this.mainToolBar.addSeparator();
        this.runButton = new JButton();
        this.runButton.setAction(this.runAction);
        this.runButton.setText("");
        this.mainToolBar.add(this.runButton);
    }

    /**
     * After the base class links its detail dataset, adds the parameter, summary and object
     * datasets to the inherited collections. Each is paired with its new, delete and clear actions
     * and its row-count label, keyed by dataset.
     */
    protected void linkDetailDataSets() {
        super.linkDetailDataSets();
        this.detailDataSets.add(this.parmDataSet);
        this.detailDataSets.add(this.sumDataSet);
        this.detailDataSets.add(this.objDataSet);
        this.detailNewActions.put(this.parmDataSet, this.parmNewAction);
        this.detailDeleteActions.put(this.parmDataSet, this.parmDeleteAction);
        this.detailClearActions.put(this.parmDataSet, this.parmClearAction);
        this.detailNewActions.put(this.sumDataSet, this.sumNewAction);
        this.detailDeleteActions.put(this.sumDataSet, this.sumDeleteAction);
        this.detailClearActions.put(this.sumDataSet, this.sumClearAction);
        this.detailNewActions.put(this.objDataSet, this.objNewAction);
        this.detailDeleteActions.put(this.objDataSet, this.objDeleteAction);
        this.detailClearActions.put(this.objDataSet, this.objClearAction);
        this.detailRowCountLabels.put(this.parmDataSet, this.parmRowCountLabel);
        this.detailRowCountLabels.put(this.sumDataSet, this.sumRowCountLabel);
        this.detailRowCountLabels.put(this.objDataSet, this.objRowCountLabel);
    }

    /**
     * Checks a master row in a fixed order and throws ColumnRequiredException for the first
     * problem, naming the column and the component to focus. It switches detailPane to the tab
     * holding that component before throwing, so the focus target is visible.
     */
    protected void validateMaster(ReadWriteRow master, ReadRow oldMaster) throws Exception {
        if (master.getString("CRP_ID").trim().length() == 0) {
            throw new ColumnRequiredException(master.getColumn("CRP_ID"), this.crpIdField);
        } else if (master.getString("CRP_NAME").trim().length() == 0) {
            throw new ColumnRequiredException(master.getColumn("CRP_NAME"), this.crpNameField);
        } else if (master.getString("SQL").trim().length() == 0) {
            if (this.detailPane.getSelectedComponent() != this.sqlPanel) {
                this.detailPane.setSelectedComponent(this.sqlPanel);
            }

            // The SQL error points at the whole SQL panel rather than the text area.
            throw new ColumnRequiredException(master.getColumn("SQL"), this.sqlPanel);
        } else {
            // A blank DFLT_TD is stored as F, so later checks and saved rows always carry a value.
            if (master.getString("DFLT_TD").trim().length() == 0) {
                master.setString("DFLT_TD", "F");
            } else if (master.getString("DFLT_TD").equals("T")) {
                if (master.getString("KEY_FML").trim().length() == 0) {
                    if (this.detailPane.getSelectedComponent() != this.fmlPanel) {
                        this.detailPane.setSelectedComponent(this.fmlPanel);
                    }

                    throw new ColumnRequiredException(master.getColumn("KEY_FML"), this.keyFmlField);
                }

                if (master.getString("VAL_FML").trim().length() == 0) {
                    if (this.detailPane.getSelectedComponent() != this.fmlPanel) {
                        this.detailPane.setSelectedComponent(this.fmlPanel);
                    }

                    throw new ColumnRequiredException(master.getColumn("VAL_FML"), this.valFmlField);
                }

                if (master.getString("TD_KEY").trim().length() == 0) {
                    if (this.detailPane.getSelectedComponent() != this.fmlPanel) {
                        this.detailPane.setSelectedComponent(this.fmlPanel);
                    }

                    throw new ColumnRequiredException(master.getColumn("TD_KEY"), this.tdKeyField);
                }

                if (master.getString("TD_ARG_TYPE").trim().length() == 0) {
                    if (this.detailPane.getSelectedComponent() != this.fmlPanel) {
                        this.detailPane.setSelectedComponent(this.fmlPanel);
                    }

                    throw new ColumnRequiredException(master.getColumn("TD_ARG_TYPE"), this.tdArgTypeDescComboBox);
                }
            }

        }
    }

    /**
     * Validates a row of whichever detail dataset is being posted, comparing dataset identity to
     * choose the rules. Each failure selects the tab of the offending table and throws
     * ColumnRequiredException pointing at that table.
     */
    protected void validateDetail(DataSet detailDataSet, ReadWriteRow detail, ReadRow oldDetail) throws Exception {
        if (detailDataSet == this.detailDataSet) {
            if (detail.getString("FLD_ID").length() == 0) {
                if (this.detailPane.getSelectedComponent() != this.detailPanel) {
                    this.detailPane.setSelectedComponent(this.detailPanel);
                }

                throw new ColumnRequiredException(detail.getColumn("FLD_ID"), this.detailTable);
            } else {
                if (detail.isNull("LINE_NUM") || detailDataSet.isEditingNewRow()) {
                    detail.setBigDecimal("LINE_NUM", detail.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
                }

                // A field needs either FLD_RS_ID or a full manual definition. If FLD_RS_ID is
                // blank and name, type, length and decimals are all missing, the error points at
                // FLD_RS_ID. Otherwise it names the first missing one, so a row with a name and
                // type but no length fails on DATA_LEN.
                if (detail.getString("FLD_RS_ID").trim().length() == 0) {
                    boolean b = detail.getString("FLD_NAME").trim().length() == 0 && detail.getString("DATA_TYPE").trim().length() == 0 && detail.isNull("DATA_LEN") && detail.isNull("DATA_DEC");
                    if (b) {
                        if (this.detailPane.getSelectedComponent() != this.detailPanel) {
                            this.detailPane.setSelectedComponent(this.detailPanel);
                        }

                        throw new ColumnRequiredException(detail.getColumn("FLD_RS_ID"), this.detailTable);
                    } else if (detail.getString("FLD_NAME").trim().length() == 0) {
                        if (this.detailPane.getSelectedComponent() != this.detailPanel) {
                            this.detailPane.setSelectedComponent(this.detailPanel);
                        }

                        throw new ColumnRequiredException(detail.getColumn("FLD_NAME"), this.detailTable);
                    } else if (detail.getString("DATA_TYPE").trim().length() == 0) {
                        if (this.detailPane.getSelectedComponent() != this.detailPanel) {
                            this.detailPane.setSelectedComponent(this.detailPanel);
                        }

                        throw new ColumnRequiredException(detail.getColumn("DATA_TYPE"), this.detailTable);
                    } else if (detail.isNull("DATA_LEN")) {
                        if (this.detailPane.getSelectedComponent() != this.detailPanel) {
                            this.detailPane.setSelectedComponent(this.detailPanel);
                        }

                        throw new ColumnRequiredException(detail.getColumn("DATA_LEN"), this.detailTable);
                    } else if (detail.isNull("DATA_DEC")) {
                        if (this.detailPane.getSelectedComponent() != this.detailPanel) {
                            this.detailPane.setSelectedComponent(this.detailPanel);
                        }

                        throw new ColumnRequiredException(detail.getColumn("DATA_DEC"), this.detailTable);
                    }
                }
            }
        } else if (detailDataSet == this.parmDataSet) {
            if (detail.getString("PARM_ID").length() == 0) {
                if (this.detailPane.getSelectedComponent() != this.parmPanel) {
                    this.detailPane.setSelectedComponent(this.parmPanel);
                }

                throw new ColumnRequiredException(detail.getColumn("PARM_ID"), this.parmTable);
            } else {
                // Parameters are numbered the same way, from their own MAX_LINE_NUM.
                if (detail.isNull("LINE_NUM") || detailDataSet.isEditingNewRow()) {
                    detail.setBigDecimal("LINE_NUM", detail.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
                }

                // The same FLD_RS_ID-or-full-definition rule applies to parameters. Separate ifs
                // here end in the same first-missing-column result as the chained checks for
                // fields.
                if (detail.getString("PARM_RS_ID").trim().length() == 0) {
                    boolean b = detail.getString("PARM_NAME").trim().length() == 0 && detail.getString("DATA_TYPE").trim().length() == 0 && detail.isNull("DATA_LEN") && detail.isNull("DATA_DEC");
                    if (b) {
                        if (this.detailPane.getSelectedComponent() != this.parmPanel) {
                            this.detailPane.setSelectedComponent(this.parmPanel);
                        }

                        throw new ColumnRequiredException(detail.getColumn("PARM_RS_ID"), this.parmTable);
                    }

                    if (detail.getString("PARM_NAME").trim().length() == 0) {
                        if (this.detailPane.getSelectedComponent() != this.parmPanel) {
                            this.detailPane.setSelectedComponent(this.parmPanel);
                        }

                        throw new ColumnRequiredException(detail.getColumn("PARM_NAME"), this.parmTable);
                    }

                    if (detail.getString("DATA_TYPE").trim().length() == 0) {
                        if (this.detailPane.getSelectedComponent() != this.parmPanel) {
                            this.detailPane.setSelectedComponent(this.parmPanel);
                        }

                        throw new ColumnRequiredException(detail.getColumn("DATA_TYPE"), this.parmTable);
                    }

                    if (detail.isNull("DATA_LEN")) {
                        if (this.detailPane.getSelectedComponent() != this.parmPanel) {
                            this.detailPane.setSelectedComponent(this.parmPanel);
                        }

                        throw new ColumnRequiredException(detail.getColumn("DATA_LEN"), this.parmTable);
                    }

                    if (detail.isNull("DATA_DEC")) {
                        if (this.detailPane.getSelectedComponent() != this.parmPanel) {
                            this.detailPane.setSelectedComponent(this.parmPanel);
                        }

                        throw new ColumnRequiredException(detail.getColumn("DATA_DEC"), this.parmTable);
                    }
                }

                // Each flag is defaulted when its description column is empty: VISIBLE and
                // VAL_REQD become T, IGN_EMP and IS_ARRAY become F. Only the hidden code column is
                // written.
                if (detail.getString("VISIBLE_DESC").length() == 0) {
                    detail.setString("VISIBLE", "T");
                }

                if (detail.getString("IGN_EMP_DESC").length() == 0) {
                    detail.setString("IGN_EMP", "F");
                }

                if (detail.getString("VAL_REQD_DESC").length() == 0) {
                    detail.setString("VAL_REQD", "T");
                }

                if (detail.getString("IS_ARRAY_DESC").length() == 0) {
                    detail.setString("IS_ARRAY", "F");
                }

            }
        } else if (detailDataSet == this.sumDataSet) {
            // Summary rows need FLD_ID and a chosen operator description. They get no line
            // numbering or definition check.
            if (detail.getString("FLD_ID").length() == 0) {
                if (this.detailPane.getSelectedComponent() != this.sumPanel) {
                    this.detailPane.setSelectedComponent(this.sumPanel);
                }

                throw new ColumnRequiredException(detail.getColumn("FLD_ID"), this.sumTable);
            } else if (detail.getString("SUM_OPR_DESC").trim().length() == 0) {
                if (this.detailPane.getSelectedComponent() != this.sumPanel) {
                    this.detailPane.setSelectedComponent(this.sumPanel);
                }

                throw new ColumnRequiredException(detail.getColumn("SUM_OPR_DESC"), this.sumTable);
            }
        } else if (detailDataSet == this.objDataSet && detail.getString("OBJ_ID").length() == 0) {
            if (this.detailPane.getSelectedComponent() != this.objPanel) {
                this.detailPane.setSelectedComponent(this.objPanel);
            }

            throw new ColumnRequiredException(detail.getColumn("OBJ_ID"), this.objTable);
        }

    }

    /**
     * Sets the four inherited permission flags from separate privilege codes checked against
     * Global.UNKNOWN_ID. The same reason holder is reused, so it only keeps the text from the last
     * check.
     */
    protected void checkPrivileges() throws Exception {
        VariantHolder reason = new VariantHolder();
        this.canView = SysUserPaHelper.validate(null, "SYS_CUTE_REPORT_VIEW", Global.UNKNOWN_ID, reason);
        this.canInsert = SysUserPaHelper.validate(null, "SYS_CUTE_REPORT_ADD", Global.UNKNOWN_ID, reason);
        this.canModify = SysUserPaHelper.validate(null, "SYS_CUTE_REPORT_MODIFY", Global.UNKNOWN_ID, reason);
        this.canDelete = SysUserPaHelper.validate(null, "SYS_CUTE_REPORT_DELETE", Global.UNKNOWN_ID, reason);
    }

    /**
     * Any row may be modified once canModify allows editing; no per-row test is made.
     */
    protected boolean canModifyRow() {
        return true;
    }

    /**
     * Likewise, any row may be deleted once canDelete allows it.
     */
    protected boolean canDeleteRow() {
        return true;
    }

    /**
     * Gives the PRIV_ID search condition a picker that opens the privilege frame in selection
     * mode.
     */
    protected void prepareConditions() {
        ConditionItemsHelper.bindPicker(this.conditionItems, new String[]{"PRIV_ID"}, new ConditionValuePickable() {
            public boolean pick(ConditionItem item, VariantHolder<Object> holder) {
                Object value = null;
                if (item.name.equals("PRIV_ID")) {
                    RecordSet picked = (new SysPrivilegeFrame()).select(SysCuteReportFrame.this, null, true, true);
                    if (picked != null) {
                        int ids = picked.recordCount();
                        // Several picked privileges become a String array of their PRIV_IDs, one
                        // per record. A single pick becomes a plain String.
                        if (ids > 1) {
                            String[] ss = new String[ids];

                            for(int i = 0; i < ids; ++i) {
                                ss[i] = picked.getRecord(i).getField("PRIV_ID").getString();
                            }

                            value = ss;
                        } else {
                            value = picked.getRecord(0).getField("PRIV_ID").getString();
                        }
                    }
                }

                // The holder is written only when something was picked, and the return value tells
                // the caller whether it was.
                if (value != null) {
                    holder.value = value;
                }

                return value != null;
            }
        });
    }

    /**
     * Toolbar action that removes every object row at once.
     */
    private class ObjClearAction extends AbstractAction {

        ObjClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
            // The icon resource is loaded only outside design time, so a visual builder can create
            // the action without it.
            if (!Beans.isDesignTime()) {
                this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
            }

            this.putValue("ShortDescription", DataModel.getDefault().getCaption("CLEAR_LINES"));
        }

        public void actionPerformed(ActionEvent e) {
            SysCuteReportFrame.this.objDataSet.deleteAllRows();
        }
    }

    /**
     * Validates a typed or picked object PRIV_ID and keeps PRIV_NAME in step with it. A blank id
     * becomes an assigned null and clears the name. Otherwise the privilege is looked up, and a
     * failed lookup throws with the server's reason, which rejects the value.
     */
    private class ObjDataSetPrivIdColumnChangeListener extends ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column, Variant value) throws Exception {
            if (value.getString().length() == 0) {
                value.setNull(Variant.ASSIGNED_NULL);
                dataSet.setAssignedNull("PRIV_NAME");
            } else {
                // The server is called only when the cache is empty or holds a different id. Right
                // after a pick stores the chosen record, validating that same id reuses it.
                if (SysCuteReportFrame.this.privRecord == null || !SysCuteReportFrame.this.privRecord.getField("PRIV_ID").getString().equals(value.getString())) {
                    SysPrivilege sysPrivilege = (SysPrivilege)(new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(SysPrivilege.class);
                    VariantHolder recordSet = new VariantHolder();
                    // An empty TransientRecordSet is passed in the holder for the remote get to
                    // fill.
                    recordSet.value = new TransientRecordSet();
                    VariantHolder reason = new VariantHolder();
                    if (!sysPrivilege.get(value.getString(), recordSet, reason)) {
                        throw new Exception((String)reason.value);
                    }

                    // Caches the first returned record for later validations of the same id.
                    SysCuteReportFrame.this.privRecord = ((RecordSet)recordSet.value).getRecord(0);
                }

                // PRIV_NAME is filled from the privilege record's DESCRIPTION field.
                dataSet.setString("PRIV_NAME", SysCuteReportFrame.this.privRecord.getField("DESCRIPTION").getString());
            }

        }
    }

    /**
     * Opens the privilege picker for an object PRIV_ID cell. On a pick it caches the first chosen
     * record and returns its PRIV_ID as a string Variant; if nothing is picked it returns null.
     */
    private class ObjDataSetPrivIdColumnCustomEditListener implements ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet picked;
            if ((picked = (new SysPrivilegeFrame()).select(SysCuteReportFrame.this, null, false)) != null) {
                SysCuteReportFrame.this.privRecord = picked.getRecord(0);
                Variant variant = new Variant(Variant.STRING);
                variant.setString(SysCuteReportFrame.this.privRecord.getField("PRIV_ID").getString());
                return variant;
            } else {
                return null;
            }
        }
    }

    /**
     * Toolbar action that deletes the current object row.
     */
    private class ObjDeleteAction extends AbstractAction {

        ObjDeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
            if (!Beans.isDesignTime()) {
                this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
            }

            this.putValue("ShortDescription", DataModel.getDefault().getCaption("DELETE_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            SysCuteReportFrame.this.objDataSet.deleteRow();
        }
    }

    /**
     * Toolbar action that inserts a new object row.
     */
    private class ObjNewAction extends AbstractAction {

        ObjNewAction() {
            super(DataModel.getDefault().getCaption("NEW_LINE"), null);
            if (!Beans.isDesignTime()) {
                this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
            }

            this.putValue("ShortDescription", DataModel.getDefault().getCaption("NEW_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            try {
                // Inserts with before set to false, so the new row goes after the current one.
                SysCuteReportFrame.this.objDataSet.insertRow(false);
            } catch (DataSetException ex) {
                // When exception listeners are registered, the failure goes to them with the
                // dataset and table as context. Only without listeners is it rethrown.
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(SysCuteReportFrame.this.objDataSet, SysCuteReportFrame.this.objTable, ex));
                    return;
                }

                throw ex;
            }

        }
    }

    /**
     * The master-dataset version of the PRIV_ID validation, also attached to the field and summary
     * PRIV_ID columns. It blanks or fills PRIV_NAME in whichever dataset fires it and shares the
     * privRecord cache.
     */
    private class MasterDataSetPrivIdColumnChangeListener extends ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column, Variant value) throws Exception {
            if (value.getString().length() == 0) {
                value.setNull(Variant.ASSIGNED_NULL);
                dataSet.setAssignedNull("PRIV_NAME");
            } else {
                if (SysCuteReportFrame.this.privRecord == null || !SysCuteReportFrame.this.privRecord.getField("PRIV_ID").getString().equals(value.getString())) {
                    SysPrivilege sysPrivilege = (SysPrivilege)(new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(SysPrivilege.class);
                    VariantHolder recordSet = new VariantHolder();
                    recordSet.value = new TransientRecordSet();
                    VariantHolder reason = new VariantHolder();
                    if (!sysPrivilege.get(value.getString(), recordSet, reason)) {
                        throw new Exception((String)reason.value);
                    }

                    SysCuteReportFrame.this.privRecord = ((RecordSet)recordSet.value).getRecord(0);
                }

                dataSet.setString("PRIV_NAME", SysCuteReportFrame.this.privRecord.getField("DESCRIPTION").getString());
            }

        }
    }

    /**
     * Privilege picker for the master, field and summary PRIV_ID columns. It caches the first pick
     * and returns its id, or null when nothing is picked.
     */
    private class MasterDataSetPrivIdColumnCustomEditListener implements ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet picked;
            if ((picked = (new SysPrivilegeFrame()).select(SysCuteReportFrame.this, null, false)) != null) {
                SysCuteReportFrame.this.privRecord = picked.getRecord(0);
                Variant variant = new Variant(Variant.STRING);
                variant.setString(SysCuteReportFrame.this.privRecord.getField("PRIV_ID").getString());
                return variant;
            } else {
                return null;
            }
        }
    }

    /**
     * Removes every parameter row.
     */
    private class ParmClearAction extends AbstractAction {

        ParmClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
            if (!Beans.isDesignTime()) {
                this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
            }

            this.putValue("ShortDescription", DataModel.getDefault().getCaption("CLEAR_LINES"));
        }

        public void actionPerformed(ActionEvent e) {
            SysCuteReportFrame.this.parmDataSet.deleteAllRows();
        }
    }

    /**
     * Deletes the current parameter row.
     */
    private class ParmDeleteAction extends AbstractAction {

        ParmDeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
            if (!Beans.isDesignTime()) {
                this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
            }

            this.putValue("ShortDescription", DataModel.getDefault().getCaption("DELETE_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            SysCuteReportFrame.this.parmDataSet.deleteRow();
        }
    }

    /**
     * Inserts a parameter row after the current one. Insert failures go to the registered
     * exception listeners when there are any.
     */
    private class ParmNewAction extends AbstractAction {

        ParmNewAction() {
            super(DataModel.getDefault().getCaption("NEW_LINE"), null);
            if (!Beans.isDesignTime()) {
                this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
            }

            this.putValue("ShortDescription", DataModel.getDefault().getCaption("NEW_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            try {
                SysCuteReportFrame.this.parmDataSet.insertRow(false);
            } catch (DataSetException ex) {
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(SysCuteReportFrame.this.parmDataSet, SysCuteReportFrame.this.parmTable, ex));
                    return;
                }

                throw ex;
            }

        }
    }

    /**
     * Opens the current report in a CuteReporterFrame once the user holds the run privilege.
     */
    private class RunAction extends AbstractAction {

        RunAction() {
            super(DataModel.getDefault().getPopUp("RUN"), null);
            if (!Beans.isDesignTime()) {
                this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/run.png")));
            }

            this.putValue("ShortDescription", DataModel.getDefault().getPopUp("RUN"));
        }

        public void actionPerformed(ActionEvent e) {
            VariantHolder reason = new VariantHolder();

            try {
                // A denied check throws the server's reason text. That exception and any other
                // from the check both surface as a RuntimeException built from the reason holder.
                if (!SysUserPaHelper.validate(null, "SYS_CUTE_REPORT_RUN", Global.UNKNOWN_ID, reason)) {
                    throw new Exception((String)reason.value);
                }
            } catch (Exception ex) {
                throw new RuntimeException((String)reason.value);
            }

            // The id comes from the current master row. An empty or null id opens nothing.
            String crpId = SysCuteReportFrame.this.masterDataSet.getString("CRP_ID");
            if (crpId != null && crpId.length() != 0) {
                CuteReporterFrame crf = new CuteReporterFrame();
                // The viewer is added to the workbench work area before run is called with the
                // report id.
                Workbench.workArea.add(crf);
                crf.run(crpId);
            }
        }
    }

    /**
     * Removes every summary row.
     */
    private class SumClearAction extends AbstractAction {

        SumClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
            if (!Beans.isDesignTime()) {
                this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
            }

            this.putValue("ShortDescription", DataModel.getDefault().getCaption("CLEAR_LINES"));
        }

        public void actionPerformed(ActionEvent e) {
            SysCuteReportFrame.this.sumDataSet.deleteAllRows();
        }
    }

    /**
     * Deletes the current summary row.
     */
    private class SumDeleteAction extends AbstractAction {

        SumDeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
            if (!Beans.isDesignTime()) {
                this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
            }

            this.putValue("ShortDescription", DataModel.getDefault().getCaption("DELETE_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            SysCuteReportFrame.this.sumDataSet.deleteRow();
        }
    }

    /**
     * Inserts a summary row after the current one. Failures go to the exception listeners when any
     * are registered, and are rethrown otherwise.
     */
    private class SumNewAction extends AbstractAction {

        SumNewAction() {
            super(DataModel.getDefault().getCaption("NEW_LINE"), null);
            if (!Beans.isDesignTime()) {
                this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
            }

            this.putValue("ShortDescription", DataModel.getDefault().getCaption("NEW_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            try {
                SysCuteReportFrame.this.sumDataSet.insertRow(false);
            } catch (DataSetException ex) {
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(SysCuteReportFrame.this.sumDataSet, SysCuteReportFrame.this.sumTable, ex));
                    return;
                }

                throw ex;
            }

        }
    }
}
