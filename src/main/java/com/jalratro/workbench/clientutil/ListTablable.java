/*
 * Looks up a list by id and returns its captions, its RecordSet, or a StorageDataSet of it.
 */
package com.jalratro.workbench.clientutil;

import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.dataformat.RecordSet;

import java.util.ArrayList;

public interface ListTablable
{
	public ArrayList <String> getCaptions(String listID);

	public RecordSet getRecordSet(String listID);

	public StorageDataSet getDataSet(String listID);

}
