package com.inet.remote.gui.modules.login;

import com.inet.classloader.I18nMessages;

/**
 * Host stand-in: the host's login page; the plugins use its messages.
 */
public class LoginServlet
{

    /**
     * The messages of the login page.
     */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.remote.gui.modules.login.i18n.LanguageResources", LoginServlet.class );
}
