package com.inet.authentication.duopush;

import com.inet.authentication.LoginProcessor;
import com.inet.authentication.duopush.structure.DuoPushConfigProvider;
import com.inet.authentication.twofactor.api.TwoFactorProvider;
import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigValue;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.user.UserAccount;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * {@link TwoFactorProvider} implementation that performs Duo Push authentication via the Duo Security
 * Auth API (v2).
 *
 * Authentication flow:
 * -# The user enrolls in Duo Push by scanning a QR code / activation link (see {@link #createData(GUID)}).
 * -# After entering the username/password, {@link #preauthenticate(String)} calls the {@code /auth/v2/preauth}
 * endpoint. If Duo wants to challenge the user it initiates an asynchronous push via {@code /auth/v2/auth}
 * and returns a transaction ID ({@code txid}).
 * -# The client polls successive requests that call {@link #validateTwoFactorCode(String,String)}.
 * On each poll the server checks the txid against {@code /auth/v2/auth_status}.
 *  - Once Duo reports {@code allow} or {@code bypass} the user is successfully authenticated.
 *  - Any other result fails the authentication.
 *
 * All outgoing HTTPS requests to the Duo API are signed with HMAC-SHA1 using the integration key and
 * secret key.
 */
public class DuoPushTwoFactorProvider implements TwoFactorProvider
{

    /** Config value for the Duo integration key. */
    private static final ConfigValue<String> integrationKey = new ConfigValue<>( DuoPushConfigProvider.key );

    /** Config value for the Duo secret key. */
    private static final ConfigValue<String> secretKey = new ConfigValue<>( DuoPushConfigProvider.secret );

    /** Config value for the Duo API hostname. */
    private static final ConfigValue<String> apiHost = new ConfigValue<>( DuoPushConfigProvider.host );

    private static final I18nMessages messages = new I18nMessages( "com.inet.authentication.duopush.structure.i18n.ConfigStructure",
                                                           DuoPushTwoFactorProvider.class );

    @Override
    public @Nonnull String getExtensionName()
    {
        return "duopush";
    }

    @Override
    public String getDisplayName()
    {
        return "Duo Push";
    }

    /**
     * Availability depends only on the three settings being non-empty; the user account is not
     * consulted, so every user gets the same result.
     */
    @Override
    public boolean available( @Nonnull UserAccount userAccount )
    {
        return !StringFunctions.isEmpty( integrationKey.get() ) && !StringFunctions.isEmpty( secretKey.get() )
               && !StringFunctions.isEmpty( apiHost.get() );
    }

    /**
     * Enrolls the user with Duo by requesting an enrollment via the Duo {@code /auth/v2/enroll} endpoint.
     * The Duo API response (activation code, barcode, activation URL) is stored in the HTTP session for
     * later use by {@link #showCurrentSettings(UserAccount, String, boolean)}.
     *
     * @param guid the GUID of the user account being registered
     * @return the Duo user ID
     * @throws ClientMessageException if the enrollment fails
     */
    @Override
    public @Nullable String createData( GUID guid )
    {
        try
        {
            // Activation is requested for 15 * 60 = 900 seconds; all values are strings because
            // the parameter map is typed String to String.
            Map<String, Object> response = callApi( "POST", "/auth/v2/enroll", Map.of( //
                                                                                       "valid_secs",
                                                                                       String.valueOf( 15 * 60 ), "factor", "push",
                                                                                       "device", "auto" ) );
            Map<String, Object> enrollResponse = (Map<String, Object>)response.get( "response" );
            // showCurrentSettings and validateTwoFactorCode read this attribute back, so they must
            // run in the same HTTP session as this call.
            SessionStore.getHttpSession().setAttribute( "duopush.enroll", enrollResponse );
            // The push of an earlier login in this session must not answer the polls of this enrollment.
            SessionStore.getHttpSession().removeAttribute( "duopush.txid" );

            // The returned user_id is what later calls receive as keyProof.
            return (String)enrollResponse.get( "user_id" );
        }
        catch( ClientMessageException e )
        {
            // Rethrown as is so Duo's message is not rewrapped by the generic handler below.
            throw e;
        }
        catch( Throwable e )
        {
            LoginProcessor.LOGGER.debug( e );
            throw new ClientMessageException( StringFunctions.getUserFriendlyErrorMessage( e ) );
        }
    }

