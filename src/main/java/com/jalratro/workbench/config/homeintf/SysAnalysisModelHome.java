/*
 * Exposes the SysAnalysisModel contract unchanged under a separate home type.
 */
package com.jalratro.workbench.config.homeintf;

import com.jalratro.workbench.config.intf.SysAnalysisModel;

public interface SysAnalysisModelHome extends SysAnalysisModel {

}
