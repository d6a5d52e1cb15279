/*
 * Contract for a gateway to an external system, created by ExSysGatewayFactory. It covers
 * connection setup, control setup, authorization and its cancellation, and product, stock and
 * order exchange. Each operation takes a request map plus two VariantHolder arguments, one typed
 * for a response map and one for a String error message, and returns a boolean.
 */
package com.jalratro.workbench.device;

import com.jalratro.econnect.dataformat.VariantHolder;

import java.util.HashMap;
import java.util.Properties;

public interface ExSysGateway {
    /**
     * Called by ExSysGatewayFactory right after construction, with "id" already set to the
     * configuration name.
     */
    public void loadProperties(Properties properties);

    public String getId();

    public String getName();

    /**
     * 连接建立/确认
     */
    public boolean connnectionSetup(HashMap<String, Object> request,
            VariantHolder<HashMap<String, Object>> response, VariantHolder<String> errorMessage);

    /**
     * 控制设置
     */
    public boolean controlSetup(HashMap<String, Object> request,
            VariantHolder<HashMap<String, Object>> response, VariantHolder<String> errorMessage);

    /**
     * 授权
     */
    public boolean authorize(HashMap<String, Object> request,
            VariantHolder<HashMap<String, Object>> response, VariantHolder<String> errorMessage);

    /**
     * 取消授权
     */
    public boolean cancelAuthorize(HashMap<String, Object> request,
            VariantHolder<HashMap<String, Object>> response, VariantHolder<String> errorMessage);

    /**
     * 同步商品
     */
    public boolean downloadProduct(HashMap<String, Object> request,
            VariantHolder<HashMap<String, Object>> response, VariantHolder<String> errorMessage);

    /**
     * 同步库存
     */
    public boolean uploadStock(HashMap<String, Object> request,
            VariantHolder<HashMap<String, Object>> response, VariantHolder<String> errorMessage);

    /**
     * 同步订单
     */
    public boolean downloadOrder(HashMap<String, Object> request,
            VariantHolder<HashMap<String, Object>> response, VariantHolder<String> errorMessage);

    /**
     * 通知订单状态
     */
    public boolean informOrder(HashMap<String, Object> request,
            VariantHolder<HashMap<String, Object>> response, VariantHolder<String> errorMessage);

}
