/*
 * Runs an OpenID Connect authorization-code login for one authentication description and turns the
 * returned claims into a login ID, roles and user account data. requestLoginData creates a random
 * state and registers this instance under it in a static map shared by all instances, remembering
 * the HTTP session and the return URL, and then redirects the browser to the provider. On the
 * callback, findByRequest finds the instance by state and carries its session attributes over.
 * transferClientLoginData exchanges the code for tokens, reads claims from the ID token or the
 * userinfo endpoint and hands them to applyClaims. applyClaims fills loginID, subject and roles,
 * and updateUserAccount syncs the display name, profile fields, avatar and an extra login for the
 * subject; loginWithAccessToken reuses the userinfo path for a token the client supplies.
 */
package com.inet.authentication.oauth2.internal;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.LoginRoles;
import com.inet.authentication.RemoteLoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.authentication.oauth2.api.OAuthException;
import com.inet.authentication.oauth2.api.OAuthServerDescription;
import com.inet.cache.MemoryStoreMap;
import com.inet.error.ErrorCode;
import com.inet.http.error.ServletErrorHandler;
import com.inet.http.security.TrustAllTrustManager;
import com.inet.id.GUID;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.image.UserAvatar;
import com.inet.shared.servlet.ProxyHttpServletRequest;
import com.inet.shared.servlet.ServletUtils;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

/**
 * Process the login via openid and jwt token.
 */
public class OpenIdLoginProcessor extends RemoteLoginProcessor implements LoginRoles
{

    /**
     * Pending logins keyed by their random state value, shared by all instances so that the
     * callback request can reach the processor that started the redirect.
     */
    private static final MemoryStoreMap<String, OpenIdLoginProcessor> loginsByState = new MemoryStoreMap<>();

    static
    {
        // Entries time out after 15 * 60, so a state whose login is not finished in that time is
        // no longer found by findByRequest or transferClientLoginData.
        loginsByState.setTimeout( 15 * 60, false );
    }

    /**
     * Claim names that can contain the roles of the user, checked in this order
     */
    private static final String[] roleAttributeNames =
        {"roles", "groups", "role", "group"};

    /**
     * Its name forms the callback path /login/<name>, and its display name opens every login error
     * message.
     */
    private final AuthenticationDescription authenticationDescription;

    /**
     * Supplies the provider-specific authorization URL, token request, userinfo connection, login
     * source name and display name format.
     */
    private final OAuthServerDescription serverDescription;

    /**
     * Taken from unique_name, else sub, else login, else id; it stays null when none is present,
     * and callers treat null as a failed login.
     */
    private String loginID;

    /**
     * Set only when unique_name supplied the login ID; it then holds the sub claim so that
     * updateUserAccount can add it as a second login.
     */
    private String subject;

    /**
     * Built by the server description from the email and names, and used as the display name of
     * every LoginSettings that createLoginSettings returns.
     */
    private String loginDisplayName;

    /**
     * Browser address used to continue after login; it always contains a '#'.
     */
    private String returnURL;

    /**
     * Roles from the first entry of roleAttributeNames whose claim is a collection or a string;
     * getRoles replaces null with an empty set.
     */
    private Set<String> roles;

    /**
     * Lower-case copy of roles, built on the first isWebUserInRole call and not rebuilt
     * afterwards.
     */
    private Set<String> lowerCaseRoles;

    /**
     * Session of the request that started the login; findByRequest copies its attributes into the
     * callback session, and the field is cleared after the token exchange.
     */
    private HttpSession session;

    /**
     * Create a new processor
     *
     * @param authenticationDescription the description of the server
     * @param serverDescription the server access handler
     */
    public OpenIdLoginProcessor( AuthenticationDescription authenticationDescription,
                                 OAuthServerDescription serverDescription )
    {
        super( authenticationDescription );
        this.authenticationDescription = authenticationDescription;
        this.serverDescription = serverDescription;
    }

