package com.jalratro.workbench.reportservice.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.util.HashMap;

/**
 * 
 * 报表生成接口
 * 
 */
public interface SysReportHtmlGenerator {
	/**
	 * 生成报表
	 * 
	 * @param rpeExecParams
	 *            报表执行参数
	 * @param rpeData
	 *            报表数据
	 * @param switches
	 *            报表开关
	 * @param reportData
	 *            报表数据
	 * @param message
	 *            结果信息
	 * @return 是否处理成功
	 * @throws RemoteException
	 *             远程异常
	 */
	@TxMode(0)
	boolean generate(HashMap<String, Object> rpeExecParams, Object rpeData,
			HashMap<String, String> switches,
			VariantHolder<String[][]> reportData,
			VariantHolder<HashMap<String, String>> outputInfo,
			VariantHolder<String> message) throws RemoteException;
}
