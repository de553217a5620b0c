/*
 * Tomcat valve that starts the EmbeddedServer when the valve starts, and screens and reports each
 * request that passes through it. startInternal() climbs the container tree to the enclosing Host
 * and Engine, takes the Engine's Service, and builds an http or https URL from the first
 * connector's port and address before calling EmbeddedServer.init(). For each request, invoke()
 * checks License expiry, refuses .ndxinclude URIs, then brackets the rest of the pipeline with
 * EventManager request-read and request-completed events, and can log full request and response
 * details. setUpdate() sets where expired requests are sent.
 */
package telnovan.es.util;

import telnovan.es.main.EmbeddedServer;
import telnovan.es.server.EventManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import netcharts.util.NFDebug;

import org.apache.catalina.Container;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.Service;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.util.LifecycleSupport;
import org.apache.catalina.valves.ValveBase;
import org.apache.juli.logging.Log;
import org.apache.tomcat.util.IntrospectionUtils;

public class RequestLogger extends ValveBase implements Lifecycle
{
    private static final String VERSION_INFO = "telnovan.es.util.RequestLogger/1.14";

    /**
     * Holds the listeners added through this class's own Lifecycle methods, and the three methods
     * below delegate to it.
     */
    protected LifecycleSupport lifecycle = new LifecycleSupport(this);
    protected boolean started = false;

    /**
     * Default true; setStartServer(false) makes startInternal() skip EmbeddedServer startup.
     */
    protected boolean startServer = true;
    /**
     * Path part of the update page, compared against the request URI in handleExpired(); null when
     * no update page is set.
     */
    public String UPDATE_PAGE = null;
    /**
     * Query part including its leading '?', or empty when the page has none, so getUpdate() can
     * append it without producing "null".
     */
    public String UPDATE_PAGE_PARAMETERS = null;


// Lifecycle interface methods.

    public void addLifecycleListener(LifecycleListener listener)
    {
        lifecycle.addLifecycleListener(listener);
    }

    public void removeLifecycleListener(LifecycleListener listener)
    {
        lifecycle.removeLifecycleListener(listener);
    }

    public LifecycleListener[] findLifecycleListeners()
    {
        return lifecycle.findLifecycleListeners();
    }

    protected synchronized void stopInternal() throws LifecycleException
    {
        super.stopInternal();
        started = false;
    }

    /**
     * started becomes true only after startServer() returns; a LifecycleException from it leaves
     * started false.
     */
    protected synchronized void startInternal() throws LifecycleException
    {
        super.startInternal();

        if(startServer)
          startServer();

        started = true;
    }

    protected void startServer() throws LifecycleException
    {
        Host host = findHost();
      
        // If we have no host or it is unnamed (no host specified in config),
        // then there is no point in starting the server.
        String name = (host == null) ? null : host.getName();
        if (host == null || name == null || name.trim().length() == 0)
            throw new LifecycleException("No Host configured.  EmbeddedServer will not start.");

        Service service = findService();
        if (service == null)
            throw new LifecycleException("No Services configured.  EmbeddedServer will not start.");

        Connector[] connectors = service.findConnectors();

        // Use the first available connector.
        if (connectors != null && connectors.length > 0)
        {
            boolean secure = connectors[0].getSecure();
            // Port and address are read as bean properties of the first connector; the address is
            // an InetAddress when one is set. A missing port stops startup.
            Number portNumber = (Number)IntrospectionUtils.getProperty(connectors[0], "port");
            InetAddress address = (InetAddress)IntrospectionUtils.getProperty(connectors[0], "address");

            if(portNumber == null)
            {
              throw new LifecycleException("Could not determine port.  EmbeddedServer will not start.");
            }

            // Use the address if it has been set, else try our host name.
            if (address != null)
                name = address.getHostAddress();

            try
            {
              // Init and start the EmbeddedServer.
              EmbeddedServer.init(new URL(((secure) ? "https" : "http"), name, portNumber.intValue(), "/"), System.getProperty("catalina.home"));
            }
            catch(Throwable throwable)
            {
              // Shutdown the EmbeddedServer with prejudice and then exit.
              throwable.printStackTrace();
              // Any failure here, errors included, ends the process with status -1 instead of
              // handing a LifecycleException back to Tomcat.
              ServerShutdown.shutdown();
              System.exit(-1);
            }
        }
        else
            throw new LifecycleException("No Connectors configured.  EmbeddedServer will not start.");
    }