    /**
     * Any request carrying a state parameter ends here in an OAuthException; application requests
     * get a bare 401; every other request starts a new login by registering a fresh state and
     * redirecting to the provider.
     */
    @Override
    @SuppressFBWarnings(value = "UNVALIDATED_REDIRECT", justification="Redirect to known url. No user input possible.")
    public void requestLoginData( HttpServletRequest request, HttpServletResponse response )
    {
        String returnedState = request.getParameter( "state" );
        if( returnedState != null )
        {
            LOGGER.debug( "Calling URL: " + request.getRequestURL() + "?" + request.getQueryString() );
            LOGGER.debug( "Session: " + request.getSession( false ) );

            String error = request.getParameter( "error" );
            String errorDescription = request.getParameter( "error_description" );
            StringBuilder msg = new StringBuilder( "Login failed for " + authenticationDescription.getDisplayName() );
            boolean hasError = false;
            if( !StringFunctions.isEmpty( error ) )
            {
                msg.append( "\nerror: " ).append( error );
                hasError = true;
            }
            if( !StringFunctions.isEmpty( errorDescription ) )
            {
                msg.append( "\ndescription: " ).append( errorDescription );
                hasError = true;
            }
            // With neither error nor error_description present, the message adds a hint about
            // cookies and starting from the start page instead.
            if( !hasError )
            {
                msg.append( "\n\nEnable cookies or try to login directly from the start page." );
            }
            throw new OAuthException( msg.toString() );
        }
        if( LoginManager.isApplicationRequest( request ) )
        {
            // override default behavior, return 401 on application request instead of a redirect
            response.setStatus( HttpServletResponse.SC_UNAUTHORIZED );
            return;
        }

        // store the current location to continue after authentication
        String currentPath = ServletUtils.getRequestPage( request );
        // Falls back to the raw request URI when ServletUtils finds no page for the request.
        if( currentPath == null )
        {
            currentPath = request.getRequestURI();
        }
        String url = ServletUtils.createRedirectURL( request, currentPath );
        // A URL with no fragment gets an empty one, e.g. .../page becomes .../page#.
        if( !url.contains( "#" ) )
        {
            url = url + "#";
        }
        returnURL = url;

        // Callback address handed to the provider: server and port, context path, then /login/ and
        // the description name; transferClientLoginData builds the same string again for the token
        // request.
        String redirectURL = ProxyHttpServletRequest.getHttpServerPort( request ) + request.getContextPath() + "/login/"
            + authenticationDescription.getName();

        // 130 random bits written in base 32 (5 bits per digit) give a state of at most 26
        // characters.
        String state = new BigInteger( 130, new SecureRandom() ).toString( 32 );
        // getSession() creates a session when none exists; it is kept so that a callback arriving
        // in another session can inherit its attributes.
        session = request.getSession();
        // Registered before the redirect, so the callback can find this instance by state.
        loginsByState.put( state, this );
        String authenticationURL = serverDescription.getAuthenticationURL( authenticationDescription, redirectURL, state );

        try
        {
            if( LOGGER.isDebug() )
            {
                LOGGER.debug( "Redirect to oauth server: " + authenticationURL );
            }
            response.sendRedirect( authenticationURL );
        }
        catch( IOException e )
        {
            // The IOException from sendRedirect is passed on through ErrorCode.throwAny.
            ErrorCode.throwAny( e );
        }
    }

    /**
     * Find the instance that know the state variable within the request query.
     *
     * @param request the current login request
     * @return the processor that handle the specific login service, null if unknown
     */
    @Nullable
    @SuppressFBWarnings( value = "TRUST_BOUNDARY_VIOLATION", justification = "no trust mix" )
    public static OpenIdLoginProcessor findByRequest( HttpServletRequest request )
    {
        String state = request.getParameter( "state" );
        if( state == null )
        {
            return null;
        }
        OpenIdLoginProcessor loginProcessor = loginsByState.get( state );
        // An unknown or expired state gives null.
        if( loginProcessor == null )
        {
            return loginProcessor;
        }
        HttpSession currentSession = request.getSession();
        // When the callback comes in a different session from the one that started the login,
        // every attribute of the old session is copied into the current one and replaces any
        // attribute with the same name.
        if( currentSession != loginProcessor.session )
        {
            loginProcessor.session.getAttributeNames();
            Enumeration attNames = loginProcessor.session.getAttributeNames();
            while( attNames.hasMoreElements() )
            {
                String attName = (String)attNames.nextElement();
                currentSession.setAttribute( attName, loginProcessor.session.getAttribute( attName ) );
            }
        }
        return loginProcessor;
    }

