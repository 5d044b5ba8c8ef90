/*
 * Runs a browser OAuth login. requestLoginData saves the page to return to, builds the callback
 * URI and a random state, and redirects to the provider's authorization URL. On the callback,
 * transferClientLoginData checks the code and state and posts to the token URL. It reads the
 * identity from the id_token payload or, without one, from a user-data request in fetchUserData.
 * The fields requestPage, redirectURI and state carry the flow from the redirect to the callback
 * on the same instance and are cleared after a successful login. updateUserAccount then syncs the
 * login display name and, for new users only, fills email, names and avatar.
 */
package com.inet.authentication.oauth2.internal;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.RemoteLoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.authentication.oauth2.api.OAuthException;
import com.inet.authentication.oauth2.api.OAuthServerDescription;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * User login processor for OAuth
 */
public class OAuthLoginProcessor extends RemoteLoginProcessor
{

    /**
     * Passed to the superclass and to every serverDescription call, so the provider reads its
     * settings for this configured login.
     */
    private final AuthenticationDescription authenticationDescription;

    /**
     * Supplies provider-specific behaviour: authorization and token URLs, token request body,
     * user-data connection, certificate handling and display-name formatting.
     */
    private final OAuthServerDescription serverDescription;

    /**
     * Null until a callback yields an identity; returned by getLoginID and matched against the
     * account's login settings.
     */
    private String loginID;

    /**
     * Set in updateUserAccount and read by createLoginSettings, so createLoginSettings gives a
     * null display name before any login has run.
     */
    private String displayName;

    /**
     * Page to return to after login, kept from the redirect until a successful callback clears it.
     */
    private String requestPage;

    /**
     * Built in requestLoginData and passed again to getTokenData, so the token request carries the
     * same callback URI as the authorization request.
     */
    private String redirectURI;

    /**
     * Random value sent with the redirect; a callback is accepted only when its "state" parameter
     * equals it.
     */
    private String state;

