package telnovan.es.util;

import java.io.IOException;

import javax.servlet.ServletException;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

/**
 * Valve that applies StringUtil's IANA encoding to responses and requests, and does nothing when
 * no encoding is configured.
 */
public class EncodingHelper extends ValveBase
{
    public void invoke(Request request, Response response) throws IOException, ServletException
    {
        if (StringUtil.getIANAEncoding() != null)
        {
            // Set a response proxy that will add the configured character set
            // if one was not set in the header.
            response = new ResponseProxy(response)
            {
                public void setContentType(String type)
                {
                    if (type != null && type.startsWith("text/") && type.substring(type.lastIndexOf(";") + 1).trim().startsWith("charset=") == false)
                    {
                        if (type.lastIndexOf(";") != -1)
                            type = type.substring(0, type.lastIndexOf(';'));
                        type = type + "; " + "charset=" + StringUtil.getIANAEncoding();
                    }
                    super.response.setContentType(type);
                }
            };

            // If the method is post and the content-type carries no charset,
            // force the configured encoding for standard form posts.  If
            // anyone needs to use this valve with a non-standard post, they will
            // need to handle the encoding themselves.
            if ("post".equalsIgnoreCase(request.getMethod()))
            {
                String contentType = request.getContentType();

                if (contentType != null)
                {
                    if (contentType.startsWith("application/x-www-form-urlencoded") && contentType.indexOf(';') == -1)
                        request.setCharacterEncoding(StringUtil.getIANAEncoding());
                }
            }
            
            // GET requests get UTF-8 regardless of the configured encoding. Setting it here,
            // before later valves read parameters, is what lets it take effect.
            if ("get".equalsIgnoreCase(request.getMethod()))
                request.setCharacterEncoding("UTF-8");
        }

        // Later valves receive the proxy only when an encoding is configured.
        getNext().invoke(request, response);
    }
}
