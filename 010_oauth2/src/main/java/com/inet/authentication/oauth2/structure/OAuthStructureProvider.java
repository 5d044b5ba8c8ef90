/*
 * Describes the configuration page for the OAuth login group "oauth.action": its properties, which
 * fields are visible, and how a submitted setup is validated. addPropertiesTo builds a login-type
 * select from every registered OAuthServerDescription extension, the fixed credential and provider
 * fields, and one read-only redirect URL label per login type. addConditionsTo makes each of those
 * fields visible according to the selected "logintype" and, when
 * OAuthServerDescription.OAUTH_CONNECTION is set, according to "use_oauth_conn". validate checks
 * the client credentials, then tries to build an OpenID authentication URL or an Apple
 * client-secret JWT and reports any failure. Other group keys, and the group, category and
 * property-group hooks, add nothing.
 */
package com.inet.authentication.oauth2.structure;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.oauth2.OAuthAuthenticationProvider;
import com.inet.authentication.oauth2.api.OAuthServerDescription;
import com.inet.authentication.oauth2.internal.AppleServerDescription;
import com.inet.authentication.oauth2.internal.OpenIdServerDescription;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.FileUploadConfigProperty;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.lib.util.StringFunctions;
import com.inet.oauth.connection.api.token.OauthAccessTokenManager;
import com.inet.plugin.ServerPluginManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Custom structure provider for OAuth2 login settings.
 */
public class OAuthStructureProvider extends AbstractStructureProvider
{

    /**
     * Read on every buildRedirectUrl call, so the redirect labels follow the currently configured
     * server URL.
     */
    private static final ConfigValue<String> serverUrl = new ConfigValue<>(ConfigKey.SERVER_URL);

    /**
     * Singleton instance
     */
    public static final OAuthStructureProvider instance = new OAuthStructureProvider();

