/*
 * Hands a posted report to the default local report station's queue, and returns false with the
 * exception message in result when the station refuses the job, as it does when not open.
 */
package com.jalratro.workbench.reportservice.waiter;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.reportservice.client.SysReportStation;
import com.jalratro.workbench.reportservice.homeintf.SysReportListenerHome;

import java.util.HashMap;

/**
 * 
 * @see SysReportListenerHome
 * 
 */
public class SysReportListenerWaiter implements SysReportListenerHome {
	public boolean post(String type, HashMap<String, Object> rpeExecParams, Object report,
			VariantHolder<String> result) {
		try {
			SysReportStation.defaultInstance.queue(type, rpeExecParams, report);

			return true;
		} catch (Exception e) {
			result.value = e.getMessage();

			return false;
		}
	}
}
