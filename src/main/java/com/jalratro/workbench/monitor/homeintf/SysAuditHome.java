/*
 * Home type that adds no members to the audit contract it extends.
 */
package com.jalratro.workbench.monitor.homeintf;

import com.jalratro.workbench.monitor.intf.SysAudit;

public interface SysAuditHome extends SysAudit {

}
