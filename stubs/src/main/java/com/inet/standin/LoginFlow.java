package com.inet.standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.LoginRoles;
import com.inet.authentication.RemoteLoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.authentication.base.TwoFactorManager;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.servlet.ServletUtils;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

/**
 * Host stand-in: logs a request in through the configured login methods ({@link LoginMethods}), as the host does:
 * <ol>
 * <li>a session that is logged in stays logged in;</li>
 * <li>an {@code Authorization} header goes to each provider's {@code createLoginProcessor}, highest priority first;
 * the first processor that takes the header and gives a login ID logs the request in;</li>
 * <li>otherwise the first login method's {@code create} processor (for a path {@code /login/<name>} or below it, that
 * of the login method of this name) gets {@code transferClientLoginData}, unless its provider has tried the header
 * already (each method tries a header once); when it gives no login ID, its
 * {@code requestLoginData} answers the request (401, redirect or forward);</li>
 * <li>a login form that a processor sent (it {@code supportsFormLogin()}) posts to {@code /formlogin}: the processor
 * kept in the session gets {@code transferFormLoginData}; once logged in, the client is sent on to {@code RequestPage};</li>
 * <li>the login ID is mapped to the active account with that login (found by the login settings), or to a new
 * account with the processor's new-user data; an account that is deactivated can't log in;</li>
 * <li>every registered {@link TwoFactorManager} is asked until it passes the session.</li>
 * </ol>
 * Without any login method the host needs no login.
 */
public class LoginFlow {

    /**
     * The session attribute that holds the ID of the logged in account.
     */
    public static final String SESSION_ACCOUNT = "Login.AccountID";

    /**
     * The session attribute that holds the login processor whose login form the client was sent.
     */
    public static final String SESSION_FORM_LOGIN = "Login.FormProcessor";

    /**
     * Returns the ID of the account logged in with the request the current thread serves: null if nobody is logged
     * in, {@link UserManager#PRIVILEGED_ACCOUNT_ID} outside of a request.
     * @return the ID or null
     */
    public static GUID getCurrentUserAccountID() {
        HttpServletRequest request = SessionStore.getHttpServletRequest();
        if( request == null ) {
            return UserManager.PRIVILEGED_ACCOUNT_ID;
        }
        if( request.getAttribute( SESSION_ACCOUNT ) != null ) {
            return (GUID)request.getAttribute( SESSION_ACCOUNT ); // a login without a session
        }
        HttpSession session = request.getSession( false );
        return session == null ? null : (GUID)session.getAttribute( SESSION_ACCOUNT );
    }

    /**
     * Logs the request in.
     * @param req the request
     * @param resp the response
     * @return the logged in account; null if the request is answered (login requested, refused) or no login method
     *         is configured
     * @throws IOException if the answer fails
     */
    public static UserAccount login( HttpServletRequest req, HttpServletResponse resp ) throws IOException {
        List<AuthenticationDescription> all = LoginManager.getAllAuthenticationDescriptions();
        List<AuthenticationDescription> configured = configuredMethods( all );
        if( configured.isEmpty() ) {
            return null;
        }
        HttpSession session = req.getSession( false ); // a login with a token needs no session
        UserManager userManager = UserManager.getInstance();
        UserAccount account = session == null ? null : userManager.getUserAccount( (GUID)session.getAttribute( SESSION_ACCOUNT ) );
        try {
            if( account == null || !account.isActive() ) {
                List<AuthenticationDescription> tried = new ArrayList<>(); // the methods that tried the Authorization header
                LoginProcessor processor = isFormLogin( req ) ? formLogin( req, resp, req.getSession() ) : byAuthorization( req, resp, all, tried );
                if( processor == null && !resp.isCommitted() ) {
                    AuthenticationDescription first = byPath( req, configured );
                    LoginProcessor candidate = first.getProvider().create( first );
                    if( candidate != null && !tried.contains( first ) && loginID( candidate, req, resp ) != null ) {
                        processor = candidate;
                    } else if( candidate != null && !resp.isCommitted() ) {
                        candidate.requestLoginData( req, resp );
                        if( candidate instanceof RemoteLoginProcessor && ( (RemoteLoginProcessor)candidate ).supportsFormLogin() ) {
                            req.getSession().setAttribute( SESSION_FORM_LOGIN, candidate ); // the form it sent posts to /formlogin
                            resp.flushBuffer(); // the form is the answer
                        }
                    }
                }
                if( processor == null ) {
                    if( !resp.isCommitted() && resp.getStatus() == HttpServletResponse.SC_OK ) {
                        resp.sendError( HttpServletResponse.SC_UNAUTHORIZED, "Login required" );
                    }
                    return null;
                }
                account = toAccount( processor );
                if( account == null ) {
                    resp.sendError( HttpServletResponse.SC_FORBIDDEN, "The user account of " + processor.getLoginID() + " is deactivated" );
                    return null;
                }
                session = req.getSession(); // a processor may have given the request a session of its own (FakeHttpSession)
                if( processor instanceof UserManager.NonSessionLoginProcessor ) {
                    // a login without a session (e.g. an access token) holds for this request only
                    req.setAttribute( SESSION_ACCOUNT, account.getID() );
                    req.setAttribute( LoginManager.SESSION_LOGIN_PROCESSOR, processor );
                } else {
                    session.setAttribute( SESSION_ACCOUNT, account.getID() );
                    session.setAttribute( LoginManager.SESSION_LOGIN_PROCESSOR, processor );
                }
                session.removeAttribute( SESSION_FORM_LOGIN );
            }
        } catch( ClientMessageException e ) {
            resp.sendError( HttpServletResponse.SC_UNAUTHORIZED, e.getMessage() );
            return null;
        } catch( RuntimeException e ) {
            // a login that failed with an error (e.g. a failed OAuth callback) shows the error, as the host does
            com.inet.http.error.ServletErrorHandler.sendErrorPage( req, resp, e );
            return null;
        }
        for( TwoFactorManager twoFactor : ServerPluginManager.getInstance().get( TwoFactorManager.class ) ) {
            if( !twoFactor.check( account, req, resp ) ) {
                if( !resp.isCommitted() ) {
                    resp.sendError( HttpServletResponse.SC_FORBIDDEN, "Second factor required" );
                }
                return null;
            }
        }
        if( isFormLogin( req ) && req.getParameter( "RequestPage" ) != null ) {
            resp.sendRedirect( ServletUtils.createRedirectURL( req, req.getParameter( "RequestPage" ) ) );
        }
        return account;
    }

