package com.inet.authentication.oauth2.structure;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.oauth2.OAuthAuthenticationProvider;
import com.inet.authentication.oauth2.api.OAuthServerDescription;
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
 * Structure provider for the main oauth settings
 */
public class OAuthStructureProvider extends AbstractStructureProvider
{
    /**
     * Server base URL that getLoginURL builds the per-server redirect addresses from.
     */
    private final static ConfigValue<String> serverUrl = new ConfigValue<>(ConfigKey.SERVER_URL);

    /**
     * Instance
     */
    public static final OAuthStructureProvider INSTANCE = new OAuthStructureProvider();

    /**
     * Add a result of a {@link ConfigConditionAction}
     *
     * @param result which will be filled
     * @param categoryKey name of category
     * @param advanced to add additional or advanced property
     * @param structureSettings The settings for this structure
     */
    public void addConditionsTo( @Nonnull final List<ConfigConditionAction> result,
                                 @Nonnull final String categoryKey,
                                 boolean advanced,
                                 @Nonnull final ConfigStructureSettings structureSettings )
    {
        // Every condition action below belongs to the "oauth.action" category; other categories
        // get none from this provider.
        if( "oauth.action".equals( categoryKey ) )
        {
            final ConditionGenerator conditionGenerator = new ConditionGenerator();
            ConfigCondition logintype_adfs =
                conditionGenerator.createCondition().property( "logintype" ).equals().value( "adfs" );
            result.add( conditionGenerator.visibleActionFor( logintype_adfs, "adfs.server" ) );
            result.add( conditionGenerator.visibleActionFor( logintype_adfs, "adfs.trustall" ) );
            ConfigCondition logintype_openid =
                conditionGenerator.createCondition().property( "logintype" ).equals().value( "openid" );
            result.add( conditionGenerator.visibleActionFor( logintype_openid, "openid.baseurl" ) );
            result.add( conditionGenerator.visibleActionFor( logintype_openid, "openid.color" ) );
            result.add( conditionGenerator.visibleActionFor( logintype_openid, "openid.icon" ) );
            ConfigCondition logintype_azure =
                conditionGenerator.createCondition().property( "logintype" ).equals().value( "azure" );

            List<OAuthServerDescription> serverDescriptions = ServerPluginManager.getInstance().get(
                OAuthServerDescription.class );
            for( OAuthServerDescription serverDescription : serverDescriptions )
            {
                final ConfigCondition type =
                    conditionGenerator.createCondition().property( "logintype" ).equals().value( serverDescription.name() );

                // Without a shared connection, a server's redirect label is shown whenever that
                // server is the selected login type.
                ConfigCondition visibleCondition = type;

                //check for oauth connection: can be used without urls if enabled in plugin
                if( OAuthServerDescription.OAUTH_CONNECTION && serverDescription.hasOauthConnectionSettings() )
                {
                    // The value is compared as the string "false", so the label is shown only
                    // while the shared-connection checkbox is explicitly unchecked.
                    ConfigCondition isnotShared = conditionGenerator.createCondition().property( "use_oauth_conn" ).equals().value( "false" );
                    visibleCondition =
                        conditionGenerator.createCondition().and( new ConfigCondition[] { type, isnotShared } );
                }

                result.add( conditionGenerator.visibleActionFor( visibleCondition, "redirectURL" + serverDescription.name() ) );
            }

            // The remaining actions decide between the plugin's own client credentials and the
            // shared OAuth connection.
            if( OAuthServerDescription.OAUTH_CONNECTION )
            {
                List<ConfigCondition> sharingConditions = new ArrayList<>();
                for( OAuthServerDescription serverDescription : serverDescriptions )
                {
                    // Only servers that can use the shared connection make the checkbox visible.
                    if( serverDescription.hasOauthConnectionSettings() )
                    {
                        ConfigCondition type =
                            conditionGenerator.createCondition().property( "logintype" ).equals().value( serverDescription.name() );
                        sharingConditions.add( type );
                    }

                }
                // check for oauth connection: can be used without urls if enabled in plugin
                ConfigCondition usesSharingConnection = sharingConditions.size() > 0
                    ? conditionGenerator.createCondition().or( sharingConditions.toArray( new ConfigCondition[ sharingConditions.size() ] ) )
                    : conditionGenerator.alwaysFalse();

                // only visible if plugin supports oauth connection of at least one server
                result.add( conditionGenerator.visibleActionFor( usesSharingConnection, "use_oauth_conn" ) );

                // Client credentials are needed when sharing is switched off, or when the selected
                // type cannot share at all.
                ConfigCondition isnotShared = conditionGenerator.createCondition().property( "use_oauth_conn" ).equals().value( "false" );
                ConfigCondition noSharingCondition =
                    conditionGenerator.createCondition().or( new ConfigCondition[] { isnotShared, conditionGenerator.createCondition().not( usesSharingConnection ) } );

                result.add( conditionGenerator.visibleActionFor( noSharingCondition, "client_id" ) );
                result.add( conditionGenerator.visibleActionFor( noSharingCondition, "client_secret" ) );
                // The shared redirect label is the exact complement of the credential fields: it
                // appears only while the shared connection is in effect.
                result.add( conditionGenerator.visibleActionFor( conditionGenerator.createCondition().not( noSharingCondition ), "redirectURL" ) );

                // The azure tenant is hidden while the shared connection replaces the client
                // settings.
                logintype_azure = conditionGenerator.createCondition().and( new ConfigCondition[] { logintype_azure, noSharingCondition } );
            }

            // azure type
            result.add( conditionGenerator.visibleActionFor( logintype_azure, "azure.tenant" ) );
        }
    }