    /**
     * Handles the provider callback. When both code and state are present and the state is known,
     * it posts the token request, applies the claims and writes the response itself, returning
     * false. It returns true when code or state is missing or the state is unknown, and in that
     * case it writes nothing.
     */
    @Override
    @SuppressFBWarnings(value = {"UNVALIDATED_REDIRECT","URLCONNECTION_SSRF_FD"}, justification = "Validation occur in ServletUtils.createRedirectURL")
    public boolean transferClientLoginData( HttpServletRequest request, HttpServletResponse response )
    {
        String code = request.getParameter( "code" );
        String state = request.getParameter( "state" );
        if( code != null && state != null )
        {
            OpenIdLoginProcessor loginProcessor = loginsByState.get( state );
            if( loginProcessor == null )
            {
                LOGGER.debug( "State " + state + " does not match any expected state" );
                return true;
            }
            String responseString = null;
            try
            {
                String tokenURL = serverDescription.getTokenURL( authenticationDescription );
                URLConnection con = new URL( tokenURL ).openConnection();
                // When the description's flag is set, TrustAllTrustManager is applied to the
                // connection before anything is sent.
                if( serverDescription.isTrustAllCerificates( authenticationDescription ) )
                {
                    TrustAllTrustManager.trustAllCerticates( con, true );
                }
                // Enabling output makes the connection send the token data as a request body,
                // which for HTTP turns the request into a POST.
                con.setDoOutput( true );
                con.addRequestProperty( "Accept", "application/json" );
                String redirectURL = ProxyHttpServletRequest.getHttpServerPort( request ) + request.getContextPath() + "/login/"
                    + authenticationDescription.getName();

                // The token body is built from the same callback URL and the received code.
                String parameters = serverDescription.getTokenData( authenticationDescription, redirectURL, code );
                try(OutputStream os =  con.getOutputStream())
                {
                    os.write( parameters.getBytes( StandardCharsets.UTF_8));
                }
                // A failing HTTP status makes getInputStream throw; the error body is read instead
                // so that throwOnError can report the provider's message, and the IOException is
                // rethrown only when there is no error body.
                try(InputStream is = con.getInputStream())
                {
                    responseString = IOFunctions.readString( is, StandardCharsets.UTF_8 );
                }
                catch(IOException e)
                {
                    try(InputStream errorStream = ((HttpURLConnection)con).getErrorStream())
                    {
                        if(errorStream != null)
                        {
                            responseString = IOFunctions.readString( errorStream, StandardCharsets.UTF_8 );
                        }
                        else
                        {
                            throw e;
                        }
                    }
                }

                // Extra data collected by the parser for each value, passed to throwOnError.
                HashMap<Object, Map<String, String>> properties = new HashMap<>();
                Json json = new Json();
                HashMap<Object, Object> result = json.fromJson( responseString, HashMap.class, properties , null);

                if(LOGGER.isDebug())
                {
                    // the response contains the tokens, so only its keys are logged
                    LOGGER.debug( "Token response keys: " + ( result != null ? result.keySet() : null ) );
                }
                // Stops with OAuthException before any token is read when the response reports an
                // error.
                throwOnError( result, properties );

                HashMap<Object, Object> userInfo = null;
                // Claims come from the ID token payload when one is returned; otherwise the access
                // token is sent to the userinfo endpoint.
                String idToken = (String)result.get("id_token");
                if(idToken != null)
                {
                    userInfo = parseIdToken( idToken);
                }
                else
                {
                    userInfo = loadUserInfo((String)result.get("access_token"));
                }
                // Fills loginID, subject and roles on this processor and updates the linked
                // account.
                applyClaims(userInfo);

                // The state is removed after one exchange so it cannot be used again, and the
                // session reference is dropped.
                loginsByState.remove( state );
                session = null;
                if( loginID != null )
                {
                    // A 200 HTML page with a zero-delay meta refresh sends the browser on to the
                    // saved return URL.
                    response.setStatus( HttpServletResponse.SC_OK );
                    response.setContentType( "text/html; charset=utf-8" );
                    response.getOutputStream()
                            .write( ("<html><head><meta http-equiv=\"refresh\" content=\"0; URL='" + loginProcessor.returnURL + "'\"/></head></html>")
                                    .getBytes( StandardCharsets.UTF_8 ) );
                }
                else
                {
                    // When no identifier claim was found, the failure is logged and the browser is
                    // sent to the plain /login page.
                    LOGGER.error( "Login is failing without an error on URL: " + tokenURL );
                    response.sendRedirect( ProxyHttpServletRequest.getHttpServerPort( request ) + request.getContextPath() + "/login" );
                }
                return false;
            }
            catch( Throwable e )
            {
                // Any failure, OAuthException included, is logged at debug level together with the
                // raw response if one was read, and is rendered as an error page; false tells the
                // caller the response is written.
                if( responseString != null )
                {
                    LOGGER.debug( responseString );
                }
                LOGGER.debug( e );
                ServletErrorHandler.sendErrorPage( request, response, e );
                return false;
            }
        }
        return true;
    }

