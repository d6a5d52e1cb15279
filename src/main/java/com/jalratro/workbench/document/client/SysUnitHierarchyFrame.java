/*
 * Edits unit hierarchies in a master-detail frame: the master row holds an id, name, description
 * and a visible flag, and the detail rows list the unit types assigned to the hierarchy. Both
 * coded fields keep their raw code in a hidden column and show a description column bound through
 * a pick list to a StorageDataSet. prepareData names the entity and key columns and fetches the
 * UNIT_TYPE and BOOLEAN code sets, and prepared loads them into those pick-list datasets in the
 * same order. Privilege flags, required-field checks and a default flag for new rows complete the
 * frame.
 */
package com.jalratro.workbench.document.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.intf.SysUnitHierarchy;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;

public class SysUnitHierarchyFrame extends MasterDetailFrame {
    private JLabel idLabel;
    private JdbTextField idField;
    private JLabel nameLabel;
    private JdbTextField nameField;
    private JLabel descriptionLabel;
    private JdbTextField descriptionField;
    /**
     * Pick-list source for the detail UNIT_TYPE values, filled from the UNIT_TYPE code set in
     * prepared.
     */
    private StorageDataSet unitTypeDataSet;
    /**
     * Pick-list source for the master VISIBLE flag, filled from the BOOLEAN code set.
     */
    private StorageDataSet visibleDataSet;
    private JLabel visibleLabel;
    private JdbComboBox visibleCombo;

    public SysUnitHierarchyFrame() {
        // These initial bounds are replaced by pack once the components are built.
        setBounds(0, 0, 500, 375);
        buildComponents();
        pack();
    }

