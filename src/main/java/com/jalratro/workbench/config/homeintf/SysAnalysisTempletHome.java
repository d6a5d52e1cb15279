/*
 * Exposes the SysAnalysisTemplet contract unchanged under a separate home type.
 */
package com.jalratro.workbench.config.homeintf;

import com.jalratro.workbench.config.intf.SysAnalysisTemplet;

public interface SysAnalysisTempletHome extends SysAnalysisTemplet {

}
