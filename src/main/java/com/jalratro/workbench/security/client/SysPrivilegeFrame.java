/*
 * Provides a desktop editor for system privileges: a main list of privilege rows plus a side panel
 * that shows, for the current privilege, its assigned roles, its dependent privileges, or the
 * users or units that hold it. Each side view is a StorageDataSet fed by a RecordSetProvider over
 * a small reader bean that calls a remote service with the current PRIV_ID. The roles and
 * dependencies views also save through a DeltaRecordSetResolver into the same bean's write method.
 * Load, store, edit and change listeners keep an inlet-modified flag in step, and showInletStatus
 * turns that flag, the permissions and the row counts into button states. Four toggle actions make
 * the views mutually exclusive: each switches off the other providers before it refreshes its own.
 */
package com.jalratro.workbench.security.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.ItemListDescriptor;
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
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientdataset.DeltaRecordSetResolver;
import com.jalratro.workbench.clientdataset.DeltaRecordSetWriter;
import com.jalratro.workbench.clientdataset.RecordSetProvider;
import com.jalratro.workbench.clientdataset.RecordSetReader;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysPhraseHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.intf.SysPrivilege;
import com.jalratro.workbench.security.intf.SysPrivilegeDependency;
import com.jalratro.workbench.security.intf.SysPrivilegeRole;
import com.jalratro.workbench.security.intf.SysRole;
import com.jalratro.workbench.security.intf.SysUnitPa;
import com.jalratro.workbench.security.intf.SysUserPa;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;

/**
 * Builds on SingleDataSetFrame, whose dataSet holds the privilege list and whose inletPanel,
 * mainPane and worker this class fills in and drives. The roles view keeps two lists in step.
 * selRoleDataSet holds the roles assigned to the privilege and is loaded and saved remotely.
 * unselRoleDataSet holds every role in allRolesDataSet that is not in the selected list and lives
 * only on the client.
 */
public class SysPrivilegeFrame extends SingleDataSetFrame {
    /**
     * Phrase list for the PRIV_TYPE item list on the main grid, loaded once in prepared.
     */
    private StorageDataSet typeDataSet;

    private JLabel privDepCountLabel;

    private JLabel privDepCountCaption;

    private JPanel privDepCountPanel;

    private JPanel privDepFooterLeftPanel;

    private JdbTable privDepTable;

    private TableScrollPane privDepScrollPane;

    private JButton cancelDepButton;

    private JButton savePrivDepButton;

    private JButton clearDepButton;

    private JButton deleteDepButton;

    private JButton newDepButton;

    private JToolBar privDepToolBar;

    private JPanel privDepFooterPanel;

    private JPanel privDepCenterPanel;

    private JLabel selRoleCountCaption;

    private JLabel unselRoleCountCaption;

    private JLabel selRoleCountLabel;

    private JLabel unselRoleCountLabel;

    private JPanel unselRoleFooterPanel;

    private JPanel selRoleFooterPanel;

    private JdbTable unselRoleTable;

    private TableScrollPane unselRoleScrollPane;

    private JdbTable selRoleTable;

    private TableScrollPane selRoleScrollPane;

    private JButton unselectAllButton;

    private JButton unselectOneButton;

    private JButton selectAllButton;

    private JButton selectOneButton;

    private JPanel unselRolePanel;

    private JPanel roleTransferButtonsPanel;

    private JPanel selRolePanel;

    private JPanel rolesSplitPanel;

    private JButton cancelRoleButton;

    private JButton saveRoleButton;

    private JToolBar roleToolBar;

    private JPanel roleCenterPanel;

    private JPanel privDepPanel;

    private JPanel rolePanel;

    private JToggleButton privDepToggle;

    private JToggleButton roleToggle;

    /**
     * Local copy of every role, loaded once in prepared; rebuildUnselectedRoles uses it as the
     * full set to subtract the selected roles from.
     */
    private StorageDataSet allRolesDataSet;

    /**
     * Scope codes used by the pick list that turns PRIV_SCP into its description column.
     */
    private StorageDataSet scpCodeDataSet;

    /**
     * Client-only complement of selRoleDataSet; it has no provider or resolver, so its contents
     * only change through rebuildUnselectedRoles and the transfer actions.
     */
    private StorageDataSet unselRoleDataSet;

    /**
     * Roles assigned to the current privilege; reads and writes go through privRoleProvider and
     * privRoleResolver.
     */
    private StorageDataSet selRoleDataSet;

    private StorageDataSet privDepDataSet;

    /**
     * Switches the inlet panel between the four named cards; each toggle action shows its card by
     * the panel's name string.
     */
    private CardLayout inletCardLayout;

    private JToggleButton usersToggle;

    private JToggleButton unitsToggle;

    private JPanel usersByPrivilegePanel;

    private TableScrollPane usersScrollPane;

    private JdbTable usersTable;

    private StorageDataSet usersDataSet;

    private JPanel unitsByPrivilegePanel;

    private TableScrollPane unitsScrollPane;

    private JdbTable unitsTable;

    private StorageDataSet unitsDataSet;

    private JCheckBox manualInputCheck;

    private JButton newRoleButton;

    private JButton deleteRoleButton;

    private JButton clearRoleButton;

    /**
     * The view and modify flags below are all copied from the base permissions in checkPrivileges
     * and gate the toggle actions and the role editing buttons.
     */
    private boolean canViewRole;

    private boolean canViewPrivDep;

    private boolean canModifyRole;

    private boolean canViewUsers;

    private boolean canViewUnits;

    /**
     * Becomes true once the unselected list has been rebuilt from the selected list. A save in
     * manual mode sets it back to false, so the next switch out of manual mode rebuilds that list.
     */
    private boolean rolesLoaded = false;

    /**
     * Action objects are created during field initialization, before initComponents binds them to
     * buttons and toggles.
     */
    private PrivRoleAction privRoleAction = new PrivRoleAction();

    private NewRoleAction newRoleAction = new NewRoleAction();

    private SaveRoleAction saveRoleAction = new SaveRoleAction();

    private CancelRoleAction cancelRoleAction = new CancelRoleAction();

    private DeleteRoleAction deleteRoleAction = new DeleteRoleAction();

    private ClearRoleAction clearRoleAction = new ClearRoleAction();

    private SelOneAction selectOneAction = new SelOneAction();

    private SelAllAction selectAllAction = new SelAllAction();

    private DelOneAction unselectOneAction = new DelOneAction();

    private DelAllAction unselectAllAction = new DelAllAction();

    private PrivDepAction privDepAction = new PrivDepAction();

    private SavePrivAction savePrivDepAction = new SavePrivAction();

    private CancelPrivAction cancelPrivDepAction = new CancelPrivAction();

    private NewDepAction newDepAction = new NewDepAction();

    private DelDepAction deleteDepAction = new DelDepAction();

    private DelAllDepAction clearDepAction = new DelAllDepAction();

    private UsersByPrivilegeAction usersByPrivilegeAction = new UsersByPrivilegeAction();

    private UnitsByPrivilegeAction unitsByPrivilegeAction = new UnitsByPrivilegeAction();

    private PrivRoleBean privRoleBean = new PrivRoleBean();

    /**
     * this.worker is an inherited field, and superclass initialization completes before these
     * initializers run. Each provider/resolver pair shares one bean, so reads and writes for a
     * view go through the same remote service.
     */
    private RecordSetProvider privRoleProvider = new RecordSetProvider(
            this.privRoleBean, this.worker);

    private DeltaRecordSetResolver privRoleResolver = new DeltaRecordSetResolver(
            this.privRoleBean, this.worker);

    private PrivDepBean privDepBean = new PrivDepBean();

    private RecordSetProvider privDepProvider = new RecordSetProvider(
            this.privDepBean, this.worker);

    private DeltaRecordSetResolver privDepResolver = new DeltaRecordSetResolver(
            this.privDepBean, this.worker);

    /**
     * The users and units views are read-only, so they get a provider but no resolver.
     */
    private UsersByPrivilegeBean usersByPrivilegeBean = new UsersByPrivilegeBean();

    private RecordSetProvider usersByPrivilegeProvider = new RecordSetProvider(
            this.usersByPrivilegeBean, this.worker);

    private unitsByPrivilegeBean unitsByPrivilegeBean = new unitsByPrivilegeBean();

    private RecordSetProvider unitsByPrivilegeProvider = new RecordSetProvider(
            this.unitsByPrivilegeBean, this.worker);

