/*
 * Read by StringUtil.getIANAEncoding() and emptied in place by ServerShutdown.shutdown().
 */
package telnovan.es.main;

import java.util.Properties;

/**
 * Holds the embedded server's settings, which EmbeddedServer.init() loads.
 */
public class Main
{
    public static Properties m_agentContext = new Properties();
}
