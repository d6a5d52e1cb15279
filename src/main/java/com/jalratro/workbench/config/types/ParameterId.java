/*
 * Lists parameter key strings, one constant per key, with each value spelled exactly like its
 * field name, so a key seen in data or logs leads straight to its constant. Unlike the sibling
 * type interfaces, it declares no ID_STRING and no codes. Blank lines group the keys by the
 * leading words of their names. Every value is a string literal, so it is a compile-time constant
 * that callers inline; a changed value reaches only the classes that are recompiled.
 */
package com.jalratro.workbench.config.types;

public interface ParameterId {
	/**
	 * Keys for the system identity, the offline flag and the database. The current and target
	 * database versions are separate keys, next to the upgrade mode and creation time.
	 */
	public static final String SYSTEM_ID = "SYSTEM_ID";
	public static final String OFFLINE = "OFFLINE";
	public static final String DATABASE_VERSION = "DATABASE_VERSION";
	public static final String DATABASE_TARGET_VERSION = "DATABASE_TARGET_VERSION";
	public static final String DATABASE_UPGRADE_MODE = "DATABASE_UPGRADE_MODE";
	public static final String DATABASE_CREATED_TIME = "DATABASE_CREATED_TIME";
	/**
	 * Product version and upgrade keys. The upgrade server, path, user id and password are four
	 * separate keys rather than one combined setting.
	 */
	public static final String PRODUCT_VERSION = "PRODUCT_VERSION";
	public static final String PRODUCT_UPGRADE_SERVER = "PRODUCT_UPGRADE_SERVER";
	public static final String PRODUCT_UPGRADE_PATH = "PRODUCT_UPGRADE_PATH";
	public static final String PRODUCT_UPGRADE_USER_ID = "PRODUCT_UPGRADE_USER_ID";
	public static final String PRODUCT_UPGRADE_USER_PASSWORD = "PRODUCT_UPGRADE_USER_PASSWORD";	
	/**
	 * The long name is split over two lines only for width; the value is still one literal
	 * identical to the name.
	 */
	public static final String LICENSE_EXPIRATION_REMINDING_DAYS_IN_ADVANCE = 
			"LICENSE_EXPIRATION_REMINDING_DAYS_IN_ADVANCE";
	/**
	 * Keys for server file roots, the file service path and the default download and upload
	 * directories, then flags for the report service and initialization, and the archive date key.
	 */
	public static final String SERVER_FILE_SYSTEM_ROOTS = "SERVER_FILE_SYSTEM_ROOTS";	
	public static final String FILE_SERVICE_PATH = "FILE_SERVICE_PATH";	
	public static final String FILE_DOWNLOAD_DEFAULT_DIRECTORY = "FILE_DOWNLOAD_DEFAULT_DIRECTORY";	
	public static final String FILE_UPLOAD_DEFAULT_DIRECTORY = "FILE_UPLOAD_DEFAULT_DIRECTORY";	
	public static final String REPORT_SERVICE_ENABLED = "REPORT_SERVICE_ENABLED";	
	public static final String INITIALIZATION_ALLOWED = "INITIALIZATION_ALLOWED";
	public static final String ARCHIVE_DATE = "ARCHIVE_DATE";
	
	/**
	 * Keys whose names begin with SUBSYSTEM, followed by keys for the default SA menu and
	 * automatic user numbering.
	 */
	public static final String SUBSYSTEM_UNIT_TYPE = "SUBSYSTEM_UNIT_TYPE";
	public static final String SUBSYSTEM_NUMBER_PREFIX_REQUIRED = "SUBSYSTEM_NUMBER_PREFIX_REQUIRED";	
	public static final String SUBSYSTEM_MANUALLY_GENERATE_OBJECTS = "SUBSYSTEM_MANUALLY_GENERATE_OBJECTS";
	public static final String DEFAULT_SA_MENU_ID = "DEFAULT_SA_MENU_ID";	
	public static final String USER_NUMBER_AUTO_GENERATE = "USER_NUMBER_AUTO_GENERATE";	
	/**
	 * The password keys share the USER_PASSWORD prefix except DEFAULT_USER_PASSWORD, so a search
	 * by that prefix alone misses the default password key.
	 */
	public static final String DEFAULT_USER_PASSWORD = "DEFAULT_USER_PASSWORD";	
	public static final String USER_PASSWORD_MINIMAL_LENGTH = "USER_PASSWORD_MINIMAL_LENGTH";	
	public static final String USER_PASSWORD_MATCHING_RULE = "USER_PASSWORD_MATCHING_RULE";
	public static final String USER_PASSWORD_VALID_PERIOD = "USER_PASSWORD_VALID_PERIOD";
	public static final String USER_PASSWORD_EXPIRATION_REMINDING_DAYS_IN_ADVANCE = 
			"USER_PASSWORD_EXPIRATION_REMINDING_DAYS_IN_ADVANCE";
	public static final String USER_PASSWORD_RETRYABLE_TIMES = "USER_PASSWORD_RETRYABLE_TIMES";
	public static final String USER_PASSWORD_LOCKED_PERIOD = "USER_PASSWORD_LOCKED_PERIOD";
	/**
	 * Two SIGN_IN_WILD_CARD keys, one for the CKC key and one for its valid period;
	 * OTA_VALID_PERIOD then stands alone in its group.
	 */
	public static final String SIGN_IN_WILD_CARD_CKC_KEY = "SIGN_IN_WILD_CARD_CKC_KEY";
	public static final String SIGN_IN_WILD_CARD_VALID_PERIOD = "SIGN_IN_WILD_CARD_VALID_PERIOD";
	
