package com.inet.authentication;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.inet.authentication.AuthenticationDescription.BasicSupport;
import com.inet.config.Configuration;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Host stand-in: a kind of login that plugins register. The host creates the configured login methods
 * ({@link AuthenticationDescription}) through it and asks it for login processors.
 * <p>
 * Members whose parameter types changed between releases exist in both forms; the form the host calls
 * ({@code Map}, 3-argument {@code applySettings}) hands on to the older one by default.
 */
public interface AuthenticationProvider
{

    /**
     * Returns the unique name of the provider, also the name of its login method.
     * @return the name
     */
    String name();

    /**
     * Returns the priority; the host asks providers with a higher priority first.
     * @return the priority
     */
    int getPriority();

    /**
     * Creates a login processor for a login without an Authorization header.
     * @param description the login method
     * @return the processor
     */
    LoginProcessor create( AuthenticationDescription description );

    /**
     * Returns the name shown to users.
     * @param settings the settings of the login method
     * @return the name
     */
    default String getDisplayName( Map<String, String> settings )
    {
        return getDisplayName( toHashMap( settings ) );
    }

    /**
     * Returns the name shown to users; the form of older releases.
     * @param settings the settings of the login method
     * @return the name
     */
    default String getDisplayName( HashMap<String, String> settings )
    {
        return name();
    }

    /**
     * Creates the login method of the settings, or null if the settings give none.
     * @param settings the settings of the login method
     * @param isApplication whether the login is for an application rather than a browser
     * @param isProxy whether the host runs behind a proxy
     * @return the description or null
     */
    default AuthenticationDescription getAuthenticationDescription( Map<String, String> settings, boolean isApplication, boolean isProxy )
    {
        return getAuthenticationDescription( toHashMap( settings ), isApplication, isProxy );
    }

    /**
     * Creates the login method of the settings; the form of older releases.
     * @param settings the settings of the login method
     * @param isApplication whether the login is for an application rather than a browser
     * @param isProxy whether the host runs behind a proxy
     * @return the description or null
     */
    default AuthenticationDescription getAuthenticationDescription( HashMap<String, String> settings, boolean isApplication, boolean isProxy )
    {
        return new AuthenticationDescription( this, settings, name(), BasicSupport.No );
    }

    /**
     * Creates a login processor for a request with an Authorization header, or null if this provider does not
     * take the header. By default a login method that supports Basic authentication takes a Basic header.
     * @param description the login method
     * @param authorization the Authorization header, may be null
     * @param request the request
     * @param isApplication whether the request comes from an application
     * @return the processor or null
     */
    default LoginProcessor createLoginProcessor( AuthenticationDescription description, String authorization, HttpServletRequest request, boolean isApplication )
    {
        if( authorization != null && authorization.startsWith( "Basic " ) && description.getBasicSupport() != BasicSupport.No )
        {
            return create( description );
        }
        return null;
    }

    /**
     * Returns the settings to store for the submitted settings of the configuration.
     * @param settings the submitted settings
     * @param configuration the configuration
     * @param originalInConfig the settings of the login methods stored so far
     * @return the settings to store
     */
    default Map<String, String> applySettings( Map<String, String> settings, Configuration configuration, List<Map<String, String>> originalInConfig )
    {
        return applySettings( settings, configuration );
    }

    /**
     * Returns the settings to store; the form of older releases. By default all submitted settings are kept.
     * @param settings the submitted settings
     * @param configuration the configuration
     * @return the settings to store
     */
    default Map<String, String> applySettings( Map<String, String> settings, Configuration configuration )
    {
        return new HashMap<>( settings );
    }

    /**
     * Changes the properties that the configuration page shows.
     * @param properties the properties
     */
    default void transformGuiProperties( Map<String, Object> properties )
    {
        // nothing to change
    }

    /**
     * Whether several login methods of this provider can be configured.
     * @return true if so
     */
    default boolean isMultipleDescriptionSupported()
    {
        return false;
    }

    /**
     * Whether the provider has a configuration action of its own.
     * @return true if so
     */
    default boolean hasAdditionalConfigurationAction()
    {
        return false;
    }

    /**
     * Returns the settings as HashMap, the same map if it is one.
     * @param settings the settings, may be null
     * @return the HashMap or null
     */
    private static HashMap<String, String> toHashMap( Map<String, String> settings )
    {
        return settings == null || settings instanceof HashMap ? (HashMap<String, String>)settings : new HashMap<>( settings );
    }
}
