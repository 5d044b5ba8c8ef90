/*
 * Checks a submitted second-factor code for the account whose GUID the session holds under
 * "AccontID.TwoFactor", the id ServerTwoFactorManager.check stores before forwarding to the
 * two-factor pages. A valid code sets the session attribute "Login.TwoFactor", which makes later
 * check calls pass at once. A failed or throttled attempt notifies every LoginListener, may turn
 * the reply into a 429 with a session-wide wait, and logs a security event. The reply carries only
 * the boolean result.
 */
package com.inet.authentication.twofactor.client.handler;

import com.inet.authentication.LoginListener;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.authentication.twofactor.server.internal.ServerTwoFactorManager;
import com.inet.id.GUID;
import com.inet.logging.SecurityEventLog;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Verify the two-factor-authentication
 */
public class VerifyTwoFactorMethod
    extends ServiceMethod<VerifyTwoFactorRequest, VerifyTwoFactorResponse>
{

    /**
     * {@inheritDoc}
     */
    @Override
    public VerifyTwoFactorResponse invoke( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp,
                                           VerifyTwoFactorRequest request )
        throws IOException
    {
        HttpSession session = req.getSession();
        GUID id = (GUID)session.getAttribute( "AccontID.TwoFactor" );
        ServerTwoFactorManager manager = ServerTwoFactorManager.getInstance();
        // No code is checked before the time that a listener's Retry-After has set.
        Long retryAfter = (Long)session.getAttribute( "RetryAfter.TwoFactor" );
        // Short-circuits while a stored wait time lies in the future: validateCode is not called,
        // ok stays false and the failure branch runs again, so listeners are notified once more.
        // For example, a wait stored as T+30000 rejects a request at T+10000 without looking at
        // the code.
        boolean ok = ( retryAfter == null || retryAfter <= System.currentTimeMillis() )
                     && manager.validateCode( id, request.getProviderID(), request.getCode() );
        if( ok )
        {
            // Any non-null value here is enough, because check tests only for presence.
            session.setAttribute( "Login.TwoFactor", "true" );
            // Clears the pending account id once the second factor is confirmed.
            session.removeAttribute( "AccontID.TwoFactor" );
        }
        else
        {
            // The login id may be null; the security-event log below is skipped in that case.
            String user = LoginManager.getLoginProcessor( session ).getLoginID();
            for( LoginListener listener : DynamicExtensionManager.getInstance().get( LoginListener.class ) )
            {
                // A throwing listener is logged and does not stop the remaining listeners or the
                // reply.
                try
                {
                    listener.userLoginFailed( user, req, resp );
                }
                catch( Throwable e )
                {
                    LoginProcessor.LOGGER.error( e );
                }
            }
            // A listener may set Retry-After (seconds) to throttle. The reply then becomes a 429 error,
            // while a false result is still returned, and until then no code of this session is checked.
            if( resp.getHeader( "Retry-After" ) != null )
            {
                // Converts the header's seconds into an absolute millisecond deadline, e.g. "30"
                // at time T stores T+30000, which the check above compares with the current time.
                session.setAttribute( "RetryAfter.TwoFactor", System.currentTimeMillis() + 1000 * Long.parseLong( resp.getHeader( "Retry-After" ) ) );
                resp.sendError( 429, "Too Many Requests" );
            }

            if( user != null )
            {
                SecurityEventLog.LoginFailed.log( user );
            }
        }
        // Returns false even when the reply has already been sent as a 429 error.
        return new VerifyTwoFactorResponse( ok );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "twofactor.verifytwofactor";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getMethodType()
    {
        return 1;
    }

}
