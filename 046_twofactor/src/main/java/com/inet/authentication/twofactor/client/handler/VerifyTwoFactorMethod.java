/*
 * Verifies the code entered at login for one of the session account's settings. On success it
 * marks the session with "Login.TwoFactor" and removes the account id that the other handlers
 * read. On failure it tells every LoginListener, starts a throttle window if one of them set
 * Retry-After, and writes a security log entry.
 */
package com.inet.authentication.twofactor.client.handler;

import com.inet.authentication.LoginListener;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.authentication.twofactor.server.internal.TwoFactorManagerImpl;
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
 * Service method to verify a entered mfa code.
 *
 */
public class VerifyTwoFactorMethod extends ServiceMethod<VerifyTwoFactorRequest, VerifyTwoFactorResponse>
{

  @Override
  public VerifyTwoFactorResponse invoke( final @Nonnull HttpServletRequest request, final @Nonnull HttpServletResponse response,
                                         final VerifyTwoFactorRequest requestBody )
    throws IOException
  {
    HttpSession session = request.getSession();
    final GUID accountId = (GUID)session.getAttribute( "AccontID.TwoFactor");
    // no code is checked before the time that a listener's Retry-After has set
    Long retryAfter = (Long)session.getAttribute( "RetryAfter.TwoFactor" );
    // While the throttle window is open, validateSetting is not called at all, so even a correct
    // code counts as a failure and runs the failure path again.
    boolean valid = ( retryAfter == null || retryAfter <= System.currentTimeMillis() )
                    && TwoFactorManagerImpl.getInstance().validateSetting( accountId,
                                                       requestBody.getProviderID(),
                                                       requestBody.getCode() );

    if (valid)
    {
      session.setAttribute( "Login.TwoFactor", "true" );
      // After this removal, handlers that read "AccontID.TwoFactor" find no account, so the step
      // cannot be repeated in the same session.
      session.removeAttribute( "AccontID.TwoFactor" );
    }
    else
    {
      String userId = LoginManager.getLoginProcessor( session ).getLoginID();
      for (LoginListener listener : DynamicExtensionManager.getInstance().get( LoginListener.class ))
      {
        try
        {
          // Each listener has its own try block, and Throwable is caught so that one failing
          // listener does not keep the rest from being told.
          listener.userLoginFailed( userId, request, response );
        }
        catch (Throwable e)
        {
          LoginProcessor.LOGGER.error( e );
        }
      }
      // a listener that sets Retry-After requests throttling
      if (response.getHeader( "Retry-After" ) != null)
      {
        // The header is read as seconds; for example, "30" stores the current time plus 30000 ms,
        // and codes sent before then are rejected.
        session.setAttribute( "RetryAfter.TwoFactor", System.currentTimeMillis() + 1000 * Long.parseLong( response.getHeader( "Retry-After" ) ) );
        response.sendError( 429, "Too Many Requests" );
      }
      // Without a login id, the listeners are still told but no security event is written.
      if (userId != null)
      {
        SecurityEventLog.LoginFailed.log( userId );
      }
    }
    return new VerifyTwoFactorResponse( valid );
  }

  @Override
  public String getMethodName()
  {
    return "twofactor.verifytwofactor";
  }

  @Override
  public short getMethodType()
  {
    return 1;
  }

}
