package telnovan.es.util;

import telnovan.es.db.ServerDatabase;

import java.io.IOException;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import org.apache.catalina.Context;
import org.apache.catalina.Session;
import org.apache.catalina.Wrapper;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.deploy.SecurityConstraint;
import org.apache.catalina.realm.GenericPrincipal;
import org.apache.catalina.realm.RealmBase;
import org.apache.catalina.util.RequestUtil;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Realm that authenticates and authorises through ServerDatabase. Every principal it creates
 * carries only the ACL_ROLE role.
 */
public class TelnoVanRealm extends RealmBase
{
    public static final String ACL_ROLE = "TelnoVanACL";
    /**
     * One fixed-size list shared by the anonymous principal and every authenticated principal.
     */
    public static List<String> roles = Arrays.asList(new String[]{ACL_ROLE});

    private static Log LOG = LogFactory.getLog(TelnoVanRealm.class);
    /**
     * Separate from the authenticator's thread-local. It is set only during
     * hasResourcePermission(), so that hasRole() can see the request.
     */
    private static ThreadLocal<Request> CURRENT_REQUEST = new ThreadLocal<Request>();

    protected GenericPrincipal anonymousPrincipal = null;

    public TelnoVanRealm()
    {
        // Built once when the realm is constructed, from the anonymous credentials ServerDatabase
        // reports at that time.
        anonymousPrincipal = new GenericPrincipal(ServerDatabase.getAnonymousUserName(), ServerDatabase.getAnonymousUserPassword(), roles);
    }

    // Required by RealmBase; user lookup is done through ServerDatabase
    // instead, so these are stubbed-out.
    protected String getName()
    {
        return getInfo();
    }

    protected String getPassword(String username)
    {
        return null;
    }

    protected Principal getPrincipal(String username)
    {
        return null;
    }

    public String getInfo()
    {
        return "telnovan.es.util.TelnoVanRealm/1.0";
    }

    // Digest authentication is not supported; simply return null.
    public Principal authenticate(String username, byte[] digest)
    {
        return null;
    }

    // Digest authentication is not supported; simply return null.
    public Principal authenticate(String username, String digest, String nonce, String nc, String cnonce, String qop, String realm, String md5a2)
    {
        return null;
    }

    // Certificate authentication is not supported; simply return null.
    public Principal authenticate(X509Certificate[] certs)
    {
        return null;
    }

    // Basic authentication.  The TelnoVanAuthenticator receives the
    // authenticate request and forwards it to this wrapper.  The Authenticator
    // saves the Request in a thread-local var so that we can access it here.
    public Principal authenticate(String username, String password)
    {
        Request request = TelnoVanAuthenticator.getRequest();

        // Return with no user permissions if our request has not been set; we
        // are likely being called from an Authenticator other than our own.
        if (request == null)
        {
            // Logged at error level whatever the debug setting, unlike the other messages here.
            LOG.error("Called from authenticator other than " + TelnoVanAuthenticator.class);
            return null;
        }

        // The URI is decoded before the security checks, as in hasRole().
        return authenticate(username, password, RequestUtil.URLDecode(request.getRequestURI(), null, true), request.getMethod());
    }

    // The "real" implementation of authenticate() for the BASIC scheme.
    protected Principal authenticate(String username, String password, String url, String method)
    {
        // The URL check comes first: for an unsecured URL, any credentials, including none or
        // wrong ones, yield the anonymous principal.
        if (!isSecuredURL(url, method))
        {
            if (LOG.isDebugEnabled())
                LOG.debug("URL is unsecured.  Returning anonymous principal.");
            return anonymousPrincipal;
        }

        if (username == null)
        {
            if (LOG.isDebugEnabled())
                LOG.debug("No username specified.  Returning NO principal.");
            return null;
        }

        // The password is null here when the header carried no colon.
        if (ServerDatabase.authenticateUser(username, password))
        {
            if (LOG.isDebugEnabled())
                LOG.debug("Authenticated user \"" + username + "\".  Returning valid principal.");
            // The new principal keeps the supplied password and only the ACL_ROLE role.
            return new GenericPrincipal(username, password, roles);
        }
        else
        {
            if (LOG.isDebugEnabled())
                LOG.debug("Could not authenticate user \"" + username + "\".  Returning NO principal.");
            return null;
        }
    }

