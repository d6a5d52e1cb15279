/*
 * Stores outgoing messages in SMS_QUEUE and later delivers them through configured gateways,
 * charging each sender's quota through SmsUserControlHome. post works out the charge when it
 * queues a message: recipients with the SMS type or no type, multiplied by the number of parts.
 * send delivers a queued row, logs it to SMS_LOG, deletes it, and refunds the parts for SMS
 * numbers that failed. list feeds the scheduled task, which passes each row's UNIT_ID and SMS_ID
 * back to send as a two-element array. Gateway connections are cached in the shared
 * SmsWaiter.gateways map.
 */
package com.jalratro.workbench.sms.waiter;

import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.device.SmsGateway;
import com.jalratro.workbench.device.SmsGatewayFactory;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.sms.homeintf.SmsQueueHome;
import com.jalratro.workbench.sms.homeintf.SmsUserControlHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * 待发短信信息服务接口实现
 * 
 */
public class SmsQueueWaiter implements SmsQueueHome {
	/**
	 * Loaded once per class from the package's Res bundle; it supplies the missing-gateway
	 * message.
	 */
	private static final ResourceBundle messages = ResourceBundle
			.getBundle(SmsQueueWaiter.class.getPackage().getName() + ".Res");

	private static final String listSql = "SELECT UNIT_ID, SMS_ID, SNDR_ID, TO_NUM, CONTENT FROM SMS_QUEUE";

	@Override
	public boolean list(Object criteria, VariantHolder<Object> recordSetHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			RecordSet recordSet = (RecordSet) recordSetHolder.value;

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// The caller's criteria, such as the task's bound condition, are merged into this base
			// query, and "UNIT_ID, SMS_ID" is passed as the column list argument.
			ProvideHelper.composeSql(ns, listSql, "", "", "", "UNIT_ID, SMS_ID",
					criteria, null);

			RecordSetHelper.loadFromResultSet(ns.executeQuery(), recordSet);

			ns.close();

			// Rows are appended to the RecordSet the caller put in the holder, and no new one is
			// created.
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);

