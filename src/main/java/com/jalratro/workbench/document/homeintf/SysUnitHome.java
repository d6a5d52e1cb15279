package com.jalratro.workbench.document.homeintf;

import com.jalratro.econnect.plant.TxMode;
import com.jalratro.workbench.document.intf.SysUnit;

import java.math.BigDecimal;

/**
 * <p>Title: SysUnitHome.java</p>
 * <p>Description: 单位 Home 接口</p>
 */
public interface SysUnitHome extends SysUnit {
    /**
     * 获取单位代码
     * @param unitId BigDecimal
     * @return String
     * @throws Exception
     */
    @TxMode(0)
    public String getCode(BigDecimal unitId) throws Exception;

    /**
     * 获取单位标识
     * @param unitCode String
     * @return BigDecimal
     * @throws Exception
     */
    @TxMode(0)
    public BigDecimal getId(String unitCode) throws Exception;
}
