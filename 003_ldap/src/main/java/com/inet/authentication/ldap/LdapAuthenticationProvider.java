/*
 * Provides LDAP login: settings are read from an authentication description's map and passed to an
 * LdapLoginProcessor. A description is built only when the stored URL value is not a String or
 * parses to at least one server. The configuration GUI and the stored settings meet in two places.
 * transformGuiProperties turns stored values into GUI form, giving a URL table and a masked
 * password. applySettings turns the GUI values back, encrypting a new bind password or keeping the
 * stored one when the "******" mask returns unchanged.
 */
package com.inet.authentication.ldap;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.SystemAuthenticationProvider;
import com.inet.authentication.base.BasicAuthenticationProvider;
import com.inet.authentication.base.LoginApiAccessor;
import com.inet.authentication.ldap.structure.LdapConfigStructureProvider;
import com.inet.config.Configuration;
import com.inet.lib.json.Json;
import com.inet.lib.util.Encryption;
import com.inet.lib.util.StringFunctions;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * {@link com.inet.authentication.AuthenticationProvider} for LDAP
 */
public class LdapAuthenticationProvider extends BasicAuthenticationProvider implements SystemAuthenticationProvider
{


    @Nonnull
    @Override
    public String name()
    {
        // The returned key is also the message key that getDisplayName looks up and the name given
        // to each AuthenticationDescription.
        return "ldap";
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public int getPriority()
    {
        return 400;
    }


    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public LoginProcessor create( @Nonnull AuthenticationDescription description )
    {
        // Every value is passed on as read, so a missing key reaches the processor as null. Only
        // trustall is parsed, and Boolean.parseBoolean turns null or any text other than "true"
        // (ignoring case) into false.
        Map<String, String> settings = description.getSettings();
        String loginUrl = settings.get( "ldap.loginurl" );
        String serverMode = settings.get( "ldap.server_mode" );

        boolean trustAll = Boolean.parseBoolean( settings.get( "ldap.trustall" ) );
        String defaultDomain = settings.get( "ldap.default_domain" );
        String bindUser = settings.get( "ldap.bind_user" );
        String bindPassword = settings.get( "ldap.bind_password" );
        String baseDn = settings.get( "ldap.base_dn" );
        String userRdn = settings.get( "ldap.user_rdn" );
        String groupRdn = settings.get( "ldap.group_rdn" );

        return new LdapLoginProcessor( description, loginUrl, serverMode, trustAll, defaultDomain, bindUser,
                                       bindPassword, baseDn, userRdn, groupRdn );
    }


    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getDisplayName( @Nullable Map<String, String> settings )
    {
        return LoginApiAccessor.I18N.getMsg( name() );
    }


    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public AuthenticationDescription getAuthenticationDescription( @Nonnull Map<String, String> settings,
                                                                   boolean isApplication, boolean isProxy )
    {
        // A non-String value, including a missing key, leaves urls null, and that still yields a
        // description. Only a String that parses to an empty set makes this method return null.
        Object loginUrl = settings.get( "ldap.loginurl" );
        Set<String> urls;
        if( loginUrl instanceof String )
        {
            urls = LdapLoginProcessor.parseLdapUrls( (String)loginUrl );
        }
        else
        {
            urls = null;
        }
        // set the icon correctly
        settings.put( "icon",
                      getClass().getResource( "/com/inet/authentication/ldap/ldap.png" ).toString() );
        settings.put( "color", "#2b8631" );

        if( urls == null || urls.size() > 0 )
        {
            return new AuthenticationDescription( this, settings, name(), AuthenticationDescription.BasicSupport.Only );
        }
        return null;
    }


    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public Map<String, String> applySettings( @Nonnull Map<String, String> clientProperties,
                                              @Nonnull Configuration config,
                                              @Nonnull List<Map<String, String>> originalInConfig )
    {
        Map<String, String> result = new HashMap<String, String>();
        Object loginURL = clientProperties.get( "ldap.loginurl" );
        // The GUI sends the URLs as a table in which each row is a list whose first cell is the
        // URL. The LinkedHashSet drops duplicates and keeps the entered order, so rows [a], [b],
        // [a] give {a, b}.
        if( loginURL instanceof List )
        {
            Set<String> loginUrls = new LinkedHashSet<>();
            for( Object row : (List)loginURL )
            {
                loginUrls.add( (String)((List)row).get( 0 ) );
            }
            // When the entered set equals the default URL set, an empty string is stored and the
            // defaults stay in effect. Any other set is written as a JSON array.
            String toWrite = loginUrls.equals( LdapLoginProcessor.getDefaultLdapUrls() ) ? ""
                            : new Json().toJson( loginUrls );
            result.put( "ldap.loginurl", toWrite );
        }
        else if( loginURL instanceof String )
        {
            result.put( "ldap.loginurl", (String)loginURL );
        }

        // The remaining keys are copied as given, so a key the client did not send is stored with
        // a null value.
        String serverMode = clientProperties.get( "ldap.server_mode" );
        result.put( "ldap.server_mode", serverMode );

        String trustAll = clientProperties.get( "ldap.trustall" );
        result.put( "ldap.trustall", trustAll );

        String defaultDomain = clientProperties.get( "ldap.default_domain" );
        result.put( "ldap.default_domain", defaultDomain );

        String bindUser = clientProperties.get( "ldap.bind_user" );
        result.put( "ldap.bind_user", bindUser );

        String bindPassword = clientProperties.get( "ldap.bind_password" );
        // "******" is the mask that transformGuiProperties puts in place of a stored password, so
        // receiving it means the user did not change it. The stored value is copied without
        // encrypting it again. If several original configs carry a password, the last non-null one
        // wins.
        if( "******".equals( bindPassword ) )
        {
            // gui prepared an empty password. so take the password from before
            // thereby it is required that only one ldap config exists
            for( Map<String, String> original : originalInConfig )
            {
                String pw = original.get( "ldap.bind_password" );
                if( pw != null )
                {
                    result.put( "ldap.bind_password", pw );
                }
            }
        }
        else if( !StringFunctions.isEmpty( bindPassword ) )
        {
            bindPassword = Encryption.encrypt( bindPassword );
            result.put( "ldap.bind_password", bindPassword );
        }

        String baseDN = clientProperties.get( "ldap.base_dn" );
        result.put( "ldap.base_dn", baseDN );

        String userRDN = clientProperties.get( "ldap.user_rdn" );
        result.put( "ldap.user_rdn", userRDN );

        String groupRDN = clientProperties.get( "ldap.group_rdn" );
        result.put( "ldap.group_rdn", groupRDN );
        return result;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressFBWarnings( value = { "HARD_CODE_PASSWORD" }, justification = "Only a password mask" )
    public void transformGuiProperties( @Nonnull Map<String, Object> properties )
    {
        Object loginURL = properties.get( "ldap.loginurl" );
        // A String or absent value is converted into the GUI's table form. A value that is already
        // some other type is left alone, so a second call does not convert it twice.
        if( loginURL == null || loginURL.getClass() == String.class )
        {
            properties.put( "ldap.loginurl", LdapConfigStructureProvider.toGuiLoginUrls( (String)loginURL ) );
        }

        // The "ui" marker limits password masking to the first call on a given map. The marker is
        // set even when there is no password to mask.
        if( properties.get( "ui" ) == null )
        {
            if( !StringFunctions.isEmpty( (String)properties.get( "ldap.bind_password" ) ) )
            {
                properties.put( "ldap.bind_password", "******" );
            }
            properties.put( "ui", "true" );
        }
    }

}
