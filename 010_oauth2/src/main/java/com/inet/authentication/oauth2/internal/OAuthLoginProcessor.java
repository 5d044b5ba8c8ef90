/*
 * Runs the OAuth2 authorization-code login for one configured provider. requestLoginData sends the
 * browser to the provider with a random state nonce and registers this processor in the static
 * pendingLogins store under that nonce. On the callback, findPendingLogin and
 * transferClientLoginData look the processor up again by the state parameter and exchange the code
 * for tokens. User claims come from the ID token or the provider's user-info endpoint, and
 * extractLoginData turns them into a login ID, roles and names. updateUserAccount then links or
 * creates the local account, and fills in profile data and an avatar for new users.
 * processAccessToken is a shorter entry that starts from an access token that was already
 * obtained.
 */
package com.inet.authentication.oauth2.internal;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.LoginRoles;
import com.inet.authentication.RemoteLoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.authentication.oauth2.OAuthAuthenticationServerPlugin;
import com.inet.authentication.oauth2.api.OAuthException;
import com.inet.authentication.oauth2.api.OAuthServerDescription;
import com.inet.cache.MemoryStoreMap;
import com.inet.error.ErrorCode;
import com.inet.http.error.ServletErrorHandler;
import com.inet.http.security.TrustAllTrustManager;
import com.inet.id.GUID;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.json.Json;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.oauth.connection.api.token.OauthAccessTokenManager;
import com.inet.plugin.image.UserAvatar;
import com.inet.shared.servlet.ProxyHttpServletRequest;
import com.inet.shared.servlet.ServletUtils;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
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
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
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
 * Login handling for OAuth2 IDs
 */
public class OAuthLoginProcessor extends RemoteLoginProcessor implements LoginRoles
{

  /**
   * Logins waiting for the provider callback, keyed by the state nonce. Entries are added in
   * requestLoginData and removed after a successful token exchange; otherwise they expire through
   * the store's time limit of 15 * 60.
   */
  private static final MemoryStoreMap<String, OAuthLoginProcessor> pendingLogins = new MemoryStoreMap<>( 15 * 60, false );

  /**
   * Role claims are checked in this order, and the first one that holds a collection or a string
   * wins.
   */
  private static final String[] roleClaimNames = new String[]{"roles", "groups", "role", "group"};

  private final AuthenticationDescription description;

  private final OAuthServerDescription serverDescription;

  /**
   * Set from the "sub", "login" or "id" claim; null means no user was identified.
   */
  private String loginID;

  /**
   * Computed in updateUserAccount and read by createLoginSettings, so it must be set before login
   * settings are built.
   */
  private String displayName;

  /**
   * Page to return to after success; requestLoginData makes sure it contains a "#".
   */
  private String redirectUrl;

  private Set<String> roles;

  /**
   * True only after a role claim was found and updateRoles returned a non-null set.
   */
  private boolean rolesSupported;

  /**
   * Lower-cased copy of getRoles, built once on the first isWebUserInRole call.
   */
  private Set<String> lowerCaseRoles;

  /**
   * Session that started the login; findPendingLogin copies its attributes when the callback
   * arrives in another session. It is cleared after the token exchange.
   */
  private HttpSession session;

  /**
   * @param description authentication config of the server
   * @param serverDescription server description
   */
  public OAuthLoginProcessor( AuthenticationDescription description, @Nonnull OAuthServerDescription serverDescription )
  {
    super( description );
    this.description = description;
    this.serverDescription = serverDescription;
  }

