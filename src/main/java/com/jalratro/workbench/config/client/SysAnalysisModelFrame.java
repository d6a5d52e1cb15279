/*
 * Edits analysis models as a master record with four kinds of child rows (entities, fields,
 * parameters and objects), plus filter and remark text, shown in tabbed tables under a master
 * form. prepareData fetches ten code and phrase lists, and prepared loads them into the lookup
 * datasets behind the combo boxes and pick-list columns. validateMaster and validateDetail enforce
 * required values and assign line numbers before a row is accepted. The ditto action snapshots the
 * current model into the ditto fields, and afterInsert copies that snapshot into the next inserted
 * master row. Three pairs of privilege-column listeners share the cached privRecord to fill
 * PRIV_NAME, and template frames opened from the extra menu are tracked in childFrames so that
 * closing this frame closes them first.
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
import com.jalratro.workbench.analysis.client.ModelAnalyzerFrame;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.intf.SysAnalysisModel;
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
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class SysAnalysisModelFrame extends MasterDetailFrame {
	// Lookup DataSets
	private StorageDataSet almTypeDataSet;
	/**
	 * Lookup lists, each filled once in prepared and read through item lists or pick lists; one
	 * list can serve several columns, so booleanDataSet backs every VISIBLE, VAL_REQD, IGN_EMP and
	 * IS_ARRAY description column.
	 */
	private StorageDataSet dsIdDataSet;
	private StorageDataSet entTypeDataSet;
	private StorageDataSet relTypeDataSet;
	private StorageDataSet booleanDataSet;
	private StorageDataSet fldDataSet;
	private StorageDataSet parmDfltSrcDataSet;
	private StorageDataSet itrTypeDataSet;
	/**
	 * Gets an extra blank first row in prepared, so the data type pick lists on both the field and
	 * parameter tables offer an empty choice.
	 */
	private StorageDataSet dataTypeDataSet;
	private StorageDataSet charCaseDataSet;
	/**
	 * Holds phrases rather than code/description pairs and backs the item list on the field
	 * CODE_TBL column.
	 */
	private StorageDataSet codeTblDataSet;

	// Model Field components
	private JPanel fldPanel;
	private JToolBar fldToolBar;
	/**
	 * Shows fldDataSet; validateDetail passes this table to ColumnRequiredException so a missing
	 * field value points at it.
	 */
	private JdbTable fldTable;
	private JPanel fldSouthPanel;
	private JPanel fldCountPanel;
	private JPanel fldCenterPanel;
	/**
	 * The caption comes from the LINE_COUNT label, and the row count label beside it is the one
	 * registered for fldDataSet in linkDetailDataSets.
	 */
	private JLabel fldLineCountLabel;
	private JLabel fldRowCountLabel;
	private TableScrollPane fldScrollPane;
	private JButton fldNewButton;
	private JButton fldDeleteButton;
	private JButton fldClearButton;

	// Model Param components
	private StorageDataSet parmDataSet;
	private JPanel parmPanel;
	private JToolBar parmToolBar;
	/**
	 * Passed to ColumnRequiredException and ExceptionEvent for parameter rows, so errors from
	 * parmDataSet are reported against this table.
	 */
	private JdbTable parmTable;
	private JPanel parmSouthPanel;
	private TableScrollPane parmScrollPane;
	private JPanel parmCountPanel;
	private JPanel parmCenterPanel;
	private JLabel parmLineCountLabel;
	private JLabel parmRowCountLabel;
	private JButton parmNewButton;
	private JButton parmDeleteButton;
	private JButton parmClearButton;

	// Model Objects components
	private StorageDataSet objDataSet;
	private JPanel objPanel;
	private JToolBar objToolBar;
	/**
	 * Receives objDataSet only after that dataset's columns are set and it is opened.
	 */
	private JdbTable objTable;
	private TableScrollPane objScrollPane;
	private JButton objNewButton;
	private JButton objDeleteButton;
	private JButton objClearButton;
	private JPanel objSouthPanel;
	private JPanel objCenterPanel;
	private JPanel objCountPanel;
	private JLabel objRowCountLabel;
	private JLabel objLineCountLabel;

	// Filter and remarks components
	private JPanel fltrCondPanel;
	/**
	 * Bound to the master FLTR_COND column, so this tab edits the master row and not a detail
	 * dataset.
	 */
	private JdbTextArea fltrCondTextArea;
	private JScrollPane fltrCondScrollPane;
	private JPanel remarksPanel;
	private JdbTextArea remarksTextArea;
	private JScrollPane remarksScrollPane;

	// Master Form components
	private JPanel privPanel;
	/**
	 * Bound to the hidden master PRIV_ID column; edits here run
	 * MasterDataSetPrivIdColumnChangeListener, which fills PRIV_NAME.
	 */
	private JdbTextField privIdField;
	private JdbButton privFindButton;
	private JLabel privIdLabel;
	private JdbTextField privNameField;
	private JLabel privNameLabel;
	private JLabel almIdLabel;
	private JdbTextField almIdField;
	private JLabel almNameLabel;
	private JdbTextField almNameField;
	private JLabel almTypeLabel;
	/**
	 * Edits ALM_TYPE and draws its choices from almTypeDataSet through the item list set on that
	 * column.
	 */
	private JdbComboBox almTypeComboBox;
	private JLabel dsIdLabel;
	private JdbComboBox dsIdComboBox;
	private JButton dittoButton;
	private JButton runButton;
	/**
	 * Last privilege record that was looked up or picked, shared by the master, field and object
	 * PRIV_ID listeners. A validate whose PRIV_ID equals this record's PRIV_ID reuses its
	 * DESCRIPTION instead of making a remote call. The custom edit listeners store the chosen
	 * record here, so validating the same id right after a pick needs no lookup.
	 */
	private Record privRecord;
	/**
	 * Set together by DittoAction and cleared together at the end of afterInsert; while
	 * dittoRecord and dittoDetailRecords are non-null, the next master insert is filled from this
	 * snapshot.
	 */
	private Record dittoRecord = null;
	private RecordSet dittoDetailRecords = null;
	private RecordSet dittoFldRecords = null;
	private RecordSet dittoParmRecords = null;

	// Child frames, closed together with this frame
	private ArrayList<JInternalFrame> childFrames = new ArrayList<JInternalFrame>();

	/**
	 * Creates a new instance of <code>SysAnalysisModelFrame</code>.
	 */
	public SysAnalysisModelFrame() {
		// pack() at the end resizes the frame to the preferred sizes set in jbInit, so these
		// bounds do not decide the final size. If jbInit throws, the stack trace is printed and
		// the partly built frame is still packed and returned.
		setBounds(0, 0, 800, 600);
		try {
			// The action fields are declared below this constructor, but Java runs field
			// initializers before the constructor body, so jbInit can already bind parmNewAction,
			// dittoAction and the others to buttons.
			jbInit();
			// Registered after the components exist so that closing this frame first tries to
			// close the template frames held in childFrames.
			addInternalFrameListener(new ThisInternalFrameListener());
		} catch (Exception e) {
			e.printStackTrace();
		}
		pack();
	}

	@Override
	protected Object prepareData() throws Exception {
		// ALM_ID serves as both the key and the unique column of the master row. Entity rows are
		// keyed by ENT_ID. Field rows are keyed by ENT_ID with FLD_ID, so the same FLD_ID may
		// appear under different entities. Parameters are keyed by PARM_ID. The detail datasets
		// are used as map keys, so jbInit must already have created them.
		entityClass = SysAnalysisModel.class;

		keyColumns = new String[]{"ALM_ID"};
		uniqueColumns = new String[]{"ALM_ID"};
		detailKeyColumns.put(detailDataSet, new String[]{"ENT_ID"});
		detailKeyColumns.put(fldDataSet, new String[]{"ENT_ID", "FLD_ID"});
		detailKeyColumns.put(parmDataSet, new String[]{"PARM_ID"});

		// Slots are positional: prepared loads slot 0 into almTypeDataSet and so on through slot 9
		// into dsIdDataSet, so moving an entry here needs the same change there. The phrase lists
		// (ALM_TYPE, CODE_TBL, DS_ID) feed PHRASE item lists, and the code lists feed
		// CODE/DESCRIPTION pick lists.
		RecordSet[] ret = new RecordSet[10];
		ret[0] = SysPhraseHelper.getRecordSet("ALM_TYPE");
		ret[1] = SysCodeHelper.getRecordSet("ENT_TYPE");
		ret[2] = SysCodeHelper.getRecordSet("REL_TYPE");
		ret[3] = SysCodeHelper.getRecordSet("BOOLEAN");
		ret[4] = SysCodeHelper.getRecordSet("DATA_TYPE");
		ret[5] = SysCodeHelper.getRecordSet("CHAR_CASE");
		ret[6] = SysPhraseHelper.getRecordSet("CODE_TBL");
		ret[7] = SysCodeHelper.getRecordSet("ITR_TYPE");
		ret[8] = SysCodeHelper.getRecordSet("PARM_DFLT_SRC");
		ret[9] = SysPhraseHelper.getRecordSet("DS_ID");
		return ret;
	}

	@Override
	protected void prepared(Object result) {
		// Receives the array built by prepareData and reads the slots in that same order.
		RecordSet[] ret = (RecordSet[])result;
		RecordSet r = ret[0];
		DataSetHelper.loadFromRecordSet(almTypeDataSet, r);
		r = ret[1];
		DataSetHelper.loadFromRecordSet(entTypeDataSet, r);
		r = ret[2];
		DataSetHelper.loadFromRecordSet(relTypeDataSet, r);
		r = ret[3];
		DataSetHelper.loadFromRecordSet(booleanDataSet, r);
		r = ret[4];
		// Inserts a row at position 0 with a null CODE and an empty DESCRIPTION before loading, so
		// the data type lists start with a blank entry. All other lists are loaded exactly as
		// fetched.
		Record record = r.insert(0);
		record.getField("CODE").clear();
		record.getField("DESCRIPTION").setString("");
		record.post();
		DataSetHelper.loadFromRecordSet(dataTypeDataSet, r);
		r = ret[5];
		DataSetHelper.loadFromRecordSet(charCaseDataSet, r);
		r = ret[6];
		DataSetHelper.loadFromRecordSet(codeTblDataSet, r);
		r = ret[7];
		DataSetHelper.loadFromRecordSet(itrTypeDataSet, r);
		r = ret[8];
		DataSetHelper.loadFromRecordSet(parmDfltSrcDataSet, r);
		r = ret[9];
		DataSetHelper.loadFromRecordSet(dsIdDataSet, r);


	}

	@Override
	protected void linkDetailDataSets() {
		// Adds the three extra detail datasets to the same per-dataset maps used for the entity
		// table, wiring each one to its own new, delete and clear action and to its row count
		// label.
		super.linkDetailDataSets();
		detailDataSets.add(fldDataSet);
		detailDataSets.add(parmDataSet);
		detailDataSets.add(objDataSet);
		detailNewActions.put(fldDataSet, fldNewAction);
		detailDeleteActions.put(fldDataSet, fldDeleteAction);
		detailClearActions.put(fldDataSet, fldClearAction);
		detailNewActions.put(parmDataSet, parmNewAction);
		detailDeleteActions.put(parmDataSet, parmDeleteAction);
		detailClearActions.put(parmDataSet, parmClearAction);
		detailNewActions.put(objDataSet, objNewAction);
		detailDeleteActions.put(objDataSet, objDeleteAction);
		detailClearActions.put(objDataSet, objClearAction);
		detailRowCountLabels.put(parmDataSet, parmRowCountLabel);
		detailRowCountLabels.put(fldDataSet, fldRowCountLabel);
		detailRowCountLabels.put(objDataSet, objRowCountLabel);

	}

	/**
	 * Always returns true.
	 *
	 * @return boolean
	 */
	@Override
	protected boolean canModifyRow() {
		return true;
	}

	/**
	 * Always returns true.
	 *
	 * @return boolean
	 */
	@Override
	protected boolean canDeleteRow() {
		return true;
	}

	private void jbInit() throws Exception {
		// The lookup datasets are created before any column because the item and pick list
		// descriptors below take references to them. fldDataSet, parmDataSet and objDataSet are
		// created later, right before their own columns.
		this.setTitle(DataModel.getDefault().getCaption("SYS_ALM"));

		almTypeDataSet = new StorageDataSet();
		entTypeDataSet = new StorageDataSet();
		relTypeDataSet = new StorageDataSet();
		booleanDataSet = new StorageDataSet();
		dataTypeDataSet = new StorageDataSet();
		charCaseDataSet = new StorageDataSet();
		codeTblDataSet = new StorageDataSet();
		itrTypeDataSet = new StorageDataSet();
		parmDfltSrcDataSet = new StorageDataSet();
		dsIdDataSet = new StorageDataSet();

		Column column = new Column();
		column.setModel("SYS_ALM.ALM_ID");
		column.setHeaderForeground(SystemColor.activeCaption);
		Column column1 = new Column();
		column1.setModel("SYS_ALM.ALM_NAME");
		column1.setHeaderForeground(SystemColor.activeCaption);
		Column column2 = new Column();
		column2.setModel("SYS_ALM.PRIV_ID");
		// PRIV_ID stays hidden in the master table but is edited through privIdField. Its change
		// listener fills PRIV_NAME (column3), and its custom edit listener opens the privilege
		// picker.
		column2.addColumnChangeListener(new MasterDataSetPrivIdColumnChangeListener());
		column2.addColumnCustomEditListener(new MasterDataSetPrivIdColumnCustomEditListener());
		column2.setVisible(0);
		Column column3 = new Column();
		column3.setModel("SYS_PRIVILEGE.PRIV_NAME");
		Column column4 = new Column();
		column4.setModel("SYS_ALM.DS_ID");
		// DS_ID takes its choices from the PHRASE column of dsIdDataSet.
		column4.setItemList(new ItemListDescriptor(dsIdDataSet, "PHRASE", true));
		Column column5 = new Column();
		column5.setModel("SYS_ALM.FLTR_COND");
		Column column6 = new Column();
		column6.setModel("SYS_ALM.ALM_TYPE");
		column6.setItemList(new ItemListDescriptor(almTypeDataSet, "PHRASE", true));
		Column column7 = new Column();
		column7.setModel("SYS_ALM.REMARKS");

		// The array order sets the master column order. All eight columns must exist here because
		// the form fields and text areas below bind to them by name.
		masterDataSet.setColumns(new Column[] {column, column1, column2, column3, column4, column5, column6, column7});
		masterDataSet.open();

		// The list pane is sized in row heights, so it scales with the font: with a row height of
		// 16 it asks for 160 pixels wide and 240 high.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 10, listTable.getRowHeight() * 15));

		GridBagLayout gridBagLayout = new GridBagLayout();
		// The twelve column widths put 5-pixel spacer columns between label/field pairs, so labels
		// and fields sit at grid x 1, 2, 4, 5, 7 and 8. The row heights put 5-pixel gaps under
		// form rows 0, 2 and 4.
		gridBagLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 7, 7, 0, 0, 5};
		gridBagLayout.rowHeights = new int[] {0, 5, 0, 5, 0, 5};
		masterPanel.setLayout(gridBagLayout);

		almIdLabel = new JLabel();
		almIdLabel.setText(DataModel.getDefault().getLabel("SYS_ALM.ALM_ID"));
		almIdLabel.setForeground(SystemColor.activeCaption);
		masterPanel.add(almIdLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		almIdField = new JdbTextField();
		almIdField.setColumns(10);
		almIdField.setDataSet(masterDataSet);
		almIdField.setColumnName("ALM_ID");
		masterPanel.add(almIdField, new GridBagConstraints(2, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		almNameLabel = new JLabel();
		almNameLabel.setForeground(SystemColor.activeCaption);
		almNameLabel.setText(DataModel.getDefault().getLabel("SYS_ALM.ALM_NAME"));
		masterPanel.add(almNameLabel, new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		almNameField = new JdbTextField();
		almNameField.setDataSet(masterDataSet);
		almNameField.setColumnName("ALM_NAME");
		// ALM_NAME spans four grid columns (5 to 8), so it reaches across under the privilege name
		// and the DS_ID combo box.
		masterPanel.add(almNameField, new GridBagConstraints(5, 0, 4, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		privIdLabel = new JLabel();
		privIdLabel.setText(DataModel.getDefault().getLabel("SYS_ALM.PRIV_ID"));
		masterPanel.add(privIdLabel, new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		privPanel = new JPanel();
		privPanel.setLayout(new BorderLayout());
		masterPanel.add(privPanel, new GridBagConstraints(2, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		privIdField = new JdbTextField();
		privIdField.setColumns(10);
		privIdField.setDataSet(masterDataSet);
		privIdField.setColumnName("PRIV_ID");
		privPanel.add(privIdField);

		privFindButton = new JdbButton();
		privFindButton.setDataSet(masterDataSet);
		privFindButton.setColumnName("PRIV_ID");
		privFindButton.setMargin(new Insets(0, 0, 0, 0));
		privFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		// "After" is BorderLayout.AFTER_LINE_ENDS, so the find button sits at the end of
		// privIdField inside privPanel.
		privPanel.add(privFindButton, "After");

		privNameLabel = new JLabel();
		privNameLabel.setText(DataModel.getDefault().getLabel("SYS_PRIVILEGE.PRIV_NAME"));
		masterPanel.add(privNameLabel, new GridBagConstraints(4, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		privNameField = new JdbTextField();
		privNameField.setColumns(10);
		// PRIV_NAME is filled by the PRIV_ID change listener, so the field is read-only.
		privNameField.setEditable(false);
		privNameField.setDataSet(masterDataSet);
		privNameField.setColumnName("PRIV_NAME");
		masterPanel.add(privNameField, new GridBagConstraints(5, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		dsIdLabel = new JLabel();
		dsIdLabel.setText(DataModel.getDefault().getLabel("SYS_ALM.DS_ID"));
		masterPanel.add(dsIdLabel, new GridBagConstraints(7, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		dsIdComboBox = new JdbComboBox();
		dsIdComboBox.setEditable(true);
		dsIdComboBox.setDataSet(masterDataSet);
		dsIdComboBox.setColumnName("DS_ID");
		dsIdComboBox.setEditable(true);
		dsIdComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
		masterPanel.add(dsIdComboBox, new GridBagConstraints(8, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		Column column8 = new Column();
		column8.setModel("SYS_ALM_ENT.ENT_ID");
		column8.setHeaderForeground(SystemColor.activeCaption);
		Column column9 = new Column();
		column9.setModel("SYS_ALM_ENT.ENT_NAME");
		Column column10 = new Column();
		// LINE_NUM is filled in by validateDetail, which uses the hidden MAX_LINE_NUM aggregate
		// defined next.
		column10.setModel("SYS_ALM_ENT.LINE_NUM");
		Column column11 = new Column();
		column11.setVisible(0);
		// MAX_LINE_NUM is a hidden aggregate holding the largest LINE_NUM over the entity rows,
		// with no grouping columns. validateDetail adds one to it to number entity rows.
		column11.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
		column11.setCalcType(2);
		column11.setScale(0);
		column11.setPrecision(6);
		column11.setDataType(Variant.BIGDECIMAL);
		column11.setColumnName("MAX_LINE_NUM");
		Column column12 = new Column();
		column12.setHeaderForeground(SystemColor.activeCaption);
		column12.setModel("SYS_ALM_ENT.ENT_TYPE");
		column12.setVisible(0);
		Column column13 = new Column();
		column13.setModel("SYS_CODE_DESC.ENT_TYPE_DESC");
		// The pick list maps a DESCRIPTION chosen from entTypeDataSet back to its CODE and writes
		// that into the hidden ENT_TYPE column; the shown column shows the description for the
		// stored code. Every *_DESC column below follows this pattern with its own lookup list and
		// target column.
		column13.setPickList(new PickListDescriptor(entTypeDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"ENT_TYPE"},
			"DESCRIPTION", true));
		Column column14 = new Column();
		column14.setModel("SYS_ALM_ENT.TBL_ID");
		Column column15 = new Column();
		column15.setModel("SYS_ALM_ENT.SUB_ALM_ID");
		Column column16 = new Column();
		column16.setModel("SYS_ALM_ENT.SUB_ATP_NUM");
		Column column17 = new Column();
		column17.setModel("SYS_ALM_ENT.SQL");
		Column column18 = new Column();
		column18.setModel("SYS_ALM_ENT.REL_ENT_ID");
		Column column19 = new Column();
		column19.setModel("SYS_ALM_ENT.REL_TYPE");
		column19.setVisible(0);
		Column column20 = new Column();
		column20.setModel("SYS_CODE_DESC.REL_TYPE_DESC");
		column20.setPickList(new PickListDescriptor(relTypeDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"REL_TYPE"},
			"DESCRIPTION", true));
		Column column21 = new Column();
		column21.setModel("SYS_ALM_ENT.REL_COND");
		Column column22 = new Column();
		column22.setModel("SYS_ALM_ENT.FLTR_COND");
		Column column23 = new Column();
		column23.setModel("SYS_ALM_ENT.VISIBLE");
		column23.setVisible(0);
		Column column24 = new Column();
		column24.setHeaderForeground(SystemColor.activeCaption);
		column24.setModel("SYS_CODE_DESC.VISIBLE_DESC");
		column24.setPickList(new PickListDescriptor(booleanDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"VISIBLE"},
			"DESCRIPTION", true));
		// LINE_NUM comes first in the array, so the line number is the first column shown even
		// though it was declared third.
		detailDataSet.setColumns(new Column[] {column10, column8, column9, column11, column12, column13, column14, column15, column16, column17, column18, column19, column20, column21, column22, column23, column24});
		detailDataSet.open();
		detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 25, detailTable.getRowHeight() * 10));
		// Tab 0 is the entity tab that comes with the base frame. The fields, parameters, objects,
		// filter and remarks tabs are appended after it in that order.
		detailPane.setTitleAt(0, DataModel.getDefault().getCaption("SYS_ALM_ENT"));

		fldPanel = new JPanel();
		fldPanel.setLayout(new BorderLayout());

		fldToolBar = new JToolBar(DataModel.getDefault().getCaption("SYS_ALM_FLD"));
		fldPanel.add(fldToolBar, "North");

		fldNewButton = new JButton();
		fldNewButton.setAction(fldNewAction);
		fldNewButton.setText("");
		fldToolBar.add(fldNewButton);

		fldDeleteButton = new JButton();
		fldDeleteButton.setAction(fldDeleteAction);
		fldDeleteButton.setText("");
		fldToolBar.add(fldDeleteButton);

		fldClearButton = new JButton();
		fldClearButton.setAction(fldClearAction);
		fldClearButton.setText("");
		fldToolBar.add(fldClearButton);

		// Created here, after the lookup datasets that its pick lists need. Its rows are keyed by
		// ENT_ID plus FLD_ID, as registered in prepareData.
		fldDataSet = new StorageDataSet();
		Column column25 = new Column();
		column25.setModel("SYS_ALM_FLD.ENT_ID");
		column25.setHeaderForeground(SystemColor.activeCaption);
		Column column26 = new Column();
		column26.setModel("SYS_ALM_FLD.FLD_ID");
		column26.setHeaderForeground(SystemColor.activeCaption);
		Column column27 = new Column();
		column27.setModel("SYS_ALM_FLD.LINE_NUM");
		Column column28 = new Column();
		column28.setModel("SYS_ALM_FLD.FLD_RS_ID");
		Column column29 = new Column();
		column29.setModel("SYS_ALM_FLD.FLD_NAME");
		Column column30 = new Column();
		column30.setModel("SYS_ALM_FLD.DATA_TYPE");
		column30.setVisible(0);
		Column column31 = new Column();
		column31.setModel("SYS_CODE_DESC.DATA_TYPE_DESC");
		column31.setPickList(new PickListDescriptor(dataTypeDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"DATA_TYPE"},
			"DESCRIPTION", true));
		Column column32 = new Column();
		column32.setModel("SYS_ALM_FLD.DATA_LEN");
		Column column33 = new Column();
		column33.setModel("SYS_ALM_FLD.DATA_DEC");
		Column column34 = new Column();
		column34.setModel("SYS_ALM_FLD.WIDTH");
		Column column35 = new Column();
		column35.setModel("SYS_ALM_FLD.CHAR_CASE");
		column35.setVisible(0);
		Column column36 = new Column();
		column36.setModel("SYS_CODE_DESC.CHAR_CASE_DESC");
		column36.setPickList(new PickListDescriptor(charCaseDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"CHAR_CASE"},
			"DESCRIPTION", true));
		Column column37 = new Column();
		column37.setModel("SYS_ALM_FLD.CODE_TBL");
		column37.setItemList(new ItemListDescriptor(codeTblDataSet, "PHRASE", true));
		Column column38 = new Column();
		column38.setModel("SYS_ALM_FLD.EDT_FML");
		Column column39 = new Column();
		column39.setModel("SYS_ALM_FLD.VISIBLE");
		column39.setVisible(0);
		Column column40 = new Column();
		column40.setHeaderForeground(SystemColor.activeCaption);
		column40.setModel("SYS_CODE_DESC.VISIBLE_DESC");
		column40.setPickList(new PickListDescriptor(booleanDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"VISIBLE"},
			"DESCRIPTION", true));
		Column column41 = new Column();
		column41.setModel("SYS_ALM_FLD.PRIV_ID");
		// Field rows carry their own privilege. The change listener fills the non-editable
		// PRIV_NAME (column42), and the custom edit listener lets the cell open the privilege
		// picker, enabled by setCustomEditable.
		column41.addColumnChangeListener(new FldDataSetPrivIdColumnChangeListener());
		column41.addColumnCustomEditListener(new FldDataSetPrivIdColumnCustomEditListener());
		column41.setCustomEditable(true);
		column41.setVisible(1);
		Column column42 = new Column();
		column42.setModel("SYS_PRIVILEGE.PRIV_NAME");
		column42.setEditable(false);

		fldDataSet.setColumns(new Column[] {column27, column25, column26, column28, column29, column30, column31, column32, column33, column34, column35, column36, column37, column38, column39, column40, column41,column42});
		fldDataSet.open();
		// Added after open, so on each new field row the listener copies ENT_ID from the current
		// entity row.
		fldDataSet.addEditListener(new FldDataSetEditListener());

		fldScrollPane = new TableScrollPane();
		fldPanel.add(fldScrollPane, "Center");
		// Sized from the entity table's row height so that all detail tabs ask for the same area,
		// 25 by 10 rows.
		fldScrollPane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 25, detailTable.getRowHeight() * 10));

		fldTable = new JdbTable();
		fldTable.setName("fldTable");
		fldScrollPane.setViewportView(fldTable);
		fldTable.setDataSet(fldDataSet);

		fldSouthPanel = new JPanel();
		fldSouthPanel.setLayout(new BorderLayout());
		fldPanel.add(fldSouthPanel, "South");

		fldCountPanel = new JPanel();
		GridBagLayout gridBagLayout_3 = new GridBagLayout();
		gridBagLayout_3.rowHeights = new int[] {5, 0, 5};
		gridBagLayout_3.columnWidths = new int[] {5, 0, 0, 5};
		fldCountPanel.setLayout(gridBagLayout_3);
		fldSouthPanel.add(fldCountPanel, "East");

		fldLineCountLabel = new JLabel();
		fldLineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
		fldCountPanel.add(fldLineCountLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		fldRowCountLabel = new JLabel();
		fldRowCountLabel.setText("0");
		fldCountPanel.add(fldRowCountLabel, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		fldCenterPanel = new JPanel();
		fldSouthPanel.add(fldCenterPanel, "Center");
		detailPane.addTab(DataModel.getDefault().getCaption("SYS_ALM_FLD"), null, fldPanel, null);

		parmPanel = new JPanel();
		parmPanel.setLayout(new BorderLayout());

		// Created before the parameter columns; unlike the entity and field rows, parameter rows
		// are keyed by PARM_ID alone.
		parmDataSet = new StorageDataSet();

		parmToolBar = new JToolBar(DataModel.getDefault().getCaption("SYS_ALM_PARM"));
		parmPanel.add(parmToolBar, "North");

		parmNewButton = new JButton();
		parmNewButton.setAction(parmNewAction);
		parmNewButton.setText("");
		parmToolBar.add(parmNewButton);

		parmDeleteButton = new JButton();
		parmDeleteButton.setAction(parmDeleteAction);
		parmDeleteButton.setText("");
		parmToolBar.add(parmDeleteButton);

		parmClearButton = new JButton();
		parmClearButton.setAction(parmClearAction);
		parmClearButton.setText("");
		parmToolBar.add(parmClearButton);
		Column column43 = new Column();
		column43.setHeaderForeground(SystemColor.activeCaption);
		column43.setModel("SYS_ALM_PARM.PARM_ID");
		Column column44 = new Column();
		column44.setModel("SYS_ALM_PARM.LINE_NUM");
		Column column45 = new Column();
		column45.setVisible(0);
		// Same hidden max-of-LINE_NUM aggregate as on the entity rows; validateDetail uses it to
		// number new parameters.
		column45.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
		column45.setCalcType(2);
		column45.setScale(0);
		column45.setPrecision(6);
		column45.setDataType(Variant.BIGDECIMAL);
		column45.setColumnName("MAX_LINE_NUM");
		Column column46 = new Column();
		column46.setModel("SYS_ALM_PARM.PARM_RS_ID");
		Column column47 = new Column();
		column47.setModel("SYS_ALM_PARM.PARM_NAME");
		Column column48 = new Column();
		column48.setModel("SYS_ALM_PARM.DATA_TYPE");
		column48.setVisible(0);
		Column column49 = new Column();
		column49.setModel("SYS_CODE_DESC.DATA_TYPE_DESC");
		column49.setPickList(new PickListDescriptor(dataTypeDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"DATA_TYPE"},
			"DESCRIPTION", true));
		Column column50 = new Column();
		column50.setModel("SYS_ALM_PARM.DATA_LEN");
		Column column51 = new Column();
		column51.setModel("SYS_ALM_PARM.DATA_DEC");
		Column column52 = new Column();
		column52.setModel("SYS_ALM_PARM.WIDTH");
		Column column53 = new Column();
		column53.setModel("SYS_ALM_PARM.CHAR_CASE");
		column53.setVisible(0);
		Column column54 = new Column();
		column54.setModel("SYS_CODE_DESC.CHAR_CASE_DESC");
		column54.setPickList(new PickListDescriptor(charCaseDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"CHAR_CASE"},
			"DESCRIPTION", true));
		Column column55 = new Column();
		column55.setModel("SYS_ALM_PARM.VISIBLE");
		column55.setVisible(0);
		Column column56 = new Column();
		column56.setHeaderForeground(SystemColor.activeCaption);
		column56.setModel("SYS_CODE_DESC.VISIBLE_DESC");
		column56.setPickList(new PickListDescriptor(booleanDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"VISIBLE"},
			"DESCRIPTION", true));
		Column column57 = new Column();
		column57.setModel("SYS_ALM_PARM.VAL_REQD");
		column57.setVisible(0);
		Column column58 = new Column();
		column58.setHeaderForeground(SystemColor.activeCaption);
		column58.setModel("SYS_CODE_DESC.VAL_REQD_DESC");
		column58.setPickList(new PickListDescriptor(booleanDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"VAL_REQD"},
			"DESCRIPTION", true));
		Column column59 = new Column();
		column59.setModel("SYS_ALM_PARM.IGN_EMP");
		column59.setVisible(0);
		Column column60 = new Column();
		column60.setModel("SYS_CODE_DESC.IGN_EMP_DESC");
		column60.setHeaderForeground(SystemColor.activeCaption);
		column60.setPickList(new PickListDescriptor(booleanDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"IGN_EMP"},
			"DESCRIPTION", true));
		Column column61 = new Column();
		column61.setModel("SYS_ALM_PARM.IS_ARRAY");
		column61.setVisible(0);
		Column column62 = new Column();
		column62.setHeaderForeground(SystemColor.activeCaption);
		column62.setModel("SYS_CODE_DESC.IS_ARRAY_DESC");
		column62.setPickList(new PickListDescriptor(booleanDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"IS_ARRAY"},
			"DESCRIPTION", true));
		Column column63 = new Column();
		column63.setModel("SYS_ALM_PARM.ITR_TYPE");
		column63.setVisible(0);
		Column column64 = new Column();
		column64.setModel("SYS_CODE_DESC.ITR_TYPE_DESC");
		column64.setPickList(new PickListDescriptor(itrTypeDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"ITR_TYPE"},
			"DESCRIPTION", true));
		Column column65 = new Column();
		column65.setModel("SYS_ALM_PARM.PARM_DFLT_SRC");
		column65.setVisible(0);
		Column column66 = new Column();
		column66.setModel("SYS_CODE_DESC.PARM_DFLT_SRC_DESC");
		column66.setPickList(new PickListDescriptor(parmDfltSrcDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"PARM_DFLT_SRC"},
			"DESCRIPTION", true));
		Column column67 = new Column();
		column67.setModel("SYS_ALM_PARM.DFLT_FML");
		Column column68 = new Column();
		column68.setModel("SYS_ALM_PARM.EDT_FML");
		// The array order sets the parameter column order, with LINE_NUM first and the hidden code
		// columns placed next to the description columns that fill them.
		parmDataSet.setColumns(new Column[] {column44, column43, column45, column46, column47, column48, column49, column50, column51, column52, column53, column54, column55, column56, column57, column58, column59, column60, column61, column62, column63, column64, column65, column66, column67, column68});
		parmDataSet.open();

		parmScrollPane = new TableScrollPane();
		parmPanel.add(parmScrollPane, "Center");

		parmTable = new JdbTable();
		parmTable.setName("parmTable");
		parmScrollPane.setViewportView(parmTable);
		parmTable.setDataSet(parmDataSet);
		parmScrollPane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 25, detailTable.getRowHeight() * 10));

		parmSouthPanel = new JPanel();
		parmSouthPanel.setLayout(new BorderLayout());
		parmPanel.add(parmSouthPanel, "South");

		parmCountPanel = new JPanel();
		GridBagLayout gridBagLayout_3a = new GridBagLayout();
		gridBagLayout_3a.rowHeights = new int[] {5, 0, 5};
		gridBagLayout_3a.columnWidths = new int[] {5, 0, 0, 5};
		parmCountPanel.setLayout(gridBagLayout_3a);
		parmSouthPanel.add(parmCountPanel, "East");

		parmLineCountLabel = new JLabel();
		parmLineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
		parmCountPanel.add(parmLineCountLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		parmRowCountLabel = new JLabel();
		parmRowCountLabel.setText("0");
		parmCountPanel.add(parmRowCountLabel, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		parmCenterPanel = new JPanel();
		parmSouthPanel.add(parmCenterPanel, "Center");
		// Replaces the preferred size set a few lines earlier, now measured with the parameter
		// table's own row height.
		parmScrollPane.setPreferredSize(new Dimension(parmTable.getRowHeight() * 25, parmTable.getRowHeight() * 10));
		detailPane.addTab(DataModel.getDefault().getCaption("SYS_ALM_PARM"), null, parmPanel, null);

		objPanel = new JPanel();
		objPanel.setLayout(new BorderLayout());

		// The toolbar title is the TOOL_BAR_OF caption with the object caption put in as its first
		// argument.
		objToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"),DataModel.getDefault().getCaption("SYS_ALM_OBJ")));
		objPanel.add(objToolBar, "North");

		objNewButton = new JButton();
		objNewButton.setAction(objNewAction);
		objNewButton.setText("");
		objToolBar.add(objNewButton);

		objDeleteButton = new JButton();
		objDeleteButton.setAction(objDeleteAction);
		objDeleteButton.setText("");
		objToolBar.add(objDeleteButton);

		objClearButton = new JButton();
		objClearButton.setAction(objClearAction);
		objClearButton.setText("");
		objToolBar.add(objClearButton);

		objScrollPane = new TableScrollPane();
		objPanel.add(objScrollPane);

		objTable = new JdbTable();
		objTable.setName("objTable");
		objScrollPane.setViewportView(objTable);

		objDataSet = new StorageDataSet();
		Column column69 = new Column();
		column69.setHeaderForeground(SystemColor.activeCaption);
		column69.setModel("SYS_CRP_OBJ.OBJ_ID");
		Column column70 = new Column();
		column70.setModel("SYS_CRP_OBJ.OBJ_NAME");
		Column column71 = new Column();
		column71.setModel("SYS_CRP_OBJ.DSP_FML");
		Column column72 = new Column();
		column72.setModel("SYS_CRP_OBJ.KEY_FLDS");
		Column column73 = new Column();
		column73.setModel("SYS_CRP_OBJ.PRIV_ID");
		column73.setCustomEditable(true);
		column73.addColumnChangeListener(new ObjDataSetPrivIdColumnChangeListener());
		column73.addColumnCustomEditListener(new ObjDataSetPrivIdColumnCustomEditListener());
		Column column74=new Column();
		column74.setModel("SYS_PRIVILEGE.PRIV_NAME");
		column74.setEditable(false);

		// Object rows have no line number and no aggregate; the PRIV_ID pair works like the one on
		// field rows.
		objDataSet.setColumns(new Column[] {column69, column70, column71, column72,column73,column74});
		objDataSet.open();
		objTable.setDataSet(objDataSet);

		objSouthPanel = new JPanel();
		objSouthPanel.setLayout(new BorderLayout());
		objPanel.add(objSouthPanel, "South");

		objCountPanel = new JPanel();
		GridBagLayout gridBagLayout_3b = new GridBagLayout();
		gridBagLayout_3b.rowHeights = new int[] {5, 0, 5};
		gridBagLayout_3b.columnWidths = new int[] {5, 0, 0, 5};
		objCountPanel.setLayout(gridBagLayout_3b);
		objSouthPanel.add(objCountPanel, "East");

		objLineCountLabel = new JLabel();
		objLineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
		objCountPanel.add(objLineCountLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		objRowCountLabel = new JLabel();
		objRowCountLabel.setText("0");
		objCountPanel.add(objRowCountLabel, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		objCenterPanel = new JPanel();
		objSouthPanel.add(objCenterPanel, "Center");

		detailPane.addTab(DataModel.getDefault().getCaption("SYS_ALM_OBJ"), null, objPanel, null);
		objScrollPane.setPreferredSize(new Dimension(objTable.getRowHeight() * 30, objTable.getRowHeight() * 10));

		fltrCondPanel = new JPanel();
		fltrCondPanel.setLayout(new BorderLayout());
		detailPane.addTab(DataModel.getDefault().getCaption("SYS_ALM.FLTR_COND"), null, fltrCondPanel, null);

		fltrCondTextArea = new JdbTextArea();
		// Bound to master columns, so this tab and the remarks tab have no row counts or toolbar
		// actions of their own.
		fltrCondTextArea.setDataSet(masterDataSet);
		fltrCondTextArea.setColumnName("FLTR_COND");

		fltrCondScrollPane = new JScrollPane();
		fltrCondPanel.add(fltrCondScrollPane);
		fltrCondScrollPane.setViewportView(fltrCondTextArea);

		remarksPanel = new JPanel();
		remarksPanel.setLayout(new BorderLayout());
		detailPane.addTab(DataModel.getDefault().getCaption("SYS_ALM.REMARKS"), null, remarksPanel, null);

		remarksTextArea = new JdbTextArea();
		remarksTextArea.setDataSet(masterDataSet);
		remarksTextArea.setColumnName("REMARKS");

		remarksScrollPane = new JScrollPane();
		remarksPanel.add(remarksScrollPane);
		remarksScrollPane.setViewportView(remarksTextArea);

		mainToolBar.addSeparator();

		dittoButton = new JButton();
		dittoButton.setAction(dittoAction);
		dittoButton.setText("");
		mainToolBar.add(dittoButton);

		// The template action is reached only through this menu item and has no toolbar button or
		// icon.
		JMenuItem menuItem = new JMenuItem();
		menuItem.setAction(atpTempAction);
		extOpMenu.add(menuItem);

		mainToolBar.addSeparator();

		// The run button uses runAction, whose enabled state showStatus sets.
		runButton = new JButton();
		runButton.setAction(runAction);
		runButton.setText("");
		mainToolBar.add(runButton);

		almTypeLabel = new JLabel();
		almTypeLabel.setText(DataModel.getDefault().getLabel("SYS_ALM.ALM_TYPE"));
		masterPanel.add(almTypeLabel, new GridBagConstraints(1, 4, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,new Insets(0, 0, 0, 0), 0, 0));

		// The type row sits at grid y 4, below the privilege row, in the same label/field columns
		// as ALM_ID.
		almTypeComboBox = new JdbComboBox();
		almTypeComboBox.setEditable(true);
		almTypeComboBox.setDataSet(masterDataSet);
		almTypeComboBox.setColumnName("ALM_TYPE");
		almTypeComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',8));
		almTypeComboBox.setEditable(true);
		masterPanel.add(almTypeComboBox, new GridBagConstraints(2,4,1,1,0,0,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,new Insets(0, 0, 0, 0), 0, 0));
}

	@Override
	protected void showStatus() {
		super.showStatus();
		// flag is true only when the master dataset has at least one row and isModified() is
		// false. Since the second setEnabled call of each pair decides the state, the template,
		// run and ditto actions end up enabled exactly when flag is true. For example, after
		// ALM_NAME is edited and before saving, all three are disabled.
		boolean flag = !masterDataSet.isEmpty() && !isModified();
		atpTempAction.setEnabled(!flag);
		atpTempAction.setEnabled(flag);
		runAction.setEnabled(!flag);
		runAction.setEnabled(flag);
		dittoAction.setEnabled(!flag);
		dittoAction.setEnabled(flag);

	}

	@Override
	protected void afterInsert() {
		// Does nothing unless a ditto snapshot is pending, so ordinary inserts leave the new row
		// empty.
		if(dittoRecord != null && dittoDetailRecords != null) {
			// masterLoading is set around the copy and reset in finally, so it is cleared even if
			// a value fails to load.
			masterLoading = true;
			Variant v = null;
			try {
				for(int i=0;i<masterDataSet.getColumnCount();i++) {
					// Only columns with calc type 0 are copied, so calculated ones such as the
					// MAX_LINE_NUM aggregate are skipped. Values are matched to the snapshot by
					// column name, so the ALM_ID written here already carries the "_2" suffix.
					if(masterDataSet.getColumn(i).getCalcType() == 0) {
						v = new Variant();
						DataSetHelper.loadValueFromField(0,v,dittoRecord.getField(masterDataSet.getColumn(i).getColumnName()));
						masterDataSet.setVariant(i,v);
					}
				}
			}finally{
				masterLoading = false;
			}
			// Each detail dataset gets its own loading flag, raised during its copy and cleared in
			// finally.
			detailLoadings.put(detailDataSet,true);
			try {
				for (int i=0;i<dittoDetailRecords.recordCount();i++) {
					// Each snapshot row is inserted as a new row, filled column by column the same
					// way as the master, and posted before the next one.
					detailDataSet.insertRow(false);
					for (int j=0;j<detailDataSet.getColumnCount();j++) {
						if (detailDataSet.getColumn(j).getCalcType() == 0) {
							v = new Variant();
							DataSetHelper.loadValueFromField(0,v,dittoDetailRecords.getRecord(i).getField(detailDataSet.getColumn(j).getColumnName()));
							detailDataSet.setVariant(j, v);
						}
					}
					detailDataSet.post();
				}
			}finally {
				detailLoadings.put(detailDataSet,false);
			}
			detailLoadings.put(fldDataSet,true);
			try {
				for (int i=0;i<dittoFldRecords.recordCount();i++) {
					fldDataSet.insertRow(false);
					for (int j=0;j<fldDataSet.getColumnCount();j++) {
						if (fldDataSet.getColumn(j).getCalcType() == 0) {
							v = new Variant();
							DataSetHelper.loadValueFromField(0,v, dittoFldRecords.getRecord(i).getField(fldDataSet.getColumn(j).getColumnName()));
							fldDataSet.setVariant(j, v);
						}
					}
					fldDataSet.post();
				}
			}finally {
				detailLoadings.put(fldDataSet, false);
			}
			detailLoadings.put(parmDataSet,true);
			try {
				for (int i=0;i<dittoParmRecords.recordCount();i++) {
					parmDataSet.insertRow(false);
					for (int j=0;j<parmDataSet.getColumnCount();j++) {
						if (parmDataSet.getColumn(j).getCalcType() == 0) {
							v = new Variant();
							DataSetHelper.loadValueFromField(0,v,dittoParmRecords.getRecord(i).getField(parmDataSet.getColumn(j).getColumnName()));
							parmDataSet.setVariant(j, v);
						}
					}
					parmDataSet.post();
				}
			}finally {
				detailLoadings.put(parmDataSet, false);
			}
			// Clearing all four snapshot fields makes the copy happen only once; the next insert
			// starts empty unless ditto is pressed again.
			dittoDetailRecords = null;
			dittoRecord = null;
			dittoFldRecords = null;
			dittoParmRecords = null;
		}
	}
	@Override
	protected void validateMaster(ReadWriteRow readWriteRow,
			ReadRow readRow) throws Exception {
		// Values are trimmed, so an ALM_ID of only spaces counts as missing. The exception names
		// the column and the field to focus.
		if(readWriteRow.getString("ALM_ID").trim().length() == 0){
			throw new ColumnRequiredException(readWriteRow.getColumn("ALM_ID"), almIdField);
		}
		if(readWriteRow.getString("ALM_NAME").trim().length() == 0){
			throw new ColumnRequiredException(readWriteRow.getColumn("ALM_NAME"), almNameField);
		}
	}

	@Override
	protected void validateDetail(DataSet dataSet,
			ReadWriteRow readWriteRow, ReadRow readRow) throws Exception {
		if(dataSet == detailDataSet) {
			if(readWriteRow.getString("ENT_ID").trim().length() == 0) {
				// Each failed check first switches to the entity tab so that the table named in
				// the exception is visible.
				if(detailPane.getSelectedComponent() != detailPanel){
					detailPane.setSelectedComponent(detailPanel);
				}
				throw new ColumnRequiredException(readWriteRow.getColumn("ENT_ID"),detailTable);
			}
			if(readWriteRow.getString("ENT_TYPE").trim().length()==0) {
				if(detailPane.getSelectedComponent() != detailPanel){
					detailPane.setSelectedComponent(detailPanel);
				}
				// The error names ENT_TYPE_DESC because ENT_TYPE is hidden and the user sets it
				// through that description column.
				throw new ColumnRequiredException(readWriteRow.getColumn("ENT_TYPE_DESC"),detailTable);
			}
			// Type T requires TBL_ID, M requires both SUB_ALM_ID and SUB_ATP_NUM, and S requires
			// SQL; any other type code needs none of these.
			if(readWriteRow.getString("ENT_TYPE").equals("T")) {
				if(readWriteRow.getString("TBL_ID").trim().length() == 0) {
					if(detailPane.getSelectedComponent() != detailPanel){
						detailPane.setSelectedComponent(detailPanel);
					}
					throw new ColumnRequiredException(readWriteRow.getColumn("TBL_ID"),detailTable);
				}
			}else if(readWriteRow.getString("ENT_TYPE").equals("M")) {
				if(readWriteRow.getString("SUB_ALM_ID").trim().length() == 0) {
					if(detailPane.getSelectedComponent() != detailPanel){
						detailPane.setSelectedComponent(detailPanel);
					}
					throw new ColumnRequiredException(readWriteRow.getColumn("SUB_ALM_ID"),detailTable);
				}
				if(readWriteRow.getString("SUB_ATP_NUM").trim().length()==0) {
					if(detailPane.getSelectedComponent() != detailPanel){
						detailPane.setSelectedComponent(detailPanel);
					}
					throw new ColumnRequiredException(readWriteRow.getColumn("SUB_ATP_NUM"),detailTable);
				}
			}else if(readWriteRow.getString("ENT_TYPE").equals("S")) {
				if(readWriteRow.getString("SQL").trim().length()==0) {
					if(detailPane.getSelectedComponent() != detailPanel){
						detailPane.setSelectedComponent(detailPanel);
					}
					throw new ColumnRequiredException(readWriteRow.getColumn("SQL"),detailTable);
				}
			}
			// A relation needs a condition: a row with REL_ENT_ID but a blank REL_COND is
			// rejected, while a blank REL_ENT_ID needs nothing.
			if(readWriteRow.getString("REL_ENT_ID").trim().length()>0&&
					readWriteRow.getString("REL_COND").trim().length()==0) {
				if(detailPane.getSelectedComponent() != detailPanel){
					detailPane.setSelectedComponent(detailPanel);
				}
				throw new ColumnRequiredException(readWriteRow.getColumn("REL_COND"),detailTable);
			}
			// New rows are always renumbered, even if LINE_NUM was typed in: with existing line
			// numbers 1, 2 and 5, MAX_LINE_NUM is 5 and the new row gets 6. Existing rows keep
			// their number unless it is null.
			if(readWriteRow.isNull("LINE_NUM")||dataSet.isEditingNewRow()){
				readWriteRow.setBigDecimal("LINE_NUM",readWriteRow.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
			}
			// A blank VISIBLE defaults to "T" instead of being rejected.
			if(readWriteRow.getString("VISIBLE").trim().length()==0) {
				readWriteRow.setString("VISIBLE","T");
			}
		}else if(dataSet == fldDataSet ) {
			// ENT_ID and FLD_ID are checked by raw length without trimming, so a value of only
			// spaces passes here.
			if(readWriteRow.getString("ENT_ID").length() == 0) {
				if(detailPane.getSelectedComponent() != fldPanel){
					detailPane.setSelectedComponent(fldPanel);
				}
				throw new ColumnRequiredException(readWriteRow.getColumn("ENT_ID"),fldTable);
			}
			if(readWriteRow.getString("FLD_ID").length()==0) {
				if(detailPane.getSelectedComponent() != fldPanel){
					detailPane.setSelectedComponent(fldPanel);
				}
				throw new ColumnRequiredException(readWriteRow.getColumn("FLD_ID"),fldTable);
			}
			// Field line numbers count within each entity. The ENT_ID is read from fldDataSet's
			// current row, every row with that ENT_ID and a non-null LINE_NUM is scanned, and the
			// largest number plus one is set. With E1 rows at 2 and 7 and an E2 row at 9, a new E1
			// row gets 8.
			if(readWriteRow.isNull("LINE_NUM")){
				String ent_id = fldDataSet.getString("ENT_ID");
				BigDecimal max = BigDecimal.ZERO;
				RecordSet rs = new RecordSet();
				// The whole field dataset is copied into a RecordSet just for this scan, so the
				// work grows with the number of field rows.
				DataSetHelper.saveToRecordSet(fldDataSet, rs, true, null);
				for (int i=0 ; i < rs.recordCount(); i ++) {
					if(rs.getRecord(i).getField("ENT_ID")!=null&&
							rs.getRecord(i).getField("ENT_ID").getString().equals(ent_id) &&
							rs.getRecord(i).getField("LINE_NUM") != null &&
							!rs.getRecord(i).getField("LINE_NUM").isNull() &&
							rs.getRecord(i).getField("LINE_NUM").getNumber().compareTo(max) > 0)
					{
						max = rs.getRecord(i).getField("LINE_NUM").getNumber();
					}
				}
				fldDataSet.setBigDecimal("LINE_NUM", max.add(BigDecimal.ONE));
			}
			// A field needs either FLD_RS_ID or a full definition. If all five are blank,
			// FLD_RS_ID is reported. Otherwise FLD_NAME, DATA_TYPE, DATA_LEN and DATA_DEC are
			// checked in that order: with FLD_NAME given and DATA_TYPE blank, DATA_TYPE is
			// reported.
			if(readWriteRow.getString("FLD_RS_ID").trim().length() == 0) {
				if(readWriteRow.getString("FLD_NAME").trim().length() == 0 &&
						readWriteRow.getString("DATA_TYPE").trim().length()==0 &&
						readWriteRow.isNull("DATA_LEN") &&
						readWriteRow.isNull("DATA_DEC")){
					if(detailPane.getSelectedComponent() != fldPanel){
						detailPane.setSelectedComponent(fldPanel);
					}
					throw new ColumnRequiredException(readWriteRow.getColumn("FLD_RS_ID"),fldTable);
				}
				if(readWriteRow.getString("FLD_NAME").trim().length()==0) {
					if(detailPane.getSelectedComponent() != fldPanel){
						detailPane.setSelectedComponent(fldPanel);
					}
					throw new ColumnRequiredException(readWriteRow.getColumn("FLD_NAME"),fldTable);
				}
				if(readWriteRow.getString("DATA_TYPE").trim().length()==0) {
					if(detailPane.getSelectedComponent() != fldPanel){
						detailPane.setSelectedComponent(fldPanel);
					}
					throw new ColumnRequiredException(readWriteRow.getColumn("DATA_TYPE"),fldTable);
				}
				if(readWriteRow.isNull("DATA_LEN")){
					if(detailPane.getSelectedComponent() != fldPanel){
						detailPane.setSelectedComponent(fldPanel);
					}
					throw new ColumnRequiredException(readWriteRow.getColumn("DATA_LEN"),fldTable);
				}
				if(readWriteRow.isNull("DATA_DEC")){
					if(detailPane.getSelectedComponent() != fldPanel){
						detailPane.setSelectedComponent(fldPanel);
					}
					throw new ColumnRequiredException(readWriteRow.getColumn("DATA_DEC"),fldTable);
				}
			}
			if(readWriteRow.getString("VISIBLE").length() == 0) {
				readWriteRow.setString("VISIBLE", "T");
			}
		}else if(dataSet == parmDataSet) {
			if(readWriteRow.getString("PARM_ID").length() == 0) {
				if(detailPane.getSelectedComponent() != parmPanel){
					detailPane.setSelectedComponent(parmPanel);
				}
				throw new ColumnRequiredException(readWriteRow.getColumn("PARM_ID"),parmTable);
			}
			// Same numbering as entity rows: MAX_LINE_NUM plus one for new rows or rows with a
			// null LINE_NUM.
			if(readWriteRow.isNull("LINE_NUM") || dataSet.isEditingNewRow()){
				readWriteRow.setBigDecimal("LINE_NUM",readWriteRow.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
			}
			// Same either/or rule as fields: PARM_RS_ID, or all of PARM_NAME, DATA_TYPE, DATA_LEN
			// and DATA_DEC.
			if(readWriteRow.getString("PARM_RS_ID").trim().length() == 0) {
				if(readWriteRow.getString("PARM_NAME").trim().length() == 0 &&
						readWriteRow.getString("DATA_TYPE").trim().length()==0 &&
						readWriteRow.isNull("DATA_LEN") &&
						readWriteRow.isNull("DATA_DEC")){
					if(detailPane.getSelectedComponent() != parmPanel){
						detailPane.setSelectedComponent(parmPanel);
					}
					throw new ColumnRequiredException(readWriteRow.getColumn("PARM_RS_ID"),parmTable);
				}
				if(readWriteRow.getString("PARM_NAME").trim().length() == 0) {
					if(detailPane.getSelectedComponent() != parmPanel){
						detailPane.setSelectedComponent(parmPanel);
					}
					throw new ColumnRequiredException(readWriteRow.getColumn("PARM_NAME"),parmTable);
				}
				if(readWriteRow.getString("DATA_TYPE").trim().length() == 0) {
					if(detailPane.getSelectedComponent() != parmPanel){
						detailPane.setSelectedComponent(parmPanel);
					}
					throw new ColumnRequiredException(readWriteRow.getColumn("DATA_TYPE"),parmTable);
				}
				if(readWriteRow.isNull("DATA_LEN")){
					if(detailPane.getSelectedComponent() != parmPanel){
						detailPane.setSelectedComponent(parmPanel);
					}
					throw new ColumnRequiredException(readWriteRow.getColumn("DATA_LEN"),parmTable);
				}
				if(readWriteRow.isNull("DATA_DEC")){
					if(detailPane.getSelectedComponent() != parmPanel){
						detailPane.setSelectedComponent(parmPanel);
					}
					throw new ColumnRequiredException(readWriteRow.getColumn("DATA_DEC"),parmTable);
				}
			}
			// VAL_REQD, IGN_EMP and IS_ARRAY have no default and must be chosen. The errors name
			// their _DESC pick-list columns because the code columns are hidden. VISIBLE is filled
			// with "T" only once VAL_REQD has passed.
			if(readWriteRow.getString("VAL_REQD").length() == 0) {
				if(detailPane.getSelectedComponent() != parmPanel){
					detailPane.setSelectedComponent(parmPanel);
				}
				throw new ColumnRequiredException(readWriteRow.getColumn("VAL_REQD_DESC"),parmTable);
			}
			if(readWriteRow.getString("VISIBLE").length() == 0) {
				readWriteRow.setString("VISIBLE", "T");
			}
			if(readWriteRow.getString("IGN_EMP").length() == 0) {
				if(detailPane.getSelectedComponent() != parmPanel){
					detailPane.setSelectedComponent(parmPanel);
				}
				throw new ColumnRequiredException(readWriteRow.getColumn("IGN_EMP_DESC"),parmTable);
			}
			if(readWriteRow.getString("IS_ARRAY").length() == 0) {
				if(detailPane.getSelectedComponent() != parmPanel){
					detailPane.setSelectedComponent(parmPanel);
				}
				throw new ColumnRequiredException(readWriteRow.getColumn("IS_ARRAY_DESC"),parmTable);
			}
		}
	}

	@Override
	protected void checkPrivileges() throws Exception {
		// Sets the four base flags from four separate permission checks, one each for view, add,
		// modify and delete, all sharing one holder.
		VariantHolder vh = new VariantHolder();
		canView = SysUserPaHelper.validate(null,
				"SYS_ANALYSIS_MODEL_VIEW", Global.UNKNOWN_ID, vh);
		canInsert = SysUserPaHelper.validate(null,
				"SYS_ANALYSIS_MODEL_ADD", Global.UNKNOWN_ID, vh);
		canModify = SysUserPaHelper.validate(null,
				"SYS_ANALYSIS_MODEL_MODIFY", Global.UNKNOWN_ID, vh);
		canDelete = SysUserPaHelper.validate(null,
				"SYS_ANALYSIS_MODEL_DELETE", Global.UNKNOWN_ID, vh);
	}

	/**
	 * Keeps the field row's PRIV_NAME in step with its PRIV_ID while a value is validated.
	 */
	private class FldDataSetPrivIdColumnChangeListener extends ColumnChangeAdapter {
		@Override
		public void validate(DataSet dataSet, Column column, Variant variant)
		throws Exception {
			// A blank id sets both PRIV_ID and PRIV_NAME to assigned null instead of storing an
			// empty string.
			if (variant.getString().length() == 0) {
				variant.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("PRIV_NAME");
			} else {
				// A remote lookup is made only when nothing is cached or the cached record has a
				// different PRIV_ID.
				if (privRecord == null
						|| !privRecord.getField("PRIV_ID").getString().equals(
								variant.getString())) {
					SysPrivilege sysPrivilege = (SysPrivilege) new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(SysPrivilege.class);
					VariantHolder privRs = new VariantHolder();
					privRs.value = new TransientRecordSet();
					VariantHolder errMsg = new VariantHolder();
					// The stub fills privRs with the privilege rows. A false result raises an
					// Exception carrying the returned message, which rejects the value.
					if (!sysPrivilege.get(variant.getString(), privRs, errMsg)) {
						throw new Exception((String) errMsg.value);
					}
					// Only the first returned record is kept, and it becomes the shared cache for
					// the later PRIV_ID listeners.
					privRecord = ((RecordSet) privRs.value).getRecord(0);
				}
				// The shown name is the privilege record's DESCRIPTION field, not a field named
				// PRIV_NAME.
				dataSet.setString("PRIV_NAME", privRecord.getField("DESCRIPTION")
						.getString());
			}
		}
	}
	private class FldDataSetPrivIdColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Opens the privilege picker with this frame as parent. A non-null result caches its first
		 * record and returns that record's PRIV_ID as a string Variant; a null result returns
		 * null.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			Variant variant = null;
			RecordSet rs = new SysPrivilegeFrame().select(
					SysAnalysisModelFrame.this, null, false);
			if (rs != null) {
				privRecord = rs.getRecord(0);
				variant = new Variant(Variant.STRING);
				variant.setString(privRecord.getField("PRIV_ID").getString());
			}
			return variant;
		}
	}
	/**
	 * Pre-fills ENT_ID on each new field row from the current entity row, so fields are entered
	 * against the selected entity.
	 */
	private class FldDataSetEditListener extends EditAdapter {
		@Override
		public void inserted(DataSet dataSet) {
			// Nothing is copied when the entity table is empty or its status is 1.
			if (!detailDataSet.isEmpty()
					&& detailDataSet.getStatus() != 1) {
                dataSet.setString("ENT_ID", detailDataSet.getString("ENT_ID"));
			}
		}
	}
	/**
	 * Same lookup as the field listener, for object rows; the cached record is kept afterwards for
	 * later validates.
	 */
	private class ObjDataSetPrivIdColumnChangeListener extends ColumnChangeAdapter{
		@Override
		public void validate(DataSet dataSet, Column column,
				Variant variant) throws Exception {
			if(variant.getString().length() == 0) {
				variant.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("PRIV_NAME");
			}else {
				if (privRecord == null|| !privRecord.getField("PRIV_ID").getString().equals(
						variant.getString())) {
					SysPrivilege sysPrivilege = (SysPrivilege) new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
					.newStub(SysPrivilege.class);
					VariantHolder privRs = new VariantHolder();
					privRs.value = new TransientRecordSet();
					VariantHolder errMsg = new VariantHolder();
					if (!sysPrivilege.get(variant.getString(), privRs, errMsg)) {
						throw new Exception((String) errMsg.value);
					}
					privRecord = ((RecordSet) privRs.value).getRecord(0);
				}
				dataSet.setString("PRIV_NAME", privRecord.getField("DESCRIPTION").getString());
			}
		}

	}
	/**
	 * Same picker flow as for field rows, so the cache is shared with the object change listener.
	 */
	private class ObjDataSetPrivIdColumnCustomEditListener implements ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column column) {
			 Variant variant=null;
			RecordSet rs=new SysPrivilegeFrame().select(SysAnalysisModelFrame.this,null,false);
			if(rs!=null){
				privRecord=rs.getRecord(0);
				variant=new Variant(Variant.STRING);
				variant.setString(privRecord.getField("PRIV_ID").getString());
			}
			return variant;
		}

	}

	/**
	 * Unlike the field and object listeners, this one empties the cache in finally after setting
	 * PRIV_NAME. The next master PRIV_ID change therefore makes a remote lookup unless a pick has
	 * just refilled the cache.
	 */
	private class MasterDataSetPrivIdColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet paramDataSet, Column paramColumn, Variant paramVariant) throws Exception {
			if (paramVariant.getString().length() == 0) {
				paramVariant.setNull(Variant.ASSIGNED_NULL);
				paramDataSet.setAssignedNull("PRIV_NAME");
			} else {
				if ((privRecord == null)
						|| (!privRecord.getField("PRIV_ID").getString().equals(paramVariant.getString()))) {
					SysPrivilege sysPrivilege = (SysPrivilege) new RMIProxy(Consumer.getDefaultConsumer().getSession())
					.newStub(SysPrivilege.class);
					VariantHolder privRs = new VariantHolder();
					privRs.value = new TransientRecordSet();
					VariantHolder errMsg = new VariantHolder();
					if (!sysPrivilege.get(paramVariant.getString(), privRs, errMsg)) {
						throw new Exception((String) errMsg.value);
					}
					privRecord = ((RecordSet) privRs.value).getRecord(0);
				}
				try {
					paramDataSet.setString("PRIV_NAME", privRecord.getField("DESCRIPTION").getString());
				} finally {
					privRecord = null;
				}
			}
		}
	}

	/**
	 * Opens the same privilege picker for the master PRIV_ID, and caches the chosen record so the
	 * validate that follows can use it.
	 */
	private class MasterDataSetPrivIdColumnCustomEditListener implements ColumnCustomEditListener{
		public Variant customEdit(DataSet paramDataSet, Column paramColumn) {
			Variant variant = null;
			RecordSet rs = new SysPrivilegeFrame().select(SysAnalysisModelFrame.this, null,false);
			 if(rs!=null){
				 privRecord = rs.getRecord(0);
				 variant = new Variant(Variant.STRING);
				 variant.setString(privRecord.getField("PRIV_ID").getString());
		   }
		  return variant;
		}

	}
	/**
	 * Runs the default close action on each tracked child frame in list order, and stops at the
	 * first one still visible afterwards by bringing it to the front. An exception from one child
	 * is ignored and the loop goes on. If a child stayed open, the event source is set to null.
	 */
	private class ThisInternalFrameListener extends InternalFrameAdapter {
		@Override
		public void internalFrameClosing(InternalFrameEvent e) {
			boolean isAllClose = true;
			if(childFrames.size()!=0){
				for(int i=0;i<childFrames.size();i++){
					JInternalFrame frame=childFrames.get(i);
					try{
						frame.doDefaultCloseAction();
						if(frame.isVisible()){
							frame.toFront();
							isAllClose=false;
							break;
						}
					}catch(Exception ex){
					}
				}
			}
			if(isAllClose==false){
				e.setSource(null);
			}
		}
	}

	/**
	 * The parameter, field and object action triples are built the same way: a caption and tooltip
	 * from the data model, and an icon only at run time.
	 */
	private ParmNewAction parmNewAction = new ParmNewAction();
	private class ParmNewAction extends AbstractAction {
		ParmNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);
			// Icons are loaded only outside design time, so a visual designer can create the
			// action without the image resource.
			if (!Beans.isDesignTime()) {
				this.putValue(SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/addDetail.png")));
			}
			this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"NEW_LINE"));
		}

		/**
		 * insertRow(false) adds the new row after the current one.
		 */
		public void actionPerformed(ActionEvent e) {
			try {
				parmDataSet.insertRow(false);
			} catch (DataSetException ex) {
				// Without registered exception listeners the DataSetException is rethrown.
				// Otherwise it is dispatched with the dataset and its table, so the error is shown
				// against the parameter table.
				if (DataSetException.getExceptionListeners() == null) {
					throw ex;
				} else {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(parmDataSet, parmTable, ex));
				}
			}
		}
	}
	private ParmDeleteAction parmDeleteAction = new ParmDeleteAction();
	private class ParmDeleteAction extends AbstractAction {
		ParmDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			}
			this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"DELETE_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			// Removes only the current parameter row; the delete and clear actions have no
			// exception handling.
			parmDataSet.deleteRow();
		}
	}
	private ParmClearAction parmClearAction = new ParmClearAction();
	private class ParmClearAction extends AbstractAction {
		ParmClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/clearDetail.png")));
			}
			this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"CLEAR_LINES"));
		}

		public void actionPerformed(ActionEvent e) {
			// Removes every parameter row of the current model at once.
			parmDataSet.deleteAllRows();
		}
	}

	private FldNewAction fldNewAction = new FldNewAction();
	private class FldNewAction extends AbstractAction {
		FldNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/addDetail.png")));
			}
			this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"NEW_LINE"));
		}

		/**
		 * Inserting a field row fires FldDataSetEditListener, which copies the current ENT_ID into
		 * the new row.
		 */
		public void actionPerformed(ActionEvent e) {
			try {
				fldDataSet.insertRow(false);
			} catch (DataSetException ex) {
				if (DataSetException.getExceptionListeners() == null) {
					throw ex;
				} else {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(fldDataSet, fldTable, ex));
				}
			}
		}
	}
	private FldDeleteAction fldDeleteAction = new FldDeleteAction();
	private class FldDeleteAction extends AbstractAction {
		FldDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			}
			this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"DELETE_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			fldDataSet.deleteRow();
		}
	}
	private FldClearAction fldClearAction = new FldClearAction();
	private class FldClearAction extends AbstractAction {
		FldClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/clearDetail.png")));
			}
			this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"CLEAR_LINES"));
		}

		public void actionPerformed(ActionEvent e) {
			// Removes every field row; entity rows are left as they are.
			fldDataSet.deleteAllRows();
		}
	}

	private ObjNewAction objNewAction = new ObjNewAction();
	private class ObjNewAction extends AbstractAction {
		ObjNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/addDetail.png")));
			}
			this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"NEW_LINE"));
		}

		/**
		 * Object rows get no pre-filled values on insert, unlike field rows.
		 */
		public void actionPerformed(ActionEvent e) {
			try {
				objDataSet.insertRow(false);
			} catch (DataSetException ex) {
				if (DataSetException.getExceptionListeners() == null) {
					throw ex;
				} else {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(objDataSet, objTable, ex));
				}
			}
		}
	}
	private ObjDeleteAction objDeleteAction = new ObjDeleteAction();
	private class ObjDeleteAction extends AbstractAction {
		ObjDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			}
			this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"DELETE_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			objDataSet.deleteRow();
		}
	}
	private ObjClearAction objClearAction = new ObjClearAction();
	private class ObjClearAction extends AbstractAction {
		ObjClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/clearDetail.png")));
			}
			this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"CLEAR_LINES"));
		}

		public void actionPerformed(ActionEvent e) {
			// Removes every object row.
			objDataSet.deleteAllRows();
		}
	}
	private DittoAction dittoAction = new DittoAction();
	/**
	 * Snapshots the current model so that a new model can start as a copy of it.
	 */
	private class DittoAction extends AbstractAction {
		DittoAction() {
			super(DataModel.getDefault().getCaption("DITTO"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/copy.png")));
			}
			this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"DITTO"));
		}

		public void actionPerformed(ActionEvent e) {
			// The current master row is copied into a Record whose format is built from the master
			// metadata, so afterInsert can later read each value by column name.
			DataRow row = new DataRow(masterDataSet);
			masterDataSet.getDataRow(row);
			RecordFormat rf = new RecordFormat("@");
			DataSetHelper.saveMetaToRecordFormat(masterDataSet, rf);
			dittoRecord = new Record(rf);
			DataSetHelper.saveRowToRecord(row, dittoRecord);
			// Appends "_2" to the copied ALM_ID, so "SALES" becomes "SALES_2" and the copy does
			// not clash with the unique key; a ditto of that copy would give "SALES_2_2".
			dittoRecord.getField("ALM_ID").setString(dittoRecord.getField("ALM_ID").getString().concat("_2"));
			dittoDetailRecords = new RecordSet();
			// Entity, field and parameter rows are saved into the snapshot, while object rows are
			// not copied.
			DataSetHelper.saveToRecordSet(detailDataSet, dittoDetailRecords, true, null);
			dittoFldRecords = new RecordSet();
			DataSetHelper.saveToRecordSet(fldDataSet, dittoFldRecords, true, null);
			dittoParmRecords = new RecordSet();
			DataSetHelper.saveToRecordSet(parmDataSet, dittoParmRecords, true, null);
			// doClick runs the base new action as if the user pressed it, and afterInsert uses the
			// snapshot when the master row is inserted.
			newButton.doClick();
		}
	}
	private RunAction runAction = new RunAction();
	private class RunAction extends AbstractAction {
		RunAction() {
			super(DataModel.getDefault().getPopUp("RUN"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/run.png")));
			}
			this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getPopUp(
					"RUN"));
		}

		public void actionPerformed(ActionEvent e) {
			VariantHolder holder = new VariantHolder();
			// Running needs its own permission, separate from view; without it a RuntimeException
			// carries the holder's message.
			if(!SysUserPaHelper.validate(null,"SYS_ANALYSIS_MODEL_RUN", Global.UNKNOWN_ID, holder)
			   ){
				throw new RuntimeException((String)holder.value);
				}
			String almId = masterDataSet.getString("ALM_ID");
			// Returns quietly when the current row has no model id.
			if(almId == null || almId.length() == 0){
				return;
			}
			// The analyzer frame is added to the workbench desktop before run is called with the
			// model id. It is not put in childFrames, so closing this frame leaves it open.
			ModelAnalyzerFrame frame=new ModelAnalyzerFrame();
			Workbench.workArea.add(frame);
			frame.run(almId);
		}
	}
	private AtpTempAction atpTempAction = new AtpTempAction();
	private class AtpTempAction extends AbstractAction {
		AtpTempAction() {
			super(DataModel.getDefault().getCaption("SYS_ATP"), null);
		}

		public void actionPerformed(ActionEvent e) {
			SysAnalysisTempletFrame frame = new SysAnalysisTempletFrame();
			// Hands the new template frame the shared childFrames list, which the closing listener
			// walks, together with the master dataset.
			frame.bindParent(childFrames, masterDataSet);
		}
	}


}
