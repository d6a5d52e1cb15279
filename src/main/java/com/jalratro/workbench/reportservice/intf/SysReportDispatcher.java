package com.jalratro.workbench.reportservice.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.util.HashMap;

/**
 * 
 * 报表分派器接口
 * 
 */
public interface SysReportDispatcher {
	/**
	 * 分派报表
	 * 
	 * @param machineId
	 *            机器标识
	 * @param reportType
	 *            报表类型
	 * @param rpeExecParams
	 *            报表执行参数
	 * @param rpeData
	 *            报表数据
	 * @param localOnly
	 *            只分派本机否
	 * @param jobCount
	 *            队列任务数
	 * @param message
	 *            结果信息
	 * @return 是否处理成功
	 * @throws RemoteException
	 *             远程异常
	 */
	@TxMode(0)
	boolean dispatch(java.lang.String machineId, java.lang.String reportType,
			HashMap<String, Object> rpeExecParams, java.lang.Object rpeData,
			boolean localOnly, VariantHolder<Integer> jobCount,
			VariantHolder<java.lang.String> message) throws RemoteException;
}