  /**
   * Starts the login, or reports a failed callback. Application requests only get a 401 status;
   * browsers are redirected to the provider's authorization URL.
   */
  @Override
  @SuppressFBWarnings( value = "UNVALIDATED_REDIRECT", justification = "Redirect to known url. No user input possible." )
  public void requestLoginData( HttpServletRequest request, HttpServletResponse response )
  {
    // A state parameter means the provider has already redirected back but no login resulted, so
    // the provider's error fields are turned into an OAuthException message.
    String error = request.getParameter( "state" );
    if( error != null )
    {
      LOGGER.debug( "Calling URL: " + request.getRequestURL() + "?" + request.getQueryString() );
      LOGGER.debug( "Session: " + request.getSession( false ) );
      error = request.getParameter( "error" );
      String errorDescription = request.getParameter( "error_description" );
      StringBuilder message = new StringBuilder( "Login failed for " + description.getDisplayName() );
      boolean hasError = false;
      if( !StringFunctions.isEmpty( error ) )
      {
        // Uses a translated message for the error code if one exists; otherwise the raw code is
        // shown, e.g. "error: access_denied".
        String errorMessage = OAuthAuthenticationServerPlugin.MSG.getMsgAllowMissing( error );
        message.append( "\n" );
        if( !StringFunctions.isEmpty( errorMessage ) )
        {
          message.append( errorMessage );
        }
        else
        {
          message.append( "error: " ).append( error );
        }
        hasError = true;
      }
      if( !StringFunctions.isEmpty( errorDescription ) )
      {
        message.append( "\ndescription: " ).append( errorDescription );
        hasError = true;
      }
      // When the provider sent neither an error nor a description, the message ends with a hint
      // about cookies and the start page instead.
      if( !hasError )
      {
        message.append( "\n\nEnable cookies or try to login directly from the start page." );
      }
      throw new OAuthException( message.toString() );
    }

    if( LoginManager.isApplicationRequest( request ) )
    {
      // application requests get no redirect to the login server
      response.setStatus( HttpServletResponse.SC_UNAUTHORIZED );
      return;
    }

    // Falls back to the request URI when no request page is known, and appends "#" so the final
    // redirect URL always contains one.
    String page = ServletUtils.getRequestPage( request );
    if( page == null )
    {
      page = request.getRequestURI();
    }
    String redirectUrl = ServletUtils.createRedirectURL( request, page );
    if( !redirectUrl.contains( "#" ) )
    {
      redirectUrl += "#";
    }
    this.redirectUrl = redirectUrl;

    // 130 random bits printed in base 32 give a nonce of at most 26 characters. It is sent as the
    // OAuth state and is the key in pendingLogins.
    String nonce = new BigInteger( 130, new SecureRandom() ).toString( 32 );
    // The session is captured before registration so that findPendingLogin can carry its
    // attributes over to the session of the callback.
    session = request.getSession();
    pendingLogins.put( nonce, this );

    String requestURL;
    // Uses the shared OAuth connection provider only when the feature is available, the
    // "use_oauth_conn" setting is "true" and the provider is configured. transferClientLoginData
    // tests the same condition so that both steps use the same provider. Otherwise the
    // redirect_uri points back to /login/<name>.
    if( OAuthServerDescription.OAUTH_CONNECTION
        && Boolean.parseBoolean( description.getSettings().get( "use_oauth_conn" ) )
        && serverDescription.hasOauthConnectionSettings() )
    {
      requestURL = OauthAccessTokenManager.getAuthenticationURL( serverDescription.getOauthConnectionProvider(), nonce, serverDescription.getScope( description ) );
    }
    else
    {
      String redirect_uri = ProxyHttpServletRequest.getHttpServerPort( request ) + request.getContextPath() + "/login/" + description.getName();
      requestURL = this.serverDescription.getAuthenticationURL( description, redirect_uri, nonce );
    }

    try
    {
      if( LOGGER.isDebug() )
      {
        LOGGER.debug( "Redirect to oauth server: " + requestURL );
      }
      response.sendRedirect( requestURL );
    }
    catch( IOException e )
    {
      ErrorCode.throwAny( e );
    }
  }

  /**
   * Finds the processor registered for the request's state parameter. Returns null when there is
   * no state or no entry matches, e.g. after the entry expired.
   */
  @Nullable
  @SuppressFBWarnings( value = "TRUST_BOUNDARY_VIOLATION", justification = "no trust mix" )
  public static OAuthLoginProcessor findPendingLogin( HttpServletRequest request )
  {
    String nonce = request.getParameter( "state" );
    if( nonce == null )
    {
      return null;
    }
    OAuthLoginProcessor loginProcessor = pendingLogins.get( nonce );
    if( loginProcessor != null )
    {
      final HttpSession httpSession = request.getSession();
      // If the callback arrives in a different HttpSession, every attribute of the original
      // session is copied into the current one.
      if( httpSession != loginProcessor.session )
      {
        loginProcessor.session.getAttributeNames();
        for( Enumeration<String> names = loginProcessor.session.getAttributeNames(); names.hasMoreElements(); )
        {
          String name = names.nextElement();
          httpSession.setAttribute( name, loginProcessor.session.getAttribute( name ) );
        }
      }
    }
    return loginProcessor;
  }

