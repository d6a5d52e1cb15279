/*
 * Provides the window for browsing and editing personnel records, with a side panel for each
 * person's own parameter values. The inherited master data set is bound to fields on three tabs,
 * and its columns use pick lists for coded values. A custom editor fills the address fields, and a
 * control-unit lookup fills the unit's id and name. prepareData fetches code lists, an optional
 * template person and address settings, and prepared turns those into pick-list rows and disabled
 * widgets; checkPrivileges sets the rights flags that showStatus and the address handling read.
 * The parameter panel loads and saves through profileBean, always for the master row's current
 * PRSNL_ID.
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
import com.jalratro.workbench.config.intf.SysPersonnelProfile;
import com.jalratro.workbench.document.intf.SysPersonnel;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysDomainFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.security.intf.SysDomain;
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
import java.util.Set;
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
 * Fills in the hooks of MasterDetailFrame. Fields used here but not declared, such as
 * masterDataSet, worker, inletPanel, mainToolBar, contentPane, masterComponents and
 * conditionItems, are inherited from it.
 */
public class SysPersonnelFrame extends MasterDetailFrame {
	/**
	 * Shows or hides the parameter panel; showStatus and showInletStatus switch it on and off.
	 */
	private SysPersonnelFrame.PrsnlPfAction paramAction = new SysPersonnelFrame.PrsnlPfAction();
	/**
	 * Save and cancel act only on inletDataSet, never on the master row.
	 */
	private SysPersonnelFrame.PrsnlPfSaveAction saveAction = new SysPersonnelFrame.PrsnlPfSaveAction();
	private SysPersonnelFrame.PrsnlPfCancelAction cancelAction = new SysPersonnelFrame.PrsnlPfCancelAction();
	/**
	 * Opens the multi-address dialog; prepared hides its button unless multiple addresses are
	 * enabled.
	 */
	private PersonnelAddressAction addressAction = new PersonnelAddressAction();
	private JdbButton addressFindButton;
	private JPanel addressPanel;
	private JPanel formFillerPanel;
	private JScrollPane remarksScrollPane;
	/**
	 * Holds the parameter rows of the person on the current master row; its provider and resolver
	 * both go through profileBean.
	 */
	private StorageDataSet inletDataSet;
	private JLabel lineCountValue;
	private JLabel lineCountLabel;
	private JPanel inletStatusPanel;
	private JdbTable inletTable;
	private TableScrollPane inletTableScrollPane;
	private JButton cancelButton;
	private JButton saveButton;
	private JToolBar inletToolBar;
	private JToggleButton paramToggleButton;
	private JPanel basicFillPanel;
	private JPanel contactFillPanel;
	private JdbTextField seqNumField;
	private JLabel seqNumLabel;
	private JdbComboBox genderComboBox;
	private JLabel genderLabel;
	private JLabel updTimeLabel;
	private JdbLabel updTimeValueLabel;
	private JdbLabel oprNameLabel;
	private JdbLabel oprCodeLabel;
	private JLabel oprLabel;
	private JdbComboBox prsnlStatusComboBox;
	private JLabel prsnlStatusLabel;
	private JdbComboBox sharedComboBox;
	private JLabel sharedLabel;
	private JdbTextField idNumField;
	private JLabel idNumLabel;
	private JdbComboBox idTypeComboBox;
	private JLabel idTypeLabel;
	private JdbTextField givenNameField;
	private JLabel givenNameLabel;
	private JdbTextField surnameField;
	private JLabel surnameLabel;
	private JdbTextField addressField;
	private JLabel addressLabel;
	private JdbTextField postcodeField;
	private JLabel postcodeLabel;
	private JdbTextField emailField;
	private JLabel emailLabel;
	private JdbTextField faxField;
	private JLabel faxLabel;
	private JLabel homeNumLabel;
	private JdbTextField homeNumField;
	private JLabel mobileNumLabel;
	private JdbTextField mobileNumField;
	private JLabel officeNumLabel;
	private JdbTextField officeNumField;
	private JLabel tlgpNumLabel;
	private JdbTextField tlgpNumField;
	private JLabel imIdLabel;
	private JdbTextField imIdField;
	private JLabel inputCodeLabel;
	private JdbTextField inputCodeField;
	private JLabel provinceLabel;
	private JdbTextField provinceField;
	private JLabel cityLabel;
	private JdbTextField cityField;
	private JLabel districtLabel;
	private JdbTextField districtField;
	private JLabel ctrlUnitNameLabel;
	private JdbTextField ctrlUnitNameField;
	private JLabel ctrlUnitCodeLabel;
	private JdbTextField ctrlUnitCodeField;
	private JdbButton ctrlUnitButton;
	private JPanel ctrlUnitPanel;
	/**
	 * Passes a control unit from the picker (custom edit) to the code column's validate, which
	 * uses it instead of a remote lookup when the code matches and then clears it.
	 */
	private Record ctrlUnitRecord;
	private JLabel prsnlCodeLabel;
	private JdbTextField prsnlCodeField;
	private JLabel fullNameLabel;
	private JdbTextField fullNameField;
	private JTabbedPane tabbedPane;
	private JPanel basicPanel;
	private JPanel contactPanel;
	private JPanel remarksPanel;
	private JdbTextArea remarksArea;
	/**
	 * These four pick-list sources are filled in prepared, in the order prepareData lists the code
	 * sets.
	 */
	private StorageDataSet genderDataSet;
	private StorageDataSet idTypeDataSet;
	private StorageDataSet prsnlStatusDataSet;
	private StorageDataSet sharedDataSet;
	/**
	 * Toolbar button for editing the multiple addresses of a personnel.
	 */
	private JButton addressActionButton;

	/**
	 * viewAllowed and addressEditAllowed are set by checkPrivileges; addressEditAllowed also reads
	 * addressPrivilegeCode, which prepareData sets.
	 */
	private boolean viewAllowed;
	private boolean addressEditAllowed;

	/**
	 * Modify allowed for normal data of the master table.
	 */
	private boolean modifyAllowed;
	/**
	 * Code of the person whose data seeds new rows; blank means no template, and templetRecordSet
	 * then stays null.
	 */
	private String templetPersonnelCode = "";
	private RecordSet templetRecordSet = null;

	/**
	 * Rule for matching personnel codes.
	 */
	private String personnelCodeRule = "";

	/**
	 * A compiled representation of the personnel code pattern.
	 */
	private Pattern personnelCodePattern;
	/**
	 * Switch to manually disable/enable editing of addresses.
	 */
	private boolean manualAddressEditingDisabled = false;
	/**
	 * Switch to enable multiple addresses associated with one personnel.
	 */
	private boolean multiAddressEnabled = false;
	/**
	 * The name/code of the special privilege to edit personnel addresses.
	 */
	private String addressPrivilegeCode = null;
	/**
	 * One bean serves both directions: profileProvider calls its read and profileResolver calls
	 * its write.
	 */
	private SysPersonnelProfileBean profileBean = new SysPersonnelProfileBean();
	private RecordSetProvider profileProvider = new RecordSetProvider(profileBean, worker);
	private DeltaRecordSetResolver profileResolver = new DeltaRecordSetResolver(profileBean, worker);

