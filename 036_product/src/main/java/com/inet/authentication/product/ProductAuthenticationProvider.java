/*
 * Supplies the "product" authentication provider: it creates a ProductLoginProcessor for each
 * authentication description and reports a fixed priority. It takes the display name and login
 * icon from the single registered ApplicationDescription. applySettings reduces incoming settings
 * to the userCanRegister entry.
 */
package com.inet.authentication.product;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.BasicAuthenticationProvider;
import com.inet.config.Configuration;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class ProductAuthenticationProvider extends BasicAuthenticationProvider implements AuthenticationProvider
{

    public ProductAuthenticationProvider()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LoginProcessor create( AuthenticationDescription description )
    {
        // A new processor is built on every call, so the login ID one processor records is never
        // shared with another description.
        return new ProductLoginProcessor( description );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPriority()
    {
        return 600;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayName( @Nullable HashMap<String, String> systemProperties )
    {
        ApplicationDescription description =
            ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class );
        // The name is the application name with " Login" appended, e.g. an application named
        // "Portal" yields "Portal Login"; systemProperties is not read here.
        return description.getApplicationName() + " Login";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String name()
    {
        return "product";
    }

    @Override
    @Nonnull
    public Map<String, String> applySettings( Map<String, String> settings, Configuration config )
    {
        // A fresh map is returned with userCanRegister as its only key; if the incoming settings
        // lack that key, it is still put, with a null value.
        Map<String, String> newSettings = new HashMap<>();
        newSettings.put( "userCanRegister", settings.get( "userCanRegister" ) );
        return newSettings;
    }

    /**
     * Extend the default description with the authentication icon of the application.
     *
     * @return the {@link AuthenticationDescription}.
     */
    @Override
    @Nonnull
    public AuthenticationDescription getAuthenticationDescription( HashMap<String, String> systemProperties,
                                                                   boolean isApplication, boolean isProxy )
    {
        ApplicationDescription description = ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class );
        URL authenticationIcon = description.getRemoteGuiInformation().getAuthenticationIconURL();
        // Without an icon URL, systemProperties is passed on unchanged, keeping any "icon" entry
        // it already had.
        if( authenticationIcon != null )
        {
            // The map is changed in place before the base call so that the description built by
            // the superclass sees the icon entry.
            systemProperties.put( "icon", authenticationIcon.toString() );
        }

        return super.getAuthenticationDescription( systemProperties, isApplication, isProxy );
    }

}