	public static final String OTA_VALID_PERIOD = "OTA_VALID_PERIOD";
	
	/**
	 * Client and user validation keys. The client set has ID, IP, single session and single IP
	 * checks plus auto registration and auto activation, while the user set has only IP and single
	 * session checks.
	 */
	public static final String CLIENT_ID_VALIDATION = "CLIENT_ID_VALIDATION";	
	public static final String CLIENT_AUTO_PRIMARY_REGISTRATION = "CLIENT_AUTO_PRIMARY_REGISTRATION";	
	public static final String CLIENT_AUTO_ACTIVATION = "CLIENT_AUTO_ACTIVATION";	
	public static final String CLIENT_IP_VALIDATION = "CLIENT_IP_VALIDATION";
	public static final String CLIENT_SINGLE_SESSION_VALIDATION = "CLIENT_SINGLE_SESSION_VALIDATION";
	public static final String CLIENT_SINGLE_IP_VALIDATION = "CLIENT_SINGLE_IP_VALIDATION";
	public static final String USER_IP_VALIDATION = "USER_IP_VALIDATION";
	public static final String USER_SINGLE_SESSION_VALIDATION = "USER_SINGLE_SESSION_VALIDATION";
	
	/**
	 * ID_STRING_ENABLED and ID_STRING_LENGTH are parameter keys whose values are their own names.
	 * They are unrelated to the ID_STRING constants of the sibling type interfaces, which hold
	 * short codes such as CHAR_CASE.
	 */
	public static final String ID_STRING_ENABLED = "ID_STRING_ENABLED";	
	public static final String ID_STRING_LENGTH = "ID_STRING_LENGTH";	
	public static final String CENTER_SYSTEM_AGENT_NAME = "CENTER_SYSTEM_AGENT_NAME";	
	/**
	 * Limit keys for SMS length, exchange and archive rows, attachment size and detail text size,
	 * each a key of its own, followed by the two BLOB keys for the saving mode and the file path.
	 */
	public static final String SMS_GATEWAY = "SMS_GATEWAY";	
	public static final String SMS_MAX_LENGTH = "SMS_MAX_LENGTH";
	public static final String DATA_EXCHANGE_MAX_ROWS = "DATA_EXCHANGE_MAX_ROWS";	
	public static final String DATA_ARCHIVE_MAX_ROWS = "DATA_ARCHIVE_MAX_ROWS";	
	public static final String IMAGE_ATTACHMENT_MAX_SIZE = "IMAGE_ATTACHMENT_MAX_SIZE";	
	public static final String DETAIL_TEXT_MAX_SIZE = "DETAIL_TEXT_MAX_SIZE";	
	public static final String BLOB_SAVING_MODE = "BLOB_SAVING_MODE";
	public static final String BLOB_FILE_PATH = "BLOB_FILE_PATH";
	
	public static final String MENU_ID = "MENU_ID";
	public static final String MENU_DEFAULT_VISIBLE = "MENU_DEFAULT_VISIBLE";	
	public static final String DESKTOP_URL = "DESKTOP_URL";
	public static final String DESKTOP_FUNCTION_DEFAULT_MAXIMIZED = "DESKTOP_FUNCTION_DEFAULT_MAXIMIZED";	
	public static final String DESKTOP_START_UP_TOOLBAR_DEFAULT_VISIBLE = 
			"DESKTOP_START_UP_TOOLBAR_DEFAULT_VISIBLE";
	public static final String DESKTOP_MENU_TOOLBAR_DEFAULT_VISIBLE = 
			"DESKTOP_MENU_TOOLBAR_DEFAULT_VISIBLE";	
	public static final String DESKTOP_TODO_TOOLBAR_DEFAULT_VISIBLE = 
		"DESKTOP_TODO_TOOLBAR_DEFAULT_VISIBLE";
	public static final String TODO_REFRESH_INTERVAL = "TODO_REFRESH_INTERVAL";
	public static final String TODO_SCROLL_INTERVAL = "TODO_SCROLL_INTERVAL";	
	public static final String TODO_FONT_FAVORITE_COLORS = "TODO_FONT_FAVORITE_COLORS";
	/**
	 * Keys for the floating keypad switch and formula and the input beep switch.
	 */
	public static final String FLOATING_KEYPAD_ENABLED = "FLOATING_KEYPAD_ENABLED";	
	public static final String FLOATING_KEYPAD_FORMULA = "FLOATING_KEYPAD_FORMULA";	
	public static final String INPUT_BEEP_ENABLED = "INPUT_BEEP_ENABLED";
	
