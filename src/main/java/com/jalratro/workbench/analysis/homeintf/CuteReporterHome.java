/*
 * Empty interface inheriting CuteReporter's methods, declaring no members of its own.
 */
package com.jalratro.workbench.analysis.homeintf;

import com.jalratro.workbench.analysis.intf.CuteReporter;

public interface CuteReporterHome extends CuteReporter {
}
