package com.jalratro.workbench.document.homeintf;

import com.jalratro.econnect.plant.TxMode;
import com.jalratro.workbench.document.intf.SysUnitType;

import java.math.BigDecimal;

/**
 * <p>Title: SysUnitTypeHome.java</p>
 * <p>Description: 单位类型表 Home 接口</p>
 */
public interface SysUnitTypeHome extends SysUnitType {
    /**
     * 添加单位到选定的单位类别
     * @param unitId BigDecimal
     * @param typeId BigDecimal
     * @param number String
     * @throws Exception
     */
    @TxMode(1)
    public void add(BigDecimal unitId, BigDecimal typeId, String number)
            throws Exception;

    /**
     * 从选定的单位类别移除单位
     * @param unitId BigDecimal
     * @param typeId BigDecimal
     * @param number String
     * @throws Exception
     */
    @TxMode(1)
    public void remove(BigDecimal unitId, BigDecimal typeId, String number)
            throws Exception;
}
