/*
 * Supplies setup text by key through one shared instance, which loads the SetupMessages resource
 * bundle for the default locale when the class is initialized. Callers pass one of the key
 * constants to the static methods, and these delegate to that instance: getString and get return
 * the raw text, format fills MessageFormat placeholders, and getInteger turns the text into a
 * number. A key that is absent from the bundle yields the key wrapped in exclamation marks instead
 * of an exception, so a missing message appears in the output rather than stopping setup. If the
 * base bundle cannot be found, the lookup that builds the instance throws during class
 * initialization, and no static method can then be used. getBundle with a locale loads a separate
 * bundle, while the no-argument form returns the shared one.
 */
package oracle.dbtools.rt.config.setup;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Provide access to the resource bundle values of SetupMessages.
 */
public class SetupMessages {
    /**
     * Each constant holds a string equal to its own name, so the constant is the bundle key
     * itself. If a value here and the matching key in the properties file stop agreeing, lookups
     * quietly return the !key! fallback instead of failing.
     */
    public static final String ERR_INVALID_SYSDBA_USER = "ERR_INVALID_SYSDBA_USER";
    public static final String CON_MOUNTED = "CON_MOUNTED";
    public static final String ERR_MISSING_RESTART_FILE = "ERR_MISSING_RESTART_FILE";
    public static final String DB_USER = "DB_USER";
    public static final String CDB_RESTART_MIGRATE_COMMON_CON = "CDB_RESTART_MIGRATE_COMMON_CON";
    public static final String ERR_MISSING_VERSION = "ERR_MISSING_VERSION";
    public static final String CANNOT_CONNECT_DB = "CANNOT_CONNECT_DB";
    public static final String ERR_MISSING_SYS_CRED = "ERR_MISSING_SYS_CRED";
    public static final String ARG_ADVANCED = "ARG_ADVANCED";
    public static final String CANNOT_CONNECT_VERIFY_ORDS = "CANNOT_CONNECT_VERIFY_ORDS";
    public static final String PROMPT_CDB_VALIDATE = "PROMPT_CDB_VALIDATE";
    public static final String DB_SERVER_NAME = "DB_SERVER_NAME";
    public static final String VERSIONNUM_ERROR = "VERSIONNUM_ERROR";
    public static final String ERR_GET_DB_VERSION = "ERR_GET_DB_VERSION";
    public static final String ERR_CON_DEF_TBS_INVALID = "ERR_CON_DEF_TBS_INVALID";
    public static final String DB_PWD_NON_EMPTY = "DB_PWD_NON_EMPTY";
    public static final String SET_PROPERTY_NAME = "SET_PROPERTY_NAME";
    public static final String CON_UPG_MIGRATE_CDB = "CON_UPG_MIGRATE_CDB";
    public static final String VALIDATE = "VALIDATE";
    public static final String RESTART_ONLY_OPTION = "RESTART_ONLY_OPTION";
    public static final String INFO_MIGRATE_CONFIG2 = "INFO_MIGRATE_CONFIG2";
    public static final String MAX_RETRY_USER_ALLOWED = "MAX_RETRY_USER_ALLOWED";
    public static final String DB_SERVICE_ID = "DB_SERVICE_ID";
    public static final String TEMPORARY_TBS = "TEMPORARY_TBS";
    public static final String CDB_RESTART_ERR_COMMON_CON = "CDB_RESTART_ERR_COMMON_CON";
    public static final String SET_PROPERTY_CONF_OPTION = "SET_PROPERTY_CONF_OPTION";
    public static final String DB_OPTION = "DB_OPTION";
    public static final String DESCRIPTION = "DESCRIPTION";
    public static final String ERR_GET_CDB_INFO = "ERR_GET_CDB_INFO";
    public static final String CON_READONLY = "CON_READONLY";
    public static final String ERR_UPGRADE_ROOT_CONTAINS_ORDS = "ERR_UPGRADE_ROOT_CONTAINS_ORDS";
    public static final String VALIDATE_MSG = "VALIDATE_MSG";
    public static final String ERR_INSTALL_PARAMS = "ERR_INSTALL_PARAMS";
    public static final String MIGRATE_APEX = "MIGRATE_APEX";
    public static final String ERR_NOTALLOWED_UNINSTALL_CDB = "ERR_NOTALLOWED_UNINSTALL_CDB";
    public static final String ERR_INVALID_CONFIG_NAME = "ERR_INVALID_CONFIG_NAME";
    public static final String INFO_MIGRATE_CONFIG = "INFO_MIGRATE_CONFIG";
    public static final String CON_MISSING_ERR = "CON_MISSING_ERR";
    public static final String CONFIG_ONLY_OPTION = "CONFIG_ONLY_OPTION";
    public static final String CON_UNINSTALL = "CON_UNINSTALL";
    public static final String ERR_ROOT_CONTAINS_ORDS_VALIDATE = "ERR_ROOT_CONTAINS_ORDS_VALIDATE";
    public static final String PARAMETERFILE = "PARAMETERFILE";
    public static final String ERR_INVALID_PASSWORD = "ERR_INVALID_PASSWORD";
    public static final String CDB_UPGRADE_COMMON_OBJS = "CDB_UPGRADE_COMMON_OBJS";
    public static final String CON_MODE_OPEN_RW = "CON_MODE_OPEN_RW";
    public static final String ERR_VALIDATE_NO_SCHEMA = "ERR_VALIDATE_NO_SCHEMA";
    public static final String ERR_JDBC_MAXLIMIT = "ERR_JDBC_MAXLIMIT";
    public static final String CDB_INSTALL_COMMON_USERS = "CDB_INSTALL_COMMON_USERS";
    public static final String ERR_MISMATCH_VERSIONS = "ERR_MISMATCH_VERSIONS";
    public static final String ERR_DEF_TBS_INVALID = "ERR_DEF_TBS_INVALID";
    public static final String ERR_CON_TABLESPACE_MISSING = "ERR_CON_TABLESPACE_MISSING";
    public static final String ERR_CDB_MIGRATE_NON_CDB = "ERR_CDB_MIGRATE_NON_CDB";
    public static final String ERR_MISMATCH_VERSIONS2 = "ERR_MISMATCH_VERSIONS2";
    public static final String ERR_MISSING_SCHEMA = "ERR_MISSING_SCHEMA";
    public static final String CDB_RESTART_COMMON_OBJS = "CDB_RESTART_COMMON_OBJS";
    public static final String INSTALL_UPGRADE = "INSTALL_UPGRADE";
    public static final String PROMPT_REST_CREDENTIALS = "PROMPT_REST_CREDENTIALS";
    public static final String INFO_SYS_LOGIN = "INFO_SYS_LOGIN";
    public static final String ERR_ROOT_CONTAINS_ORDS = "ERR_ROOT_CONTAINS_ORDS";
    public static final String PROMPT_PLSQL_GATEWAY = "PROMPT_PLSQL_GATEWAY";
    public static final String SET_PROPERTIES_DESCRIPTION = "SET_PROPERTIES_DESCRIPTION";
    public static final String MIGRATE_DESCRIPTION = "MIGRATE_DESCRIPTION";
    public static final String RESTART_FILE_CREATED = "RESTART_FILE_CREATED";
    public static final String PROMPT_CDB_UNINSTALL = "PROMPT_CDB_UNINSTALL";
    public static final String PLSQL_GATEWAY_USER = "PLSQL_GATEWAY_USER";
    public static final String CDB_RESTART_ERR_COMMON_OBJS = "CDB_RESTART_ERR_COMMON_OBJS";
    public static final String INFO_MIGRATE_COMMON_SCHEMA = "INFO_MIGRATE_COMMON_SCHEMA";
    public static final String ERR_CDBMIGRATE_DB_VER = "ERR_CDBMIGRATE_DB_VER";
    public static final String SCHEMA_VERSION = "SCHEMA_VERSION";
    public static final String PROMPT_CDB_UPGRADE = "PROMPT_CDB_UPGRADE";
    public static final String UPGRADE_MSG = "UPGRADE_MSG";
    public static final String DB_SCHEMA_NOT_EXIST = "DB_SCHEMA_NOT_EXIST";
    public static final String ERR_CDB_INSTALL_PDB_EXISTS = "ERR_CDB_INSTALL_PDB_EXISTS";
    public static final String SET_PROPERTY_VALUE = "SET_PROPERTY_VALUE";
    public static final String INVALID_INSTALL_TYPE = "INVALID_INSTALL_TYPE";
    public static final String TRY_AGAIN = "TRY_AGAIN";
    public static final String ERR_NOTALLOWED_INSTALL_CDB = "ERR_NOTALLOWED_INSTALL_CDB";
    public static final String CON_ROOT_MSG = "CON_ROOT_MSG";
    public static final String CDB_UNINSTALL_COMMON_OBJS = "CDB_UNINSTALL_COMMON_OBJS";
    public static final String CON_MISSING_IN_PROPERTY = "CON_MISSING_IN_PROPERTY";
    public static final String PROMPT_CDB_MIGRATE = "PROMPT_CDB_MIGRATE";
    public static final String CDB_INSTALL_COMMON_OBJS = "CDB_INSTALL_COMMON_OBJS";
    public static final String CON_ORDS_NOT_EXIST = "CON_ORDS_NOT_EXIST";
    public static final String PROMPT_ORDS_SCHEMA = "PROMPT_ORDS_SCHEMA";
    public static final String CON_MODE = "CON_MODE";
    public static final String ERR_TABLESPACE_MISSING = "ERR_TABLESPACE_MISSING";
    public static final String STATIC_COMPLETE = "STATIC_COMPLETE";
    public static final String DB_SERVICE_NAME = "DB_SERVICE_NAME";
    public static final String CON_MODE_OPEN_RW_RESTRICTED = "CON_MODE_OPEN_RW_RESTRICTED";
    public static final String CON_MIGRATE_CDB = "CON_MIGRATE_CDB";
    public static final String ERR_CON_REQUIRES_READ_WRITE = "ERR_CON_REQUIRES_READ_WRITE";
    public static final String ERR_MIGRATE_REQUIRED = "ERR_MIGRATE_REQUIRED";
    public static final String INFO_VERIFY_CONFIG2 = "INFO_VERIFY_CONFIG2";
    public static final String CON_VALIDATE = "CON_VALIDATE";
    public static final String ERR_INVALID_ORDS_INSTALL = "ERR_INVALID_ORDS_INSTALL";
    public static final String CON_MODE_ERR = "CON_MODE_ERR";
    public static final String ERR_RESTART_MISSING_PROPERTY = "ERR_RESTART_MISSING_PROPERTY";
    public static final String INSTALL_LOGDIR = "INSTALL_LOGDIR";
    public static final String ERR_ROOT_INSTALL = "ERR_ROOT_INSTALL";
    public static final String PROMPT_CDB_INSTALL = "PROMPT_CDB_INSTALL";
    public static final String ERR_WEB_TOOLKIT_REQUIRED = "ERR_WEB_TOOLKIT_REQUIRED";
    public static final String STATIC_CONTEXT_PATH = "STATIC_CONTEXT_PATH";
    public static final String DB_PWD_NOT_MATCH = "DB_PWD_NOT_MATCH";
    public static final String ERR_MIGRATE_CONTAINER_LIST_EMPTY = "ERR_MIGRATE_CONTAINER_LIST_EMPTY";
    public static final String CDB_VALIDATE_COMMON_OBJS = "CDB_VALIDATE_COMMON_OBJS";
    public static final String MIGRATE_V2 = "MIGRATE_V2";
    public static final String VALIDATE_DESCR = "VALIDATE_DESCR";
    public static final String CON_PDB_MSG = "CON_PDB_MSG";
    public static final String INFO_VERIFY_CONFIG = "INFO_VERIFY_CONFIG";
    public static final String DB_PWD = "DB_PWD";
    public static final String ERR_MD_EXISTS_VERSION_MISSING = "ERR_MD_EXISTS_VERSION_MISSING";
    public static final String INFO_MIGRATE_COMMON_SCHEMA2 = "INFO_MIGRATE_COMMON_SCHEMA2";
    public static final String ERR_INVALID_DB_RELEASE = "ERR_INVALID_DB_RELEASE";
    public static final String ERR_INVALID_VALUE = "ERR_INVALID_VALUE";
    public static final String ERR_PDB_MISMATCH_VERSION = "ERR_PDB_MISMATCH_VERSION";
    public static final String CON_CREATE_COMMON_USERS = "CON_CREATE_COMMON_USERS";
    public static final String UNINSTALL_MSG = "UNINSTALL_MSG";
    public static final String UPGRADE = "UPGRADE";
    public static final String SET_PROPERTIES_PROP_FILE = "SET_PROPERTIES_PROP_FILE";
    public static final String SET_PROPERTY_DESCRIPTION = "SET_PROPERTY_DESCRIPTION";
    public static final String CON_UPGRADE = "CON_UPGRADE";
    public static final String PRESERVEPARAMFILE_OPTION = "PRESERVEPARAMFILE_OPTION";
    public static final String DB_SYS_USER = "DB_SYS_USER";
    public static final String CON_ORDS_EXISTS = "CON_ORDS_EXISTS";
    public static final String SILENT_OPTION = "SILENT_OPTION";
    public static final String OPTION_INVALID = "OPTION_INVALID";
    public static final String ERR_SCHEMA_CONFIG_OPTION = "ERR_SCHEMA_CONFIG_OPTION";
    public static final String ERR_ROOT_CONTAINS_DIFF_VER = "ERR_ROOT_CONTAINS_DIFF_VER";
    public static final String MIGRATE_EXISTING_NOT_FOUND = "MIGRATE_EXISTING_NOT_FOUND";
    public static final String CON_MODE_INFO = "CON_MODE_INFO";
    public static final String DB_APEX_WORKSPACE = "DB_APEX_WORKSPACE";
    public static final String INSTALL_MSG_NONCDB = "INSTALL_MSG_NONCDB";
    public static final String ERR_MUST_CONNECT_ROOT = "ERR_MUST_CONNECT_ROOT";
    public static final String ERR_RESTART_CONN_ROOT = "ERR_RESTART_CONN_ROOT";
    public static final String CDBMIGRATE_TYPE = "CDBMIGRATE_TYPE";
    public static final String ERR_MISSING_VALUE_SIMPLE = "ERR_MISSING_VALUE_SIMPLE";
    public static final String RESTART_FILE = "RESTART_FILE";
    public static final String DEFAULT_TBS = "DEFAULT_TBS";
    public static final String ERR_VALIDATE_CDB = "ERR_VALIDATE_CDB";
    public static final String RESTART_MIGRATE_ONLY_OPTION = "RESTART_MIGRATE_ONLY_OPTION";
    public static final String ERR_INSTALL_PDB_VER_DIFFER = "ERR_INSTALL_PDB_VER_DIFFER";
    public static final String ERR_BEQUEATH_PDB_SERVICENAME = "ERR_BEQUEATH_PDB_SERVICENAME";
    public static final String ERR_MISSING_PUBLIC_USER = "ERR_MISSING_PUBLIC_USER";
    public static final String DB_CHOOSE_SID_OR_SERVICE = "DB_CHOOSE_SID_OR_SERVICE";
    public static final String SCHEMA_ONLY_OPTION = "SCHEMA_ONLY_OPTION";
    public static final String SET_PROPERTIES_CONF_OPTION = "SET_PROPERTIES_CONF_OPTION";
    public static final String WEBXMLNOTFOUND = "WEBXMLNOTFOUND";
    public static final String UNINSTALL_TYPE = "UNINSTALL_TYPE";
    public static final String ERR_INVALID_PUB_PASSWORD = "ERR_INVALID_PUB_PASSWORD";
    public static final String SET_PROPERTY_NO_PASSWORD = "SET_PROPERTY_NO_PASSWORD";
    public static final String ARG_SIMPLE = "ARG_SIMPLE";
    public static final String RETRIEVE_INFO = "RETRIEVE_INFO";
    public static final String ERR_NO_CONSOLE_ADVANCED = "ERR_NO_CONSOLE_ADVANCED";
    public static final String MIGRATE = "MIGRATE";
    public static final String ERR_MULTIPLE_OPTIONS = "ERR_MULTIPLE_OPTIONS";
    public static final String ERR_BEQUEATH_CONN_FAILED = "ERR_BEQUEATH_CONN_FAILED";
    public static final String INSTALL = "INSTALL";
    public static final String ERR_INVALID_TBS_PARAMFILE = "ERR_INVALID_TBS_PARAMFILE";
    public static final String CON_VERSION_INVALID = "CON_VERSION_INVALID";
    public static final String ERR_RESTART_MISSING_VALUE = "ERR_RESTART_MISSING_VALUE";
    public static final String CON_INSTALL = "CON_INSTALL";
    public static final String RESTART = "RESTART";
    public static final String ERR_INVALID_SYSDBA_USER_OS_AUTH = "ERR_INVALID_SYSDBA_USER_OS_AUTH";
    public static final String INSTALL_MSG = "INSTALL_MSG";
    public static final String VALIDATE_DB_OPTION = "VALIDATE_DB_OPTION";
    public static final String ERR_CDB_MIGRATE_OPTION = "ERR_CDB_MIGRATE_OPTION";
    public static final String CDB_UPGRADE_COMMON_USERS = "CDB_UPGRADE_COMMON_USERS";
    public static final String ERR_CONTAINER_LIST_EMPTY = "ERR_CONTAINER_LIST_EMPTY";
    public static final String VERIFY_SCHEMA_COMPLETED = "VERIFY_SCHEMA_COMPLETED";
    public static final String SCHEMA_DESCR = "SCHEMA_DESCR";
    public static final String INSTALL_AND_UPGRADE = "INSTALL_AND_UPGRADE";
    public static final String STATIC_DESCRIPTION = "STATIC_DESCRIPTION";
    public static final String CON_MODE_RESTRICTED = "CON_MODE_RESTRICTED";
    public static final String ERR_INVALID_DBCONFIG = "ERR_INVALID_DBCONFIG";
    public static final String MAX_RETRY_PASSWD_ALLOWED = "MAX_RETRY_PASSWD_ALLOWED";
    public static final String ERR_MISSING_SYS_VALUES = "ERR_MISSING_SYS_VALUES";
    public static final String STATIC_LOCATION = "STATIC_LOCATION";
    public static final String ERR_RESTART_NON_CDB = "ERR_RESTART_NON_CDB";
    public static final String ERR_VALIDATE = "ERR_VALIDATE";
    public static final String RESTART_MIGRATE_FILE = "RESTART_MIGRATE_FILE";
    public static final String DB_TABLESPACE = "DB_TABLESPACE";
    public static final String DB_SERVER_PORT = "DB_SERVER_PORT";
    public static final String ERR_UPGRADE_PDB_VER_DIFFER = "ERR_UPGRADE_PDB_VER_DIFFER";
    public static final String UNINSTALL = "UNINSTALL";
    public static final String ERR_RESTART_FILE_NOT_EXIST = "ERR_RESTART_FILE_NOT_EXIST";
    public static final String UNINSTALL_DESCRIPTION = "UNINSTALL_DESCRIPTION";
    public static final String DB_CONN_INFO2 = "DB_CONN_INFO2";
    public static final String ERR_UPGRADE_REQUIRED = "ERR_UPGRADE_REQUIRED";
    public static final String DB_CONN_INFO1 = "DB_CONN_INFO1";
    public static final String ERR_CONN_FAILED = "ERR_CONN_FAILED";
    public static final String DB_REST_MIGRATE = "DB_REST_MIGRATE";
    public static final String ERR_NOTALLOWED_VALIDATE_CDB = "ERR_NOTALLOWED_VALIDATE_CDB";
    public static final String OPTION_SELECT_CONFIG = "OPTION_SELECT_CONFIG";
    public static final String DB_CONFIRM_PWD = "DB_CONFIRM_PWD";
    public static final String ERR_CANNOT_MIGRATE_CDB_MISSING = "ERR_CANNOT_MIGRATE_CDB_MISSING";
    public static final String OPTION_NUMBER = "OPTION_NUMBER";
    public static final String ERR_MAX_EXCEEDED_TBS = "ERR_MAX_EXCEEDED_TBS";
    public static final String MIGRATE_PROMPT = "MIGRATE_PROMPT";
    public static final String ERR_CON_INFO_MISSING = "ERR_CON_INFO_MISSING";
    /**
     *  The name of the resource bundle, excluding the .properties suffix.
     */
    private static final String BUNDLE_NAME = "oracle.dbtools.rt.config.setup.SetupMessages";

