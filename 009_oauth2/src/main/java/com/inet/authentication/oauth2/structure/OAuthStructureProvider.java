/*
 * Describes the configuration UI for the "oauth.action" category. It offers a choice among every
 * OAuthServerDescription the plugin manager returns, sorted by translated name, plus ADFS server,
 * trust-all flag, client ID and secret fields. Conditions show the two ADFS fields only when
 * "logintype" is "adfs". Validation requires a client ID and, except for adfs, a secret. No
 * groups, categories, property groups or icon are supplied.
 */
package com.inet.authentication.oauth2.structure;

import com.inet.authentication.oauth2.api.OAuthServerDescription;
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
import com.inet.plugin.ServerPluginManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Configuration structure of the OAuth login settings.
 */
public class OAuthStructureProvider extends AbstractStructureProvider
{
    /**
     * Instance of the provider.
     */
    public static final OAuthStructureProvider INSTANCE = new OAuthStructureProvider();

    /**
     * Other property group keys add nothing.
     */
    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> configProperties, @Nonnull String propertyGroupKey, boolean isAdvanced,
                                 @Nonnull ConfigStructureSettings settings )
    {
        switch( propertyGroupKey )
        {
            case "oauth.action" :
                // Each server's name is both the stored key and the translation key for its
                // display name.
                List<OAuthServerDescription> list = ServerPluginManager.getInstance().get( OAuthServerDescription.class );
                List<LocalizedKey> servers = new ArrayList<>();
                for( OAuthServerDescription oAuthServerDescription : list )
                {
                    String key = oAuthServerDescription.name();
                    servers.add( new LocalizedKey( key, translate( settings, key ) ) );
                }
                // Sorting ignores case, so display names "Zeta" and "alpha" are ordered "alpha",
                // "Zeta".
                Collections.sort( servers, new Comparator<LocalizedKey>()
                {

                    @Override
                    public int compare( LocalizedKey o1, LocalizedKey o2 )
                    {
                        return o1.getDisplayName().compareToIgnoreCase( o2.getDisplayName() );
                    }
                } );

                // The default login type is the key of whichever server sorts first.
                addSelectTo( configProperties, "logintype", servers.get( 0 ).getKey(), "SimpleText", settings, servers );
                // The ADFS fields are always added; their visibility depends on the conditions in
                // addConditionsTo.
                addTo( configProperties, "adfs.server", "SimpleText", "", settings );
                addTo( configProperties, "adfs.trustall", "Boolean", "false", settings );
                addTo( configProperties, "client_id", "SimpleText", "", settings );
                addTo( configProperties, "client_secret", "SimpleText", "", settings );
                return;
            default :
                break;
        }

    }

    @Override
    public void validate( @Nullable String categoryKey, @Nonnull ArrayList<ConfigValidationMsg> validationMsgs,
                          ArrayList<ConfigConditionAction> actions, @Nonnull ConfigStructureSettings settings )
    {
        // Reports at most one message, stopping at the first problem found.
        if( "oauth.action".equals( categoryKey ) )
        {
            String loginType = settings.getValue( "logintype" );
            String clientID = settings.getValue( "client_id" );
            String secret = settings.getValue( "client_secret" );
            // A client ID of only whitespace counts as missing.
            if( clientID == null || clientID.trim().isEmpty() )
            {
                validationMsgs.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, translate( settings, "error.clientId" ),
                                                             "client_id" ) );
                return;
            }
            // For "adfs" the secret may be empty; every other login type needs one.
            if( !Objects.equals( loginType, "adfs" ) && ( secret == null || secret.trim().isEmpty() ) )
            {
                validationMsgs.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, translate( settings, "error.clientSecret" ),
                                                             "client_secret" ) );
                return;
            }


        }
    }

    /**
     * Contributes no groups.
     */
    @Override
    public void addGroupsTo( Set<ConfigGroup> groups, boolean isAdvanced, ConfigStructureSettings settings )
    {
    }

    /**
     * Contributes no categories.
     */
    @Override
    public void addCategoriesTo( Set<ConfigCategory> categories, String groupID, boolean isAdvanced, ConfigStructureSettings settings )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPropertyGroupsTo( Set<ConfigPropertyGroup> configPropertyGroups, String categoryID, boolean isAdvanced,
                                     ConfigStructureSettings settings )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addConditionsTo( @Nonnull List<ConfigConditionAction> configConditions, @Nonnull String categoryID, boolean isAdvanced,
                                 @Nonnull ConfigStructureSettings settings )
    {
        switch( categoryID )
        {
            case "oauth.action" :
                ConditionGenerator gen = new ConditionGenerator();
                // A single condition, "logintype" equals "adfs", controls the visibility of both
                // ADFS fields; with any other login type they are hidden.
                ConfigCondition adfsLogin = gen.createCondition().property( "logintype" ).equals().value( "adfs" );
                configConditions.add( gen.visibleActionFor( adfsLogin, "adfs.server" ) );
                configConditions.add( gen.visibleActionFor( adfsLogin, "adfs.trustall" ) );
                break;
            default :
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getCategoryIcon( String categoryID )
    {
        // No icon for any category.
        return null;
    }
}
