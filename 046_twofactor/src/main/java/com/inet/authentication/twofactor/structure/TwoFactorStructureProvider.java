/*
 * Contributes two-factor login settings to the configuration structure: a force flag and an
 * exclusion list, both placed in the "group.login" property group. The exclusion list and its
 * explanatory label appear only in advanced mode, and conditions tie their visibility to the force
 * flag being "true". When the "category.login" category is validated, each exclusion entry is
 * checked by resolving it with InetAddress. No groups, categories, property groups or icons are
 * added.
 */
package com.inet.authentication.twofactor.structure;

import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConditionGenerator2;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.util.StringFunctions;

import jakarta.servlet.http.HttpServletRequest;

import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Structure provider for two factor authentification.
 */
public class TwoFactorStructureProvider extends AbstractStructureProvider
{

    /**
     * key value for enforce two factor authentification
     */
    @Nonnull
    public static final ConfigKey FORCE_TWO_FACTOR = new ConfigKey( "force.two.factor", "false", Boolean.class );

    /**
     * key value for exceptions to enforced two factor authentification
     */
    @Nonnull
    public static final ConfigKey EXCLUDE_TWO_FACTOR = new ConfigKey( "exclude.two.factor", "", String.class );


    /**
     * Adds nothing, so these settings appear only inside a login group and category supplied
     * elsewhere.
     */
    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean advanced, @Nonnull ConfigStructureSettings settings )
    {
    }

    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String group, boolean advanced,
                                 @Nonnull ConfigStructureSettings settings )
    {
    }

    @Override
    public URL getCategoryIcon( @Nonnull String categoryKey )
    {
        // No category icon is provided for any key.
        return null;
    }

    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> configPropertyGroups, @Nonnull String categoryKey, boolean advanced,
                                     @Nonnull ConfigStructureSettings settings )
    {
    }

    @Override
    public void addConditionsTo( @Nonnull List<ConfigConditionAction> configConditionActions, @Nonnull String categoryKey, boolean advanced,
                                 @Nonnull ConfigStructureSettings settings )
    {
        // Conditions are added only for "category.login". Any other category leaves the list
        // unchanged.
        switch( categoryKey )
        {
            case "category.login":
                if( advanced )
                {
                    // The flag is compared as the string "true", so the hidden properties appear
                    // only while the force option is switched on.
                    ConfigCondition twoFactorForced = ConditionGenerator2.prop( FORCE_TWO_FACTOR ).equalTo( "true" );
                    configConditionActions.add( ConditionGenerator2.prop( EXCLUDE_TWO_FACTOR ).visibleIf( twoFactorForced ) );
                    // The label is addressed by its plain key rather than a ConfigKey, so it is
                    // shown and hidden together with the exclusion list.
                    configConditionActions.add( ConditionGenerator2.prop( "exclude.two.factor.label" )
                                                                   .visibleIf( twoFactorForced ) );
                }
                break;
        }
    }

    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> configProperties, @Nonnull String propertyGroup, boolean advanced,
                                 @Nonnull ConfigStructureSettings settings )
    {
        switch( propertyGroup )
        {
            case "group.login":
                // The force flag is added in both basic and advanced mode; only the exclusion list
                // and its label depend on advanced.
                addTo( configProperties, FORCE_TWO_FACTOR, settings );
                if( advanced )
                {
                    // The request may be null, for example when no request is bound to the current
                    // thread. In that case the label is skipped but the exclusion list is still
                    // added.
                    HttpServletRequest httpServletRequest = SessionStore.getHttpServletRequest();
                    if( httpServletRequest != null )
                    {
                        // The sort position comes from the current property count; with one
                        // property already present it is 100. The label text is translated with
                        // the server's local address as its argument.
                        configProperties.add( new ConfigProperty( configProperties.size() * 100, "exclude.two.factor.label", "Label",
                                                                  null, translate( settings, "exclude.two.factor.label",
                                                                                   httpServletRequest.getLocalAddr() ),
                                                                  null, null ) );
                    }
                    addTo( configProperties, EXCLUDE_TWO_FACTOR, settings );
                }
                break;
        }
    }

    /**
     * Checks that every excluded entry is an IP address or host name that resolves to exactly one address.
     */
    @Override
    public void validate( @Nullable String categoryKey,
                          @Nonnull ArrayList<ConfigValidationMsg> messages,
                          @Nonnull ArrayList<ConfigConditionAction> conditions,
                          @Nonnull ConfigStructureSettings settings )
    {
        // Validation runs only for the login category. A null key falls through without adding any
        // messages.
        if( "category.login".equals( categoryKey ) )
        {
            // Entries are checked only when settings reports the list as validatable under the
            // given conditions.
            if( settings.isValidatable( EXCLUDE_TWO_FACTOR, conditions ) )
            {
                try
                {
                    // Entries are split on commas, semicolons or spaces. Adjacent separators yield
                    // empty strings, so "a.b,,c" gives "a.b", "" and "c", and the empty one is
                    // skipped below.
                    String[] addresses = settings.getValue( EXCLUDE_TWO_FACTOR ).split( "[,; ]" );
                    for( String addr : addresses )
                    {
                        if( !addr.isEmpty() )
                        {
                            // An entry is looked up only if it contains a colon anywhere or a dot
                            // after its first character. "localhost" and ".x" both fail this test
                            // and are reported as errors.
                            if( addr.indexOf( ':' ) >= 0 || addr.indexOf( '.' ) > 0 )
                            {
                                // This may perform a name lookup. An unresolvable name throws, and
                                // the exception is handled by the catch below.
                                InetAddress[] byName = InetAddress.getAllByName( addr );
                                // A name that resolves to several addresses, such as one IPv4 and
                                // one IPv6 address, is rejected just like an unresolvable one.
                                if( byName.length != 1 )
                                {
                                    messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                                           translate( settings,
                                                                                      "exclude.two.factor.error",
                                                                                      addr ),
                                                                           EXCLUDE_TWO_FACTOR ) );
                                }
                            }
                            else
                            {
                                messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                                       translate( settings,
                                                                                  "exclude.two.factor.error",
                                                                                  addr ),
                                                                       EXCLUDE_TWO_FACTOR ) );
                            }
                        }
                    }
                }
                catch( Throwable e )
                {
                    // Any exception ends the loop, so entries after the failing one are not
                    // checked. Only this single message is added for the failure.
                    messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                           StringFunctions.getUserFriendlyErrorMessage( e ), EXCLUDE_TWO_FACTOR ) );
                }
            }
        }
    }

}
