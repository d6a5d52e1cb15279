package com.jalratro.workbench.device;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Properties;
import java.util.ResourceBundle;

import org.xvolks.jnative.JNative;
import org.xvolks.jnative.Type;
import org.xvolks.jnative.exceptions.NativeException;
import org.xvolks.jnative.pointers.Pointer;
import org.xvolks.jnative.pointers.memory.MemoryBlockFactory;

/**
 * 刷卡器封装 - 工行刷卡器
 */
public class MisPosICBC implements MisPos {
    /* ------------------------- 数据成员 ------------------------- */
    /** 刷卡器ID */
    private String deviceId;
    /** 刷卡器名称 */
    private String deviceName;
    /** 数据区 */
    private String txnTypeField;       // (2) 交易类型
    private String cardNumField;       // (19) 卡号
    private String amountField;        // (12) 金额
    private String sequenceField;      // (12) 有效期-交易流水号
    private String traceField;         // (6) 系统跟踪号
    private String authField;          // (6) 授权号
    private String batchField;         // (6) 批号
    private String slipField;          // (8) 凭证号
    private String terminalField;      // (4) 终端号
    private String responseDataField;  // (37) 应答数据
    private String responseBodyField;  // (104) 返回内容数据
    private String refNumField;        // (8) 参考号
    private String merchantField;      // (6) 商户号
    private String statusField;        // (2) 响应状态
    private String statusMessageField; // (15) 响应状态信息
    private String dateField;          // (12) 日期时间
    private String timeField;          // (2) 时间
    private String cardFlagField;      // (16) 专用卡号
    private String batchNoField;       // (8) 当前批次
    private String extraDataField;     // (50) 附加数据
    private String appointedBillField; // (40) 指定凭条
    private String settleCountField;   // (6) 结算笔数
    private String settleAmountField;  // (6) 结算金额
    private String reserveField;       // (4) 保留
    private String filler1Field;       // (24) 预留
    private String filler2Field;       // (300) 同上
    private String filler3Field;       // (20) 同上
    private String filler4Field;       // (20) 同上
    private String filler5Field;       // (800) 同上
    private String flagField;          // (1) 同上
    private String filler6Field;       // (100) 同上
    private String filler7Field;       // (4) 同上
    private String filler8Field;       // (20) 同上
    private String filler9Field;       // (10) 同上
    private String filler10Field;      // (10) 同上
    /** 数据区 - 偏移量 */
    private int txnTypeOffset;          // (2) 交易类型
    /**
     * Offsets are derived from the lengths by computeOffsets. In mode N the card number starts at
     * byte 2, the amount at byte 21 and the status at byte 230.
     */
    private int cardNumOffset;          // (19) 卡号
    private int amountOffset;           // (12) 金额
    private int sequenceOffset;         // (12) 有效期-交易流水号
    private int traceOffset;            // (6) 系统跟踪号
    private int authOffset;             // (6) 授权号
    private int batchOffset;            // (6) 批号
    private int slipOffset;             // (8) 凭证号
    private int terminalOffset;         // (4) 终端号
    private int responseDataOffset;     // (37) 应答数据
    private int responseBodyOffset;     // (104) 返回内容数据
    private int refNumOffset;           // (8) 参考号
    private int merchantOffset;         // (6) 商户号
    private int statusOffset;           // (2) 响应状态
    private int statusMessageOffset;    // (15) 响应状态信息
    private int dateOffset;             // (12) 日期时间
    private int timeOffset;             // (2) 时间
    private int cardFlagOffset;         // (16) 专用卡号
    private int batchNoOffset;          // (8) 当前批次
    private int extraDataOffset;        // (50) 附加数据
    private int appointedBillOffset;    // (40) 指定凭条
    private int settleCountOffset;      // (6) 结算笔数
    private int settleAmountOffset;     // (6) 结算金额
    private int reserveOffset;          // (4) 保留
    private int filler1Offset;          // (24) 预留
    private int filler2Offset;          // (300) 同上
    private int filler3Offset;          // (20) 同上
    private int filler4Offset;          // (20) 同上
    private int filler5Offset;          // (800) 同上
    private int flagOffset;             // (1) 同上
    private int filler6Offset;          // (100) 同上
    private int filler7Offset;          // (4) 同上
    private int filler8Offset;          // (20) 同上
    private int filler9Offset;          // (10) 同上
    private int filler10Offset;         // (10) 同上
    /** 数据区 - 单个域的长度 */
    private int txnTypeLength;          // (2) 交易类型
    /**
     * Lengths are set once by initFieldSizes and must add up to no more than the block size. Here
     * they total 1700 bytes across 35 fields.
     */
    private int cardNumLength;          // (19) 卡号
    private int amountLength;           // (12) 金额
    private int sequenceLength;         // (12) 有效期-交易流水号
    private int traceLength;            // (6) 系统跟踪号
    private int authLength;             // (6) 授权号
    private int batchLength;            // (6) 批号
    private int slipLength;             // (8) 凭证号
    private int terminalLength;         // (4) 终端号
    private int responseDataLength;     // (37) 应答数据
    private int responseBodyLength;     // (104) 返回内容数据
    private int refNumLength;           // (8) 参考号
    private int merchantLength;         // (6) 商户号
    private int statusLength;           // (2) 响应状态
    private int statusMessageLength;    // (15) 响应状态信息
    private int dateLength;             // (12) 日期时间
    private int timeLength;             // (2) 时间
    private int cardFlagLength;         // (16) 专用卡号
    private int batchNoLength;          // (8) 当前批次
    private int extraDataLength;        // (50) 附加数据
    private int appointedBillLength;    // (40) 指定凭条
    private int settleCountLength;      // (6) 结算笔数
    private int settleAmountLength;     // (6) 结算金额
    private int reserveLength;          // (4) 保留
    private int filler1Length;          // (24) 预留
    private int filler2Length;          // (300) 同上
    private int filler3Length;          // (20) 同上
    private int filler4Length;          // (20) 同上
    private int filler5Length;          // (800) 同上
    private int flagLength;             // (1) 同上
    private int filler6Length;          // (100) 同上
    private int filler7Length;          // (4) 同上
    private int filler8Length;          // (20) 同上
    private int filler9Length;          // (10) 同上
    private int filler10Length;         // (10) 同上
    /** 需打印凭条标志 */
    private boolean needPrintBillFlag = false;
    /** 可签到标志 */
    private boolean canSignInFlag = false;
    /** 可签退标志 */
    private boolean canSignOutFlag = false;
    /** 可支付交易标志 */
    private boolean canPayFlag = false;
    /** 可取消交易标志 */
    private boolean canCancelFlag = false;
    /** 可退货交易标志 */
    private boolean canRefundFlag = false;
    /** 可查询余额标志 */
    private boolean canQueryBalanceFlag = false;
    /** 可结账交易标志 */
    private boolean canSettleAccountsFlag = false;
    /** 可重印上一笔交易标志 */
    private boolean canReprintLastFlag = false;
    /** 可重印任一笔交易标志 */
    private boolean canReprintAppointedFlag = false;
    /** 可重印上一笔结账交易单据标志 */
    private boolean canReprintLastSettleAccountsBillFlag = false;
    /** 支付请求报文缓冲块 */
    private Pointer requestBlock = null;
    /** 支付返回报文缓冲块 */
    private Pointer responseBlock = null;
    /** 模式 N+1、N */
    private String layoutMode = "N";

