package com.jalratro.workbench.document.homeintf;

import com.jalratro.workbench.document.intf.SysUnitHierarchy;

/**
 * <p>Title: SysUnitHierarchyHome.java</p>
 * <p>Description: 单位层次视图表接口</p>
 */
public interface SysUnitHierarchyHome extends SysUnitHierarchy {}
