/*
 * Implements SysSubSystemHome over the SYS_SUBSYS table and its SYS_OFFLINE_UNIT child rows. It
 * reads empty structures and single records, lists, adds, modifies and removes a subsystem,
 * generates its download-control rows, and checks whether a unit may trade online. Every method
 * takes its connection from TxUnit. The writing methods check a function privilege through
 * SysUserPaHome first and, on failure, ask TxUnit to roll back and report through the error
 * holder. The readers append a WHERE clause to two shared static SQL strings. generate writes
 * SYS_DCT rows stamped one second apart by insertControlRecord, then hands the time after the last
 * row to the plug-in as BASE_TIME.
 */
package com.jalratro.workbench.maintenance.waiter;

import com.jalratro.econnect.DataModel;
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
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.document.homeintf.SysUnitHome;
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.maintenance.homeintf.SysSubSystemHome;
import com.jalratro.workbench.maintenance.homeintf.SysSubSystemPlugInHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ResourceBundle;

/**
 * <p>
 * 子系统定义基础设施接口。
 */
public class SysSubSystemWaiter implements SysSubSystemHome {
    /**
     * Holds no instance state: the SQL text and the message bundle are static, and every call gets
     * its connection from TxUnit, so one instance can serve every call.
     */
    public SysSubSystemWaiter() {
		super();
	}
    
	// method overrided
    /**
	 * 获取子系统定义信息数据结构（包括相关表数据结构）。
	 * <p>
	 * <i>功能授权名称: 无需授权</i>
	 * <p>
	 * @param records 表示子系统定义信息及相关表的数据结构的 <code>RecordSet</code>
	 * 				  数组：<code>RecordSet[0]</code> 用于存储子系统定义信息数据结构，而
	 * 				  <code>RecordSet[1]</code> 则用于存储子系统定义相关的数据结构。<br>
	 * 				  如果其中没有任何实例对象，则指向一个由对象创建和载入数据的
	 * 				  <code>RecordSet</code> 数组；
	 * 				  数组中为 <code>null</code> 的元素不载入数据结构。
	 * @param error 用于保存错误信息的 <code>error</code> 变量。
	 * @return 表示成功与否的 <code>boolean</code> 值。
	 */
	public boolean getStructure(VariantHolder<Object> records, VariantHolder<String> error)
			throws RemoteException {
		// Failures are returned as false, with the formatted exception text in error, instead of
		// being thrown; get, by contrast, wraps its failures in RemoteException.
		try {
			// 若空，则创建
			if (records.value == null)
				records.value = new RecordSet[] { new TransientRecordSet(),
						new TransientRecordSet() };
			// A supplied array needs at least two elements. An element left null is skipped below,
			// so a caller can ask for only the header structure or only the child structure.
			RecordSet recordSet = ((RecordSet[]) records.value)[0];
			RecordSet offlineUnitRecordSet = ((RecordSet[]) records.value)[1];
			// 创建 NamedStatement
			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			// The always-false condition returns no rows, so loadFromResultSet only gives the
			// record set the columns of subSystemSql; the child query below does the same for the
			// columns of offlineUnitSql.
			statement.prepare(subSystemSql + " WHERE 1 = 2");
			ResultSet resultSet = statement.executeQuery();
			if (recordSet != null)
				RecordSetHelper.loadFromResultSet(resultSet, recordSet);
			if (offlineUnitRecordSet != null) {
				statement.prepare(offlineUnitSql + " WHERE 1 = 2");
				resultSet = statement.executeQuery();
				RecordSetHelper.loadFromResultSet(resultSet,
						offlineUnitRecordSet);
			}
			// 释放 JDBC 资源
			statement.close();
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			return false;
		}
		return true;
	}