    /**
     * 资源Bundle
     */
    private static ResourceBundle messages = ResourceBundle.getBundle(MisPosICBC.class.getPackage().getName() + ".MisPosRes");

    /* ------------------------- 构造器 ------------------------- */
    /**
     * 构造器
     */
    public MisPosICBC() {
        // The order matters: initFieldSizes must run before computeOffsets, because every offset
        // is built from the lengths. layoutMode is still "N" at this point, so the packed layout
        // is used.
        super();

        initFieldSizes();
        computeOffsets();
    }

    /* ------------------------- 内部方法 ------------------------- */
    /**
     * 初始化各个域的长度
     */
    private void initFieldSizes() {
        txnTypeLength = 2;       // (2) 交易类型
        cardNumLength = 19;      // (19) 卡号
        amountLength = 12;       // (12) 金额
        sequenceLength = 12;     // (12) 有效期-交易流水号
        traceLength = 6;         // (6) 系统跟踪号
        authLength = 6;          // (6) 授权号
        batchLength = 6;         // (6) 批号
        slipLength = 8;          // (8) 凭证号
        terminalLength = 4;      // (4) 终端号
        responseDataLength = 37; // (37) 应答数据
        responseBodyLength = 104; // (104) 返回内容数据
        refNumLength = 8;        // (8) 参考号
        merchantLength = 6;      // (6) 商户号
        statusLength = 2;        // (2) 响应状态
        statusMessageLength = 15; // (15) 响应状态信息
        dateLength = 12;         // (12) 日期时间
        timeLength = 2;          // (2) 时间
        cardFlagLength = 16;     // (16) 专用卡号
        batchNoLength = 8;       // (8) 当前批次
        extraDataLength = 50;    // (50) 附加数据
        appointedBillLength = 40; // (40) 指定凭条
        settleCountLength = 6;   // (6) 结算笔数
        settleAmountLength = 6;  // (6) 结算金额
        reserveLength = 4;       // (4) 保留
        filler1Length = 24;      // (24) 预留
        filler2Length = 300;     // (300) 同上
        filler3Length = 20;      // (20) 同上
        filler4Length = 20;      // (20) 同上
        filler5Length = 800;     // (800) 同上
        flagLength = 1;          // (1) 同上
        filler6Length = 100;     // (100) 同上
        filler7Length = 4;       // (4) 同上
        filler8Length = 20;      // (20) 同上
        filler9Length = 10;      // (10) 同上
        filler10Length = 10;     // (10) 同上
    }

