/*
 * Exposes the SysPhrase contract unchanged under a separate home type.
 */
package com.jalratro.workbench.config.homeintf;

import com.jalratro.workbench.config.intf.SysPhrase;

public interface SysPhraseHome extends SysPhrase {

}
