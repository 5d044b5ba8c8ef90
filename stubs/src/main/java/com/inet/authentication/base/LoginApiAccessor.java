package com.inet.authentication.base;

import com.inet.classloader.I18nMessages;

/**
 * Host stand-in: what the login module of the host offers to plugins.
 */
public class LoginApiAccessor
{

    /**
     * The messages of the login (names of login methods, login errors).
     */
    public static final I18nMessages I18N = new I18nMessages( "com.inet.authentication.base.i18n.LanguageResources", LoginApiAccessor.class );
}
