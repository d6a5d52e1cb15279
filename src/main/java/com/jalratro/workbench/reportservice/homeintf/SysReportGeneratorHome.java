package com.jalratro.workbench.reportservice.homeintf;

import com.jalratro.workbench.reportservice.intf.SysReportHtmlGenerator;

/**
 * 
 * 报表生成主接口
 * 
 */
public interface SysReportGeneratorHome extends SysReportHtmlGenerator {

}
