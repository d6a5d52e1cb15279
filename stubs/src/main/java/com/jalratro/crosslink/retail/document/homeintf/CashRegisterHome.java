/*
 * Stand-in for the retail product's CashRegisterHome, written for this project from its callers;
 * not the original library. The in-process face of CashRegister.
 */
package com.jalratro.crosslink.retail.document.homeintf;

import com.jalratro.crosslink.retail.document.intf.CashRegister;

public interface CashRegisterHome extends CashRegister {
}
