/*
 * Evaluates a named variable expression to its text value, or throws.
 */
package com.jalratro.workbench.analysis.waiter;

public interface VariableParsable {
    public String get(
        String variable
    ) throws Exception;
}
