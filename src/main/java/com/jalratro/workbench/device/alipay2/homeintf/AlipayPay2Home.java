package com.jalratro.workbench.device.alipay2.homeintf;

import com.jalratro.workbench.device.alipay2.intf.AlipayPay2;

/**
 * <code>AlipayPay2Home</code> is the remote home interface for AlipayPay2; it adds no methods.
 * 
 * @see com.jalratro.workbench.device.alipay2.intf.AlipayPay2
 */
public interface AlipayPay2Home extends AlipayPay2 {
}