    // Checks the security and security-disabled settings for the requested url.
    // If SecurityDisabled is set for the url, return false.  Otherwise the url
    // is secured unless its method allows anonymous user access.
    protected boolean isSecuredURL(String url, String method)
    {
        // Path parameters are stripped before lookup, e.g. "/a/b;jsessionid=X" becomes "/a/b".
        String resource = (url.indexOf(';') == -1) ? url : url.substring(0, url.indexOf(';'));

        if (ServerDatabase.isSecurityDisabled(resource))
            return false;
        else
            return !ServerDatabase.authorizeUser(ServerDatabase.getAnonymousUserName(), resource, method);
    }

    public boolean hasResourcePermission(Request request, Response response, SecurityConstraint[] constraints, Context context) throws IOException
    {
        // Set so that hasRole() calls made from super.hasResourcePermission() take the ACL branch
        // with this request.
        CURRENT_REQUEST.set(request);

        try
        {
            Principal principal = request.getPrincipal();

            if (!super.hasResourcePermission(request, response, constraints, context))
            {
                if (LOG.isDebugEnabled())
                {
                    LOG.debug("Could not authorize " + ((principal == null) ? "NO principal" : "principal \"" + principal.getName() + "\"") +
                        ".  Requesting new authentication.");
                }

                // On refusal a fresh 401 challenge is sent, and any principal cached in the
                // session is dropped. The next request must then authenticate again instead of
                // reusing it.
                TelnoVanAuthenticator.requestAuthentication(context.getLoginConfig(), response);
                Session session = request.getSessionInternal(false);
                if (session != null && session.getPrincipal() != null)
                    session.setPrincipal(null);
                return false;
            }
            else
            {
                if (LOG.isDebugEnabled())
                {
                    LOG.debug("Authorized " + ((principal == null) ? "NO principal" : "principal \"" + principal.getName() + "\"") + ".");
                }
                return true;
            }
        }
        finally
        {
            // Cleared in finally so the request never leaks into other hasRole() calls on this
            // thread.
            CURRENT_REQUEST.remove();
        }
    }

    // Tomcat calls this form, from hasResourcePermission() and from Request.isUserInRole().
    public boolean hasRole(Wrapper wrapper, Principal principal, String role)
    {
        return hasRole(principal, role);
    }

    /**
     * Two paths: the internal ACL check while a request is set, and plain role checks from
     * applications.
     */
    public boolean hasRole(Principal principal, String role)
    {
        if (role == null)
            return false;

        // A principal with a null name is treated the same as no principal.
        String username = (principal != null && principal.getName() != null) ? principal.getName() : null;
        Request request = CURRENT_REQUEST.get();

        // If we were passed the role TelnoVanACL and we have a thread-local
        // request var, we are being called internally.  Delegate the request
        // handling (including logging) to our security code.
        if (role.equals(ACL_ROLE) && request != null)
        {
            String method = request.getMethod();
            String resource = RequestUtil.URLDecode(request.getRequestURI(), null, true);
            // Path parameters are stripped, as isSecuredURL() does, so both look up the same path.
            resource = (resource.indexOf(';') == -1) ? resource : resource.substring(0, resource.indexOf(';'));

            if (!isSecuredURL(resource, method))
            {
                if (LOG.isDebugEnabled())
                    LOG.debug("Unsecured url requested.  Authorization granted.");
                return true;
            }

            if (username == null)
            {
                if (LOG.isDebugEnabled())
                    LOG.debug("No username provided.  Authorization denied.");
                return false;
            }

            // On this path the decision rests entirely on ServerDatabase per user, resource and
            // method. The admin shortcut below does not apply here.
            return ServerDatabase.authorizeUser(username, resource, method);
        }
        // Else this call originates from an application (servlet, jsp) or some
        // other authentication related code.
        else if (username != null)
        {
            // If the user is the admin user for the current ServerDatabase, allow
            // them access to all resources regardless.
            if (ServerDatabase.getAdminUserName().equals(username))
                return true;

            // Grant access if the requested role and the user name are the same.
            if (username.equals(role))
                return true;

            // Grant access if the user is in the requested role (group).
            return ServerDatabase.isValidGroupMember(role, username);
        }

        // No user name and no internal ACL check means no role.
        return false;
    }
}