    /**
     * 计算各个域的偏移量
     */
    private void computeOffsets() {
        // In mode N+1 each field is followed by one separator byte, hence the "+ 1" on every step.
        // Field k (counting from 0) starts at the sum of the earlier lengths plus k. For example,
        // the status field (k = 13) starts at 230 + 13 = 243, and filler10 (k = 34) starts at 1690
        // + 34 = 1724. buildRequestBlock never writes the separator bytes, so they keep whatever
        // the new memory block holds.
        if (layoutMode.equals("N+1")) {
            txnTypeOffset = 0;        // (2) 交易类型
            cardNumOffset = txnTypeOffset + txnTypeLength + 1;          // (19) 卡号
            amountOffset = cardNumOffset + cardNumLength + 1;           // (12) 金额
            sequenceOffset = amountOffset + amountLength + 1;           // (12) 有效期-交易流水号
            traceOffset = sequenceOffset + sequenceLength + 1;          // (6) 系统跟踪号
            authOffset = traceOffset + traceLength + 1;                 // (6) 授权号
            batchOffset = authOffset + authLength + 1;                  // (6) 批号
            slipOffset = batchOffset + batchLength + 1;                 // (8) 凭证号
            terminalOffset = slipOffset + slipLength + 1;               // (4) 终端号
            responseDataOffset = terminalOffset + terminalLength + 1;   // (37) 应答数据
            responseBodyOffset = responseDataOffset + responseDataLength + 1;  // (104) 返回内容数据
            refNumOffset = responseBodyOffset + responseBodyLength + 1; // (8) 参考号
            merchantOffset = refNumOffset + refNumLength + 1;           // (6) 商户号
            statusOffset = merchantOffset + merchantLength + 1;         // (2) 响应状态
            statusMessageOffset = statusOffset + statusLength + 1;      // (15) 响应状态信息
            dateOffset = statusMessageOffset + statusMessageLength + 1; // (12) 日期时间
            timeOffset = dateOffset + dateLength + 1;                   // (2) 时间
            cardFlagOffset = timeOffset + timeLength + 1;               // (16) 专用卡号
            batchNoOffset = cardFlagOffset + cardFlagLength + 1;        // (8) 当前批次
            extraDataOffset = batchNoOffset + batchNoLength + 1;        // (50) 附加数据
            appointedBillOffset = extraDataOffset + extraDataLength + 1; // (40) 指定凭条
            settleCountOffset = appointedBillOffset + appointedBillLength + 1; // (6) 结算笔数
            settleAmountOffset = settleCountOffset + settleCountLength + 1; // (6) 结算金额
            reserveOffset = settleAmountOffset + settleAmountLength + 1; // (4) 保留
            filler1Offset = reserveOffset + reserveLength + 1;          // (24) 预留
            filler2Offset = filler1Offset + filler1Length + 1;          // (300) 同上
            filler3Offset = filler2Offset + filler2Length + 1;          // (20) 同上
            filler4Offset = filler3Offset + filler3Length + 1;          // (20) 同上
            filler5Offset = filler4Offset + filler4Length + 1;          // (800) 同上
            flagOffset = filler5Offset + filler5Length + 1;             // (1) 同上
            filler6Offset = flagOffset + flagLength + 1;                // (100) 同上
            filler7Offset = filler6Offset + filler6Length + 1;          // (4) 同上
            filler8Offset = filler7Offset + filler7Length + 1;          // (20) 同上
            filler9Offset = filler8Offset + filler8Length + 1;          // (10) 同上
            filler10Offset = filler9Offset + filler9Length + 1;         // (10) 同上
        } else if (layoutMode.equals("N")) {
            // In mode N the fields are packed with no gaps, so each offset is the previous offset
            // plus the previous length. The last field, filler10, starts at 1690 and ends at 1700.
            // If layoutMode is neither "N" nor "N+1", no branch runs and every offset stays 0.
            txnTypeOffset = 0;        // (2) 交易类型
            cardNumOffset = txnTypeOffset + txnTypeLength;              // (19) 卡号
            amountOffset = cardNumOffset + cardNumLength;               // (12) 金额
            sequenceOffset = amountOffset + amountLength;               // (12) 有效期-交易流水号
            traceOffset = sequenceOffset + sequenceLength;              // (6) 系统跟踪号
            authOffset = traceOffset + traceLength;                     // (6) 授权号
            batchOffset = authOffset + authLength;                      // (6) 批号
            slipOffset = batchOffset + batchLength;                     // (8) 凭证号
            terminalOffset = slipOffset + slipLength;                   // (4) 终端号
            responseDataOffset = terminalOffset + terminalLength;       // (37) 应答数据
            responseBodyOffset = responseDataOffset + responseDataLength;     // (104) 返回内容数据
            refNumOffset = responseBodyOffset + responseBodyLength;     // (8) 参考号
            merchantOffset = refNumOffset + refNumLength;               // (6) 商户号
            statusOffset = merchantOffset + merchantLength;             // (2) 响应状态
            statusMessageOffset = statusOffset + statusLength;          // (15) 响应状态信息
            dateOffset = statusMessageOffset + statusMessageLength;     // (12) 日期时间
            timeOffset = dateOffset + dateLength;                       // (2) 时间
            cardFlagOffset = timeOffset + timeLength;                   // (16) 专用卡号
            batchNoOffset = cardFlagOffset + cardFlagLength;            // (8) 当前批次
            extraDataOffset = batchNoOffset + batchNoLength;            // (50) 附加数据
            appointedBillOffset = extraDataOffset + extraDataLength;    // (40) 指定凭条
            settleCountOffset = appointedBillOffset + appointedBillLength; // (6) 结算笔数
            settleAmountOffset = settleCountOffset + settleCountLength; // (6) 结算金额
            reserveOffset = settleAmountOffset + settleAmountLength;    // (4) 保留
            filler1Offset = reserveOffset + reserveLength;              // (24) 预留
            filler2Offset = filler1Offset + filler1Length;              // (300) 同上
            filler3Offset = filler2Offset + filler2Length;              // (20) 同上
            filler4Offset = filler3Offset + filler3Length;              // (20) 同上
            filler5Offset = filler4Offset + filler4Length;              // (800) 同上
            flagOffset = filler5Offset + filler5Length;                 // (1) 同上
            filler6Offset = flagOffset + flagLength;                    // (100) 同上
            filler7Offset = filler6Offset + filler6Length;              // (4) 同上
            filler8Offset = filler7Offset + filler7Length;              // (20) 同上
            filler9Offset = filler8Offset + filler8Length;              // (10) 同上
            filler10Offset = filler9Offset + filler9Length;             // (10) 同上
        }
    }

