/*
 * Plugs LDAP login into the authentication framework by turning a stored settings map into an
 * LdapLoginProcessor and by deciding whether an LDAP login option is offered at all. Three keys,
 * ldap.loginurl, ldap.trustall and ldap.default_domain, pass from the client config through
 * applySettings into the settings that create and getAuthenticationDescription read.
 */
package com.inet.authentication.ldap;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.SystemAuthenticationProvider;
import com.inet.authentication.base.BasicAuthenticationProvider;
import com.inet.authentication.base.LoginApiAccessor;
import com.inet.authentication.ldap.structure.LdapStructureProvider;
import com.inet.config.Configuration;
import com.inet.lib.util.StringFunctions;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The Authenticator for the LDAP login.
 */
public class LdapAuthenticationProvider
    extends
    BasicAuthenticationProvider
    implements
    SystemAuthenticationProvider
{

    @Override
    public @Nonnull String name()
    {
        return "ldap";
    }

    @Override
    public int getPriority()
    {
        return 400;
    }

    @Override
    public @Nullable LoginProcessor create( AuthenticationDescription description )
    {
        // A missing key gives null: parseBoolean(null) is false, so trust-all stays off unless the
        // value is "true" in any case, and the processor turns a null URL into the default URI.
        HashMap<String, String> config = description.getSettings();
        String loginurl = config.get( "ldap.loginurl" );
        boolean trustAll = Boolean.parseBoolean( config.get( "ldap.trustall" ) );
        String defaultDomain = config.get( "ldap.default_domain" );
        return new LdapLoginProcessor( description, loginurl, trustAll, defaultDomain );
    }

    @Override
    public @Nonnull String getDisplayName( @Nullable HashMap<String, String> settings )
    {
        return LoginApiAccessor.I18N.getMsg( name() );
    }

    @Override
    public @Nullable AuthenticationDescription getAuthenticationDescription( HashMap<String, String> settings,
                                                                             boolean adminAuthentication,
                                                                             boolean processAJAXData )
    {
        // The default URI may come from DNS discovery on first use; later calls reuse its cached
        // static value.
        String loginurl = settings.get( "ldap.loginurl" );
        if( StringFunctions.isEmpty( loginurl ) )
        {
            loginurl = LdapLoginProcessor.getDefaultUri();
        }
        // Icon and color are written into the caller's map before the URL check, so they remain
        // there even when null is returned.
        settings.put( "icon", getClass().getResource( "/com/inet/authentication/ldap/ldap.png" )
                                                                .toString() );
        settings.put( "color", "#2b8631" );
        // Only a URL accepted as LDAP yields a description, limited to basic login; otherwise no
        // LDAP option is offered.
        if( LdapStructureProvider.isLdapUrl( loginurl ) )
        {
            return new AuthenticationDescription( this, settings, name(), AuthenticationDescription.BasicSupport.Only );
        }
        return null;
    }

    @Override
    public @Nonnull Map<String, String> applySettings( Map<String, String> clientConfig, Configuration config )
    {
        // Only the three LDAP keys are copied into a new map, and a key absent from the client
        // config is stored with a null value.
        Map<String, String> settings = new HashMap<>();
        settings.put( "ldap.loginurl", clientConfig.get( "ldap.loginurl" ) );
        settings.put( "ldap.trustall", clientConfig.get( "ldap.trustall" ) );
        settings.put( "ldap.default_domain", clientConfig.get( "ldap.default_domain" ) );
        return settings;
    }

}
