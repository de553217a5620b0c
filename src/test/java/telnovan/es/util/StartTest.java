/*
 * Checks three ways that starting Tomcat brings up the embedded server. The first test reuses the
 * Tomcat that TestServer.start boots in this JVM, a static server shared with the other tests. The
 * next two start child JVMs through Bootstrap on private copies of server/ and read their merged
 * output until a marker line or end of stream. The last drives a RequestLogger valve by hand,
 * adding one missing container piece at a time.
 */
package telnovan.es.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import telnovan.es.db.ServerDatabase;
import telnovan.es.main.Main;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.core.StandardEngine;
import org.apache.catalina.core.StandardHost;
import org.apache.catalina.core.StandardService;
import org.junit.Test;

public class StartTest
{
    @Test
    public void tomcatStartBootsTheEmbeddedServerWithSettingsAndUsers() throws Exception
    {
        TestServer.start();
        // TestServer.start only boots on its first call, so these values hold whichever test ran
        // first; the admin name comes from TestServer.DATABASE, which is loaded after startup.
        assertEquals("false", Main.m_agentContext.getProperty("UseIPRestrictions"));
        assertEquals("admin", ServerDatabase.getAdminUserName());
    }

    /**
     * Runs the README's start in a child JVM on a copy of server/ whose server.xml has "from"
     * replaced by "to" and no shutdown port, less the file "deleted".
     */
    private Process startCopy(String from, String to, String deleted) throws Exception
    {
        // Each child gets its own fresh home, so children never share conf, work or logs.
        Path home = Files.createTempDirectory("server");
        Path source = new File("server").toPath();
        try (Stream<Path> files = Files.walk(source))
        {
            // Files.walk yields a directory before its contents, so Files.copy creates each
            // directory (empty) before its files land in it. The source root itself relativizes to
            // "", resolves to home, already exists and is skipped.
            for (Path path : (Iterable<Path>)files::iterator)
            {
                Path copy = home.resolve(source.relativize(path).toString());
                // Tomcat's work and logs output is left behind, so the child starts without files
                // from earlier runs.
                if (!Files.exists(copy) && !path.startsWith(source.resolve("work")) && !path.startsWith(source.resolve("logs")))
                    Files.copy(path, copy);
            }
        }
        Path serverXml = home.resolve("conf/server.xml");
        // A shutdown port of -1 disables that port, so the children and the in-JVM server never
        // compete for 8005. The replacement is plain text, so "from" must match server.xml
        // literally.
        String xml = new String(Files.readAllBytes(serverXml), "UTF-8").replace("port=\"8005\"", "port=\"-1\"").replace(from, to);
        Files.write(serverXml, xml.getBytes("UTF-8"));
        if (deleted != null)
            Files.delete(home.resolve(deleted));

        // The child runs on the test classpath, so it uses the same classes. Merging stderr lets
        // one reader see both log lines and stack traces.
        Process tomcat = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "-Dcatalina.home=" + home,
            "-Dcatalina.base=" + home, "org.apache.catalina.startup.Bootstrap", "start").redirectErrorStream(true).start();
        // A child that hangs is ended after a minute, so that reading its output ends too.
        Thread watchdog = new Thread(() -> {
            try
            {
                Thread.sleep(60000);
            }
            catch (InterruptedException e)
            {
            }
            // Killing the child closes its output pipe, so a caller blocked in readLine gets null.
            tomcat.destroyForcibly();
        });
        // As a daemon, the watchdog never keeps the test JVM alive.
        watchdog.setDaemon(true);
        watchdog.start();
        return tomcat;
    }

    private static int freePort() throws Exception
    {
        // Port 0 lets the OS pick a free port. The socket closes at once so the child can bind
        // that port.
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    @Test
    public void connectorAddressGivesTheUrlAndTheServerServes() throws Exception
    {
        int port = freePort();
        Process tomcat = startCopy("port=\"8080\"", "port=\"" + port + "\" address=\"127.0.0.1\"", null);
        try
        {
            BufferedReader output = new BufferedReader(new InputStreamReader(tomcat.getInputStream()));
            String line;
            boolean started = false;
            // Reading stops at Tomcat's "Server startup" line. The |= keeps started true once the
            // exact URL line has been seen. If the child dies or is killed first, readLine returns
            // null and started stays false.
            while ((line = output.readLine()) != null && !line.contains("Server startup"))
                started |= line.equals("EmbeddedServer started at http://127.0.0.1:" + port + "/");
            assertTrue(started);
            java.net.HttpURLConnection reply = (java.net.HttpURLConnection)new java.net.URL("http://127.0.0.1:" + port + "/").openConnection();
            reply.setInstanceFollowRedirects(false);
            // Redirects are not followed, so the root's 302 itself is checked.
            assertEquals(302, reply.getResponseCode());
        }
        finally
        {
            // waitFor makes sure the child is gone before the next test runs.
            tomcat.destroyForcibly().waitFor();
        }
    }

    @Test
    public void failingEmbeddedServerShutsDownAndExitsMinusOne() throws Exception
    {
        // Without conf/ServerDatabase.properties, the embedded server fails during startup.
        Process tomcat = startCopy("port=\"8080\"", "port=\"" + freePort() + "\"", "conf/ServerDatabase.properties");
        BufferedReader output = new BufferedReader(new InputStreamReader(tomcat.getInputStream()));
        StringBuilder text = new StringBuilder();
        // Reads until the child exits, or until the watchdog ends it.
        for (String line; (line = output.readLine()) != null;)
            text.append(line).append('\n');
        // On POSIX systems, an exit status of -1 is reported as its low byte, 255.
        assertEquals(255, tomcat.waitFor());
        // The full output is the failure message, so a failing run shows why.
        assertTrue(text.toString(), text.indexOf("java.io.FileNotFoundException") != -1 && text.indexOf("EmbeddedServer shut down.") != -1);
    }

    /**
     * Passes only if startServer throws a LifecycleException with exactly this message; returning
     * normally fails.
     */
    private static void assertRefused(RequestLogger valve, String message)
    {
        try
        {
            valve.startServer();
            fail(message);
        }
        catch (LifecycleException e)
        {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void startServerNeedsANamedHostAServiceAndAConnector() throws Exception
    {
        RequestLogger valve = new RequestLogger();
        StandardHost host = new StandardHost();
        valve.setContainer(host);
        assertRefused(valve, "No Host configured.  EmbeddedServer will not start.");

        // Once the host has a name and an engine, the check moves on to services.
        host.setName("localhost");
        StandardEngine engine = new StandardEngine();
        host.setParent(engine);
        assertRefused(valve, "No Services configured.  EmbeddedServer will not start.");

        engine.setService(new StandardService());
        assertRefused(valve, "No Connectors configured.  EmbeddedServer will not start.");

        // startServer="false" skips all of it.
        valve.setStartServer(false);
        // Even with no connectors, start() must not throw once startServer is false.
        valve.start();
    }
}
