/*
 * Stand-in for the retail product's Global constants, written for this project from their
 * callers (the payment waiters); not the original library. The global id 0 stands for "all" or
 * "the system", the unknown id -1 for "not given".
 */
package com.jalratro.crosslink.types;

import java.math.BigDecimal;

public interface Global {

    BigDecimal GLOBAL_ID = BigDecimal.ZERO;

    BigDecimal UNKNOWN_ID = new BigDecimal(-1);
}
