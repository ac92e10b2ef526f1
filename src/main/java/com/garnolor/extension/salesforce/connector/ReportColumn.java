/*
 * Describes one report column from its name and its info map: the label, the Salesforce data type
 * and the platform type mapped from it, and the entity and field split out of the entity column
 * name.
 */
package com.garnolor.extension.salesforce.connector;

import com.garnolor.dqc.commons.type.DataTypeEnum;

import java.util.Map;

public class ReportColumn {
    private final String name;
    private final String label;
    private final DataTypeEnum type;
    private final String salesforceType;
    private final String entity;
    private final String entityField;

    ReportColumn(String name, Map<?, ?> colInfo) {
        this.name = name;
        this.label = (String) colInfo.get("label");
        this.salesforceType = (String) colInfo.get("dataType");
        if (this.salesforceType != null)
            this.type = SalesforceClient.mapSalesforceType(this.salesforceType);
        else
            this.type = null;

        // Split at the first dot: "Account.Owner.Name" gives entity "Account" and field
        // "Owner.Name"; with no dot the entity is null and the whole name is the field.
        String ecn = (String) colInfo.get("entityColumnName");
        if (ecn != null) {
            int i = ecn.indexOf('.');
            if (i >= 0) {
                this.entity = ecn.substring(0, i);
                this.entityField = ecn.substring(i + 1);
            } else {
                this.entity = null;
                this.entityField = ecn;
            }
        } else {
            this.entity = this.entityField = null;
        }
    }

    @Override
    public String toString() {
        // Renders name<label : salesforceType = type>, adding " -> entity.field" when an entity
        // field exists, or just the field when the entity is null.
        return name + "<" + label + " : " + salesforceType + " = " + type + (entityField == null ? "" : (" -> " + (entity == null ? "" : entity + ".") + entityField)) + ">";
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public DataTypeEnum getType() {
        return type;
    }

    public String getSalesforceType() {
        return salesforceType;
    }

    public String getEntity() {
        return entity;
    }

    public String getEntityField() {
        return entityField;
    }
}
