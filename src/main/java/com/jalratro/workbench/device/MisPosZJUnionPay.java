/*
 * Drives a card terminal through a native library loaded with JNA. pay and cancel build a
 * pipe-separated request string, call umsTraditionalPay with a fixed-size reply buffer, and split
 * the reply on pipes to read the result code and fields. Only pay and cancel do real work; the
 * other transaction methods, refund included, return false and leave message unchanged.
 * loadProperties sets the capability flags reported by the can... methods, and no transaction
 * method checks them.
 */
package com.jalratro.workbench.device;

import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.types.BoolStr;
import com.sun.jna.Library;
import com.sun.jna.Native;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.Random;

public class MisPosZJUnionPay implements MisPos {

  private String deviceId;                         // 设备ID
  private String deviceName;                       // 设备名称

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
   * Each call allocates a new buffer of this many bytes (2048) for the native side to write its
   * reply into, and the unused tail stays zero.
   */
  private int responseBufferSize = 2 * 1024;

  /**
   * Decodes the reply with the platform default charset and trims it, which also strips the zero
   * bytes that pad the buffer. A reply without the delimiter is rejected. The backslash is needed
   * because split takes a regular expression, and a bare pipe would split between every character.
   * split also drops trailing empty fields, so the array can be shorter than the reply's field
   * count.
   */
  private String[] parseResponse(String delimiter, byte[] responseByteArray) throws Exception {
    String responseStr = new String(responseByteArray).trim();

    if (responseByteArray == null) {
      throw new Exception("返回值不能为空");
    }

    if (responseStr.indexOf(delimiter) < 0) {
      throw new Exception("解析返回值格式错误：" + responseStr);
    }

    return responseStr.split("\\" + delimiter);
  }

  /**
   * JNA maps this interface onto the native library umsDevtool_sp30 and loads it once, when
   * instanceSP30 is first used. A load failure surfaces as an Error, which the catch (Exception)
   * blocks in pay and cancel do not intercept.
   */
  public interface CLibrary extends Library {
    CLibrary instanceSP30 = Native.loadLibrary("umsDevtool_sp30", CLibrary.class);

    /**
     * Takes a command code, a transaction type code and the request string, and writes its reply
     * into jsonResult. Callers treat any return other than 0 as failure and use the buffer text as
     * the error message.
     */
    int umsTraditionalPay(String txnType, String txnCode, String jsonParam, byte[] jsonResult);
  }

  ///////////////////////////////////////////////////////////////////////
  // 加载参数
  ///////////////////////////////////////////////////////////////////////