    /**
     * Transfer a access token that was provided by the client.
     *
     * @param accessToken a access token for this login
     */
    public void loginWithAccessToken( String accessToken )
    {
        try
        {
            // A null token is ignored, and failures are only logged, so callers learn of success
            // by checking getLoginID for a non-null value.
            if(accessToken == null)
            {
                return;
            }

            HashMap<Object, Object> userInfo = loadUserInfo( accessToken );
            applyClaims( userInfo );
            if(loginID == null)
            {
                LOGGER.error( "Login failed for access token: " + userInfo );
            }
        }
        catch( Throwable  e )
        {
            LOGGER.debug( e );
        }
    }

    /**
     * Decodes the payload, which is the part between the first and second dot: for "aaa.bbb.ccc"
     * the dots are at 3 and 7, so "bbb" is base64url-decoded and parsed as JSON. A null token, a
     * token starting with a dot, or one with fewer than two dots gives null.
     */
    @Nullable
    private static HashMap<Object, Object> parseIdToken( @Nullable String idToken )
    {
        if( idToken != null )
        {
            int firstDot = idToken.indexOf(  '.');
            int secondDot = idToken.indexOf(  '.', firstDot + 1 );
            if(firstDot > 0 && secondDot > 0)
            {
                // the parts of a JWT are base64url encoded
                byte[] data = Base64.getUrlDecoder().decode( idToken.substring(firstDot+1, secondDot) );
                if(LOGGER.isDebug())
                {
                    LOGGER.debug( "JWT token: " + new String( data, StandardCharsets.UTF_8) );
                }
                return new Json().fromJson( data, HashMap.class );
            }
        }

        return null;
    }


    /**
     * Reads claims through the connection from the server description. It returns null when the
     * token is null or the description gives no connection, and it reads error bodies the same way
     * as the token response.
     */
    @Nullable
    private HashMap<Object, Object> loadUserInfo( String accessToken ) throws IOException
    {
        if(accessToken == null)
        {
            return null;
        }
        URLConnection con = serverDescription.getDataConnection( authenticationDescription, accessToken );
        if(con != null)
        {
            if( serverDescription.isTrustAllCerificates( authenticationDescription ) )
            {
                TrustAllTrustManager.trustAllCerticates( con, true );
            }
            con.addRequestProperty( "Accept", "application/json" );
            String responseString;
            try(InputStream is = con.getInputStream())
            {
                responseString = IOFunctions.readString( is, StandardCharsets.UTF_8 );
            }
            catch(IOException e)
            {
                try(InputStream errorStream = ((HttpURLConnection)con).getErrorStream())
                {
                    if(errorStream != null)
                    {
                        responseString = IOFunctions.readString( errorStream, StandardCharsets.UTF_8 );
                    }
                    else
                    {
                        throw e;
                    }
                }
            }
            if(LOGGER.isDebug())
            {
                LOGGER.debug( "Userinfo response: " + responseString );
            }

            HashMap<Object, Map<String, String>> properties = new HashMap<>();
            Json json = new Json();
            HashMap<Object, Object> result = json.fromJson( responseString, HashMap.class, properties , null);
            throwOnError( result, properties );
            // The parser stores properties keyed by the parsed value; when the picture value has a
            // data entry, that entry is parsed again as JSON and its url is stored as avatar_url.
            Map<String, String> pictureProperties = properties.get( result.get( "picture" ) );
            if(pictureProperties != null)
            {
                String data = pictureProperties.get( "data" );
                if(data != null)
                {
                    pictureProperties = json.fromJson( data, HashMap.class, properties , null);
                    if(pictureProperties != null)
                    {
                        result.put( "avatar_url", pictureProperties.get( "url" ) );
                    }
                }
            }

            return result;
        }
        return null;
    }