    /**
     * Each action makes one property visible while its condition holds, so every key named here
     * must match a key added in addPropertiesTo.
     */
    @Override
    public void addConditionsTo( @Nonnull List<ConfigConditionAction> actions, @Nonnull String groupKey, boolean advanced,
                                 @Nonnull ConfigStructureSettings settings )
    {
        // Only the OAuth group gets conditions; any other group key leaves the list unchanged.
        switch( groupKey )
        {
            case "oauth.action":
                ConditionGenerator cg = new ConditionGenerator();

                // The ADFS server and trust-all fields appear only while "adfs" is the selected
                // login type.
                ConfigCondition adfsLogin = cg.createCondition().property( "logintype" ).equals().value( "adfs" );
                actions.add( cg.visibleActionFor( adfsLogin, "adfs.server" ) );
                actions.add( cg.visibleActionFor( adfsLogin, "adfs.trustall" ) );

                ConfigCondition openidLogin = cg.createCondition().property( "logintype" ).equals().value( "openid" );
                actions.add( cg.visibleActionFor( openidLogin, "openid.baseurl" ) );
                actions.add( cg.visibleActionFor( openidLogin, "openid.color" ) );
                actions.add( cg.visibleActionFor( openidLogin, "openid.icon" ) );

                // Not added yet, because with the connection feature on it is narrowed further
                // before being used for the tenant field.
                ConfigCondition azureLogin = cg.createCondition().property( "logintype" ).equals().value( "azure" );

                ConfigCondition appleLogin = cg.createCondition().property( "logintype" ).equals().value( "apple" );
                // Apple signs its client secret from the team id, key id and uploaded private key,
                // so the plain secret field is hidden for it.
                ConfigCondition clientSecretVisible = cg.createCondition().not( appleLogin );

                // The redirect labels need the same extension list that addPropertiesTo turns into
                // select options, so the "redirectURL" + name keys line up.
                List<OAuthServerDescription> extensions = ServerPluginManager.getInstance().get( OAuthServerDescription.class );
                for( OAuthServerDescription server : extensions )
                {
                    ConfigCondition serverType = cg.createCondition().property( "logintype" ).equals().value( server.name() );
                    if( OAuthServerDescription.OAUTH_CONNECTION )
                    {
                        // For a provider that supports connection settings, its own redirect label
                        // is shown only with manual settings ("use_oauth_conn" false); otherwise
                        // the shared "redirectURL" label below takes its place.
                        if( server.hasOauthConnectionSettings() )
                        {
                            serverType = cg.createCondition().and( serverType,
                                                                   cg.createCondition().property( "use_oauth_conn" ).equals().value(
                                                                           "false" ) );
                        }
                    }
                    actions.add( cg.visibleActionFor( serverType, "redirectURL" + server.name() ) );
                }

                if( OAuthServerDescription.OAUTH_CONNECTION )
                {
                    List<ConfigCondition> oauthConnectionExtensions = new ArrayList<>();
                    for( OAuthServerDescription server : extensions )
                    {
                        if( server.hasOauthConnectionSettings() )
                        {
                            oauthConnectionExtensions.add( cg.createCondition().property( "logintype" ).equals().value( server.name() ) );
                        }
                    }

                    // Calling or() on an empty array is avoided: with no capable extension the
                    // toggle stays hidden. For example, if only "azure" supports connection
                    // settings, the condition reduces to logintype equals "azure".
                    ConfigCondition oauthConnectionCondition = oauthConnectionExtensions.size() > 0
                                                               ? cg.createCondition().or( oauthConnectionExtensions.toArray( new ConfigCondition[oauthConnectionExtensions.size()] ) )
                                                               : cg.alwaysFalse();
                    actions.add( cg.visibleActionFor( oauthConnectionCondition, "use_oauth_conn" ) );
                    ConfigCondition manuallyClientSettingsCondition = cg.createCondition().property( "use_oauth_conn" ).equals().value( "false" );
                    // The client id is shown when the user opts for manual settings, or when the
                    // selected type cannot use a connection at all.
                    ConfigCondition clientIdCondition = cg.createCondition().or( manuallyClientSettingsCondition,
                                                                                 cg.createCondition().not( oauthConnectionCondition ) );
                    actions.add( cg.visibleActionFor( clientIdCondition, "client_id" ) );
                    // The shared redirect label is the exact complement of the client id field, so
                    // only one of them shows at a time.
                    actions.add( cg.visibleActionFor( cg.createCondition().not( clientIdCondition ), "redirectURL" ) );

                    // Tenant and client secret then also need manual client settings; with the
                    // feature off they depend on the login type alone.
                    azureLogin = cg.createCondition().and( azureLogin, clientIdCondition );
                    clientSecretVisible = cg.createCondition().and( clientSecretVisible, clientIdCondition );
                }
                actions.add( cg.visibleActionFor( azureLogin, "azure.tenant" ) );
                actions.add( cg.visibleActionFor( clientSecretVisible, "client_secret" ) );

                // The Apple-only fields provide what validate passes into the client-secret JWT.
                actions.add( cg.visibleActionFor( appleLogin, "apple.team.id" ) );
                actions.add( cg.visibleActionFor( appleLogin, "apple.key.id" ) );
                actions.add( cg.visibleActionFor( appleLogin, "apple.privatekey.file" ) );
        }

    }

