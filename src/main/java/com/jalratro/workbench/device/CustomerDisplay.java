package com.jalratro.workbench.device;

import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

/**
 * Contract for a customer-facing display. CustomerDisplayFactory calls loadProperties once before
 * returning an instance, with "id" set to the configuration name. The display methods share a
 * context map whose keys are set by callers. The two Refreshable queries tell callers whether a
 * summary can stay on screen for the whole transaction.
 */
public interface CustomerDisplay {
    /**
     * 根据配置参数初始化设备
     *
     * @param properties 配置参数
     */
    public void loadProperties(Properties properties);

    /**
     * 获得设备ID（用于与系统中的其它用户设备区分）
     *
     * @return 设备ID
     */
    public String getId();

    /**
     * 获得设备名称（用于与系统中的其它用户设备类型区分）
     *
     * @return 设备名称
     */
    public String getName();

    /**
     * 清屏操作
     *
     * @throws IOException 设备错误时抛出
     */
    public void clear() throws IOException;

    /**
     * 显示欢迎界面
     *
     * @param context 上下文信息
     * @throws IOException 设备错误时抛出
     */
    public void welcome(HashMap<String, Object> context) throws IOException;

    /**
     * 是否能在整笔交易过程中不间断地显示当前订单
     */
    public boolean orderSummaryRefreshable();

    /**
     * 为刷新订单信息作准备，不能刷新的设备在此清屏并显示订单 标题
     *
     * @param context 上下文信息
     * @throws IOException 设备错误时抛出
     */
    public void displayOrderSummary(HashMap<String, Object> context) throws IOException;

    /**
     * 显示订单明细
     *
     * @param context 上下文信息
     * @throws IOException 设备错误时抛出
     */
    public void displayOrderLine(HashMap<String, Object> context) throws IOException;

    /**
     * 是否能在整笔交易过程中不间断地显示当前订单付款信息
     */
    public boolean paymentSummaryRefreshable();

    /**
     * 显示付款信息
     *
     * @param context 上下文信息
     * @throws IOException 设备错误时抛出
     */
    public void displayPaymentSummary(HashMap<String, Object> context) throws IOException;

    /**
     * 显示已付款的明细
     *
     * @param context 上下文信息
     * @throws IOException 设备错误时抛出
     */
    public void displayPaymentLine(HashMap<String, Object> context) throws IOException;

    /**
     * 显示找零的金额
     *
     * @param context 上下文信息
     * @throws IOException 设备错误时抛出
     */
    public void displayPaymentChange(HashMap<String, Object> context) throws IOException;

}
