/*
 * Shows the signed-in user's own personnel record, user account settings, permitted machines and
 * personal parameters in one tabbed internal frame, and lets the user edit and save them. Opening
 * the frame starts a background fetch of code lists, the menu list and four permission flags.
 * loadData then loads these and clicks Refresh, which pulls the user row, machines and profile
 * through SysCurrentUser and SysPersonnelProfile. Save sends both editable datasets as deltas
 * through SysCurrentUser.store. The shared flag modified, set by dataset edit listeners and
 * cleared after loads, saves, refreshes and cancels, drives the toolbar state and the close
 * prompt.
 */
package com.jalratro.workbench.security.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataSet;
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
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetExceptionAdapter;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.intf.SysMenu;
import com.jalratro.workbench.config.intf.SysPersonnelProfile;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.intf.SysCurrentUser;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Each remote call runs on the shared VisibleWireWorker; hooks, correctors and resumers are
 * installed per job and each clears them again when it fires.
 */
public class SysCurrentUserFrame extends FunctionFrame {
    private JdbLabel updTimeLabel;
    private JLabel updTimeCaption;
    private JdbLabel oprNameLabel;
    private JdbLabel oprCodeLabel;
    private JLabel oprCaption;
    private JPanel statusPanel;
    private JPanel southCenterPanel;
    private JPanel southPanel;
    private JdbTable parameterTable;
    private TableScrollPane parameterScrollPane;
    private JPanel parameterTab;
    private JPanel machineTab;
    private TableScrollPane machineScrollPane;
    private JdbTable machineTable;
    private JPanel contactFillerPanel;
    private JdbTextField addressField;
    private JLabel addressLabel;
    private JdbTextField postcodeField;
    private JLabel postcodeLabel;
    private JdbTextField emailField;
    private JLabel emailLabel;
    private JdbTextField faxField;
    private JLabel faxLabel;
    private JPanel contactTab;
    private JPanel basicFillerPanel;
    private JdbComboBox sharedCombo;
    private JLabel sharedLabel;
    private JdbTextField ctrlUnitNameField;
    private JLabel ctrlUnitNameLabel;
    private JdbTextField ctrlUnitCodeField;
    private JLabel ctrlUnitCodeLabel;
    private JPanel basicTab;
    private JTabbedPane tabbedPane;
    private JButton cancelButton;
    private JButton saveButton;
    private JButton refreshButton;
    private JButton closeButton;
    private JToolBar toolBar;
    private JLabel privDateLabel;
    private JdbTextField privDateField;
    private JPanel remarksTab;
    private JScrollPane remarksScrollPane;
    private JdbTextArea remarksArea;
    /**
     * Like every field initializer here, this runs before the constructor body, so the action
     * exists by the time initComponents binds cancelButton to it.
     */
    private CancelAction cancelAction = new CancelAction();

