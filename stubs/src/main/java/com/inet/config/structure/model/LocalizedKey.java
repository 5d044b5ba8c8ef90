package com.inet.config.structure.model;

/**
 * Host stand-in: a key with the text shown for it, e.g. one option of a selection.
 */
public class LocalizedKey {

    private final String key;

    private final String displayName;

    /**
     * Creates a key with its text.
     * @param key the key
     * @param displayName the text shown; null shows the key
     */
    public LocalizedKey( String key, String displayName ) {
        this.key = key;
        this.displayName = displayName != null ? displayName : key;
    }

    /**
     * Returns the key.
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * Returns the text shown for the key, the key itself if no text was given.
     * @return the text
     */
    public String getDisplayName() {
        return displayName;
    }
}