    /**
     * Builds the component tree and packs the frame. A failure in initComponents is only printed,
     * and pack still runs on whatever was built before the exception.
     */
    public SysPrivilegeFrame() {
        setBounds(0, 0, 600, 400);
        try {
            this.initComponents();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        this.pack();
    }

    /**
     * Declares PRIV_ID as both key and unique column of the main list. It returns three record
     * sets in a fixed order: scope codes, type phrases, all roles. prepared unpacks them by the
     * same index positions, so the two methods must change together.
     */
    protected Object prepareData() throws Exception {
        this.entityClass = com.jalratro.workbench.security.intf.SysPrivilege.class;
        this.keyColumns = new String[] {"PRIV_ID"};
        this.uniqueColumns = new String[] {"PRIV_ID"};

        RecordSet rsets[] = new RecordSet[3];
        rsets[0] = SysCodeHelper.getRecordSet("PRIV_SCP");
        rsets[1] = SysPhraseHelper.getRecordSet("PRIV_TYPE");
        // Remote role list with no filter argument; see fetchRoleRecordSet.
        rsets[2] = (RecordSet)this.fetchRoleRecordSet();
        return rsets;
    }

    /**
     * Loads the lookup and all-roles datasets, then enables each side-view toggle from its
     * permission flag. allRolesDataSet is loaded with the extra false/null arguments, unlike the
     * two lookup sets.
     */
    protected void prepared(Object result) {
        RecordSet rsets[] = (RecordSet[])result;
        DataSetHelper.loadFromRecordSet(this.scpCodeDataSet, rsets[0]);
        DataSetHelper.loadFromRecordSet(this.typeDataSet, rsets[1]);
        DataSetHelper
                .loadFromRecordSet(this.allRolesDataSet, rsets[2], false, null);

        this.privRoleAction.setEnabled(this.canViewRole);
        this.privDepAction.setEnabled(this.canViewPrivDep);
        this.usersByPrivilegeAction.setEnabled(this.canViewUsers);
        this.unitsByPrivilegeAction.setEnabled(this.canViewUnits);
    }

    /**
     * Asks the security helper for four privilege codes, reusing one message holder for every
     * call. The side-view and role-editing flags are then derived only from canView and canModify,
     * so viewing roles, dependencies, users and units always needs the same right.
     */
    protected void checkPrivileges() throws Exception {
        VariantHolder msg = new VariantHolder();

        this.canView = com.jalratro.workbench.security.client.SysUserPaHelper
                .validate(null, "SYS_PRIVILEGE_VIEW",
                        com.jalratro.workbench.types.Global.UNKNOWN_ID, msg);
        this.canInsert = com.jalratro.workbench.security.client.SysUserPaHelper
                .validate(null, "SYS_PRIVILEGE_ADD",
                        com.jalratro.workbench.types.Global.UNKNOWN_ID, msg);
        this.canModify = com.jalratro.workbench.security.client.SysUserPaHelper
                .validate(null, "SYS_PRIVILEGE_MODIFY",
                        com.jalratro.workbench.types.Global.UNKNOWN_ID, msg);
        this.canDelete = com.jalratro.workbench.security.client.SysUserPaHelper
                .validate(null, "SYS_PRIVILEGE_DELETE",
                        com.jalratro.workbench.types.Global.UNKNOWN_ID, msg);
        this.canViewRole = this.canView;
        this.canViewPrivDep = this.canView;
        this.canModifyRole = this.canModify;
        this.canViewUsers = this.canView;
        this.canViewUnits = this.canView;
    }

    /**
     * Rejects a row with an empty PRIV_ID or PRIV_SCP before it is posted, pointing the
     * ColumnRequiredException at the offending column in the list table.
     */
    protected void validateData(ReadWriteRow data, ReadRow oldData)
            throws Exception {
        if (data.getString("PRIV_ID").length() == 0) {
            throw new ColumnRequiredException(data.getColumn("PRIV_ID"),
                    this.listTable);
        }
        if (data.getString("PRIV_SCP").length() == 0) {
            throw new ColumnRequiredException(data.getColumn("PRIV_SCP"),
                    this.listTable);
        }
    }

    /**
     * Installs a one-shot cleaner on the worker. It removes itself first and then refreshes the
     * status, so the status updates once after the queued work. Only the view whose toggle is
     * selected is refreshed; hidden views keep their old data until their toggle runs.
     */
    protected boolean listInlet() {
        this.worker.setCleaner(new WireWorker.Cleaner() {
            public void clean() {
                SysPrivilegeFrame.this.worker.setCleaner(null);
                SysPrivilegeFrame.this.showStatus();
            }
        });

        if (this.roleToggle.isSelected()) {
            this.selRoleDataSet.refresh();
        }
        if (this.privDepToggle.isSelected()) {
            this.privDepDataSet.refresh();
        }
        if (this.usersToggle.isSelected()) {
            this.usersDataSet.refresh();
        }
        if (this.unitsToggle.isSelected()) {
            this.unitsDataSet.refresh();
        }
        return false;
    }

    /**
     * Empties every side dataset, including the client-only unselected list, so no rows from the
     * previous privilege stay visible.
     */
    protected void clearInlet() {
        this.selRoleDataSet.empty();
        this.unselRoleDataSet.empty();
        this.privDepDataSet.empty();
        this.usersDataSet.empty();
        this.unitsDataSet.empty();
    }

    /**
     * Saves dependencies first and then roles, each through its resolver. The one-shot cleaner
     * refreshes the status once the worker finishes. A dataset with nothing pending is still asked
     * to save.
     */
    protected boolean flushInlet() {
        this.worker.setCleaner(new WireWorker.Cleaner() {
            public void clean() {
                SysPrivilegeFrame.this.worker.setCleaner(null);
                SysPrivilegeFrame.this.showStatus();
            }
        });

        this.privDepDataSet.saveChanges();
        this.selRoleDataSet.saveChanges();
        return false;
    }

    /**
     * After the base status, each side-view action is enabled only when the list has rows, has no
     * unsaved edits, and the matching view flag is set. The second call for each action sets that
     * final value.
     */
    protected void showStatus() {
        super.showStatus();

        boolean ready = !this.dataSet.isEmpty() && !this.isModified();
        this.privDepAction.setEnabled(!ready || !this.canViewPrivDep);
        this.privDepAction.setEnabled(ready && this.canViewPrivDep);
        this.privRoleAction.setEnabled(!ready || !this.canViewRole);
        this.privRoleAction.setEnabled(ready && this.canViewRole);
        this.usersByPrivilegeAction.setEnabled(!ready || !this.canViewUsers);
        this.usersByPrivilegeAction.setEnabled(ready && this.canViewUsers);
        this.unitsByPrivilegeAction.setEnabled(!ready || !this.canViewUnits);
        this.unitsByPrivilegeAction.setEnabled(ready && this.canViewUnits);
    }

    /**
     * Computes every inlet button state from the modified flags, the role permission and the row
     * counts. The status refresh in the edit and load listeners calls this after each change.
     */
    protected void showInletStatus() {
        // The new-dependency button needs a current privilege to attach to, so an empty main list
        // disables it.
        if (this.dataSet.getRowCount() == 0) {
            this.newDepButton.setEnabled(false);
        } else {
            this.newDepButton.setEnabled(true);
        }
        // While the main list has unsaved edits, or the user may not modify roles, every editing
        // and transfer button in both editable views is switched off. The early return skips all
        // the finer rules below, including the manual-mode and row-count checks.
        if (this.isModified() || !this.canModifyRole) {
            this.unselectOneButton.setEnabled(false);
            this.unselectAllButton.setEnabled(false);
            this.selectOneButton.setEnabled(false);
            this.selectAllButton.setEnabled(false);
            this.savePrivDepButton.setEnabled(false);
            this.cancelDepButton.setEnabled(false);
            this.saveRoleButton.setEnabled(false);
            this.cancelRoleButton.setEnabled(false);
            this.newDepButton.setEnabled(false);
            this.deleteDepButton.setEnabled(false);
            this.clearDepButton.setEnabled(false);
            return;
        }
        // A transfer button is only enabled when its source list has rows. For example, with 3
        // selected and 0 unselected roles, the two unselect buttons are enabled and the two select
        // buttons are not.
        if (this.selRoleDataSet.getRowCount() == 0) {
            this.unselectOneButton.setEnabled(false);
            this.unselectAllButton.setEnabled(false);
        } else {
            this.unselectOneButton.setEnabled(true);
            this.unselectAllButton.setEnabled(true);
        }
        if (this.unselRoleDataSet.getRowCount() == 0) {
            this.selectOneButton.setEnabled(false);
            this.selectAllButton.setEnabled(false);
        } else {
            this.selectOneButton.setEnabled(true);
            this.selectAllButton.setEnabled(true);
        }
        if (this.privDepDataSet.getRowCount() == 0) {
            this.clearDepButton.setEnabled(false);
            this.deleteDepButton.setEnabled(false);
        } else {
            this.clearDepButton.setEnabled(true);
            this.deleteDepButton.setEnabled(true);
        }

        // Manual mode cannot be left while it has unsaved inlet changes, because leaving it
        // rebuilds the unselected list from the selected one.
        if (this.manualInputCheck.isSelected() && this.isInletModified()) {
            this.manualInputCheck.setEnabled(false);
        } else {
            this.manualInputCheck.setEnabled(true);
        }
        // The separator following the cancel button is only shown in manual input mode
        this.roleToolBar.getComponent(this.roleToolBar
                .getComponentIndex(this.cancelRoleButton) + 1).setVisible(
                this.manualInputCheck.isSelected());
        // Direct add, delete and clear of role lines exist only in manual mode; otherwise roles
        // move between the two lists with the transfer buttons.
        this.newRoleButton.setVisible(this.manualInputCheck.isSelected());
        this.deleteRoleButton.setVisible(this.manualInputCheck.isSelected());
        this.clearRoleButton.setVisible(this.manualInputCheck.isSelected());
        this.deleteRoleButton.setEnabled(!this.selRoleDataSet.isEmpty());
        this.clearRoleButton.setEnabled(!this.selRoleDataSet.isEmpty());

        // Save and cancel in both views follow the single shared inlet-modified flag, so unsaved
        // dependency edits also enable the role save and cancel buttons.
        this.savePrivDepButton.setEnabled(this.isInletModified());
        this.cancelDepButton.setEnabled(this.isInletModified());

        this.saveRoleButton.setEnabled(this.isInletModified());
        this.cancelRoleButton.setEnabled(this.isInletModified());
        // Side-view toggles are locked while the inlet has unsaved changes, so the view cannot
        // change until those changes are saved or cancelled.
        this.privRoleAction.setEnabled(this.canViewRole
                && !this.isInletModified());
        this.privDepAction.setEnabled(this.canViewPrivDep
                && !this.isInletModified());
        this.usersByPrivilegeAction.setEnabled(this.canViewUsers
                && !this.isInletModified());
        this.unitsByPrivilegeAction.setEnabled(this.canViewUnits
                && !this.isInletModified());
        this.updateRowCounts();
    }

    /**
     * Writes the current row count of each list into its footer label; called at the end of
     * showInletStatus.
     */
    private void updateRowCounts() {
        this.selRoleCountLabel.setText(String.valueOf(this.selRoleDataSet
                .getRowCount()));
        this.unselRoleCountLabel.setText(String.valueOf(this.unselRoleDataSet
                .getRowCount()));
        this.privDepCountLabel.setText(String.valueOf(this.privDepDataSet
                .getRowCount()));
    }

    /**
     * Fetches every role through a SysRole stub on the default session, passing null as the filter
     * argument. The holder starts with an empty TransientRecordSet as its value. A false return
     * becomes a RemoteException that carries the server message from out_msg.
     */
    private Object fetchRoleRecordSet() throws RemoteException {
        VariantHolder out_rset = new VariantHolder();
        out_rset.value = new com.jalratro.econnect.dataformat.TransientRecordSet();

        VariantHolder out_msg = new VariantHolder();
        if (!((com.jalratro.workbench.security.intf.SysRole) new com.jalratro.econnect.rmi.RMIProxy(
                Consumer.getDefaultConsumer().getSession())
                .newStub(com.jalratro.workbench.security.intf.SysRole.class))
                .list(null, out_rset, out_msg)) {
            throw new RemoteException((String)out_msg.value);
        }
        return out_rset.value;
    }

    /**
     * Rebuilds the selectable list as all roles minus the selected ones. For example, with all
     * roles A, B, C and selected B, the unselected list is refilled with A, B, C, and B is then
     * located and deleted, leaving A and C. Each selected row is copied into the unselected row
     * buffer so locate searches with the same column layout, using the option value 32.
     */
    private void rebuildUnselectedRoles() {
        int rc = this.allRolesDataSet.getRowCount();
        DataRow tempRow = new DataRow(this.allRolesDataSet);
        DataRow tempSelRow = new DataRow(this.selRoleDataSet);
        DataRow tempUnselRow = new DataRow(this.unselRoleDataSet);

        this.unselRoleDataSet.empty();
        for (int i = 0; i < rc; i++) {
            this.allRolesDataSet.getDataRow(i, tempRow);
            tempRow.copyTo(tempUnselRow);
            this.unselRoleDataSet.addRow(tempUnselRow);
        }
        rc = this.selRoleDataSet.getRowCount();
        if (rc > 0) {
            for (int i = 0; i < rc; i++) {
                this.selRoleDataSet.getDataRow(i, tempSelRow);
                tempSelRow.copyTo(tempUnselRow);
                if (this.unselRoleDataSet.locate(tempUnselRow, 32)) {
                    this.unselRoleDataSet.deleteRow();
                }
            }
        }
        // Merging on both lists makes the rebuilt state the new baseline, so the rows just added
        // and removed do not count as pending changes for save or cancel.
        this.selRoleDataSet.mergeChanges(true);
        this.unselRoleDataSet.mergeChanges(true);
        this.selRoleDataSet.first();
        this.unselRoleDataSet.first();
        this.rolesLoaded = true;
    }

    /**
     * Copies the current row of the source into a row buffer shaped like the target, appends it,
     * moves the target cursor onto the new last row, and deletes the source row. Both lists are
     * posted even when the source was empty, so any edit in progress is ended on each side.
     */
    private void moveOneRow(DataSet from, DataSet to) {
        DataRow dataRow0 = new DataRow(from);
        DataRow dataRow1 = new DataRow(to);

        if (from.getRowCount() > 0) {
            from.getDataRow(dataRow0);
            dataRow0.copyTo(dataRow1);
            to.addRow(dataRow1);
            to.last();
            from.deleteRow();
        }
        from.post();
        to.post();
    }

    /**
     * The source count is read once before the loop, so it runs exactly rc times. From the first
     * source row, each pass moves the row under the cursor and then advances. With an empty source
     * it does nothing.
     */
    private void moveAllRows(DataSet from, DataSet to) {
        int rc = from.getRowCount();
        if (rc > 0) {
            from.first();
            for (int i = 0; i < rc; i++) {
                this.moveOneRow(from, to);
                from.next();
            }
            return;
        }
    }

    /**
     * A fresh dependency load is the saved state, so the inlet is marked unmodified and the
     * buttons are recomputed.
     */
    private class PrivDepDataSetLoadListener implements LoadListener {
        public void dataLoaded(LoadEvent e) {
            SysPrivilegeFrame.this.setInletModified(false);
            SysPrivilegeFrame.this.showInletStatus();
        }
    }

    /**
     * A completed save clears the inlet-modified flag; buttons are recomputed elsewhere, for
     * example by the cleaner set in flushInlet.
     */
    private class PrivDepDataSetStoreListener implements StoreListener {
        public void dataStored(StoreEvent e) {
            SysPrivilegeFrame.this.setInletModified(false);
        }
    }

    /**
     * After the selected roles load, the unselected list must be rebuilt from them before the flag
     * is cleared; the rebuild's edits are then merged away in rebuildUnselectedRoles.
     */
    private class SelRoleDataSetLoadListener implements LoadListener {
        public void dataLoaded(LoadEvent e) {
            SysPrivilegeFrame.this.rebuildUnselectedRoles();
            SysPrivilegeFrame.this.setInletModified(false);
            SysPrivilegeFrame.this.showInletStatus();
        }
    }

    /**
     * In manual mode the saved selection may contain roles added by hand, so rolesLoaded is reset
     * and the next switch out of manual mode rebuilds the unselected list.
     */
    private class SelRoleDataSetStoreListener implements StoreListener {
        public void dataStored(StoreEvent e) {
            if (SysPrivilegeFrame.this.manualInputCheck.isSelected()) {
                SysPrivilegeFrame.this.rolesLoaded = false;
            }
            SysPrivilegeFrame.this.setInletModified(false);
        }
    }

    /**
     * Any start of an edit in the selected list counts as an unsaved inlet change.
     */
    private class SelRoleDataSetEditListener extends EditAdapter {
        public void modifying(DataSet dataSet) throws Exception {
            SysPrivilegeFrame.this.setInletModified(true);
        }
    }

    /**
     * Catches row adds and deletes in the selected list, for example from the transfer buttons,
     * that do not pass through the edit listener's modifying hook.
     */
    private class SelRoleDataSetDataChangeListener extends DataChangeAdapter {
        public void dataChanged(DataChangeEvent e) {
            // An emptied or freshly loaded list (DATA_CHANGED, nothing pending) is no change of
            // the user's.
            if (e.getID() == DataChangeEvent.DATA_CHANGED && !SysPrivilegeFrame.this.selRoleDataSet.changesPending()) return;
            SysPrivilegeFrame.this.setInletModified(true);
        }
    }

    /**
     * The unselected list is never saved, so its adds and deletes only need a button and count
     * refresh, not a change in the modified flag.
     */
    private class UnselRoleDataSetEditListener extends EditAdapter {
        public void added(DataSet dataSet) {
            SysPrivilegeFrame.this.showInletStatus();
        }

        public void deleted(DataSet dataSet) {
            SysPrivilegeFrame.this.showInletStatus();
        }
    }

    /**
     * Every edit, insert or delete of a dependency marks the inlet modified. Insert and delete
     * also refresh the buttons because the row count changed.
     */
    private class PrivDepDataSetEditListener extends EditAdapter {
        public void modifying(DataSet dataSet) {
            SysPrivilegeFrame.this.setInletModified(true);
        }

        public void inserted(DataSet dataSet) {
            SysPrivilegeFrame.this.setInletModified(true);
            SysPrivilegeFrame.this.showInletStatus();
        }

        public void deleted(DataSet dataSet) {
            SysPrivilegeFrame.this.setInletModified(true);
            SysPrivilegeFrame.this.showInletStatus();
        }
    }

    /**
     * Checks a newly entered dependency id. Clearing the id removes the whole row instead of
     * keeping an empty line. Otherwise the privilege is read remotely and its DESCRIPTION is
     * copied into the row. Any failure, including a false return from get, is turned into a
     * DataAwareException with code 1004, tied to the column and the dependency table so the grid
     * can report it.
     */
    private class PrivDepDataSetPrivIdColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant value) {
            if (value.getString().length() == 0) {
                dataSet.deleteRow();
                return;
            }
            SysPrivilege sysPrivilege = (SysPrivilege) new RMIProxy(Consumer
                    .getDefaultConsumer().getSession())
                    .newStub(SysPrivilege.class);
            VariantHolder out_rset = new VariantHolder();
            out_rset.value = new TransientRecordSet();

