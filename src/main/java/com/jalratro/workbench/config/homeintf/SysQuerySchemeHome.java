/*
 * Exposes the SysQueryScheme contract unchanged under a separate home type.
 */
package com.jalratro.workbench.config.homeintf;

import com.jalratro.workbench.config.intf.SysQueryScheme;

public interface SysQuerySchemeHome extends SysQueryScheme {

}