    /**
     * translate signals a missing entry with a leading "$". In that case the raw key is shown with
     * its first letter capitalised, e.g. "azure" becomes "Azure". An empty text keeps the
     * translated result.
     */
    public String translateLabel( @Nonnull Locale locale, String text )
    {
        String message = translate( locale, text );
        if( message.startsWith( "$" ) && !StringFunctions.isEmpty( text ) )
        {
            // try to create a default entry by converting first char to uppercase
            message = text.substring( 0, 1 ).toUpperCase() + text.substring( 1 );
        }
        return message;
    }

    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> result, @Nonnull String groupKey, boolean advanced,
                                     @Nonnull ConfigStructureSettings settings )
    {
    }

    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> result, @Nonnull String groupKey, boolean advanced,
                                 @Nonnull ConfigStructureSettings settings )
    {
        // Properties are contributed only for the OAuth group.
        switch( groupKey )
        {
            case "oauth.action":
                // Each registered extension becomes one option, keyed by its name, with a
                // translated or capitalised label.
                List<OAuthServerDescription> extensions = ServerPluginManager.getInstance().get( OAuthServerDescription.class );
                List<LocalizedKey> loginOptions = new ArrayList<>();
                for( OAuthServerDescription server : extensions )
                {
                    String name = server.name();
                    loginOptions.add( new LocalizedKey( name, translateLabel( settings.getLocale(), name ) ) );
                }
                // Options are sorted by display name ignoring case, so the order follows the
                // user's locale rather than registration order.
                Collections.sort( loginOptions, new Comparator<LocalizedKey>()
                {
                    public int compareByDisplayName( LocalizedKey o1, LocalizedKey o2 )
                    {
                        return o1.getDisplayName().compareToIgnoreCase( o2.getDisplayName() );
                    }

                    @Override
                    public int compare( LocalizedKey o1, LocalizedKey o2 )
                    {
                        return compareByDisplayName( o1, o2 );
                    }
                } );
                // The first option after sorting is the default, so at least one extension must be
                // registered for get(0) to return.
                addSelectTo( result, "logintype", loginOptions.get( 0 ).getKey(), "SimpleText", settings,
                             loginOptions );
                if( OAuthServerDescription.OAUTH_CONNECTION )
                {
                    // Defaults to using the connection settings; addConditionsTo shows the toggle
                    // only for providers that support it.
                    addTo( result, "use_oauth_conn", "Boolean", "true", settings );
                }

                addTo( result, "adfs.server", "SimpleText", "", settings );
                addTo( result, "adfs.trustall", "Boolean", "false", settings );

                addTo( result, "openid.baseurl", "SimpleText", "", settings );

                addTo( result, "client_id", "SimpleText", "", settings );
                // The "Password" type keeps the secret in a masked input.
                addTo( result, "client_secret", "Password", "", settings );

                addTo( result, "azure.tenant", "SimpleText", "", settings );

                addTo( result, "openid.color", "Color", "", settings, "#f78c40" );
                addTo( result, "openid.icon", "File", "", settings );

                addTo( result, "apple.team.id", "SimpleText", "", settings );
                addTo( result, "apple.key.id", "SimpleText", "", settings );
                // The upload accepts the "*.p8" pattern, the key file that validate decodes when
                // building the Apple JWT.
                addFileUploadTo( result, "apple.privatekey.file", settings, "*.p8" );

                // All redirect labels share one translated caption; only their values differ.
                String baseRedirectUrl = translate( settings, "redirectURL" );
                for( LocalizedKey loginOption : loginOptions )
                {
                    // The order value is based on the current set size, so each label lands after
                    // everything already added. For example, with 13 properties present, the first
                    // label gets 1300 and the next 1400.
                    result.add(
                            new ConfigProperty( result.size() * 100, "redirectURL" + loginOption.getKey(), "Label", baseRedirectUrl, buildRedirectUrl( loginOption.getKey() ), null, null ) );
                }

                if( OAuthServerDescription.OAUTH_CONNECTION )
                {
                    // Used for providers going through the connection settings; its visibility is
                    // the complement of client_id in addConditionsTo.
                    result.add( new ConfigProperty( result.size() * 100, "redirectURL", "Label", baseRedirectUrl, OauthAccessTokenManager.getRedirectUrl(), null, null ) );
                }
        }
    }

    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String groupKey, boolean advanced,
                                 @Nonnull ConfigStructureSettings configStructureSettings )
    {

    }

    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean advanced, @Nonnull ConfigStructureSettings configStructureSettings )
    {

    }

    @Override
    public URL getCategoryIcon( @Nonnull String categoryKey )
    {
        return null;
    }

    @Override
    public void validate( @Nullable String groupKey, @Nonnull ArrayList<ConfigValidationMsg> messages,
                          @Nonnull ArrayList<ConfigConditionAction> conditionActions, @Nonnull ConfigStructureSettings settings )
    {
        // A null or different group key skips validation entirely.
        if( "oauth.action".equals( groupKey ) )
        {
            String loginType = settings.getValue( "logintype" );
            // The descriptor is consulted only when the first two checks hold, because of
            // short-circuit evaluation.
            OAuthServerDescription serverDescription = OAuthServerDescription.get( loginType );
            // Manual credentials are checked unless the connection feature is on, the user chose
            // it, and the selected provider supports it.
            if( !( OAuthServerDescription.OAUTH_CONNECTION && Boolean.parseBoolean( settings.getValue( "use_oauth_conn" ) )
                    && serverDescription.hasOauthConnectionSettings() ) )
            {
                String clientId = settings.getValue( "client_id" );
                String clientSecret = settings.getValue( "client_secret" );
                // A value of only whitespace counts as missing. Because this is an if/else chain,
                // at most one of the checks below runs.
                if( clientId == null || clientId.trim().isEmpty() )
                {
                    messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                           translate( settings, "error.clientId" ), "client_id" ) );
                }
                else if( !List.of( "adfs", "apple" ).contains( loginType )
                        && ( clientSecret == null || clientSecret.trim().isEmpty() ) )
                {
                    messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                           translate( settings, "error.clientSecret" ), "client_secret" ) );
                }
                else if( Objects.equals( loginType, "openid" ) )
                {
                    ConfigValidator validator = new ConfigValidator( messages, settings );
                    validator.checkNotEmpty( "openid.baseurl" );
                    validator.validateFileOrHttpURL( "openid.icon" );
                    // The trial request runs only when nothing at all has been reported, including
                    // messages already in the list.
                    if( messages.isEmpty() )
                    {
                        try
                        {
                            // The raw Map cast lets the string properties be handed to the
                            // provider, which builds the same description used at login.
                            Properties properties = settings.getValues();
                            AuthenticationDescription description =
                                    new OAuthAuthenticationProvider().getAuthenticationDescription( ( Map )properties,
                                                                                                    false, false );
                            // Building the authentication URL exercises the base URL. Any
                            // Throwable becomes a user-friendly message on the base URL field.
                            new OpenIdServerDescription().getAuthenticationURL( description );
                        }
                        catch( Throwable t )
                        {
                            String errorMessage = StringFunctions.getUserFriendlyErrorMessage( t );
                            messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                                   errorMessage, "openid.baseurl" ) );
                        }

                    }
                }
                else if( Objects.equals( loginType, "apple" ) )
                {
                    ConfigValidator validator = new ConfigValidator( messages, settings );
                    validator.checkNotEmpty( "apple.team.id" );
                    validator.checkNotEmpty( "apple.key.id" );
                    String privateKey = settings.getValue( "apple.privatekey.file" );
                    // The JWT trial needs both ids present and a key uploaded; without a key
                    // nothing more is checked here.
                    if( messages.isEmpty() && !StringFunctions.isEmpty( privateKey ) )
                    {
                        try
                        {
                            // Upload data is stored encoded; it is decoded to bytes and turned
                            // into text with the platform default charset.
                            byte[] privateKeyText = FileUploadConfigProperty.decodeUploadDataAsBytes( privateKey );
                            // Signs a trial client secret from the key text, client id, team id
                            // and key id, so a bad key or id is reported on the key field.
                            AppleServerDescription.buildClientSecretJwt( new String( privateKeyText ), clientId, settings.getValue( "apple.team.id" ),
                                                                         settings.getValue( "apple.key.id" ) );
                        }
                        catch( Throwable t )
                        {
                            String errorMessage = StringFunctions.getUserFriendlyErrorMessage( t );
                            messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                                   errorMessage, "apple.privatekey.file" ) );
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the redirect url for the given login type (key of extension) based on the configured server URL.
     *
     * @param loginType key of the login type
     * @return the full redirect url
     */
    @Nonnull
    public static String buildRedirectUrl( String loginType )
    {
        // One trailing slash is dropped so the join does not produce "//". For example, a base of
        // "srv/" gives "srv/login/azure"; only a single slash is removed.
        String base = serverUrl.get();
        if( base.endsWith( "/" ) )
        {
            base = base.substring( 0, base.length() - 1 );
        }
        return base + "/login/" + loginType;
    }

}
