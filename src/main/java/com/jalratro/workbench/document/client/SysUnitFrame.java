/*
 * A Swing window for viewing and editing system unit records, built on an inherited master-detail
 * frame. It has a master dataset of unit columns, bound to fields on basic, contact and remarks
 * tabs, and a side panel of per-unit parameter rows that are read and written through a remote
 * profile service. Data preparation fetches code lists, an optional template unit and address
 * settings; prepared then loads the pick lists and disables address inputs. checkPrivileges reads
 * addressPrivilege, which prepareData sets, so its address check depends on prepareData having run
 * first. Change listeners resolve typed control-unit and LM codes through remote helpers and fill
 * the matching id and name columns, and custom-edit listeners open picker dialogs. ctrlUnitRecord
 * carries a picked record from the picker to the validation that follows, so that validation can
 * skip a second lookup.
 */
package com.jalratro.workbench.document.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.LoadEvent;
import com.borland.dx.dataset.LoadListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientdataset.DeltaRecordSetResolver;
import com.jalratro.workbench.clientdataset.DeltaRecordSetWriter;
import com.jalratro.workbench.clientdataset.RecordSetProvider;
import com.jalratro.workbench.clientdataset.RecordSetReader;
import com.jalratro.workbench.clientutil.AddressEditor;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.config.intf.SysUnitProfile;
import com.jalratro.workbench.document.intf.SysUnit;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysDomainFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;

/**
 * 系统单位聚合窗口视图类
 *
 */
public class SysUnitFrame extends MasterDetailFrame {
	/**
	 * The four actions are built when the frame is constructed, before initComponents runs, so the
	 * buttons created there can attach to them directly.
	 */
	private UnitPfAction paramAction = new UnitPfAction();
	private UnitPfSaveAction saveAction = new UnitPfSaveAction();
	private UnitPfCancelAction cancelAction = new UnitPfCancelAction();
	private UnitAddressAction addressAction = new UnitAddressAction();
	private JdbButton addressButton;
	private JPanel addressPanel;
	private JTabbedPane tabbedPane;
	private JPanel spacerPanel;
	private JdbButton lmCodeButton;
	private JdbTextField lmCodeField;
	private JPanel lmCodePanel;
	private JLabel lmCodeLabel;
	private JdbComboBox recruitableCombo;
	private JLabel recruitableLabel;
	private JToggleButton paramToggle;
	/**
	 * Holds the parameter rows of the unit on the current master row. Its provider and resolver
	 * both go through profileBean, which reads UNIT_ID from masterDataSet on every call, so a
	 * refresh after the master row moves loads the rows of the new unit.
	 */
	private StorageDataSet unitPfDataSet;
	private JLabel lineCountValue;
	private JLabel lineCountLabel;
	private JPanel statusPanel;
	private JdbTable unitPfTable;
	private TableScrollPane tableScrollPane;
	private JButton cancelButton;
	private JButton saveButton;
	private JToolBar pfToolBar;
	private JPanel addressSpacerPanel;
	private JdbComboBox licTypeCombo;
	private JPanel basicSpacerPanel;
	private JLabel updTimeLabel;
	private JdbTextArea remarksArea;
	private JScrollPane remarksScrollPane;
	private JdbTextField licNumField;
	private JLabel licNumLabel;
	private JLabel licTypeLabel;
	private JdbComboBox unitStatusCombo;
	private JdbComboBox sharedCombo;
	private JLabel unitStatusLabel;
	private JLabel sharedLabel;
	private JdbTextField seqNumField;
	private JdbTextField lmNameField;
	private JLabel lmNameLabel;
	private JdbTextField faxNumField;
	private JdbTextField telNumField;
	private JdbTextField postcodeField;
	private JdbTextField addressField;
	private JdbTextField websiteField;
	private JdbTextField emailField;
	private JLabel postcodeLabel;
	private JLabel addressLabel;
	private JLabel websiteLabel;
	private JLabel emailLabel;
	private JLabel faxLabel;
	private JLabel telLabel;
	private JdbLabel oprNameLabel;
	private JdbLabel oprCodeLabel;
	private JdbTextField inputCodeField;
	private JLabel oprLabel;
	private JLabel seqNumLabel;
	private JLabel inputCodeLabel;
	private JPanel contactPanel;
	private JPanel basicPanel;
	private JdbButton ctrlUnitButton;
	private JdbTextField ctrlUnitCodeField;
	private JPanel ctrlUnitPanel;
	private JdbTextField unitNameField;
	private JdbTextField unitCodeField;
	private JLabel ctrlUnitNameLabel;
	private JLabel ctrlUnitCodeLabel;
	private JLabel unitNameLabel;
	private JLabel unitCodeLabel;
	/**
	 * These three lookup datasets are the sources of the description pick lists. yesNoSet feeds
	 * both the SHARED and the RECRUITABLE pick lists.
	 */
	private StorageDataSet licTypeSet;
	private StorageDataSet unitStatusSet;
	private StorageDataSet yesNoSet;
	private JdbTextField ctrlUnitNameField;
	private JdbLabel updTimeValue;

	/** 控制单位记录 */
	private Record ctrlUnitRecord; // TRACK THE LATEST CTRL UNIT RECORD SELECTED

	/** 省份标签 */
	private JLabel provinceLabel;

	/** 省份文本框 */
	private JdbTextField provinceField;

	/** 地市标签 */
	private JLabel cityLabel;

	/** 地市文本框 */
	private JdbTextField cityField;

	/** 地区标签 */
	private JLabel districtLabel;

	/** 地区文本框 */
	private JdbTextField districtField;

	/** 地址按钮 */
	private JButton addressActionButton;

	// Privileges
	private boolean canViewParameter;
	/**
	 * checkPrivileges copies this from canModify. showInletStatus uses it to decide whether the
	 * parameter table can be edited.
	 */
	private boolean canModifyParameter;
	/**
	 * Set to true when no address privilege is configured; otherwise it holds the result of
	 * validating that privilege. prepared reads it to lock the address inputs, and the address
	 * action reads it to decide whether the dialog may edit.
	 */
	private boolean canEditAddress;

	// Parameters
	/** 模板单位代码 */
	private String templetUnitCode = ""; //$NON-NLS-1$
	/** 模板单位记录集 */
	private RecordSet templetRecordSet = null;
	/** 单位代码规则 */
	private String unitCodeRule = ""; //$NON-NLS-1$
	/** 单位代码正则表达式模式 */
	private Pattern unitCodePattern;
	/** 地址手填禁止 */
	private boolean addressManualDisabled = false;
	/** 多地址启用 */
	private boolean multiAddressEnabled = false;
	/** 地址权限 */
	private String addressPrivilege = null;

	// Others
	/** 系统单位配置档案Bean */
	private SysUnitProfileBean profileBean = new SysUnitProfileBean();
	/** 配置档案提供者 */
	private RecordSetProvider pfProvider = new RecordSetProvider(profileBean, worker);
	/** 配置档案解析者 */
	private DeltaRecordSetResolver pfResolver = new DeltaRecordSetResolver(profileBean, worker);


	/**
	 * 默认构造参数
	 */
	public SysUnitFrame() {
		// Set the default size
		setBounds(0, 0, 700, 500);

		// Puts a hidden empty panel in the bottom half of formPane, so that only the upper form
		// area takes up space.
		formPane.setBottomComponent(new JPanel());
		formPane.getBottomComponent().setVisible(false);
		formPane.setBorder(new EmptyBorder(0, 0, 0, 0));

		// Any exception from initComponents is printed and swallowed. The frame is still
		// constructed and packed, but some components or columns may be missing.
		try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// pack runs after initComponents, so the size comes from the preferred sizes set there
		// rather than from the default bounds above.
		this.pack();

		// Registered last. Any row inserted from here on receives the default codes and template
		// values from MasterDataSetEditListener.
		masterDataSet.addEditListener(new MasterDataSetEditListener());
	}


