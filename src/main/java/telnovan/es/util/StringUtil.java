/*
 * Small string helpers; the encoding one reads the shared server settings.
 */
package telnovan.es.util;

import telnovan.es.main.Main;

import java.nio.charset.Charset;

public class StringUtil
{
    public static String removeWhiteSpaces(String s)
    {
        // Drops every char that Character.isWhitespace accepts, so " a\tb " gives "ab".
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            if (!Character.isWhitespace(s.charAt(i)))
                sb.append(s.charAt(i));
        }
        return sb.toString();
    }

    /**
     * The IANA name of the Encoding setting, e.g. "UTF8" gives "UTF-8", or null when the setting
     * is absent or blank.
     */
    public static String getIANAEncoding()
    {
        String encoding = Main.m_agentContext.getProperty("Encoding", "").trim();
        if (encoding.length() == 0)
            return null;

        // Charset.forName resolves aliases to the canonical name and throws for names the runtime
        // does not know.
        return Charset.forName(encoding).name();
    }
}
