/*
 * Serves the Angular entry page at /login/twofactor, to which TwoFactorManagerImpl.check forwards
 * browser requests of users whose settings name an installed provider. handleGet maps paths as the
 * forced setup servlet does. An empty sub-path yields the twofactor.html template with the return
 * address, avatar and display name filled in, "weblib/" paths yield library resources, and other
 * paths yield resources next to this class. The user comes from the session attribute
 * "AccontID.TwoFactor", which check sets before forwarding.
 */
package com.inet.authentication.twofactor.server.internal;

import com.inet.authentication.twofactor.TwoFactorAuthenticationServerPlugin;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.image.UserAvatar;
import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ModuleMetaData;
import com.inet.shared.servlet.ServletUtils;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;

/**
 * Angular Servlet for the twofactor template.
 */
public class TwoFactorServlet extends AngularApplicationServlet
{

    /**
     * Creates new servlet.
     */
    public TwoFactorServlet()
    {
        super( "/login/twofactor" );
    }

    /**
     * Reports true only when the method parameter is "getModuleIcon"; any other value, or none,
     * yields false.
     */
    @Override
    protected boolean checkGetMethods( HttpServletRequest req, HttpServletResponse resp ) throws IOException
    {
        return "getModuleIcon".equals( req.getParameter( "method" ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleGet( HttpServletRequest request, HttpServletResponse response, String path,
                           HashMap<String, String> replacements ) throws IOException
    {
        String requestURI = request.getRequestURI();
        // Example: with no sub-path given, the URI "/login/twofactor/twofactor.app.js" gives
        // "twofactor.app.js".
        if( StringFunctions.isEmpty( path ) && requestURI.startsWith( getPath() ) )
        {
            path = requestURI.substring( getPath().length() );
            if( path.startsWith( "/" ) )
            {
                path = path.substring( 1 );
            }
        }
        if( path == null || path.trim().isEmpty() || path.trim().equals( "/" ) )
        {
            // application template
            ModuleMetaData metadata =
                new ModuleMetaData( getPath(), getClass().getResource( "/com/inet/authentication/twofactor/client/twofactor.html" ) );
            metadata.setName( TwoFactorAuthenticationServerPlugin.MSG.getMsg( "twofactor.description.title" ) );
            metadata.addJsPath( "twofactor.app.js" );
            metadata.setHtml5ModeURLS( false );

            if( replacements == null )
            {
                replacements = new HashMap<>();
            }

            // page to return to after the second factor
            String redirectURI = ServletUtils.getRequestPage( request );
            if( redirectURI == null )
            {
                // When the request names no page to return to, a redirect URL is built from the
                // request URI.
                redirectURI = ServletUtils.createRedirectURL( request, requestURI );
            }
            // HTML-encoded because it is placed into the page template.
            replacements.put( "REDIRECT_URL", StringFunctions.encodeHTML( redirectURI ) );
            GUID accountID = (GUID)request.getSession().getAttribute( "AccontID.TwoFactor" );
            UserManager userManager = UserManager.getRecoveryEnabledInstance();
            // When no account is found for the stored id, the placeholders below are still
            // replaced, with empty strings.
            UserAccount account = userManager.getUserAccount( accountID );
            if( account != null )
            {
                byte[] avatar = UserAvatar.getAvatar( accountID );
                // Embedded as a base64 PNG data URI in the page.
                replacements.put( "USER_AVATAR", "data:image/png;base64," + Base64.getEncoder().encodeToString( avatar ) );
                replacements.put( "USER_DISPLAYNAME", StringFunctions.encodeHTML( account.getDisplayName() ) );
            }
            else
            {
                replacements.put( "USER_AVATAR", "" );
                replacements.put( "USER_DISPLAYNAME", "" );
            }

            AngularContentService.serveTemplate( request, response, replacements, metadata );
        }
        else if( path.startsWith( "weblib/" ) )
        {
            AngularContentService.serveLibResource( request, response, path.substring( "weblib/".length() ) );
        }
        else
        {
            // Paths starting with "/" or containing ".." get a null resource instead of a lookup,
            // so only names relative to this class's package are looked up.
            AngularContentService.serveStaticContent( request, response,
                                                      path.startsWith( "/" ) || path.contains( ".." ) ? null : getClass().getResource( path ),
                                                      replacements, getPath(), true );
        }
    }

}
