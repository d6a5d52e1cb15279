/*
 * Exposes the SysCuteReport contract unchanged under a separate home type.
 */
package com.jalratro.workbench.config.homeintf;

import com.jalratro.workbench.config.intf.SysCuteReport;

public interface SysCuteReportHome extends SysCuteReport {

}
