/*
 * Edits the analysis templates of one analysis model in an internal frame built on
 * MasterDetailFrame. Each template is a master row with three detail grids (fields, sort and sum)
 * and several text tabs. initComponents binds column models, pick lists and listeners to the base
 * class's master and detail data sets and to this class's own sort and sum data sets. prepareData
 * and prepared then fill the lookup data sets. The list, get, add, modify and remove overrides
 * call the SysAnalysisTemplet remote service, each scoped by the almId that bindParent must set
 * first. Ditto snapshots the current template into the copied* fields, and afterInsert replays
 * that snapshot into the next new row.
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
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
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
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.intf.SysAnalysisTemplet;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.document.client.SysPersonnelSelectDialog;
import com.jalratro.workbench.document.intf.SysPersonnelOfType;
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
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class SysAnalysisTempletFrame extends MasterDetailFrame {
	
	/**
	 * Empty panel with horizontal weight 1.0 in column 6 of the title grid. It takes up the spare
	 * width so the model id and name fields stay at their preferred widths on the left.
	 */
	private JPanel titleFillerPanel;
	
	/**
	 * Lookup data sets: prepared loads each one from the record set at the matching index of
	 * prepareData's array. The pick lists built on them show DESCRIPTION and write the chosen
	 * row's CODE into a hidden code column.
	 */
	private StorageDataSet atpTypeDataSet;
	
	/**
	 * Holds the CODE_TBL phrases. It serves as a plain item list for both the master TD_CODE_TBL
	 * combo and the detail CODE_TBL column, not as a code-to-description pick list.
	 */
	private StorageDataSet phraseDataSet;
	
	private StorageDataSet tdArgTypeDataSet;
	
	/**
	 * Loaded from the BOOLEAN code set, so the DFLT_TD codes chosen here are the ones
	 * validateMaster compares with "T" and fills with "F" when empty.
	 */
	private StorageDataSet dfltTdDataSet;
	
	private StorageDataSet dspModeDataSet;
	
	private StorageDataSet fldKindDataSet;
	
	/**
	 * Shared by the DATA_TYPE pick lists of both the field grid and the sum grid, so one load in
	 * prepared serves both.
	 */
	private StorageDataSet dataTypeDataSet;
	
	/**
	 * Shared by the CHAR_CASE pick lists of the field grid and the sum grid.
	 */
	private StorageDataSet charCaseDataSet;
	
	/**
	 * Shared by the SUM_OPR pick lists of the field grid and the sum grid. validateDetail requires
	 * a chosen description in both grids.
	 */
	private StorageDataSet sumOprDataSet;
	
	private StorageDataSet trendDataSet;
	
	/**
	 * Second detail grid (SYS_ATP_SORT lines). linkDetailDataSets registers it with the base
	 * class, and prepareData keys it by FLD_ID.
	 */
	private StorageDataSet sortDataSet;
	
	private JdbTable sortTable;
	
	private JButton sortNewButton;
	
	private JButton sortDeleteButton;
	
	private JButton sortClearButton;
	
	private JPanel sortPanel;
	
	private JToolBar sortToolBar;
	
	private TableScrollPane sortScrollPane;
	
	private JPanel sortSouthPanel;
	
	private JPanel sortCountPanel;
	
	private JLabel sortLineCountLabel;
	
	/**
	 * Row-count display for the sort grid. It starts at "0", and linkDetailDataSets hands it to
	 * the base class through detailRowCountLabels.
	 */
	private JLabel sortLineCountValue;
	
	private JPanel sortFillerPanel;
	
	/**
	 * Third detail grid (SYS_ATP_SUM lines). It is registered and keyed the same way as
	 * sortDataSet.
	 */
	private StorageDataSet sumDataSet;
	
	private JdbTable sumTable;
	
	private JButton sumNewButton;
	
	private JButton sumDeleteButton;
	
	private JButton sumClearButton;
	
	private JPanel sumPanel;
	
	private JToolBar sumToolBar;
	
	private TableScrollPane sumScrollPane;
	
	private JPanel sumSouthPanel;
	
	private JPanel sumCountPanel;
	
	private JLabel sumLineCountLabel;
	
	private JLabel sumLineCountValue;
	
	private JPanel sumFillerPanel;
	
	private JLabel privIdLabel;
	
	private JdbComboBox atpTypeCombo;
	
	private JLabel atpNumLabel;
	
	private JdbTextField atpNumField;
	
	private JLabel atpNameLabel;
	
	private JdbTextField atpNameField;
	
	private JLabel atpTypeLabel;
	
	private JdbComboBox dspModeCombo;
	
	private JPanel userCodePanel;
	
	private JdbButton userFindButton;
	
	private JLabel userCodeLabel;
	
	private JdbTextField userCodeField;
	
	private JLabel userNameLabel;
	
	private JdbTextField userNameField;
	
	private JPanel privIdPanel;
	
	private JdbButton privFindButton;
	
	private JLabel privNameLabel;
	
	private JdbTextField privNameField;
	
	private JLabel rptIdLabel;
	
	private JdbTextField rptIdField;
	
	private JLabel maxRowsLabel;
	
	private JdbTextField maxRowsField;
	
	private JdbTextField privIdField;
	
	private JLabel tdArgTypeLabel;
	
	private JdbComboBox tdArgTypeCombo;
	
	private JLabel dfltTdLabel;
	
	private JdbComboBox dfltTdCombo;
	
	private JLabel dspModeLabel;
	
	private JLabel dfltMdaIdLabel;
	
	private JLabel dfltChtIdLabel;
	
	private JdbTextField dfltChtIdField;
	
	private JdbTextField dfltMdaIdField;
	
	private JLabel almIdLabel;
	
	/**
	 * Plain Swing field that is not bound to any data set. Only bindParent fills it, and it is
	 * read-only, so the model id cannot be changed from this frame.
	 */
	private JTextField almIdField;
	
	private JLabel almNameLabel;
	
	/**
	 * Besides being displayed, its text is what MasterDataSetEditAdapter copies into ALM_NAME of
	 * each inserted master row.
	 */
	private JTextField almNameField;
	
	private JdbTextArea remarksArea;
	
	private JScrollPane remarksScrollPane;
	
	private JPanel remarksPanel;
	
	private JdbTextArea condTreeArea;
	
	private JScrollPane condTreeScrollPane;
	
	private JPanel condTreePanel;
	
	private JdbTextArea bndTreeArea;
	
	private JScrollPane bndTreeScrollPane;
	
	private JPanel bndTreePanel;
	
	/**
	 * Enabled by showStatus only when a saved template is selected. It fills the four copied*
	 * fields below.
	 */
	private DittoAction dittoAction = new DittoAction();

	private JButton dittoButton;
	
	private SortNewAction sortNewAction = new SortNewAction();
	
	private SortDeleteAction sortDeleteAction = new SortDeleteAction();
	
	private SortClearAction sortClearAction = new SortClearAction();
	
	private SumNewAction sumNewAction = new SumNewAction();
	
	private SumDeleteAction sumDeleteAction = new SumDeleteAction();
	
	private SumClearAction sumClearAction = new SumClearAction();
	
	/**
	 * Snapshot of one template: DittoAction sets all four copied* fields together. afterInsert
	 * reads them and resets them to null, and it does so only when the master and detail snapshots
	 * are non-null.
	 */
	private Record copiedMasterRecord = null;
	
	private RecordSet copiedDetailRecords = null;
	
	private RecordSet copiedSortRecords = null;
	
	private RecordSet copiedSumRecords = null;
	
	/**
	 * Analysis model id, copied from the ALM_ID column by bindParent. It is the first argument of
	 * every SysAnalysisTemplet call and is stamped into ALM_ID of new master rows; it stays null
	 * until bindParent runs.
	 */
	private String almId;
	
	/**
	 * One-shot cache of a personnel record picked in the user dialog. The USER_CODE validator
	 * reuses it when the code matches, so no remote lookup is needed, and clears it once applied.
	 */
	private Record userPersonnelRecord;
	
	/**
	 * One-shot cache of a privilege record, shared in the same way between the privilege dialog
	 * and the PRIV_ID validator. The validator always clears it after use.
	 */
	private Record privilegeRecord;
	
	/**
	 * List owned by the caller of bindParent. This frame adds itself to it there and removes
	 * itself when closed.
	 */
	private ArrayList<JInternalFrame> parentFrames;
	
	private JLabel keyFmlLabel;
	
	private JdbTextField keyFmlField;
	
	private JLabel valFmlLabel;
	
	private JdbTextField valFmlField;
	
	private JLabel tdKeyLabel;
	
	private JdbTextField tdKeyField;
	
	private JLabel tdCodeTblLabel;
	
	private JdbComboBox tdCodeTblCombo;

	private JPanel spreadPanel;

	private JPanel spreadFillerPanel;
	
	/**
	 * Builds the whole UI at construction time. An exception from initComponents is only printed,
	 * so the frame may come up partly built.
	 */
	public SysAnalysisTempletFrame() {
		super();
		setBounds(0, 0, 800, 600);
		try {
			initComponents();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// pack resizes the frame to its components' preferred sizes, replacing the 800x600 bounds
		// set above.
		this.pack();
	}

	/**
	 * Builds the column models and layout in a fixed order. Each data set receives its columns and
	 * is opened before any widget binds to it. The lookup data sets are created first because the
	 * pick lists below refer to them, although their rows only arrive later in prepared.
	 */
	private void initComponents() throws Exception {
		this.atpTypeDataSet = new StorageDataSet();
		this.phraseDataSet = new StorageDataSet();
		this.tdArgTypeDataSet = new StorageDataSet();
		this.dfltTdDataSet = new StorageDataSet();
		this.dspModeDataSet = new StorageDataSet();
		this.fldKindDataSet = new StorageDataSet();
		this.dataTypeDataSet = new StorageDataSet();
		this.charCaseDataSet = new StorageDataSet();
		this.sumOprDataSet = new StorageDataSet();
		this.trendDataSet = new StorageDataSet();
		this.setTitle(DataModel.getDefault().getCaption("SYS_ATP"));
		this.titlePanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("INFO"),
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		this.addInternalFrameListener(new ThisInternalFrameListener());
		// Hidden master columns for the owning model's id and name. They are filled on insert from
		// almId and the title field rather than typed in.
		Column cACMsnIdColumn1 = new Column();
		cACMsnIdColumn1.setModel("SYS_ATP.ALM_ID");
		cACMsnIdColumn1.setVisible(0);
		Column column1 = new Column();
		column1.setModel("SYS_ALM.ALM_NAME");
		column1.setVisible(0);
		Column column3 = new Column();
		column3.setModel("SYS_ATP.USER_ID");
		column3.setVisible(0);
		Column column4 = new Column();
		column4.setModel("USER.USER_CODE");
		column4.setHeaderForeground(SystemColor.activeCaption);
		// Typed user codes are resolved by the change listener, while the find button goes through
		// the custom-edit listener. The two meet through userPersonnelRecord.
		column4.addColumnChangeListener(new MasterDataSetUserCodeColumnChangeListener());
		column4.addColumnCustomEditListener(new MasterDataSetUserCodeColumnCustomEditListener());
		Column column5 = new Column();
		column5.setModel("USER.USER_NAME");
		column5.setEditable(false);
		Column column6 = new Column();
		column6.setModel("SYS_ATP.ATP_NUM");
		column6.setHeaderForeground(SystemColor.activeCaption);
		Column column7 = new Column();
		column7.setModel("SYS_ATP.ATP_NAME");
		column7.setHeaderForeground(SystemColor.activeCaption);
		Column column8 = new Column();
		column8.setModel("SYS_ATP.ATP_TYPE");
		column8.setVisible(0);
		// Switching the template type rewrites USER_ID: type "S" forces the global id and clears
		// the user fields, and any other type clears USER_ID.
		column8.addColumnChangeListener(new MasterDataSetAtpTypeColumnChangListener());
		Column column9 = new Column();
		column9.setModel("SYS_CODE_DESC.ATP_TYPE_DESC");
		// Choosing a description here writes the matching CODE from atpTypeDataSet into ATP_TYPE.
		// For example, picking the row whose CODE is "S" stores "S", which fires the ATP_TYPE
		// listener.
		column9.setPickList(new PickListDescriptor(this.atpTypeDataSet, new String[] { "CODE"},
				new String[] { "DESCRIPTION"}, new String[] { "ATP_TYPE"}, "DESCRIPTION", true));
		column9.setHeaderForeground(SystemColor.activeCaption);
		Column column10 = new Column();
		column10.setModel("SYS_ATP.PRIV_ID");
		column10.setVisible(0);
		// PRIV_ID follows the same pair pattern as USER_CODE: a dialog lookup through custom edit,
		// and a validator that fills PRIV_NAME.
		column10.addColumnChangeListener(new MasterDataSetPrivIdColumnChangeListener());
		column10.addColumnCustomEditListener(new MasterDataSetPrivIdColumnCustomEditListener());
		Column column11 = new Column();
		column11.setModel("SYS_PRIVILEGE.PRIV_NAME");
		column11.setEditable(false);
		Column column12 = new Column();
		column12.setModel("SYS_ATP.BND_TREE");
		Column column13 = new Column();
		column13.setModel("SYS_ATP.COND_TREE");
		Column column14 = new Column();
		column14.setModel("SYS_ATP.MAX_ROWS");
		Column column15 = new Column();
		column15.setModel("SYS_ATP.KEY_FML");
		Column column16 = new Column();
		column16.setModel("SYS_ATP.VAL_FML");
		Column column17 = new Column();
		column17.setModel("SYS_ATP.TD_KEY");
		Column column18 = new Column();
		column18.setModel("SYS_ATP.TD_CODE_TBL");
		// An item list rather than a pick list: the PHRASE text itself is stored in TD_CODE_TBL,
		// and no code column is involved.
		column18.setItemList(new ItemListDescriptor(this.phraseDataSet, "PHRASE", true));
		Column column19 = new Column();
		column19.setModel("SYS_ATP.TD_ARG_TYPE");
		column19.setVisible(0);
		Column column20 = new Column();
		column20.setModel("SYS_CODE_DESC.TD_ARG_TYPE_DESC");
		column20.setPickList(new PickListDescriptor(this.tdArgTypeDataSet, new String[] { "CODE"},
				new String[] { "DESCRIPTION"}, new String[] { "TD_ARG_TYPE"}, "DESCRIPTION", true));
		Column column21 = new Column();
		column21.setModel("SYS_ATP.DFLT_TD");
		column21.setVisible(0);
		Column column22 = new Column();
		column22.setModel("SYS_CODE_DESC.DFLT_TD_DESC");
		column22.setPickList(new PickListDescriptor(this.dfltTdDataSet, new String[] { "CODE"},
				new String[] { "DESCRIPTION"}, new String[] { "DFLT_TD"}, "DESCRIPTION", true));
		column22.setHeaderForeground(SystemColor.activeCaption);
		Column column23 = new Column();
		column23.setModel("SYS_ATP.RPT_ID");
		Column column24 = new Column();
		column24.setModel("SYS_ATP.DSP_MODE");
		column24.setVisible(0);
		Column column25 = new Column();
		column25.setModel("SYS_CODE_DESC.DSP_MODE_DESC");
		column25.setCalcType(3);
		column25.setPickList(new PickListDescriptor(this.dspModeDataSet, new String[] { "CODE"}, new String[] { "DESCRIPTION"},
				new String[] { "DSP_MODE"}, "DESCRIPTION", true));
		Column column26 = new Column();
		column26.setModel("SYS_ATP.DFLT_MDA_ID");
		Column column27 = new Column();
		column27.setModel("SYS_ATP.DFLT_CHT_ID");
		Column column28 = new Column();
		column28.setModel("SYS_ATP.REMARKS");
		// The array order, not the numbering of the variables, fixes the column sequence of the
		// data set. For example, DSP_MODE (column24/25) comes right after MAX_ROWS.
		this.masterDataSet.setColumns(new Column[] { cACMsnIdColumn1, column1, column3, column4, column5, column6, column7, column8,
				column9, column10, column11, column12, column13, column14, column24, column25, column15, column16, column17, column18, column19,
				column20, column21, column22, column23, column26, column27, column28});
		this.masterDataSet.open();
		// Added after open so it only reacts to rows inserted later. It stamps each new row with
		// the current model id and name.
		this.masterDataSet.addEditListener(new MasterDataSetEditAdapter());
		// Sets a square list area ten row heights on each side. For example, a row height of 16
		// gives a 160x160 pane.
		this.listTablePane.setPreferredSize(new Dimension(this.listTable.getRowHeight() * 10, this.listTable.getRowHeight() * 10));
		this.mainToolBar.addSeparator();
		this.dittoButton = new JButton();
		this.dittoButton.setAction(dittoAction);
		// Clearing the text leaves an icon-only button, while the action keeps its caption for the
		// tooltip.
		this.dittoButton.setText("");
		this.mainToolBar.add(dittoButton);
		GridBagLayout gridBagLayout1 = new GridBagLayout();
		// The 5-pixel entries are spacer columns and rows. The label/field pairs sit in columns
		// 1-2 and 4-5, with column 6 left for titleFillerPanel.
		gridBagLayout1.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5};
		gridBagLayout1.rowHeights = new int[] { 0, 5};
		titlePanel.setLayout(gridBagLayout1);
		almIdLabel = new JLabel();
		almIdLabel.setText(DataModel.getDefault().getLabel("SYS_ALM.ALM_ID"));
		titlePanel.add(almIdLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		almIdField = new JTextField();
		almIdField.setColumns(15);
		almIdField.setEditable(false);
		titlePanel.add(almIdField, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		almNameLabel = new JLabel();
		almNameLabel.setText(DataModel.getDefault().getLabel("SYS_ALM.ALM_NAME"));
		titlePanel.add(almNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		almNameField = new JTextField();
		almNameField.setColumns(30);
		almNameField.setEditable(false);
		titlePanel.add(almNameField, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Three label/field pairs per row, in columns 1-2, 4-5 and 7-8, separated by 5-pixel gaps.
		// Fields go in rows 0, 2, 4 and 6, with 5-pixel rows between them.
		gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
		gridBagLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0, 5};
		masterPanel.setLayout(gridBagLayout);
		atpNumLabel = new JLabel();
		atpNumLabel.setForeground(SystemColor.activeCaption);
		atpNumLabel.setText(DataModel.getDefault().getLabel("SYS_ATP.ATP_NUM"));
		masterPanel.add(atpNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		atpNumField = new JdbTextField();
		atpNumField.setDataSet(this.masterDataSet);
		atpNumField.setColumnName("ATP_NUM");
		masterPanel.add(atpNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		atpNameLabel = new JLabel();
		atpNameLabel.setForeground(SystemColor.activeCaption);
		atpNameLabel.setText(DataModel.getDefault().getLabel("SYS_ATP.ATP_NAME"));
		masterPanel.add(atpNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		atpNameField = new JdbTextField();
		atpNameField.setColumns(10);
		atpNameField.setDataSet(this.masterDataSet);
		atpNameField.setColumnName("ATP_NAME");
		masterPanel.add(atpNameField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		atpTypeLabel = new JLabel();
		atpTypeLabel.setText(DataModel.getDefault().getLabel("SYS_ATP.ATP_TYPE"));
		atpTypeLabel.setForeground(SystemColor.activeCaption);
		masterPanel.add(atpTypeLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		atpTypeCombo = new JdbComboBox();
		atpTypeCombo.setPrototypeDisplayValue("");
		atpTypeCombo.setDataSet(this.masterDataSet);
		atpTypeCombo.setColumnName("ATP_TYPE_DESC");
		masterPanel.add(atpTypeCombo, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		userCodeLabel = new JLabel();
		userCodeLabel.setForeground(SystemColor.activeCaption);
		userCodeLabel.setText(DataModel.getDefault().getLabel("USER.USER_CODE"));
		masterPanel.add(userCodeLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		// Text field in the centre and the find button at the line end, so the pair fills one grid
		// cell.
		userCodePanel = new JPanel();
		userCodePanel.setLayout(new BorderLayout());
		masterPanel.add(userCodePanel, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		userCodeField = new JdbTextField();
		userCodeField.setDataSet(this.masterDataSet);
		userCodeField.setColumnName("USER_CODE");
		userCodePanel.add(userCodeField);
		// The button is bound to the same USER_CODE column as the text field, which ties it to
		// that column's custom-edit listener.
		userFindButton = new JdbButton();
		userFindButton.setDataSet(this.masterDataSet);
		userFindButton.setColumnName("USER_CODE");
		userFindButton.setMargin(new Insets(0, 0, 0, 0));
		userFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png"
				)));
		userCodePanel.add(userFindButton, BorderLayout.AFTER_LINE_ENDS);
		userNameLabel = new JLabel();
		userNameLabel.setText(DataModel.getDefault().getLabel("USER.USER_NAME"));
		masterPanel.add(userNameLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		userNameField = new JdbTextField();
		userNameField.setEditable(false);
		userNameField.setDataSet(this.masterDataSet);
		userNameField.setColumnName("USER_NAME");
		masterPanel.add(userNameField, new GridBagConstraints(5, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		rptIdLabel = new JLabel();
		rptIdLabel.setText(DataModel.getDefault().getLabel("SYS_ATP.RPT_ID"));
		masterPanel.add(rptIdLabel, new GridBagConstraints(7, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		rptIdField = new JdbTextField();
		rptIdField.setDataSet(this.masterDataSet);
		rptIdField.setColumnName("RPT_ID");
		masterPanel.add(rptIdField, new GridBagConstraints(8, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		privIdLabel = new JLabel();
		privIdLabel.setText(DataModel.getDefault().getLabel("SYS_ATP.PRIV_ID"));
		masterPanel.add(privIdLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		privIdPanel = new JPanel();
		privIdPanel.setLayout(new BorderLayout());
		masterPanel.add(privIdPanel, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		privIdField = new JdbTextField();
		privIdField.setDataSet(this.masterDataSet);
		privIdField.setColumnName("PRIV_ID");
		privIdPanel.add(privIdField);
		privFindButton = new JdbButton();
		privFindButton.setDataSet(this.masterDataSet);
		privFindButton.setColumnName("PRIV_ID");
		privFindButton.setMargin(new Insets(0, 0, 0, 0));
		privFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png"
				)));
		privIdPanel.add(privFindButton, BorderLayout.AFTER_LINE_ENDS);
		privNameLabel = new JLabel();
		privNameLabel.setText(DataModel.getDefault().getLabel("SYS_PRIVILEGE.PRIV_NAME"));
		masterPanel.add(privNameLabel, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		privNameField = new JdbTextField();
		privNameField.setEditable(false);
		privNameField.setDataSet(this.masterDataSet);
		privNameField.setColumnName("PRIV_NAME");
		masterPanel.add(privNameField, new GridBagConstraints(5, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		maxRowsLabel = new JLabel();
		maxRowsLabel.setText(DataModel.getDefault().getLabel("SYS_ATP.MAX_ROWS"));
		masterPanel.add(maxRowsLabel, new GridBagConstraints(7, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		Column column29 = new Column();
		column29.setModel("SYS_ATP_FLD.FLD_ID");
		column29.setHeaderForeground(SystemColor.activeCaption);
		Column column30 = new Column();
		column30.setModel("SYS_ATP_FLD.LINE_NUM");
		Column column31 = new Column();
		column31.setVisible(0);
		// Hidden derived column holding the largest LINE_NUM in the field grid. validateDetail
		// adds one to it to number new lines.
		column31.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
		column31.setCalcType(2);
		column31.setScale(0);
		column31.setPrecision(6);
		column31.setDataType(Variant.BIGDECIMAL);
		column31.setColumnName("MAX_LINE_NUM");
		Column column32 = new Column();
		column32.setModel("SYS_ATP_FLD.FLD_KIND");
		column32.setVisible(0);
		Column column33 = new Column();
		column33.setModel("SYS_CODE_DESC.FLD_KIND_DESC");
		column33.setPickList(new PickListDescriptor(this.fldKindDataSet, new String[] { "CODE"}, new String[] { "DESCRIPTION"},
				new String[] { "FLD_KIND"}, "DESCRIPTION", true));
		Column column34 = new Column();
		column34.setModel("SYS_ATP_FLD.FLD_RS_ID");
		Column column35 = new Column();
		column35.setModel("SYS_ATP_FLD.FLD_NAME");
		Column column36 = new Column();
		column36.setModel("SYS_ATP_FLD.DATA_TYPE");
		column36.setVisible(0);
		Column column37 = new Column();
		column37.setModel("SYS_CODE_DESC.DATA_TYPE_DESC");
		column37.setPickList(new PickListDescriptor(this.dataTypeDataSet, new String[] { "CODE"}, new String[] { "DESCRIPTION"},
				new String[] { "DATA_TYPE"}, "DESCRIPTION", true));
		Column column38 = new Column();
		column38.setModel("SYS_ATP_FLD.DATA_LEN");
		Column column39 = new Column();
		column39.setModel("SYS_ATP_FLD.DATA_DEC");
		Column column40 = new Column();
		column40.setModel("SYS_ATP_FLD.WIDTH");
		Column column41 = new Column();
		column41.setModel("SYS_ATP_FLD.CHAR_CASE");
		column41.setVisible(0);
		Column column42 = new Column();
		column42.setModel("SYS_CODE_DESC.CHAR_CASE_DESC");
		column42.setPickList(new PickListDescriptor(this.charCaseDataSet, new String[] { "CODE"}, new String[] { "DESCRIPTION"},
				new String[] { "CHAR_CASE"}, "DESCRIPTION", true));
		Column column43 = new Column();
		column43.setModel("SYS_ATP_FLD.CODE_TBL");
		column43.setItemList(new ItemListDescriptor(this.phraseDataSet, "PHRASE", true));
		Column column44 = new Column();
		column44.setModel("SYS_ATP_FLD.SUM_OPR");
		column44.setVisible(0);
		Column column45 = new Column();
		column45.setHeaderForeground(SystemColor.activeCaption);
		column45.setModel("SYS_CODE_DESC.SUM_OPR_DESC");
		column45.setPickList(new PickListDescriptor(this.sumOprDataSet, new String[] { "CODE"}, new String[] { "DESCRIPTION"},
				new String[] { "SUM_OPR"}, "DESCRIPTION", true));
		Column column46 = new Column();
		column46.setModel("SYS_ATP_FLD.EXPRESSION");
		// LINE_NUM is placed first and FLD_ID second, ahead of the hidden MAX_LINE_NUM.
		this.detailDataSet.setColumns(new Column[] { column30, column29, column31, column32, column33, column34, column35, column36,
				column37, column38, column39, column40, column41, column42, column43, column44, column45, column46});
		this.detailDataSet.open();
		// The detail grid is sized 30 by 10 row heights. For example, a row height of 16 gives
		// 480x160.
		this.detailTablePane.setPreferredSize(new Dimension(this.detailTable.getRowHeight() * 30, this
				.detailTable.getRowHeight() * 10));
		// Tab 0 is the field grid from the base class. The sort, sum, condition tree, bound tree,
		// spread and remarks tabs follow in the order the addTab calls run.
		this.detailPane.setTitleAt(0, DataModel.getDefault().getCaption("SYS_ATP_FLD"));
		this.sortPanel = new JPanel();
		this.sortPanel.setLayout(new BorderLayout());
		this.sortDataSet = new StorageDataSet();
		// The toolbar name comes from the TOOL_BAR_OF caption used as a MessageFormat pattern,
		// with the SYS_ATP_SORT caption as its argument.
		this.sortToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"), DataModel.getDefault()
				.getCaption("SYS_ATP_SORT")));
		this.sortPanel.add(sortToolBar, BorderLayout.NORTH);
		this.sortNewButton = new JButton();
		this.sortNewButton.setAction(sortNewAction);
		this.sortNewButton.setText("");
		this.sortToolBar.add(sortNewButton);
		this.sortDeleteButton = new JButton();
		this.sortDeleteButton.setAction(sortDeleteAction);
		this.sortDeleteButton.setText("");
		this.sortToolBar.add(sortDeleteButton);
		this.sortClearButton = new JButton();
		this.sortClearButton.setAction(sortClearAction);
		this.sortClearButton.setText("");
		this.sortToolBar.add(sortClearButton);
		Column column47 = new Column();
		column47.setModel("SYS_ATP_SORT.FLD_ID");
		column47.setHeaderForeground(SystemColor.activeCaption);
		Column column48 = new Column();
		column48.setModel("SYS_ATP_SORT.LINE_NUM");
		Column column49 = new Column();
		column49.setVisible(0);
		// Same maximum-of-LINE_NUM column as in the field grid, kept separately for the sort
		// lines.
		column49.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
		column49.setCalcType(2);
		column49.setScale(0);
		column49.setPrecision(6);
		column49.setDataType(Variant.BIGDECIMAL);
		column49.setColumnName("MAX_LINE_NUM");
		Column column50 = new Column();
		column50.setModel("SYS_ATP_SORT.TREND");
		column50.setHeaderForeground(SystemColor.activeCaption);
		column50.setVisible(0);
		Column column51 = new Column();
		column51.setModel("SYS_CODE_DESC.TREND_DESC");
		column51.setPickList(new PickListDescriptor(this.trendDataSet, new String[] { "CODE"}, new String[] { "DESCRIPTION"},
				new String[] { "TREND"}, "DESCRIPTION", true));
		// The sort grid stores TREND as a hidden code column filled from the TREND_DESC pick list.
		// validateDetail checks the code column, not the description.
		this.sortDataSet.setColumns(new Column[] { column48, column47, column49, column50, column51});
		this.sortDataSet.open();
		this.sortScrollPane = new TableScrollPane();
		this.sortPanel.add(this.sortScrollPane, BorderLayout.CENTER);
		this.sortTable = new JdbTable();
		this.sortTable.setName("sortTable");
		this.sortScrollPane.setViewportView(this.sortTable);
		this.sortTable.setDataSet(this.sortDataSet);
		this.sortScrollPane.setPreferredSize(new Dimension(this.sortTable.getRowHeight() * 30, this.sortTable
				.getRowHeight() * 10));
		this.sortSouthPanel = new JPanel();
		this.sortSouthPanel.setLayout(new BorderLayout());
		this.sortPanel.add(this.sortSouthPanel, BorderLayout.SOUTH);
		this.sortCountPanel = new JPanel();
		GridBagLayout gridBagLayout2 = new GridBagLayout();
		gridBagLayout2.rowHeights = new int[] { 5, 0, 5};
		gridBagLayout2.columnWidths = new int[] { 5, 0, 0, 5};
		sortCountPanel.setLayout(gridBagLayout2);
		this.sortSouthPanel.add(this.sortCountPanel, BorderLayout.EAST);
		this.sortLineCountLabel = new JLabel();
		this.sortLineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
		this.sortCountPanel.add(this.sortLineCountLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.sortLineCountValue = new JLabel();
		// Placeholder count until the base class, which receives this label through
		// detailRowCountLabels, updates it.
		this.sortLineCountValue.setText("0");
		this.sortCountPanel.add(this.sortLineCountValue, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.sortFillerPanel = new JPanel();
		this.sortSouthPanel.add(this.sortFillerPanel, BorderLayout.CENTER);
		this.detailPane.addTab(DataModel.getDefault().getCaption("SYS_ATP_SORT"), null, this.sortPanel, null);
		this.sumPanel = new JPanel();
		this.sumPanel.setLayout(new BorderLayout());
		this.sumDataSet = new StorageDataSet();
		this.sumToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"), DataModel.getDefault()
				.getCaption("SYS_ATP_SUM")));
		this.sumPanel.add(this.sumToolBar, BorderLayout.NORTH);
		this.sumNewButton = new JButton();
		this.sumNewButton.setAction(sumNewAction);
		this.sumNewButton.setText("");
		this.sumToolBar.add(this.sumNewButton);
		this.sumDeleteButton = new JButton();
		this.sumDeleteButton.setAction(sumDeleteAction);
		this.sumDeleteButton.setText("");
		this.sumToolBar.add(this.sumDeleteButton);
		this.sumClearButton = new JButton();
		this.sumClearButton.setAction(sumClearAction);
		this.sumClearButton.setText("");
		this.sumToolBar.add(this.sumClearButton);
		Column column52 = new Column();
		column52.setModel("SYS_ATP_SUM.FLD_ID");
		column52.setHeaderForeground(SystemColor.activeCaption);
		Column column53 = new Column();
		column53.setModel("SYS_ATP_SUM.LINE_NUM");
		Column column54 = new Column();
		column54.setVisible(0);
		// Maximum-of-LINE_NUM column for the sum lines, used by validateDetail in the same way.
		column54.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
		column54.setCalcType(2);
		column54.setScale(0);
		column54.setPrecision(6);
		column54.setDataType(Variant.BIGDECIMAL);
		column54.setColumnName("MAX_LINE_NUM");
		Column column55 = new Column();
		column55.setModel("SYS_ATP_SUM.FLD_RS_ID");
		Column column56 = new Column();
		column56.setModel("SYS_ATP_SUM.FLD_NAME");
		Column column57 = new Column();
		column57.setModel("SYS_ATP_SUM.DATA_TYPE");
		column57.setVisible(0);
		Column column58 = new Column();
		column58.setModel("SYS_CODE_DESC.DATA_TYPE_DESC");
		column58.setPickList(new PickListDescriptor(this.dataTypeDataSet, new String[] { "CODE"}, new String[] { "DESCRIPTION"},
				new String[] { "DATA_TYPE"}, "DESCRIPTION", true));
		Column column59 = new Column();
		column59.setModel("SYS_ATP_SUM.DATA_LEN");
		Column column60 = new Column();
		column60.setModel("SYS_ATP_SUM.DATA_DEC");
		Column column61 = new Column();
		column61.setModel("SYS_ATP_SUM.WIDTH");
		Column column62 = new Column();
		column62.setModel("SYS_ATP_SUM.CHAR_CASE");
		column62.setVisible(0);
		Column column63 = new Column();
		column63.setModel("SYS_CODE_DESC.CHAR_CASE_DESC");
		column63.setPickList(new PickListDescriptor(this.charCaseDataSet, new String[] { "CODE"}, new String[] { "DESCRIPTION"},
				new String[] { "CHAR_CASE"}, "DESCRIPTION", true));
		Column column64 = new Column();
		column64.setModel("SYS_ATP_SUM.SUM_OPR");
		column64.setVisible(0);
		Column column65 = new Column();
		column65.setModel("SYS_CODE_DESC.SUM_OPR_DESC");
		column65.setHeaderForeground(SystemColor.activeCaption);
		column65.setPickList(new PickListDescriptor(this.sumOprDataSet, new String[] { "CODE"}, new String[] { "DESCRIPTION"},
				new String[] { "SUM_OPR"}, "DESCRIPTION", true));
		Column column66 = new Column();
		column66.setModel("SYS_ATP_SUM.EXPRESSION");
		this.sumDataSet.setColumns(new Column[] { column53, column52, column54, column55, column56, column57, column58, column59,
				column60, column61, column62, column63, column64, column65, column66});
		this.sumDataSet.open();
		this.sumScrollPane = new TableScrollPane();
		this.sumPanel.add(this.sumScrollPane, BorderLayout.CENTER);
		this.sumTable = new JdbTable();
		this.sumTable.setName("sumTable");
		this.sumScrollPane.setViewportView(this.sumTable);
		this.sumTable.setDataSet(this.sumDataSet);
		this.sumScrollPane.setPreferredSize(new Dimension(this.sumTable.getRowHeight() * 30, this.sumTable.getRowHeight() * 10));
		this.sumSouthPanel = new JPanel();
		this.sumSouthPanel.setLayout(new BorderLayout());
		this.sumPanel.add(this.sumSouthPanel, BorderLayout.SOUTH);
		this.sumCountPanel = new JPanel();
		GridBagLayout gridBagLayout3 = new GridBagLayout();
		gridBagLayout3.rowHeights = new int[] { 5, 0, 5};
		gridBagLayout3.columnWidths = new int[] { 5, 0, 0, 5};
		sumCountPanel.setLayout(gridBagLayout3);
		this.sumSouthPanel.add(this.sumCountPanel, BorderLayout.EAST);
		this.sumLineCountLabel = new JLabel();
		this.sumLineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
		this.sumCountPanel.add(this.sumLineCountLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.sumLineCountValue = new JLabel();
		this.sumLineCountValue.setText("0");
		this.sumCountPanel.add(this.sumLineCountValue, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.sumFillerPanel = new JPanel();
		this.sumSouthPanel.add(this.sumFillerPanel, BorderLayout.CENTER);
		this.detailPane.addTab(DataModel.getDefault().getCaption("SYS_ATP_SUM"), null, this.sumPanel, null);
		this.condTreePanel = new JPanel();
		condTreePanel.setLayout(new BorderLayout());
		this.detailPane.addTab(DataModel.getDefault().getCaption("SYS_ATP.COND_TREE"), null, condTreePanel, null);
		// Bound straight to the master COND_TREE column, so edits here change the master row like
		// any other master field.
		this.condTreeArea = new JdbTextArea();
		this.condTreeArea.setDataSet(this.masterDataSet);
		this.condTreeArea.setColumnName("COND_TREE");
		this.condTreeScrollPane = new JScrollPane();
		this.condTreePanel.add(this.condTreeScrollPane);
		this.condTreeScrollPane.setViewportView(this.condTreeArea);
		this.bndTreePanel = new JPanel();
		bndTreePanel.setLayout(new BorderLayout());
		this.detailPane.addTab(DataModel.getDefault().getCaption("SYS_ATP.BND_TREE"), null, this.bndTreePanel, null);
		this.bndTreeArea = new JdbTextArea();
		this.bndTreeArea.setDataSet(this.masterDataSet);
		this.bndTreeArea.setColumnName("BND_TREE");
		// BND_TREE is displayed but cannot be edited in this frame.
		this.bndTreeArea.setEditable(false);
		this.bndTreeScrollPane = new JScrollPane();
		this.bndTreePanel.add(this.bndTreeScrollPane);
		this.bndTreeScrollPane.setViewportView(this.bndTreeArea);
		this.spreadPanel = new JPanel();
		GridBagLayout gridBagLayout4 = new GridBagLayout();
		// Rows 1, 3, 5 and 7 hold fields, separated by 5-pixel rows. Row 9 is left for
		// spreadFillerPanel.
		gridBagLayout4.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
		gridBagLayout4.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5};
		this.spreadPanel.setLayout(gridBagLayout4);
		this.detailPane.addTab(DataModel.getDefault().getCaption("SPREAD_OUT"), null, spreadPanel, null);
		this.keyFmlLabel = new JLabel();
		this.keyFmlLabel.setText(DataModel.getDefault().getLabel("SYS_ATP.KEY_FML"));
		spreadPanel.add(keyFmlLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		this.keyFmlField = new JdbTextField();
		this.keyFmlField.setDataSet(this.masterDataSet);
		this.keyFmlField.setColumnName("KEY_FML");
		// The formula fields span four grid columns (2 through 5), so they stretch across both
		// pair columns of the rows below.
		spreadPanel.add(keyFmlField, new GridBagConstraints(2, 1, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.valFmlLabel = new JLabel();
		this.valFmlLabel.setText(DataModel.getDefault().getLabel("SYS_ATP.VAL_FML"));
		spreadPanel.add(valFmlLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		this.valFmlField = new JdbTextField();
		this.valFmlField.setDataSet(this.masterDataSet);
		this.valFmlField.setColumnName("VAL_FML");
		spreadPanel.add(valFmlField, new GridBagConstraints(2, 3, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.tdKeyLabel = new JLabel();
		this.tdKeyLabel.setText(DataModel.getDefault().getLabel("SYS_ATP.TD_KEY"));
		spreadPanel.add(tdKeyLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		this.tdKeyField = new JdbTextField();
		this.tdKeyField.setDataSet(this.masterDataSet);
		this.tdKeyField.setColumnName("TD_KEY");
		spreadPanel.add(tdKeyField, new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.tdCodeTblLabel = new JLabel();
		this.tdCodeTblLabel.setText(DataModel.getDefault().getLabel("SYS_ATP.TD_CODE_TBL"));
		spreadPanel.add(tdCodeTblLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		this.tdCodeTblCombo = new JdbComboBox();
		// Width is set by a prototype of ten 'A' characters. The combo is editable, so values
		// outside the phrase list can be typed.
		this.tdCodeTblCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
		this.tdCodeTblCombo.setDataSet(this.masterDataSet);
		this.tdCodeTblCombo.setEditable(true);
		this.tdCodeTblCombo.setColumnName("TD_CODE_TBL");
		this.tdCodeTblCombo.setEditable(true);
		spreadPanel.add(tdCodeTblCombo, new GridBagConstraints(5, 5, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.tdArgTypeLabel = new JLabel();
		this.tdArgTypeLabel.setText(DataModel.getDefault().getLabel("SYS_ATP.TD_ARG_TYPE"));
		spreadPanel.add(tdArgTypeLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		this.tdArgTypeCombo = new JdbComboBox();
		this.tdArgTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 5));
		this.tdArgTypeCombo.setDataSet(this.masterDataSet);
		this.tdArgTypeCombo.setColumnName("TD_ARG_TYPE_DESC");
		spreadPanel.add(tdArgTypeCombo, new GridBagConstraints(2, 7, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.dfltTdLabel = new JLabel();
		this.dfltTdLabel.setText(DataModel.getDefault().getLabel("SYS_ATP.DFLT_TD"));
		this.dfltTdLabel.setForeground(SystemColor.activeCaption);
		spreadPanel.add(dfltTdLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		this.dfltTdCombo = new JdbComboBox();
		this.dfltTdCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 4));
		this.dfltTdCombo.setDataSet(this.masterDataSet);
		this.dfltTdCombo.setColumnName("DFLT_TD_DESC");
		spreadPanel.add(dfltTdCombo, new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		// Added late but placed at column 8, row 4, next to its label added earlier. Grid
		// coordinates, not the order of add calls, decide where it appears.
		this.maxRowsField = new JdbTextField();
		this.maxRowsField.setDataSet(this.masterDataSet);
		this.maxRowsField.setColumnName("MAX_ROWS");
		this.masterPanel.add(this.maxRowsField, new GridBagConstraints(8, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.dfltChtIdField = new JdbTextField();
		this.dfltChtIdField.setDataSet(this.masterDataSet);
		this.dfltChtIdField.setColumnName("DFLT_CHT_ID");
		this.masterPanel.add(this.dfltChtIdField, new GridBagConstraints(8, 6, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.dspModeLabel = new JLabel();
		// These three labels read their text from SYS_CRP keys, while the columns they describe
		// belong to SYS_ATP.
		this.dspModeLabel.setText(DataModel.getDefault().getLabel("SYS_CRP.DSP_MODE"));
		this.masterPanel.add(dspModeLabel, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
				0, 0));
		this.dspModeCombo = new JdbComboBox();
		this.dspModeCombo.setPrototypeDisplayValue("");
		this.dspModeCombo.setDataSet(this.masterDataSet);
		this.dspModeCombo.setColumnName("DSP_MODE_DESC");
		this.masterPanel.add(this.dspModeCombo, new GridBagConstraints(2, 6, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.dfltMdaIdLabel = new JLabel();
		this.dfltMdaIdLabel.setText(DataModel.getDefault().getLabel("SYS_CRP.DFLT_MDA_ID"));
		this.masterPanel.add(dfltMdaIdLabel, new GridBagConstraints(4, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
				0), 0, 0));
		this.dfltMdaIdField = new JdbTextField();
		this.dfltMdaIdField.setDataSet(this.masterDataSet);
		this.dfltMdaIdField.setColumnName("DFLT_MDA_ID");
		this.masterPanel.add(this.dfltMdaIdField, new GridBagConstraints(5, 6, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.dfltChtIdLabel = new JLabel();
		this.dfltChtIdLabel.setText(DataModel.getDefault().getLabel("SYS_CRP.DFLT_CHT_ID"));
		this.masterPanel.add(dfltChtIdLabel, new GridBagConstraints(7, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
				0), 0, 0));
		this.spreadFillerPanel = new JPanel();
		// Weight 1.0 in both directions and BOTH fill let this empty panel take all the leftover
		// space, which keeps the spread fields packed at the top.
		spreadPanel.add(spreadFillerPanel, new GridBagConstraints(1, 9, 5, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0,
				0), 0, 0));
		this.remarksPanel = new JPanel();
		this.remarksPanel.setLayout(new BorderLayout());
		this.detailPane.addTab(DataModel.getDefault().getCaption("SYS_ATP.REMARKS"), null, this.remarksPanel, null);
		this.remarksArea = new JdbTextArea();
		this.remarksArea.setDataSet(this.masterDataSet);
		this.remarksArea.setColumnName("REMARKS");
		this.remarksScrollPane = new JScrollPane();
		this.remarksPanel.add(this.remarksScrollPane);
		this.remarksScrollPane.setViewportView(this.remarksArea);
		this.titleFillerPanel = new JPanel();
		this.titleFillerPanel.setLayout(new BorderLayout());
		this.titlePanel.add(this.titleFillerPanel, new GridBagConstraints(6, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	}

	@Override
	protected void showStatus() {
		super.showStatus();
		// ready is true only for a non-empty master with no unsaved changes. The ditto action ends
		// up enabled exactly in that state, so copying never captures half-edited data.
		boolean ready = !this.masterDataSet.isEmpty() && !isModified();
		this.dittoAction.setEnabled(!ready);
		this.dittoAction.setEnabled(ready);
	}

	@Override
	protected Object listEntity(Object key) throws Exception {
		VariantHolder fetchData = new VariantHolder();
		fetchData.value = new TransientRecordSet();
		VariantHolder errorMessage = new VariantHolder();
		// Each call builds a new RMI stub from the default consumer's session. A false return
		// becomes an Exception carrying the service's error text.
		if (!((SysAnalysisTemplet) (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(
				SysAnalysisTemplet.class)).list(almId, key, fetchData, errorMessage))
			throw new Exception((String) errorMessage.value);
		return fetchData.value;
	}

	@Override
	protected Object addEntity(Object key, Object data) throws Exception {
		// key1 and refreshData are filled by the service. The returned pair is the key under which
		// the row was stored and the data to refresh it with.
		VariantHolder key1 = new VariantHolder();
		VariantHolder refreshData = new VariantHolder();
		VariantHolder errorMessage = new VariantHolder();
		if (!((SysAnalysisTemplet) (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(
				SysAnalysisTemplet.class)).add(almId, key, data, key1, refreshData, errorMessage))
			throw new Exception((String) errorMessage.value);
		return new Object[] {key1.value, refreshData.value};
	}

	@Override
	protected Object modifyEntity(Object key, Object data, Object lastKey) throws Exception {
		VariantHolder key1 = new VariantHolder();
		// Unlike add, key1 starts out holding lastKey, so the service receives the previous key in
		// and returns the current one out.
		key1.value = lastKey;
		VariantHolder refreshData = new VariantHolder();
		VariantHolder errorMessage = new VariantHolder();
		if (!((SysAnalysisTemplet) (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(
				SysAnalysisTemplet.class)).modify(almId, key, data, key1, refreshData, errorMessage))
			throw new Exception((String) errorMessage.value);
		return new Object[] {key1.value, refreshData.value};
	}

	@Override
	protected void removeEntity(Object key) throws Exception {
		VariantHolder data = new VariantHolder();
		data.value = new TransientRecordSet();
		VariantHolder errorMessage = new VariantHolder();
		// Only the model id and key are sent. A false return becomes an Exception carrying the
		// service's error text.
		if (!((SysAnalysisTemplet) (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(
				SysAnalysisTemplet.class)).remove(almId, key, errorMessage))
			throw new Exception((String) errorMessage.value);
	}

	@Override
	protected Object fetchEntity(Object key) throws Exception {
		VariantHolder fetchData = new VariantHolder();
		// With registered detail data sets, the service fills an array of detailDataSets.size() +
		// 1 empty record sets. For example, if the list holds three sets, the array has four
		// slots. Otherwise it fills a single record set.
		if (detailDataSets.size() != 0) {
			fetchData.value = new RecordSet[detailDataSets.size() + 1];
			for (int i = 0; i < detailDataSets.size() + 1; i++)
				((RecordSet[]) fetchData.value)[i] = new TransientRecordSet();
		} else {
			fetchData.value = new TransientRecordSet();
		}
		VariantHolder errorMessage = new VariantHolder();
		if (!((SysAnalysisTemplet) (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(
				SysAnalysisTemplet.class)).get(almId, key, fetchData, errorMessage))
			throw new Exception((String) errorMessage.value);
		return fetchData.value;
	}

	@Override
	protected void linkDetailDataSets() {
		// The base class registers its entries first, then sort and sum are appended with their
		// new, delete and clear actions and row-count labels. fetchEntity sizes its array from
		// this list.
		super.linkDetailDataSets();
		this.detailDataSets.add(sortDataSet);
		this.detailDataSets.add(sumDataSet);
		this.detailNewActions.put(sortDataSet, sortNewAction);
		this.detailDeleteActions.put(sortDataSet, sortDeleteAction);
		this.detailClearActions.put(sortDataSet, sortClearAction);
		this.detailNewActions.put(sumDataSet, sumNewAction);
		this.detailDeleteActions.put(sumDataSet, sumDeleteAction);
		this.detailClearActions.put(sumDataSet, sumClearAction);
		this.detailRowCountLabels.put(sortDataSet, sortLineCountValue);
		this.detailRowCountLabels.put(sumDataSet, sumLineCountValue);
	}

	@Override
	protected boolean canModifyRow() {
		// Rows can always be modified and deleted here. The canModify and canDelete flags from
		// checkPrivileges are kept separately.
		return true;
	}

	@Override
	protected boolean canDeleteRow() {
		return true;
	}

	@Override
	protected void checkPrivileges() throws Exception {
		VariantHolder errorMessage = new VariantHolder();
		// Each flag comes from its own permission code checked with Global.UNKNOWN_ID. The four
		// calls share one errorMessage holder, so after the last call it holds only the last
		// call's output.
		canView = SysUserPaHelper.validate(null, "SYS_ANALYSIS_TEMPLET_VIEW", Global.UNKNOWN_ID, errorMessage);
		canInsert = SysUserPaHelper.validate(null, "SYS_ANALYSIS_TEMPLET_ADD", Global.UNKNOWN_ID, errorMessage);
		canModify = SysUserPaHelper.validate(null, "SYS_ANALYSIS_TEMPLET_MODIFY", Global.UNKNOWN_ID, errorMessage);
		canDelete = SysUserPaHelper.validate(null, "SYS_ANALYSIS_TEMPLET_DELETE", Global.UNKNOWN_ID, errorMessage);
	}

	@Override
	protected Object prepareData() throws Exception {
		entityClass = SysAnalysisTemplet.class;
		// A master row is identified by USER_ID plus ATP_NUM, and each detail line by FLD_ID
		// within its grid.
		keyColumns = new String[] {"USER_ID", "ATP_NUM"};
		detailKeyColumns.put(this.detailDataSet, new String[] {"FLD_ID"});
		detailKeyColumns.put(this.sortDataSet, new String[] {"FLD_ID"});
		detailKeyColumns.put(this.sumDataSet, new String[] {"FLD_ID"});
		// The index order here must match prepared: slot 3 (BOOLEAN) feeds dfltTdDataSet and slot
		// 9 (DSP_MODE) feeds dspModeDataSet.
		RecordSet[] returnData = new RecordSet[10];
		returnData[0] = SysCodeHelper.getRecordSet("ATP_TYPE");
		returnData[1] = SysPhraseHelper.getRecordSet("CODE_TBL");
		returnData[2] = SysCodeHelper.getRecordSet("TD_ARG_TYPE");
		returnData[3] = SysCodeHelper.getRecordSet("BOOLEAN");
		returnData[4] = SysCodeHelper.getRecordSet("FLD_KIND");
		returnData[5] = SysCodeHelper.getRecordSet("DATA_TYPE");
		returnData[6] = SysCodeHelper.getRecordSet("CHAR_CASE");
		returnData[7] = SysCodeHelper.getRecordSet("SUM_OPR");
		returnData[8] = SysCodeHelper.getRecordSet("TREND");
		returnData[9] = SysCodeHelper.getRecordSet("DSP_MODE");
		return returnData;
	}

	@Override
	protected void prepared(Object data) {
		// Loads each lookup data set from the array prepareData returned. Swapping an index on
		// only one side would put the wrong codes behind a pick list.
		RecordSet[] returnData = (RecordSet[]) data;
		DataSetHelper.loadFromRecordSet(this.atpTypeDataSet, returnData[0]);
		DataSetHelper.loadFromRecordSet(this.phraseDataSet, returnData[1]);
		DataSetHelper.loadFromRecordSet(this.tdArgTypeDataSet, returnData[2]);
		DataSetHelper.loadFromRecordSet(this.dfltTdDataSet, returnData[3]);
		DataSetHelper.loadFromRecordSet(this.fldKindDataSet, returnData[4]);
		DataSetHelper.loadFromRecordSet(this.dataTypeDataSet, returnData[5]);
		DataSetHelper.loadFromRecordSet(this.charCaseDataSet, returnData[6]);
		DataSetHelper.loadFromRecordSet(this.sumOprDataSet, returnData[7]);
		DataSetHelper.loadFromRecordSet(this.trendDataSet, returnData[8]);
		DataSetHelper.loadFromRecordSet(this.dspModeDataSet, returnData[9]);
	}

	@Override
	protected void afterInsert() {
		// Does nothing unless a ditto snapshot exists, so an ordinary new record keeps its
		// defaults.
		if (null != this.copiedMasterRecord && null != this.copiedDetailRecords) {
			// The masterLoading flag is raised around the bulk copy, and the finally block lowers
			// it even if setting a value fails.
			this.masterLoading = true;
			try {
				for (int column = 0; column < this.masterDataSet.getColumnCount(); column++)
					if (this.masterDataSet.getColumn(column).getCalcType() == 0) {
						Variant variant = new Variant();
						DataSetHelper.loadValueFromField(0, variant, copiedMasterRecord.getField(this.masterDataSet.getColumn(
								column).getColumnName()));
						this.masterDataSet.setVariant(column, variant);
					}
			} finally {
				this.masterLoading = false;
			}
			// The same copy is repeated for each of the three grids: insert a row, copy every
			// column with calc type 0 from the matching record, then post. Each grid's loading
			// flag is raised around its loop and lowered in finally.
			this.detailLoadings.put(this.detailDataSet, true);
			try {
				for (int row = 0; row < this.copiedDetailRecords.recordCount(); row++) {
					// Values are looked up by column name in the snapshot record. This works
					// because DittoAction saved these same data sets with their own metadata.
					this.detailDataSet.insertRow(false);
					for (int column = 0; column < this.detailDataSet.getColumnCount(); column++)
						if (this.detailDataSet.getColumn(column).getCalcType() == 0) {
							Variant variant = new Variant();
							DataSetHelper.loadValueFromField(0, variant, this.copiedDetailRecords.getRecord(row).getField(
									this.detailDataSet.getColumn(column).getColumnName()));
							this.detailDataSet.setVariant(column, variant);
						}
					this.detailDataSet.post();
				}
			} finally {
				this.detailLoadings.put(this.detailDataSet, false);
			}
			this.detailLoadings.put(this.sortDataSet, true);
			try {
				for (int row = 0; row < this.copiedSortRecords.recordCount(); row++) {
					this.sortDataSet.insertRow(false);
					for (int column = 0; column < this.sortDataSet.getColumnCount(); column++)
						if (this.sortDataSet.getColumn(column).getCalcType() == 0) {
							Variant variant = new Variant();
							DataSetHelper.loadValueFromField(0, variant, this.copiedSortRecords.getRecord(row).getField(
									this.sortDataSet.getColumn(column).getColumnName()));
							this.sortDataSet.setVariant(column, variant);
						}
					this.sortDataSet.post();
				}
			} finally {
				this.detailLoadings.put(this.sortDataSet, false);
			}
			this.detailLoadings.put(this.sumDataSet, true);
			try {
				for (int row = 0; row < this.copiedSumRecords.recordCount(); row++) {
					this.sumDataSet.insertRow(false);
					for (int column = 0; column < this.sumDataSet.getColumnCount(); column++)
						if (this.sumDataSet.getColumn(column).getCalcType() == 0) {
							Variant variant = new Variant();
							DataSetHelper.loadValueFromField(0, variant, this.copiedSumRecords.getRecord(row).getField(
									this.sumDataSet.getColumn(column).getColumnName()));
							this.sumDataSet.setVariant(column, variant);
						}
					this.sumDataSet.post();
				}
			} finally {
				this.detailLoadings.put(this.sumDataSet, false);
			}
			// The snapshot is dropped after one use, so a later new record starts blank again.
			this.copiedDetailRecords = null;
			this.copiedMasterRecord = null;
			this.copiedSortRecords = null;
			this.copiedSumRecords = null;
		}
	}

	@Override
	protected void validateMaster(ReadWriteRow row, ReadRow oldRow) throws Exception {
		// The checks run in order, and the first empty required value throws with the widget to
		// focus. The type check looks at the ATP_TYPE code written by the pick list, not at its
		// description.
		if (row.getString("ATP_NUM").trim().length() == 0)
			throw new ColumnRequiredException(row.getColumn("ATP_NUM"), this.atpNumField);
		if (row.getString("ATP_NAME").trim().length() == 0)
			throw new ColumnRequiredException(row.getColumn("ATP_NAME"), this.atpNameField);
		if (row.getString("ATP_TYPE").trim().length() == 0)
			throw new ColumnRequiredException(row.getColumn("ATP_TYPE"), this.atpTypeCombo);
		// USER_ID is set either by the user-code lookup or by choosing type "S". A missing value
		// is reported against the USER_CODE field.
		if (row.isNull("USER_ID"))
			throw new ColumnRequiredException(row.getColumn("USER_CODE"), this.userCodeField);
		// An empty DFLT_TD becomes "F". When it is "T", the key formula, value formula, TD_KEY and
		// TD_ARG_TYPE are all required as well.
		if (row.getString("DFLT_TD").length() == 0) {
			row.setString("DFLT_TD", "F");
		} else if (row.getString("DFLT_TD").equals("T")) {
			if (row.getString("KEY_FML").trim().length() == 0) {
				// The spread tab is brought forward first so the focused field is visible when the
				// exception is shown.
				if (this.detailPane.getSelectedComponent() != this.spreadPanel)
					this.detailPane.setSelectedComponent(this.spreadPanel);
				throw new ColumnRequiredException(row.getColumn("KEY_FML"), this.keyFmlField);
			}
			if (row.getString("VAL_FML").trim().length() == 0) {
				if (this.detailPane.getSelectedComponent() != this.spreadPanel)
					this.detailPane.setSelectedComponent(this.spreadPanel);
				throw new ColumnRequiredException(row.getColumn("VAL_FML"), this.valFmlField);
			}
			if (row.getString("TD_KEY").trim().length() == 0)
				throw new ColumnRequiredException(row.getColumn("TD_KEY"), this.tdKeyField);
			if (row.getString("TD_ARG_TYPE").trim().length() == 0)
				throw new ColumnRequiredException(row.getColumn("TD_ARG_TYPE"), this.tdArgTypeCombo);
		}
	}

	@Override
	protected void validateDetail(DataSet dataSet, ReadWriteRow row, ReadRow oldRow) throws Exception {
		// dataSet decides which grid's rules apply. Each failure first selects that grid's tab,
		// then throws against the grid's table.
		if (dataSet == this.detailDataSet) {
			if (row.getString("FLD_ID").trim().length() == 0) {
				if (this.detailPane.getSelectedComponent() != this.detailPanel)
					this.detailPane.setSelectedComponent(this.detailPanel);
				throw new ColumnRequiredException(row.getColumn("FLD_ID"), this.detailTable);
			}
			if (row.getString("FLD_KIND").trim().length() == 0) {
				if (this.detailPane.getSelectedComponent() != this.detailPanel)
					this.detailPane.setSelectedComponent(this.detailPanel);
				throw new ColumnRequiredException(row.getColumn("FLD_KIND"), this.detailTable);
			}
			if (row.isNull("LINE_NUM") || dataSet.isEditingNewRow())
				row.setBigDecimal("LINE_NUM", row.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
			// The field grid requires a summary operator description. The error is reported
			// against the SUM_OPR code column.
			if (row.getString("SUM_OPR_DESC").trim().length() == 0) {
				if (this.detailPane.getSelectedComponent() != this.detailPanel)
					this.detailPane.setSelectedComponent(this.detailPanel);
				throw new ColumnRequiredException(row.getColumn("SUM_OPR"), this.detailTable);
			}
		} else if (dataSet == this.sortDataSet) {
			if (row.getString("FLD_ID").trim().length() == 0) {
				if (this.detailPane.getSelectedComponent() != this.sortPanel)
					this.detailPane.setSelectedComponent(this.sortPanel);
				throw new ColumnRequiredException(row.getColumn("FLD_ID"), this.sortTable);
			}
			// Requires the TREND code that the TREND_DESC pick list writes.
			if (row.getString("TREND").trim().length() == 0) {
				if (this.detailPane.getSelectedComponent() != this.sortPanel)
					this.detailPane.setSelectedComponent(this.sortPanel);
				throw new ColumnRequiredException(row.getColumn("TREND"), this.sortTable);
			}
			if (row.isNull("LINE_NUM") || dataSet.isEditingNewRow())
				row.setBigDecimal("LINE_NUM", row.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
		} else if (dataSet == this.sumDataSet) {
			if (row.getString("FLD_ID").trim().length() == 0) {
				if (this.detailPane.getSelectedComponent() != this.sumPanel)
					this.detailPane.setSelectedComponent(this.sumPanel);
				throw new ColumnRequiredException(row.getColumn("FLD_ID"), this.sumTable);
			}
			// The sum grid numbers new lines the same way but checks the summary operator before
			// the line number, unlike the field grid.
			if (row.getString("SUM_OPR_DESC").trim().length() == 0) {
				if (this.detailPane.getSelectedComponent() != this.sumPanel)
					this.detailPane.setSelectedComponent(this.sumPanel);
				throw new ColumnRequiredException(row.getColumn("SUM_OPR"), this.sumTable);
			}
			if (row.isNull("LINE_NUM") || dataSet.isEditingNewRow())
				row.setBigDecimal("LINE_NUM", row.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
		}
	}

	/**
	 * Must run before any data access, because almId scopes every service call. It adds this frame
	 * to the shared list and to the workbench area, shows it, then copies the model id and name
	 * from the current row of almSet.
	 */
	public void bindParent(ArrayList<JInternalFrame> fs, StorageDataSet almSet) {
		this.parentFrames = fs;
		this.parentFrames.add(this);
		Workbench.workArea.add(this);
		this.show();
		this.almId = almSet.getString("ALM_ID");
		this.almIdField.setText(almSet.getString("ALM_ID"));
		this.almNameField.setText(almSet.getString("ALM_NAME"));
	}

	/**
	 * Copies the selected template, including all three grids, into a new unsaved template.
	 */
	private class DittoAction extends AbstractAction {

		DittoAction() {
			super(DataModel.getDefault().getCaption("DITTO"), null);
			if (!Beans.isDesignTime())
				this.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/copy.png")));
			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DITTO"));
		}

		/**
		 * Saves the master row into a Record built from masterDataSet's metadata, then appends
		 * "_2" to ATP_NUM so the copy's USER_ID+ATP_NUM key differs. For example, "T01" becomes
		 * "T01_2".
		 */
		public void actionPerformed(java.awt.event.ActionEvent e) {
			DataRow row = new DataRow(SysAnalysisTempletFrame.this.masterDataSet);
			SysAnalysisTempletFrame.this.masterDataSet.getDataRow(row);
			RecordFormat recFmtOfMaster = new RecordFormat("@");
			DataSetHelper.saveMetaToRecordFormat(SysAnalysisTempletFrame.this.masterDataSet, recFmtOfMaster);
			SysAnalysisTempletFrame.this.copiedMasterRecord = new Record(recFmtOfMaster);
			DataSetHelper.saveRowToRecord(row, SysAnalysisTempletFrame.this.copiedMasterRecord);
			// give the copy a distinct template number
			SysAnalysisTempletFrame.this.copiedMasterRecord.getField("ATP_NUM").setString(SysAnalysisTempletFrame.this.copiedMasterRecord.getField("ATP_NUM").getString().concat("_2"));
			// Each grid is saved whole into its own RecordSet, so afterInsert can read the records
			// back by row index.
			SysAnalysisTempletFrame.this.copiedDetailRecords = new RecordSet();
			DataSetHelper.saveToRecordSet(SysAnalysisTempletFrame.this.detailDataSet, SysAnalysisTempletFrame.this.copiedDetailRecords, true, null);
			SysAnalysisTempletFrame.this.copiedSortRecords = new RecordSet();
			DataSetHelper.saveToRecordSet(SysAnalysisTempletFrame.this.sortDataSet, SysAnalysisTempletFrame.this.copiedSortRecords, true, null);
			SysAnalysisTempletFrame.this.copiedSumRecords = new RecordSet();
			DataSetHelper.saveToRecordSet(SysAnalysisTempletFrame.this.sumDataSet, SysAnalysisTempletFrame.this.copiedSumRecords, true, null);
			// Clicking the new button starts the insert whose afterInsert fills the fresh row from
			// these snapshots.
			SysAnalysisTempletFrame.this.newButton.doClick();
		}
	}

	private class MasterDataSetAtpTypeColumnChangListener extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant value) {
			// Type "S" gets the global user id with no user code or name. Any other type drops
			// USER_ID, so validateMaster demands a user again.
			if (value.getString().equals("S")) {
				dataSet.setAssignedNull("USER_CODE");
				dataSet.setAssignedNull("USER_NAME");
				dataSet.setBigDecimal("USER_ID", Global.GLOBAL_ID);
			} else {
				dataSet.setAssignedNull("USER_ID");
			}
		}
	}

	/**
	 * Stamps every newly inserted master row with the bound model's id and the name shown in the
	 * title field.
	 */
	private class MasterDataSetEditAdapter extends EditAdapter {
		public void inserted(DataSet dataSet) {
			dataSet.setString("ALM_ID", almId);
			dataSet.setString("ALM_NAME", almNameField.getText());
		}
	}

	private class MasterDataSetPrivIdColumnChangeListener extends ColumnChangeAdapter {
		/**
		 * An empty PRIV_ID is stored as an assigned null and clears PRIV_NAME. A non-empty id is
		 * resolved to its description.
		 */
		public void validate(DataSet dataSet, Column column, Variant value) throws Exception {
			if (value.getString().length() == 0) {
				value.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("PRIV_NAME");
			} else {
				// The remote lookup runs only when no cached record matches the typed id. After a
				// dialog pick, the cached record already matches and is reused.
				if (SysAnalysisTempletFrame.this.privilegeRecord == null
						|| !SysAnalysisTempletFrame.this.privilegeRecord.getField("PRIV_ID").getString().equals(value.getString())) {
					SysPrivilege privilege = (SysPrivilege) (new RMIProxy(Consumer.getDefaultConsumer().getSession()))
							.newStub(SysPrivilege.class);
					VariantHolder fetchData = new VariantHolder();
					fetchData.value = new TransientRecordSet();
					VariantHolder errorMessage = new VariantHolder();
					// A failed lookup throws, which rejects the typed value.
					if (!privilege.get(value.getString(), fetchData, errorMessage))
						throw new Exception((String) errorMessage.value);
					SysAnalysisTempletFrame.this.privilegeRecord = ((RecordSet) fetchData.value).getRecord(0);
				}
				// The cache is cleared in finally, so a later edit of the same id goes back to the
				// server.
				try {
					dataSet.setString("PRIV_NAME", SysAnalysisTempletFrame.this.privilegeRecord.getField("DESCRIPTION").getString());
				} finally {
					SysAnalysisTempletFrame.this.privilegeRecord = null;
				}
			}
		}
	}

	private class MasterDataSetPrivIdColumnCustomEditListener implements ColumnCustomEditListener {
		public com.borland.dx.dataset.Variant customEdit(DataSet dataSet, Column column) {
			RecordSet data;
			// Opens the privilege selector. A choice is cached for the validator and its PRIV_ID
			// returned as the new value, and a cancel returns null.
			if ((data = new SysPrivilegeFrame().select(SysAnalysisTempletFrame.this, null, false)) != null) {
				SysAnalysisTempletFrame.this.privilegeRecord = data.getRecord(0);
				com.borland.dx.dataset.Variant temp = new com.borland.dx.dataset.Variant(com.borland.dx.dataset.Variant.STRING);
				temp.setString(SysAnalysisTempletFrame.this.privilegeRecord.getField("PRIV_ID").getString());
				return temp;
			}
			return null;
		}
	}

	private class MasterDataSetUserCodeColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value) throws Exception {
			// An empty or null code clears USER_ID and USER_NAME. Any other code is resolved as
			// personnel of kind "US".
			if (value.isNull() || value.getString().length() == 0) {
				dataSet.setAssignedNull("USER_ID");
				dataSet.setAssignedNull("USER_NAME");
			} else {
				// The server is queried only when the cache is empty or holds a different code,
				// which avoids a second lookup after a dialog pick.
				if (SysAnalysisTempletFrame.this.userPersonnelRecord == null
						|| !SysAnalysisTempletFrame.this.userPersonnelRecord.getField("PRSNL_CODE").getString().equals(value.getString())) {
					SysPersonnelOfType personnel = (SysPersonnelOfType) (new RMIProxy(Consumer.getDefaultConsumer().getSession()))
							.newStub(SysPersonnelOfType.class);
					VariantHolder fetchData = new VariantHolder();
					fetchData.value = new TransientRecordSet();
					VariantHolder errorMessage = new VariantHolder();
					if (!personnel.get(value.getString(), "US", fetchData, errorMessage))
						throw new Exception((String) errorMessage.value);
					SysAnalysisTempletFrame.this.userPersonnelRecord = ((RecordSet) fetchData.value).getRecord(0);
				}
			}
			// Once a record is at hand, the id, the normalized code and the full name are copied
			// in, the type is forced to "U", and the one-shot cache is cleared.
			if (SysAnalysisTempletFrame.this.userPersonnelRecord != null) {
				dataSet.setBigDecimal("USER_ID", userPersonnelRecord.getField("PRSNL_ID").getNumber());
				dataSet.setString("USER_CODE", userPersonnelRecord.getField("PRSNL_CODE").getString());
				dataSet.setString("USER_NAME", userPersonnelRecord.getField("FULL_NAME").getString());
				if (!dataSet.getString("ATP_TYPE").equals("U"))
					dataSet.setString("ATP_TYPE", "U");
				SysAnalysisTempletFrame.this.userPersonnelRecord = null;
			}
		}
	}

	private class MasterDataSetUserCodeColumnCustomEditListener implements ColumnCustomEditListener {
		public com.borland.dx.dataset.Variant customEdit(DataSet dataSet, Column column) {
			RecordSet data;
			// Opens the personnel selector for kind "US". A choice is cached and its PRSNL_CODE
			// returned, and a cancel returns null.
			if ((data = SysPersonnelSelectDialog.select(SysAnalysisTempletFrame.this, "US", null, false, false)) != null) {
				SysAnalysisTempletFrame.this.userPersonnelRecord = data.getRecord(0);
				com.borland.dx.dataset.Variant temp = new com.borland.dx.dataset.Variant(com.borland.dx.dataset.Variant.STRING);
				temp.setString(SysAnalysisTempletFrame.this.userPersonnelRecord.getField("PRSNL_CODE").getString());
				return temp;
			}
			return null;
		}
	}

	private class SortClearAction extends AbstractAction {

		SortClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
			if (!Beans.isDesignTime())
				this.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/clearDetail.png")));
			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
		}

		/**
		 * Removes every sort line in one step.
		 */
		public void actionPerformed(java.awt.event.ActionEvent e) {
			SysAnalysisTempletFrame.this.sortDataSet.deleteAllRows();
		}
	}

	private class SortDeleteAction extends AbstractAction {

		SortDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
			if (!Beans.isDesignTime())
				this.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
		}

		/**
		 * Deletes only the current sort line.
		 */
		public void actionPerformed(java.awt.event.ActionEvent e) {
			SysAnalysisTempletFrame.this.sortDataSet.deleteRow();
		}
	}

	private class SortNewAction extends AbstractAction {

		SortNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);
			if (!Beans.isDesignTime())
				this.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/addDetail.png")));
			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
		}

		/**
		 * Appends a blank sort line; validateDetail numbers it when it is posted.
		 */
		public void actionPerformed(java.awt.event.ActionEvent e) {
			try {
				SysAnalysisTempletFrame.this.sortDataSet.insertRow(false);
			} catch (DataSetException ex) {
				// A DataSetException goes to the registered exception listeners, with the sort
				// grid as the source, when any exist. Otherwise it is rethrown.
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(SysAnalysisTempletFrame.this.sortDataSet, SysAnalysisTempletFrame.this.sortTable, ex));
					return;
				}
				throw ex;
			}
		}
	}

	private class SumClearAction extends AbstractAction {

		SumClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
			if (!Beans.isDesignTime())
				this.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/clearDetail.png")));
			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
		}

		public void actionPerformed(java.awt.event.ActionEvent e) {
			// Removes every sum line in one step.
			SysAnalysisTempletFrame.this.sumDataSet.deleteAllRows();
		}
	}

	private class SumDeleteAction extends AbstractAction {

		SumDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
			if (!Beans.isDesignTime())
				this.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
		}

		public void actionPerformed(java.awt.event.ActionEvent e) {
			// Deletes only the current sum line.
			SysAnalysisTempletFrame.this.sumDataSet.deleteRow();
		}
	}

	private class SumNewAction extends AbstractAction {

		SumNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);
			if (!Beans.isDesignTime())
				this.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/addDetail.png")));
			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
		}

		public void actionPerformed(java.awt.event.ActionEvent e) {
			try {
				SysAnalysisTempletFrame.this.sumDataSet.insertRow(false);
			} catch (DataSetException ex) {
				// Same handling as the sort new-line action, with the sum grid as the reported
				// source.
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(SysAnalysisTempletFrame.this.sumDataSet, SysAnalysisTempletFrame.this.sumTable, ex));
					return;
				}
				throw ex;
			}
		}
	}

	private class ThisInternalFrameListener extends InternalFrameAdapter {
		@Override
		public void internalFrameClosed(InternalFrameEvent e) {
			// Undoes the registration made in bindParent, so the caller's frame list only holds
			// open frames.
			SysAnalysisTempletFrame.this.parentFrames.remove(SysAnalysisTempletFrame.this);
		}
	}
}
