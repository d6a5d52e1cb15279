package com.jalratro.workbench.document.homeintf;

import com.jalratro.workbench.document.intf.SysUnitOfType;

/**
 * <p>Title: SysUnitOfTypeHome.java</p>
 * <p>Description: 某类型单位视图表接口</p>
 */
public interface SysUnitOfTypeHome extends SysUnitOfType {}