	/**
	 * Sets up a fixed-size window whose form pane shows no bottom area: an empty panel is put
	 * there and hidden.
	 */
	public SysPersonnelFrame() {
		this.setBounds(0, 0, 700, 500);
		this.formPane.setBottomComponent(new JPanel());
		this.formPane.getBottomComponent().setVisible(false);
		this.formPane.setBorder(new EmptyBorder(0, 0, 0, 0));

		// A failure while building components is printed and swallowed, so the frame is still
		// created, possibly with part of its widgets missing.
		try {
			this.initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.pack();
		// Registered after the columns exist, so each inserted master row gets its defaults and
		// template values.
		this.masterDataSet.addEditListener(new SysPersonnelFrame.MasterDataSetEditListener());
	}

	/**
	 * Defines the master and parameter columns, then builds the tabs, toolbars and footer bound to
	 * them. The four pick-list data sets are created first because the PickListDescriptors below
	 * refer to them; they stay empty until prepared loads them. Each column takes its type and
	 * caption from a "TABLE.COLUMN" model name.
	 */
	private void initComponents() throws Exception {
		this.sharedDataSet = new StorageDataSet();
		this.prsnlStatusDataSet = new StorageDataSet();
		this.genderDataSet = new StorageDataSet();
		this.idTypeDataSet = new StorageDataSet();
		Column prsnlIdColumn = new Column();
		prsnlIdColumn.setModel("SYS_PRSNL.PRSNL_ID");
		prsnlIdColumn.setVisible(0);
		Column prsnlCodeColumn = new Column();
		// Checks a new personnel code against the configured matching rule and trims it before it
		// is stored.
		prsnlCodeColumn.addColumnChangeListener(new SysPersonnelFrame.MasterDataSetPrsnlCodeColumnChangeListener());
		prsnlCodeColumn.setModel("SYS_PRSNL.PRSNL_CODE");
		prsnlCodeColumn.setHeaderForeground(SystemColor.activeCaption);
		Column surnameColumn = new Column();
		surnameColumn.setModel("SYS_PRSNL.SURNAME");
		surnameColumn.setVisible(0);
		Column givenNameColumn = new Column();
		givenNameColumn.setModel("SYS_PRSNL.GIVEN_NAME");
		givenNameColumn.setVisible(0);
		Column fullNameColumn = new Column();
		fullNameColumn.setModel("SYS_PRSNL.FULL_NAME");
		Column genderColumn = new Column();
		genderColumn.setModel("SYS_PRSNL.GENDER");
		genderColumn.setVisible(0);
		Column genderDescColumn = new Column();
		genderDescColumn.setModel("SYS_CODE_DESC.GENDER_DESC");
		// Choosing a description here copies the chosen row's CODE into the hidden GENDER column
		// and shows its DESCRIPTION; the final true keeps the value limited to the listed codes.
		// The ID type, shared and status columns below follow the same pattern.
		genderDescColumn.setPickList(new PickListDescriptor(this.genderDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "GENDER" }, "DESCRIPTION", true));
		Column idTypeColumn = new Column();
		idTypeColumn.setModel("SYS_PRSNL.ID_TYPE");
		idTypeColumn.setVisible(0);
		Column idTypeDescColumn = new Column();
		idTypeDescColumn.setModel("SYS_CODE_DESC.ID_TYPE_DESC");
		idTypeDescColumn.setPickList(new PickListDescriptor(this.idTypeDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "ID_TYPE" }, "DESCRIPTION", true));
		Column idNumColumn = new Column();
		idNumColumn.setModel("SYS_PRSNL.ID_NUM");
		Column officeNumColumn = new Column();
		officeNumColumn.setModel("SYS_PRSNL.OFFICE_NUM");
		Column mobileNumColumn = new Column();
		mobileNumColumn.setModel("SYS_PRSNL.MOBILE_NUM");
		Column homeNumColumn = new Column();
		homeNumColumn.setModel("SYS_PRSNL.HOME_NUM");
		Column faxNumColumn = new Column();
		faxNumColumn.setModel("SYS_PRSNL.FAX_NUM");
		Column tlgpNumColumn = new Column();
		tlgpNumColumn.setModel("SYS_PRSNL.TLGP_NUM");
		Column emailAddrColumn = new Column();
		emailAddrColumn.setModel("SYS_PRSNL.EMAIL_ADDR");
		new Column().setModel("SYS_PRSNL.IM_ID");
		Column postcodeColumn = new Column();
		postcodeColumn.setModel("SYS_PRSNL.POSTCODE");
		Column provinceColumn = new Column();
		provinceColumn.setModel("SYS_PRSNL.PROVINCE");
		Column cityColumn = new Column();
		cityColumn.setModel("SYS_PRSNL.CITY");
		Column districtColumn = new Column();
		districtColumn.setModel("SYS_PRSNL.DISTRICT");
		Column addressColumn = new Column();
		// Editing the address column opens the address editor, which writes all five address
		// columns at once.
		addressColumn.setCustomEditable(true);
		addressColumn.addColumnCustomEditListener(new SysPersonnelFrame.MasterDataSetAddressColumnCustomEditListener());
		addressColumn.setModel("SYS_PRSNL.ADDRESS");
		Column sharedColumn = new Column();
		sharedColumn.setModel("SYS_PRSNL.SHARED");
		sharedColumn.setVisible(0);
		Column sharedDescColumn = new Column();
		sharedDescColumn.setModel("SYS_CODE_DESC.SHARED_DESC");
		sharedDescColumn.setPickList(new PickListDescriptor(this.sharedDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "SHARED" }, "DESCRIPTION", true));
		Column ctrlUnitIdColumn = new Column();
		ctrlUnitIdColumn.setModel("SYS_PRSNL.CTRL_UNIT_ID");
		ctrlUnitIdColumn.setVisible(0);
		Column ctrlUnitCodeColumn = new Column();
		ctrlUnitCodeColumn.setModel("CTRL_UNIT.CTRL_UNIT_CODE");
		// The code can be picked from the domain frame or typed; in either case the change
		// listener fills the hidden CTRL_UNIT_ID and the read-only name.
		ctrlUnitCodeColumn.setCustomEditable(true);
		ctrlUnitCodeColumn.addColumnCustomEditListener(new SysPersonnelFrame.MasterDataSetCtrlUnitCodeColumnCustomEditListener());
		ctrlUnitCodeColumn.addColumnChangeListener(new SysPersonnelFrame.MasterDataSetCtrlUnitCodeColumnChangeListener());
		ctrlUnitCodeColumn.setVisible(0);
		Column ctrlUnitNameColumn = new Column();
		ctrlUnitNameColumn.setModel("CTRL_UNIT.CTRL_UNIT_NAME");
		ctrlUnitNameColumn.setVisible(0);
		Column inputCodeColumn = new Column();
		inputCodeColumn.setModel("SYS_PRSNL.INPUT_CODE");
		Column seqNumColumn = new Column();
		seqNumColumn.setModel("SYS_PRSNL.SEQ_NUM");
		Column prsnlStatusColumn = new Column();
		prsnlStatusColumn.setModel("SYS_PRSNL.PRSNL_STATUS");
		prsnlStatusColumn.setVisible(0);
		Column prsnlStatusDescColumn = new Column();
		prsnlStatusDescColumn.setModel("SYS_CODE_DESC.PRSNL_STATUS_DESC");
		prsnlStatusDescColumn.setPickList(new PickListDescriptor(this.prsnlStatusDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "PRSNL_STATUS" }, "DESCRIPTION", true));
		Column oprIdColumn = new Column();
		oprIdColumn.setModel("SYS_PRSNL.OPR_ID");
		oprIdColumn.setVisible(0);
		Column oprCodeColumn = new Column();
		oprCodeColumn.setModel("OPR.OPR_CODE");
		Column oprNameColumn = new Column();
		oprNameColumn.setModel("OPR.OPR_NAME");
		Column updTimeColumn = new Column();
		updTimeColumn.setModel("SYS_PRSNL.UPD_TIME");
		Column remarksColumn = new Column();
		remarksColumn.setModel("SYS_PRSNL.REMARKS");
		// The order of this array is the column order of the master data set and of the list
		// table.
		this.masterDataSet
				.setColumns(new Column[] { prsnlIdColumn, prsnlCodeColumn, surnameColumn, givenNameColumn, fullNameColumn, genderColumn, genderDescColumn, idTypeColumn, idTypeDescColumn, idNumColumn, officeNumColumn,
						mobileNumColumn, homeNumColumn, faxNumColumn, tlgpNumColumn, emailAddrColumn, postcodeColumn, provinceColumn, cityColumn, districtColumn, addressColumn, ctrlUnitIdColumn, ctrlUnitCodeColumn,
						ctrlUnitNameColumn, sharedColumn, sharedDescColumn, inputCodeColumn, seqNumColumn, prsnlStatusColumn, prsnlStatusDescColumn, remarksColumn, oprIdColumn, oprCodeColumn, oprNameColumn, updTimeColumn });
		// The load, store and edit listeners keep the inlet-modified flag and the status line in
		// step with this data set.
		this.inletDataSet = new StorageDataSet();
		this.inletDataSet.addLoadListener(new SysPersonnelFrame.PrsnlPfDataSetLoadListener());
		this.inletDataSet.addStoreListener(new SysPersonnelFrame.PrsnlPfDataSetStoreListener());
		this.inletDataSet.addEditListener(new SysPersonnelFrame.PrsnlPfDataSetEditListener());
		this.inletDataSet.setProvider(this.profileProvider);
		this.inletDataSet.setResolver(this.profileResolver);
		// Insert and delete are off, so users can only change values on the parameter rows the
		// server returns.
		this.inletDataSet.setEnableDelete(false);
		this.inletDataSet.setEnableInsert(false);
		// Lets refresh fetch through profileBean.read.
		this.profileProvider.setEnabled(true);
		Column parmIdColumn = new Column();
		parmIdColumn.setModel("SYS_PARAMETER.PARM_ID");
		parmIdColumn.setEditable(false);
		Column descriptionColumn = new Column();
		descriptionColumn.setModel("SYS_PARAMETER.DESCRIPTION");
		descriptionColumn.setEditable(false);
		Column dfltParmValColumn = new Column();
		dfltParmValColumn.setModel("SYS_PARAMETER.DFLT_PARM_VAL");
		dfltParmValColumn.setEditable(false);
		// Only the personal value is editable; its listener keeps the effective PARM_VAL column in
		// step.
		Column prsnlParmValColumn = new Column();
		prsnlParmValColumn.setModel("SYS_PARAMETER.PRSNL_PARM_VAL");
		prsnlParmValColumn.addColumnChangeListener(new SysPersonnelFrame.PrsnlPfDataSetPrsnlParmValColumnChangeListener());
		Column parmValColumn = new Column();
		parmValColumn.setModel("SYS_PARAMETER.PARM_VAL");
		parmValColumn.setEditable(false);
		Column parmSeqNumColumn = new Column();
		parmSeqNumColumn.setModel("SYS_PARAMETER.SEQ_NUM");
		parmSeqNumColumn.setEditable(false);
		this.inletDataSet.setColumns(new Column[] { parmIdColumn, descriptionColumn, dfltParmValColumn, prsnlParmValColumn, parmValColumn, parmSeqNumColumn });
		this.inletPanel.setLayout(new BorderLayout());
		GridBagLayout footerLayout = new GridBagLayout();
		// The 5-pixel entries are gutters, so components sit in the odd and middle cells; the same
		// scheme is used for the other grids.
		footerLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0, 0, 5 };
		footerLayout.rowHeights = new int[] { 5, 0, 5 };
		this.formFooterPanel.setLayout(footerLayout);
		GridBagLayout masterLayout = new GridBagLayout();
		masterLayout.rowHeights = new int[] { 0, 5, 5, 0, 5 };
		masterLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		this.masterPanel.setLayout(masterLayout);
		this.setTitle(DataModel.getDefault().getCaption("SYS_PRSNL"));
		// Sizes the list from the row height: with a 16-pixel row this gives 160 by 240 pixels.
		this.listTablePane.setPreferredSize(new Dimension(this.listTable.getRowHeight() * 10, this.listTable.getRowHeight() * 15));
		// Weight 1.0 gives the upper part all extra space, and a zero-width divider keeps the
		// split fixed.
		this.formPane.setResizeWeight(1.0);
		this.formPane.setDividerSize(0);
		this.prsnlCodeLabel = new JLabel();
		this.prsnlCodeLabel.setForeground(SystemColor.activeCaption);
		this.prsnlCodeLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.PRSNL_CODE"));
		this.masterPanel.add(this.prsnlCodeLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.prsnlCodeField = new JdbTextField();
		this.prsnlCodeField.setColumns(8);
		this.prsnlCodeField.setDataSet(this.masterDataSet);
		this.prsnlCodeField.setColumnName("PRSNL_CODE");
		this.masterPanel.add(this.prsnlCodeField, new GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.fullNameLabel = new JLabel();
		this.fullNameLabel.setForeground(SystemColor.activeCaption);
		this.fullNameLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.FULL_NAME"));
		this.masterPanel.add(this.fullNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.fullNameField = new JdbTextField();
		this.fullNameField.setColumns(8);
		this.fullNameField.setDataSet(this.masterDataSet);
		this.fullNameField.setColumnName("FULL_NAME");
		this.masterPanel.add(this.fullNameField, new GridBagConstraints(5, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.tabbedPane = new JTabbedPane();
		// The tabs span grid columns 1 to 5 and take all spare space in row 2.
		this.masterPanel.add(this.tabbedPane, new GridBagConstraints(1, 2, 5, 1, 1.0D, 1.0D, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		this.basicPanel = new JPanel();
		GridBagLayout basicLayout = new GridBagLayout();
		// Rows 7 and 8 are 7 pixels each, giving a wider gap above the control-unit row than
		// between the other rows.
		basicLayout.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 7, 7, 0, 5 };
		basicLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		this.basicPanel.setLayout(basicLayout);
		this.tabbedPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, this.basicPanel, (String) null);
		this.surnameLabel = new JLabel();
		this.surnameLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.SURNAME"));
		this.basicPanel.add(this.surnameLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.surnameField = new JdbTextField();
		this.surnameField.setDataSet(this.masterDataSet);
		this.surnameField.setColumnName("SURNAME");
		this.basicPanel.add(this.surnameField, new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.givenNameLabel = new JLabel();
		this.givenNameLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.GIVEN_NAME"));
		this.basicPanel.add(this.givenNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.givenNameField = new JdbTextField();
		this.givenNameField.setDataSet(this.masterDataSet);
		this.givenNameField.setColumnName("GIVEN_NAME");
		this.basicPanel.add(this.givenNameField, new GridBagConstraints(5, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.genderLabel = new JLabel();
		this.genderLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.GENDER"));
		this.basicPanel.add(this.genderLabel, new GridBagConstraints(1, 3, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.genderComboBox = new JdbComboBox();
		this.genderComboBox.setPrototypeDisplayValue("");
		this.genderComboBox.setDataSet(this.masterDataSet);
		this.genderComboBox.setColumnName("GENDER_DESC");
		this.basicPanel.add(this.genderComboBox, new GridBagConstraints(2, 3, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.seqNumLabel = new JLabel();
		this.seqNumLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.SEQ_NUM"));
		this.basicPanel.add(this.seqNumLabel, new GridBagConstraints(4, 3, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.seqNumField = new JdbTextField();
		this.seqNumField.setDataSet(this.masterDataSet);
		this.seqNumField.setColumnName("SEQ_NUM");
		this.basicPanel.add(this.seqNumField, new GridBagConstraints(5, 3, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.idTypeLabel = new JLabel();
		this.idTypeLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.ID_TYPE"));
		this.basicPanel.add(this.idTypeLabel, new GridBagConstraints(1, 5, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.idTypeComboBox = new JdbComboBox();
		this.idTypeComboBox.setPrototypeDisplayValue("");
		this.idTypeComboBox.setDataSet(this.masterDataSet);
		this.idTypeComboBox.setColumnName("ID_TYPE_DESC");
		this.basicPanel.add(this.idTypeComboBox, new GridBagConstraints(2, 5, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.idNumLabel = new JLabel();
		this.idNumLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.ID_NUM"));
		this.basicPanel.add(this.idNumLabel, new GridBagConstraints(4, 5, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.idNumField = new JdbTextField();
		this.idNumField.setDataSet(this.masterDataSet);
		this.idNumField.setColumnName("ID_NUM");
		this.basicPanel.add(this.idNumField, new GridBagConstraints(5, 5, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.ctrlUnitCodeLabel = new JLabel();
		this.ctrlUnitCodeLabel.setText(DataModel.getDefault().getLabel("CTRL_UNIT.CTRL_UNIT_CODE"));
		this.basicPanel.add(this.ctrlUnitCodeLabel, new GridBagConstraints(1, 7, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// Holds the code field with the find button on its east side, so both share one grid cell.
		this.ctrlUnitPanel = new JPanel();
		this.ctrlUnitPanel.setLayout(new BorderLayout());
		this.basicPanel.add(this.ctrlUnitPanel, new GridBagConstraints(2, 7, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.ctrlUnitCodeField = new JdbTextField();
		this.ctrlUnitCodeField.setColumns(15);
		this.ctrlUnitCodeField.setDataSet(this.masterDataSet);
		this.ctrlUnitCodeField.setColumnName("CTRL_UNIT_CODE");
		this.ctrlUnitPanel.add(this.ctrlUnitCodeField);
		// Bound to the same column as the field beside it, so it acts on CTRL_UNIT_CODE.
		this.ctrlUnitButton = new JdbButton();
		this.ctrlUnitButton.setDataSet(this.masterDataSet);
		this.ctrlUnitButton.setColumnName("CTRL_UNIT_CODE");
		this.ctrlUnitButton.setMargin(new Insets(0, 0, 0, 0));
		this.ctrlUnitButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		this.ctrlUnitPanel.add(this.ctrlUnitButton, "East");
		this.ctrlUnitNameLabel = new JLabel();
		this.ctrlUnitNameLabel.setText(DataModel.getDefault().getLabel("CTRL_UNIT.CTRL_UNIT_NAME"));
		this.basicPanel.add(this.ctrlUnitNameLabel, new GridBagConstraints(4, 7, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.ctrlUnitNameField = new JdbTextField();
		this.ctrlUnitNameField.setColumns(15);
		// Read-only because the code column's change listener sets the name from the looked-up
		// unit.
		this.ctrlUnitNameField.setEditable(false);
		this.ctrlUnitNameField.setDataSet(this.masterDataSet);
		this.ctrlUnitNameField.setColumnName("CTRL_UNIT_NAME");
		this.basicPanel.add(this.ctrlUnitNameField, new GridBagConstraints(5, 7, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.sharedLabel = new JLabel();
		this.sharedLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.SHARED"));
		this.sharedLabel.setForeground(SystemColor.activeCaption);
		this.basicPanel.add(this.sharedLabel, new GridBagConstraints(1, 9, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.sharedComboBox = new JdbComboBox();
		this.sharedComboBox.setPrototypeDisplayValue("");
		this.sharedComboBox.setDataSet(this.masterDataSet);
		this.sharedComboBox.setColumnName("SHARED_DESC");
		this.basicPanel.add(this.sharedComboBox, new GridBagConstraints(2, 9, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.inputCodeLabel = new JLabel();
		this.inputCodeLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.INPUT_CODE"));
		// This label fills its cell horizontally, unlike the other labels, which keep their
		// natural width.
		this.basicPanel.add(this.inputCodeLabel, new GridBagConstraints(4, 9, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.inputCodeField = new JdbTextField();
		this.inputCodeField.setDataSet(this.masterDataSet);
		this.inputCodeField.setColumnName("INPUT_CODE");
		this.inputCodeLabel.setLabelFor(this.inputCodeField);
		this.basicPanel.add(this.inputCodeField, new GridBagConstraints(5, 9, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.prsnlStatusLabel = new JLabel();
		this.prsnlStatusLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.PRSNL_STATUS"));
		this.prsnlStatusLabel.setForeground(SystemColor.activeCaption);
		this.basicPanel.add(this.prsnlStatusLabel, new GridBagConstraints(1, 11, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.prsnlStatusComboBox = new JdbComboBox();
		this.prsnlStatusComboBox.setPrototypeDisplayValue("");
		this.prsnlStatusComboBox.setDataSet(this.masterDataSet);
		this.prsnlStatusComboBox.setColumnName("PRSNL_STATUS_DESC");
		this.basicPanel.add(this.prsnlStatusComboBox, new GridBagConstraints(2, 11, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.basicFillPanel = new JPanel();
		// Weight 1.0 on y with no fill takes up the spare height, keeping the fields at the top of
		// the tab.
		this.basicPanel.add(this.basicFillPanel, new GridBagConstraints(1, 12, 5, 1, 0.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.contactPanel = new JPanel();
		GridBagLayout contactLayout = new GridBagLayout();
		contactLayout.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5 };
		contactLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		this.contactPanel.setLayout(contactLayout);
		this.tabbedPane.addTab(DataModel.getDefault().getCaption("CONTACT_INFO"), null, this.contactPanel, (String) null);
		this.officeNumLabel = new JLabel();
		this.officeNumLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.OFFICE_NUM"));
		this.contactPanel.add(this.officeNumLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.officeNumField = new JdbTextField();
		this.officeNumField.setColumns(10);
		this.officeNumField.setDataSet(this.masterDataSet);
		this.officeNumField.setColumnName("OFFICE_NUM");
		this.contactPanel.add(this.officeNumField, new GridBagConstraints(2, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.mobileNumLabel = new JLabel();
		this.mobileNumLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.MOBILE_NUM"));
		this.contactPanel.add(this.mobileNumLabel, new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.mobileNumField = new JdbTextField();
		this.mobileNumField.setColumns(10);
		this.mobileNumField.setDataSet(this.masterDataSet);
		this.mobileNumField.setColumnName("MOBILE_NUM");
		this.contactPanel.add(this.mobileNumField, new GridBagConstraints(5, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.homeNumLabel = new JLabel();
		this.homeNumLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.HOME_NUM"));
		this.contactPanel.add(this.homeNumLabel, new GridBagConstraints(1, 3, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.homeNumField = new JdbTextField();
		this.homeNumField.setDataSet(this.masterDataSet);
		this.homeNumField.setColumnName("HOME_NUM");
		this.contactPanel.add(this.homeNumField, new GridBagConstraints(2, 3, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.faxLabel = new JLabel();
		this.faxLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.FAX_NUM"));
		this.contactPanel.add(this.faxLabel, new GridBagConstraints(4, 3, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.faxField = new JdbTextField();
		this.faxField.setDataSet(this.masterDataSet);
		this.faxField.setColumnName("FAX_NUM");
		this.contactPanel.add(this.faxField, new GridBagConstraints(5, 3, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.tlgpNumLabel = new JLabel();
		this.tlgpNumLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.TLGP_NUM"));
		this.contactPanel.add(this.tlgpNumLabel, new GridBagConstraints(1, 5, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.tlgpNumField = new JdbTextField();
		this.tlgpNumField.setDataSet(this.masterDataSet);
		this.tlgpNumField.setColumnName("TLGP_NUM");
		this.contactPanel.add(this.tlgpNumField, new GridBagConstraints(2, 5, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.emailLabel = new JLabel();
		this.emailLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.EMAIL_ADDR"));
		this.contactPanel.add(this.emailLabel, new GridBagConstraints(4, 5, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.emailField = new JdbTextField();
		this.emailField.setDataSet(this.masterDataSet);
		this.emailField.setColumnName("EMAIL_ADDR");
		this.contactPanel.add(this.emailField, new GridBagConstraints(5, 5, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.imIdLabel = new JLabel();
		this.imIdLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.IM_ID"));
		this.contactPanel.add(this.imIdLabel, new GridBagConstraints(1, 7, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.imIdField = new JdbTextField();
		this.imIdField.setDataSet(this.masterDataSet);
		this.imIdField.setColumnName("IM_ID");
		this.contactPanel.add(this.imIdField, new GridBagConstraints(2, 7, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.postcodeLabel = new JLabel();
		this.postcodeLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.POSTCODE"));
		this.contactPanel.add(this.postcodeLabel, new GridBagConstraints(1, 9, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.postcodeField = new JdbTextField();
		this.postcodeField.setDataSet(this.masterDataSet);
		this.postcodeField.setColumnName("POSTCODE");
		this.contactPanel.add(this.postcodeField, new GridBagConstraints(2, 9, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.provinceLabel = new JLabel();
		this.provinceLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.PROVINCE"));
		this.contactPanel.add(this.provinceLabel, new GridBagConstraints(4, 9, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.provinceField = new JdbTextField();
		this.provinceField.setDataSet(this.masterDataSet);
		this.provinceField.setColumnName("PROVINCE");
		this.contactPanel.add(this.provinceField, new GridBagConstraints(5, 9, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.cityLabel = new JLabel();
		this.cityLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.CITY"));
		this.contactPanel.add(this.cityLabel, new GridBagConstraints(1, 11, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.cityField = new JdbTextField();
		this.cityField.setDataSet(this.masterDataSet);
		this.cityField.setColumnName("CITY");
		this.contactPanel.add(this.cityField, new GridBagConstraints(2, 11, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.districtLabel = new JLabel();
		this.districtLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.DISTRICT"));
		this.contactPanel.add(this.districtLabel, new GridBagConstraints(4, 11, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.districtField = new JdbTextField();
		this.districtField.setDataSet(this.masterDataSet);
		this.districtField.setColumnName("DISTRICT");
		this.contactPanel.add(this.districtField, new GridBagConstraints(5, 11, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.addressLabel = new JLabel();
		this.addressLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.ADDRESS"));
		this.contactPanel.add(this.addressLabel, new GridBagConstraints(1, 13, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.addressPanel = new JPanel();
		this.addressPanel.setLayout(new BorderLayout());
		this.contactPanel.add(this.addressPanel, new GridBagConstraints(2, 13, 4, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		// The field and the find button beside it can both be turned off by prepared, depending on
		// the address settings.
		this.addressField = new JdbTextField();
		this.addressPanel.add(this.addressField);
		this.addressField.setDataSet(this.masterDataSet);
		this.addressField.setColumnName("ADDRESS");
		this.addressFindButton = new JdbButton();
		this.addressFindButton.setDataSet(this.masterDataSet);
		this.addressFindButton.setColumnName("ADDRESS");
		this.addressFindButton.setMargin(new Insets(0, 0, 0, 0));
		this.addressFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		this.addressPanel.add(this.addressFindButton, "East");
		this.contactFillPanel = new JPanel();
		this.contactPanel.add(this.contactFillPanel, new GridBagConstraints(1, 14, 1, 1, 0.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.remarksPanel = new JPanel();
		this.remarksPanel.setLayout(new BorderLayout());
		this.tabbedPane.addTab(DataModel.getDefault().getCaption("SYS_PRSNL.REMARKS"), null, this.remarksPanel, (String) null);
		this.remarksScrollPane = new JScrollPane();
		this.remarksPanel.add(this.remarksScrollPane);
		this.remarksArea = new JdbTextArea();
		this.remarksScrollPane.setViewportView(this.remarksArea);
		this.remarksArea.setDataSet(this.masterDataSet);
		this.remarksArea.setColumnName("REMARKS");
		// This separator must stay directly before the address button, because prepared hides the
		// component at the index just before that button.
		this.mainToolBar.addSeparator();
		this.addressActionButton = new JButton();
		this.addressActionButton.setAction(this.addressAction);
		this.addressActionButton.setText("");
		this.mainToolBar.add(this.addressActionButton);
		this.mainToolBar.addSeparator();
		this.paramToggleButton = new JToggleButton();
		this.paramToggleButton.setAction(this.paramAction);
		this.paramToggleButton.setText("");
		this.mainToolBar.add(this.paramToggleButton);
		// The toolbar title is built from two captions with MessageFormat.
		this.inletToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption("SYS_PRSNL_PF")));
		this.inletPanel.add(this.inletToolBar, "North");
		this.saveButton = new JButton();
		this.saveButton.setAction(this.saveAction);
		this.saveButton.setText("");
		this.inletToolBar.add(this.saveButton);
		this.cancelButton = new JButton();
		this.cancelButton.setAction(this.cancelAction);
		this.cancelButton.setText("");
		this.inletToolBar.add(this.cancelButton);
		this.inletStatusPanel = new JPanel();
		FlowLayout statusLayout = new FlowLayout();
		statusLayout.setAlignment(FlowLayout.RIGHT);
		this.inletStatusPanel.setLayout(statusLayout);
		this.inletPanel.add(this.inletStatusPanel, "South");
		this.lineCountLabel = new JLabel();
		this.lineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
		this.inletStatusPanel.add(this.lineCountLabel);
		this.lineCountValue = new JLabel();
		// Starts at zero; showInletStatus sets the real row count.
		this.lineCountValue.setText("0");
		this.inletStatusPanel.add(this.lineCountValue);
		this.inletTableScrollPane = new TableScrollPane();
		this.inletTableScrollPane.getHorizontalScrollBar().setValue(20);
		this.inletPanel.add(this.inletTableScrollPane);
		this.inletTable = new JdbTable();
		this.inletTable.setName("prsnlPfTable");
		this.inletTable.setDataSet(this.inletDataSet);
		// Preferred size is five rows wide and fifteen rows high, taken from the table's row
		// height.
		this.inletTableScrollPane.setPreferredSize(new Dimension(this.inletTable.getRowHeight() * 5, this.inletTable.getRowHeight() * 15));
		this.inletTableScrollPane.setViewportView(this.inletTable);
		this.formFillerPanel = new JPanel();
		// Weight 1.0 on x in the first column pushes the operator and time labels to the right
		// side of the footer.
		this.formFooterPanel.add(this.formFillerPanel, new GridBagConstraints(0, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.oprLabel = new JLabel();
		this.formFooterPanel.add(this.oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
		this.oprCodeLabel = new JdbLabel();
		this.formFooterPanel.add(this.oprCodeLabel, new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.oprCodeLabel.setDataSet(this.masterDataSet);
		this.oprCodeLabel.setColumnName("OPR_CODE");
		this.oprNameLabel = new JdbLabel();
		this.formFooterPanel.add(this.oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.oprNameLabel.setDataSet(this.masterDataSet);
		this.oprNameLabel.setColumnName("OPR_NAME");
		this.updTimeLabel = new JLabel();
		this.formFooterPanel.add(this.updTimeLabel, new GridBagConstraints(6, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.updTimeLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.UPD_TIME"));
		this.updTimeValueLabel = new JdbLabel();
		this.updTimeValueLabel.setDataSet(this.masterDataSet);
		this.updTimeValueLabel.setColumnName("UPD_TIME");
		this.formFooterPanel.add(this.updTimeValueLabel, new GridBagConstraints(7, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	}

	@Override
	protected Object prepareData() throws Exception {
		this.entityClass = SysPersonnel.class;
		this.keyColumns = new String[] { "PRSNL_ID" };
		// Index order matters: 0 feeds sharedDataSet, 1 prsnlStatusDataSet, 2 idTypeDataSet, 3
		// genderDataSet.
		Object[] codeRecordSets = new Object[] { SysCodeHelper.getRecordSet("BOOLEAN"), SysCodeHelper.getRecordSet("PRSNL_STATUS"), SysCodeHelper.getRecordSet("ID_TYPE"), SysCodeHelper.getRecordSet("GENDER") };
		this.templetPersonnelCode = SysParameterHelper.getValue("TEMPLET_PERSONNEL_CODE");
		// A null, empty or whitespace-only parameter skips the template lookup, and new rows then
		// get only the fixed defaults.
		if (this.templetPersonnelCode != null && this.templetPersonnelCode.trim().length() > 0) {
			SysPersonnel personnel = (SysPersonnel) (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(SysPersonnel.class);
			VariantHolder holder = new VariantHolder();
			VariantHolder errorHolder = new VariantHolder();
			// The holder gets an empty TransientRecordSet before the call; on success its value is
			// kept as the template.
			holder.value = new TransientRecordSet();
			// When get returns false, the error text in errorHolder is ignored and
			// templetRecordSet stays null.
			if (personnel.get(this.templetPersonnelCode, holder, errorHolder)) {
				this.templetRecordSet = (RecordSet) holder.value;
			}
		}

		this.personnelCodeRule = SysParameterHelper.getValue("PERSONNEL_CODE_MATCHING_RULE");
		// BoolStr turns the stored text into a flag; a missing entry is looked up with the default
		// null.
		this.manualAddressEditingDisabled = BoolStr.getBoolean((new PatternedCodeTable(SysParameterHelper.getValue("ADDRESS_MANUAL_EDITING_DISABLED"))).get(new String[] { "SYS_PRSNL" }, null));
		this.multiAddressEnabled = BoolStr.getBoolean((new PatternedCodeTable(SysParameterHelper.getValue("PERSONNEL_MULTI_ADDRESS_ENABLED"))).get(new String[] { "SYS_PRSNL" }, null));
		// Null or empty means no extra privilege is required; checkPrivileges reads this value.
		this.addressPrivilegeCode = (new PatternedCodeTable(SysParameterHelper.getValue("PERSONNEL_ADDRESS_PRIVILEGE"))).get(new String[] { "SYS_PRSNL" }, null);
		return codeRecordSets;
	}

	@Override
	protected void prepared(Object data) {
		Object[] codeRecordSets = (Object[]) data;
		DataSetHelper.loadFromRecordSet(this.sharedDataSet, (RecordSet) codeRecordSets[0]);
		DataSetHelper.loadFromRecordSet(this.prsnlStatusDataSet, (RecordSet) codeRecordSets[1]);
		DataSetHelper.loadFromRecordSet(this.idTypeDataSet, (RecordSet) codeRecordSets[2]);
		DataSetHelper.loadFromRecordSet(this.genderDataSet, (RecordSet) codeRecordSets[3]);
		// Example: if only manual editing is disabled, the five fields are locked but the find
		// button stays, so the address editor is the only way to change them. If multiple
		// addresses are on, or the user lacks the privilege, the button is locked as well.
		if (this.manualAddressEditingDisabled || this.multiAddressEnabled || !this.addressEditAllowed) {
			DataSetAware[] addressComponents = new DataSetAware[] { this.postcodeField, this.provinceField, this.cityField, this.districtField, this.addressField };
			int length = addressComponents.length;

			for (int index = 0; index < length; ++index) {
				DataSetAware component = addressComponents[index];
				this.masterComponents.put(component, false);
			}

			if (this.multiAddressEnabled || !this.addressEditAllowed) {
				this.masterComponents.put(this.addressFindButton, false);
			}
		}

		// The separator is found by position: the component just before the address button.
		if (!this.multiAddressEnabled) {
			// hide the address button and the separator before it
			mainToolBar.getComponentAtIndex(mainToolBar.getComponentIndex(addressActionButton) - 1).setVisible(false);
			addressActionButton.setVisible(false);
		}

	}

	@Override
	protected void checkPrivileges() throws Exception {
		VariantHolder holder = new VariantHolder();
		this.canView = SysUserPaHelper.validate((String) null, "SYS_PERSONNEL_VIEW", Global.UNKNOWN_ID, holder);
		this.canInsert = SysUserPaHelper.validate((String) null, "SYS_PERSONNEL_ADD", Global.UNKNOWN_ID, holder);
		this.canModify = SysUserPaHelper.validate((String) null, "SYS_PERSONNEL_MODIFY", Global.UNKNOWN_ID, holder);
		this.canDelete = SysUserPaHelper.validate((String) null, "SYS_PERSONNEL_DELETE", Global.UNKNOWN_ID, holder);
		this.viewAllowed = this.canView;
		this.modifyAllowed = this.canModify;
		this.addressEditAllowed = this.addressPrivilegeCode == null || this.addressPrivilegeCode.length() == 0 || SysUserPaHelper.validate((String) null, this.addressPrivilegeCode, Global.UNKNOWN_ID, holder);
	}

	@Override
	protected void linkDetailDataSets() {
	}

	@Override
	protected void validateMaster(ReadWriteRow row, ReadRow oldRow) throws Exception {
		if (row.getString("PRSNL_CODE").length() == 0) {
			this.prsnlCodeField.requestFocusInWindow();
			throw new ColumnRequiredException(row.getColumn("PRSNL_CODE"), this.prsnlCodeField);
		} else if (row.getString("FULL_NAME").length() == 0) {
			this.fullNameField.requestFocusInWindow();
			throw new ColumnRequiredException(row.getColumn("FULL_NAME"), this.fullNameField);
		} else if (row.getString("SHARED").length() == 0) {
			this.sharedComboBox.requestFocusInWindow();
			throw new ColumnRequiredException(row.getColumn("SHARED_DESC"), this.sharedComboBox);
		} else if (row.isNull("PRSNL_STATUS")) {
			this.prsnlStatusComboBox.requestFocusInWindow();
			throw new ColumnRequiredException(row.getColumn("PRSNL_STATUS_DESC"), this.prsnlStatusComboBox);
		}
	}

	@Override
	protected boolean listInlet() {
		this.worker.setCleaner(new WireWorker.Cleaner() {
			public void clean() {
				SysPersonnelFrame.this.worker.setCleaner(null);
				SysPersonnelFrame.this.showStatus();
			}
		});
		this.inletDataSet.refresh();
		return false;
	}

	@Override
	protected void clearInlet() {
		// Drops all parameter rows, for example when no person is selected.
		this.inletDataSet.empty();
	}

	@Override
	public boolean flushInlet() {
		this.worker.setCleaner(new WireWorker.Cleaner() {
			public void clean() {
				SysPersonnelFrame.this.worker.setCleaner(null);
				SysPersonnelFrame.this.showStatus();
			}
		});
		this.inletDataSet.saveChanges();
		return false;
	}

	@Override
	protected void showStatus() {
		super.showStatus();
		boolean browsing = !this.masterDataSet.isEmpty() && !this.isModified();
		this.paramAction.setEnabled(!browsing || !this.viewAllowed);
		this.paramAction.setEnabled(browsing && this.viewAllowed);
		this.addressAction.setEnabled(!browsing || !this.multiAddressEnabled);
		this.addressAction.setEnabled(browsing && this.multiAddressEnabled);
	}

	@Override
	public void showInletStatus() {
		this.paramAction.setEnabled(this.viewAllowed && !this.isInletModified());
		this.saveAction.setEnabled(!this.isInletModified());
		this.saveAction.setEnabled(this.isInletModified());
		this.cancelAction.setEnabled(!this.isInletModified());
		this.cancelAction.setEnabled(this.isInletModified());
		this.inletTableScrollPane.setEnabled(!this.isModified() && this.modifyAllowed);
		this.inletTable.setEnabled(!this.isModified() && this.modifyAllowed);
		this.lineCountValue.setText("" + this.inletDataSet.getRowCount());
	}

	@Override
	protected void prepareConditions() {
		ConditionItemsHelper.bindPicker(this.conditionItems, new String[] { "OPR_CODE" }, new ConditionValuePickable() {
			public boolean pick(ConditionItem item, VariantHolder<Object> holder) {
				RecordSet selected = null;
				Object value = null;
				String name = item.name;
				BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
				// The dialog runs only for the OPR_CODE item; a null result (dismissed) leaves
				// value null.
				if (name.equals("OPR_CODE") && (selected = SysOwnerPersonnelSelectDialog.select(SysPersonnelFrame.this, ownerId, null, true, true)) != null) {
					int recordCount = selected.recordCount();
					// Example: three selected people give a String array of their three
					// PRSNL_CODEs; one gives a single String.
					if (recordCount > 1) {
						String[] codes = new String[recordCount];
						for (int index = 0; index < recordCount; ++index) {
							codes[index] = selected.getRecord(index).getField("PRSNL_CODE").getString();
						}

						value = codes;
					} else {
						value = selected.getRecord(0).getField("PRSNL_CODE").getString();
					}
				}

				// On cancel the holder is left unchanged and false tells the caller nothing was
				// picked.
				if (value != null) {
					holder.value = value;
				}

				return value != null;
			}
		});
	}

	/**
	 * Handles the custom edit of the ADDRESS column by opening the shared address editor on all
	 * five address columns together.
	 */
	private class MasterDataSetAddressColumnCustomEditListener implements ColumnCustomEditListener {
		private MasterDataSetAddressColumnCustomEditListener() {
		}

		public Variant customEdit(DataSet dataSet, Column column) {
			// Semicolon-separated list of the columns read into the editor and written back from
			// it.
			String addressColumns = "POSTCODE;PROVINCE;CITY;DISTRICT;ADDRESS";
			AddressEditor editor = AddressEditor.defaultEditor;
			HashMap address = editor.edit(SysPersonnelFrame.this, "SYS_UNIT.ADDRESS", AddressEditor.getAddress(dataSet, addressColumns));
			// On OK, all five columns are written, and the edited column's new value is returned
			// so the data set takes it as the result of the edit.
			if (address != null) {
				AddressEditor.setAddress(dataSet, addressColumns, address);
				Variant result = new Variant();
				result.setString(dataSet.getString(column.getColumnName()));
				return result;
			} else {
				// Returned when the editor gives no result; the row is not touched.
				return null;
			}
		}
	}

	/**
	 * Resolves a control-unit code to its id and name whenever the code column is set.
	 */
	private class MasterDataSetCtrlUnitCodeColumnChangeListener extends ColumnChangeAdapter {
		private MasterDataSetCtrlUnitCodeColumnChangeListener() {
		}

		public void validate(DataSet dataSet, Column column, Variant value) {
			// An empty code clears the code, id and name together, so no stale unit is left
			// behind.
			if (value.getString().length() == 0) {
				value.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("CTRL_UNIT_ID");
				dataSet.setAssignedNull("CTRL_UNIT_NAME");
			} else {
				// The remote lookup is skipped when the picker has already stored a record with
				// this same code. Example: picking unit U1 stores its record and returns "U1", so
				// validate reuses it. Typing "U2" instead misses the match and fetches U2 from
				// SysDomain.
				if (SysPersonnelFrame.this.ctrlUnitRecord == null || !SysPersonnelFrame.this.ctrlUnitRecord.getField("UNIT_CODE").getString().equals(value.getString())) {
					SysDomain domain = (SysDomain) (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(SysDomain.class);
					VariantHolder holder = new VariantHolder();
					holder.value = new TransientRecordSet();
					VariantHolder errorHolder = new VariantHolder();

					try {
						if (!domain.get(value.getString(), holder, errorHolder)) {
							// A false result turns the server's error text into an exception,
							// reported below as error 1004 on the code field.
							throw new Exception((String) errorHolder.value);
						}

						SysPersonnelFrame.this.ctrlUnitRecord = ((RecordSet) holder.value).getRecord(0);
					} catch (Exception e) {
						throw new DataAwareException(1004, e.getMessage(), column, SysPersonnelFrame.this.ctrlUnitCodeField);
					}
				}

				dataSet.setBigDecimal("CTRL_UNIT_ID", SysPersonnelFrame.this.ctrlUnitRecord.getField("UNIT_ID").getNumber());
				dataSet.setString("CTRL_UNIT_NAME", SysPersonnelFrame.this.ctrlUnitRecord.getField("UNIT_NAME").getString());
				// Clearing the hand-off record forces a fresh lookup the next time a code is
				// typed.
				SysPersonnelFrame.this.ctrlUnitRecord = null;
			}
		}
	}

	/**
	 * Opens the domain selection frame and hands the first chosen unit to the change listener
	 * through ctrlUnitRecord.
	 */
	private class MasterDataSetCtrlUnitCodeColumnCustomEditListener implements ColumnCustomEditListener {
		private MasterDataSetCtrlUnitCodeColumnCustomEditListener() {
		}

		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet selected = (new SysDomainFrame()).select(SysPersonnelFrame.this, null, false);
			if (selected != null) {
				SysPersonnelFrame.this.ctrlUnitRecord = selected.getRecord(0);
				// Returns the unit's code as the new column value; validate then fills the id and
				// name.
				Variant result = new Variant(Variant.STRING);
				result.setString(SysPersonnelFrame.this.ctrlUnitRecord.getField("UNIT_CODE").getString());
				return result;
			} else {
				return null;
			}
		}
	}

	/**
	 * Fills defaults into each newly inserted master row.
	 */
	private class MasterDataSetEditListener extends EditAdapter {
		private MasterDataSetEditListener() {
		}

		public void inserted(DataSet dataSet) {
			// Status code A and shared code T are set first; a template field with the same name
			// overwrites them.
			dataSet.setString("PRSNL_STATUS", "A");
			dataSet.setString("SHARED", "T");
			if (SysPersonnelFrame.this.templetRecordSet != null) {
				Record templet = SysPersonnelFrame.this.templetRecordSet.getRecord(0);

				for (int index = 0; index < templet.fieldCount(); ++index) {
					String name = templet.getFormat().getFields().get(index).getName();
					// Identity, code and operator/audit fields are never copied from the template,
					// nor are fields with no matching column. Each remaining value is converted to
					// the target column's data type.
					if (!name.equals("PRSNL_ID") && !name.equals("PRSNL_CODE") && !name.equals("PTNR_NAME") && !name.equals("OPR_ID") && !name.equals("OPR_CODE") && !name.equals("OPR_NAME") && !name.equals("UPD_TIME") && dataSet.hasColumn(name) != null) {
						dataSet.setVariant(name, DataSetHelper.getValueFromField(dataSet.getColumn(name).getDataType(), templet.getField(name)));
					}
				}
			}

		}
	}

	/**
	 * Validates a personnel code against the PERSONNEL_CODE_MATCHING_RULE expression and stores it
	 * trimmed.
	 */
	private class MasterDataSetPrsnlCodeColumnChangeListener extends ColumnChangeAdapter {
		private MasterDataSetPrsnlCodeColumnChangeListener() {
		}

		public void validate(DataSet dataSet, Column column, Variant value) throws Exception {
			// The rule is checked only when the trimmed value differs from the code already in the
			// row, so an unchanged code passes even if it no longer fits the rule.
			if (SysPersonnelFrame.this.personnelCodeRule != null && SysPersonnelFrame.this.personnelCodeRule.length() > 0 && !SysPersonnelFrame.this.masterDataSet.getString("PRSNL_CODE").equals(value.getString().trim())) {
				SysPersonnelFrame.this.personnelCodePattern = Pattern.compile(SysPersonnelFrame.this.personnelCodeRule);
				// matches requires the whole code to fit. Example: with rule [A-Z]{2}\d{4}, "
				// AB1234 " trims to "AB1234" and passes, while "AB12" fails with the invalid-field
				// message.
				if (!SysPersonnelFrame.this.personnelCodePattern.matcher(value.getString().trim()).matches()) {
					throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_INVALID"), new Object[] { DataModel.getDefault().getCaption("SYS_PRSNL.PRSNL_CODE") }));
				}
			}

			value.setString(value.getString().trim());
		}
	}

	/**
	 * Opens the multi-address dialog for the current person and loads any changed values back into
	 * the master row.
	 */
	private class PersonnelAddressAction extends AbstractAction {
		PersonnelAddressAction() {
			super(DataModel.getDefault().getPopUp("SYS_PRSNL.ADDRESS"), null);
			if (!Beans.isDesignTime()) {
				this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/link.png")));
			}

			this.putValue("ShortDescription", DataModel.getDefault().getPopUp("SYS_PRSNL.ADDRESS"));
		}

		public void actionPerformed(ActionEvent event) {
			// The dialog gets the person's id, whether the user may edit (modify right and address
			// right), and whether manual address editing is allowed.
			HashMap address = SysPersonnelAddressDialog.edit(SysPersonnelFrame.this, SysPersonnelFrame.this.masterDataSet.getBigDecimal("PRSNL_ID"), SysPersonnelFrame.this.canModify && SysPersonnelFrame.this.addressEditAllowed, !SysPersonnelFrame.this.manualAddressEditingDisabled);
			if (address != null) {
				// masterLoading and disabled data set events keep these loads from running column
				// listeners or counting as user edits; finally restores both even if a load fails.
				SysPersonnelFrame.this.masterLoading = true;
				SysPersonnelFrame.this.masterDataSet.enableDataSetEvents(false);

				try {
					Variant newValue = new Variant();
					Variant oldValue = new Variant();
					boolean changed = false;

					// Keys without a matching column are skipped, and a value equal to the current
					// one is not reloaded. Example: a changed CITY with an unchanged POSTCODE
					// loads only CITY.
					for (String key : (Set<String>) address.keySet()) {
						if (SysPersonnelFrame.this.masterDataSet.hasColumn(key) != null) {
							newValue.setAsObject(address.get(key), SysPersonnelFrame.this.masterDataSet.getColumn(key).getDataType());
							SysPersonnelFrame.this.masterDataSet.getVariant(key, oldValue);
							if (!newValue.equals(oldValue)) {
								SysPersonnelFrame.this.masterDataSet.loadValue(key, newValue);
								changed = true;
							}
						}
					}

					// post and mergeChanges fold the loaded values into the row as already stored
					// data, so the master row is not left with pending edits.
					if (changed) {
						SysPersonnelFrame.this.masterDataSet.post();
						SysPersonnelFrame.this.masterDataSet.mergeChanges(true);
					}
				} finally {
					SysPersonnelFrame.this.masterLoading = false;
					SysPersonnelFrame.this.masterDataSet.enableDataSetEvents(true);
				}

			}
		}
	}

	/**
	 * Toggles the parameter panel on the right side of the content split.
	 */
	private class PrsnlPfAction extends AbstractAction {
		PrsnlPfAction() {
			super(DataModel.getDefault().getCaption("SYS_PARAMETER"), null);
			if (!Beans.isDesignTime()) {
				this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/parameter.png")));
			}

			this.putValue("ShortDescription", DataModel.getDefault().getCaption("SYS_PARAMETER"));
		}

		public void actionPerformed(ActionEvent event) {
			SysPersonnelFrame.this.inletPanel.setVisible(!SysPersonnelFrame.this.inletPanel.isVisible());
			SysPersonnelFrame.this.paramToggleButton.setSelected(SysPersonnelFrame.this.inletPanel.isVisible());
			// The right side is cleared first and set again only when the panel is visible, so a
			// hidden panel takes no space.
			SysPersonnelFrame.this.contentPane.setRightComponent(null);
			if (SysPersonnelFrame.this.inletPanel.isVisible()) {
				SysPersonnelFrame.this.contentPane.setRightComponent(SysPersonnelFrame.this.inletPanel);
			}

			SysPersonnelFrame.this.contentPane.resetToPreferredSizes();
			// Refreshes the panel's buttons and line count, then packs the window to fit the new
			// layout.
			SysPersonnelFrame.this.showInletStatus();
			SysPersonnelFrame.this.pack();
		}
	}

	/**
	 * Drops pending parameter edits.
	 */
	private class PrsnlPfCancelAction extends AbstractAction {
		PrsnlPfCancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);
			if (!Beans.isDesignTime()) {
				this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/cancel.png")));
			}

			this.putValue("ShortDescription", DataModel.getDefault().getCaption("CANCEL"));
		}

		public void actionPerformed(ActionEvent event) {
			// cancel ends an edit of the current row; reset then returns the data set to its last
			// loaded or saved state.
			SysPersonnelFrame.this.inletDataSet.cancel();
			SysPersonnelFrame.this.inletDataSet.reset();
			SysPersonnelFrame.this.setInletModified(false);
		}
	}

	/**
	 * Marks the parameter panel as modified as soon as a row starts changing.
	 */
	private class PrsnlPfDataSetEditListener extends EditAdapter {
		private PrsnlPfDataSetEditListener() {
		}

		public void modifying(DataSet dataSet) {
			SysPersonnelFrame.this.setInletModified(true);
		}
	}

	/**
	 * After each load, clears the modified flag and updates the panel's buttons and line count.
	 */
	private class PrsnlPfDataSetLoadListener implements LoadListener {
		private PrsnlPfDataSetLoadListener() {
		}

		public void dataLoaded(LoadEvent event) {
			SysPersonnelFrame.this.setInletModified(false);
			SysPersonnelFrame.this.showInletStatus();
		}
	}

	/**
	 * Keeps the read-only effective value PARM_VAL in step with the personal value.
	 */
	private class PrsnlPfDataSetPrsnlParmValColumnChangeListener extends ColumnChangeAdapter {
		private PrsnlPfDataSetPrsnlParmValColumnChangeListener() {
		}

		public void changed(DataSet dataSet, Column column, Variant value) {
			// Example: with default "10", an empty personal value gives PARM_VAL "10"; a personal
			// value of "25" gives "25".
			if (value.getString().length() == 0) {
				dataSet.setString("PARM_VAL", dataSet.getString("DFLT_PARM_VAL"));
			} else {
				dataSet.setString("PARM_VAL", value.getString());
			}

		}
	}

	/**
	 * Clears the modified flag once saveChanges has stored the parameter rows.
	 */
	private class PrsnlPfDataSetStoreListener implements StoreListener {
		private PrsnlPfDataSetStoreListener() {
		}

		public void dataStored(StoreEvent event) {
			SysPersonnelFrame.this.setInletModified(false);
		}
	}

	/**
	 * Saves the parameter rows through profileResolver, as flushInlet does.
	 */
	private class PrsnlPfSaveAction extends AbstractAction {
		PrsnlPfSaveAction() {
			super(DataModel.getDefault().getCaption("SAVE"), null);
			if (!Beans.isDesignTime()) {
				this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/saveDetail.png")));
			}

			this.putValue("ShortDescription", DataModel.getDefault().getCaption("SAVE"));
		}

		public void actionPerformed(ActionEvent event) {
			SysPersonnelFrame.this.inletDataSet.saveChanges();
		}
	}

	/**
	 * Connects the parameter data set to the remote SysPersonnelProfile service. Both methods use
	 * the PRSNL_ID of the master row current at call time, so the master cursor must be on the
	 * person whose parameters are read or written.
	 */
	private class SysPersonnelProfileBean implements RecordSetReader, DeltaRecordSetWriter {
		private SysPersonnelProfileBean() {
		}

		public RecordSet read() throws RemoteException {
			VariantHolder holder = new VariantHolder();
			holder.value = new TransientRecordSet();
			VariantHolder errorHolder = new VariantHolder();
			SysPersonnelProfile profile = (SysPersonnelProfile) (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(SysPersonnelProfile.class);
			// A false result becomes a RemoteException that carries the server's error text.
			if (!profile.list(SysPersonnelFrame.this.masterDataSet.getBigDecimal("PRSNL_ID"), holder, errorHolder)) {
				throw new RemoteException((String) errorHolder.value);
			} else {
				return (RecordSet) holder.value;
			}
		}

		public DeltaRecordSet write(DeltaRecordSet delta) throws RemoteException {
			VariantHolder holder = new VariantHolder();
			VariantHolder errorHolder = new VariantHolder();
			SysPersonnelProfile profile = (SysPersonnelProfile) (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(SysPersonnelProfile.class);
			// Sends the delta and returns the delta the server puts into holder, which the
			// resolver gets back.
			if (!profile.flush(SysPersonnelFrame.this.masterDataSet.getBigDecimal("PRSNL_ID"), delta, holder, errorHolder)) {
				throw new RemoteException((String) errorHolder.value);
			} else {
				return (DeltaRecordSet) holder.value;
			}
		}
	}
}
