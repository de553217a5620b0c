/*
 * Calls ServerDatabase directly after TestServer.start() has loaded the test database once for the
 * class.
 */
package telnovan.es.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import telnovan.es.db.ServerDatabase;

import org.junit.BeforeClass;
import org.junit.Test;

public class ServerDatabaseTest
{
    @BeforeClass
    public static void load() throws Exception
    {
        TestServer.start();
    }

    @Test
    public void longestCoveringAclPathDecides()
    {
        assertTrue(ServerDatabase.authorizeUser("bob", "/probe/a/x", "GET"));
        // bob is allowed and admin refused because the longer /probe/a line replaces the one for
        // /probe.
        assertFalse(ServerDatabase.authorizeUser("admin", "/probe/a/x", "GET"));
        assertTrue(ServerDatabase.authorizeUser("admin", "/probe/b", "GET"));
        // "/probe" does not cover "/probex", which falls to "/".
        assertFalse(ServerDatabase.authorizeUser("admin", "/probex", "GET"));
        assertTrue(ServerDatabase.authorizeUser("anonymous", "/probex", "GET"));
    }

    @Test
    public void methodsIgnoreCaseAndGroupGrantsReachMembers()
    {
        assertTrue(ServerDatabase.authorizeUser("admin", "/probe", "POST"));
        // The method matches ignoring case; DELETE has no entry and is refused.
        assertTrue(ServerDatabase.authorizeUser("admin", "/probe", "get"));
        assertFalse(ServerDatabase.authorizeUser("admin", "/probe", "DELETE"));
        // carl gets GET through a group, while jane has no POST grant.
        assertTrue(ServerDatabase.authorizeUser("carl", "/probe", "GET"));
        assertFalse(ServerDatabase.authorizeUser("jane", "/probe", "POST"));
    }

    @Test
    public void securityDisabledPathsCoverWhatLiesUnderThem()
    {
        assertTrue(ServerDatabase.isSecurityDisabled("/open"));
        assertTrue(ServerDatabase.isSecurityDisabled("/open/x"));
        assertFalse(ServerDatabase.isSecurityDisabled("/opener"));
    }
}