	/**
	 * Auto task keys come in three tiers, mandatory, default and optional, next to hot key keys
	 * and separate PDA keys for the PDA menu, quick starts and auto tasks.
	 */
	public static final String MANDATORY_AUTO_TASKS = "MANDATORY_AUTO_TASKS";	
	public static final String DEFAULT_AUTO_TASKS = "DEFAULT_AUTO_TASKS";	
	public static final String OPTIONAL_AUTO_TASKS = "OPTIONAL_AUTO_TASKS";
	public static final String DEFAULT_HOT_KEYS = "DEFAULT_HOT_KEYS";
	public static final String TASK_HOT_KEYS = "TASK_HOT_KEYS";
	public static final String PDA_MENU_ID = "PDA_MENU_ID";	
	public static final String PDA_QUICK_STARTS = "PDA_QUICK_STARTS";
	public static final String PDA_AUTO_TASKS = "PDA_AUTO_TASKS";
	
	/**
	 * DEFAULT_MAX_ROWS, MANDATORY_MAX_ROWS and FILE_MODE_MAX_ROWS are distinct keys. They are also
	 * distinct from DATA_EXCHANGE_MAX_ROWS and DATA_ARCHIVE_MAX_ROWS above.
	 */
	public static final String DEFAULT_MAX_ROWS = "DEFAULT_MAX_ROWS";
	public static final String MANDATORY_MAX_ROWS = "MANDATORY_MAX_ROWS";
	public static final String FILE_MODE_MAX_ROWS = "FILE_MODE_MAX_ROWS";
	/**
	 * The TEMPLET keys keep that spelling in both name and value, as AnalysisTempletType does.
	 */
	public static final String TEMPLET_DOMAIN_ID = "TEMPLET_DOMAIN_ID";
	public static final String TEMPLET_UNIT_CODE = "TEMPLET_UNIT_CODE";
	public static final String TEMPLET_PERSONNEL_CODE = "TEMPLET_PERSONNEL_CODE";	
	public static final String TEMPLET_USER_CODE = "TEMPLET_USER_CODE";
	
	/**
	 * Three SCHEME control flags, for unit, personnel and machine.
	 */
	public static final String SCHEME_UNIT_CONTROL_ENABLED = "SCHEME_UNIT_CONTROL_ENABLED";
	public static final String SCHEME_PERSONNEL_CONTROL_ENABLED =
		"SCHEME_PERSONNEL_CONTROL_ENABLED";
	public static final String SCHEME_MACHINE_CONTROL_ENABLED = "SCHEME_MACHINE_CONTROL_ENABLED";
	/**
	 * The value repeats the COLUNM spelling of the name, so a string spelled COLUMN is a different
	 * key.
	 */
	public static final String GRID_SHIELDED_COLUNM_NAMES = "GRID_SHIELDED_COLUNM_NAMES";	
	/**
	 * Grid export and import each have a control flag, a default suffix and a default directory,
	 * followed by control flags for the data pipeline, MD tables and chart export.
	 */
	public static final String GRID_EXPORT_CONTROL_ENABLED = "GRID_EXPORT_CONTROL_ENABLED";
	public static final String GRID_IMPORT_CONTROL_ENABLED = "GRID_IMPORT_CONTROL_ENABLED";
	public static final String GRID_EXPORT_DEFAULT_SUFFIX = "GRID_EXPORT_DEFAULT_SUFFIX";
	public static final String GRID_EXPORT_DEFAULT_DIRECTORY = "GRID_EXPORT_DEFAULT_DIRECTORY";	
	public static final String GRID_IMPORT_DEFAULT_SUFFIX = "GRID_IMPORT_DEFAULT_SUFFIX";
	public static final String GRID_IMPORT_DEFAULT_DIRECTORY = "GRID_IMPORT_DEFAULT_DIRECTORY";	
	public static final String DATA_PIPELINE_CONTROL_ENABLED = "DATA_PIPELINE_CONTROL_ENABLED";	
	public static final String MD_TABLE_EXPORT_CONTROL_ENABLED = "MD_TABLE_EXPORT_CONTROL_ENABLED";
	public static final String CHART_EXPORT_CONTROL_ENABLED = "CHART_EXPORT_CONTROL_ENABLED";
	
