/*
 * Moves address fields between a data set row and a map of named address parts, and hands editing
 * to SectionsEditDialog together with the shared formula. getAddress and setAddress read the same
 * mapping string, so reading, editing and then writing back with one mapping returns each value to
 * its own column.
 */
package com.jalratro.workbench.clientutil;

import com.borland.dx.dataset.DataSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.client.SectionsEditDialog;

import java.awt.Component;
import java.util.HashMap;

public class AddressEditor {
	
	public static AddressEditor defaultEditor = new AddressEditor();
	
	/**
	 * Static and shared by every instance, including defaultEditor; both edit overloads pass it
	 * on, so changing it affects all later edits.
	 */
	public static String formula = "";

	public boolean edit(Component parent, String title
			, String fieldName, VariantHolder<String> address) {
		return SectionsEditDialog.edit(parent, title, formula, fieldName, address);
	}

	public HashMap<String, String> edit(Component parent
			, String title, HashMap<String, String> address ) {
		return SectionsEditDialog.edit(parent, title, formula, address);
	}

	/**
	 * The mapping holds semicolon-separated entries of column or column:name; for example
	 * "ADDR1:street;CITY" fills keys street and CITY. A column the data set does not report
	 * through hasColumn gets no entry.
	 */
	public static HashMap<String, String> getAddress(DataSet ds, String columnsMapping) {
		String[] cds = columnsMapping.split(";");
		HashMap<String, String> address = new HashMap<String, String>();
		for (String cd : cds) {
			String[] mp = cd.split(":");
			String col = mp[0];
			String fn = mp.length > 1 ? mp[1] : col;
			if (null != ds.hasColumn(col)) {
				address.put(fn, ds.getString(col));
			}
		}
		return address;
	}
	
	public static void setAddress(DataSet ds, String columnsMapping
			, HashMap<String, String> address) {
		String[] cds = columnsMapping.split(";");
		for (String cd : cds) {
			String[] mp = cd.split(":");
			String col = mp[0];
			String fn = mp.length > 1 ? mp[1] : col;
			// A name with no entry in the map writes null into its column, because get returns
			// null for it.
			if (null != ds.hasColumn(col)) {
				ds.setString(col, address.get(fn));
			}
		}		
	}
}