    /**
     * Translates a key. If no translation exists (result starts with $), the key with an upper case first letter is returned.
     * 
     * @param locale the locale to translate
     * @param key the id to search
     * @return the translated text or the key with an upper case first letter
     */
    public String translateLabel( @Nonnull Locale locale, String key )
    {
        // A result starting with "$" is treated as a missing translation; for example "azure" then
        // shows as "Azure". An empty key keeps the "$" result.
        String translated = translate( locale, key );
        if( translated.startsWith( "$" ) && !StringFunctions.isEmpty( key ) )
        {
            return key.substring( 0, 1 ).toUpperCase() + key.substring( 1 );
        }
        return translated;
    }

    /**
     * Add a {@link ConfigProperty} from a group of properties
     *
     * @param configProperties which will be filled
     * @param groupKey name of category
     * @param advanced to add additional or advanced property
     * @param structureSettings The settings for this structure
     */
    @SuppressWarnings( "boxing" )
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> configProperties,
                                 @Nonnull String groupKey,
                                 boolean advanced,
                                 @Nonnull ConfigStructureSettings structureSettings )
    {
        if( "oauth.action".equals( groupKey ) )
        {
            List<OAuthServerDescription> serverDescriptions = ServerPluginManager.getInstance().get(
                OAuthServerDescription.class );

            List<LocalizedKey> servers = new ArrayList<>();
            for( OAuthServerDescription desc : serverDescriptions )
            {
                String name = desc.name();
                servers.add( new LocalizedKey( name, translateLabel( structureSettings.getLocale(), name ) ) );
            }
            // Sorted case-insensitively by display name, so the list order, and with it the
            // default below, follows the current locale.
            Collections.sort( servers, new Comparator<LocalizedKey>()
            {
                private int compareDisplayNames( LocalizedKey o1, LocalizedKey o2 )
                {
                    return o1.getDisplayName().compareToIgnoreCase( o2.getDisplayName() );
                }

                @Override
                public int compare( LocalizedKey o1, LocalizedKey o2 )
                {
                    return compareDisplayNames( o1, o2 );
                }
            } );

            // The first sorted server becomes the default login type, so at least one
            // OAuthServerDescription must be registered; an empty list makes get(0) throw.
            addSelectTo( configProperties, "logintype", servers.get( 0 ).getKey(), "SimpleText", structureSettings,
                         servers );
            if( OAuthServerDescription.OAUTH_CONNECTION )
            {
                // The shared connection is selected by default whenever the feature is available.
                addTo( configProperties, "use_oauth_conn", "Boolean", "true", structureSettings );
            }
            addTo( configProperties, "adfs.server", "SimpleText", "", structureSettings );
            addTo( configProperties, "adfs.trustall", "Boolean", "false", structureSettings );
            addTo( configProperties, "openid.baseurl", "SimpleText", "", structureSettings );
            addTo( configProperties, "client_id", "SimpleText", "", structureSettings );
            addTo( configProperties, "client_secret", "Password", "", structureSettings );
            addTo( configProperties, "azure.tenant", "SimpleText", "", structureSettings );
            // The last argument gives the color field the value "#f78c40".
            addTo( configProperties, "openid.color", "Color", "", structureSettings, "#f78c40" );
            addTo( configProperties, "openid.icon", "File", "", structureSettings );

            String redirectUrlText = translate( structureSettings, "redirectURL" );
            // A label is added for every server; it is the condition actions, not this loop, that
            // hide the inactive ones.
            for( LocalizedKey server : servers )
            {
                //label for redirect urls
                // add label for all plugins: the condition actions will make sure that only the active types are shown
                configProperties.add(
                                      new ConfigProperty( configProperties.size() * 100, "redirectURL" + server.getKey(),
                                                          "Label", redirectUrlText, getLoginURL( server.getKey() ), null, null ) );
            }

            // One extra label with the shared connection's redirect URL; its visibility comes from
            // the "redirectURL" action in addConditionsTo.
            if( OAuthServerDescription.OAUTH_CONNECTION )
            {
                // Additionally create the one label for connected plugins to show the use_oauth_conn overwrite url
                configProperties.add(
                                      new ConfigProperty( configProperties.size() * 100, "redirectURL",
                                                          "Label",
                                                          redirectUrlText, OauthAccessTokenManager.getRedirectUrl(), null, null ) );
            }
        }
    }

    /**
     * @param categoryKey the categoryKey
     * @param messages the messages
     * @param conditionActions the conditionAction
     * @param structureSettings The settings for this structure
     */
    public void validate( @Nullable String categoryKey,
                          @Nonnull ArrayList<ConfigValidationMsg> messages,
                          @Nonnull ArrayList<ConfigConditionAction> conditionActions,
                          @Nonnull ConfigStructureSettings structureSettings )
    {
        if( "oauth.action".equals( categoryKey ) )
        {
            String logintype = structureSettings.getValue( "logintype" );
            OAuthServerDescription serverDescription = OAuthServerDescription.get( logintype );
            // With the shared connection in use the client id, secret and URLs are not checked at
            // all.
            if( OAuthServerDescription.OAUTH_CONNECTION
                && Boolean.parseBoolean( structureSettings.getValue( "use_oauth_conn" ) )
                && serverDescription.hasOauthConnectionSettings() )
            {
                //shared, don't validate urls
                return;
            }
            String clientId = structureSettings.getValue( "client_id" );
            String clientSecret = structureSettings.getValue( "client_secret" );
            // Validation stops at the first failure, so at most one message is added per step.
            if( clientId == null || clientId.trim().isEmpty() )
            {
                messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                       translate( structureSettings, "error.clientId" ),
                                                       "client_id" ) );
                return;
            }
            // adfs requires no client secret
            if( !Objects.equals( logintype, "adfs" ) && ( clientSecret == null || clientSecret.trim().isEmpty() ) )
            {
                messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                       translate( structureSettings, "error.clientSecret" ),
                                                       "client_secret" ) );
                return;
            }

            if( Objects.equals( logintype, "openid" ) )
            {
                ConfigValidator validator = new ConfigValidator( messages, structureSettings );
                validator.checkNotEmpty( "openid.baseurl" );
                validator.validateFileOrHttpURL( "openid.icon" );
                // The isEmpty check covers the whole list, including any messages passed in by the
                // caller, so the OpenID check runs only when nothing has been reported yet.
                if( messages.isEmpty() )
                {
                    try
                    {
                        Properties values = structureSettings.getValues();
                        // Both flags are false; the description is built only to check that an
                        // authentication URL can be made from the entered values.
                        boolean createIdIfNotExists = false;
                        boolean useSSO = false;
                        OAuthAuthenticationProvider authenticationProvider = new OAuthAuthenticationProvider();
                        AuthenticationDescription authenticationDescription =
                            authenticationProvider.getAuthenticationDescription( (Map)values, createIdIfNotExists,
                                                                         useSSO );
                        OpenIdServerDescription openIdServerDescription = new OpenIdServerDescription();
                        // The returned URL is discarded; only a thrown error matters here.
                        openIdServerDescription.getAuthenticationURL( authenticationDescription );
                    }
                    catch( Throwable throwable )
                    {
                        //error message from processing
                        String errorMessage = StringFunctions.getUserFriendlyErrorMessage( throwable );
                        // Any Throwable, not only exceptions, is reported against openid.baseurl
                        // with a user-friendly message.
                        messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, errorMessage,
                                                               "openid.baseurl" ) );
                    }
                }

            }
        }
        
    }

    /**
     * @param groups the configGroups
     * @param advanced true if advanced
     * @param structureSettings The settings for this structure
     */
    public void addGroupsTo( @Nonnull Set<ConfigGroup> groups,
                             boolean advanced,
                             @Nonnull ConfigStructureSettings structureSettings )
    {
        // do nothing
    }

    /**
     * @param categories the configCategories
     * @param groupKey the groupKey
     * @param advanced true if advanced
     * @param structureSettings The settings for this structure
     */
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories,
                                 @Nonnull String groupKey,
                                 boolean advanced,
                                 @Nonnull ConfigStructureSettings structureSettings )
    {
        // do nothing
    }

    /**
     * @param categoryKey the categoryKey
     * @return {@link URL} of icon
     */
    public URL getCategoryIcon( @Nonnull String categoryKey )
    {
        return null;
    }

    /**
     * @param configPropertyGroups the propertyGroups
     * @param categoryKey the categoryKey
     * @param advanced true if advanced
     * @param structureSettings The settings for this structure
     */
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> configPropertyGroups,
                                     @Nonnull String categoryKey,
                                     boolean advanced,
                                     @Nonnull ConfigStructureSettings structureSettings )
    {
        // do nothing
    }

    /**
     * Get login url for oauth
     * 
     * @param name oauth server description name to login with
     * @return the url to login
     */
    public static @Nonnull
    String getLoginURL( String name )
    {
        String base = serverUrl.get();
        if( base.endsWith( "/" ) )
        {
            base = base.substring( 0, base.length() - 1 );
        }
        return base + "/login/" + name;
    }
}
