/*
 * Delegates Tomcat's connector Response by composition. Every overridden method calls the same
 * method on the wrapped response and returns its result unchanged, so a subclass alters behaviour
 * by overriding only the calls it cares about. Calls the wrapped response makes on itself never
 * pass through the proxy. Any Response method not overridden here acts on the proxy's own
 * inherited state.
 */
package telnovan.es.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;

/**
 * Response that forwards every public method to the response it wraps, so that a subclass can
 * change one of them. getResponse() is not forwarded: the facade it builds wraps the proxy, so the
 * servlet's calls go through the subclass too.
 */
public class ResponseProxy extends Response
{
    /**
     * Target of every forwarded call, set once by the constructor and protected so subclasses can
     * use it; a null target makes the first forwarded call throw NullPointerException.
     */
    protected Response response;

    public ResponseProxy(Response response)
    {
        // The Response state built by the implicit superclass constructor stays separate from the
        // wrapped one; only methods not forwarded here touch it.
        this.response = response;
    }

    public Connector getConnector()
    {
        return response.getConnector();
    }

    public void setConnector(Connector connector)
    {
        response.setConnector(connector);
    }

    public void setCoyoteResponse(org.apache.coyote.Response coyoteResponse)
    {
        response.setCoyoteResponse(coyoteResponse);
    }

    public org.apache.coyote.Response getCoyoteResponse()
    {
        return response.getCoyoteResponse();
    }

    public Context getContext()
    {
        return response.getContext();
    }

    public void setContext(Context context)
    {
        response.setContext(context);
    }

    public void recycle()
    {
        // Resets the wrapped response for reuse; the proxy keeps pointing at it, since the field
        // is not cleared.
        response.recycle();
    }

    public void clearEncoders()
    {
        response.clearEncoders();
    }

    public long getContentWritten()
    {
        return response.getContentWritten();
    }

    public long getBytesWritten(boolean flush)
    {
        return response.getBytesWritten(flush);
    }

    public void setAppCommitted(boolean appCommitted)
    {
        response.setAppCommitted(appCommitted);
    }

    public boolean isAppCommitted()
    {
        return response.isAppCommitted();
    }

    public boolean getIncluded()
    {
        return response.getIncluded();
    }

    public void setIncluded(boolean included)
    {
        response.setIncluded(included);
    }

    public String getInfo()
    {
        return response.getInfo();
    }

    public Request getRequest()
    {
        // Returns the request attached to the wrapped response; setRequest() also goes there, so
        // the proxy's inherited request is never set through this class.
        return response.getRequest();
    }

    public void setRequest(Request request)
    {
        response.setRequest(request);
    }

    public OutputStream getStream()
    {
        return response.getStream();
    }

    public void setSuspended(boolean suspended)
    {
        response.setSuspended(suspended);
    }

    public boolean isSuspended()
    {
        return response.isSuspended();
    }

    public boolean isClosed()
    {
        return response.isClosed();
    }

    public boolean setError()
    {
        // Returns the wrapped response's answer, so the proxy keeps no error flag of its own.
        return response.setError();
    }

    public boolean isError()
    {
        return response.isError();
    }

    public boolean isErrorReportRequired()
    {
        return response.isErrorReportRequired();
    }

    public boolean setErrorReported()
    {
        return response.setErrorReported();
    }

    public ServletOutputStream createOutputStream() throws IOException
    {
        return response.createOutputStream();
    }

    /**
     * Finishing happens on the wrapped response; output held only in a subclass is not flushed by
     * this call.
     */
    public void finishResponse() throws IOException
    {
        response.finishResponse();
    }

    public int getContentLength()
    {
        return response.getContentLength();
    }

    public String getContentType()
    {
        return response.getContentType();
    }

    public PrintWriter getReporter() throws IOException
    {
        return response.getReporter();
    }

    public void flushBuffer() throws IOException
    {
        response.flushBuffer();
    }

    public int getBufferSize()
    {
        return response.getBufferSize();
    }

    public String getCharacterEncoding()
    {
        return response.getCharacterEncoding();
    }

    public ServletOutputStream getOutputStream() throws IOException
    {
        // Streams and writers come from the wrapped response, so bytes written to them reach it
        // directly and bypass any override in a subclass.
        return response.getOutputStream();
    }

