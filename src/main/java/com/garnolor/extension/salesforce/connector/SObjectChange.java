/*
 * Holds one record change event: the record id, the kind of change, an optional object type and
 * the replay id of the message it came from.
 */
package com.garnolor.extension.salesforce.connector;

public class SObjectChange {

    public enum Type {
        CREATE, UPDATE, DELETE, UNDELETE
    }

    private String id;
    private Type changeType;
    private String sobjectType;
    private long replayId;

    public SObjectChange(String id, Type changeType, String sobjectType, long replayId) {
        this.id = id;
        this.changeType = changeType;
        this.sobjectType = sobjectType;
        this.replayId = replayId;
    }

    public String getId() {
        return id;
    }

    public Type getChangeType() {
        return changeType;
    }

    public String getSObjectType() {
        return sobjectType;
    }

    public long getReplayId() {
        return replayId;
    }

    @Override
    public String toString() {
        // The object type is left out when null, e.g. "UPDATE 123 (7)" instead of "UPDATE Lead 123
        // (7)".
        return changeType + " " + (sobjectType == null ? "" : sobjectType + " ") + id + " (" + replayId + ")";
    }

}
