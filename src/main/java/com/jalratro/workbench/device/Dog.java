package com.jalratro.workbench.device;

import java.io.IOException;
import java.util.Properties;

/**
 * Contract for an encryption lock. Instances are built by DogFactory from "<id>.dog". DogBinder
 * calls load before each read of getMachineId or getMachineString, so those getters are expected
 * to reflect the last load.
 */
public interface Dog {
	/**
	 * 根据配置参数初始化加密锁
	 *
	 * @param properties 配置参数
	 */
	public void loadProperties(Properties properties);

	/**
	 * 获得加密锁ID
	 *
	 * @return 加密锁ID
	 */
	public String getId();

	/**
	 * 获得加密锁名称
	 *
	 * @return 加密锁名称
	 */
	public String getName();

	/**
	 * 读加密锁中应用数据
	 *
	 * @throws IOException 加密锁无法工作时抛出
	 * @throws InterruptedException
	 */
	public void load() throws IOException, InterruptedException;

	/**
	 * 写加密锁中应用数据
	 *
	 * @throws IOException 加密锁无法工作时抛出
	 * @throws InterruptedException
	 */
	public void store() throws IOException, InterruptedException;

	/**
	 * 获得加密锁类型
	 *
	 * @return 加密锁类型
	 */
	public String getType();

	/**
	 * 获得加密锁物理ID
	 *
	 * @return 加密锁物理ID
	 * @throws IOException 加密锁无法工作时抛出
	 * @throws InterruptedException
	 */
	public String getDeviceUid() throws IOException, InterruptedException;

	/**
	 * 获得加密锁物理字符串
	 *
	 * @return 加密锁物理字符串
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public String getDeviceString() throws IOException, InterruptedException;

	/**
	 * 获得机器ID
	 *
	 * @return 机器ID
	 */
	public String getMachineId();

	/**
	 * 设置机器ID
	 *
	 * @param id 机器ID
	 */
	public void setMachineId(String id);

	/**
	 * 获得机器基因
	 */
	public String getMachineString();

	/**
	 * 设置机器基因
	 *
	 * @param machineString 机器基因
	 */
	public void setMachineString(String machineString);
}
