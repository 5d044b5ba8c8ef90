package com.inet.config.structure.model;

import java.util.List;
import java.util.Objects;

/**
 * Host stand-in: one setting of the configuration as the configuration GUI shows it. The type names the
 * editor (e.g. "SimpleText", "Password", "Boolean", "File", "Label").
 */
public class ConfigProperty {

    private final int position;

    private final String key;

    private final String type;

    private final String displayName;

    private final String value;

    private final String defaultValue;

    private final String emptyValue;

    private final List<LocalizedKey> values;

    /**
     * Creates a property.
     * @param position the position within its property group
     * @param key the key of the setting
     * @param type the type of the editor
     * @param displayName the label
     * @param value the current value
     * @param defaultValue the value if none is set
     * @param emptyValue the value the GUI offers while the field is empty
     */
    public ConfigProperty( int position, String key, String type, String displayName, String value, String defaultValue, String emptyValue ) {
        this( position, key, type, displayName, value, defaultValue, emptyValue, null );
    }

    /**
     * Creates a property whose value is selected from a list.
     * @param position the position within its property group
     * @param key the key of the setting
     * @param type the type of the editor
     * @param displayName the label
     * @param value the current value
     * @param defaultValue the value if none is set
     * @param emptyValue the value the GUI offers while the field is empty
     * @param values the values to select from, or null
     */
    public ConfigProperty( int position, String key, String type, String displayName, String value, String defaultValue, String emptyValue,
                           List<LocalizedKey> values ) {
        this.position = position;
        this.key = key;
        this.type = type;
        this.displayName = displayName;
        this.value = value;
        this.defaultValue = defaultValue;
        this.emptyValue = emptyValue;
        this.values = values;
    }

    /**
     * Returns the key of the setting.
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * Returns the position within its property group.
     * @return the position
     */
    public int getPosition() {
        return position;
    }

    /**
     * Returns the current value, as the GUI shows it.
     * @return the value
     */
    public String getValue() {
        return value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj ) {
        return obj instanceof ConfigProperty && Objects.equals( key, ( (ConfigProperty)obj ).key );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return Objects.hashCode( key );
    }
}
