/*
 * Stores, lists and dispatches text messages kept in the SMS_LOG table, joined with unit and
 * personnel rows for display. Gateway devices are shared process-wide in a static map keyed by
 * gateway name. The map is filled at class load for configurations marked auto_start and lazily
 * inside send, and resetGateway empties it. add always saves a record with SENT set to "F" and,
 * when the caller asked for sending, calls send, which claims the unsent row, charges quota, sends
 * to each recipient, writes the outcome and refunds failed SMS quota. Failures go into the error
 * holder, and the mutating methods also mark the transaction for rollback.
 */
package com.jalratro.workbench.sms.waiter;

import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.LaunchPath;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.device.SmsGateway;
import com.jalratro.workbench.device.SmsGatewayFactory;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.sms.homeintf.SmsHome;
import com.jalratro.workbench.sms.homeintf.SmsUserControlHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.ResourceBundle;

public class SmsWaiter implements SmsHome {
	/**
	 * Message texts for thrown errors come from a bundle named after this package plus ".Res".
	 */
	private static final ResourceBundle messageBundle = ResourceBundle.getBundle(SmsWaiter.class.getPackage().getName()+"."+"Res");
	/**
	 * Callers append a WHERE clause or pass this to composeSql; its selected column names are the
	 * keys used in fieldAliases below.
	 */
	private static final String baseSelectSql = "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.SMS_ID, A.SNDR_ID "+
	", C.PRSNL_CODE AS SNDR_CODE, C.FULL_NAME AS SNDR_NAME, A.TO_NUM, A.CONTENT, A.SENT, A.SENT_TIME, A.SUCCESS_NUM"+
	", A.SUCCESS_CNT, A.FAILED_NUM, A.FAILED_CNT FROM ((SMS_LOG A INNER JOIN SYS_UNIT B ON ( A.UNIT_ID = B.UNIT_ID))"+
	" INNER JOIN SYS_PRSNL C ON (A.SNDR_ID = C.PRSNL_ID)) ";
	/**
	 * Access from send and resetGateway is synchronized on this map; the static initializer fills
	 * it during class initialization without locking.
	 */
	public static HashMap<String, SmsGateway> gateways = new HashMap<String, SmsGateway>();

	static{
		// Any exception ends the startup loop silently; gateways already put in the map stay
		// connected.
		try{
			ArrayList<String> listGateways = new ArrayList<String>();
			Properties prop = new Properties();
			
			// Each configuration file ending in ".sms" describes one gateway, and the gateway name
			// is the file name minus that four-character suffix, e.g. "modem.sms" gives "modem".
			String[] files = LaunchPath.listFileNames(".sms");
			for(String file:files){
				// Cleared for each file so an auto_start value from a previous file cannot carry
				// over to one that lacks the key or fails to load.
				prop.clear();
				InputStream in = ResourceLocater.loadStream(file);
				if(in != null){
					prop.load(in);
					in.close();
				}
				if(BoolStr.getBoolean(prop.getProperty("auto_start"))){
					listGateways.add(file.substring(0, file.length()-4));
				}
			}
			
			for(int i=0; i<listGateways.size(); i++){
				String gateway = listGateways.get(i);
				// A name already in the map is not connected a second time.
				SmsGateway sms = gateways.get(gateway);
				if(sms == null){
					SmsGateway newSms = SmsGatewayFactory.getDevice(gateway);
					newSms.connect();
					gateways.put(gateway, newSms);
				}
			}
		}catch(Exception e){
		}
	}
	
