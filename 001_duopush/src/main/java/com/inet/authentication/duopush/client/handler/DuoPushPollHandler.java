/*
 * Answers the client's Duo Push polling call from session state alone, since the request carries
 * no data. The user id is read from the enrollment map stored in the HTTP session and passed to
 * the two factor provider's validation, whose boolean outcome is wrapped in a polling response
 * with a matching status.
 */
package com.inet.authentication.duopush.client.handler;

import com.inet.authentication.duopush.DuoPushTwoFactorProvider;
import com.inet.http.servlet.SessionStore;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Do DuoPush session polling.
 */
public class DuoPushPollHandler extends ServiceMethod<Void, DuoPushPollingResponse> {

    @Override
    public String getMethodName() {
        return "duopush.poll";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    public DuoPushPollingResponse handlePoll( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Void pollingRequest ) {
        String userID = null;
        HttpSession httpSession = SessionStore.getHttpSession();
        Object enrollment = httpSession.getAttribute( "duopush.enroll" );
        // The enrollment attribute is used only when it is a Map; a missing attribute, any other
        // type or a missing user_id leaves userID null, and null is still passed on to the
        // validation.
        if (enrollment instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, ?> map = (Map<String, ?>) enrollment;
            Object userIdValue = map.get( "user_id" );
            if (userIdValue != null) {
                // String.valueOf also accepts non-string ids, so a numeric 42 becomes "42".
                userID = String.valueOf( userIdValue );
            }
        }
        DuoPushTwoFactorProvider duoPushTwoFactorProvider = new DuoPushTwoFactorProvider();
        // The code argument is always null here; only the user id from the session is supplied.
        boolean result = duoPushTwoFactorProvider.validateTwoFactorCode( null, userID );

        DuoPushPollingResponse pollingResponse = new DuoPushPollingResponse();
        pollingResponse.setSuccess( result );
        // A false result is reported as WAITING, not as an error status.
        pollingResponse.setStatus( result ? "SUCCESS" : "WAITING" );

        return pollingResponse;
    }

    @Override
    public DuoPushPollingResponse invoke( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Void requestData ) throws IOException {
        return handlePoll( request, response, requestData );
    }
}
