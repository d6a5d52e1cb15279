package com.jalratro.workbench.document.homeintf;

import com.jalratro.workbench.document.intf.SysUnitAddress;

/**
 * <p>Title: SysUnitAddressHome.java</p>
 * <p>Description: 单位地址表接口</p>
 */
public interface SysUnitAddressHome extends SysUnitAddress {}
