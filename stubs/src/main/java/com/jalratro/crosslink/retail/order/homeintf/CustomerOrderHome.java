/*
 * Stand-in for the retail product's CustomerOrderHome, written for this project from its callers;
 * not the original library. The in-process face of CustomerOrder.
 */
package com.jalratro.crosslink.retail.order.homeintf;

import com.jalratro.crosslink.retail.order.intf.CustomerOrder;

public interface CustomerOrderHome extends CustomerOrder {
}