	@Override
	public boolean get(Object key, VariantHolder<Object> data,
			VariantHolder<String> error) throws RemoteException {
		try {
			// A null holder means the caller only wants to know whether the row exists; an empty
			// holder gets a fresh record set.
			if (data != null && data.value == null) {
				data.value = (Object) new TransientRecordSet();
			}
			RecordSet rs = data != null ? (RecordSet) data.value : null;

			Connection db = TxUnit.getConnection();
			NamedStatement stmt = new NamedStatement(db);
			String sql = baseSelectSql + "WHERE A.UNIT_ID = :UNIT_ID AND A.SMS_ID = :SMS_ID";

			stmt.prepare(sql);

			// The key is an Object[] of {unit id, SMS id}, both BigDecimal.
			stmt.setBigDecimal("UNIT_ID", (BigDecimal) ((Object[]) key)[0]);
			stmt.setBigDecimal("SMS_ID", (BigDecimal) ((Object[]) key)[1]);

			ResultSet rst = stmt.executeQuery();
			boolean result;
			// With a record set, success means at least one matching row was loaded; without one,
			// it means the result set has a first row.
			if (rs != null) {
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
				result = (rs.recordCount() > 0);
			} else {
				result = rst.next();
				rst.close();
			}

			stmt.close();

			return result;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	@Override
	public boolean getStructure(VariantHolder<Object> data,
			VariantHolder<String> error) throws RemoteException {
		try {
			
			// The condition 1 = 2 matches nothing, so only the column layout of the base select is
			// loaded into the record set.
			if (data.value == null) {
				data.value = (Object) new TransientRecordSet();
			}
			RecordSet rs = (RecordSet) data.value;
			
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			String sql = baseSelectSql + " WHERE 1 = 2";
			stmt.prepare(sql);
			
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
			
			stmt.close();
			
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			return false;
		}
	}

	@Override
	public boolean list(Object key, VariantHolder<Object> data,
			VariantHolder<String> error) throws RemoteException {
		try {
			SysUserPaHome userPaHome = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);

			// Viewing requires the SMS_HISTORY_VIEW permission; the validation message is rethrown
			// and ends up in error with a false result.
			if (!userPaHome.validate(null, "SMS_HISTORY_VIEW",
					Global.UNKNOWN_ID, error))
				throw new Exception(error.value);
			
			// Maps the client-facing column names to qualified columns of the joined query so
			// criteria in key can be translated, e.g. SNDR_NAME becomes C.FULL_NAME.
			HashMap fieldAliases = new HashMap();
			fieldAliases.put("UNIT_ID", "A.UNIT_ID");
			fieldAliases.put("UNIT_CODE", "B.UNIT_CODE");
			fieldAliases.put("UNIT_NAME", "B.UNIT_NAME");
			fieldAliases.put("SMS_ID", "A.SMS_ID");
			fieldAliases.put("SNDR_ID", "A.SNDR_ID");
			fieldAliases.put("SNDR_CODE", "C.PRSNL_CODE");
			fieldAliases.put("SNDR_NAME", "C.FULL_NAME");
			fieldAliases.put("TO_NUM", "A.TO_NUM");
			fieldAliases.put("CONTENT", "A.CONTENT");
			fieldAliases.put("SENT", "A.SENT");
			fieldAliases.put("SENT_TIME", "A.SENT_TIME");
			fieldAliases.put("SUCCESS_NUM", "A.SUCCESS_NUM");
			fieldAliases.put("SUCCESS_CNT", "A.SUCCESS_CNT");
			fieldAliases.put("FAILED_NUM", "A.FAILED_NUM");
			fieldAliases.put("FAILED_CNT", "A.FAILED_CNT");
			
			RecordSet rs = (RecordSet) data.value;
			Connection db = TxUnit.getConnection();
			NamedStatement stmt = new NamedStatement(db);
			// Only rows with DELETED = "F" are listed, so soft-deleted history stays hidden.
			ProvideHelper.composeSql(stmt, baseSelectSql, "A.DELETED = :DELETED ", "", "", "A.SENT_TIME", key,
					fieldAliases);
			stmt.setString("DELETED", "F");

			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
			stmt.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			return false;
		}
	}

	@Override
	public boolean add(Object pkey, Object data, VariantHolder<Object> outPkey, VariantHolder<Object> outData,
			VariantHolder<String> error) throws RemoteException {
		try {
			// Unit and user come from the session context topics OWNER_ID and USER_ID.
			BigDecimal unitId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			BigDecimal userId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("USER_ID");
			DeltaRecordSet rs = (DeltaRecordSet) data;

			// A service link or a session without a user skips the permission check; then the unit
			// falls back to pkey[0] and the sender to the record's own SNDR_ID.
			if (WaiterFactory.getSession().isServiceLink() || userId == null) {
				if (unitId == null && pkey != null)
					unitId = (BigDecimal) ((Object[]) pkey)[0];
				if (userId == null)
					userId = rs.getNewRecord(0).getField("SNDR_ID").getNumber();
			} else {
				SysUserPaHome userPaHome = (SysUserPaHome) WaiterFactory
						.getWaiter(SysUserPaHome.class);

				if (!userPaHome.validate(null, "SMS_SEND", Global.UNKNOWN_ID,
						error))
					throw new Exception(error.value);
			}

			ResolveHelper rh = new ResolveHelper();
			rh.db = TxUnit.getConnection();
			rh.table = "SMS_LOG";

			// Takes one new SMS_ID from the unit's reference number sequence; together with unitId
			// it forms the returned key.
			BigDecimal smsId = (BigDecimal) ((SysRefNumberHome) WaiterFactory
					.getWaiter(SysRefNumberHome.class)).fetch("SMS_ID", unitId,
					1);

			SysInformationHome infoHome = (SysInformationHome) WaiterFactory
					.getWaiter(SysInformationHome.class);

			outPkey.value = new Object[2];
			((Object[]) outPkey.value)[0] = unitId;
			((Object[]) outPkey.value)[1] = smsId;
			// The client's SENT value is read before it is overwritten and only serves as the
			// "send now" request; the stored row always starts unsent so send can claim it.
			boolean send = BoolStr.getBoolean(rs.getNewRecord(0).getField(
					"SENT").getString());
			rs.getNewRecord(0).getField("SNDR_ID").setNumber(userId);
			rs.getNewRecord(0).getField("SENT").setString("F");
			rs.getNewRecord(0).getField("SUCCESS_CNT").setNumber(
					BigDecimal.ZERO);
			rs.getNewRecord(0).getField("FAILED_CNT").setNumber(BigDecimal.ZERO);
			// SENT_TIME starts as the server's current time; send later overwrites it with the
			// dispatch time.
			rs.getNewRecord(0).getField("SENT_TIME").setTime(infoHome.now());

			// Key columns are supplied as foreign key values and DELETED is initialized to "F" so
			// the row appears in listings.
			rh.foreignKeyValues = new HashMap();
			rh.foreignKeyValues.put("UNIT_ID", unitId);
			rh.foreignKeyValues.put("SMS_ID", smsId);
			rh.initValues = new HashMap();
			rh.initValues.put("DELETED", "F");
			rh.save(rs);
			
			// Sending goes through the waiter factory with the new key; a failure throws, and the
			// rollback in the catch also undoes the insert.
			if(send && !((SmsHome)WaiterFactory.getWaiter(SmsHome.class)).send(outPkey.value, outData, error))
				throw new Exception(error.value);
			
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	@Override
	public boolean modify(Object pkey, Object data, VariantHolder<Object> outPkey,
			VariantHolder<Object> outData, VariantHolder<String> error)
			throws RemoteException {
		try {
			SysUserPaHome userPaHome = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!userPaHome.validate(null, "SMS_SEND", Global.UNKNOWN_ID, error))
				throw new Exception(error.value);

			// The key does not change on modify, so it is returned as given.
			outPkey.value = pkey;
			BigDecimal unitId = (BigDecimal) ((Object[]) pkey)[0];
			BigDecimal smsId = (BigDecimal) ((Object[]) pkey)[1];

			ResolveHelper rh = new ResolveHelper();
			rh.db = TxUnit.getConnection();
			rh.table = "SMS_LOG";
			rh.option = 4;
			
			// Key, sender, time, send state and deletion columns are passed as omitFields for this
			// save.
			rh.omitFields = new String[] { "UNIT_ID","SMS_ID","SNDR_ID", "SENT_TIME", "SENT", "DELETED" };
			DeltaRecordSet rs = (DeltaRecordSet) data;
			rh.foreignKeyValues = new HashMap();
			rh.foreignKeyValues.put("UNIT_ID", unitId);
			rh.foreignKeyValues.put("SMS_ID", smsId);
			rh.save(rs);

			// When the caller wants output, the saved changes are copied into a new delta record
			// set.
			if (outData != null) {
				DeltaRecordSet r2 = new DeltaRecordSet();
				RecordSetHelper.saveToDeltaRecordSet(rs, r2);
				outData.value = (Object) r2;
			}

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	@Override
	public boolean remove(Object key, VariantHolder<String> error) throws RemoteException {
		try {
			SysUserPaHome userPaHome = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!userPaHome.validate(null, "SMS_SEND", Global.UNKNOWN_ID, error))
				throw new Exception(error.value);

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// A sent message is only marked DELETED = "T" so its delivery history remains; when no
			// sent row matches, the row is removed by key instead.
			String sql = "UPDATE SMS_LOG SET DELETED = :DELETED"
					+ "\tWHERE UNIT_ID = :UNIT_ID AND SMS_ID = :SMS_ID AND SENT = :SENT";

			stmt.prepare(sql);

			stmt.setBigDecimal("UNIT_ID", (BigDecimal) ((Object[]) key)[0]);
			stmt.setBigDecimal("SMS_ID", (BigDecimal) ((Object[]) key)[1]);
			stmt.setString("SENT", "T");
			stmt.setString("DELETED", "T");
			
			// Zero updated rows covers both an unsent message and a key that does not exist.
			if(stmt.executeUpdate() == 0){
				ResolveHelper rh = new ResolveHelper();
				rh.db = TxUnit.getConnection();
				rh.table = "SMS_LOG";
				rh.foreignKeyValues = new HashMap();
				rh.foreignKeyValues.put("UNIT_ID", (BigDecimal) ((Object[]) key)[0]);
				rh.foreignKeyValues.put("SMS_ID", (BigDecimal) ((Object[]) key)[1]);
				
				rh.removeByKey(key);
			}

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * 调用本方法时，key 必须存在。插入或更新应该使用 add 或 modify 方法。
	 */
	@Override
	public boolean send(Object key, VariantHolder<Object> data,
			VariantHolder<String> error) throws RemoteException {
		try {
			// Sending requires the SYSTEM.SMS attribute to be enabled before any other work.
			AttributeJudger.checkEnabled("SYSTEM.SMS");

			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			BigDecimal smsId = (BigDecimal) ((Object[]) key)[1];
			
			BigDecimal userId = (BigDecimal) WaiterFactory
				.getSession().getContext().getTopic("USER_ID");

			// The permission check is skipped only when there is no user and the session is a
			// service link.
			if ((userId != null || !WaiterFactory.getSession()
					.isServiceLink())
					&& !((SysUserPaHome) WaiterFactory
							.getWaiter(SysUserPaHome.class)).validate(null, "SMS_SEND",
							Global.UNKNOWN_ID, error))
				throw new Exception(error.value);

			SysInformationHome infoHome = (SysInformationHome) WaiterFactory
					.getWaiter(SysInformationHome.class);
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// SET SENT = SENT changes nothing; the update count shows whether exactly one unsent
			// row matches, and with a user it must also be that user's own message.
			stmt.prepare("UPDATE SMS_LOG SET SENT = SENT WHERE UNIT_ID = :UNIT_ID AND SMS_ID = :SMS_ID AND "+
			(userId != null ? "SNDR_ID = :SNDR_ID AND " : "")+"SENT = :SENT");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setBigDecimal("SMS_ID", smsId);
			if(userId != null)
				stmt.setBigDecimal("SNDR_ID", userId);
			stmt.setString("SENT", "F");
			
			// The claim is tried up to eleven times with 20 ms pauses; after ten misses the
			// message id is reported as unknown.
			int i = 0;
			while(stmt.executeUpdate() != 1){
				if(i >= 10)
					throw new Exception(MessageFormat.format(messageBundle.getString("MSG_UNKNOWN_MSG_ID"), ((Object[]) key)[1]).toString());
				Thread.sleep(20);
				i++;
			}

			// The claim query runs once more and must again match exactly one unsent row.
			if(stmt.executeUpdate() != 1)
				throw new Exception(MessageFormat.format(messageBundle.getString("MSG_SMS_SENDING_FAILED"), smsId.toString()));
			
			ArrayList<String[]> nums = new ArrayList<String[]>(); 
			stmt.prepare("SELECT TO_NUM, CONTENT, SNDR_ID FROM SMS_LOG WHERE UNIT_ID = :UNIT_ID AND SMS_ID = :SMS_ID");
			stmt.setBigDecimal("UNIT_ID", (BigDecimal) ((Object[]) key)[0]);
			stmt.setBigDecimal("SMS_ID", (BigDecimal) ((Object[]) key)[1]);
			ResultSet rs = stmt.executeQuery();
			rs.next();
			String toNum = rs.getString("TO_NUM");
			String content = rs.getString("CONTENT");
			BigDecimal sender = rs.getBigDecimal("SNDR_ID");
			rs.close();
			
			SysParameterHome paramHome = 
				(SysParameterHome)WaiterFactory.getWaiter(SysParameterHome.class);

			// A missing or non-numeric SMS_MAX_LENGTH gives -1, which leaves each message counted
			// as one part.
			int length = -1;
			try{
				length = Integer.parseInt(paramHome.getValue("SMS_MAX_LENGTH"));
			}catch(Exception e2){
				length = -1;
			}
			// Parts per message are the content length divided by the maximum and rounded up, e.g.
			// 150 characters with a maximum of 70 gives 2 + 1 = 3, and 140 gives exactly 2.
			int count = 1;
			if(length>0 && content != null && content.length()>0)
				count = content.length()/length + (content.length()%length == 0 ? 0:1);
			
			String warning = "";
			int smsNum = 0;
			
			// TO_NUM holds ";"-separated entries, each "type:number" or a bare number that
			// defaults to type SMS; with extra colons only the first two parts are used.
			String[] ss = toNum.split(";");
			for(String s:ss){
				String type = null;
				String num = s.trim();
				if(num.split(":").length>1){
					type = num.split(":")[0];
					num = num.split(":")[1];
				}
				else
					type = "SMS";

				// Only SMS-typed entries count toward the quota charged below.
				if(type.equals("SMS"))
					smsNum++;
				
				if(num.length()>0)
					nums.add(new String[]{type, num});
			}
			
			int successCount = 0;
			int failedCount = 0;
			int failedCount_SMS = 0;
			String successNum = "";
			String failedNum = "";
			SmsUserControlHome userControlHome = null;
			HashMap<String, String> map = new HashMap<String, String>();
			
			if (nums.size()>0){
				userControlHome = (SmsUserControlHome)WaiterFactory.getWaiter(SmsUserControlHome.class);
				// Charges the sender smsNum × count units before any sending, e.g. two SMS
				// recipients of a 3-part message cost 6; a refused charge aborts the send.
				if(!userControlHome.consume(unitId, sender, smsNum*count, error))
					throw new Exception(error.value);
				// SMS_GATEWAY lists ";"-separated "type=gateway" entries; a bare entry maps to
				// type SMS, and a later entry for the same type replaces an earlier one.
				String gatewayString = paramHome.getValue("SMS_GATEWAY");
				
				String[] gatewayEntries = gatewayString.split(";");
				for(String gateway:gatewayEntries){
					String[] ps = gateway.split("=");
					if(ps.length >= 2)
						map.put(ps[0], ps[1]);
					else
						map.put("SMS", gateway);
				}
	
				for(int j=0; j<nums.size(); j++){
					String type = nums.get(j)[0];
					String num = nums.get(j)[1];
					
					// A recipient type without a configured gateway aborts the whole send, which
					// is rolled back.
					String gateway = map.get(type);
					if(gateway == null || gateway.length() == 0)
						throw new Exception(messageBundle.getString("MSG_SMS_GATEWAY_HAS_NOT_BEEN_SPECIFIED"));
					
					SmsGateway sms;
					// Lookup and lazy connection happen under the map lock so concurrent sends
					// never create two devices for one name.
					synchronized(gateways){
						sms = gateways.get(gateway);
						if(sms == null){
							SmsGateway newSms = SmsGatewayFactory.getDevice(gateway);
							newSms.connect();
							gateways.put(gateway, newSms);
							sms = newSms;
						}
					}
					
					// Each recipient is sent separately; failures are printed, and only SMS-typed
					// failures are counted for the quota refund.
					if(sms.send(num, content, error)){
						successNum = successNum + num + ";";
						successCount++;
					}
					else{
						failedNum = failedNum + num + ";";
						failedCount++;
						System.out.println(error.value);
						if(type.equals("SMS"))
							failedCount_SMS++;
					}
				}
				// Drops the trailing ";" added after the last number.
				if (successNum.length() > 0)
					successNum = successNum.substring(0, successNum.length() - 1);
				if (failedNum.length() > 0)
					failedNum = failedNum.substring(0, failedNum.length() - 1);
			}
			// Counts are stored in parts, e.g. one successful recipient of a 3-part message gives
			// SUCCESS_CNT 3; SENT becomes "T" even if every recipient failed.
			stmt.prepare("UPDATE SMS_LOG SET SENT_TIME = :SENT_TIME, SENT = :SENT, SUCCESS_NUM = :SUCCESS_NUM, SUCCESS_CNT = :SUCCESS_CNT, FAILED_NUM = :FAILED_NUM, FAILED_CNT = :FAILED_CNT WHERE UNIT_ID = :UNIT_ID AND SMS_ID = :SMS_ID");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setBigDecimal("SMS_ID", smsId);
			stmt.setString("SUCCESS_NUM", successNum);
			stmt.setBigDecimal("SUCCESS_CNT", new BigDecimal(successCount * count));
			stmt.setString("FAILED_NUM", failedNum);
			stmt.setBigDecimal("FAILED_CNT", new BigDecimal(failedCount * count));
			stmt.setTimestamp("SENT_TIME", new Timestamp(infoHome.now().getTime()));
			stmt.setString("SENT", "T");
			stmt.executeUpdate();
			stmt.close();
			
			//回退已经消费掉的短信数量
			if(userControlHome != null && failedCount_SMS > 0)
				userControlHome.consume(unitId, sender, -failedCount_SMS*count, error);
			
			// A supplied holder is refilled with the updated row through get.
			if(data == null)
				return true;
			else
				return ((SmsHome)WaiterFactory.getWaiter(SmsHome.class)).get(key, data, error);

		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	@Override
	public boolean listEx(String key, Object pkey, VariantHolder<Object> data,
			VariantHolder<String> error) throws RemoteException {
		try {
			SysUserPaHome userPaHome = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);
			String viewType = "";
			// "D" lists the session's unit and "G" lists all units, each needing its own
			// permission; any other key lists only the current user's own messages.
			if(key.equals("D"))
				viewType = "SMS_HISTORY_UNIT_VIEW";
			else if(key.equals("G"))
				viewType = "SMS_HISTORY_GLOBAL_VIEW";
			else
				viewType = "SMS_HISTORY_VIEW";
			if (!userPaHome.validate(null, viewType, Global.UNKNOWN_ID, error))
				throw new Exception(error.value);
			
			HashMap fieldAliases = new HashMap();
			fieldAliases.put("UNIT_ID", "A.UNIT_ID");
			fieldAliases.put("UNIT_CODE", "B.UNIT_CODE");
			fieldAliases.put("UNIT_NAME", "B.UNIT_NAME");
			fieldAliases.put("SMS_ID", "A.SMS_ID");
			fieldAliases.put("SNDR_ID", "A.SNDR_ID");
			fieldAliases.put("SNDR_CODE", "C.PRSNL_CODE");
			fieldAliases.put("SNDR_NAME", "C.FULL_NAME");
			fieldAliases.put("TO_NUM", "A.TO_NUM");
			fieldAliases.put("CONTENT", "A.CONTENT");
			fieldAliases.put("SENT", "A.SENT");
			fieldAliases.put("SENT_TIME", "A.SENT_TIME");
			fieldAliases.put("SUCCESS_NUM", "A.SUCCESS_NUM");
			fieldAliases.put("SUCCESS_CNT", "A.SUCCESS_CNT");
			fieldAliases.put("FAILED_NUM", "A.FAILED_NUM");
			fieldAliases.put("FAILED_CNT", "A.FAILED_CNT");

			RecordSet rs = (RecordSet) data.value;
			Connection db = TxUnit.getConnection();
			NamedStatement stmt = new NamedStatement(db);
			
			// Each branch adds the condition that matches the permission checked above, binding
			// OWNER_ID or USER_ID from the session.
			if(key.equals("D")){
				ProvideHelper.composeSql(stmt, baseSelectSql, "A.DELETED = :DELETED AND A.UNIT_ID = :UNIT_ID", "", "", "A.SENT_TIME", pkey,
						fieldAliases);
				stmt.setString("DELETED", "F");
				stmt.setBigDecimal("UNIT_ID", (BigDecimal) WaiterFactory.getSession()
						.getContext().getTopic("OWNER_ID"));
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
			}
			else if(key.equals("G")){
				ProvideHelper.composeSql(stmt, baseSelectSql, "A.DELETED = :DELETED", "", "", "A.SENT_TIME", pkey,
						fieldAliases);
				stmt.setString("DELETED", "F");
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
			}
			else{
				ProvideHelper.composeSql(stmt, baseSelectSql, "A.DELETED = :DELETED AND A.SNDR_ID = :SNDR_ID", "", "", "A.SENT_TIME", pkey,
						fieldAliases);
				stmt.setString("DELETED", "F");
				stmt.setBigDecimal("SNDR_ID", (BigDecimal) WaiterFactory.getSession()
						.getContext().getTopic("USER_ID"));
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
			}
			
			stmt.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			return false;
		}
	}

	/**
	 * Disconnect errors are ignored so every entry is still removed; later sends reconnect
	 * gateways on demand.
	 */
	@Override
	public boolean resetGateway(VariantHolder<String> error)
			throws RemoteException {
		// iterate over a copy so entries can be removed from the map
		synchronized(gateways){
			for(String gateway:new ArrayList<String>(gateways.keySet())){
				try{
					gateways.get(gateway).disconnect();
				}catch(Exception e){
				}
				gateways.remove(gateway);
			}
		}
		// Always reports success, because disconnect failures are swallowed.
		return true;
	}

}
