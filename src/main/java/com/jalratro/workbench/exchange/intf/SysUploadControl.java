/*
 * Upload control contract built from the platform's listable and flushable entity interfaces.
 */
package com.jalratro.workbench.exchange.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityListable;

public interface SysUploadControl extends EntityListable, EntityFlushable {
}
