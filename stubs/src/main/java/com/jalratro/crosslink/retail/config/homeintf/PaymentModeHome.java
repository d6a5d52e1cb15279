/*
 * Stand-in for the retail product's PaymentModeHome, written for this project from its callers;
 * not the original library. The in-process face of PaymentMode.
 */
package com.jalratro.crosslink.retail.config.homeintf;

import com.jalratro.crosslink.retail.config.intf.PaymentMode;

public interface PaymentModeHome extends PaymentMode {
}
