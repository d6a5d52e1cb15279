/*
 * Client-side cache of every phrase detail row, fetched once through SysPhrase.listAllDetail and
 * indexed by PH_TYPE. getRecordSet loads on demand, then builds and memoizes, for each phrase
 * type, a record set of that type's rows sorted by LINE_NUM. clear is registered with BufferPool
 * by method name and drops both caches, so the next call reloads from the server.
 */
package com.jalratro.workbench.config.client;

import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientutil.BufferPool;
import com.jalratro.workbench.config.intf.SysPhrase;

import java.util.Hashtable;

/**
 * 短语帮助类
 */
public class SysPhraseHelper {
	/**
	 * Null means not loaded; load and getRecordSet both test it.
	 */
	private static RecordSet cachedRecordSet = null; // 短语值集合

	private static Index phTypeIndex = new Index(new String[] { "PH_TYPE" }); //$NON-NLS-1$

	/**
	 * Per-type sorted sets built from cachedRecordSet, so clear empties both at once.
	 */
	private static Hashtable<String, RecordSet> recordSetCache = new Hashtable<String, RecordSet>(); // 短语表

	static {
		BufferPool.register(SysPhraseHelper.class, "clear"); //$NON-NLS-1$
	}

	/**
	 * 加载短语
	 */
	public static synchronized void load() {

		// Loads once; repeated calls do not reach the server again until clear resets the cache.
		if (cachedRecordSet != null) {
			return;
		}

		SysPhrase sysPhrase = (SysPhrase) new RMIProxy(

		Consumer.getDefaultConsumer().getSession())
				.newStub(SysPhrase.class);

		VariantHolder msgHolder = new VariantHolder();
		VariantHolder recordSetHolder = new VariantHolder();

		recordSetHolder.value = new TransientRecordSet();

		try {
			// 获得短语列表（所有的值集合）
			if (!sysPhrase.listAllDetail(recordSetHolder, msgHolder)) {
				throw new Exception((String) msgHolder.value);
			}
		} catch (Exception ex) {
			// Failures are rethrown unchecked with only the message; the cache stays null, so the
			// next call tries again.
			throw new RuntimeException(ex.getMessage());
		}

		cachedRecordSet = (RecordSet) recordSetHolder.value;

		phTypeIndex.build(cachedRecordSet);
	}

	/**
	 * 清除短语
	 */
	public static synchronized void clear() {
		cachedRecordSet = null;
		recordSetCache.clear();
	}

	/**
	 * 返回给定类别的短语值列表
	 * 
	 * @param phType
	 *            短语类别
	 * @return 短语值列表
	 */
	public static RecordSet getRecordSet(String phType) {
		if (cachedRecordSet == null) {
			load();
		}

		RecordSet recordSet = recordSetCache.get(phType);

		if (recordSet == null) {
			// When the type has no rows, this is null and an empty set of the same format is still
			// built and cached.
			Record[] records = phTypeIndex.list(phType);

			recordSet = new RecordSet(cachedRecordSet.getFormat());
			recordSet.setTrace(false);

			if (records != null) {
				// Insertion sort on LINE_NUM: each record goes before the first row with a larger
				// number, so equal numbers keep their source order. For example, source order 3,
				// 1, 2 builds [3], then [1, 3], then [1, 2, 3].
				for (int i = 0; i < records.length; i++) {
					int j = 0;
					while (j < recordSet.recordCount()) {
						if (recordSet.getRecord(j).getField("LINE_NUM") //$NON-NLS-1$
								.getNumber().compareTo(
										records[i].getField(//$NON-NLS-1$
												"LINE_NUM").getNumber()) > 0) { //$NON-NLS-1$
							break;
						} else {
							++j;
						}
					}
					// The record is cloned, so changes made to the returned set do not alter the
					// shared cached rows.
					recordSet.insert((Record) records[i].clone(), j);
				}
			}
			recordSetCache.put(phType, recordSet);
		}

		return recordSet;
	}
}
