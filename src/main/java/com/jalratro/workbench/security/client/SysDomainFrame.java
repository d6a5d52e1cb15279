/*
 * Edits domain records in a master-detail internal frame, where each master row joins a domain to
 * its unit, so unit fields (code, name, licence, contacts, address, flags) and domain fields
 * (domain id, SA personnel, status) are kept together. prepareData fetches code tables and address
 * parameters, prepared loads them, checkPrivileges sets the can* flags, and the show*Status
 * methods turn flags and data set states into enabled actions and components. Column listeners
 * look up units and personnel as codes are entered, and suppressColumnChange stops copied values
 * from starting new lookups. A card-switched inlet shows either the unit's parameter profile or
 * its per-unit code details, and the inlet-modified flag tracks unsaved edits there.
 */
package com.jalratro.workbench.security.client;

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
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadEvent;
import com.borland.dx.dataset.LoadListener;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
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
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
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
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.config.client.SysUnitCodeDetailLanguageFrame;
import com.jalratro.workbench.config.intf.SysCode;
import com.jalratro.workbench.config.intf.SysUnitCode;
import com.jalratro.workbench.config.intf.SysUnitProfile;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.monitor.client.SysUnitCheckpointDialog;
import com.jalratro.workbench.document.client.SysPersonnelHelper;
import com.jalratro.workbench.document.client.SysPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysUnitAddressDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.client.SysUnitSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.intf.SysDomain;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class SysDomainFrame extends MasterDetailFrame {
    /**
     * Parameter rows of the master's unit. They are filled through profileProvider and saved
     * through profileResolver, and both call SysUnitProfileBean with the master row's UNIT_ID as
     * it is at the moment of the call. buildLayout disables inserts and deletes, so only existing
     * parameter values can be changed.
     */
    private StorageDataSet profileDataSet;
    private javax.swing.JButton profileCancelButton;
    private javax.swing.JButton profileSaveButton;
    private JLabel profileRowCountLabel;
    private JLabel rowCountCaption;
    private JdbTable profileTable;
    private JPanel profileFooterPanel;
    private TableScrollPane profileScrollPane;
    private JToolBar profileToolBar;
    private javax.swing.JButton privilegeButton;
    private javax.swing.JButton privDateButton;
    private javax.swing.JToggleButton profileToggle;
    /**
     * BOOLEAN code table used as the pick list for four description columns: SHARED_DESC and
     * RECRUITABLE_DESC on the master row, and the IS_DOMAIN and UNIT_IDP descriptions in the code
     * type list. It stays empty until prepared loads it, so those descriptions cannot resolve
     * before then.
     */
    private StorageDataSet booleanCodeDataSet;
    private JPanel contactFillerPanel;
    private JPanel footerLeftPanel;
    private JdbLabel updTimeLabel;
    private JdbLabel oprNameLabel;
    private JdbLabel oprCodeLabel;
    private JLabel updTimeCaption;
    private JLabel oprCaption;
    private JdbButton lmFindButton;
    private JdbTextField lmCodeField;
    private JPanel lmCodePanel;
    private JdbComboBox sharedCombo;
    private JLabel seqNumCaption;
    private JLabel sharedCaption;
    private JLabel websiteCaption;
    private JLabel ctrlUnitNameCaption;
    private JLabel lmNameCaption;
    private JdbTextField seqNumField;
    private JdbTextField addressField;
    private JLabel emailCaption;
    private JdbTextField faxNumField;
    private JLabel licNumCaption;
    private JLabel unitNameCaption;
    private JdbButton unitFindButton;
    private JPanel unitCodePanel;
    private JdbTextArea remarksArea;
    private JScrollPane remarksScrollPane;
    private JdbTextField ctrlUnitNameField;
    private JdbTextField ctrlUnitCodeField;
    private JLabel ctrlUnitCodeCaption;
    private JdbTextField lmNameField;
    private JLabel lmCodeCaption;
    private JdbTextField websiteField;
    private JLabel provinceCaption;
    private JdbTextField provinceField;
    private JLabel cityCaption;
    private JdbTextField cityField;
    private JLabel districtCaption;
    private JdbTextField districtField;
    private JLabel addressCaption;
    private JdbTextField postcodeField;
    private JLabel postcodeCaption;
    private JdbTextField emailField;
    private JLabel faxCaption;
    private JdbTextField telField;
    private JLabel telCaption;
    private JdbTextField licNumField;
    private JdbComboBox licTypeCombo;
    private JLabel licTypeCaption;
    private JdbTextField inputCodeField;
    private JLabel inputCodeCaption;
    private JPanel remarksPanel;
    private JPanel basicInfoPanel;
    private JTabbedPane tabbedPane;
    private JLabel saCodeCaption;
    private JdbComboBox recruitableCombo;
    private JLabel recruitableCaption;
    private JdbComboBox domainStatusCombo;
    private JLabel domainStatusCaption;
    private JdbTextField unitNameField;
    private JdbTextField unitCodeField;
    private JLabel unitCodeCaption;
    private JdbTextField domainIdField;
    private JLabel domainIdCaption;
    /**
     * Code tables for licence type, unit status and domain status. Like booleanCodeDataSet, they
     * are created empty in buildLayout and filled in prepared from the record sets at indexes 0, 2
     * and 3 of the array that prepareData returns.
     */
    private StorageDataSet licTypeCodeDataSet;
    private StorageDataSet unitStatusCodeDataSet;
    private StorageDataSet domainStatusCodeDataSet;
    /**
     * Footer label shown for an inserted row whose UNIT_ID is still null, which means the entered
     * unit code matched no existing unit. For inserted rows showRowStatus keeps it the opposite of
     * extendObjectLabel. Its visibility is also what makes UNIT_NAME required in validateMaster
     * and what colours unitNameCaption.
     */
    private JLabel newObjectLabel;
    /**
     * Footer label shown for an inserted row that already carries a UNIT_ID, copied from an
     * existing unit by the unit code change listener. Both labels are hidden for rows that are not
     * inserted and when the master set is empty.
     */
    private JLabel extendObjectLabel;
    private JPanel footerBeforePanel;
    private JPanel footerEastPanel;
    private JLabel unitStatusCaption;
    private JdbComboBox unitStatusCombo;
    private JPanel basicFillerPanel;
    private JPanel domainStatusPanel;
    private JdbTextField saNameField;
    private JLabel saNameCaption;
    private JdbButton saFindButton;
    private JdbTextField saCodeField;
    private JPanel saCodePanel;
    private JPanel domainInfoPanel;
    private JPanel contactInfoPanel;
    private JPanel addressPanel;
    private JdbButton addressFindButton;
    private JPanel profileFillerPanel;
    /**
     * Switches the inlet panel between two cards. The card names are the component names given to
     * profilePanel and codePanel in buildLayout, and ProfileAction and CodeAction must show the
     * cards by those same strings.
     */
    private CardLayout inletCardLayout;
    private JPanel profilePanel;
    private JToggleButton codeToggle;
    private JPanel codePanel;
    private JToolBar codeToolBar;
    private JButton saveCodeButton;
    private JButton cancelCodeButton;
    private TableScrollPane unitCodeScrollPane;
    private JPanel codeTablePanel;
    private JdbTable unitCodeTable;
    private JPanel codeDetailPanel;
    private JPanel codeDetailTablePanel;
    private TableScrollPane codeDetailScrollPane;
    private JdbTable codeDetailTable;
    private JButton refreshCodeButton;
    private JToolBar codeDetailToolBar;
    private JButton newDetailButton;
    private JButton deleteDetailButton;
    private JButton clearDetailButton;
    private JPanel codeDetailFooterPanel;
    private JPanel codeDetailFillerPanel;
    private JLabel codeDetailRowCaption;
    private JLabel codeDetailRowCountLabel;
    private JButton langDetailButton;
    private JButton unitAddressButton;

    /**
     * Read-only list of code types maintained per unit, filled by RefreshCodeAction. Its current
     * row supplies the CODE_TYPE used to load and save codeDetailDataSet, so moving to another row
     * reloads the details.
     */
    private StorageDataSet unitCodeDataSet;

    /**
     * Code detail rows of the current code type for the master unit. Its edit, load and store
     * listeners set and clear the inlet-modified flag, and SaveCodeAction sends its pending
     * changes to the server as a delta record set.
     */
    private StorageDataSet codeDetailDataSet;
    /**
     * Read from the ADDRESS_MANUAL_EDITING_DISABLED parameter. When true, prepared disables the
     * five address text fields, and the address find button stays enabled unless another rule also
     * applies. UnitAddressAction passes the negated value to the address dialog.
     */
    private boolean addressManualEditingDisabled = false;
    /**
     * Read from UNIT_MULTI_ADDRESS_ENABLED. When true, prepared disables the address fields, the
     * address find button and the LM code components, the unit address toolbar button stays
     * visible, and showStatus can enable the unit address action.
     */
    private boolean multiAddressEnabled = false;
    /**
     * Privilege code read from UNIT_ADDRESS_PRIVILEGE; null or empty means no extra privilege is
     * needed to edit addresses. prepareData sets it and checkPrivileges reads it, so prepareData
     * has to run first for the restriction to take effect.
     */
    private String addressPrivilege = null;
    /**
     * Set while the unit code listener copies fields from an existing unit. While it is true, the
     * unit code, SA code and LM code listeners return at once, so copied values are taken as they
     * are instead of being looked up again.
     */
    private boolean suppressColumnChange = false;

    /**
     * Components left out of the owner test in enableMasterComponents, so CTRL_UNIT_ID never
     * changes their enabled state.
     */
    private List<Component> lockedComponents = null;

    /**
     * Runs the code type and code detail loads and saves, apart from the inherited worker that the
     * profile provider and resolver use. Each job sets its own hook, plus a corrector and a
     * resumer for detail loads, and whichever of them runs clears all three.
     */
    private VisibleWireWorker visibleWorker = new VisibleWireWorker();
    /**
     * While true, the code type navigation listener ignores row changes and leaves the details as
     * they are.
     */
    private boolean suppressCodeNavigation = false;
    /**
     * Frames opened from this frame. The list is passed to the code detail language frame through
     * bindParent, and whatever frames it holds are closed and disposed when this frame starts
     * closing.
     */
    private ArrayList<JInternalFrame> openChildFrames = new ArrayList<JInternalFrame>();

    /** Constructs the Frame. */
    public SysDomainFrame() {
        // Sizes the frame, then puts a hidden empty panel in the lower part of the form pane and
        // removes its border, so the master form is the only visible part of the form pane.
        this.setBounds(0, 0, 720, 480);
        this.formPane.setBottomComponent(new JPanel());
        this.formPane.getBottomComponent().setVisible(false);
        this.formPane.setBorder(new EmptyBorder(0, 0, 0, 0));

        try {
            // Any exception from building the layout is printed and does not stop construction.
            // pack then sizes the frame from the preferred sizes that buildLayout set.
            this.buildLayout();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.pack();
        // Registered after buildLayout so that every inserted master row gets its default flag and
        // status codes through MasterDataSetEditListener.
        this.masterDataSet.addEditListener(new MasterDataSetEditListener());
        // Closing this frame also closes the child frames collected in openChildFrames.
        this.addInternalFrameListener(new ThisInternalFrameListener());
        // components which are not switched by the owner check
        this.lockedComponents = Arrays.asList(new Component[] {
            this.domainIdField, this.saCodeField, this.saFindButton,
            this.domainStatusCombo
        });
    }

    /**
     * No detail set is linked to the master here. listInlet and the code type navigation listener
     * fill the profile and code sets explicitly, using the master UNIT_ID.
     */
    @Override
    protected void linkDetailDataSets() {
    }

    /** Prepares the data. */
    @Override
    protected Object prepareData() throws Exception {
        // Master rows are keyed by the single column UNIT_ID, the same value the profile and code
        // services receive for the current row.
        this.entityClass = SysDomain.class;
        this.keyColumns = new String[] {"UNIT_ID"};
        // This order is the contract with prepared: index 0 holds licence types, 1 BOOLEAN, 2 unit
        // status and 3 domain status. Changing one side without the other loads a code table into
        // the wrong pick list.
        RecordSet[] data = new RecordSet[4];
        data[0] = SysCodeHelper.getRecordSet("LIC_TYPE");
        data[1] = SysCodeHelper.getRecordSet("BOOLEAN");
        data[2] = SysCodeHelper.getRecordSet("UNIT_STATUS");
        data[3] = SysCodeHelper.getRecordSet("DOMAIN_STATUS");
        // system parameters
        this.addressManualEditingDisabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue(
                        "ADDRESS_MANUAL_EDITING_DISABLED")).get(new String[] {
                    "SYS_DOMAIN"
                }, null));
        // Read the same way as the parameter above: the raw parameter value is wrapped in a
        // PatternedCodeTable, looked up for SYS_DOMAIN, and turned into a boolean by BoolStr.
        this.multiAddressEnabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue(
                        "UNIT_MULTI_ADDRESS_ENABLED")).get(new String[] {
                    "SYS_DOMAIN"
                }, null));
        // Kept as a string, not a boolean, because checkPrivileges validates it as a privilege
        // code; null or empty skips that check.
        this.addressPrivilege = new PatternedCodeTable(SysParameterHelper.getValue(
                    "UNIT_ADDRESS_PRIVILEGE")).get(new String[] {
                "SYS_DOMAIN"
            }, null);

        // Returned as a plain Object and passed back to prepared, which casts it to RecordSet[]
        // and relies on the index order built above.
        return data;
    }

    /** Sets prepared data. */
    @Override
    protected void prepared(final Object data) {

        RecordSet[] recordSets = (RecordSet[])data;

        // Loading these four tables fills the pick lists behind LIC_TYPE_DESC, SHARED_DESC,
        // RECRUITABLE_DESC, IS_DOMAIN_DESC, UNIT_IDP_DESC, UNIT_STATUS_DESC and
        // DOMAIN_STATUS_DESC.
        DataSetHelper.loadFromRecordSet(this.licTypeCodeDataSet,
                                        recordSets[0]);
        DataSetHelper.loadFromRecordSet(this.booleanCodeDataSet,
                                        recordSets[1]);
        DataSetHelper.loadFromRecordSet(this.unitStatusCodeDataSet,
                                        recordSets[2]);
        DataSetHelper.loadFromRecordSet(this.domainStatusCodeDataSet,
                                        recordSets[3]);

        // disable address components when address editing is restricted
        if (this.addressManualEditingDisabled || (this.multiAddressEnabled) ||
            !this.canEditAddress) {
            // A FALSE entry in masterComponents keeps enableMasterComponents from enabling that
            // component. Example: with manual editing disabled, multi-address off and
            // canEditAddress true, only these five text fields are switched off, and the address
            // find button still opens the address editor. With multi-address on or canEditAddress
            // false, the find button and the LM code components are switched off too.
            // canEditAddress must already hold the checkPrivileges result, because its default
            // false would disable everything here.
            for (DataSetAware testObj : new DataSetAware[] {
                         this.postcodeField, this.provinceField, this.cityField,
                         this.districtField, this.addressField
                     })
                this.masterComponents.put(testObj,
                                          Boolean.FALSE);
            if (this.multiAddressEnabled || !this.canEditAddress) {
                this.masterComponents.put(this.addressFindButton,
                                          Boolean.FALSE);
                this.masterComponents.put(this.lmCodeField, Boolean.FALSE);
                this.masterComponents.put(this.lmFindButton, Boolean.FALSE);
            }
        }
        if (!this.multiAddressEnabled) {
            int toolbarIndex = this.mainToolBar.getComponentIndex(this.
                    unitAddressButton);
            // Without multi-address support the unit address button is hidden together with the
            // separator that buildLayout adds just before it, which is why the item at the index
            // before it is hidden. Reordering the toolbar in buildLayout would hide the wrong
            // item.
            this.mainToolBar.getComponentAtIndex(toolbarIndex - 1).setVisible(false);
            this.unitAddressButton.setVisible(false);
        }

        this.profileProvider.setEnabled(true);
    }

    /** Checks privileges. */
    @Override
    protected void checkPrivileges() throws Exception {
        // One message holder collects the messages of every check, and only the boolean results
        // are kept in this method.
        VariantHolder mesgHolder = new VariantHolder();
        this.canView = SysUserPaHelper.validate(null,
                                                "SYS_DOMAIN_VIEW",
                                                Global.UNKNOWN_ID, mesgHolder);
        this.canInsert = SysUserPaHelper.validate(null,
                                                  "SYS_DOMAIN_ADD",
                                                  Global.UNKNOWN_ID,
                                                  mesgHolder);
        this.canModify = SysUserPaHelper.validate(null,
                                                  "SYS_DOMAIN_MODIFY",
                                                  Global.UNKNOWN_ID,
                                                  mesgHolder);
        this.canDelete = SysUserPaHelper.validate(null,
                                                  "SYS_DOMAIN_DELETE",
                                                  Global.UNKNOWN_ID,
                                                  mesgHolder);
        // Short-circuits: with no address privilege configured, the user may edit addresses with
        // no server check. Example: an empty addressPrivilege gives true at once, and a non-empty
        // code gives the result of validating that code.
        this.canEditAddress = this.addressPrivilege == null ||
                              this.addressPrivilege.length() == 0 ||
                              SysUserPaHelper.validate(null,
                                                       this.addressPrivilege,
                                                       Global.UNKNOWN_ID,
                                                       mesgHolder);
        // other privileges
        this.canViewUnitPrivilege = (SysUserPaHelper.validate(null,
                "SYS_UNIT_PRIVILEGE_VIEW",
                Global.UNKNOWN_ID,
                mesgHolder));
        this.canViewDateRange = (SysUserPaHelper.validate(null,
                "SYS_UNIT_DATE_RANGE_VIEW",
                Global.UNKNOWN_ID,
                mesgHolder));
        // pseudo privileges
        this.canManageProfile = true;
        // The profile rights are not checked against the server. Both flags are fixed to true, so
        // profile controls depend only on the state tests in showStatus and showInletStatus.
        this.canViewProfile = true;
    }

    /**
     * Enables master fields only for rows that this client's owner controls. A row with no
     * CTRL_UNIT_ID, or whose CTRL_UNIT_ID equals the OWNER_ID environment value, gets its
     * components enabled, and any other row gets them disabled. Components in lockedComponents or
     * mapped to FALSE in masterComponents are skipped. For a row being inserted, the unit code
     * field and its find button are then forced on, so a unit can still be chosen.
     */
    private void enableMasterComponents() {
        // BigDecimal.equals also compares scale, so a stored 5.0 does not equal an OWNER_ID of 5.
        boolean enableForOwner = (this.masterDataSet.isNull("CTRL_UNIT_ID") ||
                                  this.masterDataSet.getBigDecimal(
                                          "CTRL_UNIT_ID").
                                  equals(Consumer.getDefaultConsumer().getEnv(
                                          "OWNER_ID")));
        for (DataSetAware da : this.masterComponents.keySet())
            if (this.lockedComponents.indexOf(da) < 0 &&
                this.masterComponents.get(da)) {
                DataSetHelper.enableDataAwareComponent(da, enableForOwner);
            }
        if (this.masterDataSet.isEditingNewRow()) {
            DataSetHelper.enableDataAwareComponent(this.unitCodeField, true);
            DataSetHelper.enableDataAwareComponent(this.unitFindButton, true);
        }
    }

    /** Deals with status matters. */
    @Override
    protected void showStatus() {
        // shall call first, and then one can refresh it afterwards
        super.showStatus();
        // A row is active when the master set has a row and no master edit is pending. The
        // row-bound actions below end up enabled only for an active row that also passes their
        // privilege flag, so they are off while the current row is being edited.
        boolean activeRow = !this.masterDataSet.isEmpty() && !this.isModified();
        this.unitAddressAction.setEnabled(!activeRow ||
                                          !this.multiAddressEnabled);
        this.unitAddressAction.setEnabled(activeRow && this.multiAddressEnabled);
        this.privilegeAction.setEnabled(!activeRow || !this.canViewUnitPrivilege);
        this.privilegeAction.setEnabled(activeRow && this.canViewUnitPrivilege);
        this.privDateAction.setEnabled(!activeRow || !this.canViewDateRange);
        this.privDateAction.setEnabled(activeRow && this.canViewDateRange);
        this.checkpointAction.setEnabled(activeRow);
        this.profileAction.setEnabled(!activeRow || !this.canManageProfile);
        this.profileAction.setEnabled(activeRow && this.canManageProfile);
        this.codeAction.setEnabled(!activeRow);
        this.codeAction.setEnabled(activeRow);
        // With no master row, both footer labels are hidden. showRowStatus hides them in the same
        // way for rows that are not inserted.
        if (this.masterDataSet.isEmpty()) {
            this.extendObjectLabel.setVisible(false);
            this.newObjectLabel.setVisible(false);
        }
        // The code language action also requires a loaded code type list that is not being edited,
        // because it hands unitCodeDataSet to the language frame.
        boolean inletActive = !this.isModified() &&
                              !this.masterDataSet.isEmpty() &&
                              !this.unitCodeDataSet.isEditing() &&
                              !this.unitCodeDataSet.isEmpty();

        this.langDetailAction.setEnabled(!inletActive);
        this.langDetailAction.setEnabled(inletActive);
    }

    /** Deals with row status matters. */
    @Override
    protected void showRowStatus() {
        // latch components specially; status bit 4 marks an inserted row
        if (!this.masterDataSet.isEmpty() &&
            this.masterDataSet.isEnableUpdate() ||
            (this.masterDataSet.getStatus() & RowStatus.INSERTED) != 0) {
            // The condition groups as (not empty and updatable) or inserted, so an inserted row
            // has its components re-enabled even when the set does not allow updates.
            this.enableMasterComponents();
        }

        // For inserted rows the footer shows whether the domain extends an existing unit (UNIT_ID
        // set by the unit code lookup) or creates a new one (UNIT_ID null). The unit code change
        // listener calls showRowStatus again, so the labels follow each lookup.
        if ((this.masterDataSet.getStatus() & RowStatus.INSERTED) != 0) {
            this.extendObjectLabel.setVisible(!this.masterDataSet.
                                              isNull("UNIT_ID"));
            this.newObjectLabel.setVisible(!this.extendObjectLabel.isVisible());
        } else {
            this.extendObjectLabel.setVisible(false);
            this.newObjectLabel.setVisible(false);
        }
        // A null foreground falls back to the parent's colour. The unit name caption is therefore
        // highlighted only while a new unit is being created, which is the case where
        // validateMaster requires UNIT_NAME.
        this.unitNameCaption.setForeground(this.newObjectLabel.isVisible() ?
                                           SystemColor.activeCaption : null);
    }

    /** Validates master data. */
    @Override
    protected void validateMaster(ReadWriteRow master,
                                  ReadRow oldMaster) throws Exception {
        // Required values are checked before any default is written, so a row without UNIT_CODE or
        // DOMAIN_ID fails first. The unit code change listener copies the code into DOMAIN_ID, so
        // DOMAIN_ID is normally empty only when no unit code was entered.
        if (master.getString("UNIT_CODE").length() == 0)
            throw new ColumnRequiredException(master.getColumn("UNIT_CODE"),
                                              this.unitCodeField);
        if (master.getString("DOMAIN_ID").length() == 0)
            throw new ColumnRequiredException(master.getColumn("DOMAIN_ID"),
                                              this.domainIdField);
        // default value
        if (master.isNull("UNIT_STATUS"))
            master.setString("UNIT_STATUS",
                             "A");
        // These defaults repeat the values MasterDataSetEditListener writes on insert. A row whose
        // flags were cleared after insertion is still saved with A, A, T and T.
        if (master.isNull("DOMAIN_STATUS"))
            master.setString("DOMAIN_STATUS",
                             "A");
        if (master.isNull("SHARED"))
            master.setString("SHARED",
                             "T");
        if (master.isNull("RECRUITABLE"))
            master.setString("RECRUITABLE",
                             "T");
        // requirement for extend/new
        if (this.newObjectLabel.isVisible() &&
            master.getString("UNIT_NAME").length() == 0)
            throw new ColumnRequiredException(master.getColumn("UNIT_NAME"),
                                              this.unitNameField);
    }

    /**
     * Reloads both inlet parts for the current master row. refresh reads the profile through
     * profileProvider on the inherited worker, and the refresh code action reloads the code type
     * list on visibleWorker. The cleaner removes itself on its first run and then calls
     * showStatus.
     */
    @Override
    protected boolean listInlet() {
        this.worker.setCleaner(new WireWorker.Cleaner() {
            public void clean() {
                worker.setCleaner(null);
                showStatus();
            }
        });
        this.profileDataSet.refresh();
        // The action is called directly with a synthetic event that carries its own command key.
        // It returns at once without reloading while visibleWorker is busy.
        this.refreshCodeAction.actionPerformed(new ActionEvent(this.
                refreshCodeAction, 0,
                (String) this.refreshCodeAction.getValue(AbstractAction.ACTION_COMMAND_KEY)));
        return false;
    }

    /**
     * Empties the profile, the code type list and the code details. Unsaved inlet edits are
     * dropped, and the code type list comes back only through listInlet or a refresh.
     */
    @Override
    protected void clearInlet() {
        this.profileDataSet.empty();
        this.unitCodeDataSet.empty();
        // empty details, needn't post because will drop directly
        this.codeDetailDataSet.empty();
    }

    /**
     * Saves both inlet parts. saveChanges resolves the profile edits through profileResolver and
     * SysUnitProfileBean.write, and the save code action flushes the code detail changes for the
     * current code type on visibleWorker. As in listInlet, the cleaner runs once and then removes
     * itself.
     */
    @Override
    public boolean flushInlet() {
        this.worker.setCleaner(new WireWorker.Cleaner() {
            public void clean() {
                worker.setCleaner(null);
                showStatus();
            }
        });
        this.profileDataSet.saveChanges();
        // The save code action posts the current detail row first, then sends the pending changes
        // to SysUnitCode as one delta record set.
        this.saveCodeAction.actionPerformed(new ActionEvent(this.saveCodeAction,
                0,
                (String) this.saveCodeAction.getValue(AbstractAction.ACTION_COMMAND_KEY)));
        return false;
    }

    /**
     * Enables the inlet controls from the inlet-modified flag. With unsaved inlet edits, save and
     * cancel are on, while the profile toggle, code refresh and the code type table are off, so
     * the details cannot be reloaded or switched while edits are pending.
     */
    @Override
    public void showInletStatus() {
        this.profileAction.setEnabled(this.canManageProfile &&
                                      !this.isInletModified());
        this.profileSaveAction.setEnabled(this.isInletModified());
        this.profileCancelAction.setEnabled(this.isInletModified());
        // The profile table is usable only while no master edit is pending, so profile rows cannot
        // be changed while their master row has unsaved changes.
        this.profileScrollPane.setEnabled(!this.isModified() &&
                                          this.canViewProfile);
        this.profileTable.setEnabled(!this.isModified() &&
                                     this.canViewProfile);
        this.refreshCodeAction.setEnabled(!this.isInletModified());
        this.saveCodeAction.setEnabled(this.isInletModified());
        this.cancelCodeAction.setEnabled(this.isInletModified());
        // A new detail line needs a current code type to belong to. Delete and clear need at least
        // one row, and a new row still being edited counts. Example: an empty detail set with a
        // row being inserted still enables delete and clear.
        this.codeDetailNewAction.setEnabled(!this.unitCodeDataSet.isEmpty() &&
                                            this.codeDetailDataSet.
                                            isEnableInsert());
        this.codeDetailDeleteAction.setEnabled(!this.codeDetailDataSet.isEmpty() ||
                                               this.codeDetailDataSet.
                                               isEditingNewRow());
        this.codeDetailClearAction.setEnabled(!this.codeDetailDataSet.isEmpty() ||
                                              this.codeDetailDataSet.
                                              isEditingNewRow());
        this.unitCodeTable.setEnabled(!this.isInletModified());
        // status bar
        this.profileRowCountLabel.setText(Integer.
                                          toString(this.profileDataSet.
                getRowCount()));
        // Row counts are refreshed here and not by listeners, so they are only as current as the
        // last showInletStatus call.
        this.codeDetailRowCountLabel.setText(Integer.toString(this.
                codeDetailDataSet.getRowCount()));
    }

    /** Builds layout and components. */
    private void buildLayout() throws Exception {
        // All columns, data sets, listeners and components are built here in one pass. The code
        // table sets are only created at this point and stay empty until prepared fills them.
        this.licTypeCodeDataSet = new StorageDataSet();
        this.unitStatusCodeDataSet = new StorageDataSet();
        this.domainStatusCodeDataSet = new StorageDataSet();
        this.booleanCodeDataSet = new StorageDataSet();
        this.unitCodeDataSet = new StorageDataSet();
        this.codeDetailDataSet = new StorageDataSet();
        Column domainIdColumn1 = new Column();
        Column unitIdColumn = new Column();
        Column unitCodeColumn = new Column();
        Column unitNameColumn = new Column();
        Column saCodeColumn = new Column();
        Column saNameColumn = new Column();
        Column unitStatusColumn = new Column();
        Column unitStatusDescriptionColumn = new Column();
        Column domainStatusColumn = new Column();
        Column domainStatusDescriptionColumn = new Column();
        Column licTypeColumn = new Column();
        Column licTypeDescriptionColumn = new Column();
        Column licNumColumn = new Column();
        Column telNumColumn = new Column();
        Column faxNumColumn = new Column();
        Column emailAddrColumn = new Column();
        Column websiteColumn = new Column();
        Column postcodeColumn = new Column();
        Column provinceColumn = new Column();
        Column cityColumn = new Column();
        Column districtColumn = new Column();
        Column addressColumn = new Column();
        Column lmIdColumn = new Column();
        Column lmCodeColumn = new Column();
        Column lmNameColumn = new Column();
        Column ctrlUnitIdColumn = new Column();
        Column ctrlUnitCodeColumn = new Column();
        Column ctrlUnitNameColumn = new Column();
        Column sharedColumn = new Column();
        Column sharedDescColumn = new Column();
        Column recruitableColumn = new Column();
        Column recruitableDescColumn = new Column();
        Column seqNumColumn = new Column();
        Column inputCodecolumn = new Column();
        Column remarksColumn = new Column();
        Column oprIdColumn = new Column();
        Column oprCodeColumn = new Column();
        Column oprNameColumn = new Column();
        Column updTimeColumn = new Column();

        // Hidden columns (visibility 0) hold the stored keys and codes. The description and code
        // columns next to them are what the list and form show.
        unitIdColumn.setVisible(0);
        unitIdColumn.setModel("SYS_DOMAIN.UNIT_ID");
        // Unit code is custom editable: its custom edit listener opens the unit selection dialog,
        // and its change listener reacts to the stored code by copying it and, on new rows,
        // looking up the unit.
        unitCodeColumn.setCustomEditable(true);
        unitCodeColumn.addColumnCustomEditListener(new MasterDataSetUnitCodeColumnCustomEditListener());
        unitCodeColumn.addColumnChangeListener(new MasterDataSetUnitCodeColumnChangeListener());
        unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
        unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");
        // DOMAIN_ID is its own column, but the unit code change listener overwrites it with the
        // unit code on every change that is not made during a unit copy.
        domainIdColumn1.setModel("SYS_DOMAIN.DOMAIN_ID");
        Column saIdColumn = new Column();
        saIdColumn.setVisible(0);
        saIdColumn.setModel("SYS_DOMAIN.SA_ID");
        // SA code uses a validate listener instead of a changed one, so the lookup runs before the
        // value is stored, and a failed lookup throws a DataAwareException against the entered
        // value.
        saCodeColumn.addColumnCustomEditListener(new MasterDataSetSaCodeColumnCustomEditListener());
        saCodeColumn.setCustomEditable(true);
        saCodeColumn.addColumnChangeListener(new MasterDataSetSaCodeColumnChangeListener());
        saCodeColumn.setModel("SA.SA_CODE");
        Column saNumColumn = new Column();
        saNumColumn.setModel("SA.SA_NUM");
        saNameColumn.setModel("SA.SA_NAME");
        domainStatusColumn.setVisible(0);
        domainStatusColumn.setModel("SYS_DOMAIN.DOMAIN_STATUS");
        // The pick list links DOMAIN_STATUS_DESC to the DOMAIN_STATUS code. The shown text is the
        // DESCRIPTION whose CODE matches the row's code in domainStatusCodeDataSet, and a choice
        // in domainStatusCombo writes the matching CODE into DOMAIN_STATUS.
        domainStatusDescriptionColumn.setPickList(new PickListDescriptor(this.domainStatusCodeDataSet,
                new String[] {
                    "CODE"
                },
                new String[] {
                    "DESCRIPTION"
                },
                new String[] {
                    "DOMAIN_STATUS"
                },
                "DESCRIPTION",
                true));
        domainStatusDescriptionColumn.setModel("SYS_CODE_DESC.DOMAIN_STATUS_DESC");
        // calcType 3: lookup; the pick list defines the lookup
        domainStatusDescriptionColumn.setCalcType(3);
        licTypeColumn.setVisible(0);
        licTypeColumn.setModel("SYS_UNIT.LIC_TYPE");
        licTypeDescriptionColumn.setPickList(new PickListDescriptor(this.
                licTypeCodeDataSet,
                new String[] {
                    "CODE"
                },
                new String[] {
                    "DESCRIPTION"
                },
                new String[] {
                    "LIC_TYPE"
                },
                "DESCRIPTION",
                true));
        licTypeDescriptionColumn.setCalcType(3);
        licTypeDescriptionColumn.setModel("SYS_CODE_DESC.LIC_TYPE_DESC");
        licNumColumn.setModel("SYS_UNIT.LIC_NUM");
        telNumColumn.setModel("SYS_UNIT.TEL_NUM");
        faxNumColumn.setModel("SYS_UNIT.FAX_NUM");
        emailAddrColumn.setModel("SYS_UNIT.EMAIL_ADDR");
        websiteColumn.setModel("SYS_UNIT.WEBSITE");
        postcodeColumn.setModel("SYS_UNIT.POSTCODE");
        provinceColumn.setModel("SYS_UNIT.PROVINCE");
        cityColumn.setModel("SYS_UNIT.CITY");
        districtColumn.setModel("SYS_UNIT.DISTRICT");
        // Address is custom editable through the address editor, which can change all five address
        // columns at once, not only ADDRESS.
        addressColumn.addColumnCustomEditListener(new MasterDataSetAddressColumnCustomEditListener());
        addressColumn.setCustomEditable(true);
        addressColumn.setModel("SYS_UNIT.ADDRESS");
        lmIdColumn.setVisible(0);
        lmIdColumn.setModel("SYS_UNIT.LM_ID");
        // LM code follows the same pattern as SA code: a personnel dialog on custom edit, and an
        // exact personnel lookup in validate that fills LM_ID and LM_NAME.
        lmCodeColumn.addColumnCustomEditListener(new MasterDataSetLmCodeColumnCustomEditListener());
        lmCodeColumn.setCustomEditable(true);
        lmCodeColumn.addColumnChangeListener(new MasterDataSetLmCodeColumnChangeListener());
        lmCodeColumn.setModel("LM.LM_CODE");
        lmNameColumn.setModel("LM.LM_NAME");
        ctrlUnitIdColumn.setVisible(0);
        ctrlUnitIdColumn.setModel("SYS_UNIT.CTRL_UNIT_ID");
        ctrlUnitCodeColumn.setModel("CTRL_UNIT.CTRL_UNIT_CODE");
        ctrlUnitNameColumn.setModel("CTRL_UNIT.CTRL_UNIT_NAME");
        sharedColumn.setVisible(0);
        sharedColumn.setModel("SYS_UNIT.SHARED");
        sharedDescColumn.setPickList(new PickListDescriptor(this.
                booleanCodeDataSet, new String[] {
                    "CODE"
                }, new String[] {"DESCRIPTION"},
                new String[] {
                    "SHARED"
                }, "DESCRIPTION", true));
        sharedDescColumn.setCalcType(3);
        sharedDescColumn.setModel("SYS_CODE_DESC.SHARED_DESC");
        recruitableColumn.setVisible(0);
        recruitableColumn.setModel("SYS_UNIT.RECRUITABLE");
        recruitableDescColumn.setCalcType(3);
        recruitableDescColumn.setPickList(new PickListDescriptor(this.
                booleanCodeDataSet, new String[] {
                    "CODE"
                }, new String[] {"DESCRIPTION"},
                new String[] {
                    "RECRUITABLE"
                }, "DESCRIPTION", true));
        recruitableDescColumn.setModel("SYS_CODE_DESC.RECRUITABLE_DESC");
        inputCodecolumn.setModel("SYS_UNIT.INPUT_CODE");
        seqNumColumn.setModel("SYS_UNIT.SEQ_NUM");
        // invisible detailed columns.
        unitStatusColumn.setVisible(0);
        unitStatusColumn.setModel("SYS_UNIT.UNIT_STATUS");
        // The unit status description is hidden in the list, while unitStatusCombo on the basic
        // tab is still bound to it.
        unitStatusDescriptionColumn.setVisible(0);
        unitStatusDescriptionColumn.setPickList(new PickListDescriptor(this.
                unitStatusCodeDataSet,
                new String[] {
                    "CODE"
                },
                new String[] {
                    "DESCRIPTION"
                },
                new String[] {
                    "UNIT_STATUS"
                },
                "DESCRIPTION",
                true));
        unitStatusDescriptionColumn.setCalcType(3);
        unitStatusDescriptionColumn.setModel("SYS_CODE_DESC.UNIT_STATUS_DESC");
        remarksColumn.setModel("SYS_UNIT.REMARKS");
        oprIdColumn.setVisible(0);
        oprIdColumn.setModel("SYS_DOMAIN.OPR_ID");
        oprCodeColumn.setModel("OPR.OPR_CODE");
        oprNameColumn.setModel("OPR.OPR_NAME");
        updTimeColumn.setModel("SYS_DOMAIN.UPD_TIME");
        // Fields copied from a looked-up unit record are matched to these columns by name in the
        // unit code change listener, so a unit field with no column here is not copied.
        this.masterDataSet.setColumns(new Column[] {
                                      unitIdColumn, unitCodeColumn, unitNameColumn,
                                      domainIdColumn1,
                                      saIdColumn, saCodeColumn, saNumColumn, saNameColumn,
                                      domainStatusColumn, domainStatusDescriptionColumn,
                                      licTypeColumn,
                                      licTypeDescriptionColumn, licNumColumn, telNumColumn,
                                      faxNumColumn, emailAddrColumn, websiteColumn,
                                      postcodeColumn, provinceColumn, cityColumn, districtColumn,
                                      addressColumn, lmIdColumn, lmCodeColumn, lmNameColumn,
                                      ctrlUnitIdColumn, ctrlUnitCodeColumn, ctrlUnitNameColumn,
                                      sharedColumn, sharedDescColumn, recruitableColumn,
                                      recruitableDescColumn, inputCodecolumn, seqNumColumn,
                                      unitStatusColumn, unitStatusDescriptionColumn, remarksColumn,
                                      oprIdColumn, oprCodeColumn, oprNameColumn,
                                      updTimeColumn
        });
        // SysDomainProfile detail
        this.profileDataSet = new StorageDataSet();
        // The load and store listeners clear the inlet-modified flag after a refresh or save, and
        // the edit listener sets it when a row is modified.
        this.profileDataSet.addLoadListener(new ProfileDataSetLoadListener());
        this.profileDataSet.addStoreListener(new ProfileDataSetStoreListener());
        this.profileDataSet.addEditListener(new ProfileDataSetEditListener());
        this.profileDataSet.setProvider(this.profileProvider);
        this.profileDataSet.setResolver(this.profileResolver);
        // Rows cannot be inserted or deleted here. Of the profile columns, only UNIT_PARM_VAL is
        // left editable.
        this.profileDataSet.setEnableDelete(false);
        this.profileDataSet.setEnableInsert(false);

        Column parameterIdColumn = new Column();
        parameterIdColumn.setModel("SYS_PARAMETER.PARM_ID");
        parameterIdColumn.setEditable(false);
        Column descriptionColumn = new Column();
        descriptionColumn.setModel("SYS_PARAMETER.DESCRIPTION");
        descriptionColumn.setEditable(false);
        Column dfltValueColumn = new Column();
        dfltValueColumn.setEditable(false);
        dfltValueColumn.setModel("SYS_PARAMETER.DFLT_PARM_VAL");
        Column unitValueColumn = new Column();
        // Editing UNIT_PARM_VAL recomputes the read-only PARM_VAL from it and DFLT_PARM_VAL.
        unitValueColumn.addColumnChangeListener(new ProfileDataSetUnitParmValColumnChangeListener());
        unitValueColumn.setModel("SYS_PARAMETER.UNIT_PARM_VAL");
        Column parmValueColumn = new Column();
        parmValueColumn.setModel("SYS_PARAMETER.PARM_VAL");
        parmValueColumn.setEditable(false);
        Column seqNumColumn1 = new Column();
        seqNumColumn1.setEditable(false);
        seqNumColumn1.setModel("SYS_PARAMETER.SEQ_NUM");
        this.profileDataSet.setColumns(new Column[] {
                parameterIdColumn, descriptionColumn, dfltValueColumn,
                unitValueColumn, parmValueColumn, seqNumColumn1
        });
        // Columns of the code type list. IS_DOMAIN and UNIT_IDP are shown through BOOLEAN
        // descriptions, the same way as the master flags.
        Column codeTypeColumn = new Column();
        codeTypeColumn.setModel("SYS_CODE.CODE_TYPE");
        Column codeDescColumn = new Column();
        codeDescColumn.setModel("SYS_CODE.DESCRIPTION");
        Column isDomainColumn = new Column();
        isDomainColumn.setModel("SYS_CODE.IS_DOMAIN");
        isDomainColumn.setVisible(0);
        Column isDomainDescColumn = new Column();
        isDomainDescColumn.setModel("SYS_CODE_DESC.IS_DOMAIN_DESC");
        isDomainDescColumn.setCalcType(3);
        isDomainDescColumn.setPickList(new PickListDescriptor(this.
                booleanCodeDataSet, new String[] {
                    "CODE"
                }, new String[] {"DESCRIPTION"},
                new String[] {
                    "IS_DOMAIN"
                }, "DESCRIPTION", true));
        Column selfMaintainedColumn = new Column();
        selfMaintainedColumn.setModel("SYS_CODE.UNIT_IDP");
        selfMaintainedColumn.setVisible(0);
        Column selfMaintainedDescColumn = new Column();
        selfMaintainedDescColumn.setModel("SYS_CODE_DESC.UNIT_IDP_DESC");
        selfMaintainedDescColumn.setCalcType(3);
        selfMaintainedDescColumn.setPickList(new PickListDescriptor(this.
                booleanCodeDataSet, new String[] {
                    "CODE"
                }, new String[] {"DESCRIPTION"},
                new String[] {
                    "UNIT_IDP"
                }, "DESCRIPTION", true));
        Column codeLenColumn = new Column();
        codeLenColumn.setModel("SYS_CODE.CODE_LEN");
        this.unitCodeDataSet.setColumns(new Column[] {
                                        codeTypeColumn, codeDescColumn,
                                        isDomainColumn, isDomainDescColumn,
                                        selfMaintainedColumn, selfMaintainedDescColumn,
                                        codeLenColumn
        });
        // Read-only because code types are only listed here; edits happen in the detail set.
        this.unitCodeDataSet.setReadOnly(true);
        // loads the code details of the current code type
        this.unitCodeDataSet.addNavigationListener(new UnitCodeDataSetNavigationListener());
        // Opened only after the columns and the navigation listener are in place, so every later
        // row change reaches the listener.
        this.unitCodeDataSet.open();

        Column codeColumn = new Column();
        codeColumn.setModel("SYS_CODE_DTL.CODE");
        Column codeDescColumn1 = new Column();
        codeDescColumn1.setModel("SYS_CODE_DTL.DESCRIPTION");
        Column detailSeqNumColumn = new Column();
        detailSeqNumColumn.setModel("SYS_CODE_DTL.SEQ_NUM");
        this.codeDetailDataSet.setColumns(new Column[] {
                                          codeColumn,
                                          codeDescColumn1, detailSeqNumColumn
        });
        // Same modified-flag pattern as the profile set: loads and stores clear the flag, and
        // edits set it.
        this.codeDetailDataSet.
                addLoadListener(new UnitCodeDetailDataSetLoadListener());
        this.codeDetailDataSet.addStoreListener(new UnitCodeDetailDataSetStoreListener());
        this.codeDetailDataSet.addEditListener(new UnitCodeDetailDataSetEditListener());
        this.codeDetailDataSet.open();
        // uses inner layout
        this.inletCardLayout = new CardLayout();
        // The inlet panel switches between profilePanel and codePanel, which are added below with
        // their component names as card names.
        this.inletPanel.setLayout(this.inletCardLayout);
        // formFooterPanel
        this.formFooterPanel.setLayout(new BorderLayout());
        this.setTitle(DataModel.getDefault().getCaption("SYS_DOMAIN"));

        // The preferred size is given in row heights so it scales with the font. With a 16 pixel
        // row, the list asks for 240 by 288 pixels.
        this.listTablePane.setPreferredSize(new Dimension(this.listTable.getRowHeight() * 15, this.listTable.getRowHeight() * 18));
        // A resize weight of 1 gives all extra height to the top component, and a zero divider
        // hides the split. This matches the hidden bottom panel set in the constructor.
        this.formPane.setResizeWeight(1.0D);
        this.formPane.setDividerSize(0);
        GridBagLayout gridBagLayout3 = new GridBagLayout();
        // The zero entries are content rows and columns, and the 5 pixel entries are gaps. Content
        // therefore sits in columns 1, 2, 4, 5, 7 and 8 and rows 0 and 2, which is where the code,
        // name, domain id and tab pane are placed.
        gridBagLayout3.rowHeights = new int[] {0, 5, 0, 5};
        gridBagLayout3.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
        this.masterPanel.setLayout(gridBagLayout3);
        this.unitCodeCaption = new JLabel();
        // The activeCaption colour marks captions of values that validateMaster requires or fills
        // in. unitNameCaption gets it only while the unit name is required.
        this.unitCodeCaption.setForeground(SystemColor.activeCaption);
        this.masterPanel.add(this.unitCodeCaption,
                             new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.unitCodeCaption.setText(DataModel.getDefault().getLabel("SYS_UNIT.UNIT_CODE"));
        this.unitCodePanel = new JPanel();
        this.unitCodePanel.setLayout(new BorderLayout());
        this.masterPanel.add(this.unitCodePanel,
                             new GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        this.unitCodeField = new JdbTextField();
        this.unitCodeField.setColumns(8);
        this.unitCodeField.setDataSet(this.masterDataSet);
        this.unitCodeField.setColumnName("UNIT_CODE");
        this.unitCodePanel.add(this.unitCodeField);
        this.unitFindButton = new JdbButton();
        this.unitFindButton.setDataSet(this.masterDataSet);
        this.unitFindButton.setColumnName("UNIT_CODE");
        this.unitFindButton.setMargin(new Insets(0, 0, 0, 0));
        // The icon is loaded from the classpath through this class's loader, so the resource path
        // must exist in the built application.
        this.unitFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));

        this.unitCodePanel.add(this.unitFindButton, BorderLayout.EAST);
        this.unitNameCaption = new JLabel();
        this.unitNameCaption.setText(DataModel.getDefault().getLabel("SYS_UNIT.UNIT_NAME"));

        this.masterPanel.add(this.unitNameCaption,
                             new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.unitNameField = new JdbTextField();
        this.unitNameField.setColumns(16);
        this.unitNameField.setDataSet(this.masterDataSet);
        this.unitNameField.setColumnName("UNIT_NAME");

        this.masterPanel.add(this.unitNameField,
                             new GridBagConstraints(5, 0, 1, 1, 1.0D, 0.0D,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        this.domainIdCaption = new JLabel();
        this.domainIdCaption.setForeground(SystemColor.activeCaption);

        this.masterPanel.add(this.domainIdCaption,
                             new GridBagConstraints(7, 0, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.domainIdCaption.setText(DataModel.getDefault().getLabel("SYS_DOMAIN.DOMAIN_ID"));
        this.domainIdField = new JdbTextField();
        this.domainIdField.setColumns(8);
        // The domain id text also uses the caption colour. The field is in lockedComponents, so
        // owner checks never change its enabled state.
        this.domainIdField.setForeground(SystemColor.activeCaption);
        this.domainIdField.setDataSet(this.masterDataSet);
        this.domainIdField.setColumnName("DOMAIN_ID");

        this.masterPanel.add(this.domainIdField,
                             new GridBagConstraints(8, 0, 1, 1, 1.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        this.tabbedPane = new JTabbedPane();

        this.masterPanel.add(this.tabbedPane,
                             new GridBagConstraints(1, 2, 8, 1, 1.0D, 1.0D,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        this.basicInfoPanel = new JPanel();
        GridBagLayout gridBagLayout8 = new GridBagLayout();
        gridBagLayout8.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
        gridBagLayout8.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
        this.basicInfoPanel.setLayout(gridBagLayout8);
        this.tabbedPane.addTab(
                DataModel.getDefault().getCaption(
                        "BASIC_INFO"),
                              null,
                              this.basicInfoPanel,
                              null);
        this.recruitableCaption = new JLabel();
        this.recruitableCaption.setForeground(SystemColor.activeCaption);
        this.recruitableCaption.setText(DataModel.getDefault().getLabel("SYS_UNIT.RECRUITABLE"));
        this.basicInfoPanel.add(this.recruitableCaption,
                                new GridBagConstraints(4, 5, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.ctrlUnitCodeCaption = new JLabel();

        this.basicInfoPanel.add(this.ctrlUnitCodeCaption,
                                new GridBagConstraints(1, 3, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.ctrlUnitCodeCaption.setText(DataModel.getDefault().getLabel("CTRL_UNIT.CTRL_UNIT_CODE"));
        this.ctrlUnitCodeField = new JdbTextField();
        this.ctrlUnitCodeField.setColumns(15);

        this.basicInfoPanel.add(this.ctrlUnitCodeField,
                                new GridBagConstraints(2, 3, 1, 1, 1.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        // The controlling unit code and name are display-only. The hidden CTRL_UNIT_ID behind them
        // is what enableMasterComponents compares with OWNER_ID.
        this.ctrlUnitCodeField.setEditable(false);
        this.ctrlUnitCodeField.setDataSet(this.masterDataSet);
        this.ctrlUnitCodeField.setColumnName("CTRL_UNIT_CODE");
        this.ctrlUnitNameCaption = new JLabel();

        this.basicInfoPanel.add(this.ctrlUnitNameCaption,
                                new GridBagConstraints(4, 3, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.ctrlUnitNameCaption.setText(DataModel.getDefault().getLabel("CTRL_UNIT.CTRL_UNIT_NAME"));
        this.ctrlUnitNameField = new JdbTextField();
        this.ctrlUnitNameField.setColumns(15);
        this.ctrlUnitNameField.setEditable(false);
        this.ctrlUnitNameField.setDataSet(this.masterDataSet);
        this.ctrlUnitNameField.setColumnName("CTRL_UNIT_NAME");

        this.basicInfoPanel.add(this.ctrlUnitNameField,
                                new GridBagConstraints(5, 3, 1, 1, 1.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        this.sharedCaption = new JLabel();
        this.sharedCaption.setForeground(SystemColor.activeCaption);

        this.basicInfoPanel.add(this.sharedCaption,
                                new GridBagConstraints(1, 5, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.sharedCaption.setText(DataModel.getDefault().getLabel("SYS_UNIT.SHARED"));
        this.sharedCombo = new JdbComboBox();
        // An empty prototype display value keeps the combo's preferred width from depending on the
        // longest description, so the grid column and horizontal fill decide its width.
        this.sharedCombo.setPrototypeDisplayValue("");

        this.basicInfoPanel.add(this.sharedCombo,
                                new GridBagConstraints(2, 5, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        this.sharedCombo.setDataSet(this.masterDataSet);
        this.sharedCombo.setColumnName("SHARED_DESC");
        this.licTypeCaption = new JLabel();

        this.basicInfoPanel.add(this.licTypeCaption,
                                new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.licTypeCaption.setText(DataModel.getDefault().getLabel("SYS_UNIT.LIC_TYPE"));
        this.licTypeCombo = new JdbComboBox();

        this.basicInfoPanel.add(this.licTypeCombo,
                                new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        this.licTypeCombo.setDataSet(this.masterDataSet);
        this.licTypeCombo.setPrototypeDisplayValue("");
        this.licTypeCombo.setColumnName("LIC_TYPE_DESC");
        this.licNumCaption = new JLabel();

        this.basicInfoPanel.add(this.licNumCaption,
                                new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.licNumCaption.setText(DataModel.getDefault().getLabel("SYS_UNIT.LIC_NUM"));
        this.licNumField = new JdbTextField();

        this.basicInfoPanel.add(this.licNumField,
                                new GridBagConstraints(5, 1, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        this.licNumField.setDataSet(this.masterDataSet);
        this.licNumField.setColumnName("LIC_NUM");
        this.recruitableCombo = new JdbComboBox();
        this.recruitableCombo.setDataSet(this.masterDataSet);
        this.recruitableCombo.setPrototypeDisplayValue("");
        this.recruitableCombo.setColumnName("RECRUITABLE_DESC");

        this.basicInfoPanel.add(this.recruitableCombo,
                                new GridBagConstraints(5, 5, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        this.inputCodeCaption = new JLabel();

        this.basicInfoPanel.add(this.inputCodeCaption,
                                new GridBagConstraints(1, 7, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.inputCodeCaption.setText(DataModel.getDefault().getLabel("SYS_UNIT.INPUT_CODE"));
        this.inputCodeField = new JdbTextField();

        this.basicInfoPanel.add(this.inputCodeField,
                                new GridBagConstraints(2, 7, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        this.inputCodeField.setDataSet(this.masterDataSet);
        this.inputCodeField.setColumnName("INPUT_CODE");
        this.seqNumCaption = new JLabel();

        this.basicInfoPanel.add(this.seqNumCaption,
                                new GridBagConstraints(4, 7, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.seqNumCaption.setText(DataModel.getDefault().getLabel("SYS_UNIT.SEQ_NUM"));
        this.seqNumField = new JdbTextField();

        this.basicInfoPanel.add(this.seqNumField,
                                new GridBagConstraints(5, 7, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        this.seqNumField.setDataSet(this.masterDataSet);
        this.seqNumField.setColumnName("SEQ_NUM");
        this.unitStatusCaption = new JLabel();

        this.basicInfoPanel.add(this.unitStatusCaption,
                                new GridBagConstraints(1, 9, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.unitStatusCaption.setText(DataModel.getDefault().getLabel("SYS_UNIT.UNIT_STATUS"));
        this.unitStatusCaption.setForeground(SystemColor.activeCaption);
        this.unitStatusCombo = new JdbComboBox();
        this.unitStatusCombo.setPrototypeDisplayValue("");

        this.basicInfoPanel.add(this.unitStatusCombo,
                                new GridBagConstraints(2, 9, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        this.unitStatusCombo.setDataSet(this.masterDataSet);
        this.unitStatusCombo.setColumnName("UNIT_STATUS_DESC");
        this.basicFillerPanel = new JPanel();
        this.basicFillerPanel.setLayout(new BorderLayout());

        // This filler has a vertical weight of 1 and takes the spare height, so the rows above
        // stay at the top of the tab.
        this.basicInfoPanel.add(this.basicFillerPanel,
                                new GridBagConstraints(2, 10, 1, 1, 0.0D, 1.0D,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.contactInfoPanel = new JPanel();
        GridBagLayout gridBagLayout7 = new GridBagLayout();
        gridBagLayout7.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
        gridBagLayout7.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5,
                                             0, 5};
        this.contactInfoPanel.setLayout(gridBagLayout7);
        this.tabbedPane.addTab(
                DataModel.getDefault().getCaption(
                        "CONTACT_INFO"),
                               null,
                               this.contactInfoPanel,
                               null);
        this.telCaption = new JLabel();
        this.telCaption.setText(DataModel.getDefault().getLabel("SYS_UNIT.TEL_NUM"));
        this.contactInfoPanel.add(this.telCaption,
                                  new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.faxCaption = new JLabel();
        this.contactInfoPanel.add(this.faxCaption,
                                  new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.faxCaption.setText(DataModel.getDefault().getLabel("SYS_UNIT.FAX_NUM"));
        this.emailCaption = new JLabel();
        this.contactInfoPanel.add(this.emailCaption,
                                  new GridBagConstraints(1, 3, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.emailCaption.setText(DataModel.getDefault().getLabel("SYS_UNIT.EMAIL_ADDR"));
        this.websiteCaption = new JLabel();
        this.contactInfoPanel.add(this.websiteCaption,
                                  new GridBagConstraints(4, 3, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.websiteCaption.setText(DataModel.getDefault().getLabel("SYS_UNIT.WEBSITE"));
        this.provinceCaption = new JLabel();
        this.provinceCaption.setText(DataModel.getDefault().getLabel("SYS_PRSNL.PROVINCE"));
        this.contactInfoPanel.add(this.provinceCaption,
                                  new GridBagConstraints(4, 5, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.provinceField = new JdbTextField();
        this.provinceField.setDataSet(this.masterDataSet);
        this.provinceField.setColumnName("PROVINCE");

        this.contactInfoPanel.add(this.provinceField,
                                  new GridBagConstraints(5, 5, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        this.cityCaption = new JLabel();
        this.cityCaption.setText(DataModel.getDefault().getLabel("SYS_PRSNL.CITY"));
        this.contactInfoPanel.add(this.cityCaption,
                                  new GridBagConstraints(1, 7, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.cityField = new JdbTextField();
        this.cityField.setDataSet(this.masterDataSet);
        this.cityField.setColumnName("CITY");

        this.contactInfoPanel.add(this.cityField,
                                  new GridBagConstraints(2, 7, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        this.districtCaption = new JLabel();
        this.districtCaption.setText(DataModel.getDefault().getLabel("SYS_PRSNL.DISTRICT"));
        this.contactInfoPanel.add(this.districtCaption,
                                  new GridBagConstraints(4, 7, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.districtField = new JdbTextField();
        this.districtField.setDataSet(this.masterDataSet);
        this.districtField.setColumnName("DISTRICT");

        this.contactInfoPanel.add(this.districtField,
                                  new GridBagConstraints(5, 7, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        this.addressCaption = new JLabel();

        this.contactInfoPanel.add(this.addressCaption,
                                  new GridBagConstraints(1, 9, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.addressCaption.setText(DataModel.getDefault().getLabel("SYS_UNIT.ADDRESS"));
        this.addressPanel = new JPanel();
        this.addressPanel.setLayout(new BorderLayout());

        this.contactInfoPanel.add(this.addressPanel,
                                  new GridBagConstraints(2, 9, 4, 1, 0.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        this.addressField = new JdbTextField();
        this.addressField.setDataSet(this.masterDataSet);
        this.addressField.setColumnName("ADDRESS");
        this.addressPanel.add(this.addressField);
        this.addressFindButton = new JdbButton();
        this.addressFindButton.setDataSet(this.masterDataSet);
        this.addressFindButton.setColumnName("ADDRESS");
        this.addressFindButton.setMargin(new Insets(0, 0, 0, 0));
        this.addressFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/find.png")));

        this.addressPanel.add(this.addressFindButton, BorderLayout.EAST);
        this.postcodeCaption = new JLabel();

        this.contactInfoPanel.add(this.postcodeCaption,
                                  new GridBagConstraints(1, 5, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.postcodeCaption.setText(DataModel.getDefault().getLabel("SYS_UNIT.POSTCODE"));
        this.emailField = new JdbTextField();

        this.contactInfoPanel.add(this.emailField,
                                  new GridBagConstraints(2, 3, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        this.emailField.setDataSet(this.masterDataSet);
        this.emailField.setColumnName("EMAIL_ADDR");
        this.websiteField = new JdbTextField();

        this.contactInfoPanel.add(this.websiteField,
                                  new GridBagConstraints(5, 3, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        this.websiteField.setDataSet(this.masterDataSet);
        this.websiteField.setColumnName("WEBSITE");
        this.postcodeField = new JdbTextField();

        this.contactInfoPanel.add(this.postcodeField,
                                  new GridBagConstraints(2, 5, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        this.postcodeField.setDataSet(this.masterDataSet);
        this.postcodeField.setColumnName("POSTCODE");
        this.telField = new JdbTextField();
        this.contactInfoPanel.add(this.telField,
                                  new GridBagConstraints(2, 1, 1, 1, 1.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        this.telField.setDataSet(this.masterDataSet);
        this.telField.setColumnName("TEL_NUM");
        this.faxNumField = new JdbTextField();

        this.contactInfoPanel.add(this.faxNumField,
                                  new GridBagConstraints(5, 1, 1, 1, 1.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        this.faxNumField.setDataSet(this.masterDataSet);
        this.faxNumField.setColumnName("FAX_NUM");
        this.lmCodeCaption = new JLabel();
        this.lmCodeCaption.setText(DataModel.getDefault().getLabel("LM.LM_CODE"));

        this.contactInfoPanel.add(this.lmCodeCaption,
                                  new GridBagConstraints(1, 11, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.lmCodePanel = new JPanel();
        this.lmCodePanel.setLayout(new BorderLayout());

        this.contactInfoPanel.add(this.lmCodePanel,
                                  new GridBagConstraints(2, 11, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        this.lmCodeField = new JdbTextField();
        this.lmCodeField.setDataSet(this.masterDataSet);
        this.lmCodeField.setColumnName("LM_CODE");
        this.lmCodePanel.add(this.lmCodeField);
        this.lmFindButton = new JdbButton();
        this.lmFindButton.setDataSet(this.masterDataSet);
        this.lmFindButton.setColumnName("LM_CODE");
        this.lmFindButton.setMargin(new Insets(0, 0, 0, 0));
        this.lmFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/find.png")));

        this.lmCodePanel.add(this.lmFindButton, BorderLayout.EAST);
        this.lmNameCaption = new JLabel();

        this.contactInfoPanel.add(this.lmNameCaption,
                                  new GridBagConstraints(4, 11, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.lmNameCaption.setText(DataModel.getDefault().getLabel("LM.LM_NAME"));
        this.lmNameField = new JdbTextField();
        this.lmNameField.setEditable(false);

        this.contactInfoPanel.add(this.lmNameField,
                                  new GridBagConstraints(5, 11, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        this.lmNameField.setDataSet(this.masterDataSet);
        this.lmNameField.setColumnName("LM_NAME");

        this.contactFillerPanel = new JPanel();

        this.contactInfoPanel.add(this.contactFillerPanel,
                                  new GridBagConstraints(4, 12, 1, 1, 0.0D, 1.0D,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.domainInfoPanel = new JPanel();
        GridBagLayout gridBagLayout6 = new GridBagLayout();
        gridBagLayout6.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
        gridBagLayout6.rowHeights = new int[] {5, 0, 5, 0, 5};
        this.domainInfoPanel.setLayout(gridBagLayout6);
        // The tab title is the INFO_OF caption formatted with the SYS_DOMAIN caption as its only
        // argument.
        this.tabbedPane.addTab(MessageFormat.format(
                DataModel.getDefault().getCaption(
                        "INFO_OF"),
                new Object[] {
                              DataModel.getDefault().getCaption("SYS_DOMAIN")
        }), null, this.domainInfoPanel, null);
        this.saCodeCaption = new JLabel();

        this.domainInfoPanel.add(this.saCodeCaption,
                                 new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.saCodeCaption.setText(DataModel.getDefault().getLabel("SA.SA_CODE"));
        this.saCodePanel = new JPanel();
        this.saCodePanel.setLayout(new BorderLayout());

        this.domainInfoPanel.add(this.saCodePanel,
                                 new GridBagConstraints(2, 1, 1, 1, 1.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        this.saCodeField = new JdbTextField();
        this.saCodeField.setColumns(10);
        this.saCodeField.setDataSet(this.masterDataSet);
        this.saCodeField.setColumnName("SA_CODE");
        this.saCodePanel.add(this.saCodeField);
        this.saFindButton = new JdbButton();
        this.saFindButton.setMargin(new Insets(0, 0, 0, 0));
        this.saFindButton.setDataSet(this.masterDataSet);
        this.saFindButton.setColumnName("SA_CODE");
        this.saFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/find.png")));

        this.saCodePanel.add(this.saFindButton, BorderLayout.EAST);
        this.saNameCaption = new JLabel();
        this.saNameCaption.setText(DataModel.getDefault().getLabel("SA.SA_NAME"));

        this.domainInfoPanel.add(this.saNameCaption,
                                 new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.saNameField = new JdbTextField();
        this.saNameField.setColumns(10);
        this.saNameField.setEditable(false);
        this.saNameField.setDataSet(this.masterDataSet);
        this.saNameField.setColumnName("SA_NAME");

        this.domainInfoPanel.add(this.saNameField,
                                 new GridBagConstraints(5, 1, 1, 1, 1.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        this.domainStatusCaption = new JLabel();

        this.domainInfoPanel.add(this.domainStatusCaption,
                                 new GridBagConstraints(1, 3, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.domainStatusCaption.setText(DataModel.getDefault().getLabel("SYS_DOMAIN.DOMAIN_STATUS"));
        this.domainStatusCombo = new JdbComboBox();
        this.domainStatusCombo.setPrototypeDisplayValue("");

        this.domainInfoPanel.add(this.domainStatusCombo,
                                 new GridBagConstraints(2, 3, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        this.domainStatusCombo.setDataSet(this.masterDataSet);
        this.domainStatusCombo.setColumnName("DOMAIN_STATUS_DESC");

        this.domainStatusPanel = new JPanel();
        this.domainStatusPanel.setLayout(new BorderLayout());

        this.domainInfoPanel.add(this.domainStatusPanel,
                                 new GridBagConstraints(2, 4, 1, 1, 0.0D, 1.0D,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.remarksPanel = new JPanel();
        this.remarksPanel.setLayout(new BorderLayout());
        this.tabbedPane.addTab(
                DataModel.getDefault().getCaption(
                        "SYS_UNIT.REMARKS"),
                              null,
                              this.remarksPanel,
                              null);
        this.remarksScrollPane = new JScrollPane();
        this.remarksPanel.add(this.remarksScrollPane, "Center");
        this.remarksArea = new JdbTextArea();
        this.remarksArea.setDataSet(this.masterDataSet);
        this.remarksArea.setColumnName("REMARKS");
        this.remarksScrollPane.setViewportView(this.remarksArea);
        this.footerEastPanel = new JPanel();
        GridBagLayout gridBagLayout4 = new GridBagLayout();
        gridBagLayout4.rowHeights = new int[] {5, 0, 5};
        gridBagLayout4.columnWidths = new int[] {5, 0, 0, 5, 0, 5, 0, 0, 5};
        this.footerEastPanel.setLayout(gridBagLayout4);
        this.formFooterPanel.add(this.footerEastPanel, BorderLayout.EAST);
        this.footerLeftPanel = new JPanel();
        this.footerLeftPanel.setLayout(new BorderLayout());

        this.footerEastPanel.add(this.footerLeftPanel,
                                 new GridBagConstraints(0, 1, 1, 1, 1.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.oprCaption = new JLabel();

        this.footerEastPanel.add(this.oprCaption,
                                 new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.oprCaption.setText(DataModel.getDefault().getLabel("OPR"));
        this.oprCodeLabel = new JdbLabel();

        this.footerEastPanel.add(this.oprCodeLabel,
                                 new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.oprCodeLabel.setDataSet(this.masterDataSet);
        this.oprCodeLabel.setColumnName("OPR_CODE");
        this.oprNameLabel = new JdbLabel();

        this.footerEastPanel.add(this.oprNameLabel,
                                 new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.oprNameLabel.setDataSet(this.masterDataSet);
        this.oprNameLabel.setColumnName("OPR_NAME");
        this.updTimeCaption = new JLabel();

        this.footerEastPanel.add(this.updTimeCaption,
                                 new GridBagConstraints(6, 1, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.updTimeCaption.setText(DataModel.getDefault().getLabel("SYS_DOMAIN.UPD_TIME"));
        this.updTimeLabel = new JdbLabel();

        this.footerEastPanel.add(this.updTimeLabel,
                                 new GridBagConstraints(7, 1, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.updTimeLabel.setDataSet(this.masterDataSet);
        this.updTimeLabel.setColumnName("UPD_TIME");

        // Holds the new and extend labels on the leading side of the footer, opposite the operator
        // and update time on the east side.
        this.footerBeforePanel = new JPanel();
        this.formFooterPanel.add(this.footerBeforePanel, BorderLayout.LINE_START);
        this.extendObjectLabel = new JLabel();
        this.extendObjectLabel.setText(MessageFormat.format(DataModel.getDefault().getCaption("EXTEND_OBJECT"), new Object[] {DataModel.getDefault().getCaption("SYS_UNIT")}));
        this.footerBeforePanel.add(this.extendObjectLabel);

        this.newObjectLabel = new JLabel();

        this.newObjectLabel.setText(MessageFormat.format(
                DataModel.getDefault().getCaption(
                        "NEW_OBJECT"),
                new Object[] {DataModel.getDefault().getCaption("SYS_UNIT")}));

        this.footerBeforePanel.add(this.newObjectLabel);

        // This separator must stay directly before unitAddressButton, because prepared hides the
        // toolbar item just before that button together with the button.
        this.mainToolBar.addSeparator();
        this.unitAddressButton = new JButton();
        this.unitAddressButton.setAction(this.unitAddressAction);
        this.unitAddressButton.setText("");
        this.mainToolBar.add(this.unitAddressButton);
        this.mainToolBar.addSeparator();
        this.profileToggle = new JToggleButton();
        // The profile and code toggles are bound to ProfileAction and CodeAction, which read the
        // toggle states to decide which inlet card to show.
        this.profileToggle.setAction(this.profileAction);
        this.profileToggle.setText("");
        this.mainToolBar.add(this.profileToggle);
        this.codeToggle = new JToggleButton();
        this.codeToggle.setAction(this.codeAction);
        this.codeToggle.setText("");
        this.mainToolBar.add(this.codeToggle);
        this.privilegeButton = new JButton();
        this.privilegeButton.setAction(this.privilegeAction);
        this.privilegeButton.setText("");
        this.mainToolBar.addSeparator();
        this.mainToolBar.add(this.privilegeButton);
        this.privDateButton = new JButton();
        this.privDateButton.setAction(this.privDateAction);
        this.privDateButton.setText("");
        this.mainToolBar.add(this.privDateButton);
        // Added as an action, so the toolbar creates its button. showStatus enables it whenever a
        // master row is active.
        this.mainToolBar.add(this.checkpointAction);
        // Inlet section
        this.profilePanel = new JPanel();
        this.profilePanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SYS_PARAMETER"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        this.profilePanel.setLayout(new BorderLayout());
        // The name is also the card name: ProfileAction shows the card unitpfpanel.
        this.profilePanel.setName("unitpfpanel");
        this.inletPanel.add(this.profilePanel, this.profilePanel.getName());
        this.profileToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"),
                DataModel.getDefault().getCaption(
                        "SYS_UNIT_PF")));
        this.profilePanel.add(this.profileToolBar, BorderLayout.NORTH);
        this.profileSaveButton = new JButton();
        this.profileSaveButton.setAction(this.profileSaveAction);
        this.profileSaveButton.setText("");
        this.profileToolBar.add(this.profileSaveButton);
        this.profileCancelButton = new JButton();
        this.profileCancelButton.setAction(this.profileCancelAction);
        this.profileCancelButton.setText("");
        this.profileToolBar.add(this.profileCancelButton);
        this.profileFooterPanel = new JPanel();
        this.profilePanel.add(this.profileFooterPanel, BorderLayout.SOUTH);
        GridBagLayout gridBagLayout5 = new GridBagLayout();
        gridBagLayout5.columnWidths = new int[] {5, 0, 0, 5};
        gridBagLayout5.rowHeights = new int[] {5, 0, 5};
        this.profileFooterPanel.setLayout(gridBagLayout5);
        this.profileFillerPanel = new JPanel();
        this.profileFooterPanel.add(this.profileFillerPanel,
                                    new GridBagConstraints(0, 1, 1, 1, 1.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.rowCountCaption = new JLabel();
        this.rowCountCaption.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
        this.profileFooterPanel.add(this.rowCountCaption,
                                    new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.profileRowCountLabel = new JLabel();
        this.profileRowCountLabel.setText("0");
        this.profileFooterPanel.add(this.profileRowCountLabel,
                                    new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.profileScrollPane = new TableScrollPane();
        this.profilePanel.add(this.profileScrollPane);
        this.profileTable = new JdbTable();
        this.profileTable.setName("profileTable");
        this.profileTable.setDataSet(this.profileDataSet);
        this.profileScrollPane.setViewportView(this.profileTable);
        // Again sized in row heights: with a 16 pixel row this asks for 160 by 240 pixels.
        this.profileScrollPane.setPreferredSize(new Dimension(this.profileTable.getRowHeight() * 10, this.profileTable.getRowHeight() * 15));
        this.codePanel = new JPanel();
        this.codePanel.setBorder(new TitledBorder(null,
                DataModel.getDefault().getCaption("SYS_UNIT_CODE_DTL"),
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        this.codePanel.setLayout(new BorderLayout());
        // CodeAction shows this card by the name codepanel.
        this.codePanel.setName("codepanel");
        this.inletPanel.add(this.codePanel, this.codePanel.getName());
        this.codeToolBar = new JToolBar(MessageFormat.format(
                DataModel.getDefault().getCaption(
                        "TOOL_BAR_OF"),
                new Object[] {
                              DataModel.getDefault().getCaption("SYS_UNIT_CODE_DTL")
        }));

        this.codePanel.add(this.codeToolBar, BorderLayout.NORTH);
        this.refreshCodeButton = new JButton();
        this.refreshCodeButton.setAction(this.refreshCodeAction);
        this.refreshCodeButton.setText("");
        this.codeToolBar.add(this.refreshCodeButton);
        this.saveCodeButton = new JButton();
        this.saveCodeButton.setAction(this.saveCodeAction);
        this.saveCodeButton.setText("");
        this.codeToolBar.add(this.saveCodeButton);
        this.cancelCodeButton = new JButton();
        this.cancelCodeButton.setAction(this.cancelCodeAction);
        this.cancelCodeButton.setText("");
        this.codeToolBar.add(this.cancelCodeButton);
        this.codeToolBar.addSeparator();
        this.langDetailButton = new JButton();
        this.langDetailButton.setAction(this.langDetailAction);
        this.langDetailButton.setText("");
        this.codeToolBar.add(this.langDetailButton);
        this.codeTablePanel = new JPanel();
        this.codePanel.add(this.codeTablePanel, BorderLayout.CENTER);
        this.codeTablePanel.setLayout(new BorderLayout());
        this.unitCodeScrollPane = new TableScrollPane();
        this.codeTablePanel.add(this.unitCodeScrollPane, BorderLayout.CENTER);
        this.unitCodeTable = new JdbTable();
        this.unitCodeTable.setName("unitCodeTable");
        this.unitCodeTable.setDataSet(this.unitCodeDataSet);
        // Not editable, like the read-only code type set; selecting a row only changes the current
        // code type.
        this.unitCodeTable.setEditable(false);
        this.unitCodeScrollPane.setPreferredSize(new Dimension(this.unitCodeTable.getRowHeight() * 10, this.unitCodeTable.getRowHeight() * 7));
        this.unitCodeScrollPane.setViewportView(this.unitCodeTable);
        this.codeDetailPanel = new JPanel();
        this.codeDetailPanel.setLayout(new BorderLayout());
        this.codePanel.add(this.codeDetailPanel, BorderLayout.SOUTH);
        this.codeDetailToolBar = new JToolBar(MessageFormat.format(
                DataModel.getDefault().getCaption(
                        "TOOL_BAR_OF"),
                new Object[] {
                              DataModel.getDefault().getCaption("SYS_UNIT_CODE_DTL")
        }));

        this.codeDetailPanel.add(this.codeDetailToolBar, BorderLayout.NORTH);
        this.newDetailButton = new JButton();
        this.newDetailButton.setAction(this.codeDetailNewAction);
        this.newDetailButton.setText("");
        this.codeDetailToolBar.add(this.newDetailButton);
        this.deleteDetailButton = new JButton();
        this.deleteDetailButton.setAction(this.codeDetailDeleteAction);
        this.deleteDetailButton.setText("");
        this.codeDetailToolBar.add(this.deleteDetailButton);
        this.clearDetailButton = new JButton();
        this.clearDetailButton.setAction(this.codeDetailClearAction);
        this.clearDetailButton.setText("");
        this.codeDetailToolBar.add(this.clearDetailButton);
        this.codeDetailTablePanel = new JPanel();
        this.codeDetailTablePanel.setLayout(new BorderLayout());
        this.codeDetailPanel.add(this.codeDetailTablePanel, BorderLayout.CENTER);
        this.codeDetailScrollPane = new TableScrollPane();
        this.codeDetailTablePanel.add(this.codeDetailScrollPane, BorderLayout.CENTER);
        this.codeDetailTable = new JdbTable();
        this.codeDetailTable.setName("unitCodeDetailTable");
        this.codeDetailTable.setDataSet(this.codeDetailDataSet);
        this.codeDetailScrollPane.setPreferredSize(new Dimension(this.codeDetailTable.getRowHeight() * 10, this.codeDetailTable.getRowHeight() * 8));
        this.codeDetailScrollPane.setViewportView(this.codeDetailTable);
        this.codeDetailFooterPanel = new JPanel();
        this.codeDetailPanel.add(this.codeDetailFooterPanel, BorderLayout.SOUTH);
        GridBagLayout gridBagLayout9 = new GridBagLayout();
        gridBagLayout9.columnWidths = new int[] {5, 0, 0, 5};
        gridBagLayout9.rowHeights = new int[] {5, 0, 5};
        this.codeDetailFooterPanel.setLayout(gridBagLayout9);
        this.codeDetailFillerPanel = new JPanel();
        this.codeDetailFooterPanel.add(this.codeDetailFillerPanel,
                                       new GridBagConstraints(0, 1, 1, 1, 1.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.codeDetailRowCaption = new JLabel();
        this.codeDetailRowCaption.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
        this.codeDetailFooterPanel.add(this.codeDetailRowCaption,
                                       new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.codeDetailRowCountLabel = new JLabel();
        this.codeDetailRowCountLabel.setText("0");
        this.codeDetailFooterPanel.add(this.codeDetailRowCountLabel,
                                       new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
    }

    /** Prepares filter conditions. */
    @Override
    protected void prepareConditions() {
        // Attaches a value picker to six filter conditions. Each opens the selection dialog for
        // its kind; a choice of several records becomes a String array, and a single one becomes a
        // String. Example: picking three units for UNIT_CODE puts a three-element array of their
        // unit codes in the holder.
        ConditionItemsHelper.bindPicker(this.
                                        conditionItems,
                                        new String[] {
                                        "UNIT_CODE", "SA_CODE",
                                        "SA_NUM", "LM_CODE", "CTRL_UNIT_CODE",
                                        "OPR_CODE"
                                        },
                                        new ConditionValuePickable() {
            public boolean pick(ConditionItem item,
                                VariantHolder<Object> holder) {
                Object defaultValue = null;
                String propertyName = item.name;
                // OWNER_ID from the client environment scopes the owner personnel dialogs used for
                // SA_NUM, SA_CODE and OPR_CODE.
                BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().
                        getEnv("OWNER_ID");
                if (propertyName.equals("UNIT_CODE") ||
                    propertyName.equals("CTRL_UNIT_CODE")
                ) { // execute dialog
                    // UNIT_CODE and CTRL_UNIT_CODE both take UNIT_CODE values from the same unit
                    // dialog.
                    RecordSet rs = SysUnitSelectDialog.select(SysDomainFrame.this,
                            null, true, false);
                    if (rs != null) {
                        int rc = rs.recordCount();
                        if (rc > 1) {
                            String[] res = new String[rc];
                            for (int i = 0; i < rc; ++i)
                                res[i] = rs.getRecord(i).getField("UNIT_CODE").
                                        getString();
                            defaultValue = res;
                        } else
                            defaultValue = rs.getRecord(0).getField("UNIT_CODE").
                                    getString();
                    }
                } else if (propertyName.equals("LM_CODE")) {
                    RecordSet rs = SysPersonnelSelectDialog.select(SysDomainFrame.this,
                            null, true, true);
                    if (rs != null) {
                        int rc = rs.recordCount();
                        if (rc > 1) {
                            String[] res = new String[rc];
                            for (int i = 0; i < rc; ++i) {
                                res[i] = rs.getRecord(i).getField("PRSNL_CODE").
                                        getString();
                            }
                            defaultValue = res;
                        } else
                            defaultValue = rs.getRecord(0).getField("PRSNL_CODE").
                                    getString();
                    }
                } else if (propertyName.equals("SA_NUM")) {
                    // SA_NUM takes personnel numbers (PRSNL_NUM) instead of personnel codes.
                    RecordSet rs = SysOwnerPersonnelSelectDialog.select(SysDomainFrame.this,
                            ownerId, null, true, true);
                    if (rs != null) {
                        int rc = rs.recordCount();
                        if (rc > 1) {
                            String[] res = new String[rc];
                            for (int i = 0; i < rc; ++i)
                                res[i] = rs.getRecord(i).getField("PRSNL_NUM").
                                        getString();
                            defaultValue = res;
                        } else
                            defaultValue = rs.getRecord(0).getField("PRSNL_NUM").
                                    getString();
                    }
                } else if (propertyName.equals("SA_CODE") ||
                           propertyName.equals("OPR_CODE")) {
                    // OPR_CODE restricts the dialog to personnel type US, while SA_CODE passes
                    // null for the type.
                    String pPrsnlTyp = "US";
                    if (propertyName.equals("SA_CODE"))
                        pPrsnlTyp = null;
                    RecordSet rs = SysOwnerPersonnelSelectDialog.select(SysDomainFrame.this,
                            ownerId, pPrsnlTyp, null, true, true);
                    if (rs != null) {
                        int rc = rs.recordCount();
                        if (rc > 1) {
                            String[] res = new String[rc];
                            for (int i = 0; i < rc; ++i)
                                res[i] = rs.getRecord(i).getField("PRSNL_CODE").
                                        getString();
                            defaultValue = res;
                        } else
                            defaultValue = rs.getRecord(0).getField("PRSNL_CODE").
                                    getString();
                    }
                }
                // The result is true exactly when a value was put in the holder, that is, when a
                // dialog returned records.
                if (defaultValue != null)
                    holder.value = defaultValue;
                return defaultValue != null;
            }
        });
    }

    /**
     * The actions are created in field initializers, which run before the constructor body calls
     * buildLayout, so the buttons built there find their actions already set.
     */
    private UnitAddressAction unitAddressAction = new UnitAddressAction();
    private PrivilegeAction privilegeAction = new PrivilegeAction();
    private PrivDateFmlAction privDateAction = new PrivDateFmlAction();
    private CheckpointAction checkpointAction = new CheckpointAction();
    private ProfileAction profileAction = new ProfileAction();
    private ProfileSaveAction profileSaveAction = new ProfileSaveAction();
    private ProfileCancelAction profileCancelAction = new ProfileCancelAction();
    private CodeAction codeAction = new CodeAction();
    private RefreshCodeAction refreshCodeAction = new RefreshCodeAction();
    private SaveCodeAction saveCodeAction = new SaveCodeAction();
    private CancelCodeAction cancelCodeAction = new CancelCodeAction();
    private LangDetailAction langDetailAction = new LangDetailAction();
    private CodeDetailNewAction codeDetailNewAction = new CodeDetailNewAction();
    private CodeDetailDeleteAction codeDetailDeleteAction = new
            CodeDetailDeleteAction();
    private CodeDetailClearAction codeDetailClearAction = new
            CodeDetailClearAction();
    /**
     * checkPrivileges fills these flags, and prepared, showStatus, showInletStatus and
     * UnitAddressAction read them.
     */
    private boolean canViewUnitPrivilege;
    private boolean canViewDateRange;
    private boolean canManageProfile;
    private boolean canViewProfile;
    private boolean canEditAddress;
    private SysUnitProfileBean profileBean = new SysUnitProfileBean();
    /**
     * this.worker is inherited and is read when this initializer runs, after the superclass
     * constructor has finished. The provider and the resolver share profileBean for reading and
     * writing.
     */
    private RecordSetProvider profileProvider = new RecordSetProvider(this.
            profileBean,
            this.worker);
    private DeltaRecordSetResolver profileResolver = new
            DeltaRecordSetResolver(this.profileBean,
                                   this.worker);

    // listener definitions
    private class CodeAction extends AbstractAction {

        CodeAction() {
            super(DataModel.getDefault().getCaption("SYS_UNIT_CODE_DTL"), null);

            if (!java.beans.Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().
                        getClassLoader().getResource("com/jalratro/workbench/security/client/resources/buttons/config.png")));
            }
            this.putValue(Action.SHORT_DESCRIPTION,
                          DataModel.getDefault().getCaption("SYS_UNIT_CODE_DTL"));
        }

        /**
         * Shows or hides the code detail card. The profile toggle is cleared first so only one
         * inlet toggle stays selected, and the right side is reset. When the code toggle is on,
         * the inlet becomes the right component showing the codepanel card. Resetting the sizes,
         * calling showInletStatus and packing let the frame grow or shrink for the inlet.
         */
        public void actionPerformed(ActionEvent e) {
            if (SysDomainFrame.this.profileToggle.isSelected())
                SysDomainFrame.this.profileToggle.setSelected(false);
            SysDomainFrame.this.contentPane.setRightComponent(null);
            if (SysDomainFrame.this.codeToggle.isSelected()) {
                SysDomainFrame.this.inletPanel.setVisible(true);
                SysDomainFrame.this.inletCardLayout.show(SysDomainFrame.this.inletPanel,
                        "codepanel");
                SysDomainFrame.this.contentPane.setRightComponent(SysDomainFrame.this.inletPanel);
            } else
                SysDomainFrame.this.inletPanel.setVisible(false);
            if (SysDomainFrame.this.inletPanel.isVisible())
                SysDomainFrame.this.contentPane.setRightComponent(SysDomainFrame.this.inletPanel);
            SysDomainFrame.this.mainPane.resetToPreferredSizes();
            SysDomainFrame.this.showInletStatus();
            SysDomainFrame.this.pack();
        }
    }

    /**
     * Connects the profile data set to the remote SysUnitProfile service. read lists the unit's
     * parameters, and write flushes a delta for the same unit. A false result from the service
     * becomes a RemoteException that carries the service's message.
     */
    private class SysUnitProfileBean implements RecordSetReader,
            DeltaRecordSetWriter {
        public SysUnitProfileBean() {
        }

        public RecordSet read() throws RemoteException {
            VariantHolder messageHolder = new VariantHolder();
            VariantHolder dataHolder = new VariantHolder();
            // The service fills this empty transient record set, which read then returns.
            dataHolder.value = new TransientRecordSet();
            SysUnitProfile bean = (SysUnitProfile) (new RMIProxy(Consumer.
                    getDefaultConsumer().
                    getSession())).
                    newStub(SysUnitProfile.class);
            // UNIT_ID is read from the current master row when the call is made, so a refresh
            // after navigation loads the new unit's parameters.
            if (!bean.list(
                    SysDomainFrame.this.masterDataSet.getBigDecimal("UNIT_ID"),
                    dataHolder, messageHolder))
                throw new RemoteException((String) messageHolder.value);
            return (RecordSet) dataHolder.value;
        }

        public DeltaRecordSet write(final DeltaRecordSet data) throws
                RemoteException {
            VariantHolder messageHolder = new VariantHolder();
            VariantHolder dataHolder = new VariantHolder();
            SysUnitProfile bean = (SysUnitProfile) (new RMIProxy(Consumer.
                    getDefaultConsumer().
                    getSession())).
                    newStub(SysUnitProfile.class);
            if (!bean.flush(SysDomainFrame.this.masterDataSet.getBigDecimal("UNIT_ID"),
                            data, dataHolder, messageHolder))
                throw new RemoteException((String) messageHolder.value);
            // The returned delta is what the service placed in its data holder, and it goes back
            // to the resolver.
            return (DeltaRecordSet) dataHolder.value;
        }
    }

    /**
     * Any modify, insert or delete in the code details marks the inlet modified and refreshes the
     * inlet controls at once, which disables the code type table while edits are pending.
     */
    private class UnitCodeDetailDataSetEditListener extends EditAdapter {
        public void modifying(final DataSet dataSet) {
            setInletModified(true);
            showInletStatus();
        }

        public void inserted(final DataSet dataSet) {
            setInletModified(true);
            showInletStatus();
        }

        public void deleted(final DataSet dataSet) {
            setInletModified(true);
            showInletStatus();
        }
    }

    private class CodeDetailDeleteAction extends AbstractAction {
        public CodeDetailDeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

            if (!java.beans.Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON,
                              new ImageIcon(getClass().getClassLoader().getResource(
                                      "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
            }
            this.putValue(Action.SHORT_DESCRIPTION,
                          DataModel.getDefault().getCaption("DELETE_LINE"));
        }

        /**
         * Deletes the selected detail rows. Nothing happens while the inherited worker is busy or
         * when there is no row to delete.
         */
        public void actionPerformed(ActionEvent actionEvent) {
            if (!worker.isIdle())
                return;
            // Falls back to codeDetailDataSet when the table has no data set bound.
            DataSet dataSet = codeDetailTable.getDataSet() !=
                              null ? codeDetailTable.getDataSet() :
                              codeDetailDataSet;
            if (!dataSet.isOpen() || (dataSet.isEmpty() && !dataSet.isEditingNewRow()))
                return;
            // make modification
            if (codeDetailTable.getSelectedRowCount() > 1) {
                // With several rows selected, the internal row ids are collected first and the
                // rows are then deleted by id, because deleting by visible index would shift the
                // rows still to be deleted. Example: with indexes 2 and 5 selected, deleting index
                // 2 first would move the second target to index 4.
                int[] indexs = codeDetailTable.getSelectedRows();
                long[] rows = new long[indexs.length];
                for (int i = 0; i < indexs.length; ++i) {
                    dataSet.goToRow(indexs[i]);
                    rows[i] = dataSet.getInternalRow();
                }
                for (long i : rows) {
                    dataSet.goToInternalRow(i);
                    dataSet.deleteRow();
                }
            } else
                dataSet.deleteRow();
        }
    }

    private class LangDetailAction extends AbstractAction {
        LangDetailAction() {
            super(DataModel.getDefault().getCaption("SYS_CODE_DTL_L"), null);

            if (!java.beans.Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON,
                              new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/detail.png")));
            }
            this.putValue(Action.SHORT_DESCRIPTION,
                          DataModel.getDefault().getCaption("SYS_CODE_DTL_L"));
        }

        /**
         * Opens the code detail language frame for the current unit. It passes openChildFrames,
         * the list this frame closes on exit, along with the unit id and the code type set.
         */
        public void actionPerformed(ActionEvent e) {
            (new SysUnitCodeDetailLanguageFrame()).
                    bindParent(openChildFrames, masterDataSet.getBigDecimal("UNIT_ID"),
                               unitCodeDataSet);
        }
    }

    private class CodeDetailNewAction extends AbstractAction {
        public CodeDetailNewAction() {
            super(DataModel.getDefault().getCaption("NEW_LINE"), null);

            if (!java.beans.Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON,
                              new ImageIcon(getClass().getClassLoader().getResource(
                                      "com/jalratro/workbench/resources/buttons/addDetail.png")));
            }
            this.putValue(Action.SHORT_DESCRIPTION,
                          DataModel.getDefault().getCaption("NEW_LINE"));
        }

        /**
         * Appends a detail line: it moves to the last row and inserts there, but only when the
         * detail set is open and the inherited worker is idle.
         */
        public void actionPerformed(ActionEvent actionEvent) {
            if (!codeDetailTable.getDataSet().isOpen() || !worker.isIdle())
                return;
            // make modification
            try {
                // The flag is set before the insert, so the inlet counts as modified even when the
                // insert fails.
                setInletModified(true);
                DataSet dataSet = codeDetailTable.getDataSet() !=
                                  null ? codeDetailTable.getDataSet() :
                                  codeDetailDataSet;
                dataSet.last();
                dataSet.insertRow(false);
            } catch (DataSetException ex) {
                // Data set errors go to the registered DataSetException listeners with the detail
                // set and table as context. With no listeners, the exception is rethrown.
                if (DataSetException.getExceptionListeners() != null)
                    DataSetException.getExceptionListeners().
                            dispatch(new ExceptionEvent(codeDetailDataSet,
                            codeDetailTable,
                            ex));
                else
                    throw ex;
            }
        }
    }

    /**
     * A finished load means the details match the server again, so the inlet-modified flag is
     * cleared.
     */
    private class UnitCodeDetailDataSetLoadListener implements LoadListener {
        public void dataLoaded(LoadEvent loadEvent) {
            setInletModified(false);
        }
    }

    private class UnitCodeDetailDataSetStoreListener implements StoreListener {
        public void dataStored(StoreEvent storeEvent) {
            setInletModified(false);
        }
    }

    private class PrivilegeAction extends AbstractAction {
        PrivilegeAction() {
            super(DataModel.getDefault().getPopUp("SYS_PRIVILEGE"), null);

            if (!java.beans.Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON,
                              new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/security/client/resources/buttons/role.png")));
            }
            this.putValue(Action.SHORT_DESCRIPTION,
                          DataModel.getDefault().getPopUp("SYS_PRIVILEGE"));
        }

        public void actionPerformed(ActionEvent e) {
            BigDecimal unitId = masterDataSet.getBigDecimal(
                    "UNIT_ID");
            // The unit privilege dialog opens only when the current row has a UNIT_ID.
            if (unitId != null) {
                SysUnitPaDialog.execute(SysDomainFrame.this, unitId, true);
            }
        }
    }

    private class PrivDateFmlAction extends AbstractAction {
        PrivDateFmlAction() {
            super(DataModel.getDefault().getPopUp("SYS_DOMAIN.PRIV_DATE_FML"),
                  null);

            if (!java.beans.Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON,
                              new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/security/client/resources/buttons/privilege.png")));
            }
            this.putValue(Action.SHORT_DESCRIPTION,
                          DataModel.getDefault().getPopUp("SYS_DOMAIN.PRIV_DATE_FML"));
        }

        /**
         * showStatus enables this action only for an active master row when canViewDateRange is
         * true.
         */
        public void actionPerformed(ActionEvent e) {
            SysUnitPrivilegeDateDialog.execute(SysDomainFrame.this,
                    masterDataSet.getBigDecimal("UNIT_ID"));
        }
    }

    /** The domain unit's own checkpoint switches (SysUnitCheckpointDialog checks its privileges). */
    private class CheckpointAction extends AbstractAction {
        CheckpointAction() {
            super(DataModel.getDefault().getCaption("SYS_UNIT_CKP"),
                  new ImageIcon(SysDomainFrame.class.getClassLoader().getResource("com/jalratro/workbench/security/client/resources/buttons/config.png")));
            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SYS_UNIT_CKP"));
        }

        public void actionPerformed(ActionEvent e) {
            SysUnitCheckpointDialog.execute(SysDomainFrame.this, masterDataSet.getBigDecimal("UNIT_ID"));
        }
    }

    private class MasterDataSetLmCodeColumnCustomEditListener implements
            ColumnCustomEditListener {
        public MasterDataSetLmCodeColumnCustomEditListener() {
        }
        /**
         * Opens the owner personnel dialog for type US under OWNER_ID and returns the first
         * record's PRSNL_CODE as a string variant. The result is null when the dialog returns no
         * records.
         */
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet prsnlRs = SysOwnerPersonnelSelectDialog.select(
                    SysDomainFrame.this,
                    (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
                    "US", null, false, true);
            Variant variant = null;
            if (prsnlRs != null) {
                variant = new Variant(Variant.STRING);
                variant.setString(prsnlRs.getRecord(0).getField("PRSNL_CODE").
                                  getString());
            }
            return variant;
        }
    }

    private class MasterDataSetLmCodeColumnChangeListener extends
            ColumnChangeAdapter {
        /**
         * Validates an LM code before it is stored. An empty code clears LM_ID and LM_NAME.
         * Otherwise an exact personnel lookup fills them and rewrites the entered text to the
         * stored PRSNL_CODE. Any lookup failure is rethrown as a DataAwareException tied to
         * lmCodeField.
         */
        public void validate(DataSet dataSet, Column column, Variant variant) {
            // Skipped during the unit copy, so LM values taken from an existing unit record are
            // kept as they are.
            if (suppressColumnChange)
                return;
            // An empty code becomes an assigned null instead of an empty string, and the dependent
            // columns are nulled too, so no old name is left behind.
            if (variant.getString().length() == 0) {
                variant.setNull(Variant.ASSIGNED_NULL);
                dataSet.setAssignedNull("LM_ID");
                dataSet.setAssignedNull("LM_NAME");
                return;
            }
            VariantHolder dataHolder = new VariantHolder();
            dataHolder.value = new TransientRecordSet();
            VariantHolder messageHolder = new VariantHolder();
            try {
                boolean exactMatch = true;
                if (!SysPersonnelHelper.get(null, variant.toString(), null,
                                            exactMatch,
                                            SysDomainFrame.this, dataHolder,
                                            messageHolder))
                    throw new Exception((String) messageHolder.value);
                RecordSet prsnlRs = (RecordSet) dataHolder.value;
                dataSet.setBigDecimal("LM_ID",
                                      prsnlRs.getRecord(0).getField("PRSNL_ID").
                                      getNumber());
                dataSet.setString("LM_NAME",
                                  prsnlRs.getRecord(0).getField("FULL_NAME").
                                  getString());
                // Writing the stored code back into the variant replaces the typed text with the
                // code as the server holds it.
                variant.setString(prsnlRs.getRecord(0).getField("PRSNL_CODE").
                                  getString());
            } catch (Exception ex) {
                throw new DataAwareException(1004,
                                             ex.getMessage(),
                                             column,
                                             SysDomainFrame.this.lmCodeField);
            }
        }
    }

    /**
     * Writes the flag and status defaults as soon as a master row is inserted, so the combos show
     * them before anything is typed. validateMaster writes the same values at save time if they
     * are null.
     */
    private class MasterDataSetEditListener extends EditAdapter {
        public void inserted(DataSet dataSet) {
            dataSet.setString("SHARED",
                              "T");
            dataSet.setString("RECRUITABLE",
                              "T");
            dataSet.setString("DOMAIN_STATUS",
                              "A");
            dataSet.setString("UNIT_STATUS",
                              "A");
        }
    }

    private class MasterDataSetUnitCodeColumnCustomEditListener implements
            ColumnCustomEditListener {
        public MasterDataSetUnitCodeColumnCustomEditListener() {
        }
        /**
         * Opens the unit selection dialog and returns the first selected UNIT_CODE as a string
         * variant, or null when no records come back.
         */
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet unitRs = SysUnitSelectDialog.select(SysDomainFrame.this,
                    null, false, false);
            Variant variant = null;
            if (unitRs != null) {
                variant = new Variant(Variant.STRING);
                variant.setString(unitRs.getRecord(0).getField("UNIT_CODE").getString());
            }
            return variant;
        }
    }

    private class MasterDataSetUnitCodeColumnChangeListener extends
            ColumnChangeAdapter {
        /**
         * Runs after a unit code is stored. It always copies the code into DOMAIN_ID, and it looks
         * the code up only for a row being inserted. An empty code nulls UNIT_ID. An unknown code
         * nulls UNIT_ID and UNIT_NAME, so the row becomes a new unit. A known code copies that
         * unit's fields into the row. showRowStatus then updates the new and extend labels.
         */
        public void changed(DataSet dataSet, Column column, Variant variant) {
            if (suppressColumnChange)
                return;
            else
                dataSet.setString("DOMAIN_ID", variant.getString());
            // Existing rows get no unit lookup or copy; for them only DOMAIN_ID follows the code.
            if (!dataSet.isEditingNewRow())
                return;
            if (variant.getString().length() == 0) {
                variant.setNull(Variant.ASSIGNED_NULL);
                dataSet.setAssignedNull("UNIT_ID");
            } else {
                VariantHolder dataHolder = new VariantHolder();
                dataHolder.value = new TransientRecordSet();
                VariantHolder messageHolder = new VariantHolder();
                try {
                    boolean exactMatch = true;
                    // A failed exact lookup is not an error. It marks the row as a new unit, which
                    // makes newObjectLabel visible and UNIT_NAME required.
                    if (!SysUnitHelper.get(null, variant.toString(),
                         null, exactMatch, SysDomainFrame.this,
                         dataHolder, messageHolder)) {
                        dataSet.setAssignedNull("UNIT_ID");
                        dataSet.setAssignedNull("UNIT_NAME");
                    } else {
                        RecordSet rs = (RecordSet) dataHolder.value;
                        Record data = rs.getRecord(0);
                        // The entered code is replaced by the unit's stored code.
                        variant.setString(data.getField("UNIT_CODE").getString());
                        // copy the other fields of the existing unit
                        suppressColumnChange = true;
                        try {
                            // Every field of the unit record that has a master column of the same
                            // name, except UNIT_CODE, is converted to that column's data type and
                            // written. UNIT_CODE is skipped because the variant already holds it.
                            // Example: a UNIT_ID field is copied into the hidden key column, and a
                            // field with no matching column is ignored.
                            for (int i = 0; i < data.fieldCount(); ++i) {
                                String fieldName = data.getFormat().
                                                    getFields().get(i).getName();
                                if (!fieldName.equals("UNIT_CODE") &&
                                    (dataSet.hasColumn(fieldName) != null)) {
                                    dataSet.setVariant(fieldName,
                                                       DataSetHelper.getValueFromField(dataSet.getColumn(
                                            fieldName).getDataType(),
                                            data.getField(fieldName)));
                                }
                            }
                        } finally {
                            // Reset in finally, so a failed conversion cannot leave every code
                            // listener switched off.
                            suppressColumnChange = false;
                        }
                    }
                } catch (Exception ex) {
                    // Any exception here, including a failed type conversion during the copy, is
                    // reported against unitCodeField.
                    throw new DataAwareException(1004,
                                                 ex.getMessage(),
                                                 column,
                                                 SysDomainFrame.this.unitCodeField);
                }
            }
            showRowStatus();
        }
    }

    private class SaveCodeAction extends AbstractAction {
        public SaveCodeAction() {
            super(DataModel.getDefault().getCaption("SAVE"), null);

            if (!java.beans.Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON,
                              new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/save.png")));
            }
            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SAVE"));
        }

        /**
         * Saves the code details of the current code type on visibleWorker. The worker posts the
         * detail row, turns the pending changes into a delta record set and flushes it to
         * SysUnitCode for the unit and code type. The hook then clears the inlet-modified flag.
         */
        public void actionPerformed(ActionEvent actionEvent) {
            class SaveCodeWorker implements WireWorker.Worker {
                BigDecimal unitId;
                String codeType;
                /**
                 * UNIT_ID and CODE_TYPE are read when the worker is created, so the save targets
                 * the rows that were current when save was pressed, even if the current rows move
                 * before work runs.
                 */
                public SaveCodeWorker(BigDecimal unitId, String codeType) {
                    this.unitId = unitId;
                    this.codeType = codeType;
                }

                public Object work() throws Throwable {
                    VariantHolder messageHolder = new VariantHolder();
                    VariantHolder dataHolder = new VariantHolder();
                    // Posting first moves an edit still open in the table into the pending changes
                    // that the delta is built from.
                    codeDetailTable.getDataSet().post();
                    DeltaRecordSet deltaRs = new DeltaRecordSet();
                    DataSetHelper.saveToDeltaRecordSet((StorageDataSet)codeDetailTable.getDataSet(), deltaRs, false, false);
                    SysUnitCode bean = (SysUnitCode) (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(SysUnitCode.class);
                    if (!bean.flush(this.unitId, this.codeType, deltaRs, dataHolder, messageHolder))
                        throw new RemoteException((String) messageHolder.value);
                    return dataHolder.value;
                }
            }
            visibleWorker.setWorker(new SaveCodeWorker(masterDataSet.getBigDecimal("UNIT_ID"), unitCodeDataSet.getString("CODE_TYPE")));
            class SaveCodeHook implements WireWorker.Hook {
                public void hook(Object data) {
                    // Only a hook is set for this job. It clears the hook, corrector and resumer,
                    // then clears the modified flag and refreshes the inlet controls.
                    visibleWorker.setHook(null);
                    visibleWorker.setCorrector(null);
                    visibleWorker.setResumer(null);
                    setInletModified(false);
                    showInletStatus();
                }
            }
            visibleWorker.setHook(new SaveCodeHook());
            visibleWorker.start();
        }
    }

    private class CancelCodeAction extends AbstractAction {
        public CancelCodeAction() {
            super(DataModel.getDefault().getCaption("CANCEL"),
                  null);

            if (!java.beans.Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON,
                              new ImageIcon(getClass().getClassLoader().getResource(
                                      "com/jalratro/workbench/resources/buttons/cancel.png")));
            }
            this.putValue(Action.SHORT_DESCRIPTION,
                          DataModel.getDefault().getCaption("CANCEL"));
        }

        public void actionPerformed(ActionEvent actionEvent) {
            // Nothing is cancelled when there is no open code type list or no pending inlet edit,
            // or while the inherited worker is busy.
            if (!unitCodeDataSet.isOpen() || !isInletModified() || !worker.isIdle())
                return;
            // cancel drops the row edit in progress before reset discards the detail set's pending
            // changes.
            codeDetailDataSet.cancel();
            codeDetailDataSet.reset();
            setInletModified(false);
        }
    }

    private class ProfileCancelAction extends AbstractAction {
        ProfileCancelAction() {
            super(DataModel.getDefault().getCaption("CANCEL"), null);

            if (!java.beans.Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON,
                              new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/cancel.png")));
            }
            this.putValue(Action.SHORT_DESCRIPTION,
                          DataModel.getDefault().getCaption("CANCEL"));
        }

        /**
         * Uses the same cancel and reset pair as the code details, applied to the profile set.
         */
        public void actionPerformed(ActionEvent e) {
            profileDataSet.cancel();
            profileDataSet.reset();
            setInletModified(false);
        }
    }

    private class ProfileSaveAction extends AbstractAction {
        ProfileSaveAction() {
            super(DataModel.getDefault().getCaption("SAVE"), null);

            if (!java.beans.Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON,
                              new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/saveDetail.png")));
            }
            this.putValue(Action.SHORT_DESCRIPTION,
                          DataModel.getDefault().getCaption("SAVE"));
        }

        public void actionPerformed(ActionEvent e) {
            // Saves through profileResolver; the store listener then clears the inlet-modified
            // flag.
            profileDataSet.saveChanges();
        }
    }

    private class MasterDataSetAddressColumnCustomEditListener implements
            ColumnCustomEditListener {
        public MasterDataSetAddressColumnCustomEditListener() {
        }
        /**
         * Reads the five address columns named in the semicolon-separated list into the address
         * editor. When the editor returns a map, all five columns are written back, and the custom
         * edit result is the column's new value, so ADDRESS itself also comes from the map. A null
         * map means nothing is written and null is returned.
         */
        public Variant customEdit(DataSet dataSet, Column column) {
            String names =
                    "POSTCODE;PROVINCE;CITY;DISTRICT;ADDRESS";
            HashMap address = AddressEditor.defaultEditor.edit(SysDomainFrame.this,
                    "SYS_UNIT.ADDRESS", AddressEditor.getAddress(dataSet,
                    names));
            Variant result = null;
            if (address != null) {
                AddressEditor.setAddress(dataSet, names,
                                         address);
                result = new Variant();
                result.setString(dataSet.getString(column.getColumnName()));
            }
            return result;
        }
    }

    private class UnitAddressAction extends AbstractAction {
        UnitAddressAction() {
            super(DataModel.getDefault().getPopUp("SYS_UNIT.ADDRESS"), null);

            if (!java.beans.Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON,
                              new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/link.png")));
            }
            this.putValue(Action.SHORT_DESCRIPTION,
                          DataModel.getDefault().getPopUp("SYS_UNIT.ADDRESS"));
        }

        /**
         * Opens the multi-address dialog for the current unit. Editing is allowed only with both
         * canModify and canEditAddress, and manual text entry only when the parameter does not
         * disable it. Returned values that differ from the row are loaded, then posted and merged.
         */
        public void actionPerformed(ActionEvent e) {
            HashMap address = SysUnitAddressDialog.edit(
                    SysDomainFrame.this,
                    masterDataSet.getBigDecimal(
                            "UNIT_ID"),
                    (canModify && canEditAddress),
                    !addressManualEditingDisabled);
            if (address == null)
                return;
            // masterLoading is raised and data set events are switched off while values are
            // loaded, so the dialog's changes do not go through the usual data set listeners. The
            // finally block restores both.
            masterLoading = true;
            masterDataSet.enableDataSetEvents(false);
            try {
                Variant newvalue = new Variant();
                Variant curvalue = new Variant();
                boolean modified = false;
                // Keys with no master column are ignored. Every other value is converted to its
                // column's type before the comparison, so only real differences count. Example: if
                // only CITY differs, one value is loaded and the row is posted and merged once.
                for (String name : (Set<String>) address.keySet()) {
                    if (masterDataSet.hasColumn(name) == null)
                        continue;
                    newvalue.setAsObject(address.get(name),
                                         masterDataSet.getColumn(name).getDataType());
                    masterDataSet.getVariant(name, curvalue);
                    if (!newvalue.equals(curvalue)) {
                        masterDataSet.loadValue(name, newvalue);
                        modified = true;
                    }
                }
                // Nothing is posted when every value already matched. Otherwise post writes the
                // loaded values, and mergeChanges(true) folds them into the row's stored state.
                if (modified) {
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
     * The profile set only allows modifications, because inserts and deletes are disabled, so
     * modifying is the only event that marks the inlet modified.
     */
    private class ProfileDataSetEditListener extends EditAdapter {
        public void modifying(final DataSet dataSet) {
            setInletModified(true);
        }
    }

    private class ProfileDataSetUnitParmValColumnChangeListener extends
            ColumnChangeAdapter {
        /**
         * Derives PARM_VAL, falling back to DFLT_PARM_VAL when the unit value is empty. Example:
         * with a default of 10, clearing the unit value gives 10, and a unit value of 20 gives 20.
         */
        public void changed(DataSet dataSet, Column column, Variant variant) {
            if (variant.getString().length()==0) {
                dataSet.setString("PARM_VAL", dataSet.getString("DFLT_PARM_VAL"));
            } else
                dataSet.setString("PARM_VAL", variant.getString());
        }
    }

    /**
     * Saving the profile set clears the inlet-modified flag, just as reloading it does below.
     */
    private class ProfileDataSetStoreListener implements StoreListener {
        public void dataStored(StoreEvent storeEvent) {
            setInletModified(false);
        }
    }

    private class ProfileDataSetLoadListener implements LoadListener {
        public void dataLoaded(LoadEvent loadEvent) {
            setInletModified(false);
        }
    }

    private class ProfileAction extends AbstractAction {
        ProfileAction() {
            super(DataModel.getDefault().getCaption("SYS_PARAMETER"), null);

            if (!java.beans.Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON,
                              new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/parameter.png")));
            }
            this.putValue(Action.SHORT_DESCRIPTION,
                          DataModel.getDefault().getCaption("SYS_PARAMETER"));
        }

        /**
         * Mirrors CodeAction for the parameter card. The code toggle is cleared so only one inlet
         * is selected, and the unitpfpanel card is shown while the profile toggle is on.
         */
        public void actionPerformed(ActionEvent e) {
            if (SysDomainFrame.this.codeToggle.isSelected())
                SysDomainFrame.this.codeToggle.setSelected(false);
            SysDomainFrame.this.contentPane.setRightComponent(null);
            if (SysDomainFrame.this.profileToggle.isSelected()) {
                SysDomainFrame.this.inletPanel.setVisible(true);
                SysDomainFrame.this.inletCardLayout.show(SysDomainFrame.this.inletPanel,
                        "unitpfpanel");
                SysDomainFrame.this.contentPane.setRightComponent(SysDomainFrame.this.inletPanel);
            } else
                SysDomainFrame.this.inletPanel.setVisible(false);
            if (SysDomainFrame.this.inletPanel.isVisible())
                SysDomainFrame.this.contentPane.setRightComponent(SysDomainFrame.this.inletPanel);
            SysDomainFrame.this.mainPane.resetToPreferredSizes();
            SysDomainFrame.this.showInletStatus();
            SysDomainFrame.this.pack();
        }
    }

    private class MasterDataSetSaCodeColumnChangeListener extends
            ColumnChangeAdapter {
        /**
         * Validates an SA code against personnel of type US for this row's UNIT_ID. An empty code
         * nulls the SA columns. A match fills SA_ID and SA_NAME and rewrites the code to
         * PRSNL_CODE. A failure is reported against saCodeField.
         */
        public void validate(DataSet dataSet, Column column, Variant variant) {
            // Skipped during the unit copy, so SA values taken from an existing unit record are
            // kept without a lookup.
            if (suppressColumnChange)
                return;
            if (variant.getString().length() == 0) {
                variant.setNull(Variant.ASSIGNED_NULL);
                dataSet.setAssignedNull("SA_ID");
                dataSet.setAssignedNull("SA_NUM");
                dataSet.setAssignedNull("SA_NAME");
                return;
            }
            VariantHolder dataHolder = new VariantHolder();
            dataHolder.value = new TransientRecordSet();
            VariantHolder messageHolder = new VariantHolder();
            try {
                boolean exactMatch = true;
                // Scoped by the row's UNIT_ID, unlike the LM lookup, which passes null.
                if (!SysPersonnelHelper.get(dataSet.getBigDecimal("UNIT_ID"),
                                            variant.toString(), "US", exactMatch,
                                            SysDomainFrame.this, dataHolder,
                                            messageHolder))
                    throw new Exception((String) messageHolder.value);
                RecordSet prsnlRs = (RecordSet) dataHolder.value;
                dataSet.setBigDecimal("SA_ID",
                                      prsnlRs.getRecord(0).getField("PRSNL_ID").
                                      getNumber());
                dataSet.setString("SA_NAME",
                                  prsnlRs.getRecord(0).getField("FULL_NAME").
                                  getString());
                variant.setString(prsnlRs.getRecord(0).getField("PRSNL_CODE").
                                  getString());
            } catch (Exception ex) {
                throw new DataAwareException(1004,
                                             ex.getMessage(),
                                             column,
                                             SysDomainFrame.this.saCodeField);
            }
        }
    }

    private class MasterDataSetSaCodeColumnCustomEditListener implements
            ColumnCustomEditListener {
        public MasterDataSetSaCodeColumnCustomEditListener() {
        }
        public Variant customEdit(DataSet dataSet, Column column) {
            // The dialog is scoped by the row's UNIT_ID, while the LM dialog uses OWNER_ID from
            // the environment.
            RecordSet prsnlRs = SysOwnerPersonnelSelectDialog.select(
                    SysDomainFrame.this, dataSet.getBigDecimal("UNIT_ID"),
                    "US", null, false, true);
            Variant variant = null;
            if (prsnlRs != null) {
                variant = new Variant(Variant.STRING);
                variant.setString(prsnlRs.getRecord(0).getField("PRSNL_CODE").
                                  getString());
            }
            return variant;
        }
    }

    private class UnitCodeDataSetNavigationListener implements
            NavigationListener {
        /**
         * Each move in the code type list drops the current details without saving and starts a
         * load for the new code type. showInletStatus disables the code type table while inlet
         * edits are pending, so choosing a row in the table cannot discard unsaved details.
         */
        public void navigated(NavigationEvent navigationEvent) {
            if (suppressCodeNavigation)
                return;
            // ignores all pending changes
            codeDetailDataSet.empty();
            class ListCodeWorker implements WireWorker.Worker {
                BigDecimal unitId;
                String codeType;
                public ListCodeWorker(BigDecimal unitId, String codeType) {
                    this.unitId = unitId;
                    this.codeType = codeType;
                }

                public Object work() throws Throwable {
                    VariantHolder messageHolder = new VariantHolder();
                    VariantHolder dataHolder = new VariantHolder();
                    dataHolder.value = new TransientRecordSet();
                    SysUnitCode bean = (SysUnitCode) (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(SysUnitCode.class);
                    if (!bean.list(this.unitId, this.codeType, dataHolder, messageHolder))
                        throw new RemoteException((String) messageHolder.value);
                    return dataHolder.value;
                }
            }
            // The unit id and code type are captured when the worker is created, before
            // visibleWorker starts it.
            visibleWorker.setWorker(new ListCodeWorker(masterDataSet.getBigDecimal("UNIT_ID"), unitCodeDataSet.getString("CODE_TYPE")));
            class ListCodeHook implements WireWorker.Hook {
                public void hook(Object data) {
                    visibleWorker.setHook(null);
                    visibleWorker.setCorrector(null);
                    visibleWorker.setResumer(null);
                    // The hook loads the returned record set into the details and refreshes the
                    // status. The corrector and resumer only clear the handlers and refresh the
                    // status, which leaves the details empty.
                    DataSetHelper.loadFromRecordSet(codeDetailDataSet,
                                                    (RecordSet) data);
                    showStatus();
                }
            }
            visibleWorker.setHook(new ListCodeHook());
            class ListCodeCorrector implements WireWorker.Corrector {
                public void correct(Throwable t) {
                    visibleWorker.setHook(null);
                    visibleWorker.setCorrector(null);
                    visibleWorker.setResumer(null);
                    showStatus();
                }
            }
            visibleWorker.setCorrector(new ListCodeCorrector());
            class ListCodeResumer implements WireWorker.Resumer {
                public void resume() {
                    visibleWorker.setHook(null);
                    visibleWorker.setCorrector(null);
                    visibleWorker.setResumer(null);
                    showStatus();
                }
            }
            visibleWorker.setResumer(new ListCodeResumer());
            visibleWorker.start();
        }
    }

    private class RefreshCodeAction extends AbstractAction {
        public RefreshCodeAction() {
            super(DataModel.getDefault().getCaption("REFRESH"), null);

            if (!java.beans.Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON,
                              new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/refresh.png")));
            }

            this.putValue(Action.SHORT_DESCRIPTION,
                          DataModel.getDefault().getCaption("REFRESH"));
        }

        /**
         * Reloads the code type list on visibleWorker. It returns at once while another
         * visibleWorker job is running, so a call from listInlet does nothing while a detail load
         * or save is still in progress.
         */
        public void actionPerformed(ActionEvent actionEvent) {
            // ignores all pending changes
            if (!visibleWorker.isIdle())
                return;

            visibleWorker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    VariantHolder dataHolder = new VariantHolder();
                    VariantHolder messageHolder = new VariantHolder();
                    dataHolder.value = new TransientRecordSet();
                    SysCode codeBean = (SysCode) (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(SysCode.class);
                    HashMap context = new HashMap();
                    // only code types maintained per unit
                    ConditionTree f = new ConditionTree();
                    // The filter is an AND node with one leaf, UNIT_IDP equal to T, and it is sent
                    // to SysCode.list under the context key filter.
                    f.setRoot(new ConditionJointNode("AND"));
                    ConditionLeafNode l = new ConditionLeafNode("UNIT_IDP", 22, "=");
                    l.setString("T");
                    f.addChildLast(f.getRoot(), l);
                    context.put("filter", f);
                    if (!codeBean.list(context, dataHolder, messageHolder))
                        throw new RemoteException((String)messageHolder.value);
                    return dataHolder.value;
                }
            });
            visibleWorker.setHook(new WireWorker.Hook() {
                public void hook(Object data) {
                    visibleWorker.setHook(null);
                    visibleWorker.setCorrector(null);
                    visibleWorker.setResumer(null);
                    // The list is emptied first and then loaded. first() then makes the first code
                    // type current, and its CODE_TYPE is what the detail load and save use.
                    unitCodeDataSet.empty();
                    DataSetHelper.loadFromRecordSet(unitCodeDataSet,
                                                    (RecordSet) data);
                    unitCodeDataSet.first();
                    SysDomainFrame.this.showStatus();
                }
            });
            visibleWorker.start();
        }
    }

    private class CodeDetailClearAction extends AbstractAction {
        public CodeDetailClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

            if (!java.beans.Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON,
                              new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
            }
            this.putValue(Action.SHORT_DESCRIPTION,
                          DataModel.getDefault().getCaption("CLEAR_LINES"));
        }

        /**
         * Removes all detail rows of the current code type locally, with the same worker and
         * empty-set guards as delete. The removals reach the server only when the code details are
         * saved.
         */
        public void actionPerformed(ActionEvent actionEvent) {
            if (!worker.isIdle())
                return;
            DataSet dataSet = codeDetailTable.getDataSet() !=
                              null ? codeDetailTable.getDataSet() :
                              codeDetailDataSet;
            if (!dataSet.isOpen() || (dataSet.isEmpty() && !dataSet.isEditingNewRow()))
                return;
            // make modification
            dataSet.deleteAllRows();
        }
    }

    private class ThisInternalFrameListener extends InternalFrameAdapter {
        public ThisInternalFrameListener() {
        }

        @Override
        public void internalFrameClosing(InternalFrameEvent e) {
            // When this frame starts closing, every frame in openChildFrames is closed and
            // disposed. An exception from one frame is ignored, so the remaining frames are still
            // processed.
            if (openChildFrames.size() == 0)
                return;
            else {
                for (int i = 0; i < openChildFrames.size(); ++i) {
                    JInternalFrame openFrame = openChildFrames.get(i);
                    try {
                        openFrame.setClosed(true);
                        openFrame.dispose();
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }

}