    /**
     * Renders the appropriate HTML based on whether the user is enrolling or authenticating.
     *
     * <ul>
     *   <li><b>Enrollment</b> – shows the activation QR code, manual activation code and activation
     *       link that the user needs to open in the Duo Mobile app.</li>
     *   <li><b>Authentication</b> – starts a Duo push via the preauth endpoint and displays a
     *       verification code (if the account is configured for verified push) or instructions to
     *       approve the push notification.</li>
     * </ul>
     *
     * @param userAccount the user account being authenticated
     * @param keyProof    the Duo user ID obtained from {@link #createData(GUID)}
     * @param newInitialization {@code true} for enrollment mode, {@code false} for authentication
     * @return HTML snippet to display in the login dialog
     * @throws ClientMessageException if a Duo API call fails
     */
    @Override
    public String showCurrentSettings( @Nonnull UserAccount userAccount, String keyProof, boolean newInitialization )
    {
        try
        {
            if( newInitialization )
            {
                // Relies on createData having stored the enrollment in this session; without it
                // enrollData is null and the failure surfaces through the catch below.
                Map<String, Object> enrollData = (Map<String, Object>)SessionStore.getHttpSession().getAttribute( "duopush.enroll" );
                String barcodeUrl = (String)enrollData.get( "activation_barcode" );
                String activationCode = (String)enrollData.get( "activation_code" );
                String activationUrl;
                if( activationCode.startsWith( "duo://" ) )
                {
                    activationUrl = activationCode;
                    activationCode = activationCode.substring( 6 );
                }
                else
                {
                    activationUrl = (String)enrollData.get( "activation_url" );
                }
                // The message texts are HTML-encoded before they are concatenated into the markup.
                String msg1 = StringFunctions.encodeHTML( messages.getMsg( "duopush.enroll.instructions1" ) );
                String msg2 = StringFunctions.encodeHTML( messages.getMsg( "duopush.enroll.instructions2" ) );
                String msg3 = StringFunctions.encodeHTML( messages.getMsg( "duopush.enroll.instructions3" ) );
                String msg4 = StringFunctions.encodeHTML( messages.getMsg( "duopush.enroll.instructions4" ) );

                StringBuilder html = new StringBuilder();
                html.append( "<center><strong><br>" ).append( msg1 ).append( "</strong><br><br><img src='" ) //
                    .append( barcodeUrl ).append( "'><br><br>" )//
                    .append( msg2 ).append( "<br><input type=\"text\" readonly style='width:100%;' value='" ) //
                    .append( activationCode ).append( "'><br><br>" ) //
                    .append( msg3 ).append( "<br>" )//
                    .append( "<a href='" ).append( activationUrl ).append("'>" ).append( msg4 ).append("</a>" )//
                    .append( "</center>" );
                return html.toString();
            }
            // The cached value has the form "html#millis", as written below; parts[0] is the HTML
            // and parts[1] the time it was stored.
            String cached = (String)SessionStore.getHttpSession().getAttribute( "duopush.responsecode" );
            if( cached != null )
            {
                String[] parts = cached.split( "#" );
                long timestamp = Long.parseLong( parts[1] );

                // Cache result for two minutes. After that we do a new authentication
                if( timestamp + 2 * 60 * 1000 < System.currentTimeMillis() )
                {
                    cached = null;
                }
                else
                {
                    cached = parts[0];
                }
            }
            // Preauth also runs again when no txid is in the session, for instance after an allow
            // or bypass result removed it, so a new push is started.
            if(cached == null || SessionStore.getHttpSession().getAttribute( "duopush.txid" ) == null)
            {
                cached = preauthenticate( keyProof );
                SessionStore.getHttpSession().setAttribute( "duopush.responsecode", cached + "#" + System.currentTimeMillis() );
            }
            return cached;
        }
        catch( Throwable e )
        {
            LoginProcessor.LOGGER.debug( e );
            throw new ClientMessageException( StringFunctions.getUserFriendlyErrorMessage( e ) );
        }
    }

