// Stand-in for the debug class of the netcharts library, which no registry serves. Only the
// members that this project calls exist. The debug mask is the system property NFDebug.
package netcharts.util;

public class NFDebug
{
    /**
     * True when any of the given bits is set in the mask, a decimal number read from the system
     * property NFDebug; unset means 0.
     */
    public static boolean enabled(long flags)
    {
        return (Long.getLong("NFDebug", 0L).longValue() & flags) != 0;
    }

    public static void print(String message)
    {
        System.out.println(message);
    }

    public static void exception(String message, Exception e)
    {
        System.err.println(message);
        e.printStackTrace();
    }
}
