package com.inet.mail.api;

import java.util.Date;
import java.util.Properties;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.Logger;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/**
 * Host stand-in: an e-mail that a plugin sends through the SMTP server of the configuration (jakarta.mail).
 * <p>
 * Configuration keys (from the start-up file): {@code mail.smtp.host} (default 127.0.0.1), {@code mail.smtp.port}
 * (default 25), {@code mail.smtp.user} and {@code mail.smtp.password} (login, if the server needs one),
 * {@code mail.smtp.starttls} ({@code true} to switch to TLS), {@code mail.sender} (the sender address).
 */
public abstract class BaseEmail
{

    /**
     * The sender address of the e-mails.
     */
    public static final ConfigValue<String> PROPERTY_SENDER = new ConfigValue<>( new ConfigKey( "mail.sender", "security@localhost", String.class ) );

    /**
     * Returns the logger for this e-mail.
     * @return the logger
     */
    protected abstract Logger getLogger();

    /**
     * Returns the text of the e-mail.
     * @return the text
     * @throws MessagingException if the text can't be made
     */
    protected abstract String getMessage() throws MessagingException;

    /**
     * Returns the subject.
     * @return the subject
     * @throws MessagingException if the subject can't be made
     */
    protected abstract String getSubject() throws MessagingException;

    /**
     * Returns the recipients.
     * @return the addresses
     * @throws MessagingException if an address is not valid
     */
    protected abstract InternetAddress[] getTo() throws MessagingException;

    /**
     * Returns the kind of text: {@code plain} or {@code html}.
     * @return the MIME subtype of the text
     * @throws MessagingException if it can't be told
     */
    protected String getMessageMime() throws MessagingException
    {
        return "plain";
    }

    /**
     * Sends the e-mail.
     * @throws MessagingException if the e-mail can't be sent
     */
    public void send() throws MessagingException
    {
        Configuration config = ConfigurationManager.getInstance().getCurrent();
        Properties props = new Properties();
        props.setProperty( "mail.smtp.host", value( config, "mail.smtp.host", "127.0.0.1" ) );
        props.setProperty( "mail.smtp.port", value( config, "mail.smtp.port", "25" ) );
        props.setProperty( "mail.smtp.starttls.enable", value( config, "mail.smtp.starttls", "false" ) );
        props.setProperty( "mail.smtp.connectiontimeout", "10000" );
        props.setProperty( "mail.smtp.timeout", "10000" );
        String user = value( config, "mail.smtp.user", "" );
        props.setProperty( "mail.smtp.auth", Boolean.toString( !user.isEmpty() ) );
        Session session = Session.getInstance( props );

        MimeMessage message = new MimeMessage( session );
        message.setFrom( new InternetAddress( PROPERTY_SENDER.get() ) );
        message.setRecipients( Message.RecipientType.TO, getTo() );
        message.setSubject( getSubject(), "UTF-8" );
        message.setText( getMessage(), "UTF-8", getMessageMime() );
        message.setSentDate( new Date() );
        if( user.isEmpty() )
        {
            Transport.send( message );
        }
        else
        {
            Transport.send( message, user, value( config, "mail.smtp.password", "" ) );
        }
        Logger logger = getLogger();
        if( logger != null && logger.isDebug() )
        {
            logger.debug( "E-mail \"" + message.getSubject() + "\" sent" );
        }
    }

    /**
     * Returns a value of the configuration.
     * @param config the configuration
     * @param key the key
     * @param defaultValue the value if the configuration has none
     * @return the value
     */
    private static String value( Configuration config, String key, String defaultValue )
    {
        String value = config.get( key );
        return StringFunctions.isEmpty( value ) ? defaultValue : value.trim();
    }
}