			return false;
		}
	}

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
	 */
	@Override
	public boolean post(HashMap<String, Object> values,
			VariantHolder<Object> resultHolder, VariantHolder<String> errorHolder) {
		try {
			// The values map is read with upper-case keys.
			BigDecimal unitId = (BigDecimal) values.get("UNIT_ID");
			BigDecimal senderId = (BigDecimal) values.get("SNDR_ID");
			String toNum = (String) values.get("TO_NUM");
			String content = (String) values.get("CONTENT");

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			// With no sender given, the domain's SA_ID for the unit is used; if the unit has no
			// SYS_DOMAIN row, senderId stays null.
			if (senderId == null) {
				ns.prepare("SELECT SA_ID FROM SYS_DOMAIN WHERE UNIT_ID = :UNIT_ID");
				ns.setBigDecimal("UNIT_ID", unitId);

				ResultSet rs = ns.executeQuery();

				if (rs.next()) {
					senderId = rs.getBigDecimal("SA_ID");
				}

				rs.close();
			}

			SysParameterHome sysParameter = (SysParameterHome) WaiterFactory
					.getWaiter(SysParameterHome.class);

			// -1 marks an unset or unparsable SMS_MAX_LENGTH, and then every message counts as one
			// part.
			int smsLength = -1;
			try {
				smsLength = Integer.parseInt(sysParameter
						.getValue("SMS_MAX_LENGTH"));
			} catch (Exception e) {
			}
			int partCount = 1;
			if (smsLength > 0 && content != null && content.length() > 0) {
				// Ceiling division: a 150-character content with a limit of 70 gives 150/70 = 2,
				// plus 1 for the remainder 10, which is 3 parts.
				partCount = content.length() / smsLength
						+ (content.length() % smsLength == 0 ? 0 : 1);
			}

			ArrayList<String> numList = new ArrayList<String>();
			String startSmsTag = "";
			int smsCount = 0;
			for (String toNumStr : toNum.split(";")) {
				String num = toNumStr.trim();
				String type = null;

				// A "TYPE:number" entry takes its prefix as the type, and a bare number counts as
				// SMS; with "SMS:138;EMAIL:a@b;139", smsCount becomes 2.
				if (num.split(":").length > 1) {
					type = num.split(":")[0];
					num = num.split(":")[1];
				} else {
					type = "SMS";
				}

				if (type.equals("SMS")) {
					++smsCount;
				}

				// numList is filled here but never read later in post; only smsCount affects the
				// charge.
				if (num.length() > 0) {
					numList.add(num);
				}
			}

			// Only SMS-type numbers are charged: with 2 such numbers and 3 parts, 6 are consumed.
			// This happens before the insert, so a quota failure leaves no queue row.
			if (!((SmsUserControlHome) WaiterFactory
					.getWaiter(SmsUserControlHome.class)).consume(unitId,
					senderId, smsCount * partCount, errorHolder)) {
				throw new Exception(errorHolder.value);
			}

			// The new SMS_ID is taken from the per-unit reference number sequence and returned
			// with unitId, in the same {unitId, smsId} order that send expects.
			BigDecimal id = (BigDecimal) ((SysRefNumberHome) WaiterFactory
					.getWaiter(SysRefNumberHome.class)).fetch("SMS_ID",
					unitId, 1);

			ns.prepare("INSERT INTO SMS_QUEUE (UNIT_ID, SMS_ID, SNDR_ID, TO_NUM, CONTENT) VALUES (:UNIT_ID, :SMS_ID, :SNDR_ID, :TO_NUM, :CONTENT)");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setBigDecimal("SMS_ID", id);
			ns.setBigDecimal("SNDR_ID", senderId);
			ns.setString("TO_NUM", toNum);
			ns.setString("CONTENT", content);
			ns.executeUpdate();

			if (resultHolder != null) {
				resultHolder.value = new Object[] { unitId, id };
			}

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			// Any failure after consumption, including a failed insert, marks the current
			// transaction for rollback.
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * 发送待发短信
	 */
	@Override
	public boolean send(Object ids, VariantHolder<String> errorHolder) {
		try {
			// ids must be an Object[] of {UNIT_ID, SMS_ID}, as SmsQueueTask builds it.
			BigDecimal unitId = (BigDecimal) ((Object[]) ids)[0];
			BigDecimal smsId = (BigDecimal) ((Object[]) ids)[1];

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			int successCount = 0, failureCount = 0, consumed = 0;
			String successNums = "", failureNums = "";

			// The left join keeps the queue row even when the unit has no domain, and then
			// DOMAIN_ID is null.
			ns.prepare("SELECT B.DOMAIN_ID, A.SNDR_ID, A.TO_NUM, A.CONTENT FROM SMS_QUEUE A LEFT OUTER JOIN SYS_DOMAIN B ON (A.UNIT_ID = B.UNIT_ID) WHERE A.UNIT_ID = :UNIT_ID AND A.SMS_ID = :SMS_ID");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setBigDecimal("SMS_ID", smsId);

			ResultSet rs = ns.executeQuery();

			String domainId = null;
			BigDecimal senderId = null;
			String toNum = null;
			String content = null;
			boolean hasData = false;

			if (rs.next()) {
				hasData = true;

				domainId = rs.getString("DOMAIN_ID");
				senderId = rs.getBigDecimal("SNDR_ID");
				toNum = rs.getString("TO_NUM");
				content = rs.getString("CONTENT");
			}

			rs.close();

			// A row that is already gone counts as success and nothing is sent.
			if (hasData) {
				// Owner, domain and user are registered on the session context before any system
				// parameters are read.
				WaiterFactory.getSession().getContext()
						.registerTopic("OWNER_ID", unitId);
				WaiterFactory.getSession().getContext()
						.registerTopic("DOMAIN_ID", domainId);
				WaiterFactory.getSession().getContext()
						.registerTopic("USER_ID", senderId);

				SysInformationHome sysInformation = (SysInformationHome) WaiterFactory
						.getWaiter(SysInformationHome.class);
				SysParameterHome sysParameter = (SysParameterHome) WaiterFactory
						.getWaiter(SysParameterHome.class);

				HashMap<String, Object> env = new HashMap<String, Object>();
				env.put("OWNER_ID", unitId);

				// 号码类型到网关名称的映射
				HashMap<String, String> gatewayNames = new HashMap<String, String>();
				// SMS_GATEWAY is read per owner and has entries such as "SMS=g1;EMAIL=g2"; an
				// entry without "=" becomes the gateway for the SMS type.
				for (String gateway : sysParameter.getValueByEnv("SMS_GATEWAY",
						env).split(";")) {
					String[] gatewayArray = gateway.split("=");
					if (gatewayArray.length >= 2) {
						gatewayNames.put(gatewayArray[0], gatewayArray[1]);
					} else {
						gatewayNames.put("SMS", gateway);
					}
				}

				int smsLength = -1;
				try {
					smsLength = Integer.parseInt(sysParameter
							.getValue("SMS_MAX_LENGTH"));
				} catch (Exception e) {
				}
				int partCount = 1;
				if (smsLength > 0 && content != null && content.length() > 0) {
					partCount = content.length() / smsLength
							+ (content.length() % smsLength == 0 ? 0 : 1);
				}

				ArrayList<String> numList = new ArrayList<String>();
				for (String num : toNum.split(";")) {
					num = num.trim();

					if (num.length() > 0) {
						numList.add(num);
					}
				}

				String type;
				String gatewayName;
				// Every number's gateway is checked before any is sent, so a missing mapping
				// aborts with nothing delivered and nothing charged or logged.
				for (String num : numList) {
					type = num.split(":").length > 1 ? num.split(":")[0] : "SMS";
					gatewayName = gatewayNames.get(type);
					if (gatewayName == null || gatewayName.length() == 0) {
						throw new Exception(
								messages.getString("MSG_SMS_GATEWAY_HAS_NOT_BEEN_SPECIFIED"));
					}
				}
				for (String num : numList) {
					type = null;

					if (num.split(":").length > 1) {
						type = num.split(":")[0];
						num = num.split(":")[1];
					} else {
						type = "SMS";
					}

					gatewayName = gatewayNames.get(type);

					if (gatewayName == null || gatewayName.length() == 0) {
						throw new Exception(
								messages.getString("MSG_SMS_GATEWAY_HAS_NOT_BEEN_SPECIFIED"));
					}

					SmsGateway gateway;
					// Locking the shared map makes each gateway get created and connected once,
					// and the connection is reused across calls and threads.
					synchronized (SmsWaiter.gateways) {
						gateway = SmsWaiter.gateways.get(gatewayName);

						if (gateway == null) {
							gateway = SmsGatewayFactory.getDevice(gatewayName);
							gateway.connect();
							SmsWaiter.gateways.put(gatewayName, gateway);
						}
					}

					if (gateway.send(num, content, errorHolder)) {
						successNums += num + ";";
						++successCount;
					} else {
						// Failed SMS-type numbers are counted so that their parts can be refunded,
						// since post charged only that type.
						if (type.equals("SMS")) {
							++consumed;
						}
						failureNums += num + ";";
						++failureCount;
						
						System.out.println(errorHolder.value);
					}
				}

				// The trailing ";" is removed, so "138;139;" becomes "138;139".
				if (successNums.length() > 0) {
					successNums = successNums.substring(0,
							successNums.length() - 1);
				}
				if (failureNums.length() > 0) {
					failureNums = failureNums.substring(0,
							failureNums.length() - 1);
				}

				// The log row and the queue deletion happen only if at least one number succeeded.
				// When all fail, the row stays queued for a retry, and the refund below is skipped
				// too, so the charge is kept. Counts are multiplied by partCount, so one success
				// with 3 parts logs 3.
				if (successCount > 0) {
					ns.prepare("INSERT INTO SMS_LOG (UNIT_ID, SMS_ID, SNDR_ID, TO_NUM, CONTENT, SENT, SENT_TIME, SUCCESS_NUM, SUCCESS_CNT, FAILED_NUM, FAILED_CNT, DELETED) VALUES (:UNIT_ID, :SMS_ID, :SNDR_ID, :TO_NUM, :CONTENT, :SENT, :SENT_TIME, :SUCCESS_NUM, :SUCCESS_CNT, :FAILED_NUM, :FAILED_CNT, :DELETED)");
					ns.setBigDecimal("UNIT_ID", unitId);
					ns.setBigDecimal("SMS_ID", smsId);
					ns.setBigDecimal("SNDR_ID", senderId);
					ns.setString("TO_NUM", toNum);
					ns.setString("CONTENT", content);
					ns.setString("SENT", "T");
					ns.setTimestamp("SENT_TIME",
							new Timestamp(sysInformation.now().getTime()));
					ns.setString("SUCCESS_NUM", successNums);
					ns.setBigDecimal("SUCCESS_CNT",
							new BigDecimal(successCount * partCount));
					ns.setString("FAILED_NUM", failureNums);
					ns.setBigDecimal("FAILED_CNT",
							new BigDecimal(failureCount * partCount));
					ns.setString("DELETED", "T");
					ns.executeUpdate();

					ns.prepare("DELETE FROM SMS_QUEUE WHERE UNIT_ID = :UNIT_ID AND SMS_ID = :SMS_ID");
					ns.setBigDecimal("UNIT_ID", unitId);
					ns.setBigDecimal("SMS_ID", smsId);
					ns.executeUpdate();
				}

				// 退还发送失败的短信条数
				if (successCount > 0 && consumed > 0) {
					((SmsUserControlHome) WaiterFactory
							.getWaiter(SmsUserControlHome.class)).consume(
							unitId, senderId, -consumed * partCount, errorHolder);
				}
			}

			ns.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			// The rollback mark also covers a gateway exception raised partway through the loop,
			// after some numbers may already have gone out.
			TxUnit.setRollback();

			return false;
		}
	}
}
