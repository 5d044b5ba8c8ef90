package com.inet.authentication.passkeys.server.handler;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.shared.servlet.ProxyHttpServletRequest;

import jakarta.servlet.http.HttpServletRequest;

import java.net.MalformedURLException;
import java.net.URL;

import javax.annotation.SuppressFBWarnings;

/**
 * Response data for getting the passkey credentials
 */
@JsonData
public class PasskeyGetCredentialsResponse {

    private String challenge;
    private String rpId;

    private PasskeyGetCredentialsResponse() { // hidden
    }

    /**
     * Creates a new response for a login attempt.
     * 
     * @param request the current http request
     * @return the response
     * @throws MalformedURLException if the server URL of the request is not valid
     */
    @SuppressFBWarnings(value = "TRUST_BOUNDARY_VIOLATION", justification = "Setting the challenge in the session. It is created internally.")
    public static PasskeyGetCredentialsResponse forLogin(HttpServletRequest request) throws MalformedURLException {

        PasskeyGetCredentialsResponse response = new PasskeyGetCredentialsResponse();
        // Only the host is kept. Scheme, port and path are dropped, so the same host on different
        // ports shares one rpId. An unparsable server URL raises MalformedURLException.
        response.rpId = new URL(ProxyHttpServletRequest.getHttpServerPort(request).toString()).getHost();
        response.challenge = GUID.generateNew().toString();
        // One challenge slot per session, shared with sign-up under the same key. Each call
        // replaces any earlier pending challenge.
        request.getSession().setAttribute("passkeys.challenge", response.challenge);
        return response;
    }
}
