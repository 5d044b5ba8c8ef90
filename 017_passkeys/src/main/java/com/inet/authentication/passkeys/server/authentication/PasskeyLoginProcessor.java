/*
 * Runs the server side of passkey signup and login. requestLoginData answers the client's JSON
 * calls through transferClientLoginData, or forwards to the UI servlet. A credentials call stores
 * the signup user name in the session, which a later verify call in the same session reads. A
 * signup verify keeps the attestation as PasskeyData JSON in new LoginSettings. A login verify
 * finds the account by raw id and rebuilds the authenticator from that stored attestation. It then
 * validates the assertion with webauthn4j against the session's "passkeys.challenge". Success sets
 * pendingLoginId, which getLoginID reports.
 */
package com.inet.authentication.passkeys.server.authentication;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.RemoteLoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.authentication.passkeys.server.handler.PasskeyGetCredentialsRequest;
import com.inet.authentication.passkeys.server.handler.PasskeyGetCredentialsResponse;
import com.inet.authentication.passkeys.server.handler.PasskeySignupCredentialsResponse;
import com.inet.authentication.passkeys.server.handler.PasskeyVerifyCredentialsRequest;
import com.inet.http.ClientMessageException;
import com.inet.http.PluginDispatcherServlet;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.json.EncodedReader;
import com.inet.lib.json.Json;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.remote.gui.modules.login.LoginServlet;
import com.inet.shared.servlet.ProxyHttpServletRequest;
import com.inet.shared.servlet.ServletUtils;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;
import com.webauthn4j.WebAuthnManager;
import com.webauthn4j.authenticator.AuthenticatorImpl;
import com.webauthn4j.data.AuthenticationData;
import com.webauthn4j.data.AuthenticationParameters;
import com.webauthn4j.data.AuthenticationRequest;
import com.webauthn4j.data.RegistrationData;
import com.webauthn4j.data.RegistrationRequest;
import com.webauthn4j.data.client.Origin;
import com.webauthn4j.data.client.challenge.Challenge;
import com.webauthn4j.server.ServerProperty;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

public class PasskeyLoginProcessor extends RemoteLoginProcessor {

    /**
     * One manager is shared by all instances and created lazily by getWebAuthnManager.
     */
    private static WebAuthnManager webAuthnManager = null;

    /**
     * This id is reported by getLoginID. It is set only after a successful signup or assertion
     * check and stays null otherwise.
     */
    private String pendingLoginId;

    /**
     * These settings are assigned only during a signup verify for a credential no active account
     * has. createLoginSettings returns them, and they are null otherwise.
     */
    private LoginSettings loginSettings;

