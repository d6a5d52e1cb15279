/*
 * Exchange log contract made only of the two platform entity interfaces it extends.
 */
package com.jalratro.workbench.exchange.intf;

import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.EntityMonoReadable;

public interface SysDataExchangeLog extends EntityMonoReadable, EntityListable {
}
