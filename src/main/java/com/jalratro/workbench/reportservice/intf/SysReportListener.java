package com.jalratro.workbench.reportservice.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.util.HashMap;

/**
 * 
 * 报表站接口
 * 
 */
public interface SysReportListener {
	/**
	 * 往报表站上传报表
	 * 
	 * @param type
	 *            报表类型
	 * @param rpeExecParams
	 *            报表执行参数
	 * @param report
	 *            报表数据
	 * @param result
	 *            结果对象
	 * @return 是否处理成功
	 * @throws RemoteException
	 *             远程异常
	 */
	@TxMode(0)
	boolean post(String type, HashMap<String, Object> rpeExecParams, Object report,
			VariantHolder<String> result) throws RemoteException;
}
