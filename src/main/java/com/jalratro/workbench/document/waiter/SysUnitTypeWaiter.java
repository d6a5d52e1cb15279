/*
 * Maintains SYS_UNIT_CLSF rows, each a (UNIT_ID, OWNER_ID, UNIT_TYPE) triple, on the connection
 * from TxUnit.getConnection(). add first rejects an exact duplicate. It then rejects a type that
 * SysUnitTypeMutex.properties lists as conflicting with a type the unit already holds in that
 * owner, and only then inserts. remove deletes the matching triple, and list loads all of a unit's
 * types within an owner into a RecordSet the caller supplies. add and remove report failure by
 * throwing, while list returns false and writes the formatted error into its holder.
 */
package com.jalratro.workbench.document.waiter;

import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.document.homeintf.SysUnitTypeHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.ResourceBundle;

public class SysUnitTypeWaiter implements SysUnitTypeHome {

	/**
	 * 资源文件
	 */
	private static final ResourceBundle resources = ResourceBundle
			.getBundle(SysUnitTypeWaiter.class.getPackage().getName() + ".Res");

	/**
	 * Runs two checks and an insert on one NamedStatement, preparing it again for each SQL text.
	 * For example, if the mutex file maps type A to B;C, adding (7, 1, A) fails with the conflict
	 * message when unit 7 already holds B or C under owner 1.
	 */
	@Override
	public void add(BigDecimal unitId, BigDecimal ownerId, String unitType)
			throws Exception {
		NamedStatement ns = new NamedStatement(TxUnit.getConnection());
		ns.prepare("SELECT 1 FROM SYS_UNIT_CLSF "
				+ "WHERE UNIT_ID = :UNIT_ID AND OWNER_ID = :OWNER_ID "
				+ "AND UNIT_TYPE = :UNIT_TYPE");
		ns.setBigDecimal("UNIT_ID", unitId);
		ns.setBigDecimal("OWNER_ID", ownerId);
		ns.setString("UNIT_TYPE", unitType);

		ResultSet rs = ns.executeQuery();

		// Any row means the exact triple already exists, so the add stops with the duplicate
		// message before the mutex file is read.
		if (rs.next()) {
			rs.close();
			throw new DataException(
					resources.getString("MSG_UNIT_TYPE_HAS_EXISTED_IN_THE_OWNER"));
		}
		rs.close();
		// The path is built from this class's package, so the file is looked up in the same
		// package directory on the classpath.
		String propertiesFile = SysUnitTypeWaiter.class.getPackage().getName()
				.replace('.', '/') + "/" + "SysUnitTypeMutex"
				+ ".properties";
		Properties properties = new Properties();
		// A load failure is only printed, which leaves the properties empty; getProperty then
		// returns null and the conflict check is skipped.
		try {
			properties.load(SysUnitTypeWaiter.class.getClassLoader()
					.getResourceAsStream(propertiesFile));
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		String mutexKeys = properties.getProperty(unitType);
		if (mutexKeys != null && mutexKeys.trim().length() > 0) {
			// The value is a semicolon-separated list of conflicting types, joined into a quoted
			// IN list, so "B;C" becomes 'B','C'.
			String[] keys = mutexKeys.trim().split(";");
			String inString = "";
			for (int i = 0; i < keys.length; i++) {
				if (i > 0) {
					inString += ",";
				}
				inString += "'" + keys[i] + "'";
			}
			ns.prepare("SELECT 1 FROM SYS_UNIT_CLSF "
					+ "WHERE UNIT_ID = :UNIT_ID AND OWNER_ID = :OWNER_ID "
					+ "AND UNIT_TYPE IN (" + inString + ")");
			// Only unit and owner are bound here; the types come from the IN list text built
			// above.
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setBigDecimal("OWNER_ID", ownerId);

			rs = ns.executeQuery();

			if (rs.next()) {
				rs.close();
				throw new DataException(
						resources.getString("MSG_UNIT_TYPE_CONFLICTED_WITH_OTHERS_IN_THE_OWNER"));
			}
			rs.close();
		}
		
		ns.prepare("INSERT INTO SYS_UNIT_CLSF(UNIT_ID, OWNER_ID, "
				+ "UNIT_TYPE) VALUES (:UNIT_ID, :OWNER_ID, :UNIT_TYPE)");

		ns.setBigDecimal("UNIT_ID", unitId);
		ns.setBigDecimal("OWNER_ID", ownerId);
		ns.setString("UNIT_TYPE", unitType);

		ns.executeUpdate();
		ns.close();

	}

	/**
	 * Deletes the exact triple without checking that it existed, so removing an absent type
	 * completes without error.
	 */
	@Override
	public void remove(BigDecimal unitId, BigDecimal ownerId, String unitType)
			throws Exception {

		NamedStatement ns = new NamedStatement(TxUnit.getConnection());

		ns.prepare("DELETE FROM SYS_UNIT_CLSF  WHERE UNIT_ID = :UNIT_ID "
				+ "AND OWNER_ID = :OWNER_ID AND UNIT_TYPE = :UNIT_TYPE ");

		ns.setBigDecimal("UNIT_ID", unitId);
		ns.setBigDecimal("OWNER_ID", ownerId);
		ns.setString("UNIT_TYPE", unitType);

		ns.executeUpdate();
		ns.close();

	}

	/**
	 * Fills the RecordSet the caller placed in records.value instead of returning a new one. Any
	 * exception is formatted into error and false is returned.
	 */
	@Override
	public boolean list(BigDecimal unitId, BigDecimal ownerId,
			VariantHolder<Object> records, VariantHolder<String> error) {
		try {
			RecordSet resultRS = (RecordSet) records.value;

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			ns.prepare("SELECT UNIT_ID, OWNER_ID, UNIT_TYPE FROM SYS_UNIT_CLSF  WHERE UNIT_ID = :UNIT_ID AND  OWNER_ID =:OWNER_ID");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setBigDecimal("OWNER_ID",ownerId);

			ResultSet dbRecords = ns.executeQuery();

			RecordSetHelper.loadFromResultSet(dbRecords, resultRS);

			ns.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
		}
		return false;
	}

}
