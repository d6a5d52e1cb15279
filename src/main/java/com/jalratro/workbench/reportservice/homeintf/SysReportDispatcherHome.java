package com.jalratro.workbench.reportservice.homeintf;

import com.jalratro.workbench.reportservice.intf.SysReportDispatcher;

/**
 * 
 * 报表分派器主接口
 * 
 */
public interface SysReportDispatcherHome extends SysReportDispatcher {

}
