package telnovan.es.util;

import telnovan.es.db.ServerDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.Host;
import org.apache.catalina.startup.Catalina;
import org.apache.catalina.startup.Tomcat;

/**
 * Starts Tomcat once for all tests, in this JVM, with server/ as its home, and adds a probe servlet
 * to the ROOT application. The tests' users and rules replace the shipped ServerDatabase.
 */
public class TestServer
{
    /**
     * Group.staff names carl, who has no User entry. The anonymous password is empty. The ACL for
     * /probe lists its POST rule under lowercase "post".
     */
    static final String DATABASE =
        "AdminUser=admin\nAnonymousUser=anonymous\nAnonymousPassword=\n" +
        "User.admin=admin\nUser.jane=pa:ss\nUser.bob=bob\nGroup.staff=jane,carl\n" +
        "SecurityDisabled=/update.html,/open\n" +
        "ACL./=GET:anonymous;POST:admin\nACL./probe=GET:staff,admin,bob;post:admin\nACL./probe/a=GET:bob\n";

    /**
     * Stays non-null after the first start. Because start() is synchronized on the class,
     * concurrent callers boot Tomcat only once.
     */
    static Catalina catalina;
    static Host host;

    static synchronized Host start() throws Exception
    {
        if (catalina == null)
        {
            // These must be set before new Catalina(), which uses them to find conf/server.xml.
            System.setProperty("catalina.home", new File("server").getAbsolutePath());
            System.setProperty("catalina.base", new File("server").getAbsolutePath());
            catalina = new Catalina();
            catalina.start();
            host = (Host)catalina.getServer().findServices()[0].getContainer().findChild("localhost");

            Context root = (Context)host.findChild("");
            Tomcat.addServlet(root, "probe", new ProbeServlet());
            root.addServletMapping("/probe/*", "probe");

            File database = File.createTempFile("ServerDatabase", ".properties");
            database.deleteOnExit();
            FileOutputStream out = new FileOutputStream(database);
            out.write(DATABASE.getBytes("ISO-8859-1"));
            out.close();
            ServerDatabase.load(database);
        }
        return host;
    }

    /** Reports the length of the parameter q and isUserInRole(role); sets the content type "type". */
    static class ProbeServlet extends HttpServlet
    {
        /**
         * Overriding service answers every HTTP method. For example, ?q=abc&role=staff prints
         * "q=3role=" followed by the isUserInRole result.
         */
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
        {
            if (request.getParameter("type") != null)
                response.setContentType(request.getParameter("type"));
            if (request.getParameter("session") != null)
                request.getSession(true);
            String q = request.getParameter("q");
            String role = request.getParameter("role");
            response.getOutputStream().print((q == null ? "" : "q=" + q.length()) + (role == null ? "" : "role=" + request.isUserInRole(role)));
        }
    }

    /** Headers are given as "Name: value". */
    static HttpURLConnection send(String method, String path, String body, String... headers) throws IOException
    {
        // 8080 is the connector port in the shipped server.xml. Each header is split at its first
        // colon and the value is trimmed, so "Authorization: Basic x" sets Authorization to "Basic
        // x". A header with no colon throws.
        HttpURLConnection connection = (HttpURLConnection)new URL("http://127.0.0.1:8080" + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        for (String header : headers)
            connection.setRequestProperty(header.substring(0, header.indexOf(':')), header.substring(header.indexOf(':') + 1).trim());
        if (body != null)
        {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes("ISO-8859-1"));
        }
        // Asking for the code sends the request and reads the reply, so callers get a finished
        // exchange.
        connection.getResponseCode();
        return connection;
    }

    static String basic(String userPassword) throws IOException
    {
        // basic("admin:admin") gives "Authorization: Basic YWRtaW46YWRtaW4=", ready to pass to
        // send.
        return "Authorization: Basic " + java.util.Base64.getEncoder().encodeToString(userPassword.getBytes("ISO-8859-1"));
    }

    static String body(HttpURLConnection connection) throws IOException
    {
        // getInputStream throws for codes of 400 and above, so the error stream is read instead.
        // That stream can be null, and then the result is "". ISO-8859-1 maps each byte to one
        // char.
        InputStream in = (connection.getResponseCode() >= 400) ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; in != null && (n = in.read(buffer)) != -1;)
            out.write(buffer, 0, n);
        return out.toString("ISO-8859-1");
    }

    /** Collects the messages logged under a logger's name; remove() it when done. */
    static class LogCapture extends Handler
    {
        final Logger logger;
        /**
         * A StringBuffer is used because publish may be called from server threads while a test
         * reads the messages.
         */
        final StringBuffer messages = new StringBuffer();

        LogCapture(String name)
        {
            // Holding the logger in a field keeps it, and the handler attached to it, alive for
            // the capture.
            logger = Logger.getLogger(name);
            logger.addHandler(this);
        }

        public void publish(LogRecord record)
        {
            // Lines look like "WARNING text". getMessage is the raw message, with no parameters
            // filled in.
            messages.append(record.getLevel()).append(' ').append(record.getMessage()).append('\n');
        }

        public void flush()
        {
        }

        public void close()
        {
        }

        void remove()
        {
            // Without this call, the handler stays on the shared logger and keeps collecting
            // messages from later tests.
            logger.removeHandler(this);
        }
    }
}
