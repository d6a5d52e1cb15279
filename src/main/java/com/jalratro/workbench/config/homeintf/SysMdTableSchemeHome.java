/*
 * Exposes the SysMdTableScheme contract unchanged under a separate home type.
 */
package com.jalratro.workbench.config.homeintf;

import com.jalratro.workbench.config.intf.SysMdTableScheme;

public interface SysMdTableSchemeHome extends SysMdTableScheme {

}
