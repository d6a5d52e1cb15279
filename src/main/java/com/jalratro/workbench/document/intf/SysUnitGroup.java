/*
 * Declares nothing beyond what EntityWaiter already declares.
 */
package com.jalratro.workbench.document.intf;

import com.jalratro.econnect.plant.EntityWaiter;

public interface SysUnitGroup extends EntityWaiter {

}
