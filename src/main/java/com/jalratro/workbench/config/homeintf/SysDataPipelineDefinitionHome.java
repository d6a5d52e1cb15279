/*
 * Exposes the SysDataPipelineDefinition contract unchanged under a separate home type.
 */
package com.jalratro.workbench.config.homeintf;

import com.jalratro.workbench.config.intf.SysDataPipelineDefinition;

public interface SysDataPipelineDefinitionHome extends SysDataPipelineDefinition {

}
