/*
 * Exposes the SysChartScheme contract unchanged under a separate home type.
 */
package com.jalratro.workbench.config.homeintf;

import com.jalratro.workbench.config.intf.SysChartScheme;

public interface SysChartSchemeHome extends SysChartScheme {

}