	/**
	 * 获取子系统定义信息数据（包括相关表数据）。
	 * <p>
	 * <i>功能授权名称: 无需授权</i>
	 * <p>
	 * @param key 作为子系统定义信息的 <code>String</code> 主键， 指向子系统定义信息记录。
	 * @param records 表示子系统定义信息及相关表的数据结构的
	 * 				  <code>RecordSet</code> 数组：
	 * 				  <code>RecordSet[0]</code> 用于存储子系统定义信息数据结构，
	 * 				  <code>RecordSet[1]</code> 则用于存储子系统定义相关表的
	 * 				  数据结构。 子系统定义信息记录即会通过主键的比较存储到这
	 * 				  两个 <code>RecordSet</code>中。该参数也可以为
	 * 				  <code>null</code>，表示获取不需要完整的所有信息。
	 * @param error 用于保存错误信息的 <code>error</code> 变量。
	 * @return 表示成功与否的 <code>boolean</code> 值。
	 */
	public boolean get(Object key, VariantHolder<Object> records, VariantHolder<String> error)
			throws RemoteException {
		try {
			// The key must be a String. Any other type fails this cast, lands in the catch and
			// reaches the caller as a RemoteException.
			String id = (String) key;
			// 若空，则创建
			if (records != null && records.value == null)
				records.value = new RecordSet[] { new TransientRecordSet(),
						new TransientRecordSet() };
			// With records null, no record set is filled and the child query is skipped entirely,
			// so the call only tests whether the subsystem exists.
			RecordSet recordSet = records != null ? ((RecordSet[]) records.value)[0]
					: null;
			RecordSet offlineUnitRecordSet = records != null ? ((RecordSet[]) records.value)[1]
					: null;
			// 创建 NamedStatement
			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			statement.prepare(subSystemSql + " WHERE SUBSYS_ID = :SUBSYS_ID");
			statement.setString("SUBSYS_ID", id);
			ResultSet resultSet = statement.executeQuery();
			boolean found;
			// Existence is judged by whether the loaded set has any row or, when there is no set
			// to load into, by whether the cursor has a first row.
			if (recordSet != null) {
				RecordSetHelper.loadFromResultSet(resultSet, recordSet);
				found = recordSet.recordCount() > 0;
			} else
				found = resultSet.next();
			// The child query reuses the same statement, re-prepared with the same named
			// parameter, and filters on A.SUBSYS_ID because offlineUnitSql aliases
			// SYS_OFFLINE_UNIT as A.
			if (offlineUnitRecordSet != null) {
				statement
						.prepare(offlineUnitSql
								+ " WHERE A.SUBSYS_ID = :SUBSYS_ID");
				statement.setString("SUBSYS_ID", id);
				resultSet = statement.executeQuery();
				RecordSetHelper.loadFromResultSet(resultSet,
						offlineUnitRecordSet);
			}
			// 释放 JDBC 资源
			statement.close();
			// A missing subsystem is not an exception here. error gets the MSG_UNKNOWN_OBJECT
			// sentence, filled with the SYS_SUBSYS caption and the id, and the method returns
			// false after the statement is already closed.
			if (!found)
				error.value = MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_UNKNOWN_OBJECT"), DataModel
						.getDefault().getCaption("SYS_SUBSYS"), id);
			return found;
		} catch (Exception e) {
			// Database or cast failures, unlike a missing row, are thrown as RemoteException with
			// the formatted text, and error is left as it was.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * 查询子系统定义信息。
	 * <p>
	 * <i>功能授权名称: SYS_SUB_SYSTEM_VIEW</i>
	 * <p>
	 * @param criteria 查询条件。
	 * @param records 表示查询到的子系统定义信息记录数据的
	 * 				  <code>RecordSet</code>。 该数据结构会自动被填充。
	 * @param error 用于保存错误信息的 <code>error</code> 变量。
	 * @return 表示成功与否的 <code>boolean</code> 值。
	 */
	public boolean list(Object criteria, VariantHolder<Object> records,
			VariantHolder<String> error) throws RemoteException {
		// The SYS_SUB_SYSTEM_VIEW check runs before any query, and its failure text comes back in
		// error. Unlike get, list creates nothing: records.value must already hold the RecordSet
		// that the rows are loaded into.
		try {
			// 检查用户权限 - 查询子系统定义
			if (!((SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class)).validate(null,
					"SYS_SUB_SYSTEM_VIEW", Global.UNKNOWN_ID, error))
				throw new Exception(error.value);
			RecordSet recordSet = (RecordSet) records.value;

			// 创建 NamedStatement
			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			// No WHERE clause is written here. Any filtering comes from criteria, which
			// ProvideHelper composes with subSystemSql on this statement before it runs.
			ProvideHelper.composeSql(statement, subSystemSql, "", "", "",
					"SUBSYS_ID", criteria, null);
			RecordSetHelper.loadFromResultSet(statement.executeQuery(),
					recordSet);
			// 释放 JDBC 资源
			statement.close();
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			return false;
		}
		return true;
	}

	/**
	 * 新增子系统定义信息。
	 * <p>
	 * <i>功能授权名称: SYS_SUB_SYSTEM_ADD</i>
	 * <p>
	 * @param key 作为子系统定义信息的 <code>String</code>指定主键。
	 * @param records 表示子系统定义信息及相关表的数据结构的
	 * 				  <code>DeltaRecordSet</code> 数组。
	 * @param newKey 用于保存此次新增子系统定义信息后的主键的
	 * 				 <code>String</code> 变量引用。
	 * @param results 用于保存子系统定义信息及相关表新转后的数据状态的
	 * 			      <code>DeltaRecordSet</code> 数组。
	 * @param error 用于保存错误信息的 <code>error</code> 变量。
	 * @return 表示成功与否的 <code>boolean</code> 值。
	 */
	public boolean add(Object key, Object records, VariantHolder<Object> newKey,
			VariantHolder<Object> results, VariantHolder<String> error) throws RemoteException {
		// The privilege check comes first, so a caller without SYS_SUB_SYSTEM_ADD gets the
		// validator's message in error and a rollback before any row is written.
		try {
			// 检查用户权限 - 新增子系统定义
			if (!((SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class)).validate(null,
					"SYS_SUB_SYSTEM_ADD", Global.UNKNOWN_ID, error))
				throw new Exception(error.value);
			// 获取数据库当前时间
			Date currentTime = ((SysInformationHome) WaiterFactory
					.getWaiter(SysInformationHome.class)).now();
			// No key is generated here. newKey just echoes the caller's key, and the same value is
			// handed to the resolver as the SUBSYS_ID entry of foreignKeyValues.
			newKey.value = key;
			// 定义 ResolveHelper
			ResolveHelper resolver = new ResolveHelper();
			// One resolver serves both saves. It starts on SYS_SUBSYS with SYS_OFFLINE_UNIT named
			// as its child table, and later its table and childTables are switched for the child
			// save.
			resolver.db = TxUnit.getConnection();
			resolver.table = "SYS_SUBSYS";
			resolver.childTables = new String[] { "SYS_OFFLINE_UNIT" };
			resolver.option = 1;
			// records must be a DeltaRecordSet array with at least two elements: index 0 holds the
			// header delta and index 1 the child delta. Only new record 0 of the header is stamped
			// with EXCH_TIME.
			DeltaRecordSet recordSet = ((DeltaRecordSet[]) records)[0];
			DeltaRecordSet childRecordSet = ((DeltaRecordSet[]) records)[1];
			// 设置交换时间
			recordSet.getNewRecord(0).getField("EXCH_TIME").setTimestamp(
					currentTime);
			// 设置外键值
			HashMap foreignKeyValues = new HashMap();
			foreignKeyValues.put("SUBSYS_ID", newKey.value);
			resolver.foreignKeyValues = foreignKeyValues;
			// 保存单
			resolver.save(recordSet);
			// 设置单身的 STP_TIME
			for (int i = 0; i < childRecordSet.recordCount(); i++)
				childRecordSet.getNewRecord(i).getField("STP_TIME")
						.setTimestamp(currentTime);
			// 保存单身
			resolver.table = "SYS_OFFLINE_UNIT";
			// childTables is cleared because SYS_OFFLINE_UNIT is saved as a leaf. Every child row
			// has just been stamped with the same database time used for the header's EXCH_TIME.
			resolver.childTables = null;
			resolver.save(childRecordSet);
			// 返回
			DeltaRecordSet[] newRecords = new DeltaRecordSet[] {
					new DeltaRecordSet(), new DeltaRecordSet() };
			// The results are copies of the saved deltas in fresh DeltaRecordSets, kept in the
			// same header-then-child order as the input.
			RecordSetHelper.saveToDeltaRecordSet(recordSet, newRecords[0]);
			RecordSetHelper.saveToDeltaRecordSet(childRecordSet, newRecords[1]);
			results.value = newRecords;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			// The rollback request also covers a header that was already saved when a later step,
			// such as the child save, failed.
			TxUnit.setRollback();
			return false;
		}
		return true;
	}

	/**
	 * 修改子系统定义信息。
	 * <p>
	 * <i>功能授权名称: SYS_SUB_SYSTEM_MODIFY</i>
	 * <p>
	 * @param oldKey 作为修改前子系统定义信息的 <code>String</code>指定主键。
	 * @param records 表示子系统定义信息及相关表的数据结构的
	 * 				  <code>DeltaRecordSet</code> 数组。
	 * @param newKey 用于保存此次修改子系统定义信息后的主键的
	 * 				 <code>String</code> 变量引用。
	 * @param results 用于保存子系统定义信息及相关表新转后的数据状态的
	 * 			     <code>DeltaRecordSet</code> 数组。
	 * @param error 用于保存错误信息的 <code>error</code> 变量。
	 * @return 表示成功与否的 <code>boolean</code> 值。
	 */
	public boolean modify(Object oldKey, Object records, VariantHolder<Object> newKey,
			VariantHolder<Object> results, VariantHolder<String> error) throws RemoteException {
		// Same pattern as add, under SYS_SUB_SYSTEM_MODIFY: the privilege is checked, then the
		// database time is read once and used for every STP_TIME stamped below.
		try {
			// 检查用户权限 - 修改子系统定义
			if (!((SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class)).validate(null,
					"SYS_SUB_SYSTEM_MODIFY", Global.UNKNOWN_ID, error))
				throw new Exception(error.value);
			// 获取数据库当前时间
			Date currentTime = ((SysInformationHome) WaiterFactory
					.getWaiter(SysInformationHome.class)).now();
			// A null newKey means the key stays unchanged. changeKey runs only when the caller
			// supplies a different value, and it runs before either save; both saves then use
			// newKey as the SUBSYS_ID foreign key.
			if (newKey.value == null)
				newKey.value = oldKey;
			// 定义 ResolveHelper
			ResolveHelper resolver = new ResolveHelper();
			resolver.db = TxUnit.getConnection();
			resolver.table = "SYS_SUBSYS";
			resolver.childTables = new String[] { "SYS_OFFLINE_UNIT" };
			resolver.option = 1;
			if (!oldKey.equals(newKey.value)) {
				resolver.changeKey(oldKey, newKey.value);
			}
			// As in add, index 0 holds the header delta and index 1 the child delta. Here only
			// child rows whose state is 1 get STP_TIME, so rows in any other state keep the value
			// they carry.
			DeltaRecordSet recordSet = ((DeltaRecordSet[]) records)[0];
			DeltaRecordSet childRecordSet = ((DeltaRecordSet[]) records)[1];
			// 设置外键值
			HashMap foreignKeyValues = new HashMap();
			foreignKeyValues.put("SUBSYS_ID", newKey.value);
			resolver.foreignKeyValues = foreignKeyValues;
			// DB_CRTD_TIME and EXCH_TIME are passed to the resolver as omitted fields. generate is
			// the method that writes DB_CRTD_TIME, and add is the one that sets EXCH_TIME.
			resolver.omitFields = new String[] { "DB_CRTD_TIME", "EXCH_TIME" };
			// 保存单
			resolver.save(recordSet);
			// 为状态为 1 的单身记录设置 STP_TIME
			for (int i = 0; i < childRecordSet.recordCount(); i++)
				if (childRecordSet.getState(i) == 1)
					childRecordSet.getNewRecord(i).getField("STP_TIME")
							.setTimestamp(currentTime);
			// 保存单身
			resolver.table = "SYS_OFFLINE_UNIT";
			resolver.childTables = null;
			resolver.save(childRecordSet);
			// 返回
			DeltaRecordSet[] newRecords = new DeltaRecordSet[] {
					new DeltaRecordSet(), new DeltaRecordSet() };
			RecordSetHelper.saveToDeltaRecordSet(recordSet, newRecords[0]);
			RecordSetHelper.saveToDeltaRecordSet(childRecordSet, newRecords[1]);
			// results.value is filled before the download-control registration below. That
			// registration passes newKey as both from and to key, Global.GLOBAL_ID as the unit and
			// "O" as the update type, the same values generate writes for the SYS_SUBSYSTEM row.
			results.value = newRecords;
			((SysDownloadControlHome) WaiterFactory
					.getWaiter(SysDownloadControlHome.class)).register(
					new String[] { (String) newKey.value },
					Global.GLOBAL_ID,
					"SYS_SUBSYSTEM",
					(String) newKey.value,
					(String) newKey.value,
					"O");
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
		return true;
	}

	/**
	 * 删除子系统定义信息。
	 * <p>
	 * <i>功能授权名称: SYS_SUB_SYSTEM_DELETE</i>
	 * <p>
	 * @param key 作为需要删除的子系统定义信息的 <code>String</code>主键。
	 * @param error 用于保存错误信息的 <code>error</code> 变量。
	 * @return 表示成功与否的 <code>boolean</code> 值。
	 */
	public boolean remove(Object key, VariantHolder<String> error) throws RemoteException {
		// The privilege is checked before anything is removed. Because SYS_OFFLINE_UNIT is named
		// as the child table, one removeByKey call covers the header and its child rows.
		try {
			// 检查用户权限 - 删除子系统定义
			if (!((SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class)).validate(null,
					"SYS_SUB_SYSTEM_DELETE", Global.UNKNOWN_ID, error))
				throw new Exception(error.value);
			// 定义 ResolveHelper
			ResolveHelper resolver = new ResolveHelper();
			resolver.db = TxUnit.getConnection();
			resolver.table = "SYS_SUBSYS";
			resolver.childTables = new String[] { "SYS_OFFLINE_UNIT" };
			resolver.option = 1;
			// 删除单及单身
			resolver.removeByKey(key);
			// 记录审计日志
			Object[] keys = new Object[] { key };
			((SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).audit(
					null, "SYS_SUB_SYSTEM_DELETE", keys);
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
		return true;
	}

	/**
	 * Writes one row with an already prepared statement, so every parameter except GEN_TIME must
	 * be bound beforehand. GEN_TIME takes the calendar's current time, then the caller's calendar
	 * moves on one second. For example, starting at 10:00:00, three calls write 10:00:00, 10:00:01
	 * and 10:00:02 and leave the calendar at 10:00:03.
	 */
	public static void insertControlRecord(NamedStatement statement,
			Calendar calendar) throws SQLException {
		statement.setTimestamp("GEN_TIME", new Timestamp(calendar
				.getTime().getTime()));
		statement.executeUpdate();
		calendar.add(Calendar.SECOND, 1);
	}

	/**
	 * 生成子系统。
	 * <p>
	 * <i>功能授权名称: SYS_SUB_SYSTEM_GENERATE</i>
	 * <p>
	 * @param id 作为子系统编码的 <code>String</code> 类型数据。
	 * @param config 用以特别指定的相关配置的 <code>Object</code>类型数据。
	 * @param error 用于保存错误信息的 <code>error</code> 变量。
	 * @return 表示成功与否的 <code>boolean</code> 值。
	 */
	public boolean generate(String id, Object config, VariantHolder<String> error)
			throws RemoteException {
		// The privilege is checked first. Unlike the other writing methods, the catch here reports
		// only e.getMessage(), not the formatted exception.
		try {
			// 检查用户权限 - 生成子系统
			if (!((SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class)).validate(null,
					"SYS_SUB_SYSTEM_GENERATE", Global.UNKNOWN_ID, error))
				throw new Exception(error.value);
			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			// GEN_TIME values start from the database's current time read through
			// SysInformationHome; the same instant is stored as DB_CRTD_TIME below.
			Date currentTime = ((SysInformationHome) WaiterFactory
					.getWaiter(SysInformationHome.class)).now();
			SysSubSystemPlugInHome subSystemPlugIn = (SysSubSystemPlugInHome) WaiterFactory
					.getWaiter(SysSubSystemPlugInHome.class);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(currentTime);
			// 设置生成时间
			statement.prepare("UPDATE SYS_SUBSYS SET DB_CRTD_TIME = "
					+ ":DB_CRTD_TIME WHERE SUBSYS_ID = :SUBSYS_ID");
			statement.setTimestamp("DB_CRTD_TIME", new Timestamp(currentTime
					.getTime()));
			statement.setString("SUBSYS_ID", id);
			// Exactly one row must be updated. A count of 0 means no subsystem has this id, and
			// the same unknown-object message as get is thrown, which leads to a rollback.
			if (statement.executeUpdate() != 1)
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_UNKNOWN_OBJECT"), DataModel
						.getDefault().getCaption("SYS_SUBSYS"), id));
			// 删除原有的待更新对象清单和待更新对象用户清单
			statement.prepare("DELETE FROM SYS_DCT WHERE SUBSYS_ID = "
					+ ":SUBSYS_ID");
			// The old SYS_DCT and SYS_UCT rows of this subsystem are deleted first, so
			// regenerating replaces the previous lists instead of adding to them; no row count is
			// required for these deletes.
			statement.setString("SUBSYS_ID", id);
			statement.executeUpdate();
			statement.prepare("DELETE FROM SYS_UCT WHERE SUBSYS_ID = "
					+ ":SUBSYS_ID");
			statement.setString("SUBSYS_ID", id);
			statement.executeUpdate();
			// 是否包含手动对象类型
			String manuallyObjects = ((SysParameterHome) WaiterFactory
					.getWaiter(SysParameterHome.class))
					.getValue("SUBSYSTEM_MANUALLY_GENERATE_OBJECTS");
			// The parameter lists object types separated by semicolons, and each listed type is
			// left out of the SYS_DCT rows below. For example, "SYS_MENU;SYS_USER" skips the
			// SYS_MENU row and every SYS_USER row. The set is only read through contains, so
			// duplicates change nothing.
			HashSet manuallyObjectsSet = new HashSet();
			for (String manuallyObject : manuallyObjects.split(";"))
				manuallyObjectsSet.add(manuallyObject);
			// 获取后面需要遍历的对象清单数据集
			VariantHolder variantHolder = new VariantHolder();
			// One holder is reused for all six plug-in calls, so each result is taken out of
			// variantHolder right after its call, before the next call replaces it.
			subSystemPlugIn.getDomainList(id, variantHolder);
			RecordSet domains = (RecordSet) variantHolder.value;
			// Several names are aliases of one record set: unitGroups and unitPrivileges reuse
			// domains, the user-related names reuse users, the unit profile and code names reuse
			// units, and the profile names reuse personnels and machines.
			RecordSet unitGroups = domains;
			subSystemPlugIn.getUnitHierarchyList(id, variantHolder);
			RecordSet unitHierarchies = (RecordSet) variantHolder.value;
			RecordSet unitPrivileges = domains;
			subSystemPlugIn.getUserList(id, variantHolder);
			RecordSet users = (RecordSet) variantHolder.value;
			RecordSet userPrivileges = users;
			RecordSet userQuickStartArrays = users;
			RecordSet userDeputys = users;
			subSystemPlugIn.getUnitList(id, variantHolder);
			RecordSet units = (RecordSet) variantHolder.value;
			RecordSet unitProfiles = units;
			RecordSet unitCodeArrays = units;
			subSystemPlugIn.getPersonnelList(id, variantHolder);
			RecordSet personnels = (RecordSet) variantHolder.value;
			RecordSet personnelProfiles = personnels;
			subSystemPlugIn.getMachineList(id, variantHolder);
			RecordSet machines = (RecordSet) variantHolder.value;
			RecordSet machineProfiles = machines;
			statement
					.prepare("INSERT INTO SYS_DCT (SUBSYS_ID, UNIT_ID, "
							+ "OBJ_TYPE, FROM_KEY, TO_KEY, UPD_TYPE, "
							+ "GEN_TIME) VALUES (:SUBSYS_ID, :UNIT_ID, "
							+ ":OBJ_TYPE, :FROM_KEY, :TO_KEY, :UPD_TYPE, "
							+ ":GEN_TIME)");
			// The statement is prepared once. The blocks up to SCM_GRID set only OBJ_TYPE before
			// inserting, so each writes one row with these bindings: the global unit and the key
			// range * to *.
			statement.setString("SUBSYS_ID", id);
			statement.setBigDecimal("UNIT_ID", Global.GLOBAL_ID);
			statement.setString("FROM_KEY", "*");
			statement.setString("TO_KEY", "*");
			statement.setString("UPD_TYPE", "O");
			if (!manuallyObjectsSet
					.contains("SYS_MENU")) {
				statement.setString("OBJ_TYPE", "SYS_MENU");
				insertControlRecord(statement, calendar);
			}
			if (!manuallyObjectsSet
					.contains("SYS_NAV")) {
				statement.setString("OBJ_TYPE", "SYS_NAV");
				insertControlRecord(statement, calendar);
			}
			if (!manuallyObjectsSet
					.contains("SYS_PARAMETER")) {
				statement.setString("OBJ_TYPE", "SYS_PARAMETER");
				insertControlRecord(statement, calendar);
			}
			if (!manuallyObjectsSet
					.contains("SYS_REF_NUMBER")) {
				statement.setString("OBJ_TYPE", "SYS_REF_NUMBER");
				insertControlRecord(statement, calendar);
			}
			if (!manuallyObjectsSet
					.contains("SYS_CODE")) {
				statement.setString("OBJ_TYPE", "SYS_CODE");
				insertControlRecord(statement, calendar);
			}
			if (!manuallyObjectsSet
					.contains("SYS_PHRASE")) {
				statement.setString("OBJ_TYPE", "SYS_PHRASE");
				insertControlRecord(statement, calendar);
			}
			if (!manuallyObjectsSet
					.contains("SYS_FUNCTION")) {
				statement.setString("OBJ_TYPE", "SYS_FUNCTION");
				insertControlRecord(statement, calendar);
			}
			if (!manuallyObjectsSet
					.contains("SYS_CUTE_REPORT")) {
				statement.setString("OBJ_TYPE", "SYS_CUTE_REPORT");
				insertControlRecord(statement, calendar);
			}
			if (!manuallyObjectsSet
					.contains("SYS_ANALYSIS_MODEL")) {
				statement
						.setString("OBJ_TYPE", "SYS_ANALYSIS_MODEL");
				insertControlRecord(statement, calendar);
			}
			if (!manuallyObjectsSet
					.contains("SYS_PRIVILEGE")) {
				statement.setString("OBJ_TYPE", "SYS_PRIVILEGE");
				insertControlRecord(statement, calendar);
			}
			if (!manuallyObjectsSet
					.contains("SYS_CHECKPOINT")) {
				statement.setString("OBJ_TYPE", "SYS_CHECKPOINT");
				insertControlRecord(statement, calendar);
			}
			if (!manuallyObjectsSet
					.contains("SCM_GRID")) {
				statement.setString("OBJ_TYPE", "SCM_GRID");
				insertControlRecord(statement, calendar);
			}
			if (!manuallyObjectsSet
					.contains("SYS_ANALYSIS_TEMPLET")) {
				statement.setString("OBJ_TYPE",
						"SYS_ANALYSIS_TEMPLET");
				// This block writes one global row and then one row per domain under that domain's
				// UNIT_ID, with keys left at *. A later block writes SYS_ANALYSIS_TEMPLET rows
				// again, once per user. With 2 domains and 3 users, the type gets 1 + 2 + 3 = 6
				// rows.
				statement.setBigDecimal("UNIT_ID", Global.GLOBAL_ID);
				insertControlRecord(statement, calendar);
				// 更新时间已经索引到一条记录的级别（精度是秒）
				// 根据辖域做拆分排查
				for (int i = 0; i < domains.recordCount(); i++) {
					statement.setBigDecimal("UNIT_ID", domains.getRecord(i)
							.getField("UNIT_ID").getNumber());
					insertControlRecord(statement, calendar);
				}
			}
			if (!manuallyObjectsSet.contains("SYS_DOMAIN")) {
				statement.setString("OBJ_TYPE", "SYS_DOMAIN");
				// Each domain row binds the domain's UNIT_ID and uses its UNIT_CODE as both
				// FROM_KEY and TO_KEY, so each key range covers exactly one code.
				for (int i = 0; i < domains.recordCount(); i++) {
					statement.setBigDecimal("UNIT_ID", domains.getRecord(i)
							.getField("UNIT_ID").getNumber());
					statement.setString("FROM_KEY", domains.getRecord(i)
							.getField("UNIT_CODE").getString());
					statement.setString("TO_KEY", domains.getRecord(i)
							.getField("UNIT_CODE").getString());
					insertControlRecord(statement, calendar);
				}
			}
			if (!manuallyObjectsSet
					.contains("SYS_UNIT_GROUP")) {
				statement.setString("OBJ_TYPE", "SYS_UNIT_GROUP");
				// FROM_KEY and TO_KEY are reset to * here because the domain block may have left
				// the last unit code bound.
				statement.setString("FROM_KEY", "*");
				statement.setString("TO_KEY", "*");
				for (int i = 0; i < unitGroups.recordCount(); i++) {
					statement.setBigDecimal("UNIT_ID", unitGroups.getRecord(i)
							.getField("UNIT_ID").getNumber());
					insertControlRecord(statement, calendar);
				}
			}
			if (!manuallyObjectsSet
					.contains("SYS_UNIT_HIERARCHY")) {
				statement
						.setString("OBJ_TYPE", "SYS_UNIT_HIERARCHY");
				for (int i = 0; i < unitHierarchies.recordCount(); i++) {
					// UNIT_ID is rebound to the global id on every row, since the earlier blocks
					// may have left a domain's UNIT_ID bound. Each hierarchy gets its own one-key
					// range.
					statement.setBigDecimal("UNIT_ID", Global.GLOBAL_ID);
					String unitHierarchyID = unitHierarchies.getRecord(i)
							.getField("UNIT_HIER_ID").getString();
					statement.setString("FROM_KEY", unitHierarchyID);
					statement.setString("TO_KEY", unitHierarchyID);
					insertControlRecord(statement, calendar);
				}
			}
			if (!manuallyObjectsSet
					.contains("SYS_UNIT_PRIVILEGE")) {
				statement.setString("OBJ_TYPE",
						"SYS_UNIT_PRIVILEGE");
				for (int i = 0; i < unitPrivileges.recordCount(); i++) {
					statement.setBigDecimal("UNIT_ID", unitPrivileges
							.getRecord(i).getField("UNIT_ID").getNumber());
					statement.setString("FROM_KEY", unitPrivileges.getRecord(i)
							.getField("UNIT_CODE").getString());
					statement.setString("TO_KEY", unitPrivileges.getRecord(i)
							.getField("UNIT_CODE").getString());
					insertControlRecord(statement, calendar);
				}
			}
			if (!manuallyObjectsSet.contains("SYS_USER")) {
				statement.setString("OBJ_TYPE", "SYS_USER");
				// User rows take UNIT_ID from the user's OWNER_ID and key on PRSNL_NUM. The
				// privilege, quick-start, deputy and second analysis-template blocks repeat this
				// over the same record set, so each user can yield five rows.
				for (int i = 0; i < users.recordCount(); i++) {
					statement.setBigDecimal("UNIT_ID", users
							.getRecord(i).getField("OWNER_ID")
							.getNumber());
					String userID = users.getRecord(i).getField("PRSNL_NUM")
							.getString();
					statement.setString("FROM_KEY", userID);
					statement.setString("TO_KEY", userID);
					insertControlRecord(statement, calendar);
				}
			}
			if (!manuallyObjectsSet
					.contains("SYS_USER_PRIVILEGE")) {
				statement.setString("OBJ_TYPE",
						"SYS_USER_PRIVILEGE");
				for (int i = 0; i < userPrivileges.recordCount(); i++) {
					statement.setBigDecimal("UNIT_ID", userPrivileges
							.getRecord(i).getField("OWNER_ID")
							.getNumber());
					String userID = userPrivileges.getRecord(i)
							.getField("PRSNL_NUM").getString();
					statement.setString("FROM_KEY", userID);
					statement.setString("TO_KEY", userID);
					insertControlRecord(statement, calendar);
				}
			}
			if (!manuallyObjectsSet
					.contains("SYS_USER_QUICK_START")) {
				statement.setString("OBJ_TYPE",
						"SYS_USER_QUICK_START");
				for (int i = 0; i < userQuickStartArrays.recordCount(); i++) {
					statement.setBigDecimal("UNIT_ID",
							userQuickStartArrays.getRecord(i)
									.getField("OWNER_ID").getNumber());
					String userID = userQuickStartArrays.getRecord(i)
							.getField("PRSNL_NUM").getString();
					statement.setString("FROM_KEY", userID);
					statement.setString("TO_KEY", userID);
					insertControlRecord(statement, calendar);
				}
			}
			if (!manuallyObjectsSet
					.contains("SYS_USER_DEPUTY")) {
				statement.setString("OBJ_TYPE", "SYS_USER_DEPUTY");
				for (int i = 0; i < userDeputys.recordCount(); i++) {
					statement.setBigDecimal("UNIT_ID", userDeputys
							.getRecord(i).getField("OWNER_ID")
							.getNumber());
					String userID = userDeputys.getRecord(i)
							.getField("PRSNL_NUM").getString();
					statement.setString("FROM_KEY", userID);
					statement.setString("TO_KEY", userID);
					insertControlRecord(statement, calendar);
				}
			}
			if (!manuallyObjectsSet
					.contains("SYS_MACHINE")) {
				statement.setString("OBJ_TYPE", "SYS_MACHINE");
				for (int i = 0; i < machines.recordCount(); i++) {
					// Machine rows use the global unit and MACH_ID as a one-key range. The machine
					// profile and grid blocks later repeat this over the same set, giving up to
					// three rows per machine.
					statement.setBigDecimal("UNIT_ID", Global.GLOBAL_ID);
					String machineID = machines.getRecord(i)
							.getField("MACH_ID").getString();
					statement.setString("FROM_KEY", machineID);
					statement.setString("TO_KEY", machineID);
					insertControlRecord(statement, calendar);
				}
			}
			if (!manuallyObjectsSet
					.contains("SYS_SUBSYSTEM")) {
				statement.setString("OBJ_TYPE", "SYS_SUBSYSTEM");
				// The subsystem itself gets one global row keyed by its own id, matching what
				// modify registers with SysDownloadControlHome.
				statement.setBigDecimal("UNIT_ID", Global.GLOBAL_ID);
				statement.setString("FROM_KEY", id);
				statement.setString("TO_KEY", id);
				insertControlRecord(statement, calendar);
			}
			if (!manuallyObjectsSet
					.contains("SYS_ANALYSIS_TEMPLET")) {
				statement.setString("OBJ_TYPE",
						"SYS_ANALYSIS_TEMPLET");
				for (int i = 0; i < users.recordCount(); i++) {
					statement.setBigDecimal("UNIT_ID", users
							.getRecord(i).getField("OWNER_ID")
							.getNumber());
					String userID = users.getRecord(i).getField("PRSNL_NUM")
							.getString();
					statement.setString("FROM_KEY", userID);
					statement.setString("TO_KEY", userID);
					insertControlRecord(statement, calendar);
				}
			}
			if (!manuallyObjectsSet.contains("SYS_UNIT")) {
				statement.setString("OBJ_TYPE", "SYS_UNIT");
				for (int i = 0; i < units.recordCount(); i++) {
					// The unit, unit-profile, unit-code and unit-grid blocks all walk the same
					// units set with the global UNIT_ID and UNIT_CODE as key, so each unit can
					// yield four rows.
					statement.setBigDecimal("UNIT_ID", Global.GLOBAL_ID);
					statement.setString("FROM_KEY", units.getRecord(i)
							.getField("UNIT_CODE").getString());
					statement.setString("TO_KEY", units.getRecord(i).getField(
							"UNIT_CODE").getString());
					insertControlRecord(statement, calendar);
				}
			}
			if (!manuallyObjectsSet
					.contains("SYS_UNIT_PROFILE")) {
				statement.setString("OBJ_TYPE", "SYS_UNIT_PROFILE");
				for (int i = 0; i < unitProfiles.recordCount(); i++) {
					statement.setBigDecimal("UNIT_ID", Global.GLOBAL_ID);
					statement.setString("FROM_KEY", unitProfiles.getRecord(i)
							.getField("UNIT_CODE").getString());
					statement.setString("TO_KEY", unitProfiles.getRecord(i)
							.getField("UNIT_CODE").getString());
					insertControlRecord(statement, calendar);
				}
			}
			if (!manuallyObjectsSet
					.contains("SYS_UNIT_CODE")) {
				statement.setString("OBJ_TYPE", "SYS_UNIT_CODE");
				for (int i = 0; i < unitCodeArrays.recordCount(); i++) {
					statement.setBigDecimal("UNIT_ID", Global.GLOBAL_ID);
					statement.setString("FROM_KEY", unitCodeArrays.getRecord(i)
							.getField("UNIT_CODE").getString());
					statement.setString("TO_KEY", unitCodeArrays.getRecord(i)
							.getField("UNIT_CODE").getString());
					insertControlRecord(statement, calendar);
				}
			}
			if (!manuallyObjectsSet
					.contains("SCM_UNIT_GRID")) {
				statement.setString("OBJ_TYPE", "SCM_UNIT_GRID");
				for (int i = 0; i < unitProfiles.recordCount(); i++) {
					statement.setBigDecimal("UNIT_ID", Global.GLOBAL_ID);
					statement.setString("FROM_KEY", unitProfiles.getRecord(i)
							.getField("UNIT_CODE").getString());
					statement.setString("TO_KEY", unitProfiles.getRecord(i)
							.getField("UNIT_CODE").getString());
					insertControlRecord(statement, calendar);
				}
			}
			if (!manuallyObjectsSet
					.contains("SYS_PERSONNEL")) {
				statement.setString("OBJ_TYPE", "SYS_PERSONNEL");
				for (int i = 0; i < personnels.recordCount(); i++) {
					// The personnel, personnel-profile and personnel-grid blocks all walk the same
					// personnels set with the global UNIT_ID and PRSNL_CODE as key, so each person
					// can yield three rows.
					statement.setBigDecimal("UNIT_ID", Global.GLOBAL_ID);
					statement.setString("FROM_KEY", personnels.getRecord(i)
							.getField("PRSNL_CODE").getString());
					statement.setString("TO_KEY", personnels.getRecord(i)
							.getField("PRSNL_CODE").getString());
					insertControlRecord(statement, calendar);
				}
			}
			if (!manuallyObjectsSet
					.contains("SYS_PERSONNEL_PROFILE")) {
				statement
						.setString("OBJ_TYPE", "SYS_PERSONNEL_PROFILE");
				for (int i = 0; i < personnelProfiles.recordCount(); i++) {
					statement.setBigDecimal("UNIT_ID", Global.GLOBAL_ID);
					statement.setString("FROM_KEY", personnelProfiles
							.getRecord(i).getField("PRSNL_CODE").getString());
					statement.setString("TO_KEY", personnelProfiles
							.getRecord(i).getField("PRSNL_CODE").getString());
					insertControlRecord(statement, calendar);
				}
			}
			if (!manuallyObjectsSet
					.contains("SCM_PERSONNEL_GRID")) {
				statement.setString("OBJ_TYPE", "SCM_PERSONNEL_GRID");
				for (int i = 0; i < personnelProfiles.recordCount(); i++) {
					statement.setBigDecimal("UNIT_ID", Global.GLOBAL_ID);
					statement.setString("FROM_KEY", personnelProfiles
							.getRecord(i).getField("PRSNL_CODE").getString());
					statement.setString("TO_KEY", personnelProfiles
							.getRecord(i).getField("PRSNL_CODE").getString());
					insertControlRecord(statement, calendar);
				}
			}
			if (!manuallyObjectsSet
					.contains("SYS_MACHINE_PROFILE")) {
				statement
						.setString("OBJ_TYPE", "SYS_MACHINE_PROFILE");
				for (int i = 0; i < machineProfiles.recordCount(); i++) {
					statement.setBigDecimal("UNIT_ID", Global.GLOBAL_ID);
					String machineID = machineProfiles.getRecord(i)
							.getField("MACH_ID").getString();
					statement.setString("FROM_KEY", machineID);
					statement.setString("TO_KEY", machineID);
					insertControlRecord(statement, calendar);
				}
			}
			if (!manuallyObjectsSet
					.contains("SCM_MACHINE_GRID")) {
				statement.setString("OBJ_TYPE", "SCM_MACHINE_GRID");
				for (int i = 0; i < machineProfiles.recordCount(); i++) {
					statement.setBigDecimal("UNIT_ID", Global.GLOBAL_ID);
					String machineID = machineProfiles.getRecord(i)
							.getField("MACH_ID").getString();
					statement.setString("FROM_KEY", machineID);
					statement.setString("TO_KEY", machineID);
					insertControlRecord(statement, calendar);
				}
			}
			// 释放 JDBC 资源
			statement.close();
			// 生成基线
			((HashMap) config).put("BASE_TIME", calendar.getTime());
			// BASE_TIME is the calendar after the last insert, one second past the newest GEN_TIME
			// (or the start time if no row was written), so it falls after every row just written.
			// config must be a HashMap for this put to work.
			subSystemPlugIn.generate(id, config);
			return true;
		} catch (Exception e) {
			// Only the message text reaches the caller here. The rollback request covers the
			// DB_CRTD_TIME update, the deletions and every inserted row.
			error.value = e.getMessage();
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Needs no privilege and writes nothing. A unit is refused when any SYS_OFFLINE_UNIT row links
	 * it to a subsystem whose NUM_PREFIX is null or empty. If one such subsystem lists the unit,
	 * CNT is 1 and the method returns false.
	 */
	public boolean isOnlineEnabled(BigDecimal unitID, VariantHolder<String> error) throws RemoteException {
		try {
			boolean result = true;

			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			statement.prepare("SELECT COUNT(*) AS CNT FROM SYS_OFFLINE_UNIT A "
					+ "INNER JOIN SYS_SUBSYS B ON (A.SUBSYS_ID = B.SUBSYS_ID) WHERE A.UNIT_ID = :UNIT_ID "
					+ "AND (B.NUM_PREFIX IS NULL OR $STRLEN$(B.NUM_PREFIX) = 0)");
			statement.setBigDecimal("UNIT_ID", unitID);
			ResultSet resultSet = statement.executeQuery();

			// A cursor with no row counts as allowed, as does a count of zero.
			if (resultSet.next() && resultSet.getInt("CNT") > 0)
				result = false;

			resultSet.close();

			// 释放 JDBC 资源
			statement.close();

			// The refusal goes through the catch like any other failure, so error holds the bundle
			// message filled with the unit's code; no rollback is requested because nothing was
			// changed.
			if (!result)
				throw new Exception(MessageFormat.format(
					messages.getString("MSG_ONLINE_TRANSACTION_IS_FORBIDDEN_IN_UNIT"),
					((SysUnitHome) WaiterFactory.getWaiter(SysUnitHome.class)).getCode(unitID)));
		} catch (Exception e) {
			error.value = e.getMessage();
			return false;
		}

		return true;
	}

    // field definition

    private static final String subSystemSql =
        "SELECT SUBSYS_ID, SUBSYS_NAME, SUBSYS_TYPE, NUM_PREFIX, EXCH_TIME, "
        + "DATA_DAYS, DB_CRTD_TIME FROM SYS_SUBSYS";
    /**
     * The left outer join keeps offline-unit rows whose UNIT_ID has no SYS_UNIT match, with
     * UNIT_CODE and UNIT_NAME null. The text has no WHERE clause, and its readers append one on
     * alias A.
     */
    private static final String offlineUnitSql =
        "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.STP_TIME FROM "
        + "(SYS_OFFLINE_UNIT A LEFT OUTER JOIN SYS_UNIT B ON "
        + "(A.UNIT_ID = B.UNIT_ID))";
    
    /**
     * Loaded once when the class initializes, from the bundle named after this package plus Res.
     * isOnlineEnabled takes its refusal pattern from it, with the unit code as the only argument.
     */
    private static final ResourceBundle messages = ResourceBundle.getBundle(SysSubSystemWaiter.class.getPackage().getName() + ".Res");
}
