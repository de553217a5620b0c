/*
 * Keeps one static list of listeners that only grows through addRequestListener. Each post walks
 * it by index and calls every listener on the caller's thread.
 */
package telnovan.es.server;

import telnovan.es.util.HttpReply;
import telnovan.es.util.HttpRequest;

import java.util.Vector;

/**
 * Posts request events to the registered listeners, in the order they were registered.
 */
public class EventManager
{
    protected static Vector listeners = new Vector();

    public static void addRequestListener(RequestListener listener)
    {
        listeners.add(listener);
    }

    public static void postRequestRead(HttpRequest request)
    {
        // A listener that throws ends the loop, so later listeners miss the event and the caller
        // gets the exception.
        for (int i = 0; i < listeners.size(); i++)
            ((RequestListener)listeners.elementAt(i)).requestRead(request);
    }

    public static void postRequestCompleted(HttpRequest request, HttpReply reply)
    {
        for (int i = 0; i < listeners.size(); i++)
            ((RequestListener)listeners.elementAt(i)).requestCompleted(request, reply);
    }
}
