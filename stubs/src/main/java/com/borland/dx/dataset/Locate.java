/*
 * Stand-in for com.borland.dx.dataset.Locate (Borland DataExpress), written for this project from
 * its callers; not the original library.
 */
package com.borland.dx.dataset;

/**
 * Option bits of DataSet.locate(ReadRow, int): where to search from (the first row unless NEXT, PRIOR, LAST)
 * and how to compare strings (CASE_INSENSITIVE, PARTIAL = the row value starts with the searched
 * text).
 */
public interface Locate {
    int CASE_INSENSITIVE = 1;
    int NEXT = 2;
    int PRIOR = 4;
    int PARTIAL = 8;
    int LAST = 16;
}
