/*
 * Runs WXPay payment, refund and reversal for the till through remote services, behind the MisPos
 * contract. loadProperties switches on the capability flags that the can... methods report, and
 * the transaction methods do not check those flags. pay, refund and cancel each start by fetching
 * this till's cash register record, keyed by the session's MACHINE_ID and OWNER_ID, to read its
 * shop, and then copy request values into a string map. pay and refund pass that map to
 * WxPayDialog.progress, while cancel sends it straight to the remote WXPay reverse call. Every
 * transaction reports through its boolean return and message, and fills result on success.
 */
package com.jalratro.workbench.device;

import com.jalratro.crosslink.retail.document.intf.CashRegister;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientutil.AttributeChecker;
import com.jalratro.workbench.device.wxpay.client.WxPayDialog;
import com.jalratro.workbench.device.wxpay.intf.WXPay;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Extends FunctionFrame so that pay and refund can pass this instance to WxPayDialog.progress.
 */
public class MisPosWXPay extends FunctionFrame implements MisPos {

  private String deviceId;                         // 设备ID
  private String deviceName;                       // 设备名称

  /**
   * Each flag starts false, and only loadProperties can set it to true.
   */
  private boolean needPrintBill = false;           // 是否需要打印小票
  private boolean signInEnabled = false;           // 是否能签到
  private boolean signOutEnabled = false;          // 是否能签退
  private boolean payEnabled = false;              // 是否能消费
  private boolean cancelEnabled = false;           // 是否能撤销
  private boolean refundEnabled = false;           // 是否能退货
  private boolean queryBalanceEnabled = false;     // 是否能查询余额
  private boolean settleAccountsEnabled = false;   // 是否能结算
  private boolean reprintLastEnabled = false;      // 是否能重打印上笔
  private boolean reprintAppointedEnabled = false; // 是否能重打印任意笔
  private boolean reprintLastSettleAccountsBillEnabled = false; // 是否能重打印最后一次结算单

  /**
   * Loaded once, when the class initialises, from the MisPosRes bundle in this class's package;
   * pay and refund read their fallback failure text from it.
   */
  private static ResourceBundle resourceBundle = ResourceBundle.getBundle(MisPosWXPay.class.getPackage().getName() + ".MisPosRes");

  ///////////////////////////////////////////////////////////////////////
  // 加载参数
  ///////////////////////////////////////////////////////////////////////

  public void loadProperties(Properties properties) {
    // id and device_name are stored as read, so either is null when its key is absent. Each
    // boolean key below can only switch its flag on: an absent or false key leaves the flag at its
    // current value, and a later call cannot turn a flag back off.
    deviceId = properties.getProperty("id");
    deviceName = properties.getProperty("device_name");

    if (BoolStr.getBoolean(properties.getProperty("needPrint"))) {
      needPrintBill = true;
    }

    if (BoolStr.getBoolean(properties.getProperty("canSignIn"))) {
      signInEnabled = true;
    }

    if (BoolStr.getBoolean(properties.getProperty("canSignOut"))) {
      signOutEnabled = true;
    }

    if (BoolStr.getBoolean(properties.getProperty("canPay"))) {
      payEnabled = true;
    }

    if (BoolStr.getBoolean(properties.getProperty("canCancel"))) {
      cancelEnabled = true;
    }

    if (BoolStr.getBoolean(properties.getProperty("canRefund"))) {
      refundEnabled = true;
    }

    if (BoolStr.getBoolean(properties.getProperty("canQueryBalance"))) {
      queryBalanceEnabled = true;
    }

    if (BoolStr.getBoolean(properties.getProperty("canSettleAccounts"))) {
      settleAccountsEnabled = true;
    }

    if (BoolStr.getBoolean(properties.getProperty("canReprintLast"))) {
      reprintLastEnabled = true;
    }

    if (BoolStr.getBoolean(properties.getProperty("canReprintAppointed"))) {
      reprintAppointedEnabled = true;
    }

    // Property keys are case-sensitive, so the configuration must spell this key with the
    // lowercase s shown here.
    if (BoolStr.getBoolean(properties.getProperty("canReprintLastsettleAccountsBill"))) {
      reprintLastSettleAccountsBillEnabled = true;
    }
  }

