// Stand-in for com.jalratro.econnect.plant.TxMode, written for this project from its callers; not the original library.
package com.jalratro.econnect.plant;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Transaction mode of a waiter method, read from the interface method that was called:
 * <ul>
 * <li>0: runs in the caller's transaction, or without one when there is none: each statement
 * commits at once and {@link TxUnit#setRollback()} has nothing to undo;</li>
 * <li>1: runs in the caller's transaction, or in a new one when there is none (or only a mode 0
 * call runs); the call that opened it commits, or rolls back after
 * {@link TxUnit#setRollback()} or an escaping exception;</li>
 * <li>2: always in a transaction of its own, committed or rolled back when this call ends.</li>
 * </ul>
 * A method without the annotation behaves as mode 1.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TxMode {
    int value();
}
