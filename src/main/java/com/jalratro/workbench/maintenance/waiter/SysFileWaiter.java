/*
 * Serves a server-side file area, either per user or global, with listing, download, upload and
 * delete. getPath builds the directory from FILE_SERVICE_PATH (or the launch directory plus
 * serverfiles), followed by GLOBAL_ID or the session's USER_ID. resolveFile keeps requested names
 * inside that directory. Each operation first checks that SYSTEM.FILE is enabled, and all except
 * list also validate a permission chosen by isGlobal. Failures return false with the message in
 * ex.
 */
package com.jalratro.workbench.maintenance.waiter;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteInputStream;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.LaunchDirectory;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.maintenance.homeintf.SysFileHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SysFileWaiter implements SysFileHome {
	private static final ResourceBundle messageBundle = 
		ResourceBundle.getBundle(SysFileWaiter.class.getPackage().getName()
				+ ".Res");

	/**
	 * For example, root "/srv/files" becomes "/srv/files/" and then "/srv/files/" plus the id.
	 * With make set, any missing directories on that path are created.
	 */
	public String getPath(boolean isGlobal, boolean make) throws Exception {
		String fileRoot = ((SysParameterHome) WaiterFactory
				.getWaiter(SysParameterHome.class))
				.getValue("FILE_SERVICE_PATH");
		if (fileRoot.length() == 0) {
			fileRoot = LaunchDirectory.getDirectory() + File.separator
					+ "serverfiles";
		}
		if (!fileRoot.endsWith(File.separator)) {
			fileRoot += File.separator;
		}

		String path;
		if (isGlobal) {
			path = fileRoot + Global.GLOBAL_ID;
		} else {
            // The private area needs a session; the BigDecimal USER_ID is appended through its
            // string form.
            path = fileRoot
                    + (BigDecimal) WaiterFactory.getSession().getContext()
                            .getTopic("USER_ID");
		}
		if (make) {
			File f = new File(path);
			if (!f.exists()) {
				// Collects the path and each missing ancestor up to the first existing one, then
				// creates them outermost first. For example, with /a present, /a/b/c yields [c,
				// b], so b is created before c. A failure names only the last path segment.
				ArrayList<File> dirs = new ArrayList<File>();
				for (;;) {
					dirs.add(f);
					f = f.getParentFile();
					if (f == null || f.exists()) {
						break;
					}
				}
				for (int i = dirs.size() - 1; i >= 0; i--) {
					if (!dirs.get(i).mkdir()) {
						throw new Exception(MessageFormat.format(messageBundle
								.getString("MSG_FAILED_TO_CREATE_DIRECTORY"),
								dirs.get(i).getName()));
					}
				}
			}
		}

		return path;
	}

	/**
	 * Rejects a null name and any name whose canonical path leaves dir, such as "../x". The
	 * trailing separator on basePath stops "/files/12" from accepting "/files/123/..".
	 */
	private static File resolveFile(String dir, String filename,
			String messageKey) throws Exception {
		File f = new File(dir + File.separator + filename);
		String basePath = new File(dir).getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		if (filename == null
				|| !f.getCanonicalPath().startsWith(basePath)) {
			throw new Exception(MessageFormat.format(messageBundle
					.getString(messageKey), filename));
		}
		return f;
	}

	/**
	 * A directory that does not exist lists as null, which gives an empty record set rather than
	 * an error.
	 */
	public boolean list(boolean isGlobal, String wildcard,
			VariantHolder<Object> fileList,
			VariantHolder<String> ex) {
		try {
			AttributeJudger.checkEnabled("SYSTEM.FILE");

			RecordSet fileSet = new RecordSet(DataModel.getDefault()
					.getFormatTable().getRecord("FILE"));
			String userFileDir = getPath(isGlobal, false);
			String[] userFiles = (new File(userFileDir)).list();
			if (userFiles != null) {
				Pattern wildcardRegEx = null;
				if ((wildcard != null) && (wildcard.length() > 0)) {
					StringBuffer regExBuf = new StringBuffer();
					for (int i = 0; i < wildcard.length(); i++) {
						char ch = wildcard.charAt(i);
						if (ch == '*') {
							// The class [\W|\w] matches any character, so '*' means any run of
							// characters and '?' means exactly one. All other characters are
							// quoted. For example, "*.txt" matches "a.txt" but not "a.txt1".
							regExBuf.append("[\\W|\\w]*"); //$NON-NLS-1$
						} else if (ch == '?') {
							regExBuf.append("[\\W|\\w]"); //$NON-NLS-1$
						} else {
							regExBuf.append(Pattern.quote(String.valueOf(ch)));
						}
					}
					wildcardRegEx = Pattern.compile(regExBuf.toString());
				}
				for (String f : userFiles) {
					boolean match = true;
					if (wildcardRegEx != null) {
						match = false;
						Matcher m = wildcardRegEx.matcher(f);
						if (m.matches()) {
							if (m.end() == f.length()) {
								match = true;
							}
						}
					}
					if (match) {
						File file = new File(userFileDir + File.separator + f);
						// Subdirectories are skipped; only regular files become records.
						if (file.isFile()) {
							Record r = fileSet.append();
							r.getField("FILE_NAME").setString(f);
							r.getField("FILE_SIZE").setNumber(
									new BigDecimal(file.length()));
							r.getField("UPD_TIME").setTimestamp(
									new Date(file.lastModified()));
							r.post();
						}
					}
				}
			}

			fileList.value = fileSet;

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, ex);
			return false;
		}
	}

	public boolean download(boolean isGlobal, String filename,
			VariantHolder<RemoteInputStream> ris,
			VariantHolder<String> ex) {
		try {
			AttributeJudger.checkEnabled("SYSTEM.FILE");

			if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class))
					.validate(null, isGlobal ? "SYS_FILE_GLOBAL_DOWNLOAD"
							: "SYS_FILE_PRIVATE_DOWNLOAD", Global.UNKNOWN_ID,
							ex)) {
				throw new Exception(ex.value);
			}

			File f = resolveFile(getPath(isGlobal, false), filename,
					"MSG_FILE_NOT_FOUND");
			if (!f.exists()) {
				throw new Exception(MessageFormat.format(messageBundle
						.getString("MSG_FILE_NOT_FOUND"), filename));
			}
			// The open stream is handed to the caller, who is responsible for closing it.
			ris.value = new RemoteInputStream(new FileInputStream(f));

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, ex);
			return false;
		}
	}

	public boolean upload(boolean isGlobal, String filename,
			RemoteInputStream ris, VariantHolder<String> ex) {
		try {
			AttributeJudger.checkEnabled("SYSTEM.FILE");

			if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class))
					.validate(null, isGlobal ? "SYS_FILE_GLOBAL_UPLOAD"
							: "SYS_FILE_PRIVATE_UPLOAD", Global.UNKNOWN_ID,
							ex)) {
				throw new Exception(ex.value);
			}

			// Upload is the only operation that creates the user directory on demand.
			File f = resolveFile(getPath(isGlobal, true), filename,
					"MSG_FAILED_TO_CREATE_FILE");
			// An existing file is replaced by deleting it and then creating it fresh.
			// createNewFile returns false if the name reappeared in between.
			if (f.exists()) {
				if (!f.getAbsoluteFile().delete()) {
					throw new Exception(MessageFormat.format(messageBundle
							.getString("MSG_FAILED_TO_DELETE_FILE"), filename));
				}
			}
			if (!f.createNewFile()) {
				throw new Exception(MessageFormat.format(messageBundle
						.getString("MSG_FAILED_TO_CREATE_FILE"), filename));
			}
			FileOutputStream fos = new FileOutputStream(f);
			byte[] buf = new byte[32768];
			try {
				int length;
				// Copies until the remote stream reports a negative count, and closes it only
				// after a complete copy.
				while ((length = ris.read(buf)) >= 0) {
					fos.write(buf, 0, length);
				}
				fos.flush();
			} finally {
				fos.close();
			}
			ris.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, ex);
			return false;
		}
	}

	public boolean delete(boolean isGlobal, String filename,
			VariantHolder<String> ex) {
		try {
			AttributeJudger.checkEnabled("SYSTEM.FILE");

			if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class))
					.validate(null, isGlobal ? "SYS_FILE_GLOBAL_DELETE"
							: "SYS_FILE_PRIVATE_DELETE", Global.UNKNOWN_ID,
							ex)) {
				throw new Exception(ex.value);
			}

			File f = resolveFile(getPath(isGlobal, false), filename,
					"MSG_FILE_NOT_FOUND");
			if (!f.exists()) {
				throw new Exception(MessageFormat.format(messageBundle
						.getString("MSG_FILE_NOT_FOUND"), filename));
			}
			// The delete goes through the absolute file; a false result is reported as a failure.
			if (!f.getAbsoluteFile().delete()) {
				throw new Exception(MessageFormat.format(messageBundle
						.getString("MSG_FAILED_TO_DELETE_FILE"), filename));
			}

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, ex);
			return false;
		}
	}
}
