/*
 * Combines the framework's single-record read and list contracts and adds no members of its own.
 */
package com.jalratro.workbench.monitor.intf;

import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.EntityMonoReadable;

public interface SysAnalyzationLog extends EntityMonoReadable, EntityListable {
}