    /**
     * Parse the claims and update the user account if necessary.
     *
     * @param userInfo the claims from the idtoken or userinfo resource
     */
    private void applyClaims( HashMap<?, ?> userInfo )
    {
        // With no claims the method returns early, and loginID, subject and roles keep their
        // earlier values.
        if(userInfo == null)
        {
            return;
        }

        // first unique_name
        loginID = (String)userInfo.get( "unique_name" );
        // When unique_name gives the login ID, sub is kept apart as the subject.
        if(loginID != null)
        {
            // then subject
            subject = (String)userInfo.get( "sub" );
        }
        else
        {
            // first subject
            loginID = (String)userInfo.get( "sub" );
        }

        // login and id go through asString, so a numeric id such as 42 gives the login ID "42".
        if(loginID == null)
        {
            loginID = asString( userInfo.get( "login" ) );
            if(loginID == null)
            {
                loginID = asString( userInfo.get( "id" ) );
            }
        }
        String email = asString( userInfo.get( "email" ) );
        String firstName = asString( userInfo.get( "given_name" ) );
        String lastName = asString( userInfo.get( "family_name" ) );
        String avatar = asString( userInfo.get( "picture" ) );
        if(avatar == null)
        {
            avatar = asString( userInfo.get( "avatar_url" ) );
        }
        // Only when neither given_name nor family_name is present is name split at its last space:
        // "A B C" gives first name "A B" and last name "C", and a single word becomes the last
        // name only.
        if(firstName == null && lastName == null)
        {
            String fullname = asString( userInfo.get( "name" ) );
            if( !StringFunctions.isEmpty(fullname) )
            {
                int offset = fullname.lastIndexOf( ' ' );
                if( offset >= 0 )
                {
                    firstName = fullname.substring( 0, offset ).trim();
                    lastName = fullname.substring( offset ).trim();
                }
                else
                {
                    lastName = fullname;
                }
            }
        }
        // The first role claim holding a collection or a string wins, and values of any other type
        // are skipped; if none matches, roles keeps its earlier value.
        for( String roleAttributeName : roleAttributeNames )
        {
            Object rolesObject = userInfo.get( roleAttributeName );

            if(rolesObject instanceof Collection )
            {
                // A collection is copied into a new set, while a single string becomes a
                // one-element set.
                roles = new HashSet( (Collection)rolesObject );
                break;
            }
            if(rolesObject instanceof String )
            {
                roles = Collections.singleton( (String)rolesObject );
                break;
            }
        }

        if(loginID != null)
        {
            // if we have an id, update the user account
            updateUserAccount(email, firstName, lastName, avatar);
        }
    }

