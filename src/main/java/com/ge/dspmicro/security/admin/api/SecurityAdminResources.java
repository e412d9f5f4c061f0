package com.ge.dspmicro.security.admin.api;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Gives the security admin's logged messages from the bundle's message properties file.
 *
 */
public class SecurityAdminResources {

    // The file has another base name than this class, which would otherwise shadow it in lookup.
    private static final String BUNDLE_NAME = "com.ge.dspmicro.security.admin.api.messages";

    private static final SecurityAdminResources _instance = new SecurityAdminResources();

    private final ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(),
            SecurityAdminResources.class.getClassLoader());

    /**
     * @return the shared instance
     */
    public static SecurityAdminResources getInstance() {
        return _instance;
    }

    /**
     * @param key the message key
     * @return the message for the key
     */
    public String getString(String key) {
        return this.bundle.getString(key);
    }

    /**
     * @param key the message key
     * @param args the values for the message's {0}, {1}, ... placeholders
     * @return the message for the key with the values filled in
     */
    public String getString(String key, Object... args) {
        return MessageFormat.format(this.bundle.getString(key), args);
    }
}
