/*
 * Backs up, restores and upgrades the application database for two dbms kinds. For ACCESS it
 * copies the database file named in the connection URL, and for MSSQL it issues BACKUP/RESTORE
 * statements. Every public method returns true on success, or false after ExceptionFormat writes
 * the failure into the ex holder, so callers never see an exception. upgrade asks listUpgradeTask,
 * through the waiter factory, for the ordered chain of target versions. It then runs one .dbu
 * script per step and stores each reached version in SYS_PARAMETER, because the next script's name
 * is built from it.
 */
package com.jalratro.workbench.maintenance.waiter;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.Database;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.LaunchPath;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.maintenance.homeintf.SysDatabaseHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.ResourceBundle;

public class SysDatabaseWaiter implements SysDatabaseHome {
	/**
	 * Message texts come from the Res bundle in this class's package; only the broken-upgrade-list
	 * message is read here.
	 */
	private static final ResourceBundle messageBundle = 
		ResourceBundle.getBundle(SysDatabaseWaiter.class.getPackage().getName() + ".Res");
	
	/**
	 * Copies in 1024-byte chunks after removing any existing target; the loop ends when read
	 * returns 0 or -1.
	 */
	private static final void copyFile(String from1, String to1)
		throws IOException {
		File from = new File(from1);
		File to = new File(to1);
		if(to.exists()) {
			to.delete();
		}
		FileInputStream in = new FileInputStream(from);
		FileOutputStream out = new FileOutputStream(to);
		byte[] buffer = new byte[1024];
		int stay;
		while((stay = in.read(buffer)) > 0) {
			out.write(buffer, 0, stay);
		}
		in.close();
		out.close();
	}

	/**
	 * info must be a HashMap whose DATA_FILE entry is the backup target. When dbms is neither
	 * ACCESS nor MSSQL, nothing is copied, but the audit is still written and true is returned.
	 */
	public boolean backup(Object info, VariantHolder<String> ex) {
		try {
			if(!((SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class)).
					validate(null, "SYS_BACKUP", Global.UNKNOWN_ID, ex)) {
				throw new Exception(ex.value);
			}
			
			HashMap<String, String> ht = (HashMap<String, String>)info;
			SysInformationHome sysInformationHome = (SysInformationHome)
				WaiterFactory.getWaiter(SysInformationHome.class);
			
			String dataFileName = ht.get("DATA_FILE");
			String dbms = sysInformationHome.dbms();
			if((dbms != null) && dbms.equals("ACCESS")) {
				String url = TxUnit.getConnection().getMetaData().getURL();
				// Takes the value after '=' in the second ';'-separated URL segment. For example,
				// "jdbc:x;DBQ=C:\data\app.mdb" gives "C:\data\app.mdb". A value that itself
				// contains '=' is cut at that '='.
				String dataFileNameSrc = url.split(";")[1].split("=")[1];
				copyFile(dataFileNameSrc, dataFileName);
			} else if((dbms != null) && dbms.equals("MSSQL")) {
				String dbName = TxUnit.getConnection().getCatalog();
				Statement stmt = TxUnit.getConnection().createStatement();
				// quotes in the file name are doubled for the SQL literal
				stmt.execute("BACKUP DATABASE " + dbName + " TO DISK = " +
						"'" + String.valueOf(dataFileName).replace("'", "''") + "'");
				// Runs only after the full backup statement succeeded, since any SQLException
				// jumps straight to the catch.
				stmt.execute("BACKUP LOG " + dbName + " WITH TRUNCATE_ONLY");
				stmt.close();
			}
			((SysAuditHome)WaiterFactory.getWaiter(SysAuditHome.class)).
				audit(null, "SYS_BACKUP", null);
			return true;
		} catch(Exception e) {
			ExceptionFormat.format(e, ex);
			return false;
		}
	}

