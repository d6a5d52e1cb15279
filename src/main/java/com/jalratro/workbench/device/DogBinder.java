/*
 * Supplies the machine ID and machine string from a dongle named in the "machine.getter" file of
 * the working directory, with an optional fallback to MachineInformation.defaultGetter. The
 * constructor reads the dog type and the ignorable flag and builds the Dog through DogFactory.
 * Each getter reloads the dongle data before reading it.
 */
package com.jalratro.workbench.device;

import com.jalratro.econnect.util.MachineInformation;
import com.jalratro.econnect.util.MachineInformationGetter;
import com.jalratro.workbench.types.BoolStr;

import java.io.FileInputStream;
import java.util.Properties;
import java.util.ResourceBundle;

public class DogBinder implements MachineInformationGetter {
	private static ResourceBundle resources = ResourceBundle
			.getBundle(DogBinder.class.getPackage().getName() + ".Res");

	/**
	 * 构造器
	 *
	 * @throws Exception 配置错误时抛出
	 */
	public DogBinder() throws Exception {
		// A missing file throws FileNotFoundException out of the constructor.
		FileInputStream fi = new FileInputStream("machine.getter");
		if (fi != null) {
			// 配置文件"machine.getter" 包含下面属性
			// dog: 加密锁类型代码
			// ignorable: 如果绑定不成功是否忽略
			Properties props = new Properties();
			props.load(fi);
			fi.close();
			String dogName = props.getProperty("dog");
			if (dogName != null && dogName.length() > 0) {
				dog = DogFactory.getDevice(dogName);
				ignorable = BoolStr.getBoolean(props.getProperty("ignorable"));
			} else
				throw new Exception(
						resources.getString("MSG_DOG_HAS_NOT_BEEN_APPOINTED"));
		}
	}

	@Override
	public String getId() throws Exception {
		try {
			dog.load();
			return dog.getMachineId();
		} catch (Exception e) {
			// The fallback is used only when ignorable is set and a default getter exists;
			// otherwise the original exception is rethrown.
			if (ignorable && MachineInformation.defaultGetter != null)
				return MachineInformation.defaultGetter.getId();
			else
				throw e;
		}
	}

	@Override
	public String getGene() throws Exception {
		try {
			dog.load();
			return dog.getMachineString();
		} catch (Exception e) {
			if (ignorable && MachineInformation.defaultGetter != null)
				return MachineInformation.defaultGetter.getGene();
			else
				throw e;
		}
	}

	private Dog dog = null;
	private boolean ignorable = false;
}
