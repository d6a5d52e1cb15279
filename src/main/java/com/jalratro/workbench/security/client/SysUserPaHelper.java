/*
 * Answers user privilege questions from per-session caches filled from a remote SysUserPa service.
 * Each Session gets one helper, created on first use, holding an RMI stub, the session's offline
 * mode and a default user key built from the USER_ID and OWNER_ID topics. validate and examine
 * first read the user's summary, a map from privilege id to unlimited flag filtered by scope
 * against offline mode, and only for limited privileges fetch and cache the granted resource ids.
 * A static initializer routes FunctionFrame privilege checks through validate for the default
 * user, and clear drops every helper together with its caches.
 */
package com.jalratro.workbench.security.client;

import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.ArrayWrapper;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.Session;
import com.jalratro.workbench.clientutil.BufferPool;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.intf.SysUserPa;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.ResourceBundle;

public class SysUserPaHelper {
  private static final ResourceBundle bundle = ResourceBundle.getBundle(
      SysUserPaHelper.class.getPackage().getName() + ".Res");
  
  /**
   * One helper per Session, created lazily by getHelper; clear empties this map, so the next call
   * rebuilds the stub and refetches everything.
   */
  private static Hashtable<Session, SysUserPaHelper> helpers = new Hashtable<Session, SysUserPaHelper>();
  static {
    BufferPool.register(SysUserPaHelper.class, "clear");
  }

  private SysUserPa userPaStub = null;
  private boolean offline = false;
  /**
   * Two-element BigDecimal array of user id then owner id, used whenever a caller passes a null
   * user key.
   */
  private Object defaultKey = null;
  /**
   * Caches keyed by an ArrayWrapper around the user key; summaries and startingDates are filled
   * only after a successful remote call, so failures are retried on the next request.
   */
  private HashMap<ArrayWrapper, Date> startingDates = new HashMap<ArrayWrapper, Date>();
  private HashMap<ArrayWrapper, HashMap<String, String>> summaries = new HashMap<ArrayWrapper, HashMap<String, String>>();
  /**
   * Keyed by user id, owner id and function id; inner maps act as sets with null values.
   */
  private HashMap<ArrayWrapper, HashMap<BigDecimal, Object>> examined = new HashMap<ArrayWrapper, HashMap<BigDecimal, Object>>();

  static {
    // Passing UNKNOWN_ID as resource means any privilege present in the summary passes, limited or
    // not, because validate accepts UNKNOWN_ID before looking at granted ids.
    FunctionFrame.privilegeChecker = new FunctionFrame.PrivilegeChecker() {
      public boolean validate(String functionId) {
        VariantHolder errMsgHolder = new VariantHolder();
        return SysUserPaHelper.validate(null, functionId, Global.UNKNOWN_ID, errMsgHolder);
      }
    };
  }

  /**
   * Fills the summary cache for the default session user ahead of the first check.
   */
  public static synchronized void load() {
    SysUserPaHelper helper = getHelper(null);
    helper.getSummary(helper.defaultKey);
  }

  public static synchronized void clear() {
    helpers.clear();
  }

  private static SysUserPaHelper getHelper(Session session) {
    if (session == null)
      session = Consumer.getDefaultConsumer().getSession();

    SysUserPaHelper helper = helpers.get(session);

    if (helper == null) {
      helper = new SysUserPaHelper(session);

      synchronized (helpers) {
        helpers.put(session, helper);
      }
    }

    return helper;
  }

  public static boolean getStartingDate(Object userKey, VariantHolder<Date> startingDateHolder,
      VariantHolder<String> errMsgHolder) {
    return getStartingDate(null, userKey, startingDateHolder, errMsgHolder);
  }

