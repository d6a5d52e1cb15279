package com.jalratro.workbench.device.web.pay.homeintf;

import com.jalratro.workbench.device.web.pay.intf.MisPosPayAli;

/**
 * <code>MisPosPayAliHome</code> is the remote home interface for MisPosPayAli.
 * 
 * @see com.jalratro.workbench.device.web.pay.intf.MisPosPayAli
 */
public interface MisPosPayAliHome extends MisPosPayAli {
}
