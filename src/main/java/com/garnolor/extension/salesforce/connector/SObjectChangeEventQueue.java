/*
 * Turns streaming messages into SObjectChange entries queued through the base class, each carrying
 * the message's replay id. Two message shapes are handled. A payload with a ChangeEventHeader
 * gives its change type, entity name and record ids, and yields one entry per id. A message with
 * an sobject Id and an event type yields one entry with no object type.
 */
package com.garnolor.extension.salesforce.connector;

import java.util.HashMap;
import java.util.Map;

import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSessionChannel;

public class SObjectChangeEventQueue extends AbstractChangeEventQueue<SObjectChange> {

    /**
     * Maps lower-case event type names to change kinds; a name missing here yields no entry, so
     * that message is ignored.
     */
    protected static final Map<String, SObjectChange.Type> TYPE_TO_CHANGE_TYPE = new HashMap<>();
    static {
        TYPE_TO_CHANGE_TYPE.put("updated", SObjectChange.Type.UPDATE);
        TYPE_TO_CHANGE_TYPE.put("deleted", SObjectChange.Type.DELETE);
        TYPE_TO_CHANGE_TYPE.put("undeleted", SObjectChange.Type.UNDELETE);
        TYPE_TO_CHANGE_TYPE.put("created", SObjectChange.Type.CREATE);
    }

    SObjectChangeEventQueue(SalesforceHttpClient httpClient, String channelName, long replayId) throws ConnectionException {
        super(httpClient, channelName, replayId);
    }

    @Override
    protected void onMessage(ClientSessionChannel channel, Message message) throws Exception {
        Map<String, Object> map = message.getDataAsMap();

        long replayId = extractReplayId(message);

        Object eventData = SalesforceUtil.getFromTree(map, false, "payload", "ChangeEventHeader");
        if (eventData != null) {
            // event carrying a ChangeEventHeader
            String changeTypeString = (String)SalesforceUtil.getFromTree(eventData, true, "changeType");
            String entityName = (String)SalesforceUtil.getFromTree(eventData, true, "entityName");
            Object[] recordIds = (Object[])SalesforceUtil.getFromTree(eventData, true, "recordIds");
            // Gap events are reported under the plain change type, e.g. GAP_UPDATE becomes UPDATE;
            // a type outside the enum makes valueOf throw IllegalArgumentException, which
            // propagates out of onMessage.
            if (changeTypeString.startsWith("GAP_")) {
                changeTypeString = changeTypeString.substring(4);
            }
            SObjectChange.Type changeType = SObjectChange.Type.valueOf(changeTypeString);
            for (Object recordId : recordIds) {
                putToQueue(new SObjectChange((String)recordId, changeType, entityName, replayId));
            }
        } else {
            // event carrying an sobject Id and an event type
            Object sobject = SalesforceUtil.getFromTree(map, false, "sobject", "Id");
            if (sobject != null) {
                String changeTypeString = (String)SalesforceUtil.getFromTree(map, true, "event", "type");
                SObjectChange.Type changeType = TYPE_TO_CHANGE_TYPE.get(changeTypeString);
                if (changeType != null) {
                    putToQueue(new SObjectChange((String)sobject, changeType, null, replayId));
                }
            }
        }
    }

}
