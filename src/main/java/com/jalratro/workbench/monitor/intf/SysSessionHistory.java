/*
 * Session-history contract made only of the framework read contract, with no members of its own.
 */
package com.jalratro.workbench.monitor.intf;

import com.jalratro.econnect.plant.EntityReadable;

public interface SysSessionHistory extends EntityReadable {

}
