/*
 * Combines EntityListable and EntityFlushable for unit grids and adds no methods of its own.
 */
package com.jalratro.workbench.scheme.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityListable;

public interface ScmUnitGrid extends EntityListable,
                                              EntityFlushable {
}
