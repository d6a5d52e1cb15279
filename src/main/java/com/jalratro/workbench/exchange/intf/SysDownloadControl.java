package com.jalratro.workbench.exchange.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityListable;

/**
 * Download Control table list
 */
public interface SysDownloadControl extends EntityListable, EntityFlushable {
}
