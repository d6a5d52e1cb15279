package com.jalratro.workbench.device.web.pay.homeintf;

import com.jalratro.workbench.device.web.pay.intf.MisPosPayAli2;

/**
 * <code>MisPosPayAli2Home</code> is the remote home interface for MisPosPayAli2.
 * 
 * @see com.jalratro.workbench.device.web.pay.intf.MisPosPayAli2
 */
public interface MisPosPayAli2Home extends MisPosPayAli2 {
}
