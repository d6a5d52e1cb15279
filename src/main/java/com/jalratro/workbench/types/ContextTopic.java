/*
 * Names the keys for per-session context values such as user, domain, owner, machine and terminal;
 * each string equals its constant's name except USER_TOPIC_PREFIX.
 */
package com.jalratro.workbench.types;

public interface ContextTopic {
  public static final String ENABLED_ATTRIBUTES = "ENABLED_ATTRIBUTES";

  public static final String GLOBAL_SESSION_ID = "GLOBAL_SESSION_ID";

  public static final String SESSION_NAME = "SESSION_NAME";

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
   * Unlike the others, this is a prefix ending in a dot, not a whole key.
   */
  public static final String USER_TOPIC_PREFIX = "USER.";
}
