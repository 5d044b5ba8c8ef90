/*
 * Provides the email second factor, keeping the code in the HTTP session instead of in the user's
 * stored setting data, which stays empty. showCurrentSettings creates or reuses a six-character
 * code, stores it as "code,creation time" under the session attribute "email.security.key", mails
 * it to every valid address of the user and returns HTML instructions. validateTwoFactorCode reads
 * the same attribute. It can therefore only succeed in a session where the code was shown earlier,
 * and only within 15 minutes of the code's creation.
 */
package com.inet.authentication.twofactor.server.email;

import com.inet.authentication.LoginProcessor;
import com.inet.authentication.twofactor.TwoFactorAuthenticationServerPlugin;
import com.inet.authentication.twofactor.api.TwoFactorProvider;
import com.inet.authentication.twofactor.server.totp.Base32;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.fields.EmailAddressHelper;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.mail.MessagingException;

import java.security.SecureRandom;
import java.util.List;

import javax.annotation.SuppressFBWarnings;

/**
 * Second factor implementation that sends a security code via email.
 */
public class EmailTwoFactorProvider implements TwoFactorProvider
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExtensionName()
    {
        return "email";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayName()
    {
        return TwoFactorAuthenticationServerPlugin.MSG.getMsg("twofactor.email.displayname");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean available( UserAccount user )
    {
        // Depends only on whether the user has an email address available, not on any stored
        // setting.
        return EmailAddressHelper.get().isAvailable( user.getID() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String createData( GUID id )
    {
        // Empty because the code is kept in the session, not in the setting data.
        return "";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressFBWarnings(value = "TRUST_BOUNDARY_VIOLATION" , justification = "data are save")
    public String showCurrentSettings( UserAccount user, String data, boolean editAllowed )
    {
        String mail = user.getValue( UsersAndGroups.FIELD_EMAIL );
        List<String> emails = EmailAddressHelper.get().getValidEmailAddressesFrom( mail );
        if( !emails.isEmpty() )
        {
            String key = (String)SessionStore.getHttpSession().getAttribute( "email.security.key" );
            if( key != null )
            {
                // stored as "<code>,<creation time>"; an existing code is reused for 2 minutes
                String[] values = key.split( "," );
                // Example: a code created at time 1,000,000 ms is reused until 1,120,000 ms; after
                // that a new one is made.
                if( Long.parseLong( values[1] ) + 1000 * 60 * 2 < System.currentTimeMillis() )
                {
                    key = null;
                }
                else
                {
                    key = values[0];
                }
            }
            if( key == null )
            {
                // Twenty random bytes are Base32 encoded, and the first six characters become the
                // code.
                byte[] entropy = new byte[20];
                new SecureRandom().nextBytes( entropy );
                key = Base32.encode( entropy ).substring( 0, 6 );
                // Only a new code writes the attribute, so a reused code keeps its creation time
                // and both the reuse and expiry windows count from that time.
                SessionStore.getHttpSession().setAttribute( "email.security.key", key + ',' + System.currentTimeMillis() );
            }
            try
            {
                // The mail is sent on every call, so showing the settings again resends the same
                // code while it is being reused.
                new EmailCodeMail( emails, user.getDisplayName(), key ).send();
            }
            catch( MessagingException e )
            {
                LoginProcessor.LOGGER.error( e );
                throw new ClientMessageException( TwoFactorAuthenticationServerPlugin.MSG.getMsg( "twofactor.email.error.sending" ) );
            }
            // Each translated text and the addresses are HTML-encoded; only the b and br tags
            // added here are markup. Several addresses are shown joined by semicolons.
            StringBuilder message = new StringBuilder( StringFunctions.encodeHTML( TwoFactorAuthenticationServerPlugin.MSG.getMsg( "twofactor.email.instructions1" ), false ) );
            message.append( ' ' );
            message.append( "<b>" );
            message.append( StringFunctions.encodeHTML( String.join( ";", emails ), false ) );
            message.append( "</b>" );
            message.append( "<br><br>" );
            message.append( StringFunctions.encodeHTML( TwoFactorAuthenticationServerPlugin.MSG.getMsg( "twofactor.email.instructions2" ), false ) );
            message.append( ' ' );
            message.append( "<b>" );
            message.append( StringFunctions.encodeHTML( EmailCodeMail.getSender(), false ) );
            message.append( "</b>" );
            message.append( "<br>" );
            message.append( StringFunctions.encodeHTML( TwoFactorAuthenticationServerPlugin.MSG.getMsg( "twofactor.email.instructions3" ), false ) );
            return message.toString();
        }
        throw new ClientMessageException( TwoFactorAuthenticationServerPlugin.MSG.getMsg( "twofactor.email.error.nomailaddress" ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean validateTwoFactorCode( String code, String data )
    {
        String key = (String)SessionStore.getHttpSession().getAttribute( "email.security.key" );
        if( key == null )
        {
            return false;
        }
        String[] values = key.split( "," );
        key = values[0];
        // Example: a code created at time 0 is accepted up to 900,000 ms later, independent of the
        // shorter reuse window used when the code is shown.
        if( Long.parseLong( values[1] ) + 1000L * 60 * 15 < System.currentTimeMillis() )
        {
            return false;
        }
        // Case is ignored, so "ab12cd" matches a stored "AB12CD".
        return key != null && key.equalsIgnoreCase( code );
    }
}