	/**
	 * Mirrors backup: for ACCESS, the DATA_FILE copy overwrites the live file named in the
	 * connection URL, and for MSSQL the database is restored from DATA_FILE.
	 */
	public boolean restore(Object info, VariantHolder<String> ex) {
		try {
			if(!((SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class)).
					validate(null, "SYS_RESTORE", Global.UNKNOWN_ID, ex)) {
				throw new Exception(ex.value);
			}
			
			HashMap<String, String> ht = (HashMap<String, String>)info;
			SysInformationHome sysInformationHome = (SysInformationHome)
				WaiterFactory.getWaiter(SysInformationHome.class);
			
			String dataFileName = ht.get("DATA_FILE");
			String dbms = sysInformationHome.dbms();
			if((dbms != null) && dbms.equals("ACCESS")) {
				String url = TxUnit.getConnection().getMetaData().getURL();
				String dataFileNameDsc = url.split(";")[1].split("=")[1];
				copyFile(dataFileName, dataFileNameDsc);
			} else if((dbms != null) && dbms.equals("MSSQL")) {
				String dbName = "";
				Statement stmt = null;
				try {
				    dbName = TxUnit.getConnection().getCatalog();
					stmt = TxUnit.getConnection().createStatement();
					// SQL Server will not restore a database that the connection is currently
					// using, so the connection switches to master first.
					stmt.execute("USE master");
					// quotes in the file name are doubled for the SQL literal
					stmt.execute("RESTORE DATABASE " + dbName + " FROM DISK=" +
					        "'" + String.valueOf(dataFileName).replace("'", "''") + "'");
				} finally {
				    // Switches back to the original database even when the restore failed. stmt is
				    // non-null only after getCatalog returned, so dbName is set by then.
				    if(stmt != null && dbName.length() > 0) {
				        stmt.executeUpdate("USE " + dbName);
				        stmt.close();
				    }
				}
			}
			((SysAuditHome)WaiterFactory.getWaiter(SysAuditHome.class)).
				audit(null, "SYS_RESTORE", null);
			return true;
		} catch(Exception e) {
			ExceptionFormat.format(e, ex);
			return false;
		}
	}
	
	/**
	 * Lists the versions to pass through from DATABASE_VERSION to DATABASE_TARGET_VERSION, using
	 * files named dbms$from$to.dbu. An empty target means the current version, which yields no
	 * required steps. Versions are compared as plain strings, so "10" sorts before "9".
	 */
	public boolean listUpgradeTask(VariantHolder<Object> taskList, VariantHolder<String> ex) {
		try {
			SysParameterHome sysParameterHome = (SysParameterHome)
				WaiterFactory.getWaiter(SysParameterHome.class);
			
			String lastVersion = sysParameterHome.getValue("DATABASE_VERSION");
			String newVersion = sysParameterHome.getValue("DATABASE_TARGET_VERSION");
			if(newVersion.length() == 0) {
				newVersion = lastVersion;
			}
			
			String[] tasks = LaunchPath.listFileNames(".dbu");
			// Sorting the names makes same-dbms tasks ascend by their from-version, so the
			// resulting list is in run order.
			Arrays.sort(tasks);
			String dbms = Database.getDbms(TxUnit.getConnection());
			ArrayList<String> upgradeTask = new ArrayList<String>();
			String oldVersion = lastVersion;
			for(int i = 0; i < tasks.length; i++) {
				String task = tasks[i];
				// Strips the 4-character ".dbu" suffix and splits on '$'. For example,
				// "MSSQL$1.0$1.1.dbu" becomes ["MSSQL", "1.0", "1.1"].
				String[] taskContent =
					task.substring(0, task.length() - 4).
					split("\\$"); //$NON-NLS-1$
				if(taskContent.length == 3) { // discard unknown file format
					if(taskContent[0].equalsIgnoreCase(dbms)) { //just only for dbms
						// oldVersion never advances, so every script whose from-version is at or
						// above the current one is kept. With current 1.0, target 1.2 and files
						// $1.0$1.1 and $1.1$1.2, the list is [1.1, 1.2].
						if(taskContent[1].compareTo(oldVersion) >= 0
								&& taskContent[2].compareTo(newVersion) <= 0) {
							upgradeTask.add(taskContent[2]);
						}
					}
				}
			}

			// An upgrade is required but the list is empty or does not end on the target version,
			// so the chain cannot reach the target.
			if((lastVersion.compareTo(newVersion) < 0) &&
					((upgradeTask.size() == 0) || 
					!upgradeTask.get(upgradeTask.size()-1).equals(newVersion))) {
				throw new Exception(messageBundle.getString("MSG_DATABASE_UPGRADE_LIST_IS_BROKEN"));
			}
			
			taskList.value = upgradeTask.toArray(new String[0]);
			
			return true;
		} catch(Exception e) {
			ExceptionFormat.format(e, ex);
			return false;
		}
	}
	
