/*
 * Extends SysCode with one call that returns a String for a language id and a code detail id.
 */
package com.jalratro.workbench.config.homeintf;

import com.jalratro.econnect.plant.TxMode;
import com.jalratro.workbench.config.intf.SysCode;

public interface SysCodeHome extends SysCode {
  
//行为
  @TxMode(value=0)
  public String getCodeDescription(String languageId, String codeDetailId);

}
