/*
 * Edits system roles in a master list and, for the current role, shows one of five cards in a
 * right-hand inlet: assigned privileges, to-do templates and message templates, each beside a
 * selectable list, plus read-only lists of the users and units that hold the role. prepareData
 * fetches the role-type phrases and the three full catalogues, and prepared loads them into local
 * sets. Each toggle action shows its card, enables that card's provider and refreshes its set. A
 * load listener then rebuilds the selectable list as catalogue minus selected rows, and arrows
 * move rows between lists. Save sends the selected list's delta, keyed by ROLE_ID.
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
import com.jalratro.workbench.config.client.SysPhraseHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.message.intf.SysMessageTemplate;
import com.jalratro.workbench.security.intf.SysPrivilege;
import com.jalratro.workbench.security.intf.SysRole;
import com.jalratro.workbench.security.intf.SysRoleMessageTemplet;
import com.jalratro.workbench.security.intf.SysRolePrivilege;
import com.jalratro.workbench.security.intf.SysRoleTodoTemplet;
import com.jalratro.workbench.security.intf.SysUnitPa;
import com.jalratro.workbench.security.intf.SysUserPa;
import com.jalratro.workbench.todo.intf.SysTodoTemplate;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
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

public class SysRoleFrame extends SingleDataSetFrame {
    /**
     * Source of the ROLE_TYPE pick list: the role-type column's ItemListDescriptor shows this
     * set's PHRASE column, and prepared fills it from the ROLE_TYPE phrase record set.
     */
    private StorageDataSet roleTypeSet;
    /**
     * Client-only list of privileges not yet given to the role; it has no provider or resolver, so
     * its rows come only from fillUnselectedPrivs and the move helpers and are never sent to the
     * server.
     */
    private StorageDataSet unselectedPrivSet;
    /**
     * Privileges assigned to the current role: loaded through privProvider, saved through
     * privResolver, and watched by the four SelPriv listeners that keep the inlet-modified flag
     * and buttons in step.
     */
    private StorageDataSet selectedPrivSet;
    /**
     * Full privilege catalogue loaded once by prepared; fillUnselectedPrivs copies every row from
     * it and then removes the ones already selected, so it must hold the complete list for the
     * subtraction to be right.
     */
    private StorageDataSet allPrivSet;
    private TableScrollPane selectedPrivScroll;
    private JdbTable selectedPrivTable;
    private TableScrollPane unselectedPrivScroll;
    private JdbTable unselectedPrivTable;
    private JToggleButton privToggle;
    private JPanel selectedPrivPanel;
    private JPanel privButtonPanel;
    private JPanel selectablePrivPanel;
    private JPanel privListPanel;
    private JPanel rolePanel;
    private JPanel selectedPrivEastFooter;
    private JPanel selectedPrivFooter;
    private JPanel unselectedPrivFooterCenter;
    private JPanel unselectedPrivEastFooter;
    private JPanel unselectedPrivFooter;
    private JPanel selectedPrivFooterCenter;
    private JLabel selectedPrivCaption;
    private JLabel selectedPrivCount;
    private JLabel unselectedPrivCaption;
    private JLabel unselectedPrivCount;
    private JCheckBox manualInputCheck;
    private JButton savePrivButton;
    private JButton cancelPrivButton;
    private JButton newPrivButton;
    private JButton deletePrivButton;
    private JButton clearPrivButton;
    private JButton selectOnePrivButton;
    private JButton selectAllPrivButton;
    private JButton deleteOnePrivButton;
    private JButton deleteAllPrivButton;
    private JToolBar privToolBar;
    private JToggleButton usersByRoleToggle;
    private JToggleButton unitsByRoleToggle;
    private CardLayout inletCardLayout;
    private JPanel usersByRolePanel;
    private TableScrollPane usersByRoleScroll;
    private JdbTable usersByRoleTable;
    private JPanel unitsByRolePanel;
    private TableScrollPane unitsByRoleScroll;
    private JdbTable unitsByRoleTable;
    private StorageDataSet usersByRoleSet;
    private StorageDataSet unitsByRoleSet;
    private StorageDataSet unselectedTodoSet;
    private StorageDataSet selectedTodoSet;
    private StorageDataSet todoTemplateSet;
    private TableScrollPane selectedTodoScroll;
    private JdbTable selectedTodoTable;
    private TableScrollPane unselectedTodoScroll;
    private JdbTable unselectedTodoTable;
    private JToggleButton todoToggle;
    private JPanel selectedTodoPanel;
    private JPanel todoButtonPanel;
    private JPanel unselectedTodoPanel;
    private JPanel todoListPanel;
    private JPanel todoPanel;
    private JPanel selectedTodoEastFooter;
    private JPanel selectedTodoFooter;
    private JPanel selectedTodoFooterCenter;
    private JPanel unselectedTodoFooterCenter;
    private JPanel unselectedTodoEastFooter;
    private JPanel unselectedTodoFooter;
    private JLabel selectedTodoCaption;
    private JLabel selectedTodoCount;
    private JLabel unselectedTodoCaption;
    private JLabel unselectedTodoCount;
    private JButton saveTodoButton;
    private JButton cancelTodoButton;
    private JToolBar todoToolBar;
    private JButton selectOneTodoButton;
    private JButton selectAllTodoButton;
    private JButton deleteOneTodoButton;
    private JButton deleteAllTodoButton;
    private StorageDataSet selectedMessageSet;
    private StorageDataSet unselectedMessageSet;
    private StorageDataSet messageTemplateSet;
    private TableScrollPane selectedMessageScroll;
    private JdbTable selectedMessageTable;
    private TableScrollPane unselectedMessageScroll;
    private JdbTable unselectedMessageTable;
    private JToggleButton messageToggle;
    private JPanel selectedMessagePanel;
    private JPanel messageButtonPanel;
    private JPanel selectableMessagePanel;
    private JPanel messageListPanel;
    private JPanel messagePanel;
    private JPanel selectedMessageEastFooter;
    private JPanel selectedMessageFooter;
    private JPanel selectedMessageFooterCenter;
    private JPanel unselectedMessageFooterCenter;
    private JPanel unselectedMessageFooter;
    private JPanel unselectedMessageEastFooter;
    private JLabel unselectedMessageCaption;
    private JLabel unselectedMessageCount;
    private JLabel selectedMessageCaption;
    private JLabel selectedMessageCount;
    private JButton saveMessageButton;
    private JButton cancelMessageButton;
    private JButton selectOneMessageButton;
    private JButton selectAllMessageButton;
    private JButton deleteOneMessageButton;
    private JButton deleteAllMessageButton;
    private JToolBar messageToolBar;
    /**
     * Edit and view flags for the inlet tabs; checkPrivileges copies each one from canModify or
     * canView, and showStatus and showInletStatus read them to enable actions and buttons.
     */
    private boolean canEditInlet;
    private boolean canViewRole;
    private boolean canViewUsers;
    private boolean canViewUnits;
    /**
     * True once fillUnselectedPrivs has rebuilt the selectable privilege list; the store listener
     * clears it after a save in manual mode, so leaving manual mode rebuilds the list before
     * showing it again.
     */
    private boolean privsLoaded = false;
    /**
     * The actions are created as field initializers so they exist before the constructor runs
     * initComponents, which attaches them to the toggles and buttons.
     */
    private RolePirvAction rolePrivilegeAction = new RolePirvAction();
    private boolean canEditRole;
    private boolean canViewTodos;
    private RoleTodoAction todoAction = new RoleTodoAction();
    private SelectOneTodoAction selectOneTodoAction = new SelectOneTodoAction();
    private SelectAllTodoAction selectAllTodoAction = new SelectAllTodoAction();
    private DelOneTodoAction deleteOneTodoAction = new DelOneTodoAction();
    private DelAllTodoAction deleteAllTodoAction = new DelAllTodoAction();
    private SaveTodoAction saveTodoAction = new SaveTodoAction();
    private CancelTodoAction cancelTodoAction = new CancelTodoAction();
    private SelectOneAction selectOnePrivAction = new SelectOneAction();
    private SelectAllAction selectAllPrivAction = new SelectAllAction();
    private DelOneAction deleteOnePrivAction = new DelOneAction();
    private DelAllAction deleteAllPrivAction = new DelAllAction();
    private NewPrivAction newPrivAction = new NewPrivAction();
    private SavePrivAction savePrivAction = new SavePrivAction();
    private CancelPrivAction cancelPrivAction = new CancelPrivAction();
    private DeletePrivAction deletePrivAction = new DeletePrivAction();
    private ClearPrivAction clearPrivAction = new ClearPrivAction();
    private RoleTodoBean todoBean = new RoleTodoBean();
    /**
     * Each editable tab pairs a bean with a provider for reads and a resolver for writes, both
     * using the inherited worker. A bean field must be declared above the provider and resolver
     * that take it, or they would receive it still unset.
     */
    private RecordSetProvider todoProvider = new RecordSetProvider(todoBean,
                                                                   worker);
    private DeltaRecordSetResolver todoResolver = new DeltaRecordSetResolver(todoBean,
                                                                             worker);
    private RolePrivBean privBean = new RolePrivBean();
    private RecordSetProvider privProvider = new RecordSetProvider(privBean,
                                                                   worker);
    private DeltaRecordSetResolver privResolver = new DeltaRecordSetResolver(privBean,
                                                                             worker);
    /**
     * The users and units tabs have a provider but no resolver, since their beans only read.
     */
    private UsersByRoleAction usersByRoleAction = new UsersByRoleAction();
    private UnitsByRoleAction unitsByRoleAction = new UnitsByRoleAction();
    private UsersByRoleBean usersByRoleBean = new UsersByRoleBean();
    private RecordSetProvider usersByRoleProvider = new RecordSetProvider(usersByRoleBean,
            worker);
    /**
     * Reader for the units list; its provider is enabled only while the units toggle is pressed.
     */
    private unitsByRoleBean unitsByRoleReader = new unitsByRoleBean();
    private RecordSetProvider unitsByRoleProvider = new RecordSetProvider(unitsByRoleReader,
            worker);
    private boolean canEditMessages;
    private boolean canViewMessages;
    private RoleMessageAction messageAction = new RoleMessageAction();
    private SelectOneMessageAction selectOneMessageAction = new SelectOneMessageAction();
    private SelectAllMessageAction selectAllMessageAction = new SelectAllMessageAction();
    private DelOneMessageAction deleteOneMessageAction = new DelOneMessageAction();
    private DelAllMessageAction deleteAllMessageAction = new DelAllMessageAction();
    private SaveMessageAction saveMessageAction = new SaveMessageAction();
    private CancelMessageAction cancelMessageAction = new CancelMessageAction();
    private RoleMessageBean messageBean = new RoleMessageBean();
    /**
     * Written with this. prefixes, these initializers still depend on messageBean being declared
     * on the line above; after reordering they would receive null.
     */
    private RecordSetProvider messageProvider = new RecordSetProvider(this.messageBean,
            this.worker);
    private DeltaRecordSetResolver messageResolver = new DeltaRecordSetResolver(this.messageBean,
            this.worker);

    /**
     * An exception from initComponents is printed and construction carries on, so the frame is
     * left with whatever components were built before the failure; pack then sizes it from their
     * preferred sizes.
     */
    public SysRoleFrame() {
        try {
            this.initComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.pack();
    }

    @Override
    protected Object prepareData() throws Exception {
        // These inherited settings tell the base frame which entity the list edits and that
        // ROLE_ID is both its key and its uniqueness column.
        this.entityClass = SysRole.class;
        this.keyColumns = new String[] { "ROLE_ID" };
        this.uniqueColumns = new String[] { "ROLE_ID" };

        // The array order is the contract with prepared: 0 role types, 1 privileges, 2 to-do
        // templates, 3 message templates. Reordering here without prepared would load a catalogue
        // into the wrong set. Each of the three load methods throws RemoteException when its
        // service reports failure, which ends the whole preparation.
        RecordSet[] sets = new RecordSet[4];

        sets[0] = SysPhraseHelper.getRecordSet("ROLE_TYPE");
        sets[1] = (RecordSet) this.loadPrivileges();
        sets[2] = (RecordSet) this.loadTodoTemplates();
        sets[3] = (RecordSet) this.loadMessageTemplates();

        return sets;
    }

    @Override
    protected void prepared(Object result) {
        RecordSet[] sets = (RecordSet[]) result;

        // Only roleTypeSet uses the short overload; the three catalogues use the four-argument
        // form. They are local lookup copies that only seed the selectable lists in the fill
        // methods and are never resolved back.
        DataSetHelper.loadFromRecordSet(this.roleTypeSet, sets[0]);
        DataSetHelper.loadFromRecordSet(this.allPrivSet, sets[1], false, null);
        DataSetHelper.loadFromRecordSet(this.todoTemplateSet, sets[2], false, null);
        DataSetHelper.loadFromRecordSet(this.messageTemplateSet, sets[3],
                                        false, null);
        // The inlet actions start enabled from the view rights alone; showStatus sets the same
        // actions again, combining those rights with the state of the role list.
        this.rolePrivilegeAction.setEnabled(this.canViewRole);
        this.usersByRoleAction.setEnabled(this.canViewUsers);
        this.unitsByRoleAction.setEnabled(this.canViewUnits);
        this.todoAction.setEnabled(this.canViewTodos);
        this.messageAction.setEnabled(this.canViewMessages);
    }

    @Override
    protected void checkPrivileges() throws Exception {
        // One holder is shared by all four checks; each call passes null and Global.UNKNOWN_ID
        // with a different privilege code, and only the returned boolean is kept.
        VariantHolder holder = new VariantHolder();

        this.canView = SysUserPaHelper.validate(null, "SYS_ROLE_VIEW",
                                                Global.UNKNOWN_ID, holder);
        this.canInsert = SysUserPaHelper.validate(null, "SYS_ROLE_ADD",
                                                  Global.UNKNOWN_ID, holder);
        this.canModify = SysUserPaHelper.validate(null, "SYS_ROLE_MODIFY",
                                                  Global.UNKNOWN_ID, holder);
        this.canDelete = SysUserPaHelper.validate(null, "SYS_ROLE_DELETE",
                                                  Global.UNKNOWN_ID, holder);
        // Every inlet flag copies one base right: editing the privilege, to-do and message lists
        // follows SYS_ROLE_MODIFY, viewing any of the five tabs follows SYS_ROLE_VIEW. Example: a
        // user with view but not modify rights can open each tab, but showInletStatus takes its
        // first branch and disables every move, save and cancel button.
        this.canEditInlet = this.canModify;
        this.canViewRole = this.canView;
        this.canEditRole = this.canModify;
        this.canViewTodos = this.canView;
        this.canEditMessages = this.canModify;
        this.canViewMessages = this.canView;
        this.canViewUsers = this.canView;
        this.canViewUnits = this.canView;
    }

    @Override
    protected void validateData(ReadWriteRow row, ReadRow oldRow)
                         throws Exception {
        // Only an empty ROLE_ID is rejected; the exception carries the column and listTable so the
        // error can be shown against that cell of the role list.
        if (row.getString("ROLE_ID").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("ROLE_ID"),
                                              this.listTable);
        }
    }

    @Override
    protected boolean listInlet() {
        // When the worker calls this cleaner, it unregisters itself before calling showStatus, so
        // one registration produces one status refresh and later jobs do not trigger it again.
        this.worker.setCleaner(new WireWorker.Cleaner() {
                public void clean() {
                    SysRoleFrame.this.worker.setCleaner(null);
                    SysRoleFrame.this.showStatus();
                }
            });

        // At most one toggle is pressed, because each toggle action deselects the other four; so
        // this reloads only the visible tab, and hidden tabs are reloaded when their toggle is
        // pressed next. The method returns false whichever set was refreshed.
        if (this.privToggle.isSelected()) {
            this.selectedPrivSet.refresh();
        }

        if (this.todoToggle.isSelected()) {
            this.selectedTodoSet.refresh();
        }

        if (this.messageToggle.isSelected()) {
            this.selectedMessageSet.refresh();
        }

        if (this.usersByRoleToggle.isSelected()) {
            this.usersByRoleSet.refresh();
        }

        if (this.unitsByRoleToggle.isSelected()) {
            this.unitsByRoleSet.refresh();
        }

        return false;
    }

    @Override
    protected void clearInlet() {
        // Empties both sides of the three editable tabs and both read-only lists so nothing from
        // the previous role stays visible; the catalogue sets are kept, ready for the next fill.
        this.selectedPrivSet.empty();
        this.unselectedPrivSet.empty();
        this.selectedTodoSet.empty();
        this.unselectedTodoSet.empty();
        this.selectedMessageSet.empty();
        this.unselectedMessageSet.empty();
        this.usersByRoleSet.empty();
        this.unitsByRoleSet.empty();
    }

    @Override
    public boolean flushInlet() {
        // Only the three selected sets have resolvers, so only they are saved; the selectable
        // lists are rebuilt from the catalogues on the next load. The cleaner, registered after
        // the saves are issued, unregisters itself and calls showStatus, as in listInlet.
        this.selectedPrivSet.saveChanges();
        this.selectedTodoSet.saveChanges();
        this.selectedMessageSet.saveChanges();
        this.worker.setCleaner(new WireWorker.Cleaner() {
                public void clean() {
                    SysRoleFrame.this.worker.setCleaner(null);
                    SysRoleFrame.this.showStatus();
                }
            });

        return false;
    }

    @Override
    protected void showStatus() {
        super.showStatus();

        // noMod is true only when the role list has rows and no unsaved role edit. In each pair
        // the second setEnabled decides the final state, so each action ends enabled exactly when
        // noMod and its view right both hold. Example: with an empty role list noMod is false and
        // all five inlet actions end disabled, even with SYS_ROLE_VIEW.
        boolean noMod = !this.dataSet.isEmpty() && !this.isModified();

        this.rolePrivilegeAction.setEnabled(!noMod || !this.canViewRole);
        this.rolePrivilegeAction.setEnabled(noMod && this.canViewRole);
        this.todoAction.setEnabled(!noMod || !this.canViewTodos);
        this.todoAction.setEnabled(noMod && this.canViewTodos);
        this.messageAction.setEnabled(!noMod || !this.canViewMessages);
        this.messageAction.setEnabled(noMod && this.canViewMessages);
        this.usersByRoleAction.setEnabled(!noMod || !this.canViewUsers);
        this.usersByRoleAction.setEnabled(noMod && this.canViewUsers);
        this.unitsByRoleAction.setEnabled(!noMod || !this.canViewUnits);
        this.unitsByRoleAction.setEnabled(noMod && this.canViewUnits);
    }

    @Override
    protected void showInletStatus() {
        // First gate: while the role row itself is being edited, or without modify rights, every
        // move, save and cancel button on the three editable tabs is disabled, yet all six row
        // counts are still refreshed before returning. The manual checkbox and the toggles are
        // left as they were.
        if (this.isModified() || !this.canEditInlet) {
            this.deleteOnePrivButton.setEnabled(false);
            this.deleteAllPrivButton.setEnabled(false);
            this.selectOnePrivButton.setEnabled(false);
            this.selectAllPrivButton.setEnabled(false);
            this.savePrivButton.setEnabled(false);
            this.cancelPrivButton.setEnabled(false);
            this.newPrivButton.setEnabled(false);
            this.deletePrivButton.setEnabled(false);
            this.clearPrivButton.setEnabled(false);
            this.deleteOneTodoButton.setEnabled(false);
            this.deleteAllTodoButton.setEnabled(false);
            this.selectOneTodoButton.setEnabled(false);
            this.selectAllTodoButton.setEnabled(false);
            this.saveTodoButton.setEnabled(false);
            this.cancelTodoButton.setEnabled(false);
            this.deleteOneMessageButton.setEnabled(false);
            this.deleteAllMessageButton.setEnabled(false);
            this.selectOneMessageButton.setEnabled(false);
            this.selectAllMessageButton.setEnabled(false);
            this.saveMessageButton.setEnabled(false);
            this.cancelMessageButton.setEnabled(false);
            this.selectedPrivCount.setText(Integer.toString(
                    this.selectedPrivSet.getRowCount()));
            this.unselectedPrivCount.setText(Integer.toString(
                    this.unselectedPrivSet.getRowCount()));
            this.selectedTodoCount.setText(Integer.toString(this.selectedTodoSet
                    .getRowCount()));
            this.unselectedTodoCount.setText(Integer.toString(this.unselectedTodoSet
                    .getRowCount()));
            this.selectedMessageCount.setText(Integer.toString(
                    this.selectedMessageSet.getRowCount()));
            this.unselectedMessageCount.setText(Integer.toString(
                    this.unselectedMessageSet.getRowCount()));

            return;
        }

        // Reached only when the role is unmodified and canEditInlet holds; canEditRole then guards
        // the to-do buttons alone, and returning here also skips the privilege and message updates
        // and the counts below.
        if (this.isModified() || !this.canEditRole) {
            this.deleteOneTodoButton.setEnabled(false);
            this.deleteAllTodoButton.setEnabled(false);
            this.selectOneTodoButton.setEnabled(false);
            this.selectAllTodoButton.setEnabled(false);
            this.saveTodoButton.setEnabled(false);
            this.cancelTodoButton.setEnabled(false);

            return;
        }

        // Same gate for the message buttons under canEditMessages; the privilege and to-do updates
        // below are skipped too when it returns.
        if (this.isModified() || !this.canEditMessages) {
            this.deleteOneMessageButton.setEnabled(false);
            this.deleteAllMessageButton.setEnabled(false);
            this.selectOneMessageButton.setEnabled(false);
            this.selectAllMessageButton.setEnabled(false);
            this.saveMessageButton.setEnabled(false);
            this.cancelMessageButton.setEnabled(false);

            return;
        }

        // The manual checkbox locks once manual edits are pending, so the user cannot switch back
        // to the two-list view over unsaved typed rows; in list mode it stays enabled even with
        // pending moves.
        if ((this.manualInputCheck.isSelected()) &&
                (this.isInletModified())) {
            this.manualInputCheck.setEnabled(false);
        } else {
            this.manualInputCheck.setEnabled(true);
        }

        // The privilege toolbar holds new, save, cancel, a separator, delete, clear, a separator
        // and the checkbox, in the order initComponents adds them. So the component after cancel
        // and the one after clear are the two separators; they, and the new, delete and clear
        // buttons, show only in manual mode. Inserting a component between them would make these
        // index lookups hide the wrong one.
        this.privToolBar.getComponent(this.privToolBar.getComponentIndex(this.cancelPrivButton) +
                                      1).setVisible(this.manualInputCheck
            .isSelected());
        this.newPrivButton.setVisible(this.manualInputCheck.isSelected());
        this.deletePrivButton.setVisible(this.manualInputCheck.isSelected());
        this.clearPrivButton.setVisible(this.manualInputCheck.isSelected());
        // Delete and clear need at least one selected row; each arrow button needs a row on the
        // side it takes from. Example: 3 selected and 0 selectable rows enable > and >> but
        // disable < and <<.
        this.deletePrivButton.setEnabled(!this.selectedPrivSet.isEmpty());
        this.clearPrivButton.setEnabled(!this.selectedPrivSet.isEmpty());
        this.privToolBar.getComponent(this.privToolBar.getComponentIndex(this.clearPrivButton) +
                                      1).setVisible(this.manualInputCheck
            .isSelected());
        this.deleteOnePrivButton.setEnabled(this.selectedPrivSet.getRowCount() > 0);
        this.deleteAllPrivButton.setEnabled(this.selectedPrivSet.getRowCount() > 0);
        this.selectOnePrivButton.setEnabled(this.unselectedPrivSet.getRowCount() > 0);
        this.selectAllPrivButton.setEnabled(this.unselectedPrivSet.getRowCount() > 0);
        // While moves or edits are unsaved, the tab's own toggle is disabled so the tab cannot be
        // closed over pending changes, and save and cancel are enabled exactly then.
        this.privToggle.setEnabled(this.canViewRole && !this.isInletModified());
        this.savePrivButton.setEnabled(this.isInletModified());
        this.cancelPrivButton.setEnabled(this.isInletModified());
        // The to-do and message blocks follow the same rule as privileges: arrows by row counts on
        // each side, toggle locked and save and cancel enabled while the inlet is modified.
        this.deleteOneTodoButton.setEnabled(this.selectedTodoSet.getRowCount() > 0);
        this.deleteAllTodoButton.setEnabled(this.selectedTodoSet.getRowCount() > 0);
        this.selectOneTodoButton.setEnabled(this.unselectedTodoSet.getRowCount() > 0);
        this.selectAllTodoButton.setEnabled(this.unselectedTodoSet.getRowCount() > 0);
        this.todoToggle.setEnabled(this.canViewTodos && !this.isInletModified());
        this.saveTodoButton.setEnabled(this.isInletModified());
        this.cancelTodoButton.setEnabled(this.isInletModified());
        this.selectedTodoCount.setText(Integer.toString(this.selectedTodoSet
                .getRowCount()));
        this.unselectedTodoCount.setText(Integer.toString(this.unselectedTodoSet
                .getRowCount()));
        this.deleteOneMessageButton.setEnabled(this.selectedMessageSet.getRowCount() > 0);
        this.deleteAllMessageButton.setEnabled(this.selectedMessageSet.getRowCount() > 0);
        this.selectOneMessageButton.setEnabled(this.unselectedMessageSet.getRowCount() > 0);
        this.selectAllMessageButton.setEnabled(this.unselectedMessageSet.getRowCount() > 0);
        this.messageToggle.setEnabled(this.canViewMessages &&
                                      !this.isInletModified());
        this.saveMessageButton.setEnabled(this.isInletModified());
        this.cancelMessageButton.setEnabled(this.isInletModified());
        this.selectedMessageCount.setText(Integer.toString(
                this.selectedMessageSet.getRowCount()));
        this.unselectedMessageCount.setText(Integer.toString(
                this.unselectedMessageSet.getRowCount()));
        // The users and units actions are disabled while any inlet change is pending, since
        // choosing them would switch away from the tab that holds the unsaved rows.
        this.usersByRoleAction.setEnabled(this.canViewUsers &&
                                          !this.isInletModified());
        this.unitsByRoleAction.setEnabled(this.canViewUnits &&
                                          !this.isInletModified());
        // The privilege counts are written last and show both sets as they stand now, moves not
        // yet saved included.
        this.selectedPrivCount.setText(Integer.toString(
                this.selectedPrivSet.getRowCount()));
        this.unselectedPrivCount.setText(Integer.toString(
                this.unselectedPrivSet.getRowCount()));
    }

    /**
     * Asks the SysPrivilege service for the full list with a null first argument. holder.value
     * starts as an empty TransientRecordSet for the service to fill; a false return carries the
     * service's message in objectError and becomes a RemoteException. A new proxy and stub are
     * made from the default consumer's session on each call.
     */
    private Object loadPrivileges() throws RemoteException {
        VariantHolder holder = new VariantHolder();

        holder.value = new TransientRecordSet();

        VariantHolder objectError = new VariantHolder();

        if (!((SysPrivilege) new RMIProxy(Consumer.getDefaultConsumer()
                                                  .getSession()).newStub(SysPrivilege.class))
                    .list(null, holder, objectError)) {
            throw new RemoteException((String) objectError.value);
        }

        return holder.value;
    }

    // Fills the unselected set with every privilege not already in the selected set.
    private void fillUnselectedPrivs(StorageDataSet unselectedDataSet,
                                     DataSet selectedDataSet) {
        // Rebuilds the target from scratch: each catalogue row is read into a buffer shaped like
        // allPrivSet, copied into a buffer shaped like the target, and added, so the two sets need
        // corresponding column names rather than the same column definitions.
        unselectedDataSet.empty();

        DataRow priv0 = new DataRow(this.allPrivSet);
        DataRow priv1 = new DataRow(unselectedDataSet);

        for (int i = 0; i < this.allPrivSet.getRowCount(); i++) {
            this.allPrivSet.getDataRow(i, priv0);
            priv0.copyTo(priv1);
            unselectedDataSet.addRow(priv1);
        }

        unselectedDataSet.post();

        // Each selected row's PRIV_ID is then looked up in the target and, if found, deleted.
        // Example: catalogue A, B, C, D with B and D selected leaves A and C selectable. A
        // selected id missing from the catalogue, such as one typed in manual mode, is not found
        // and removes nothing.
        DataRow key = new DataRow(unselectedDataSet, "PRIV_ID");

        selectedDataSet.first();

        for (int i = 0; i < selectedDataSet.getRowCount(); i++) {
            if (selectedDataSet.hasColumn("PRIV_ID") != null) {
                key.setString("PRIV_ID", selectedDataSet.getString("PRIV_ID"));
            }

            // A failed locate leaves the target untouched; the loop still advances the selected
            // cursor so every selected row is tried once.
            if (unselectedDataSet.locate(key, 32)) {
                unselectedDataSet.deleteRow();
            }

            selectedDataSet.next();
        }

        // Merging both sets makes the rebuilt state their new baseline, so these deletions, and
        // rows just loaded into the selected set, no longer count as pending changes that the
        // DataChange listeners would treat as edits. Both cursors end on the first row, and
        // privsLoaded records that the selectable list now matches.
        unselectedDataSet.mergeChanges(true);
        selectedDataSet.mergeChanges(true);
        unselectedDataSet.first();
        selectedDataSet.first();
        this.privsLoaded = true;
    }

    /**
     * Moves the row at the from cursor: it is copied into a buffer shaped like the target, added
     * there with the target cursor put on it, and deleted from the source. An empty source moves
     * nothing, yet both sets are still posted, so any open row edit on either side is committed.
     */
    private void moveFirstRow(DataSet from, DataSet to) {
        DataRow fromRow = new DataRow(from);
        DataRow toRow = new DataRow(to);

        if (from.getRowCount() > 0) {
            from.getDataRow(fromRow);
            fromRow.copyTo(toRow);
            to.addRow(toRow);
            to.last();
            from.deleteRow();
        }

        from.post();
        to.post();
    }

    private void moveAllRows(DataSet from, DataSet to) {
        // The count is taken once before moving because the source loses a row on every pass.
        // Example: with 3 source rows the loop runs three times and the source ends empty,
        // whichever row the cursor lands on after each delete.
        int rowCount = from.getRowCount();

        if (rowCount > 0) {
            from.first();

            for (int i = 0; i < rowCount; i++) {
                this.moveFirstRow(from, to);
            }
        }
    }

    /**
     * Same pattern as loadPrivileges against the SysTodoTemplate service: null first argument,
     * results in holder.value, and a false return turned into a RemoteException carrying the
     * service's message.
     */
    private Object loadTodoTemplates() throws RemoteException {
        VariantHolder holder = new VariantHolder();

        holder.value = new TransientRecordSet();

        VariantHolder objectError = new VariantHolder();

        if (!((SysTodoTemplate) new RMIProxy(Consumer.getDefaultConsumer()
                                                     .getSession()).newStub(SysTodoTemplate.class))
                    .list(null, holder, objectError)) {
            throw new RemoteException((String) objectError.value);
        }

        return holder.value;
    }

    // Fills the unselected set with every todo template not already in the selected set.
    private void fillUnselectedTodos(StorageDataSet unselectedDataSet,
                                     DataSet selectedDataSet) {
        // Same rebuild as fillUnselectedPrivs, keyed on TTP_ID: copy the whole to-do catalogue,
        // delete each template already selected, then merge both sets so the result is the
        // baseline. It leaves privsLoaded alone, since only manual privilege input uses that flag.
        unselectedDataSet.empty();

        DataRow todoTemplate = new DataRow(this.todoTemplateSet);
        DataRow ttp = new DataRow(unselectedDataSet);

        for (int i = 0; i < this.todoTemplateSet.getRowCount(); i++) {
            this.todoTemplateSet.getDataRow(i, todoTemplate);
            todoTemplate.copyTo(ttp);
            unselectedDataSet.addRow(ttp);
        }

        unselectedDataSet.post();

        // Example: templates T1, T2, T3 with T2 selected leave T1 and T3 selectable; a selected
        // TTP_ID absent from the catalogue removes nothing.
        DataRow key = new DataRow(unselectedDataSet, "TTP_ID");

        selectedDataSet.first();

        for (int i = 0; i < selectedDataSet.getRowCount(); i++) {
            if (selectedDataSet.hasColumn("TTP_ID") != null) {
                key.setString("TTP_ID", selectedDataSet.getString("TTP_ID"));
            }

            if (unselectedDataSet.locate(key, 32)) {
                unselectedDataSet.deleteRow();
            }

            selectedDataSet.next();
        }

        // As with privileges, merging here keeps the freshly filled lists from reading as unsaved
        // changes.
        unselectedDataSet.mergeChanges(true);
        selectedDataSet.mergeChanges(true);
        unselectedDataSet.first();
        selectedDataSet.first();
    }

    /**
     * Same pattern as loadPrivileges against the SysMessageTemplate service, failing with the
     * service's message when the list call returns false.
     */
    private Object loadMessageTemplates() throws RemoteException {
        VariantHolder holder = new VariantHolder();

        holder.value = new TransientRecordSet();

        VariantHolder objectError = new VariantHolder();

        if (!((SysMessageTemplate) new RMIProxy(Consumer.getDefaultConsumer()
                                                        .getSession()).newStub(SysMessageTemplate.class))
                    .list(null, holder, objectError)) {
            throw new RemoteException((String) objectError.value);
        }

        return holder.value;
    }

    // Fills the unselected set with every message template not already in the selected set.
    private void fillUnselectedMessages(StorageDataSet unselectedDataSet,
                                        DataSet selectedDataSet) {
        // Same rebuild as fillUnselectedTodos, keyed on MTP_ID: copy every message template,
        // delete those already assigned, then merge both sets and return both cursors to the first
        // row.
        unselectedDataSet.empty();

        DataRow messageTemplate = new DataRow(this.messageTemplateSet);
        DataRow mtp = new DataRow(unselectedDataSet);

        for (int i = 0; i < this.messageTemplateSet.getRowCount(); i++) {
            this.messageTemplateSet.getDataRow(i, messageTemplate);
            messageTemplate.copyTo(mtp);
            unselectedDataSet.addRow(mtp);
        }

        unselectedDataSet.post();

        // Example: templates M1, M2 with M1 selected leave only M2 selectable; selecting every
        // template leaves the selectable list empty and disables < and <<.
        DataRow key = new DataRow(unselectedDataSet, "MTP_ID");

        selectedDataSet.first();

        for (int i = 0; i < selectedDataSet.getRowCount(); i++) {
            if (selectedDataSet.hasColumn("MTP_ID") != null) {
                key.setString("MTP_ID", selectedDataSet.getString("MTP_ID"));
            }

            if (unselectedDataSet.locate(key, 32)) {
                unselectedDataSet.deleteRow();
            }

            selectedDataSet.next();
        }

        unselectedDataSet.mergeChanges(true);
        selectedDataSet.mergeChanges(true);
        unselectedDataSet.first();
        selectedDataSet.first();
    }

    private void initComponents() throws Exception {
        // The catalogue uses plain named string columns of width 15 and precision 50 rather than
        // models, so prepared can load it directly and fillUnselectedPrivs can copy its rows into
        // unselectedPrivSet by name.
        this.allPrivSet = new StorageDataSet();

        Column privModel = new Column();

        privModel.setWidth(15);
        privModel.setPrecision(50);
        privModel.setColumnName("PRIV_ID");
        privModel.setDataType(Variant.STRING);

        Column typeModel = new Column();

        typeModel.setWidth(15);
        typeModel.setPrecision(50);
        typeModel.setColumnName("PRIV_TYPE");
        typeModel.setDataType(Variant.STRING);

        Column descModel = new Column();

        descModel.setWidth(15);
        descModel.setPrecision(50);
        descModel.setDataType(Variant.STRING);
        descModel.setColumnName("DESCRIPTION");
        this.allPrivSet.setColumns(new Column[] { privModel, typeModel, descModel });

        // The selected set gets four listeners: load rebuilds the selectable list, store clears
        // the modified flag, edit and data change set it. Its provider and resolver go through
        // privBean; the privilege toggle action enables the provider.
        this.selectedPrivSet = new StorageDataSet();
        this.selectedPrivSet.addLoadListener(new SelPrivDataSetLoadListener());
        this.selectedPrivSet.addStoreListener(new SelPrivDataSetStoreListener());
        this.selectedPrivSet.addEditListener(new SelPrivDataSetEditListener());
        this.selectedPrivSet.addDataChangeListener(new SelPrivDataSetDataChangeListener());
        this.selectedPrivSet.setProvider(this.privProvider);
        this.selectedPrivSet.setResolver(this.privResolver);

        // PRIV_ID is the one column a user changes in manual mode: custom editing opens the
        // privilege picker, and the change listener checks the typed id and fills type and
        // description, which are read-only here.
        Column privIdColumn = new Column();

        privIdColumn.setModel("SYS_PRIVILEGE.PRIV_ID");
        privIdColumn.setCustomEditable(true);
        privIdColumn.addColumnCustomEditListener(new SelectedPrivDataSetPrivIdColumnCustomEditListener());
        privIdColumn.setHeaderForeground(SystemColor.activeCaption);
        privIdColumn.addColumnChangeListener(new SelectedPrivDataSetPrivIdColumnChangeListener());

        Column privTypeColumn = new Column();

        privTypeColumn.setModel("SYS_PRIVILEGE.PRIV_TYPE");
        privTypeColumn.setEditable(false);

        Column privDescColumn = new Column();

        privDescColumn.setModel("SYS_PRIVILEGE.DESCRIPTION");
        privDescColumn.setEditable(false);
        this.selectedPrivSet.setColumns(new Column[] { privIdColumn, privTypeColumn, privDescColumn });

        // The selectable set only needs an edit listener, which redraws counts and buttons when
        // rows are added to or deleted from it.
        this.unselectedPrivSet = new StorageDataSet();
        this.unselectedPrivSet.addEditListener(new UnselPrivDataSetEditListener());

        Column unselPrivIdColumn = new Column();

        unselPrivIdColumn.setModel("SYS_PRIVILEGE.PRIV_ID");
        
        Column unselPrivTypeColumn = new Column();

        unselPrivTypeColumn.setModel("SYS_PRIVILEGE.PRIV_TYPE");

        Column unselPrivDescColumn = new Column();

        unselPrivDescColumn.setModel("SYS_PRIVILEGE.DESCRIPTION");
        this.unselectedPrivSet.setColumns(new Column[] { unselPrivIdColumn, unselPrivTypeColumn, unselPrivDescColumn });
        this.unselectedPrivSet.open();

        // roleTypeSet is created before the ROLE_TYPE column that picks from it; it stays empty
        // until prepared loads the phrases.
        this.roleTypeSet = new StorageDataSet();

        Column roleIdColumn = new Column();

        roleIdColumn.setHeaderForeground(SystemColor.activeCaption);
        roleIdColumn.setModel("SYS_ROLE.ROLE_ID");

        Column descriptionColumn = new Column();

        descriptionColumn.setModel("SYS_PRIVILEGE.DESCRIPTION");

        Column roleTypeColumn = new Column();

        roleTypeColumn.setModel("SYS_ROLE.ROLE_TYPE");
        roleTypeColumn.setItemList(new ItemListDescriptor(this.roleTypeSet,
                                                          "PHRASE", true));
        // These three columns define the inherited master dataSet; ROLE_ID on its current row is
        // the key every bean sends to its service.
        this.dataSet.setColumns(new Column[] { roleIdColumn, descriptionColumn, roleTypeColumn });

        this.usersByRoleSet = new StorageDataSet();
        this.usersByRoleSet.setProvider(this.usersByRoleProvider);

        Column userIdColumn = new Column();

        // USER_ID is kept in the set but hidden with setVisible(0); the table shows code, number
        // and name.
        userIdColumn.setVisible(0);
        userIdColumn.setModel("SYS_USER.USER_ID");

        Column userCodeColumn = new Column();

        userCodeColumn.setCustomEditable(true);
        userCodeColumn.setModel("USER.USER_CODE");

        Column userNumColumn = new Column();

        userNumColumn.setModel("USER.USER_NUM");

        Column userNameColumn = new Column();

        userNameColumn.setModel("USER.USER_NAME");
        this.usersByRoleSet.setColumns(new Column[] { userIdColumn, userCodeColumn, userNumColumn, userNameColumn });
        this.usersByRoleSet.open();
        // The units list mirrors the users list: a provider with no resolver, a hidden UNIT_ID,
        // and code and name shown.
        this.unitsByRoleSet = new StorageDataSet();
        this.unitsByRoleSet.setProvider(this.unitsByRoleProvider);

        Column unitIdColumn = new Column();

        unitIdColumn.setVisible(0);
        unitIdColumn.setModel("SYS_DOMAIN.UNIT_ID");

        Column unitCodeColumn = new Column();

        unitCodeColumn.setCustomEditable(true);
        unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");

        Column unitNameColumn = new Column();

        unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");
        this.unitsByRoleSet.setColumns(new Column[] { unitIdColumn, unitCodeColumn, unitNameColumn });
        this.unitsByRoleSet.open();

        // The to-do catalogue, like allPrivSet, uses explicitly named string columns of width 15
        // and precision 50; fillUnselectedTodos copies from it and matches on TTP_ID.
        this.todoTemplateSet = new StorageDataSet();

        Column todoTemplateIdColumn = new Column();

        todoTemplateIdColumn.setWidth(15);
        todoTemplateIdColumn.setPrecision(50);
        todoTemplateIdColumn.setColumnName("TTP_ID");
        todoTemplateIdColumn.setDataType(Variant.STRING);

        Column tTitleColumn = new Column();

        tTitleColumn.setWidth(15);
        tTitleColumn.setPrecision(50);
        tTitleColumn.setColumnName("TITLE");
        tTitleColumn.setDataType(Variant.STRING);

        Column enquiryColumn = new Column();

        enquiryColumn.setWidth(15);
        enquiryColumn.setPrecision(50);
        enquiryColumn.setColumnName("ENQUIRY");
        enquiryColumn.setDataType(Variant.STRING);

        Column moduleColumn = new Column();

        moduleColumn.setWidth(15);
        moduleColumn.setPrecision(50);
        moduleColumn.setColumnName("MODULE");
        moduleColumn.setDataType(Variant.STRING);

        Column tTypeColumn = new Column();

        tTypeColumn.setWidth(15);
        tTypeColumn.setPrecision(50);
        tTypeColumn.setColumnName("TTP_TYPE");
        tTypeColumn.setDataType(Variant.STRING);
        this.todoTemplateSet.setColumns(new Column[] {
                                            todoTemplateIdColumn, tTitleColumn, enquiryColumn, moduleColumn, tTypeColumn
                                        });
        this.selectedTodoSet = new StorageDataSet();
        this.selectedTodoSet.addLoadListener(new SelTodoDataSetLoadListener());
        this.selectedTodoSet.addStoreListener(new SelTodoDataSetStoreListener());
        this.selectedTodoSet.addEditListener(new SelTodoDataSetEditListener());
        this.selectedTodoSet.addDataChangeListener(new SelTodoDataSetDataChangeListener());
        this.selectedTodoSet.setProvider(this.todoProvider);
        this.selectedTodoSet.setResolver(this.todoResolver);

        Column selTodoIdColumn = new Column();

        // ID and title stay editable at column level while enquiry, module and type do not; the
        // selected to-do table itself is made non-editable further down.
        selTodoIdColumn.setModel("SYS_TTP.TTP_ID");

        Column selTodoTitleColumn = new Column();

        selTodoTitleColumn.setModel("SYS_TTP.TITLE");

        Column selTodoEnquiryColumn = new Column();

        selTodoEnquiryColumn.setModel("SYS_TTP.ENQUIRY");
        selTodoEnquiryColumn.setEditable(false);

        Column selTodoModuleColumn = new Column();

        selTodoModuleColumn.setModel("SYS_TTP.MODULE");
        selTodoModuleColumn.setEditable(false);

        Column selTodoTypeColumn = new Column();

        selTodoTypeColumn.setModel("SYS_TTP.TTP_TYPE");
        selTodoTypeColumn.setEditable(false);
        this.selectedTodoSet.setColumns(new Column[] { selTodoIdColumn, selTodoTitleColumn, selTodoEnquiryColumn, selTodoModuleColumn, selTodoTypeColumn });

        this.unselectedTodoSet = new StorageDataSet();
        this.unselectedTodoSet.addEditListener(new UnselTodoDataSetEditListener());

        Column unselTodoIdColumn = new Column();

        unselTodoIdColumn.setModel("SYS_TTP.TTP_ID");

        Column unselTodoTitleColumn = new Column();

        unselTodoTitleColumn.setModel("SYS_TTP.TITLE");

        Column unselTodoEnquiryColumn = new Column();

        unselTodoEnquiryColumn.setModel("SYS_TTP.ENQUIRY");

        Column unselTodoModuleColumn = new Column();

        unselTodoModuleColumn.setModel("SYS_TTP.MODULE");

        Column unselTodoTypeColumn = new Column();

        unselTodoTypeColumn.setModel("SYS_TTP.TTP_TYPE");
        this.unselectedTodoSet.setColumns(new Column[] { unselTodoIdColumn, unselTodoTitleColumn, unselTodoEnquiryColumn, unselTodoModuleColumn, unselTodoTypeColumn });
        this.unselectedTodoSet.open();
        // The message catalogue uses the same plain named columns; fillUnselectedMessages copies
        // from it and matches on MTP_ID.
        this.messageTemplateSet = new StorageDataSet();

        Column mtpIdColumn = new Column();

        mtpIdColumn.setWidth(15);
        mtpIdColumn.setPrecision(50);
        mtpIdColumn.setColumnName("MTP_ID");
        mtpIdColumn.setDataType(Variant.STRING);

        Column titleColumn = new Column();

        titleColumn.setWidth(15);
        titleColumn.setPrecision(50);
        titleColumn.setColumnName("TITLE");
        titleColumn.setDataType(Variant.STRING);

        Column msgFmtColumn = new Column();

        msgFmtColumn.setWidth(15);
        msgFmtColumn.setPrecision(50);
        msgFmtColumn.setColumnName("MSG_FMT");
        msgFmtColumn.setDataType(Variant.STRING);

        Column mtpModuleColumn = new Column();

        mtpModuleColumn.setWidth(15);
        mtpModuleColumn.setPrecision(50);
        mtpModuleColumn.setColumnName("MODULE");
        mtpModuleColumn.setDataType(Variant.STRING);

        Column mtpTypeColumn = new Column();

        mtpTypeColumn.setWidth(15);
        mtpTypeColumn.setPrecision(50);
        mtpTypeColumn.setColumnName("MTP_TYPE");
        mtpTypeColumn.setDataType(Variant.STRING);
        this.messageTemplateSet.setColumns(new Column[] {
                                               mtpIdColumn, titleColumn, msgFmtColumn, mtpModuleColumn, mtpTypeColumn
                                           });
        // Wired like the other selected sets, through messageProvider and messageResolver, with
        // the four SelMessage listeners keeping the modified flag and buttons in step.
        this.selectedMessageSet = new StorageDataSet();
        this.selectedMessageSet.addLoadListener(new SelMessageDataSetLoadListener());
        this.selectedMessageSet.addStoreListener(new SelMessageDataSetStoreListener());
        this.selectedMessageSet.addEditListener(new SelMessageDataSetEditListener());
        this.selectedMessageSet.addDataChangeListener(new SelMessageDataSetDataChangeListener());
        this.selectedMessageSet.setProvider(this.messageProvider);
        this.selectedMessageSet.setResolver(this.messageResolver);

        Column selMtpIdColumn = new Column();

        selMtpIdColumn.setModel("SYS_MTP.MTP_ID");

        Column selMtpTitleColumn = new Column();

        selMtpTitleColumn.setModel("SYS_MTP.TITLE");
        selMtpTitleColumn.setEditable(false);

        Column selMsgFmtColumn = new Column();

        selMsgFmtColumn.setModel("SYS_MTP.MSG_FMT");
        selMsgFmtColumn.setEditable(false);

        Column selMtpModuleColumn = new Column();

        selMtpModuleColumn.setModel("SYS_MTP.MODULE");
        selMtpModuleColumn.setEditable(false);

        Column selMtpTypeColumn = new Column();

        selMtpTypeColumn.setModel("SYS_MTP.MTP_TYPE");
        selMtpTypeColumn.setEditable(false);
        this.selectedMessageSet.setColumns(new Column[] {
                                               selMtpIdColumn, selMtpTitleColumn, selMsgFmtColumn, selMtpModuleColumn, selMtpTypeColumn
                                           });
        // As with the other selectable lists, only an edit listener is needed to redraw the inlet
        // controls after each move.
        this.unselectedMessageSet = new StorageDataSet();
        this.unselectedMessageSet.addEditListener(new
                UnselMessageDataSetEditListener());

        Column unselMtpIdColumn = new Column();

        unselMtpIdColumn.setModel("SYS_MTP.MTP_ID");

        Column unselMtpTitleColumn = new Column();

        unselMtpTitleColumn.setModel("SYS_MTP.TITLE");

        Column unselMsgFmtColumn = new Column();

        unselMsgFmtColumn.setModel("SYS_MTP.MSG_FMT");

        Column unselMtpModuleColumn = new Column();

        unselMtpModuleColumn.setModel("SYS_MTP.MODULE");

        Column unselMtpTypeColumn = new Column();

        unselMtpTypeColumn.setModel("SYS_MTP.MTP_TYPE");
        this.unselectedMessageSet.setColumns(new Column[] {
                                                 unselMtpIdColumn, unselMtpTitleColumn, unselMsgFmtColumn, unselMtpModuleColumn, unselMtpTypeColumn
                                             });
        this.unselectedMessageSet.open();

        // The title and every caption below are looked up from DataModel by key, not written as
        // literal text.
        this.setTitle(DataModel.getDefault().getCaption("SYS_ROLE"));
        this.mainPane.setResizeWeight(0D);
        // The list pane prefers 20 by 15 row heights of the list table, e.g. 320 by 240 pixels for
        // 16-pixel rows. Resize weight 0 gives any extra width to the right side, where the inlet
        // appears.
        this.listTablePane.setPreferredSize(new Dimension(this.listTable.getRowHeight() *
                                                          20,
                                                          this.listTable.getRowHeight() *
                                                          15));
        this.privButtonPanel = new JPanel();

        GridBagLayout privButtonPanelLayout = new GridBagLayout();

        // Column widths 5, 0, 5 put the buttons in column 1 with 5-pixel margins; row heights 0,
        // 5, 0, 5, 0, 5, 0 leave 5-pixel gaps so the four buttons sit in rows 0, 2, 4 and 6.
        privButtonPanelLayout.columnWidths = new int[] { 5, 0, 5 };
        privButtonPanelLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0 };
        this.privButtonPanel.setLayout(privButtonPanelLayout);

        this.privListPanel = new JPanel();

        GridBagLayout privListPanelLayout = new GridBagLayout();

        // Three grid columns: selected list at x 0, arrow buttons at x 1, selectable list at x 2.
        // The lists each take weight 0.5 of spare width and the buttons none, so > and >> point
        // from the selected list toward the selectable one.
        privListPanelLayout.columnWidths = new int[3];
        this.privListPanel.setLayout(privListPanelLayout);
        this.selectablePrivPanel = new JPanel();
        this.selectablePrivPanel.setBorder(new TitledBorder(null,
                                                            DataModel.getDefault()
                                                                     .getCaption("SELECTABLE_LIST"),
                                                            TitledBorder.DEFAULT_JUSTIFICATION,
                                                            TitledBorder.DEFAULT_POSITION,
                                                            null, null));
        this.privListPanel.add(this.selectablePrivPanel,
                               new GridBagConstraints(2, 0, 1, 1, 0.5D, 1.0D,
                                                      GridBagConstraints.CENTER,
                                                      GridBagConstraints.BOTH,
                                                      new Insets(0, 0, 0, 0),
                                                      0, 0));
        this.selectedPrivPanel = new JPanel();
        this.selectedPrivPanel.setBorder(new TitledBorder(null,
                                                          DataModel.getDefault()
                                                                   .getCaption("SELECTED_LIST"),
                                                          TitledBorder.DEFAULT_JUSTIFICATION,
                                                          TitledBorder.DEFAULT_POSITION,
                                                          null, null));
        this.privListPanel.add(this.selectedPrivPanel,
                               new GridBagConstraints(0, 0, 1, 1, 0.5D, 1.0D,
                                                      GridBagConstraints.CENTER,
                                                      GridBagConstraints.BOTH,
                                                      new Insets(0, 0, 0, 0),
                                                      0, 0));
        this.unselectedPrivFooter = new JPanel();

        this.privToggle = new JToggleButton();
        this.privToggle.setAction(this.rolePrivilegeAction);
        // setAction copies the action's name onto the button, so clearing the text afterwards
        // leaves the toggle icon-only, with the name still shown as the tooltip through
        // ShortDescription.
        this.privToggle.setText("");
        this.selectOnePrivButton = new JButton();
        this.privButtonPanel.add(this.selectOnePrivButton,
                                 new GridBagConstraints(1, 0, 1, 1, 0D, 0D,
                                                        GridBagConstraints.WEST,
                                                        GridBagConstraints.BOTH,
                                                        new Insets(0, 0, 0, 0),
                                                        0, 0));
        this.selectOnePrivButton.setAction(this.selectOnePrivAction);
        this.selectAllPrivButton = new JButton();
        this.privButtonPanel.add(this.selectAllPrivButton,
                                 new GridBagConstraints(1, 2, 1, 1, 0D, 0D,
                                                        GridBagConstraints.WEST,
                                                        GridBagConstraints.HORIZONTAL,
                                                        new Insets(0, 0, 0, 0),
                                                        0, 0));
        this.selectAllPrivButton.setAction(this.selectAllPrivAction);
        this.deleteOnePrivButton = new JButton();
        this.privButtonPanel.add(this.deleteOnePrivButton,
                                 new GridBagConstraints(1, 4, 1, 1, 0D, 0D,
                                                        GridBagConstraints.WEST,
                                                        GridBagConstraints.HORIZONTAL,
                                                        new Insets(0, 0, 0, 0),
                                                        0, 0));
        this.deleteOnePrivButton.setAction(this.deleteOnePrivAction);
        this.deleteAllPrivButton = new JButton();
        this.privButtonPanel.add(this.deleteAllPrivButton,
                                 new GridBagConstraints(1, 6, 1, 1, 0D, 0D,
                                                        GridBagConstraints.WEST,
                                                        GridBagConstraints.HORIZONTAL,
                                                        new Insets(0, 0, 0, 0),
                                                        0, 0));
        this.deleteAllPrivButton.setAction(this.deleteAllPrivAction);
        // The to-do tab repeats the privilege layout: same button grid, selected list at x 0,
        // buttons at x 1, selectable list at x 2.
        this.todoButtonPanel = new JPanel();

        GridBagLayout todoButtonPanelLayout = new GridBagLayout();

        todoButtonPanelLayout.columnWidths = new int[] { 5, 0, 5 };
        todoButtonPanelLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0 };
        this.todoButtonPanel.setLayout(todoButtonPanelLayout);

        this.todoListPanel = new JPanel();

        GridBagLayout todoListPanelLayout = new GridBagLayout();

        todoListPanelLayout.columnWidths = new int[3];
        this.todoListPanel.setLayout(todoListPanelLayout);
        this.unselectedTodoPanel = new JPanel();
        this.unselectedTodoPanel.setBorder(new TitledBorder(null,
                                                            DataModel.getDefault()
                                                                     .getCaption("SELECTABLE_LIST"),
                                                            TitledBorder.DEFAULT_JUSTIFICATION,
                                                            TitledBorder.DEFAULT_POSITION,
                                                            null, null));
        this.todoListPanel.add(this.unselectedTodoPanel,
                               new GridBagConstraints(2, 0, 1, 1, 0.5D, 1.0D,
                                                      GridBagConstraints.CENTER,
                                                      GridBagConstraints.BOTH,
                                                      new Insets(0, 0, 0, 0),
                                                      0, 0));
        this.selectedTodoPanel = new JPanel();
        this.selectedTodoPanel.setBorder(new TitledBorder(null,
                                                          DataModel.getDefault()
                                                                   .getCaption("SELECTED_LIST"),
                                                          TitledBorder.DEFAULT_JUSTIFICATION,
                                                          TitledBorder.DEFAULT_POSITION,
                                                          null, null));
        this.todoListPanel.add(this.selectedTodoPanel,
                               new GridBagConstraints(0, 0, 1, 1, 0.5D, 1.0D,
                                                      GridBagConstraints.CENTER,
                                                      GridBagConstraints.BOTH,
                                                      new Insets(0, 0, 0, 0),
                                                      0, 0));
        this.unselectedTodoFooter = new JPanel();
        this.todoToggle = new JToggleButton();
        this.todoToggle.setAction(this.todoAction);
        this.todoToggle.setText("");
        this.selectOneTodoButton = new JButton();
        this.todoButtonPanel.add(this.selectOneTodoButton,
                                 new GridBagConstraints(1, 0, 1, 1, 0D, 0D,
                                                        GridBagConstraints.WEST,
                                                        GridBagConstraints.BOTH,
                                                        new Insets(0, 0, 0, 0),
                                                        0, 0));
        this.selectOneTodoButton.setAction(this.selectOneTodoAction);
        this.selectAllTodoButton = new JButton();
        this.todoButtonPanel.add(this.selectAllTodoButton,
                                 new GridBagConstraints(1, 2, 1, 1, 0D, 0D,
                                                        GridBagConstraints.WEST,
                                                        GridBagConstraints.HORIZONTAL,
                                                        new Insets(0, 0, 0, 0),
                                                        0, 0));
        this.selectAllTodoButton.setAction(this.selectAllTodoAction);
        this.deleteOneTodoButton = new JButton();
        this.todoButtonPanel.add(this.deleteOneTodoButton,
                                 new GridBagConstraints(1, 4, 1, 1, 0D, 0D,
                                                        GridBagConstraints.WEST,
                                                        GridBagConstraints.HORIZONTAL,
                                                        new Insets(0, 0, 0, 0),
                                                        0, 0));
        this.deleteOneTodoButton.setAction(this.deleteOneTodoAction);
        this.deleteAllTodoButton = new JButton();
        this.todoButtonPanel.add(this.deleteAllTodoButton,
                                 new GridBagConstraints(1, 6, 1, 1, 0D, 0D,
                                                        GridBagConstraints.WEST,
                                                        GridBagConstraints.HORIZONTAL,
                                                        new Insets(0, 0, 0, 0),
                                                        0, 0));
        this.deleteAllTodoButton.setAction(this.deleteAllTodoAction);
        // The message tab uses the same three-column layout and button grid again.
        this.messageButtonPanel = new JPanel();

        GridBagLayout messageButtonPanelLayout = new GridBagLayout();

        messageButtonPanelLayout.columnWidths = new int[] { 5, 0, 5 };
        messageButtonPanelLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0 };
        this.messageButtonPanel.setLayout(messageButtonPanelLayout);

        this.messageListPanel = new JPanel();

        GridBagLayout messageListPanelLayout = new GridBagLayout();

        messageListPanelLayout.columnWidths = new int[3];
        this.messageListPanel.setLayout(messageListPanelLayout);
        this.selectableMessagePanel = new JPanel();
        this.selectableMessagePanel.setBorder(new TitledBorder(null,
                                                               DataModel.getDefault()
                                                                        .getCaption("SELECTABLE_LIST"),
                                                               TitledBorder.DEFAULT_JUSTIFICATION,
                                                               TitledBorder.DEFAULT_POSITION,
                                                               null, null));
        this.messageListPanel.add(this.selectableMessagePanel,
                                  new GridBagConstraints(2, 0, 1, 1, 0.5D, 1.0D,
                                                         GridBagConstraints.CENTER,
                                                         GridBagConstraints.BOTH,
                                                         new Insets(0, 0, 0, 0),
                                                         0, 0));
        this.selectedMessagePanel = new JPanel();
        this.selectedMessagePanel.setBorder(new TitledBorder(null,
                                                             DataModel.getDefault()
                                                                      .getCaption("SELECTED_LIST"),
                                                             TitledBorder.DEFAULT_JUSTIFICATION,
                                                             TitledBorder.DEFAULT_POSITION,
                                                             null, null));
        this.messageListPanel.add(this.selectedMessagePanel,
                                  new GridBagConstraints(0, 0, 1, 1, 0.5D, 1.0D,
                                                         GridBagConstraints.CENTER,
                                                         GridBagConstraints.BOTH,
                                                         new Insets(0, 0, 0, 0),
                                                         0, 0));
        this.unselectedMessageFooter = new JPanel();
        this.messageToggle = new JToggleButton();
        this.messageToggle.setAction(this.messageAction);
        this.messageToggle.setText("");
        this.selectOneMessageButton = new JButton();
        this.messageButtonPanel.add(this.selectOneMessageButton,
                                    new GridBagConstraints(1, 0, 1, 1, 0D, 0D,
                                                           GridBagConstraints.WEST,
                                                           GridBagConstraints.BOTH,
                                                           new Insets(0, 0, 0, 0),
                                                           0, 0));
        this.selectOneMessageButton.setAction(this.selectOneMessageAction);
        this.selectAllMessageButton = new JButton();
        this.messageButtonPanel.add(this.selectAllMessageButton,
                                    new GridBagConstraints(1, 2, 1, 1, 0D, 0D,
                                                           GridBagConstraints.WEST,
                                                           GridBagConstraints.HORIZONTAL,
                                                           new Insets(0, 0, 0, 0),
                                                           0, 0));
        this.selectAllMessageButton.setAction(this.selectAllMessageAction);
        this.deleteOneMessageButton = new JButton();
        this.messageButtonPanel.add(this.deleteOneMessageButton,
                                    new GridBagConstraints(1, 4, 1, 1, 0D, 0D,
                                                           GridBagConstraints.WEST,
                                                           GridBagConstraints.HORIZONTAL,
                                                           new Insets(0, 0, 0, 0),
                                                           0, 0));
        this.deleteOneMessageButton.setAction(this.deleteOneMessageAction);
        this.deleteAllMessageButton = new JButton();
        this.messageButtonPanel.add(this.deleteAllMessageButton,
                                    new GridBagConstraints(1, 6, 1, 1, 0D, 0D,
                                                           GridBagConstraints.WEST,
                                                           GridBagConstraints.HORIZONTAL,
                                                           new Insets(0, 0, 0, 0),
                                                           0, 0));
        this.deleteAllMessageButton.setAction(this.deleteAllMessageAction);
        // The five inlet toggles follow a separator on the inherited main toolbar; each one's
        // action decides which card the inlet shows.
        this.mainToolBar.addSeparator();
        this.mainToolBar.add(this.privToggle);
        this.mainToolBar.add(this.todoToggle);
        this.mainToolBar.add(this.messageToggle);
        this.usersByRoleToggle = new JToggleButton();
        this.usersByRoleToggle.setAction(this.usersByRoleAction);
        this.usersByRoleToggle.setText("");
        this.mainToolBar.add(this.usersByRoleToggle);
        this.unitsByRoleToggle = new JToggleButton();
        this.unitsByRoleToggle.setAction(this.unitsByRoleAction);
        this.unitsByRoleToggle.setText("");
        this.mainToolBar.add(this.unitsByRoleToggle);
        this.mainPane.setOneTouchExpandable(true);
        this.mainPane.setContinuousLayout(true);

        // The inlet starts hidden and uses a CardLayout; each card is added under its component
        // name, and those names are the strings the toggle actions pass to show, so renaming a
        // panel means changing the matching action.
        this.inletPanel.setVisible(false);
        this.inletCardLayout = new CardLayout();
        this.inletPanel.setLayout(this.inletCardLayout);
        this.rolePanel = new JPanel();
        this.rolePanel.setBorder(new TitledBorder(null,
                                                  DataModel.getDefault()
                                                           .getCaption("SYS_PRIVILEGE"),
                                                  TitledBorder.DEFAULT_JUSTIFICATION,
                                                  TitledBorder.DEFAULT_POSITION,
                                                  null, null));
        this.rolePanel.setLayout(new BorderLayout());
        this.rolePanel.setName("rolePanel");
        this.rolePanel.add(this.privListPanel, "Center");
        this.inletPanel.add(this.rolePanel, this.rolePanel.getName());
        this.selectedPrivPanel.setLayout(new BorderLayout());
        this.selectedPrivScroll = new TableScrollPane();
        this.selectedPrivPanel.add(this.selectedPrivScroll, "Center");
        this.selectedPrivTable = new JdbTable();
        // Tables start non-editable; only the manual checkbox listener makes the selected
        // privilege table editable.
        this.selectedPrivTable.setEditable(false);
        this.selectedPrivTable.setName("selPrivTable");
        this.selectedPrivTable.setDataSet(this.selectedPrivSet);
        this.selectedPrivScroll.setViewportView(this.selectedPrivTable);
        // Each list scroll pane prefers 10 by 10 row heights of its own table.
        this.selectedPrivScroll.setPreferredSize(new Dimension(this.selectedPrivTable.getRowHeight() *
                10,
                this.selectedPrivTable.getRowHeight() * 10));
        this.selectedPrivFooter = new JPanel();
        this.selectedPrivFooter.setLayout(new BorderLayout());
        this.selectedPrivPanel.add(this.selectedPrivFooter, "South");
        this.selectedPrivFooterCenter = new JPanel();
        this.selectedPrivFooter.add(this.selectedPrivFooterCenter);
        this.selectedPrivEastFooter = new JPanel();
        this.selectedPrivFooter.add(this.selectedPrivEastFooter, "East");
        this.selectedPrivCaption = new JLabel();
        this.selectedPrivCaption.setText(DataModel.getDefault()
                                                  .getLabel("LINE_COUNT"));
        this.selectedPrivEastFooter.add(this.selectedPrivCaption);
        this.selectedPrivCount = new JLabel();
        this.selectedPrivEastFooter.add(this.selectedPrivCount);
        // Counts start at "0" and are rewritten by showInletStatus after each load, store or move.
        this.selectedPrivCount.setText("0");
        this.selectablePrivPanel.setLayout(new BorderLayout());
        this.unselectedPrivScroll = new TableScrollPane();
        this.selectablePrivPanel.add(this.unselectedPrivScroll, "Center");
        this.unselectedPrivTable = new JdbTable();
        this.unselectedPrivTable.setEditable(false);
        this.unselectedPrivTable.setName("unselPrivTable");
        this.unselectedPrivTable.setDataSet(this.unselectedPrivSet);
        this.unselectedPrivScroll.setPreferredSize(new Dimension(this.unselectedPrivTable.getRowHeight() *
                10,
                this.unselectedPrivTable.getRowHeight() *
                10));
        this.unselectedPrivScroll.setViewportView(this.unselectedPrivTable);
        this.selectablePrivPanel.add(this.unselectedPrivFooter, "South");
        this.unselectedPrivFooterCenter = new JPanel();
        this.unselectedPrivFooter.setLayout(new BorderLayout());
        this.unselectedPrivFooter.add(this.unselectedPrivFooterCenter);
        this.unselectedPrivEastFooter = new JPanel();
        this.unselectedPrivFooter.add(this.unselectedPrivEastFooter, "East");
        this.unselectedPrivCaption = new JLabel();
        this.unselectedPrivEastFooter.add(this.unselectedPrivCaption);
        this.unselectedPrivCaption.setText(DataModel.getDefault()
                                                    .getLabel("LINE_COUNT"));
        this.unselectedPrivCount = new JLabel();
        this.unselectedPrivEastFooter.add(this.unselectedPrivCount);
        this.unselectedPrivCount.setText("0");
        this.privListPanel.add(this.privButtonPanel,
                               new GridBagConstraints(1, 0, 1, 1, 0D, 0D,
                                                      GridBagConstraints.CENTER,
                                                      GridBagConstraints.BOTH,
                                                      new Insets(0, 0, 0, 0),
                                                      0, 0));
        this.newPrivButton = new JButton();
        this.newPrivButton.setAction(this.newPrivAction);
        this.newPrivButton.setText("");
        this.savePrivButton = new JButton();
        this.savePrivButton.setAction(this.savePrivAction);
        this.savePrivButton.setText("");
        this.cancelPrivButton = new JButton();
        this.cancelPrivButton.setAction(this.cancelPrivAction);
        this.cancelPrivButton.setText("");
        this.deletePrivButton = new JButton();
        this.deletePrivButton.setAction(this.deletePrivAction);
        this.deletePrivButton.setText("");
        this.clearPrivButton = new JButton();
        this.clearPrivButton.setAction(this.clearPrivAction);
        this.clearPrivButton.setText("");
        // The toolbar title fills the TOOL_BAR_OF caption pattern with the SYS_PRIVILEGE caption
        // through MessageFormat.
        this.privToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault()
                                                                      .getCaption("TOOL_BAR_OF"),
                                                             DataModel.getDefault()
                                                                      .getCaption("SYS_PRIVILEGE")));
        // This add order fixes the component indexes showInletStatus uses: cancel then a
        // separator, clear then a separator, then the checkbox.
        this.privToolBar.add(this.newPrivButton);
        this.privToolBar.add(this.savePrivButton);
        this.privToolBar.add(this.cancelPrivButton);
        this.privToolBar.addSeparator();
        this.privToolBar.add(this.deletePrivButton);
        this.privToolBar.add(this.clearPrivButton);
        // The toolbar joins rolePanel before its trailing separator and checkbox are added; a
        // container shows children added later as well, so this order changes nothing on screen.
        this.rolePanel.add(this.privToolBar, "North");
        this.privToolBar.addSeparator();
        this.manualInputCheck = new JCheckBox();
        this.manualInputCheck.setText(DataModel.getDefault()
                                               .getCaption("MANUAL"));
        this.manualInputCheck.addItemListener(new RoleManuallyInputCheckItemListener());
        this.privToolBar.add(this.manualInputCheck);
        this.todoPanel = new JPanel();
        this.todoPanel.setBorder(new TitledBorder(null,
                                                  DataModel.getDefault()
                                                           .getCaption("SYS_TTP"),
                                                  TitledBorder.DEFAULT_JUSTIFICATION,
                                                  TitledBorder.DEFAULT_POSITION,
                                                  null, null));
        this.todoPanel.setLayout(new BorderLayout());
        this.todoPanel.setName("todoPanel");
        this.todoPanel.add(this.todoListPanel, "Center");
        this.inletPanel.add(this.todoPanel, this.todoPanel.getName());
        this.selectedTodoPanel.setLayout(new BorderLayout());
        this.selectedTodoScroll = new TableScrollPane();
        this.selectedTodoPanel.add(this.selectedTodoScroll, "Center");
        this.selectedTodoTable = new JdbTable();
        this.selectedTodoTable.setEditable(false);
        this.selectedTodoTable.setName("selTodoTable");
        this.selectedTodoTable.setDataSet(this.selectedTodoSet);
        this.selectedTodoScroll.setViewportView(this.selectedTodoTable);
        this.selectedTodoScroll.setPreferredSize(new Dimension(this.selectedTodoTable.getRowHeight() *
                10,
                this.selectedTodoTable.getRowHeight() *
                10));
        this.selectedTodoFooter = new JPanel();
        this.selectedTodoFooter.setLayout(new BorderLayout());
        this.selectedTodoPanel.add(this.selectedTodoFooter, "South");
        this.selectedTodoFooterCenter = new JPanel();
        this.selectedTodoFooter.add(this.selectedTodoFooterCenter);
        this.selectedTodoEastFooter = new JPanel();
        this.selectedTodoFooter.add(this.selectedTodoEastFooter, "East");
        this.selectedTodoCaption = new JLabel();
        this.selectedTodoCaption.setText(DataModel.getDefault()
                                                  .getLabel("LINE_COUNT"));
        this.selectedTodoEastFooter.add(this.selectedTodoCaption);
        this.selectedTodoCount = new JLabel();
        this.selectedTodoEastFooter.add(this.selectedTodoCount);
        this.selectedTodoCount.setText("0");
        this.unselectedTodoPanel.setLayout(new BorderLayout());
        this.unselectedTodoScroll = new TableScrollPane();
        this.unselectedTodoPanel.add(this.unselectedTodoScroll, "Center");
        this.unselectedTodoTable = new JdbTable();
        this.unselectedTodoTable.setEditable(false);
        this.unselectedTodoTable.setName("unselTodoTable");
        this.unselectedTodoTable.setDataSet(this.unselectedTodoSet);
        this.unselectedTodoScroll.setPreferredSize(new Dimension(this.unselectedTodoTable.getRowHeight() *
                10,
                this.unselectedTodoTable.getRowHeight() *
                10));
        this.unselectedTodoScroll.setViewportView(this.unselectedTodoTable);
        this.unselectedTodoPanel.add(this.unselectedTodoFooter, "South");
        this.unselectedTodoFooterCenter = new JPanel();
        this.unselectedTodoFooter.setLayout(new BorderLayout());
        this.unselectedTodoFooter.add(this.unselectedTodoFooterCenter);
        this.unselectedTodoEastFooter = new JPanel();
        this.unselectedTodoFooter.add(this.unselectedTodoEastFooter, "East");
        this.unselectedTodoCaption = new JLabel();
        this.unselectedTodoEastFooter.add(this.unselectedTodoCaption);
        this.unselectedTodoCaption.setText(DataModel.getDefault()
                                                    .getLabel("LINE_COUNT"));
        this.unselectedTodoCount = new JLabel();
        this.unselectedTodoEastFooter.add(this.unselectedTodoCount);
        this.unselectedTodoCount.setText("0");
        this.todoListPanel.add(this.todoButtonPanel,
                               new GridBagConstraints(1, 0, 1, 1, 0D, 0D,
                                                      GridBagConstraints.CENTER,
                                                      GridBagConstraints.BOTH,
                                                      new Insets(0, 0, 0, 0),
                                                      0, 0));
        // The to-do and message toolbars hold only save and cancel, so on those tabs rows can
        // change only by moving them between the two lists.
        this.saveTodoButton = new JButton();
        this.saveTodoButton.setAction(this.saveTodoAction);
        this.saveTodoButton.setText("");
        this.cancelTodoButton = new JButton();
        this.cancelTodoButton.setAction(this.cancelTodoAction);
        this.cancelTodoButton.setText("");
        this.todoToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault()
                                                                      .getCaption("TOOL_BAR_OF"),
                                                             DataModel.getDefault()
                                                                      .getCaption("SYS_TTP")));
        this.todoToolBar.add(this.saveTodoButton);
        this.todoToolBar.add(this.cancelTodoButton);
        this.todoPanel.add(this.todoToolBar, "North");
        this.todoToolBar.addSeparator();
        this.messagePanel = new JPanel();
        this.messagePanel.setBorder(new TitledBorder(null,
                                                     DataModel.getDefault()
                                                              .getCaption("SYS_MTP"),
                                                     TitledBorder.DEFAULT_JUSTIFICATION,
                                                     TitledBorder.DEFAULT_POSITION,
                                                     null, null));
        this.messagePanel.setLayout(new BorderLayout());
        this.messagePanel.setName("messagePanel");
        this.messagePanel.add(this.messageListPanel, "Center");
        this.inletPanel.add(this.messagePanel, this.messagePanel.getName());
        this.selectedMessagePanel.setLayout(new BorderLayout());
        this.selectedMessageScroll = new TableScrollPane();
        this.selectedMessagePanel.add(this.selectedMessageScroll, "Center");
        this.selectedMessageTable = new JdbTable();
        this.selectedMessageTable.setEditable(false);
        this.selectedMessageTable.setName("selMessageTable");
        this.selectedMessageTable.setDataSet(this.selectedMessageSet);
        this.selectedMessageScroll.setViewportView(this.selectedMessageTable);
        this.selectedMessageScroll.setPreferredSize(new Dimension(this.selectedMessageTable.getRowHeight() *
                10,
                this.selectedMessageTable.getRowHeight() *
                10));
        this.selectedMessageFooter = new JPanel();
        this.selectedMessageFooter.setLayout(new BorderLayout());
        this.selectedMessagePanel.add(this.selectedMessageFooter, "South");
        this.selectedMessageFooterCenter = new JPanel();
        this.selectedMessageFooter.add(this.selectedMessageFooterCenter);
        this.selectedMessageEastFooter = new JPanel();
        this.selectedMessageFooter.add(this.selectedMessageEastFooter, "East");
        this.selectedMessageCaption = new JLabel();
        this.selectedMessageCaption.setText(DataModel.getDefault()
                                                     .getLabel("LINE_COUNT"));
        this.selectedMessageEastFooter.add(this.selectedMessageCaption);
        this.selectedMessageCount = new JLabel();
        this.selectedMessageEastFooter.add(this.selectedMessageCount);
        this.selectedMessageCount.setText("0");
        this.selectableMessagePanel.setLayout(new BorderLayout());
        this.unselectedMessageScroll = new TableScrollPane();
        this.selectableMessagePanel.add(this.unselectedMessageScroll, "Center");
        this.unselectedMessageTable = new JdbTable();
        this.unselectedMessageTable.setEditable(false);
        this.unselectedMessageTable.setName("unselMessageTable");
        this.unselectedMessageTable.setDataSet(this.unselectedMessageSet);
        this.unselectedMessageScroll.setPreferredSize(new Dimension(this.unselectedMessageTable.getRowHeight() *
                10,
                this.unselectedMessageTable.getRowHeight() *
                10));
        this.unselectedMessageScroll.setViewportView(this.unselectedMessageTable);
        this.selectableMessagePanel.add(this.unselectedMessageFooter, "South");
        this.unselectedMessageFooterCenter = new JPanel();
        this.unselectedMessageFooter.setLayout(new BorderLayout());
        this.unselectedMessageFooter.add(this.unselectedMessageFooterCenter);
        this.unselectedMessageEastFooter = new JPanel();
        this.unselectedMessageFooter.add(this.unselectedMessageEastFooter,
                                         "East");
        this.unselectedMessageCaption = new JLabel();
        this.unselectedMessageEastFooter.add(this.unselectedMessageCaption);
        this.unselectedMessageCaption.setText(DataModel.getDefault()
                                                       .getLabel("LINE_COUNT"));
        this.unselectedMessageCount = new JLabel();
        this.unselectedMessageEastFooter.add(this.unselectedMessageCount);
        this.unselectedMessageCount.setText("0");
        this.messageListPanel.add(this.messageButtonPanel,
                                  new GridBagConstraints(1, 0, 1, 1, 0D, 0D,
                                                         GridBagConstraints.CENTER,
                                                         GridBagConstraints.BOTH,
                                                         new Insets(0, 0, 0, 0),
                                                         0, 0));
        this.saveMessageButton = new JButton();
        this.saveMessageButton.setAction(this.saveMessageAction);
        this.saveMessageButton.setText("");
        this.cancelMessageButton = new JButton();
        this.cancelMessageButton.setAction(this.cancelMessageAction);
        this.cancelMessageButton.setText("");
        this.messageToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault()
                                                                         .getCaption("TOOL_BAR_OF"),
                                                                DataModel.getDefault()
                                                                         .getCaption("SYS_MTP")));
        this.messageToolBar.add(this.saveMessageButton);
        this.messageToolBar.add(this.cancelMessageButton);
        this.messagePanel.add(this.messageToolBar, "North");
        this.messageToolBar.addSeparator();
        // The users panel title fills the LIST_OF caption pattern with the SYS_USER caption; the
        // panel holds only a read-only table.
        this.usersByRolePanel = new JPanel();
        this.usersByRolePanel.setBorder(new TitledBorder(null,
                                                         MessageFormat.format(DataModel.getDefault()
                                                                                       .getCaption("LIST_OF"),
                                                                              DataModel.getDefault()
                                                                                       .getCaption("SYS_USER")),
                                                         TitledBorder.DEFAULT_JUSTIFICATION,
                                                         TitledBorder.DEFAULT_POSITION,
                                                         null, null));
        this.usersByRolePanel.setLayout(new BorderLayout());
        this.usersByRolePanel.setName("usersByRolePanel");
        this.inletPanel.add(this.usersByRolePanel, this.usersByRolePanel.getName());
        this.usersByRoleScroll = new TableScrollPane();
        this.usersByRolePanel.add(this.usersByRoleScroll);
        this.usersByRoleTable = new JdbTable();
        this.usersByRoleTable.setEditable(false);
        this.usersByRoleTable.setName("usersByRoleTable");
        this.usersByRoleTable.setDataSet(this.usersByRoleSet);
        this.usersByRoleScroll.setPreferredSize(new Dimension(this.usersByRoleTable.getRowHeight() *
                10,
                this.usersByRoleTable.getRowHeight() *
                10));
        this.usersByRoleScroll.setViewportView(this.usersByRoleTable);
        // Built like the users panel, with the SYS_UNIT caption and the units table.
        this.unitsByRolePanel = new JPanel();
        this.unitsByRolePanel.setBorder(new TitledBorder(null,
                                                         MessageFormat.format(DataModel.getDefault()
                                                                                       .getCaption("LIST_OF"),
                                                                              DataModel.getDefault()
                                                                                       .getCaption("SYS_UNIT")),
                                                         TitledBorder.DEFAULT_JUSTIFICATION,
                                                         TitledBorder.DEFAULT_POSITION,
                                                         null, null));
        this.unitsByRolePanel.setLayout(new BorderLayout());
        this.unitsByRolePanel.setName("unitsByRolePanel");
        this.inletPanel.add(this.unitsByRolePanel, this.unitsByRolePanel.getName());
        this.unitsByRoleScroll = new TableScrollPane();
        this.unitsByRolePanel.add(this.unitsByRoleScroll);
        this.unitsByRoleTable = new JdbTable();
        this.unitsByRoleTable.setEditable(false);
        this.unitsByRoleTable.setName("unitsByRoleTable");
        this.unitsByRoleTable.setDataSet(this.unitsByRoleSet);
        this.unitsByRoleScroll.setPreferredSize(new Dimension(this.unitsByRoleTable.getRowHeight() *
                10,
                this.unitsByRoleTable.getRowHeight() *
                10));
        this.unitsByRoleScroll.setViewportView(this.unitsByRoleTable);
    }

    private class CancelMessageAction extends AbstractAction {
        CancelMessageAction() {
            super(DataModel.getDefault().getCaption("CANCEL"), null);

            // The icon is loaded from the class path only outside design time; the caption serves
            // as both name and tooltip.
            if (!Beans.isDesignTime()) {
                this.putValue("SmallIcon",
                              new ImageIcon(this.getClass()
                                                .getClassLoader()
                                                .getResource("com/jalratro/workbench/resources/buttons/cancel.png")));
            }

            this.putValue("ShortDescription",
                          DataModel.getDefault().getCaption("CANCEL"));
        }

        public void actionPerformed(ActionEvent e) {
            // Both lists are cancelled and reset together so they return to their last baseline as
            // a pair; resetting only one could leave a template on both sides or on neither.
            // Clearing the inlet-modified flag lets showInletStatus enable the toggles again.
            SysRoleFrame.this.selectedMessageSet.cancel();
            SysRoleFrame.this.selectedMessageSet.reset();
            SysRoleFrame.this.unselectedMessageSet.cancel();
            SysRoleFrame.this.unselectedMessageSet.reset();
            SysRoleFrame.this.setInletModified(false);
        }
    }

    private class CancelPrivAction extends AbstractAction {
        CancelPrivAction() {
            super(DataModel.getDefault().getCaption("CANCEL"), null);

            if (!Beans.isDesignTime()) {
                this.putValue("SmallIcon",
                              new ImageIcon(this.getClass()
                                                .getClassLoader()
                                                .getResource("com/jalratro/workbench/resources/buttons/cancel.png")));
            }

            this.putValue("ShortDescription",
                          DataModel.getDefault().getCaption("CANCEL"));
        }

        public void actionPerformed(ActionEvent e) {
            // Same two-sided undo for privileges, including rows typed or deleted in manual mode.
            SysRoleFrame.this.selectedPrivSet.cancel();
            SysRoleFrame.this.selectedPrivSet.reset();
            SysRoleFrame.this.unselectedPrivSet.cancel();
            SysRoleFrame.this.unselectedPrivSet.reset();
            SysRoleFrame.this.setInletModified(false);
        }
    }

    private class CancelTodoAction extends AbstractAction {
        CancelTodoAction() {
            super(DataModel.getDefault().getCaption("CANCEL"), null);

            if (!Beans.isDesignTime()) {
                this.putValue("SmallIcon",
                              new ImageIcon(this.getClass()
                                                .getClassLoader()
                                                .getResource("com/jalratro/workbench/resources/buttons/cancel.png")));
            }

            this.putValue("ShortDescription",
                          DataModel.getDefault().getCaption("CANCEL"));
        }

        public void actionPerformed(ActionEvent e) {
            // Same two-sided undo for to-do templates.
            SysRoleFrame.this.selectedTodoSet.cancel();
            SysRoleFrame.this.selectedTodoSet.reset();
            SysRoleFrame.this.unselectedTodoSet.cancel();
            SysRoleFrame.this.unselectedTodoSet.reset();
            SysRoleFrame.this.setInletModified(false);
        }
    }

    private class ClearPrivAction extends AbstractAction {
        public ClearPrivAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

            if (!Beans.isDesignTime()) {
                this.putValue("SmallIcon",
                              new ImageIcon(this.getClass()
                                                .getClassLoader()
                                                .getResource("com/jalratro/workbench/resources/buttons/clear.png")));
            }

            this.putValue("ShortDescription",
                          DataModel.getDefault().getCaption("CLEAR_LINES"));
        }

        public void actionPerformed(ActionEvent e) {
            // Ignored while the worker is busy, so rows are not deleted during a running load or
            // save.
            if (!SysRoleFrame.this.worker.isIdle()) {
                return;
            }

            // The table's own data set is used when it has one, with selectedPrivSet as the
            // fallback.
            DataSet dataSet = SysRoleFrame.this.selectedPrivTable.getDataSet();

            if (dataSet == null) {
                dataSet = SysRoleFrame.this.selectedPrivSet;
            }

            // Nothing to clear when the set is closed, or empty with no new row in progress; a
            // half-typed new row counts, so clear also discards it.
            if (!dataSet.isOpen() ||
                    (dataSet.isEmpty() && !dataSet.isEditingNewRow())) {
                return;
            }

            // The deletions stay pending in the selected set and reach the server only when save
            // runs; the clear button is shown only in manual mode.
            dataSet.deleteAllRows();
        }
    }

    private class DelAllAction extends AbstractAction {
        DelAllAction() {
            // The arrows point toward the selectable list on the right, so >> returns every
            // selected privilege to it.
            super(">>", null);
        }

        public void actionPerformed(ActionEvent e) {
            SysRoleFrame.this.moveAllRows(SysRoleFrame.this.selectedPrivSet,
                                          SysRoleFrame.this.unselectedPrivSet);
        }
    }

    private class DelAllMessageAction extends AbstractAction {
        DelAllMessageAction() {
            super(">>", null);
        }

        public void actionPerformed(ActionEvent e) {
            SysRoleFrame.this.moveAllRows(SysRoleFrame.this.selectedMessageSet,
                                          SysRoleFrame.this.unselectedMessageSet);
        }
    }

    private class DelAllTodoAction extends AbstractAction {
        DelAllTodoAction() {
            super(">>", null);
        }

        public void actionPerformed(ActionEvent e) {
            SysRoleFrame.this.moveAllRows(SysRoleFrame.this.selectedTodoSet,
                                          SysRoleFrame.this.unselectedTodoSet);
        }
    }

    private class DelOneAction extends AbstractAction {
        DelOneAction() {
            super(">", null);
        }

        public void actionPerformed(ActionEvent e) {
            // > moves the row at the selected set's cursor back to the selectable list.
            SysRoleFrame.this.moveFirstRow(SysRoleFrame.this.selectedPrivSet,
                                           SysRoleFrame.this.unselectedPrivSet);
        }
    }

    private class DelOneMessageAction extends AbstractAction {
        DelOneMessageAction() {
            super(">", null);
        }

        public void actionPerformed(ActionEvent e) {
            SysRoleFrame.this.moveFirstRow(SysRoleFrame.this.selectedMessageSet,
                                           SysRoleFrame.this.unselectedMessageSet);
        }
    }

    private class DelOneTodoAction extends AbstractAction {
        DelOneTodoAction() {
            super(">", null);
        }

        public void actionPerformed(ActionEvent e) {
            SysRoleFrame.this.moveFirstRow(SysRoleFrame.this.selectedTodoSet,
                                           SysRoleFrame.this.unselectedTodoSet);
        }
    }

    private class DeletePrivAction extends AbstractAction {
        public DeletePrivAction() {
            super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

            if (!Beans.isDesignTime()) {
                this.putValue("SmallIcon",
                              new ImageIcon(this.getClass()
                                                .getClassLoader()
                                                .getResource("com/jalratro/workbench/resources/buttons/delete.png")));
            }

            this.putValue("ShortDescription",
                          DataModel.getDefault().getCaption("DELETE_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            if (!SysRoleFrame.this.worker.isIdle()) {
                return;
            }

            DataSet dataSet = SysRoleFrame.this.selectedPrivTable.getDataSet();

            if (dataSet == null) {
                dataSet = SysRoleFrame.this.selectedPrivSet;
            }

            if (!dataSet.isOpen() ||
                    (dataSet.isEmpty() && !dataSet.isEditingNewRow())) {
                return;
            }

            // With several rows selected, every view index is first turned into an internal row
            // id, because deleting shifts the positions of later rows. Example: with rows 2 and 5
            // selected, deleting row 2 first would move the old row 5 to position 4; internal ids
            // keep pointing at the intended rows.
            if (SysRoleFrame.this.selectedPrivTable.getSelectedRowCount() > 1) {
                int[] rows = SysRoleFrame.this.selectedPrivTable.getSelectedRows();
                long[] iRows = new long[rows.length];

                for (int i = 0; i < rows.length; i++) {
                    dataSet.goToRow(rows[i]);
                    iRows[i] = dataSet.getInternalRow();
                }

                for (long row : iRows) {
                    dataSet.goToInternalRow(row);
                    dataSet.deleteRow();
                }
            } else {
                // With one or no rows highlighted, the row at the cursor is deleted.
                dataSet.deleteRow();
            }
        }
    }

    private class NewPrivAction extends AbstractAction {
        public NewPrivAction() {
            super(DataModel.getDefault().getCaption("NEW_LINE"), null);

            if (!Beans.isDesignTime()) {
                this.putValue("SmallIcon",
                              new ImageIcon(this.getClass()
                                                .getClassLoader()
                                                .getResource("com/jalratro/workbench/resources/buttons/add.png")));
            }

            this.putValue("ShortDescription",
                          DataModel.getDefault().getCaption("NEW_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            // Adding is refused while the selected set is closed or the worker is busy.
            if (!SysRoleFrame.this.selectedPrivTable.getDataSet().isOpen() ||
                    !SysRoleFrame.this.worker.isIdle()) {
                return;
            }

            try {
                // The inlet is marked modified before the row exists, so the toggles lock even if
                // the insert fails.
                SysRoleFrame.this.setInletModified(true);

                DataSet dataSet = SysRoleFrame.this.selectedPrivTable.getDataSet();

                if (dataSet == null) {
                    dataSet = SysRoleFrame.this.selectedPrivSet;
                }

                // Moving to the last row first and inserting with false puts the blank row at the
                // end of the list.
                dataSet.last();
                dataSet.insertRow(false);
            } catch (DataSetException ex) {
                // A data-set error is dispatched to any registered exception listeners so it is
                // shown against the selected table; without listeners it is thrown on to the
                // caller.
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners()
                                    .dispatch(new ExceptionEvent(SysRoleFrame.this.selectedPrivSet,
                                                                 SysRoleFrame.this.selectedPrivTable,
                                                                 ex));
                } else {
                    throw ex;
                }
            }
        }
    }

    private class RoleManuallyInputCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent event) {
            // Manual mode hides the selectable list and arrows and lets PRIV_ID be typed into the
            // selected table.
            if (SysRoleFrame.this.manualInputCheck.isSelected()) {
                SysRoleFrame.this.selectablePrivPanel.setVisible(false);
                SysRoleFrame.this.privButtonPanel.setVisible(false);
                SysRoleFrame.this.selectedPrivTable.setEditable(true);
            } else {
                // Leaving manual mode rebuilds the selectable list only when privsLoaded was
                // cleared by a manual save, then clears the modified flag because the fill merged
                // both sets. Example: after typing and saving two privileges, unticking removes
                // them from the selectable list.
                if (!SysRoleFrame.this.privsLoaded) {
                    SysRoleFrame.this.fillUnselectedPrivs(SysRoleFrame.this.unselectedPrivSet,
                                                          SysRoleFrame.this.selectedPrivSet);
                    SysRoleFrame.this.setInletModified(false);
                }

                SysRoleFrame.this.selectablePrivPanel.setVisible(true);
                SysRoleFrame.this.privButtonPanel.setVisible(true);
                SysRoleFrame.this.selectedPrivTable.setEditable(false);
            }

            // Button visibility and enabling depend on the checkbox, so the inlet controls are
            // redrawn after each change.
            SysRoleFrame.this.showInletStatus();
        }
    }

    private class RoleMessageAction extends AbstractAction {
        RoleMessageAction() {
            super(DataModel.getDefault().getCaption("SYS_MTP"), null);

            if (!Beans.isDesignTime()) {
                this.putValue("SmallIcon",
                              new ImageIcon(this.getClass()
                                                .getClassLoader()
                                                .getResource("com/jalratro/workbench/resources/buttons/email.png")));
            }

            this.putValue("ShortDescription",
                          DataModel.getDefault().getCaption("SYS_MTP"));
        }

        public void actionPerformed(ActionEvent e) {
            // Opening the message tab deselects every other toggle and disables its provider, so
            // only the shown tab's provider stays enabled.
            if (SysRoleFrame.this.usersByRoleToggle.isSelected()) {
                SysRoleFrame.this.usersByRoleToggle.setSelected(false);
                SysRoleFrame.this.usersByRoleProvider.setEnabled(false);
            }

            if (SysRoleFrame.this.unitsByRoleToggle.isSelected()) {
                SysRoleFrame.this.unitsByRoleToggle.setSelected(false);
                SysRoleFrame.this.unitsByRoleProvider.setEnabled(false);
            }

            if (SysRoleFrame.this.privToggle.isSelected()) {
                SysRoleFrame.this.privToggle.setSelected(false);
                SysRoleFrame.this.privProvider.setEnabled(false);
            }

            if (SysRoleFrame.this.todoToggle.isSelected()) {
                SysRoleFrame.this.todoToggle.setSelected(false);
                SysRoleFrame.this.todoProvider.setEnabled(false);
            }

            // The right component is removed first and set again only if the inlet ends visible;
            // pack then resizes the frame to the new layout.
            SysRoleFrame.this.mainPane.setRightComponent(null);

            // Swing flips the toggle before firing its action, so isSelected already reports the
            // new state; pressing it again hides the inlet and empties the right side.
            if (!SysRoleFrame.this.messageToggle.isSelected()) {
                SysRoleFrame.this.inletPanel.setVisible(false);
            } else {
                SysRoleFrame.this.inletCardLayout.show(SysRoleFrame.this.inletPanel,
                                                       "messagePanel");
                SysRoleFrame.this.messageProvider.setEnabled(true);
                // Refreshing after the provider is enabled reloads the role's message templates,
                // and the load listener then rebuilds the selectable list.
                SysRoleFrame.this.selectedMessageSet.refresh();
                SysRoleFrame.this.inletPanel.setVisible(true);
            }

            if (SysRoleFrame.this.inletPanel.isVisible()) {
                SysRoleFrame.this.mainPane.setRightComponent(SysRoleFrame.this.inletPanel);
            } else {
                SysRoleFrame.this.mainPane.setRightComponent(null);
            }

            SysRoleFrame.this.pack();
        }
    }

    private class RoleMessageBean implements RecordSetReader,
        DeltaRecordSetWriter {
        /**
         * Reads the templates assigned to the role on the master dataSet's current row, so after
         * the cursor moves the next refresh reads the new role. A false return becomes a
         * RemoteException with the service's message.
         */
        public RecordSet read() throws RemoteException {
            VariantHolder recordSet = new VariantHolder();

            recordSet.value = new TransientRecordSet();

            VariantHolder objectError = new VariantHolder();

            if (!((SysRoleMessageTemplet) new RMIProxy(Consumer.getDefaultConsumer()
                                                              .getSession()).newStub(SysRoleMessageTemplet.class))
                        .list(SysRoleFrame.this.dataSet.getString("ROLE_ID"),
                              recordSet, objectError)) {
                throw new RemoteException((String) objectError.value);
            }

            return (RecordSet) recordSet.value;
        }

        /**
         * Sends the selected list's delta under the current ROLE_ID. Returning null hands the
         * resolver no delta back, so nothing returned from the service is merged.
         */
        public DeltaRecordSet write(DeltaRecordSet deltaRecordSet)
                             throws RemoteException {
            VariantHolder objectError = new VariantHolder();

            if (!((SysRoleMessageTemplet) new RMIProxy(Consumer.getDefaultConsumer()
                                                              .getSession()).newStub(SysRoleMessageTemplet.class))
                        .flush(SysRoleFrame.this.dataSet.getString("ROLE_ID"),
                               deltaRecordSet, null, objectError)) {
                throw new RemoteException((String) objectError.value);
            }

            return null;
        }
    }

    private class RolePirvAction extends AbstractAction {
        RolePirvAction() {
            super(DataModel.getDefault().getCaption("SYS_PRIVILEGE"), null);

            if (!Beans.isDesignTime()) {
                this.putValue("SmallIcon",
                              new ImageIcon(this.getClass()
                                                .getClassLoader()
                                                .getResource("com/jalratro/workbench/security/client/resources/buttons/privilege.png")));
            }

            this.putValue("ShortDescription",
                          DataModel.getDefault().getCaption("SYS_PRIVILEGE"));
        }

        /**
         * Same card switching as the message action, for the rolePanel card and privProvider.
         */
        public void actionPerformed(ActionEvent e) {
            if (SysRoleFrame.this.usersByRoleToggle.isSelected()) {
                SysRoleFrame.this.usersByRoleToggle.setSelected(false);
                SysRoleFrame.this.usersByRoleProvider.setEnabled(false);
            }

            if (SysRoleFrame.this.unitsByRoleToggle.isSelected()) {
                SysRoleFrame.this.unitsByRoleToggle.setSelected(false);
                SysRoleFrame.this.unitsByRoleProvider.setEnabled(false);
            }

            if (SysRoleFrame.this.todoToggle.isSelected()) {
                SysRoleFrame.this.todoToggle.setSelected(false);
                SysRoleFrame.this.todoProvider.setEnabled(false);
            }

            if (SysRoleFrame.this.messageToggle.isSelected()) {
                SysRoleFrame.this.messageToggle.setSelected(false);
                SysRoleFrame.this.messageProvider.setEnabled(false);
            }

            SysRoleFrame.this.mainPane.setRightComponent(null);

            if (!SysRoleFrame.this.privToggle.isSelected()) {
                SysRoleFrame.this.inletPanel.setVisible(false);
            } else {
                SysRoleFrame.this.inletCardLayout.show(SysRoleFrame.this.inletPanel,
                                                       "rolePanel");
                SysRoleFrame.this.privProvider.setEnabled(true);
                // This refresh triggers SelPrivDataSetLoadListener, which rebuilds the selectable
                // privileges and sets privsLoaded.
                SysRoleFrame.this.selectedPrivSet.refresh();
                SysRoleFrame.this.inletPanel.setVisible(true);
            }

            if (SysRoleFrame.this.inletPanel.isVisible()) {
                SysRoleFrame.this.mainPane.setRightComponent(SysRoleFrame.this.inletPanel);
            } else {
                SysRoleFrame.this.mainPane.setRightComponent(null);
            }

            SysRoleFrame.this.pack();
        }
    }

    private class RolePrivBean implements RecordSetReader, DeltaRecordSetWriter {
        /**
         * Lists the privileges of the current role through SysRolePrivilege, failing with the
         * service's message when the call returns false.
         */
        public RecordSet read() throws RemoteException {
            VariantHolder recordSet = new VariantHolder();

            recordSet.value = new TransientRecordSet();

            VariantHolder objectError = new VariantHolder();

            if (!((SysRolePrivilege) new RMIProxy(Consumer.getDefaultConsumer()
                                                                  .getSession()).newStub(SysRolePrivilege.class))
                        .list(SysRoleFrame.this.dataSet.getString("ROLE_ID"),
                              recordSet, objectError)) {
                throw new RemoteException((String) objectError.value);
            }

            return (RecordSet) recordSet.value;
        }

        /**
         * Flushes the privilege delta for the current ROLE_ID, including rows added, typed or
         * deleted in manual mode.
         */
        public DeltaRecordSet write(DeltaRecordSet deltaRecordSet)
                             throws RemoteException {
            VariantHolder objectError = new VariantHolder();

            if (!((SysRolePrivilege) new RMIProxy(Consumer.getDefaultConsumer()
                                                                  .getSession()).newStub(SysRolePrivilege.class))
                        .flush(SysRoleFrame.this.dataSet.getString("ROLE_ID"),
                               deltaRecordSet, null, objectError)) {
                throw new RemoteException((String) objectError.value);
            }

            return null;
        }
    }

    private class RoleTodoAction extends AbstractAction {
        RoleTodoAction() {
            super(DataModel.getDefault().getCaption("SYS_TTP"), null);

            if (!Beans.isDesignTime()) {
                this.putValue("SmallIcon",
                              new ImageIcon(this.getClass()
                                                .getClassLoader()
                                                .getResource("com/jalratro/workbench/resources/buttons/todo.png")));
            }

            this.putValue("ShortDescription",
                          DataModel.getDefault().getCaption("SYS_TTP"));
        }

        public void actionPerformed(ActionEvent e) {
            if (SysRoleFrame.this.usersByRoleToggle.isSelected()) {
                SysRoleFrame.this.usersByRoleToggle.setSelected(false);
                SysRoleFrame.this.usersByRoleProvider.setEnabled(false);
            }

            if (SysRoleFrame.this.unitsByRoleToggle.isSelected()) {
                SysRoleFrame.this.unitsByRoleToggle.setSelected(false);
                SysRoleFrame.this.unitsByRoleProvider.setEnabled(false);
            }

            if (SysRoleFrame.this.privToggle.isSelected()) {
                SysRoleFrame.this.privToggle.setSelected(false);
                SysRoleFrame.this.privProvider.setEnabled(false);
            }

            if (SysRoleFrame.this.messageToggle.isSelected()) {
                SysRoleFrame.this.messageToggle.setSelected(false);
                SysRoleFrame.this.messageProvider.setEnabled(false);
            }

            SysRoleFrame.this.mainPane.setRightComponent(null);

            if (!SysRoleFrame.this.todoToggle.isSelected()) {
                SysRoleFrame.this.inletPanel.setVisible(false);
            } else {
                SysRoleFrame.this.inletCardLayout.show(SysRoleFrame.this.inletPanel,
                                                       "todoPanel");
                SysRoleFrame.this.todoProvider.setEnabled(true);
                SysRoleFrame.this.selectedTodoSet.refresh();
                SysRoleFrame.this.inletPanel.setVisible(true);
            }

            if (SysRoleFrame.this.inletPanel.isVisible()) {
                SysRoleFrame.this.mainPane.setRightComponent(SysRoleFrame.this.inletPanel);
            } else {
                SysRoleFrame.this.mainPane.setRightComponent(null);
            }

            SysRoleFrame.this.pack();
        }
    }

    private class RoleTodoBean implements RecordSetReader, DeltaRecordSetWriter {
        /**
         * Lists the to-do templates of the current role through SysRoleTodoTemplet.
         */
        public RecordSet read() throws RemoteException {
            VariantHolder recordSet = new VariantHolder();

            recordSet.value = new TransientRecordSet();

            VariantHolder objectError = new VariantHolder();

            if (!((SysRoleTodoTemplet) new RMIProxy(Consumer.getDefaultConsumer()
                                                               .getSession()).newStub(SysRoleTodoTemplet.class))
                        .list(SysRoleFrame.this.dataSet.getString("ROLE_ID"),
                              recordSet, objectError)) {
                throw new RemoteException((String) objectError.value);
            }

            return (RecordSet) recordSet.value;
        }

        /**
         * Flushes the to-do delta for the current ROLE_ID and returns no delta to the resolver.
         */
        public DeltaRecordSet write(DeltaRecordSet deltaRecordSet)
                             throws RemoteException {
            VariantHolder objectError = new VariantHolder();

            if (!((SysRoleTodoTemplet) new RMIProxy(Consumer.getDefaultConsumer()
                                                               .getSession()).newStub(SysRoleTodoTemplet.class))
                        .flush(SysRoleFrame.this.dataSet.getString("ROLE_ID"),
                               deltaRecordSet, null, objectError)) {
                throw new RemoteException((String) objectError.value);
            }

            return null;
        }
    }

    private class SaveMessageAction extends AbstractAction {
        SaveMessageAction() {
            super(DataModel.getDefault().getCaption("SAVE"), null);

            if (!Beans.isDesignTime()) {
                this.putValue("SmallIcon",
                              new ImageIcon(this.getClass()
                                                .getClassLoader()
                                                .getResource("com/jalratro/workbench/resources/buttons/saveDetail.png")));
            }

            this.putValue("ShortDescription",
                          DataModel.getDefault().getCaption("SAVE"));
        }

        public void actionPerformed(ActionEvent e) {
            // saveChanges runs the selected set through messageResolver and RoleMessageBean.write,
            // and the store listener clears the modified flag afterwards. The selectable list has
            // no resolver, so its pending moves are merged locally as its new baseline, keeping a
            // later cancel from undoing them.
            SysRoleFrame.this.selectedMessageSet.saveChanges();
            SysRoleFrame.this.unselectedMessageSet.mergeChanges(true);
        }
    }

    private class SavePrivAction extends AbstractAction {
        SavePrivAction() {
            super(DataModel.getDefault().getCaption("SAVE"), null);

            if (!Beans.isDesignTime()) {
                this.putValue("SmallIcon",
                              new ImageIcon(this.getClass()
                                                .getClassLoader()
                                                .getResource("com/jalratro/workbench/resources/buttons/saveDetail.png")));
            }

            this.putValue("ShortDescription",
                          DataModel.getDefault().getCaption("SAVE"));
        }

        public void actionPerformed(ActionEvent e) {
            // Same save for privileges; the store listener also clears privsLoaded when the save
            // happened in manual mode.
            SysRoleFrame.this.selectedPrivSet.saveChanges();
            SysRoleFrame.this.unselectedPrivSet.mergeChanges(true);
        }
    }

    private class SaveTodoAction extends AbstractAction {
        SaveTodoAction() {
            super(DataModel.getDefault().getCaption("SAVE"), null);

            if (!Beans.isDesignTime()) {
                this.putValue("SmallIcon",
                              new ImageIcon(this.getClass()
                                                .getClassLoader()
                                                .getResource("com/jalratro/workbench/resources/buttons/saveDetail.png")));
            }

            this.putValue("ShortDescription",
                          DataModel.getDefault().getCaption("SAVE"));
        }

        public void actionPerformed(ActionEvent e) {
            SysRoleFrame.this.selectedTodoSet.saveChanges();
            SysRoleFrame.this.unselectedTodoSet.mergeChanges(true);
        }
    }

    private class SelMessageDataSetDataChangeListener
        extends DataChangeAdapter {
        public void dataChanged(DataChangeEvent e) {
            // A change in the selected messages marks the inlet modified (an emptied or freshly
            // loaded list, with nothing pending, does not). This enables save and cancel and locks
            // the inlet toggles.
            if (e.getID() == DataChangeEvent.DATA_CHANGED && !SysRoleFrame.this.selectedMessageSet.changesPending()) return;
            SysRoleFrame.this.setInletModified(true);
        }
    }

    private class SelMessageDataSetEditListener extends EditAdapter {
        /**
         * Any edit begun on a selected message row marks the inlet modified.
         */
        public void modifying(DataSet dataSet) {
            SysRoleFrame.this.setInletModified(true);
        }
    }

    private class SelMessageDataSetLoadListener implements LoadListener {
        /**
         * Every load of the selected messages, from a toggle or from listInlet, rebuilds the
         * selectable list, clears the modified flag because the fill merged both sets, and redraws
         * the inlet controls.
         */
        public void dataLoaded(LoadEvent e) {
            SysRoleFrame.this.fillUnselectedMessages(SysRoleFrame.this.unselectedMessageSet,
                                                     SysRoleFrame.this.selectedMessageSet);
            SysRoleFrame.this.setInletModified(false);
            SysRoleFrame.this.showInletStatus();
        }
    }

    private class SelMessageDataSetStoreListener implements StoreListener {
        /**
         * After a save the lists match the server again, so the flag is cleared and the buttons
         * and counts redrawn.
         */
        public void dataStored(StoreEvent e) {
            SysRoleFrame.this.setInletModified(false);
            SysRoleFrame.this.showInletStatus();
        }
    }

    private class SelPrivDataSetDataChangeListener
        extends DataChangeAdapter {
        public void dataChanged(DataChangeEvent e) {
            // Any change in the selected privileges, including rows moved in or out, marks the inlet
            // modified; an emptied or freshly loaded list, with nothing pending, does not.
            if (e.getID() == DataChangeEvent.DATA_CHANGED && !SysRoleFrame.this.selectedPrivSet.changesPending()) return;
            SysRoleFrame.this.setInletModified(true);
        }
    }

    private class SelPrivDataSetEditListener extends EditAdapter {
        public void modifying(DataSet dataSet) {
            SysRoleFrame.this.setInletModified(true);
        }
    }

    private class SelPrivDataSetLoadListener implements LoadListener {
        public void dataLoaded(LoadEvent e) {
            // Same rebuild after each privilege load; fillUnselectedPrivs also sets privsLoaded.
            SysRoleFrame.this.fillUnselectedPrivs(SysRoleFrame.this.unselectedPrivSet,
                                                  SysRoleFrame.this.selectedPrivSet);
            SysRoleFrame.this.setInletModified(false);
            SysRoleFrame.this.showInletStatus();
        }
    }

    private class SelPrivDataSetStoreListener implements StoreListener {
        public void dataStored(StoreEvent e) {
            // After a save in manual mode, privsLoaded is cleared so leaving manual mode rebuilds
            // the selectable list; saved typed privileges would otherwise still show as
            // selectable.
            if (SysRoleFrame.this.manualInputCheck.isSelected()) {
                SysRoleFrame.this.privsLoaded = false;
            }

            SysRoleFrame.this.setInletModified(false);
            SysRoleFrame.this.showInletStatus();
        }
    }

    private class SelTodoDataSetDataChangeListener
        extends DataChangeAdapter {
        public void dataChanged(DataChangeEvent e) {
            // An event other than DATA_CHANGED, such as a row added by <, always marks the inlet
            // modified; a DATA_CHANGED event counts only while the to-do set has pending changes.
            if (e.getID() == DataChangeEvent.DATA_CHANGED && !SysRoleFrame.this.selectedTodoSet.changesPending()) return;
            SysRoleFrame.this.setInletModified(true);
        }
    }

    private class SelTodoDataSetEditListener extends EditAdapter {
        public void modifying(DataSet dataSet) {
            SysRoleFrame.this.setInletModified(true);
        }
    }

    private class SelTodoDataSetLoadListener implements LoadListener {
        public void dataLoaded(LoadEvent e) {
            // Each to-do load rebuilds the selectable templates and resets the modified flag, as
            // for messages.
            SysRoleFrame.this.fillUnselectedTodos(SysRoleFrame.this.unselectedTodoSet,
                                                  SysRoleFrame.this.selectedTodoSet);
            SysRoleFrame.this.setInletModified(false);
            SysRoleFrame.this.showInletStatus();
        }
    }

    private class SelTodoDataSetStoreListener implements StoreListener {
        public void dataStored(StoreEvent e) {
            // After a to-do save the flag is cleared and the controls redrawn.
            SysRoleFrame.this.setInletModified(false);
            SysRoleFrame.this.showInletStatus();
        }
    }

    private class SelectAllAction extends AbstractAction {
        SelectAllAction() {
            // << moves every selectable privilege into the selected list on the left.
            super("<<", null);
        }

        public void actionPerformed(ActionEvent e) {
            SysRoleFrame.this.moveAllRows(SysRoleFrame.this.unselectedPrivSet,
                                          SysRoleFrame.this.selectedPrivSet);
        }
    }

    private class SelectAllMessageAction extends AbstractAction {
        SelectAllMessageAction() {
            super("<<", null);
        }

        public void actionPerformed(ActionEvent e) {
            SysRoleFrame.this.moveAllRows(SysRoleFrame.this.unselectedMessageSet,
                                          SysRoleFrame.this.selectedMessageSet);
        }
    }

    private class SelectAllTodoAction extends AbstractAction {
        SelectAllTodoAction() {
            super("<<", null);
        }

        public void actionPerformed(ActionEvent e) {
            SysRoleFrame.this.moveAllRows(SysRoleFrame.this.unselectedTodoSet,
                                          SysRoleFrame.this.selectedTodoSet);
        }
    }

    private class SelectOneAction extends AbstractAction {
        SelectOneAction() {
            super("<", null);
        }

        public void actionPerformed(ActionEvent e) {
            // < moves the row at the selectable set's cursor into the selected list.
            SysRoleFrame.this.moveFirstRow(SysRoleFrame.this.unselectedPrivSet,
                                           SysRoleFrame.this.selectedPrivSet);
        }
    }

    private class SelectOneMessageAction extends AbstractAction {
        SelectOneMessageAction() {
            super("<", null);
        }

        public void actionPerformed(ActionEvent e) {
            SysRoleFrame.this.moveFirstRow(SysRoleFrame.this.unselectedMessageSet,
                                           SysRoleFrame.this.selectedMessageSet);
        }
    }

    private class SelectOneTodoAction extends AbstractAction {
        SelectOneTodoAction() {
            super("<", null);
        }

        public void actionPerformed(ActionEvent e) {
            SysRoleFrame.this.moveFirstRow(SysRoleFrame.this.unselectedTodoSet,
                                           SysRoleFrame.this.selectedTodoSet);
        }
    }

    private class SelectedPrivDataSetPrivIdColumnChangeListener
        extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant value) {
            // Only typed input in manual mode is checked; moves through the arrows bring rows that
            // already carry type and description.
            if (!SysRoleFrame.this.manualInputCheck.isSelected()) {
                return;
            }

            // Clearing the id deletes the whole row, so an emptied line is not saved.
            if (value.getString().length() == 0) {
                dataSet.deleteRow();

                return;
            }

            // The typed id is fetched through SysPrivilege.get; the first record's DESCRIPTION and
            // PRIV_TYPE are copied into the row so the read-only columns show the privilege's
            // details.
            SysPrivilege stub = (SysPrivilege) new RMIProxy(Consumer.getDefaultConsumer()
                                                                    .getSession()).newStub(SysPrivilege.class);
            VariantHolder recordSet = new VariantHolder();

            recordSet.value = new TransientRecordSet();

            VariantHolder objectError = new VariantHolder();

            try {
                if (!stub.get(value.getString(), recordSet, objectError)) {
                    throw new Exception((String) objectError.value);
                }

                RecordSet recordSetValue = (RecordSet) recordSet.value;

                dataSet.setString("DESCRIPTION",
                                  recordSetValue.getRecord(0).getField("DESCRIPTION").getString());
                dataSet.setString("PRIV_TYPE",
                                  recordSetValue.getRecord(0).getField("PRIV_TYPE").getString());
            } catch (Exception ex) {
                // Any failure, whether a false return, a missing record or a missing field, is
                // rethrown as a DataAwareException tied to the column and the selected table, so
                // the entered value is rejected.
                throw new DataAwareException(1004, ex.getMessage(), column,
                                             SysRoleFrame.this.selectedPrivTable);
            }
        }
    }

    private class SelectedPrivDataSetPrivIdColumnCustomEditListener
        implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet recordSet;

            // Opens the privilege picker owned by this frame; when a record set comes back, the
            // first record's PRIV_ID becomes the new value, which the change listener then checks.
            // Returning null leaves the cell unchanged.
            if ((recordSet = new SysPrivilegeFrame().select(SysRoleFrame.this,
                                                            null, false)) != null) {
                Variant variant = new Variant(Variant.STRING);

                variant.setString(recordSet.getRecord(0).getField("PRIV_ID").getString());

                return variant;
            }

            return null;
        }
    }

    private class UnitsByRoleAction extends AbstractAction {
        public UnitsByRoleAction() {
            super(DataModel.getDefault().getCaption("SYS_UNIT"));

            if (!Beans.isDesignTime()) {
                this.putValue("SmallIcon",
                              new ImageIcon(this.getClass()
                                                .getClassLoader()
                                                .getResource("com/jalratro/workbench/resources/buttons/unit.png")));
            }

            this.putValue("ShortDescription",
                          DataModel.getDefault().getCaption("SYS_UNIT"));
        }

        /**
         * Same card switching for the unitsByRolePanel card; the units list is read-only, so it
         * has no save or cancel.
         */
        public void actionPerformed(ActionEvent e) {
            if (SysRoleFrame.this.privToggle.isSelected()) {
                SysRoleFrame.this.privToggle.setSelected(false);
                SysRoleFrame.this.privProvider.setEnabled(false);
            }

            if (SysRoleFrame.this.todoToggle.isSelected()) {
                SysRoleFrame.this.todoToggle.setSelected(false);
                SysRoleFrame.this.todoProvider.setEnabled(false);
            }

            if (SysRoleFrame.this.messageToggle.isSelected()) {
                SysRoleFrame.this.messageToggle.setSelected(false);
                SysRoleFrame.this.messageProvider.setEnabled(false);
            }

            if (SysRoleFrame.this.usersByRoleToggle.isSelected()) {
                SysRoleFrame.this.usersByRoleToggle.setSelected(false);
                SysRoleFrame.this.usersByRoleProvider.setEnabled(false);
            }

            SysRoleFrame.this.mainPane.setRightComponent(null);

            if (!SysRoleFrame.this.unitsByRoleToggle.isSelected()) {
                SysRoleFrame.this.inletPanel.setVisible(false);
            } else {
                SysRoleFrame.this.inletCardLayout.show(SysRoleFrame.this.inletPanel,
                                                       "unitsByRolePanel");
                SysRoleFrame.this.unitsByRoleProvider.setEnabled(true);
                SysRoleFrame.this.unitsByRoleSet.refresh();
                SysRoleFrame.this.inletPanel.setVisible(true);
            }

            if (SysRoleFrame.this.inletPanel.isVisible()) {
                SysRoleFrame.this.mainPane.setRightComponent(SysRoleFrame.this.inletPanel);
            } else {
                SysRoleFrame.this.mainPane.setRightComponent(null);
            }

            SysRoleFrame.this.pack();
        }
    }

    private class UnselMessageDataSetEditListener extends EditAdapter {
        /**
         * Moves add or delete rows here, which changes counts and arrow availability, so each add
         * or delete redraws the inlet controls; the modified flag is left to the selected set's
         * listeners.
         */
        public void deleted(DataSet dataSet) {
            SysRoleFrame.this.showInletStatus();
        }

        public void added(DataSet dataSet) {
            SysRoleFrame.this.showInletStatus();
        }
    }

    private class UnselPrivDataSetEditListener extends EditAdapter {
        /**
         * Same redraw for the selectable privilege list.
         */
        public void deleted(DataSet dataSet) {
            SysRoleFrame.this.showInletStatus();
        }

        public void added(DataSet dataSet) {
            SysRoleFrame.this.showInletStatus();
        }
    }

    private class UnselTodoDataSetEditListener extends EditAdapter {
        /**
         * Same redraw for the selectable to-do list.
         */
        public void deleted(DataSet dataSet) {
            SysRoleFrame.this.showInletStatus();
        }

        public void added(DataSet dataSet) {
            SysRoleFrame.this.showInletStatus();
        }
    }

    private class UsersByRoleAction extends AbstractAction {
        public UsersByRoleAction() {
            super(DataModel.getDefault().getCaption("SYS_USER"));

            if (!Beans.isDesignTime()) {
                this.putValue("SmallIcon",
                              new ImageIcon(this.getClass()
                                                .getClassLoader()
                                                .getResource("com/jalratro/workbench/resources/buttons/user.png")));
            }

            this.putValue("ShortDescription",
                          DataModel.getDefault().getCaption("SYS_USER"));
        }

        /**
         * Same card switching for the usersByRolePanel card and usersByRoleProvider.
         */
        public void actionPerformed(ActionEvent e) {
            if (SysRoleFrame.this.privToggle.isSelected()) {
                SysRoleFrame.this.privToggle.setSelected(false);
                SysRoleFrame.this.privProvider.setEnabled(false);
            }

            if (SysRoleFrame.this.todoToggle.isSelected()) {
                SysRoleFrame.this.todoToggle.setSelected(false);
                SysRoleFrame.this.todoProvider.setEnabled(false);
            }

            if (SysRoleFrame.this.messageToggle.isSelected()) {
                SysRoleFrame.this.messageToggle.setSelected(false);
                SysRoleFrame.this.messageProvider.setEnabled(false);
            }

            if (SysRoleFrame.this.unitsByRoleToggle.isSelected()) {
                SysRoleFrame.this.unitsByRoleToggle.setSelected(false);
                SysRoleFrame.this.unitsByRoleProvider.setEnabled(false);
            }

            SysRoleFrame.this.mainPane.setRightComponent(null);

            if (!SysRoleFrame.this.usersByRoleToggle.isSelected()) {
                SysRoleFrame.this.inletPanel.setVisible(false);
            } else {
                SysRoleFrame.this.inletCardLayout.show(SysRoleFrame.this.inletPanel,
                                                       "usersByRolePanel");
                SysRoleFrame.this.usersByRoleProvider.setEnabled(true);
                SysRoleFrame.this.usersByRoleSet.refresh();
                SysRoleFrame.this.inletPanel.setVisible(true);
            }

            if (SysRoleFrame.this.inletPanel.isVisible()) {
                SysRoleFrame.this.mainPane.setRightComponent(SysRoleFrame.this.inletPanel);
            } else {
                SysRoleFrame.this.mainPane.setRightComponent(null);
            }

            SysRoleFrame.this.pack();
        }
    }

    private class UsersByRoleBean implements RecordSetReader {
        /**
         * A read-only reader: it starts the holder with a plain RecordSet and asks SysUserPa for
         * the users holding the current role, failing with the service's message.
         */
        public RecordSet read() throws InterruptedException, RemoteException {
            VariantHolder recordSet = new VariantHolder();

            recordSet.value = new RecordSet();

            VariantHolder objectError = new VariantHolder();

            if (!((SysUserPa) new RMIProxy(Consumer.getDefaultConsumer()
                                                           .getSession()).newStub(SysUserPa.class))
                        .getUsersByRole(SysRoleFrame.this.dataSet.getString("ROLE_ID"),
                                        recordSet, objectError)) {
                throw new RemoteException((String) objectError.value);
            }

            return (RecordSet) recordSet.value;
        }
    }

    private class unitsByRoleBean implements RecordSetReader {
        /**
         * Same read-only pattern through SysUnitPa for the units holding the current role.
         */
        public RecordSet read() throws InterruptedException, RemoteException {
            VariantHolder recordSet = new VariantHolder();

            recordSet.value = new RecordSet();

            VariantHolder objectError = new VariantHolder();

            if (!((SysUnitPa) new RMIProxy(Consumer.getDefaultConsumer()
                                                          .getSession()).newStub(SysUnitPa.class))
                        .getUnitsByRole(SysRoleFrame.this.dataSet.getString("ROLE_ID"),
                                        recordSet, objectError)) {
                throw new RemoteException((String) objectError.value);
            }

            return (RecordSet) recordSet.value;
        }
    }
}
