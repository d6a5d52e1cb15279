/*
 * Gives client code read access to system parameters, keeping one helper per session that holds
 * the full parameter map fetched once from the server. getValue answers from that cached map,
 * while getValueByEnv always calls the server through the session's stub, passing the check values
 * along. A null session stands for the default consumer session. clear, registered with
 * BufferPool, drops every helper so the next access fetches the map again, and load fetches it
 * ahead of time for the default session.
 */
package com.jalratro.workbench.config.client;

import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.session.Session;
import com.jalratro.workbench.clientutil.BufferPool;
import com.jalratro.workbench.config.intf.SysParameter;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * 系统参数Helper类。
 *
 */
public class SysParameterHelper {
    /**
     * Maps a session to its helper; a helper is stored only after its map has loaded, so a failed
     * load is retried on the next call.
     */
    private static Hashtable helpersBySession = new Hashtable();

    private SysParameter remoteParameter = null;
    private HashMap values = new HashMap();

    private SysParameterHelper(Session session) {
        super();

        remoteParameter = (SysParameter)new RMIProxy(session).newStub(
            SysParameter.class
        );
    }

    private static synchronized SysParameterHelper getHelper(Session session) {
        if (session == null) {
            session = Consumer.getDefaultConsumer().getSession();
        }

        SysParameterHelper helper = (SysParameterHelper)helpersBySession.get(
            session
        );

        if (helper == null) {
            helper = new SysParameterHelper(session);

            try {
                // The map is fetched here once per session and replaces the empty map the helper
                // starts with.
                helper.values = helper.remoteParameter.getMap();
            }
            catch (Exception ex) {
                throw new RuntimeException(ex.getMessage());
            }

            synchronized (helpersBySession) {
                helpersBySession.put(session, helper);
            }
        }

        return helper;
    }

    public static synchronized void load() {
        getHelper(null);
    }

    public static synchronized void clear() {
        helpersBySession.clear();
    }

    public static String getValue(String parmId) {
        return getValue(null, parmId);
    }

    public static String getValue(Session session, String parmId) {
        String value =
            (String)getHelper(session).values.get(parmId)
        ;

        // A missing parameter yields "" and a stored " 10 " yields "10", so callers never get
        // null.
        return value == null ? "" : value.trim();
    }

    public static String getValueByEnv(String parmId, HashMap checkValues) {
        return getValueByEnv(null, parmId, checkValues);
    }

    public static String getValueByEnv(Session session, String parmId,
        HashMap checkValues)
    {
        try {
            String value =
                getHelper(session).remoteParameter.getValueByEnv(
                    parmId, checkValues
                )
            ;

            // Follows the same null-to-empty and trim rules as getValue, but nothing is cached.
            return value == null ? "" : value.trim();
        }
        catch (RemoteException ex) {
            // Only the message is kept; the original exception type is dropped.
            throw new RuntimeException(ex.getMessage());
        }
    }

    static {
        BufferPool.register(SysParameterHelper.class, "clear");
    }
}
