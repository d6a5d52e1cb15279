/*
 * Edits bulletins in a master/detail frame. Master rows hold title, content, expiry date and
 * publication state, and the receiver-unit grid is the detail. A one-row attachment dataset is
 * linked as a second detail. Publishing calls a remote SysBulletin stub on a background worker,
 * for one or several selected rows, and reloads each row from the returned result. Attachments are
 * read from disk into the attachment dataset, cleared, or downloaded through the stub and written
 * to a file. A receiver unit can be picked in a dialog or typed; selectedUnitRecord carries a
 * dialog pick into the column change listener, which uses it and then resets it.
 */
package com.jalratro.workbench.bulletin.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.swing.ExtensionFileFilter;
import com.jalratro.workbench.bulletin.intf.SysBulletin;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

/**
 * 公告或通知
 * 
 */
@SuppressWarnings("serial")
public class SysBulletinFrame extends MasterDetailFrame {
    /**
     * Any exception from building the components is printed, and the frame is still packed. The
     * frame then opens with whatever parts were built before the failure.
     */
    public SysBulletinFrame() {
        setBounds(0, 0, 600, 480);
        try {
            initComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.pack();
    }

    @Override
    protected boolean canDeleteRow() {
        return true;
    }

    /**
     * Editing is allowed only while the current master row's PUBLISHED flag reads false, so a
     * published bulletin becomes read-only. The same check gates the attachment load and clear
     * actions in showRowStatus.
     */
    @Override
    protected boolean canModifyRow() {
        return !BoolStr.getBoolean(masterDataSet.getString("PUBLISHED"));
    }

    /**
     * Each privilege is checked on its own against the unknown-id scope. The single reason holder
     * is reused, so after the last call it only reflects the publish check. canPublish is kept
     * locally because the base frame has no such flag.
     */
    @Override
    protected void checkPrivileges() throws Exception {
        VariantHolder reason = new VariantHolder();

        this.canView = SysUserPaHelper.validate(null, "SYS_BULLETIN_VIEW",
                Global.UNKNOWN_ID, reason);
        this.canInsert = SysUserPaHelper.validate(null, "SYS_BULLETIN_ADD",
                Global.UNKNOWN_ID, reason);
        this.canModify = SysUserPaHelper.validate(null,
                "SYS_BULLETIN_MODIFY", Global.UNKNOWN_ID, reason);
        this.canDelete = SysUserPaHelper.validate(null,
                "SYS_BULLETIN_DELETE", Global.UNKNOWN_ID, reason);
        this.canPublish = SysUserPaHelper.validate(null,
                "SYS_BULLETIN_PUBLISH", Global.UNKNOWN_ID, reason);
    };

    /**
     * Adds one receiver row per unit chosen in the owner's unit dialog. A null return (dialog
     * cancelled) leaves the grid untouched.
     */
    @Override
    protected void detailBatch() {
        RecordSet rs;

        if ((rs = SysOwnerUnitSelectDialog.select(this,
                (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
                null, null, true, true)) != null) {
            // A new row whose unit id is still null is discarded rather than posted, so it cannot
            // fail the required-column check in validateDetail. Any other pending edit is posted
            // before the rows are inserted.
            if (detailDataSet.isEditingNewRow()
                    && detailDataSet.isNull("RCV_UNIT_ID")) {
                detailDataSet.cancel();
            } else {
                detailDataSet.post();
            }

            for (int i = 0; i < rs.recordCount(); ++i) {
                // Setting selectedUnitRecord before the unit number is written lets the column
                // change listener reuse this record instead of looking the unit up again; the
                // listener clears it afterwards.
                selectedUnitRecord = rs.getRecord(i);
                // insertRow(false) inserts after the current row. Writing RCV_UNIT_NUM then fires
                // the change listener, which fills RCV_UNIT_ID and RCV_UNIT_NAME, before each
                // post.
                detailDataSet.insertRow(false);

                detailDataSet.setString("RCV_UNIT_NUM", selectedUnitRecord
                        .getField("UNIT_NUM").getString());

                detailDataSet.post();
            }
        }
    }

    /**
     * Runs a remote SysBulletin method for the selected list rows on the shared worker, then
     * reloads those rows from the results in the hook. The method is found by reflection from the
     * action type, and PublishAction is the only type mapped here. With one row (or none)
     * selected, the current row's key is sent once. With several, each row is visited in turn and
     * its key sent separately.
     */
    private void runAction(final Action action) {
        final int[] selectedRows = listTable.getSelectedRows();
        final long savedInternalRow = masterDataSet.getInternalRow();
        // An internal-row array is made only for multi-selection, and its null value doubles as
        // the single-row flag in both worker and hook. Example: three selected rows give an array
        // of length 3, filled in the worker and read back in the hook.
        final long[] selectedInternalRows = selectedRows.length > 1 ? new long[selectedRows.length]
                : null;

        worker.setWorker(new WireWorker.Worker() {
            @SuppressWarnings("unchecked")
            @Override
            public Object work() throws Throwable {
                String methodName = "";
                Method method;
                VariantHolder errorHolder;
                VariantHolder resultHolder;
                SysBulletin stub;
                boolean savedLoading;

                if (action instanceof PublishAction) {
                    methodName = "publish";
                }

                // Every such remote method must take (Object key, VariantHolder result,
                // VariantHolder error) and return a Boolean success flag. The result is unboxed
                // and cast below.
                method = SysBulletin.class.getMethod(methodName, Object.class,
                        VariantHolder.class, VariantHolder.class);

                errorHolder = new VariantHolder();
                resultHolder = new VariantHolder();
                stub = (SysBulletin) new RMIProxy(Consumer.getDefaultConsumer()
                        .getSession()).newStub(SysBulletin.class);

                if (selectedInternalRows != null) {
                    Object[] results;

                    // While it walks the selected rows, masterLoading is forced on and dataset
                    // events are off, so moving the cursor does not reach listeners as user
                    // navigation. The previous flag value is restored in finally.
                    savedLoading = masterLoading;

                    masterLoading = true;
                    masterDataSet.enableDataSetEvents(false);

                    results = new Object[selectedInternalRows.length];

                    try {
                        for (int i = 0; i < selectedInternalRows.length; ++i) {
                            // The table's view index is used as the dataset row. The internal row
                            // recorded next lets the hook return to exactly the row whose result
                            // it is loading.
                            masterDataSet.goToRow(selectedRows[i]);

                            selectedInternalRows[i] = masterDataSet
                                    .getInternalRow();

                            // A fresh three-slot array, with only the first slot pre-filled, is
                            // given to each call. Each row's result therefore stays separate in
                            // the results array.
                            resultHolder.value = new TransientRecordSet[] {
                                    new TransientRecordSet(), null, null };

                            // buildKey() is called while the target row is current, so the key
                            // matches that row. A false return turns the server's error text into
                            // a RemoteException, and the rows not yet sent are skipped.
                            if (!(Boolean) method.invoke(stub, buildKey(),
                                    resultHolder, errorHolder)) {
                                throw new RemoteException((String) errorHolder.value);
                            }

                            results[i] = resultHolder.value;
                        }

                        return results;
                    } finally {
                        // Whether the loop ends normally or by exception, the cursor goes back to
                        // the row that was current before, and events are switched back on.
                        masterDataSet.goToInternalRow(savedInternalRow);
                        masterLoading = savedLoading;
                        masterDataSet.enableDataSetEvents(true);
                    }
                } else {
                    // Single-row path: same call shape as in the loop, returning that one result
                    // array directly instead of wrapping it.
                    resultHolder.value = new TransientRecordSet[] { new TransientRecordSet(), null, null };

                    if (!(Boolean) method.invoke(stub, buildKey(),
                            resultHolder, errorHolder)) {
                        throw new RemoteException((String) errorHolder.value);
                    }

                    return resultHolder.value;
                }
            }
        });

        // The hook runs after the worker succeeds and receives either the Object[] of per-row
        // results or one result, matching the worker branch taken.
        worker.setHook(new WireWorker.Hook() {
            @Override
            public void hook(Object result) {
                // The hook removes itself first, so a later worker started on the shared worker
                // does not rerun this reload.
                worker.setHook(null);

                if (selectedInternalRows != null) {
                    boolean savedLoading = masterLoading;

                    masterLoading = true;
                    masterDataSet.enableDataSetEvents(false);

                    try {
                        for (int i = 0; i < selectedInternalRows.length; ++i) {
                            // Results are applied in the order they were gathered. Index i of the
                            // result array belongs to the internal row recorded at index i.
                            masterDataSet
                                    .goToInternalRow(selectedInternalRows[i]);
                            loadEntity(((Object[]) result)[i]);
                        }
                    } finally {
                        masterDataSet.goToInternalRow(savedInternalRow);
                        masterLoading = savedLoading;
                        masterDataSet.enableDataSetEvents(true);
                    }
                } else {
                    loadEntity(result);
                }

                // Status is refreshed after the reload, so the publish button reflects the new
                // PUBLISHED values.
                showStatus();
            }
        });

        worker.start();
    }

    /**
     * Builds the columns of the master, receiver-detail and attachment datasets and lays out the
     * master form, footer, detail-text tab and attachment tab. Each setModel string names a table
     * column in the data model. setVisible(0) hides a column from grids while keeping it in the
     * row.
     */
    private void initComponents() throws Exception {
        StorageDataSet masterDataSet;
        Column column1, column2, column3, column4, column5, column6, column7, column8, column9, column10;
        Column column11, column12, column13, column14;
        Column column21, column22a, column221, column222, column23, column24, column25, column26, column27,
                column28, column29, column30, column22, column31, column32;

        masterDataSet = this.masterDataSet;
        booleanCodeSet = new StorageDataSet();
        athmTypeCodeSet = new StorageDataSet();
        attachmentDataSet = new StorageDataSet();

        // Unit id and bulletin id are hidden here but are the key columns set in prepareData and
        // read by the save-as action.
        column1 = new Column();
        column1.setVisible(0);
        column1.setModel("SYS_BLTN.UNIT_ID");
        column2 = new Column();
        column2.setVisible(0);
        column2.setModel("SYS_BLTN.BLTN_ID");
        column3 = new Column();
        column3.setVisible(0);
        column3.setModel("SYS_BLTN.PBLR_ID");
        column4 = new Column();
        column4.setModel("PBLR.PBLR_NUM");
        column5 = new Column();
        column5.setModel("PBLR.PBLR_NAME");
        column6 = new Column();
        column6.setModel("SYS_BLTN.PUBL_TIME");
        column7 = new Column();
        column7.setModel("SYS_BLTN.EXPD_DATE");
        column8 = new Column();
        column8.setModel("SYS_BLTN.TITLE");
        column9 = new Column();
        column9.setModel("SYS_BLTN.CONTENT");
        column10 = new Column();
        column10.setModel("SYS_BLTN.DETAIL");
        column11 = new Column();
        column11.setVisible(0);
        column11.setModel("SYS_BLTN.PUBLISHED");
        column12 = new Column();
        column12.setCalcType(3);
        // Lookup column: PUBLISHED is matched against CODE in the boolean code set, and
        // DESCRIPTION is shown. The final true is the picklist's enforce-integrity flag. The
        // receiver grid's READ_MARK and DELETED descriptions below use the same code set.
        column12.setPickList(new PickListDescriptor(booleanCodeSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "PUBLISHED" }, "DESCRIPTION", true));
        column12.setModel("SYS_CODE_DESC.PUBLISHED_DESC");
        column13 = new Column();
        column13.setModel("SYS_UNIT.UNIT_NAME");
        column14 = new Column();
        column14.setVisible(0);
        column14.setModel("SYS_BLTN.DELETED");
        masterDataSet
                .setColumns(new Column[] { column1, column2, column3, column4,
                        column5, column6, column7, column8, column9, column10,
                        column11, column12, column13, column14, });

        // The attachment columns share the bulletin model but sit in their own dataset. This keeps
        // the large ATTACHMENT value and its image view out of the master grid.
        column21 = new Column();
        column21.setModel("SYS_BLTN.ATHM_TYPE");
        column21.setVisible(0);
        column22a = new Column();
        column22a.setModel("SYS_CODE_DESC.ATHM_TYPE_DESC");
        column22a.setPickList(new PickListDescriptor(athmTypeCodeSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "ATHM_TYPE" }, "DESCRIPTION", true));
        column221 = new Column();
        column221.setModel("SYS_BLTN.ATHM_FILE_NAME");
        column222 = new Column();
        column222.setVisible(0);
        column222.setModel("SYS_BLTN.ATTACHMENT");
        attachmentDataSet.setColumns(new Column[] { column21, column22a,
                column221, column222, });

        // The attachment dataset is opened here, and linkDetailDataSets adds it to the detail
        // list.
        attachmentDataSet.open();

        column23 = new Column();
        column23.setVisible(0);
        column23.setModel("SYS_BLTN_RCVR.RCV_UNIT_ID");
        column24 = new Column();
        // The receiver unit number is the only grid column edited directly. A custom-edit listener
        // opens the unit dialog, and a change listener resolves whatever value is entered into id
        // and name.
        column24.setCustomEditable(true);
        column24.setHeaderForeground(SystemColor.activeCaption);
        column24.addColumnChangeListener(new DetailDataSetRcvUnitNumColumnChangeListener());
        column24.addColumnCustomEditListener(new DetailDataSetRcvUnitNumColumnCustomEditListener());
        column24.setModel("RCV_UNIT.RCV_UNIT_NUM");
        column25 = new Column();
        column25.setEditable(false);
        column25.setModel("RCV_UNIT.RCV_UNIT_NAME");
        column26 = new Column();
        column26.setEditable(false);
        column26.setVisible(0);
        column26.setModel("SYS_BLTN_RCVR.READ_MARK");
        column27 = new Column();
        column27.setEditable(false);
        column27.setCalcType(3);
        column27.setPickList(new PickListDescriptor(booleanCodeSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "READ_MARK" }, "DESCRIPTION", true));
        column27.setModel("SYS_CODE_DESC.READ_MARK_DESC");
        column28 = new Column();
        column28.setEditable(false);
        column28.setVisible(0);
        column28.setModel("SYS_BLTN_RCVR.DELETED");
        column29 = new Column();
        column29.setCalcType(3);
        column29.setEditable(false);
        column29.setPickList(new PickListDescriptor(booleanCodeSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "DELETED" }, "DESCRIPTION", true));
        column29.setModel("SYS_CODE_DESC.DELETED_DESC");
        column30 = new Column();
        column30.setVisible(0);
        column30.setModel("PSC.OPR_ID");
        column22 = new Column();
        column22.setModel("OPR.OPR_NUM");
        column22.setEditable(false);
        column31 = new Column();
        column31.setModel("OPR.OPR_NAME");
        column31.setEditable(false);
        column32 = new Column();
        column32.setModel("PSC.OP_TIME");
        column32.setEditable(false);
        // The column order here sets the grid order. The operator columns come before the DELETED
        // pair even though they were created later.
        detailDataSet.setColumns(new Column[] { column23, column24, column25,
                column26, column27, column30, column22, column31, column32,
                column28, column29 });

        this.setTitle(DataModel.getDefault().getCaption("SYS_BLTN"));

        mainPane.setResizeWeight(0.0D);

        inletPanel.setLayout(new BorderLayout());

        // The list pane's preferred size is ten table rows square. The detail pane is thirty rows
        // wide and ten high, which sizes the split panes before pack.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight()
                * 10, listTable.getRowHeight() * 10));

        detailTablePane.setPreferredSize(new Dimension(detailTable
                .getRowHeight() * 30, detailTable.getRowHeight() * 10));

        publishButton = new JButton();
        publishButton.setAction(publishAction);
        // The text is emptied after setAction so the toolbar button shows only the action's icon;
        // the caption stays as the tooltip. The three attachment buttons use the same pattern.
        publishButton.setText("");

        mainToolBar.addSeparator();
        mainToolBar.add(publishButton);

        GridBagLayout gridBagLayout1 = new GridBagLayout();
        // Rows 1, 3 and 6 and columns 0, 3 and 6 are fixed 5-pixel gaps. Labels sit in columns 1
        // and 4 and fields in columns 2 and 5, with the published and time fields taking half the
        // extra width each.
        gridBagLayout1.rowHeights = new int[] { 0, 5, 0, 5, 0, 0, 5 };
        gridBagLayout1.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };

        masterPanel.setLayout(gridBagLayout1);
        publishedLabel = new JLabel();
        masterPanel.add(publishedLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
        publishedLabel.setText(DataModel.getDefault().getLabel("SYS_BLTN.PUBLISHED"));
        publishedField = new JdbTextField();
        publishedField.setColumns(8);
        publishedField.setEditable(false);
        publishedField.setDataSet(masterDataSet);
        publishedField.setColumnName("PUBLISHED_DESC");
        masterPanel.add(publishedField, new GridBagConstraints(2, 0, 1, 1, .5,
                0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        publishTimeLabel = new JLabel();
        masterPanel.add(publishTimeLabel, new GridBagConstraints(4, 0, 1, 1, 0,
                0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        publishTimeLabel.setText(DataModel.getDefault().getLabel("SYS_BLTN.PUBL_TIME"));
        publishTimeField = new JdbTextField();
        masterPanel.add(publishTimeField, new GridBagConstraints(5, 0, 1, 1,
                .5, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        publishTimeField.setEditable(false);
        publishTimeField.setDataSet(masterDataSet);
        publishTimeField.setColumnName("PUBL_TIME");

        titleLabel = new JLabel();
        titleLabel.setForeground(SystemColor.activeCaption);
        masterPanel.add(titleLabel, new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        titleLabel.setText(DataModel.getDefault().getCaption("SYS_BLTN.TITLE"));
        titleField = new JdbTextField();
        masterPanel.add(titleField, new GridBagConstraints(2, 2, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        titleField.setDataSet(masterDataSet);
        titleField.setColumnName("TITLE");
        expdDateLabel = new JLabel();
        masterPanel.add(expdDateLabel, new GridBagConstraints(4, 2, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        expdDateLabel.setText(DataModel.getDefault().getLabel("SYS_BLTN.EXPD_DATE"));
        expdDatePicker = new JdbDatePicker();
        masterPanel.add(expdDatePicker, new GridBagConstraints(5, 2, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        expdDatePicker.setDataSet(masterDataSet);
        expdDatePicker.setColumnName("EXPD_DATE");

        contentLabel = new JLabel();
        masterPanel.add(contentLabel, new GridBagConstraints(1, 4, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        contentLabel.setText(DataModel.getDefault().getLabel("SYS_BLTN.CONTENT"));
        contentScrollPane = new JScrollPane();
        // The content area spans columns 2–5 and rows 4–5, and it alone takes vertical weight, so
        // it absorbs extra height.
        masterPanel.add(contentScrollPane, new GridBagConstraints(2, 4, 4, 2,
                0, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        contentArea = new JdbTextArea();
        contentArea.setRows(3);
        contentArea.setDataSet(masterDataSet);
        contentArea.setColumnName("CONTENT");

        contentScrollPane.setViewportView(contentArea);

        GridBagLayout gridBagLayout2 = new GridBagLayout();
        gridBagLayout2.rowHeights = new int[] { 5, 0, 5 };
        gridBagLayout2.columnWidths = new int[] { 5, 0, 0, 5, 0, 5 };
        formFooterPanel.setLayout(gridBagLayout2);
        footerSpacerPanel = new JPanel();
        // The spacer in column 0 takes all horizontal weight, which pushes the publisher label,
        // number and name to the right of the footer.
        formFooterPanel.add(footerSpacerPanel, new GridBagConstraints(0, 1, 1,
                1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        publisherLabel = new JLabel();
        formFooterPanel.add(publisherLabel, new GridBagConstraints(1, 1, 1, 1,
                0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        publisherLabel.setText(DataModel.getDefault().getLabel("PBLR"));
        publisherNumLabel = new JdbLabel();
        formFooterPanel.add(publisherNumLabel, new GridBagConstraints(2, 1, 1,
                1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        publisherNumLabel.setDataSet(masterDataSet);
        publisherNumLabel.setColumnName("PBLR_NUM");
        publisherNameLabel = new JdbLabel();
        formFooterPanel.add(publisherNameLabel, new GridBagConstraints(3, 1, 1,
                1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        publisherNameLabel.setDataSet(masterDataSet);
        publisherNameLabel.setColumnName("PBLR_NAME");

        detailPanel = new JPanel();
        detailPanel.setLayout(new BorderLayout());
        // The detail text is bound to the master row but shown in a tab next to the receiver grid.
        // prepared may later replace its document to cap its length.
        detailPane.addTab(DataModel.getDefault().getCaption("SYS_BLTN.DETAIL"),
                null, detailPanel, null);
        detailScrollPane = new JScrollPane();
        detailPanel.add(detailScrollPane);
        detailArea = new JdbTextArea();
        detailArea.setRows(5);
        detailArea.setDataSet(masterDataSet);
        detailArea.setColumnName("DETAIL");
        detailScrollPane.setViewportView(detailArea);

        attachmentPanel = new JPanel();
        attachmentPanel.setLayout(new BorderLayout());
        detailPane.addTab(
                DataModel.getDefault().getCaption("SYS_BLTN.ATTACHMENT"), null,
                attachmentPanel, null);
        attachmentToolBar = new JToolBar(MessageFormat.format(DataModel
                .getDefault().getCaption("TOOL_BAR_OF"), DataModel.getDefault()
                .getCaption("SYS_BLTN.ATTACHMENT")));
        attachmentPanel.add(attachmentToolBar, BorderLayout.NORTH);

        openAthmButton = new JButton();
        openAthmButton.setAction(openAthmAction);
        openAthmButton.setText("");
        attachmentToolBar.add(openAthmButton);

        clearAthmButton = new JButton();
        clearAthmButton.setAction(clearAthmAction);
        clearAthmButton.setText("");
        attachmentToolBar.add(clearAthmButton);

        saveAsAthmButton = new JButton();
        saveAsAthmButton.setAction(saveAsAthmAction);
        saveAsAthmButton.setText("");
        attachmentToolBar.add(saveAsAthmButton);

        attachmentScrollPane = new JScrollPane();
        attachmentPanel.add(attachmentScrollPane);

        // The icon label shows the ATTACHMENT bytes as an image. It is only placed in the scroll
        // pane when the attachment type is an image type.
        attachmentImageLabel = new JdbLabel();
        attachmentImageLabel.setHorizontalAlignment(SwingConstants.CENTER);
        attachmentImageLabel.setVerticalAlignment(SwingConstants.CENTER);
        attachmentImageLabel.setDataSet(attachmentDataSet);
        attachmentImageLabel.setColumnNameIcon("ATTACHMENT");

        // Fixed download icon shown in place of the content for non-image attachments (type FILE).
        fileIconLabel = new JLabel();
        fileIconLabel.setHorizontalAlignment(SwingConstants.CENTER);
        fileIconLabel.setVerticalAlignment(SwingConstants.CENTER);
        fileIconLabel.setIcon(new ImageIcon(getClass()
                .getClassLoader()
                .getResource(
                        "com/jalratro/workbench/resources/images/download.png")));

    }

    private JPanel detailPanel;
    private JdbTextArea detailArea;
    private JdbTextArea contentArea;
    private JScrollPane detailScrollPane;
    private JScrollPane contentScrollPane;
    private JdbTextField publishedField;
    private JdbDatePicker expdDatePicker;
    private JLabel expdDateLabel;
    private JdbLabel publisherNumLabel;
    private JLabel publisherLabel;
    private JButton publishButton;
    private JLabel contentLabel;
    private JdbTextField publishTimeField;
    private JdbLabel publisherNameLabel;
    private JdbTextField titleField;
    private JLabel publishTimeLabel;
    private JLabel publishedLabel;
    private JPanel footerSpacerPanel;
    private JPanel attachmentPanel;
    private JToolBar attachmentToolBar;
    private JButton openAthmButton;
    private JButton clearAthmButton;
    private JButton saveAsAthmButton;
    private JScrollPane attachmentScrollPane;
    private JdbLabel attachmentImageLabel;

    private JLabel fileIconLabel;

    /**
     * Code sets loaded in prepared: the boolean codes back the published, read and deleted
     * descriptions, and the attachment-type codes back the type description.
     */
    private StorageDataSet booleanCodeSet;
    private StorageDataSet athmTypeCodeSet;
    private StorageDataSet attachmentDataSet;

    private JLabel titleLabel;

    /**
     * Registering the attachment dataset as a detail dataset puts it alongside the receiver grid
     * in the detail list the base frame keeps.
     */
    @Override
    protected void linkDetailDataSets() {
        super.linkDetailDataSets();

        detailDataSets.add(attachmentDataSet);
    }

    /**
     * Attaches a picker to the PBLR_NUM search condition. It lets the user choose personnel in the
     * owner's personnel dialog instead of typing numbers.
     */
    @Override
    protected void prepareConditions() {
        ConditionItemsHelper.bindPicker(conditionItems,
                new String[] { "PBLR_NUM" }, new ConditionValuePickable() {
                    @Override
                    public boolean pick(ConditionItem item,
                            VariantHolder<Object> conditionValueHolder) {
                        Object conditionValue = null;
                        String itemName = item.name;
                        BigDecimal ownerId = (BigDecimal) Consumer
                                .getDefaultConsumer().getEnv("OWNER_ID");
                        RecordSet recordSet;

                        if (itemName.equals("PBLR_NUM")) {
                            if ((recordSet = SysOwnerPersonnelSelectDialog
                                    .select(SysBulletinFrame.this, ownerId,
                                            "US", null, true, true)) != null) {
                                int length = recordSet.recordCount();

                                // Several picked people give a String[] of their PRSNL_NUM values;
                                // one picked person gives a single string. Example: picking two
                                // people yields a two-element array as the condition value.
                                if (length > 1) {
                                    String[] array = new String[length];

                                    for (int i = 0; i < length; ++i) {
                                        array[i] = recordSet.getRecord(i)
                                                .getField("PRSNL_NUM")
                                                .getString();
                                    }

                                    conditionValue = array;
                                } else {
                                    conditionValue = recordSet.getRecord(0)
                                            .getField("PRSNL_NUM").getString();
                                }
                            }
                        }

                        // A cancelled dialog leaves conditionValue null. The holder is then left
                        // untouched and false is returned, so the existing condition value stays.
                        if (conditionValue != null) {
                            conditionValueHolder.value = conditionValue;
                        }

                        return (conditionValue != null);
                    }
                });
    }

    /**
     * Expects value to be shaped like the array prepareData returns: index 0 holds the boolean
     * codes, index 1 the attachment-type codes.
     */
    @Override
    protected void prepared(Object value) {
        RecordSet rs = ((RecordSet[]) value)[0];
        int detailTextMaxSize = 0;

        // The detail-text limit comes from the patterned code table built from a system parameter.
        // A missing entry, non-numeric text or any other failure falls back to 0.
        try {
            detailTextMaxSize = Integer
                    .parseInt(codeTable.get(
                            new String[] { "SYS_BLTN.DETAIL" }, null));
        } catch (Exception e) {
            detailTextMaxSize = 0;
        }

        // Only a positive limit replaces the detail area's document. Example: "2000" caps the text
        // at 2000 characters, while 0 or a negative value leaves the length unrestricted.
        if (detailTextMaxSize > 0) {
            detailArea.setDocument(new DBPlainDocument(CharacterCase.normal,
                    detailTextMaxSize));
        }

        DataSetHelper.loadFromRecordSet(booleanCodeSet, rs);
        DataSetHelper.loadFromRecordSet(athmTypeCodeSet,
                ((RecordSet[]) value)[1]);
    }

    /**
     * Sets the entity class and keys the base frame uses for this bulletin form, then fetches the
     * two code sets. The returned array is what prepared unpacks.
     */
    @Override
    protected Object prepareData() throws Exception {
        entityClass = SysBulletin.class;
        // A bulletin row is identified by the unit id and bulletin id pair; the save-as action
        // sends the same two values as its download key.
        keyColumns = new String[] { "UNIT_ID", "BLTN_ID" };

        // Receiver rows are keyed by RCV_UNIT_ID, which the column change listener fills from the
        // resolved unit.
        detailKeyColumns.put(detailDataSet, new String[] { "RCV_UNIT_ID" });

        // The code table is built from the DETAIL_TEXT_MAX_SIZE parameter value; prepared reads
        // the SYS_BLTN.DETAIL entry from it.
        codeTable = new PatternedCodeTable(
                SysParameterHelper.getValue("DETAIL_TEXT_MAX_SIZE"));

        RecordSet rs = SysCodeHelper.getRecordSet("BOOLEAN");
        RecordSet prs = SysCodeHelper.getRecordSet("ATHM_TYPE");

        return new RecordSet[] { rs, prs };
    }

    /**
     * Set only by checkPrivileges. showRowStatus copies it into a local and narrows that copy, so
     * the field itself never changes with the selection.
     */
    private boolean canPublish = false;

    /**
     * Refreshes the attachment view and the enabled state of the publish and attachment actions
     * for the current row and selection.
     */
    @Override
    protected void showRowStatus() {
        String athmType = attachmentDataSet.getString("ATHM_TYPE");

        // The BMP, GIF, JPG and PNG types show the image label, FILE shows the download icon, and
        // any other value (including empty) empties the view. The view is swapped only when it
        // differs.
        if (athmType.equalsIgnoreCase("BMP")
                || athmType.equalsIgnoreCase("GIF")
                || athmType.equalsIgnoreCase("JPG")
                || athmType.equalsIgnoreCase("PNG")) {
            if (attachmentScrollPane.getViewport().getView() != attachmentImageLabel) {
                attachmentScrollPane.setViewportView(attachmentImageLabel);
            }
        } else if (athmType.equalsIgnoreCase("FILE")) {
            if (attachmentScrollPane.getViewport().getView() != fileIconLabel) {
                attachmentScrollPane.setViewportView(fileIconLabel);
            }
        } else {
            if (attachmentScrollPane.getViewport().getView() != null) {
                attachmentScrollPane.setViewportView(null);
            }
        }

        // 状态
        boolean canPublish = this.canPublish;

        // Publishing needs the privilege and no unsaved changes. With several rows selected it is
        // enabled only if none of them is already published; one published row among three
        // disables it.
        if (canPublish && !isModified()) {
            if (listTable.getSelectedRowCount() > 1) {
                boolean savedLoading = masterLoading;

                masterLoading = true;
                masterDataSet.enableDataSetEvents(false);

                // The cursor and loading flag are saved and restored in finally, as in runAction,
                // so scanning the selection leaves the current row unchanged.
                int savedRow = masterDataSet.getRow();

                try {
                    for (int rowIndex : listTable.getSelectedRows()) {
                        masterDataSet.goToRow(rowIndex);

                        if (BoolStr.getBoolean(masterDataSet
                                .getString("PUBLISHED"))) {
                            canPublish = false;

                            break;
                        }
                    }
                } finally {
                    masterDataSet.goToRow(savedRow);
                    masterDataSet.enableDataSetEvents(true);
                    masterLoading = savedLoading;
                }
            } else {
                // With one row selected, publishing depends only on that row's PUBLISHED flag.
                canPublish = !BoolStr.getBoolean(masterDataSet
                        .getString("PUBLISHED"));
            }
        } else {
            canPublish = false;
        }

        // Setting the opposite value first makes the second call always change the state.
        // AbstractAction only fires a property change on an actual change, so bound buttons always
        // get an event ending on the final value. The same pairing is used for the attachment
        // actions below.
        publishAction.setEnabled(!canPublish);
        publishAction.setEnabled(canPublish);

        // 动作
        boolean canUpdate = canModifyRow();
        // Loading needs an editable row; clearing also needs an attachment type to be present, so
        // an empty attachment cannot be cleared.
        boolean canClear = canModifyRow() && athmType.length() > 0;

        openAthmAction.setEnabled(!canUpdate);
        openAthmAction.setEnabled(canUpdate);

        clearAthmAction.setEnabled(!canClear);
        clearAthmAction.setEnabled(canClear);

        // Save-as depends only on an attachment type being present, not on edit rights, so
        // published bulletins can still be downloaded.
        saveAsAthmAction.setEnabled(athmType.length() <= 0);
        saveAsAthmAction.setEnabled(athmType.length() > 0);
    }

    /**
     * After the base status update, an empty master with no new row being edited disables publish
     * and all three attachment actions, since there is no row for them to act on.
     */
    @Override
    protected void showStatus() {
        super.showStatus();

        if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
            // 动作
            publishAction.setEnabled(false);
            // 附件
            openAthmAction.setEnabled(false);
            clearAthmAction.setEnabled(false);
            saveAsAthmAction.setEnabled(false);
        }
    }

    /**
     * Only receiver rows are checked. A receiver row without a unit number fails with a
     * required-column error pointing at the detail table.
     */
    @Override
    protected void validateDetail(DataSet ds, ReadWriteRow row,
            ReadRow oldRow) throws Exception {
        if (ds == detailDataSet && row.isNull("RCV_UNIT_NUM")) {
            throw new ColumnRequiredException(row.getColumn("RCV_UNIT_NUM"),
                    detailTable);
        }
    }

    /**
     * An empty title is rejected. Focus moves to the title field first so the user lands on the
     * field named in the error.
     */
    @Override
    protected void validateMaster(ReadWriteRow row, ReadRow oldRow)
            throws Exception {
        if (row.getString("TITLE").length() == 0) {
            titleField.requestFocusInWindow();

            throw new ColumnRequiredException(row.getColumn("TITLE"),
                    titleField);
        }
    }

    private PublishAction publishAction = new PublishAction();

    /**
     * Caption and tooltip both come from the PUBLISH caption. The icon is loaded only outside
     * design time, through the SysBulletin class loader.
     */
    private class PublishAction extends AbstractAction {
        PublishAction() {
            super(DataModel.getDefault().getCaption("PUBLISH"), null);

            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(SysBulletin.class
                        .getClassLoader()
                        .getResource(
                                "com/jalratro/workbench/bulletin/client/resources/buttons/publish.png")));
            }

            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("PUBLISH"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Clicks go through runAction, which picks the remote method from this action's type.
            runAction(publishAction);
        }
    }

    private OpenAthmAction openAthmAction = new OpenAthmAction();

    /**
     * Loads a file from disk into the attachment row. The chooser is preset to an image filter
     * (bmp, jpg, jpeg, gif, png), though any file can still be picked.
     */
    private class OpenAthmAction extends AbstractAction {
        OpenAthmAction() {
            super(DataModel.getDefault().getCaption("LOAD"), null);

            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(getClass()
                        .getClassLoader()
                        .getResource(
                                "com/jalratro/workbench/resources/buttons/load.png")));
            }

            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("LOAD"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            String[] extensions = new String[] { "bmp", "jpg", "jpeg", "gif",
                    "png" };

            ExtensionFileFilter fileFilter = new ExtensionFileFilter(
                    extensions,
                    DataModel.getDefault().getCaption("FFD_IMG"));
            JFileChooser fileChooser = new JFileChooser();

            fileChooser.addChoosableFileFilter(fileFilter);
            fileChooser.setFileFilter(fileFilter);

            // Cancelling the chooser skips the load, but showRowStatus still runs below.
            if (fileChooser.showOpenDialog(SysBulletinFrame.this) == JFileChooser.APPROVE_OPTION) {
                byte[] bytes = null;
                File file = fileChooser.getSelectedFile();

                try {
                    InputStream in;
                    int length;

                    in = new FileInputStream(file);
                    // The byte count comes from available(). An empty file, or a read that returns
                    // fewer bytes than that count, leaves the attachment unchanged.
                    length = in.available();

                    if (length > 0) {
                        bytes = new byte[length];

                        length = in.read(bytes);
                        in.close();

                        if (length == bytes.length) {
                            String athmFileName = file.getName();
                            String athmType = "FILE";
                            boolean isImage = false;

                            // The type is the upper-cased text after the last dot. Example:
                            // "photo.jpeg" becomes "JPEG", then "JPG", an image; "report.pdf"
                            // becomes "PDF", not an image, so "FILE". A name with no dot stays
                            // "FILE" and non-image.
                            int dotIndex = athmFileName.lastIndexOf(".");

                            if (dotIndex >= 0) {
                                athmType = athmFileName.substring(dotIndex + 1,
                                        athmFileName.length()).toUpperCase();

                                if (athmType.equals("JPEG")) {
                                    athmType = "JPG";
                                }

                                isImage = (athmType.equals("BMP")
                                        || athmType.equals("GIF")
                                        || athmType.equals("JPG") || athmType
                                        .equals("PNG"));

                                if (!isImage) {
                                    athmType = "FILE";
                                }
                            }

                            // 附件
                            attachmentDataSet.setInputStream("ATTACHMENT",
                                    new ByteArrayInputStream(bytes));

                            // The bytes are stored before the view swap. The image label is bound
                            // to ATTACHMENT, so it shows the new picture once placed.
                            if (isImage) {
                                if (attachmentScrollPane.getViewport().getView() != attachmentImageLabel) {
                                    attachmentScrollPane
                                            .setViewportView(attachmentImageLabel);
                                }
                            } else {
                                if (attachmentScrollPane.getViewport().getView() != fileIconLabel) {
                                    attachmentScrollPane
                                            .setViewportView(fileIconLabel);
                                }
                            }

                            // Type and file name are written after the bytes. showRowStatus relies
                            // on ATHM_TYPE to choose the view and enable clear and save-as.
                            attachmentDataSet.setString("ATHM_TYPE", athmType);
                            attachmentDataSet.setString("ATHM_FILE_NAME",
                                    athmFileName);
                        }
                    }
                } catch (Exception ex) {
                    // Any failure while reading or storing is rethrown unchecked with only the
                    // original message.
                    throw new RuntimeException(ex.getMessage());
                }
            }

            showRowStatus();
        }
    }

    private ClearAthmAction clearAthmAction = new ClearAthmAction();

    /**
     * Clears the attachment by assigning null to its bytes, type and file name, then empties the
     * view.
     */
    private class ClearAthmAction extends AbstractAction {
        ClearAthmAction() {
            super(DataModel.getDefault().getCaption("CLEAR"), null);

            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(getClass()
                        .getClassLoader()
                        .getResource(
                                "com/jalratro/workbench/resources/buttons/clear.png")));
            }

            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("CLEAR"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // 附件
            attachmentDataSet.setAssignedNull("ATTACHMENT");
            attachmentDataSet.setAssignedNull("ATHM_TYPE");
            attachmentDataSet.setAssignedNull("ATHM_FILE_NAME");

            attachmentScrollPane.setViewportView(null);

            // The status refresh after clearing disables clear and save-as, because the type is
            // now empty.
            showRowStatus();
        }
    }

    private SaveAsAthmAction saveAsAthmAction = new SaveAsAthmAction();

    /**
     * Downloads the stored attachment of the current bulletin from the server, rather than using
     * the local attachment row, and writes it to a file the user chooses.
     */
    private class SaveAsAthmAction extends AbstractAction {
        SaveAsAthmAction() {
            super(DataModel.getDefault().getCaption("SAVE_AS"), null);

            if (!Beans.isDesignTime()) {
                putValue(
                        Action.SMALL_ICON,
                        new ImageIcon(
                                getClass()
                                        .getClassLoader()
                                        .getResource(
                                                "com/jalratro/workbench/resources/buttons/saveAs.png")));
            }

            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("SAVE_AS"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The key is read on the event thread before the worker starts, so it names the row
            // current at the click.
            final Object[] keys = new Object[] {
                    masterDataSet.getBigDecimal("UNIT_ID"),
                    masterDataSet.getBigDecimal("BLTN_ID") };

            worker.setWorker(new WireWorker.Worker() {
                @Override
                public Object work() throws Throwable {
                    VariantHolder errorHolder = new VariantHolder();
                    SysBulletin stub = (SysBulletin) new RMIProxy(
                            Consumer.getDefaultConsumer().getSession())
                            .newStub(SysBulletin.class);
                    VariantHolder resultHolder = new VariantHolder();

                    // A false return becomes an exception carrying the server's error text.
                    // Otherwise the result holder's value is passed to the hook.
                    if (!stub.downloadAttachment((Object) keys, resultHolder,
                            errorHolder)) {
                        throw new Exception((String) errorHolder.value);
                    }

                    return resultHolder.value;
                }
            });

            worker.setHook(new WireWorker.Hook() {
                @Override
                public void hook(Object result) {
                    // A null result or an empty record set ends the action silently, with no
                    // dialog shown.
                    if (result == null)
                        return;

                    RecordSet rs = (RecordSet) result;

                    if (rs.recordCount() == 0)
                        return;

                    String athmFileName = rs.getRecord(0)
                            .getField("ATHM_FILE_NAME").getString();
                    JFileChooser fileChooser = new JFileChooser();

                    // The save dialog is preset to the stored file name, so the default target
                    // keeps the uploaded name and extension.
                    fileChooser.setSelectedFile(new File(athmFileName));

                    if (fileChooser.showSaveDialog(SysBulletinFrame.this) == JFileChooser.APPROVE_OPTION) {
                        String path = fileChooser.getSelectedFile().getPath();
                        File file = new File(path);
                        FileOutputStream os = null;

                        try {
                            // A missing file is created first; an existing one is overwritten from
                            // its start by the new stream.
                            if (!file.exists()) {
                                file.createNewFile();
                            }

                            os = new FileOutputStream(file);

                            // The whole ATTACHMENT binary of the first record is written in one
                            // call. An IOException is only printed, and the stream is closed in
                            // finally with close errors ignored.
                            byte[] bytes = rs.getRecord(0)
                                    .getField("ATTACHMENT").getBinary();
                            os.write(bytes, 0, bytes.length);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            if (os != null) {
                                try {
                                    os.close();
                                } catch (IOException e1) {
                                }
                            }
                        }
                    }
                }
            });

            worker.start();
        }
    }

    /**
     * Built in prepareData and read in prepared for the detail-text limit.
     */
    private PatternedCodeTable codeTable;

    /**
     * Hand-off between the unit dialogs and the change listener. It is set by detailBatch or
     * customEdit just before RCV_UNIT_NUM changes, and the listener sets it back to null after
     * use.
     */
    private Record selectedUnitRecord = null;

    /**
     * Resolves a receiver unit number into RCV_UNIT_ID and RCV_UNIT_NAME as the value is
     * validated.
     */
    private class DetailDataSetRcvUnitNumColumnChangeListener extends
            ColumnChangeAdapter {
        @Override
        public void validate(DataSet ds, Column column, Variant newValue) {
            // Clearing the unit number deletes the whole receiver row instead of keeping a row
            // with no unit.
            if (newValue.getString().length() == 0) {
                ds.deleteRow();
            } else if (newValue.getString().equals("*")) {
                ds.setBigDecimal(
                        "RCV_UNIT_ID",
                        (BigDecimal) Consumer.getDefaultConsumer().getEnv(
                                "OWNER_ID"));
                ds.setString("RCV_UNIT_NAME", (String) Consumer
                        .getDefaultConsumer().getEnv("OWNER_NAME"));
            } else {
                // A lookup is needed only when no dialog record is pending or its UNIT_NUM differs
                // from the new value. A typed number is resolved on the server; a dialog pick is
                // reused as is.
                if (selectedUnitRecord == null
                        || !selectedUnitRecord.getField("UNIT_NUM").getString()
                                .equals(newValue.getString())) {
                    VariantHolder recordSetHolder = new VariantHolder();

                    // The holder is given an empty transient record set to fill. A false return
                    // turns the error text into an exception, caught below.
                    recordSetHolder.value = new TransientRecordSet();

                    VariantHolder errorHolder = new VariantHolder();

                    try {
                        if (!SysUnitHelper.get(
                                (BigDecimal) Consumer.getDefaultConsumer()
                                        .getEnv("OWNER_ID"), newValue
                                        .toString(), null, true,
                                SysBulletinFrame.this, recordSetHolder,
                                errorHolder)) {
                            throw new Exception((String) errorHolder.value);
                        }

                        // The first record returned becomes the selected unit. newValue is
                        // replaced with that record's UNIT_NUM, so the stored number is the form
                        // the server returns, not the raw input.
                        selectedUnitRecord = ((RecordSet) recordSetHolder.value)
                                .getRecord(0);
                        newValue.setString(selectedUnitRecord
                                .getField("UNIT_NUM").getString());
                    } catch (Exception e) {
                        // Lookup failures become a DataAwareException tied to this column and the
                        // detail table. The row then keeps its old value.
                        throw new DataAwareException(1004, e.getMessage(),
                                column, detailTable);
                    }
                }

                // Id and name are copied from the resolved record. The finally block nulls
                // selectedUnitRecord even if a setter throws, so a stale pick never matches a
                // later edit.
                try {
                    ds.setBigDecimal("RCV_UNIT_ID", selectedUnitRecord
                            .getField("UNIT_ID").getNumber());
                    ds.setString("RCV_UNIT_NAME", selectedUnitRecord
                            .getField("UNIT_NAME").getString());
                } finally {
                    selectedUnitRecord = null;
                }
            }
        }
    }

    /**
     * Opens the owner's unit dialog from the unit-number cell and returns the first picked unit's
     * number as the new cell value.
     */
    private class DetailDataSetRcvUnitNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        @Override
        public Variant customEdit(DataSet ds, Column column) {
            RecordSet rs;

            // This call differs from detailBatch's only in its fifth argument. Here only the first
            // returned record is used.
            if ((rs = SysOwnerUnitSelectDialog.select(SysBulletinFrame.this,
                    (BigDecimal) Consumer.getDefaultConsumer().getEnv(
                            "OWNER_ID"), null, null, false, true)) != null) {
                // Stored before returning, so the change listener that runs on the returned value
                // finds a matching record and skips the server lookup.
                selectedUnitRecord = rs.getRecord(0);

                Variant newValue = new Variant(Variant.STRING);

                newValue.setString(selectedUnitRecord.getField("UNIT_NUM")
                        .getString());

                return newValue;
            } else {
                // A cancelled dialog returns null, leaving the cell value as it was.
                return null;
            }
        }
    }
}