  /**
   * Handles the provider callback. Returns true, so that nothing has been written, when code or
   * state is missing or the state is unknown. Returns false once it has written a response itself:
   * a refresh page, a redirect or an error page.
   */
  @Override
  @SuppressFBWarnings( value = {"UNVALIDATED_REDIRECT", "URLCONNECTION_SSRF_FD"}, justification = "Validation occur in ServletUtils.createRedirectURL" )
  public boolean transferClientLoginData( HttpServletRequest request, HttpServletResponse response )
  {
    String code = request.getParameter( "code" );
    String nonce = request.getParameter( "state" );
    if( code != null && nonce != null )
    {
      // The processor that started the login; only its redirectUrl is used, while the user data is
      // stored on this instance.
      OAuthLoginProcessor caller = pendingLogins.get( nonce );
      if( caller == null )
      {
        LOGGER.debug( "State " + nonce + " does not match expected states " + pendingLogins.keySet() );
        return true;
      }
      String responseString = null;
      try
      {
        String tokenRequestURL;
        String data;
        if( OAuthServerDescription.OAUTH_CONNECTION
            && Boolean.parseBoolean( description.getSettings().get( "use_oauth_conn" ) )
            && serverDescription.hasOauthConnectionSettings() )
        {
          String providerName = serverDescription.getOauthConnectionProvider();
          tokenRequestURL = OauthAccessTokenManager.getTokenURL( providerName );
          data = OauthAccessTokenManager.getTokenData( providerName, code );
        }
        else
        {
          tokenRequestURL = serverDescription.getTokenURL( description );
          String redirect_uri = ProxyHttpServletRequest.getHttpServerPort( request ) + request.getContextPath() + "/login/" + description.getName();
          data = serverDescription.getTokenData( description, redirect_uri, code );
        }
        // setDoOutput makes the connection send the form data from getTokenData as a POST body.
        URLConnection connection = new URL( tokenRequestURL ).openConnection();

        if( serverDescription.isTrustAllCerificates( description ) )
        {
          TrustAllTrustManager.trustAllCerticates( connection, true );
        }
        connection.setDoOutput( true );
        connection.addRequestProperty( "Accept", "application/json" );
        try (OutputStream os = connection.getOutputStream())
        {
          os.write( data.getBytes( StandardCharsets.UTF_8 ) );
        }
        // An HTTP error status makes getInputStream throw. The error stream is read instead so
        // that checkForError can report the provider's message, and the original IOException is
        // rethrown only when no error stream exists.
        try (InputStream is = connection.getInputStream())
        {
          responseString = IOFunctions.readString( is, StandardCharsets.UTF_8 );
        }
        catch( IOException e )
        {
          // check if there is a error stream because we got a server error
          try (InputStream error = ( (HttpURLConnection)connection ).getErrorStream())
          {
            if( error == null )
            {
              throw e;
            }
            responseString = IOFunctions.readString( error, StandardCharsets.UTF_8 );
          }
        }

        HashMap<Object, Map<String, String>> fieldMap = new HashMap<>();
        HashMap<Object, Object> result = new Json().fromJson( responseString, HashMap.class, fieldMap, null );

        if( LOGGER.isDebug() )
        {
          // only the field names, the response contains the tokens
          LOGGER.debug( "Token response: " + result.keySet() );
        }

        // Throws OAuthException if the token response carries an error; the catch below turns that
        // into an error page.
        checkForError( result, fieldMap );

        // Prefers the claims decoded from the ID token. Without an ID token, the user-info
        // endpoint is queried with the access token.
        String idToken = (String)result.get( "id_token" );
        String accessToken = (String)result.get( "access_token" );
        HashMap userInfo;
        if( idToken != null )
        {
          userInfo = EncodingFunctions.decodeJWT( idToken, LOGGER );

          // the user name may also be sent as request parameter
          String userData = request.getParameter( "user" );
          // An optional "user" parameter in JSON, e.g. {"name":{"firstName":"A","lastName":"B"}},
          // overrides given_name and family_name. Any parse failure leaves the token claims
          // unchanged.
          if( !StringFunctions.isEmpty( userData ) )
          {
            try
            {
              HashMap<?, ?> userMap = new Json().fromJson( userData, HashMap.class );
              userMap = (HashMap<?, ?>)userMap.get( "name" );
              userInfo.put( "given_name", userMap.get( "firstName" ) );
              userInfo.put( "family_name", userMap.get( "lastName" ) );
            }
            catch( Throwable t )
            {
              // ignore
            }
          }
        }
        else
        {
          userInfo = fetchUserInfo( accessToken );
        }
        extractLoginData( userInfo, accessToken );

        // Removing the nonce stops the same state from being used again.
        pendingLogins.remove( nonce );
        session = null; // free memory, the session is still referred in the request object

        // On success, answers with status 200 and an HTML meta refresh to the starting page.
        if( loginID != null )
        {
          // success, redirect to original page with a "refresh"
          response.setStatus( HttpServletResponse.SC_OK );
          response.setContentType( "text/html; charset=utf-8" );
          response.getOutputStream().write( ( "<html><head><meta http-equiv=\"refresh\" content=\"0; URL='" + caller.redirectUrl + "'\"/></head></html>" ).getBytes(
              StandardCharsets.UTF_8 ) );
        }
        else
        {
          // No exception was thrown but no login ID was found, so the browser is sent back to the
          // login page.
          LOGGER.error( "Login is failing without an error on URL: " + tokenRequestURL );
          response.sendRedirect( ProxyHttpServletRequest.getHttpServerPort( request ) + request.getContextPath() + "/login" );
        }
      }
      catch( Throwable e )
      {
        // The raw response, which may hold the provider's error text, is logged at debug level
        // before the error page is sent.
        if( responseString != null )
        {
          LOGGER.debug( responseString );
        }
        LOGGER.debug( e );
        ServletErrorHandler.sendErrorPage( request, response, e );
      }
      return false;
    }
    return true;
  }

