/*
 * Caches table-layout schemes per grid id on the client and passes scheme changes to the server
 * through SysMdTableScheme stubs. Initializing the class installs its Store as
 * MdTablePanel.schemeStore and registers clear with BufferPool, so calling the empty load is
 * enough to trigger that setup. list fetches a grid's schemes once and then answers from
 * schemeCache. add, modify and remove call the server directly and leave the cache as it is, so a
 * grid's list shows their effect only after clear. Server refusals and remote errors come back as
 * RuntimeException carrying the original message.
 */
package com.jalratro.workbench.config.client;

import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientutil.BufferPool;
import com.jalratro.workbench.config.intf.SysMdTableScheme;
import com.jalratro.workbench.panelbase.MdTablePanel;

import java.util.HashMap;

/*
 * 系统表格方案Helper类。
 *
 */
public class SysMdTableSchemeHelper {
    /**
     * Maps a grid id to its RecordSet of schemes; an entry is stored only after a successful
     * fetch, so a failed fetch is retried on the next list.
     */
    private static HashMap schemeCache = new HashMap();

    private static class Store implements MdTablePanel.SchemeStore {
        public RecordSet list(String gridId) {
            RecordSet ret = (RecordSet)schemeCache.get(gridId);
            if (ret == null) {
    try {
        SysMdTableScheme scheme = (SysMdTableScheme)new RMIProxy(
            Consumer.getDefaultConsumer().getSession()
        ).newStub(SysMdTableScheme.class);

        VariantHolder rsHolder = new VariantHolder();
        // The caller supplies the empty record set that listByGridId fills.
        rsHolder.value = new TransientRecordSet();
        VariantHolder msgHolder = new VariantHolder();

        if (scheme.listByGridId(gridId, rsHolder, msgHolder)) {
            ret = (RecordSet)rsHolder.value;
        }
        else {
            // A false result becomes an exception carrying the server message and is reported like
            // a remote failure.
            throw new Exception((String)msgHolder.value);
        }

        schemeCache.put(gridId, ret);
    }
    catch (Exception ex) {
        // Only the message is kept; the original exception type and stack trace are dropped.
        throw new RuntimeException(ex.getMessage());
    }
            }

            return ret;
        }

        public void add(String gridId, String schemeName, Record recSensor) {
    try {
        SysMdTableScheme scheme = (SysMdTableScheme)new RMIProxy(
            Consumer.getDefaultConsumer().getSession()
        ).newStub(SysMdTableScheme.class);

        VariantHolder msgHolder = new VariantHolder();

        // The server is called directly, and the cached list for gridId is left unchanged.
        if (!scheme.add(gridId, schemeName, recSensor, msgHolder)) {
            throw new Exception((String)msgHolder.value);
        }
    }
    catch (Exception ex) {
        throw new RuntimeException(ex.getMessage());
    }
        }

        public void modify(String gridId, String schemeName,Record recSensor) {
    try {
        SysMdTableScheme scheme = (SysMdTableScheme)new RMIProxy(
            Consumer.getDefaultConsumer().getSession()
        ).newStub(SysMdTableScheme.class);

        VariantHolder msgHolder = new VariantHolder();

        if (!scheme.modify(gridId, schemeName, recSensor, msgHolder)) {
            throw new Exception((String)msgHolder.value);
        }
    }
    catch (Exception ex) {
        throw new RuntimeException(ex.getMessage());
    }
        }

        public void remove(String gridId, String schemeName) {
    try {
        SysMdTableScheme scheme = (SysMdTableScheme)new RMIProxy(
            Consumer.getDefaultConsumer().getSession()
        ).newStub(SysMdTableScheme.class);

        VariantHolder msgHolder = new VariantHolder();

        if (!scheme.remove(gridId, schemeName, msgHolder)) {
            throw new Exception((String)msgHolder.value);
        }
    }
    catch (Exception ex) {
        throw new RuntimeException(ex.getMessage());
    }
        }
    }

    /**
     * Has no body, but calling it initializes the class and so runs the static block below.
     */
    public static synchronized void load() {
        // Do nothing
    }

    public static synchronized void clear() {
        // Empties every grid's entry, so the next list for any grid fetches from the server again.
        schemeCache.clear();
    }

    static {
        // Runs once, when the class is initialized.
        MdTablePanel.schemeStore = new SysMdTableSchemeHelper.Store();

        BufferPool.register(SysMdTableSchemeHelper.class, "clear");
    }
}