    /**
     * Walks up the parent chain from this valve's container and returns the first Host, or null
     * when none is above it.
     */
    protected Host findHost()
    {
        Container container = getContainer();
        while (container != null)
        {
            if (container instanceof Host)
                break;
            container = container.getParent();
        }

        return (Host)container;
    }

    /**
     * Same walk as findHost(), stopping at an Engine.
     */
    protected Engine findEngine()
    {
        Container container = getContainer();
        while (container != null)
        {
            if (container instanceof Engine)
                break;
            container = container.getParent();
        }

        return (Engine)container;
    }

    /**
     * Returns null when no Engine encloses this valve.
     */
    protected Service findService()
    {
        Engine engine = findEngine();

        if (engine == null)
          return null;
        else
          return engine.getService();
    }


// Public configuration methods.

    public void setStartServer(boolean start)
    {
        this.startServer = start;
    }

    public boolean getStartServer()
    {
        return this.startServer;
    }

    /**
     * Splits at the first '?': "/update.jsp?x=1" gives UPDATE_PAGE "/update.jsp" and parameters
     * "?x=1". A null page clears both, so getUpdate() returns null and expired requests get 403.
     */
    public void setUpdate(String updatePage)
    {
        if (updatePage == null)
        {
            UPDATE_PAGE_PARAMETERS = null;
            UPDATE_PAGE = updatePage;
        }
        else
        {
            int parmPos = updatePage.indexOf("?");
            if (parmPos == -1)
            {
                UPDATE_PAGE = updatePage;
                UPDATE_PAGE_PARAMETERS = "";
            }
            else
            {
                UPDATE_PAGE = updatePage.substring(0, parmPos);
                UPDATE_PAGE_PARAMETERS = updatePage.substring(parmPos);
            }
        }
    }

    public String getUpdate()
    {
        return (UPDATE_PAGE == null) ? null : (UPDATE_PAGE + UPDATE_PAGE_PARAMETERS);
    }

    public String getInfo()
    {
        return (VERSION_INFO);
    }

