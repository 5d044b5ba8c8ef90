package com.inet.standin;

import java.io.IOException;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Host stand-in: the one servlet of the host, behind the filters that the plugins register.
 */
public class HostServlet extends HttpServlet {

    private final Host host;

    /**
     * Creates the servlet.
     * @param host the host
     */
    public HostServlet( Host host ) {
        this.host = host;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void service( HttpServletRequest req, HttpServletResponse resp ) throws IOException {
        if( PluginServlets.handle( req, resp, getServletConfig() ) ) { return; }
        if( ConfigEndpoint.handle( req, resp ) ) { return; }
        AnsweredResponse answer = new AnsweredResponse( resp );
        com.inet.usersandgroups.api.user.UserAccount user = LoginFlow.login( req, answer );
        if( answer.answered || resp.isCommitted() || resp.getStatus() != HttpServletResponse.SC_OK || ( user != null && UsersEndpoint.handle( user, req, resp ) ) ) { return; }
        resp.setContentType( "text/plain; charset=UTF-8" );
        StringBuilder page = new StringBuilder( "Security host stand-in\n" );
        page.append( "path: " ).append( req.getRequestURI() ).append( '\n' );
        LoginFlow.describe( req, page );
        Cookie[] cookies = req.getCookies();
        if( cookies != null ) {
            for( Cookie cookie : cookies ) {
                page.append( "cookie: " ).append( cookie.getName() ).append( '=' ).append( cookie.getValue() ).append( '\n' );
            }
        }
        resp.getWriter().write( page.toString() );
    }

    /**
     * The response as the login flow sees it: notes whether a login processor wrote an answer itself (e.g. the page
     * after an OAuth callback), to which the host then adds nothing.
     */
    private static class AnsweredResponse extends jakarta.servlet.http.HttpServletResponseWrapper {

        private boolean answered;

        /**
         * Wraps a response.
         * @param response the response
         */
        AnsweredResponse( HttpServletResponse response ) {
            super( response );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public jakarta.servlet.ServletOutputStream getOutputStream() throws IOException {
            answered = true;
            return super.getOutputStream();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public java.io.PrintWriter getWriter() throws IOException {
            answered = true;
            return super.getWriter();
        }
    }
}