    /**
     * Calls the Duo {@code /auth/v2/preauth} endpoint to check whether Duo should try to authenticate
     * this factor and to obtain a possible verification code.
     * If Duo requires an actual authentication challenge an asynchronous push is initiated via
     * {@code /auth/v2/auth}. The resulting transaction ID ({@code txid}) is stored in the HTTP session
     * for subsequent status polling.
     *
     * @param userId the Duo user ID
     * @return HTML with the instruction text and optional verification code
     * @throws Exception if the API call or the preauth check fails.
     * @throws ClientMessageException if a Duo error occurs
     */
    private String preauthenticate( @Nonnull String userId ) throws Exception
    {
        // client_supports_verified_push=1 allows Duo to return a verification_code, which is then
        // shown to the user.
        Map<String, Object> preauth = callApi( "POST", "/auth/v2/preauth",
                                               Map.of( "user_id", userId, "client_supports_verified_push", "1" ) );
        Map<String, Object> preauthResponse = (Map<String, Object>)preauth.get( "response" );
        String result = (String)preauthResponse.get( "result" );
        // Only this preauth's answer counts: an allow or bypass of an earlier one is dropped.
        SessionStore.getHttpSession().removeAttribute( "duopush.allowed" );
        // A missing result skips the checks and goes straight on to sending the push.
        if( result != null )
        {
            switch(result) {
                case "allow":
                case "bypass":
                    // No push is needed: without a txid, validateTwoFactorCode accepts the Duo
                    // user that this answer allowed.
                    SessionStore.getHttpSession().removeAttribute( "duopush.txid" );
                    SessionStore.getHttpSession().setAttribute( "duopush.allowed", userId );
                    return "<center><strong><br>2FA nicht erforderlich (Bypass/Allow)</strong></center>";

                case "auth":
                    // send push
                    break;

                case "deny":
                case "enroll":
                default:
                    // deny, enroll and any unknown result abort with Duo's own status message.
                    String statusMsg = (String)preauthResponse.get( "status_msg" );
                    throw new ClientMessageException( statusMsg );
            }
        }
        String verificationCode = (String)preauthResponse.get( "verification_code" );

        // A txid already issued by preauth is passed on to the auth call; otherwise the txid comes
        // from the auth response.
        String txid = (String)preauthResponse.get( "txid" );
        if( txid == null )
        {
            // async=1 makes Duo return a txid at once instead of waiting for the user's answer;
            // the outcome is then polled via auth_status.
            Map<String, Object> authResponse = callApi( "POST", "/auth/v2/auth",
                                                        Map.of( "user_id", userId, "factor", "push", "device", "auto", "async", "1" ) );
            txid = (String)((Map<String, Object>)authResponse.get( "response" )).get( "txid" );
            if( txid == null )
            {
                throw new ClientMessageException( "Duo auth: keine txid erhalten" );
            }
        }
        else
        {
            callApi( "POST", "/auth/v2/auth", Map.of( "user_id", userId, "txid", txid, "factor", "push", "device", "auto", "async", "1" ) );
        }

        // This is the txid that validateTwoFactorCode polls and that showCurrentSettings checks
        // before reusing its cached HTML.
        SessionStore.getHttpSession().setAttribute( "duopush.txid", txid );

        String msg1 = StringFunctions.encodeHTML( messages.getMsg( "duopush.auth.instructions1" ) );
        String msg = "<center><h3>" + msg1 + "</h3>";
        if( verificationCode != null )
        {
            msg += "<h1>" + verificationCode + "</h1>";
        }
        return msg + "</center>";
    }

