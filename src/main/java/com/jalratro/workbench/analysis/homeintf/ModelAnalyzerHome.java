/*
 * Empty interface inheriting ModelAnalyzer's methods, declaring no members of its own.
 */
package com.jalratro.workbench.analysis.homeintf;

import com.jalratro.workbench.analysis.intf.ModelAnalyzer;

public interface ModelAnalyzerHome extends ModelAnalyzer {
}