  ///////////////////////////////////////////////////////////////////////
  // Mis刷卡设备
  ///////////////////////////////////////////////////////////////////////

  @Override
  public String getId() {
    return deviceId;
  }

  @Override
  public String getName() {
    return deviceName;
  }

  /**
   * Not supported by this device: it returns false for every request and leaves result and message
   * as they were passed in. The other empty operations below behave the same way.
   */
  @Override
  public boolean signIn(HashMap<String, Object> request,
      VariantHolder<HashMap<String, Object>> result, VariantHolder<String> message) {
    // 签到
    return false;
  }

  @Override
  public boolean signOut(HashMap<String, Object> request,
      VariantHolder<HashMap<String, Object>> result, VariantHolder<String> message) {
    // 签退
    return false;
  }

  @Override
  public boolean cancel(HashMap<String, Object> request,
      VariantHolder<HashMap<String, Object>> result, VariantHolder<String> message) {
    // Reverses a WXPay transaction. Every step runs inside one try, so any failure, remote or
    // cast, ends with ExceptionFormat filling message and a false return.
    try {
      CashRegister pos = null; // 收银
      BigDecimal shopId = null;     // 门店ID
      String opEnter = null;        // 操作步骤
      BigDecimal payVal = null;     // 支付金额
      BigDecimal custId = null;     // 消费客户ID
      BigDecimal custOwnerId = null;// 消费客户OwnerId

      // 门店ID
      pos = (CashRegister) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(CashRegister.class);
      // The holder starts with an empty TransientRecordSet, which pos.get fills with the record
      // matching the MACHINE_ID and OWNER_ID environment values.
      VariantHolder<RecordSet> cashRegisterPos = new VariantHolder<RecordSet>();
      cashRegisterPos.value = new TransientRecordSet();
      if (!pos.get(
          new Object[] {
              (String) Consumer.getDefaultConsumer().getEnv("MACHINE_ID"),
              (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID") },
          cashRegisterPos, message)) {
        // A false return from the lookup becomes an exception that carries the server's message,
        // and the catch block formats it back into message.
        throw new Exception(message.value);
      }
      // Only the first record is read, so the lookup must return at least one row. A null SHOP_ID
      // is sent below as a null map value rather than the text null.
      shopId = cashRegisterPos.value.getRecord(0).getField("SHOP_ID").getNumber();

      // 支付金额
      payVal = (BigDecimal) request.get("PAY_VAL");
      custId = (BigDecimal) request.get("CUST_ID");
      custOwnerId = (BigDecimal) request.get("CUST_OWNER_ID");
      opEnter = (String) request.get("OP_ENTER");

      // 请求参数
      HashMap<String, String> params = new HashMap<String, String>();
      String operatorId = (String) Consumer.getDefaultConsumer().getEnv("USER_CODE");
      // out_trade_no takes REF_NUM from the request, which is the value pay stores in result as
      // REF_NUM from the dialog's out_trade_no.
      params.put("out_trade_no", (String) request.get("REF_NUM")); // 商户订单号
      params.put("operator_id", operatorId);     // 操作员账号
      params.put("PAY_MODE_CODE", (String) request.get("PAY_MODE_CODE"));
      // PAY_VAL is required here: calling toString on a missing amount throws, and the catch block
      // reports that as a failure.
      params.put("PAY_VAL", payVal.toString());
      params.put("SHOP_ID", shopId != null ? shopId.toString() : null);
      params.put("MACH_ID", (String) Consumer.getDefaultConsumer().getEnv("MACHINE_ID"));
      params.put("CUST_ID", custId != null ? custId.toString() : null);
      params.put("CUST_OWNER_ID", custOwnerId != null ? custOwnerId.toString() : null);
      params.put("OP_ENTER", opEnter);

      // No dialog is shown on this path. The map goes straight to the remote reverse call, which
      // receives result and message itself, and a false return is rethrown with its message.
      WXPay wxPayFacade = (WXPay) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(WXPay.class);
      if (!wxPayFacade.reverse(params, result, message)) {
        throw new Exception(message.value);
      }
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      return false;
    }

    return true;
  }

  @Override
  public boolean queryBalance(HashMap<String, Object> request,
      VariantHolder<HashMap<String, Object>> result, VariantHolder<String> message) {
    // 查询余额
    return false;
  }

  @Override
  public boolean settleAccounts(HashMap<String, Object> request,
      VariantHolder<HashMap<String, Object>> result, VariantHolder<String> message) {
    // 结算
    return false;
  }

  @Override
  public boolean pay(HashMap<String, Object> request,
      VariantHolder<HashMap<String, Object>> result, VariantHolder<String> message) {
    try {
      // Runs before any remote lookup. Any exception it raises is caught below and reported the
      // same way as other failures.
      AttributeChecker.checkEnabled("WXPAY");

      BigDecimal shopId = null; // 门店ID
      String refNum = "";         // 支付流水号
      String swfNum = "";         // 支付交易号
      String operatorId = null;     // 操作员ID
      BigDecimal custId = null;     // 消费客户ID
      BigDecimal custOwnerId = null;// 消费客户OwnerId
      String opEnter = null;        // 操作步骤

      // 收银POS
      String shopCode = null;
      String shopName = null;

      // 操作员ID
      operatorId = (String) Consumer.getDefaultConsumer().getEnv("USER_CODE");

      // 门店ID
      CashRegister pos = (CashRegister) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(CashRegister.class);
      VariantHolder<RecordSet> cashRegisterPos = new VariantHolder<RecordSet>();
      cashRegisterPos.value = new TransientRecordSet();
      if (!pos.get(
          new Object[] {
              (String) Consumer.getDefaultConsumer().getEnv("MACHINE_ID"),
              (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID") },
          cashRegisterPos, message)) {
        throw new Exception(message.value);
      }
      // SHOP_CODE and SHOP_NAME come from the same first record and feed the body and device_info
      // parameters.
      shopId = cashRegisterPos.value.getRecord(0).getField("SHOP_ID").getNumber();
      shopCode = cashRegisterPos.value.getRecord(0).getField("SHOP_CODE").getString();
      shopName = cashRegisterPos.value.getRecord(0).getField("SHOP_NAME").getString();

      // 消费客户
      custId = (BigDecimal) request.get("CUST_ID");
      custOwnerId = (BigDecimal) request.get("CUST_OWNER_ID");
      opEnter = (String) request.get("OP_ENTER");

      // 请求参数
      HashMap<String, String> params = new HashMap<String, String>();
      // body joins the shop code and name with a pipe; a shop with code S01 named Main gives
      // S01|Main.
      params.put("body", shopCode + "|" + shopName); // 商品描述
      // total_fee is the amount scaled by 100 as a whole number: 12.34 becomes 1234. intValue
      // drops any fraction left after scaling, so 12.345 also becomes 1234.
      params.put("total_fee", String.valueOf(((BigDecimal) request.get("PAY_VAL")).multiply(new BigDecimal(100)).intValue())); // 总金额
      params.put("operator_id", operatorId);     // 操作员账号
      params.put("device_info", shopCode);       // 设备编号
      params.put("PAY_MODE_CODE", (String) request.get("PAY_MODE_CODE"));
      params.put("SHOP_ID", shopId != null ? shopId.toString() : null);
      params.put("MACH_ID", (String) Consumer.getDefaultConsumer().getEnv("MACHINE_ID"));
      params.put("CUST_ID", custId != null ? custId.toString() : null);
      params.put("CUST_OWNER_ID", custOwnerId != null ? custOwnerId.toString() : null);
      params.put("OP_ENTER", opEnter);

      HashMap<String, Object> dialogArgs = new HashMap<String, Object>();
      dialogArgs.put("ACTION", "pay");
      // progress gets the action name, the request map, result and message. It returns a map whose
      // PAY_STATUS, out_trade_no, trade_no and ERR_MSG entries are read below, and the raw cast
      // treats every value as a String.
      HashMap<String, String> payResult = (HashMap) WxPayDialog.progress(this, dialogArgs, params, result, message);

      String payStatus = payResult.get("PAY_STATUS");
      refNum = payResult.get("out_trade_no");
      swfNum = payResult.get("trade_no");

      // Only the exact string true counts as success. A missing status or any other value fails
      // with ERR_MSG if present, or else the MSG_MIS_PAY_FAILUER text, and the catch block formats
      // it into message.
      if (payStatus == null || !payStatus.equals("true")) {
        String errMsg = payResult.get("ERR_MSG");
        if (errMsg == null) {
          errMsg = resourceBundle.getString("MSG_MIS_PAY_FAILUER");
        }
        throw new Exception(errMsg);
      }

      // result.value is written without being created here, so it must already hold a map when
      // progress returns. REF_NUM and SWF_NUM are what later cancel and refund requests refer back
      // to.
      result.value.put("PAY_VAL", request.get("PAY_VAL"));
      result.value.put("REF_NUM", refNum);
      result.value.put("SWF_NUM", swfNum);
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      return false;
    }

    return true;
  }

  @Override
  public boolean reprintLast(HashMap<String, Object> request,
      VariantHolder<HashMap<String, Object>> result, VariantHolder<String> message) {
    // 重打印上笔
    return false;
  }

  @Override
  public boolean reprintAppointed(HashMap<String, Object> request,
      VariantHolder<HashMap<String, Object>> result, VariantHolder<String> message) {
    // 重打印任意笔
    return false;
  }

  @Override
  public boolean reprintLastsettleAccountsBill(
      HashMap<String, Object> request, VariantHolder<HashMap<String, Object>> result,
      VariantHolder<String> message) {
    // 重打印最后一次结算单
    return false;
  }

  @Override
  public boolean refund(HashMap<String, Object> request,
      VariantHolder<HashMap<String, Object>> result, VariantHolder<String> message) {
    try {
      CashRegister pos = null;
      String sellerName = null;     // 收银员
      String refNum = null;         // 支付流水号
      String swfNum = null;         // 交易流水号
      BigDecimal shopId = null;     // 门店ID
      BigDecimal payVal = null;     // 支付金额
      BigDecimal custId = null;     // 消费客户ID
      BigDecimal custOwnerId = null;// 消费客户OwnerId
      String slDocType = null;      // 电子小票单据类型
      BigDecimal slDocUnitId = null;// 电子小票单位ID
      String slDocNum = null;       // 电子小票单据号码
      String opEnter = null;        // 操作步骤
      String isPortal = null;       // 是否门户退货

      // 是否门户退货
      isPortal = (String) request.get("IS_PORTAL");
      payVal = (BigDecimal) request.get("PAY_VAL");
      sellerName = (String) Consumer.getDefaultConsumer().getEnv("USER_CODE");
      pos = (CashRegister) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(CashRegister.class);
      VariantHolder<RecordSet> cashRegisterPos = new VariantHolder<RecordSet>();
      cashRegisterPos.value = new TransientRecordSet();
      if (!pos.get(
          new Object[] {
              (String) Consumer.getDefaultConsumer().getEnv("MACHINE_ID"),
              (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID") },
          cashRegisterPos, message)) {
        throw new Exception(message.value);
      }
      shopId = cashRegisterPos.value.getRecord(0).getField("SHOP_ID").getNumber();

      custId = (BigDecimal) request.get("CUST_ID");
      custOwnerId = (BigDecimal) request.get("CUST_OWNER_ID");
      slDocType = (String) request.get("SL_DOC_TYPE");
      slDocUnitId = (BigDecimal) request.get("SL_DOC_UNIT_ID");
      slDocNum = (String) request.get("SL_DOC_NUM");
      opEnter = (String) request.get("OP_ENTER");

      // 请求参数
      HashMap<String, String> params = new HashMap<String, String>();
      params.put("operator_id", sellerName);     // 操作员账号
      params.put("PAY_MODE_CODE", (String) request.get("PAY_MODE_CODE"));
      // When IS_PORTAL reads as true, the amount is left out of the request, so payVal may then be
      // null. Otherwise a missing PAY_VAL throws on toString.
      if (!BoolStr.getBoolean(isPortal)) {
        params.put("PAY_VAL", payVal.toString());
      }
      params.put("IS_PORTAL", isPortal);               // 是否门户退货
      params.put("SHOP_ID", shopId != null ? shopId.toString() : null);
      params.put("MACH_ID", (String) Consumer.getDefaultConsumer().getEnv("MACHINE_ID"));
      params.put("CUST_ID", custId != null ? custId.toString() : null);
      params.put("CUST_OWNER_ID", custOwnerId != null ? custOwnerId.toString() : null);
      // These conditionals keep null as null, so missing document fields are sent as null map
      // values.
      params.put("SL_DOC_TYPE", slDocType != null ? slDocType : null);
      params.put("SL_DOC_UNIT_ID", slDocUnitId != null ? slDocUnitId.toString() : null);
      params.put("SL_DOC_NUM", slDocNum != null ? slDocNum : null);
      params.put("OP_ENTER", opEnter);

      HashMap<String, Object> dialogArgs = new HashMap<String, Object>();
      dialogArgs.put("ACTION", "refund");
      // Uses the same dialog as pay, but with the refund action.
      HashMap<String, String> payResult = (HashMap) WxPayDialog.progress(this, dialogArgs, params, result, message);

      String payStatus = payResult.get("PAY_STATUS");
      refNum = payResult.get("out_trade_no");
      swfNum = payResult.get("trade_no");

      // On failure this path sets message directly and returns false instead of throwing, so the
      // text does not pass through ExceptionFormat as it does in pay.
      if (payStatus == null || !payStatus.equals("true")) {
        String errMsg = payResult.get("ERR_MSG");
        if (errMsg == null) {
          errMsg = resourceBundle.getString("MSG_MIS_PAY_FAILUER");
        }
        message.value = errMsg;
        return false;
      }

      // Unlike pay, this path does not copy PAY_VAL into result.
      result.value.put("REF_NUM", refNum);
      result.value.put("SWF_NUM", swfNum);
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      return false;
    }

    return true;
  }

  /**
   * These getters only report what loadProperties set.
   */
  @Override
  public boolean canSignIn() {
    return signInEnabled;
  }

  @Override
  public boolean canSignOut() {
    return signOutEnabled;
  }

  @Override
  public boolean canPay() {
    return payEnabled;
  }

  @Override
  public boolean canCancel() {
    return cancelEnabled;
  }

  @Override
  public boolean canQueryBalance() {
    return queryBalanceEnabled;
  }

  @Override
  public boolean canSettleAccounts() {
    return settleAccountsEnabled;
  }

  @Override
  public boolean canReprintLast() {
    return reprintLastEnabled;
  }

  @Override
  public boolean canReprintAppointed() {
    return reprintAppointedEnabled;
  }

  @Override
  public boolean canReprintLastsettleAccountsBill() {
    return reprintLastSettleAccountsBillEnabled;
  }

  @Override
  public boolean canRefund() {
    return refundEnabled;
  }

  @Override
  public boolean needPrintBill() {
    return needPrintBill;
  }
}