	/**
	 * Unit keys cover group member distinctness, hot key validation, the default hierarchy, the
	 * default status filter, inactive shielding, stepping selection, the selectable input field
	 * and hierarchy display content.
	 */
	public static final String UNIT_GROUP_MEMBER_DISTINCT_BY_GROUP_TYPE = 
			"UNIT_GROUP_MEMBER_DISTINCT_BY_GROUP_TYPE";
	public static final String USER_VALIDATE_HOT_KEYS = "USER_VALIDATE_HOT_KEYS";
	public static final String DEFAULT_UNIT_HIERARCHY_ID = "DEFAULT_UNIT_HIERARCHY_ID";	
	public static final String UNIT_SELECT_DEFAULT_UNIT_STATUS = "UNIT_SELECT_DEFAULT_UNIT_STATUS";	
	public static final String SHIELD_INACTIVE_UNIT = "SHIELD_INACTIVE_UNIT";	
	public static final String UNIT_STEPPING_SELECT_BY_DEFAULT = "UNIT_STEPPING_SELECT_BY_DEFAULT";
	public static final String UNIT_SELECTABLE_INPUT_FIELD = "UNIT_SELECTABLE_INPUT_FIELD";
	public static final String UNIT_HIERARCHY_SELECT_DISPLAY_CONTENT = 
		"UNIT_HIERARCHY_SELECT_DISPLAY_CONTENT";
	
	/**
	 * The personnel selection keys mirror the unit ones above but lack the two hierarchy keys.
	 */
	public static final String PERSONNEL_SELECT_DEFAULT_PERSONNEL_STATUS = 
		"PERSONNEL_SELECT_DEFAULT_PERSONNEL_STATUS";
	public static final String SHIELD_INACTIVE_PERSONNEL = "SHIELD_INACTIVE_PERSONNEL";	
	public static final String PERSONNEL_STEPPING_SELECT_BY_DEFAULT = 
		"PERSONNEL_STEPPING_SELECT_BY_DEFAULT";
	public static final String PERSONNEL_SELECTABLE_INPUT_FIELD = "PERSONNEL_SELECTABLE_INPUT_FIELD";
	
	/**
	 * Matching rule keys: code and number rules for units and for personnel, then telephone and
	 * mobile phone number rules.
	 */
	public static final String UNIT_CODE_MATCHING_RULE = "UNIT_CODE_MATCHING_RULE";
	public static final String UNIT_NUMBER_MATCHING_RULE = "UNIT_NUMBER_MATCHING_RULE";
	
	public static final String PERSONNEL_CODE_MATCHING_RULE = "PERSONNEL_CODE_MATCHING_RULE";
	public static final String PERSONNEL_NUMBER_MATCHING_RULE = "PERSONNEL_NUMBER_MATCHING_RULE";
	
	public static final String TELEPHONE_NUMBER_MATCHING_RULE = "TELEPHONE_NUMBER_MATCHING_RULE";	
	public static final String MOBILE_PHONE_NUMBER_MATCHING_RULE = "MOBILE_PHONE_NUMBER_MATCHING_RULE";
	
	/**
	 * Two general address keys, for the editor formula and for disabling manual editing, then
	 * multi-address and privilege keys kept separately for units and for personnel.
	 */
	public static final String ADDRESS_EDITOR_FORMULA = "ADDRESS_EDITOR_FORMULA";
	public static final String ADDRESS_MANUAL_EDITING_DISABLED = "ADDRESS_MANUAL_EDITING_DISABLED";	
	public static final String UNIT_MULTI_ADDRESS_ENABLED = "UNIT_MULTI_ADDRESS_ENABLED";
	public static final String UNIT_ADDRESS_PRIVILEGE = "UNIT_ADDRESS_PRIVILEGE";
	public static final String PERSONNEL_MULTI_ADDRESS_ENABLED = "PERSONNEL_MULTI_ADDRESS_ENABLED";	
	public static final String PERSONNEL_ADDRESS_PRIVILEGE = "PERSONNEL_ADDRESS_PRIVILEGE";
	
	/**
	 * Two ANALYZATION keys, for the monitor and for the data file suffix.
	 */
	public static final String ANALYZATION_MONITOR = "ANALYZATION_MONITOR";
	public static final String ANALYZATION_DATA_FILE_SUFFIX = "ANALYZATION_DATA_FILE_SUFFIX";
	
	/**
	 * Keys whose names begin with UI, for the single data set frame, the master detail frame and
	 * the bulletin receiver screen.
	 */
	public static final String UI_SINGLE_DATA_SET_FRAME = "UI_SINGLE_DATA_SET_FRAME";
	public static final String UI_MASTER_DETAIL_FRAME = "UI_MASTER_DETAIL_FRAME";
	public static final String UI_BULLETIN_RECEIVER_SCREEN = "UI_BULLETIN_RECEIVER_SCREEN";
}
