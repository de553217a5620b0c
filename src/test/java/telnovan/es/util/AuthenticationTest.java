/*
 * Drives authentication end to end through TestServer. Each test starts the server, keeps the
 * child context for session and realm checks, and sends requests whose Basic headers come from
 * TestServer.basic. Raising License.expiration before each test and dropping it to 0 afterwards
 * keeps the licence redirect out of these requests, while other test classes still see the expired
 * default.
 */
package telnovan.es.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;

import org.apache.catalina.Context;
import org.apache.catalina.Manager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AuthenticationTest
{
    static Context root;

    @Before
    public void passLicence() throws Exception
    {
        root = (Context)TestServer.start().findChild("");
        // With Long.MAX_VALUE the clock stays below expiration, so License.isExpired() returns
        // false.
        License.expiration = Long.MAX_VALUE;
    }

    @After
    public void restore()
    {
        License.expiration = 0;
    }

    private static int status(String method, String path, String... headers) throws Exception
    {
        // Sends the request with no body and keeps only the status code.
        return TestServer.send(method, path, null, headers).getResponseCode();
    }

    @Test
    public void unsecuredUrlsAreServedWithoutCredentials() throws Exception
    {
        assertEquals(200, status("GET", "/update.html"));
        assertEquals(200, status("GET", "/index.html"));
    }

    @Test
    public void securedUrlWithoutCredentialsIsChallenged() throws Exception
    {
        HttpURLConnection reply = TestServer.send("GET", "/probe/x", null);
        assertEquals(401, reply.getResponseCode());
        assertEquals("Basic realm=\"Embedded Server\"", reply.getHeaderField("WWW-Authenticate"));
    }

    @Test
    public void userAndPasswordAreCheckedAgainstTheDatabase() throws Exception
    {
        assertEquals(200, status("GET", "/probe/x", TestServer.basic("admin:admin")));
        assertEquals(401, status("GET", "/probe/x", TestServer.basic("admin:wrong")));
        // The password itself contains a colon; the 200 shows that only the first colon separates
        // user from password.
        assertEquals(200, status("GET", "/probe/x", TestServer.basic("jane:pa:ss")));
        // With no colon at all, the header carries no password and is refused.
        assertEquals(401, status("GET", "/probe/x", TestServer.basic("admin")));
    }

    @Test
    public void refusedUserIsChallengedAndDroppedFromTheSession() throws Exception
    {
        String jane = TestServer.basic("jane:pa:ss");
        String cookie = TestServer.send("GET", "/probe/x?session=1", null, jane).getHeaderField("Set-Cookie");
        // Takes the text between the first = and the first ; of Set-Cookie, so JSESSIONID=ABC;
        // Path=/ gives ABC.
        String id = cookie.substring(cookie.indexOf('=') + 1, cookie.indexOf(';'));
        // The login that finds the session gives it a new id.
        cookie = TestServer.send("GET", "/probe/x", null, jane, "Cookie: JSESSIONID=" + id).getHeaderField("Set-Cookie");
        id = cookie.substring(cookie.indexOf('=') + 1, cookie.indexOf(';'));
        Manager manager = root.getManager();
        assertEquals("jane", manager.findSession(id).getPrincipal().getName());

        // jane may not POST here, so her authenticated session still gets a 401 challenge, and the
        // check below shows the session's principal was removed.
        HttpURLConnection reply = TestServer.send("POST", "/probe/x", "", jane, "Cookie: JSESSIONID=" + id);
        assertEquals(401, reply.getResponseCode());
        assertEquals("Basic realm=\"Embedded Server\"", reply.getHeaderField("WWW-Authenticate"));
        assertNull(manager.findSession(id).getPrincipal());
    }

    @Test
    public void loginOfAnotherUserGetsANewSessionId() throws Exception
    {
        String cookie = TestServer.send("GET", "/probe/x?session=1", null, TestServer.basic("bob:bob")).getHeaderField("Set-Cookie");
        String id = cookie.substring(cookie.indexOf('=') + 1, cookie.indexOf(';'));
        cookie = TestServer.send("GET", "/probe/x", null, TestServer.basic("jane:pa:ss"), "Cookie: JSESSIONID=" + id).getHeaderField("Set-Cookie");
        // A login with another user's session cookie does not reuse that session: the new cookie
        // lacks the old id and the old session is gone.
        assertFalse(cookie.contains(id));
        assertNull(root.getManager().findSession(id));
    }

    @Test
    public void applicationsRoleChecksFollowAdminNameAndGroup() throws Exception
    {
        // admin passes any role check, whatever the role name.
        assertEquals("role=true", TestServer.body(TestServer.send("GET", "/probe/x?role=anything", null, TestServer.basic("admin:admin"))));
        String jane = TestServer.basic("jane:pa:ss");
        assertEquals("role=true", TestServer.body(TestServer.send("GET", "/probe/x?role=jane", null, jane)));
        // jane passes for her own name and for a group holding her, but not for the admin name.
        assertEquals("role=true", TestServer.body(TestServer.send("GET", "/probe/x?role=staff", null, jane)));
        assertEquals("role=false", TestServer.body(TestServer.send("GET", "/probe/x?role=admin", null, jane)));
        // Without a principal, the realm grants no role.
        assertFalse(root.getRealm().hasRole(null, null, "staff"));
    }

    @Test
    public void authenticationOutsideTheAuthenticatorIsRefused() throws Exception
    {
        TestServer.LogCapture log = new TestServer.LogCapture(TelnoVanRealm.class.getName());
        try
        {
            // A direct call that bypasses the authenticator returns null and logs a SEVERE
            // message; the capture is removed even if the assertion fails.
            assertNull(root.getRealm().authenticate("admin", "admin"));
        }
        finally
        {
            log.remove();
        }
        assertTrue(log.messages.toString().startsWith("SEVERE Called from authenticator other than"));
    }

    @Test
    public void realmRules() throws Exception
    {
        TelnoVanRealm realm = (TelnoVanRealm)root.getRealm();
        // Path parameters are stripped before the lookup.
        assertFalse(realm.isSecuredURL("/open;jsessionid=1", "POST"));
        // isSecuredURL takes the method too: /index.html is secured for POST.
        assertTrue(realm.isSecuredURL("/index.html", "POST"));
        // ACL checks of other users and resources decide without the admin shortcut.
        assertEquals(200, status("GET", "/probe/a", TestServer.basic("bob:bob")));
        // admin is refused on /probe/a because the ACL there decides, not admin status; the
        // path-parameter form gets the same answer.
        assertEquals(401, status("GET", "/probe/a", TestServer.basic("admin:admin")));
        assertEquals(401, status("GET", "/probe/a;x=1", TestServer.basic("admin:admin")));
    }
}
