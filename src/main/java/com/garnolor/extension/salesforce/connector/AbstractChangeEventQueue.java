/*
 * Keeps a streaming subscription to one channel and buffers the items a subclass makes of its
 * messages. The constructor points a CometD long-polling client at the service endpoint's /cometd
 * path with the session id as bearer token, adds a replay extension and blocks until both the
 * handshake and the subscription reply succeed; on any failure it disconnects and throws
 * ConnectionException, so a constructed instance is already subscribed. Each message goes to
 * onMessage, which calls putToQueue; consumers take items with poll until close disconnects.
 */
package com.garnolor.extension.salesforce.connector;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.cometd.bayeux.Channel;
import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSession;
import org.cometd.bayeux.client.ClientSessionChannel;
import org.cometd.client.BayeuxClient;
import org.cometd.client.transport.LongPollingTransport;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.http.HttpHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subscribes to one streaming channel over CometD and queues what onMessage makes of each message.
 * The subscription starts at the given replay id (REPLAY_ALL, REPLAY_NEW or a real id).
 */
public abstract class AbstractChangeEventQueue<T> implements AutoCloseable {
    private static final Logger logger = LoggerFactory.getLogger(AbstractChangeEventQueue.class);
    /**
     * Milliseconds, used for the handshake, the subscription reply and the disconnect in close.
     */
    private static final long CONNECT_TIMEOUT = 30_000;

    /**
     * Unbounded, so putToQueue never blocks or drops an item; items wait here until polled.
     */
    private final BlockingQueue<T> queue = new LinkedBlockingQueue<>();
    private final BayeuxClient client;

    protected AbstractChangeEventQueue(SalesforceHttpClient httpClient, String channelName, long replayId) throws ConnectionException {
        SalesforceClientConfiguration config = httpClient.getConfig();
        // A leading slash replaces the endpoint's whole path: an endpoint whose path is
        // /services/Soap/u/x gives the same scheme and host with path /cometd/ plus the API
        // version.
        String url = URI.create(config.getServiceEndpoint()).resolve("/cometd/" + SalesforceClient.API_VERSION).toString();
        LongPollingTransport transport = new LongPollingTransport(new HashMap<>(), httpClient.getHttpClient()) {
            @Override
            protected void customize(Request request) {
                // The session id is read for every request, so a new id set in the configuration
                // applies to later polls.
                request.header(HttpHeader.AUTHORIZATION, "Bearer " + config.getSessionId());
            }
        };
        client = new BayeuxClient(url, transport);
        // Added before the handshake so the subscribe meta message below carries the replay entry.
        client.addExtension(new ReplayExtension(channelName, replayId));
        client.handshake();
        // The client is disconnected before throwing so a failed handshake does not keep retrying.
        if (!client.waitFor(CONNECT_TIMEOUT, BayeuxClient.State.CONNECTED)) {
            client.disconnect();
            throw new ConnectionException("Unable to connect to streaming endpoint " + url);
        }
        // waits for the subscription, so no change made after the constructor returns is missed
        CompletableFuture<Message> reply = new CompletableFuture<>();
        // Exceptions from onMessage are logged for that message and not passed back to the client.
        client.getChannel(channelName).subscribe((channel, message) -> {
            try {
                onMessage(channel, message);
            } catch (Exception e) {
                logger.warn("Cannot process message on {}", channel, e);
            }
        }, (ClientSession.MessageListener) reply::complete);
        Message subscribed;
        try {
            // A timeout, an interruption or any other failure while waiting counts as no reply.
            subscribed = reply.get(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            subscribed = null;
        }
        if (subscribed == null || !subscribed.isSuccessful()) {
            client.disconnect();
            // The server's error field is added only when a reply arrived.
            throw new ConnectionException("Unable to subscribe to " + channelName + (subscribed == null ? "" : ": " + subscribed.get("error")));
        }
    }

    protected abstract void onMessage(ClientSessionChannel channel, Message message) throws Exception;

    protected void putToQueue(T item) {
        queue.add(item);
    }

    /**
     * The replay id the message carries in data.event.replayId, or REPLAY_NEW without one.
     */
    protected long extractReplayId(Message message) {
        Object id = SalesforceUtil.getFromTree(message.getDataAsMap(), false, "event", "replayId");
        // A missing or non-numeric replay id falls back to REPLAY_NEW.
        return id instanceof Number ? ((Number) id).longValue() : SalesforceClient.REPLAY_NEW;
    }

    /**
     * The next queued item, or null if none arrives within the timeout.
     */
    public T poll(long timeout, TimeUnit unit) throws InterruptedException {
        return queue.poll(timeout, unit);
    }

    @Override
    public void close() {
        client.disconnect(CONNECT_TIMEOUT);
    }

    /**
     * Asks the server to replay the channel from the given id: ext.replay = {channel: replayId}.
     */
    private static class ReplayExtension implements ClientSession.Extension {
        private final String channelName;
        private final long replayId;

        ReplayExtension(String channelName, long replayId) {
            this.channelName = channelName;
            this.replayId = replayId;
        }

        @Override
        public boolean sendMeta(ClientSession session, Message.Mutable message) {
            // Only subscribe meta messages get ext.replay, for example {channel name: replay id};
            // returning true lets every message continue.
            if (Channel.META_SUBSCRIBE.equals(message.getChannel())) {
                Map<String, Object> replay = new HashMap<>();
                replay.put(channelName, replayId);
                message.getExt(true).put("replay", replay);
            }
            return true;
        }
    }
}
