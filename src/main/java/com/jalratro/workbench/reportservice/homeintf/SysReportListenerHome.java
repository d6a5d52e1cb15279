package com.jalratro.workbench.reportservice.homeintf;

import com.jalratro.workbench.reportservice.intf.SysReportListener;

/**
 * 
 * 报表站主接口
 * 
 */
public interface SysReportListenerHome extends SysReportListener {

}
