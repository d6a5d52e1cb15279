package com.jalratro.workbench.sms.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.util.HashMap;

/**
 * 待发短信信息接口定义
 * 
 */
public interface SmsQueue extends EntityListable {
	/**
	 * 寄发短信
	 * 
	 * @param values
	 *            值映射表<br>
	 *            <br>
	 *            值映射表声明如下（以下定义中已去掉最外层的大括号，保留内部所有开发者需要关心的内容。如有需要，您在传入前时再加上即可）：<br>
	 *            {<br>
	 *            &nbsp;&nbsp;&nbsp;&nbsp;"unit_id": 机构标识,<br>
	 *            &nbsp;&nbsp;&nbsp;&nbsp;"sndr_id": 发送者标识,<br>
	 *            &nbsp;&nbsp;&nbsp;&nbsp;"to_num": 接收者号码,<br>
	 *            &nbsp;&nbsp;&nbsp;&nbsp;"content": 发送内容<br>
	 *            }<br>
	 *            <br>
	 *            字段定义，含义及取值范围：<br>
	 *            <br>
	 *            "unit_id": 机构标识，SYS_UNIT.UNIT_ID<br>
	 *            <br>
	 *            "sndr_id": 发送者标识，SMS_QUEUE.SNDR_ID，为空则会根据"unit_id"在SYS_DOMAIN中查找该机构对应的超级管理员帐号标识<br>
	 *            <br>
	 *            "to_num": 接收者号码，SMS_QUEUE.TO_NUM，多个号码以;分隔，当号码以SMS:<br>
	 *            开头则表示普通短信，EMAIL:表示要发到Email，FAX:表示要发到传真机<br>
	 *            <br>
	 *            "content": 发送内容，SMS_QUEUE.CONTENT<br>
	 * @param resultHolder
	 *            目标标识<br>
	 *            <br>
	 *            目标标识声明如下（以下定义中已去掉最外层的大括号，保留内部所有开发者需要关心的内容。如有需要，您在读取后时再加上即可）：<br>
	 *            {<br>
	 *            &nbsp;&nbsp;&nbsp;&nbsp;"unit_id": 机构标识,<br>
	 *            &nbsp;&nbsp;&nbsp;&nbsp;"sms_id": 短信标识<br>
	 *            }<br>
	 *            <br>
	 *            字段定义，含义及取值范围：<br>
	 *            <br>
	 *            "unit_id": 机构标识，SYS_UNIT.UNIT_ID<br>
	 *            <br>
	 *            "sms_id": 短信标识，SMS_QUEUE.SMS_ID
	 * @param errorHolder
	 *            异常信息
	 * @return 成功则返回true，否则返回false
	 * @throws RemoteException
	 *             方法调用异常
	 */
	@TxMode(2)
	public boolean post(HashMap<String, Object> values,
			VariantHolder<Object> resultHolder, VariantHolder<String> errorHolder)
			throws RemoteException;

	/**
	 * 发送待发短信
	 * 
	 * @param criteria
	 *            定位信息<br>
	 *            <br>
	 *            定位信息声明如下（以下定义中已去掉最外层的大括号，保留内部所有开发者需要关心的内容。如有需要，您在传入前时再加上即可）：<br>
	 *            {<br>
	 *            &nbsp;&nbsp;&nbsp;&nbsp;"unit_id": 机构标识,<br>
	 *            &nbsp;&nbsp;&nbsp;&nbsp;"sms_id": 短信标识<br>
	 *            }<br>
	 *            <br>
	 *            字段定义，含义及取值范围：<br>
	 *            <br>
	 *            "unit_id": 机构标识，SYS_UNIT.UNIT_ID<br>
	 *            <br>
	 *            "sms_id": 短信标识，SMS_QUEUE.SMS_ID
	 * @param errorHolder
	 *            异常信息
	 * @return 成功则返回true，否则返回false
	 * @throws RemoteException
	 *             方法调用异常
	 */
	@TxMode(2)
	public boolean send(Object criteria, VariantHolder<String> errorHolder)
			throws RemoteException;
}