    /**
     * Whether a request posts a login form that a login processor has sent ({@code /formlogin}).
     * @param req the request
     * @return true if so
     */
    private static boolean isFormLogin( HttpServletRequest req ) {
        return "/formlogin".equals( req.getRequestURI().substring( req.getContextPath().length() ) );
    }

    /**
     * Hands a posted login form to the processor of the session that sent the form.
     * @param req the request
     * @param resp the response
     * @param session the session
     * @return the processor if it logged the request in, else null
     * @throws IOException if the answer fails
     */
    private static LoginProcessor formLogin( HttpServletRequest req, HttpServletResponse resp, HttpSession session ) throws IOException {
        Object processor = session.getAttribute( SESSION_FORM_LOGIN );
        if( processor instanceof RemoteLoginProcessor && ( (RemoteLoginProcessor)processor ).supportsFormLogin() ) {
            RemoteLoginProcessor formProcessor = (RemoteLoginProcessor)processor;
            if( !formProcessor.transferFormLoginData( req, resp ) ) {
                resp.flushBuffer(); // it has answered: the form again or the error
                return null;
            }
            return formProcessor.getLoginID() != null ? formProcessor : null;
        }
        return null;
    }

    /**
     * Adds the roles of the start-up key {@code login.roles} that a processor grants ({@code isWebUserInRole}).
     * @param processor the processor
     * @param accountRoles the roles of the account, may be null
     * @return the roles of the account and the granted roles
     */
    private static List<String> webRoles( LoginProcessor processor, Collection<String> accountRoles ) {
        List<String> roles = accountRoles == null ? new ArrayList<>() : new ArrayList<>( accountRoles );
        Host host = Host.current();
        for( String role : ( host == null ? "" : host.getSettings().getProperty( "login.roles", "" ) ).split( "[,;\\s]+" ) ) {
            if( !role.isEmpty() && !roles.contains( role ) && processor.isWebUserInRole( role ) ) {
                roles.add( role );
            }
        }
        return roles;
    }

