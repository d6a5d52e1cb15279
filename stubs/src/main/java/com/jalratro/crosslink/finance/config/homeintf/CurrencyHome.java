/*
 * Stand-in for the retail product's CurrencyHome, written for this project from its callers; not
 * the original library. The in-process face of Currency.
 */
package com.jalratro.crosslink.finance.config.homeintf;

import com.jalratro.crosslink.finance.config.intf.Currency;

public interface CurrencyHome extends Currency {
}
