package com.jalratro.workbench.document.homeintf;

import com.jalratro.workbench.document.intf.SysPersonnelAddress;

/**
 * <p>Title: SysPersonnelAddressHome.java</p>
 * <p>Description: 人员地址表接口</p>
 */
public interface SysPersonnelAddressHome extends SysPersonnelAddress {}
