/*
 * Maps a language key to a code through Locale.map, a properties resource in this class's package
 * that is loaded once when the class initializes.
 */
package com.jalratro.workbench.config.types;

import java.io.IOException;
import java.util.Properties;

public class LanguageCode {
	public static final String ID_STRING = "LANG_CODE";
	
	private static Properties localeCodes = new Properties();
	
	static {
		try {
			localeCodes.load(LanguageCode.class.getResourceAsStream("Locale.map"));
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Returns null for a language missing from the map. It does so for every key if loading
	 * failed, since that exception is only printed.
	 */
	public static String getCode(String language) {
		return localeCodes.getProperty(language);
	}

}
