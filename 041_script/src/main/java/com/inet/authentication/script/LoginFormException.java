package com.inet.authentication.script;

import com.inet.authentication.base.LoginApiAccessor;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.shared.servlet.ProxyHttpServletRequest;
import com.inet.shared.servlet.ServletUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * This class contains the raw html of a login form (including start and end position of the action attribute).
 * The raw html was the result from the login script.
 * If this exception is raised the server will send the login form to the user.
 */
public class LoginFormException extends Exception
{
    /**
     * The Header entry for the authentication message.
     */
    static String AUTH_MESSAGE_HEADER = "X-Authentication-Message";

    private static Pattern PASSWORD_PATTERN = Pattern.compile( "type\\s*=\\s*\"password\"", Pattern.CASE_INSENSITIVE );

    private static Pattern FORM_PATTERN = Pattern.compile( "\\<\\s*form[\\s\\>]", Pattern.CASE_INSENSITIVE );

    private static Pattern ACTION_PATTERN = Pattern.compile( "action\\s*=\\s*\"(.*?)\"", Pattern.CASE_INSENSITIVE );

    private static Pattern VIEWSTATE_PATTERN = Pattern.compile( "<input\\s+([^>]*?)name=\"(__VIEWSTATE)\"\\s+([^>]*?)/>",
                                                                Pattern.CASE_INSENSITIVE );

    private final String html;

    private final int actionStart;

    private final int actionEnd;

    private final String contentType;

    /**
     * Create a new {@link LoginFormException}
     *
     * @param html        the login html
     * @param actionStart start of the action attribute (between start and end everything is replaced)
     * @param actionEnd   end of the action attribute. Can be <code>-1</code>
     * @param contentType the content type of the login script response
     */
    private LoginFormException( String html, int actionStart, int actionEnd, String contentType )
    {
        super();
        this.html = html;
        this.actionStart = actionStart;
        this.actionEnd = actionEnd;
        this.contentType = contentType;
    }

    /**
     * Checks if an error page contains something like that: <code>&lt;form action="/login"></code>
     *
     * @param data        the raw response from the web server
     * @param contentType the content type of the response
     * @throws LoginFormException thrown if a login form was found
     */
    @SuppressWarnings( "resource" )
    static void checkForLoginForm( byte[] data, String contentType ) throws LoginFormException
    {
        String html = new String( data, 0 );
        if( !PASSWORD_PATTERN.matcher( html ).find() )
        {
            // the form has no password element
            return;
        }
        Matcher matcher = FORM_PATTERN.matcher( html );
        if( !matcher.find() )
        {
            // the form has no start of a login form
            return;
        }
        int formStart = matcher.end() - 1;
        int formEnd = html.indexOf( '>', formStart );
        matcher = ACTION_PATTERN.matcher( html );
        matcher.region( formStart, formEnd );
        if( matcher.find() )
        {
            int start = matcher.start( 1 );
            int end = matcher.end( 1 );
            throw new LoginFormException( html, start, end, contentType );
        }
        else
        {
            throw new LoginFormException( html, formEnd, -1, contentType );
        }
    }

    /**
     * Sends the login form to the client. The action of the form is replaced with the url of the form login
     * servlet which has the current request page as parameter.
     *
     * @param loginProcessor optional {@link ScriptLoginProcessor} for the current http session
     * @param pageRequest    the current http request
     * @param response       the current http response
     * @param noaccess       true, if the message "your access was denied" should be send, otherwise false and
     *                       "this page needs authentication" will be send.
     * @throws IOException thrown if the response stream can't be written
     */
    void sendLoginForm( ScriptLoginProcessor loginProcessor, HttpServletRequest pageRequest, HttpServletResponse response,
                        boolean noaccess ) throws IOException
    {
        // get the current request page
        String contextPath = pageRequest.getContextPath();
        String resource = EncodingFunctions.encodeUrlPath( pageRequest.getServletPath() );
        String pathInfo = pageRequest.getPathInfo();
        if( pathInfo == null )
        {
            pathInfo = "";
        }
        String page = EncodingFunctions.encodeUrlPath( pathInfo );
        String requestPage = ServletUtils.getRequestPage( pageRequest );
        if( requestPage == null )
        {
            requestPage = contextPath + resource + page;
        }

        // the url to the login form should go back to our self
        String url = ServletUtils.createRedirectURL( pageRequest,
                                                    ProxyHttpServletRequest.getHttpServerPort( pageRequest )
                                                                           + contextPath + "/formlogin" );
        if( url.indexOf( '?' ) == -1 )
        {
            url += '?';
        }
        else
        {
            url += '&';
        }
        // After the login the user comes back to the formlogin servlet with the request page as parameter
        url = StringFunctions.encodeHTML( url + "RequestPage" + "="
                                          + EncodingFunctions.encodeUrlParameter( requestPage ) );

        String loginPage;
        if( actionEnd > 0 )
        {
            if( loginProcessor != null )
            {
                // register the original form action as form login path
                loginProcessor.setFormLoginPath( html.substring( actionStart, actionEnd ) );
            }
            loginPage = html.substring( 0, actionStart ) + url + html.substring( actionEnd );
        }
        else
        {
            loginPage = html.substring( 0, actionStart ) + " action=\"" + url + '"' + html.substring( actionStart );
        }
        // Rename the __VIEWSTATE field, it is renamed back when the form login data is transferred
        Matcher matcher = VIEWSTATE_PATTERN.matcher( loginPage );
        if( matcher.find() )
        {
            loginPage = loginPage.substring( 0, matcher.start( 2 ) ) + "cc" + loginPage.substring( matcher.start( 2 ) );
        }
        if( !response.containsHeader( AUTH_MESSAGE_HEADER ) )
        {
            String message = noaccess ? "auth.noaccess" : "auth.needed";
            response.addHeader( AUTH_MESSAGE_HEADER,
                                EncodingFunctions.encodeUrlParameter( LoginApiAccessor.I18N.getMsg( message ) ) );
        }
        response.setContentType( contentType );
        OutputStream out = response.getOutputStream();
        out.write( loginPage.getBytes( StandardCharsets.ISO_8859_1 ) );
    }

}
