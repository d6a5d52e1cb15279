/*
 * Exposes the server's file system to remote callers, limited to the directories listed in the
 * SERVER_FILE_SYSTEM_ROOTS parameter, which is split on ";" with "." meaning the launch directory.
 * Each public method first checks the caller's permission through SysUserPaHome. Failures are not
 * thrown to the caller: the method fills error and returns false. listRoot returns the usable
 * roots. listFile and downloadFile join a root with relative directory names and pass the result
 * through isInsideRoot before touching the disk, so a client can only browse or read beneath a
 * configured root.
 */
package com.jalratro.workbench.maintenance.waiter;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.session.RemoteInputStream;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.LaunchDirectory;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.maintenance.homeintf.SysServerFileSystemHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SysServerFileSystemWaiter
    implements SysServerFileSystemHome {
  private static final ResourceBundle resourceBundle = ResourceBundle.
      getBundle(SysServerFileSystemWaiter.class.getPackage().getName() +
                ".Res");

  /**
   * Accepts target only when root is itself a configured root and target's canonical path equals
   * it or lies below it; canonical paths resolve ".." and links first, so "/srv/files/../etc" is
   * judged as "/srv/etc".
   */
  private static boolean isInsideRoot(String root, File target) throws
      Exception {
    if (root == null || root.length() == 0) {
      return false;
    }

    String[] roots = ( (SysParameterHome) WaiterFactory.
                      getWaiter(SysParameterHome.class)).
        getValue("SERVER_FILE_SYSTEM_ROOTS").split(";");
    File base = new File(root).getCanonicalFile();
    boolean configured = false;

    for (String r: roots) {
      if (r.length() == 0) {
        continue;
      }

      // Maps "." as listRoot does, so a client that passes back the launch directory it was given
      // matches a "." entry.
      if (r.equals(".")) {
        r = LaunchDirectory.getDirectory();
      }

      if (new File(r).getCanonicalFile().equals(base)) {
        configured = true;
        break;
      }
    }

    if (!configured) {
      return false;
    }

    File canonicalTarget = target.getCanonicalFile();

    if (canonicalTarget.equals(base)) {
      return true;
    }

    // The trailing separator keeps siblings that share a prefix out: base "/data" does not admit
    // "/data2/x", since "/data2/x" does not start with "/data/".
    String basePath = base.getPath();

    // A root such as "/" already ends with the separator, so it is not doubled.
    if (!basePath.endsWith(File.separator)) {
      basePath += File.separator;
    }

    return canonicalTarget.getPath().startsWith(basePath);
  }

  public boolean listRoot(VariantHolder<String[]> rootList,
                          VariantHolder<String> error) throws RemoteException {
    try {

      if (!( (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).
          validate(null, "SYS_SERVER_FILE_SYSTEM", Global.UNKNOWN_ID, error)) {

        // validate fills error on refusal, and throwing it sends the refusal through the same
        // catch, so the method returns false.
        throw new Exception(error.value);
      }

      String[] roots = ( (SysParameterHome) WaiterFactory.
                        getWaiter(SysParameterHome.class)).
          getValue("SERVER_FILE_SYSTEM_ROOTS").split(";");
      ArrayList list = new ArrayList();

      for (String root: roots) {

        if (root.length() == 0) {

          continue;
        }

        // "." stands for the server's launch directory
        if (root.equals(".")) {

          root = LaunchDirectory.getDirectory();
        }

        // Duplicates are removed by exact string only after "." is substituted, so "." and the
        // launch directory written out collapse to one entry, while two spellings of the same
        // directory are both kept.
        if (list.indexOf(root) >= 0) {

          continue;
        }

        list.add(root);
      }

      rootList.value = (String[])list.toArray(new String[0]);

      return true;
    } catch (Exception e1) {
      ExceptionFormat.format(e1, error);

      return false;
    }
  }

  public boolean listFile(String root, String[] relativeDirList, String fileMask,
                          VariantHolder<Object> fileList,
                          VariantHolder<String> error) throws RemoteException {
    try {

      if (!( (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).
          validate(null, "SYS_SERVER_FILE_SYSTEM", Global.UNKNOWN_ID, error)) {

        throw new Exception(error.value);
      }

      RecordSet fileSet = new RecordSet(DataModel.getDefault().
                                        getFormatTable().getRecord("FILE"));
      String dirName = root;

      // With an empty relativeDirList, dirName stays the root itself; a separator is inserted only
      // when the previous part lacks one.
      for (int i = 0; i < relativeDirList.length; i++) {

        if (!dirName.endsWith(File.separator)) {

          dirName += File.separator;
        }

        dirName += relativeDirList[i];
      }

      File dir = new File(dirName);

      // A path outside the root gets the same not-found message as a missing one.
      if (!isInsideRoot(root, dir)) {

        throw new Exception(MessageFormat.format(resourceBundle.getString(
            "MSG_FILE_NOT_FOUND"), dirName));
      }

      // list() gives null when dir is not a readable directory; the record set then stays empty
      // and the call still returns true.
      String[] names = dir.list();

      if (names != null) {
        Pattern p = null;

        if (fileMask != null && fileMask.length() > 0) {
          // Turn the wildcard mask into a regular expression
          StringBuffer sb = new StringBuffer();

          for (int i = 0; i < fileMask.length(); i++) {
            char c = fileMask.charAt(i);
            if (c == '*') {
              // Each "*" becomes a class covering word and non-word characters, so it matches any
              // run including an empty one, and "?" matches exactly one character. Other
              // characters are quoted, so with mask "*.txt" the "." only matches a literal dot and
              // "a.txt" passes while "atxt" does not.
              sb.append("[\\W|\\w]*");
            } else if (c == '?') {
              sb.append("[\\W|\\w]");
            } else {
              sb.append(Pattern.quote(String.valueOf(c)));
            }
          }
          p = Pattern.compile(sb.toString());
        }

        for (String name: names) {
          boolean flag = true;

          if (p != null) {
            flag = false;
            Matcher m = p.matcher(name);

            // A name passes only when the mask matches the whole name.
            if (m.matches()) {
              flag = true;
            }
          }

          if (flag) {
            File reg = new File(dirName + File.separator + name);

            // Hidden entries are left out even when they match the mask.
            if (!reg.isHidden()) {
              Record fileRec = fileSet.append();
              fileRec.getField("FILE_NAME").setString(name);
              fileRec.getField("IS_PATH").setString(BoolStr.getString(reg.
                  isDirectory()));
              // Directories always report size zero rather than a length from the file system.
              fileRec.getField("FILE_SIZE").setNumber(reg.isDirectory() ?
                  BigDecimal.ZERO : new BigDecimal(reg.length()));
              fileRec.getField("UPD_TIME").setTimestamp(new Date(reg.
                  lastModified()));
              fileRec.post();
            }
          }
        }
      }

      fileList.value = fileSet;

      return true;
    } catch (Exception e2) {
      ExceptionFormat.format(e2, error);

      return false;
    }
  }

  public boolean downloadFile(String root, String[] relativeDirList,
                              String fileName,
                              VariantHolder<RemoteInputStream> fileStream,
                              VariantHolder<String> error) throws RemoteException {
    try {

      // Downloading checks its own permission key, SYS_SERVER_FILE_DOWNLOAD, separate from the
      // browsing key, so a user may list files without being allowed to read them.
      if (!( (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).
          validate(null, "SYS_SERVER_FILE_DOWNLOAD", Global.UNKNOWN_ID, error)) {

        throw new Exception(error.value);
      }

      String dirName = root;

      for (int i = 0; i < relativeDirList.length; i++) {

        if (!dirName.endsWith(File.separator)) {

          dirName += File.separator;
        }

        dirName += relativeDirList[i];
      }

      File file = new File(dirName + (dirName.endsWith(File.separator) ?
                                      "" : File.separator) + fileName);

      // The existence check runs only after the root check passes; both failures produce the same
      // message, naming just fileName.
      if (!isInsideRoot(root, file) || !file.exists()) {

        throw new Exception(MessageFormat.format(resourceBundle.getString(
            "MSG_FILE_NOT_FOUND"), fileName));
      }

      // The opened stream is not closed here; it is handed to the caller inside the
      // RemoteInputStream.
      fileStream.value = new RemoteInputStream(new FileInputStream(file));

      return true;
    } catch (Exception e3) {
      ExceptionFormat.format(e3, error);

      return false;
    }
  }
}
