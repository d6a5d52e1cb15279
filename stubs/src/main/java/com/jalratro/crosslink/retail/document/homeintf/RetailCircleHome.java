/*
 * Stand-in for the retail product's RetailCircleHome, written for this project from its callers;
 * not the original library. The in-process face of RetailCircle.
 */
package com.jalratro.crosslink.retail.document.homeintf;

import com.jalratro.crosslink.retail.document.intf.RetailCircle;

public interface RetailCircleHome extends RetailCircle {
}
