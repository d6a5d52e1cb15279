package com.jalratro.workbench.document.homeintf;

import com.jalratro.workbench.document.intf.SysUnitGroup;

/**
 * <p>Title: SysUnitGroupHome.java</p>
 * <p>Description: 单位分组表接口</p>
 */
public interface SysUnitGroupHome extends SysUnitGroup {}