    /**
     * Checks the authentication status of a pending Duo push transaction by calling the
     * {@code /auth/v2/auth_status} endpoint. Called repeatedly by the client while polling.
     *
     * Valid results from Duo:
     * <ul>
     *   <li>{@code allow} / {@code bypass} - user approved the push, authentication succeeded.</li>
     *   <li>{@code waiting} - transaction is still pending, return {@code false} to keep polling.</li>
     *   <li>{@code denied} / {@code deny} - push was denied or timed out.</li>
     * </ul>
     *
     * @param keyProof the Duo user ID
     * @param code     the verification code entered by the user (not used for push)
     * @return {@code true} if the user was authenticated; {@code false} if still waiting
     * @throws ClientMessageException if an API error occurs
     */
    @Override
    public boolean validateTwoFactorCode( String code, String keyProof )
    {
        try
        {
            // With no pending push transaction, the poll accepts the Duo user that preauth allowed
            // (a login's poll names no user), else it checks the enrollment status.
            String txid = (String)SessionStore.getHttpSession().getAttribute( "duopush.txid" );
            if(txid == null) {
                Object allowed = SessionStore.getHttpSession().getAttribute( "duopush.allowed" );
                if( allowed != null && ( keyProof == null || keyProof.equals( allowed ) ) ) {
                    return true;
                }
                Map<String, Object> enrollData = (Map<String, Object>)SessionStore.getHttpSession().getAttribute( "duopush.enroll" );
                // The response field of enroll_status is read directly as a status string.
                String enrollStatus = (String)callApi( "POST", "/auth/v2/enroll_status",
                                              Map.of( "user_id", keyProof, "activation_code", (String)enrollData.get( "activation_code" )) ).get( "response" );
                // "invalid", an unknown status and a null status all fall through to the final
                // failure.
                if(enrollStatus != null) {
                    switch(enrollStatus) {
                        case "success":
                            return true;
                        case "invalid":
                            break;
                        case "waiting":
                            return false;
                    }

                }
            }
            else {
                Map<String, Object> status = callApi( "GET", "/auth/v2/auth_status", Map.of( "txid", txid ) );
                Map<String, Object> authStatus = (Map<String, Object>)status.get( "response" );
                String result = (String)authStatus.get( "result" );
                // A null result, or a denial without status_msg, falls through to the generic
                // failure at the end.
                if( result != null )
                {
                    switch(result)
                    {
                        case "allow":     // Benutzer hat bestätigt
                        case "bypass":    // bypass-enrollment akzeptiert
                            return true;
                        case "waiting":   // Push läuft noch
                            return false;
                        case "denied":    // abgelehnt
                        case "deny":      // abgelehnt
                        default:
                            String statusMsg = (String)authStatus.get( "status_msg" );
                            if( statusMsg != null )
                            {
                                throw new ClientMessageException( statusMsg );
                            }
                            break;
                    }
                }
            }
        }
        catch( ClientMessageException e )
        {
            throw e;
        }
        catch( Throwable e )
        {
            LoginProcessor.LOGGER.debug( e );
            throw new ClientMessageException( StringFunctions.getUserFriendlyErrorMessage( e ) );
        }
        // Reached by every path that neither returned a result nor threw.
        throw new ClientMessageException( "Duo authentication failed" );
    }

    /**
     * Executes an authenticated request to the Duo API with the configured credentials.
     *
     * For {@code POST} requests the parameters are sent as form-encoded body; for all other methods
     * they are appended as query parameters in the URL. The request is signed using the HMAC-SHA1
     * canonicalization specified by Duo.
     *
     * @param method         HTTP method ({@code GET} or {@code POST})
     * @param path           the API path (e.g. {@code /auth/v2/preauth})
     * @param params         optional request parameters
     * @return the parsed JSON response as a {@link Map}
     * @throws Exception if the HTTP call fails or the API returns an error
     */
    private static @Nonnull Map<String, Object> callApi( @Nonnull String method, @Nonnull String path,
                                                         @Nullable Map<@Nonnull String, @Nonnull String> params ) throws Exception
    {
        return executeRequest( method, path, params, integrationKey.get(), secretKey.get(), apiHost.get() );
    }

