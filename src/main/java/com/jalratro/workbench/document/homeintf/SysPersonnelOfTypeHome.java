package com.jalratro.workbench.document.homeintf;

import com.jalratro.workbench.document.intf.SysPersonnelOfType;

/**
 * <p>Title: SysPersonnelOfTypeHome.java</p>
 * <p>Description: 某类型人员视图表接口</p>
 */
public interface SysPersonnelOfTypeHome extends SysPersonnelOfType {}
