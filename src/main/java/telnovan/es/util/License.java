/*
 * isExpired() ignores the request and compares the clock with expiration; tests set Long.MAX_VALUE
 * to pass the check and restore 0 afterwards.
 */
package telnovan.es.util;

/**
 * The licence check. This build installs no licence, so expiration stays 0 and every version is
 * expired.
 */
public class License
{
    /** Expiry time of the installed licence, in milliseconds since the epoch. */
    protected static long expiration = 0;

    public static boolean isExpired(HttpRequest request)
    {
        return System.currentTimeMillis() >= expiration;
    }
}