    /**
     * 填空格
     * @param width int 宽度
     * @return java.lang.String 指定宽度的空格
     */
    private String spaces(int width) {
        // A width of zero or less returns an empty string. The result is always exactly width
        // characters, so the text written by setStringAt fills the whole field.
        StringBuffer ss = new StringBuffer();

        for (int i = 0; i < width; i ++) {
            ss.append(" ");
        }

        return ss.toString();
    }

    /**
     * 填充零
     * @param width int 宽度
     * @return java.lang.String 指定宽度的零
     */
    private String zeros(int width) {
        // Used only for the amount field, so that a blank request carries a numeric value rather
        // than spaces.
        StringBuffer ss = new StringBuffer();

        for (int i = 0; i < width; i ++) {
            ss.append("0");
        }

        return ss.toString();
    }

    /**
     * 根据指定的偏移量、宽度从返回报文缓冲块获取字符串
     * @param offset int 偏移量
     * @param width int 宽度
     * @return java.lang.String 字符串
     * @throws NativeException
     */
    private String readResponseString(int offset, int width) throws NativeException {
        // The caller must keep offset + width within the response block: 1705 bytes in mode N,
        // 1739 in mode N+1.
        String s = "";
        byte[] bytes = new byte[width];

        for (int i = 0; i < width; i ++) {
            // Bytes are read one at a time from the native block and then decoded with the
            // platform default charset.
            bytes[i] = responseBlock.getAsByte(offset + i);
        }

        // 去掉空格
        s = new String(bytes).trim();

        // trim() removes every leading and trailing character at or below U+0020. That drops NUL
        // bytes as well as space padding, so a field the device left empty comes back as "".
        return s;
    }

    /**
     * 构造请求报文缓冲块
     * @return org.xvolks.jnative.pointers.Pointer
     * @throws NativeException
     */
    private Pointer buildRequestBlock() throws NativeException {
        // 初始化数据区
        Pointer ptr = new Pointer(MemoryBlockFactory
                .createMemoryBlock(requestBlockSize()));
        // Every field of the request is first padded to its full width (spaces, zeros for the
        // amount), so the device receives a complete fixed-width record. The transaction methods
        // then overwrite only the type and, where used, the amount and the reference number. The
        // assignments also reset the String fields, clearing values left by the previous
        // transaction.
        ptr.setStringAt(txnTypeOffset, txnTypeField = spaces(txnTypeLength));                         // (2) 交易类型
        ptr.setStringAt(cardNumOffset, cardNumField = spaces(cardNumLength));                         // (19) 卡号
        // 金额，不足位左补零
        ptr.setStringAt(amountOffset, zeros(amountLength));             // (12) 金额
        ptr.setStringAt(sequenceOffset, sequenceField = spaces(sequenceLength));                      // (12) 有效期-交易流水号
        ptr.setStringAt(traceOffset, traceField = spaces(traceLength));                               // (6) 系统跟踪号
        ptr.setStringAt(authOffset, authField = spaces(authLength));                                  // (6) 授权号
        ptr.setStringAt(batchOffset, batchField = spaces(batchLength));                               // (6) 批号
        ptr.setStringAt(slipOffset, slipField = spaces(slipLength));                                  // (8) 凭证号
        ptr.setStringAt(terminalOffset, terminalField = spaces(terminalLength));                      // (4) 终端号
        ptr.setStringAt(responseDataOffset, responseDataField = spaces(responseDataLength));          // (37) 应答数据
        ptr.setStringAt(responseBodyOffset, responseBodyField = spaces(responseBodyLength));          // (104) 返回内容数据
        ptr.setStringAt(refNumOffset, refNumField = spaces(refNumLength));                            // (8) 参考号
        ptr.setStringAt(merchantOffset, merchantField = spaces(merchantLength));                      // (6) 商户号
        ptr.setStringAt(statusOffset, statusField = spaces(statusLength));                            // (2) 响应状态
        ptr.setStringAt(statusMessageOffset, statusMessageField = spaces(statusMessageLength));       // (15) 响应状态信息
        ptr.setStringAt(dateOffset, dateField = spaces(dateLength));                                  // (12) 日期时间
        ptr.setStringAt(timeOffset, timeField = spaces(timeLength));                                  // (2) 时间
        ptr.setStringAt(cardFlagOffset, cardFlagField = spaces(cardFlagLength));                      // (16) 专用卡号
        ptr.setStringAt(batchNoOffset, batchNoField = spaces(batchNoLength));                         // (8) 当前批次
        ptr.setStringAt(extraDataOffset, extraDataField = spaces(extraDataLength));                   // (50) 附加数据
        ptr.setStringAt(appointedBillOffset, appointedBillField = spaces(appointedBillLength));       // (40) 指定凭条
        ptr.setStringAt(settleCountOffset, settleCountField = spaces(settleCountLength));             // (6) 结算笔数
        ptr.setStringAt(settleAmountOffset, settleAmountField = spaces(settleAmountLength));          // (6) 结算金额
        ptr.setStringAt(reserveOffset, reserveField = spaces(reserveLength));                         // (4) 保留
        ptr.setStringAt(filler1Offset, filler1Field = spaces(filler1Length));                         // (24) 预留
        ptr.setStringAt(filler2Offset, filler2Field = spaces(filler2Length));                         // (300) 同上
        ptr.setStringAt(filler3Offset, filler3Field = spaces(filler3Length));                         // (20) 同上
        ptr.setStringAt(filler4Offset, filler4Field = spaces(filler4Length));                         // (20) 同上
        ptr.setStringAt(filler5Offset, filler5Field = spaces(filler5Length));                         // (800) 同上
        ptr.setStringAt(flagOffset, flagField = spaces(flagLength));                                  // (1) 同上
        ptr.setStringAt(filler6Offset, filler6Field = spaces(filler6Length));                         // (100) 同上
        ptr.setStringAt(filler7Offset, filler7Field = spaces(filler7Length));                         // (4) 同上
        ptr.setStringAt(filler8Offset, filler8Field = spaces(filler8Length));                         // (20) 同上
        ptr.setStringAt(filler9Offset, filler9Field = spaces(filler9Length));                         // (10) 同上
        // This is the last field. It ends at byte 1700 in mode N and at byte 1734 in mode N+1,
        // both inside requestBlockSize().
        ptr.setStringAt(filler10Offset, filler10Field = spaces(filler10Length));

        return ptr;
    }

