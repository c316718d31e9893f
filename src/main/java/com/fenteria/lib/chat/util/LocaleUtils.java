package com.fenteria.lib.chat.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localized texts of the chat library, read from the bundle com/fenteria/lib/chat/util/messages.
 */
public class LocaleUtils {

    private static final String BUNDLE = "com.fenteria.lib.chat.util.messages";

    /** Returns the text for the key in the locale (default locale when null), or the key itself. */
    public static String getLocalizedString(String key, Locale locale) {
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE,
                    locale != null ? locale : Locale.getDefault());
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