  /**
   * Logs in from an access token that was already obtained, using the same user-info and
   * extraction path as the callback. A null token does nothing, and failures are only logged at
   * debug level, leaving loginID null.
   */
  public void processAccessToken( String accessToken )
  {
    try
    {
      if( accessToken == null )
      {
        return;
      }
      HashMap<?, ?> result = fetchUserInfo( accessToken );

      extractLoginData( result, accessToken );

      if( loginID == null )
      {
        LOGGER.error( "Login failed for access token: " + result );
      }
    }
    catch( Throwable e )
    {
      // this is only a possible error
      LOGGER.debug( e );
    }
  }

  /**
   * Fetch user data from provider
   * 
   * @param accessToken the access token
   * @return the user data from the provider
   * @throws IOException if something is missing or wrong the provider
   */
  @Nullable
  private HashMap<Object, Object> fetchUserInfo( String accessToken ) throws IOException
  {
    if( accessToken == null )
    {
      return null;
    }

    // getDataConnection may return null for providers without a user-info endpoint; the method
    // then returns null and extractLoginData does nothing.
    URLConnection userInfo = serverDescription.getDataConnection( description, accessToken );
    if( userInfo != null )
    {
      if( serverDescription.isTrustAllCerificates( description ) )
      {
        TrustAllTrustManager.trustAllCerticates( userInfo, true );
      }
      userInfo.addRequestProperty( "Accept", "application/json" );
      String responseString = null;
      try (InputStream is = userInfo.getInputStream())
      {
        responseString = IOFunctions.readString( is, StandardCharsets.UTF_8 );
      }
      catch( IOException e )
      {
        // check if there is a error stream because we got a server error
        try (InputStream error = ( (HttpURLConnection)userInfo ).getErrorStream())
        {
          if( error == null )
          {
            throw e;
          }
          responseString = IOFunctions.readString( error, StandardCharsets.UTF_8 );
        }
      }
      if( LOGGER.isDebug() )
      {
        LOGGER.debug( "Userinfo response: " + responseString );
      }
      HashMap<Object, Map<String, String>> fieldMap = new HashMap<>();
      HashMap<Object, Object> result = new Json().fromJson( responseString, HashMap.class, fieldMap, null );
      checkForError( result, fieldMap );

      // Looks up the parse record for the "picture" value; a "data" entry there holds nested JSON
      // that is parsed again for its "url".
      Object link = result.get( "picture" );
      Map<String, String> data = fieldMap.get( link );
      if( data != null )
      {
        String pictureJson = data.get( "data" );
        if( pictureJson != null )
        {
          HashMap<?, ?> picture = new Json().fromJson( pictureJson, HashMap.class, fieldMap, null );
          if( picture != null )
          {
            // picture given as nested object with an url
            result.put( "avatar_url", picture.get( "url" ) );
          }
        }
      }
      return result;
    }
    return null;
  }