            VariantHolder out_msg = new VariantHolder();
            try {
                if (!sysPrivilege.get(value.getString(), out_rset, out_msg)) {
                    throw new Exception((String)out_msg.value);
                }
                // Reads the first record only; get is called with one id and the code uses just
                // record 0.
                dataSet.setString("DESCRIPTION", ((RecordSet)out_rset.value)
                        .getRecord(0).getField("DESCRIPTION").getString());
            } catch (Exception ex) {
                throw new DataAwareException(1004, ex
                                .getMessage(), column,
                        SysPrivilegeFrame.this.privDepTable);
            }
        }
    }

    /**
     * Applies only in manual mode. Without it, role rows arrive as full copies from the unselected
     * list and need no lookup. In manual mode an emptied id deletes the row. Otherwise the role is
     * read remotely and both DESCRIPTION and ROLE_TYPE, which are not editable, are filled from
     * its first record. Failures surface as DataAwareException 1004 on the selected-role table.
     */
    private class SelectedRoleDataSetRoleIdColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant value) {
            if (!SysPrivilegeFrame.this.manualInputCheck.isSelected()) {
                return;
            }
            if (value.getString().length() == 0) {
                dataSet.deleteRow();
                return;
            }
            SysRole sysRole = (SysRole) new RMIProxy(Consumer
                    .getDefaultConsumer().getSession()).newStub(SysRole.class);
            VariantHolder out_rset = new VariantHolder();
            out_rset.value = new TransientRecordSet();

            VariantHolder out_msg = new VariantHolder();
            try {
                if (!sysRole.get(value.getString(), out_rset, out_msg)) {
                    throw new Exception((String)out_msg.value);
                }
                RecordSet rset = (RecordSet)out_rset.value;
                dataSet.setString("DESCRIPTION", rset.getRecord(0).getField(
                        "DESCRIPTION").getString());
                dataSet.setString("ROLE_TYPE", rset.getRecord(0).getField(
                        "ROLE_TYPE").getString());
            } catch (Exception ex) {
                throw new DataAwareException(1004, ex
                                .getMessage(), column,
                        SysPrivilegeFrame.this.selRoleTable);
            }
        }
    }

    /**
     * Opens the custom editor for a dependency id by running a new instance of this frame's
     * inherited select with this frame as owner. The PRIV_ID of the first returned record becomes
     * the cell value, and the method returns null when select returns null.
     */
    private class PrivDepDataSetPrivIdColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet privs;
            if ((privs = new SysPrivilegeFrame().select(
                    SysPrivilegeFrame.this, null, false)) != null) {
                Variant v = new Variant(Variant.STRING);
                v.setString(privs.getRecord(0).getField("PRIV_ID").getString());
                return v;
            } else {
                return null;
            }
        }
    }

    /**
     * Same picker pattern for a role id, using a SysRoleFrame and taking ROLE_ID from the first
     * chosen record.
     */
    private class SelectedRoleDataSetRoleIdColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet roles;
            if ((roles = new SysRoleFrame().select(SysPrivilegeFrame.this,
                    null, false)) != null) {
                Variant v = new Variant(Variant.STRING);
                v.setString(roles.getRecord(0).getField("ROLE_ID").getString());
                return v;
            } else {
                return null;
            }
        }
    }

    /**
     * Toggle action for the roles view. Caption and tooltip come from the data model. The icon is
     * loaded from the classpath only outside design time.
     */
    private class PrivRoleAction extends AbstractAction {
        PrivRoleAction() {
            super(DataModel.getDefault().getCaption("SYS_ROLE"), null);
            if (!java.beans.Beans.isDesignTime()) {
                this
                        .putValue(
                                SMALL_ICON,
                                new ImageIcon(
                                        this
                                                .getClass()
                                                .getClassLoader()
                                                .getResource(
                                                        "com/jalratro/workbench/security/client/resources/buttons/role.png")));
            }
            this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "SYS_ROLE"));
        }

        /**
         * Keeps the four views exclusive: every other selected toggle is cleared and its provider
         * disabled, so hidden views stop reloading. Selecting shows the role card, enables the
         * provider and refreshes the selected roles, which fires the load listener that rebuilds
         * the unselected list. Deselecting hides the inlet panel, and the split pane's right side
         * is set to match before the frame is packed.
         */
        public void actionPerformed(ActionEvent e) {
            if (SysPrivilegeFrame.this.privDepToggle.isSelected()) {
                SysPrivilegeFrame.this.privDepToggle.setSelected(false);
                SysPrivilegeFrame.this.privDepProvider.setEnabled(false);
            }
            if (SysPrivilegeFrame.this.usersToggle.isSelected()) {
                SysPrivilegeFrame.this.usersToggle.setSelected(false);
                SysPrivilegeFrame.this.usersByPrivilegeProvider
                        .setEnabled(false);
            }
            if (SysPrivilegeFrame.this.unitsToggle.isSelected()) {
                SysPrivilegeFrame.this.unitsToggle.setSelected(false);
                SysPrivilegeFrame.this.unitsByPrivilegeProvider
                        .setEnabled(false);
            }

            if (SysPrivilegeFrame.this.roleToggle.isSelected()) {
                SysPrivilegeFrame.this.inletCardLayout.show(
                        SysPrivilegeFrame.this.inletPanel, "rolePanel");
                SysPrivilegeFrame.this.privRoleProvider.setEnabled(true);
                SysPrivilegeFrame.this.selRoleDataSet.refresh();
                SysPrivilegeFrame.this.inletPanel.setVisible(true);
            } else {
                SysPrivilegeFrame.this.inletPanel.setVisible(false);
            }
            if (SysPrivilegeFrame.this.inletPanel.isVisible()) {
                SysPrivilegeFrame.this.mainPane
                        .setRightComponent(SysPrivilegeFrame.this.inletPanel);
            } else {
                SysPrivilegeFrame.this.mainPane.setRightComponent(null);
            }
            SysPrivilegeFrame.this.pack();
        }
    }

    /**
     * Toggle action for the dependencies view, built like the roles action.
     */
    private class PrivDepAction extends AbstractAction {
        PrivDepAction() {
            super(DataModel.getDefault().getCaption("DEPENDENCE"), null);
            if (!java.beans.Beans.isDesignTime()) {
                this
                        .putValue(
                                SMALL_ICON,
                                new ImageIcon(
                                        this
                                                .getClass()
                                                .getClassLoader()
                                                .getResource(
                                                        "com/jalratro/workbench/security/client/resources/buttons/dependency.png")));
            }
            this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "DEPENDENCE"));
        }

        /**
         * Same exclusive switching as the roles action. Here the right side of the split pane is
         * cleared before the card changes, and the card is picked by the name "pivdeppanel" given
         * to the dependency panel in initComponents.
         */
        public void actionPerformed(ActionEvent e) {
            if (SysPrivilegeFrame.this.roleToggle.isSelected()) {
                SysPrivilegeFrame.this.roleToggle.setSelected(false);
                SysPrivilegeFrame.this.privRoleProvider.setEnabled(false);
            }
            if (SysPrivilegeFrame.this.usersToggle.isSelected()) {
                SysPrivilegeFrame.this.usersToggle.setSelected(false);
                SysPrivilegeFrame.this.usersByPrivilegeProvider
                        .setEnabled(false);
            }
            if (SysPrivilegeFrame.this.unitsToggle.isSelected()) {
                SysPrivilegeFrame.this.unitsToggle.setSelected(false);
                SysPrivilegeFrame.this.unitsByPrivilegeProvider
                        .setEnabled(false);
            }

            SysPrivilegeFrame.this.mainPane.setRightComponent(null);
            if (SysPrivilegeFrame.this.privDepToggle.isSelected()) {
                SysPrivilegeFrame.this.inletCardLayout.show(
                        SysPrivilegeFrame.this.inletPanel, "pivdeppanel");
                SysPrivilegeFrame.this.privDepProvider.setEnabled(true);
                SysPrivilegeFrame.this.privDepDataSet.refresh();
                SysPrivilegeFrame.this.inletPanel.setVisible(true);
            } else {
                SysPrivilegeFrame.this.inletPanel.setVisible(false);
            }
            if (SysPrivilegeFrame.this.inletPanel.isVisible()) {
                SysPrivilegeFrame.this.mainPane
                        .setRightComponent(SysPrivilegeFrame.this.inletPanel);
            } else {
                SysPrivilegeFrame.this.mainPane.setRightComponent(null);
            }
            SysPrivilegeFrame.this.pack();
        }
    }

    /**
     * Writes pending dependency changes through privDepResolver, that is PrivDepBean.write; the
     * store listener then clears the modified flag.
     */
    private class SavePrivAction extends AbstractAction {
        SavePrivAction() {
            super(DataModel.getDefault().getCaption("SAVE"), null);
            if (!java.beans.Beans.isDesignTime()) {
                this
                        .putValue(
                                SMALL_ICON,
                                new ImageIcon(
                                        this
                                                .getClass()
                                                .getClassLoader()
                                                .getResource(
                                                        "com/jalratro/workbench/resources/buttons/saveDetail.png")));
            }
            this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "SAVE"));
        }

        public void actionPerformed(ActionEvent e) {
            SysPrivilegeFrame.this.privDepDataSet.saveChanges();
        }
    }

    /**
     * cancel drops the row being edited, reset throws away the other unsaved dependency changes,
     * and the flag is cleared by hand because no store event follows.
     */
    private class CancelPrivAction extends AbstractAction {
        CancelPrivAction() {
            super(DataModel.getDefault().getCaption("CANCEL"), null);
            if (!java.beans.Beans.isDesignTime()) {
                this
                        .putValue(
                                SMALL_ICON,
                                new ImageIcon(
                                        this
                                                .getClass()
                                                .getClassLoader()
                                                .getResource(
                                                        "com/jalratro/workbench/resources/buttons/cancel.png")));
            }
            this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "CANCEL"));
        }

        public void actionPerformed(ActionEvent e) {
            SysPrivilegeFrame.this.privDepDataSet.cancel();
            SysPrivilegeFrame.this.privDepDataSet.reset();
            SysPrivilegeFrame.this.setInletModified(false);
        }
    }

    /**
     * Adds an empty role line in manual mode.
     */
    private class NewRoleAction extends AbstractAction {
        public NewRoleAction() {
            super(DataModel.getDefault().getCaption("NEW_LINE"), null);
            if (!java.beans.Beans.isDesignTime()) {
                this
                        .putValue(
                                SMALL_ICON,
                                new ImageIcon(
                                        this
                                                .getClass()
                                                .getClassLoader()
                                                .getResource(
                                                        "com/jalratro/workbench/resources/buttons/add.png")));
            }
            this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "NEW_LINE"));
        }

        /**
         * Does nothing while the table's dataset is closed or the worker is busy. The table's
         * dataset is the primary target and selRoleDataSet the fallback. Moving to the last row
         * before insertRow(false) appends the new line after it. The flag is set before the insert
         * so the status already shows a pending change.
         */
        public void actionPerformed(ActionEvent e) {
            if (!SysPrivilegeFrame.this.selRoleTable.getDataSet().isOpen()
                    || !SysPrivilegeFrame.this.worker.isIdle()) {
                return;
            }
            try {
                SysPrivilegeFrame.this.setInletModified(true);
                DataSet ds = SysPrivilegeFrame.this.selRoleTable.getDataSet();
                if (ds == null) {
                    ds = SysPrivilegeFrame.this.selRoleDataSet;
                }
                ds.last();
                ds.insertRow(false);
            } catch (DataSetException dse) {
                // A DataSetException goes to the registered DataExpress exception listeners with
                // the selected-role table as source; it is rethrown only when no listener is
                // registered.
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(
                            new ExceptionEvent(
                                    SysPrivilegeFrame.this.selRoleDataSet,
                                    SysPrivilegeFrame.this.selRoleTable, dse));
                } else {
                    throw dse;
                }
            }
        }
    }

    private class SaveRoleAction extends AbstractAction {
        SaveRoleAction() {
            super(DataModel.getDefault().getCaption("SAVE"), null);
            if (!java.beans.Beans.isDesignTime()) {
                this
                        .putValue(
                                SMALL_ICON,
                                new ImageIcon(
                                        this
                                                .getClass()
                                                .getClassLoader()
                                                .getResource(
                                                        "com/jalratro/workbench/resources/buttons/saveDetail.png")));
            }
            this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "SAVE"));
        }

        /**
         * Saves the selected roles remotely, then merges the unselected list so its local moves
         * become the new baseline and a later cancel does not undo them.
         */
        public void actionPerformed(ActionEvent e) {
            SysPrivilegeFrame.this.selRoleDataSet.saveChanges();
            SysPrivilegeFrame.this.unselRoleDataSet.mergeChanges(true);
        }
    }

    private class CancelRoleAction extends AbstractAction {
        CancelRoleAction() {
            super(DataModel.getDefault().getCaption("CANCEL"), null);
            if (!java.beans.Beans.isDesignTime()) {
                this
                        .putValue(
                                SMALL_ICON,
                                new ImageIcon(
                                        this
                                                .getClass()
                                                .getClassLoader()
                                                .getResource(
                                                        "com/jalratro/workbench/resources/buttons/cancel.png")));
            }
            this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "CANCEL"));
        }

        /**
         * Reverts both role lists, since a transfer changes both sides, and clears the flag
         * because a revert raises no store event.
         */
        public void actionPerformed(ActionEvent e) {
            SysPrivilegeFrame.this.selRoleDataSet.cancel();
            SysPrivilegeFrame.this.selRoleDataSet.reset();
            SysPrivilegeFrame.this.unselRoleDataSet.cancel();
            SysPrivilegeFrame.this.unselRoleDataSet.reset();

            SysPrivilegeFrame.this.setInletModified(false);
        }
    }

    private class DeleteRoleAction extends AbstractAction {
        public DeleteRoleAction() {
            super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
            if (!java.beans.Beans.isDesignTime()) {
                this
                        .putValue(
                                SMALL_ICON,
                                new ImageIcon(
                                        this
                                                .getClass()
                                                .getClassLoader()
                                                .getResource(
                                                        "com/jalratro/workbench/resources/buttons/delete.png")));
            }
            this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "DELETE_LINE"));
        }

        /**
         * Deletes the current role line, or every selected line in a multi-row selection. Nothing
         * happens while the worker is busy, or when the dataset is closed, or when it is empty and
         * no new row is being edited.
         */
        public void actionPerformed(ActionEvent e) {
            if (!SysPrivilegeFrame.this.worker.isIdle()) {
                return;
            }
            DataSet ds = SysPrivilegeFrame.this.selRoleTable.getDataSet();
            if (ds == null) {
                ds = SysPrivilegeFrame.this.selRoleDataSet;
            }
            if (!ds.isOpen() || (ds.isEmpty() && !ds.isEditingNewRow())) {
                return;
            }
            // Visible indexes shift as rows are deleted. For example, with rows 1 and 3 selected,
            // deleting row 1 turns the old row 3 into row 2. So every internal row id is collected
            // first, and the rows are then deleted by those ids.
            if (SysPrivilegeFrame.this.selRoleTable.getSelectedRowCount() > 1) {
                int index[] = SysPrivilegeFrame.this.selRoleTable
                        .getSelectedRows();
                long rows[] = new long[index.length];

                for (int i = 0; i < index.length; i++) {
                    ds.goToRow(index[i]);
                    rows[i] = ds.getInternalRow();
                }
                for (long row : rows) {
                    ds.goToInternalRow(row);
                    ds.deleteRow();
                }
            } else {
                ds.deleteRow();
            }
        }
    }

    private class ClearRoleAction extends AbstractAction {
        public ClearRoleAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
            if (!java.beans.Beans.isDesignTime()) {
                this
                        .putValue(
                                SMALL_ICON,
                                new ImageIcon(
                                        this
                                                .getClass()
                                                .getClassLoader()
                                                .getResource(
                                                        "com/jalratro/workbench/resources/buttons/clear.png")));
            }
            this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "CLEAR_LINES"));
        }

        /**
         * Deletes all role lines under the same busy and empty guards as the single delete. The
         * unselected list is not refilled here; rolesLoaded drives a rebuild only after a save in
         * manual mode.
         */
        public void actionPerformed(ActionEvent e) {
            if (!SysPrivilegeFrame.this.worker.isIdle()) {
                return;
            }
            DataSet ds = SysPrivilegeFrame.this.selRoleTable.getDataSet();
            if (ds == null) {
                ds = SysPrivilegeFrame.this.selRoleDataSet;
            }
            if (ds.isOpen() && (!ds.isEmpty() || ds.isEditingNewRow())) {
                ds.deleteAllRows();
            }
        }
    }

    /**
     * The transfer buttons use arrows as captions: "<" moves the current selectable role into the
     * selected list.
     */
    private class SelOneAction extends AbstractAction {
        SelOneAction() {
            super("<", null);
        }

        public void actionPerformed(ActionEvent e) {
            SysPrivilegeFrame.this.moveOneRow(
                    SysPrivilegeFrame.this.unselRoleDataSet,
                    SysPrivilegeFrame.this.selRoleDataSet);
        }
    }

    /**
     * ">" moves the current selected role back to the selectable list.
     */
    private class DelOneAction extends AbstractAction {
        DelOneAction() {
            super(">", null);
        }

        public void actionPerformed(ActionEvent e) {
            SysPrivilegeFrame.this.moveOneRow(
                    SysPrivilegeFrame.this.selRoleDataSet,
                    SysPrivilegeFrame.this.unselRoleDataSet);
        }
    }

    /**
     * "<<" moves every selectable role into the selected list.
     */
    private class SelAllAction extends AbstractAction {
        SelAllAction() {
            super("<<", null);
        }

        public void actionPerformed(ActionEvent e) {
            SysPrivilegeFrame.this.moveAllRows(
                    SysPrivilegeFrame.this.unselRoleDataSet,
                    SysPrivilegeFrame.this.selRoleDataSet);
        }
    }

    /**
     * ">>" moves every selected role back to the selectable list.
     */
    private class DelAllAction extends AbstractAction {
        DelAllAction() {
            super(">>", null);
        }

        public void actionPerformed(ActionEvent e) {
            SysPrivilegeFrame.this.moveAllRows(
                    SysPrivilegeFrame.this.selRoleDataSet,
                    SysPrivilegeFrame.this.unselRoleDataSet);
        }
    }

    /**
     * Appends an empty dependency line. The tooltip, like the icon, is set only outside design
     * time.
     */
    private class NewDepAction extends AbstractAction {
        NewDepAction() {
            super(DataModel.getDefault().getCaption("NEW"), null);
            if (!java.beans.Beans.isDesignTime()) {
                this
                        .putValue(
                                SMALL_ICON,
                                new ImageIcon(
                                        this
                                                .getClass()
                                                .getClassLoader()
                                                .getResource(
                                                        "com/jalratro/workbench/resources/buttons/addDetail.png")));
                this.putValue(SHORT_DESCRIPTION, DataModel.getDefault()
                        .getCaption("NEW"));
            }
        }

        /**
         * The modified flag is set before the open check, so it is set even when no row is added.
         */
        public void actionPerformed(ActionEvent e) {
            SysPrivilegeFrame.this.setInletModified(true);
            if (!SysPrivilegeFrame.this.privDepDataSet.isOpen()) {
                return;
            }
            SysPrivilegeFrame.this.privDepDataSet.insertRow(false);
        }
    }

    /**
     * Deletes the current dependency row; the edit listener marks the change and refreshes the
     * buttons.
     */
    private class DelDepAction extends AbstractAction {
        DelDepAction() {
            super(DataModel.getDefault().getCaption("DELETE"), null);
            if (!java.beans.Beans.isDesignTime()) {
                this
                        .putValue(
                                SMALL_ICON,
                                new ImageIcon(
                                        this
                                                .getClass()
                                                .getClassLoader()
                                                .getResource(
                                                        "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
                this.putValue(SHORT_DESCRIPTION, DataModel.getDefault()
                        .getCaption("DELETE"));
            }
        }

        public void actionPerformed(ActionEvent e) {
            if (!SysPrivilegeFrame.this.privDepDataSet.isOpen()) {
                return;
            }
            SysPrivilegeFrame.this.privDepDataSet.deleteRow();
        }
    }

    private class DelAllDepAction extends AbstractAction {
        DelAllDepAction() {
            super(DataModel.getDefault().getCaption("CLEAR"), null);
            if (!java.beans.Beans.isDesignTime()) {
                this
                        .putValue(
                                SMALL_ICON,
                                new ImageIcon(
                                        this
                                                .getClass()
                                                .getClassLoader()
                                                .getResource(
                                                        "com/jalratro/workbench/resources/buttons/clearDetail.png")));
            }
            this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "CLEAR"));
        }

        /**
         * Clears every dependency row of the current privilege locally; nothing reaches the server
         * until save.
         */
        public void actionPerformed(ActionEvent e) {
            if (!SysPrivilegeFrame.this.privDepDataSet.isOpen()) {
                return;
            }
            SysPrivilegeFrame.this.privDepDataSet.deleteAllRows();
        }
    }

    /**
     * Switches the roles view between transfer mode and manual mode. Manual mode hides the
     * selectable list and the transfer buttons and makes the selected table editable. Leaving
     * manual mode rebuilds the selectable list if rolesLoaded was reset and clears the modified
     * flag, so the rebuild does not count as a user change, then restores the two-list layout as
     * read-only.
     */
    private class PrivilegeManuallyInputCheckItemListener implements
            ItemListener {
        public void itemStateChanged(ItemEvent e) {
            if (SysPrivilegeFrame.this.manualInputCheck.isSelected()) {
                SysPrivilegeFrame.this.unselRolePanel.setVisible(false);
                SysPrivilegeFrame.this.roleTransferButtonsPanel
                        .setVisible(false);
                SysPrivilegeFrame.this.selRoleTable.setEditable(true);
            } else {
                if (!SysPrivilegeFrame.this.rolesLoaded) {
                    SysPrivilegeFrame.this.rebuildUnselectedRoles();
                    SysPrivilegeFrame.this.setInletModified(false);
                }
                SysPrivilegeFrame.this.unselRolePanel.setVisible(true);
                SysPrivilegeFrame.this.roleTransferButtonsPanel.setVisible(true);
                SysPrivilegeFrame.this.selRoleTable.setEditable(false);
            }
            SysPrivilegeFrame.this.showInletStatus();
        }
    }

    /**
     * Toggle action for the read-only list of users holding the current privilege.
     */
    private class UsersByPrivilegeAction extends AbstractAction {
        public UsersByPrivilegeAction() {
            super(DataModel.getDefault().getCaption("SYS_USER"));
            if (!java.beans.Beans.isDesignTime()) {
                this
                        .putValue(
                                SMALL_ICON,
                                new ImageIcon(
                                        this
                                                .getClass()
                                                .getClassLoader()
                                                .getResource(
                                                        "com/jalratro/workbench/resources/buttons/user.png")));
            }
            this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "SYS_USER"));
        }

        /**
         * Same exclusive switching as the other toggles, showing the users card and reloading the
         * users of the current PRIV_ID.
         */
        public void actionPerformed(ActionEvent e) {
            if (SysPrivilegeFrame.this.roleToggle.isSelected()) {
                SysPrivilegeFrame.this.roleToggle.setSelected(false);
                SysPrivilegeFrame.this.privRoleProvider.setEnabled(false);
            }
            if (SysPrivilegeFrame.this.privDepToggle.isSelected()) {
                SysPrivilegeFrame.this.privDepToggle.setSelected(false);
                SysPrivilegeFrame.this.privDepProvider.setEnabled(false);
            }
            if (SysPrivilegeFrame.this.unitsToggle.isSelected()) {
                SysPrivilegeFrame.this.unitsToggle.setSelected(false);
                SysPrivilegeFrame.this.unitsByPrivilegeProvider
                        .setEnabled(false);
            }
            SysPrivilegeFrame.this.mainPane.setRightComponent(null);
            if (SysPrivilegeFrame.this.usersToggle.isSelected()) {
                SysPrivilegeFrame.this.inletCardLayout
                        .show(SysPrivilegeFrame.this.inletPanel,
                                "usersByPrivilegePanel");
                SysPrivilegeFrame.this.usersByPrivilegeProvider.setEnabled(true);
                SysPrivilegeFrame.this.usersDataSet.refresh();
                SysPrivilegeFrame.this.inletPanel.setVisible(true);
            } else {
                SysPrivilegeFrame.this.inletPanel.setVisible(false);
            }
            if (SysPrivilegeFrame.this.inletPanel.isVisible()) {
                SysPrivilegeFrame.this.mainPane
                        .setRightComponent(SysPrivilegeFrame.this.inletPanel);
            } else {
                SysPrivilegeFrame.this.mainPane.setRightComponent(null);
            }
            SysPrivilegeFrame.this.pack();
        }
    }

    /**
     * Toggle action for the read-only list of units holding the current privilege.
     */
    private class UnitsByPrivilegeAction extends AbstractAction {
        public UnitsByPrivilegeAction() {
            super(DataModel.getDefault().getCaption("SYS_UNIT"));
            if (!java.beans.Beans.isDesignTime()) {
                this
                        .putValue(
                                SMALL_ICON,
                                new ImageIcon(
                                        this
                                                .getClass()
                                                .getClassLoader()
                                                .getResource(
                                                        "com/jalratro/workbench/resources/buttons/unit.png")));
            }
            this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "SYS_UNIT"));
        }

        /**
         * Same exclusive switching, showing the units card and reloading the units of the current
         * PRIV_ID.
         */
        public void actionPerformed(ActionEvent e) {
            if (SysPrivilegeFrame.this.roleToggle.isSelected()) {
                SysPrivilegeFrame.this.roleToggle.setSelected(false);
                SysPrivilegeFrame.this.privRoleProvider.setEnabled(false);
            }
            if (SysPrivilegeFrame.this.privDepToggle.isSelected()) {
                SysPrivilegeFrame.this.privDepToggle.setSelected(false);
                SysPrivilegeFrame.this.privDepProvider.setEnabled(false);
            }
            if (SysPrivilegeFrame.this.usersToggle.isSelected()) {
                SysPrivilegeFrame.this.usersToggle.setSelected(false);
                SysPrivilegeFrame.this.usersByPrivilegeProvider
                        .setEnabled(false);
            }
            SysPrivilegeFrame.this.mainPane.setRightComponent(null);
            if (SysPrivilegeFrame.this.unitsToggle.isSelected()) {
                SysPrivilegeFrame.this.inletCardLayout
                        .show(SysPrivilegeFrame.this.inletPanel,
                                "unitsByPrivilegePanel");
                SysPrivilegeFrame.this.unitsByPrivilegeProvider
                        .setEnabled(true);
                SysPrivilegeFrame.this.unitsDataSet.refresh();
                SysPrivilegeFrame.this.inletPanel.setVisible(true);
            } else {
                SysPrivilegeFrame.this.inletPanel.setVisible(false);
            }
            if (SysPrivilegeFrame.this.inletPanel.isVisible()) {
                SysPrivilegeFrame.this.mainPane
                        .setRightComponent(SysPrivilegeFrame.this.inletPanel);
            } else {
                SysPrivilegeFrame.this.mainPane.setRightComponent(null);
            }
            SysPrivilegeFrame.this.pack();
        }
    }

    /**
     * Builds the datasets first, then the toolbars and the four inlet cards. The datasets must
     * exist and be open before their tables are bound and before prepared loads into them.
     */
    private void initComponents() throws Exception {
        // The all-roles set gets explicit string columns rather than model bindings; its three
        // column names match the role columns of the selected and unselected lists, which lets
        // rebuildUnselectedRoles copy rows between them.
        this.allRolesDataSet = new StorageDataSet();
        Column column1 = new Column();
        column1.setWidth(15);
        column1.setPrecision(30);
        column1.setDataType(Variant.STRING);
        column1.setColumnName("ROLE_ID");
        Column column2 = new Column();
        column2.setWidth(15);
        column2.setPrecision(30);
        column2.setDataType(Variant.STRING);
        column2.setColumnName("ROLE_TYPE");
        Column column3 = new Column();
        column3.setWidth(15);
        column3.setPrecision(50);
        column3.setDataType(Variant.STRING);
        column3.setColumnName("DESCRIPTION");
        this.allRolesDataSet.setColumns(new Column[] {column1, column2, column3});
        this.allRolesDataSet.open();
        // Dependencies get both a provider and a resolver so refresh reads and saveChanges writes
        // through PrivDepBean. The id column opens a custom picker and is checked by the column
        // change listener.
        this.privDepDataSet = new StorageDataSet();
        this.privDepDataSet.addLoadListener(new PrivDepDataSetLoadListener());
        this.privDepDataSet.addStoreListener(new PrivDepDataSetStoreListener());
        this.privDepDataSet.setProvider(this.privDepProvider);
        this.privDepDataSet.setResolver(this.privDepResolver);
        this.privDepDataSet.addEditListener(new PrivDepDataSetEditListener());
        Column privDepColumnPrivId = new Column();
        privDepColumnPrivId.setCustomEditable(true);
        privDepColumnPrivId
                .addColumnCustomEditListener(new PrivDepDataSetPrivIdColumnCustomEditListener());
        privDepColumnPrivId
                .setHeaderForeground(java.awt.SystemColor.activeCaption);
        privDepColumnPrivId
                .addColumnChangeListener(new PrivDepDataSetPrivIdColumnChangeListener());
        privDepColumnPrivId.setModel("SYS_PRIV_DEP.DEP_PRIV_ID");
        Column privDepColumnDescription = new Column();
        privDepColumnDescription.setModel("SYS_PRIVILEGE.DESCRIPTION");
        this.privDepDataSet.setColumns(new Column[] {privDepColumnPrivId,
                privDepColumnDescription});
        this.privDepDataSet.open();
        // The selected-role list gets load, store, edit and data-change listeners, which together
        // keep rolesLoaded and the modified flag in step. ROLE_TYPE and DESCRIPTION are read-only
        // because the id listener fills them.
        this.selRoleDataSet = new StorageDataSet();
        this.selRoleDataSet
                .addLoadListener(new SelRoleDataSetLoadListener());
        this.selRoleDataSet
                .addStoreListener(new SelRoleDataSetStoreListener());
        this.selRoleDataSet.addEditListener(new SelRoleDataSetEditListener());
        this.selRoleDataSet
                .addDataChangeListener(new SelRoleDataSetDataChangeListener());
        this.selRoleDataSet.setProvider(this.privRoleProvider);
        this.selRoleDataSet.setResolver(this.privRoleResolver);
        Column selectedRoleDataSetColumnRoleId = new Column();
        selectedRoleDataSetColumnRoleId.setModel("SYS_ROLE.ROLE_ID");
        selectedRoleDataSetColumnRoleId.setCustomEditable(true);
        selectedRoleDataSetColumnRoleId
                .addColumnCustomEditListener(new SelectedRoleDataSetRoleIdColumnCustomEditListener());
        selectedRoleDataSetColumnRoleId
                .setHeaderForeground(java.awt.SystemColor.activeCaption);
        selectedRoleDataSetColumnRoleId
                .addColumnChangeListener(new SelectedRoleDataSetRoleIdColumnChangeListener());
        Column selectedRoleDataSetColumnRoleType = new Column();
        selectedRoleDataSetColumnRoleType.setModel("SYS_ROLE.ROLE_TYPE");
        selectedRoleDataSetColumnRoleType.setEditable(false);
        Column selectedRoleDataSetColumnDescription = new Column();
        selectedRoleDataSetColumnDescription.setModel("SYS_ROLE.DESCRIPTION");
        selectedRoleDataSetColumnDescription.setEditable(false);
        this.selRoleDataSet.setColumns(new Column[] {
                selectedRoleDataSetColumnRoleId,
                selectedRoleDataSetColumnRoleType,
                selectedRoleDataSetColumnDescription});
        this.selRoleDataSet.open();
        // The unselected list has only an edit listener, used for the button refresh, and no
        // provider or resolver.
        this.unselRoleDataSet = new StorageDataSet();
        this.unselRoleDataSet
                .addEditListener(new UnselRoleDataSetEditListener());
        Column unselectedRoleDataSetRoleId = new Column();
        unselectedRoleDataSetRoleId.setModel("SYS_ROLE.ROLE_ID");
        Column unselectedRoleDataSetRoleType = new Column();
        unselectedRoleDataSetRoleType.setModel("SYS_ROLE.ROLE_TYPE");
        Column unselectedRoleDataSetDesc = new Column();
        unselectedRoleDataSetDesc.setModel("SYS_ROLE.DESCRIPTION");
        this.unselRoleDataSet.setColumns(new Column[] {
                unselectedRoleDataSetRoleId, unselectedRoleDataSetRoleType,
                unselectedRoleDataSetDesc});

        this.unselRoleDataSet.open();
        this.scpCodeDataSet = new StorageDataSet();
        this.typeDataSet = new StorageDataSet();
        // Main list columns: PRIV_SCP is hidden and shown instead through a calculated description
        // column. That column uses a pick list that matches its PRIV_SCP to the scope set's CODE
        // and takes DESCRIPTION, with calc type 3. PRIV_TYPE offers choices from the PHRASE column
        // of the type set.
        Column listColumnPrivId = new Column();
        listColumnPrivId.setHeaderForeground(java.awt.SystemColor.activeCaption);
        listColumnPrivId.setModel("SYS_ROLE_PRIV.PRIV_ID");
        Column listColumnPrivDescription = new Column();
        listColumnPrivDescription.setModel("SYS_ROLE.DESCRIPTION");
        Column listColumnPrivScp = new Column();
        listColumnPrivScp.setVisible(0);
        listColumnPrivScp.setModel("SYS_PRIVILEGE.PRIV_SCP");
        Column listColumnPrivScpDescription = new Column();
        listColumnPrivScpDescription
                .setHeaderForeground(java.awt.SystemColor.activeCaption);
        listColumnPrivScpDescription.setCalcType(3);
        listColumnPrivScpDescription.setPickList(new PickListDescriptor(
                this.scpCodeDataSet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"PRIV_SCP"},
                "DESCRIPTION", true));
        listColumnPrivScpDescription.setModel("SYS_CODE_DESC.PRIV_SCP_DESC");
        Column listColumnPrivType = new Column();
        listColumnPrivType.setModel("SYS_PRIVILEGE.PRIV_TYPE");
        listColumnPrivType.setItemList(new ItemListDescriptor(this.typeDataSet,
                "PHRASE", true));
        this.dataSet.setColumns(new Column[] {listColumnPrivId,
                listColumnPrivDescription, listColumnPrivScp,
                listColumnPrivScpDescription, listColumnPrivType});
        this.dataSet.open();
        // The users and units sets read through their providers only. Their id columns are hidden,
        // so the tables show codes and names.
        this.usersDataSet = new StorageDataSet();
        this.usersDataSet
                .setProvider(this.usersByPrivilegeProvider);
        Column userColumnUserId = new Column();
        userColumnUserId.setVisible(0);
        userColumnUserId.setModel("SYS_USER.USER_ID");
        Column userColumnUserCode = new Column();
        userColumnUserCode.setCustomEditable(true);
        userColumnUserCode.setModel("USER.USER_CODE");
        Column userColumnUserNum = new Column();
        userColumnUserNum.setModel("USER.USER_NUM");
        Column userColumnUserName = new Column();
        userColumnUserName.setModel("USER.USER_NAME");
        this.usersDataSet.setColumns(new Column[] {userColumnUserId,
                userColumnUserCode, userColumnUserNum, userColumnUserName});
        this.usersDataSet.open();
        this.unitsDataSet = new StorageDataSet();
        this.unitsDataSet
                .setProvider(this.unitsByPrivilegeProvider);
        Column unitColumnUnitId = new Column();
        unitColumnUnitId.setVisible(0);
        unitColumnUnitId.setModel("SYS_DOMAIN.UNIT_ID");
        Column unitColumnUnitCode = new Column();
        unitColumnUnitCode.setCustomEditable(true);
        unitColumnUnitCode.setModel("SYS_UNIT.UNIT_CODE");
        Column unitColumnUnitName = new Column();
        unitColumnUnitName.setModel("SYS_UNIT.UNIT_NAME");
        this.unitsDataSet.setColumns(new Column[] {unitColumnUnitId,
                unitColumnUnitCode, unitColumnUnitName});
        this.unitsDataSet.open();
        this.setTitle(DataModel.getDefault().getCaption("SYS_PRIVILEGE"));
        // Sizes the list to 20 by 16 row heights; for example a 16-pixel row gives 320 by 256
        // pixels.
        this.listTablePane.setPreferredSize(new Dimension(
                this.listTable.getRowHeight() * 20,
                this.listTable.getRowHeight() * 16));
        // The inlet panel stays hidden until a toggle shows it.
        this.inletPanel.setVisible(false);
        // Each card is added under its panel's name, and the toggle actions show cards by those
        // same strings.
        this.inletCardLayout = new CardLayout();
        this.inletPanel.setLayout(this.inletCardLayout);
        this.mainToolBar.addSeparator();
        // Toggle captions are cleared after setAction so only the action icons show on the main
        // toolbar.
        this.roleToggle = new JToggleButton();
        this.roleToggle.setAction(this.privRoleAction);
        this.roleToggle.setText("");
        this.mainToolBar.add(this.roleToggle);
        this.privDepToggle = new JToggleButton();
        this.privDepToggle.setAction(this.privDepAction);
        this.privDepToggle.setText("");
        this.mainToolBar.add(this.privDepToggle);
        this.usersToggle = new JToggleButton();
        this.usersToggle.setAction(this.usersByPrivilegeAction);
        this.usersToggle.setText("");
        this.mainToolBar.add(this.usersToggle);
        this.unitsToggle = new JToggleButton();
        this.unitsToggle.setAction(this.unitsByPrivilegeAction);
        this.unitsToggle.setText("");
        this.mainToolBar.add(this.unitsToggle);

        this.rolePanel = new JPanel();
        this.rolePanel.setBorder(new TitledBorder(null, DataModel.getDefault()
                .getCaption("SYS_ROLE"), TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        this.rolePanel.setLayout(new BorderLayout());
        this.rolePanel.setName("rolePanel");
        this.inletPanel.add(this.rolePanel, rolePanel.getName());
        this.roleCenterPanel = new JPanel();
        this.roleCenterPanel.setLayout(new BorderLayout());
        this.rolePanel.add(this.roleCenterPanel);
        this.roleToolBar = new JToolBar(MessageFormat.format(DataModel
                .getDefault().getCaption("TOOL_BAR_OF"), new Object[] {

        DataModel.getDefault().getCaption("SYS_ROLE")}));
        this.roleCenterPanel.add(this.roleToolBar, "North");
        this.newRoleButton = new JButton();
        this.newRoleButton.setAction(this.newRoleAction);
        this.newRoleButton.setText("");
        this.roleToolBar.add(this.newRoleButton);
        this.saveRoleButton = new JButton();
        this.saveRoleButton.setAction(this.saveRoleAction);
        this.saveRoleButton.setText("");
        this.roleToolBar.add(this.saveRoleButton);
        this.cancelRoleButton = new JButton();
        this.cancelRoleButton.setAction(this.cancelRoleAction);
        this.cancelRoleButton.setText("");
        this.roleToolBar.add(this.cancelRoleButton);
        // showInletStatus finds the separator after cancelRoleButton by position, so the button
        // order in this toolbar must stay as it is.
        this.roleToolBar.addSeparator();
        this.deleteRoleButton = new JButton();
        this.deleteRoleButton.setAction(this.deleteRoleAction);
        this.deleteRoleButton.setText("");
        this.roleToolBar.add(this.deleteRoleButton);
        this.clearRoleButton = new JButton();
        this.clearRoleButton.setAction(this.clearRoleAction);
        this.clearRoleButton.setText("");
        this.roleToolBar.add(this.clearRoleButton);
        this.roleToolBar.addSeparator();
        this.manualInputCheck = new JCheckBox();
        this.manualInputCheck.setText(DataModel.getDefault()
                .getCaption("MANUAL"));
        this.manualInputCheck
                .addItemListener(new PrivilegeManuallyInputCheckItemListener());
        this.roleToolBar.add(this.manualInputCheck);
        this.rolesSplitPanel = new JPanel();
        this.rolesSplitPanel.setLayout(new GridBagLayout());
        this.roleCenterPanel.add(this.rolesSplitPanel, "Center");
        this.selRolePanel = new JPanel();
        this.selRolePanel.setBorder(new TitledBorder(null, DataModel
                .getDefault().getCaption("SELECTED_LIST"),
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        this.selRolePanel.setLayout(new BorderLayout());
        // The selected list sits in grid column 0 and the selectable list in column 2, each with
        // weight 0.5, so they share the width equally. The transfer buttons sit in column 1 with
        // weight 0.
        this.rolesSplitPanel.add(this.selRolePanel, new GridBagConstraints(0,
                0, 1, 1, 0.5, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        this.selRoleScrollPane = new TableScrollPane();
        this.selRolePanel.add(this.selRoleScrollPane);
        this.selRoleTable = new JdbTable();
        this.selRoleTable.setEditable(false);
        this.selRoleTable.setName("selRoleTable");
        this.selRoleTable.setDataSet(this.selRoleDataSet);
        this.selRoleScrollPane.setPreferredSize(new Dimension(
                this.selRoleTable.getRowHeight() * 10, this.selRoleTable
                        .getRowHeight() * 10));
        this.selRoleScrollPane.setViewportView(this.selRoleTable);
        this.selRoleFooterPanel = new JPanel();
        FlowLayout flowLayout1 = new FlowLayout();
        flowLayout1.setAlignment(FlowLayout.RIGHT);
        this.selRoleFooterPanel.setLayout(flowLayout1);
        this.selRolePanel.add(this.selRoleFooterPanel, "South");
        this.selRoleCountCaption = new JLabel();
        this.selRoleCountCaption.setText(DataModel.getDefault().getLabel(
                "LINE_COUNT"));
        this.selRoleFooterPanel.add(this.selRoleCountCaption);
        this.selRoleCountLabel = new JLabel();
        this.selRoleCountLabel.setText("0");
        this.selRoleCountLabel
                .setComponentOrientation(java.awt.ComponentOrientation.RIGHT_TO_LEFT);
        this.selRoleFooterPanel.add(this.selRoleCountLabel);
        this.roleTransferButtonsPanel = new JPanel();
        GridBagLayout gridBagLayout2 = new GridBagLayout();
        // Buttons sit on grid rows 0, 2, 4 and 6; the 5-pixel rows between them and the 5-pixel
        // side columns act as spacing.
        gridBagLayout2.columnWidths = new int[] { 5, 0, 5 };
        gridBagLayout2.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0 };
        this.roleTransferButtonsPanel.setLayout(gridBagLayout2);
        this.rolesSplitPanel.add(this.roleTransferButtonsPanel,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.selectOneButton = new JButton();
        this.selectOneButton.setAction(this.selectOneAction);
        this.roleTransferButtonsPanel.add(this.selectOneButton,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.selectAllButton = new JButton();
        this.selectAllButton.setAction(this.selectAllAction);
        this.roleTransferButtonsPanel.add(this.selectAllButton,
                new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.unselectOneButton = new JButton();
        this.unselectOneButton.setAction(this.unselectOneAction);
        this.roleTransferButtonsPanel.add(this.unselectOneButton,
                new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.unselectAllButton = new JButton();
        this.unselectAllButton.setAction(this.unselectAllAction);
        this.roleTransferButtonsPanel.add(this.unselectAllButton,
                new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.unselRolePanel = new JPanel();
        this.unselRolePanel.setBorder(new TitledBorder(null, DataModel
                .getDefault().getCaption("SELECTABLE_LIST"),
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        this.unselRolePanel.setLayout(new BorderLayout());
        this.rolesSplitPanel.add(this.unselRolePanel, new GridBagConstraints(2,
                0, 1, 1, 0.5, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        this.unselRoleScrollPane = new TableScrollPane();
        this.unselRolePanel.add(this.unselRoleScrollPane, "Center");
        this.unselRoleTable = new JdbTable();
        this.unselRoleTable.setEditable(false);
        this.unselRoleTable.setName("unselRoleTable");
        this.unselRoleTable.setDataSet(this.unselRoleDataSet);
        this.unselRoleScrollPane.setPreferredSize(new Dimension(
                this.unselRoleTable.getRowHeight() * 10,
                this.unselRoleTable.getRowHeight() * 10));
        this.unselRoleScrollPane.setViewportView(this.unselRoleTable);
        this.unselRoleFooterPanel = new JPanel();
        FlowLayout flowLayout2 = new FlowLayout();
        flowLayout2.setAlignment(FlowLayout.RIGHT);
        this.unselRoleFooterPanel.setLayout(flowLayout2);
        this.unselRolePanel.add(this.unselRoleFooterPanel, "South");
        this.unselRoleCountCaption = new JLabel();
        this.unselRoleCountCaption.setText(DataModel.getDefault().getLabel(
                "LINE_COUNT"));
        this.unselRoleFooterPanel.add(this.unselRoleCountCaption);
        this.unselRoleCountLabel = new JLabel();
        this.unselRoleCountLabel.setText("0");
        this.unselRoleFooterPanel.add(this.unselRoleCountLabel);

        this.privDepPanel = new JPanel();
        this.privDepPanel.setBorder(new TitledBorder(null, DataModel
                .getDefault().getCaption("SYS_PRIV_DEP"),
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        this.privDepPanel.setLayout(new BorderLayout());
        // This card name is the string PrivDepAction passes to the card layout, so both must stay
        // the same.
        this.privDepPanel.setName("pivdeppanel");
        this.inletPanel.add(this.privDepPanel, privDepPanel.getName());
        this.privDepFooterPanel = new JPanel();
        this.privDepFooterPanel.setLayout(new BorderLayout());
        this.privDepPanel.add(this.privDepFooterPanel, "South");
        this.privDepFooterLeftPanel = new JPanel();
        this.privDepFooterPanel.add(this.privDepFooterLeftPanel);
        this.privDepCountPanel = new JPanel();
        this.privDepFooterPanel.add(this.privDepCountPanel, "East");
        this.privDepCountCaption = new JLabel();
        this.privDepCountCaption.setText(DataModel.getDefault().getLabel(
                "LINE_COUNT"));
        this.privDepCountPanel.add(this.privDepCountCaption);
        this.privDepCountLabel = new JLabel();
        this.privDepCountLabel.setText("0");
        this.privDepCountPanel.add(this.privDepCountLabel);
        this.privDepCenterPanel = new JPanel();
        this.privDepPanel.add(this.privDepCenterPanel, "Center");
        this.privDepCenterPanel.setLayout(new BorderLayout());
        this.privDepToolBar = new JToolBar(MessageFormat.format(DataModel
                .getDefault().getCaption("TOOL_BAR_OF"), new Object[] {

        DataModel.getDefault().getCaption("SYS_PRIV_DEP")}));
        this.privDepCenterPanel.add(this.privDepToolBar, "North");
        this.newDepButton = new JButton();
        this.newDepButton.setAction(this.newDepAction);
        this.newDepButton.setText("");
        this.privDepToolBar.add(this.newDepButton);
        this.savePrivDepButton = new JButton();
        this.savePrivDepButton.setAction(this.savePrivDepAction);
        this.savePrivDepButton.setText("");
        this.privDepToolBar.add(this.savePrivDepButton);
        this.cancelDepButton = new JButton();
        this.cancelDepButton.setAction(this.cancelPrivDepAction);
        this.cancelDepButton.setText("");
        this.privDepToolBar.add(this.cancelDepButton);
        this.privDepToolBar.addSeparator();
        this.deleteDepButton = new JButton();
        this.deleteDepButton.setAction(this.deleteDepAction);
        this.deleteDepButton.setText("");
        this.privDepToolBar.add(this.deleteDepButton);
        this.clearDepButton = new JButton();
        this.clearDepButton.setAction(this.clearDepAction);
        this.clearDepButton.setText("");
        this.privDepToolBar.add(this.clearDepButton);
        this.privDepScrollPane = new TableScrollPane();
        this.privDepCenterPanel.add(this.privDepScrollPane, "Center");
        this.privDepTable = new JdbTable();
        this.privDepTable.setName("privDepTable");
        this.privDepTable.setDataSet(this.privDepDataSet);
        // The dependency grid is sized to 5 row heights wide by 10 tall, narrower than the role
        // grids.
        this.privDepScrollPane.setPreferredSize(new Dimension(
                this.privDepTable.getRowHeight() * 5, this.privDepTable
                        .getRowHeight() * 10));
        this.privDepScrollPane.setViewportView(this.privDepTable);

        this.usersByPrivilegePanel = new JPanel();
        this.usersByPrivilegePanel.setBorder(new TitledBorder(null,
                MessageFormat.format(DataModel.getDefault().getCaption(
                        "LIST_OF"), new Object[] {

                DataModel.getDefault().getCaption("SYS_USER")}),
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        this.usersByPrivilegePanel.setLayout(new BorderLayout());
        this.usersByPrivilegePanel.setName("usersByPrivilegePanel");
        this.inletPanel.add(this.usersByPrivilegePanel, usersByPrivilegePanel
                .getName());
        this.usersScrollPane = new TableScrollPane();
        this.usersByPrivilegePanel.add(this.usersScrollPane);
        this.usersTable = new JdbTable();
        this.usersTable.setEditable(false);
        this.usersTable.setName("usersByPrivilegeTable");
        this.usersTable.setDataSet(this.usersDataSet);
        this.usersScrollPane
                .setPreferredSize(new Dimension(this.usersTable.getRowHeight() * 10, this.usersTable
                                .getRowHeight() * 10));
        this.usersScrollPane.setViewportView(this.usersTable);

        this.unitsByPrivilegePanel = new JPanel();
        this.unitsByPrivilegePanel.setBorder(new TitledBorder(null, MessageFormat
                .format(DataModel.getDefault().getCaption("LIST_OF"),
                        new Object[] {DataModel.getDefault().getCaption(
                                "SYS_UNIT")}),
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        this.unitsByPrivilegePanel.setLayout(new BorderLayout());
        this.unitsByPrivilegePanel.setName("unitsByPrivilegePanel");
        this.inletPanel.add(this.unitsByPrivilegePanel, unitsByPrivilegePanel.getName());
        this.unitsScrollPane = new TableScrollPane();
        this.unitsByPrivilegePanel.add(this.unitsScrollPane);
        this.unitsTable = new JdbTable();
        this.unitsTable.setEditable(false);
        this.unitsTable.setName("unitsByPrivilegeTable");
        this.unitsTable.setDataSet(this.unitsDataSet);
        this.unitsScrollPane
                .setPreferredSize(new Dimension(this.unitsTable.getRowHeight() * 10, this.unitsTable
                                .getRowHeight() * 10));
        this.unitsScrollPane.setViewportView(this.unitsTable);
    }

    /**
     * Reader and writer for the roles view, both keyed by the PRIV_ID of the current main row at
     * the moment of the call, so the main cursor must not move between load and save.
     */
    private class PrivRoleBean implements RecordSetReader, DeltaRecordSetWriter {
        public RecordSet read() throws RemoteException {
            VariantHolder out_rset = new VariantHolder();
            out_rset.value = new TransientRecordSet();
            VariantHolder out_msg = new VariantHolder();
            if (!((SysPrivilegeRole) new RMIProxy(Consumer
                    .getDefaultConsumer().getSession())
                    .newStub(SysPrivilegeRole.class)).list(
                    SysPrivilegeFrame.this.dataSet.getString("PRIV_ID"),
                    out_rset, out_msg)) {
                throw new RemoteException((String)out_msg.value);
            }
            return (RecordSet)out_rset.value;
        }

        /**
         * Sends the delta of the selected roles to the server for the current privilege and throws
         * the server message when flush returns false. It returns null, so no server copy of the
         * rows is handed back to the resolver.
         */
        public DeltaRecordSet write(DeltaRecordSet data) throws RemoteException {
            VariantHolder out_msg = new VariantHolder();
            if (!((SysPrivilegeRole) new RMIProxy(Consumer
                    .getDefaultConsumer().getSession())
                    .newStub(SysPrivilegeRole.class))
                    .flush(SysPrivilegeFrame.this.dataSet.getString("PRIV_ID"),
                            data, null, out_msg)) {
                throw new RemoteException((String)out_msg.value);
            }
            return null;
        }
    }

    /**
     * Reader and writer for the dependencies view, keyed by the current PRIV_ID in the same way.
     */
    private class PrivDepBean implements RecordSetReader, DeltaRecordSetWriter {
        public RecordSet read() throws RemoteException {
            VariantHolder out_rset = new VariantHolder();
            out_rset.value = new TransientRecordSet();
            VariantHolder out_msg = new VariantHolder();
            if (!((SysPrivilegeDependency) new RMIProxy(Consumer
                    .getDefaultConsumer().getSession())
                    .newStub(SysPrivilegeDependency.class)).list(
                    SysPrivilegeFrame.this.dataSet.getString("PRIV_ID"),
                    out_rset, out_msg)) {
                throw new RemoteException((String)out_msg.value);
            }
            return (RecordSet)out_rset.value;
        }

        /**
         * Unlike the role writer, this flush is given a result holder, but its contents are not
         * read and the method returns null.
         */
        public DeltaRecordSet write(DeltaRecordSet data) throws RemoteException {
            VariantHolder out_result = new VariantHolder();
            VariantHolder out_msg = new VariantHolder();
            if (!((SysPrivilegeDependency) new RMIProxy(Consumer
                    .getDefaultConsumer().getSession())
                    .newStub(SysPrivilegeDependency.class))
                    .flush(SysPrivilegeFrame.this.dataSet.getString("PRIV_ID"),
                            data, out_result, out_msg)) {
                throw new RemoteException((String)out_msg.value);
            }
            return null;
        }
    }

    /**
     * Lists the users holding the current privilege. The holder starts with a plain RecordSet
     * instead of a TransientRecordSet.
     */
    private class UsersByPrivilegeBean implements RecordSetReader {
        public RecordSet read() throws InterruptedException, RemoteException {
            VariantHolder out_rset = new VariantHolder();
            out_rset.value = new RecordSet();
            VariantHolder out_msg = new VariantHolder();
            if (!((SysUserPa) new RMIProxy(Consumer.getDefaultConsumer()
                    .getSession()).newStub(SysUserPa.class))
                    .getUsersByPrivilege(SysPrivilegeFrame.this.dataSet
                            .getString("PRIV_ID"), out_rset, out_msg)) {
                throw new RemoteException((String)out_msg.value);
            }
            return (RecordSet)out_rset.value;
        }
    }

    /**
     * Lists the units holding the current privilege; a false return becomes a RemoteException with
     * the server message.
     */
    private class unitsByPrivilegeBean implements RecordSetReader {
        public RecordSet read() throws InterruptedException, RemoteException {
            VariantHolder out_rset = new VariantHolder();
            out_rset.value = new RecordSet();
            VariantHolder out_msg = new VariantHolder();
            if (!((SysUnitPa) new RMIProxy(Consumer.getDefaultConsumer()
                    .getSession()).newStub(SysUnitPa.class)).getUnitsByPrivilege(
                    SysPrivilegeFrame.this.dataSet.getString("PRIV_ID"),
                    out_rset, out_msg)) {
                throw new RemoteException((String)out_msg.value);
            }
            return (RecordSet)out_rset.value;
        }
    }
}
