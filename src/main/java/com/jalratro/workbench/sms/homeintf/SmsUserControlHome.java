package com.jalratro.workbench.sms.homeintf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.workbench.sms.intf.SmsUserControl;

import java.math.BigDecimal;

/**
 * 用户短信控制信息接口定义
 * 
 */
public interface SmsUserControlHome extends SmsUserControl {
	/**
	 * 消耗短信条数
	 * 
	 * @param unitId
	 *            机构标识
	 * @param userId
	 *            用户标识
	 * @param count
	 *            要消耗的条数
	 * @param errorHolder
	 *            异常信息
	 * @return 成功则返回true，否则返回false
	 */
	@TxMode(1)
	public boolean consume(BigDecimal unitId, BigDecimal userId, int count,
			VariantHolder<String> errorHolder);
}
