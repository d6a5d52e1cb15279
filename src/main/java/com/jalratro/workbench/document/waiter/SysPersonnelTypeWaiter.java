/*
 * Keeps the rows of SYS_PRSNL_CLSF that link a personnel id and an owner id to personnel type
 * strings, and lets callers add, remove and list them for one id pair. add runs three statements
 * in order on one NamedStatement over the transaction's connection: reject an exact duplicate,
 * reject a type that a properties resource marks as exclusive with a type already held, and only
 * then insert. remove deletes the matching row and wraps SQL errors in DataException. list fills
 * the caller's RecordSet and reports failure through errorDescription and a false result instead
 * of throwing.
 */
package com.jalratro.workbench.document.waiter;

import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.document.homeintf.SysPersonnelTypeHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.ResourceBundle;

public class SysPersonnelTypeWaiter implements SysPersonnelTypeHome {
	/**
	 * Bundle with base name "<package>.Res"; add takes its two rejection messages from it.
	 */
	private static final ResourceBundle messages = ResourceBundle
		.getBundle(SysPersonnelTypeWaiter.class.getPackage().getName()
			+ ".Res");

	public void add(BigDecimal prsnlId, BigDecimal ownerId, String prsnlType) throws Exception {
		// One statement is re-prepared for each query in turn and closed only after the insert.
		NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
		
		// personnel type has existed in the owner
		stmt.prepare("SELECT 1 FROM SYS_PRSNL_CLSF WHERE PRSNL_ID = :PRSNL_ID AND OWNER_ID = :OWNER_ID AND PRSNL_TYPE = :PRSNL_TYPE");
		stmt.setBigDecimal("PRSNL_ID", prsnlId);
		stmt.setBigDecimal("OWNER_ID", ownerId);
		stmt.setString("PRSNL_TYPE", prsnlType);
		ResultSet rs=stmt.executeQuery();
		// Any row at all means the exact pair and type already exist; the result set is closed
		// before the statement is prepared again.
		boolean bExist=rs.next();
		rs.close();
		if(bExist){
		    throw new Exception(messages.getString("MSG_PERSONNEL_TYPE_HAS_EXISTED_IN_THE_OWNER"));
		}
		
		//check conflict in the owner
		String filename=SysPersonnelTypeWaiter.class.getPackage().getName()+".";
		// Turns the package name into a classpath resource path, so
		// "com.jalratro.workbench.document.waiter." becomes
		// "com/jalratro/workbench/document/waiter/SysPersonnelTypeMutex.properties".
		filename = filename.replace('.', '/') + "SysPersonnelTypeMutex.properties";
		Properties props = new Properties();
        try {			
        	// A failed load is only printed, so props stays empty and the conflict check below is
        	// skipped.
        	props.load(SysPersonnelTypeWaiter.class.getClassLoader().getResourceAsStream(filename));
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        // The key is the type being added; the value lists the types it may not share an owner
        // with, separated by semicolons.
        String mutexValue=props.getProperty(prsnlType);
        if(mutexValue!=null && mutexValue.trim().length()>0){
        	// For a value "A;B" this gives ["A","B"] and the loop builds "'A','B'"; a blank value
        	// skips the whole check.
        	String[] mutexs=mutexValue.trim().split(";");
        	String mutexList="";
        	for(int i=0;i<mutexs.length;i++){
        		if(i>0){
        			mutexList+=",";
        		}
        		mutexList+="'"+mutexs[i]+"'";
        	}
        	// The IN list is written into the SQL text rather than bound, so only PRSNL_ID and
        	// OWNER_ID are set below.
        	stmt.prepare("SELECT 1 FROM SYS_PRSNL_CLSF WHERE PRSNL_ID = :PRSNL_ID AND OWNER_ID = :OWNER_ID AND PRSNL_TYPE IN ("+mutexList+")");
            stmt.setBigDecimal("PRSNL_ID", prsnlId);
            stmt.setBigDecimal("OWNER_ID", ownerId);
            rs=stmt.executeQuery();
    		bExist=rs.next();
    		rs.close();
    		if(bExist){
    		    throw new DataException(messages.getString("MSG_PERSONNEL_TYPE_CONFLICTED_WITH_OTHERS_IN_THE_OWNER"));
    		}
        }
        
        //insert into DB
		stmt.prepare("INSERT INTO SYS_PRSNL_CLSF(PRSNL_ID, OWNER_ID, PRSNL_TYPE) VALUES(:PRSNL_ID, :OWNER_ID, :PRSNL_TYPE)");
		stmt.setBigDecimal("PRSNL_ID", prsnlId);
		stmt.setBigDecimal("OWNER_ID", ownerId);
		stmt.setString("PRSNL_TYPE", prsnlType);

		// Reached only when neither the duplicate check nor the conflict check found a row.
		stmt.executeUpdate();
		stmt.close();
	}

	public void remove(BigDecimal prsnlId, BigDecimal ownerId,  String prsnlType) throws RemoteException {
		try {
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			stmt.prepare("DELETE FROM SYS_PRSNL_CLSF " +
				     " WHERE PRSNL_ID = :PRSNL_ID AND OWNER_ID = :OWNER_ID AND PRSNL_TYPE = :PRSNL_TYPE ");

			stmt.setBigDecimal("PRSNL_ID", prsnlId);
			stmt.setBigDecimal("OWNER_ID", ownerId);
			stmt.setString("PRSNL_TYPE", prsnlType);
			// The affected row count is ignored, so removing a row that does not exist completes
			// without error.
			stmt.executeUpdate();
			stmt.close();    
		} catch (SQLException e) {
			throw new DataException(e.getMessage());
		}
	}

	public boolean list(BigDecimal prsnlId, BigDecimal ownerId, VariantHolder<Object> record,
			VariantHolder<String> errorDescription) throws RemoteException {		
		try {
			// The caller must pass a RecordSet in record.value; rows are loaded into that object
			// in place.
			RecordSet data = (RecordSet) record.value;

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt.prepare("SELECT PRSNL_ID, OWNER_ID, PRSNL_TYPE FROM SYS_PRSNL_CLSF " +
				     " WHERE PRSNL_ID = :PRSNL_ID AND OWNER_ID =:OWNER_ID");

			stmt.setBigDecimal("PRSNL_ID", prsnlId);
			stmt.setBigDecimal("OWNER_ID", ownerId);
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), data);
			stmt.close();
			return true;
		} catch (Exception e) {
			// Any failure, including a bad cast, becomes text in errorDescription and a false
			// return.
			ExceptionFormat.format(e, errorDescription);
			return false;
		}
	}	
}