    /**
     * Appends the user, login source and roles of the logged in session to the host's page.
     * @param req the request
     * @param page the page
     */
    public static void describe( HttpServletRequest req, StringBuilder page ) {
        HttpSession session = req.getSession( false );
        LoginProcessor processor = LoginManager.getLoginProcessor( session );
        if( req.getAttribute( LoginManager.SESSION_LOGIN_PROCESSOR ) != null ) {
            processor = (LoginProcessor)req.getAttribute( LoginManager.SESSION_LOGIN_PROCESSOR ); // a login without a session
        }
        UserAccount account = UserManager.getInstance().getUserAccount( getCurrentUserAccountID() );
        if( processor == null || account == null ) {
            return;
        }
        Collection<String> roles = processor instanceof LoginRoles ? ( (LoginRoles)processor ).getRoles() : account.getRoles();
        if( !( processor instanceof LoginRoles ) ) {
            roles = webRoles( processor, roles );
        }
        page.append( "user: " ).append( processor.getLoginID() ).append( '\n' );
        page.append( "account: " ).append( account.getDisplayName() ).append( '\n' );
        page.append( "login source: " ).append( processor.getLoginSource() ).append( '\n' );
        page.append( "roles: " ).append( roles == null ? "" : String.join( ", ", roles ) ).append( '\n' );
    }

    /**
     * Returns the configured login methods that their providers accept.
     * @param all the login methods of {@link LoginManager#getAllAuthenticationDescriptions()}
     * @return the login methods
     */
    private static List<AuthenticationDescription> configuredMethods( List<AuthenticationDescription> all ) {
        List<AuthenticationDescription> configured = new ArrayList<>();
        for( LoginMethods.Method method : LoginMethods.get().getMethods() ) {
            for( AuthenticationDescription description : all ) {
                if( description.getProvider().name().equals( method.getProvider() ) && !configured.contains( description ) ) {
                    configured.add( description );
                    break;
                }
            }
        }
        return configured;
    }

    /**
     * Returns the login method that the path {@code /login/<name>} (or a path below it) names, else the first.
     * @param req the request
     * @param configured the configured login methods, not empty
     * @return the login method
     */
    private static AuthenticationDescription byPath( HttpServletRequest req, List<AuthenticationDescription> configured ) {
        String path = req.getRequestURI().substring( req.getContextPath().length() );
        for( AuthenticationDescription description : configured ) {
            String methodPath = "/login/" + description.getName();
            if( path.equals( methodPath ) || path.startsWith( methodPath + "/" ) ) {
                return description;
            }
        }
        return configured.get( 0 );
    }

    /**
     * Hands the Authorization header to each provider, highest priority first.
     * @param req the request
     * @param resp the response
     * @param all the login methods
     * @param tried gets the login methods whose provider gave a processor for the header (each tries it once)
     * @return the processor that logged the request in, or null
     */
    private static LoginProcessor byAuthorization( HttpServletRequest req, HttpServletResponse resp, List<AuthenticationDescription> all, List<AuthenticationDescription> tried ) {
        String authorization = req.getHeader( "Authorization" );
        if( authorization == null ) {
            return null;
        }
        List<AuthenticationDescription> descriptions = new ArrayList<>( all );
        descriptions.sort( Comparator.comparingInt( description -> -description.getProvider().getPriority() ) );
        boolean isApplication = LoginManager.isApplicationRequest( req );
        for( AuthenticationDescription description : descriptions ) {
            LoginProcessor processor = description.getProvider().createLoginProcessor( description, authorization, req, isApplication );
            if( processor != null ) {
                tried.add( description );
            }
            if( processor != null && loginID( processor, req, resp ) != null ) {
                return processor;
            }
            if( resp.isCommitted() ) {
                break;
            }
        }
        return null;
    }

    /**
     * Hands the client's login data to a processor.
     * @param processor the processor
     * @param req the request
     * @param resp the response
     * @return the login ID, or null if the login failed
     */
    private static String loginID( LoginProcessor processor, HttpServletRequest req, HttpServletResponse resp ) {
        if( processor.getUserAccountID() == null ) {
            processor.transferClientLoginData( req, resp );
        }
        return processor.getLoginID();
    }

    /**
     * Maps the login ID of a processor to a user account, creating one for a new login ID.
     * @param processor the processor with a login ID
     * @return the account, or null if the account of the login is deactivated
     */
    private static UserAccount toAccount( LoginProcessor processor ) {
        UserManager userManager = UserManager.getInstance();
        if( processor.getUserAccountID() != null ) {
            UserAccount account = userManager.getUserAccount( processor.getUserAccountID() );
            return account != null && account.isActive() ? account : null;
        }
        return processor.getOrCreateUserAccount( processor.getLoginID() );
    }

    /**
     * A filter of the host: binds the client's locale ({@link ClientLocale}) to the thread that serves the request.
     */
    public static class RequestFilter implements Filter {

        /**
         * {@inheritDoc}
         */
        @Override
        public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain ) throws IOException, ServletException {
            ClientLocale.setThreadLocale( request.getLocale() );
            try {
                chain.doFilter( request, response );
            } finally {
                ClientLocale.setThreadLocale( null );
            }
        }
    }
}