    /**
     * 构造返回报文缓冲块
     * @return org.xvolks.jnative.pointers.Pointer
     * @throws NativeException
     */
    private Pointer buildResponseBlock() throws NativeException {
        // The response block is the same size as the request block, so the device can write a full
        // record back into it. It is not pre-filled: any field the device skips is read back
        // through trim().
        return new Pointer(MemoryBlockFactory.createMemoryBlock(responseBlockSize()));
    }

    /**
     * 获得请求报文缓冲块尺寸
     * @return int 尺寸
     */
    private int requestBlockSize() {
        // An unrecognised layoutMode leaves the size at 0, which matches the all-zero offsets
        // computeOffsets leaves in that case.
        int size = 0;

        // 固定尺寸，略大于各域长度之和
        if (layoutMode.equals("N+1")) {
            // 1700 bytes of fields plus 34 separators gives 1734 bytes, leaving 5 spare.
            size = 1739;
        } else if (layoutMode.equals("N")) {
            // 1700 bytes of fields, leaving 5 spare.
            size = 1705;
        }

        return size;
    }

    /**
     * 获得返回报文缓冲块尺寸
     * @return int 尺寸
     */
    private int responseBlockSize() {
        int size = 0;

        // 固定尺寸，略大于各域长度之和
        if (layoutMode.equals("N+1")) {
            // This must stay at least 1734 in mode N+1, or reads near filler10 go past the end of
            // the block.
            size = 1739;
        } else if (layoutMode.equals("N")) {
            // This must stay at least 1700 in mode N.
            size = 1705;
        }

        return size;
    }

    /**
     * 准备输入参数
     * @param params java.util.HashMap
     * @throws Exception
     */
    private void prepareParams(HashMap<String, Object> params) throws Exception {
        return;
    }

    /* ------------------------- 接口实现 ------------------------- */
    /* 属性 */
    /**
     * 装载配置文件
     * @param properties java.util.Properties
     */
    public void loadProperties(Properties properties) {
        // getProperty returns null when a key is missing, so getId and getName then return null.
        deviceId = properties.getProperty("id");
        deviceName = properties.getProperty("device_name");

        // The flags are only ever switched on here. Loading a second Properties object with a
        // false value leaves an earlier true in place.
        if (BoolStr.getBoolean(properties.getProperty("needPrint"))) {
            needPrintBillFlag = true;
        }

        if (BoolStr.getBoolean(properties.getProperty("canSignIn"))) {
            canSignInFlag = true;
        }

        if (BoolStr.getBoolean(properties.getProperty("canSignOut"))) {
            canSignOutFlag = true;
        }

        if (BoolStr.getBoolean(properties.getProperty("canPay"))) {
            canPayFlag = true;
        }

        if (BoolStr.getBoolean(properties.getProperty("canCancel"))) {
            canCancelFlag = true;
        }

        if (BoolStr.getBoolean(properties.getProperty("canRefund"))) {
            canRefundFlag = true;
        }

        if (BoolStr.getBoolean(properties.getProperty("canQueryBalance"))) {
            canQueryBalanceFlag = true;
        }

        if (BoolStr.getBoolean(properties.getProperty("canSettleAccounts"))) {
            canSettleAccountsFlag = true;
        }

        if (BoolStr.getBoolean(properties.getProperty("canReprintLast"))) {
            canReprintLastFlag = true;
        }

        if (BoolStr.getBoolean(properties.getProperty("canReprintAppointed"))) {
            canReprintAppointedFlag = true;
        }

        // The key uses a lower-case "s" in "settleAccounts" and must match exactly, so
        // "canReprintLastSettleAccountsBill" is not recognised.
        if (BoolStr.getBoolean(properties.getProperty("canReprintLastsettleAccountsBill"))) {
            canReprintLastSettleAccountsBillFlag = true;
        }
    }

    /**
     * 返回设备ID
     * @return java.lang.String
     */
    public String getId() {
        return deviceId;
    }

    /**
     * 返回设备名称
     * @return java.lang.String
     */
    public String getName() {
        return deviceName;
    }

