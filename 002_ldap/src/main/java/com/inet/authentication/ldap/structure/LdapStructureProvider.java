/*
 * Adds LDAP login settings to the configuration structure and checks them. Everything is keyed to
 * the property group "system.action": three properties are registered there, along with conditions
 * that show or enable them. Validation of that group tries a real LDAP connection when "logintype"
 * is "ldap". The group, category and property-group hooks contribute nothing, so these settings
 * live only under that group key.
 */
package com.inet.authentication.ldap.structure;

import com.inet.authentication.ldap.LdapLoginProcessor;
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
import com.inet.lib.util.StringFunctions;

import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.naming.ldap.InitialLdapContext;

public class LdapStructureProvider extends AbstractStructureProvider
{

    /**
     * Contributes no groups; the LDAP properties are attached through the "system.action" group
     * key in the methods below.
     */
    @Override
    public void addGroupsTo( final @Nonnull Set<ConfigGroup> groups, final boolean advanced,
                             final @Nonnull ConfigStructureSettings settings )
    {

    }

    @Override
    public void addCategoriesTo( final @Nonnull Set<ConfigCategory> categories, final @Nonnull String group,
                                 final boolean advanced, final @Nonnull ConfigStructureSettings settings )
    {

    }

    /**
     * No category is contributed, so there is no icon to return.
     */
    @Nullable
    @Override
    public URL getCategoryIcon( final @Nonnull String category )
    {
        return null;
    }

    @Override
    public void addPropertyGroupsTo( final @Nonnull Set<ConfigPropertyGroup> propertyGroups,
                                     final @Nonnull String category, final boolean advanced,
                                     final @Nonnull ConfigStructureSettings settings )
    {
    }

    @Override
    public void addConditionsTo( final @Nonnull List<ConfigConditionAction> actions, final @Nonnull String propertyGroup,
                                 final boolean advanced, final @Nonnull ConfigStructureSettings settings )
    {
        // One generator is used to build both the conditions and the actions that depend on them.
        ConditionGenerator generator = new ConditionGenerator();
        switch( propertyGroup )
        {
            case "system.action":
                // This single condition drives three visibility actions, so all three LDAP fields
                // appear only while "logintype" equals "ldap".
                ConfigCondition ldapType = generator.createCondition().property( "logintype" ).equals().value("ldap");
                actions.add( generator.visibleActionFor( ldapType, "ldap.loginurl" ) );
                actions.add( generator.visibleActionFor( ldapType, "ldap.trustall" ) );
                actions.add( generator.visibleActionFor( ldapType, "ldap.default_domain" ) );
                actions.add( generator.enableActionFor(
                        generator.createCondition().property( "ldap.loginurl" ).contains().value( "ldaps://" ),
                        "ldap.trustall" ) );
                break;
        }
    }

    @Override
    public void addPropertiesTo( final @Nonnull Set<ConfigProperty> properties, final @Nonnull String group,
                                 final boolean advanced, final @Nonnull ConfigStructureSettings settings )
    {
        switch (group)
        {
            case "system.action":
                // The stored default is empty, and the processor's default URI is passed as an
                // additional argument to the helper.
                addTo( properties, "ldap.loginurl", "SimpleText", "", settings, LdapLoginProcessor.getDefaultUri() );
                // The default is the string "false", which Boolean.parseBoolean in testConnection
                // reads as false.
                addTo( properties, "ldap.trustall", "Boolean", "false", settings );
                addTo( properties, "ldap.default_domain", "SimpleText", "", settings );
                break;
        }
    }

    @Override
    public void validate( final @Nullable String currentGroup, final @Nonnull ArrayList<ConfigValidationMsg> messages,
                          final ArrayList<ConfigConditionAction> conditionActions,
                          final @Nonnull ConfigStructureSettings settings )
    {
        // Objects.equals tolerates a missing "logintype" value, which then simply skips
        // validation.
        if( "system.action".equals( currentGroup ) && Objects.equals( settings.getValue( "logintype" ), "ldap" ) )
        {
            String value = settings.getValue( "ldap.loginurl" );
            // A null or empty URL falls back to the processor's default URI, so a blank field is
            // still checked against a real address.
            if( value == null || value.isEmpty() )
            {
                value = LdapLoginProcessor.getDefaultUri();
            }
            testConnection( value, messages, settings );
        }
    }

    /**
     * Check if a string is a ldap url.
     *
     * @param url the url
     * @return true if is ldap url.
     */
    public static boolean isLdapUrl(String url) {
        return url != null && (url.startsWith("ldap://") || url.startsWith("ldaps://"));
    }

    /**
     * Test if a connection to the url can be opened.
     *
     * @param url      the ldap url
     * @param messages the error messages
     * @param settings the settings
     */
    private void testConnection( String url, ArrayList<ConfigValidationMsg> messages, ConfigStructureSettings settings )
    {
        // if not a ldap url add a validation message
        if( !isLdapUrl( url ) )
        {
            // The message is attached to the "ldap.loginurl" field, and the early return means no
            // connection is attempted for a malformed URL.
            messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                            translate( settings, "ldap.checkurl" ),
                                            "ldap.loginurl" ) );
            return;
        }

        try {
            // The processor is built with only the URL and the trust flag. If "ldap.trustall" is
            // unset, Boolean.parseBoolean(null) gives false.
            Hashtable<?, ?> environment = new LdapLoginProcessor( null, url,
                                                                  Boolean.parseBoolean( settings.getValue( "ldap.trustall" ) ), null ).createEnvironment();
            // Creating the context performs the actual connection attempt, and it is closed at
            // once because only success or failure matters.
            new InitialLdapContext( environment, null ).close();
        } catch( Exception e ) {
            // Any exception, including naming or TLS failures, becomes a readable validation
            // message on the URL field rather than escaping validate.
            messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, StringFunctions.getUserFriendlyErrorMessage( e ), "ldap.loginurl" ) );
        }
    }
}
