/*
 * Checks how the Encoding setting changes response content types and request decoding at /probe/x,
 * reached with admin credentials while the licence is made valid. restore() blanks Encoding, which
 * getIANAEncoding() treats as unset.
 */
package telnovan.es.util;

import static org.junit.Assert.assertEquals;

import telnovan.es.main.Main;

import java.net.HttpURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class EncodingHelperTest
{
    static String admin;

    @Before
    public void passLicence() throws Exception
    {
        TestServer.start();
        admin = TestServer.basic("admin:admin");
        License.expiration = Long.MAX_VALUE;
    }

    @After
    public void restore()
    {
        License.expiration = 0;
        Main.m_agentContext.setProperty("Encoding", "");
    }

    /**
     * The type is URL-encoded, so %3B stands for ; and %20 for a space.
     */
    private static String contentType(String type) throws Exception
    {
        return TestServer.send("GET", "/probe/x?type=" + type, null, admin).getContentType();
    }

    private static String postedQ() throws Exception
    {
        return TestServer.body(TestServer.send("POST", "/probe/x", "q=%C3%A9", admin, "Content-Type: application/x-www-form-urlencoded"));
    }

    @Test
    public void configuredEncodingAppliesToTextTypesAndForms() throws Exception
    {
        Main.m_agentContext.setProperty("Encoding", "UTF8");
        // With Encoding set, a text type without a charset gets the configured one and loses its
        // other parameters, while an explicit charset is kept.
        assertEquals("text/plain;charset=UTF-8", contentType("text/plain%3Bformat=flowed"));
        assertEquals("text/html;charset=ISO-8859-1", contentType("text/html%3B%20charset=ISO-8859-1"));
        assertEquals("text/html;charset=UTF-8", contentType("text/html"));
        // The same posted form gives a different answer without the setting, as the q=2 check
        // below shows.
        assertEquals("q=1", postedQ());

        Main.m_agentContext.setProperty("Encoding", "ISO-8859-1");
        assertEquals("q=1", TestServer.body(TestServer.send("GET", "/probe/x?q=%C3%A9", null, admin)));
    }

    @Test
    public void noEncodingChangesNothing() throws Exception
    {
        assertEquals("text/plain; format=flowed", contentType("text/plain%3Bformat=flowed"));
        assertEquals("q=2", postedQ());
    }
}
