/*
 * Change event queue whose elements are the Bayeux messages themselves: each message passed to
 * onMessage is put on the queue as is, with no conversion.
 */
package com.garnolor.extension.salesforce.connector;

import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSessionChannel;

public class RawChangeEventQueue extends AbstractChangeEventQueue<Message> {
    RawChangeEventQueue(SalesforceHttpClient httpClient, String channelName, long replayId) throws ConnectionException {
        super(httpClient, channelName, replayId);
    }

    @Override
    protected void onMessage(ClientSessionChannel channel, Message message) throws Exception {
        putToQueue(message);
    }
}
