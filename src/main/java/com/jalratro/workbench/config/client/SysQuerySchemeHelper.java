/*
 * Supplies the saved filter schemes used by the single-table and master-detail frame bases, backed
 * by the remote SysQueryScheme service. The static initializer installs one Store as
 * filterSchemeStore on both frame classes and registers clear with BufferPool, so calling load is
 * enough to wire it up. Store caches the edit permission and each query's scheme list in static
 * fields until clear empties them. add, modify and remove call the service directly and turn any
 * failure into a RuntimeException that carries the service message.
 */
package com.jalratro.workbench.config.client;

import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientutil.BufferPool;
import com.jalratro.workbench.clientutil.FilterSchemeStore;
import com.jalratro.workbench.config.intf.SysQueryScheme;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.util.HashMap;

public class SysQuerySchemeHelper {
	
	/**
	 * Null means the permission has not been asked yet; isEditable fills it on first use.
	 */
	private static Boolean editableFlag = null;
	
	/**
	 * Scheme lists keyed by query id; entries only leave through clear.
	 */
	private static HashMap<String, RecordSet> schemeCache =
		new HashMap<String, RecordSet>();
	
	/**
	 * The body is empty on purpose: calling it forces the class to load, which runs the static
	 * block that installs the store.
	 */
	public synchronized static void load() {
		// Ensure this class is loaded
	}
	
	public synchronized static void clear() {
		editableFlag = null;
		schemeCache.clear();
	}
	
	static {
		Store sysQuerySchemeStore = new Store();
		
		SingleDataSetFrame.filterSchemeStore = sysQuerySchemeStore;
		
		MasterDetailFrame.filterSchemeStore = sysQuerySchemeStore;
		
		// BufferPool is given the method name, so renaming clear breaks this registration.
		BufferPool.register(SysQuerySchemeHelper.class, "clear");
	}
	
	private static class Store implements FilterSchemeStore {
		
		@Override
		public boolean isEditable() {
			// Only the first call after a clear checks SYS_QUERY_CONFIG; later calls return the
			// cached answer.
			if (editableFlag == null) {
				VariantHolder messageHolder = new VariantHolder();
				editableFlag =
					SysUserPaHelper.validate(null, "SYS_QUERY_CONFIG",
						Global.UNKNOWN_ID, messageHolder);
			}
			return editableFlag;
		}
		
		@Override
		public RecordSet list(String queryId) {
			RecordSet result = schemeCache.get(queryId);
			// A failed fetch stores nothing, so the next call for the same query id asks the
			// service again.
			if (result == null) {
				try {
					SysQueryScheme dso =
						(SysQueryScheme) new RMIProxy(Consumer
								.getDefaultConsumer().getSession())
								.newStub(SysQueryScheme.class);
					
					VariantHolder resultSet = new VariantHolder();
					resultSet.value = new TransientRecordSet();
					
					VariantHolder messageHolder = new VariantHolder();
					
					if (!dso.listByQueryId(queryId, resultSet, messageHolder)) {
						throw new Exception((String) messageHolder.value);
					} else {
						result = (RecordSet) resultSet.value;
						schemeCache.put(queryId, result);
					}
				} catch (Exception exception) {
					// Only the message is kept; the original exception is not attached as the
					// cause.
					throw new RuntimeException(exception.getMessage());
				}
			}
			return result;
		}
		
		@Override
		public void add(String queryId, String schemeName, Record condition) {
			try {
				SysQueryScheme dso =
					(SysQueryScheme) new RMIProxy(
						Consumer.getDefaultConsumer().getSession())
						.newStub(SysQueryScheme.class);
				
				VariantHolder messageHolder = new VariantHolder();
				
				// This does not touch schemeCache, so list keeps returning the earlier set for
				// this query id until clear runs; the same holds for modify and remove.
				if (!dso.add(queryId, schemeName, condition, messageHolder)) {
					throw new Exception((String) messageHolder.value);
				}
			} catch (Exception exception) {
				throw new RuntimeException(exception.getMessage());
			}
		}
		
		@Override
		public void modify(String queryId, String schemeName, Record condition) {
			try {
				SysQueryScheme dso =
					(SysQueryScheme) new RMIProxy(
						Consumer.getDefaultConsumer().getSession())
						.newStub(SysQueryScheme.class);
				
				VariantHolder messageHolder = new VariantHolder();
				
				if (!dso.modify(queryId, schemeName, condition, messageHolder)) {
					throw new Exception((String) messageHolder.value);
				}
			} catch (Exception exception) {
				throw new RuntimeException(exception.getMessage());
			}
		}
		
		@Override
		public void remove(String queryId, String schemeName) {
			try {
				SysQueryScheme dso =
					(SysQueryScheme) new RMIProxy(
						Consumer.getDefaultConsumer().getSession())
						.newStub(SysQueryScheme.class);
				
				VariantHolder messageHolder = new VariantHolder();
				
				if (!dso.remove(queryId, schemeName, messageHolder)) {
					throw new Exception((String) messageHolder.value);
				}
			} catch (Exception exception) {
				throw new RuntimeException(exception.getMessage());
			}
		}
	}
}
