/*
 * String codes for the object types handled by data exchange, with ID_STRING giving the key name
 * OBJ_TYPE under which such a code is stored. The constants are grouped by blank lines into
 * related families.
 */
package com.jalratro.workbench.exchange.types;

public interface ObjectType {
	public final static String ID_STRING = "OBJ_TYPE";

	/**
	 * Codes for menus, navigator, parameters, reference numbers, codes, phrases, functions,
	 * versions, reports and analysis models and templets.
	 */
	public final static String SYS_MENU = "SYS_MENU";
	/**
	 * The stored code is the shorter SYS_NAV, so compare against the constant rather than the
	 * field name.
	 */
	public final static String SYS_NAVIGATOR = "SYS_NAV";
	public final static String SYS_PARAMETER = "SYS_PARAMETER";
	public final static String SYS_REF_NUMBER = "SYS_REF_NUMBER";
	public final static String SYS_CODE = "SYS_CODE";
	public final static String SYS_PHRASE = "SYS_PHRASE";
	public final static String SYS_FUNCTION = "SYS_FUNCTION";
	public final static String SYS_VERSION = "SYS_VERSION";
	public final static String SYS_CUTE_REPORT = "SYS_CUTE_REPORT";
	public final static String SYS_ANALYSIS_MODEL = "SYS_ANALYSIS_MODEL";
	public final static String SYS_ANALYSIS_TEMPLET = "SYS_ANALYSIS_TEMPLET";

	/**
	 * Codes for privileges, domains, users and machines.
	 */
	public final static String SYS_PRIVILEGE = "SYS_PRIVILEGE";
	public final static String SYS_DOMAIN = "SYS_DOMAIN";
	public final static String SYS_USER = "SYS_USER";
	public final static String SYS_MACHINE = "SYS_MACHINE";

	/**
	 * Unit and user privilege and allocation codes, followed by unit, personnel and machine
	 * profiles and unit codes.
	 */
	public static final String SYS_UNIT_PRIVILEGE = "SYS_UNIT_PRIVILEGE";
	public static final String SYS_UNIT_PRIVILEGE_ALLOCATION = "SYS_UNIT_PRIVILEGE_ALLOCATION";
	public static final String SYS_USER_PRIVILEGE = "SYS_USER_PRIVILEGE";
	public static final String SYS_USER_PRIVILEGE_ALLOCATION = "SYS_USER_PRIVILEGE_ALLOCATION";
	public static final String SYS_UNIT_PROFILE = "SYS_UNIT_PROFILE";
	public static final String SYS_PERSONNEL_PROFILE = "SYS_PERSONNEL_PROFILE";
	public static final String SYS_MACHINE_PROFILE = "SYS_MACHINE_PROFILE";
	public static final String SYS_UNIT_CODE = "SYS_UNIT_CODE";

	/**
	 * Codes for user quick start, deputies and their assignment, one-time authorization, session
	 * history, checkpoints and audit.
	 */
	public final static String SYS_USER_QUICK_START = "SYS_USER_QUICK_START";
	public final static String SYS_USER_DEPUTY = "SYS_USER_DEPUTY";
	public final static String SYS_USER_DEPUTY_ASSIGNMENT = "SYS_USER_DEPUTY_ASSIGNMENT";
	public final static String SYS_ONE_TIME_AUTHORIZATION = "SYS_ONE_TIME_AUTHORIZATION";
	public final static String SYS_SESSION_HISTORY = "SYS_SESSION_HISTORY";
	public final static String SYS_CHECKPOINT = "SYS_CHECKPOINT";
	public final static String SYS_AUDIT = "SYS_AUDIT";

	/**
	 * Codes for message templets, deployment and history, plus the bulletin.
	 */
	public final static String SYS_MESSAGE_TEMPLET = "SYS_MESSAGE_TEMPLET";
	public final static String SYS_MESSAGE_DEPLOY = "SYS_MESSAGE_DEPLOY";
	public final static String SYS_MESSAGE_HISTORY = "SYS_MESSAGE_HISTORYs";
	public final static String SYS_BULLETIN = "SYS_BULLETIN";

	/**
	 * Codes for to-do templets and deployment.
	 */
	public final static String SYS_TODO_TEMPLET = "SYS_TODO_TEMPLET";
	public final static String SYS_TODO_DEPLOY = "SYS_TODO_DEPLOY";

	/**
	 * Codes for units, unit groups, unit hierarchy, personnel and subsystems.
	 */
	public final static String SYS_UNIT = "SYS_UNIT";
	public final static String SYS_UNIT_GROUP = "SYS_UNIT_GROUP";
	public final static String SYS_UNIT_HIERARCHY = "SYS_UNIT_HIERARCHY";
	public final static String SYS_PERSONNEL = "SYS_PERSONNEL";
	public final static String SYS_SUBSYSTEM = "SYS_SUBSYSTEM";

    /**
     * These three names match the upload control, download control and exchange log contracts; the
     * SMS unit, user and history codes follow.
     */
    public final static String SYS_UPLOAD_CONTROL = "SYS_UPLOAD_CONTROL";
    public final static String SYS_DOWNLOAD_CONTROL = "SYS_DOWNLOAD_CONTROL";
    public final static String SYS_EXCHANGE_LOG = "SYS_EXCHANGE_LOG";
    public final static String SMS_UNIT_CONTROL = "SMS_UNIT_CONTROL";
    public final static String SMS_USER_CONTROL = "SMS_USER_CONTROL";
    public final static String SMS_HISTROY = "SMS_HISTROY";

    //SCM
    public final static String SCM_GRID = "SCM_GRID";
    /**
     * Grid codes scoped to units, personnel and machines, next to the general SCM_GRID.
     */
    public final static String SCM_UNIT_GRID = "SCM_UNIT_GRID";
    public final static String SCM_PERSONNEL_GRID = "SCM_PERSONNEL_GRID";
    public final static String SCM_MACHINE_GRID = "SCM_MACHINE_GRID";
}
