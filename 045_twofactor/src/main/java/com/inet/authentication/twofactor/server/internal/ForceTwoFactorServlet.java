/*
 * Serves the Angular page at "/login/forcetwofactor", where ServerTwoFactorManager.check forwards
 * a user who must set up two-factor authentication but has no setting yet, together with that
 * page's resources. handleGet first derives a path from the request URI when none is given, then
 * picks one of three branches. The root renders the HTML template with REDIRECT_URL, USER_AVATAR
 * and USER_DISPLAYNAME filled in for the account id stored in the session. A "weblib/" path is
 * served as a library resource, and any other path as a class resource.
 */
package com.inet.authentication.twofactor.server.internal;

import com.inet.authentication.twofactor.TwoFactorAuthenticationServerPlugin;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.image.UserAvatar;
import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ModuleMetaData;
import com.inet.shared.servlet.ProxyHttpServletRequest;
import com.inet.shared.servlet.ServletUtils;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;

/**
 * This servlet provide the angular html data for a new user with a new two factor authentication target.
 */
public class ForceTwoFactorServlet
    extends AngularApplicationServlet
{

    /**
     * Create new servlet
     */
    public ForceTwoFactorServlet()
    {
        // All requests under this path reach handleGet, including the forward made by
        // ServerTwoFactorManager.check.
        super( "/login/forcetwofactor" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleGet( HttpServletRequest request, HttpServletResponse response, String pathInfo,
                           HashMap<String, String> replacements )
        throws IOException
    {
        // When no path info arrives, it is taken from the URI by removing the servlet path and one
        // leading slash. For example, "/login/forcetwofactor/forcetwofactor.app.js" becomes
        // "forcetwofactor.app.js".
        if( StringFunctions.isEmpty( pathInfo ) && request.getRequestURI().startsWith( getPath() ) )
        {
            pathInfo = request.getRequestURI().substring( getPath().length() );
            if( pathInfo.startsWith( "/" ) )
            {
                pathInfo = pathInfo.substring( 1 );
            }
        }
        // Null, blank or "/" all count as the page root and get the template.
        if( pathInfo == null || pathInfo.trim().isEmpty() || pathInfo.trim().equals( "/" ) )
        {
            ModuleMetaData data = new ModuleMetaData( getPath(),
                                                      getClass().getResource( "/com/inet/authentication/twofactor/client/forcetwofactor.html" ) );
            data.setName( TwoFactorAuthenticationServerPlugin.MSG.getMsg( "twofactor.description.title" ) );
            data.addJsPath( "forcetwofactor.app.js" );
            data.setHtml5ModeURLS( false );
            // A null map from the caller is replaced so the puts below always have a target.
            if( replacements == null )
            {
                replacements = new HashMap<>();
            }
            // The redirect target is the page the user originally asked for, if ServletUtils can
            // tell; otherwise one is built below.
            String redirectURL = ServletUtils.getRequestPage( request );
            if( redirectURL == null )
            {
                // When the URI starts with the context path plus this servlet's path, the target
                // is the string form of getHttpServerPort for the request followed by the context
                // path. Otherwise it is the full request URL.
                if( request.getRequestURI().startsWith( ProxyHttpServletRequest.getContextPath( request ) + getPath() ) )
                {
                    redirectURL = String.valueOf( ProxyHttpServletRequest.getHttpServerPort( request ) )
                        + ProxyHttpServletRequest.getContextPath( request );
                }
                else
                {
                    redirectURL = request.getRequestURL().toString();
                }
            }
            // HTML-encoded because the value is inserted into the HTML template.
            replacements.put( "REDIRECT_URL", StringFunctions.encodeHTML( redirectURL ) );
            // The account id set by check before forwarding; when it is missing or the account is
            // unknown, avatar and name are left empty.
            GUID id = (GUID)request.getSession().getAttribute( "AccontID.TwoFactor" );
            UserAccount user = UserManager.getRecoveryEnabledInstance().getUserAccount( id );
            if( user != null )
            {
                // The avatar bytes are embedded in the page as a base64 PNG data URI.
                byte[] avatar = UserAvatar.getAvatar( id );
                replacements.put( "USER_AVATAR",
                                  "data:image/png;base64," + Base64.getEncoder().encodeToString( avatar ) );
                replacements.put( "USER_DISPLAYNAME", StringFunctions.encodeHTML( user.getDisplayName() ) );
            }
            else
            {
                replacements.put( "USER_AVATAR", "" );
                replacements.put( "USER_DISPLAYNAME", "" );
            }
            AngularContentService.serveTemplate( request, response, replacements, data );
            return;
        }
        // The "weblib/" prefix is removed before lookup, so "weblib/x.js" asks the library service
        // for "x.js".
        if( pathInfo.startsWith( "weblib/" ) )
        {
            AngularContentService.serveLibResource( request, response, pathInfo.substring( "weblib/".length() ) );
            return;
        }
        // Other paths are looked up as class resources relative to this class's package; an absolute
        // path or one with a parent segment ("..") finds none, so no file outside it is served.
        AngularContentService.serveStaticContent( request, response,
                                                  pathInfo.startsWith( "/" ) || pathInfo.contains( ".." ) ? null : getClass().getResource( pathInfo ),
                                                  replacements, getPath(), true );
    }
}