    /**
     * Create a new instance of {@link PasskeyLoginProcessor}
     * @param authenticationDescription the description of the authentication
     */
    protected PasskeyLoginProcessor(AuthenticationDescription authenticationDescription) {
        super(authenticationDescription);
        // Creating the shared manager is started on a common-pool thread. It may therefore already
        // exist when the first verify needs it.
        ForkJoinPool.commonPool().execute(PasskeyLoginProcessor::getWebAuthnManager);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void requestLoginData(HttpServletRequest request, HttpServletResponse response) {
        // Only application requests have their JSON calls handled. If a JSON answer was written
        // the method stops. Otherwise the status is set to 401 and the UI is still forwarded.
        if (LoginManager.isApplicationRequest(request)) {
            if (!transferClientLoginData(request, response)) {
                return;
            }
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        }
        try {
            // Forwarding failures are only logged, so the response may be left without content.
            PluginDispatcherServlet.forward("/login/passkeys/ui", request, response);
        } catch (ServletException | IOException e) {
            LOGGER.error(e);
        }
    }

    /**
     * Transfer Login Data from Client (if any present).
     *
     * @param request the HttpServletRequest
     * @param response the HttpServletResponse
     * @return false if client data was present in the request and a response was written, otherwise true
     */
    public boolean transferClientLoginData(HttpServletRequest request, HttpServletResponse response) {
        // The presence of a request parameter picks the handler. If both parameters are sent, the
        // credentials request wins.
        boolean isClientDataRequest =
                                    (request.getParameter("passkeys.credentials") != null);
        boolean isClientVerifyRequest =
                                      (request.getParameter("passkeys.verify") != null);
        Object responseObject = null;
        if (isClientDataRequest) {
            responseObject = handleCredentialsRequest(request, response);
        } else if (isClientVerifyRequest) {
            responseObject = handleVerifyRequest(request, response);
        }
        // A null result means no call was handled or the body parsed to null. The method then
        // returns true and the caller goes on to the UI.
        if (responseObject != null) {
            try {
                response.setStatus(HttpServletResponse.SC_OK);
                new Json().toJson(responseObject, response.getOutputStream());
            } catch (IOException ex) {
                LOGGER.error(ex);
                // Write failures reach the client as a ClientMessageException carrying the
                // exception's message.
                throw new ClientMessageException(ex.getMessage());
            }

            return false;
        }

        return true;
    }

    /**
     * Answers the client's request for credential options. For a signup the sent user name is stored in the session.
     *
     * @param request the HttpServletRequest
     * @param response the HttpServletResponse
     * @return the response for the client or null if the request contained no data
     */
    @SuppressFBWarnings(value = "TRUST_BOUNDARY_VIOLATION", justification = "We're storing the sent user name temporarily")
    private Object handleCredentialsRequest(HttpServletRequest request, HttpServletResponse response) {
        try {
            // The content type is set before the body is read, so it applies to the JSON written
            // later.
            response.setContentType("application/binary-json");
            EncodedReader reader = new EncodedReader(request.getInputStream());
            Json json = new Json();

            PasskeyGetCredentialsRequest credentialsRequest =
                                                     json.fromJson(reader, PasskeyGetCredentialsRequest.class);

            if (credentialsRequest == null) {
                return null;
            }

            // For a signup the user name is stored under "passkeys.username". handleVerifyRequest
            // reads it back when the registration result arrives.
            if (credentialsRequest.getIsSignup()) {
                String userName = credentialsRequest.getUserName();
                request.getSession().setAttribute("passkeys.username", userName);
                return PasskeySignupCredentialsResponse.from(request, userName);
            }

            return PasskeyGetCredentialsResponse.forLogin(request);
        } catch (Throwable ex) {
            LOGGER.error(ex);
            throw new ClientMessageException(ex.getMessage());
        }
    }

    /**
     * Parse the credentials and check if there is a valid account for this credential. If not, set the information so
     * that a new account can be created
     *
     * @return an {@link Object} that we send back to the client
     */
    private Object handleVerifyRequest(HttpServletRequest request, HttpServletResponse response) {
        try {
            response.setContentType("application/binary-json");
            Json json = new Json();
            EncodedReader reader = new EncodedReader(request.getInputStream());
            PasskeyVerifyCredentialsRequest verifyRequest =
                                                        json.fromJson(reader, PasskeyVerifyCredentialsRequest.class);
            if (verifyRequest == null) {
                return null;
            }

            boolean isSignUp = false;
            // The credential's raw id is used as the login id, both for the user lookup and inside
            // the stored LoginSettings.
            final String loginID = verifyRequest.getRawId();
            UserAccount existingUser = null;

            final String attestationObjectString = verifyRequest.getAttestationObject();
            final String clientDataJSONString = verifyRequest.getClientDataJSON();
            // A registration result carries both the attestation object and the client data. A
            // login assertion lacks the attestation, so this test separates signup from login.
            isSignUp = attestationObjectString != null && clientDataJSONString != null;

            if (isSignUp) {
                // The registration data is saved as PasskeyData JSON. verifyCredentials later
                // parses it to rebuild the authenticator.
                String attestationData = new Json().toJson(PasskeyData.from(clientDataJSONString, attestationObjectString));
                final String userName =
                                      (String)request.getSession()
                                                     .getAttribute("passkeys.username");
                // a credential that already belongs to an account must log in with a signed assertion
                if (UserManager.getInstance().findActiveUserAccount("passkeys", loginID) == null) {
                    // The settings are assigned before getOrCreateUserAccount runs, so
                    // createLoginSettings returns them if it is called meanwhile. If the
                    // credential already belongs to an active account, existingUser stays null and
                    // the signup ends on the login-page redirect without an error.
                    loginSettings = new LoginSettings("passkeys", loginID, attestationData, userName);
                    existingUser = getOrCreateUserAccount(loginID);
                }
            } else {
                // we expect the user to exist and want to log in
                existingUser = UserManager.getInstance().findActiveUserAccount("passkeys", loginID);
                // Only the first settings entry that isSameAccount matches to the login id is
                // checked. A failed check clears existingUser, which leads to the error path
                // below.
                if (existingUser != null) {
                    boolean userVerified = false;
                    for (LoginSettings settings : existingUser.getLoginSettings()) {
                        if (isSameAccount(loginID, null, settings)) {
                            userVerified = verifyCredentials(settings, verifyRequest);
                            if (!userVerified) {
                                existingUser = null;
                            }
                            break;
                        }
                    }
                }
            }

            String requestPage = ServletUtils.getRequestPage(request);
            Map<String, Object> responseJson = new HashMap<>();
            if (existingUser != null) {
                // Success on either path records the login id for getLoginID.
                pendingLoginId = loginID;
            } else {
                // On failure the client is sent back to the login page with the original page as a
                // parameter. For example, server part S, context "/app" and request page "p" give
                // S + "/app/login?RequestPage=" followed by the encoded "p".
                if (StringFunctions.isEmpty(requestPage)) {
                    requestPage = "";
                }

                String serverPort = String.valueOf(ProxyHttpServletRequest.getHttpServerPort(request));
                requestPage = serverPort + request.getContextPath() + "/login" + "?RequestPage="
                        + EncodingFunctions.encodeUrlParameter(requestPage);
                // Add an error message
                if (!isSignUp) {
                    // The invalid-credentials message is added only for a failed login, not for a
                    // refused signup.
                    responseJson.put("error", LoginServlet.MSG.getMsg("login.invalidCredentials"));
                }
            }
            // Both outcomes go through createRedirectURL, and an empty or null result is sent as
            // "".
            String redirectURL = ServletUtils.createRedirectURL(request, requestPage, null);

            responseJson.put("redirectURL", StringFunctions.isEmpty(redirectURL) ? "" : redirectURL);
            return responseJson;

        } catch (Throwable ex) {
            LOGGER.error(ex);
            throw new ClientMessageException(ex.getMessage());
        }
    }

    private static @Nonnull WebAuthnManager getWebAuthnManager() {
        // The manager is created on first use and kept for all later calls. It is the non-strict
        // variant from webauthn4j.
        if (webAuthnManager == null) {
            webAuthnManager = WebAuthnManager.createNonStrictWebAuthnManager();
        }

        return webAuthnManager;
    }

    private boolean verifyCredentials(LoginSettings loginSettings, PasskeyVerifyCredentialsRequest verifyRequest) {
        try {
            Json json = new Json();

            // The additional data is the PasskeyData JSON written during signup.
            PasskeyData passkeyOriginData = json.fromJson(loginSettings.getAdditionalData(), PasskeyData.class);

            final byte[] attestationObject = decodeBase64(passkeyOriginData.getAttestationObject());
            final byte[] clientDataJSON = decodeBase64(passkeyOriginData.getClientDataJSON());

            // The stored registration is parsed again to recover the credential's public key data.
            // The two null arguments leave the request's optional parts unset.
            final RegistrationRequest registrationRequest =
                                                          new RegistrationRequest(attestationObject,
                                                                                  clientDataJSON,
                                                                                  null,
                                                                                  null);

            WebAuthnManager localWebAuthnManager = getWebAuthnManager();
            RegistrationData registrationData = localWebAuthnManager.parse(registrationRequest);
            // The authenticator combines the stored attested credential data, the attestation
            // statement and the sign count recorded at registration.
            AuthenticatorImpl authenticator = new AuthenticatorImpl(registrationData.getAttestationObject()
                                                                                    .getAuthenticatorData()
                                                                                    .getAttestedCredentialData(),
                                                                    registrationData.getAttestationObject()
                                                                                    .getAttestationStatement(),
                                                                    registrationData.getAttestationObject()
                                                                                    .getAuthenticatorData()
                                                                                    .getSignCount());

            // server properties
            Origin origin = new Origin(ProxyHttpServletRequest.getHttpServerPort(SessionStore.getHttpServletRequest()).toString());
            // The origin comes from the current request held by SessionStore, and the relying
            // party id is the origin's host. The challenge lambda reads "passkeys.challenge" from
            // the session only when validation runs. An absent attribute throws there, and the
            // catch turns that into false.
            String rpId = origin.getHost();
            Challenge challenge =
                                () -> ((String)SessionStore.getHttpSession()
                                                                      .getAttribute("passkeys.challenge"))
                                                   .getBytes();
            ServerProperty serverProperty = new ServerProperty(origin, rpId, challenge, null);

            // expectations
            boolean userVerificationRequired = false;
            // User presence is required, but user verification is not.
            boolean userPresenceRequired = true;

            // All values use the standard Base64 decoder. Malformed input throws
            // IllegalArgumentException, which the catch turns into false.
            byte[] rawLoginId = decodeBase64(loginSettings.getLoginID());
            byte[] rawUserHandle = decodeBase64(verifyRequest.getUserHandle());
            byte[] rawClientDataJSON = decodeBase64(verifyRequest.getClientDataJSON());
            byte[] rawAuthenticatorData = decodeBase64(verifyRequest.getAuthenticatorData());
            byte[] rawSignature = decodeBase64(verifyRequest.getSignature());
            // The stored login id serves as the credential id and also as the only allowed
            // credential in the parameters below.
            final AuthenticationRequest authenticationRequest = new AuthenticationRequest(rawLoginId,
                                                                                          rawUserHandle,
                                                                                          rawAuthenticatorData,
                                                                                          rawClientDataJSON,
                                                                                          null,
                                                                                          rawSignature);

            final AuthenticationData authenticationData = localWebAuthnManager.parse(authenticationRequest);

            AuthenticationParameters authenticationParameters = new AuthenticationParameters(serverProperty,
                                                                                             authenticator,
                                                                                             Collections.singletonList(rawLoginId),
                                                                                             userVerificationRequired,
                                                                                             userPresenceRequired);

            // validate signals a failed check by throwing, so reaching the next line means the
            // assertion was accepted.
            localWebAuthnManager.validate(authenticationData, authenticationParameters);

            pendingLoginId = loginSettings.getLoginID();
            return true;
        } catch (Throwable ex) {
            LOGGER.error(ex);
            return false;
        }
    }

    private static byte[] decodeBase64(@Nullable String payload) {
        // A null payload yields null instead of an exception.
        return payload != null ? Base64.getDecoder().decode(payload) : null;
    }

    @Override
    public @Nonnull String getLoginSource() {
        // This is the same source name that the verify path uses for findActiveUserAccount.
        return "passkeys";
    }

    @Override
    public @Nullable String getLoginID() {
        // The value is null until handleVerifyRequest or verifyCredentials succeeds.
        return pendingLoginId;
    }

    @Override
    public boolean supportsRoles() {
        // Roles are not supported, which matches isWebUserInRole always returning false.
        return false;
    }

    @Override
    public boolean isWebUserInRole(String role) {
        return false;
    }

    @Override
    public @Nonnull LoginSettings createLoginSettings(String loginID) {
        // The result is the instance field assigned in the signup branch. It is null if that
        // branch did not run, despite the Nonnull annotation.
        return loginSettings;
    }

}
