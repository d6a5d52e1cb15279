package com.jalratro.workbench.device;

import java.io.IOException;
import java.util.Properties;

/**
 * Contract for a data collector. uploadFile moves data from the device to the host and
 * downloadFile moves it the other way. Instances are built by DataCollectorFactory from
 * "<id>.dcl".
 */
public interface DataCollector {
    /**
     * 根据配置参数初始化采集器
     *
     * @param properties 配置参数
     */
    public void loadProperties(Properties properties);

    /**
     * 获得采集器ID（用于与系统中的其它用户采集器区分）
     *
     * @return 采集器ID
     */
    public String getId();

    /**
     * 获得采集器名称（用于与系统中的其它用户采集器类型区分）
     */
    public String getName();

    /**
     * 由采集器上传文件
     *
     * @return 上传后的文件路径
     * @throws IOException
     */
    public String uploadFile() throws IOException;

    /**
     * 发送文件到采集器
     *
     * @param inFileName 要发送的文件名
     * @throws IOException
     */
    public void downloadFile(String inFileName) throws IOException;
}
