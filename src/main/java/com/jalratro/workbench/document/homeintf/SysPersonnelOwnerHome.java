package com.jalratro.workbench.document.homeintf;

import com.jalratro.econnect.plant.TxMode;
import com.jalratro.workbench.document.intf.SysPersonnelOwner;

import java.math.BigDecimal;

/**
 * <p>Title: SysPersonnelOwnerHome.java</p>
 * <p>Description: 人员所有者 Home 接口</p>
 */
public interface SysPersonnelOwnerHome extends SysPersonnelOwner {
    /**
     * 添加人员到选定的所有者单位
     * @param ownerId BigDecimal
     * @param personnelId BigDecimal
     * @param number String
     * @throws Exception
     */
    @TxMode(1)
    public void add(BigDecimal ownerId, BigDecimal personnelId, String number)
            throws Exception;

    /**
     * 从选定的所有者单位移除人员
     * @param ownerId BigDecimal
     * @param personnelId BigDecimal
     * @throws Exception
     */
    @TxMode(1)
    public void remove(BigDecimal ownerId, BigDecimal personnelId) throws Exception;

    /**
     * 获取人员编号
     * @param ownerId BigDecimal
     * @param personnelId BigDecimal
     * @return String
     * @throws Exception
     */
    @TxMode(0)
    public String getNumber(BigDecimal ownerId, BigDecimal personnelId) throws Exception;
}
