/*
 * Callback pair that EventManager calls on every registered listener, once per posted request
 * event.
 */
package telnovan.es.server;

import telnovan.es.util.HttpReply;
import telnovan.es.util.HttpRequest;

public interface RequestListener
{
    void requestRead(HttpRequest request);

    void requestCompleted(HttpRequest request, HttpReply reply);
}
