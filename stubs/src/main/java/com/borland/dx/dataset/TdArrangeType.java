/*
 * Stand-in for com.borland.dx.dataset.TdArrangeType (Borland DataExpress), written for this project from
 * its callers; not the original library.
 */
package com.borland.dx.dataset;

/**
 * How a TdDataSet orders its spread columns: byColumn groups them by value column (all keys of
 * the first value column, then all keys of the next ...), byValue groups them by expanded key
 * value (all value columns of the first key, then of the next ...).
 */
public enum TdArrangeType {
    byColumn,
    byValue
}
