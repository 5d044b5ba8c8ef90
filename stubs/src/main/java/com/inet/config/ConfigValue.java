package com.inet.config;

/**
 * Host stand-in: the current value of a configuration key, converted to the type of the key.
 * @param <T> the type of the value
 */
public class ConfigValue<T> {

    private final ConfigKey key;

    private String raw;

    private T value;

    /**
     * Creates the value of a key.
     * @param key the key
     */
    public ConfigValue( ConfigKey key ) {
        this.key = key;
    }

    /**
     * Returns the current value, converted with {@link #convert(String)}; the conversion runs again only
     * after the configured text changed.
     * @return the value
     */
    @SuppressWarnings( "unchecked" )
    public synchronized T get() {
        String current = key.getCurrent();
        if( value == null || !current.equals( raw ) ) {
            value = (T)convert( current );
            raw = current;
        }
        return value;
    }

    /**
     * Converts the configured text to the type of the key (String, Boolean, Integer or Long).
     * @param value the configured text
     * @return the converted value
     * @throws IllegalArgumentException if the text does not fit the type
     */
    protected Object convert( String value ) throws IllegalArgumentException {
        Class<?> type = key.getType();
        if( type == Boolean.class ) {
            return Boolean.valueOf( value.trim() );
        }
        if( type == Integer.class ) {
            return Integer.valueOf( value.trim() );
        }
        if( type == Long.class ) {
            return Long.valueOf( value.trim() );
        }
        return value;
    }
}