  /**
   * Does nothing for null data. The login ID comes from "sub", then "login", then "id". The last
   * two go through toString, so a numeric claim {"id": 42} gives "42".
   */
  private void extractLoginData( HashMap<?, ?> data, @Nonnull String accessToken )
  {
    if( data == null )
    {
      return;
    }

    loginID = (String)data.get( "sub" );
    if( loginID == null )
    {
      loginID = toNullableString( data.get( "login" ) );
    }
    if( loginID == null )
    {
      loginID = toNullableString( data.get( "id" ) );
    }
    // The short name comes from unique_name or preferred_username, and is dropped when it equals
    // the login ID, so no duplicate "system" login is added.
    String unique = (String)data.get( "unique_name" );
    if( unique == null )
    {
      unique = (String)data.get( "preferred_username" );
    }
    if( Objects.equals( loginID, unique ) )
    {
      unique = null;
    }
    // Only the first role claim that is a collection or a string is used and passed to
    // updateRoles. If no such claim exists, roles and rolesSupported keep their earlier values.
    for( String roleClaim : roleClaimNames )
    {
      Object roleData = data.get( roleClaim );
      if( roleData instanceof Collection<?> )
      {
        this.roles = new HashSet<>( (Collection<String>)roleData );
      }
      else if( roleData instanceof String )
      {
        this.roles = Collections.singleton( (String)roleData );
      }
      else
      {
        continue;
      }
      roles = serverDescription.updateRoles( accessToken, roles );
      rolesSupported = roles != null;
      break;
    }

    if( this.loginID != null )
    {
      String email = toNullableString( data.get( "email" ) );

      String firstName = toNullableString( data.get( "given_name" ) );
      String familyName = toNullableString( data.get( "family_name" ) );
      // Splits "name" only when both name parts are missing: "A B C" gives first name "A B" and
      // family name "C". A single word becomes the family name only.
      if( firstName == null && familyName == null )
      {
        String name = toNullableString( data.get( "name" ) );
        if( !StringFunctions.isEmpty( name ) )
        {
          int lastSpace = name.lastIndexOf( ' ' );
          if( lastSpace >= 0 )
          {
            firstName = name.substring( 0, lastSpace ).trim();
            familyName = name.substring( lastSpace ).trim();
          }
          else
          {
            familyName = name;
          }
        }
      }
      // The account is touched only when a login ID was found.
      updateUserAccount( email, firstName, familyName, data, accessToken, unique );
    }
  }

