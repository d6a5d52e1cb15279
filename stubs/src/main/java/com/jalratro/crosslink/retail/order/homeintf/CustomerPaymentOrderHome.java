/*
 * Stand-in for the retail product's CustomerPaymentOrderHome, written for this project from its
 * callers; not the original library. The in-process face of CustomerPaymentOrder.
 */
package com.jalratro.crosslink.retail.order.homeintf;

import com.jalratro.crosslink.retail.order.intf.CustomerPaymentOrder;

public interface CustomerPaymentOrderHome extends CustomerPaymentOrder {
}