    private void buildComponents() {
        unitTypeDataSet=new StorageDataSet();
        visibleDataSet=new StorageDataSet();
        Column idColumn=new Column();
        idColumn.setModel("SYS_UNIT_HIER.UNIT_HIER_ID");
        Column nameColumn=new Column();
        nameColumn.setModel("SYS_UNIT_HIER.UNIT_HIER_NAME");
        Column descriptionColumn=new Column();
        descriptionColumn.setModel("SYS_UNIT_HIER.DESCRIPTION");
        Column vc1=new Column();
        // The raw code column is hidden; users see and edit vc2, whose pick list writes the chosen
        // CODE into VISIBLE and displays its DESCRIPTION.
        vc1.setVisible(0);
        vc1.setModel("SYS_UNIT_HIER.VISIBLE");
        Column vc2=new Column();
        vc2.setPickList(new PickListDescriptor(visibleDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"VISIBLE"}, "DESCRIPTION", true));
        vc2.setModel("SYS_CODE_DESC.VISIBLE_DESC");
        masterDataSet.setColumns(new Column[] {
                idColumn,
                nameColumn,
                descriptionColumn,
                vc1,
                vc2
        });
        Column uc1=new Column();
        uc1.setModel("SYS_UNIT_HIER_TYPE.UNIT_TYPE");
        uc1.setVisible(0);
        Column uc2=new Column();
        uc2.setModel("SYS_CODE_DESC.UNIT_TYPE_DESC");
        // Uses the same pairing of hidden code and shown description as the visible flag, writing
        // CODE into UNIT_TYPE.
        uc2.setPickList(new PickListDescriptor(unitTypeDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"UNIT_TYPE"}, "DESCRIPTION", true));
        detailDataSet.setColumns(new Column[] {
                uc1,
                uc2
        });
        GridBagLayout gridBagLayout=new GridBagLayout();
        // Rows 0 and 2 carry components and rows 1 and 3 are 5-pixel gaps; the visible row at
        // gridy 4 extends the grid past these entries.
        gridBagLayout.rowHeights=new int[] {
                0,
                5,
                0,
                5
        };
        // Columns 0, 3 and 6 are 5-pixel gaps, which leaves label/field pairs in columns 1 to 2
        // and 4 to 5.
        gridBagLayout.columnWidths=new int[] {
                5,
                0,
                0,
                5,
                0,
                0,
                5
        };
        masterPanel.setLayout(gridBagLayout);
        setTitle(DataModel.getDefault().getCaption("SYS_UNIT_HIER"));

        mainPane.setResizeWeight(0.5D);
        // Sizes scale with the table row height; for example, a 16-pixel row gives a list pane of
        // 160 by 240 and a detail pane of 320 by 160.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight()*10, listTable.getRowHeight()*15));
        detailPane.setPreferredSize(new Dimension(detailTable.getRowHeight()*20, detailTable.getRowHeight()*10));
        formPane.setResizeWeight(0.0D);
        idLabel=new JLabel();
        idLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER.UNIT_HIER_ID"));
        masterPanel.add(idLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        idField=new JdbTextField();
        idField.setColumns(10);
        idField.setDataSet(masterDataSet);
        idField.setColumnName("UNIT_HIER_ID");
        masterPanel.add(idField, new GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        nameLabel=new JLabel();
        nameLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER.UNIT_HIER_NAME"));
        masterPanel.add(nameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        nameField=new JdbTextField();
        nameField.setColumns(15);
        nameField.setDataSet(masterDataSet);
        nameField.setColumnName("UNIT_HIER_NAME");
        masterPanel.add(nameField, new GridBagConstraints(5, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        descriptionLabel=new JLabel();
        descriptionLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER.DESCRIPTION"));
        masterPanel.add(descriptionLabel, new GridBagConstraints(1, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        descriptionField=new JdbTextField();
        descriptionField.setDataSet(masterDataSet);
        descriptionField.setColumnName("DESCRIPTION");
        // Spans columns 2 to 5, so the description runs under both the id and the name fields.
        masterPanel.add(descriptionField, new GridBagConstraints(2, 2, 4, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        visibleLabel=new JLabel();
        visibleLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER.VISIBLE"));
        masterPanel.add(visibleLabel, new GridBagConstraints(1, 4, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        visibleCombo=new JdbComboBox();
        visibleCombo.setDataSet(masterDataSet);
        // Bound to the description column rather than VISIBLE, so the combo shows text while the
        // pick list stores the code.
        visibleCombo.setColumnName("VISIBLE_DESC");
        masterPanel.add(visibleCombo, new GridBagConstraints(2, 4, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    }

    @Override
    protected Object prepareData() throws Exception {
        entityClass=SysUnitHierarchy.class;
        keyColumns=new String[] {
                "UNIT_HIER_ID"
        };
        // Detail rows are identified by their UNIT_TYPE.
        detailKeyColumns.put(detailDataSet, new String[] {
                "UNIT_TYPE"
        });
        RecordSet recs1=SysCodeHelper.getRecordSet("UNIT_TYPE");
        RecordSet recs2=SysCodeHelper.getRecordSet("BOOLEAN");
        // The order matters: prepared reads index 0 as unit types and index 1 as boolean codes.
        return new RecordSet[] {
                recs1,
                recs2
        };
    }

    @Override
    protected void prepared(Object data) {
        DataSetHelper.loadFromRecordSet(unitTypeDataSet, ((RecordSet[]) data)[0]);
        DataSetHelper.loadFromRecordSet(visibleDataSet, ((RecordSet[]) data)[1]);
    }

    @Override
    protected void checkPrivileges() throws Exception {
        VariantHolder errorHolder=new VariantHolder();
        // Each right is checked separately against Global.UNKNOWN_ID. errorHolder is shared, so it
        // ends up with whatever the last failing call left.
        canView=SysUserPaHelper.validate(null, "SYS_UNIT_HIERARCHY_VIEW", Global.UNKNOWN_ID, errorHolder);
        canInsert=SysUserPaHelper.validate(null, "SYS_UNIT_HIERARCHY_ADD", Global.UNKNOWN_ID, errorHolder);
        canModify=SysUserPaHelper.validate(null, "SYS_UNIT_HIERARCHY_MODIFY", Global.UNKNOWN_ID, errorHolder);
        canDelete=SysUserPaHelper.validate(null, "SYS_UNIT_HIERARCHY_DELETE", Global.UNKNOWN_ID, errorHolder);
    }

    @Override
    protected void validateMaster(ReadWriteRow row, ReadRow original) throws Exception {
        // Empty strings count as missing, and the exception names the widget so the error can
        // point the user to it.
        if ((row.getString("UNIT_HIER_ID")).length()==0) {
            throw new ColumnRequiredException(row.getColumn("UNIT_HIER_ID"), idField);
        }
        if ((row.getString("UNIT_HIER_NAME")).length()==0) {
            throw new ColumnRequiredException(row.getColumn("UNIT_HIER_NAME"), nameField);
        }
        if ((row.getString("VISIBLE")).length()==0) {
            throw new ColumnRequiredException(row.getColumn("VISIBLE"), visibleCombo);
        }
    }

    @Override
    protected void validateDetail(DataSet dataSet, ReadWriteRow row, ReadRow original) throws Exception {
        // Only the unit-type detail is checked; the error points at UNIT_TYPE_DESC because the raw
        // code column is hidden.
        if (dataSet==detailDataSet && (row.getString("UNIT_TYPE")).length()==0) {
            throw new ColumnRequiredException(row.getColumn("UNIT_TYPE_DESC"), detailTable);
        }
    }

    @Override
    protected void afterInsert() {
        // New hierarchies start with VISIBLE set to "T", so validateMaster's check on it passes
        // unless the user clears it.
        masterDataSet.setString("VISIBLE", "T");
    }

}
