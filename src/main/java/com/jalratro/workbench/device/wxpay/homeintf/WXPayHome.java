package com.jalratro.workbench.device.wxpay.homeintf;

import com.jalratro.workbench.device.wxpay.intf.WXPay;

/**
 * <code>WXPayHome</code> is the remote home interface for WXPay; it adds no methods.
 * 
 * @see com.jalratro.workbench.device.wxpay.intf.WXPay
 */
public interface WXPayHome extends WXPay {
}
