/*
 * Holds a query column's description: name, mapped data type, label, source type, size, scale,
 * nullability, external-id flag and the object types a reference points to. Fields sort by name,
 * and only a field named exactly Id counts as the primary key.
 */
package com.garnolor.extension.salesforce.connector;

import com.garnolor.dqc.commons.type.DataTypeEnum;

import java.util.List;

public class SObjectField implements Comparable<SObjectField> {

    private final String name;
    private final DataTypeEnum type;
    private final String label;
    private final String salesforceType;
    private final int size;
    private final int scale;
    private final boolean nullable;
    private final boolean externalId;
    private final List<String> targetSObjectTypes;

    public SObjectField(String name, DataTypeEnum type, String label, String salesforceType, int size, int scale,
            boolean nullable, boolean externalId, List<String> targetSObjectTypes) {
        this.name = name;
        this.type = type;
        this.label = label;
        this.salesforceType = salesforceType;
        this.size = size;
        this.scale = scale;
        this.nullable = nullable;
        this.externalId = externalId;
        // An empty target list is stored as null, so getTargetSObjectTypes returns either null or
        // a non-empty list.
        this.targetSObjectTypes = (targetSObjectTypes == null || targetSObjectTypes.isEmpty()) ? null : targetSObjectTypes;
    }

    /**
     * Describes a column inferred from result data: the label repeats the name and size is
     * Integer.MAX_VALUE. Scale is Integer.MAX_VALUE for FLOAT and 0 otherwise, and the field is
     * nullable and not an external id.
     */
    SObjectField(String name, DataTypeEnum type) {
        this(name, type, name, null, Integer.MAX_VALUE, type == DataTypeEnum.FLOAT ? Integer.MAX_VALUE : 0, true, false, null);
    }

    public String getName() {
        return name;
    }

    public DataTypeEnum getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public String getSalesforceType() {
        return salesforceType;
    }

    public int getSize() {
        return size;
    }

    public int getScale() {
        return scale;
    }

    public boolean isNullable() {
        return nullable;
    }

    public boolean isExternalId() {
        return externalId;
    }

    public List<String> getTargetSObjectTypes() {
        return targetSObjectTypes;
    }

    public boolean isPrimaryKey() {
        return "Id".equals(getName());
    }

    @Override
    public int compareTo(SObjectField o) {
        // Compares names only, case-sensitively, so fields with equal names sort together whatever
        // their other attributes.
        return getName().compareTo(o.getName());
    }

    @Override
    public String toString() {
        // Prints name(label), type and source type, then size.scale, then any flags and the
        // targets joined by commas after an arrow; a null source type prints as null.
        return String.format("%s(%s)<%s (%s)> (%d.%d)%s%s%s", name, label, type, salesforceType, size, scale,
                nullable ? " NULLABLE" : "", externalId ? " EXTERNAL-ID" : "",
                targetSObjectTypes == null ? "" : " -> " + String.join(", ", targetSObjectTypes));
    }

}
