package com.inet.authentication.ldap.structure;

import com.inet.authentication.ldap.LdapLoginProcessor;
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
import com.inet.lib.util.StringFunctions;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.naming.ldap.InitialLdapContext;

/**
 * Adds the LDAP login settings (server URLs, connect mode, bind user, search bases) to the "system.action" group,
 * sets when they are shown or enabled, and checks the connection to each server during validation.
 */
public class LdapConfigStructureProvider extends AbstractStructureProvider
{
    /** The keys of the LDAP settings, in the order they are shown. */
    private static final String[] KEYS = { "ldap.loginurl", "ldap.server_mode", "ldap.trustall", "ldap.default_domain",
                    "ldap.bind_user", "ldap.bind_password", "ldap.base_dn", "ldap.user_rdn", "ldap.group_rdn" };

    /**
     * {@inheritDoc}
     */
    @Override
    public void addGroupsTo( final @Nonnull Set<ConfigGroup> groups, final boolean advanced,
                             final @Nonnull ConfigStructureSettings settings )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addCategoriesTo( final @Nonnull Set<ConfigCategory> categories, final @Nonnull String group,
                                 final boolean advanced, final @Nonnull ConfigStructureSettings settings )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public URL getCategoryIcon( final @Nonnull String category )
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPropertyGroupsTo( final @Nonnull Set<ConfigPropertyGroup> propertyGroups,
                                     final @Nonnull String category, final boolean advanced,
                                     final @Nonnull ConfigStructureSettings settings )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addConditionsTo( final @Nonnull List<ConfigConditionAction> actions, final @Nonnull String propertyGroup,
                                 final boolean advanced, final @Nonnull ConfigStructureSettings settings )
    {
        if( "system.action".equals( propertyGroup ) )
        {
            ConditionGenerator generator = new ConditionGenerator();
            ConfigCondition ldapType = generator.createCondition().property( "logintype" ).equals().value( "ldap" );
            for( String key : KEYS )
            {
                actions.add( generator.visibleActionFor( ldapType, key ) );
            }
            actions.add( generator.enableActionFor(
                            generator.createCondition().property( "ldap.loginurl" ).contains().value( "ldaps://" ),
                            "ldap.trustall" ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPropertiesTo( final @Nonnull Set<ConfigProperty> properties, final @Nonnull String group,
                                 final boolean advanced, final @Nonnull ConfigStructureSettings settings )
    {
        if( "system.action".equals( group ) )
        {
            addTo( properties, "ldap.loginurl", "Table", "", settings,
                   String.join( ", ", LdapLoginProcessor.getDefaultLdapUrls() ) );
            List<LocalizedKey> modes = new ArrayList<>();
            modes.add( new LocalizedKey( "sequential", translate( settings, "ldap.server_mode.sequential" ) ) );
            modes.add( new LocalizedKey( "parallel", translate( settings, "ldap.server_mode.parallel" ) ) );
            addSelectTo( properties, "ldap.server_mode", "sequential", "SimpleText", settings, modes );
            addTo( properties, "ldap.trustall", "Boolean", "false", settings );
            addTo( properties, "ldap.default_domain", "SimpleText", "", settings );
            addTo( properties, "ldap.bind_user", "SimpleText", "", settings );
            addTo( properties, "ldap.bind_password", "Password", "", settings );
            addTo( properties, "ldap.base_dn", "SimpleText", "", settings );
            addTo( properties, "ldap.user_rdn", "SimpleText", "", settings );
            addTo( properties, "ldap.group_rdn", "SimpleText", "", settings );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate( final @Nullable String currentGroup, final @Nonnull ArrayList<ConfigValidationMsg> messages,
                          final ArrayList<ConfigConditionAction> conditionActions,
                          final @Nonnull ConfigStructureSettings settings )
    {
        // The connections are tested only while the LDAP login type is selected in this group.
        if( "system.action".equals( currentGroup ) && Objects.equals( settings.getValue( "logintype" ), "ldap" ) )
        {
            boolean trustAll = Boolean.parseBoolean( settings.getValue( "ldap.trustall" ) );
            for( String url : LdapLoginProcessor.parseLdapUrls( settings.getValue( "ldap.loginurl" ) ) )
            {
                testConnection( url, trustAll, messages, settings );
            }
        }
    }

    /**
     * Test if a connection to the url can be opened. A message for the URL field is added if not.
     *
     * @param url the ldap url
     * @param trustAll if all SSL certificates are trusted
     * @param messages the error messages
     * @param settings the settings
     */
    private void testConnection( String url, boolean trustAll, ArrayList<ConfigValidationMsg> messages,
                                 ConfigStructureSettings settings )
    {
        if( url == null || !(url.startsWith( "ldap://" ) || url.startsWith( "ldaps://" )) )
        {
            messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                   translate( settings, "ldap.checkurl" ), "ldap.loginurl" ) );
            return;
        }
        try
        {
            // an anonymous connection, like the login's first search
            new InitialLdapContext( new LdapLoginProcessor( null, url, null, trustAll, null, null, null, null, null, null )
                            .buildEnvironment( url ), null ).close();
        }
        catch( Exception e )
        {
            messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                   url + ": " + StringFunctions.getUserFriendlyErrorMessage( e ), "ldap.loginurl" ) );
        }
    }

    /**
     * Get the GUI form of the stored LDAP URLs: a table with one row for each URL, the URL in the first column. An
     * empty value gives the default URLs.
     *
     * @param loginUrls the stored value of "ldap.loginurl", a single URL or a JSON list of URLs
     * @return the rows of the URL table
     */
    @Nonnull
    public static List<List<String>> toGuiLoginUrls( @Nullable String loginUrls )
    {
        List<List<String>> rows = new ArrayList<>();
        for( String url : LdapLoginProcessor.parseLdapUrls( loginUrls ) )
        {
            rows.add( new ArrayList<>( Collections.singletonList( url ) ) );
        }
        return rows;
    }
}
