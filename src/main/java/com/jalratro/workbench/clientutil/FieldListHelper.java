/*
 * Builds StorageDataSet column definitions from one or two record sets of field metadata, one
 * column per record, in order: all of fieldList1 and then fieldList2. Each record supplies the
 * column name, an optional result-set name and caption, the data type, precision, scale and width;
 * character case is applied only from the first list.
 */
package com.jalratro.workbench.clientutil;

import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.config.types.DataType;

public class FieldListHelper {
	public static StorageDataSet buildDataSet(RecordSet fieldList1,
			RecordSet fieldList2) {
		// The array is sized for both lists up front; a null second list adds no slots and is
		// skipped by the loop, while fieldList1 must not be null.
		Column[] columns = new Column[fieldList1.recordCount()
				+ (fieldList2 == null ? 0 : fieldList2.recordCount())];

		// base is the column offset of the current list, so with 3 records in the first list,
		// record 0 of the second list fills columns[3].
		int base = 0;
		for (RecordSet fieldList : new RecordSet[] { fieldList1, fieldList2 }) {
			if (fieldList != null) {
				for (int i = base; i < base + fieldList.recordCount(); i++) {
					Record field = fieldList.getRecord(i - base);
					String fieldName = field.getField("FLD_ID").getString();
					String resultSetName = field.getField("FLD_RS_ID")
							.getString();

					if (resultSetName.length() > 0) {
						columns[i] = new Column(resultSetName);
					} else {
						columns[i] = new Column();
					}
					columns[i].setColumnName(fieldName);

					fieldName = field.getField("FLD_NAME").getString();
					if (fieldName.length() > 0) {
						columns[i].setCaption(fieldName);
					}

					String dataType = field.getField("DATA_TYPE").getString();
					// An empty DATA_TYPE leaves the column type unset, and any unlisted non-empty
					// type becomes OBJECT.
					if (dataType.length() > 0) {
						if (dataType.equals(DataType.NUMBER)) {
							columns[i].setDataType(Variant.BIGDECIMAL);
						} else if (dataType.equals(DataType.DATE)) {
							columns[i].setDataType(Variant.DATE);
						} else if (dataType.equals(DataType.TIME)) {
							columns[i].setDataType(Variant.TIME);
						} else if (dataType.equals(DataType.TIMESTAMP)) {
							columns[i].setDataType(Variant.TIMESTAMP);
						} else if (dataType.equals(DataType.CHAR)
								|| dataType.equals(DataType.VARCHAR)
								|| dataType.equals(DataType.CLOB)) {
							columns[i].setDataType(Variant.STRING);
						} else {
							columns[i].setDataType(Variant.OBJECT);
						}
					}

					// DATA_LEN, DATA_DEC and WIDTH are each applied only when not null, otherwise
					// leaving the Column defaults.
					if (!field.getField("DATA_LEN").isNull()) {
						columns[i].setPrecision(field.getField("DATA_LEN")
								.getInt());
					}

					if (!field.getField("DATA_DEC").isNull()) {
						columns[i].setScale(field.getField("DATA_DEC").getInt());
					}

					if (!field.getField("WIDTH").isNull()) {
						columns[i].setWidth(field.getField("WIDTH").getInt());
					}

					if (fieldList == fieldList1) {
						String charCase = field.getField("CHAR_CASE")
								.getString();
						// "U" and "L" set upper or lower case; any other non-empty value is
						// ignored.
						if (charCase.length() > 0) {
							if (charCase.equals("U")) {
								columns[i]
										.setCharacterCase(CharacterCase.upperCase);
							} else if (charCase.equals("L")) {
								columns[i]
										.setCharacterCase(CharacterCase.lowerCase);
							}
						}
					}
				}
				base += fieldList.recordCount();
			}
		}

		return null;
	}
}