	/**
	 * 初始化
	 *
	 * @throws Exception
	 */
	private void initComponents() throws Exception {
		// CREATE MASTER DATASET
		yesNoSet = new StorageDataSet();
		// The lookup datasets are created before the columns because the PickListDescriptor
		// objects below take references to them. They stay empty until prepared loads their
		// records.
		unitStatusSet = new StorageDataSet();
		licTypeSet = new StorageDataSet();

		// A local alias of the inherited masterDataSet field; the columns and bound components
		// below all use it.
		StorageDataSet masterDataSet = this.masterDataSet;
		Column unitIdColumn = new Column();
		// Each column takes its settings from a data model key. Other code in this class refers to
		// the columns by the part after the dot, such as UNIT_ID or LIC_TYPE_DESC.
		unitIdColumn.setModel("SYS_UNIT.UNIT_ID"); //$NON-NLS-1$
		// Id and code columns are hidden, leaving only the description columns and the code text
		// fields visible.
		unitIdColumn.setVisible(0);

		Column unitCodeColumn = new Column();
		unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE"); //$NON-NLS-1$
		// Checks and trims each new unit code against the configured matching rule before the
		// value is stored.
		unitCodeColumn.addColumnChangeListener(new MasterDataSetUnitCodeColumnChangeListener());

		Column unitNameColumn = new Column();
		unitNameColumn.setModel("SYS_UNIT.UNIT_NAME"); //$NON-NLS-1$

		Column inputCodeColumn = new Column();
		inputCodeColumn.setModel("SYS_UNIT.INPUT_CODE"); //$NON-NLS-1$

		Column licTypeColumn = new Column();
		licTypeColumn.setModel("SYS_UNIT.LIC_TYPE"); //$NON-NLS-1$
		licTypeColumn.setVisible(0);

		Column licTypeDescColumn = new Column();
		licTypeDescColumn.setModel("SYS_CODE_DESC.LIC_TYPE_DESC"); //$NON-NLS-1$
		// The column displays DESCRIPTION from licTypeSet. Picking an entry copies that row's CODE
		// into LIC_TYPE, which is the column validateMaster and the template copy work with.
		licTypeDescColumn.setPickList(
			new PickListDescriptor(
				this.licTypeSet, new String[]{"CODE"}, //$NON-NLS-1$
				new String[]{"DESCRIPTION"}, new String[]{"LIC_TYPE"}, //$NON-NLS-1$ //$NON-NLS-2$
				"DESCRIPTION", true)); //$NON-NLS-1$

		Column licNumColumn = new Column();
		licNumColumn.setModel("SYS_UNIT.LIC_NUM"); //$NON-NLS-1$

		Column telNumColumn = new Column();
		telNumColumn.setModel("SYS_UNIT.TEL_NUM"); //$NON-NLS-1$

		Column faxNumColumn = new Column();
		faxNumColumn.setModel("SYS_UNIT.FAX_NUM"); //$NON-NLS-1$

		Column emailAddrColumn = new Column();
		emailAddrColumn.setModel("SYS_UNIT.EMAIL_ADDR"); //$NON-NLS-1$

		Column postcodeColumn = new Column();
		postcodeColumn.setModel("SYS_UNIT.POSTCODE"); //$NON-NLS-1$

		Column provinceColumn = new Column();
		provinceColumn.setModel("SYS_UNIT.PROVINCE"); //$NON-NLS-1$

		Column cityColumn = new Column();
		cityColumn.setModel("SYS_UNIT.CITY"); //$NON-NLS-1$

		Column districtColumn = new Column();
		districtColumn.setModel("SYS_UNIT.DISTRICT"); //$NON-NLS-1$

		Column addressColumn = new Column();
		// Custom editing lets the address cell open AddressEditor. That editor writes postcode,
		// province, city, district and address together, not just this column.
		addressColumn.addColumnCustomEditListener(new MasterDataSetAddressColumnCustomEditListener());
		addressColumn.setCustomEditable(true);
		addressColumn.setModel("SYS_UNIT.ADDRESS"); //$NON-NLS-1$
		addressColumn.setVisible(0);

		Column websiteColumn = new Column();
		websiteColumn.setModel("SYS_UNIT.WEBSITE"); //$NON-NLS-1$

		Column lmIdColumn = new Column();
		lmIdColumn.setModel("SYS_UNIT.LM_ID"); //$NON-NLS-1$
		lmIdColumn.setVisible(0);

		Column lmCodeColumn = new Column();
		lmCodeColumn.setModel("LM.LM_CODE"); //$NON-NLS-1$
		// Two hooks on the LM code column. Custom edit opens the personnel picker, and the change
		// listener resolves the code to LM_ID and LM_NAME.
		lmCodeColumn.addColumnCustomEditListener(new MasterDataSetLmCodeColumnCustomEditListener());
		lmCodeColumn.setCustomEditable(true);
		lmCodeColumn.addColumnChangeListener(new MasterDataSetLmCodeColumnChangeListener());

		Column lmNameColumn = new Column();
		lmNameColumn.setModel("LM.LM_NAME"); //$NON-NLS-1$

		Column sharedColumn = new Column();
		sharedColumn.setModel("SYS_UNIT.SHARED"); //$NON-NLS-1$

		Column sharedDescColumn = new Column();
		sharedDescColumn.setModel("SYS_CODE_DESC.SHARED_DESC"); //$NON-NLS-1$
		// SHARED and RECRUITABLE both draw on yesNoSet, so they offer the same choices but write
		// their codes into separate columns.
		sharedDescColumn.setPickList(
			new PickListDescriptor(this.yesNoSet, new String[]{"CODE"}, //$NON-NLS-1$
				new String[]{"DESCRIPTION"}, new String[]{"SHARED"}, //$NON-NLS-1$ //$NON-NLS-2$
				"DESCRIPTION", true)); //$NON-NLS-1$

		Column ctrlUnitIdColumn = new Column();
		ctrlUnitIdColumn.setModel("SYS_UNIT.CTRL_UNIT_ID"); //$NON-NLS-1$
		ctrlUnitIdColumn.setVisible(0);

		Column ctrlUnitCodeColumn = new Column();
		ctrlUnitCodeColumn.setModel("CTRL_UNIT.CTRL_UNIT_CODE"); //$NON-NLS-1$
		ctrlUnitCodeColumn.setCustomEditable(true);
		ctrlUnitCodeColumn.addColumnCustomEditListener(new MasterDataSetCtrlUnitCodeColumnCustomEditListener());
		// The custom-edit listener stores the picked record in ctrlUnitRecord, and this change
		// listener then reads it. The custom edit has to happen before validate for the remote
		// lookup to be skipped.
		ctrlUnitCodeColumn.addColumnChangeListener(new MasterDataSetCtrlUnitCodeColumnChangeListener());

		Column ctrlUnitNameColumn = new Column();
		ctrlUnitNameColumn.setModel("CTRL_UNIT.CTRL_UNIT_NAME"); //$NON-NLS-1$

		Column seqNumColumn = new Column();
		seqNumColumn.setModel("SYS_UNIT.SEQ_NUM"); //$NON-NLS-1$

		Column unitStatusColumn = new Column();
		unitStatusColumn.setModel("SYS_UNIT.UNIT_STATUS"); //$NON-NLS-1$
		unitStatusColumn.setVisible(0);

		Column unitStatusDescColumn = new Column();
		unitStatusDescColumn.setModel("SYS_CODE_DESC.UNIT_STATUS_DESC"); //$NON-NLS-1$
		unitStatusDescColumn.setPickList(
			new PickListDescriptor(
				unitStatusSet, new String[]{"CODE"}, //$NON-NLS-1$
				new String[]{"DESCRIPTION"}, new String[]{"UNIT_STATUS"}, //$NON-NLS-1$ //$NON-NLS-2$
				"DESCRIPTION", true)); //$NON-NLS-1$

		Column recruitableColumn = new Column();
		recruitableColumn.setModel("SYS_UNIT.RECRUITABLE"); //$NON-NLS-1$
		recruitableColumn.setVisible(0);

		Column recruitableDescColumn = new Column();
		recruitableDescColumn.setModel("SYS_CODE_DESC.RECRUITABLE_DESC"); //$NON-NLS-1$
		recruitableDescColumn.setPickList(
			new PickListDescriptor(
				this.yesNoSet, new String[]{"CODE"}, //$NON-NLS-1$
				new String[]{"DESCRIPTION"}, new String[]{"RECRUITABLE"}, //$NON-NLS-1$ //$NON-NLS-2$
				"DESCRIPTION", true)); //$NON-NLS-1$

		Column oprIdColumn = new Column();
		oprIdColumn.setModel("SYS_UNIT.OPR_ID"); //$NON-NLS-1$
		oprIdColumn.setVisible(0);

		Column oprCodeColumn = new Column();
		oprCodeColumn.setModel("OPR.OPR_CODE"); //$NON-NLS-1$

		Column oprNameColumn = new Column();
		oprNameColumn.setModel("OPR.OPR_NAME"); //$NON-NLS-1$

		Column updTimeColumn = new Column();
		updTimeColumn.setModel("SYS_UNIT.UPD_TIME"); //$NON-NLS-1$

		Column remarksColumn = new Column();
		remarksColumn.setModel("SYS_UNIT.REMARKS"); //$NON-NLS-1$

		// The order of this array sets the order of the columns in the master dataset, which the
		// inherited list table may display.
		masterDataSet.setColumns(
			new Column[] {
				unitIdColumn, unitCodeColumn, unitNameColumn, licTypeColumn, licTypeDescColumn, licNumColumn, telNumColumn, faxNumColumn, emailAddrColumn,
				websiteColumn, postcodeColumn, provinceColumn, cityColumn, districtColumn, addressColumn, lmIdColumn, lmCodeColumn, lmNameColumn, ctrlUnitIdColumn,
				ctrlUnitCodeColumn, ctrlUnitNameColumn, sharedColumn, sharedDescColumn, recruitableColumn, recruitableDescColumn, inputCodeColumn, seqNumColumn,
				unitStatusColumn, unitStatusDescColumn, remarksColumn, oprIdColumn, oprCodeColumn, oprNameColumn, updTimeColumn
			});

		// CREATE UNIT PARAMETER DATASET
		this.unitPfDataSet = new StorageDataSet();
		// The store and load listeners clear the inlet modified flag after a save or a load, and
		// the edit listener sets it on each modification.
		this.unitPfDataSet.addStoreListener(new UnitPfDataSetStoreListener());
		this.unitPfDataSet.addLoadListener(new UnitPfDataSetLoadListener());
		this.unitPfDataSet.setProvider(this.pfProvider);
		this.unitPfDataSet.setResolver(this.pfResolver);
		this.unitPfDataSet.addEditListener(new UnitPfDataSetEditListener());
		// With insert and delete disabled, users can only change the parameter rows the server
		// returns, not add or remove them.
		this.unitPfDataSet.setEnableDelete(false);
		this.unitPfDataSet.setEnableInsert(false);
		// The provider is enabled so that refresh in listInlet actually calls profileBean.read.
		this.pfProvider.setEnabled(true);

		Column parmIdColumn = new Column();
		parmIdColumn.setModel("SYS_PARAMETER.PARM_ID"); //$NON-NLS-1$
		// Every column here except UNIT_PARM_VAL is read-only. Its change listener keeps PARM_VAL
		// in step with it.
		parmIdColumn.setEditable(false);

		Column descriptionColumn = new Column();
		descriptionColumn.setModel("SYS_PARAMETER.DESCRIPTION"); //$NON-NLS-1$
		descriptionColumn.setEditable(false);

		Column dfltParmValColumn = new Column();
		dfltParmValColumn.setModel("SYS_PARAMETER.DFLT_PARM_VAL"); //$NON-NLS-1$
		dfltParmValColumn.setEditable(false);

		Column unitParmValColumn = new Column();
		unitParmValColumn.setModel("SYS_PARAMETER.UNIT_PARM_VAL"); //$NON-NLS-1$
		// After each change, sets PARM_VAL to either the unit value or the default value; see the
		// listener for the rule.
		unitParmValColumn.addColumnChangeListener(new UnitPfDataSetUnitParmValColumnChangeListener());

		Column parmValColumn = new Column();
		parmValColumn.setModel("SYS_UNIT_PF.PARM_VAL"); //$NON-NLS-1$
		parmValColumn.setEditable(false);

		Column unitPfSeqNumColumn = new Column();
		// A sequence column shown next to the parameter rows, using the SYS_UNIT.SEQ_NUM model
		// like the master seqNumColumn.
		unitPfSeqNumColumn.setModel("SYS_UNIT.SEQ_NUM"); //$NON-NLS-1$
		unitPfSeqNumColumn.setEditable(false);

		this.unitPfDataSet.setColumns(
			new Column[] {
				parmIdColumn, descriptionColumn, dfltParmValColumn, unitParmValColumn, parmValColumn, unitPfSeqNumColumn
			});

		// Set title
		setTitle(DataModel.getDefault().getCaption("SYS_UNIT")); //$NON-NLS-1$

		// Disable detail panel
		this.detailPane.remove(this.detailPanel);

		// Layout form footer panel
		GridBagLayout layout = new GridBagLayout();
		// The columns and rows of width 5 act as gaps. Labels and values sit at odd positions, and
		// column 0 holds the stretching spacer added at the end of initComponents.
		layout.columnWidths = new int[]{5,0,0,5,0,5,0,0,5};
		layout.rowHeights = new int[]{5,0,5};
		this.formFooterPanel.setLayout(layout);

		// Layout inlet panel
		this.inletPanel.setLayout(new BorderLayout());

		// Adjust list table pane size
		listTablePane.setPreferredSize(new Dimension(10 * listTable.getRowHeight(), 15 * listTable.getRowHeight()));

		// Adjust form pane divider
		formPane.setResizeWeight(1.0);
		// With a resize weight of 1.0 and a divider size of 0, all extra height goes to the top
		// component and the divider cannot be dragged.
		formPane.setDividerSize(0);

		// Layout master panel
		GridBagLayout layout1 = new GridBagLayout();
		// Row 0 holds the code and name fields and row 2 holds the tabbed pane. The zero-width
		// entries take their size from the components placed in them.
		layout1.rowHeights = new int[]{0,5,0,5};
		layout1.columnWidths = new int[]{5,0,0,5,0,0,5};
		masterPanel.setLayout(layout1);

		unitCodeLabel = new JLabel();
		// Labels coloured activeCaption mark the fields that validateMaster requires: unit code,
		// unit name, shared, unit status and recruitable.
		unitCodeLabel.setForeground(SystemColor.activeCaption);
		this.masterPanel.add(
			unitCodeLabel,
			new GridBagConstraints(
				1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		unitCodeLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.UNIT_CODE")); //$NON-NLS-1$

		unitNameLabel = new JLabel();
		this.masterPanel.add(
			unitNameLabel,
			new GridBagConstraints(
				4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 4, 3, 24), 0, 0));
		unitNameLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.UNIT_NAME")); //$NON-NLS-1$
		unitNameLabel.setForeground(SystemColor.activeCaption);

		unitCodeField = new JdbTextField();
		unitCodeField.setColumns(10);
		this.masterPanel.add(
			unitCodeField,
			new GridBagConstraints(
				2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		unitCodeField.setDataSet(masterDataSet);
		unitCodeField.setColumnName("UNIT_CODE"); //$NON-NLS-1$

		unitNameField = new JdbTextField();
		unitNameField.setColumns(20);
		this.masterPanel.add(
			unitNameField,
			new GridBagConstraints(
				5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		unitNameField.setDataSet(masterDataSet);
		unitNameField.setColumnName("UNIT_NAME"); //$NON-NLS-1$

		// Spans grid columns 1 to 5 and takes all extra width and height, so the tabs fill the
		// master panel below the code and name row.
		tabbedPane = new JTabbedPane();
		this.masterPanel.add(
			tabbedPane,
			new GridBagConstraints(
				1, 2, 5, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		basicPanel = new JPanel();
		GridBagLayout layout3 = new GridBagLayout();
		layout3.columnWidths = new int[]{5,0,0,5,0,0,5};
		layout3.rowHeights = new int[]{5,0,5,0,5,0,5,0,5,0,5};
		basicPanel.setLayout(layout3);
		// The basic tab holds licence, control unit, shared, recruitable, input code, sequence and
		// status fields on odd grid rows 1 to 9.
		tabbedPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicPanel, null); //$NON-NLS-1$

		recruitableLabel = new JLabel();
		recruitableLabel.setForeground(SystemColor.activeCaption);
		recruitableLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.RECRUITABLE")); //$NON-NLS-1$
		basicPanel.add(
			recruitableLabel,
			new GridBagConstraints(
				4, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		ctrlUnitCodeLabel = new JLabel();
		basicPanel.add(
			ctrlUnitCodeLabel,
			new GridBagConstraints(
				1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		ctrlUnitCodeLabel.setText(DataModel.getDefault().getLabel("CTRL_UNIT.CTRL_UNIT_CODE")); //$NON-NLS-1$

		ctrlUnitPanel = new JPanel();
		ctrlUnitPanel.setLayout(new BorderLayout());
		basicPanel.add(
			ctrlUnitPanel,
			new GridBagConstraints(
				2, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		ctrlUnitCodeField = new JdbTextField();
		ctrlUnitCodeField.setColumns(15);
		ctrlUnitCodeField.setDataSet(masterDataSet);
		ctrlUnitCodeField.setColumnName("CTRL_UNIT_CODE"); //$NON-NLS-1$
		ctrlUnitPanel.add(ctrlUnitCodeField);

		// The button is bound to the same CTRL_UNIT_CODE column as the field beside it. That
		// column is custom-editable, and its custom edit opens the domain picker.
		ctrlUnitButton = new JdbButton();
		ctrlUnitButton.setDataSet(masterDataSet);
		ctrlUnitButton.setColumnName("CTRL_UNIT_CODE"); //$NON-NLS-1$
		ctrlUnitButton.setMargin(new Insets(0, 0, 0, 0));
		ctrlUnitButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png"))); //$NON-NLS-1$
		ctrlUnitPanel.add(ctrlUnitButton, BorderLayout.EAST);

		ctrlUnitNameLabel = new JLabel();
		basicPanel.add(
			ctrlUnitNameLabel,
			new GridBagConstraints(
				4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		ctrlUnitNameLabel.setText(DataModel.getDefault().getLabel("CTRL_UNIT.CTRL_UNIT_NAME")); //$NON-NLS-1$

		ctrlUnitNameField = new JdbTextField();
		ctrlUnitNameField.setColumns(15);
		// Read-only because the control-unit change listener fills CTRL_UNIT_NAME once it has
		// resolved the code.
		ctrlUnitNameField.setEditable(false);
		ctrlUnitNameField.setDataSet(masterDataSet);
		ctrlUnitNameField.setColumnName("CTRL_UNIT_NAME"); //$NON-NLS-1$
		basicPanel.add(
			ctrlUnitNameField,
			new GridBagConstraints(
				5, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		sharedLabel = new JLabel();
		sharedLabel.setForeground(SystemColor.activeCaption);
		basicPanel.add(
			sharedLabel,
			new GridBagConstraints(
				1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		sharedLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.SHARED")); //$NON-NLS-1$

		sharedCombo = new JdbComboBox();
		basicPanel.add(
			sharedCombo,
			new GridBagConstraints(
				2, 5, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTH,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		sharedCombo.setDataSet(masterDataSet);
		sharedCombo.setPrototypeDisplayValue(""); //$NON-NLS-1$
		sharedCombo.setColumnName("SHARED_DESC"); //$NON-NLS-1$

		licTypeLabel = new JLabel();
		basicPanel.add(
			licTypeLabel,
			new GridBagConstraints(
				1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		licTypeLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.LIC_TYPE")); //$NON-NLS-1$

		licTypeCombo = new JdbComboBox();
		licTypeCombo.setPrototypeDisplayValue(""); //$NON-NLS-1$
		basicPanel.add(
			licTypeCombo,
			new GridBagConstraints(
				2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		licTypeCombo.setDataSet(masterDataSet);
		licTypeCombo.setColumnName("LIC_TYPE_DESC"); //$NON-NLS-1$

		licNumLabel = new JLabel();
		basicPanel.add(
			licNumLabel,
			new GridBagConstraints(
				4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		licNumLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.LIC_NUM")); //$NON-NLS-1$

		licNumField = new JdbTextField();
		basicPanel.add(
			licNumField,
			new GridBagConstraints(
				5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		licNumField.setDataSet(masterDataSet);
		licNumField.setColumnName("LIC_NUM"); //$NON-NLS-1$

		recruitableCombo = new JdbComboBox();
		recruitableCombo.setDataSet(masterDataSet);
		recruitableCombo.setPrototypeDisplayValue(""); //$NON-NLS-1$
		recruitableCombo.setColumnName("RECRUITABLE_DESC"); //$NON-NLS-1$
		basicPanel.add(
			recruitableCombo,
			new GridBagConstraints(
				5, 5, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		inputCodeLabel = new JLabel();
		basicPanel.add(
			inputCodeLabel,
			new GridBagConstraints(
				1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		inputCodeLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.INPUT_CODE")); //$NON-NLS-1$

		inputCodeField = new JdbTextField();
		basicPanel.add(
			inputCodeField,
			new GridBagConstraints(
				2, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		inputCodeField.setDataSet(masterDataSet);
		inputCodeField.setColumnName("INPUT_CODE"); //$NON-NLS-1$

		seqNumLabel = new JLabel();
		basicPanel.add(
			seqNumLabel,
			new GridBagConstraints(
				4, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		seqNumLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.SEQ_NUM")); //$NON-NLS-1$

		seqNumField = new JdbTextField();
		basicPanel.add(
			seqNumField,
			new GridBagConstraints(
				5, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		seqNumField.setDataSet(masterDataSet);
		seqNumField.setColumnName("SEQ_NUM"); //$NON-NLS-1$

		unitStatusLabel = new JLabel();
		basicPanel.add(
			unitStatusLabel,
			new GridBagConstraints(
				1, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		unitStatusLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.UNIT_STATUS")); //$NON-NLS-1$
		unitStatusLabel.setForeground(SystemColor.activeCaption);

		unitStatusCombo = new JdbComboBox();
		basicPanel.add(
			unitStatusCombo, new GridBagConstraints(
				2, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		unitStatusCombo.setDataSet(masterDataSet);
		unitStatusCombo.setColumnName("UNIT_STATUS_DESC"); //$NON-NLS-1$
		unitStatusCombo.setPrototypeDisplayValue(""); //$NON-NLS-1$

		basicSpacerPanel = new JPanel();
		basicSpacerPanel.setLayout(new BorderLayout());
		// Weighty of 1.0 on row 10 takes all spare height, which keeps the field rows packed at
		// the top of the tab.
		basicPanel.add(
			basicSpacerPanel,
			new GridBagConstraints(
				2, 10, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// CREATE CONTACT PANEL
		contactPanel = new JPanel();
		GridBagLayout layout4 = new GridBagLayout();
		layout4.columnWidths = new int[]{5,0,0,5,0,0,5};
		layout4.rowHeights = new int[]{5,0,5,0,5,0,5,0,5,0,5,0,5};
		contactPanel.setLayout(layout4);
		// The contact tab places phone, fax, email, website, postcode, province, city, district,
		// address and LM fields on odd rows 1 to 11.
		tabbedPane.addTab(DataModel.getDefault().getCaption("CONTACT_INFO"), null, contactPanel, null); //$NON-NLS-1$

		telLabel = new JLabel();
		contactPanel.add(
			telLabel,
			new GridBagConstraints(
				1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		telLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.TEL_NUM")); //$NON-NLS-1$

		faxLabel = new JLabel();
		contactPanel.add(
			faxLabel,
			new GridBagConstraints(
				4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		faxLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.FAX_NUM")); //$NON-NLS-1$

		emailLabel = new JLabel();
		contactPanel.add(
			emailLabel,
			new GridBagConstraints(
				1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		emailLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.EMAIL_ADDR")); //$NON-NLS-1$

		websiteLabel = new JLabel();
		contactPanel.add(
			websiteLabel,
			new GridBagConstraints(
				4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		websiteLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.WEBSITE")); //$NON-NLS-1$

		addressLabel = new JLabel();
		contactPanel.add(
			addressLabel,
			new GridBagConstraints(
				1, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		addressLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.ADDRESS")); //$NON-NLS-1$

		postcodeLabel = new JLabel();
		contactPanel.add(
			postcodeLabel,
			new GridBagConstraints(
				1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		postcodeLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.POSTCODE")); //$NON-NLS-1$

		emailField = new JdbTextField();
		contactPanel.add(
			emailField,
			new GridBagConstraints(
				2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		emailField.setDataSet(masterDataSet);
		emailField.setColumnName("EMAIL_ADDR"); //$NON-NLS-1$

		websiteField = new JdbTextField();
		contactPanel.add(
			websiteField,
			new GridBagConstraints(
				5, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		websiteField.setDataSet(masterDataSet);
		websiteField.setColumnName("WEBSITE"); //$NON-NLS-1$

		postcodeField = new JdbTextField();
		contactPanel.add(
			postcodeField,
			new GridBagConstraints(
				2, 5, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		postcodeField.setDataSet(masterDataSet);
		postcodeField.setColumnName("POSTCODE"); //$NON-NLS-1$

		provinceLabel = new JLabel();
		provinceLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.PROVINCE")); //$NON-NLS-1$
		contactPanel.add(
			provinceLabel,
			new GridBagConstraints(
				4, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		provinceField = new JdbTextField();
		provinceField.setDataSet(masterDataSet);
		provinceField.setColumnName("PROVINCE"); //$NON-NLS-1$
		contactPanel.add(
			provinceField,
			new GridBagConstraints(
				5, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		cityLabel = new JLabel();
		cityLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.CITY")); //$NON-NLS-1$
		contactPanel.add(
			cityLabel,
			new GridBagConstraints(
				1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		cityField = new JdbTextField();
		cityField.setDataSet(masterDataSet);
		cityField.setColumnName("CITY"); //$NON-NLS-1$
		contactPanel.add(
			cityField,
			new GridBagConstraints(
				2, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		districtLabel = new JLabel();
		districtLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.DISTRICT")); //$NON-NLS-1$
		contactPanel.add(
			districtLabel,
			new GridBagConstraints(
				4, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		districtField = new JdbTextField();
		districtField.setDataSet(masterDataSet);
		districtField.setColumnName("DISTRICT"); //$NON-NLS-1$
		contactPanel.add(
			districtField,
			new GridBagConstraints(
				5, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		telNumField = new JdbTextField();
		contactPanel.add(
			telNumField,
			new GridBagConstraints(
				2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		telNumField.setDataSet(masterDataSet);
		telNumField.setColumnName("TEL_NUM"); //$NON-NLS-1$

		faxNumField = new JdbTextField();
		contactPanel.add(
			faxNumField,
			new GridBagConstraints(
				5, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		faxNumField.setDataSet(masterDataSet);
		faxNumField.setColumnName("FAX_NUM"); //$NON-NLS-1$

		lmCodeLabel = new JLabel();
		lmCodeLabel.setText(DataModel.getDefault().getLabel("LM.LM_CODE")); //$NON-NLS-1$
		contactPanel.add(
			lmCodeLabel,
			new GridBagConstraints(
				1, 11, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		lmCodePanel = new JPanel();
		lmCodePanel.setLayout(new BorderLayout());
		contactPanel.add(
			lmCodePanel,
			new GridBagConstraints(
				2, 11, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		lmCodeField = new JdbTextField();
		lmCodeField.setDataSet(masterDataSet);
		lmCodeField.setColumnName("LM_CODE"); //$NON-NLS-1$
		lmCodePanel.add(lmCodeField);

		lmCodeButton = new JdbButton();
		lmCodeButton.setDataSet(masterDataSet);
		lmCodeButton.setColumnName("LM_CODE"); //$NON-NLS-1$
		lmCodeButton.setMargin(new Insets(0, 0, 0, 0));
		lmCodeButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png"))); //$NON-NLS-1$
		lmCodePanel.add(lmCodeButton, BorderLayout.EAST);

		lmNameLabel = new JLabel();
		contactPanel.add(
			lmNameLabel,
			new GridBagConstraints(
				4, 11, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		lmNameLabel.setText(DataModel.getDefault().getLabel("LM.LM_NAME")); //$NON-NLS-1$

		lmNameField = new JdbTextField();
		lmNameField.setEditable(false);
		contactPanel.add(
			lmNameField,
			new GridBagConstraints(
				5, 11, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		lmNameField.setDataSet(masterDataSet);
		lmNameField.setColumnName("LM_NAME"); //$NON-NLS-1$

		// Spans four columns so the address field and its picker button stretch across the full
		// width of row 9.
		addressPanel = new JPanel();
		addressPanel.setLayout(new BorderLayout());
		contactPanel.add(
			addressPanel,
			new GridBagConstraints(
				2, 9, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		addressField = new JdbTextField();
		addressPanel.add(addressField);
		addressField.setDataSet(masterDataSet);
		addressField.setColumnName("ADDRESS"); //$NON-NLS-1$

		addressButton = new JdbButton();
		addressButton.setDataSet(masterDataSet);
		addressButton.setColumnName("ADDRESS"); //$NON-NLS-1$
		addressPanel.add(addressButton, BorderLayout.EAST);
		addressButton.setMargin(new Insets(0, 0, 0, 0));
		addressButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png"))); //$NON-NLS-1$

		addressSpacerPanel = new JPanel();
		// Like the basic tab spacer, this one at row 12 takes the spare height.
		contactPanel.add(
			addressSpacerPanel,
			new GridBagConstraints(
				4, 12, 1, 1, 0.0, 1.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// CREATE REMARKS PANEL
		remarksScrollPane = new JScrollPane();
		tabbedPane.addTab(DataModel.getDefault().getCaption("SYS_UNIT.REMARKS"), null, remarksScrollPane, null); //$NON-NLS-1$

		remarksArea = new JdbTextArea();
		remarksArea.setDataSet(masterDataSet);
		remarksArea.setColumnName("REMARKS"); //$NON-NLS-1$
		remarksScrollPane.setViewportView(remarksArea);

		// Toolbar
		mainToolBar.addSeparator();

		// prepared hides this button and the component just before it in the toolbar when multiple
		// addresses are off. The separator added just above must therefore stay directly before
		// this button.
		this.addressActionButton = new JButton();
		this.addressActionButton.setAction(addressAction);
		this.addressActionButton.setText(""); //$NON-NLS-1$
		this.mainToolBar.add(addressActionButton);

		mainToolBar.addSeparator();

		// A toggle button whose selected state UnitPfAction keeps equal to whether the inlet panel
		// is visible.
		this.paramToggle = new JToggleButton();
		this.paramToggle.setAction(paramAction);
		this.paramToggle.setText(""); //$NON-NLS-1$
		this.mainToolBar.add(paramToggle);

		// Inlet: Parameter and profile definition panel
		// Unit parameter profile Tool bar
		this.pfToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption("SYS_UNIT_PF"))); //$NON-NLS-1$ //$NON-NLS-2$
		// The parameter toolbar holds only save and cancel. Both start in the state
		// showInletStatus sets, enabled only while the inlet has unsaved edits.
		this.inletPanel.add(pfToolBar, BorderLayout.NORTH);

		saveButton = new JButton();
		saveButton.setAction(saveAction);
		saveButton.setText(""); //$NON-NLS-1$
		this.pfToolBar.add(saveButton);

		cancelButton = new JButton();
		cancelButton.setAction(cancelAction);
		cancelButton.setText(""); //$NON-NLS-1$
		this.pfToolBar.add(cancelButton);

		// Unit parameter profile Status bar
		this.statusPanel = new JPanel();
		this.inletPanel.add(statusPanel, BorderLayout.SOUTH);
		FlowLayout statusLayout = new FlowLayout();
		statusLayout.setAlignment(FlowLayout.RIGHT);
		statusPanel.setLayout(statusLayout);

		lineCountLabel = new JLabel();
		lineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT")); //$NON-NLS-1$
		statusPanel.add(lineCountLabel);

		// Starts at 0. showInletStatus replaces it with the row count of unitPfDataSet after each
		// load.
		lineCountValue = new JLabel();
		lineCountValue.setText("0"); //$NON-NLS-1$
		statusPanel.add(lineCountValue);

		// Unit parameter profile Table
		tableScrollPane = new TableScrollPane();
		this.inletPanel.add(tableScrollPane);

		// The table edits unitPfDataSet directly. showInletStatus disables it while the master row
		// has unsaved changes or the user lacks modify privilege.
		unitPfTable = new JdbTable();
		unitPfTable.setName("unitPfTable"); //$NON-NLS-1$
		unitPfTable.setDataSet(unitPfDataSet);
		// The preferred size is given in row heights, here 5 rows wide and 15 rows tall, so it
		// scales with the table font.
		tableScrollPane.setPreferredSize(new Dimension(5 * unitPfTable.getRowHeight(), 15 * unitPfTable.getRowHeight()));
		tableScrollPane.setViewportView(unitPfTable);

		// Form footer panel
		spacerPanel = new JPanel();
		// The spacer in column 0 has weightx 1.0, which pushes the operator and update time labels
		// to the right edge of the footer.
		formFooterPanel.add(
			spacerPanel,
			new GridBagConstraints(
				0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		oprLabel = new JLabel();
		formFooterPanel.add(
			oprLabel,
			new GridBagConstraints(
				1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		oprLabel.setText(DataModel.getDefault().getLabel("OPR")); //$NON-NLS-1$

		this.oprCodeLabel = new JdbLabel();
		formFooterPanel.add(
			oprCodeLabel,
			new GridBagConstraints(
				2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		oprCodeLabel.setDataSet(masterDataSet);
		oprCodeLabel.setColumnName("OPR_CODE"); //$NON-NLS-1$

		this.oprNameLabel = new JdbLabel();
		formFooterPanel.add(
			oprNameLabel,
			new GridBagConstraints(
				4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		oprNameLabel.setDataSet(masterDataSet);
		oprNameLabel.setColumnName("OPR_NAME"); //$NON-NLS-1$

		updTimeLabel = new JLabel();
		formFooterPanel.add(
			updTimeLabel,
			new GridBagConstraints(
				6, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		updTimeLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.UPD_TIME")); //$NON-NLS-1$

		updTimeValue = new JdbLabel();
		updTimeValue.setDataSet(masterDataSet);
		updTimeValue.setColumnName("UPD_TIME"); //$NON-NLS-1$
		formFooterPanel.add(
			updTimeValue,
			new GridBagConstraints(
				7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	}


	/**
	 * 准备数据
	 */
	@Override
	protected Object prepareData() throws Exception {
		// 实体类
		this.entityClass = SysUnit.class;
		// 列表键列数组
		this.keyColumns = new String[] {
			"UNIT_ID" //$NON-NLS-1$
		};

		// 数据
		Object data[] = new RecordSet[3];
		// 布尔记录
		((RecordSet[])data)[0] = SysCodeHelper.getRecordSet("BOOLEAN"); //$NON-NLS-1$
		// 单位状态记录
		((RecordSet[])data)[1] = SysCodeHelper.getRecordSet("UNIT_STATUS"); //$NON-NLS-1$
		// 执照类型记录
		((RecordSet[])data)[2] = SysCodeHelper.getRecordSet("LIC_TYPE"); //$NON-NLS-1$

		// Get unit template
		this.templetUnitCode = SysParameterHelper.getValue("TEMPLET_UNIT_CODE"); //$NON-NLS-1$

		// The template is fetched only when the parameter is non-null and not blank. Otherwise
		// templetRecordSet stays null, and inserted rows get only the hard-coded defaults.
		if (this.templetUnitCode != null && this.templetUnitCode.trim().length() > 0) {

			// A new remote stub is made over the current consumer session; get fills
			// recordSetHolder with the template unit's record set.
			SysUnit unit = (SysUnit)(new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(SysUnit.class);
			VariantHolder recordSetHolder = new VariantHolder();
			VariantHolder fpHolder = new VariantHolder();
			recordSetHolder.value = new TransientRecordSet();

			// When get returns false, templetRecordSet keeps its previous value, which is null on
			// the first run, and no error is raised.
			if (unit.get(templetUnitCode, recordSetHolder, fpHolder)) {
				this.templetRecordSet = (RecordSet)recordSetHolder.value;
			}
		}

		// Get unit code matching rule
		this.unitCodeRule = SysParameterHelper.getValue("UNIT_CODE_MATCHING_RULE"); //$NON-NLS-1$

		// Get address manual editing disabled flag
		this.addressManualDisabled =
			BoolStr.getBoolean(
				new PatternedCodeTable(
					SysParameterHelper.getValue("ADDRESS_MANUAL_EDITING_DISABLED")) //$NON-NLS-1$
						.get(new String[]{"SYS_UNIT"}, null)); //$NON-NLS-1$

		// Get multiple address enable flag
		this.multiAddressEnabled =
			BoolStr.getBoolean(
				new PatternedCodeTable(
					SysParameterHelper.getValue("UNIT_MULTI_ADDRESS_ENABLED")) //$NON-NLS-1$
						.get(new String[]{"SYS_UNIT"}, null)); //$NON-NLS-1$

		// Get address privilege
		this.addressPrivilege =
			new PatternedCodeTable(
				SysParameterHelper.getValue("UNIT_ADDRESS_PRIVILEGE")) //$NON-NLS-1$
					.get(new String[]{"SYS_UNIT"}, null); //$NON-NLS-1$

		// The array order is boolean codes, then unit status, then licence type. prepared reads
		// the entries back by these same indexes.
		return data;
	}


	/**
	 * 准备完毕
	 */
	@Override
	protected void prepared(Object data) {
		// Indexes 0, 1 and 2 must match the order in which prepareData filled the array.
		RecordSet booleanSet = ((RecordSet[])data)[0];
		RecordSet unitStatusRecords = ((RecordSet[])data)[1];
		RecordSet licTypeRecords = ((RecordSet[])data)[2];

		// Fills the lookup datasets that the SHARED, RECRUITABLE, UNIT_STATUS and LIC_TYPE pick
		// lists read from.
		DataSetHelper.loadFromRecordSet(yesNoSet, booleanSet);
		DataSetHelper.loadFromRecordSet(unitStatusSet, unitStatusRecords);
		DataSetHelper.loadFromRecordSet(licTypeSet, licTypeRecords);

		// Disable address fields
		if (addressManualDisabled || multiAddressEnabled || !this.canEditAddress) {
			// Marks the five address inputs as not editable in the inherited masterComponents map.
			// Example: with manual editing disabled, multiple addresses off and the address
			// privilege held, these five are locked but the address button and LM inputs stay
			// editable.
			for (DataSetAware component : new DataSetAware[]{postcodeField, provinceField, cityField, districtField, addressField}) {
				masterComponents.put(component, false);
			}
			// The address button and LM inputs are also locked when multiple addresses are on or
			// the user lacks the address privilege; manual-editing-disabled alone does not lock
			// them.
			if (multiAddressEnabled || !this.canEditAddress) {
				masterComponents.put(addressButton, false);
				masterComponents.put(lmCodeField, false);
				masterComponents.put(lmCodeButton, false);
			}
		}

		// Hide address edit action
		if (!multiAddressEnabled) {
			// Hide separator too
			mainToolBar.getComponentAtIndex(mainToolBar.getComponentIndex(addressActionButton) - 1).setVisible(false);
			// Together with the separator hidden just above, this removes the multi-address action
			// from the toolbar. The action is used only when multiple addresses are enabled.
			addressActionButton.setVisible(false);
		}

	}


	/**
	 * 检查特权
	 */
	@Override
	protected void checkPrivileges() throws Exception {
		// A single message holder is passed to every validate call, so after these calls it holds
		// only the message from the last one that set it.
		VariantHolder messageHolder = new VariantHolder();

		// Each privilege is checked by code with Global.UNKNOWN_ID and no first argument. The
		// results set the inherited view, insert, modify and delete flags.
		this.canView = SysUserPaHelper.validate(null, "SYS_UNIT_VIEW", Global.UNKNOWN_ID, messageHolder); //$NON-NLS-1$
		this.canInsert = SysUserPaHelper.validate(null, "SYS_UNIT_ADD", Global.UNKNOWN_ID, messageHolder); //$NON-NLS-1$
		this.canModify = SysUserPaHelper.validate(null, "SYS_UNIT_MODIFY", Global.UNKNOWN_ID, messageHolder); //$NON-NLS-1$
		this.canDelete = SysUserPaHelper.validate(null, "SYS_UNIT_DELETE", Global.UNKNOWN_ID, messageHolder); //$NON-NLS-1$

		// Parameter viewing and modifying reuse the unit view and modify results; they have no
		// privilege codes of their own.
		this.canViewParameter = canView;
		this.canModifyParameter = canModify;
		// Example: if the UNIT_ADDRESS_PRIVILEGE table gives nothing for SYS_UNIT,
		// addressPrivilege is null or empty and everyone may edit addresses. Otherwise that code
		// is validated like the privileges above.
		this.canEditAddress = addressPrivilege == null || addressPrivilege.length() == 0 ? true : SysUserPaHelper.validate(null, addressPrivilege, Global.UNKNOWN_ID, messageHolder);
	}


	/**
	 * 链接数据集
	 */
	@Override
	protected void linkDetailDataSets() {
	}


	/**
	 * 验证主表
	 *
	 * @param row 工作行
	 * @param shadow 备份行
	 * @exception Exception 异常
	 */
	@Override
	protected void validateMaster(ReadWriteRow row, ReadRow shadow) throws Exception {
		// 校验单位代码
		if (row.getString("UNIT_CODE").length() == 0) { //$NON-NLS-1$
			// The checks run in a fixed order and stop at the first failure. Focus moves to the
			// offending field before ColumnRequiredException names the column and component.
			this.unitCodeField.requestFocusInWindow();
			throw new ColumnRequiredException(row.getColumn("UNIT_CODE"), this.unitCodeField); //$NON-NLS-1$
		}

		// 校验单位名称
		if (row.getString("UNIT_NAME").length() == 0) { //$NON-NLS-1$
			this.unitNameField.requestFocusInWindow();
			throw new ColumnRequiredException(row.getColumn("UNIT_NAME"), this.unitNameField); //$NON-NLS-1$
		}

		// The check is on the hidden code column, but the exception names the description column
		// because that is the one the combo box is bound to.
		if (row.isNull("SHARED")) { //$NON-NLS-1$
			this.sharedCombo.requestFocusInWindow();
			throw new ColumnRequiredException(row.getColumn("SHARED_DESC"), this.sharedCombo); //$NON-NLS-1$
		}

		if (row.isNull("UNIT_STATUS")) { //$NON-NLS-1$
			this.unitStatusCombo.requestFocusInWindow();
			throw new ColumnRequiredException(row.getColumn("UNIT_STATUS_DESC"), this.unitStatusCombo); //$NON-NLS-1$
		}

		if (row.isNull("RECRUITABLE")) { //$NON-NLS-1$
			this.recruitableCombo.requestFocusInWindow();
			throw new ColumnRequiredException(row.getColumn("RECRUITABLE_DESC"), this.recruitableCombo); //$NON-NLS-1$
		}
	}


	/**
	 * 列表入口
	 *
	 * @return 布尔标识，始终返回false
	 */
	@Override
	protected boolean listInlet() {
		// The cleaner runs showStatus when the worker finishes and then removes itself, so the
		// status refresh happens once per load.
		this.worker.setCleaner(
			new WireWorker.Cleaner() {
				public void clean() {
					worker.setCleaner(null);
					showStatus();
				}
			});

		// refresh goes through pfProvider to profileBean.read, which lists the parameters for the
		// UNIT_ID on the current master row.
		this.unitPfDataSet.refresh();

		// Returns false; the load goes through the refresh above, and the cleaner registered
		// before it refreshes the status.
		return false;
	}


	/**
	 * 清除入口
	 */
	@Override
	protected void clearInlet() {
		// Clears the parameter rows locally without contacting the server.
		this.unitPfDataSet.empty();
	}


	/**
	 * 刷新入口
	 */
	@Override
	public boolean flushInlet() {
		// Uses the same self-removing cleaner as listInlet, so showStatus runs once after the save
		// finishes.
		this.worker.setCleaner(
			new WireWorker.Cleaner() {
				public void clean() {
					worker.setCleaner(null);
					showStatus();
				}
			});

		// saveChanges sends the changed rows through pfResolver to profileBean.write; the store
		// listener then clears the inlet modified flag.
		this.unitPfDataSet.saveChanges();

		return false;
	}


	/**
	 * 显示状态
	 */
	@Override
	protected void showStatus() {
		// The inherited status is set first, then the two frame-specific actions.
		super.showStatus();

		// eb is true only when the master dataset has rows and no unsaved master changes.
		boolean eb = !masterDataSet.isEmpty() && !this.isModified();

		this.paramAction.setEnabled(!eb || !this.canViewParameter);
		// The enabled state that stands is eb && canViewParameter. Example: a user with view
		// rights who has unsaved master edits sees the parameter action disabled.
		this.paramAction.setEnabled(eb && this.canViewParameter);

		this.addressAction.setEnabled(!eb || !multiAddressEnabled);
		// The enabled state that stands is eb && multiAddressEnabled, so the address dialog can be
		// opened only on a saved row with multiple addresses on.
		this.addressAction.setEnabled(eb && multiAddressEnabled);
	}


	/**
	 * 显示入口状态
	 */
	@Override
	public void showInletStatus() {
		// The parameter toggle is disabled while the inlet has unsaved edits, so the panel cannot
		// be hidden with pending parameter changes.
		this.paramAction.setEnabled(this.canViewParameter && !this.isInletModified());

		this.saveAction.setEnabled(!this.isInletModified());
		// The enabled state that stands is isInletModified(), so save and cancel are enabled only
		// when there is something to save or discard.
		this.saveAction.setEnabled(this.isInletModified());

		this.cancelAction.setEnabled(!this.isInletModified());
		this.cancelAction.setEnabled(this.isInletModified());

		// Disable parameter input if master is not saved
		this.tableScrollPane.setEnabled(!this.isModified() && this.canModifyParameter);
		// Parameters can be edited only when the master row has no pending changes and the user
		// holds modify privilege.
		this.unitPfTable.setEnabled(!this.isModified() && this.canModifyParameter);

		// Show the line count
		this.lineCountValue.setText(String.valueOf(this.unitPfDataSet.getRowCount()));
	}


	/**
	 * Prepare conditions
	 */
	@Override
	protected void prepareConditions() {
		// Attaches one picker to the LM_CODE, CTRL_UNIT_CODE and OPR_CODE condition items. The
		// item name chooses which selection dialog opens and which code field is read back.
		ConditionItemsHelper.bindPicker(
			conditionItems, new String[]{"LM_CODE", "CTRL_UNIT_CODE", "OPR_CODE"}, //$NON-NLS-1$
			new ConditionValuePickable() {
				public boolean pick(ConditionItem item, VariantHolder<Object> value) {
					Object v = null;
					RecordSet recordSet;
					String s = item.name;
					// The owner id comes from the consumer environment and is passed only to the
					// owner personnel dialog for OPR_CODE.
					BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"); //$NON-NLS-1$

					if (s.equals("CTRL_UNIT_CODE")) {
						// A null result means the dialog was cancelled and v stays null.
						if ((recordSet = SysUnitSelectDialog.select(SysUnitFrame.this, null, true, false)) != null) {
							int rc = recordSet.recordCount();

							// Several selections become an array of codes. Example: picking 3
							// units gives a String[3] in selection order; otherwise the code of
							// record 0 is used.
							if (rc > 1) {
								String[] ss = new String[rc];

								for (int i = 0; i < rc; i++) {
									ss[i] = recordSet.getRecord(i).getField("UNIT_CODE").getString(); //$NON-NLS-1$
								}
								v = ss;
							} else {
								v = recordSet.getRecord(0).getField("UNIT_CODE").getString(); //$NON-NLS-1$
							}
						}
					} else if (s.equals("LM_CODE")) {
						// LM and operator conditions read PRSNL_CODE, while the control unit
						// condition reads UNIT_CODE.
						if ((recordSet = SysPersonnelSelectDialog.select(SysUnitFrame.this, null, true, true)) != null) {
							int rc = recordSet.recordCount();

							if (rc > 1) {
								String[] ss = new String[rc];

								for (int i = 0; i < rc; i++) {
									ss[i] = recordSet.getRecord(i).getField("PRSNL_CODE").getString(); //$NON-NLS-1$
								}
								v = ss;
							} else {
								v = recordSet.getRecord(0).getField("PRSNL_CODE").getString(); //$NON-NLS-1$
							}
						}
					} else if (s.equals("OPR_CODE")) {
						// Unlike the other two dialogs, this one also receives the owner id taken
						// from the environment.
						if ((recordSet = SysOwnerPersonnelSelectDialog.select(SysUnitFrame.this, ownerId, null, true, true)) != null) {
							int rc = recordSet.recordCount();

							if (rc > 1) {
								String[] ss = new String[rc];

								for (int i = 0; i < rc; i++) {
									ss[i] = recordSet.getRecord(i).getField("PRSNL_CODE").getString(); //$NON-NLS-1$
								}
								v = ss;
							} else {
								v = recordSet.getRecord(0).getField("PRSNL_CODE").getString(); //$NON-NLS-1$
							}
						}
					}

					// The holder is written only when something was picked, so a cancelled dialog
					// or an unhandled item name leaves the condition value as it was.
					if (v != null) {
						value.value = v;
					}

					// Returning false tells the caller that no value was picked.
					return v != null;
				}
			});
	}


	/**
	 * 聚合窗口参数操作类
	 *
	 */
	private class UnitPfAction extends AbstractAction {
		/**
		 * The caption and tooltip come from the SYS_PARAMETER caption.
		 */
		UnitPfAction() {
			super(DataModel.getDefault().getCaption("SYS_PARAMETER"), null); //$NON-NLS-1$

			// The icon resource is loaded only outside a visual designer.
			if (!Beans.isDesignTime()) {
				putValue(
					AbstractAction.SMALL_ICON,
					new ImageIcon(
						getClass().getClassLoader().getResource(
							"com/jalratro/workbench/resources/buttons/parameter.png"))); //$NON-NLS-1$
			}

			putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SYS_PARAMETER")); //$NON-NLS-1$
		}

		/**
		 * 当操作发生时执行
		 */
		public void actionPerformed(ActionEvent ev) {
			// Each press flips the inlet panel's visibility and syncs the toggle button to match,
			// so the button reflects the result even when the action is triggered some other way.
			inletPanel.setVisible(!inletPanel.isVisible());
			paramToggle.setSelected(inletPanel.isVisible());

			// The right side of contentPane is cleared and set to inletPanel again only when the
			// panel is visible, so a hidden panel leaves no empty space.
			contentPane.setRightComponent(null);

			if (inletPanel.isVisible()) {
				contentPane.setRightComponent(inletPanel);
			}

			// Resets the split to the preferred sizes, including the tableScrollPane size set in
			// initComponents.
			contentPane.resetToPreferredSizes();

			// showInletStatus refreshes the save and cancel states and the row count before the
			// frame is packed to its new content.
			showInletStatus();
			pack();
		}
	}


	/**
	 * 单位参数保存操作类
	 *
	 */
	private class UnitPfSaveAction extends AbstractAction {
		UnitPfSaveAction() {
			super(DataModel.getDefault().getCaption("SAVE"), null); //$NON-NLS-1$

			if (!Beans.isDesignTime()) {
				putValue(
					AbstractAction.SMALL_ICON,
					new ImageIcon(
						getClass().getClassLoader().getResource(
							"com/jalratro/workbench/resources/buttons/saveDetail.png"))); //$NON-NLS-1$
			}

			putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SAVE")); //$NON-NLS-1$
		}

		/**
		 * 当操作发生时执行
		 */
		public void actionPerformed(ActionEvent ev) {
			// Saves the same way flushInlet does, but registers no cleaner, so showStatus is not
			// called afterwards.
			unitPfDataSet.saveChanges();
		}
	}


	/**
	 * 单位参数取消操作类
	 *
	 */
	private class UnitPfCancelAction extends AbstractAction {
		UnitPfCancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null); //$NON-NLS-1$

			if (!Beans.isDesignTime()) {
				putValue(
					AbstractAction.SMALL_ICON,
					new ImageIcon(
						this.getClass().getClassLoader().getResource(
							"com/jalratro/workbench/resources/buttons/cancel.png"))); //$NON-NLS-1$
			}

			putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CANCEL")); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent ev) {
			// cancel drops the pending edit of the current row, and reset returns the dataset to
			// its last loaded or saved state.
			unitPfDataSet.cancel();
			unitPfDataSet.reset();
			// The modified flag is cleared here directly; the store listener clears it only after
			// a save.
			setInletModified(false);
		}
	}


	/**
	 * 单位地址操作类
	 *
	 */
	private class UnitAddressAction extends AbstractAction {
		UnitAddressAction() {
			super(DataModel.getDefault().getPopUp("SYS_UNIT.ADDRESS"), null); //$NON-NLS-1$

			if (!Beans.isDesignTime()) {
				putValue(
					AbstractAction.SMALL_ICON,
					new ImageIcon(
						getClass().getClassLoader().getResource(
							"com/jalratro/workbench/resources/buttons/link.png"))); //$NON-NLS-1$
			}

			putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getPopUp("SYS_UNIT.ADDRESS")); //$NON-NLS-1$
		}

		/**
		 * 当操作发生时执行
		 */
		public void actionPerformed(ActionEvent ev) {
			// The dialog gets the current UNIT_ID, is editable only when the user may both modify
			// units and edit addresses, and allows manual entry unless manual editing is disabled.
			HashMap<String, Object> address = SysUnitAddressDialog.edit(
					SysUnitFrame.this,
					masterDataSet.getBigDecimal("UNIT_ID"), //$NON-NLS-1$
					canModify && canEditAddress,
					!addressManualDisabled);

			// A null map means the dialog was cancelled, and the master row is left untouched.
			if (address == null) {
				return;
			}

			// masterLoading and disabled dataset events keep the writes below from being treated
			// as user edits. The finally block restores both, even if a write throws.
			masterLoading = true;
			masterDataSet.enableDataSetEvents(false);

			try {
				Variant value = new Variant();
				Variant currentValue = new Variant();
				boolean changed = false;

				// Only keys that match a master column are applied; any other key in the returned
				// map is ignored.
				for (String fieldName : address.keySet()) {
					if (masterDataSet.hasColumn(fieldName) == null) {
						continue;
					}

					// The dialog value is converted to the column's data type before the
					// comparison, so an equal value held as a different Java type does not count
					// as a change.
					value.setAsObject(address.get(fieldName), masterDataSet.getColumn(fieldName).getDataType());
					masterDataSet.getVariant(fieldName, currentValue);

					// Example: if CITY comes back unchanged and only POSTCODE differs, only
					// POSTCODE is loaded and changed becomes true.
					if (!value.equals(currentValue)) {
						masterDataSet.loadValue(fieldName, value);
						changed = true;
					}
				}

				// Post stores the row, and mergeChanges(true) accepts the values as the row's
				// unchanged state, so they do not count as pending master edits.
				if (changed) {
					masterDataSet.post();
					masterDataSet.mergeChanges(true);
				}
			} finally {
				masterLoading = false;
				masterDataSet.enableDataSetEvents(true);
			}

		}
	}


	/**
	 * 主表数据集编辑监听类
	 *
	 */
	private class MasterDataSetEditListener extends EditAdapter {
		public void inserted(DataSet ds) {
			// New rows get fixed codes for the three columns validateMaster requires. Template
			// values copied below can overwrite them.
			ds.setString("UNIT_STATUS", "A"); //$NON-NLS-1$ //$NON-NLS-2$
			ds.setString("SHARED", "T"); //$NON-NLS-1$ //$NON-NLS-2$
			ds.setString("RECRUITABLE", "T"); //$NON-NLS-1$ //$NON-NLS-2$

			// Only record 0 of the template is used. Its fields are applied in the template's
			// field order.
			if (templetRecordSet != null) {
				Record record = templetRecordSet.getRecord(0);

				// Each template field is copied unless it is one of the skipped fields below.
				for (int i = 0; i < record.fieldCount(); i++) {
					String fieldName = record.getFormat().getFields().get(i).getName();

					// The unit's own id, code, name, operator and update time are never taken from
					// the template, and neither is any field with no matching column.
					if (fieldName.equals("UNIT_ID") || //$NON-NLS-1$
						fieldName.equals("UNIT_CODE") || //$NON-NLS-1$
						fieldName.equals("UNIT_NAME") || //$NON-NLS-1$
						fieldName.equals("OPR_ID") || //$NON-NLS-1$
						fieldName.equals("OPR_CODE") || //$NON-NLS-1$
						fieldName.equals("OPR_NAME") || //$NON-NLS-1$
						fieldName.equals("UPD_TIME") || //$NON-NLS-1$
						ds.hasColumn(fieldName) == null) {
						continue;
					}

					// The template field is converted to the target column's data type before it
					// is set.
					ds.setVariant(
						fieldName,
						DataSetHelper.getValueFromField(
							ds.getColumn(fieldName).getDataType(), record.getField(fieldName)));
				}
			}
		}
	}


	/**
	 * 主表单位代码栏改变监听类
	 *
	 */
	private class MasterDataSetUnitCodeColumnChangeListener extends ColumnChangeAdapter {

		/**
		 * 校验方法
		 */
		public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
			// The rule is checked only when a rule is configured and the trimmed new value differs
			// from the current code. Example: current A01 and new " A01 " compare equal after
			// trimming, so no check is made.
			if (unitCodeRule != null && unitCodeRule.length() > 0 && !masterDataSet.getString("UNIT_CODE").equals(newValue.getString().trim())) { //$NON-NLS-1$
				// The rule is compiled again on every check, and matches() requires the whole
				// trimmed code to fit the pattern.
				unitCodePattern = Pattern.compile(unitCodeRule);

				if (!unitCodePattern.matcher(newValue.getString().trim()).matches()) {
					throw new Exception(
						MessageFormat.format(
							DataModel.getDefault().getSentence("MSG_FIELD_IS_INVALID"), //$NON-NLS-1$
							DataModel.getDefault().getCaption("SYS_UNIT.UNIT_CODE"))); //$NON-NLS-1$
				}
			}

			// Whether or not a rule was checked, the stored value is the trimmed one.
			newValue.setString(newValue.getString().trim());
		}
	}


	/**
	 * 主表控制单位代码栏改变监听类
	 *
	 */
	private class MasterDataSetCtrlUnitCodeColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet ds, Column column, Variant value) {
			// An empty code clears the code, id and name together, so no stale control-unit id
			// survives a cleared field.
			if (value.getString().length() == 0) {
				value.setNull(Variant.ASSIGNED_NULL);
				ds.setAssignedNull("CTRL_UNIT_ID"); //$NON-NLS-1$
				ds.setAssignedNull("CTRL_UNIT_NAME"); //$NON-NLS-1$
			} else {
				// A record left by the picker is reused only when its UNIT_CODE equals the entered
				// value; otherwise the code is looked up remotely.
				if (ctrlUnitRecord == null || !ctrlUnitRecord.getField("UNIT_CODE").getString().equals(value.getString())) { //$NON-NLS-1$

					VariantHolder srHolder = new VariantHolder();
					srHolder.value = new TransientRecordSet();
					VariantHolder messageHolder = new VariantHolder();

					try {
						// A false result turns the helper's message into an exception, which the
						// catch below wraps.
						if (!SysUnitHelper.get(null, value.toString(), null, true, SysUnitFrame.this, srHolder, messageHolder)) {
							throw new Exception((String)messageHolder.value);
						}

						// The first record of the result is used, and its UNIT_CODE replaces the
						// entered value.
						ctrlUnitRecord = ((RecordSet)srHolder.value).getRecord(0);
						value.setString(ctrlUnitRecord.getField("UNIT_CODE").getString()); //$NON-NLS-1$
					} catch (Exception e) {
						// Any failure becomes a DataAwareException with code 1004 that names the
						// column and the code field, so the value is rejected.
						throw new DataAwareException(
							1004,
							e.getMessage(), column, ctrlUnitCodeField);
					}
				}

				// The id and name come from the resolved record, whether it was looked up or taken
				// from the picker.
				ds.setBigDecimal("CTRL_UNIT_ID", ctrlUnitRecord.getField("UNIT_ID").getNumber()); //$NON-NLS-1$ //$NON-NLS-2$
				ds.setString("CTRL_UNIT_NAME", ctrlUnitRecord.getField("UNIT_NAME").getString()); //$NON-NLS-1$ //$NON-NLS-2$
				// Cleared after use, so the next typed code always goes through a fresh lookup.
				ctrlUnitRecord = null;
			}
		}
	}


	/**
	 * 主表控制单位代码栏自定义编辑监听类
	 *
	 */
	private class MasterDataSetCtrlUnitCodeColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet;

			// A null from the domain selection means it was cancelled, and the column keeps its
			// value.
			if ((recordSet = new SysDomainFrame().select(SysUnitFrame.this, null, false)) != null) {
				// Keeping the picked record lets the change listener skip the remote lookup when
				// the returned code is validated.
				ctrlUnitRecord = recordSet.getRecord(0);
				Variant value = new Variant(Variant.STRING);
				value.setString(ctrlUnitRecord.getField("UNIT_CODE").getString()); //$NON-NLS-1$
				return value;
			} else {
				return null;
			}
		}
	}


	/**
	 * 主表负责人代码栏自定义编辑监听类
	 *
	 */
	private class MasterDataSetLmCodeColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column column) {

			RecordSet recordSet;

			// Only the picked PRSNL_CODE is returned. The LM change listener then looks up the id
			// and name remotely, since there is no cached record here.
			if ((recordSet = SysPersonnelSelectDialog.select(SysUnitFrame.this, null, false, true)) != null) {
				Variant value = new Variant(Variant.STRING);
				value.setString(recordSet.getRecord(0).getField("PRSNL_CODE").getString()); //$NON-NLS-1$
				return value;
			} else {
				return null;
			}
		}
	}


	/**
	 * 主表负责人代码栏改变监听类
	 *
	 */
	private class MasterDataSetLmCodeColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet ds, Column column, Variant value) {
			// An empty code clears LM_ID and LM_NAME along with the code itself.
			if (value.getString().length() == 0) {
				value.setNull(Variant.ASSIGNED_NULL);
				ds.setAssignedNull("LM_ID"); //$NON-NLS-1$
				ds.setAssignedNull("LM_NAME"); //$NON-NLS-1$
			} else {
				VariantHolder srHolder = new VariantHolder();
				srHolder.value = new TransientRecordSet();
				VariantHolder messageHolder = new VariantHolder();

				try {
					// Every non-empty value is resolved remotely; a false result is turned into an
					// exception with the helper's message.
					if (!SysPersonnelHelper.get(null, value.toString(), null, true, SysUnitFrame.this, srHolder, messageHolder)) {
						throw new Exception((String)messageHolder.value);
					}

					RecordSet recordSet = (RecordSet)srHolder.value;

					// LM_ID and LM_NAME come from the first record, and the code is replaced by
					// the record's PRSNL_CODE.
					ds.setBigDecimal("LM_ID", recordSet.getRecord(0).getField("PRSNL_ID").getNumber()); //$NON-NLS-1$ //$NON-NLS-2$
					ds.setString("LM_NAME", recordSet.getRecord(0).getField("FULL_NAME").getString()); //$NON-NLS-1$ //$NON-NLS-2$
					// Any failure is wrapped as a DataAwareException with code 1004 that points at
					// lmCodeField.
					value.setString(recordSet.getRecord(0).getField("PRSNL_CODE").getString()); //$NON-NLS-1$
				} catch (Exception e) {
					throw new DataAwareException(
						1004,
						e.getMessage(), column, lmCodeField);
				}
			}
		}
	}


	/**
	 * 主表地址栏自定义编辑监听类
	 *
	 */
	private class MasterDataSetAddressColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column column) {
			// A semicolon-separated list of the columns that getAddress reads into the editor and
			// setAddress writes back.
			String columnNames = "POSTCODE;PROVINCE;CITY;DISTRICT;ADDRESS"; //$NON-NLS-1$
			HashMap address =
					AddressEditor.defaultEditor.edit(
						SysUnitFrame.this, "SYS_UNIT.ADDRESS", //$NON-NLS-1$
						AddressEditor.getAddress(ds, columnNames));

			if (address == null) {
				return null;
			} else {
				// All five address columns are written from the editor's map before the value for
				// this cell is built.
				AddressEditor.setAddress(ds, columnNames, address);

				Variant value = new Variant();
				// Returns the column's value as setAddress just wrote it, so the custom edit
				// result matches what is already in the row.
				value.setString(ds.getString(column.getColumnName()));
				return value;
			}
		}
	}


	/**
	 * 单位档案参数数据集编辑监听类
	 *
	 */
	private class UnitPfDataSetEditListener extends EditAdapter {
		public void modifying(DataSet ds) {
			// Any change to a parameter row marks the inlet as modified, which enables save and
			// cancel.
			setInletModified(true);
		}
	}


	/**
	 * 单位档案参数数据集保存监听类
	 *
	 */
	private class UnitPfDataSetStoreListener implements StoreListener {
		public void dataStored(StoreEvent ev) {
			// Runs after a successful save, so the parameter panel no longer reports pending
			// edits.
			setInletModified(false);
		}
	}


	/**
	 * 单位档案参数数据集加载监听类
	 *
	 */
	private class UnitPfDataSetLoadListener implements LoadListener {
		public void dataLoaded(LoadEvent ev) {
			// After a load the panel is not modified, and the status refresh also updates the row
			// count.
			setInletModified(false);
			showInletStatus();
		}
	}


	/**
	 * 单位档案参数数据集单位参数值栏改变监听类
	 *
	 */
	private class UnitPfDataSetUnitParmValColumnChangeListener extends ColumnChangeAdapter {
		public void changed(DataSet ds, Column column, Variant value) {
			// Example: with DFLT_PARM_VAL 10, clearing the unit value gives PARM_VAL 10, and
			// entering 20 gives PARM_VAL 20.
			if (value.getString().length() == 0) {
				ds.setString("PARM_VAL", ds.getString("DFLT_PARM_VAL")); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				ds.setString("PARM_VAL", value.getString()); //$NON-NLS-1$
			}
		}
	}


	/**
	 * 系统单位配置档案Bean定义
	 *
	 */
	private class SysUnitProfileBean implements RecordSetReader, DeltaRecordSetWriter {
		public RecordSet read() throws RemoteException {
			VariantHolder recordSetHolder = new VariantHolder();
			VariantHolder fpHolder = new VariantHolder();
			recordSetHolder.value = new TransientRecordSet();

			// A new stub is made on each call. The list uses the UNIT_ID of the current master
			// row, so read depends on which master row is current.
			SysUnitProfile unitProfile = (SysUnitProfile)(new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(SysUnitProfile.class);
			// On failure, the message in fpHolder becomes a RemoteException that the provider
			// passes on.
			if (unitProfile.list(masterDataSet.getBigDecimal("UNIT_ID"), recordSetHolder, fpHolder)) { //$NON-NLS-1$
				return (RecordSet)recordSetHolder.value;
			} else {
				throw new RemoteException((String)fpHolder.value);
			}
		}

		public DeltaRecordSet write(DeltaRecordSet deltaRecordSet) throws RemoteException {
			VariantHolder recordSetHolder = new VariantHolder();
			VariantHolder fpHolder = new VariantHolder();

			SysUnitProfile unitProfile = (SysUnitProfile)(new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(SysUnitProfile.class);
			// flush sends the delta for the current unit and returns the delta that the server
			// puts in recordSetHolder; failure raises RemoteException with the server's message.
			if (unitProfile.flush(masterDataSet.getBigDecimal("UNIT_ID"), deltaRecordSet, recordSetHolder, fpHolder)) { //$NON-NLS-1$
				return (DeltaRecordSet)recordSetHolder.value;
			} else {
				throw new RemoteException((String)fpHolder.value);
			}
		}
	}

}
