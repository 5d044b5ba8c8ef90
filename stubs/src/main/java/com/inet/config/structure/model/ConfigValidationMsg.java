package com.inet.config.structure.model;

import com.inet.config.ConfigKey;

/**
 * Host stand-in: a message of the validation of submitted settings.
 */
public class ConfigValidationMsg {

    /**
     * The kind of a message.
     */
    public enum Type {
        /** The value can't be saved. */
        Invalid,
        /** The value can be saved after the user confirmed the message. */
        Confirmation
    }

    private final Type type;

    private final String message;

    private final String key;

    /**
     * Creates a message.
     * @param type the kind
     * @param message the text
     * @param key the setting it is about: its key as String or a {@link ConfigKey}; null for none
     */
    public ConfigValidationMsg( Type type, String message, Object key ) {
        this.type = type;
        this.message = message;
        this.key = key instanceof ConfigKey ? ( (ConfigKey)key ).getKey() : (String)key;
    }

    /**
     * Returns the kind.
     * @return the kind
     */
    public Type getType() {
        return type;
    }

    /**
     * Returns the text.
     * @return the text
     */
    public String getMessage() {
        return message;
    }

    /**
     * Returns the key of the setting it is about.
     * @return the key or null
     */
    public String getKey() {
        return key;
    }
}
