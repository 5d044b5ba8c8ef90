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
        resp.setContentType( "text/plain; charset=UTF-8" );
        StringBuilder page = new StringBuilder( "Security host stand-in\n" );
        page.append( "path: " ).append( req.getRequestURI() ).append( '\n' );
        Cookie[] cookies = req.getCookies();
        if( cookies != null ) {
            for( Cookie cookie : cookies ) {
                page.append( "cookie: " ).append( cookie.getName() ).append( '=' ).append( cookie.getValue() ).append( '\n' );
            }
        }
        resp.getWriter().write( page.toString() );
    }
}
