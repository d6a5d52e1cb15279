package com.jalratro.workbench.document.waiter;

import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveAdapter;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.document.homeintf.SysUnitAddressHome;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.HashMap;

public class SysUnitAddressWaiter implements SysUnitAddressHome {    
	public boolean list(BigDecimal unitId, VariantHolder<Object> record,
			VariantHolder<String> errorDescription) {
		try {
			RecordSet data = (RecordSet)record.value;                     
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());                
			stmt.prepare("SELECT A.LINE_NUM, A.POSTCODE, A.PROVINCE, A.CITY, A.DISTRICT, A.ADDRESS, A.LM_ID," +
					" B.PRSNL_CODE AS LM_CODE, B.FULL_NAME AS LM_NAME," +
					" $IIF$(B.OFFICE_NUM IS NULL OR B.OFFICE_NUM = '', C.TEL_NUM, B.OFFICE_NUM) AS TEL_NUM" +
					" FROM ((SELECT UNIT_ID, 0 AS LINE_NUM, POSTCODE, PROVINCE, CITY, DISTRICT, ADDRESS, LM_ID" +
					" FROM SYS_UNIT WHERE UNIT_ID = :UNIT_ID_1" +
					" UNION ALL" +
					" SELECT UNIT_ID, LINE_NUM, POSTCODE, PROVINCE, CITY, DISTRICT, ADDRESS, LM_ID" +
					" FROM SYS_UNIT_ADDR WHERE UNIT_ID = :UNIT_ID_2) A" +
					" LEFT OUTER JOIN SYS_PRSNL B ON (A.LM_ID = B.PRSNL_ID))" +
					" LEFT OUTER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)" +
					" ORDER BY A.LINE_NUM");
			// The same unit id is bound once for each branch of the union.
			stmt.setBigDecimal("UNIT_ID_1", unitId);
			stmt.setBigDecimal("UNIT_ID_2", unitId);
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), data);
			stmt.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorDescription);
			return false;
		}
	}

	public boolean flush(BigDecimal unitId, Object dataPackage,
			VariantHolder<Object> record, VariantHolder<String> errorDescription) {
		try {														
			DeltaRecordSet delta = (DeltaRecordSet) dataPackage;
			
			// Supplies UNIT_ID to the helper; it is final so the listener's nested SYS_UNIT save
			// can reuse it.
			final HashMap foreignKeyValues=new HashMap();
			foreignKeyValues.put("UNIT_ID", unitId);
				
			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();
			helper.table = "SYS_UNIT_ADDR";
			helper.foreignKeyValues = foreignKeyValues;			
			helper.listener = new ResolveAdapter() {
				public boolean beforeInsert(Record deltaRecord)
					throws DataException {
					if(deltaRecord.getField("LINE_NUM").getNumber().compareTo(BigDecimal.ZERO)==0){
						return true;
					}
					return false;
				}

				public boolean beforeUpdate(Record oldRecord, Record deltaRecord)
					throws DataException {
					// Only line 0 lives in SYS_UNIT; the other lines are updated in SYS_UNIT_ADDR.
					if(deltaRecord.getField("LINE_NUM").getNumber().compareTo(BigDecimal.ZERO)!=0){
						return false;
					}
					try {//sync the change to the SYS_UNIT
						DeltaRecordSet hDelta = new DeltaRecordSet(oldRecord.getFormat());
						hDelta.append(0,2,oldRecord, deltaRecord);
						ResolveHelper helper = new ResolveHelper();
						helper.db = TxUnit.getConnection();
						helper.table = "SYS_UNIT";	
						helper.foreignKeyValues = foreignKeyValues;
						helper.save(hDelta);
					} catch (SQLException e) {
						// Wrapped because the listener method may only throw DataException.
						throw new DataException(e.getMessage());
					}
					return true;
				}
				
				public boolean beforeDelete(Record deltaRecord)
					throws DataException {
					if(deltaRecord.getField("LINE_NUM").getNumber().compareTo(BigDecimal.ZERO)==0){
						return true;
					}
					return false;
				}
			};
			helper.save(delta);
			// On success nothing is handed back to the caller.
			record.value = null;
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorDescription);
			// Flags rollback because some delta records may already have been written before the
			// failure.
			TxUnit.setRollback();
			return false;
		}
	}	
}
