/*
 * Tomcat valve that, when the UseIPRestrictions property is true, answers 403 to a client whose
 * remote address is denied and not allowed again, and passes every other request to the next
 * valve. The first invoke() reads DeniedIPAddresses and AllowedIPAddresses from
 * Main.m_agentContext once, under initLock, into static lists that every instance shares. Each
 * list entry is a full address, a prefix range or the word all.
 */
package telnovan.es.util;

import telnovan.es.main.Main;

import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

public class ConnectionFilter extends ValveBase
{
    /**
     * Volatile so that a thread that reads true also sees the lists written before it in
     * initIPSecurity().
     */
    protected static volatile boolean inited = false;
    protected static Object initLock = new Object();

    protected static boolean enabled = false;

    protected static boolean denyAll = false;
    protected static Vector deniedIPRanges = null;
    protected static Vector deniedIPs = null;

    protected static boolean allowAll = false;
    protected static Vector allowedIPRanges = null;
    protected static Vector allowedIPs = null;

    protected static void initIPSecurity()
    {
        enabled = Boolean.valueOf(Main.m_agentContext.getProperty("UseIPRestrictions", "false")).booleanValue();
  
        String properties = Main.m_agentContext.getProperty("DeniedIPAddresses", "");
        properties = StringUtil.removeWhiteSpaces(properties);
           
        deniedIPs = new Vector();
        deniedIPRanges = new Vector();
        denyAll = parseAddresses(properties, deniedIPs, deniedIPRanges);

        properties = Main.m_agentContext.getProperty("AllowedIPAddresses", "");
        properties = StringUtil.removeWhiteSpaces(properties);

        allowedIPs = new Vector();
        allowedIPRanges = new Vector();
        allowAll = parseAddresses(properties, allowedIPs, allowedIPRanges);

        // Set last, after every list is built, so the unlocked check in invoke() never acts on a
        // half-built state.
        inited = true;
    }

    protected static boolean parseAddresses(String ips, Vector addr, Vector ranges)
    {
        boolean setAll = false;
        StringTokenizer st = new StringTokenizer(ips, ",", false);
      
        while (st.hasMoreTokens())
        {
          String s = st.nextToken();
          if ("all".equals(s))
          {
            // Ignore any other setting; just set a flag obviating the rest.
            setAll = true;
          }
          else if ((new StringTokenizer(s, ".",false)).countTokens() < 4)
          {
            ranges.add(s);
          }
          else
          {
            addr.add(s); 
          }
        }
        
        return setAll;
    }
    
    protected static boolean addressContained(String address, boolean all, Vector addr, Vector ranges)
    {
        if (all)
            return true;

        if (addr.contains(address))
            return true;
                      
        for (int i = 0; i < ranges.size(); i++)
            if (rangeContains((String)ranges.elementAt(i), address))
                return true; 
        
        return false;
    }

    private static boolean rangeContains(String range, String address)
    {
        if (!address.startsWith(range))
            return false;

        if (address.length() == range.length() || range.endsWith(".") || range.endsWith(":"))
            return true;

        char next = address.charAt(range.length());
        return next == '.' || next == ':';
    }

    protected static boolean addressAllowed(String address)
    {
        if (!addressContained(address, denyAll, deniedIPs, deniedIPRanges))
            return true;
      
        return addressContained(address, allowAll, allowedIPs, allowedIPRanges);
    }

    public void invoke(Request request, Response response) throws IOException, ServletException
    {
        // Checked again under initLock, so the properties are read once even when requests arrive
        // together.
        if (!inited)
        {
            synchronized (initLock)
            {
                if (!inited)
                    initIPSecurity();
            }
        }

        if (enabled && !addressAllowed(request.getRequest().getRemoteAddr()))
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
        else
            getNext().invoke(request, response);
    }
}
