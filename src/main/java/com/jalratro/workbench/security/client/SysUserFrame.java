/*
 * Edits system user accounts together with the personnel record each account is built on, in one
 * master/detail window. The master data set carries both user and personnel columns. The detail
 * data set lists the machines the user is tied to. Two side panels ("inlets") hold per-user
 * parameter values and quick-start functions. prepareData fetches code lists, a template user and
 * configuration rules; prepared consumes its six-element array by position. checkPrivileges reads
 * addressPrivilege, which prepareData fills, and prepared reads canEditAddress, which
 * checkPrivileges sets, so these hooks only give the intended result when run in that order.
 */
package com.jalratro.workbench.security.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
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
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.LoadEvent;
import com.borland.dx.dataset.LoadListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.RowStatus;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.CodeValue;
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
import com.jalratro.workbench.config.client.SysFunctionFrame;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.config.intf.SysFunction;
import com.jalratro.workbench.config.intf.SysMenu;
import com.jalratro.workbench.config.intf.SysPersonnelProfile;
import com.jalratro.workbench.config.intf.SysUserQuickStart;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysPersonnelAddressDialog;
import com.jalratro.workbench.document.client.SysPersonnelHelper;
import com.jalratro.workbench.document.client.SysPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysUnitSelectDialog;
import com.jalratro.workbench.document.intf.SysPersonnel;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.intf.SysDomain;
import com.jalratro.workbench.security.intf.SysMachine;
import com.jalratro.workbench.security.intf.SysUser;
import com.jalratro.workbench.security.intf.SysUserPa;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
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
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * Master/detail frame keyed by USER_ID and OWNER_ID. Personnel lookups copy PRSNL_ID into USER_ID,
 * so a user row shares its identifier with the personnel row it extends. The inlet data sets are
 * read and written through beans that use the master row current at the time of the call.
 */
public class SysUserFrame extends MasterDetailFrame {
	/**
	 * Toolbar action for the multi-address dialog; prepared hides its button unless multi-address
	 * editing is enabled.
	 */
	private PersonnelAddressAction personnelAddressAction = new PersonnelAddressAction();
    private PrivilegeAction privilegeAction = new PrivilegeAction();
	private PrivDateFmlAction privDateFmlAction = new PrivDateFmlAction();
    private UserPfAction userPfAction = new UserPfAction();
	private UserPfSaveAction userPfSaveAction = new UserPfSaveAction();
	private UserPfCancelAction userPfCancelAction = new UserPfCancelAction();
	private JPanel extraFillerPanel;
	private JLabel imIdLabel;
	private JdbTextField imIdField;
	private JLabel userTypeLabel;
	private JdbComboBox userTypeCombo;
	private JLabel tlgpNumLabel;
	private JdbTextField tlgpNumField;
	private JLabel userCodeLabel;
	private JdbButton userCodeFindButton;
	private JdbTextField userCodeField;

	private JPanel userCodePanel;
	private JPanel footerSpacerPanel;
	private JdbComboBox userStatusCombo;
	private JLabel userStatusLabel;
	private JdbComboBox machCtrlCombo;
	private JLabel machCtrlLabel;
	private JButton privilegeButton;
	private JButton privDateButton;
	private JPanel userPfPanel;
	private JdbTable userPfTable;
	private TableScrollPane userPfScrollPane;
	private JButton userPfCancelButton;
	private JButton userPfSaveButton;
	private JToolBar userPfToolBar;
	private JLabel userPfCountLabel;
	private JLabel userPfLineCountLabel;
	private JPanel userPfSouthPanel;
	private JPanel userPfSpacerPanel;
	private JToggleButton userPfToggleButton;
	private JdbLabel updTimeLabel;
	/**
	 * Per-user parameter rows; only the PRSNL_PARM_VAL column is editable, and rows cannot be
	 * inserted or deleted here.
	 */
	private StorageDataSet userPfDataSet;
	private JdbLabel oprNameLabel;
	private JdbLabel oprCodeLabel;
	private JLabel updTimeTitleLabel;
	private JLabel oprLabel;
	private JPanel footerGridPanel;
	private JLabel newObjectLabel;
	private JLabel extendObjectLabel;
	private JPanel footerWestPanel;
	private JPanel basicFillerPanel;
	private JPanel contactPanel;
	private JPanel basicPanel;
	private JTabbedPane tabbedPane;
	private JdbTextField userNameField;
	private JLabel fullNameLabel;
	/**
	 * Menu pick list source; prepared appends a row with a null MENU_ID so a user can be left
	 * without a menu.
	 */
	private StorageDataSet menuDataSet;
	/**
	 * Code lists loaded in prepared from the record sets prepareData returns; each one feeds the
	 * pick list of a *_DESC column.
	 */
	private StorageDataSet genderDataSet;
	private StorageDataSet idTypeDataSet;
	/**
	 * Shared by the USER_STATUS and PRSNL_STATUS pick lists, and loaded from the PRSNL_STATUS code
	 * set, so both columns offer the same codes.
	 */
	private StorageDataSet statusDataSet;
	private StorageDataSet userTypeDataSet;
	/**
	 * Shared by the MACH_CTRL and SHARED pick lists, loaded from the BOOLEAN code set.
	 */
	private StorageDataSet booleanDataSet;
	private JdbTextField ctrlUnitNameField;
	private JLabel ctrlUnitNameLabel;
	private JdbTextField ctrlUnitCodeField;
	private JLabel ctrlUnitCodeLabel;
	private JPanel qsSouthPanel;
	private JPanel qsCountPanel;
	private JPanel qsSpacerPanel;
	private JLabel qsLineCountLabel;
	private JLabel qsCountLabel;
	private JPanel qsCenterPanel;
	private JToolBar qsToolBar;
	private JButton newQsButton;
	private JButton saveQsButton;
	private JButton cancelQsButton;
	private JButton delQsButton;
	private JButton delAllDepButton;
	private JPanel qsPanel;
	private JdbTable qsTable;
	private TableScrollPane qsScrollPane;
	/**
	 * Quick-start functions of the current user, loaded through qsProvider and saved through
	 * qsResolver.
	 */
	private StorageDataSet qsDataSet;
	private JToggleButton qsToggleButton;
	/**
	 * Switches inletPanel between the "userpfpanel" and "qspanel" cards; the card names are the
	 * panels' component names.
	 */
	private CardLayout inletCardLayout;
	private JLabel inputCodeLabel;
	private JdbTextField inputCodeField;
	private JLabel provinceLabel;
	private JdbTextField provinceField;
	private JLabel cityLabel;
	private JdbTextField cityField;
	private JLabel districtLabel;
	private JdbTextField districtField;
	private JLabel prsnlStatusLabel;
	private JdbComboBox prsnlStatusCombo;
	private JButton personnelAddressButton;
	/**
	 * True while a personnel lookup copies fields into the master row; the personnel code
	 * validator returns at once while it is set, so it is not re-entered.
	 */
	private boolean personnelFilling = false;
	/**
	 * Permission flags filled by checkPrivileges and read by showStatus, showInletStatus, prepared
	 * and the address action.
	 */
	private boolean canViewPrivilege;
	private boolean canViewDateRange;
	/**
	 * canViewInlets mirrors canView and canModifyInlets mirrors canModify; there are no separate
	 * privileges for the inlets.
	 */
	private boolean canViewInlets;
	private boolean canModifyInlets;
	/**
	 * True when no address privilege is configured or the current session holds it; prepared uses
	 * it to lock the address fields.
	 */
	private boolean canEditAddress;
	/**
	 * User record copied into every newly inserted master row; stays null when no template user is
	 * configured or any lookup for it fails.
	 */
	private Record templateRecord = null;
	/**
	 * Regular expression that a changed USER_CODE must match in full; an empty rule turns the
	 * check off.
	 */
	private String personnelCodeRule = "";
	private Pattern personnelCodePattern;
	/**
	 * Regex for USER_NUM taken from the "US" entry of a patterned parameter; it may be null when
	 * that entry is absent, and the validator treats null and empty alike.
	 */
	private String userNumberRule = "";
	private Pattern userNumberPattern;
	/**
	 * When true, USER_NUM is read-only, not required on save, and not copied from the personnel
	 * code.
	 */
	private boolean userNumberAutoGenerate;
	/**
	 * Per-frame switches taken from patterned parameters under the "SYS_USER" key.
	 * addressEditingDisabled locks the address fields. multiAddressEnabled also shows the address
	 * dialog button.
	 */
	private boolean addressEditingDisabled = false;
	private boolean multiAddressEnabled = false;
	/**
	 * Name of the privilege that gates address editing; null or empty means anyone may edit.
	 */
	private String addressPrivilege = null;
	private SysPersonnelProfileBean personnelProfileBean = new SysPersonnelProfileBean();
	/**
	 * Provider and resolver for userPfDataSet, both backed by personnelProfileBean, which reads
	 * and writes through the remote profile service.
	 */
	private RecordSetProvider personnelProvider = new RecordSetProvider(
			personnelProfileBean, worker);
	private DeltaRecordSetResolver personnelResolver = new DeltaRecordSetResolver(
			personnelProfileBean, worker);
	/**
	 * Toggle action that shows the quick-start card; its enablement is recomputed by showStatus
	 * and showInletStatus.
	 */
	private QsAction qsAction = new QsAction();
	private QsBean qsBean = new QsBean();
	/**
	 * Quick-start rows are read and written through qsBean for the current master USER_ID.
	 */
	private RecordSetProvider qsProvider = new RecordSetProvider(qsBean, worker);
	private DeltaRecordSetResolver qsResolver = new DeltaRecordSetResolver(
			qsBean, worker);
	private SaveQsAction saveQsAction = new SaveQsAction();
	private CancelQsAction cancelQsAction = new CancelQsAction();
	private NewQsAction newQsAction = new NewQsAction();
	private DelQsAction delQsAction = new DelQsAction();
	private DelAllDepAction delAllDepAction = new DelAllDepAction();
	private JdbTextField userNumField;
	private JLabel userNumLabel;
	private JdbTextField ipAddrField;
	private JLabel ipAddrLabel;
	private JdbTextField upActTimeField;
	private JLabel upActTimeLabel;
	private JdbTextField upFltTmsField;
	private JLabel upFltTmsLabel;
	private JdbDatePicker upExpdDatePicker;
	private JLabel upExpdDateLabel;
	private JdbComboBox menuNameCombo;
	private JLabel menuNameLabel;
	private JPanel userInfoPanel;
	private JdbTextArea remarksArea;
	private JScrollPane remarksScrollPane;
	private JLabel addressLabel;
	private JdbTextField addressField;
	private JPanel addressPanel;
	private JdbButton addressFindButton;
	private JdbTextField postcodeField;
	private JLabel postcodeLabel;
	private JdbTextField emailAddrField;
	private JLabel emailAddrLabel;
	private JdbTextField faxNumField;
	private JLabel faxNumLabel;
	private JdbTextField homeNumField;
	private JLabel homeNumLabel;
	private JdbTextField mobileNumField;
	private JLabel mobileNumLabel;
	private JdbTextField officeNumField;
	private JLabel officeNumLabel;
	private JdbTextField givenNameField;
	private JLabel givenNameLabel;
	private JdbTextField surnameField;
	private JLabel surnameLabel;
	private JdbTextField seqNumField;
	private JLabel seqNumLabel;
	private JdbTextField idNumField;
	private JLabel idNumLabel;
	private JdbComboBox idTypeCombo;
	private JLabel idTypeLabel;
	private JdbComboBox genderCombo;
	private JLabel genderLabel;
	private JdbComboBox sharedCombo;
	private JLabel sharedLabel;
	private JPanel contactFillerPanel;

