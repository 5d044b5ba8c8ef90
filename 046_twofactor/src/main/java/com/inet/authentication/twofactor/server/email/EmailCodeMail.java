/*
 * Supplies the parts of a plain-text mail that carries a security code. BaseEmail asks this class
 * for the logger, subject, body, recipients and mime subtype. The subject and body are filled from
 * message templates with the application title, the user's display name and the code. Recipients
 * are kept as strings and are only turned into addresses when the mail asks for them.
 */
package com.inet.authentication.twofactor.server.email;

import com.inet.authentication.LoginProcessor;
import com.inet.authentication.twofactor.TwoFactorAuthenticationServerPlugin;
import com.inet.logging.Logger;
import com.inet.mail.api.BaseEmail;
import com.inet.plugin.ApplicationDescription;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.InternetAddress;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Email form for security code.
 */
public class EmailCodeMail extends BaseEmail
{

    /**
     * Order is kept: the address array returned for sending lists the recipients in this same
     * order.
     */
    @Nonnull
    private List<String> recipients;

    private String code;

    private String displayName;

    /**
     * @param recipients the email addresses to send to
     * @param displayName the display name of the user
     * @param code the security code
     */
    public EmailCodeMail( @Nonnull List<String> recipients, String displayName, String code )
    {
        this.recipients = recipients;
        this.displayName = displayName;
        this.code = code;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Logger getLogger()
    {
        return LoginProcessor.LOGGER;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getMessage() throws MessagingException
    {
        return TwoFactorAuthenticationServerPlugin.MSG.getMsg( "twofactor.email.message", displayName, code, ApplicationDescription.get().getRemoteGuiInformation().getTitle() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getSubject() throws MessagingException
    {
        return TwoFactorAuthenticationServerPlugin.MSG.getMsg( "twofactor.email.subject", ApplicationDescription.get().getRemoteGuiInformation().getTitle() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected InternetAddress[] getTo() throws MessagingException
    {
        int size = recipients.size();
        InternetAddress[] address = new InternetAddress[size];
        for( int i = 0; i < size; i++ )
        {
            // Each entry is parsed here, so a malformed address makes this throw an
            // AddressException, which is a MessagingException, at send time rather than in the
            // constructor.
            address[i] = new InternetAddress( recipients.get( i ) );
        }
        return address;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getMessageMime() throws MessagingException
    {
        return "plain";
    }

    /**
     * Get the used sender.
     *
     * @return the sender
     */
    public static String getSender()
    {
        // String.valueOf turns a null property value into the text "null" instead of returning
        // null.
        return String.valueOf( PROPERTY_SENDER.get() );
    }
}
