package com.jalratro.workbench.sms.homeintf;

import com.jalratro.econnect.plant.TxMode;
import com.jalratro.workbench.sms.intf.SmsUserAllocationLog;

import java.math.BigDecimal;

/**
 * 用户短信分配信息接口定义
 * 
 */
public interface SmsUserAllocationLogHome extends SmsUserAllocationLog {
	/**
	 * 记录日志
	 * 
	 * @param unitId
	 *            机构标识
	 * @param userId
	 *            用户标识
	 * @param count
	 *            被分配的条数
	 * @throws Exception
	 *             操作失败
	 */
	@TxMode(1)
	public void log(BigDecimal unitId, BigDecimal userId, int count)
			throws Exception;
}