    /* 交易处理 */
    /**
     * 取消交易
     * @param parameters java.util.HashMap 取消参数
     * @param result VariantHolder<java.util.HashMap> 交易结果
     * @param message VariantHolder<java.lang.String> 错误信息
     * @return boolean 成功与否
     */
    public boolean cancel(HashMap<String, Object> parameters,
                          VariantHolder<HashMap<String, Object>> result,
                          VariantHolder<String> message) {
        // Cancellation: transaction type "04", with the same request as pay plus the reference
        // number of the payment, and the same status check and reply fields. Success requires
        // both a zero return from misposTrans and a status of "00". The 12-character reply amount
        // is taken as hundredths: "000000001050" becomes 10.50 (scale 2, half-up rounding). A
        // blank or non-numeric amount makes the BigDecimal constructor throw, and the call reports
        // failure.
        boolean succeeded = false;

        try {
            VariantHolder<HashMap<String, Object>> r = result;
            HashMap<String, Object> map = new HashMap<String, Object>();

            // Both blocks are allocated fresh for each call and held in instance fields. Two
            // transactions must therefore not run at the same time on one instance.
            requestBlock = buildRequestBlock();
            responseBlock = buildResponseBlock();

            // 设置交易类型
            requestBlock.setStringAt(txnTypeOffset, "04");
            // 金额(12)，不足位左补零
            String amount = ((BigDecimal) parameters.get("PAY_VAL")).multiply(new BigDecimal(100)).setScale(0).toString();
            requestBlock.setStringAt(amountOffset, zeros(amountLength - amount.length()) + amount);
            // (8) 参考号: REF_NUM, as pay returned it for the payment being cancelled
            requestBlock.setStringAt(refNumOffset, (String) parameters.get("REF_NUM"));

            // The library is located by name when this object is created. A missing library or
            // entry point raises an exception, which the catch below reports through message.
            JNative p = new JNative("KeeperClient.dll", "misposTrans");
            p.setParameter(0, requestBlock); // 请求数据区
            p.setParameter(1, responseBlock); // 接收数据区
            p.setRetVal(Type.INT);
            p.invoke();

           // A non-zero return from the native call is treated as failure before the response
           // block is read at all.
           if (p.getRetValAsInt() != 0) {
            throw new Exception(messages.getString("MSG_MIS_PAY_FAILUER"));
           }

            // (2) 响应状态
            statusField = readResponseString(statusOffset, statusLength);
            // readResponseString has already trimmed the value, so only an exact "00" counts as
            // success.
            if (!statusField.trim().equals("00")) {
                throw new Exception(messages.getString("MSG_MIS_PAY_FAILUER"));
            }

            // (12) 金额
            amountField = readResponseString(amountOffset, amountLength);
            // (19) 卡号
            cardNumField = readResponseString(cardNumOffset, cardNumLength);
            // (8) 参考号
            refNumField = readResponseString(refNumOffset, refNumLength);
            // (6) 结算笔数
            settleCountField = readResponseString(settleCountOffset, settleCountLength);

            // 以两位小数显示
            map.put("PAY_VAL", new BigDecimal(amountField).divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_UP));
            map.put("CARD_NUM", cardNumField);
            map.put("REF_NUM", refNumField);

            r.value = map;

            succeeded = true;
        } catch (Exception e) {
            // The error text goes to message and succeeded stays false. The finally block still
            // runs and frees both blocks.
            ExceptionFormat.format(e, message);
        } finally {
            // 清理
            try {
                // Both blocks are disposed whether the transaction succeeded or not.
                if (requestBlock != null) requestBlock.dispose();
                if (responseBlock != null) responseBlock.dispose();
            } catch (NativeException e) {
                ExceptionFormat.format(e, message);

                // Returning from inside finally overrides the try's outcome, so a failed dispose
                // turns even a successful transaction into false.
                return false;
            }
        }

