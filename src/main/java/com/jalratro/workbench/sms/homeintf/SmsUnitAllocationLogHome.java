package com.jalratro.workbench.sms.homeintf;

import com.jalratro.econnect.plant.TxMode;
import com.jalratro.workbench.sms.intf.SmsUnitAllocationLog;

import java.math.BigDecimal;

/**
 * 机构短信分配日志接口定义
 * 
 */
public interface SmsUnitAllocationLogHome extends SmsUnitAllocationLog {
	/**
	 * 记录日志
	 * 
	 * @param unitId
	 *            机构标识
	 * @param count
	 *            分配条数
	 * @throws Exception
	 *             操作失败
	 */
	@TxMode(1)
	public void log(BigDecimal unitId, int count) throws Exception;
}
