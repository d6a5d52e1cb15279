/*
 * Names the keys for environment values: database and product details, licensing, connection
 * settings, and session, user and machine keys. Every string equals its constant's name except
 * PRODUCT_MANUFACTURER and USER_TOPIC_PREFIX.
 */
package com.jalratro.workbench.types;

public interface EnvironmentTopic {
  public static final String DATABASE_VERSION = "DATABASE_VERSION";

  public static final String PRODUCT_NAME = "PRODUCT_NAME";

  public static final String PRODUCT_VERSION = "PRODUCT_VERSION";

  /**
   * The stored key is spelled PRODUCT_MANUFACTOR, so code using the raw string must match that
   * spelling.
   */
  public static final String PRODUCT_MANUFACTURER = "PRODUCT_MANUFACTOR";

  public static final String PRODUCT_WEBSITE = "PRODUCT_WEBSITE";

  public static final String PRODUCT_COMMENT = "PRODUCT_COMMENT";

  public static final String LICENSE_ID = "LICENSE_ID";

  public static final String COMPANY = "COMPANY";

  public static final String EDITION = "EDITION";

  public static final String ENABLED_ATTRIBUTES = "ENABLED_ATTRIBUTES";

  public static final String CONNECTION_NAME = "CONNECTION_NAME";

  public static final String CONNECTION_ALIAS = "CONNECTION_ALIAS";

  public static final String CONNECTION_HOST = "CONNECTION_HOST";

  public static final String CONNECTION_PORT = "CONNECTION_PORT";

  /**
   * From here through TERMINAL the keys repeat ContextTopic's with identical strings, so either
   * constant reaches the same value.
   */
  public static final String GLOBAL_SESSION_ID = "GLOBAL_SESSION_ID";

  public static final String USER_ID = "USER_ID";

  public static final String USER_CODE = "USER_CODE";

  public static final String USER_NUMBER = "USER_NUMBER";

  public static final String USER_NAME = "USER_NAME";

  public static final String USER_PASSWORD = "USER_PASSWORD";

  public static final String DOMAIN_ID = "DOMAIN_ID";

  public static final String OWNER_ID = "OWNER_ID";

  public static final String OWNER_CODE = "OWNER_CODE";

  public static final String OWNER_NAME = "OWNER_NAME";

  public static final String MACHINE_ID = "MACHINE_ID";

  public static final String MACHINE_STRING = "MACHINE_STRING";

  public static final String TERMINAL = "TERMINAL";

  /**
   * USER_PRIVILEGE_PASSKEY, BACKWARD and MENU_ID exist only here, not in ContextTopic.
   */
  public static final String USER_PRIVILEGE_PASSKEY = "USER_PRIVILEGE_PASSKEY";

  public static final String BACKWARD = "BACKWARD";

  public static final String MENU_ID = "MENU_ID";

  public static final String USER_TOPIC_PREFIX = "USER.";
}
