/*
 * Home-side name for the SysInformation contract, with no added methods.
 */
package com.jalratro.workbench.homeintf;

import com.jalratro.workbench.intf.SysInformation;

public interface SysInformationHome extends SysInformation {
}