  public static boolean getStartingDate(Session session, Object userKey, VariantHolder<Date> startingDateHolder,
      VariantHolder<String> errMsgHolder) {
    if (session == null)
      session = Consumer.getDefaultConsumer().getSession();

    SysUserPaHelper helper = getHelper(session);

    if (userKey == null)
      userKey = helper.defaultKey;

    // userKey must be a BigDecimal array here or the cast throws.
    ArrayWrapper key = new ArrayWrapper((BigDecimal[]) userKey);

    // A cache hit returns true without a remote call; startingDateHolder is filled only on a hit
    // or a successful fetch.
    if (helper.startingDates.containsKey(key)) {
      startingDateHolder.value = helper.startingDates.get(key);
      return true;
    }

    try {
      boolean succeeded = helper.userPaStub.getStartingDate(userKey, startingDateHolder, errMsgHolder);

      if (succeeded) {
        synchronized (helper) {
          helper.startingDates.put(key, startingDateHolder.value);
        }
      }

      return succeeded;
    }
    catch (Exception e) {
      // Only the message survives; the original exception and its stack are dropped.
      throw new RuntimeException(e.getMessage());
    }
  }

  public static boolean validate(Object userKey, String functionId, BigDecimal resourceId,
      VariantHolder<String> errMsgHolder) {
    return validate(null, userKey, functionId, resourceId, errMsgHolder);
  }

  public static boolean validate(Session session, Object userKey, String functionId, BigDecimal resourceId,
      VariantHolder<String> errMsgHolder) {
    if (session == null)
      session = Consumer.getDefaultConsumer().getSession();

    SysUserPaHelper helper = getHelper(session);

    if (userKey == null)
      userKey = helper.defaultKey;

    // A null resource becomes GLOBAL_ID, which fails for any limited privilege.
    if (resourceId == null)
      resourceId = Global.GLOBAL_ID;

    String unlimitedStr = helper.getSummary(userKey).get(functionId);
    boolean validated;

    // No summary entry denies; unlimited or UNKNOWN_ID grants; GLOBAL_ID on a limited privilege
    // denies; otherwise the resource must be among the ids from getGrantedIds.
    if (unlimitedStr == null)
      validated = false;
    else if (BoolStr.getBoolean(unlimitedStr) || resourceId.equals(Global.UNKNOWN_ID))
      validated = true;
    else if (resourceId.equals(Global.GLOBAL_ID))
      validated = false;
    else {
      HashMap<BigDecimal, Object> ids = helper.getGrantedIds(userKey, functionId);
      validated = ids.containsKey(resourceId);
    }

    // errMsgHolder is written only on denial and left as passed on success.
    if (!validated)
      errMsgHolder.value = MessageFormat.format(bundle.getString("MSG_USER_PRIVILEGE_NOT_GRANTED"), functionId);

    return validated;
  }

  public static boolean examine(Object userKey, String functionId, VariantHolder<Boolean> unlimitedFlagHolder,
      VariantHolder<Object> idsHolder, VariantHolder<String> errMsgHolder) {
    return examine(null, userKey, functionId, unlimitedFlagHolder, idsHolder, errMsgHolder);
  }

  public static boolean examine(Session session, Object userKey, String functionId,
      VariantHolder<Boolean> unlimitedFlagHolder, VariantHolder<Object> idsHolder,
      VariantHolder<String> errMsgHolder) {
    if (session == null)
      session = Consumer.getDefaultConsumer().getSession();

    SysUserPaHelper helper = getHelper(session);

    if (userKey == null)
      userKey = helper.defaultKey;

    String unlimitedStr = helper.getSummary(userKey).get(functionId);
    boolean succeeded;

    // Returns false without touching any holder when the user lacks the privilege.
    if (unlimitedStr == null)
      succeeded = false;
    else if (BoolStr.getBoolean(unlimitedStr)) {
      // idsHolder is left as passed when the privilege is unlimited.
      unlimitedFlagHolder.value = true;
      succeeded = true;
    }
    else {
      unlimitedFlagHolder.value = false;
      succeeded = true;
      HashMap<BigDecimal, Object> ids = helper.getGrantedIds(userKey, functionId);
      // Array order follows the HashMap key set and is unspecified.
      idsHolder.value = ids.keySet().toArray(new BigDecimal[0]);
    }

    return succeeded;
  }