	/**
	 * The permission check runs only when a session exists; without one, upgrade proceeds
	 * unchecked.
	 */
	public boolean upgrade(Object info, VariantHolder<String> ex) {
		try {
			if((WaiterFactory.getSession() != null) && 
					!((SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class)).
					validate(null, "SYS_DATABASE_UPGRADE", Global.UNKNOWN_ID, ex)) {
				throw new Exception(ex.value);
			}
			
			// TARGET_VERSION is optional; when present, it caps the task list by string
			// comparison.
			HashMap<String, String> ht = (HashMap<String, String>)info;
			String targetVersion = ht.get("TARGET_VERSION");
			Connection con = TxUnit.getConnection();
			NamedStatement stmt = new NamedStatement(con);
			String dbms = Database.getDbms(con);
			SysDatabaseHome sysDatabaseHome = (SysDatabaseHome)
				WaiterFactory.getWaiter(SysDatabaseHome.class);
			
			VariantHolder<Object> taskList = new VariantHolder<Object>();
			if(!sysDatabaseHome.listUpgradeTask(taskList, ex)) {
				throw new Exception(ex.value);
			}
			
			String[] upgradeTasks = (String[])taskList.value;

			if(targetVersion != null) {
				ArrayList<String> filterTask = new ArrayList<String>();
				for(int i = 0; i < upgradeTasks.length; i++) {
					if(upgradeTasks[i].compareTo(targetVersion) <= 0) {
						filterTask.add(upgradeTasks[i]);
					}
				}
				upgradeTasks = filterTask.toArray(new String[0]);
			}
			
			String curVersion = ((SysParameterHome)WaiterFactory.getWaiter(SysParameterHome.class)).
				getValue("DATABASE_VERSION");
			String sql = "";
			String line = "";
			String LINESEPARATOR = System.getProperty("line.separator");
			for(int i = 0; i < upgradeTasks.length; i++) {
				// The resource name is rebuilt from curVersion and the next step, so each script
				// must start exactly where the previous step ended.
				InputStream is = ResourceLocater.loadStream(dbms + "$" + curVersion + "$" + upgradeTasks[i] + ".dbu"); //$NON-NLS-1$ //$NON-NLS-2$
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				try {
					while((line = br.readLine()) != null) {
						line = line.trim();
						// Blank lines and '#' lines are skipped. Other lines accumulate, joined by
						// the line separator, until a line holding only "/" executes them. Text
						// after the last "/" stays in sql and is prefixed to the next script's
						// first statement.
						if((line.length() == 0) || (line.charAt(0) == '#')) {
							continue;
						}
						if(line.equals("/")) {
							if(sql.length() > 0) {
								try {
									stmt.prepare(sql);
									stmt.executeUpdate();
									sql = "";
								} catch(SQLException sqle) {
									// The failing statement is appended to the driver message so
									// the script line can be located.
									throw new Exception(sqle.getMessage() + LINESEPARATOR +
											"SQL: " + sql); //$NON-NLS-1$
								}
							}
						} else {
							if(sql.length() > 0) {
								sql += LINESEPARATOR;
							}
							sql += line;
						}
					}
				} finally {
					br.close();
					is.close();
				}
				
				// Records each completed step on the same connection, so a later failure leaves
				// DATABASE_VERSION at the last finished script.
				stmt.prepare("UPDATE SYS_PARAMETER SET PARM_VAL = :PARM_VAL WHERE PARM_ID = :PARM_ID");
				stmt.setString("PARM_VAL", upgradeTasks[i]);
				stmt.setString("PARM_ID", "DATABASE_VERSION");
				stmt.executeUpdate();
				
				// One audit entry is written per script, carrying targetVersion, which may be
				// null.
				if(WaiterFactory.getSession() != null) {
					((SysAuditHome)WaiterFactory.getWaiter(SysAuditHome.class)).
						audit(null, "SYS_DATABASE_UPGRADE", targetVersion);
				}
				
				curVersion = upgradeTasks[i];
			}
			stmt.close();
			return true;
		} catch(Exception e) {
			ExceptionFormat.format(e, ex);
			return false;
		}
	}
}
