/*
 * Tests the IP filter by writing its three settings into Main.m_agentContext and clearing
 * ConnectionFilter.inited so the filter reads them again. restore() turns restrictions off after
 * each test. The end-to-end cases leave the licence expired, so a 403 marks a refusal by the
 * filter itself.
 */
package telnovan.es.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import telnovan.es.main.Main;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

public class ConnectionFilterTest
{
    private static void settings(String use, String denied, String allowed)
    {
        Main.m_agentContext.setProperty("UseIPRestrictions", use);
        Main.m_agentContext.setProperty("DeniedIPAddresses", denied);
        Main.m_agentContext.setProperty("AllowedIPAddresses", allowed);
        ConnectionFilter.inited = false;
    }

    private static int statusWith(String use, String denied, String allowed) throws Exception
    {
        TestServer.start();
        settings(use, denied, allowed);
        return TestServer.send("GET", "/index.html", null).getResponseCode();
    }

    @After
    public void restore()
    {
        settings("false", "", "");
    }

    @Test
    public void restrictionsRefuseDeniedAddresses() throws Exception
    {
        // 302 is the licence's redirect: the request passed the filter.
        assertEquals(302, statusWith("true", "all", "127"));
        assertEquals(403, statusWith("true", "127.0.0.1", ""));
        assertEquals(403, statusWith("true", "127", ""));
        assertEquals(302, statusWith("false", "all", ""));
    }

    @Test
    public void rangesCoverWholePartsOnly()
    {
        Vector ips = new Vector();
        Vector ranges = new Vector();
        assertFalse(ConnectionFilter.parseAddresses("192.168,10.1.1.1,fe80:,10.0.", ips, ranges));
        assertTrue(ConnectionFilter.addressContained("192.168.1.1", false, ips, ranges));
        assertFalse(ConnectionFilter.addressContained("192.1680.1.1", false, ips, ranges));
        assertTrue(ConnectionFilter.addressContained("10.1.1.1", false, ips, ranges));
        assertFalse(ConnectionFilter.addressContained("10.1.1.12", false, ips, ranges));
        assertTrue(ConnectionFilter.addressContained("fe80::1", false, ips, ranges));
        assertTrue(ConnectionFilter.addressContained("10.0.5.5", false, ips, ranges));
        assertTrue(ConnectionFilter.parseAddresses("10.0,all", ips, ranges));
    }

    @Test
    public void allowListReadmitsOnlyDeniedAddresses()
    {
        // Spaces and tabs around entries are trimmed before storing, and all in the allowed list
        // sets allowAll.
        settings("true", " 10 ,\t11.1.1.1 ", "10.0, all");
        ConnectionFilter.initIPSecurity();
        assertTrue(ConnectionFilter.deniedIPRanges.contains("10") && ConnectionFilter.deniedIPs.contains("11.1.1.1"));
        assertTrue(ConnectionFilter.allowAll);
        settings("true", "10", "10.0");
        ConnectionFilter.initIPSecurity();
        assertTrue(ConnectionFilter.addressAllowed("10.0.0.1"));
        assertFalse(ConnectionFilter.addressAllowed("10.1.0.1"));
        assertTrue(ConnectionFilter.addressAllowed("11.0.0.1"));
    }
}