    public Locale getLocale()
    {
        return response.getLocale();
    }

    public PrintWriter getWriter() throws IOException
    {
        return response.getWriter();
    }

    public boolean isCommitted()
    {
        return response.isCommitted();
    }

    public void reset()
    {
        response.reset();
    }

    public void resetBuffer()
    {
        response.resetBuffer();
    }

    public void resetBuffer(boolean resetWriterStreamFlags)
    {
        // Tomcat's own overload, forwarded separately, so overriding resetBuffer() in a subclass
        // does not change this path.
        response.resetBuffer(resetWriterStreamFlags);
    }

    public void setBufferSize(int size)
    {
        response.setBufferSize(size);
    }

    public void setContentLength(int length)
    {
        response.setContentLength(length);
    }

    public void setContentType(String type)
    {
        response.setContentType(type);
    }

    public void setCharacterEncoding(String charset)
    {
        response.setCharacterEncoding(charset);
    }

    public void setLocale(Locale locale)
    {
        response.setLocale(locale);
    }

    public String getHeader(String name)
    {
        return response.getHeader(name);
    }

    public Collection<String> getHeaderNames()
    {
        // Header names and values come from the wrapped response, so headers set through a
        // subclass override appear only if that override delegates.
        return response.getHeaderNames();
    }

    public Collection<String> getHeaders(String name)
    {
        return response.getHeaders(name);
    }

    public String getMessage()
    {
        return response.getMessage();
    }

    public int getStatus()
    {
        return response.getStatus();
    }

    public void reset(int status, String message)
    {
        // Forwarded directly rather than through reset(), so a subclass override of reset() is not
        // reached from here.
        response.reset(status, message);
    }

    public void addCookie(Cookie cookie)
    {
        response.addCookie(cookie);
    }

    public void addSessionCookieInternal(Cookie cookie)
    {
        response.addSessionCookieInternal(cookie);
    }

    public StringBuffer generateCookieString(Cookie cookie)
    {
        return response.generateCookieString(cookie);
    }

    public void addDateHeader(String name, long value)
    {
        response.addDateHeader(name, value);
    }

    public void addHeader(String name, String value)
    {
        response.addHeader(name, value);
    }

    public void addIntHeader(String name, int value)
    {
        response.addIntHeader(name, value);
    }

    public boolean containsHeader(String name)
    {
        return response.containsHeader(name);
    }

    public String encodeRedirectURL(String url)
    {
        return response.encodeRedirectURL(url);
    }

    public String encodeRedirectUrl(String url)
    {
        // Forwards to the wrapped encodeRedirectUrl, not to this object's encodeRedirectURL, so
        // overriding one spelling in a subclass leaves the other unchanged.
        return response.encodeRedirectUrl(url);
    }

    public String encodeURL(String url)
    {
        return response.encodeURL(url);
    }

    public String encodeUrl(String url)
    {
        // Independent of encodeURL() in the same way, so both spellings need overriding to change
        // URL encoding.
        return response.encodeUrl(url);
    }

    public void sendAcknowledgement() throws IOException
    {
        response.sendAcknowledgement();
    }

    public void sendError(int status) throws IOException
    {
        response.sendError(status);
    }

    public void sendError(int status, String message) throws IOException
    {
        // Each overload forwards on its own, so a subclass that overrides sendError(int) must also
        // override this one to see every error.
        response.sendError(status, message);
    }

    public void sendRedirect(String url) throws IOException
    {
        response.sendRedirect(url);
    }

    public void sendRedirect(String url, int status) throws IOException
    {
        response.sendRedirect(url, status);
    }

    public void setDateHeader(String name, long value)
    {
        response.setDateHeader(name, value);
    }

    public void setHeader(String name, String value)
    {
        response.setHeader(name, value);
    }

    public void setIntHeader(String name, int value)
    {
        response.setIntHeader(name, value);
    }

    public void setStatus(int status)
    {
        response.setStatus(status);
    }

    public void setStatus(int status, String message)
    {
        // A subclass that tracks the status must override both setStatus methods, since neither
        // calls the other.
        response.setStatus(status, message);
    }
}
