package com.inet.config.structure.provider;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigConditionAction;

/**
 * Host stand-in: the values the configuration GUI works on: the stored values with the values the user
 * changed but did not yet apply over them, and the locale of the user.
 */
public class ConfigStructureSettings {

    private final Map<String, String> stored;

    private final Map<String, String> changed;

    private final Locale locale;

    /**
     * Creates the settings.
     * @param stored the stored values
     * @param changed the changed values, not yet applied
     * @param locale the locale of the user
     */
    public ConfigStructureSettings( Map<String, String> stored, Map<String, String> changed, Locale locale ) {
        this.stored = stored;
        this.changed = changed;
        this.locale = locale;
    }

    /**
     * Returns the current value of a setting: the changed one, otherwise the stored one.
     * @param key the key
     * @return the value or null if not set
     */
    public String getValue( String key ) {
        return changed.containsKey( key ) ? changed.get( key ) : stored.get( key );
    }

    /**
     * Returns the current value of a configuration key, its default if it is not set.
     * @param key the key
     * @return the value
     */
    public String getValue( ConfigKey key ) {
        String value = getValue( key.getKey() );
        return value != null ? value : key.getDefault();
    }

    /**
     * Returns the changed value of a setting, converted to a type.
     * @param key the key
     * @param type String, Boolean, Integer or Long
     * @param <T> the type
     * @return the value, or null if the setting is unchanged or its value does not fit the type
     */
    public <T> T getChangedValue( String key, Class<T> type ) {
        String value = changed.get( key );
        if( value == null || value.equals( stored.get( key ) ) ) {
            return null;
        }
        try {
            if( type == Integer.class ) {
                return type.cast( Integer.valueOf( value.trim() ) );
            }
            if( type == Long.class ) {
                return type.cast( Long.valueOf( value.trim() ) );
            }
            if( type == Boolean.class ) {
                return type.cast( Boolean.valueOf( value.trim() ) );
            }
            return type.cast( value );
        } catch( IllegalArgumentException | ClassCastException e ) {
            return null;
        }
    }

    /**
     * Returns all current values, the changed ones over the stored ones.
     * @return a copy of the values
     */
    public Properties getValues() {
        Properties values = new Properties();
        stored.forEach( ( key, value ) -> putValue( values, key, value ) );
        changed.forEach( ( key, value ) -> putValue( values, key, value ) );
        return values;
    }

    private static void putValue( Properties values, String key, String value ) {
        if( key != null && value != null ) {
            values.put( key, value );
        }
    }

    /**
     * Returns the locale of the user.
     * @return the locale
     */
    public Locale getLocale() {
        return locale;
    }

    /**
     * Whether a setting is to be validated: no condition action hides it or makes it read-only with the
     * current values.
     * @param key the key of the setting
     * @param actions the condition actions of the validated category
     * @return true if it is shown and editable
     */
    public boolean isValidatable( ConfigKey key, List<ConfigConditionAction> actions ) {
        for( ConfigConditionAction action : actions ) {
            if( Objects.equals( action.getProperty(), key.getKey() ) && !action.getCondition().isTrue( this::getValue ) ) {
                return false;
            }
        }
        return true;
    }
}
