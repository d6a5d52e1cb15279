package com.jalratro.workbench.document.homeintf;

import com.jalratro.econnect.plant.TxMode;
import com.jalratro.workbench.document.intf.SysPersonnelType;

import java.math.BigDecimal;

/**
 * <p>Title: SysPersonnelTypeHome.java</p>
 * <p>Description: 人员类型表 Home 接口</p>
 */
public interface SysPersonnelTypeHome extends SysPersonnelType {
    /**
     * 添加人员到选定的人员类别
     * @param personnelId BigDecimal
     * @param typeId BigDecimal
     * @param number String
     * @throws Exception
     */
    @TxMode(1)
    public void add(BigDecimal personnelId, BigDecimal typeId, String number)
            throws Exception;

    /**
     * 从选定的人员类别移除人员
     * @param personnelId BigDecimal
     * @param typeId BigDecimal
     * @param number String
     * @throws Exception
     */
    @TxMode(1)
    public void remove(BigDecimal personnelId, BigDecimal typeId, String number)
            throws Exception;
}
