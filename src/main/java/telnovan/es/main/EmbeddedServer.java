/*
 * Loads the server settings into the shared Main.m_agentContext, then the user database, both from
 * files under home. If the settings file fails, the database is never read, and the start message
 * is logged only after both loads succeed.
 */
package telnovan.es.main;

import telnovan.es.db.ServerDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import netcharts.util.NFDebug;

/**
 * The embedded server that RequestLogger boots when Tomcat starts it. It loads the settings and
 * the user database from the conf folder of the given home.
 */
public class EmbeddedServer
{
    /**
     * A missing or unreadable file throws, and the server does not start.
     */
    public static void init(URL url, String home) throws IOException
    {
        InputStream in = new FileInputStream(new File(home, "conf/EmbeddedServer.properties"));
        try
        {
            // Properties.load adds to the entries already in m_agentContext and does not clear
            // them first.
            Main.m_agentContext.load(in);
        }
        finally
        {
            in.close();
        }

        ServerDatabase.load(new File(home, "conf/ServerDatabase.properties"));

        NFDebug.print("EmbeddedServer started at " + url);
    }
}