	/**
	 * Builds the frame: the detail panel is moved into a tab, the form's bottom area is hidden,
	 * and widgets and data sets are created. An exception from initComponents is only printed, so
	 * the frame still packs and opens with whatever was built up to that point.
	 */
	public SysUserFrame() {
		setBounds(0, 0, 800, 600);
		// The bottom half of formPane gets an empty, hidden panel, and initComponents sets the
		// divider to zero width, so the whole form area goes to the master panel.
		formPane.setBottomComponent(new JPanel());
		formPane.getBottomComponent().setVisible(false);
		formPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		// detailPanel is removed from its default place so initComponents can add it to the tabbed
		// pane as the machine tab.
		detailPane.remove(detailPanel);
		try {
			initComponents();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		pack();
		// Added after initComponents so that the template and default values are applied to
		// inserted rows only once the columns exist.
		masterDataSet.addEditListener(new MasterDataSetEditListener());
	}

	/**
	 * Defines the columns of the master, detail and two inlet data sets, then lays out every
	 * widget and binds it to a column by name. Column names used by setColumnName must match the
	 * columns defined here, or the widget stays unbound.
	 */
	private void initComponents() throws Exception {
		this.booleanDataSet = new StorageDataSet();
		this.statusDataSet = new StorageDataSet();
		this.genderDataSet = new StorageDataSet();
		this.idTypeDataSet = new StorageDataSet();
		this.menuDataSet = new StorageDataSet();
		this.userTypeDataSet = new StorageDataSet();
		// The local alias has the same name as the field and refers to the same data set.
		StorageDataSet masterDataSet = this.masterDataSet;
		// OWNER_ID and USER_ID are hidden key columns; USER_ID is filled from the personnel record
		// when a code is chosen on a new row.
		Column ownerId = new Column();
		ownerId.setVisible(0);
		ownerId.setModel("SYS_PRSNL_OWNER.OWNER_ID");
		Column userId = new Column();
		userId.setVisible(0);
		userId.setModel("SYS_USER.USER_ID");
		Column userCode = new Column();
		// Validates the code against personnelCodeRule and, on a new row, looks up the personnel
		// record and fills the row from it.
		userCode.addColumnChangeListener(new MasterDataSetPrsnlCodeColumnChangeListener());
		// Custom editing opens the personnel picker; the code it returns then goes through the
		// same change listener as a typed code.
		userCode.addColumnCustomEditListener(new MasterDataSetUserCodeColumnCustomEditListener());
		userCode.setCustomEditable(true);
		userCode.setModel("USER.USER_CODE");
		Column userNum = new Column();
		// Checks USER_NUM against userNumberRule and trims the stored value.
		userNum.addColumnChangeListener(new MasterDataSetUserNumColumnChangeListener());
		userNum.setModel("USER.USER_NUM");
		Column userName = new Column();
		userName.setModel("USER.USER_NAME");
		Column upExpdDate = new Column();
		upExpdDate.setModel("SYS_USER.UP_EXPD_DATE");
		Column upFltTms = new Column();
		upFltTms.setModel("SYS_USER.UP_FLT_TMS");
		Column upActTime = new Column();
		upActTime.setModel("SYS_USER.UP_ACT_TIME");
		Column ipAddr = new Column();
		ipAddr.setModel("SYS_USER.IP_ADDR");
		Column machCtrl = new Column();
		machCtrl.setModel("SYS_USER.MACH_CTRL");
		// Any change of MACH_CTRL re-runs showRowStatus, which enables or disables the machine
		// tab.
		machCtrl.addColumnChangeListener(new MasterDataSetMachCtrlColumnChangeListener());
		Column machCtrlDesc = new Column();
		machCtrlDesc.setCalcType(3);
		// MACH_CTRL_DESC looks up MACH_CTRL in booleanDataSet's CODE column and shows its
		// DESCRIPTION. A choice made in the combo writes the chosen CODE back into MACH_CTRL.
		machCtrlDesc.setPickList(new PickListDescriptor(this.booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "MACH_CTRL" }, "DESCRIPTION", true));
		machCtrlDesc.setModel("SYS_CODE_DESC.MACH_CTRL_DESC");
		Column menuId = new Column();
		menuId.setVisible(0);
		menuId.setModel("SYS_USER.MENU_ID");
		Column menuName = new Column();
		menuName.setCalcType(3);
		// Menu pick list keyed on MENU_ID rather than CODE, because menuDataSet comes from the
		// menu service and not from a code table.
		menuName.setPickList(new PickListDescriptor(this.menuDataSet,
				new String[] { "MENU_ID" }, new String[] { "DESCRIPTION" },
				new String[] { "MENU_ID" }, "DESCRIPTION", true));
		menuName.setModel("SYS_MENU.MENU_NAME");
		Column userType = new Column();
		userType.setVisible(0);
		userType.setModel("SYS_USER.USER_TYPE");
		Column userTypeDesc = new Column();
		userTypeDesc.setCalcType(3);
		// The same pattern as MACH_CTRL: a hidden code column with a visible description column
		// backed by a pick list.
		userTypeDesc.setPickList(new PickListDescriptor(this.userTypeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "USER_TYPE" }, "DESCRIPTION", true));
		userTypeDesc.setModel("SYS_CODE_DESC.USER_TYPE_DESC");
		Column userStatus = new Column();
		userStatus.setVisible(0);
		userStatus.setModel("SYS_USER.USER_STATUS");
		Column userStatusDesc = new Column();
		userStatusDesc.setCalcType(3);
		userStatusDesc.setPickList(new PickListDescriptor(this.statusDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "USER_STATUS" }, "DESCRIPTION", true));
		userStatusDesc.setModel("SYS_CODE_DESC.USER_STATUS_DESC");
		Column surname = new Column();
		surname.setModel("SYS_PRSNL.SURNAME");
		Column givenName = new Column();
		givenName.setModel("SYS_PRSNL.GIVEN_NAME");
		Column gender = new Column();
		gender.setVisible(0);
		gender.setModel("SYS_PRSNL.GENDER");
		Column genderDesc = new Column();
		genderDesc.setCalcType(3);
		genderDesc.setPickList(new PickListDescriptor(this.genderDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "GENDER" }, "DESCRIPTION", true));
		genderDesc.setModel("SYS_CODE_DESC.GENDER_DESC");
		Column idType = new Column();
		idType.setVisible(0);
		idType.setModel("SYS_PRSNL.ID_TYPE");
		Column idTypeDesc = new Column();
		idTypeDesc.setCalcType(3);
		idTypeDesc.setPickList(new PickListDescriptor(this.idTypeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "ID_TYPE" }, "DESCRIPTION", true));
		idTypeDesc.setModel("SYS_CODE_DESC.ID_TYPE_DESC");
		Column idNum = new Column();
		idNum.setModel("SYS_PRSNL.ID_NUM");
		Column officeNum = new Column();
		officeNum.setModel("SYS_PRSNL.OFFICE_NUM");
		Column mobileNum = new Column();
		mobileNum.setModel("SYS_PRSNL.MOBILE_NUM");
		Column homeNum = new Column();
		homeNum.setModel("SYS_PRSNL.HOME_NUM");
		Column faxNum = new Column();
		faxNum.setModel("SYS_PRSNL.FAX_NUM");
		Column tlgpNum = new Column();
		tlgpNum.setModel("SYS_PRSNL.TLGP_NUM");
		Column emailAddr = new Column();
		emailAddr.setModel("SYS_PRSNL.EMAIL_ADDR");
		Column imId = new Column();
		imId.setModel("SYS_PRSNL.IM_ID");
		Column postcode = new Column();
		postcode.setModel("SYS_PRSNL.POSTCODE");
		Column province = new Column();
		province.setModel("SYS_PRSNL.PROVINCE");
		Column city = new Column();
		city.setModel("SYS_PRSNL.CITY");
		Column district = new Column();
		district.setModel("SYS_PRSNL.DISTRICT");
		Column address = new Column();
		// ADDRESS opens the address editor, which writes POSTCODE, PROVINCE, CITY and DISTRICT as
		// well as ADDRESS.
		address.addColumnCustomEditListener(new MasterDataSetAddressColumnCustomEditListener());
		address.setCustomEditable(true);
		address.setModel("SYS_PRSNL.ADDRESS");
		Column ctrlUnitId = new Column();
		ctrlUnitId.setVisible(0);
		ctrlUnitId.setModel("SYS_PRSNL.CTRL_UNIT_ID");
		// Control unit columns are display-only here; updateMasterComponents compares CTRL_UNIT_ID
		// with the session OWNER_ID to decide whether the form is editable.
		Column ctrlUnitCode = new Column();
		ctrlUnitCode.setModel("CTRL_UNIT.CTRL_UNIT_CODE");
		Column ctrlUnitName = new Column();
		ctrlUnitName.setModel("CTRL_UNIT.CTRL_UNIT_NAME");
		Column shared = new Column();
		shared.setVisible(0);
		shared.setModel("SYS_PRSNL.SHARED");
		Column sharedDesc = new Column();
		sharedDesc.setCalcType(3);
		sharedDesc.setPickList(new PickListDescriptor(this.booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "SHARED" }, "DESCRIPTION", true));
		sharedDesc.setModel("SYS_CODE_DESC.SHARED_DESC");
		Column inputCode = new Column();
		inputCode.setModel("SYS_PRSNL.INPUT_CODE");
		Column seqNum = new Column();
		seqNum.setModel("SYS_PRSNL.SEQ_NUM");
		Column prsnlStatus = new Column();
		prsnlStatus.setVisible(0);
		prsnlStatus.setModel("SYS_PRSNL.PRSNL_STATUS");
		Column prsnlStatusDesc = new Column();
		prsnlStatusDesc.setCalcType(3);
		// PRSNL_STATUS_DESC uses the same statusDataSet as USER_STATUS_DESC.
		prsnlStatusDesc.setPickList(new PickListDescriptor(this.statusDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "PRSNL_STATUS" }, "DESCRIPTION", true));
		prsnlStatusDesc.setModel("SYS_CODE_DESC.PRSNL_STATUS_DESC");
		Column remarks = new Column();
		remarks.setModel("SYS_PRSNL.REMARKS");
		Column oprId = new Column();
		oprId.setVisible(0);
		oprId.setModel("SYS_USER.OPR_ID");
		Column oprCode = new Column();
		oprCode.setModel("OPR.OPR_CODE");
		Column oprName = new Column();
		oprName.setModel("OPR.OPR_NAME");
		Column updTime = new Column();
		updTime.setModel("SYS_USER.UPD_TIME");
		// Both the combos and the validators read these columns by name, so renaming one here
		// means renaming it in every setColumnName and getString call as well.
		masterDataSet.setColumns(new Column[] { ownerId, userId, userCode,
				userNum, userName, upExpdDate, upFltTms, upActTime, ipAddr,
				machCtrl, machCtrlDesc, menuId, menuName, userType, userTypeDesc,
				userStatus, userStatusDesc, surname, givenName, gender,
				genderDesc, idType, idTypeDesc, idNum, officeNum, mobileNum,
				homeNum, faxNum, tlgpNum, emailAddr, imId, postcode, province,
				city, district, address, ctrlUnitId, ctrlUnitCode,
				ctrlUnitName, shared, sharedDesc, seqNum, inputCode,
				prsnlStatus, prsnlStatusDesc, remarks, oprId, oprCode, oprName,
				updTime });
		this.userPfDataSet = new StorageDataSet();
		// Store and load events clear the inlet-modified flag; the edit listener sets it.
		this.userPfDataSet.addStoreListener(new UserPfDataSetStoreListener());
		this.userPfDataSet.addLoadListener(new UserPfDataSetStoreLoadListener());
		this.userPfDataSet.setProvider(this.personnelProvider);
		this.userPfDataSet.setResolver(this.personnelResolver);
		this.userPfDataSet.addEditListener(new UserPfDataSetEditListener());
		// Parameter rows come from the server's parameter list, so only existing rows can be
		// edited.
		this.userPfDataSet.setEnableDelete(false);
		this.userPfDataSet.setEnableInsert(false);
		Column userPfParmId = new Column();
		userPfParmId.setEditable(false);
		userPfParmId.setModel("SYS_PARAMETER.PARM_ID");
		Column userPfDescription = new Column();
		userPfDescription.setEditable(false);
		userPfDescription.setModel("SYS_PARAMETER.DESCRIPTION");
		Column dfltParmVal = new Column();
		dfltParmVal.setEditable(false);
		dfltParmVal.setModel("SYS_PARAMETER.DFLT_PARM_VAL");
		Column userParmVal = new Column();
		// Whenever the user's value changes, PARM_VAL is recomputed as the user value, or the
		// default when the user value is blank.
		userParmVal.addColumnChangeListener(new UserPfDataSetUserParmValColumnChangeListener());
		userParmVal.setModel("SYS_PARAMETER.PRSNL_PARM_VAL");
		Column userPfParmVal = new Column();
		userPfParmVal.setEditable(false);
		userPfParmVal.setModel("SYS_PARAMETER.PARM_VAL");
		Column parmSeqNum = new Column();
		parmSeqNum.setEditable(false);
		parmSeqNum.setModel("SYS_PARAMETER.SEQ_NUM");
		this.userPfDataSet.setColumns(new Column[] { userPfParmId,
				userPfDescription, dfltParmVal, userParmVal, userPfParmVal,
				parmSeqNum });
		// Both inlet data sets are opened with their columns here, but their providers are only
		// enabled at the end of prepared.
		this.userPfDataSet.open();
		this.qsDataSet = new StorageDataSet();
		this.qsDataSet.addLoadListener(new QsDataSetLoadListener());
		this.qsDataSet.addStoreListener(new QsDataSetStoreListener());
		this.qsDataSet.setProvider(this.qsProvider);
		this.qsDataSet.setResolver(this.qsResolver);
		this.qsDataSet.addEditListener(new QsDataSetEditListener());
		Column funcId = new Column();
		funcId.setHeaderForeground(SystemColor.activeCaption);
		// FUNC_ID is custom-editable through the function picker and checked remotely by
		// FuncDataSetColumnChangeListener, which also fills DESCRIPTION and FUNC_TYPE.
		funcId.setCustomEditable(true);
		funcId.setModel("SYS_FUNCTION.FUNC_ID");
		funcId
				.addColumnCustomEditListener(new FuncDataSetColumnEditListener());
		funcId.addColumnChangeListener(new FuncDataSetColumnChangeListener());
		Column funcDesc = new Column();
		funcDesc.setModel("SYS_FUNCTION.DESCRIPTION");
		funcDesc.setEditable(false);
		Column funcType = new Column();
		funcType.setModel("SYS_FUNCTION.FUNC_TYPE");
		funcType.setEditable(false);
		this.qsDataSet.setColumns(new Column[] { funcId, funcDesc, funcType });
		this.qsDataSet.open();
		Column userId_1 = new Column();
		userId_1.setVisible(0);
		userId_1.setModel("SYS_USER.USER_ID");
		Column ownerId_1 = new Column();
		ownerId_1.setVisible(0);
		ownerId_1.setModel("SYS_USER.OWNER_ID");
		Column machId = new Column();
		// MACH_ID is picked through the machine frame or typed in; the change listener resolves it
		// to the stored ID and fills MACH_NAME.
		machId.setCustomEditable(true);
		machId.setModel("SYS_MACHINE.MACH_ID");
		machId
				.addColumnCustomEditListener(new MachineDataSetMachIdColumnCustomEditListener());
		machId.addColumnChangeListener(new MachineDataSetMachIdColumnChangeListener());
		Column machName = new Column();
		machName.setEditable(false);
		machName.setModel("SYS_MACHINE.MACH_NAME");
		// detailKeyColumns, set in prepareData, marks MACH_ID as the key of these rows.
		this.detailDataSet.setColumns(new Column[] { userId_1, ownerId_1,
				machId, machName });
		this.detailDataSet.open();
		// The inlet panel holds two cards; the toolbar toggles choose which card is shown.
		this.inletCardLayout = new CardLayout();
		this.inletPanel.setLayout(this.inletCardLayout);
		this.formFooterPanel.setLayout(new BorderLayout());
		this.setTitle(DataModel.getDefault().getCaption("SYS_USER"));
		// Sizes the list table to about 15 rows by 15 row heights.
		this.listTablePane.setPreferredSize(new Dimension(this.listTable
				.getRowHeight() * 15, this.listTable.getRowHeight() * 15));
		// A resize weight of 1.0 gives every extra pixel to the top (form) component, and a
		// zero-width divider keeps the hidden bottom panel out of view.
		this.formPane.setResizeWeight(1.0D);
		this.formPane.setDividerSize(0);
		// The "extend object" and "new object" labels sit in the footer's west area; showRowStatus
		// shows at most one of them, and only for an inserted row.
		this.footerWestPanel = new JPanel();
		this.formFooterPanel.add(this.footerWestPanel, "West");
		this.extendObjectLabel = new JLabel();
		this.extendObjectLabel
				.setText(MessageFormat.format(DataModel.getDefault()
						.getCaption("EXTEND_OBJECT"), new Object[] { DataModel
						.getDefault().getCaption("SYS_PRSNL") }));
		this.footerWestPanel.add(this.extendObjectLabel);
		this.newObjectLabel = new JLabel();
		this.newObjectLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getCaption("NEW_OBJECT"), new Object[] { DataModel.getDefault()
				.getCaption("SYS_PRSNL") }));
		this.footerWestPanel.add(this.newObjectLabel);
		this.footerGridPanel = new JPanel();
		GridBagLayout p_footerLayout = new GridBagLayout();
		p_footerLayout.rowHeights = new int[] { 5, 0, 5 };
		// Columns 0, 3, 5 and 8 are fixed 5-pixel gaps, and the spacer in column 0 takes the spare
		// width. This pushes the operator and update-time labels to the right.
		p_footerLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0, 0, 5 };
		this.footerGridPanel.setLayout(p_footerLayout);
		this.formFooterPanel.add(this.footerGridPanel, "East");
		this.footerSpacerPanel = new JPanel();
		this.footerSpacerPanel.setLayout(new BorderLayout());
		this.footerGridPanel.add(this.footerSpacerPanel,
				new GridBagConstraints(0, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
		this.oprLabel = new JLabel();
		this.oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
		this.footerGridPanel.add(this.oprLabel, new GridBagConstraints(1, 1,
				1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.oprCodeLabel = new JdbLabel();
		this.footerGridPanel.add(this.oprCodeLabel,
				new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
		// The footer labels show who last changed the row and when, read straight from the master
		// row.
		this.oprCodeLabel.setDataSet(this.masterDataSet);
		this.oprCodeLabel.setColumnName("OPR_CODE");
		this.oprNameLabel = new JdbLabel();
		this.footerGridPanel.add(this.oprNameLabel,
				new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
		this.oprNameLabel.setDataSet(this.masterDataSet);
		this.oprNameLabel.setColumnName("OPR_NAME");
		this.updTimeTitleLabel = new JLabel();
		this.updTimeTitleLabel.setText(DataModel.getDefault().getLabel(
				"SYS_USER.UPD_TIME"));
		this.footerGridPanel.add(this.updTimeTitleLabel,
				new GridBagConstraints(6, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
		this.updTimeLabel = new JdbLabel();
		this.footerGridPanel.add(this.updTimeLabel, new GridBagConstraints(7,
				1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.updTimeLabel.setDataSet(this.masterDataSet);
		this.updTimeLabel.setColumnName("UPD_TIME");
		GridBagLayout p_masterLayout = new GridBagLayout();
		// The widths of 5 in columns 0, 3, 6 and 9 are gutters; labels sit in columns 1, 4 and 7
		// and fields in 2, 5 and 8. Row 2 holds the tabbed pane spanning columns 1 through 8.
		p_masterLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		p_masterLayout.rowHeights = new int[] { 0, 5, 0, 5 };
		this.masterPanel.setLayout(p_masterLayout);
		this.userCodeLabel = new JLabel();
		this.masterPanel.add(this.userCodeLabel, new GridBagConstraints(1, 0, 1, 1,
				0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.userCodeLabel.setText(DataModel.getDefault().getLabel("USER.USER_CODE"));
		this.userCodePanel = new JPanel();
		this.userCodePanel.setLayout(new BorderLayout());
		this.masterPanel.add(this.userCodePanel, new GridBagConstraints(2, 0,
				1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		this.userCodeField = new JdbTextField();
		this.userCodeField.setColumns(8);
		this.userCodeField.setDataSet(this.masterDataSet);
		this.userCodeField.setColumnName("USER_CODE");
		this.userCodePanel.add(this.userCodeField, "Center");
		// The find button is bound to USER_CODE like the text field; updateMasterComponents
		// enables both together on a new row.
		this.userCodeFindButton = new JdbButton();
		this.userCodeFindButton.setMargin(new Insets(0, 0, 0, 0));
		this.userCodeFindButton.setDataSet(this.masterDataSet);
		this.userCodeFindButton.setColumnName("USER_CODE");
		this.userCodeFindButton
				.setIcon(new ImageIcon(
						getClass()
								.getClassLoader()
								.getResource(
										"com/jalratro/workbench/resources/buttons/find.png")));
		this.userCodePanel.add(this.userCodeFindButton, "East");
        this.userNumLabel = new JLabel();
        this.masterPanel.add(this.userNumLabel, new GridBagConstraints(4, 0, 1, 1,
                0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.userNumLabel.setText(DataModel.getDefault().getLabel(
                "USER.USER_NUM"));
        this.userNumField = new JdbTextField();
        this.userNumField.setColumns(8);
        this.masterPanel.add(this.userNumField, new GridBagConstraints(5, 0, 1, 1,
                1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.userNumField.setDataSet(this.masterDataSet);
        this.userNumField.setColumnName("USER_NUM");
		this.fullNameLabel = new JLabel();
		this.masterPanel.add(this.fullNameLabel, new GridBagConstraints(7, 0, 1, 1,
				0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.fullNameLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.FULL_NAME"));
		this.fullNameLabel.setForeground(SystemColor.activeCaption);
		this.userNameField = new JdbTextField();
		this.userNameField.setColumns(8);
		this.masterPanel.add(this.userNameField, new GridBagConstraints(8, 0, 1, 1,
				1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.userNameField.setDataSet(this.masterDataSet);
		this.userNameField.setColumnName("USER_NAME");
		this.tabbedPane = new JTabbedPane();
		// The tabbed pane takes all remaining space (weights 1.0 and fill BOTH) below the code,
		// number and name row.
		this.masterPanel.add(this.tabbedPane, new GridBagConstraints(1, 2, 8,
				1, 1.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		this.basicPanel = new JPanel();
		GridBagLayout p_basicLayout = new GridBagLayout();
		p_basicLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		// Odd rows hold content and even rows are 5-pixel gaps, so each field pair sits at rows 1,
		// 3, 5, 7, 9 and 11.
		p_basicLayout.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5 };
		this.basicPanel.setLayout(p_basicLayout);
		this.tabbedPane.addTab(DataModel.getDefault()
				.getCaption("BASIC_INFO"), null, this.basicPanel,
				null);
		this.surnameLabel = new JLabel();
		this.basicPanel.add(this.surnameLabel, new GridBagConstraints(1, 1,
				1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.surnameLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.SURNAME"));
		this.surnameField = new JdbTextField();
		this.basicPanel.add(this.surnameField, new GridBagConstraints(2, 1, 1, 1,
				0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.surnameField.setDataSet(this.masterDataSet);
		this.surnameField.setColumnName("SURNAME");
		this.givenNameLabel = new JLabel();
		this.basicPanel.add(this.givenNameLabel, new GridBagConstraints(4, 1, 1, 1,
				0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.givenNameLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.GIVEN_NAME"));
		this.givenNameField = new JdbTextField();
		this.basicPanel.add(this.givenNameField, new GridBagConstraints(5, 1, 1, 1,
				0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.givenNameField.setDataSet(this.masterDataSet);
		this.givenNameField.setColumnName("GIVEN_NAME");
		this.genderLabel = new JLabel();
		this.basicPanel.add(this.genderLabel, new GridBagConstraints(1, 3, 1, 1,
				0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.genderLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.GENDER"));
		this.genderCombo = new JdbComboBox();
		this.genderCombo.setPrototypeDisplayValue("");
		this.basicPanel.add(this.genderCombo, new GridBagConstraints(2, 3, 1, 1,
				0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.genderCombo.setDataSet(this.masterDataSet);
		this.genderCombo.setColumnName("GENDER_DESC");
		this.seqNumLabel = new JLabel();
		this.basicPanel.add(this.seqNumLabel, new GridBagConstraints(4, 3, 1, 1,
				0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.seqNumLabel.setText(DataModel.getDefault().getLabel("SYS_PARAMETER.SEQ_NUM"));
		this.seqNumField = new JdbTextField();
		this.basicPanel.add(this.seqNumField, new GridBagConstraints(5, 3, 1, 1,
				0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.seqNumField.setDataSet(this.masterDataSet);
		this.seqNumField.setColumnName("SEQ_NUM");
		this.idTypeLabel = new JLabel();
		this.basicPanel.add(this.idTypeLabel, new GridBagConstraints(1, 5, 1, 1,
				0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.idTypeLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.ID_TYPE"));
		this.idTypeCombo = new JdbComboBox();
		this.idTypeCombo.setPrototypeDisplayValue("");
		this.basicPanel.add(this.idTypeCombo, new GridBagConstraints(2, 5, 1, 1,
				0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.idTypeCombo.setDataSet(this.masterDataSet);
		this.idTypeCombo.setColumnName("ID_TYPE_DESC");
		this.idNumLabel = new JLabel();
		this.basicPanel.add(this.idNumLabel, new GridBagConstraints(4, 5, 1, 1,
				0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.idNumLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.ID_NUM"));
		this.idNumField = new JdbTextField();
		this.basicPanel.add(this.idNumField, new GridBagConstraints(5, 5, 1, 1,
				0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.idNumField.setDataSet(this.masterDataSet);
		this.idNumField.setColumnName("ID_NUM");
		this.ctrlUnitCodeLabel = new JLabel();
		this.ctrlUnitCodeLabel.setText(DataModel.getDefault().getLabel(
				"CTRL_UNIT.CTRL_UNIT_CODE"));
		this.basicPanel.add(this.ctrlUnitCodeLabel, new GridBagConstraints(1,
				7, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.ctrlUnitCodeField = new JdbTextField();
		this.ctrlUnitCodeField.setColumns(15);
		// The control unit fields are read-only; their values come from the personnel record
		// copied in by the code lookup.
		this.ctrlUnitCodeField.setEditable(false);
		this.ctrlUnitCodeField.setDataSet(this.masterDataSet);
		this.ctrlUnitCodeField.setColumnName("CTRL_UNIT_CODE");
		this.basicPanel.add(this.ctrlUnitCodeField, new GridBagConstraints(2,
				7, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.ctrlUnitNameLabel = new JLabel();
		this.ctrlUnitNameLabel.setText(DataModel.getDefault().getLabel(
				"CTRL_UNIT.CTRL_UNIT_NAME"));
		this.basicPanel.add(this.ctrlUnitNameLabel, new GridBagConstraints(4,
				7, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.ctrlUnitNameField = new JdbTextField();
		this.ctrlUnitNameField.setColumns(15);
		this.ctrlUnitNameField.setEditable(false);
		this.ctrlUnitNameField.setDataSet(this.masterDataSet);
		this.ctrlUnitNameField.setColumnName("CTRL_UNIT_NAME");
		this.basicPanel.add(this.ctrlUnitNameField, new GridBagConstraints(5,
				7, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.sharedLabel = new JLabel();
		this.basicPanel.add(this.sharedLabel, new GridBagConstraints(1, 9, 1, 1,
				0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.sharedLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.SHARED"));
		this.sharedLabel.setForeground(SystemColor.activeCaption);
		this.sharedCombo = new JdbComboBox();
		this.sharedCombo.setPrototypeDisplayValue("");
		this.basicPanel.add(this.sharedCombo, new GridBagConstraints(2, 9, 1, 1,
				0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.sharedCombo.setDataSet(this.masterDataSet);
		this.sharedCombo.setColumnName("SHARED_DESC");
		this.inputCodeLabel = new JLabel();
		this.inputCodeLabel.setText(DataModel.getDefault()
				.getLabel("SYS_PRSNL.INPUT_CODE"));
		this.basicPanel.add(this.inputCodeLabel, new GridBagConstraints(4, 9,
				1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.inputCodeField = new JdbTextField();
		this.inputCodeField.setDataSet(this.masterDataSet);
		this.inputCodeField.setColumnName("INPUT_CODE");
		this.inputCodeLabel.setLabelFor(this.inputCodeField);
		this.basicPanel.add(this.inputCodeField, new GridBagConstraints(5, 9,
				1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.prsnlStatusLabel = new JLabel();
		this.prsnlStatusLabel.setForeground(SystemColor.activeCaption);
		this.prsnlStatusLabel.setText(DataModel.getDefault().getLabel(
				"SYS_PRSNL.PRSNL_STATUS"));
		this.basicPanel.add(this.prsnlStatusLabel, new GridBagConstraints(1,
				11, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.prsnlStatusCombo = new JdbComboBox();
		this.prsnlStatusCombo.setDataSet(this.masterDataSet);
		this.prsnlStatusCombo.setColumnName("PRSNL_STATUS_DESC");
		this.prsnlStatusCombo.setPrototypeDisplayValue("");
		this.basicPanel.add(this.prsnlStatusCombo, new GridBagConstraints(2,
				11, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.basicFillerPanel = new JPanel();
		// The filler in row 12 has weight 1.0 on both axes and absorbs spare space, keeping the
		// fields packed at the top of the tab.
		this.basicPanel.add(this.basicFillerPanel, new GridBagConstraints(1,
				12, 5, 1, 1.0D, 1.0D, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		this.contactPanel = new JPanel();
		GridBagLayout p_contactLayout = new GridBagLayout();
		p_contactLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		p_contactLayout.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5 };
		this.contactPanel.setLayout(p_contactLayout);
		this.tabbedPane.addTab(DataModel.getDefault().getCaption(
				"CONTACT_INFO"), null, this.contactPanel,
				null);
		this.officeNumLabel = new JLabel();
		this.officeNumLabel.setText(DataModel.getDefault().getLabel(
				"SYS_PRSNL.OFFICE_NUM"));
		this.contactPanel.add(this.officeNumLabel, new GridBagConstraints(1,
				1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.officeNumField = new JdbTextField();
		this.officeNumField.setColumns(10);
		this.officeNumField.setDataSet(this.masterDataSet);
		this.officeNumField.setColumnName("OFFICE_NUM");
		this.contactPanel.add(this.officeNumField, new GridBagConstraints(2,
				1, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.mobileNumLabel = new JLabel();
		this.mobileNumLabel.setText(DataModel.getDefault().getLabel(
				"SYS_PRSNL.MOBILE_NUM"));
		this.contactPanel.add(this.mobileNumLabel, new GridBagConstraints(4,
				1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.mobileNumField = new JdbTextField();
		this.mobileNumField.setColumns(10);
		this.mobileNumField.setDataSet(this.masterDataSet);
		this.mobileNumField.setColumnName("MOBILE_NUM");
		this.contactPanel.add(this.mobileNumField, new GridBagConstraints(5,
				1, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.homeNumLabel = new JLabel();
		this.homeNumLabel.setText(DataModel.getDefault().getLabel(
				"SYS_PRSNL.HOME_NUM"));
		this.contactPanel.add(this.homeNumLabel, new GridBagConstraints(1, 3,
				1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.homeNumField = new JdbTextField();
		this.homeNumField.setDataSet(this.masterDataSet);
		this.homeNumField.setColumnName("HOME_NUM");
		this.contactPanel.add(this.homeNumField, new GridBagConstraints(2, 3,
				1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.faxNumLabel = new JLabel();
		this.faxNumLabel.setText(DataModel.getDefault().getLabel(
				"SYS_PRSNL.FAX_NUM"));
		this.contactPanel.add(this.faxNumLabel, new GridBagConstraints(4, 3,
				1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.faxNumField = new JdbTextField();
		this.faxNumField.setDataSet(this.masterDataSet);
		this.faxNumField.setColumnName("FAX_NUM");
		this.contactPanel.add(this.faxNumField, new GridBagConstraints(5, 3,
				1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.tlgpNumLabel = new JLabel();
		this.tlgpNumLabel.setText(DataModel.getDefault().getLabel(
				"SYS_PRSNL.TLGP_NUM"));
		this.contactPanel.add(this.tlgpNumLabel, new GridBagConstraints(1, 5,
				1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.tlgpNumField = new JdbTextField();
		this.tlgpNumField.setDataSet(this.masterDataSet);
		this.tlgpNumField.setColumnName("TLGP_NUM");
		this.contactPanel.add(this.tlgpNumField, new GridBagConstraints(2, 5,
				1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.emailAddrLabel = new JLabel();
		this.emailAddrLabel.setText(DataModel.getDefault().getLabel(
				"SYS_PRSNL.EMAIL_ADDR"));
		this.contactPanel.add(this.emailAddrLabel, new GridBagConstraints(4,
				5, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.emailAddrField = new JdbTextField();
		this.emailAddrField.setDataSet(this.masterDataSet);
		this.emailAddrField.setColumnName("EMAIL_ADDR");
		this.contactPanel.add(this.emailAddrField, new GridBagConstraints(5,
				5, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.imIdLabel = new JLabel();
		this.imIdLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.IM_ID"));
		this.contactPanel.add(this.imIdLabel, new GridBagConstraints(1, 7, 1,
				1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.imIdField = new JdbTextField();
		this.imIdField.setDataSet(this.masterDataSet);
		this.imIdField.setColumnName("IM_ID");
		this.contactPanel.add(this.imIdField, new GridBagConstraints(2, 7, 1,
				1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.postcodeLabel = new JLabel();
		this.postcodeLabel.setText(DataModel.getDefault().getLabel(
				"SYS_PRSNL.POSTCODE"));
		this.contactPanel.add(this.postcodeLabel, new GridBagConstraints(1, 9,
				1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.postcodeField = new JdbTextField();
		this.postcodeField.setDataSet(this.masterDataSet);
		this.postcodeField.setColumnName("POSTCODE");
		this.contactPanel.add(this.postcodeField, new GridBagConstraints(2, 9,
				1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.provinceLabel = new JLabel();
		this.provinceLabel.setText(DataModel.getDefault().getLabel(
				"SYS_PRSNL.PROVINCE"));
		this.contactPanel.add(this.provinceLabel, new GridBagConstraints(4, 9,
				1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.provinceField = new JdbTextField();
		this.provinceField.setDataSet(this.masterDataSet);
		this.provinceField.setColumnName("PROVINCE");
		this.contactPanel.add(this.provinceField, new GridBagConstraints(5, 9,
				1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.cityLabel = new JLabel();
		this.cityLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.CITY"));
		this.contactPanel.add(this.cityLabel, new GridBagConstraints(1, 11, 1,
				1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.cityField = new JdbTextField();
		this.cityField.setDataSet(this.masterDataSet);
		this.cityField.setColumnName("CITY");
		this.contactPanel.add(this.cityField, new GridBagConstraints(2, 11, 1,
				1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.districtLabel = new JLabel();
		this.districtLabel.setText(DataModel.getDefault().getLabel(
				"SYS_PRSNL.DISTRICT"));
		this.contactPanel.add(this.districtLabel, new GridBagConstraints(4,
				11, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.districtField = new JdbTextField();
		this.districtField.setDataSet(this.masterDataSet);
		this.districtField.setColumnName("DISTRICT");
		this.contactPanel.add(this.districtField, new GridBagConstraints(5,
				11, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.addressLabel = new JLabel();
		this.addressLabel.setText(DataModel.getDefault().getLabel(
				"SYS_PRSNL.ADDRESS"));
		this.contactPanel.add(this.addressLabel, new GridBagConstraints(1, 13,
				1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.addressPanel = new JPanel();
		this.addressPanel.setLayout(new BorderLayout());
		// The address panel spans four columns so the address text and its find button take the
		// full width of the tab.
		this.contactPanel.add(this.addressPanel, new GridBagConstraints(2, 13,
				4, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.addressField = new JdbTextField();
		this.addressField.setDataSet(this.masterDataSet);
		this.addressField.setColumnName("ADDRESS");
		this.addressPanel.add(this.addressField);
		this.addressFindButton = new JdbButton();
		this.addressFindButton.setDataSet(this.masterDataSet);
		this.addressFindButton.setColumnName("ADDRESS");
		this.addressFindButton.setMargin(new Insets(0, 0, 0, 0));
		this.addressFindButton
				.setIcon(new ImageIcon(
						getClass()
								.getClassLoader()
								.getResource(
										"com/jalratro/workbench/resources/buttons/find.png")));
		this.addressPanel.add(this.addressFindButton, "East");
		this.contactFillerPanel = new JPanel();
		// The vertical weight of 1.0 lets this filler absorb height below the contact fields.
		this.contactPanel.add(this.contactFillerPanel, new GridBagConstraints(
				1, 14, 5, 1, 0.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.userInfoPanel = new JPanel();
		GridBagLayout p_userInfoPanelLayout = new GridBagLayout();
		p_userInfoPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		p_userInfoPanelLayout.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5 };
		this.userInfoPanel.setLayout(p_userInfoPanelLayout);
		this.tabbedPane.addTab(MessageFormat.format(DataModel.getDefault()
				.getCaption("INFO_OF"), new Object[] { DataModel.getDefault()
				.getCaption("SYS_USER") }), null,
				this.userInfoPanel, null);
		this.menuNameLabel = new JLabel();
		this.userInfoPanel.add(this.menuNameLabel, new GridBagConstraints(1, 1,
				1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.menuNameLabel.setText(DataModel.getDefault().getLabel(
				"SYS_MENU.MENU_NAME"));
		this.menuNameLabel.setForeground(SystemColor.activeCaption);
		this.menuNameCombo = new JdbComboBox();
		this.menuNameCombo.setPrototypeDisplayValue("");
		this.userInfoPanel.add(this.menuNameCombo, new GridBagConstraints(2, 1,
				1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.menuNameCombo.setDataSet(this.masterDataSet);
		this.menuNameCombo.setColumnName("MENU_NAME");
		this.ipAddrLabel = new JLabel();
		this.userInfoPanel.add(this.ipAddrLabel, new GridBagConstraints(4, 1,
				1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.ipAddrLabel.setText(DataModel.getDefault().getLabel(
				"SYS_USER.IP_ADDR"));
		this.ipAddrField = new JdbTextField();
		this.ipAddrField.setColumns(15);
		this.userInfoPanel.add(this.ipAddrField, new GridBagConstraints(5, 1,
				1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.ipAddrField.setDataSet(this.masterDataSet);
		this.ipAddrField.setColumnName("IP_ADDR");
		this.upExpdDateLabel = new JLabel();
		this.userInfoPanel.add(this.upExpdDateLabel, new GridBagConstraints(1,
				3, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.upExpdDateLabel.setText(DataModel.getDefault().getLabel(
				"SYS_USER.UP_EXPD_DATE"));
		this.upExpdDatePicker = new JdbDatePicker();
		this.userInfoPanel.add(this.upExpdDatePicker, new GridBagConstraints(2,
				3, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.upExpdDatePicker.setDataSet(this.masterDataSet);
		this.upExpdDatePicker.setColumnName("UP_EXPD_DATE");
		this.upFltTmsLabel = new JLabel();
		this.userInfoPanel.add(this.upFltTmsLabel, new GridBagConstraints(4, 3,
				1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.upFltTmsLabel.setText(DataModel.getDefault().getLabel(
				"SYS_USER.UP_FLT_TMS"));
		this.upFltTmsField = new JdbTextField();
		this.userInfoPanel.add(this.upFltTmsField, new GridBagConstraints(5, 3,
				1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.upFltTmsField.setDataSet(this.masterDataSet);
		this.upFltTmsField.setColumnName("UP_FLT_TMS");
		// Failure count and activation time are display-only on this form.
		this.upFltTmsField.setEditable(false);
		this.upActTimeLabel = new JLabel();
		this.userInfoPanel.add(this.upActTimeLabel, new GridBagConstraints(1, 5,
				1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.upActTimeLabel.setText(DataModel.getDefault().getLabel(
				"SYS_USER.UP_ACT_TIME"));
		this.upActTimeField = new JdbTextField();
		this.upActTimeField.setColumns(15);
		this.upActTimeField.setEditable(false);
		this.userInfoPanel.add(this.upActTimeField, new GridBagConstraints(2,
				5, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.upActTimeField.setDataSet(this.masterDataSet);
		this.upActTimeField.setColumnName("UP_ACT_TIME");
		this.userStatusLabel = new JLabel();
		this.userInfoPanel.add(this.userStatusLabel, new GridBagConstraints(4,
				5, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.userStatusLabel.setForeground(SystemColor.activeCaption);
		this.userStatusLabel.setText(DataModel.getDefault().getLabel(
				"SYS_USER.USER_STATUS"));
		this.userStatusCombo = new JdbComboBox();
		this.userInfoPanel.add(this.userStatusCombo, new GridBagConstraints(5,
				5, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.userStatusCombo.setDataSet(this.masterDataSet);
		this.userStatusCombo.setPrototypeDisplayValue("");
		this.userStatusCombo.setColumnName("USER_STATUS_DESC");
		this.userTypeLabel = new JLabel();
		this.userInfoPanel.add(this.userTypeLabel, new GridBagConstraints(1, 7,
				1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.userTypeLabel.setText(DataModel.getDefault().getLabel(
				"SYS_USER.USER_TYPE"));
		this.userTypeCombo = new JdbComboBox();
		this.userInfoPanel.add(this.userTypeCombo, new GridBagConstraints(2, 7,
				1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.userTypeCombo.setDataSet(this.masterDataSet);
		this.userTypeCombo.setPrototypeDisplayValue("");
		this.userTypeCombo.setColumnName("USER_TYPE_DESC");
		this.machCtrlLabel = new JLabel();
		this.userInfoPanel.add(this.machCtrlLabel, new GridBagConstraints(4, 7,
				1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.machCtrlLabel.setForeground(SystemColor.activeCaption);
		this.machCtrlLabel.setText(DataModel.getDefault().getLabel(
				"SYS_USER.MACH_CTRL"));
		this.machCtrlCombo = new JdbComboBox();
		this.userInfoPanel.add(this.machCtrlCombo, new GridBagConstraints(5, 7,
				1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.machCtrlCombo.setDataSet(this.masterDataSet);
		this.machCtrlCombo.setPrototypeDisplayValue("");
		this.machCtrlCombo.setColumnName("MACH_CTRL_DESC");
		this.extraFillerPanel = new JPanel();
		this.userInfoPanel.add(this.extraFillerPanel, new GridBagConstraints(1,
				8, 5, 1, 1.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// The machine tab reuses detailPanel; showRowStatus disables it whenever MACH_CTRL is not
		// true.
		this.tabbedPane.addTab(MessageFormat.format(DataModel.getDefault()
				.getCaption("INFO_OF"), new Object[] { DataModel.getDefault()
				.getCaption("SYS_MACHINE") }), null,
				this.detailPanel, null);
		// The detail table is sized to 15 row heights wide by 13 high.
		this.detailTablePane.setPreferredSize(new Dimension(this.detailTable
				.getRowHeight() * 15, this.detailTable.getRowHeight() * 13));
		this.remarksScrollPane = new JScrollPane();
		this.tabbedPane.addTab(DataModel.getDefault().getCaption(
				"SYS_PRSNL.REMARKS"), null,
				this.remarksScrollPane, null);
		this.remarksArea = new JdbTextArea();
		this.remarksArea.setDataSet(this.masterDataSet);
		this.remarksArea.setColumnName("REMARKS");
		this.remarksScrollPane.setViewportView(this.remarksArea);
		// The separator added just before personnelAddressButton is hidden with it in prepared,
		// which finds it at the button's index minus one; anything inserted between the two would
		// be hidden instead.
		this.mainToolBar.addSeparator();
		this.personnelAddressButton = new JButton();
		this.personnelAddressButton.setAction(this.personnelAddressAction);
		this.personnelAddressButton.setText("");
		this.mainToolBar.add(this.personnelAddressButton);
		this.mainToolBar.addSeparator();
		// The two toggles act as one exclusive pair: each action deselects the other before
		// showing its own card.
		this.userPfToggleButton = new JToggleButton();
		this.userPfToggleButton.setAction(this.userPfAction);
		this.userPfToggleButton.setText("");
		this.mainToolBar.add(this.userPfToggleButton);
		this.qsToggleButton = new JToggleButton();
		this.qsToggleButton.setAction(this.qsAction);
		this.qsToggleButton.setText("");
		this.mainToolBar.add(this.qsToggleButton);
        this.mainToolBar.addSeparator();
		this.privilegeButton = new JButton();
		this.privilegeButton.setAction(this.privilegeAction);
		this.privilegeButton.setText("");
		this.mainToolBar.add(this.privilegeButton);
		this.privDateButton = new JButton();
		this.privDateButton.setAction(this.privDateFmlAction);
		this.privDateButton.setText("");
		this.mainToolBar.add(this.privDateButton);
		this.userPfPanel = new JPanel();
		this.userPfPanel.setBorder(new TitledBorder(null, DataModel
				.getDefault().getCaption("SYS_PARAMETER"),
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null,
				null));
		this.userPfPanel.setLayout(new BorderLayout());
		// The panel name doubles as its CardLayout key, which UserPfAction passes to show.
		this.userPfPanel.setName("userpfpanel");
		this.inletPanel.add(this.userPfPanel, this.userPfPanel
				.getName());
		this.userPfSouthPanel = new JPanel();
		this.userPfPanel.add(this.userPfSouthPanel, "South");
		GridBagLayout p_userPfSouthPanelLayout = new GridBagLayout();
		p_userPfSouthPanelLayout.columnWidths = new int[] { 5, 0, 0, 5 };
		p_userPfSouthPanelLayout.rowHeights = new int[] { 5, 0, 5 };
		this.userPfSouthPanel.setLayout(p_userPfSouthPanelLayout);
		this.userPfSpacerPanel = new JPanel();
		this.userPfSouthPanel.add(this.userPfSpacerPanel,
				new GridBagConstraints(0, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
		this.userPfLineCountLabel = new JLabel();
		this.userPfLineCountLabel.setText(DataModel.getDefault().getLabel(
				"LINE_COUNT"));
		this.userPfSouthPanel.add(this.userPfLineCountLabel,
				new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.EAST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
		this.userPfCountLabel = new JLabel();
		// Replaced with the row count by showInletStatus.
		this.userPfCountLabel.setText("0");
		this.userPfSouthPanel.add(this.userPfCountLabel,
				new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
		this.userPfToolBar = new JToolBar(MessageFormat
				.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"),
						new Object[] { DataModel.getDefault().getCaption(
								"SYS_PRSNL_PF") }));
		this.userPfPanel.add(this.userPfToolBar, "North");
		this.userPfSaveButton = new JButton();
		this.userPfSaveButton.setAction(this.userPfSaveAction);
		this.userPfSaveButton.setText("");
		this.userPfToolBar.add(this.userPfSaveButton);
		this.userPfCancelButton = new JButton();
		this.userPfCancelButton.setAction(this.userPfCancelAction);
		this.userPfCancelButton.setText("");
		this.userPfToolBar.add(this.userPfCancelButton);
		this.userPfScrollPane = new TableScrollPane();
		this.userPfPanel.add(this.userPfScrollPane, "Center");
		this.userPfTable = new JdbTable();
		this.userPfTable.setName("userPfTable");
		this.userPfTable.setDataSet(this.userPfDataSet);
		this.userPfScrollPane.setViewportView(this.userPfTable);
		this.userPfScrollPane.setPreferredSize(new Dimension(this.userPfTable
				.getRowHeight() * 10, this.userPfTable.getRowHeight() * 15));
		this.qsPanel = new JPanel();
		this.qsPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("SYS_USER_QS"),
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null,
				null));
		this.qsPanel.setLayout(new BorderLayout());
		// Card key used by QsAction when showing the quick-start panel.
		this.qsPanel.setName("qspanel");
		this.inletPanel.add(this.qsPanel, this.qsPanel.getName());
		this.qsSouthPanel = new JPanel();
		this.qsSouthPanel.setLayout(new BorderLayout());
		this.qsPanel.add(this.qsSouthPanel, "South");
		this.qsSpacerPanel = new JPanel();
		this.qsSouthPanel.add(this.qsSpacerPanel);
		this.qsCountPanel = new JPanel();
		this.qsSouthPanel.add(this.qsCountPanel, "East");
		this.qsLineCountLabel = new JLabel();
		this.qsLineCountLabel.setText(DataModel.getDefault().getLabel(
				"LINE_COUNT"));
		this.qsCountPanel.add(this.qsLineCountLabel);
		this.qsCountLabel = new JLabel();
		this.qsCountLabel.setText("0");
		this.qsCountPanel.add(this.qsCountLabel);
		this.qsCenterPanel = new JPanel();
		this.qsPanel.add(this.qsCenterPanel, "Center");
		this.qsCenterPanel.setLayout(new BorderLayout());
		this.qsToolBar = new JToolBar(MessageFormat.format(DataModel
				.getDefault().getCaption("TOOL_BAR_OF"),
				new Object[] { DataModel.getDefault().getCaption(
						"SYS_USER_QS") }));
		this.qsCenterPanel.add(this.qsToolBar, "North");
		this.newQsButton = new JButton();
		this.newQsButton.setAction(this.newQsAction);
		this.newQsButton.setText("");
		this.qsToolBar.add(this.newQsButton);
		this.saveQsButton = new JButton();
		this.saveQsButton.setAction(this.saveQsAction);
		this.saveQsButton.setText("");
		this.qsToolBar.add(this.saveQsButton);
		this.cancelQsButton = new JButton();
		this.cancelQsButton.setAction(this.cancelQsAction);
		this.cancelQsButton.setText("");
		this.qsToolBar.add(this.cancelQsButton);
		this.qsToolBar.addSeparator();
		this.delQsButton = new JButton();
		this.delQsButton.setAction(this.delQsAction);
		this.delQsButton.setText("");
		this.qsToolBar.add(this.delQsButton);
		this.delAllDepButton = new JButton();
		this.delAllDepButton.setAction(this.delAllDepAction);
		this.delAllDepButton.setText("");
		this.qsToolBar.add(this.delAllDepButton);
		this.qsScrollPane = new TableScrollPane();
		this.qsCenterPanel.add(this.qsScrollPane, "Center");
		this.qsTable = new JdbTable();
		this.qsTable.setName("qsTable");
		this.qsTable.setDataSet(this.qsDataSet);
		// Sized to 10 row heights wide by 15 high, like the parameter table.
		this.qsScrollPane.setPreferredSize(new Dimension(this.qsTable
				.getRowHeight() * 10, this.qsTable.getRowHeight() * 15));
		this.qsScrollPane.setViewportView(this.qsTable);
	}

	/**
	 * Gathers the lookup data prepared needs and reads configuration into fields. The returned
	 * array has six record sets in this order: BOOLEAN codes, PRSNL_STATUS codes, ID_TYPE codes,
	 * GENDER codes, menus and USER_TYPE codes. A failed menu listing throws, while a failed
	 * template lookup only leaves templateRecord null.
	 */
	protected Object prepareData() throws Exception {
		this.entityClass = SysUser.class;
		// Master rows are keyed by USER_ID plus OWNER_ID and machine rows by MACH_ID; the detail
		// key is registered per data set in detailKeyColumns.
		this.keyColumns = new String[] { "USER_ID", "OWNER_ID" };
		this.detailKeyColumns.put(this.detailDataSet,
				new String[] { "MACH_ID" });
		RecordSet[] returns = new RecordSet[6];
        returns[0] = SysCodeHelper.getRecordSet("BOOLEAN");

        returns[1] = SysCodeHelper.getRecordSet("PRSNL_STATUS");

        returns[2] = SysCodeHelper.getRecordSet("ID_TYPE");

        returns[3] = SysCodeHelper.getRecordSet("GENDER");

		VariantHolder resultHolder = new VariantHolder();
		// The holder is primed with an empty record set before each remote call; the call fills
		// it, and a false result leaves the message in errorHolder.
		resultHolder.value = new TransientRecordSet();
		VariantHolder errorHolder = new VariantHolder();
		if (!((SysMenu) new RMIProxy(Consumer.getDefaultConsumer().getSession())
				.newStub(SysMenu.class)).list(null, resultHolder, errorHolder)) {
			throw new RemoteException((String) errorHolder.value);
		}
        returns[4] = (RecordSet) resultHolder.value;
		String templetUserCode = SysParameterHelper
				.getValue("TEMPLET_USER_CODE");
		// An empty TEMPLET_USER_CODE skips the whole template lookup.
		if (templetUserCode.length() > 0) {
			resultHolder = new VariantHolder();
			// The owner defaults to the session's OWNER_ID. If TEMPLET_DOMAIN_ID names a domain
			// that the service finds, the domain's UNIT_ID replaces it, so the template can come
			// from another owner.
			BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
					.getEnv("OWNER_ID");
			String domainId = SysParameterHelper.getValue("TEMPLET_DOMAIN_ID");
			if (domainId.length() > 0) {
				SysDomain sysDomain = (SysDomain) new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(SysDomain.class);
				resultHolder.value = new TransientRecordSet();
				if (sysDomain.get(domainId, resultHolder, errorHolder)) {
					ownerId = ((RecordSet) resultHolder.value).getRecord(0)
							.getField("UNIT_ID").getNumber();
				}
			}
			resultHolder.value = new TransientRecordSet();
			// The template is found in two steps: personnel code to PRSNL_ID, then a user get
			// keyed by that PRSNL_ID and the owner. This matches the (USER_ID, OWNER_ID) key order
			// of this frame.
			if (((SysPersonnel) new RMIProxy(Consumer.getDefaultConsumer()
					.getSession()).newStub(SysPersonnel.class)).get(
					templetUserCode, resultHolder, errorHolder)) {
				BigDecimal prsnlId = ((RecordSet) resultHolder.value)
						.getRecord(0).getField("PRSNL_ID").getNumber();
				SysUser sysUser = (SysUser) new RMIProxy(Consumer
						.getDefaultConsumer().getSession()).newStub(SysUser.class);
				resultHolder.value = new TransientRecordSet();
				if (sysUser.get(new Object[] { prsnlId, ownerId },
						resultHolder, errorHolder)) {
					this.templateRecord = ((RecordSet) resultHolder.value)
							.getRecord(0);
				}
			}
		}
        returns[5] = SysCodeHelper.getRecordSet("USER_TYPE");

        // Kept as raw text; the validator compiles it on each changed code.
        this.personnelCodeRule = SysParameterHelper
				.getValue("PERSONNEL_CODE_MATCHING_RULE");
		// The matching rule parameter is a table keyed by code; only the "US" entry applies to
		// user numbers, and a missing entry yields null.
		PatternedCodeTable patternedCodeTable = new PatternedCodeTable(
				SysParameterHelper.getValue("PERSONNEL_NUMBER_MATCHING_RULE"));
		this.userNumberRule = patternedCodeTable.get(new String[] { "US" },
				null);
        this.userNumberAutoGenerate = BoolStr.getBoolean(SysParameterHelper
                .getValue("USER_NUMBER_AUTO_GENERATE"));
		patternedCodeTable = new PatternedCodeTable(SysParameterHelper
				.getValue("ADDRESS_MANUAL_EDITING_DISABLED"));
		// BoolStr turns the table entry for "SYS_USER" into a flag; the other entities in these
		// tables are not used here.
		this.addressEditingDisabled = BoolStr.getBoolean(patternedCodeTable
				.get(new String[] { "SYS_USER" }, null));
		patternedCodeTable = new PatternedCodeTable(SysParameterHelper
				.getValue("PERSONNEL_MULTI_ADDRESS_ENABLED"));
		this.multiAddressEnabled = BoolStr.getBoolean(patternedCodeTable
				.get(new String[] { "SYS_USER" }, null));
		patternedCodeTable = new PatternedCodeTable(SysParameterHelper
				.getValue("PERSONNEL_ADDRESS_PRIVILEGE"));
		this.addressPrivilege = patternedCodeTable
				.get(new String[] { "SYS_USER" }, null);
		return returns;
	}

	/**
	 * Loads the pick-list data sets from prepareData's array (same positions), then applies the
	 * rules read earlier. It locks address widgets, hides the address button when multi-address is
	 * off, sets quick-start availability, and finally enables the inlet providers.
	 */
	protected void prepared(Object data) {
		RecordSet booleanSet = ((RecordSet[]) data)[0];
		RecordSet prsnlStatusSet = ((RecordSet[]) data)[1];
		RecordSet idTypeSet = ((RecordSet[]) data)[2];
		RecordSet genderSet = ((RecordSet[]) data)[3];
		RecordSet menuSet = ((RecordSet[]) data)[4];
		RecordSet userTypeSet = ((RecordSet[]) data)[5];
		DataSetHelper.loadFromRecordSet(this.booleanDataSet, booleanSet);
		DataSetHelper.loadFromRecordSet(this.statusDataSet, prsnlStatusSet);
		DataSetHelper.loadFromRecordSet(this.idTypeDataSet, idTypeSet);
		DataSetHelper.loadFromRecordSet(this.genderDataSet, genderSet);
		DataSetHelper.loadFromRecordSet(this.menuDataSet, menuSet);
		// Appends a row whose MENU_ID is null, giving the menu combo an empty choice to clear a
		// user's menu.
		this.menuDataSet.insertRow(true);
		this.menuDataSet.setString("MENU_ID", null);
		this.menuDataSet.post();
		DataSetHelper.loadFromRecordSet(this.userTypeDataSet, userTypeSet);
		Vector<CodeValue> boolItems = new Vector<CodeValue>();
		Vector<CodeValue> statusItems = new Vector<CodeValue>();
		Vector<CodeValue> idTypeItems = new Vector<CodeValue>();
		Vector<CodeValue> genderItems = new Vector<CodeValue>();
		Vector<CodeValue> menuItems = new Vector<CodeValue>();
		genderItems.add(new CodeValue("", ""));
		statusItems.add(new CodeValue("", ""));
		int i;
		for (i = 0; i < booleanSet.recordCount(); ++i) {
			boolItems.add(new CodeValue(booleanSet.getRecord(i).getField("CODE")
					.getString(), booleanSet.getRecord(i).getField("DESCRIPTION")
					.getString()));
		}
		for (i = 0; i < prsnlStatusSet.recordCount(); ++i) {
			statusItems.add(new CodeValue(prsnlStatusSet.getRecord(i).getField(
							"CODE").getString(), prsnlStatusSet.getRecord(i)
							.getField("DESCRIPTION").getString()));
		}
		for (i = 0; i < idTypeSet.recordCount(); ++i) {
			idTypeItems.add(new CodeValue(idTypeSet.getRecord(i).getField("CODE")
					.getString(), idTypeSet.getRecord(i).getField("DESCRIPTION")
					.getString()));
		}
		for (i = 0; i < genderSet.recordCount(); ++i) {
			genderItems.add(new CodeValue(genderSet.getRecord(i).getField("CODE")
					.getString(), genderSet.getRecord(i).getField("DESCRIPTION")
					.getString()));
		}
		for (i = 0; i < menuSet.recordCount(); ++i) {
			menuItems.add(new CodeValue(menuSet.getRecord(i).getField("MENU_ID")
					.getString(), menuSet.getRecord(i).getField("DESCRIPTION")
					.getString()));
		}
		// Without auto-generation, code and number are both entered by hand, and the labels are
		// coloured to show them as required.
		if (!userNumberAutoGenerate) {
			userCodeLabel.setForeground(SystemColor.activeCaption);
			userNumLabel.setForeground(SystemColor.activeCaption);
		}
		// Marking a component false in masterComponents makes updateMasterComponents leave it
		// alone. For example, with addressEditingDisabled only, the five address fields are locked
		// but the find button stays usable, so addresses can still be changed through the editor
		// dialog.
		if ((addressEditingDisabled) || (multiAddressEnabled)
				|| (!canEditAddress)) {
			DataSetAware[] arrayOfDataSetAware;
			int j = (arrayOfDataSetAware = new DataSetAware[] { postcodeField,
					provinceField, cityField, districtField, addressField })
					.length;
			for (int i1 = 0; i1 < j; i1++) {
				DataSetAware c = arrayOfDataSetAware[i1];
				this.masterComponents.put(c, Boolean.valueOf(false));
			}
			// With multi-address or without the address privilege, the find button is locked too;
			// addresses then go only through the multi-address dialog, or not at all.
			if ((multiAddressEnabled) || (!canEditAddress)) {
				this.masterComponents.put(addressFindButton, Boolean.valueOf(false));
			}
		}
		if (!multiAddressEnabled) {
			// Hides the separator just before the button, then the button, so the toolbar shows no
			// empty group.
			this.mainToolBar.getComponentAtIndex(this.mainToolBar.getComponentIndex(personnelAddressButton)-1).setVisible(false);
			this.personnelAddressButton.setVisible(false);
		}
		this.qsAction.setEnabled(this.canViewInlets);
		// The inlet providers are enabled only now, once the pick lists and flags are in place.
		this.personnelProvider.setEnabled(true);
		this.qsProvider.setEnabled(true);
	}

	/**
	 * Each flag comes from SysUserPaHelper.validate with a null first argument and
	 * Global.UNKNOWN_ID. One errorHolder is shared across all checks, so it keeps only the last
	 * message written.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder errorHolder = new VariantHolder();
		this.canView = SysUserPaHelper.validate(null, "SYS_USER_VIEW",
				Global.UNKNOWN_ID, errorHolder);
		this.canInsert = SysUserPaHelper.validate(null, "SYS_USER_ADD",
				Global.UNKNOWN_ID, errorHolder);
		this.canModify = SysUserPaHelper.validate(null, "SYS_USER_MODIFY",
				Global.UNKNOWN_ID, errorHolder);
		this.canDelete = SysUserPaHelper.validate(null, "SYS_USER_DELETE",
				Global.UNKNOWN_ID, errorHolder);
		// Short-circuits to true when no address privilege is configured, without a remote check.
		// Because addressPrivilege is set in prepareData, a call before prepareData also gives
		// true.
		this.canEditAddress = ((this.addressPrivilege == null) || (this.addressPrivilege.length() == 0) || (SysUserPaHelper
				.validate(null, this.addressPrivilege, Global.UNKNOWN_ID,
						errorHolder)));
		this.canViewPrivilege = SysUserPaHelper.validate(null,
				"SYS_USER_PRIVILEGE_VIEW", Global.UNKNOWN_ID, errorHolder);
		this.canViewDateRange = SysUserPaHelper.validate(null,
				"SYS_USER_DATE_RANGE_VIEW", Global.UNKNOWN_ID, errorHolder);
		this.canViewInlets = this.canView;
		this.canModifyInlets = this.canModify;
	}

	/**
	 * Enables editable master widgets only when the row has no control unit or its control unit
	 * equals the session OWNER_ID. The comparison uses BigDecimal.equals, which checks scale as
	 * well as value. User-account widgets are skipped because they do not depend on the control
	 * unit. Widgets marked false stay as prepared left them.
	 */
	private void updateMasterComponents() {
		boolean enabled = (this.masterDataSet.isNull("CTRL_UNIT_ID"))
				|| (this.masterDataSet
						.getBigDecimal("CTRL_UNIT_ID")
						.equals(
								Consumer.getDefaultConsumer().getEnv(
										"OWNER_ID")));
		DataSetAware c;
		for (Iterator<DataSetAware> it = this.masterComponents.keySet().iterator(); it
				.hasNext();) {
			c = it.next();
			// User-account widgets are excluded from the control-unit rule and keep the state the
			// base frame gives them.
			if ((c == this.userNumField) || (c == this.menuNameCombo)
					|| (c == this.ipAddrField)
					|| (c == this.upExpdDatePicker)
					|| (c == this.userTypeCombo)
					|| (c == this.userStatusCombo))
				continue;
			if (this.masterComponents.get(c).booleanValue()) {
				DataSetHelper.enableDataAwareComponent(c, enabled);
			}
		}
		// On a new row the code field and its picker are always enabled, even when the control
		// unit check disabled them, so a person can still be chosen.
		if (this.masterDataSet.isEditingNewRow()) {
			DataSetHelper.enableDataAwareComponent(this.userCodeField, true);
			DataSetHelper.enableDataAwareComponent(this.userCodeFindButton,
					true);
		}
		if (userNumberAutoGenerate) {
			userNumField.setEditable(false);
		}
	}

	/**
	 * Refreshes widget state for the current master row. It runs updateMasterComponents only when
	 * there is an updatable row or the row is newly inserted. It shows the extend/new label for
	 * inserted rows, and it ties the machine tab to MACH_CTRL.
	 */
	protected void showRowStatus() {
		if (((!this.masterDataSet.isEmpty()) && (this.masterDataSet
				.isEnableUpdate())) || ((this.masterDataSet.getStatus() & RowStatus.INSERTED) != 0)) {
			updateMasterComponents();
		}
		if ((masterDataSet.getStatus() & RowStatus.INSERTED) != 0)
		{
			// On an inserted row, a filled USER_ID means an existing person was picked, so "extend
			// object" shows; otherwise "new object" shows. The XOR with true makes newObjectLabel
			// the opposite of extendObjectLabel.
			extendObjectLabel.setVisible(!masterDataSet.isNull("USER_ID"));
			newObjectLabel.setVisible(extendObjectLabel.isVisible() ^ true);
		} else
		{

			extendObjectLabel.setVisible(false);
			newObjectLabel.setVisible(false);
		}		
		boolean isMachineCtrlled = BoolStr.getBoolean(masterDataSet
				.getString("MACH_CTRL"));
		boolean enabled = isMachineCtrlled;
		// If the machine tab is open when MACH_CTRL turns false, selection moves to the basic tab
		// before the tab is disabled.
		if ((!enabled)
				&& (this.tabbedPane.getSelectedComponent() == this.detailPanel)) {
			this.tabbedPane.setSelectedComponent(this.basicPanel);
		}
		this.tabbedPane.setEnabledAt(this.tabbedPane
				.indexOfComponent(this.detailPanel), enabled);
	}

	protected void validateMaster(ReadWriteRow dataRow, ReadRow oldDataRow)
			throws Exception {
		if ((!userNumberAutoGenerate) && (dataRow.getString("USER_NUM").length() == 0)) {
			userNumField.requestFocusInWindow();
			throw new ColumnRequiredException(dataRow.getColumn("USER_NUM"),
					this.userNumField);
		}
		if (dataRow.getString("USER_NAME").length() == 0) {
            userNameField.requestFocusInWindow();
			throw new ColumnRequiredException(dataRow.getColumn("USER_NAME"),
					this.userNameField);
		}
		// These defaults cover rows whose values were nulled after insertion, for example by a
		// template copy.
		if (dataRow.isNull("SHARED")) {
			dataRow.setString("SHARED", "T");
		}
		if (dataRow.isNull("PRSNL_STATUS")) {
			dataRow.setString("PRSNL_STATUS", "A");
		}
		if (dataRow.isNull("USER_STATUS")) {
			dataRow.setString("USER_STATUS", "A");
		}
		if (dataRow.isNull("MACH_CTRL")) {
			dataRow.setString("MACH_CTRL", "F");
		}
	}

	/**
	 * Reloads both inlets for the current master row. The parameters refresh now. A one-shot
	 * cleaner then runs when the worker finishes: it removes itself, refreshes the status and
	 * queues the quick-start refresh on the Swing thread, so that refresh starts only after the
	 * parameter load has been handled.
	 */
	protected boolean listInlet() {
		this.worker.setCleaner(new WireWorker.Cleaner() {
			public void clean() {
				SysUserFrame.this.worker.setCleaner(null);
				SysUserFrame.this.showStatus();
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						SysUserFrame.this.qsDataSet.refresh();
					}
				});
			}
		});
		this.userPfDataSet.refresh();
		return false;
	}

	/**
	 * Empties both inlets, for example when no master row is current.
	 */
	protected void clearInlet() {
		this.userPfDataSet.empty();
		this.qsDataSet.empty();
	}

	/**
	 * Saves both inlets for the current master row. A one-shot cleaner refreshes the status after
	 * the worker finishes.
	 */
	public boolean flushInlet() {
		this.worker.setCleaner(new WireWorker.Cleaner() {
			public void clean() {
				SysUserFrame.this.worker.setCleaner(null);
				SysUserFrame.this.showStatus();
			}
		});
		this.userPfDataSet.saveChanges();
		this.qsDataSet.saveChanges();
		return false;
	}

	/**
	 * Sets inlet button state. While the master row is unmodified and the user may modify, buttons
	 * follow the inlet-modified flag and the quick-start row count; otherwise all inlet edit
	 * buttons are disabled. The two tables are always set from the master-modified state and
	 * canModifyInlets.
	 */
	public void showInletStatus() {
		if ((!isModified()) && (this.canModify)) {
			this.newQsButton.setEnabled(true);
			// With no quick-start rows there is nothing to delete, so both delete buttons are
			// disabled.
			if (this.qsDataSet.getRowCount() == 0) {
				this.delQsButton.setEnabled(false);
				this.delAllDepButton.setEnabled(false);
			} else {
				this.delQsButton.setEnabled(true);
				this.delAllDepButton.setEnabled(true);
			}
			this.saveQsButton.setEnabled(isInletModified());
			this.cancelQsButton.setEnabled(isInletModified());
			this.userPfSaveButton.setEnabled(isInletModified());
			this.userPfCancelButton.setEnabled(isInletModified());
			// Pending inlet edits disable both toggles, so the user cannot switch cards or leave
			// unsaved inlet changes behind.
			this.userPfAction.setEnabled((this.canViewInlets && (!isInletModified())));
			this.qsAction.setEnabled((this.canViewInlets && (!isInletModified())));
			this.userPfAction.setEnabled((this.canViewInlets && (!isInletModified())));
			this.userPfSaveAction.setEnabled(isInletModified());
			this.userPfCancelAction.setEnabled(isInletModified());
			this.userPfScrollPane.setEnabled((!isModified())
					&& (this.canModifyInlets));
			this.qsScrollPane.setEnabled((!isModified())
					&& (this.canModifyInlets));
			this.userPfCountLabel.setText(Integer.toString(this.userPfDataSet
					.getRowCount()));
			this.qsCountLabel
					.setText(Integer.toString(this.qsDataSet.getRowCount()));
		} else {
			this.saveQsButton.setEnabled(false);
			this.cancelQsButton.setEnabled(false);
			this.userPfSaveButton.setEnabled(false);
			this.userPfCancelButton.setEnabled(false);
			this.newQsButton.setEnabled(false);
			this.delQsButton.setEnabled(false);
			this.delAllDepButton.setEnabled(false);
		}
		this.userPfTable.setEnabled((!isModified())
				&& (this.canModifyInlets));
		this.qsTable.setEnabled((!isModified())
				&& (this.canModifyInlets));
	}

	/**
	 * Extends the base status refresh: each toolbar action is enabled only when a saved
	 * (unmodified, non-empty) master row exists and its flag allows it. In each pair of setEnabled
	 * calls, the second decides the final state.
	 */
	protected void showStatus() {
		super.showStatus();
		boolean rowExist = ((!this.masterDataSet.isEmpty()) && (!isModified()));
		this.personnelAddressAction.setEnabled((!rowExist || (!multiAddressEnabled)));
		this.personnelAddressAction.setEnabled((rowExist && (multiAddressEnabled)));
		this.privilegeAction.setEnabled((!rowExist || (!canViewPrivilege)));
		this.privilegeAction.setEnabled((rowExist && (canViewPrivilege)));
		this.privDateFmlAction.setEnabled((!rowExist || (!canViewDateRange)));
		this.privDateFmlAction.setEnabled((rowExist && (canViewDateRange)));
		this.qsAction.setEnabled(!rowExist);
		this.qsAction.setEnabled(rowExist);
		this.userPfAction.setEnabled((!rowExist || (!canViewInlets)));
		this.userPfAction.setEnabled((rowExist && (canViewInlets)));
		// With no rows at all the footer labels are hidden, since showRowStatus only handles an
		// existing row.
		if (this.masterDataSet.isEmpty()) {
			this.extendObjectLabel.setVisible(false);
			this.newObjectLabel.setVisible(false);
		}
	}

	/**
	 * Machine rows must name a machine; a blank MACH_ID is reported against the detail table.
	 */
	protected void validateDetail(DataSet dataSet, ReadWriteRow dataRow,
			ReadRow oldDataRow) throws Exception {
		if (dataSet == this.detailDataSet) {
			if (dataRow.getString("MACH_ID").length() == 0) {
				throw new ColumnRequiredException(dataRow.getColumn("MACH_ID"),
						this.detailTable);
			}
		}
	}

	/**
	 * Adds pickers to the CTRL_UNIT_CODE and OPR_CODE search conditions. Both pickers allow
	 * multiple selection: several picked records become a String[] of codes, one becomes a single
	 * String. Returning false (dialog cancelled) leaves the condition value unchanged.
	 */
	protected void prepareConditions() {
		ConditionItemsHelper.bindPicker(conditionItems, new String[] {
				"CTRL_UNIT_CODE", "OPR_CODE" }, new ConditionValuePickable() {
			public boolean pick(ConditionItem item,
					VariantHolder<Object> valueHolder) {
				Object value = null;
				String itemName = item.name;
				BigDecimal ownerId = (BigDecimal) Consumer
						.getDefaultConsumer().getEnv("OWNER_ID");
				RecordSet returnSet;
				if (itemName.equals("CTRL_UNIT_CODE")) {
					if ((returnSet = SysUnitSelectDialog.select(
							SysUserFrame.this, null, true, false)) != null) {
						int recCnt = returnSet.recordCount();
						if (recCnt > 1) {
							String[] code = new String[recCnt];
							for (int i = 0; i < recCnt; ++i) {
								code[i] = returnSet.getRecord(i).getField(
										"UNIT_CODE").getString();
							}
							value = code;
						} else {
							value = returnSet.getRecord(0).getField("UNIT_CODE")
									.getString();
						}
					}
				} else if ((itemName.equals("OPR_CODE"))
						&& ((returnSet = SysOwnerPersonnelSelectDialog
								.select(SysUserFrame.this, ownerId, null, true,
										true)) != null)) {
					int recCnt = returnSet.recordCount();
					if (recCnt > 1) {
						String[] code = new String[recCnt];
						for (int i = 0; i < recCnt; ++i) {
							code[i] = returnSet.getRecord(i).getField(
									"PRSNL_CODE").getString();
						}
						value = code;
					} else {
						value = returnSet.getRecord(0).getField("PRSNL_CODE")
								.getString();
					}
				}
				if (value != null) {
					valueHolder.value = value;
				}
				if (value != null) {
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Discards unsaved quick-start edits by resetting the data set, then clears the inlet-modified
	 * flag.
	 */
	private class CancelQsAction extends AbstractAction {
		CancelQsAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);
			if (!Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/cancel.png")));
			}
			putValue("ShortDescription", DataModel.getDefault().getCaption(
					"CANCEL"));
		}

		public void actionPerformed(ActionEvent e) {
			SysUserFrame.this.qsDataSet.reset();
			setInletModified(false);
		}
	}

	/**
	 * Deletes every quick-start row of the current user locally; nothing reaches the server until
	 * the changes are saved.
	 */
	private class DelAllDepAction extends AbstractAction {
		DelAllDepAction() {
			super(DataModel.getDefault().getCaption("CLEAR"), null);
			if (!Beans.isDesignTime()) {
				putValue("SmallIcon",
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/clearDetail.png")));
			}
			putValue("ShortDescription", DataModel.getDefault().getCaption(
					"CLEAR"));
		}

		/**
		 * A closed data set has no rows to delete, so the action does nothing.
		 */
		public void actionPerformed(ActionEvent e) {
			if (!SysUserFrame.this.qsDataSet.isOpen()) {
				return;
			}
			SysUserFrame.this.qsDataSet.deleteAllRows();
		}
	}

	/**
	 * Deletes the current quick-start row; the deletion is sent on the next save.
	 */
	private class DelQsAction extends AbstractAction {
		DelQsAction() {
			super(DataModel.getDefault().getCaption("DELETE"), null);
			if (!Beans.isDesignTime()) {
				putValue("SmallIcon",
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/deleteDetail.png")));

				putValue("ShortDescription", DataModel.getDefault()
						.getCaption("DELETE"));
			}
		}

		public void actionPerformed(ActionEvent e) {
			if (!SysUserFrame.this.qsDataSet.isOpen()) {
				return;
			}
			SysUserFrame.this.qsDataSet.deleteRow();
		}
	}

	/**
	 * Validates a FUNC_ID typed or picked into a quick-start row. It loads the function, then
	 * checks that the user being edited (master USER_ID and OWNER_ID) holds the function's PRIV_ID
	 * privilege, and copies DESCRIPTION and FUNC_TYPE into the row. Any failure is rethrown
	 * against qsTable and the value is rejected.
	 */
	private class FuncDataSetColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception, DataSetException {
			// An empty ID passes without a remote call and leaves the description columns as they
			// are.
			if (value.getString().length() == 0) {
				return;
			}

			SysFunction sysFunction = (SysFunction) new RMIProxy(Consumer
					.getDefaultConsumer().getSession())
					.newStub(SysFunction.class);
			VariantHolder resultHolder = new VariantHolder();
			resultHolder.value = new TransientRecordSet();
			VariantHolder errorHolder = new VariantHolder();
			try {
				if (!sysFunction.get(value.getString(), resultHolder, errorHolder)) {
					throw new Exception((String) errorHolder.value);
				}
				RecordSet resultSet = (RecordSet) resultHolder.value;

				SysUserPa sysUserPa = (SysUserPa) new RMIProxy(Consumer
						.getDefaultConsumer().getSession()).newStub(SysUserPa.class);
				// The check uses the edited user's key, not the session user's, so a function can
				// only be added if that user holds its privilege.
				if (!sysUserPa.validate(new Object[] {
						SysUserFrame.this.masterDataSet.getBigDecimal("USER_ID"),
						SysUserFrame.this.masterDataSet.getBigDecimal("OWNER_ID") },
						resultSet.getRecord(0).
								getField("PRIV_ID").getString(),
						Global.UNKNOWN_ID,
						errorHolder)) {
					throw new Exception((String) errorHolder.value);
				}

				dataSet.setString("DESCRIPTION", resultSet.getRecord(0).getField(
						"DESCRIPTION").getString());
				dataSet.setString("FUNC_TYPE", resultSet.getRecord(0).getField(
						"FUNC_TYPE").getString());
			} catch (Exception e) {
				throw new DataAwareException(1004,
						e.getMessage(), column, SysUserFrame.this.qsTable);
			}
		}
	}

	private class FuncDataSetColumnEditListener implements
			ColumnCustomEditListener {
		/**
		 * Opens the function picker and returns the first chosen FUNC_ID; returning null leaves
		 * the cell unchanged. The returned value then passes through
		 * FuncDataSetColumnChangeListener.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet returnSet = null;
			if ((returnSet = new SysFunctionFrame().select(SysUserFrame.this, null,
					true)) != null) {
				Variant selectedValue = new Variant(Variant.STRING);
				selectedValue.setString(returnSet.getRecord(0).getField(
						"FUNC_ID").getString());
				return selectedValue;
			} else {
				return null;
			}
		}
	}

	private class MachineDataSetMachIdColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * A blank or whitespace-only MACH_ID becomes an assigned null. Otherwise the machine is
		 * loaded, MACH_ID is replaced with the ID the server returns and MACH_NAME is filled in.
		 * An unknown ID is rethrown against the detail table.
		 */
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			if (value.getString().trim().length() == 0) {
				value.setNull(Variant.ASSIGNED_NULL);
			} else {
				SysMachine sysMachine = (SysMachine) new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(SysMachine.class);
				VariantHolder resultHolder = new VariantHolder();
				resultHolder.value = new TransientRecordSet();
				VariantHolder errorHolder = new VariantHolder();
				try {
					if (!sysMachine.get(value.getString(), resultHolder,
							errorHolder)) {
						throw new Exception((String) errorHolder.value);
					}
					Record s = ((RecordSet) resultHolder.value).getRecord(0);
					value.setString(s.getField("MACH_ID")
							.getString());
					dataSet.setString("MACH_NAME", s.getField("MACH_NAME")
							.getString());
				} catch (Exception e) {
					throw new DataAwareException(
							1004, e.getMessage(),
							column, SysUserFrame.this.detailTable);
				}
			}
		}
	}

	private class MachineDataSetMachIdColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Machine picker for a single selection; the chosen MACH_ID is then checked by the change
		 * listener.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet returnSet = null;
			if ((returnSet = new SysMachineFrame().select(
					SysUserFrame.this, null, false, false)) != null) {
				Variant selectedValue = new Variant(Variant.STRING);
				selectedValue.setString(returnSet.getRecord(0).getField(
						"MACH_ID").getString());
				return selectedValue;
			} else {
				return null;
			}
		}
	}

	private class MasterDataSetAddressColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Edits all five address columns as one value with the shared address editor. After the
		 * columns are written, the new ADDRESS is returned as the edit result so the column editor
		 * ends with it; a cancelled dialog returns null and nothing changes.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			String addressColumns = "POSTCODE;PROVINCE;CITY;DISTRICT;ADDRESS";
			HashMap address = AddressEditor.defaultEditor.edit(SysUserFrame.this,
					"SYS_UNIT.ADDRESS", AddressEditor.getAddress(dataSet,
							addressColumns));
			if (address != null) {
				AddressEditor.setAddress(dataSet, addressColumns, address);
				Variant returnValue = new Variant();
				returnValue.setString(dataSet.getString(column.getColumnName()));
				return returnValue;
			}
			return null;
		}
	}

	private class MasterDataSetEditListener extends EditAdapter {
		/**
		 * Fills a new master row. MACH_CTRL, PRSNL_STATUS and SHARED get defaults first. Then
		 * every template field that matches a column is copied, except identity and audit fields,
		 * so template values override these defaults. For example, a template with MACH_CTRL "T"
		 * replaces the "F" set just above.
		 */
		public void inserted(DataSet dataSet) {
			dataSet.setString("MACH_CTRL", "F");
			dataSet.setString("PRSNL_STATUS", "A");
			dataSet.setString("SHARED", "T");
			if (SysUserFrame.this.templateRecord != null)
				for (int i = 0; i < SysUserFrame.this.templateRecord.fieldCount(); ++i) {
					String fieldName = SysUserFrame.this.templateRecord
							.getFormat().getFields().get(i).getName();
					if (dataSet.hasColumn(fieldName) == null)
						continue;
					// Identity, code, name, number and audit fields are never copied, so a new row
					// cannot take over the template user's identity or history.
					if ((fieldName.equals("USER_ID"))
							|| (fieldName.equals("USER_CODE"))
							|| (fieldName.equals("USER_NAME"))
                            || (fieldName.equals("USER_NUM"))
							|| (fieldName.equals("OPR_ID"))
							|| (fieldName.equals("OPR_CODE"))
							|| (fieldName.equals("OPR_NAME"))
							|| (fieldName.equals("UPD_TIME"))) {
						continue;
					}
					if (dataSet.hasColumn(fieldName) == null)
						continue;
					// Each value is converted to the target column's data type before it is set.
					dataSet.setVariant(fieldName, DataSetHelper
							.getValueFromField(dataSet.getColumn(fieldName)
									.getDataType(), SysUserFrame.this.templateRecord
									.getField(fieldName)));
				}
		}
	}

	private class MasterDataSetMachCtrlColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * Re-runs showRowStatus so the machine tab follows MACH_CTRL at once.
		 */
		public void changed(DataSet dataSet, Column column, Variant value) {
			SysUserFrame.this.showRowStatus();
		}
	}

	private class MasterDataSetPrsnlCodeColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * Validates and resolves USER_CODE. It does nothing while the row is being loaded or
		 * filled. If a code rule exists and the value differs from the current code, the trimmed
		 * value must fully match the rule. Only on a new row is the code looked up: a found person
		 * fills USER_ID, USER_NAME and the other matching columns, and an unknown code clears
		 * USER_ID and USER_NAME.
		 */
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			if ((SysUserFrame.this.masterLoading)
					|| (SysUserFrame.this.personnelFilling)) {
				return;
			}
			// Comparing with the current USER_CODE skips the check when the same code is entered
			// again, so codes saved before a rule existed can be kept.
			if ((SysUserFrame.this.personnelCodeRule != null)
					&& (SysUserFrame.this.personnelCodeRule.length() > 0)
					&& (!SysUserFrame.this.masterDataSet.getString("USER_CODE")
							.equals(value.getString().trim()))) {
				// matches() requires the whole trimmed value to fit; with a rule such as
				// [A-Z]\d{3}, "A123" passes and "A1234" fails.
				SysUserFrame.this.personnelCodePattern = Pattern
						.compile(SysUserFrame.this.personnelCodeRule);
				if (!SysUserFrame.this.personnelCodePattern.matcher(
						value.getString().trim()).matches()) {
					throw new Exception(MessageFormat.format(DataModel
							.getDefault().getSentence("MSG_FIELD_IS_INVALID"),
							new Object[] { DataModel.getDefault().getCaption(
									"USER.USER_CODE") }));
				}
			}
			if (!dataSet.isEditingNewRow()) {
				return;
			}
			// Clearing the code on a new row also clears USER_ID, which makes showRowStatus show
			// "new object".
			if (value.getString().length() == 0) {
				value.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("USER_ID");
			} else {
				VariantHolder resultHolder = new VariantHolder();
				resultHolder.value = new TransientRecordSet();
				VariantHolder errorHolder = new VariantHolder();
				try {
					if (SysPersonnelHelper.get(null, value.toString(), null,
							true, SysUserFrame.this, resultHolder, errorHolder)) {
						RecordSet resultSet = (RecordSet) resultHolder.value;
						Record r = ((RecordSet) resultHolder.value).getRecord(0);
						// The code is normalised to the PRSNL_CODE stored on the server before the
						// other columns are filled.
						value.setString(r.getField("PRSNL_CODE").getString());
						// Set before any field is copied and cleared in finally, so this listener
						// skips the nested column changes and the flag is reset even when a copy
						// fails.
						SysUserFrame.this.personnelFilling = true;
						try {
							// USER_ID takes the person's PRSNL_ID and USER_NAME the person's
							// FULL_NAME; this is what links the account to an existing personnel
							// record.
							dataSet.setBigDecimal("USER_ID", resultSet
											.getRecord(0).getField("PRSNL_ID")
											.getNumber());
							dataSet.setString("USER_NAME",resultSet.getRecord(0).getField("FULL_NAME").getString());
							for (int i = 0; i < r.fieldCount(); ++i) {
								String fieldName = r
										.getFormat().getFields().get(i)
										.getName();
								// USER_CODE and USER_ID are skipped because they were just set;
								// every other field that matches a column is copied with type
								// conversion.
								if ((fieldName.equals("USER_CODE")) || 
                                    (fieldName.equals("USER_ID"))
                                ) {
									continue;
								}
								if (dataSet.hasColumn(fieldName) == null) {
									continue;
								}
								dataSet.setVariant(fieldName,
										DataSetHelper.getValueFromField(dataSet
												.getColumn(fieldName)
												.getDataType(), r
												.getField(fieldName)));
							}
						} finally {
							SysUserFrame.this.personnelFilling = false;
						}
					} else {
						// Unknown code: the row stays a new person, so any previously linked ID
						// and name are cleared.
						dataSet.setAssignedNull("USER_ID");
                        dataSet.setAssignedNull("USER_NAME");
					}
					// Without auto-generation, the user number defaults to the code in both the
					// found and not-found cases.
					if(!SysUserFrame.this.userNumberAutoGenerate)
                        dataSet.setString("USER_NUM", value.getString());
				} catch (Exception e) {
					throw new DataAwareException(
							1004, e.getMessage(),
							column, SysUserFrame.this.userCodeField);
				}
			}
			// Refreshes widget state and the footer label after any change of code, including a
			// cleared one.
			SysUserFrame.this.showRowStatus();
		}
	}

	private class MasterDataSetUserCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Personnel picker for a single selection; the chosen PRSNL_CODE then goes through the
		 * code change listener like a typed code.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet returnSet = null;
			if ((returnSet = SysPersonnelSelectDialog
					.select(SysUserFrame.this, null, false, true)) != null) {
				Variant selectedValue = new Variant(Variant.STRING);
				selectedValue.setString(returnSet.getRecord(0).getField(
						"PRSNL_CODE").getString());
				return selectedValue;
			} else {
				return null;
			}
		}
	}

    private class MasterDataSetUserNumColumnChangeListener
            extends ColumnChangeAdapter {
        /**
         * Checks USER_NUM against the "US" rule only when the value differs from the current one,
         * using the trimmed value. It always stores the trimmed value, so "  U12 " is saved as
         * "U12".
         */
        public void validate(DataSet dataSet, Column column, Variant value) throws
                Exception {
            if ( (SysUserFrame.this.userNumberRule != null) &&
                (SysUserFrame.this.userNumberRule.length() > 0) &&
                (!SysUserFrame.this.masterDataSet.getString("USER_NUM").equals(
                    value.getString().trim()))) {
                SysUserFrame.this.userNumberPattern = Pattern.compile(
                        SysUserFrame.this.userNumberRule);
                if (!SysUserFrame.this.userNumberPattern.matcher(value.getString().
                        trim()).matches()) {
                    throw new Exception(MessageFormat.format(DataModel.getDefault().
                            getSentence("MSG_FIELD_IS_INVALID"),
                            DataModel.getDefault().getCaption("USER.USER_NUM")));
                }
            }
            value.setString(value.getString().trim());
        }
    }

	private class NewQsAction extends AbstractAction {
		NewQsAction() {
			super(DataModel.getDefault().getCaption("NEW"), null);
			if (!Beans.isDesignTime()) {
				putValue("SmallIcon",
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/addDetail.png")));
				putValue("ShortDescription", DataModel.getDefault().getCaption(
						"NEW"));
			}
		}

		/**
		 * The inlet is marked modified even when the data set is closed and no row is inserted.
		 */
		public void actionPerformed(ActionEvent e) {
			setInletModified(true);
			if (!SysUserFrame.this.qsDataSet.isOpen()) {
				return;
			}
			// The new row goes after the current row; its FUNC_ID is then filled by picking or
			// typing.
			SysUserFrame.this.qsDataSet.insertRow(false);
		}
	}

	private class PersonnelAddressAction extends AbstractAction {
		PersonnelAddressAction() {
			super(DataModel.getDefault().getPopUp("SYS_PRSNL.ADDRESS"), null);
			if (!Beans.isDesignTime()) {
				putValue("SmallIcon",
						new ImageIcon(getClass().getClassLoader()
								.getResource(
						"com/jalratro/workbench/resources/buttons/link.png")));
			}
			putValue("ShortDescription", DataModel.getDefault().getPopUp(
					"SYS_PRSNL.ADDRESS"));
		}

		/**
		 * Opens the multi-address dialog for the person behind USER_ID. Editing is allowed only
		 * with both modify and address rights, and manual typing only when it is not disabled. The
		 * returned map holds the columns to show in the master row.
		 */
		public void actionPerformed(ActionEvent e) {
			HashMap addressData = SysPersonnelAddressDialog
					.edit(
							SysUserFrame.this,
							SysUserFrame.this.masterDataSet
									.getBigDecimal("USER_ID"),
							(SysUserFrame.this.canModify)
									&& (SysUserFrame.this.canEditAddress),
							(!SysUserFrame.this.addressEditingDisabled));
			if (addressData == null) {
				return;
			}
			// masterLoading and disabled data set events keep column listeners quiet while the
			// dialog's values are loaded into the row.
			SysUserFrame.this.masterLoading = true;
			SysUserFrame.this.masterDataSet.enableDataSetEvents(false);
			try {
				boolean modified = false;
				Variant bufferValue = new Variant();
				Variant currentValue = new Variant();
				for (Iterator<String> it = addressData.keySet().iterator(); it
						.hasNext();) {
					String columnName = it.next();
					if (SysUserFrame.this.masterDataSet.hasColumn(columnName) == null) {
						continue;
					}
					// Each value is converted to the column's type and compared with the current
					// value, so only real differences are loaded.
					bufferValue.setAsObject(addressData.get(columnName),
							SysUserFrame.this.masterDataSet.getColumn(columnName)
									.getDataType());
					SysUserFrame.this.masterDataSet.getVariant(columnName,
							currentValue);
					if (!bufferValue.equals(currentValue)) {
						SysUserFrame.this.masterDataSet.loadValue(columnName,
								bufferValue);
						modified = true;
					}
				}
				// Posting and then merging makes the loaded values the row's stored state, so the
				// frame does not treat it as an unsaved edit.
				if (modified) {
					SysUserFrame.this.masterDataSet.post();
					SysUserFrame.this.masterDataSet.mergeChanges(true);
				}
			} finally {
				SysUserFrame.this.masterLoading = false;
				SysUserFrame.this.masterDataSet.enableDataSetEvents(true);
			}
		}
	}

	private class PrivDateFmlAction extends AbstractAction {
		PrivDateFmlAction() {
			super(
					DataModel.getDefault().getPopUp("SYS_USER.PRIV_DATE_FML"),
					null);
			if (!Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
								.getResource("com/jalratro/workbench/security/client/resources/buttons/privilege.png")));
			}
			putValue("ShortDescription", DataModel.getDefault().getPopUp(
					"SYS_USER.PRIV_DATE_FML"));
		}

		/**
		 * Opens the privilege date dialog for the current user's (USER_ID, OWNER_ID) key.
		 */
		public void actionPerformed(ActionEvent e) {
			SysUserPrivilegeDateDialog.execute(SysUserFrame.this, new Object[] {
					SysUserFrame.this.masterDataSet.getBigDecimal("USER_ID"),
					SysUserFrame.this.masterDataSet.getBigDecimal("OWNER_ID") });
		}
	}

	private class PrivilegeAction extends AbstractAction {
		PrivilegeAction() {
			super(DataModel.getDefault().getPopUp("SYS_PRIVILEGE"), null);
			if (!Beans.isDesignTime()) {
				putValue("SmallIcon",
						new ImageIcon(getClass().getClassLoader()
								.getResource("com/jalratro/workbench/security/client/resources/buttons/role.png")));
			}
			putValue("ShortDescription", DataModel.getDefault().getPopUp(
					"SYS_PRIVILEGE"));
		}

		/**
		 * Opens the privilege assignment dialog for the current user's (USER_ID, OWNER_ID) key.
		 */
		public void actionPerformed(ActionEvent e) {
			SysUserPaDialog.execute(SysUserFrame.this, new Object[] {
					SysUserFrame.this.masterDataSet.getBigDecimal("USER_ID"),
					SysUserFrame.this.masterDataSet.getBigDecimal("OWNER_ID") });
		}
	}

    private class QsAction extends AbstractAction {
        QsAction() {
            super(DataModel.getDefault().getCaption("DEPENDENCE"), null);
            if (!Beans.isDesignTime()) {
                putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
                        .getResource("com/jalratro/workbench/security/client/resources/buttons/config.png")));

            }
            putValue("ShortDescription", DataModel.getDefault().getCaption(
                    "SYS_USER_QS"));
        }

		/**
		 * Shows or hides the quick-start card. It first deselects the parameter toggle and
		 * detaches the inlet panel, then attaches it with the "qspanel" card only if this toggle
		 * is selected. It then resets splitter sizes, refreshes inlet buttons and re-packs the
		 * frame.
		 */
		public void actionPerformed(ActionEvent e) {
			if (SysUserFrame.this.userPfToggleButton.isSelected()) {
				SysUserFrame.this.userPfToggleButton.setSelected(false);
			}
			SysUserFrame.this.contentPane.setRightComponent(null);
			if (SysUserFrame.this.qsToggleButton.isSelected()) {
				SysUserFrame.this.inletPanel.setVisible(true);
				SysUserFrame.this.inletCardLayout.show(SysUserFrame.this.inletPanel, "qspanel");
				SysUserFrame.this.contentPane.setRightComponent(SysUserFrame.this.inletPanel);
			} else {
				SysUserFrame.this.inletPanel.setVisible(false);
			}
			if (SysUserFrame.this.inletPanel.isVisible()) {
				SysUserFrame.this.contentPane.setRightComponent(SysUserFrame.this.inletPanel);
			}
			SysUserFrame.this.mainPane.resetToPreferredSizes();
			SysUserFrame.this.showInletStatus();
			SysUserFrame.this.pack();
		}
	}

	private class QsBean implements RecordSetReader, DeltaRecordSetWriter {
		/**
		 * Lists the quick-start functions of the master row current when the provider runs; a
		 * false result becomes a RemoteException carrying the server message.
		 */
		public RecordSet read() throws RemoteException {
			VariantHolder resultHolder = new VariantHolder();
			resultHolder.value = new TransientRecordSet();
			VariantHolder errorHolder = new VariantHolder();
			BigDecimal userId = SysUserFrame.this.masterDataSet
					.getBigDecimal("USER_ID");
			if (!((SysUserQuickStart) new RMIProxy(Consumer
					.getDefaultConsumer().getSession())
					.newStub(SysUserQuickStart.class)).list(userId,
					resultHolder, errorHolder)) {
				throw new RemoteException((String) errorHolder.value);
			}
			return (RecordSet) resultHolder.value;
		}

		/**
		 * Sends all quick-start changes for the current USER_ID in one flush and returns null to
		 * the resolver.
		 */
		public DeltaRecordSet write(DeltaRecordSet records)
				throws RemoteException {
			VariantHolder resultHolder = new VariantHolder();
			VariantHolder errorHolder = new VariantHolder();
			BigDecimal userId = SysUserFrame.this.masterDataSet
					.getBigDecimal("USER_ID");
			if (!((SysUserQuickStart) new RMIProxy(Consumer
					.getDefaultConsumer().getSession())
					.newStub(SysUserQuickStart.class)).flush(userId, records,
					resultHolder, errorHolder)) {
				throw new RemoteException((String) errorHolder.value);
			}
			return null;
		}
	}

    private class QsDataSetEditListener extends EditAdapter {
		/**
		 * Any edit, insert or delete marks the inlet modified and refreshes the buttons, which
		 * also locks the toggles until the changes are saved or cancelled.
		 */
		public void modifying(DataSet dataSet) {
			setInletModified(true);
			showInletStatus();
		}

		public void inserted(DataSet dataSet) {
			setInletModified(true);
			showInletStatus();
		}

		public void deleted(DataSet dataSet) {
			setInletModified(true);
			showInletStatus();
		}
	}

	private class QsDataSetLoadListener implements LoadListener {
		/**
		 * A fresh load means no pending changes, so the flag is cleared and the buttons are
		 * refreshed.
		 */
		public void dataLoaded(LoadEvent e) {
			setInletModified(false);
			showInletStatus();
		}
	}

	private class QsDataSetStoreListener implements StoreListener {
		/**
		 * A successful save clears the inlet-modified flag.
		 */
		public void dataStored(StoreEvent e) {
			setInletModified(false);
		}
	}

	private class SaveQsAction extends AbstractAction {
		SaveQsAction() {
			super(DataModel.getDefault().getCaption("SAVE"), null);
			if (!Beans.isDesignTime()) {
				putValue("SmallIcon",
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/saveDetail.png")));
			}
			putValue("ShortDescription", DataModel.getDefault().getCaption(
					"SAVE"));
		}

		/**
		 * Sends the quick-start changes through qsResolver and qsBean.write.
		 */
		public void actionPerformed(ActionEvent e) {
			SysUserFrame.this.qsDataSet.saveChanges();
		}
	}

	private class SysPersonnelProfileBean implements RecordSetReader,
			DeltaRecordSetWriter {
		/**
		 * Lists the parameter rows with the values of the person behind the current USER_ID.
		 */
		public RecordSet read() throws RemoteException {
			VariantHolder resultHolder = new VariantHolder();
			resultHolder.value = new TransientRecordSet();
			VariantHolder errorHolder = new VariantHolder();
			if (!((SysPersonnelProfile) new RMIProxy(Consumer
					.getDefaultConsumer().getSession())
					.newStub(SysPersonnelProfile.class)).list(
					SysUserFrame.this.masterDataSet.getBigDecimal("USER_ID"),
					resultHolder, errorHolder)) {
				throw new RemoteException((String) errorHolder.value);
			}
			return (RecordSet) resultHolder.value;
		}

		/**
		 * Flushes parameter changes for the current USER_ID and returns the delta the server sends
		 * back.
		 */
		public DeltaRecordSet write(DeltaRecordSet records)
				throws RemoteException {
			VariantHolder resultHolder = new VariantHolder();
			VariantHolder errorHolder = new VariantHolder();
			BigDecimal userId = SysUserFrame.this.masterDataSet
					.getBigDecimal("USER_ID");
			if (!((SysPersonnelProfile) new RMIProxy(Consumer
					.getDefaultConsumer().getSession())
					.newStub(SysPersonnelProfile.class)).flush(userId, records,
					resultHolder, errorHolder)) {
				throw new RemoteException((String) errorHolder.value);
			}
			return (DeltaRecordSet) resultHolder.value;
		}
	}

    private class UserPfAction extends AbstractAction {
        UserPfAction() {
            super(DataModel.getDefault().getCaption("SYS_PARAMETER"), null);
            if (!Beans.isDesignTime()) {
                putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
                        .getResource("com/jalratro/workbench/resources/buttons/parameter.png")));
            }
            putValue("ShortDescription", DataModel.getDefault()
                     .getCaption("SYS_PARAMETER"));
        }

		/**
		 * Mirrors QsAction for the "userpfpanel" card, deselecting the quick-start toggle first so
		 * only one card is active.
		 */
		public void actionPerformed(ActionEvent e) {
			if (SysUserFrame.this.qsToggleButton.isSelected()) {
				SysUserFrame.this.qsToggleButton.setSelected(false);
			}
			SysUserFrame.this.contentPane.setRightComponent(null);
			if (SysUserFrame.this.userPfToggleButton.isSelected()) {
				SysUserFrame.this.inletPanel.setVisible(true);
				SysUserFrame.this.inletCardLayout.show(SysUserFrame.this.inletPanel, "userpfpanel");
				SysUserFrame.this.contentPane.setRightComponent(SysUserFrame.this.inletPanel);
			} else {
				SysUserFrame.this.inletPanel.setVisible(false);
			}
			if (SysUserFrame.this.inletPanel.isVisible()) {
				SysUserFrame.this.contentPane.setRightComponent(SysUserFrame.this.inletPanel);
			}
			SysUserFrame.this.mainPane.resetToPreferredSizes();
			SysUserFrame.this.showInletStatus();
			SysUserFrame.this.pack();
		}
	}

	private class UserPfCancelAction extends AbstractAction {
		UserPfCancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);
			if (!Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
						.getResource("com/jalratro/workbench/resources/buttons/cancel.png")));
			}
			putValue("ShortDescription", DataModel.getDefault().getCaption(
					"CANCEL"));
		}

		/**
		 * Cancels an open row edit first, then resets to the last loaded or saved rows, and clears
		 * the flag.
		 */
		public void actionPerformed(ActionEvent e) {
			SysUserFrame.this.userPfDataSet.cancel();
			SysUserFrame.this.userPfDataSet.reset();
			setInletModified(false);
		}
	}

	private class UserPfDataSetEditListener extends EditAdapter {
		/**
		 * Only edits set the flag here; insert and delete are disabled on this data set, and
		 * showInletStatus is not called.
		 */
		public void modifying(DataSet dataSet) {
			setInletModified(true);
		}
	}

	private class UserPfDataSetStoreListener implements StoreListener {
		public void dataStored(StoreEvent e) {
			setInletModified(false);
		}
	}

	private class UserPfDataSetStoreLoadListener implements LoadListener {
		/**
		 * Clears the modified flag after each parameter load, so freshly loaded rows never count
		 * as pending changes.
		 */
		public void dataLoaded(LoadEvent e) {
			setInletModified(false);
		}
	}

	private class UserPfDataSetUserParmValColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * Keeps PARM_VAL equal to the effective value. With a default of "10", a blank user value
		 * gives "10" and a user value of "20" gives "20".
		 */
		public void changed(DataSet dataSet, Column column, Variant value) {
			if (value.getString().length() == 0) {
				dataSet.setString("PARM_VAL", dataSet
						.getString("DFLT_PARM_VAL"));
			} else {
				dataSet.setString("PARM_VAL", value.getString());
			}
		}
	}

	private class UserPfSaveAction extends AbstractAction {
		UserPfSaveAction() {
			super(DataModel.getDefault().getCaption("SAVE"), null);
			if (!Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
						.getResource("com/jalratro/workbench/resources/buttons/saveDetail.png")));
			}
			putValue("ShortDescription", DataModel.getDefault().getCaption(
					"SAVE"));
		}

		/**
		 * Sends the parameter changes through personnelResolver to the profile service.
		 */
		public void actionPerformed(ActionEvent e) {
			SysUserFrame.this.userPfDataSet.saveChanges();
		}
	}
}
