package com.jalratro.workbench.device.alipay.homeintf;

import com.jalratro.workbench.device.alipay.intf.AlipayPay;

/**
 * <code>AlipayPayHome</code> is the remote home interface for AlipayPay; it adds no methods.
 * 
 * @see com.jalratro.workbench.device.alipay.intf.AlipayPay
 */
public interface AlipayPayHome extends AlipayPay {
}
