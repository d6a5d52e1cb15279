/*
 * Home type that adds nothing to the MisPosPayWx contract.
 */
package com.jalratro.workbench.device.web.pay.homeintf;

import com.jalratro.workbench.device.web.pay.intf.MisPosPayWx;

public interface MisPosPayWxHome extends MisPosPayWx {
}
