/*
 * Stand-in for the retail product's ExternalSystemControlHome, written for this project from its
 * callers; not the original library. The in-process face of ExternalSystemControl.
 */
package com.jalratro.crosslink.retail.external.homeintf;

import com.jalratro.crosslink.retail.external.intf.ExternalSystemControl;

public interface ExternalSystemControlHome extends ExternalSystemControl {
}
