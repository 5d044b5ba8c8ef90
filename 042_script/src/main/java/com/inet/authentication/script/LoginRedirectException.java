package com.inet.authentication.script;

import com.inet.authentication.base.LoginApiAccessor;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.shared.servlet.ProxyHttpServletRequest;
import com.inet.shared.servlet.ServletUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Thrown if a response is an external login form; writes the rewritten login page to the client.
 */
public class LoginRedirectException extends Exception {

    static String AUTH_MESSAGE_HEADER = "X-Authentication-Message";

    private static Pattern PASSWORD_PATTERN = Pattern.compile("type\\s*=\\s*\"password\"", Pattern.CASE_INSENSITIVE);
    private static Pattern FORM_PATTERN     = Pattern.compile("\\<\\s*form[\\s\\>]"      , Pattern.CASE_INSENSITIVE);//<form
    private static Pattern ACTION_PATTERN   = Pattern.compile("action\\s*=\\s*\"(.*?)\"" , Pattern.CASE_INSENSITIVE);//action="..."
    private static Pattern VIEWSTATE_PATTERN= Pattern.compile("<input\\s+([^>]*?)name=\"(__VIEWSTATE)\"\\s+([^>]*?)/>", Pattern.CASE_INSENSITIVE);

    private final String  html;
    private final int     actionStart;//start index of action-url
    private final int     actionEnd;  //end index of action-url
    private final String  contentType;

    /**
     * @param html the html
     * @param actionStart start index of the action url, or the insert position if there is no action
     * @param actionEnd end index of the action url, or -1 if there is no action
     * @param contentType the content type of the page
     */
    private LoginRedirectException(String html, int actionStart, int actionEnd, String contentType) {
        this.html = html;
        this.actionStart = actionStart;
        this.actionEnd = actionEnd;
        this.contentType = contentType;
    }

    /**
     * Checks if the given response is a Login page. If that's the case then it throws this exception.
     * @param response the response
     * @param contentType the original content type of the page
     * @throws LoginRedirectException thrown if the page is a external login form
     */
    static void throwIfLoginForm( byte[] response, String contentType) throws LoginRedirectException
    {
        String html = new String(response, 0);
        Matcher passwordMatcher = PASSWORD_PATTERN.matcher(html);
        if( !passwordMatcher.find())
            return;

        Matcher formMatcher = FORM_PATTERN.matcher(html);
        if( !formMatcher.find())
            return;

        int searchStart = formMatcher.end() - 1;
        int maxSearch   = html.indexOf( '>', searchStart);

        Matcher matcher = ACTION_PATTERN.matcher(html);
        matcher.region(searchStart, maxSearch);

        if( matcher.find()) {
            int actionStart = matcher.start(1);
            int actionEnd   = matcher.end  (1);
            throw new LoginRedirectException(html, actionStart, actionEnd, contentType);
        } else {
            throw new LoginRedirectException(html, maxSearch, -1, contentType);
        }
    }

    /**
     * Sends the login page to the client.
     *
     * @param loginProcessor the login processor that takes the form login, or null
     * @param request the HttpServletRequest
     * @param response the HttpServletResponse
     * @param loginFailed if TRUE the no-access message is sent otherwise the login-needed message.
     * @throws IOException on any error
     */
    void writeLoginPage( ExternalFormLoginProcessor loginProcessor, HttpServletRequest request, HttpServletResponse response, boolean loginFailed ) throws IOException {
        String contextPath = request.getContextPath();
        String servletPath = request.getServletPath();
        servletPath = EncodingFunctions.encodeUrlPath( servletPath);
        String pathInfo = request.getPathInfo();
        pathInfo = pathInfo == null ? "" : pathInfo;
        pathInfo = EncodingFunctions.encodeUrlPath( pathInfo);
        // append the requested page to the login-url
        String redirectURL = ServletUtils.getRequestPage(request);
        if(redirectURL == null) {
            redirectURL = contextPath + servletPath + pathInfo;
        }
        String loginURL = ServletUtils.createRedirectURL(request, String.valueOf(ProxyHttpServletRequest.getHttpServerPort(request))+contextPath+"/formlogin");
        if( loginURL.indexOf('?') == -1)
            loginURL += "?";
        else
            loginURL += '&';
        loginURL = loginURL +"RequestPage="+EncodingFunctions.encodeUrlParameter( redirectURL );
        loginURL = StringFunctions.encodeHTML(loginURL);
        String newHtml;
        if( actionEnd > 0) {
            if( loginProcessor!=null)
                loginProcessor.setFormUrl(html.substring(actionStart, actionEnd));
            newHtml = html.substring(0, actionStart) + loginURL + html.substring(actionEnd);
        }
        else
            newHtml = html.substring(0, actionStart) + " action=\"" + loginURL + "\"" + html.substring(actionStart);
        Matcher viewStateMatcher = VIEWSTATE_PATTERN.matcher(newHtml);
        if( viewStateMatcher.find()) {
            // manipulate __VIEWSTATE in html to force a correct redirect to URL LoginServlet
            newHtml = newHtml.substring(0, viewStateMatcher.start(2)) + "cc" + newHtml.substring(viewStateMatcher.start(2));
        }
        if( !response.containsHeader( AUTH_MESSAGE_HEADER)) {
            String i18n = loginFailed ? "auth.noaccess" : "auth.needed";
            response.addHeader( AUTH_MESSAGE_HEADER, EncodingFunctions.encodeUrlParameter(LoginApiAccessor.I18N.getMsg(i18n)));
        }
        response.setContentType(contentType);
        response.getOutputStream().write(newHtml.getBytes(StandardCharsets.ISO_8859_1));
    }

}
