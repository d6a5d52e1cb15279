/*
 * Delivers a report to every session of a given machine. It first posts to matching sessions on
 * this service through their SysReportListener, then, unless localOnly is set, asks the session
 * service which other services hold sessions of that machine and calls the dispatcher on each of
 * them. Forwarded calls pass localOnly=true, so a job is forwarded only one hop. jobCount returns
 * how many listeners accepted the job across all services.
 */
package com.jalratro.workbench.reportservice.waiter;

import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.server.Service;
import com.jalratro.econnect.session.JobContainable;
import com.jalratro.econnect.session.Session;
import com.jalratro.workbench.monitor.homeintf.SysSessionHome;
import com.jalratro.workbench.reportservice.homeintf.SysReportDispatcherHome;
import com.jalratro.workbench.reportservice.intf.SysReportDispatcher;
import com.jalratro.workbench.reportservice.intf.SysReportListener;

import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * 
 * @see SysReportDispatcherHome
 * 
 */
public class SysReportDispatcherWaiter implements SysReportDispatcherHome {
	/**
	 * Walks all sessions owned by this service, keeps those whose MACHINE_ID topic equals machId,
	 * and counts the posts that return true; an exception from one session is swallowed so the
	 * others are still tried.
	 */
	private int postToLocalListeners(String machId, String reportType,
			HashMap<String, Object> rpeExecParams, Object rpeData) {
		int posted = 0;
		JobContainable sess;

		for (Iterator<?> it = WaiterFactory.getSession().getOwner().getSessions()
				.values().iterator(); it.hasNext();) {
			sess = (JobContainable) it.next();

			if (!sess.getContext().getTopic("MACHINE_ID").equals(machId))
				continue;

			SysReportListener listener = (SysReportListener) (new RMIProxy((Session) sess))
					.newStub(SysReportListener.class);

			VariantHolder<String> result = new VariantHolder<String>();

			try {
				// The current thread is entered in the owner's transient zone with an expiry
				// 60,000 ms from now, and removed in the finally block whether post returns or
				// throws.
				int timeout = 1000 * 60;

				Hashtable tz = null;
				Thread thread = null;

				if (timeout > 0) {
					thread = Thread.currentThread();
					Date expired = new Date(new Date().getTime() + timeout);

					tz = WaiterFactory.getSession().getOwner().getTransientZone();
					tz.put(thread, expired);
				}

				try {
					if (listener.post(reportType, rpeExecParams, rpeData, result)) {
						posted++;
					}
				} finally {
					if (tz != null && thread != null)
						tz.remove(thread);
				}
			} catch (Exception e) { /* Do nothing, go next listener */
			}
		}

		return posted;
	}

	public boolean dispatch(java.lang.String machineId, java.lang.String reportType,
			HashMap<String, Object> rpeExecParams, java.lang.Object rpeData, boolean localOnly,
			VariantHolder<Integer> jobCount, VariantHolder<java.lang.String> message) {
		try {
			int posted = 0;

			// On a call not made over a service link, the caller's machine id and user code are
			// written into the params; they travel with the job and fill the RMT_ fields of the
			// station's records.
			if (!WaiterFactory.getSession().isServiceLink()) {
				rpeExecParams.put("RMT_MACH_ID",
						WaiterFactory.getSession().getContext().getTopic("MACHINE_ID"));
				rpeExecParams.put("RMT_USER_CODE",
						WaiterFactory.getSession().getContext().getTopic("USER_CODE"));
			}

			posted += this.postToLocalListeners(machineId, reportType, rpeExecParams, rpeData);

			if (!localOnly) {
				SysSessionHome sysSession = (SysSessionHome) WaiterFactory
						.getWaiter(SysSessionHome.class);

				VariantHolder<com.jalratro.econnect.dataformat.RecordSet> live = new VariantHolder<com.jalratro.econnect.dataformat.RecordSet>();

				// The filter reads MACH_ID = machineId AND (SVR_ID != this server OR SVC_ID !=
				// this service), which selects that machine's sessions on every service except
				// this one.
				ConditionTree tree = new ConditionTree();
				HashMap<String, Object> mh = new HashMap<String, Object>();

				tree.setRoot(new ConditionJointNode("AND"));

				ConditionLeafNode node = new ConditionLeafNode("MACH_ID", 22, "=");
				node.setString(machineId);
				tree.addChildLast(tree.getRoot(), node);

				ConditionJointNode jn = new ConditionJointNode("OR");
				tree.addChildLast(tree.getRoot(), jn);

				Service svr = WaiterFactory.getSession().getOwner();

				node = new ConditionLeafNode("SVR_ID", 22, "!=");
				node.setString(svr.getOwner().getName());
				tree.addChildLast(jn, node);

				node = new ConditionLeafNode("SVC_ID", 22, "!=");
				node.setString(svr.getName());
				tree.addChildLast(jn, node);

				mh.put("filter", tree);

				live.value = new TransientRecordSet();

				if (!sysSession.list(mh, (VariantHolder) live, message)) {
					throw new Exception(message.value);
				}

				// Keys of the form SVC_ID@SVR_ID remove duplicates, so two sessions of the machine
				// on the same service lead to a single forward.
				HashMap<String, String> fwdSvr = new HashMap<String, String>();
				com.jalratro.econnect.dataformat.RecordSet rs = live.value;

				for (int i = 0; i < rs.recordCount(); i++) {
					fwdSvr.put(rs.getRecord(i).getField("SVC_ID").getString() + "@"
							+ rs.getRecord(i).getField("SVR_ID").getString(), null);
				}

				Session sess;

				for (Iterator<?> it = fwdSvr.keySet().iterator(); it.hasNext();) {
					sess = svr.getLink((String) it.next());

					// A service with no link from here is skipped without counting as an error.
					if (sess == null) {
						continue;
					}

					SysReportDispatcher dispatcher = (SysReportDispatcher) new RMIProxy(sess)
							.newStub(SysReportDispatcher.class);
					VariantHolder<Integer> jc = new VariantHolder<Integer>();

					if (dispatcher.dispatch(machineId, reportType, rpeExecParams, rpeData, true, jc,
							message)) {
						posted += jc.value;
					} else {
						// A failed forward ends the whole dispatch with false; jobs already posted
						// stay queued and jobCount is left unset.
						throw new Exception(message.value);
					}
				}
			}

			jobCount.value = posted;

			return true;
		} catch (Exception e) {
			message.value = e.getMessage();

			return false;
		}
	}
}
