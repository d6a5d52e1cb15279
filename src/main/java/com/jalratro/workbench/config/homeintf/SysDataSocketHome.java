/*
 * Exposes the SysDataSocket contract unchanged under a separate home type.
 */
package com.jalratro.workbench.config.homeintf;

import com.jalratro.workbench.config.intf.SysDataSocket;

public interface SysDataSocketHome extends SysDataSocket {

}
