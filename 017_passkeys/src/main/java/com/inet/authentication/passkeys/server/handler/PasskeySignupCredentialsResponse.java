package com.inet.authentication.passkeys.server.handler;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;
import com.inet.id.GUID;
import com.inet.shared.servlet.ProxyHttpServletRequest;

import jakarta.servlet.http.HttpServletRequest;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.annotation.SuppressFBWarnings;

/**
 * Response data for the sign-up ceremony
 */
@JsonData
public class PasskeySignupCredentialsResponse {

    /**
     * Serves two shapes: type plus alg for pubKeyCredParams, or type plus id for
     * excludeCredentials.
     */
    @JsonData
    public static class CredentialParam {
        private String type;
        /**
         * An int is never null, so parameters built from an id still carry alg 0.
         */
        @JsonExcludeNull
        private int alg;
        @JsonExcludeNull
        private String id;

        private CredentialParam() {

        }

        /**
         * Create the default credential parameter.
         * 
         * @param algorithm the algorithm
         * @return the credential parameter
         */
        public static CredentialParam from(int algorithm) {
            CredentialParam param = new CredentialParam();
            param.type = "public-key";
            param.alg = algorithm;
            return param;
        }

        /**
         * Create a credential parameter for a credential id.
         * 
         * @param id the credential id
         * @return the credential parameter
         */
        public static CredentialParam from(String id) {
            CredentialParam param = new CredentialParam();
            param.type = "public-key";
            param.id = id;
            return param;
        }
    }

    @JsonData
    public static class WebauthnUser {
        @JsonExcludeNull
        private String displayName;
        private String name;
        private GUID id;

        private WebauthnUser() {

        }

        /**
         * Create a user with a new id for the given username.
         * 
         * @param username the user name of the user
         * @return the user
         */
        public static WebauthnUser from(String username) {
            WebauthnUser user = new WebauthnUser();
            // A fresh random id on every call, so repeating sign-up for one username yields a
            // different user id each time.
            user.id = GUID.generateNew();
            user.name = username;
            user.displayName = username;
            return user;
        }
    }

    private String challenge;

    /**
     * The list order is the preference order offered to the authenticator, ES256 first.
     */
    private List<CredentialParam> pubKeyCredParams = List.of(CredentialParam.from(-7), CredentialParam.from(-257)); // ES256 and RS256

    private WebauthnUser user;
    private Map<String, String> rp; // RPIdentity

    /**
     * Never set by from(), so it stays null and is left out.
     */
    @JsonExcludeNull
    private List<CredentialParam> excludeCredentials;

    private PasskeySignupCredentialsResponse() {

    }

    /**
     * Create the data for a sign-up ceremony.
     * 
     * @param request the current http request
     * @param username the name of the user
     * @return the data
     * @throws MalformedURLException if the server URL of the request is not valid
     */
    @SuppressFBWarnings(value = "TRUST_BOUNDARY_VIOLATION", justification = "Setting the challenge in the session. It is created internally.")
    public static PasskeySignupCredentialsResponse from(HttpServletRequest request, String username) throws MalformedURLException {

        PasskeySignupCredentialsResponse response = new PasskeySignupCredentialsResponse();
        URL url = new URL(ProxyHttpServletRequest.getHttpServerPort(request).toString());
        // Name and id are both the request host, matching the rpId that forLogin derives. If they
        // differed, credentials registered here would not be offered at login.
        response.rp = Map.of("name", url.getHost(), "id", url.getHost());
        response.challenge = GUID.generateNew().toString();
        // Shares the session key with forLogin, so starting a sign-up discards any pending login
        // challenge in the same session.
        request.getSession().setAttribute("passkeys.challenge", response.challenge);
        response.user = WebauthnUser.from(username);
        return response;
    }

}
