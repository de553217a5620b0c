package telnovan.es.util;

import telnovan.es.db.ServerDatabase;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.authenticator.BasicAuthenticator;
import org.apache.catalina.connector.Request;
import org.apache.catalina.deploy.LoginConfig;
import org.apache.catalina.util.RequestUtil;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.apache.tomcat.util.buf.B2CConverter;
import org.apache.tomcat.util.buf.ByteChunk;
import org.apache.tomcat.util.buf.MessageBytes;
import org.apache.tomcat.util.codec.binary.Base64;

/**
 * Basic authenticator that makes the request being authenticated visible to TelnoVanRealm
 * through a thread-local. The request is held only while authenticate() runs.
 */
public class TelnoVanAuthenticator extends BasicAuthenticator
{
    private static Log LOG = LogFactory.getLog(TelnoVanAuthenticator.class);
    private static ThreadLocal<Request> CURRENT_REQUEST = new ThreadLocal<Request>();

    public TelnoVanAuthenticator()
    {
        // register() leaves the session id unchanged, as the anonymous principal is registered anew
        // on each request without credentials; authenticate() changes it when a user logs in.
        changeSessionIdOnAuthentication = false;
    }

    public String getInfo()
    {
        return "telnovan.es.util.TelnoVanAuthenticator/1.0";
    }

    /**
     * Returns null on any thread that is not inside authenticate(). TelnoVanRealm treats that as
     * a call from another authenticator and refuses.
     */
    protected static Request getRequest()
    {
        return CURRENT_REQUEST.get();
    }

    // NOTE : This is a near clone of super.authenticate(request,response); the
    // main difference is that we capture the request parameter and update the
    // CURRENT_REQUEST thread-local var.  We can then acquire a reference to
    // this request in the Realm's authenticate methods.
    public boolean authenticate(Request request, HttpServletResponse response, LoginConfig config) throws IOException
    {
        // Must be set before the realm is called below, because
        // TelnoVanRealm.authenticate(username, password) reads it and returns null without it.
        CURRENT_REQUEST.set(request);

        try
        {
            // Have we already authenticated someone?
            Principal principal = request.getUserPrincipal();
            // The header is parsed even when a principal already exists, so that a different user
            // name in the header forces a new authentication.
            String[] usernamepassword = getUsernamePassword(request);
            String username = (usernamepassword == null) ? null : usernamepassword[0];
            String password = (usernamepassword == null) ? null : usernamepassword[1];

            if (LOG.isDebugEnabled())
            {
                String requestURI = RequestUtil.URLDecode(request.getRequestURI(), null, true);
                LOG.debug("Request for " + requestURI + " with " +
                    ((principal == null) ? "NO existing principal" : "existing principal \"" + principal.getName() + "\"") + 
                    " and " +
                    ((usernamepassword == null) ? "NO authorization header" : "authorization header \"" + username + "\""));
            }

            // If there is no end-user or if the end-user has changed, authenticate.
            if (usernamepassword == null || principal == null || (principal != null && username != null && !principal.getName().equals(username)))
            {
                // The realm is also called when there is no header, with a null username and
                // password. It can still return the anonymous principal for an unsecured URL. An
                // existing principal whose name matches the header user skips this call and is
                // reused.
                if ((principal = context.getRealm().authenticate(username, password)) != null)
                {
                    // Only a non-null result is registered. A null result leaves principal null,
                    // which leads to the 401 challenge below. A user's login, unlike the anonymous
                    // principal, gives an existing session a new id, so an id fixed before it does
                    // not carry the login.
                    if (!principal.getName().equals(ServerDatabase.getAnonymousUserName()) && request.getSessionInternal(false) != null)
                        changeSessionID(request, request.getSessionInternal(false));
                    register(request, response, principal, HttpServletRequest.BASIC_AUTH, username, password);
                }
            }

            if (principal == null)
            {
                if (LOG.isDebugEnabled())
                    LOG.debug("Requesting authentication.");
                requestAuthentication(config, response);
            }
            else
            {
                if (LOG.isDebugEnabled())
                    LOG.debug("Will use principal \"" + principal.getName() + "\".");
            }

            return (principal != null);
        }
        finally
        {
            // Cleared in finally, including on exceptions, so a reused worker thread never hands
            // this request to the realm during a later request.
            CURRENT_REQUEST.remove();
        }
    }

    // Returns the user name and password of a BASIC authorization header, or
    // null if there is no such header.
    protected String[] getUsernamePassword(Request request)
    {
        String username = null;
        String password = null;

        MessageBytes authorization = request.getCoyoteRequest().getMimeHeaders().getValue("authorization");
        if (authorization != null)
        {
            // Forces the header into byte form so that getByteChunk() returns the raw header
            // bytes.
            authorization.toBytes();
            ByteChunk authorizationBC = authorization.getByteChunk();
            if (authorizationBC.startsWithIgnoreCase("basic ", 0))
            {
                // Skips the six characters of "Basic " so only the Base64 payload is decoded.
                authorizationBC.setOffset(authorizationBC.getOffset() + 6);

                byte[] decoded = Base64.decodeBase64(authorizationBC.getBuffer(), authorizationBC.getOffset(), authorizationBC.getLength());

                int colon = -1;
                for (int i = 0; i < decoded.length; i++)
                {
                    // Splits at the first colon only, so the password may itself contain colons:
                    // "user:pa:ss" gives "user" and "pa:ss".
                    if (decoded[i] == (byte)':')
                    {
                        colon = i;
                        break;
                    }
                }

                // Without a colon the whole value is the user name and the password stays null.
                // Bytes are decoded as ISO-8859-1, one char per byte.
                if (colon < 0)
                    username = new String(decoded, B2CConverter.ISO_8859_1);
                else
                {
                    username = new String(decoded, 0, colon, B2CConverter.ISO_8859_1);
                    password = new String(decoded, colon + 1, decoded.length - colon - 1, B2CConverter.ISO_8859_1);
                }

                // Restores the offset because the chunk is the request's own header buffer, so
                // later readers still see the full "Basic ..." value.
                authorizationBC.setOffset(authorizationBC.getOffset() - 6);
                return new String[]{username, password};
            }
        }
        
        return null;
    }

    /**
     * Static so that TelnoVanRealm can issue the same challenge. A login config without a realm
     * name gets "Authentication required".
     */
    protected static void requestAuthentication(LoginConfig loginConfig, HttpServletResponse response) throws IOException
    {            
        StringBuilder value = new StringBuilder(16);
        value.append("Basic realm=\"");
        if (loginConfig.getRealmName() == null)
            value.append("Authentication required");
        else
            value.append(loginConfig.getRealmName());
        value.append('\"');
        response.setHeader("WWW-Authenticate", value.toString());
        // The WWW-Authenticate header is set before sendError commits the response.
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }
}