    /**
     * A failure while building is only printed. The frame is still packed and can be shown with
     * only part of its components and datasets in place.
     */
    public SysCurrentUserFrame() {
        try {
            initComponents();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Sizes the frame from the preferred sizes of the components added so far.
        pack();
    }

    /**
     * Builds the datasets first and the Swing tree second, because every data-aware control is
     * bound to a dataset that must already exist and have its columns. The lookup datasets also
     * have to exist before the pick-list columns that name them are created.
     */
    private void initComponents() throws Exception {
        //Non-visual components//
        sharedDataSet = new StorageDataSet();
        // This and the other lookup datasets start with no columns or rows; loadData fills them
        // from the code lists fetched when the frame opens.
        prsnlStatusDataSet = new StorageDataSet();
        genderDataSet = new StorageDataSet();
        idTypeDataSet = new StorageDataSet();
        menuDataSet = new StorageDataSet();
        userTypeDataSet = new StorageDataSet();

        // Machine and parameter rows share the same listener types as the user row: an edit sets
        // modified, and a load or store clears it.
        parameterDataSet = new StorageDataSet();
        parameterDataSet.addEditListener(new DataSetEditListener());
        parameterDataSet.addLoadListener(new DataSetLoadListener());
        parameterDataSet.addStoreListener(new DataSetStoreListener());
        machineDataSet = new StorageDataSet();
        machineDataSet.addEditListener(new DataSetEditListener());
        machineDataSet.addLoadListener(new DataSetLoadListener());
        machineDataSet.addStoreListener(new DataSetStoreListener());
        // Holds the user record that RefreshHook loads. Raw code columns are paired with
        // description columns whose text comes from a lookup dataset through a pick list.
        currentUserDataSet = new StorageDataSet();
        Column column1 = new Column();
        column1.setModel("SYS_PRSNL.SURNAME");
        Column column2 = new Column();
        column2.setModel("SYS_PRSNL.GIVEN_NAME");
        Column column3 = new Column();
        column3.setVisible(0);
        column3.setModel("SYS_PRSNL.GENDER");
        Column column4 = new Column();
        column4.setCalcType(3);
        // Fills GENDER_DESC with the DESCRIPTION of the genderDataSet row whose CODE matches this
        // row's GENDER. For example, a GENDER holding code X shows the description stored beside X
        // in the gender code list.
        column4.setPickList(new PickListDescriptor(genderDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "GENDER" }, "DESCRIPTION", true));
        column4.setModel("SYS_CODE_DESC.GENDER_DESC");
        Column column5 = new Column();
        column5.setModel("SYS_PRSNL.SEQ_NUM");
        Column column6 = new Column();
        column6.setVisible(0);
        column6.setModel("SYS_PRSNL.ID_TYPE");
        Column column7 = new Column();
        column7.setCalcType(3);
        column7.setPickList(new PickListDescriptor(idTypeDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "ID_TYPE" }, "DESCRIPTION", true));
        column7.setModel("SYS_CODE_DESC.ID_TYPE_DESC");
        Column column8 = new Column();
        column8.setModel("SYS_PRSNL.ID_NUM");
        Column column9 = new Column();
        column9.setVisible(0);
        column9.setModel("SYS_PRSNL.CTRL_UNIT_ID");
        Column column10 = new Column();
        column10.setModel("CTRL_UNIT.CTRL_UNIT_CODE");
        Column column11 = new Column();
        column11.setModel("CTRL_UNIT.CTRL_UNIT_NAME");
        Column column12 = new Column();
        column12.setVisible(0);
        column12.setModel("SYS_PRSNL.SHARED");
        Column column13 = new Column();
        column13.setCalcType(3);
        column13.setPickList(new PickListDescriptor(sharedDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "SHARED" }, "DESCRIPTION", true));
        column13.setModel("SYS_CODE_DESC.SHARED_DESC");
        Column column14 = new Column();
        column14.setVisible(0);
        column14.setModel("SYS_PRSNL.PRSNL_STATUS");
        Column column15 = new Column();
        column15.setCalcType(3);
        column15.setPickList(new PickListDescriptor(prsnlStatusDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "PRSNL_STATUS" }, "DESCRIPTION",
                true));
        column15.setModel("SYS_CODE_DESC.PRSNL_STATUS_DESC");
        Column column16 = new Column();
        column16.setModel("SYS_PRSNL.OFFICE_NUM");
        Column column17 = new Column();
        column17.setModel("SYS_PRSNL.MOBILE_NUM");
        Column column18 = new Column();
        column18.setModel("SYS_PRSNL.HOME_NUM");
        Column column19 = new Column();
        column19.setModel("SYS_PRSNL.FAX_NUM");
        Column column20 = new Column();
        column20.setModel("SYS_PRSNL.TLGP_NUM");
        Column column21 = new Column();
        column21.setModel("SYS_PRSNL.EMAIL_ADDR");
        Column column22 = new Column();
        column22.setModel("SYS_PRSNL.IM_ID");
        Column column23 = new Column();
        column23.setModel("SYS_PRSNL.POSTCODE");
        Column column24 = new Column();
        column24.setModel("SYS_PRSNL.ADDRESS");
        Column column25 = new Column();
        column25.setVisible(0);
        column25.setModel("SYS_PRSNL_OWNER.OWNER_ID");
        Column column26 = new Column();
        column26.setVisible(0);
        column26.setModel("SYS_USER.USER_ID");
        Column column27 = new Column();
        column27.setVisible(0);
        column27.setModel("SYS_USER.MENU_ID");
        Column column28 = new Column();
        column28.setCalcType(3);
        // The menu lookup matches on MENU_ID rather than CODE, because menuDataSet holds the
        // SysMenu list and not a code list.
        column28.setPickList(new PickListDescriptor(menuDataSet, new String[] { "MENU_ID" },
                new String[] { "DESCRIPTION" }, new String[] { "MENU_ID" }, "DESCRIPTION", true));
        column28.setModel("SYS_MENU.MENU_NAME");
        Column column29 = new Column();
        column29.setVisible(0);
        column29.setModel("SYS_USER.IP_ADDR");
        Column column30 = new Column();
        column30.setVisible(0);
        column30.setModel("SYS_USER.UP_EXPD_DATE");
        Column column31 = new Column();
        column31.setVisible(0);
        column31.setModel("SYS_USER.UP_FLT_TMS");
        Column column32 = new Column();
        column32.setModel("SYS_USER.UP_ACT_TIME");
        Column column33 = new Column();
        column33.setModel("SYS_USER.PRIV_DATE_FML");
        Column column34 = new Column();
        column34.setVisible(0);
        column34.setModel("SYS_USER.USER_STATUS");
        Column column35 = new Column();
        column35.setCalcType(3);
        // USER_STATUS is described from prsnlStatusDataSet, the same PRSNL_STATUS code list used
        // for personnel status; no separate user-status list is fetched.
        column35.setPickList(new PickListDescriptor(prsnlStatusDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "USER_STATUS" }, "DESCRIPTION",
                true));
        column35.setVisible(0);
        column35.setModel("SYS_CODE_DESC.USER_STATUS_DESC");
        Column column36 = new Column();
        column36.setVisible(0);
        column36.setModel("SYS_USER.USER_TYPE");
        Column column37 = new Column();
        column37.setCalcType(3);
        column37.setPickList(new PickListDescriptor(userTypeDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "USER_TYPE" }, "DESCRIPTION",
                true));
        column37.setModel("SYS_CODE_DESC.USER_TYPE_DESC");
        Column column38 = new Column();
        column38.setVisible(0);
        column38.setModel("SYS_USER.MACH_CTRL");
        Column column39 = new Column();
        column39.setCalcType(3);
        // MACH_CTRL is described from sharedDataSet, which holds the BOOLEAN code list.
        // updateActionStates reads the raw MACH_CTRL value, not this description.
        column39.setPickList(new PickListDescriptor(sharedDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "MACH_CTRL" }, "DESCRIPTION", true));
        column39.setVisible(0);
        column39.setModel("SYS_CODE_DESC.MACH_CTRL_DESC");
        Column column40 = new Column();
        column40.setVisible(0);
        column40.setModel("SYS_USER.OPR_ID");
        Column column41 = new Column();
        column41.setModel("OPR.OPR_CODE");
        Column column42 = new Column();
        column42.setModel("OPR.OPR_NAME");
        Column column43 = new Column();
        column43.setModel("SYS_USER.UPD_TIME");
        Column column44 = new Column();
        column44.setModel("SYS_PRSNL.REMARKS");
        // The 44 columns are set in this order; controls find them by name, so the order only
        // matters for generic column views.
        currentUserDataSet.setColumns(new Column[] { column1, column2, column3, column4, column5,
                column6, column7, column8, column9, column10, column11, column12, column13, column14,
                column15, column16, column17, column18, column19, column20, column21, column22,
                column23, column24, column25, column26, column27, column28, column29, column30,
                column31, column32, column33, column34, column35, column36, column37, column38,
                column39, column40, column41, column42, column43, column44 });
        // The dataset is opened before its listeners are attached, so opening it does not fire the
        // load listener or touch modified.
        currentUserDataSet.open();
        currentUserDataSet.addStoreListener(new DataSetStoreListener());
        currentUserDataSet.addLoadListener(new DataSetLoadListener());
        currentUserDataSet.addEditListener(new DataSetEditListener());
        // Machine rows are read-only here. They only come from the refresh and are never part of
        // the save deltas.
        Column column50 = new Column();
        column50.setModel("SYS_MACHINE.MACH_ID");
        column50.setEditable(false);
        Column column51 = new Column();
        column51.setModel("SYS_MACHINE.MACH_NAME");
        column51.setEditable(false);
        machineDataSet.setColumns(new Column[] { column50, column51 });
        Column column52 = new Column();
        column52.setModel("SYS_PARAMETER.PARM_ID");
        column52.setEditable(false);
        Column column53 = new Column();
        column53.setModel("SYS_PARAMETER.DESCRIPTION");
        column53.setEditable(false);
        Column column54 = new Column();
        column54.setEditable(false);
        column54.setModel("SYS_PARAMETER.DFLT_PARM_VAL");
        Column column55 = new Column();
        // Each change to the personal value recomputes PARM_VAL on the same row (see
        // UserPfDataSetUserParmValColumnChangeListener).
        column55.addColumnChangeListener(new UserPfDataSetUserParmValColumnChangeListener());
        column55.setModel("SYS_PARAMETER.PRSNL_PARM_VAL");
        Column column56 = new Column();
        column56.setModel("SYS_PARAMETER.PARM_VAL");
        column56.setEditable(false);
        Column column57 = new Column();
        column57.setModel("SYS_PARAMETER.SEQ_NUM");
        column57.setEditable(false);
        // The personal parameter value is the only editable parameter column
        parameterColumn = column55;
        // Of the six parameter columns, only PRSNL_PARM_VAL is left editable.
        parameterDataSet.setColumns(new Column[] { column52, column53, column54, column55, column56,
                column57 });
        parameterDataSet.open();
        // Rows can be edited but not added or removed, so a parameter save carries only updates to
        // existing rows.
        parameterDataSet.setEnableInsert(false);
        parameterDataSet.setEnableDelete(false);
        // The CURRENT_VALUE caption is used as a MessageFormat pattern, with the SYS_USER caption
        // as argument {0}.
        setTitle(MessageFormat.format(DataModel.getDefault().getCaption("CURRENT_VALUE"),
                new Object[] { DataModel.getDefault().getCaption("SYS_USER") }));
        // With DO_NOTHING_ON_CLOSE, the close box only fires internalFrameClosing.
        // ThisInternalFrameListener then decides whether to prompt, save or dispose.
        this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        this.addInternalFrameListener(new ThisInternalFrameListener());
        setIconifiable(true);
        setClosable(true);
        setResizable(true);
        setMaximizable(true);
        toolBar = new JToolBar();
        getContentPane().add((Component) toolBar, "North");
        closeButton = new JButton();
        closeButton.setAction(closeAction);
        // Clearing the text after setAction leaves icon-only buttons; the action's
        // SHORT_DESCRIPTION still supplies the tooltip.
        closeButton.setText("");
        toolBar.add(closeButton);
        toolBar.addSeparator();
        refreshButton = new JButton();
        refreshButton.setAction(refreshAction);
        refreshButton.setText("");
        toolBar.add(refreshButton);
        toolBar.addSeparator();
        saveButton = new JButton();
        saveButton.setAction(saveAction);
        saveButton.setText("");
        toolBar.add(saveButton);
        toolBar.addSeparator();
        cancelButton = new JButton();
        cancelButton.setAction(cancelAction);
        cancelButton.setText("");
        toolBar.add(cancelButton);
        tabbedPane = new JTabbedPane();
        getContentPane().add(tabbedPane);
        basicTab = new JPanel();
        // Columns 0, 3 and 6 are 5-pixel gutters, 1 and 4 hold labels, and 2 and 5 hold editors.
        // Even rows are 5-pixel gaps and odd rows 1 to 9 hold fields. The other two data tabs use
        // the same grid.
        GridBagLayout gridbag1 = new GridBagLayout();
        gridbag1.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
        gridbag1.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5 };
        basicTab.setLayout(gridbag1);
        tabbedPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicTab, null);
        surnameLabel = new JLabel();
        basicTab.add(surnameLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
                0, 0, 0, 0), 0, 0));
        surnameLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.SURNAME"));
        surnameField = new JdbTextField();
        basicTab.add(surnameField, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        surnameField.setDataSet(currentUserDataSet);
        surnameField.setColumnName("SURNAME");
        givenNameLabel = new JLabel();
        basicTab.add(givenNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        givenNameLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.GIVEN_NAME"));
        givenNameField = new JdbTextField();
        basicTab.add(givenNameField, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        givenNameField.setDataSet(currentUserDataSet);
        givenNameField.setColumnName("GIVEN_NAME");
        genderLabel = new JLabel();
        basicTab.add(genderLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
                0, 0, 0), 0, 0));
        genderLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.GENDER"));
        genderCombo = new JdbComboBox();
        genderCombo.setPrototypeDisplayValue("");
        basicTab.add(genderCombo, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
                0, 0, 0), 0, 0));
        genderCombo.setDataSet(currentUserDataSet);
        genderCombo.setColumnName("GENDER_DESC");
        seqNumLabel = new JLabel();
        basicTab.add(seqNumLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
                0, 0, 0), 0, 0));
        seqNumLabel.setText(DataModel.getDefault().getLabel("SYS_PARAMETER.SEQ_NUM"));
        seqNumField = new JdbTextField();
        basicTab.add(seqNumField, new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
                0, 0, 0), 0, 0));
        seqNumField.setDataSet(currentUserDataSet);
        seqNumField.setColumnName("SEQ_NUM");
        idTypeLabel = new JLabel();
        basicTab.add(idTypeLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
                0, 0, 0), 0, 0));
        idTypeLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.ID_TYPE"));
        idTypeCombo = new JdbComboBox();
        idTypeCombo.setPrototypeDisplayValue("");
        basicTab.add(idTypeCombo, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
                0, 0, 0), 0, 0));
        idTypeCombo.setDataSet(currentUserDataSet);
        idTypeCombo.setColumnName("ID_TYPE_DESC");
        idNumLabel = new JLabel();
        basicTab.add(idNumLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
                0, 0, 0), 0, 0));
        idNumLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.ID_NUM"));
        idNumField = new JdbTextField();
        basicTab.add(idNumField, new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
                0, 0, 0), 0, 0));
        idNumField.setDataSet(currentUserDataSet);
        idNumField.setColumnName("ID_NUM");
        ctrlUnitCodeLabel = new JLabel();
        ctrlUnitCodeLabel.setText(DataModel.getDefault().getLabel("CTRL_UNIT.CTRL_UNIT_CODE"));
        basicTab.add(ctrlUnitCodeLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        ctrlUnitCodeField = new JdbTextField();
        // The control-unit code and name are display-only. Their weightx of 1.0 lets columns 2 and
        // 5 take the extra width when the frame grows.
        ctrlUnitCodeField.setColumns(15);
        ctrlUnitCodeField.setEditable(false);
        ctrlUnitCodeField.setDataSet(currentUserDataSet);
        ctrlUnitCodeField.setColumnName("CTRL_UNIT_CODE");
        basicTab.add(ctrlUnitCodeField, new GridBagConstraints(2, 7, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        ctrlUnitNameLabel = new JLabel();
        ctrlUnitNameLabel.setText(DataModel.getDefault().getLabel("CTRL_UNIT.CTRL_UNIT_NAME"));
        basicTab.add(ctrlUnitNameLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        ctrlUnitNameField = new JdbTextField();
        ctrlUnitNameField.setColumns(15);
        ctrlUnitNameField.setEditable(false);
        ctrlUnitNameField.setDataSet(currentUserDataSet);
        ctrlUnitNameField.setColumnName("CTRL_UNIT_NAME");
        basicTab.add(ctrlUnitNameField, new GridBagConstraints(5, 7, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        sharedLabel = new JLabel();
        basicTab.add(sharedLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
                0, 0, 0), 0, 0));
        sharedLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.SHARED"));
        // Shared, personnel status, menu, user status and machine control labels are drawn in the
        // activeCaption colour. The first four match the columns that checkRequiredColumns insists
        // on.
        sharedLabel.setForeground(SystemColor.activeCaption);
        sharedCombo = new JdbComboBox();
        sharedCombo.setPrototypeDisplayValue("");
        basicTab.add(sharedCombo, new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
                0, 0, 0), 0, 0));
        sharedCombo.setDataSet(currentUserDataSet);
        sharedCombo.setColumnName("SHARED_DESC");
        prsnlStatusLabel = new JLabel();
        prsnlStatusLabel.setForeground(SystemColor.activeCaption);
        prsnlStatusLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.PRSNL_STATUS"));
        basicTab.add(prsnlStatusLabel, new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        prsnlStatusCombo = new JdbComboBox();
        prsnlStatusCombo.setDataSet(currentUserDataSet);
        prsnlStatusCombo.setColumnName("PRSNL_STATUS_DESC");
        prsnlStatusCombo.setPrototypeDisplayValue("");
        basicTab.add(prsnlStatusCombo, new GridBagConstraints(5, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        basicFillerPanel = new JPanel();
        basicFillerPanel.setLayout(new BorderLayout());
        // The filler in row 10 has weighty 1.0, so it absorbs spare height and keeps the field
        // rows packed at the top.
        basicTab.add(basicFillerPanel, new GridBagConstraints(2, 10, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        contactTab = new JPanel();
        GridBagLayout gridbag2 = new GridBagLayout();
        gridbag2.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
        gridbag2.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5 };
        contactTab.setLayout(gridbag2);
        tabbedPane.addTab(DataModel.getDefault().getCaption("CONTACT_INFO"), null, contactTab,
                null);
        officeNumLabel = new JLabel();
        officeNumLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.OFFICE_NUM"));
        contactTab.add(officeNumLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        officeNumField = new JdbTextField();
        officeNumField.setColumns(10);
        officeNumField.setDataSet(currentUserDataSet);
        officeNumField.setColumnName("OFFICE_NUM");
        contactTab.add(officeNumField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        mobileNumLabel = new JLabel();
        mobileNumLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.MOBILE_NUM"));
        contactTab.add(mobileNumLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        mobileNumField = new JdbTextField();
        mobileNumField.setColumns(10);
        mobileNumField.setDataSet(currentUserDataSet);
        mobileNumField.setColumnName("MOBILE_NUM");
        contactTab.add(mobileNumField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        homeNumLabel = new JLabel();
        homeNumLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.HOME_NUM"));
        contactTab.add(homeNumLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        homeNumField = new JdbTextField();
        homeNumField.setDataSet(currentUserDataSet);
        homeNumField.setColumnName("HOME_NUM");
        contactTab.add(homeNumField, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        faxLabel = new JLabel();
        faxLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.FAX_NUM"));
        contactTab.add(faxLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
                0, 0, 0), 0, 0));
        faxField = new JdbTextField();
        faxField.setDataSet(currentUserDataSet);
        faxField.setColumnName("FAX_NUM");
        contactTab.add(faxField, new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
                0, 0, 0), 0, 0));
        tlgpNumLabel = new JLabel();
        tlgpNumLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.TLGP_NUM"));
        contactTab.add(tlgpNumLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        tlgpNumField = new JdbTextField();
        tlgpNumField.setDataSet(currentUserDataSet);
        tlgpNumField.setColumnName("TLGP_NUM");
        contactTab.add(tlgpNumField, new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        emailLabel = new JLabel();
        emailLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.EMAIL_ADDR"));
        contactTab.add(emailLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
                0, 0, 0, 0), 0, 0));
        emailField = new JdbTextField();
        emailField.setDataSet(currentUserDataSet);
        emailField.setColumnName("EMAIL_ADDR");
        contactTab.add(emailField, new GridBagConstraints(5, 5, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(
                0, 0, 0, 0), 0, 0));
        imIdLabel = new JLabel();
        imIdLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.IM_ID"));
        contactTab.add(imIdLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
                0, 0, 0), 0, 0));
        imIdField = new JdbTextField();
        imIdField.setDataSet(currentUserDataSet);
        imIdField.setColumnName("IM_ID");
        contactTab.add(imIdField, new GridBagConstraints(2, 7, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
                0, 0, 0), 0, 0));
        postcodeLabel = new JLabel();
        postcodeLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.POSTCODE"));
        contactTab.add(postcodeLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        postcodeField = new JdbTextField();
        postcodeField.setDataSet(currentUserDataSet);
        postcodeField.setColumnName("POSTCODE");
        contactTab.add(postcodeField, new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        addressLabel = new JLabel();
        addressLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.ADDRESS"));
        contactTab.add(addressLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        addressField = new JdbTextField();
        addressField.setDataSet(currentUserDataSet);
        addressField.setColumnName("ADDRESS");
        // The address spans gridwidth 4, from column 2 through column 5, so it lines up with both
        // editor columns.
        contactTab.add(addressField, new GridBagConstraints(2, 9, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        contactFillerPanel = new JPanel();
        contactTab.add(contactFillerPanel, new GridBagConstraints(1, 10, 5, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        // Most user-account fields are made read-only by disableFieldEditing; the menu combo is
        // the field a permitted user can change here.
        userTab = new JPanel();
        GridBagLayout gridbag3 = new GridBagLayout();
        gridbag3.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
        gridbag3.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5 };
        userTab.setLayout(gridbag3);
        tabbedPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"),
                new Object[] { DataModel.getDefault().getCaption("SYS_USER") }), null, userTab,
                null);
        menuNameLabel = new JLabel();
        userTab.add(menuNameLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
                0, 0, 0, 0), 0, 0));
        menuNameLabel.setText(DataModel.getDefault().getLabel("SYS_MENU.MENU_NAME"));
        menuNameLabel.setForeground(SystemColor.activeCaption);
        menuNameCombo = new JdbComboBox();
        menuNameCombo.setPrototypeDisplayValue("");
        userTab.add(menuNameCombo, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(
                0, 0, 0, 0), 0, 0));
        menuNameCombo.setDataSet(currentUserDataSet);
        menuNameCombo.setColumnName("MENU_NAME");
        ipAddrLabel = new JLabel();
        userTab.add(ipAddrLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
                0, 0, 0), 0, 0));
        ipAddrLabel.setText(DataModel.getDefault().getLabel("SYS_USER.IP_ADDR"));
        ipAddrField = new JdbTextField();
        userTab.add(ipAddrField, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
                0, 0, 0), 0, 0));
        ipAddrField.setDataSet(currentUserDataSet);
        ipAddrField.setColumnName("IP_ADDR");
        upExpdDateLabel = new JLabel();
        userTab.add(upExpdDateLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        upExpdDateLabel.setText(DataModel.getDefault().getLabel("SYS_USER.UP_EXPD_DATE"));
        upExpdDateField = new JdbTextField();
        userTab.add(upExpdDateField, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        upExpdDateField.setDataSet(currentUserDataSet);
        upExpdDateField.setColumnName("UP_EXPD_DATE");
        upFltTmsLabel = new JLabel();
        userTab.add(upFltTmsLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
                0, 0, 0, 0), 0, 0));
        upFltTmsLabel.setText(DataModel.getDefault().getLabel("SYS_USER.UP_FLT_TMS"));
        upFltTmsField = new JdbTextField();
        userTab.add(upFltTmsField, new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(
                0, 0, 0, 0), 0, 0));
        upFltTmsField.setDataSet(currentUserDataSet);
        upFltTmsField.setColumnName("UP_FLT_TMS");
        // Made read-only here and again in disableFieldEditing; keep both in step if this changes.
        upFltTmsField.setEditable(false);
        upActTimeLabel = new JLabel();
        userTab.add(upActTimeLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        upActTimeLabel.setText(DataModel.getDefault().getLabel("SYS_USER.UP_ACT_TIME"));
        upActTimeField = new JdbTextField();
        upActTimeField.setEditable(false);
        userTab.add(upActTimeField, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(
                0, 0, 0, 0), 0, 0));
        upActTimeField.setDataSet(currentUserDataSet);
        upActTimeField.setColumnName("UP_ACT_TIME");
        privDateLabel = new JLabel();
        privDateLabel.setText(DataModel.getDefault().getLabel("SYS_USER.PRIV_DATE_FML"));
        userTab.add(privDateLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
                0, 0, 0, 0), 0, 0));
        privDateField = new JdbTextField();
        privDateField.setDataSet(currentUserDataSet);
        privDateField.setColumnName("PRIV_DATE_FML");
        userTab.add(privDateField, new GridBagConstraints(5, 5, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(
                0, 0, 0, 0), 0, 0));
        userStatusLabel = new JLabel();
        userTab.add(userStatusLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        userStatusLabel.setForeground(SystemColor.activeCaption);
        userStatusLabel.setText(DataModel.getDefault().getLabel("SYS_USER.USER_STATUS"));
        userStatusField = new JdbTextField();
        userTab.add(userStatusField, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        userStatusField.setDataSet(currentUserDataSet);
        // User status, user type and machine control are shown through their description columns,
        // not the raw codes.
        userStatusField.setColumnName("USER_STATUS_DESC");
        userTypeLabel = new JLabel();
        userTab.add(userTypeLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
                0, 0, 0, 0), 0, 0));
        userTypeLabel.setText(DataModel.getDefault().getLabel("SYS_USER.USER_TYPE"));
        userTypeField = new JdbTextField();
        userTab.add(userTypeField, new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(
                0, 0, 0, 0), 0, 0));
        userTypeField.setDataSet(currentUserDataSet);
        userTypeField.setColumnName("USER_TYPE_DESC");
        machCtrlLabel = new JLabel();
        userTab.add(machCtrlLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
                0, 0, 0, 0), 0, 0));
        machCtrlLabel.setForeground(SystemColor.activeCaption);
        machCtrlLabel.setText(DataModel.getDefault().getLabel("SYS_USER.MACH_CTRL"));
        machCtrlField = new JdbTextField();
        userTab.add(machCtrlField, new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(
                0, 0, 0, 0), 0, 0));
        machCtrlField.setDataSet(currentUserDataSet);
        machCtrlField.setColumnName("MACH_CTRL_DESC");
        userFillerPanel = new JPanel();
        userTab.add(userFillerPanel, new GridBagConstraints(1, 10, 5, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        // updateActionStates enables or disables this tab from the current row's MACH_CTRL value
        // each time it runs.
        machineTab = new JPanel();
        machineTab.setLayout(new BorderLayout());
        tabbedPane.addTab(DataModel.getDefault().getCaption("SYS_MACHINE"), null, machineTab, null);
        machineScrollPane = new TableScrollPane();
        machineTab.add(machineScrollPane, "Center");
        machineTable = new JdbTable();
        machineTable.setName("machineTable");
        machineScrollPane.setViewportView(machineTable);
        machineTable.setDataSet(machineDataSet);
        // applyProfileAccess disables this tab when the user may not view the personal profile.
        parameterTab = new JPanel();
        parameterTab.setLayout(new BorderLayout());
        tabbedPane.addTab(DataModel.getDefault().getCaption("SYS_PARAMETER"), null, parameterTab,
                null);
        parameterScrollPane = new TableScrollPane();
        parameterTab.add(parameterScrollPane, "Center");
        parameterTable = new JdbTable();
        parameterTable.setName("parameterTable");
        parameterScrollPane.setViewportView(parameterTable);
        parameterTable.setDataSet(parameterDataSet);
        remarksTab = new JPanel();
        remarksTab.setLayout(new BorderLayout());
        // The remarks tab takes its caption from the SYS_UNIT.REMARKS key, while its text area is
        // bound to SYS_PRSNL.REMARKS.
        tabbedPane.addTab(DataModel.getDefault().getCaption("SYS_UNIT.REMARKS"), null, remarksTab,
                null);
        remarksScrollPane = new JScrollPane();
        remarksTab.add(remarksScrollPane);
        remarksArea = new JdbTextArea();
        remarksArea.setDataSet(currentUserDataSet);
        remarksArea.setRows(5);
        remarksArea.setColumnName("REMARKS");
        remarksScrollPane.setViewportView(remarksArea);
        // southCenterPanel is handed to worker.attachDesktop when the frame opens, so the worker
        // uses it as its display area. The east status panel shows the last operator and update
        // time.
        southPanel = new JPanel();
        southPanel.setLayout(new BorderLayout());
        getContentPane().add((Component) southPanel, "South");
        southCenterPanel = new JPanel();
        southPanel.add(southCenterPanel);
        statusPanel = new JPanel();
        southPanel.add(statusPanel, "East");
        oprCaption = new JLabel();
        oprCaption.setText(DataModel.getDefault().getLabel("OPR"));
        statusPanel.add(oprCaption);
        // These labels follow the current row of currentUserDataSet and change whenever a refresh
        // or save reloads it.
        oprCodeLabel = new JdbLabel();
        oprCodeLabel.setDataSet(currentUserDataSet);
        oprCodeLabel.setColumnName("OPR_CODE");
        statusPanel.add(oprCodeLabel);
        oprNameLabel = new JdbLabel();
        oprNameLabel.setDataSet(currentUserDataSet);
        oprNameLabel.setColumnName("OPR_NAME");
        statusPanel.add(oprNameLabel);
        updTimeCaption = new JLabel();
        updTimeCaption.setText(DataModel.getDefault().getLabel("SYS_DOMAIN.UPD_TIME"));
        statusPanel.add(updTimeCaption);
        updTimeLabel = new JdbLabel();
        updTimeLabel.setDataSet(currentUserDataSet);
        updTimeLabel.setColumnName("UPD_TIME");
        statusPanel.add(updTimeLabel);

        //Restrict field editing...//
        disableFieldEditing();
    }

    /**
     * Fetches data for SysCurrentUserFrame.
     * 
     * @throws Exception
     * @return SysCurrentUserFrame RecordSets.
     */
    private Object fetchData() throws Exception {
        // Runs inside the worker's background job, before loadPermissions. The six slots must stay
        // in the order loadData reads them: shared, personnel status, ID type, gender, menu, user
        // type.
        RecordSet[] returnRecordSets = new RecordSet[6];

        //SHARED
        returnRecordSets[0] = SysCodeHelper.getRecordSet("BOOLEAN");

        //PRSNL_STATUS
        returnRecordSets[1] = SysCodeHelper.getRecordSet("PRSNL_STATUS");

        //ID_TYPE
        returnRecordSets[2] = SysCodeHelper.getRecordSet("ID_TYPE");

        //GENDER
        returnRecordSets[3] = SysCodeHelper.getRecordSet("GENDER");

        // The remote list call fills the TransientRecordSet preset in ret.value, and errorCode
        // receives a message when it fails.
        VariantHolder ret = new VariantHolder();

        ret.value = new TransientRecordSet();

        VariantHolder errorCode = new VariantHolder();

        //MENU_NAME
        if (!((SysMenu) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysMenu.class))
                .list(null, ret, errorCode))
            throw new RemoteException((String) errorCode.value);

        // If SysMenu.list returned false, the code above has already thrown a RemoteException
        // carrying the error text, and the whole initial load fails.
        returnRecordSets[4] = (RecordSet) ret.value;

        //USER_TYPE
        returnRecordSets[5] = SysCodeHelper.getRecordSet("USER_TYPE");

        // Returned as Object so that WireWorker can pass it unchanged to the hook installed in
        // internalFrameOpened.
        return returnRecordSets;
    }

    /**
     * Loads data for SysCurrentUserFrame.
     * 
     * @param data Data to load.
     * @throws Exception
     */
    private void loadData(Object data) throws Exception {
        // Expects exactly the six-element array built by fetchData; any other shape fails with a
        // cast or index exception, which the opening hook reports before closing the frame.
        RecordSet[] returnRecordSets = (RecordSet[]) data;

        DataSetHelper.loadFromRecordSet(sharedDataSet, returnRecordSets[0]);

        DataSetHelper.loadFromRecordSet(prsnlStatusDataSet, returnRecordSets[1]);

        DataSetHelper.loadFromRecordSet(idTypeDataSet, returnRecordSets[2]);

        DataSetHelper.loadFromRecordSet(genderDataSet, returnRecordSets[3]);

        DataSetHelper.loadFromRecordSet(menuDataSet, returnRecordSets[4]);

        DataSetHelper.loadFromRecordSet(userTypeDataSet, returnRecordSets[5]);

        //Insert an empty menu record
        menuDataSet.insertRow(true);
        // Adds a menu row with a null MENU_ID to the server's list, so the menu combo also offers
        // an empty entry.
        menuDataSet.setString("MENU_ID", null);
        // post commits the inserted row. Without it the row would stay as a pending insert in
        // menuDataSet.
        menuDataSet.post();

        // Deferred to a later event so it runs after the opening hook has returned. By then
        // loadPermissions has already set the permission flags these calls read.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                restrictFieldEditing();
                applyProfileAccess();
                // The opening fetch loads only lookups and permissions. Clicking Refresh starts
                // the separate job that brings in the user row, machines and parameters.
                refreshButton.doClick();
            }
        });
    }

    /**
     * Checks required columns before storing modifications.
     * 
     * @param rowToModify Row to modify.
     * @param row Original row or null if adding.
     * @throws Exception
     */
    private void checkRequiredColumns(ReadWriteRow rowToModify, ReadRow row) throws Exception {
        // Checks stop at the first missing value, in the order shared, personnel status, menu,
        // user status. The exception names the description column the user sees and the control to
        // point at, and the row argument is not read.
        if (rowToModify.isNull("SHARED"))
            throw new ColumnRequiredException(rowToModify.getColumn("SHARED_DESC"), sharedCombo);

        if (rowToModify.isNull("PRSNL_STATUS"))
            throw new ColumnRequiredException(rowToModify.getColumn("PRSNL_STATUS_DESC"),
                    prsnlStatusCombo);

        // Unlike the other checks, this one tests the lookup column itself. Choosing the empty
        // menu entry leaves MENU_NAME without a value, so the row is rejected.
        if (rowToModify.isNull("MENU_NAME"))
            throw new ColumnRequiredException(rowToModify.getColumn("MENU_NAME"), menuNameCombo);

        // userStatusField is read-only here, so a missing USER_STATUS can only come from the
        // loaded data and cannot be fixed in this frame.
        if (rowToModify.isNull("USER_STATUS"))
            throw new ColumnRequiredException(rowToModify.getColumn("USER_STATUS_DESC"),
                    userStatusField);
    }

    /**
     * Declared after the methods, but instance initializers still run before the constructor body,
     * so the worker and actions exist when initComponents uses them.
     */
    private VisibleWireWorker worker = new VisibleWireWorker();
    private CloseAction closeAction = new CloseAction();
    private RefreshAction refreshAction = new RefreshAction();
    private SaveAction saveAction = new SaveAction();
    private StorageDataSet prsnlStatusDataSet;
    private StorageDataSet genderDataSet;
    private StorageDataSet idTypeDataSet;
    private StorageDataSet menuDataSet;
    private StorageDataSet userTypeDataSet;
    private StorageDataSet currentUserDataSet;
    private StorageDataSet sharedDataSet;
    private StorageDataSet parameterDataSet;
    private StorageDataSet machineDataSet;
    /**
     * Refers to PRSNL_PARM_VAL, kept so applyProfileAccess can make that single column read-only.
     */
    private Column parameterColumn;
    /**
     * True until the opening hook runs, so later openings of the frame do not start the opening
     * fetch again.
     */
    private boolean initialLoadPending = true;
    /**
     * The permission flags stay false until loadPermissions runs in the opening job. Until then
     * updateActionStates treats the user as unable to modify anything.
     */
    private boolean canViewCurrentUser;
    private boolean canModifyCurrentUser;
    private boolean canViewProfile = false;
    private boolean canModifyProfile = false;
    /**
     * The shared dirty flag. It is set by any edit listener and cleared after loads, stores,
     * refresh, save and cancel, and both updateActionStates and internalFrameClosing read it.
     */
    boolean modified = false;

    /**
     * Runs in the background job after fetchData. Each validate call returns the flag for one
     * right code. The same holder is passed to all four calls and its value is never read here.
     */
    private void loadPermissions() throws Exception {
        VariantHolder ret = new VariantHolder();

        canViewCurrentUser = SysUserPaHelper.validate(null, "SYS_CURRENT_USER_VIEW",
                Global.UNKNOWN_ID, ret);

        canModifyCurrentUser = SysUserPaHelper.validate(null, "SYS_CURRENT_USER_MODIFY",
                Global.UNKNOWN_ID, ret);

        canViewProfile = SysUserPaHelper.validate(null, "SYS_CURRENT_USER_PROFILE_VIEW",
                Global.UNKNOWN_ID, ret);

        canModifyProfile = SysUserPaHelper.validate(null, "SYS_CURRENT_USER_PROFILE_MODIFY",
                Global.UNKNOWN_ID, ret);
    }

    /**
     * Calls made from any other thread do nothing, so the background jobs never touch the actions
     * or tabs directly; the hooks and listeners that call it on the event thread apply the states.
     */
    private void updateActionStates() {
        if (!SwingUtilities.isEventDispatchThread())
            return;

        // For example, with modified true, canModifyCurrentUser false and canModifyProfile true,
        // Refresh is disabled and Save and Cancel are enabled. With modified false, only Refresh
        // is enabled.
        boolean refreshEnabled = !modified;
        boolean saveEnabled = modified && (canModifyCurrentUser || canModifyProfile);
        boolean cancelEnabled = modified && (canModifyCurrentUser || canModifyProfile);

        refreshAction.setEnabled(refreshEnabled);
        saveAction.setEnabled(saveEnabled);
        cancelAction.setEnabled(cancelEnabled);
        // Read from the current row of currentUserDataSet, so the machine tab follows whichever
        // user row was last loaded.
        boolean enabledMac = BoolStr.getBoolean(currentUserDataSet.getString("MACH_CTRL"));
        tabbedPane.setEnabledAt(tabbedPane.indexOfComponent(machineTab), enabledMac);
    }

    /**
     * Fields that stay read-only for every user, whatever the permissions. Called once at the end
     * of initComponents.
     */
    private void disableFieldEditing() {
        ipAddrField.setEditable(false);
        upExpdDateField.setEditable(false);
        upFltTmsField.setEditable(false);
        upActTimeField.setEditable(false);
        privDateField.setEditable(false);
        userStatusField.setEditable(false);
        userTypeField.setEditable(false);
        machCtrlField.setEditable(false);
    }

    /**
     * Without SYS_CURRENT_USER_MODIFY, every basic, contact, menu and remarks control is locked.
     * Combos are disabled and text fields made non-editable; parameter editing is handled
     * separately in applyProfileAccess.
     */
    private void restrictFieldEditing() {
        if (!canModifyCurrentUser) {
            menuNameCombo.setEnabled(false);
            addressField.setEditable(false);
            postcodeField.setEditable(false);
            imIdField.setEditable(false);
            emailField.setEditable(false);
            tlgpNumField.setEditable(false);
            faxField.setEditable(false);
            homeNumField.setEditable(false);
            mobileNumField.setEditable(false);
            officeNumField.setEditable(false);
            prsnlStatusCombo.setEnabled(false);
            sharedCombo.setEnabled(false);
            ctrlUnitNameField.setEditable(false);
            ctrlUnitCodeField.setEditable(false);
            idNumField.setEditable(false);
            idTypeCombo.setEnabled(false);
            seqNumField.setEditable(false);
            genderCombo.setEnabled(false);
            givenNameField.setEditable(false);
            surnameField.setEditable(false);
            remarksArea.setEditable(false);
        }
    }

    /**
     * Without the view right, the whole parameter tab is disabled. With view but no modify, only
     * the personal value column becomes read-only and the table stays browsable.
     */
    private void applyProfileAccess() {
        if (!canViewProfile) {
            tabbedPane.setEnabledAt(tabbedPane.indexOfComponent(parameterTab), false);
            return;
        }
        if (!canModifyProfile)
            parameterColumn.setEditable(false);
    }

    /**
     * Fetches the current user's personal parameter rows; called only from RefreshWorker, off the
     * event thread.
     */
    private RecordSet fetchPersonnelProfile() throws Exception {
        VariantHolder resultRecordSet = new VariantHolder();
        VariantHolder errorCode = new VariantHolder();
        resultRecordSet.value = new TransientRecordSet();

        // The user id comes from the consumer environment and is cast to BigDecimal, so any other
        // type stored under USER_ID fails with a ClassCastException.
        BigDecimal USER_ID = (BigDecimal)Consumer.getDefaultConsumer().getEnv("USER_ID");

        // A false result is turned into a RemoteException carrying the server's error text, which
        // fails the whole refresh job.
        if (!((SysPersonnelProfile) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(
                SysPersonnelProfile.class)).list(USER_ID, resultRecordSet, errorCode))
            throw new RemoteException((String) errorCode.value);

        return (RecordSet) resultRecordSet.value;
    }

    /**
     * Returns the two record sets filled by SysCurrentUser.refresh: slot 0 is loaded into
     * currentUserDataSet and slot 1 into machineDataSet by RefreshHook.
     */
    private RecordSet[] fetchCurrentUser() throws Exception {
        SysCurrentUser proxy = (SysCurrentUser) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysCurrentUser.class);

        VariantHolder resultRecordSets = new VariantHolder();
        // The holder is preset with two empty TransientRecordSets for the server call to fill.
        resultRecordSets.value = new TransientRecordSet[] {
            new TransientRecordSet(),
            new TransientRecordSet()
            };

        VariantHolder errorCode = new VariantHolder();

        // Unlike the other remote calls here, failure is raised as a plain Exception and not a
        // RemoteException.
        if (!proxy.refresh(resultRecordSets, errorCode))
            throw new Exception((String) errorCode.value);

        return (RecordSet[]) resultRecordSets.value;
    }

    /**
     * These controls are created and bound in initComponents; several are locked again by
     * disableFieldEditing and restrictFieldEditing.
     */
    private JLabel surnameLabel;
    private JdbTextField surnameField;
    private JLabel givenNameLabel;
    private JdbTextField givenNameField;
    private JLabel genderLabel;
    private JdbComboBox genderCombo;
    private JLabel seqNumLabel;
    private JdbTextField seqNumField;
    private JLabel idTypeLabel;
    private JdbComboBox idTypeCombo;
    private JLabel idNumLabel;
    private JdbTextField idNumField;
    private JLabel prsnlStatusLabel;
    private JdbComboBox prsnlStatusCombo;
    private JLabel officeNumLabel;
    private JdbTextField officeNumField;
    private JLabel mobileNumLabel;
    private JdbTextField mobileNumField;
    private JLabel homeNumLabel;
    private JdbTextField homeNumField;
    private JLabel tlgpNumLabel;
    private JdbTextField tlgpNumField;
    private JLabel imIdLabel;
    private JdbTextField imIdField;
    private JPanel userTab;
    private JLabel menuNameLabel;
    private JLabel ipAddrLabel;
    private JdbTextField ipAddrField;
    private JLabel upExpdDateLabel;
    private JdbComboBox menuNameCombo;
    private JdbTextField upExpdDateField;
    private JLabel upFltTmsLabel;
    private JdbTextField upFltTmsField;
    private JLabel upActTimeLabel;
    private JdbTextField upActTimeField;
    private JLabel userStatusLabel;
    private JdbTextField userStatusField;
    private JLabel userTypeLabel;
    private JdbTextField userTypeField;
    private JLabel machCtrlLabel;
    private JdbTextField machCtrlField;
    private JPanel userFillerPanel;

    /**
     * Attached to all three data sets. Parameter rows skip the required-column checks; rows of the
     * other data sets are checked before an update or insert is accepted.
     */
    private class DataSetEditListener extends EditAdapter {
        public void updating(DataSet dataSet, ReadWriteRow rowToModify, ReadRow row)
                throws Exception {
            // Compared through getStorageDataSet, so a view over the parameter dataset is skipped
            // as well.
            if (dataSet.getStorageDataSet() == parameterDataSet)
                return;

            checkRequiredColumns(rowToModify, row);
        }

        public void adding(DataSet dataSet, ReadWriteRow newRow) throws Exception {
            if (dataSet.getStorageDataSet() == parameterDataSet)
                return;

            checkRequiredColumns(newRow, null);
        }

        /**
         * Fires when a row starts being edited, so Save and Cancel are enabled as soon as the user
         * starts typing, before the change is posted.
         */
        public void modifying(DataSet dataSet) {
            modified = true;
            updateActionStates();
        }
    }

    /**
     * Any completed load clears the dirty flag, including the loads RefreshHook starts.
     */
    private class DataSetLoadListener implements LoadListener {
        public void dataLoaded(LoadEvent loadEvent) {
            modified = false;
            updateActionStates();
        }
    }

    /**
     * A completed store also counts as clean, and Save and Cancel are disabled again.
     */
    private class DataSetStoreListener implements StoreListener {
        public void dataStored(StoreEvent storeEvent) {
            modified = false;
            updateActionStates();
        }
    }

    /**
     * Keeps PARM_VAL as the value in effect: the personal value when one is given, otherwise the
     * default.
     */
    private class UserPfDataSetUserParmValColumnChangeListener extends ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant variant) {
            // For example, with DFLT_PARM_VAL "10", clearing the personal value sets PARM_VAL to
            // "10", while entering "5" sets PARM_VAL to "5".
            if (variant.getString().length() == 0)
                dataSet.setString("PARM_VAL", dataSet.getString("DFLT_PARM_VAL"));
            else
                dataSet.setString("PARM_VAL", variant.getString());
        }
    }

    /**
     * Drives the frame's life cycle: the opening load, the save prompt on close, and cleanup once
     * the frame is closed.
     */
    private class ThisInternalFrameListener extends InternalFrameAdapter {
        public void internalFrameOpened(InternalFrameEvent ife) {
            // The flag is cleared by the opening hook, so after the first successful load, later
            // opened events return at once.
            if (!initialLoadPending)
                return;

            // The worker displays in southCenterPanel and is given the toolbar and tabbed pane
            // along with the frame title.
            worker.attachDesktop(getTitle(), 3, southCenterPanel, new Component[] {
                    toolBar,
                    tabbedPane});

            // Registers both editable datasets with the shared exception adapter, so dataset
            // errors such as ColumnRequiredException are reported against this frame.
            DataSetExceptionAdapter.getDefaultAdapter().registerDataSets(new DataSet[] {
                currentUserDataSet,
                parameterDataSet}, SysCurrentUserFrame.this);

            // Runs once the opening job ends with data. It removes itself and the paired corrector
            // and resumer first, so later jobs such as Refresh start without them.
            worker.setHook(new WireWorker.Hook() {
                public void hook(Object fetchedData) {
                    worker.setHook(null);
                    worker.setCorrector(null);
                    worker.setResumer(null);

                    // Cleared even when loadData fails; a failed opening then closes the frame and
                    // does not retry.
                    initialLoadPending = false;

                    boolean succeeded = true;

                    try {
                        loadData(fetchedData);
                    } catch (Exception e) {
                        succeeded = false;

                        JOptionPane.showMessageDialog(SysCurrentUserFrame.this,
                                ExceptionFormat.format(e), getTitle(), JOptionPane.ERROR_MESSAGE);
                    }

                    // The frame stays open only when the data loaded and the user may view their
                    // record. Otherwise it fires a closing event, which disposes the frame because
                    // nothing has been modified yet.
                    if (canViewCurrentUser && succeeded)
                        return;

                    fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                }
            });

            // If the opening job fails, the corrector closes the frame instead of leaving an empty
            // one.
            worker.setCorrector(new WireWorker.Corrector() {
                public void correct(Throwable t) {
                    worker.setHook(null);
                    worker.setCorrector(null);
                    worker.setResumer(null);

                    fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                }
            });

            // The resumer path also closes the frame, so the opening load either completes or the
            // frame goes away.
            worker.setResumer(new WireWorker.Resumer() {
                public void resume() {
                    worker.setHook(null);
                    worker.setCorrector(null);
                    worker.setResumer(null);

                    fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                }
            });

            // Both steps run in the background: lookups first, then permissions, so the hook sees
            // the permission flags already set.
            worker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    Object data = fetchData();
                    loadPermissions();
                    return data;
                }
            });

            // start returns at once. The hook, corrector or resumer above finishes the job later.
            worker.start();
        }

        /**
         * Reached from the close box, the Close action and the opening failure paths, because the
         * frame itself never closes on its own.
         */
        public void internalFrameClosing(InternalFrameEvent ife) {
            if (modified) {
                switch (JOptionPane.showConfirmDialog(SysCurrentUserFrame.this,
                        DataModel.getDefault().getSentence("MSG_EXIT_WITHOUT_SAVING_PROMPT"),
                        getTitle(), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)) {
                // Yes saves first. The cleaner runs once the save worker ends and removes
                // itself.
                case JOptionPane.YES_OPTION:
                    // Installed before the save starts so it is in place when the save job ends.
                    // If the save fails, modified stays true and the frame remains open for the
                    // user to retry or discard.
                    worker.setCleaner(new WireWorker.Cleaner() {
                        public void clean() {
                            worker.setCleaner(null);

                            if (!modified)
                                dispose();
                        }
                    });
                    // Runs the same code as the Save button. If the worker is busy, that call
                    // returns at once, the cleaner stays installed and the frame stays open.
                    saveAction.actionPerformed(new ActionEvent(saveAction, 0,
                            (String) saveAction.getValue(Action.ACTION_COMMAND_KEY)));
                    break;
                // No leaves without saving and stops any running worker.
                case JOptionPane.NO_OPTION:
                    worker.interrupt();
                    dispose();
                    break;
                // Cancel, or closing the dialog, keeps the frame open with the edits intact.
                case JOptionPane.CANCEL_OPTION:
                default:
                    break;
                }
            } else {
                // With nothing to save, any running job is stopped and the frame closes straight
                // away.
                worker.interrupt();
                dispose();
            }
        }

        /**
         * Disposes the enclosing Window only when the frame sits inside one, then removes the
         * current-user dataset from the exception adapter.
         */
        public void internalFrameClosed(InternalFrameEvent ife) {
            Container topLevelAncestor = toolBar.getTopLevelAncestor();

            if (topLevelAncestor instanceof Window)
                ((Window) topLevelAncestor).dispose();

            DataSetExceptionAdapter.getDefaultAdapter().deregisterDataSets(new DataSet[] {
                currentUserDataSet});
        }
    }

    /**
     * Routes the toolbar Close through the same closing event as the close box, so unsaved edits
     * are always prompted for.
     */
    private class CloseAction extends AbstractAction {
        CloseAction() {
            super(DataModel.getDefault().getCaption("CLOSE"), null);

            // The icon is skipped at design time, when the class-loader resource may not be
            // available.
            if (!Beans.isDesignTime())
                putValue(
                        Action.SMALL_ICON,
                        new ImageIcon(getClass().getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/close.png")));

            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
        }

        public void actionPerformed(ActionEvent ae) {
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
    }

    /**
     * Reloads the user row, machines and personal parameters from the server, replacing all local
     * data.
     */
    private class RefreshAction extends AbstractAction {
        RefreshAction() {
            super(DataModel.getDefault().getCaption("REFRESH"), null);

            if (!Beans.isDesignTime())
                putValue(
                        Action.SMALL_ICON,
                        new ImageIcon(
                                getClass()
                                        .getClassLoader()
                                        .getResource(
                                                "com/jalratro/workbench/resources/buttons/refresh.png")));

            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REFRESH"));
        }

        public void actionPerformed(ActionEvent ae) {
            // Ignored while another job runs, so it cannot overlap the opening load, a save or an
            // earlier refresh.
            if (!worker.isIdle())
                return;

            // Two remote calls run in sequence. A failure in either aborts the job before any
            // dataset is touched.
            class RefreshWorker implements WireWorker.Worker {
                public Object work() throws Throwable {
                    RecordSet[] r = fetchCurrentUser();

                    RecordSet personnelProfile = fetchPersonnelProfile();

                    // Slots 0 and 1 come from SysCurrentUser.refresh and slot 2 from the profile
                    // call; RefreshHook reads them by these indexes.
                    return new RecordSet[] {
                        r[0],
                        r[1],
                        personnelProfile
                    };
                }
            }
            worker.setWorker(new RefreshWorker());

            // Applies a finished refresh on the event thread by emptying and reloading the user,
            // machine and parameter datasets.
            class RefreshHook implements WireWorker.Hook {
                public void hook(Object data) {
                    worker.setHook(null);
                    worker.setCorrector(null);
                    worker.setResumer(null);

                    RecordSet r1 = ((RecordSet[])data)[0];
                    RecordSet r2 = ((RecordSet[])data)[1];
                    RecordSet r3 = ((RecordSet[])data)[2];

                    // All three datasets are emptied first, so rows missing from the new results
                    // do not survive the refresh.
                    currentUserDataSet.empty();
                    machineDataSet.empty();
                    parameterDataSet.empty();

                    // The user record set is loaded with two extra arguments that the other two
                    // loads leave at their defaults.
                    DataSetHelper.loadFromRecordSet(currentUserDataSet, r1, true, null);
                    DataSetHelper.loadFromRecordSet(machineDataSet, r2);
                    DataSetHelper.loadFromRecordSet(parameterDataSet, r3);

                    // Set explicitly, even though the load listeners also clear it, so the toolbar
                    // and machine tab reflect the newly loaded row.
                    modified = false;
                    updateActionStates();
                }
            }
            worker.setHook(new RefreshHook());

            worker.start();
        }
    }

    /**
     * Sends pending user and parameter changes to the server in one store call, then folds the
     * results back into the local datasets.
     */
    private class SaveAction extends AbstractAction {
        SaveAction() {
            super(DataModel.getDefault().getCaption("SAVE"), null);

            if (!Beans.isDesignTime())
                putValue(
                        Action.SMALL_ICON,
                        new ImageIcon(
                                getClass()
                                        .getClassLoader()
                                        .getResource(
                                                "com/jalratro/workbench/resources/buttons/save.png")));

            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SAVE"));
        }

        public void actionPerformed(ActionEvent ae) {
            // Nothing is sent unless both datasets are open and there are unsaved edits, so a Yes
            // on an unmodified frame is a no-op.
            if (!currentUserDataSet.isOpen() || !parameterDataSet.isOpen() || !modified)
                return;

            // A second save, or one attempted during a refresh, is dropped and not queued.
            if (!worker.isIdle())
                return;

            class SaveWorker implements WireWorker.Worker {
                public Object work() throws Throwable {
                    // Slot 0 carries the current-user changes and slot 1 the parameter changes;
                    // the server's result deltas are read back in the same order.
                    DeltaRecordSet[] deltas = new DeltaRecordSet[2];
                    int ii = deltas.length;

                    for (int i = 0; i < ii; ++i)
                        deltas[i] = new DeltaRecordSet();

                    DataSetHelper.saveToDeltaRecordSet(currentUserDataSet, deltas[0]);
                    DataSetHelper.saveToDeltaRecordSet(parameterDataSet, deltas[1]);

                    VariantHolder resultDeltas = new VariantHolder();
                    VariantHolder errorCode = new VariantHolder();

                    // A false result aborts the job with the server's error text, leaving modified
                    // true and the local edits pending.
                    if (!((SysCurrentUser) new RMIProxy(
                            Consumer.getDefaultConsumer().getSession())
                            .newStub(SysCurrentUser.class)).store(deltas, resultDeltas, errorCode))
                        throw new Exception((String) errorCode.value);

                    return (DeltaRecordSet[]) resultDeltas.value;
                }
            }
            worker.setWorker(new SaveWorker());

            class SaveHook implements WireWorker.Hook {
                public void hook(Object data) {
                    worker.setHook(null);
                    worker.setCorrector(null);
                    worker.setResumer(null);

                    // Either result delta may be null or empty. Only non-empty deltas are
                    // backfilled into their dataset.
                    DeltaRecordSet currentUserDelta = ((DeltaRecordSet[])data)[0];
                    DeltaRecordSet parameterDelta = ((DeltaRecordSet[])data)[1];

                    if (currentUserDelta != null && currentUserDelta.recordCount() > 0)
                        DataSetHelper.backfillFromDeltaRecordSet(currentUserDataSet,
                                currentUserDelta);

                    if (parameterDelta != null && parameterDelta.recordCount() > 0)
                        DataSetHelper.backfillFromDeltaRecordSet(parameterDataSet, parameterDelta);

                    // Folds the saved edits into each dataset's current data, so they no longer
                    // count as pending changes for the next save or cancel.
                    currentUserDataSet.mergeChanges(true);
                    parameterDataSet.mergeChanges(true);

                    // The cleaner installed by the close prompt checks this flag to decide whether
                    // to dispose the frame after a save.
                    modified = false;
                    updateActionStates();
                }
            }
            worker.setHook(new SaveHook());

            worker.start();
        }
    }

    /**
     * Discards every unsaved edit in the user and parameter datasets at once, with no server call.
     */
    private class CancelAction extends AbstractAction {
        CancelAction() {
            super(DataModel.getDefault().getCaption("CANCEL"), null);

            if (!Beans.isDesignTime())
                putValue(
                        Action.SMALL_ICON,
                        new ImageIcon(
                                getClass()
                                        .getClassLoader()
                                        .getResource(
                                                "com/jalratro/workbench/resources/buttons/cancel.png")));

            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CANCEL"));
        }

        public void actionPerformed(ActionEvent ae) {
            // cancel drops the row edit still in progress, then reset reverts the dataset's
            // recorded changes. Both steps are repeated for the parameter dataset.
            currentUserDataSet.cancel();
            currentUserDataSet.reset();
            parameterDataSet.cancel();
            parameterDataSet.reset();

            // Machine rows are not touched, since they cannot be edited here.
            modified = false;
            updateActionStates();
        }
    }
}
