/*
 * Delivers a message to every matching session of a user, first on the local service and then,
 * unless singleServerOnly is set, on other services that report a session for that user. Local
 * delivery walks the owner service's sessions, matches each session user against
 * userCode@domainId, and posts through a SysMessageListener stub, storing a Date ten seconds ahead
 * under the current thread in the service's transient zone for the duration of each call. Remote
 * delivery asks SysSessionHome for sessions on other server and service pairs, then calls dispatch
 * on each linked peer with singleServerOnly true so peers do not fan out again. Counts from all
 * levels add into sentCount.
 */
package com.jalratro.workbench.message.waiter;

import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.server.Service;
import com.jalratro.econnect.session.JobContainable;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.session.Session;
import com.jalratro.workbench.message.homeintf.SysMessageDispatcherHome;
import com.jalratro.workbench.message.intf.SysMessageDispatcher;
import com.jalratro.workbench.message.intf.SysMessageListener;
import com.jalratro.workbench.monitor.homeintf.SysSessionHome;

import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

public class SysMessageDispatcherWaiter
    implements SysMessageDispatcherHome
{
  /**
   * Returns how many listeners reported success; posts that fail or throw are not counted and do
   * not stop the loop.
   */
  private int postToUserSessions(String userCode, String domainId,
                                 Object message)
  {
    int sentCount = 0;

    for (Iterator i = WaiterFactory.getSession().getOwner().
         getSessions().values().iterator();
         i.hasNext(); )
    {
      JobContainable s = (JobContainable) i.next();

      // With a domain the session user must equal userCode@domainId exactly; without one any
      // domain matches, e.g. userCode u1 accepts both u1@hq and u1@lab.
      if (domainId != null && domainId.length() != 0
          ? !s.getContext().getUser().equals(userCode + "@" + domainId)
          : !s.getContext().getUser().startsWith(userCode + "@"))
        continue;

      SysMessageListener listener = (SysMessageListener) new RMIProxy((Session) s).
          newStub(SysMessageListener.class);
      // Receives the listener's error text, which is not read afterwards.
      VariantHolder snet = new VariantHolder();
      // Exceptions from one session are swallowed so the remaining sessions are still tried.
      try
      {
        // WARNING: a built-in catch
        Thread currentThread = Thread.currentThread();
        // 1000 * 10 ms puts the stored Date 10 000 ms after now.
        Date timeout = new Date(new Date().getTime() + 1000 * 10);

        Hashtable transientZone = WaiterFactory.getSession().getOwner().
            getTransientZone();
        // Keyed by thread so concurrent dispatches keep separate entries; the finally removes the
        // entry even when post throws.
        transientZone.put(currentThread, timeout);
        try
        {
          if (listener.post(message, snet))
            ++sentCount;
        }
        finally
        {
          transientZone.remove(currentThread);
        }
      }
      catch (Exception e)
      {

      }
    }

    return sentCount;
  }

  /**
   * Returns false with the exception message in error if the session query or any peer dispatch
   * fails; sentCount is then left unset even if some deliveries already happened.
   */
  public boolean dispatch(String userCode, String domainId, Object message,
                          boolean singleServerOnly,
                          VariantHolder<Integer> sentCount,
                          VariantHolder<String> error) throws RemoteException
  {
    try
    {
      int tcount = 0;

      // Post to local service
      tcount += postToUserSessions(userCode, domainId, message);

      // Post to remote service
      if (!singleServerOnly)
      {
        // Builds USER_CODE = userCode AND optional DOMAIN_ID = domainId AND (SVR_ID != local
        // server OR SVC_ID != local service), so any session outside this exact service qualifies.
        SysSessionHome sysSession = (SysSessionHome)
            WaiterFactory.getWaiter(SysSessionHome.class);
        VariantHolder sessions = new VariantHolder();
        ConditionTree condition = new ConditionTree();
        ConditionLeafNode leaf;
        HashMap params = new HashMap();

        // Root
        condition.setRoot(new ConditionJointNode("AND"));

        // Add USER_CODE = userCode
        leaf = new ConditionLeafNode("USER_CODE", 22, "=");
        leaf.setString(userCode);
        condition.addChildLast(condition.getRoot(), leaf);

        // Add DOMAIN_ID = domainId (if any)
        if (domainId != null && domainId.length() > 0)
        {
          leaf = new ConditionLeafNode("DOMAIN_ID", 22, "=");
          leaf.setString(domainId);
          condition.addChildLast(condition.getRoot(), leaf);
        }

        // Add SVR_ID != localServer OR SVC_ID != localService
        ConditionJointNode joint = new ConditionJointNode("OR");
        condition.addChildLast(condition.getRoot(), joint);

        // The session's owner is the local service; that service's owner supplies the server name
        // used for SVR_ID.
        Service localService = WaiterFactory.getSession().getOwner();

        leaf = new ConditionLeafNode("SVR_ID", 22, "!=");
        leaf.setString(localService.getOwner().getName());
        condition.addChildLast(joint, leaf);

        leaf = new ConditionLeafNode("SVC_ID", 22, "!=");
        leaf.setString(localService.getName());
        condition.addChildLast(joint, leaf);

        // Issue query
        params.put("filter", condition);
        // A fresh TransientRecordSet goes into the holder before list and is read back afterwards
        // as a RecordSet.
        sessions.value = new TransientRecordSet();
        if (!sysSession.list(params, sessions, error))
          throw new Exception(error.value);

        // Add servers
        HashMap servers = new HashMap();
        // Keys are SVC_ID@SVR_ID, so several sessions on one service collapse into one peer call,
        // e.g. three rows for svc1 on srvA yield the single key svc1@srvA.
        RecordSet set = (RecordSet) sessions.value;
        for (int i = 0; i < set.recordCount(); ++i)
          servers.put(set.getRecord(i).getField("SVC_ID").getString() + "@" +
                      set.getRecord(i).getField("SVR_ID").getString(), null);

        // Loop for each server
        for (Iterator i = servers.keySet().iterator(); i.hasNext(); )
        {
          String peer = (String) i.next();
          // Peers with no link from the local service are skipped and add nothing to the count.
          Session sess = localService.getLink(peer);
          if (sess != null)
          {
            SysMessageDispatcher neighbor = (SysMessageDispatcher)
                new RMIProxy(sess).newStub(SysMessageDispatcher.class);
            VariantHolder sent = new VariantHolder();
            // Passing true makes the peer deliver only to its own sessions, so forwarding stops
            // after one hop.
            if (neighbor.dispatch(userCode, domainId, message, true, sent,
                                  error))
              tcount += ( (Integer) sent.value).intValue();
            else
              throw new Exception(error.value);
          }
        }
      }

      // Return
      sentCount.value = new Integer(tcount);
      return true;
    }
    catch (Exception e)
    {
      // Only the message text is kept; an exception without a message leaves error null.
      error.value = e.getMessage();
      return false;
    }
  }
}
