// Stand-in for com.jalratro.econnect.intf.Console, written for this project from its callers; not the original library.
package com.jalratro.econnect.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.util.HashMap;

/**
 * The server console. Every operation but echo needs a session signed in by an administrator of
 * the service (KernelPlugInHome.isAdministrator). Lists are RecordSets of the record formats
 * ITEM_VAL, SENDER, SERVICE, SCHEDULER, DATA_SOURCE, SESSION and HANDLER.
 */
public interface Console {

    /** Sends {@code payload} back in {@code echo}; for testing the connection. */
    @TxMode(0)
    boolean echo(String payload, VariantHolder<Object> echo, VariantHolder<String> message) throws RemoteException;

    @TxMode(0)
    boolean serverInformation(VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException;

    @TxMode(0)
    boolean now(VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException;

    @TxMode(0)
    boolean listSender(HashMap<?, ?> properties, VariantHolder<Object> result, VariantHolder<String> message)
            throws RemoteException;

    @TxMode(0)
    boolean listReceiver(HashMap<?, ?> properties, VariantHolder<Object> result, VariantHolder<String> message)
            throws RemoteException;

    @TxMode(0)
    boolean listService(VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException;

    @TxMode(0)
    boolean startService(String service, VariantHolder<String> message) throws RemoteException;

    @TxMode(0)
    boolean pauseService(String service, boolean clear, VariantHolder<String> message) throws RemoteException;

    @TxMode(0)
    boolean resumeService(String service, VariantHolder<String> message) throws RemoteException;

    @TxMode(0)
    boolean closeService(String service, VariantHolder<String> message) throws RemoteException;

    @TxMode(0)
    boolean clearHandler(String service, VariantHolder<String> message) throws RemoteException;

    @TxMode(0)
    boolean clearClerk(String service, VariantHolder<String> message) throws RemoteException;

    @TxMode(0)
    boolean clearHook(String service, VariantHolder<String> message) throws RemoteException;

    @TxMode(0)
    boolean listScheduler(VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException;

    @TxMode(0)
    boolean startScheduler(String service, VariantHolder<String> message) throws RemoteException;

    @TxMode(0)
    boolean closeScheduler(String service, VariantHolder<String> message) throws RemoteException;

    @TxMode(0)
    boolean listDataSource(VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException;

    @TxMode(0)
    boolean dataSourceNow(VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException;

    @TxMode(0)
    boolean setDataSource(String dataSource, VariantHolder<String> message) throws RemoteException;

    @TxMode(0)
    boolean clearDataSource(String dataSource, VariantHolder<String> message) throws RemoteException;

    @TxMode(0)
    boolean resetDataSource(String dataSource, VariantHolder<String> message) throws RemoteException;

    @TxMode(0)
    boolean who(HashMap<?, ?> properties, VariantHolder<Object> result, VariantHolder<String> message)
            throws RemoteException;

    @TxMode(0)
    boolean kill(String[] sessions, VariantHolder<String> message) throws RemoteException;

    @TxMode(0)
    boolean trace(String[] sessions, VariantHolder<String> message) throws RemoteException;

    @TxMode(0)
    boolean untrace(String[] sessions, VariantHolder<String> message) throws RemoteException;

    @TxMode(0)
    boolean listHandler(HashMap<?, ?> properties, VariantHolder<Object> result, VariantHolder<String> message)
            throws RemoteException;

    @TxMode(0)
    boolean killHandler(String[] handlers, VariantHolder<String> message) throws RemoteException;

    @TxMode(0)
    boolean gc(VariantHolder<String> message) throws RemoteException;

    @TxMode(0)
    boolean shutdown(boolean noWait, VariantHolder<String> message) throws RemoteException;

    /**
     * Runs SQL on the session's console data source: a query gives its columns' RecordSet in
     * {@code result} and null in {@code updateCount}, another statement its update count.
     */
    @TxMode(1)
    boolean sql(String sql, VariantHolder<Object> result, VariantHolder<Object> updateCount,
            VariantHolder<String> message) throws RemoteException;

    /** Runs an operating system command on the server and gives its output as text. */
    @TxMode(0)
    boolean externalCommand(String command, String arguments, VariantHolder<Object> result, Object input,
            VariantHolder<String> message) throws RemoteException;
}