  public void loadProperties(Properties properties) {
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

  @Override
  public boolean signIn(HashMap<String, Object> request, VariantHolder<HashMap<String, Object>> result, VariantHolder<String> message) {
    // 签到
    return false;
  }

  @Override
  public boolean signOut(HashMap<String, Object> request, VariantHolder<HashMap<String, Object>> result, VariantHolder<String> message) {
    // 签退
    return false;
  }

  @Override
  public boolean pay(HashMap<String, Object> request, VariantHolder<HashMap<String, Object>> result, VariantHolder<String> message) {
    try {
      // toPlainString keeps the amount out of exponent notation, so an amount of 1E+2 is sent as
      // 100.
      String payVal = ((BigDecimal) request.get("PAY_VAL")).toPlainString();
      String scpPrice = payVal + "|"; // 请求参数：[1]交易金额
      scpPrice += "|"; // 请求参数：[2]

      Date d = Calendar.getInstance().getTime();
      SimpleDateFormat dateFt = new SimpleDateFormat("yyyyMMdd");

      scpPrice += "|" + dateFt.format(d); // 请求参数：[3]交易日期
      scpPrice += "|"; // 请求参数：[4]
      scpPrice += "|" + (String) Consumer.getDefaultConsumer().getEnv("USER_CODE"); // 请求参数：[5]操作员ID

      dateFt = new SimpleDateFormat("yyMMddHHmmss");
      // Pads the random number with eight zeros and keeps the last eight characters, so 4321
      // becomes 00004321. Appended to the twelve-digit timestamp, this gives a twenty-character
      // order number.
      String scpPayFlowId = StringUtilities.stringOfChar('0', 8) + new Random().nextInt(100000000);
      scpPrice += "|" + dateFt.format(d) + scpPayFlowId.substring(scpPayFlowId.length() - 8); // 请求参数：[6]商户订单号
      scpPrice += "|"; // 请求参数：[7]
      scpPrice += "|"; // 请求参数：[8]
      scpPrice += "|"; // 请求参数：[9]

      // pay sends command 01 with type 01, and cancel sends the same command with type 02.
      String scpCmd = "01";
      String scpTransType = "01";
      byte[] responseByteArray = new byte[responseBufferSize];
      int out = CLibrary.instanceSP30.umsTraditionalPay(scpCmd, scpTransType, scpPrice, responseByteArray);
      // A non-zero return skips parsing, and the raw buffer text becomes the error message.
      if (out != 0) {
        throw new Exception(new String(responseByteArray).trim());
      }
      String[] rsArray = parseResponse("|", responseByteArray);
      String rsCode = rsArray[0]; // [0] 返回码
      String rsMsg = rsArray[1]; // [1] 返回码描述
      // Only code 00 counts as success. Reading fields 5, 8 and 14 needs at least fifteen fields
      // after trailing empties are dropped; a shorter reply throws and is reported as a failure.
      if (rsCode.equals("00")) { // 判断成功
        // Creates the map when the caller passed an empty holder, so the puts below cannot fail on
        // null.
        if (result.value == null) {
          result.value = new HashMap<String, Object>();
        }
        result.value.put("CARD_NUM", rsArray[8]);
        result.value.put("REF_NUM", rsArray[5]);
        result.value.put("SWF_NUM", rsArray[14]);
      } else {
        throw new Exception("银联接口调用失败，返回码【" + rsCode + "】，" + rsMsg);
      }
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      return false;
    }

    return true;
  }

  @Override
  public boolean cancel(HashMap<String, Object> request, VariantHolder<HashMap<String, Object>> result, VariantHolder<String> message) {
    try {
      // Needs the amount, REF_NUM and SWF_NUM from the earlier payment, which pay stored in
      // result. A missing PAY_VAL throws on toPlainString and is reported as a failure.
      BigDecimal payVal = (BigDecimal) request.get("PAY_VAL");
      String refNum = (String) request.get("REF_NUM");
      String swfNum = (String) request.get("SWF_NUM");

      // Unlike pay, the second field carries the order number and a seventh field carries the flow
      // number, so the layout differs from the sale request.
      String scpPrice = payVal.toPlainString() + "|" + refNum; // 请求参数：[1]交易金额,[2]商户订单号
      scpPrice += "|"; // 请求参数：[3]

      Date d = Calendar.getInstance().getTime();
      SimpleDateFormat dateFt = new SimpleDateFormat("yyyyMMdd");

      scpPrice += "|" + dateFt.format(d); // 请求参数：[4]交易日期
      scpPrice += "|"; // 请求参数：[5]
      scpPrice += "|" + (String) Consumer.getDefaultConsumer().getEnv("USER_CODE"); // 请求参数：[6]操作员ID
      scpPrice += "|" + swfNum; // 请求参数：[7]交易流水号

      scpPrice += "|"; // 请求参数：[8]
      scpPrice += "|"; // 请求参数：[9]

      String scpCmd = "01";
      String scpTransType = "02";
      byte[] responseByteArray = new byte[responseBufferSize];
      int out = CLibrary.instanceSP30.umsTraditionalPay(scpCmd, scpTransType, scpPrice, responseByteArray);
      if (out != 0) {
        throw new Exception(new String(responseByteArray).trim());
      }
      String[] rsArray = parseResponse("|", responseByteArray);
      String rsCode = rsArray[0]; // [0] 返回码
      String rsMsg = rsArray[1]; // [1] 返回码描述
      // Only the code is checked, and nothing is written to result on success.
      if (!rsCode.equals("00")) { // 判断成功
        throw new Exception("银联接口调用失败，返回码【" + rsCode + "】，" + rsMsg);
      }
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      return false;
    }

    return true;
  }

  @Override
  public boolean queryBalance(HashMap<String, Object> request, VariantHolder<HashMap<String, Object>> result, VariantHolder<String> message) {
    // 查询余额
    return false;
  }

  @Override
  public boolean settleAccounts(HashMap<String, Object> request, VariantHolder<HashMap<String, Object>> result, VariantHolder<String> message) {
    // 结算
    return false;
  }

  @Override
  public boolean reprintLast(HashMap<String, Object> request, VariantHolder<HashMap<String, Object>> result, VariantHolder<String> message) {
    // 重打印上笔
    return false;
  }

  @Override
  public boolean reprintAppointed(HashMap<String, Object> request, VariantHolder<HashMap<String, Object>> result, VariantHolder<String> message) {
    // 重打印任意笔
    return false;
  }

  @Override
  public boolean reprintLastsettleAccountsBill(HashMap<String, Object> request, VariantHolder<HashMap<String, Object>> result, VariantHolder<String> message) {
    // 重打印最后一次结算单
    return false;
  }

  @Override
  public boolean refund(HashMap<String, Object> request, VariantHolder<HashMap<String, Object>> result, VariantHolder<String> message) {
    // Refund is not carried out here: every call returns false and leaves result and message as
    // they were passed in.
    return false;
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