    /**
     * Create a Processor.
     * @param authenticationDescription the authenticationDescription
     * @param serverDescription the server description
     */
    public OAuthLoginProcessor( AuthenticationDescription authenticationDescription, OAuthServerDescription serverDescription )
    {
        super( authenticationDescription );
        this.authenticationDescription = authenticationDescription;
        this.serverDescription = serverDescription;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void requestLoginData( HttpServletRequest request, HttpServletResponse response )
    {
        // Application requests get a bare 401 with no redirect, and the flow fields stay
        // unchanged.
        if( LoginManager.isApplicationRequest( request ) )
        {
            response.setStatus( HttpServletResponse.SC_UNAUTHORIZED );
            return;
        }

        // Priority is a page still saved from an earlier unfinished attempt, then the RequestPage
        // parameter, then the current request URI.
        if( requestPage == null )
        {
            requestPage = request.getParameter( "RequestPage" );
        }
        if( requestPage == null )
        {
            requestPage = request.getRequestURI();
        }
        // a page of another server gives the start page of this server
        requestPage = ServletUtils.createRedirectURL( request, requestPage );
        // Ensures the target contains a '#': ".../start" becomes ".../start#", while ".../start#x"
        // stays as it is.
        if( !requestPage.contains( "#" ) )
        {
            requestPage = requestPage + '#';
        }

        // The callback URI is the value from getHttpServerPort, then the context path, then
        // "/login/" and the description's name.
        redirectURI = ProxyHttpServletRequest.getHttpServerPort( request ) + request.getContextPath() + "/login/" + authenticationDescription.getName();
        // 130 random bits in base 32 give at most 26 characters. A new redirect overwrites the
        // previous state, so only the latest callback can match.
        state = new BigInteger( 130, new SecureRandom() ).toString( 32 );
        String redirectURL = serverDescription.getAuthenticationURL( authenticationDescription, redirectURI, state );
        try
        {
            response.sendRedirect( redirectURL );
        }
        catch( IOException e )
        {
            // A failed redirect is not swallowed; the IOException goes to ErrorCode.throwAny.
            ErrorCode.throwAny( e );
        }
    }

    /**
     * Returns true only when the request is not a matching callback. Every handled callback
     * returns false after a redirect or error page has been written.
     */
    @Override
    public boolean transferClientLoginData( HttpServletRequest request, HttpServletResponse response )
    {
        String code = request.getParameter( "code" );
        String requestState = request.getParameter( "state" );
        // A missing code, missing state or mismatched state skips the whole exchange and leaves
        // the response untouched. After a success the state is null, so a repeated callback no
        // longer matches.
        if( code != null && requestState != null && Objects.equals( requestState, state ) )
        {
            String responseString = null;
            String urlString = null;
            try
            {
                urlString = serverDescription.getTokenURL( authenticationDescription );
                URL url = new URL( urlString );
                URLConnection connection = url.openConnection();
                // Certificate handling is set per configuration before any data is sent.
                if( serverDescription.isTrustAllCerificates( authenticationDescription ) )
                {
                    TrustAllTrustManager.trustAllCerticates( connection, true );
                }
                // Enabling output makes the request a POST whose body is the token data from
                // getTokenData.
                connection.setDoOutput( true );
                connection.addRequestProperty( "Accept", "application/json" );
                String data = serverDescription.getTokenData( authenticationDescription, redirectURI, code );
                try( OutputStream out = connection.getOutputStream() )
                {
                    out.write( data.getBytes( StandardCharsets.UTF_8 ) );
                }

                // An HTTP error status makes getInputStream throw, so the error body is read
                // instead and provider error JSON still reaches checkErrorResponse. Without an
                // error stream the original exception is rethrown.
                try( InputStream in = connection.getInputStream() )
                {
                    responseString = IOFunctions.readString( in, StandardCharsets.UTF_8 );
                }
                catch( IOException ioe )
                {
                    try( InputStream es = ( (HttpURLConnection)connection ).getErrorStream() )
                    {
                        if( es != null )
                            responseString = IOFunctions.readString( es, StandardCharsets.UTF_8 );
                        else
                            throw ioe;
                    }
                }

                // Nested JSON objects are reached through jsonData using the value stored for them
                // in the result map, as checkErrorResponse and fetchUserData do.
                Json json = new Json();
                HashMap<Object, Map<String, String>> jsonData = new HashMap<>();
                HashMap<?, ?> result = json.fromJson( responseString, HashMap.class, jsonData, null );
                // Throws OAuthException for an error response; the catch below turns it into an
                // error page.
                checkErrorResponse( result, jsonData );

                String email = null;
                String firstName = null;
                String lastName = null;
                String avatarURL = null;
                String idToken = (String)result.get( "id_token" );
                if( idToken != null )
                {
                    // Takes the middle of the dot-separated token, e.g. "aaa.bbb.ccc" gives "bbb",
                    // then base64url-decodes it as JSON claims. firstDot > 0 also rejects an empty
                    // first part.
                    int firstDot = idToken.indexOf( '.' );
                    int secondDot = firstDot > 0 ? idToken.indexOf( '.', firstDot + 1 ) : -1;
                    if( firstDot > 0 && secondDot > 0 )
                    {
                        byte[] userInfo = Base64.getUrlDecoder().decode( idToken.substring( firstDot + 1, secondDot ) );
                        HashMap<?, ?> user = json.fromJson( new FastByteArrayInputStream( userInfo ), HashMap.class );
                        // "unique_name" is preferred; "sub" is used only when it is absent.
                        loginID = (String)user.get( "unique_name" );
                        if( loginID == null )
                        {
                            loginID = (String)user.get( "sub" );
                        }
                        email = toStringOrNull( user.get( "email" ) );
                        firstName = toStringOrNull( user.get( "given_name" ) );
                        lastName = toStringOrNull( user.get( "family_name" ) );
                        avatarURL = toStringOrNull( user.get( "picture" ) );
                    }
                }
                else
                {
                    // Without an id_token, the access token fetches user data. A null result means
                    // the provider has no data connection.
                    HashMap<?, ?> jsonUserData = fetchUserData( result );
                    if( jsonUserData != null )
                    {
                        // "login" is preferred over "id" for the login ID.
                        loginID = toStringOrNull( jsonUserData.get( "login" ) );
                        if( loginID == null )
                        {
                            loginID = toStringOrNull( jsonUserData.get( "id" ) );
                        }
                        email = toStringOrNull( jsonUserData.get( "email" ) );
                        avatarURL = toStringOrNull( jsonUserData.get( "avatar_url" ) );
                        String name = toStringOrNull( jsonUserData.get( "name" ) );
                        if( !StringFunctions.isEmpty( name ) )
                        {
                            // Splits at the last space: "Ada Mary King" gives first name "Ada
                            // Mary" and last name "King". A single word becomes only the last
                            // name.
                            int lastSpace = name.lastIndexOf( ' ' );
                            if( lastSpace >= 0 )
                            {
                                firstName = name.substring( 0, lastSpace ).trim();
                                lastName = name.substring( lastSpace ).trim();
                            }
                            else
                            {
                                lastName = name;
                            }
                        }
                    }
                }

                // Clearing the flow fields after the redirect means the same code and state cannot
                // complete a second login.
                if( loginID != null )
                {
                    updateUserAccount( email, firstName, lastName, avatarURL );

                    response.sendRedirect( requestPage );

                    requestPage = null;
                    redirectURI = null;
                    state = null;
                }
                else
                {
                    // No error was reported but no identity was found: log the token URL and send
                    // the browser back to the login page, keeping the flow fields.
                    LOGGER.error( "Login is failing without an error on URL: " + urlString );
                    response.sendRedirect( ProxyHttpServletRequest.getHttpServerPort( request ) + request.getContextPath() + "/login" );
                }

                // False in both branches because the response has already been redirected.
                return false;
            }
            catch( Throwable ex )
            {
                // Any failure, including OAuthException from checkErrorResponse, logs the raw
                // response at debug level and sends an error page.
                if( responseString != null )
                {
                    LOGGER.debug( responseString );
                }
                LOGGER.debug( ex );
                ServletErrorHandler.sendErrorPage( request, response, ex );
                return false;
            }
        }
        return true;
    }

    /**
     * Reads user data through the provider's data connection, authorized by the access token, and
     * applies the same error-stream fallback and error check as the token request. A nested
     * "picture" entry's "data" value is parsed again as JSON, and its "url" is copied to
     * "avatar_url", the key transferClientLoginData reads.
     */
    @Nullable
    private HashMap<?, ?> fetchUserData( HashMap<?, ?> tokenResult ) throws IOException
    {
        String accessToken = (String)tokenResult.get( "access_token" );
        URLConnection connection = serverDescription.getDataConnection( authenticationDescription, accessToken );
        if( connection != null )
        {
            if( serverDescription.isTrustAllCerificates( authenticationDescription ) )
            {
                TrustAllTrustManager.trustAllCerticates( connection, true );
            }
            connection.addRequestProperty( "Accept", "application/json" );
            String responseString;
            try( InputStream in = connection.getInputStream() )
            {
                responseString = IOFunctions.readString( in, StandardCharsets.UTF_8 );
            }
            catch( IOException ioe )
            {
                try( InputStream es = ( (HttpURLConnection)connection ).getErrorStream() )
                {
                    if( es != null )
                        responseString = IOFunctions.readString( es, StandardCharsets.UTF_8 );
                    else
                        throw ioe;
                }
            }

            Json json = new Json();
            HashMap<Object, Map<String, String>> jsonData = new HashMap<>();
            HashMap<?, ?> jsonUserData = json.fromJson( responseString, HashMap.class, jsonData, null );
            checkErrorResponse( jsonUserData, jsonData );
            Map<?, ?> picture = jsonData.get( jsonUserData.get( "picture" ) );
            if( picture != null )
            {
                String pictureJson = (String)picture.get( "data" );
                if( pictureJson != null )
                {
                    Map<?, ?> imageData = new Json().fromJson( pictureJson, HashMap.class, jsonData, null );
                    if( imageData != null )
                    {
                        ( (HashMap<Object, Object>)jsonUserData ).put( "avatar_url", imageData.get( "url" ) );
                    }
                }
            }
            return jsonUserData;
        }
        // Providers without a data connection yield null, and the caller then finds no login ID.
        return null;
    }

    private void updateUserAccount( String email, String firstName, String lastName, String avatarURL )
    {
        // Computed before any early return so createLoginSettings sees the current name.
        displayName = serverDescription.getLoginDisplayName( email, firstName, lastName, null );

        //Login is successful and user exists
        GUID userAccountID = getUserAccountID();
        // Null means no user account is linked to this login, so no account data is touched.
        if( userAccountID == null )
        {
            return;
        }

        UserManager userManager = UserManager.getInstance();
        if( displayName != null )
        {
            // Only the first login setting matching loginID is replaced, and only when its display
            // name differs.
            Iterator<LoginSettings> iterator = userManager.getUserAccount( userAccountID ).getLoginSettings().iterator();
            while( iterator.hasNext() )
            {
                LoginSettings loginSettings = iterator.next();
                if( isSameAccount( loginID, null, loginSettings ) )
                {
                    if( !Objects.equals( displayName, loginSettings.getDisplayName() ) )
                    {
                        LoginSettings newLoginSettings = createLoginSettings( loginID );
                        userManager.updateLoginSettings( userAccountID, Arrays.asList( newLoginSettings ), Arrays.asList( loginSettings ) );
                    }
                    break;
                }
            }
        }

        // Profile fields and avatar are written only for new users; existing users' data is left
        // as it is.
        if( !isNewUser() )
        {
            return;
        }

        MutableUserData data = new MutableUserData();
        if( email != null )
        {
            data.put( UsersAndGroups.FIELD_EMAIL, email );
        }
        if( firstName != null )
        {
            data.put( UsersAndGroups.FIELD_FIRSTNAME, firstName );
        }
        if( lastName != null )
        {
            data.put( UsersAndGroups.FIELD_LASTNAME, lastName );
        }
        userManager.updateUserData( userAccountID, data );

        if( avatarURL != null )
        {
            // The avatar is downloaded and scaled to 300×300. Any failure is logged at debug level
            // and does not stop the login.
            try( InputStream in = new URL( avatarURL ).openStream() )
            {
                byte[] imageData = UserAvatar.createScaledUserImage( in, 300, 300, 0, 0 );
                userManager.storeBinaryData( userAccountID, UserAvatar.BINARYKEY_USERAVATAR, new FastByteArrayInputStream( imageData ),
                                             imageData.length );
            }
            catch( Exception e )
            {
                LOGGER.debug( e );
            }
        }
    }

    /**
     * Create the login settings for this user.
     *
     * @param loginID the login ID of the user
     * @return the new login settings.
     */
    @Nonnull
    public LoginSettings createLoginSettings( String loginID )
    {
        // Uses the current displayName field, so it should follow updateUserAccount.
        return new LoginSettings( getLoginSource(), loginID, null, displayName );
    }

    /**
     * Throws OAuthException when the response reports an error. "error_description" wins over
     * "error"; an object-valued "error" is replaced by its nested "message". "error_uri" is
     * appended on a new line, e.g. error "invalid_grant" with error_uri "u" gives
     * "invalid_grant\nu".
     */
    private void checkErrorResponse( HashMap<?, ?> result, HashMap<Object, Map<String, String>> jsonData )
    {
        Object errorDescription = result.get( "error_description" );
        if( errorDescription == null )
        {
            errorDescription = result.get( "error" );
            if( errorDescription != null && !( errorDescription instanceof String ) )
            {
                Map<?, ?> errorTable = jsonData.get( errorDescription );
                if( errorTable.get( "message" ) != null )
                    errorDescription = String.valueOf( errorTable.get( "message" ) );
            }
        }
        if( errorDescription != null )
        {
            String errorURI = (String)result.get( "error_uri" );
            if( errorURI != null )
                errorDescription = errorDescription + "\n" + errorURI;
            throw new OAuthException( errorDescription.toString() );
        }
    }

    private static String toStringOrNull( Object object )
    {
        return object == null ? null : object.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getLoginSource()
    {
        // The source is the description's name, the same key offered in the "logintype"
        // configuration list.
        return serverDescription.name();
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public String getLoginID()
    {
        return loginID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isWebUserInRole( String role )
    {
        // This processor grants no web roles.
        return false;
    }

}
