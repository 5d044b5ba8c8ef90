/*
 * Builds the Duo Push section of the server configuration and checks its values. The structure is
 * linked through string ids: a category is added under the security category group, the category
 * gets an icon and one property group, and that property group gets the integration key, secret
 * and host properties. Validation reads those three values and, only when all are set, sends a
 * request to the Duo Push server with them. Any exception from that request is reported as a
 * validation message.
 */
package com.inet.authentication.duopush.structure;

import com.inet.authentication.duopush.DuoPushTwoFactorProvider;
import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.lib.util.StringFunctions;

import java.net.URL;
import java.util.ArrayList;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provider for the Duo Push configuration structure.
 */
public class DuoPushConfigProvider extends AbstractStructureProvider {

    /**
     * Key with duopush host.
     */
    @Nonnull
    public static final ConfigKey host = new ConfigKey( "duopush.host", "", String.class );

    /**
     * Key with duopush integration key.
     */
    @Nonnull
    public static final ConfigKey key  = new ConfigKey( "duopush.key", "", String.class );

    /**
     * Key with duopush secret key.
     */
    @Nonnull
    public static final ConfigKey secret = new ConfigKey( "duopush.secret", "", String.class );

    /**
     * No own group is added; the Duo Push category hangs under the existing security category
     * group instead.
     */
    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> result, boolean advanced, @Nonnull ConfigStructureSettings settings ) {
    }

    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> result, @Nonnull String group, boolean advanced,
            @Nonnull ConfigStructureSettings settings ) {
        switch( group ) {
            case "categorygroup.security":
                // The id category.duopush must match the ids tested in getCategoryIcon,
                // addPropertyGroupsTo and validate, or the category would get no icon, properties
                // or checks.
                result.add( new ConfigCategory( 105, "category.duopush",
                        translate( settings, "plugin.id" ), "security-duo-push" ) );
                break;
            default:
                break;
        }
    }

    @Override
    public URL getCategoryIcon( @Nonnull String category ) {
        switch( category ) {
            case "category.duopush":
                // The name is resolved relative to this class's package; Class.getResource returns
                // null if the file is not found there.
                return getClass().getResource( "duopush.svg" );
            default:
                return null;
        }
    }

    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> result, @Nonnull String category, boolean advanced,
            @Nonnull ConfigStructureSettings settings ) {
        switch( category ) {
            case "category.duopush":
                // The id group.duopush is what addPropertiesTo switches on to add the three keys.
                result.add( new ConfigPropertyGroup( 100, "group.duopush" ) );
                break;
            default:
                break;
        }
    }

    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> result, @Nonnull String group, boolean advanced,
            @Nonnull ConfigStructureSettings settings ) {
        switch( group ) {
            case "group.duopush":
                addTo( result, key, settings );
                // Only the secret is added with the extra Password argument; the key and host use
                // the plain overload.
                addTo( result, secret, "Password", settings );
                addTo( result, host, settings );
                break;
            default:
                break;
        }
    }

    @Override
    public void validate( @Nullable String category, @Nonnull ArrayList<ConfigValidationMsg> result,
            @Nonnull ArrayList<ConfigConditionAction> actions, @Nonnull ConfigStructureSettings settings ) {
        // A null category means the whole configuration is being validated, so the Duo Push values
        // are checked in that case as well as for their own category.
        if( category == null || category.equals( "category.duopush" ) ) {
            String duoPushKey = settings.getValue( key );
            String duoPushSecret = settings.getValue( secret );
            String duoPushHost = settings.getValue( host );
            if( StringFunctions.isEmpty( duoPushKey ) || StringFunctions.isEmpty( duoPushSecret ) || StringFunctions.isEmpty( duoPushHost ) ) {
                // only complete settings are checked against the server
                return;
            }
            ConfigValidator validator = new ConfigValidator( result, settings );
            if( !validator.checkNotEmpty( key ) ) {
                return;
            }
            if( !validator.checkNotEmpty( secret ) ) {
                return;
            }
            if( !validator.checkNotEmpty( host ) ) {
                return;
            }

            // The server response is not used; only whether the call throws matters. For example,
            // an exception from this request becomes one Invalid message carrying the exception's
            // user-friendly text, and validation continues without rethrowing.
            try {
                DuoPushTwoFactorProvider.executeRequest( "GET", "/auth/v2/check", null, duoPushKey, duoPushSecret, duoPushHost );
            } catch( Exception e ) {
                result.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                        StringFunctions.getUserFriendlyErrorMessage( e ), null ) );
            }
        }
    }
}
