package com.jalratro.workbench.document.homeintf;

import com.jalratro.econnect.plant.TxMode;
import com.jalratro.workbench.document.intf.SysPersonnel;

import java.math.BigDecimal;

/**
 * <p>Title: SysPersonnelHome.java</p>
 * <p>Description: 人员 Home 接口</p>
 */
public interface SysPersonnelHome extends SysPersonnel {
    /**
     * 获取人员代码
     * @param prsnlId BigDecimal
     * @return String
     * @throws Exception
     */
    @TxMode(0)
    public String getCode(BigDecimal prsnlId) throws Exception;

    /**
     * 获取人员标识
     * @param prsnlCode String
     * @return BigDecimal
     * @throws Exception
     */
    @TxMode(0)
    public BigDecimal getId(String prsnlCode) throws Exception;
}
