/*
 * Tests the RequestLogger valve found in the host pipeline: the licence gate, refused paths, event
 * posting and the debug dump. One listener, registered once for the class and never removed,
 * records each event as text. restore() empties that list and resets the licence, the update page
 * and the NFDebug property, so each test starts the same.
 */
package telnovan.es.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import telnovan.es.server.EventManager;
import telnovan.es.server.RequestListener;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Vector;

import org.apache.catalina.Host;
import org.apache.catalina.Valve;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class RequestLoggerTest
{
    static final List<String> events = new Vector<String>();
    static RequestLogger valve;

    @BeforeClass
    public static void start() throws Exception
    {
        Host host = TestServer.start();
        for (Valve v : host.getPipeline().getValves())
        {
            if (v instanceof RequestLogger)
                valve = (RequestLogger)v;
        }
        EventManager.addRequestListener(new RequestListener()
        {
            public void requestRead(HttpRequest request)
            {
                events.add("read " + request.getRequestURI());
            }

            public void requestCompleted(HttpRequest request, HttpReply reply)
            {
                events.add("completed " + request.getRequestURI() + " " + reply.getStatus());
            }
        });
    }

    @After
    public void restore()
    {
        License.expiration = 0;
        valve.setUpdate("/update.html");
        System.clearProperty("NFDebug");
        events.clear();
    }

    @Test
    public void expiredLicenceRedirectsOrRefusesAllButTheUpdatePage() throws Exception
    {
        HttpURLConnection reply = TestServer.send("GET", "/index.html", null);
        // While the licence is expired, a normal page is redirected to the update page.
        assertEquals(302, reply.getResponseCode());
        assertTrue(reply.getHeaderField("Location").endsWith("/update.html"));

        reply = TestServer.send("GET", "/update.html", null);
        assertEquals(200, reply.getResponseCode());
        assertTrue(TestServer.body(reply).contains("licence of this version has expired"));

        valve.setUpdate("/update.html?x=1");
        // With a query in the configured update page, the page is still served when requested with
        // a different query, and the redirect keeps the configured query.
        reply = TestServer.send("GET", "/update.html?y=2", null);
        assertEquals(200, reply.getResponseCode());
        reply = TestServer.send("GET", "/index.html", null);
        assertTrue(reply.getHeaderField("Location").endsWith("/update.html?x=1"));

        valve.setUpdate(null);
        // With no update page set, even /update.html is refused; none of these requests posted an
        // event, so the licence gate acts before event posting.
        assertEquals(403, TestServer.send("GET", "/update.html", null).getResponseCode());
        assertTrue(events.isEmpty());
    }

    @Test
    public void ndxincludeIsRefusedWithoutEvents() throws Exception
    {
        License.expiration = Long.MAX_VALUE;
        // A path containing .ndxinclude is refused even with a valid licence, before any event is
        // posted.
        assertEquals(403, TestServer.send("GET", "/a.ndxinclude/b", null).getResponseCode());
        assertTrue(events.isEmpty());
    }

    @Test
    public void requestEventsArePostedInOrder() throws Exception
    {
        License.expiration = Long.MAX_VALUE;
        assertEquals(200, TestServer.send("GET", "/index.html", null).getResponseCode());
        // requestRead comes before requestCompleted, and the completion sees the final status 200.
        assertEquals("[read /index.html, completed /index.html 200]", events.toString());
    }

    @Test
    public void debugFlagDumpsRequestAndResponse() throws Exception
    {
        License.expiration = Long.MAX_VALUE;
        // This NFDebug value switches on a dump written to the host's logger, which the capture
        // below collects.
        System.setProperty("NFDebug", "262144");
        TestServer.LogCapture log = new TestServer.LogCapture("org.apache.catalina.core.ContainerBase.[Catalina].[localhost]");
        try
        {
            HttpURLConnection reply = TestServer.send("GET", "/index.html?a=1&a=2", null, TestServer.basic("admin:admin"));
            assertEquals(200, reply.getResponseCode());
            assertTrue(TestServer.body(reply).contains("is running"));
        }
        finally
        {
            log.remove();
        }
        String dump = log.messages.toString();
        assertTrue(dump, dump.contains("REQUEST URI       =/index.html"));
        // The authorization header is masked with asterisks, and its real value must not appear
        // anywhere in the dump.
        assertTrue(dump, dump.contains("header=authorization=********") && !dump.contains("YWRtaW46YWRtaW4="));
        // A repeated parameter is dumped once, with its values joined by comma and space.
        assertTrue(dump, dump.contains("parameter=a=1, 2"));
        assertTrue(dump, dump.contains("header=Last-Modified="));
        assertTrue(dump, dump.contains("status=200"));
    }
}
