package com.jalratro.workbench.document.homeintf;

import com.jalratro.econnect.plant.TxMode;
import com.jalratro.workbench.document.intf.SysOwnerUnit;

import java.math.BigDecimal;

/**
 * <p>Title: SysOwnerUnitHome.java</p>
 * <p>Description: 所有者单位 Home 接口</p>
 */
public interface SysOwnerUnitHome extends SysOwnerUnit {
    /**
     * 获取单位编号
     * @param ownerId BigDecimal
     * @param unitId BigDecimal
     * @return String
     * @throws Exception
     */
    @TxMode(0)
    public String getNumber(BigDecimal ownerId, BigDecimal unitId) throws Exception;

    /**
     * 根据编号获取单位标识
     * @param number String
     * @param ownerId BigDecimal
     * @return BigDecimal
     * @throws Exception
     */
    @TxMode(0)
    public BigDecimal getId(String number, BigDecimal ownerId) throws Exception;
}
