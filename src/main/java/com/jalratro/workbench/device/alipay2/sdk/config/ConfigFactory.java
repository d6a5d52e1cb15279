/*
 * Builds a Configs from a properties file and never returns null. Any lookup or read failure
 * leaves the Properties empty, so every Configs getter returns its default or null.
 */
package com.jalratro.workbench.device.alipay2.sdk.config;

import com.jalratro.econnect.util.ResourceLocater;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the Alipay 2.0 settings (see Configs) from a properties file found by ResourceLocater
 * (launch directory first, then the class path). The file name comes from the system parameter
 * ALIPAY_ZFBINFO, else DEFAULT_FILE_NAME. A missing file gives the defaults.
 */
public class ConfigFactory {

	private static Logger log = LoggerFactory.getLogger(ConfigFactory.class);

	public static final String DEFAULT_FILE_NAME = "zfbinfo.properties";

	public static Configs getConfig(String fileName) {
		Properties properties = new Properties();
		// A null, empty or blank name uses DEFAULT_FILE_NAME; any other name is trimmed before
		// lookup.
		if (fileName == null || fileName.trim().length() == 0) {
			fileName = DEFAULT_FILE_NAME;
		}
		try {
			InputStream in = ResourceLocater.loadStream(fileName.trim());
			if (in != null) {
				try {
					// The file is read as UTF-8 through a Reader, so non-ASCII values need no
					// escapes.
					properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
				} finally {
					// The stream is closed even when load throws.
					in.close();
				}
			} else {
				log.warn("alipay2 config file " + fileName + " not found, defaults are used");
			}
		} catch (Exception e) {
			// The error is logged, not rethrown, so callers get a Configs rather than an
			// exception.
			log.warn("alipay2 config file " + fileName + " cannot be read, defaults are used: " + e);
		}
		return new Configs(properties);
	}
}