  /**
   * Create or modify the user that can be connected to the provided account
   * 
   * @param email the email of the user
   * @param firstName the first name of the user
   * @param familyName the family name of the user
   * @param data the original data from the login
   * @param accessToken the access token
   * @param unique a unique user name from the provider
   */
  @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "URL come form login server" )
  private void updateUserAccount( String email, String firstName, String familyName, HashMap<?, ?> data, String accessToken, @Nullable String unique )
  {
    displayName = serverDescription.getLoginDisplayName( email, firstName, familyName, unique );
    UserManager accountManager = UserManager.getInstance();
    UserAccount account = null;
    // With a short name, the provider login and a "system" login for that name are linked. If only
    // a system account exists, the provider login is added to it. If only the provider account
    // exists and the name is unused, the system login is added to that account. If both exist,
    // nothing changes.
    if( unique != null )
    {
      account = accountManager.findActiveUserAccount( getLoginSource(), loginID );
      if( account == null )
      {
        account = accountManager.findActiveUserAccount( "system", unique );
        if( account != null )
        {
          // Add link to the current login to the given short login
          LoginSettings loginSettings = createLoginSettings( loginID );
          accountManager.updateLoginSettings( account.getID(), Arrays.asList( loginSettings ), Collections.emptyList() );
        }
      }
      else if( accountManager.findActiveUserAccount( "system", unique ) == null )
      {
        // Add the short login to the current user
        LoginSettings loginSettings = new LoginSettings( "system", unique, null );
        accountManager.updateLoginSettings( account.getID(), Arrays.asList( loginSettings ), Collections.emptyList() );
      }
    }
    if( account == null )
    {
      // getOrCreateUserAccount may return null, in which case nothing more is stored.
      account = getOrCreateUserAccount( loginID );
    }
    if( account == null )
    {
      return;
    }
    GUID userID = account.getID();

    // Refreshes the display name stored in the matching provider login setting by adding a new
    // setting and removing the old one in one call.
    if( displayName != null )
    {
      for( LoginSettings settings : account.getLoginSettings() )
      {
        if( isSameAccount( loginID, null, settings ) )
        {
          if( !Objects.equals( displayName, settings.getDisplayName() ) )
          {
            // replace the old setting with one carrying the current display name
            LoginSettings newSettings = createLoginSettings( loginID );
            accountManager.updateLoginSettings( userID, Arrays.asList( newSettings ), Arrays.asList( settings ) );
          }
          break;
        }
      }
    }

    // Profile fields, the avatar and the short system login are written only for newly created
    // users.
    if( !isNewUser() )
    {
      return;
    }

    MutableUserData userData = new MutableUserData();
    if( email != null )
    {
      userData.put( UsersAndGroups.FIELD_EMAIL, email );
    }
    if( firstName != null )
    {
      userData.put( UsersAndGroups.FIELD_FIRSTNAME, firstName );
    }
    if( familyName != null )
    {
      userData.put( UsersAndGroups.FIELD_LASTNAME, familyName );
    }
    accountManager.updateUserData( userID, userData );

    {
      // The avatar comes from the "picture" or "avatar_url" URL, and otherwise from the provider's
      // getAvatar. It is scaled to 300x300 and stored; any failure is only logged.
      String pictureURL = toNullableString( data.get( "picture" ) );
      if( pictureURL == null )
      {
        pictureURL = toNullableString( data.get( "avatar_url" ) );
      }
      try (InputStream avatarSource = pictureURL != null ? new URL( pictureURL ).openStream() : serverDescription.getAvatar( accessToken ))
      {
        if( avatarSource != null )
        {
          byte[] avatar = UserAvatar.createScaledUserImage( avatarSource, 300, 300, 0, 0 );
          accountManager.storeBinaryData( userID, UserAvatar.BINARYKEY_USERAVATAR, new FastByteArrayInputStream( avatar ), avatar.length );
        }
      }
      catch( Exception e )
      {
        // ignore avatar error
        LOGGER.debug( e );
      }
    }

    // New users with a short name also get a "system" login under that name.
    if( unique != null )
    {
      LoginSettings uniqueSettings = new LoginSettings( "system", unique, null );
      accountManager.updateLoginSettings( userID, Arrays.asList( uniqueSettings ), Collections.emptyList() );
    }
  }

  /**
   * Creates login settings for the current oauth server and given id
   * 
   * @param userID the oauth id
   * @return the settings
   */
  @Nonnull
  public LoginSettings createLoginSettings( String userID )
  {
    // Carries the displayName field as it is at call time; it is null before updateUserAccount has
    // run.
    return new LoginSettings( getLoginSource(), userID, null, displayName );
  }

  /**
   * Throws OAuthException when the response carries an error. Precedence is error_description,
   * then error.message if error is an object, then message, then error itself; error_uri is
   * appended on a new line. For example, {"error":"invalid_grant","error_description":"Code
   * expired"} gives "Code expired".
   */
  private void checkForError( HashMap<Object, Object> result, HashMap<Object, Map<String, String>> fieldMap )
  {
    Object error = result.get( "error_description" );
    if( error == null )
    {
      error = result.get( "error" );
      if( error instanceof Map && ( (Map)error ).get( "message" ) != null )
      {
        error = ( (Map)error ).get( "message" ).toString();
      }
    }
    if( error == null )
    {
      error = result.get( "message" );
    }
    if( error == null )
    {
      error = result.get( "error" );
    }
    if( error != null )
    {
      String uri = (String)result.get( "error_uri" );
      if( uri != null )
      {
        error = error + "\n" + uri;
      }
      throw new OAuthException( error.toString() );
    }
  }

  /**
   * Converts any value with toString, so numeric claims become strings.
   */
  private static String toNullableString( Object value )
  {
    return value == null ? null : value.toString();
  }

  @Override
  @Nonnull
  public String getLoginSource()
  {
    // The provider's name identifies these logins, e.g. "openid" for OpenIdServerDescription.
    return serverDescription.name();
  }

  /**
   * @return the OAuth2 ID delivered by the provider
   */
  @Override
  @Nullable
  public String getLoginID()
  {
    return loginID;
  }

  @Override
  public boolean supportsRoles()
  {
    // False until extractLoginData has found a role claim accepted by updateRoles.
    return rolesSupported;
  }

  /**
   * Expect some claim for roles like group or groups
   */
  @Override
  public boolean isWebUserInRole( String role )
  {
    // Compares roles ignoring case; the cache is filled once from getRoles.
    if( lowerCaseRoles == null )
    {
      lowerCaseRoles = new HashSet<>();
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
    // Never returns null; an empty set is created when no roles were extracted.
    if( roles == null )
    {
      roles = new HashSet<>();
    }
    return roles;
  }
}
