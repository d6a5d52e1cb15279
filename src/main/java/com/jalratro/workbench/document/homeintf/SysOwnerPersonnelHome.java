package com.jalratro.workbench.document.homeintf;

import com.jalratro.econnect.plant.TxMode;
import com.jalratro.workbench.document.intf.SysOwnerPersonnel;

import java.math.BigDecimal;

/**
 * <p>Title: SysOwnerPersonnelHome.java</p>
 * <p>Description: 所有者人员 Home 接口</p>
 */
public interface SysOwnerPersonnelHome extends SysOwnerPersonnel {
    /**
     * 获取人员编号
     * @param ownerId BigDecimal
     * @param personnelId BigDecimal
     * @return String
     * @throws Exception
     */
    @TxMode(0)
    public String getNumber(BigDecimal ownerId, BigDecimal personnelId) throws Exception;

    /**
     * 根据编号获取人员标识
     * @param number String
     * @param ownerId BigDecimal
     * @return BigDecimal
     * @throws Exception
     */
    @TxMode(0)
    public BigDecimal getId(String number, BigDecimal ownerId) throws Exception;
}
