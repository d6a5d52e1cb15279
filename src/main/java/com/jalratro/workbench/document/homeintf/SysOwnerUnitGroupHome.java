package com.jalratro.workbench.document.homeintf;

import com.jalratro.workbench.document.intf.SysOwnerUnitGroup;

/**
 * <p>Title: SysOwnerUnitGroupHome.java</p>
 * <p>Description: 单位分组所有者表接口</p>
 */
public interface SysOwnerUnitGroupHome extends SysOwnerUnitGroup {}
