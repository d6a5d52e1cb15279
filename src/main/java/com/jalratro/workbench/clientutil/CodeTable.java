/*
 * Supplies code tables as CODE/DESCRIPTION record sets and as data sets built from them. A table
 * name resolves to the unit hierarchy, to an entity service reached over RMI, or to system codes.
 * Unit hierarchy record sets and all data sets are cached in two static maps shared by every
 * instance. Registering clear with BufferPool lets a global clearBuffer empty both maps. getKeys,
 * getCaptions and getDefaultKey all read through getRecordSet.
 */
package com.jalratro.workbench.clientutil;

import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysUnitHierarchyHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class CodeTable implements CodeTablable {
	public static CodeTable defaultCodeTable = new CodeTable();
	static {
		// Runs when the class loads, so the buffers can be cleared through BufferPool.clearBuffer
		// from then on.
		BufferPool.register(CodeTable.class, "clear");
	}
	protected static HashMap<String, RecordSet> recordSetBuffer = new HashMap<String, RecordSet>();
	protected static HashMap<String, StorageDataSet> dataSetBuffer = new HashMap<String, StorageDataSet>();
	
	/**
	 * After this, the next lookup of any name rebuilds its record set and its data set.
	 */
	public static synchronized void clear() {
		recordSetBuffer.clear();
		dataSetBuffer.clear();
	}

	public ArrayList<Object> getKeys(String codeTableName) {
		RecordSet rs = getRecordSet(codeTableName);
		ArrayList<Object> keys = new ArrayList<Object>();
		// Keys follow record order, so getDefaultKey returns the code of the first record.
		for (int i = 0; i < rs.recordCount(); i++) {
			keys.add(rs.getRecord(i).getField("CODE").getAsObject());
		}
		return keys;
	}

	public HashMap<Object, String> getCaptions(String codeTableName) {
		RecordSet rs = getRecordSet(codeTableName);
		HashMap<Object, String> captions = new HashMap<Object, String>();
		for (int i = 0; i < rs.recordCount(); i++) {
			// When a CODE repeats, the description of its last record is kept.
			captions.put(rs.getRecord(i).getField("CODE").getAsObject(), rs
					.getRecord(i).getField("DESCRIPTION").getString());
		}
		return captions;
	}

	public Object getDefaultKey(String codeTableName) {
		ArrayList<Object> ks = getKeys(codeTableName);
		// An empty table yields null.
		if (ks.size() > 0)
			return ks.get(0);
		else
			return null;
	}

	public HashMap<String, Object> getSpreadedOptions(String codeTableName) {
		return null;
	}

	public RecordSet getRecordSet(String codeTableName) {
		// Only the unit hierarchy branch stores into this buffer. Entity and system code tables
		// are built or fetched again on every call.
		RecordSet rs = recordSetBuffer.get(codeTableName);
		if (null != rs) {
			return rs;
		} else if (codeTableName.equals("UNIT_HIER_NAME")
				|| codeTableName.equals("UNIT_HIER_NAME$JOINED")) {
			RecordSet units = null;
			if (codeTableName.equals("UNIT_HIER_NAME$JOINED"))
				units = SysUnitHierarchyHelper.getJoinedRecordSet();
			else
				units = SysUnitHierarchyHelper.getRecordSet();
			// CODE takes its field format from SYS_UNIT_HIER.UNIT_HIER_ID under a new name.
			// DESCRIPTION is built with the same constructor arguments used in the entity branch.
			RecordFormat formatCode = new RecordFormat("@");
			RecordFieldFormat codeField = new RecordFieldFormat(
					"SYS_UNIT_HIER.UNIT_HIER_ID");
			codeField.setName("CODE");
			formatCode.appendField(codeField);
			formatCode.appendField(new RecordFieldFormat("DESCRIPTION",
					"DESCRIPTION", 22, 250, 0));
			RecordSet units1 = new RecordSet(formatCode);
			// Copies UNIT_HIER_ID into CODE and UNIT_HIER_NAME into DESCRIPTION, posting each
			// appended record.
			for (int i = 0; i < units.recordCount(); i++) {
				Record r = units1.append();
				r.getField("CODE").setString(
						units.getRecord(i).getField("UNIT_HIER_ID")
								.getString());
				r.getField("DESCRIPTION").setString(
						units.getRecord(i).getField("UNIT_HIER_NAME")
								.getString());
				units1.post();
			}
			recordSetBuffer.put(codeTableName, units1);
			return units1;
		} else {
			if (codeTableName.startsWith("com.")
					&& codeTableName.indexOf(".intf.") >= 0) {
				// Form: <entity interface class>$<key field>#<display field>
				String entityIntfClassCode = null;
				String keyFieldName = null;
				String displayFieldName = null;
				// Parsing uses the last '$' and the first '#' after it. For example
				// "com.a.intf.Unit$ID#NAME" gives class com.a.intf.Unit, key ID and display NAME.
				// Without both separators the service is not called.
				int i = codeTableName.lastIndexOf('$');
				if (i >= 0) {
					entityIntfClassCode = codeTableName.substring(0, i);
					int j = codeTableName.indexOf('#', i + 1);
					if (j >= 0) {
						keyFieldName = codeTableName.substring(i + 1, j);
						displayFieldName = codeTableName.substring(j + 1);
					}
				}
				RecordFormat format = new RecordFormat("@");
				format.appendField(new RecordFieldFormat("DESCRIPTION",
						"DESCRIPTION", 22, 250, 0));
				RecordSet dest = null;
				if (null != entityIntfClassCode && null != keyFieldName
						&& null != displayFieldName) {
					try {
						Class intf = Class.forName(entityIntfClassCode);
						EntityListable service = (EntityListable) (new RMIProxy(
								Consumer.getDefaultConsumer().getSession()))
								.newStub(intf);
						VariantHolder recordSetHolder = new VariantHolder();
						recordSetHolder.value = new TransientRecordSet();
						VariantHolder rowCountHolder = new VariantHolder();

						// Lists into a fresh TransientRecordSet with null as the first argument; a
						// false result leaves dest null.
						if (service.list(null, recordSetHolder, rowCountHolder)) {
							RecordSet recordSet = (RecordSet) recordSetHolder.value;
							// CODE uses a clone of the key field's format, renamed and inserted
							// first, so the keys keep the entity's field type.
							RecordFieldFormat keyFormat = (RecordFieldFormat) recordSet
									.getFormat().getField(keyFieldName).clone();
							keyFormat.setName("CODE");
							format.insertField(keyFormat, 0);
							dest = new RecordSet(format);
							for (i = 0; i < recordSet.recordCount(); i++) {
								Record r = dest.append();
								r.getField("CODE").setAsObject(
										recordSet.getRecord(i).getField(
												keyFieldName).getAsObject());
								r.getField("DESCRIPTION").setString(
										recordSet.getRecord(i).getField(
												displayFieldName).getString());
								dest.post();
							}
						}
					} catch (Exception e) {
					}
				}
				// Any exception, such as an unknown class or a missing field, also ends here. The
				// result is an empty table whose CODE column comes after DESCRIPTION.
				if (null == dest) {
					format.appendField(new RecordFieldFormat("CODE", "CODE",
							22, 50, 0));
					dest = new RecordSet(format);
				}
				return dest;
			} else {
				return SysCodeHelper.getRecordSet(codeTableName);
			}
		}
	}

	public StorageDataSet getDataSet(String codeTableName) {
		StorageDataSet dataSet = dataSetBuffer.get(codeTableName);
		if (null != dataSet) {
			return dataSet;
		}
		dataSet = new StorageDataSet();
		// The data set is built from getRecordSet and cached under the name even when that record
		// set itself is not cached.
		DataSetHelper.loadFromRecordSet(dataSet, getRecordSet(codeTableName));
		dataSetBuffer.put(codeTableName, dataSet);
		return dataSet;
	}
}
