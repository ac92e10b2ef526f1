package standin.salesforce;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.cometd.bayeux.server.BayeuxServer;
import org.cometd.bayeux.server.LocalSession;
import org.cometd.bayeux.server.ServerChannel;
import org.cometd.bayeux.server.ServerMessage;
import org.cometd.bayeux.server.ServerSession;
import org.cometd.server.DefaultSecurityPolicy;

/**
 * Part of the stand-in Salesforce server (no Salesforce org is here): streaming over CometD.
 * Every record change is published as a change event on /data/ChangeEvents and
 * /data/{Object}ChangeEvent, and on the push topics of its object as /topic/{name}. Events keep
 * their replay id, and a subscription replays kept events after the id its ext.replay asks for
 * (-2 all, -1 none).
 */
class Streaming {
    private final BayeuxServer bayeux;
    private final LocalSession publisher;
    private final Map<String, List<Map<String, Object>>> kept = new HashMap<>();
    private long replayId;

    Streaming(BayeuxServer bayeux, Predicate<String> authorization) {
        this.bayeux = bayeux;
        bayeux.setSecurityPolicy(new DefaultSecurityPolicy() {
            @Override
            public boolean canHandshake(BayeuxServer server, ServerSession session, ServerMessage message) {
                return session.isLocalSession() || message.getBayeuxContext() != null
                        && authorization.test(message.getBayeuxContext().getHeader("Authorization"));
            }
        });
        publisher = bayeux.newLocalSession("standin");
        publisher.handshake();
        bayeux.addListener(new BayeuxServer.SubscriptionListener() {
            @Override
            public void subscribed(ServerSession session, ServerChannel channel, ServerMessage message) {
                replay(session, channel.getId(), message);
            }

            @Override
            public void unsubscribed(ServerSession session, ServerChannel channel, ServerMessage message) {
            }
        });
    }

    @SuppressWarnings("unchecked")
    private synchronized void replay(ServerSession session, String channel, ServerMessage message) {
        Map<String, Object> ext = message.getExt();
        Object replay = ext == null ? null : ((Map<String, Object>) ext.getOrDefault("replay", Collections.emptyMap())).get(channel);
        long from = replay instanceof Number ? ((Number) replay).longValue() : -1;
        if (from == -1) {
            return;
        }
        for (Map<String, Object> event : kept.getOrDefault(channel, Collections.emptyList())) {
            long id = ((Number) ((Map<String, Object>) event.get("event")).get("replayId")).longValue();
            if (from == -2 || id > from) {
                session.deliver(publisher.getServerSession(), channel, event);
            }
        }
    }

    /** Publishes one change (CREATE, UPDATE, DELETE) of a record of the object. */
    synchronized void publish(String object, String changeType, Map<String, Object> record, List<String> pushTopics) {
        String id = (String) record.get("Id");
        Map<String, Object> header = new LinkedHashMap<>();
        header.put("entityName", object);
        header.put("recordIds", new Object[] { id });
        header.put("changeType", changeType);
        header.put("commitTimestamp", System.currentTimeMillis());
        // The payload copies the whole record for every change type, unlike Salesforce Change Data
        // Capture, where an update event carries only the changed fields and a delete event
        // carries none of them.
        Map<String, Object> payload = new LinkedHashMap<>(record);
        payload.put("ChangeEventHeader", header);
        for (String channel : new String[] { "/data/ChangeEvents", "/data/" + object + "ChangeEvent" }) {
            Map<String, Object> event = new LinkedHashMap<>();
            event.put("schema", object + "ChangeEvent");
            event.put("payload", payload);
            send(channel, event);
        }
        for (String topic : pushTopics) {
            Map<String, Object> event = new LinkedHashMap<>();
            event.put("type", changeType.equals("CREATE") ? "created" : changeType.equals("UPDATE") ? "updated" : "deleted");
            event.put("createdDate", Org.now());
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("event", event);
            // The whole record is sent, unlike Salesforce, whose push topic event carries only the
            // fields its query selects.
            data.put("sobject", new LinkedHashMap<>(record));
            send("/topic/" + topic, data);
        }
    }

    private void send(String channel, Map<String, Object> data) {
        Map<String, Object> event = new LinkedHashMap<>(data);
        @SuppressWarnings("unchecked")
        Map<String, Object> e = new LinkedHashMap<>((Map<String, Object>) event.getOrDefault("event", new LinkedHashMap<>()));
        e.put("replayId", ++replayId);
        event.put("event", e);
        // Kept events are never dropped, unlike Salesforce, which keeps events for replay only for
        // a limited time.
        kept.computeIfAbsent(channel, c -> new ArrayList<>()).add(event);
        bayeux.createChannelIfAbsent(channel).getReference().publish(publisher, event);
    }
}