  private SysUserPaHelper(Session session) {
    userPaStub = (SysUserPa) ((new RMIProxy(session)).newStub(SysUserPa.class));
    // Read once at creation; it decides which scopes getSummary keeps.
    offline = BoolStr.getBoolean(SysParameterHelper.getValue(session, "OFFLINE"));
    defaultKey = new BigDecimal[] { (BigDecimal) session.getContext().getTopic("USER_ID"),
        (BigDecimal) session.getContext().getTopic("OWNER_ID") };
  }

  /**
   * Fetches the user's privilege list once, keeps entries whose scope fits the mode, and caches it
   * per key.
   */
  private HashMap<String, String> getSummary(Object userKey) {
    ArrayWrapper key = new ArrayWrapper((BigDecimal[]) userKey);
    HashMap<String, String> summary = summaries.get(key);

    if (summary == null) {
      try {
        VariantHolder keyHolder = new VariantHolder();
        VariantHolder errMsgHolder = new VariantHolder();

        // The remote call fills this empty record set with one record per privilege.
        keyHolder.value = new TransientRecordSet();

        if (!userPaStub.listSummary(userKey, null, keyHolder, errMsgHolder)) {
          // Wrapped as a RuntimeException below; nothing is cached, so the next call fetches
          // again.
          throw new Exception((String) errMsgHolder.value);
        }

        RecordSet recordSet = (RecordSet) keyHolder.value;

        summary = new HashMap<String, String>();

        for (int i = 0; i < recordSet.recordCount(); ++i) {
          Record record = recordSet.getRecord(i);
          String privControlScope = record.getField("PRIV_SCP").getString();

          // BT is kept in both modes, OL only online, OF only offline; other codes are dropped.
          // For example, with offline true an OL record is skipped.
          if (privControlScope.equals("BT")
              || (privControlScope.equals("OL") && !offline)
              || (privControlScope.equals("OF") && offline)) {
            // Maps PRIV_ID to its UNLIMITED string; a repeated PRIV_ID keeps the last record.
            summary.put(record.getField("PRIV_ID").getString(), record.getField("UNLIMITED").getString());
          }
        }

        synchronized (this) {
          summaries.put(key, summary);
        }
      }
      catch (Exception e) {
        throw new RuntimeException(e.getMessage());
      }
    }

    return summary;
  }

  /**
   * Fetches and caches the resource ids granted to a user for one function.
   */
  private HashMap<BigDecimal, Object> getGrantedIds(Object userKey, String functionId) {
    // The function id is part of the key because grants are per function.
    ArrayWrapper key = new ArrayWrapper(new Object[] { ((BigDecimal[]) userKey)[0], ((BigDecimal[]) userKey)[1],
        functionId });
    HashMap<BigDecimal, Object> ids = examined.get(key);

    if (ids == null) {
      try {
        VariantHolder unlimitedFlagHolder = new VariantHolder();
        VariantHolder idsHolder = new VariantHolder();

        // Seeded with an empty array for the remote call to fill.
        idsHolder.value = new BigDecimal[0];

        VariantHolder errMsgHolder = new VariantHolder();

        if (!userPaStub.examine(userKey, functionId, unlimitedFlagHolder, idsHolder, errMsgHolder)) {
          throw new Exception((String) errMsgHolder.value);
        }

        ids = new HashMap<BigDecimal, Object>();

        // If the server reports the function as unlimited, the cached set stays empty, so a later
        // validate against a specific resource would deny.
        if (!((Boolean) unlimitedFlagHolder.value).booleanValue()) {
          BigDecimal[] values = (BigDecimal[]) idsHolder.value;

          for (int i = 0; i < values.length; ++i) {
            ids.put(values[i], null);
          }
        }

        synchronized (this) {
          examined.put(key, ids);
        }
      }
      catch (Exception e) {
        throw new RuntimeException(e.getMessage());
      }
    }

    return ids;
  }
}
