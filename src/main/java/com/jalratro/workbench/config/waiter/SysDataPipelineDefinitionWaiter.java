/*
 * Stores and reads the field mappings that link a grid to data sockets, in two directions: input
 * (SYS_DP_IM tables) and output (SYS_DP_OM tables). Each direction has a header table with one row
 * per grid/socket pair and a detail table with one row per mapped field pair. The list methods
 * fill a RecordSet that the caller supplies in rs.value. The save methods first check a permission
 * code through SysUserPaHome, then replace the whole mapping for one pair on the connection from
 * TxUnit. Failures write a message into errorString and return false, and the save methods also
 * mark the transaction for rollback.
 */
package com.jalratro.workbench.config.waiter;

import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysDataPipelineDefinitionHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.sql.ResultSet;
import java.util.HashMap;

public class SysDataPipelineDefinitionWaiter implements
		SysDataPipelineDefinitionHome {
	/**
	 * Loads the DSK_ID of every input-mapped socket for the grid, in ascending order. rs.value
	 * must already hold a RecordSet; otherwise the cast throws and the method returns false with
	 * the message.
	 */
	public boolean listSocketInputByGrid(String gridId,
			VariantHolder<Object> rs, VariantHolder<String> errorString) {
		try {
			RecordSet recordSet = (RecordSet) rs.value;

			NamedStatement s = new NamedStatement(TxUnit.getConnection());

			s.prepare("SELECT DSK_ID FROM SYS_DP_IM WHERE GRID_ID = :GRID_ID"
					+ " ORDER BY DSK_ID");
			s.setString("GRID_ID", gridId);
			RecordSetHelper.loadFromResultSet(s.executeQuery(), recordSet);
			s.close();
		} catch (Exception e) {
			ExceptionFormat.format(e, errorString);
			return false;
		}
		return true;
	}

	/**
	 * Loads every input field pair for the grid, sorted by socket, then grid field, then socket
	 * field.
	 */
	@Override
	public boolean listSocketInputDetailByGrid(String gridId,
			VariantHolder<Object> rs, VariantHolder<String> errorString) {
		try {
			RecordSet recordSet = (RecordSet) rs.value;

			NamedStatement s = new NamedStatement(TxUnit.getConnection());

			s.prepare("SELECT DSK_ID, GRID_FLD_ID, SCK_FLD_ID"
					+ " FROM SYS_DP_IM_DTL WHERE GRID_ID = :GRID_ID"
					+ " ORDER BY DSK_ID, GRID_FLD_ID, SCK_FLD_ID");
			s.setString("GRID_ID", gridId);
			RecordSetHelper.loadFromResultSet(s.executeQuery(), recordSet);
			s.close();
		} catch (Exception e) {
			ExceptionFormat.format(e, errorString);
			return false;
		}
		return true;
	}

	/**
	 * Replaces the input mapping of one grid/socket pair with inputMap, and an empty map removes
	 * the pair altogether.
	 */
	@Override
	public boolean saveInputMap(String gridId, String dskId,
			HashMap<String, String> inputMap, VariantHolder<String> errorString) {
		try {
			SysUserPaHome waiter = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);

			// A failed permission check is turned into an exception carrying the validator's
			// message, so it takes the same catch path and rollback as a database error.
			if (!waiter.validate(null, "SYS_DATA_PIPE_IN_CONFIG",
					Global.UNKNOWN_ID, errorString)) {
				throw new Exception(errorString.value);
			}

			NamedStatement s = new NamedStatement(TxUnit.getConnection());

			// The old detail rows are always deleted first, so the new map replaces the old one
			// instead of merging with it.
			s.prepare("DELETE FROM SYS_DP_IM_DTL WHERE GRID_ID = :GRID_ID"
					+ " AND DSK_ID = :DSK_ID");
			s.setString("GRID_ID", gridId);
			s.setString("DSK_ID", dskId);
			s.executeUpdate();

			// Example: map {A=X, B=Y} for grid G and socket S inserts header (G,S) unless it
			// already exists, then detail rows (G,S,A,X) and (G,S,B,Y).
			if (inputMap.size() != 0) {
				s.prepare("SELECT 1 FROM SYS_DP_IM WHERE GRID_ID = :GRID_ID"
						+ " AND DSK_ID = :DSK_ID");
				s.setString("GRID_ID", gridId);
				s.setString("DSK_ID", dskId);

				ResultSet r = s.executeQuery();
				// c is true when the header row already exists, and skipping the insert then
				// avoids a second header for the same pair.
				boolean c = r.next();

				r.close();

				if (!c) {
					s.prepare("INSERT INTO SYS_DP_IM (GRID_ID, DSK_ID)"
							+ " VALUES (:GRID_ID, :DSK_ID)");
					s.setString("GRID_ID", gridId);
					s.setString("DSK_ID", dskId);
					s.executeUpdate();
				}

				s.prepare("INSERT INTO SYS_DP_IM_DTL (GRID_ID, DSK_ID, GRID_FLD_ID, SCK_FLD_ID)"
						+ " VALUES (:GRID_ID, :DSK_ID, :GRID_FLD_ID, :SCK_FLD_ID)");
				// Grid and socket parameters are bound once here, and only the two field
				// parameters change inside the loop.
				s.setString("GRID_ID", gridId);
				s.setString("DSK_ID", dskId);

				// In the input direction the map key is the grid field and the value is the socket
				// field.
				for (String key : inputMap.keySet()) {
					s.setString("GRID_FLD_ID", key);
					s.setString("SCK_FLD_ID", inputMap.get(key));
					s.executeUpdate();
				}
			} else {
				// With no fields left the header is deleted too, so the socket no longer appears
				// in listSocketInputByGrid.
				s
						.prepare("DELETE FROM SYS_DP_IM WHERE GRID_ID = :GRID_ID"
								+ " AND DSK_ID = :DSK_ID");
				s.setString("GRID_ID", gridId);
				s.setString("DSK_ID", dskId);
				s.executeUpdate();
			}

			s.close();
		} catch (Exception e) {
			ExceptionFormat.format(e, errorString);
			// Marks the TxUnit transaction for rollback, because the detail delete may already
			// have run before the failure.
			TxUnit.setRollback();
			return false;
		}
		return true;
	}

	/**
	 * Same as listSocketInputByGrid, but reads the output headers in SYS_DP_OM.
	 */
	@Override
	public boolean listSocketOutputByGrid(String gridId,
			VariantHolder<Object> rs, VariantHolder<String> errorString) {
		try {
			RecordSet recordSet = (RecordSet) rs.value;

			NamedStatement s = new NamedStatement(TxUnit.getConnection());

			s.prepare("SELECT DSK_ID FROM SYS_DP_OM WHERE GRID_ID = :GRID_ID"
					+ " ORDER BY DSK_ID");
			s.setString("GRID_ID", gridId);
			RecordSetHelper.loadFromResultSet(s.executeQuery(), recordSet);
			s.close();
		} catch (Exception e) {
			ExceptionFormat.format(e, errorString);
			return false;
		}
		return true;
	}

	/**
	 * Output pairs list the socket field before the grid field, both in the columns and in the
	 * sort.
	 */
	@Override
	public boolean listSocketOutputDetailByGrid(String gridId,
			VariantHolder<Object> rs, VariantHolder<String> errorString) {
		try {
			RecordSet recordSet = (RecordSet) rs.value;

			NamedStatement s = new NamedStatement(TxUnit.getConnection());

			s.prepare("SELECT DSK_ID, SCK_FLD_ID, GRID_FLD_ID"
					+ " FROM SYS_DP_OM_DTL WHERE GRID_ID = :GRID_ID"
					+ " ORDER BY DSK_ID, SCK_FLD_ID, GRID_FLD_ID");
			s.setString("GRID_ID", gridId);
			RecordSetHelper.loadFromResultSet(s.executeQuery(), recordSet);
			s.close();
		} catch (Exception e) {
			ExceptionFormat.format(e, errorString);
			return false;
		}
		return true;
	}

	/**
	 * Same replace-or-remove flow as saveInputMap, using the output tables and permission code
	 * SYS_DATA_PIPE_OUT_CONFIG.
	 */
	@Override
	public boolean saveOutputMap(String gridId, String dskId,
			HashMap<String, String> outputMap, VariantHolder<String> errorString) {
		try {
			SysUserPaHome waiter = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!waiter.validate(null, "SYS_DATA_PIPE_OUT_CONFIG",
					Global.UNKNOWN_ID, errorString)) {
				throw new Exception(errorString.value);
			}

			NamedStatement s = new NamedStatement(TxUnit.getConnection());

			s.prepare("DELETE FROM SYS_DP_OM_DTL WHERE GRID_ID = :GRID_ID"
					+ " AND DSK_ID = :DSK_ID");
			s.setString("GRID_ID", gridId);
			s.setString("DSK_ID", dskId);
			s.executeUpdate();

			if (outputMap.size() != 0) {
				s.prepare("SELECT 1 FROM SYS_DP_OM WHERE GRID_ID = :GRID_ID"
						+ " AND DSK_ID = :DSK_ID");
				s.setString("GRID_ID", gridId);
				s.setString("DSK_ID", dskId);

				ResultSet r = s.executeQuery();
				boolean c = r.next();

				r.close();

				if (!c) {
					s.prepare("INSERT INTO SYS_DP_OM (GRID_ID, DSK_ID)"
							+ " VALUES (:GRID_ID, :DSK_ID)");
					s.setString("GRID_ID", gridId);
					s.setString("DSK_ID", dskId);
					s.executeUpdate();
				}

				s.prepare("INSERT INTO SYS_DP_OM_DTL (GRID_ID, DSK_ID, SCK_FLD_ID, GRID_FLD_ID)"
						+ " VALUES (:GRID_ID, :DSK_ID, :SCK_FLD_ID, :GRID_FLD_ID)");
				s.setString("GRID_ID", gridId);
				s.setString("DSK_ID", dskId);

				// Unlike saveInputMap, here the key is the socket field and the value is the grid
				// field.
				for (String key : outputMap.keySet()) {
					s.setString("SCK_FLD_ID", key);
					s.setString("GRID_FLD_ID", outputMap.get(key));
					s.executeUpdate();
				}
			} else {
				s
						.prepare("DELETE FROM SYS_DP_OM WHERE GRID_ID = :GRID_ID"
								+ " AND DSK_ID = :DSK_ID");
				s.setString("GRID_ID", gridId);
				s.setString("DSK_ID", dskId);
				s.executeUpdate();
			}

			s.close();
		} catch (Exception e) {
			ExceptionFormat.format(e, errorString);
			TxUnit.setRollback();
			return false;
		}
		return true;
	}
}