    /**
     * Executes an authenticated request to the Duo API.
     *
     * @param method         HTTP method (typically {@code GET} or {@code POST})
     * @param path           the API path (e.g. {@code /auth/v2/preauth})
     * @param params         request parameters; for {@code POST} they form the body, otherwise they
     *                       form the query string. May be {@code null}.
     * @param integrationKey the Duo integration key
     * @param secretKey         the Duo secret key
     * @param apiHost        the Duo API hostname
     * @return the parsed JSON response as a {@link Map}
     * @throws ClientMessageException if the API returns a {@code FAIL} response
     * @throws Exception if the HTTP call fails or the API returns an error
     */
    public static @Nonnull Map<String, Object> executeRequest( @Nonnull String method, @Nonnull String path,
                                                               @Nullable Map<@Nonnull String, @Nonnull String> params, String integrationKey, String secretKey,
                                                               String apiHost ) throws Exception
    {
        HttpURLConnection conn = buildSignedConnection( method, path, params, integrationKey, secretKey, apiHost );
        try
        {

            // For HTTP error statuses getInputStream throws IOException, which is turned into a
            // message taken from the connection.
            HashMap<String, Object> result = (HashMap<String, Object>)new Json().fromJson( conn.getInputStream(), HashMap.class );
            // Duo wraps every response with stat; a FAIL stat carries the user-facing error in
            // message.
            if( "FAIL".equals( result.get( "stat" ) ) )
            {
                throw new ClientMessageException( (String)result.get( "message" ) );
            }
            return result;
        }
        catch( IOException e )
        {
            throw new ClientMessageException( StringFunctions.getUserFriendlyErrorMessage( conn ) );
        }
    }

    @SuppressFBWarnings(value={"URLCONNECTION_SSRF_FD"}, justification = "Only settings from administrator is used")
    private static HttpURLConnection buildSignedConnection( @Nonnull String method, @Nonnull String path,
                                                            @Nullable Map<@Nonnull String, @Nonnull String> params, String integrationKey,
                                                            String secretKey, String apiHost ) throws Exception
    {
        String urlStr = "https://" + apiHost + path;

        // The same date string is signed and sent as the Date header, and the two must match
        // exactly for the signature to verify.
        String date = DateTimeFormatter.RFC_1123_DATE_TIME.format( ZonedDateTime.now() );

        String paramString = "";
        if( params != null )
        {
            // The sorted, encoded parameter string is both signed and sent (as the body for POST,
            // as the query otherwise), so it must stay identical in both places; {txid="a b",
            // factor="push"} gives "factor=push&txid=a%20b".
            paramString = params.keySet().stream()//
                                .sorted()//
                                .map( key -> percentEncode( key ) + "=" + percentEncode( params.get( key ) ) )//
                                .collect( Collectors.joining( "&" ) );
            if( !"POST".equals( method ) )
            {
                urlStr += "?" + paramString;
            }
        }

        // The canonical form is date, method, lowercased host, path and parameters joined by
        // newlines, with no trailing newline; reordering these fields changes the signature.
        String canonical = date + "\n"//
                           + method + "\n"//
                           + apiHost.toLowerCase() + "\n"//
                           + path + "\n"//
                           + paramString;

        Mac mac = Mac.getInstance( "HmacSHA1" );
        mac.init( new SecretKeySpec( secretKey.getBytes( StandardCharsets.UTF_8 ), "HmacSHA1" ) );
        byte[] digest = mac.doFinal( canonical.getBytes( StandardCharsets.UTF_8 ) );

        // The credential is "integrationKey:hex" in Base64 as Basic auth; an HMAC-SHA1 digest is
        // 20 bytes, which gives 40 hex characters.
        String token = integrationKey + ":" + EncodingFunctions.toHexString( digest, digest.length );
        String auth = "Basic " + Base64.getEncoder().encodeToString( token.getBytes( StandardCharsets.UTF_8 ) );

        HttpURLConnection conn = (HttpURLConnection)new URL( urlStr ).openConnection();
        conn.setRequestMethod( method );
        conn.addRequestProperty( "Date", date );
        conn.addRequestProperty( "Authorization", auth );

        if( "POST".equals( method ) )
        {
            conn.addRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
            conn.setDoOutput( true );
            // The body is written and the stream closed here, before executeRequest reads the
            // response.
            try (OutputStream os = conn.getOutputStream();)
            {
                os.write( paramString.getBytes( StandardCharsets.UTF_8 ) );
            }
        }
        return conn;
    }

    /**
     * Converts URLEncoder's form encoding to RFC 3986 style as used in the signature.
     */
    private static @Nonnull String percentEncode( @Nonnull String s )
    {
        // "a b*~" becomes "a%20b%2A~"; replacing '+' is unambiguous because a literal '+' was
        // already encoded as %2B.
        return URLEncoder.encode( s, StandardCharsets.UTF_8 ).replace( "+", "%20" ).replace( "*", "%2A" ).replace( "%7E", "~" );
    }

}
