package com.ibm.correlation.messages;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The catalog of the engine's message texts, read from the properties file
 * com/ibm/correlation/messages/messages.properties. Each text is found by its key;
 * the arguments fill its {0}, {1}, ... places as java.text.MessageFormat does.
 */
public final class Catalog
{
    private static final ResourceBundle BUNDLE =
        ResourceBundle.getBundle("com.ibm.correlation.messages.messages");

    private
    Catalog() {
    }

    /**
     * Returns the text of the given key.
     *
     * @param key the message key
     * @return the message text
     */
    public static String
    getMessage(String key) {
        return getMessage(key, new Object[0]);
    }

    /**
     * Returns the text of the given key with its one argument filled in.
     *
     * @param key the message key
     * @param arg the value for {0}
     * @return the message text
     */
    public static String
    getMessage(String key, Object arg) {
        return getMessage(key, new Object[] { arg });
    }

    /**
     * Returns the text of the given key with its arguments filled in.
     *
     * @param key the message key
     * @param args the values for {0}, {1}, ...
     * @return the message text
     */
    public static String
    getMessage(String key, Object[] args) {
        return MessageFormat.format(BUNDLE.getString(key), args);
    }
}
