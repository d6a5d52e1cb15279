/*
 * Combines the framework's read and flush contracts and adds no members.
 */
package com.jalratro.workbench.monitor.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

public interface SysCheckpoint extends EntityReadable, EntityFlushable {
}