        return succeeded;
    }

    /**
     * 支付交易
     * @param parameters java.util.HashMap 支付参数
     * @param result VariantHolder<java.util.HashMap> 交易结果
     * @param message VariantHolder<java.lang.String> 错误信息
     * @return boolean 成功与否
     */
    public boolean pay(HashMap<String, Object> parameters,
                       VariantHolder<HashMap<String, Object>> result,
                       VariantHolder<String> message) {
        // Payment: transaction type "05". The request carries a 12-digit, left zero-padded amount.
        // Success requires a zero return from misposTrans and a status of "00". The reply amount
        // is divided by 100 to two decimals, so "000000001050" becomes 10.50. A blank or
        // non-numeric amount makes the BigDecimal constructor throw, and the payment is reported
        // as failed.
        boolean succeeded = false;

        try {
            VariantHolder<HashMap<String, Object>> r = result;
            HashMap<String, Object> map = new HashMap<String, Object>();

            requestBlock = buildRequestBlock();
            responseBlock = buildResponseBlock();

            // 设置交易类型
            requestBlock.setStringAt(txnTypeOffset, "05");
            // 金额(12)，不足位左补零
            String amount = ((BigDecimal) parameters.get("PAY_VAL")).multiply(new BigDecimal(100)).setScale(0).toString();
            requestBlock.setStringAt(amountOffset, zeros(amountLength - amount.length()) + amount);

            JNative p = new JNative("KeeperClient.dll", "misposTrans");
            p.setParameter(0, requestBlock); // 请求数据区
            p.setParameter(1, responseBlock); // 接收数据区
            p.setRetVal(Type.INT);
            p.invoke();

           if (p.getRetValAsInt() != 0) {
            throw new Exception(messages.getString("MSG_MIS_PAY_FAILUER"));
           }

            // (2) 响应状态
            statusField = readResponseString(statusOffset, statusLength);
            // The status is compared after trimming, so "00" with padding around it still matches.
            if (!statusField.trim().equals("00")) {
                throw new Exception(messages.getString("MSG_MIS_PAY_FAILUER"));
            }

            // (12) 金额
            amountField = readResponseString(amountOffset, amountLength);
            // (19) 卡号
            cardNumField = readResponseString(cardNumOffset, cardNumLength);
            // (8) 参考号
            refNumField = readResponseString(refNumOffset, refNumLength);
            // (6) 结算笔数
            settleCountField = readResponseString(settleCountOffset, settleCountLength);

            // 以两位小数显示
            map.put("PAY_VAL", new BigDecimal(amountField).divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_UP));
            map.put("CARD_NUM", cardNumField);
            map.put("REF_NUM", refNumField);

            r.value = map;

            succeeded = true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
        } finally {
            // 清理
            try {
                if (requestBlock != null) requestBlock.dispose();
                if (responseBlock != null) responseBlock.dispose();
            } catch (NativeException e) {
                ExceptionFormat.format(e, message);

                // A dispose failure replaces the payment's result with false and overwrites
                // message with the dispose error.
                return false;
            }
        }

        return succeeded;
    }

    /**
     * 查询余额
     * @param parameters java.util.HashMap 查询参数
     * @param result VariantHolder<java.util.HashMap> 交易结果
     * @param message VariantHolder<java.lang.String> 错误信息
     * @return boolean 成功与否
     */
    public boolean queryBalance(HashMap<String, Object> parameters,
            VariantHolder<HashMap<String, Object>> result,
            VariantHolder<String> message) {
        // Balance query: transaction type "10". Only the return code and the status field decide
        // the outcome.
        boolean succeeded = false;

        try {
            requestBlock = buildRequestBlock();
            responseBlock = buildResponseBlock();

            // 设置交易类型
            requestBlock.setStringAt(txnTypeOffset, "10");

            JNative p = new JNative("KeeperClient.dll", "misposTrans");
            p.setParameter(0, requestBlock); // 请求数据区
            p.setParameter(1, responseBlock); // 接收数据区
            p.setRetVal(Type.INT);
            p.invoke();

           if (p.getRetValAsInt() != 0) {
            throw new Exception(messages.getString("MSG_MIS_QUERY_BALANCE_FAILUER"));
           }

            // (2) 响应状态
            statusField = readResponseString(statusOffset, statusLength);
            // The status is already trimmed by readResponseString, so the comparison works without
            // a further trim.
            if (!statusField.equals("00")) {
                throw new Exception(messages.getString("MSG_MIS_QUERY_BALANCE_FAILUER"));
            }

            succeeded = true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
        } finally {
            // 清理
            try {
                if (requestBlock != null) requestBlock.dispose();
                if (responseBlock != null) responseBlock.dispose();
            } catch (NativeException e) {
                ExceptionFormat.format(e, message);

                return false;
            }
        }

        return succeeded;
    }

    /**
     * 退款交易
     * 返回<tt>false</tt>
     * @param parameters java.util.HashMap 退款参数
     * @param result VariantHolder<java.util.HashMap> 交易结果
     * @param message VariantHolder<java.lang.String> 错误信息
     * @return boolean 成功与否
     */
    public boolean refund(HashMap<String, Object> parameters,
                          VariantHolder<HashMap<String, Object>> result,
                          VariantHolder<String> message) {
        return false;
    }

    /* 打印 */
    /**
     * 重印上一笔交易单据
     * @param parameters java.util.HashMap 重印参数
     * @param result VariantHolder<java.util.HashMap> 交易结果
     * @param message VariantHolder<java.lang.String> 错误信息
     * @return boolean 成功与否
     */
    public boolean reprintLast(HashMap<String, Object> parameters,
                               VariantHolder<HashMap<String, Object>> result,
                               VariantHolder<String> message) {
        // Reprint of the last slip: transaction type "13". The outcome rests only on the return
        // code and the status "00".
        boolean succeeded = false;

        try {
            requestBlock = buildRequestBlock();
            responseBlock = buildResponseBlock();

            // 设置交易类型
            requestBlock.setStringAt(txnTypeOffset, "13");

            JNative p = new JNative("KeeperClient.dll", "misposTrans");
            p.setParameter(0, requestBlock); // 请求数据区
            p.setParameter(1, responseBlock); // 接收数据区
            p.setRetVal(Type.INT);
            p.invoke();

           if (p.getRetValAsInt() != 0) {
            throw new Exception(messages.getString("MSG_MIS_REPRINT_FAILUER"));
           }

            // (2) 响应状态
            statusField = readResponseString(statusOffset, statusLength);
            if (!statusField.equals("00")) {
                throw new Exception(messages.getString("MSG_MIS_REPRINT_FAILUER"));
            }

            succeeded = true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
        } finally {
            // 清理
            try {
                if (requestBlock != null) requestBlock.dispose();
                if (responseBlock != null) responseBlock.dispose();
            } catch (NativeException e) {
                ExceptionFormat.format(e, message);

                return false;
            }
        }

        return succeeded;
    }

    /**
     * 重印指定交易单据
     * 返回<tt>false</tt>
     * @param parameters java.util.HashMap 重印参数
     * @param result VariantHolder<java.util.HashMap> 交易结果
     * @param message VariantHolder<java.lang.String> 错误信息
     * @return boolean 成功与否
     */
    public boolean reprintAppointed(HashMap<String, Object> parameters,
                                    VariantHolder<HashMap<String, Object>> result,
                                    VariantHolder<String> message) {
        return false;
    }

    /**
     * 重印上一笔结账交易单据
     * 返回<tt>false</tt>
     * @param parameters java.util.HashMap 重印参数
     * @param result VariantHolder<java.util.HashMap> 交易结果
     * @param message VariantHolder<java.lang.String> 错误信息
     * @return boolean 成功与否
     */
    public boolean reprintLastsettleAccountsBill(HashMap<String, Object> parameters,
                                                 VariantHolder<HashMap<String, Object>> result,
                                                 VariantHolder<String> message) {
        return false;
    }

    /* 结账 */
    /**
     * 结账
     * 返回<tt>false</tt>
     * @param parameters java.util.HashMap 结账参数
     * @param result VariantHolder<java.util.HashMap> 交易结果
     * @param message VariantHolder<java.lang.String> 错误信息
     * @return boolean 成功与否
     */
    public boolean settleAccounts(HashMap<String, Object> parameters,
                                  VariantHolder<HashMap<String, Object>> result,
                                  VariantHolder<String> message) {
        return false;
    }

    /* 签到、签退 */
    /**
     * 签到
     * @param parameters java.util.HashMap 签到参数
     * @param result VariantHolder<java.util.HashMap> 交易结果
     * @param message VariantHolder<java.lang.String> 错误信息
     * @return boolean 成功与否
     */
    public boolean signIn(HashMap<String, Object> parameters,
                          VariantHolder<HashMap<String, Object>> result,
                          VariantHolder<String> message) {
        // Sign-in: transaction type "09". The outcome rests only on the return code and the status
        // "00".
        boolean succeeded = false;

        try {
            requestBlock = buildRequestBlock();
            responseBlock = buildResponseBlock();

            // 设置交易类型
            requestBlock.setStringAt(txnTypeOffset, "09");

            // The same library entry point serves every transaction type; only the two-character
            // type in the request tells them apart.
            JNative p = new JNative("KeeperClient.dll", "misposTrans");
            p.setParameter(0, requestBlock); // 请求数据区
            p.setParameter(1, responseBlock); // 接收数据区
            p.setRetVal(Type.INT);
            p.invoke();

           if (p.getRetValAsInt() != 0) {
            throw new Exception(messages.getString("MSG_MIS_SIGNIN_FAILUER"));
           }

            // (2) 响应状态
            statusField = readResponseString(statusOffset, statusLength);
            if (!statusField.equals("00")) {
                throw new Exception(messages.getString("MSG_MIS_SIGNIN_FAILUER"));
            }

            succeeded = true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
        } finally {
            // 清理
            try {
                if (requestBlock != null) requestBlock.dispose();
                if (responseBlock != null) responseBlock.dispose();
            } catch (NativeException e) {
                ExceptionFormat.format(e, message);

                return false;
            }
        }

        return succeeded;
    }

    /**
     * 签退
     * 返回<tt>false</tt>
     * @param parameters java.util.HashMap 签退参数
     * @param result VariantHolder<java.util.HashMap> 交易结果
     * @param message VariantHolder<java.lang.String> 错误信息
     * @return boolean 成功与否
     */
    public boolean signOut(HashMap<String, Object> parameters,
                           VariantHolder<HashMap<String, Object>> result,
                           VariantHolder<String> message) {
        return false;
    }

    /* 使能 */
    /**
     * 可取消交易
     * @return boolean 可否
     */
    public boolean canCancel() {
        return canCancelFlag;
    }

    /**
     * 可支付交易
     * @return boolean 可否
     */
    public boolean canPay() {
        return canPayFlag;
    }

    /**
     * 可查询余额
     * @return boolean 可否
     */
    public boolean canQueryBalance() {
        return canQueryBalanceFlag;
    }

    /**
     * 可退货交易
     * @return boolean 可否
     */
    public boolean canRefund() {
        return canRefundFlag;
    }

    /**
     * 可重印指定交易单据
     * @return boolean 可否
     */
    public boolean canReprintAppointed() {
        return canReprintAppointedFlag;
    }

    /**
     * 可重印上一笔交易单据
     * @return boolean 可否
     */
    public boolean canReprintLast() {
        return canReprintLastFlag;
    }

    /**
     * 可重印上一笔结账交易单据
     * @return boolean 可否
     */
    public boolean canReprintLastsettleAccountsBill() {
        return canReprintLastSettleAccountsBillFlag;
    }

    /**
     * 可结账
     * @return boolean 可否
     */
    public boolean canSettleAccounts() {
        return canSettleAccountsFlag;
    }

    /**
     * 可签到
     * @return boolean 可否
     */
    public boolean canSignIn() {
        return canSignInFlag;
    }

    /**
     * 可签退
     * @return boolean 可否
     */
    public boolean canSignOut() {
        return canSignOutFlag;
    }

    /**
     * 需打印凭条
     * @return boolean 需要
     */
    public boolean needPrintBill() {
        return needPrintBillFlag;
    }
}
