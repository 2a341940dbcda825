package oracle.dbtools.installer;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Provide access to the resource bundle values of InstallerMessages.
 */
class InstallerMessages {
    /**
     *  The name of the resource bundle, excluding the .properties suffix.
     */
    private static final String BUNDLE_NAME = "oracle.dbtools.installer.InstallerMessages";

    private static final InstallerMessages INSTANCE = new InstallerMessages();

    private final ResourceBundle m_bundle =
            ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(),
        InstallerMessages.class.getClassLoader());

    private InstallerMessages() {
    }

    /**
     *  Return the formatted String from the ResourceBundle with the specified key.
     *  Missing String names return the string: "!" + key + "!".
     */
    protected String formatImpl(String key, Object... arguments) {
        try {
            return MessageFormat.format(m_bundle.getString(key), arguments);
        } catch (MissingResourceException e) {
            return "!"+key+"!";
        }
    }

    static String format(final String msgId, final Object... arguments) {
        return INSTANCE.formatImpl(msgId, arguments);
    }
}
