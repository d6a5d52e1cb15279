/*
 * Edits SCM_GRID rows, each giving one grid identifier its row background, row foreground and
 * layout values, in the shared single-dataset frame. The constructor defines the four columns and
 * packs the window. The protected overrides give the base frame its four permission flags, its
 * entity class and key columns, and the rule that every row needs a GRID_ID.
 */
package com.jalratro.workbench.scheme.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.scheme.intf.ScmGrid;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.awt.SystemColor;

public class ScmGridFrame extends SingleDataSetFrame {
	public ScmGridFrame() {
		try {
			// A failure while building columns is only printed, so the frame still packs and
			// opens, possibly without its columns.
			initColumns();
		} catch (Exception e) {
			e.printStackTrace();
		}

		pack();
	}

	private void initColumns() throws DataSetException, Exception {
		Column column;

		column = new Column();
		// The caption colour marks GRID_ID, the key and required column, in the header.
		column.setHeaderForeground(SystemColor.activeCaption);
		column.setModel("SCM_GRID.GRID_ID");

		Column column1 = new Column();
		column1.setModel("SCM_GRID.ROW_BG");
		Column column2 = new Column();
		column2.setModel("SCM_GRID.ROW_FG");
		Column column3 = new Column();
		column3.setModel("SCM_GRID.LAYOUT");
		dataSet.setColumns(new Column[] { column, column1, column2, column3 });
		setTitle(DataModel.getDefault().getCaption("SCM_GRID"));

		// Sizes the list to 35 by 18 row heights, so a 20-pixel row gives a preferred area of 700
		// by 360 pixels.
		listTablePane
				.setPreferredSize(new Dimension(listTable.getRowHeight() * 35,
						listTable.getRowHeight() * 18));
	}

	protected void checkPrivileges() throws Exception {
		VariantHolder opMsg = new VariantHolder();

		// Each flag is checked against its own privilege name with no specific object
		// (UNKNOWN_ID), and one opMsg holder is reused for all four calls.
		canView = SysUserPaHelper.validate(null, "SCM_GRID_VIEW",
				Global.UNKNOWN_ID, opMsg);
		canInsert = SysUserPaHelper.validate(null, "SCM_GRID_ADD",
				Global.UNKNOWN_ID, opMsg);
		canModify = SysUserPaHelper.validate(null, "SCM_GRID_MODIFY",
				Global.UNKNOWN_ID, opMsg);
		canDelete = SysUserPaHelper.validate(null, "SCM_GRID_DELETE",
				Global.UNKNOWN_ID, opMsg);
	}

	protected Object prepareData() throws Exception {
		entityClass = ScmGrid.class;
		// GRID_ID alone is both the key and the uniqueness column.
		keyColumns = new String[] { "GRID_ID" };
		uniqueColumns = new String[] { "GRID_ID" };

		return null;
	}

	protected void validateData(ReadWriteRow rowBuffer, ReadRow rowDataStore)
			throws Exception {
		// An empty GRID_ID rejects the row with an error tied to that column in listTable.
		if (rowBuffer.getString("GRID_ID").length() == 0)
			throw new ColumnRequiredException(rowBuffer.getColumn("GRID_ID"),
					listTable);
	}
}