     // static singleton object
    private static final SetupMessages INSTANCE =
            new SetupMessages();

    /**
     *  Bundle for the default locale, loaded with this class's class loader.
     */
    private final ResourceBundle m_bundle =
            ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(),
        SetupMessages.class.getClassLoader());

    /**
     *  Private constructor to prevent instantiation.
     */
    private SetupMessages() {
    }

    /**
     *  Return the String from the ResourceBundle with the specified key.
     *  Missing String names return the string: "!" + key + "!".
     *
     *  @param  key  Key to distinguish the desired String.
     *  @return  String from ResourceBundle or "!" + key + "!".
     */
    protected String getStringImpl(String key) {
        // Lookup goes through the bundle that was fetched once, when the class was initialized.
        // Changing the default locale afterwards therefore does not change which translation comes
        // back here.
        try {
            // getString searches this bundle and then its parent bundles, following the standard
            // ResourceBundle fallback chain. For example, a key that is absent from a
            // locale-specific file is served from the base file.
            return m_bundle.getString(key);
        } catch (MissingResourceException e) {
            // Only a missing key is caught here, and any other runtime exception from the lookup
            // propagates to the caller. For example, if the key DB_USER is missing from every
            // level of the bundle, the result is !DB_USER!, which callers display as it stands.
            return "!"+key+"!";
        }
    }

    /**
     * return resource string
     * @param msgId
     * @return String
     */
    public static String getString(final String msgId) {
           // getString, format and getInteger all delegate to INSTANCE, so they share one bundle
           // that is loaded once, when the class is initialized.
           return INSTANCE.getStringImpl(msgId);
    }
    /**
     * Gives the same result as getString for the same key, including the !key! fallback for a
     * missing entry.
     */
    public static String get(final String msgId){ // short alias of getString
    	   return getString(msgId);
    }

    /**
     *  Return the formatted String from the ResourceBundle with the specified key.
     *  Missing String names return the string: "!" + key + "!".
     *
     *  @param  key  Key of the string
     *  @return  Formatted String from ResourceBundle or "!" + key + "!".
     */
    protected String formatImpl(String key,  Object... arguments) {
        // For a missing key, the fallback returns the bare !key! text and drops the arguments, so
        // no placeholder substitution is attempted.
        try {
            // MessageFormat treats braces as placeholders and single quotes as escapes. Numbers
            // are formatted with the default format locale, so a text like Port {0} with the
            // Integer 8080 becomes Port 8,080 under an English locale; passing the value as a
            // String keeps it as 8080. A malformed pattern raises IllegalArgumentException, which
            // is not caught here.
            return MessageFormat.format(m_bundle.getString(key), arguments);
        } catch (MissingResourceException e) {
            return "!"+key+"!";
        }
    }

    /**
     * format resource string
     * @param msgId
     * @param arguments
     * @return String
     */
    public static String format(final String msgId, final Object... arguments) {
           // The varargs array is handed to formatImpl unchanged. Even with no arguments, the text
           // still goes through MessageFormat, so a doubled single quote in the bundle comes out
           // as one quote, unlike the result of getString for the same key.
           return INSTANCE.formatImpl(msgId, arguments);
    }

    /**
     *  Return an Integer from the ResourceBundle.
     *  A single letter value returns its character code.
     *
     *  @param  key  Key to distinguish the desired Integer.
     *  @return  Integer parsed from the ResourceBundle value.
     */
   public final Integer getIntegerImpl(final String key) {
       // Reuses the plain string lookup, so a missing key arrives here as !key!. Integer.valueOf
       // then rejects it with a NumberFormatException rather than returning null.
       String s = getStringImpl( key);

       // Both checks are needed. A single digit such as 7 is not a letter, so it falls through and
       // parses as 7, while a single letter such as Y would fail to parse and is handled here
       // instead. Values of two or more characters always go to parsing.
       if ( ( s.length() == 1 ) && Character.isLetter( s.charAt( 0 ) ) ) {
           // The char widens to its numeric character value, so Y gives 89 and y gives 121; case
           // matters.
           return new Integer( s.charAt( 0) );
        }
       // Accepts an optional sign followed by decimal digits only. Surrounding spaces, a decimal
       // point or a value beyond the int range throws NumberFormatException, which reaches the
       // caller.
       return Integer.valueOf(s);
    }

    /**
     * return resource integer
     * @param msgId
     * @return Integer
     */
    public static Integer getInteger(final String msgId) {
           // Follows the same rules as getIntegerImpl, using the shared bundle, so a missing key
           // or non-numeric text throws rather than returning a default.
           return INSTANCE.getIntegerImpl(msgId);
    }

    /**
     *  Utility to obtain the specified locale resource bundle.
     *
     *  @param  locale  Specific locale or null for default locale.
     *  @return  ResourceBundle for specified locale.
     */
    public static ResourceBundle getBundle(final Locale locale) {
        // Each call looks the bundle up again for the given locale, independently of the shared
        // instance. A null locale means the default locale at the time of the call, not the one
        // captured at class initialization. If the base bundle is missing,
        // ResourceBundle.getBundle throws MissingResourceException.
        return ResourceBundle.getBundle(BUNDLE_NAME, ( locale == null ? Locale.getDefault() : locale ),
            SetupMessages.class.getClassLoader());
    }

    /**
     * Returns the shared bundle itself, so callers see exactly the texts that the static getters
     * use, with the default-locale choice made at class initialization.
     */
    public static ResourceBundle getBundle() {
        return INSTANCE.m_bundle;
    }
}
