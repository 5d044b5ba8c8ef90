package com.inet.authentication;

import java.util.HashMap;
import java.util.Map;

/**
 * Host stand-in: one configured login method, that is a provider with its settings.
 */
public class AuthenticationDescription
{

    /**
     * The values of the setting "minimumPasswordStrength" of the product login.
     */
    public static final String[] PASSWORD_MINIMUM_STRENGTH_VALUES = { "none", "weak", "medium", "strong" };

    /**
     * Whether the login method takes the user name and password of a Basic authentication.
     */
    public enum BasicSupport
    {
        /** Basic authentication is not supported */
        No,
        /** only Basic authentication is supported */
        Only,
        /** Basic authentication is supported besides the method's own login */
        Also
    }

    private final AuthenticationProvider provider;

    private final HashMap<String, String> settings;

    private final String name;

    private final BasicSupport basicSupport;

    /**
     * Creates a description.
     * @param provider the provider of the login method
     * @param settings the settings of the login method; a HashMap is kept as it is
     * @param name the name of the login method
     * @param basicSupport the support of Basic authentication
     */
    public AuthenticationDescription( AuthenticationProvider provider, Map<String, String> settings, String name, BasicSupport basicSupport )
    {
        this.provider = provider;
        this.settings = settings instanceof HashMap ? (HashMap<String, String>)settings : new HashMap<>( settings == null ? Map.of() : settings );
        this.name = name;
        this.basicSupport = basicSupport;
    }

    /**
     * Returns the provider of the login method.
     * @return the provider
     */
    public AuthenticationProvider getProvider()
    {
        return provider;
    }

    /**
     * Returns the settings of the login method.
     * @return the settings
     */
    public HashMap<String, String> getSettings()
    {
        return settings;
    }

    /**
     * Returns the name of the login method.
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns the name shown to users, given by the provider.
     * @return the display name
     */
    public String getDisplayName()
    {
        return provider.getDisplayName( (Map<String, String>)settings );
    }

    /**
     * Returns the support of Basic authentication.
     * @return the support
     */
    public BasicSupport getBasicSupport()
    {
        return basicSupport;
    }
}