    public void invoke(Request request, Response response) throws IOException, ServletException
    {
        // One wrapper serves the expiry check and both events, so listeners receive the same
        // object for read and completed.
        HttpRequest rwrapper = new HttpRequest(request);

        // Check to see if the version has expired.
        if (License.isExpired(rwrapper))
        {
            // Expired requests skip the .ndxinclude check and both EventManager events.
            handleExpired(request, response);
            return;
        }

        // Refuse requests for .ndxinclude resources.
        String uri = request.getRequestURI();
        if (uri != null && uri.indexOf(".ndxinclude") != -1)
        {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        // Posted only for requests that got past the expiry and .ndxinclude checks.
        EventManager.postRequestRead(rwrapper);

        // When the NFDebug flag tested here is on, logInvoke() calls the next valve itself between
        // its two log sections. The completed event is posted only if the downstream call returns
        // normally; an exception skips it.
        if (!NFDebug.enabled(262144L))
            getNext().invoke(request, response);
        else
            logInvoke(request, response);

        // Notify registered listeners.
        EventManager.postRequestCompleted(rwrapper, new HttpReply(request.getResponse()));
    }

    /**
     * Logs request fields, invokes the next valve, then logs response fields through the
     * container's logger. The URI line opens each block and a line of '=' closes it.
     */
    protected void logInvoke(Request request, Response response) throws IOException, ServletException
    {
        Log logger = this.container.getLogger();

        logger.info("REQUEST URI       =" + request.getRequestURI());
        logger.info("          authType=" + request.getAuthType());
        logger.info(" characterEncoding=" + request.getCharacterEncoding());
        logger.info("     contentLength=" + request.getContentLength());
        logger.info("       contentType=" + request.getContentType());
        logger.info("       contextPath=" + request.getContextPath());

        Cookie cookies[] = request.getCookies();
        if (cookies != null)
        {
            for (int i = 0; i < cookies.length; i++)
            {
                logger.info("            cookie=" + cookies[i].getName() + "=" + cookies[i].getValue());
            }
        }

        Enumeration<String> headerNames = request.getHeaderNames();
        while (headerNames.hasMoreElements())
        {
            String name = headerNames.nextElement();
            Enumeration<String> headerValues = request.getHeaders(name);
            while (headerValues.hasMoreElements())
            {
                String value = headerValues.nextElement();
                // Keep credentials out of the log.
                if ("authorization".equalsIgnoreCase(name))
                    value = "********";
                logger.info("            header=" + name + "=" + value);
            }
        }

        logger.info("            locale=" + request.getLocale());
        logger.info("            method=" + request.getMethod());

        // Each parameter is logged once with all its values joined by ", ", as "a=1, 2" for two
        // values of a.
        Enumeration<String> parameterNames = request.getParameterNames();
        while (parameterNames.hasMoreElements())
        {
            String name = parameterNames.nextElement();
            String[] values = request.getParameterValues(name);
            StringBuffer tempBuffer = new StringBuffer(name);
            tempBuffer.append('=');
            for (int i = 0; i < values.length; i++)
            {
                if (i > 0)
                    tempBuffer.append(", ");
                tempBuffer.append(values[i]);
            }
            logger.info("         parameter=" + tempBuffer.toString());
        }

        logger.info("          pathInfo=" + request.getPathInfo());
        logger.info("          protocol=" + request.getProtocol());
        logger.info("       queryString=" + request.getQueryString());
        logger.info("        remoteAddr=" + request.getRemoteAddr());
        logger.info("        remoteHost=" + request.getRemoteHost());
        logger.info("        remoteUser=" + request.getRemoteUser());
        logger.info("requestedSessionId=" + request.getRequestedSessionId());
        logger.info("            scheme=" + request.getScheme());
        logger.info("        serverName=" + request.getServerName());
        logger.info("        serverPort=" + request.getServerPort());
        logger.info("       servletPath=" + request.getServletPath());
        logger.info("          isSecure=" + request.isSecure());

        logger.info("---------------------------------------------------------------");

        getNext().invoke(request, response);

        logger.info("---------------------------------------------------------------");
        logger.info("          authType=" + request.getAuthType());
        logger.info("     contentLength=" + response.getContentLength());
        logger.info("       contentType=" + response.getContentType());
        // A ClassCastException while reading response headers is logged as a placeholder line, and
        // the remaining fields are still logged.
        try
        {
            String[] headerNamesList = response.getHeaderNames().toArray(new String[0]);
            for (int i = 0; i < headerNamesList.length; i++)
            {
                String[] headerValueList = response.getHeaders(headerNamesList[i]).toArray(new String[0]);
                for (int j = 0; j < headerValueList.length; j++)
                    logger.info("            header=" + headerNamesList[i] + "=" + headerValueList[j]);
            }
        }
        catch(ClassCastException e)
        {
            logger.info("           header=UNABLE TO READ HEADERS");
        }
        logger.info("           message=" + response.getMessage());
        logger.info("        remoteUser=" + request.getRemoteUser());
        logger.info("            status=" + response.getStatus());
        logger.info("===============================================================");
    }

    /**
     * No update page gives 403. Otherwise a request whose URI equals UPDATE_PAGE exactly is let
     * through, so the update page itself stays reachable, and all others are redirected to the
     * page with its parameters.
     */
    public void handleExpired(Request request, Response response) throws IOException, ServletException
    {
        String updatePage = this.getUpdate();

        if(updatePage == null)
          response.sendError(HttpServletResponse.SC_FORBIDDEN);
        else
        {
          if(request.getRequestURI().equals(UPDATE_PAGE))
            getNext().invoke(request, response);
          else
          {
            response.sendRedirect(updatePage);
          }
        }
    }

    protected void log(String message)
    {
        NFDebug.print(message);
    }

    protected void log(String message, Throwable throwable)
    {
        // NFDebug.exception() takes an Exception, so an Error or other Throwable is replaced by a
        // new Exception that keeps only its message.
        if (!(throwable instanceof Exception))
            throwable = new Exception(throwable.getMessage());

        NFDebug.exception(message, (Exception)throwable);
    }

    /**
     * Gives "RequestLogger[name]" with the container's name, or "RequestLogger[]" when no
     * container is set.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer("RequestLogger[");
        if (this.container != null)
          sb.append(this.container.getName());
        sb.append("]");

        return(sb.toString());
    }
}
