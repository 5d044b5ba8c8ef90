package com.inet.authentication.urlcookie;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Servlet filter that places the cookies given in the URL query into the client's browser.
 * <p>
 * Every query parameter named {@code cookie.<name>} gives a cookie {@code <name>} with the parameter's value,
 * for example {@code /page?cookie.SSO=a1b2&cookie.lang=en} sets the cookies {@code SSO=a1b2} and {@code lang=en}.
 * The filter sends them with {@code Set-Cookie} (path {@code /}) and lets the request pass on with them, so that
 * a cookie based single sign-on sees them on this request already. Only the query string is read, never a
 * posted body. A name or value that a cookie can't have (RFC 6265, e.g. with a space or semicolon) gives no cookie.
 * The filter keeps no state and can serve concurrent requests.
 */
public class UrlCookie implements Filter {

    /**
     * The prefix of the query parameters that give a cookie.
     */
    public static final String PREFIX = "cookie.";

    /**
     * {@inheritDoc}
     */
    @Override
    public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain ) throws IOException, ServletException {
        if( request instanceof HttpServletRequest && response instanceof HttpServletResponse ) {
            HttpServletRequest httpRequest = (HttpServletRequest)request;
            Map<String, String> given = queryCookies( httpRequest.getQueryString() );
            if( !given.isEmpty() ) {
                List<Cookie> cookies = new ArrayList<>();
                if( httpRequest.getCookies() != null ) {
                    for( Cookie cookie : httpRequest.getCookies() ) {
                        if( !given.containsKey( cookie.getName() ) ) {
                            cookies.add( cookie );
                        }
                    }
                }
                for( Map.Entry<String, String> entry : given.entrySet() ) {
                    try {
                        Cookie cookie = new Cookie( entry.getKey(), entry.getValue() );
                        cookie.setPath( "/" );
                        ( (HttpServletResponse)response ).addCookie( cookie );
                        cookies.add( cookie );
                    } catch( IllegalArgumentException e ) {
                        // a name or value that a cookie can't have (RFC 6265) gives no cookie
                    }
                }
                Cookie[] all = cookies.toArray( new Cookie[0] );
                request = new HttpServletRequestWrapper( httpRequest ) {
                    @Override
                    public Cookie[] getCookies() {
                        return all.clone();
                    }
                };
            }
        }
        chain.doFilter( request, response );
    }

    /**
     * Reads the cookies that a query string gives.
     * @param query the query string, may be null
     * @return the cookie names and values in their order
     */
    static Map<String, String> queryCookies( String query ) {
        Map<String, String> cookies = new LinkedHashMap<>();
        if( query == null ) {
            return cookies;
        }
        for( String param : query.split( "&" ) ) {
            int eq = param.indexOf( '=' );
            String name = URLDecoder.decode( eq < 0 ? param : param.substring( 0, eq ), StandardCharsets.UTF_8 );
            if( name.startsWith( PREFIX ) && name.length() > PREFIX.length() ) {
                String value = eq < 0 ? "" : URLDecoder.decode( param.substring( eq + 1 ), StandardCharsets.UTF_8 );
                cookies.put( name.substring( PREFIX.length() ), value );
            }
        }
        return cookies;
    }
}