    /**
     * Store the required values to the single user account.
     *
     * @param email the email of the user
     * @param firstName the users first name
     * @param lastName the users last name
     * @param avatarURL the url to the avatar
     */
    @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "URL come form login server" )
    private void updateUserAccount( String email, String firstName, String lastName, String avatarURL )
    {
        // Computed before the account check, so createLoginSettings uses it even when no account
        // is linked.
        loginDisplayName = serverDescription.getLoginDisplayName(email,  firstName, lastName, null );

        // With no linked account, nothing beyond the display name is stored.
        GUID accountID = getUserAccountID();
        if( accountID == null )
        {
            return;
        }
        UserManager userManager = UserManager.getInstance();

        // update the display name of the existing login settings if it has changed
        if(loginDisplayName != null)
        {
            // Only the first login setting that matches loginID is looked at, and it is replaced
            // only when its display name differs.
            Iterator<LoginSettings> iter = userManager.getUserAccount( accountID ).getLoginSettings().iterator();
            while( iter.hasNext() )
            {
                LoginSettings singleLoginSettings = iter.next();
                if( isSameAccount( loginID, null, singleLoginSettings ) )
                {
                    // name must be updated
                    if( !Objects.equals(loginDisplayName, singleLoginSettings.getDisplayName() ) )
                    {
                        LoginSettings newLoginSettings = createLoginSettings( loginID );
                        userManager.updateLoginSettings( accountID, Arrays.asList( newLoginSettings ),
                                                                    Arrays.asList( singleLoginSettings ) );
                    }
                    break;
                }
            }
        }

        // Profile fields, avatar and the subject login are written only for a new user; an
        // existing user gets only the display name update above.
        if( !isNewUser() )
        {
            return;
        }
        // Only non-null values are put, so a missing claim leaves the stored field as it is.
        MutableUserData userData = new MutableUserData();
        if( email != null )
        {
            userData.put( UsersAndGroups.FIELD_EMAIL, email );
        }
        if( firstName != null )
        {
            userData.put( UsersAndGroups.FIELD_FIRSTNAME, firstName );
        }
        if( lastName != null )
        {
            userData.put( UsersAndGroups.FIELD_LASTNAME, lastName );
        }
        userManager.updateUserData( accountID, userData );

        // we have an avatar, so store it
        if( avatarURL != null )
        {
            // The avatar is downloaded from the claim URL, scaled by UserAvatar and stored as
            // binary data under the avatar key.
            try (InputStream inputStream = new URL(avatarURL).openStream())
            {
                byte[] scaledUserImage = UserAvatar.createScaledUserImage( inputStream, 300,
                                                                           300, 0, 0 );
                userManager.storeBinaryData( accountID, UserAvatar.BINARYKEY_USERAVATAR,
                                             new FastByteArrayInputStream( scaledUserImage ),
                                             scaledUserImage.length );
            }
            catch( Exception x )
            {
                // just log. The avatar is not an essential part
                LOGGER.debug( x );
            }
        }
        // When unique_name became the login ID and sub differs from it, sub is added as another
        // login for the same account and no existing login is removed.
        if( subject != null && !subject.equals( loginID ) )
        {
            LoginSettings newLoginSettings = createLoginSettings( subject );
            userManager.updateLoginSettings( accountID, Arrays.asList( newLoginSettings ), Collections.emptyList() );
        }

    }

    @Override
    @Nonnull
    public LoginSettings createLoginSettings( String login )
    {
        // Each login setting carries this processor's login source, the given login, null as the
        // third argument and the current display name.
        return new LoginSettings( getLoginSource(), login, null, loginDisplayName );
    }

    /**
     * The message is the first value found in this order: error_description, then error (or its
     * message entry when error is a map that has one), then message. error_uri is appended on a
     * new line, e.g. {"error":"invalid_grant","error_uri":"u"} throws "invalid_grant\nu".
     */
    private void throwOnError( HashMap<Object, Object> response, HashMap<Object, Map<String, String>> properties )
    {
        Object error = response.get( "error_description" );
        if(error == null)
        {
            error = response.get( "error" );
            if(error instanceof Map)
            {
                Object msg = ((Map)error).get( "message" );
                if(msg != null)
                {
                    error = String.valueOf( msg );
                }
            }
        }
        if(error == null)
        {
            error = response.get( "message" );
        }
        if(error == null)
        {
            error = response.get( "error" );
        }
        if(error != null )
        {
            String errorUri = (String)response.get( "error_uri" );
            if(errorUri != null )
            {
                error = error + "\n" + errorUri;
            }
            throw new OAuthException( error.toString() );
        }
    }

    private static String asString( Object obj )
    {
        // Turns numbers and other non-string claim values into text with toString, and keeps null
        // as null.
        return obj == null ? null : obj.toString();
    }

    @Override
    @Nonnull
    public String getLoginSource()
    {
        // The server description's name, e.g. "openid" for OpenIdServerDescription, marks which
        // provider a login belongs to.
        return serverDescription.name();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public String getLoginID()
    {
        return loginID;
    }

    @Override
    public boolean isWebUserInRole( String role )
    {
        // Role checks ignore case: a role claim "Admin" matches a request for "ADMIN".
        if(lowerCaseRoles == null)
        {
            lowerCaseRoles = new HashSet<>(  );
            for( String r : getRoles() )
            {
                lowerCaseRoles.add( r.toLowerCase() );
            }

        }
        return lowerCaseRoles.contains( role.toLowerCase() );
    }

    @Nonnull
    @Override
    public Set<String> getRoles()
    {
        if(roles == null)
        {
            // When no role claim was seen, an empty set is created so callers never receive null.
            roles = new HashSet<>(  );
        }
        return roles;
    }
}
