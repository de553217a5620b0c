/*
 * Empties both shared tables in place, so code holding Main.m_agentContext sees no settings until
 * init() loads them again.
 */
package telnovan.es.util;

import telnovan.es.db.ServerDatabase;
import telnovan.es.main.Main;

import netcharts.util.NFDebug;

/**
 * Drops what EmbeddedServer.init() loaded.
 */
public class ServerShutdown
{
    public static void shutdown()
    {
        Main.m_agentContext.clear();
        ServerDatabase.clear();
        NFDebug.print("EmbeddedServer shut down.");
    }
}
