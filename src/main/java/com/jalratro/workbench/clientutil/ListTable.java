/*
 * Serves lists from the records SysPhraseHelper returns for a list id: captions are each record's
 * DESCRIPTION field in order, and the data set is a new StorageDataSet loaded from a separate
 * SysPhraseHelper fetch, so overriding getRecordSet does not change it. defaultListTable is one
 * shared instance.
 */
package com.jalratro.workbench.clientutil;

import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysPhraseHelper;

import java.util.ArrayList;

public class ListTable implements ListTablable
{
	public static ListTable defaultListTable = new ListTable();

	public ListTable()
	{
	}

	public ArrayList <String> getCaptions(String listID)
	{
		RecordSet recordSet = getRecordSet(listID);
		ArrayList <String> captions = new ArrayList <String> ();
		for (int i = 0; i < recordSet.recordCount(); i ++ )
		{
			captions.add(recordSet.getRecord(i).getField("DESCRIPTION").
						 getString());
		}
		return captions;
	}

	public RecordSet getRecordSet(String listID)
	{
		return SysPhraseHelper.getRecordSet(listID);
	}

	public StorageDataSet getDataSet(String listID)
	{
		StorageDataSet ds = new StorageDataSet();
		DataSetHelper.loadFromRecordSet(ds,
										SysPhraseHelper.getRecordSet(listID));
		return ds;
	}
}
