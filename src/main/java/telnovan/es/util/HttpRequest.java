/*
 * Adds no behaviour: the servlet wrapper base forwards every call to the request given to the
 * constructor.
 */
package telnovan.es.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * The request as RequestLogger hands it to License and to the request listeners.
 */
public class HttpRequest extends HttpServletRequestWrapper
{
    public HttpRequest(HttpServletRequest request)
    {
        super(request);
    }
}
