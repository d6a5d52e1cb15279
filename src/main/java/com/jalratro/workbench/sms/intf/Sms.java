package com.jalratro.workbench.sms.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * 短信服务接口定义
 * 
 */
public interface Sms extends EntityWaiter {
	/**
	 * 发送短信
	 * 
	 * @param criteria
	 *            定位信息<br>
	 *            <br>
	 *            定位信息声明如下（以下定义中已去掉最外层的大括号，保留内部所有开发者需要关心的内容。如有需要，您在传入前时再加上即可）：<br>
	 *            {<br>
	 *            &nbsp;&nbsp;&nbsp;&nbsp;"sa_id": 帐号标识,<br>
	 *            &nbsp;&nbsp;&nbsp;&nbsp;"sndr_id": 发送者标识,<br>
	 *            &nbsp;&nbsp;&nbsp;&nbsp;"sms": [<br>
	 *            &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;[<br>
	 *            &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;手机号码,<br>
	 *            &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;发送内容<br>
	 *            &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;]<br>
	 *            &nbsp;&nbsp;&nbsp;&nbsp;]<br>
	 *            }<br>
	 *            <br>
	 *            字段定义，含义及取值范围：<br>
	 *            <br>
	 *            "sa_id": 帐号标识，SYS_ACCOUNT.SA_ID<br>
	 *            <br>
	 *            "sndr_id": 发送者标识，用于短信发送时标识发送者，适用SMS_LOG.SNDR_ID<br>
	 *            <br>
	 *            "sms": 短信部分<br>
	 *            <br>
	 *            [<br>
	 *            &nbsp;&nbsp;&nbsp;&nbsp;手机号码, VARCHAR2, 必填<br>
	 *            &nbsp;&nbsp;&nbsp;&nbsp;发送内容, VARCHAR2, 必填<br>
	 *            ]<br>
	 * @param resultHolder
	 *            目标标识<br>
	 *            <br>
	 *            目标标识声明如下（以下定义中已去掉最外层的大括号，保留内部所有开发者需要关心的内容。如有需要，您在读取后时再加上即可）：<br>
	 *            {<br>
	 *            &nbsp;&nbsp;&nbsp;&nbsp;"unit_id": 机构标识,<br>
	 *            &nbsp;&nbsp;&nbsp;&nbsp;"sms_id": 短信标识,<br>
	 *            }<br>
	 *            <br>
	 *            字段定义，含义及取值范围：<br>
	 *            <br>
	 *            "unit_id": 机构标识，SYS_UNIT.UNIT_ID<br>
	 *            <br>
	 *            "sms_id": 短信标识，SMS_QUEUE.SMS_ID<br>
	 * @param errorHolder
	 *            异常信息
	 * @return 成功则返回true，否则返回false
	 * @throws RemoteException
	 *             方法调用异常
	 */
	@TxMode(1)
	public boolean send(Object criteria, VariantHolder<Object> resultHolder,
			VariantHolder<String> errorHolder) throws RemoteException;

	/**
	 * 返回数据列表
	 * 
	 * @param condition
	 *            查询条件
	 * @param criteria
	 *            定位信息
	 * @param recordSetHolder
	 *            服务前为空，服务后为RecordSet类型的记录集
	 * @param errorHolder
	 *            异常信息
	 * @return 成功则返回true，否则返回false
	 * @throws RemoteException
	 *             方法调用异常
	 */
	@TxMode(0)
	public boolean listEx(String condition, Object criteria,
			VariantHolder<Object> recordSetHolder,
			VariantHolder<String> errorHolder) throws RemoteException;

	/**
	 * 重置网关状态
	 * 
	 * @param errorHolder
	 *            异常信息
	 * @return 成功则返回true，否则返回false
	 * @throws RemoteException
	 *             方法调用异常
	 */
	@TxMode(0)
	public boolean resetGateway(VariantHolder<String> errorHolder)
			throws RemoteException;
}
