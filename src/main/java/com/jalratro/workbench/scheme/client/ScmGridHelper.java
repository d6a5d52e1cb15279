/*
 * Caches the grid scheme records listed by the server and serves them to grid tables as display
 * schemes looked up by grid identifier. The static initializer installs the nested Store as
 * JdbTable's scheme store and registers the clear method by name with BufferPool. After clear, the
 * next lookup or save refills the cache. Store.save writes to the server first and then mirrors
 * the change into the cache, so later lookups see it without refetching.
 */
package com.jalratro.workbench.scheme.client;

import com.borland.dbswing.JdbTable;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientutil.BufferPool;
import com.jalratro.workbench.scheme.intf.ScmGridStore;

import java.util.HashMap;

public class ScmGridHelper {
	static {
		JdbTable.schemeStore = new Store();

		BufferPool.register(ScmGridHelper.class, "clear");
	}

	private static RecordSet cachedRecords = null;
	/**
	 * This index is shared across reloads, and load attaches it as IDX_GRID to each newly fetched
	 * record set.
	 */
	private static Index gridIdIndex = new Index(new String[] { "GRID_ID" });

	public synchronized static void load() {
		ScmGridStore store = (ScmGridStore) new RMIProxy(Consumer
				.getDefaultConsumer().getSession())
				.newStub(ScmGridStore.class);
		VariantHolder data = new VariantHolder();
		data.value = new TransientRecordSet();
		VariantHolder opMsg = new VariantHolder();

		try {
			// A false result from list carries its reason in opMsg. That reason and any remote
			// error are rethrown unchecked, with only the message kept.
			if (!store.list(data, opMsg))
				throw new Exception((String) opMsg.value);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}

		cachedRecords = (RecordSet) data.value;
		cachedRecords.addIndex("IDX_GRID", gridIdIndex);
	}

	public synchronized static void clear() {
		cachedRecords = null;
	}

	private static class Store implements JdbTable.SchemeStore {
		public HashMap<String, Object> load(String gridId) {
			// A cleared or never-loaded cache is fetched on demand before the lookup.
			if (cachedRecords == null)
				ScmGridHelper.load();

			Record[] found = gridIdIndex.list(gridId);

			// Only the first match is used, and an unknown grid identifier returns null rather
			// than an empty map.
			if (found != null && found.length > 0) {
				HashMap ret = new HashMap();

				ret.put("ROW_FG", found[0].getField("ROW_FG").getString());
				ret.put("ROW_BG", found[0].getField("ROW_BG").getString());
				ret.put("LAYOUT", found[0].getField("LAYOUT").getString());

				return ret;
			} else
				return null;
		}

		public void save(String gridId, HashMap<String, Object> scheme) {
			ScmGridStore store = (ScmGridStore) new RMIProxy(Consumer
					.getDefaultConsumer().getSession())
					.newStub(ScmGridStore.class);
			VariantHolder data = new VariantHolder();
			data.value = new TransientRecordSet();
			VariantHolder opMsg = new VariantHolder();

			try {
				// The server is updated first, and if it refuses, the thrown exception leaves the
				// cache untouched.
				if (!store.store(gridId, scheme, opMsg))
					throw new Exception((String) opMsg.value);
				else {
					Record updated;
					if (cachedRecords == null)
						ScmGridHelper.load();
					Record[] found = gridIdIndex.list(gridId);

					// Reuses the cached row for this grid, or appends one when the grid is not yet
					// cached.
					if (found != null && found.length > 0)
						updated = found[0];
					else
						updated = cachedRecords.append();
					updated.getField("GRID_ID").setString(gridId);
					updated.getField("ROW_FG").setString(
							(String) scheme.get("ROW_FG"));
					updated.getField("ROW_BG").setString(
							(String) scheme.get("ROW_BG"));
					updated.getField("LAYOUT").setString(
							(String) scheme.get("LAYOUT"));
					updated.post();
				}
			} catch (Exception e) {
				throw new RuntimeException(e.getMessage());
			}
		}
	}
}
