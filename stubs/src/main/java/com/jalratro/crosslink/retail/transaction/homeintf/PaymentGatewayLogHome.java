/*
 * Stand-in for the retail product's PaymentGatewayLogHome, written for this project from its
 * callers; not the original library. The in-process face of PaymentGatewayLog.
 */
package com.jalratro.crosslink.retail.transaction.homeintf;

import com.jalratro.crosslink.retail.transaction.intf.PaymentGatewayLog;

public interface PaymentGatewayLogHome extends PaymentGatewayLog {
}
