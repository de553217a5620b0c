/*
 * Answers login, group and access questions from one static Properties table that load() replaces
 * and clear() empties. Every query reads the table afresh, so a reload applies to the next call.
 * authorizeUser() picks the covering ACL line with the longest path, then accepts the user by name
 * or through isValidGroupMember(), using the same covers() rule as isSecurityDisabled().
 */
package telnovan.es.db;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Users, groups and access rules, read from a properties file:
 *   AdminUser, AnonymousUser, AnonymousPassword   the special users
 *   User.<name>=<password>                        a user
 *   Group.<group>=<name>,<name>                   the members of a group
 *   SecurityDisabled=<path>,<path>                paths served without any check
 *   ACL.<path>=<METHOD>:<name>,<name>;<METHOD>:<name>
 *                                                 who may use which methods on a path; the names
 *                                                 are users or groups
 * A path covers itself and what lies under it ("/a" covers "/a/x", not "/ab").
 */
public class ServerDatabase
{
    /**
     * Starts empty, so before load() every login and ACL check fails.
     */
    protected static Properties database = new Properties();

    public static void load(File file) throws IOException
    {
        Properties properties = new Properties();
        InputStream in = new FileInputStream(file);
        try
        {
            properties.load(in);
        }
        finally
        {
            in.close();
        }
        // Assigned only after the whole file has parsed, so a read error keeps the previous table.
        database = properties;
    }

    public static void clear()
    {
        database.clear();
    }

    public static String getAdminUserName()
    {
        return database.getProperty("AdminUser");
    }

    public static String getAnonymousUserName()
    {
        return database.getProperty("AnonymousUser");
    }

    public static String getAnonymousUserPassword()
    {
        return database.getProperty("AnonymousPassword");
    }

    public static boolean authenticateUser(String user, String password)
    {
        // An unknown user has no User. entry, so the lookup gives null and equals fails.
        return password != null && password.equals(database.getProperty("User." + user));
    }

    public static boolean isValidGroupMember(String group, String user)
    {
        return listContains(database.getProperty("Group." + group, ""), user);
    }

    public static boolean isSecurityDisabled(String resource)
    {
        StringTokenizer st = new StringTokenizer(database.getProperty("SecurityDisabled", ""), ",");
        while (st.hasMoreTokens())
        {
            if (covers(st.nextToken().trim(), resource))
                return true;
        }
        return false;
    }

    /**
     * The ACL line with the longest path that covers the resource decides.
     */
    public static boolean authorizeUser(String user, String resource, String method)
    {
        String acl = null;
        int length = -1;
        for (Enumeration e = database.propertyNames(); e.hasMoreElements();)
        {
            String key = (String)e.nextElement();
            // key.length() - 4 is the path length after ACL.; only a strictly longer covering path
            // replaces the choice, so enumeration order does not matter. For /probe/a/x,
            // ACL./probe (6) and ACL./probe/a (8) both cover it, and /probe/a wins.
            if (key.startsWith("ACL.") && key.length() - 4 > length && covers(key.substring(4), resource))
            {
                acl = database.getProperty(key);
                length = key.length() - 4;
            }
        }
        // No covering ACL line means the request is refused.
        if (acl == null)
            return false;

        StringTokenizer st = new StringTokenizer(acl, ";");
        while (st.hasMoreTokens())
        {
            String entry = st.nextToken();
            int colon = entry.indexOf(':');
            // Entries without a colon are skipped; methods are trimmed and compared ignoring case,
            // so get matches GET.
            if (colon != -1 && entry.substring(0, colon).trim().equalsIgnoreCase(method))
            {
                StringTokenizer names = new StringTokenizer(entry.substring(colon + 1), ",");
                while (names.hasMoreTokens())
                {
                    String name = names.nextToken().trim();
                    if (name.equals(user) || isValidGroupMember(name, user))
                        return true;
                }
            }
        }
        return false;
    }

    protected static boolean covers(String path, String resource)
    {
        // A path not ending in / gets one added for the prefix test, so /a covers /a/x but not
        // /ab, while /a/ does not cover /a.
        return resource.equals(path) || resource.startsWith(path.endsWith("/") ? path : path + "/");
    }

    protected static boolean listContains(String list, String name)
    {
        StringTokenizer st = new StringTokenizer(list, ",");
        while (st.hasMoreTokens())
        {
            if (st.nextToken().trim().equals(name))
                return true;
        }
        return false;
    }
}
