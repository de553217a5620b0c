/*
 * Adds no behaviour: the servlet wrapper base forwards every call to the response given to the
 * constructor.
 */
package telnovan.es.util;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * The response as RequestLogger hands it to the request listeners.
 */
public class HttpReply extends HttpServletResponseWrapper
{
    public HttpReply(HttpServletResponse response)
    {
        super(response);
    }
}
