package com.jalratro.workbench.document.homeintf;

import com.jalratro.econnect.plant.TxMode;
import com.jalratro.workbench.document.intf.SysUnitOwner;

import java.math.BigDecimal;

/**
 * <p>Title: SysUnitOwnerHome.java</p>
 * <p>Description: 单位所有者 Home 接口</p>
 */
public interface SysUnitOwnerHome extends SysUnitOwner {
    /**
     * 添加单位到选定的所有者单位
     * @param ownerId BigDecimal
     * @param unitId BigDecimal
     * @param number String
     * @throws Exception
     */
    @TxMode(1)
    public void add(BigDecimal ownerId, BigDecimal unitId, String number)
            throws Exception;

    /**
     * 从选定的所有者单位移除单位
     * @param ownerId BigDecimal
     * @param unitId BigDecimal
     * @throws Exception
     */
    @TxMode(1)
    public void remove(BigDecimal ownerId, BigDecimal unitId) throws Exception;

    /**
     * 获取单位编号
     * @param ownerId BigDecimal
     * @param unitId BigDecimal
     * @return String
     * @throws Exception
     */
    @TxMode(0)
    public String getNumber(BigDecimal ownerId, BigDecimal unitId) throws Exception;
}
