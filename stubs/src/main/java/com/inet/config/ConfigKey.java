package com.inet.config;

import com.inet.standin.Host;

/**
 * Host stand-in: the key of a configuration value with its default and the type of its value.
 */
public class ConfigKey {

    /**
     * The address under which clients reach the server; by default the address the host listens on.
     */
    public static final ConfigKey SERVER_URL = new ConfigKey( "serverurl", "", String.class ) {
        @Override
        public String getDefault() {
            Host host = Host.current();
            return host != null ? host.url( "/" ) : super.getDefault();
        }
    };

    /**
     * Whether a login may create a user account that does not exist yet.
     */
    public static final ConfigKey AUTHENTICATION_ALLOW_NEW_USER = new ConfigKey( "authentication.allownewuser", "true", Boolean.class );

    /**
     * The class name of a servlet filter that logs users in in front of the server; empty if none.
     */
    public static final ConfigKey SERVLET_FILTER = new ConfigKey( "servletfilter", "", String.class );

    private final String key;

    private final String defaultValue;

    private final Class<?> type;

    /**
     * Creates a key.
     * @param key the name of the value in the configuration
     * @param defaultValue the value if the configuration has none
     * @param type the type of the value
     */
    public ConfigKey( String key, String defaultValue, Class<?> type ) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.type = type;
    }

    /**
     * Returns the name of the value in the configuration.
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * Returns the value used if the configuration has none.
     * @return the default
     */
    public String getDefault() {
        return defaultValue;
    }

    /**
     * Returns the type of the value.
     * @return the type
     */
    public Class<?> getType() {
        return type;
    }

    /**
     * Returns the current value from the configuration in use, or the default.
     * @return the value
     */
    public String getCurrent() {
        String value = ConfigurationManager.getInstance().getCurrent().get( key );
        return value != null ? value : getDefault();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return key;
    }
}
