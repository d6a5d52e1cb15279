package com.jalratro.workbench.clientutil;

import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.dataformat.RecordSet;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Supplies one named code table in several shapes: key list, key-to-caption map, default key,
 * record set and data set.
 */
public interface CodeTablable {

	/**
	 * Keys in the table's record order.
	 */
	ArrayList<Object> getKeys(String codeTableName);

	HashMap<Object, String> getCaptions(String codeTableName);

	/**
	 * The key to preselect; may be null when the table is empty.
	 */
	Object getDefaultKey(String codeTableName);

	HashMap<String, Object> getSpreadedOptions(String codeTableName);

	/**
	 * Returns the RecordSet with the specified code table name. The records
	 * have a CODE and a DESCRIPTION field.
	 * 
	 * 1.For the name 'UNIT_HIER_NAME' or 'UNIT_HIER_NAME$JOINED', the records
	 * come from the unit hierarchy.
	 * 
	 * 2.For a name like 'com.xxx.intf.SomeEntity$KEY_FIELD#DISPLAY_FIELD',
	 * the records are listed by the entity service.
	 * 
	 * 3.Other names are resolved as system codes.
	 * 
	 * @param codeTableName
	 *            the code table name
	 * @return the RecordSet
	 * @see com.jalratro.workbench.config.client.SysCodeHelper#getRecordSet(String)
	 * @see com.jalratro.workbench.document.client.SysUnitHierarchyHelper#getRecordSet()
	 * @see com.jalratro.workbench.document.client.SysUnitHierarchyHelper#getJoinedRecordSet()
	 */
	RecordSet getRecordSet(String codeTableName);

	/**
	 * The same table as getRecordSet, loaded into a StorageDataSet.
	 */
	StorageDataSet getDataSet(String codeTableName);
}
