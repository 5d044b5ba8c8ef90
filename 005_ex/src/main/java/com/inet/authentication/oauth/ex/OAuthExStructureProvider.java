/*
 * Adds three URL text fields to the configuration group keyed "oauth.action", shows them only
 * while the logintype setting equals "supergit", and reports them when empty for that login type.
 * The property, condition and validation callbacks each act only for that one key and ignore every
 * other key. The group, category, property group and icon callbacks add nothing, so this provider
 * extends that key without creating groups or categories of its own.
 */
package com.inet.authentication.oauth.ex;

import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Structure provider for OAuth.
 */
public class OAuthExStructureProvider extends AbstractStructureProvider
{

    /**
     * Matched against the category key for conditions and validation, and against the property
     * group key for properties.
     */
    private static final String        GROUP_OAUTH = "oauth.action";

    public static final OAuthExStructureProvider INSTANCE = new OAuthExStructureProvider();

    /**
     * Creates a structure provider.
     */
    public OAuthExStructureProvider()
    {
    }

    @Override
    public void addConditionsTo( @Nonnull List<ConfigConditionAction> actions, @Nonnull String categoryKey, boolean advanced,
                                 @Nonnull ConfigStructureSettings settings )
    {
        switch( categoryKey )
        {
            case GROUP_OAUTH:
                ConditionGenerator cg = new ConditionGenerator();
                // Compares logintype with the same string the server description returns from
                // name, so choosing that server reveals the fields.
                ConfigCondition condition = cg.createCondition().property( "logintype" ).equals().value( "supergit" );
                // One visibility action per URL key, all bound to the same condition, so the three
                // fields appear and hide together.
                actions.add( cg.visibleActionFor( condition, OAuthExServerDescription.OAUTH_AUTHENTICATION_URL ) );
                actions.add( cg.visibleActionFor( condition, OAuthExServerDescription.OAUTH_TOKEN_URL ) );
                actions.add( cg.visibleActionFor( condition, OAuthExServerDescription.OAUTH_USERINFO_URL ) );
                break;
            // Any other category receives no conditions.
            default:
        }
    }

    @Override
    public void addCategoriesTo( Set<ConfigCategory> categories, String groupKey, boolean advanced,
                                 ConfigStructureSettings settings )
    {
    }

    @Override
    public void addPropertyGroupsTo( Set<ConfigPropertyGroup> configPropertyGroups, String categoryKey, boolean advanced,
                                     ConfigStructureSettings settings )
    {
    }

    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> configProperties, @Nonnull String propertyGroupKey, boolean advanced,
                                 @Nonnull ConfigStructureSettings settings )
    {
        switch( propertyGroupKey )
        {
            case GROUP_OAUTH:
                // Each field is keyed by the setting name the server description reads, so a value
                // saved here is what getAuthenticationURL, getTokenURL and getDataConnection later
                // use.
                configProperties.add( new ConfigProperty( 150, OAuthExServerDescription.OAUTH_AUTHENTICATION_URL, "SimpleText",
                                                          "Authentication URL", "", null, null ) );
                configProperties.add( new ConfigProperty( 160, OAuthExServerDescription.OAUTH_TOKEN_URL, "SimpleText",
                                                          "Token URL", "", null, null ) );
                configProperties.add( new ConfigProperty( 160, OAuthExServerDescription.OAUTH_USERINFO_URL, "SimpleText",
                                                          "Userinfo URL", "", null, null ) );
                break;
            default:
        }
    }

    @Override
    public void validate( @Nullable String categoryKey, @Nonnull ArrayList<ConfigValidationMsg> messages,
                          ArrayList<ConfigConditionAction> conditions, @Nonnull ConfigStructureSettings settings )
    {
        // Validation runs only for the OAuth group and only when supergit is the chosen login
        // type, so other login types may leave these URLs blank.
        if( GROUP_OAUTH.equals( categoryKey ) )
        {
            String loginType = settings.getValue( "logintype" );
            if( Objects.equals( loginType, "supergit" ) )
            {
                // The validator is built on the caller's messages list, so each empty URL found
                // below is reported back to the caller.
                ConfigValidator validator = new ConfigValidator( messages, settings );
                validator.checkNotEmpty( OAuthExServerDescription.OAUTH_AUTHENTICATION_URL );
                validator.checkNotEmpty( OAuthExServerDescription.OAUTH_TOKEN_URL );
                validator.checkNotEmpty( OAuthExServerDescription.OAUTH_USERINFO_URL );
            }
        }
    }

    /**
     * No groups are added, so the oauth.action key has to be declared elsewhere for the fields to
     * appear.
     */
    @Override
    public void addGroupsTo( Set<ConfigGroup> groups, boolean advanced, ConfigStructureSettings settings )
    {
    }

    @Override
    public URL getCategoryIcon( String categoryKey )
    {
        // No icon is supplied for any category.
        return null;
    }
}
