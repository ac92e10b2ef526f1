/*
 * Models a SAP function as a name plus parameters keyed by name. Each parameter maps its field
 * names to FieldEntry holders that pair a SapColumn with a mutable value. Callers fetch a
 * parameter, set its values by field name (or through setPrimitiveValue for a single-field
 * parameter), and read them back with getFieldValue. Both getters sort by name because the backing
 * maps come from Collectors.toMap and have no defined order. toString renders the signature with
 * data types but not values.
 */
package com.garnolor.extension.saprfc.connector.api;

import com.garnolor.extension.saprfc.connector.SapRfcClientException;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class SapFunction {

    final String functionName;
    final Map<String, SapFunctionParameter> parameters;

    public SapFunction(String functionName, List<SapFunctionParameter> parameters) {
        this.functionName = functionName;
        // Collectors.toMap throws IllegalStateException if two parameters share a name.
        this.parameters = parameters.stream().collect(Collectors.toMap(SapFunctionParameter::getName, Function.identity()));
    }

    public List<SapFunctionParameter> getParameters() {
        return parameters.values().stream()
                .sorted(Comparator.comparing(SapFunctionParameter::getName))
                .collect(Collectors.toList());
    }

    /**
     * Returns null for an unknown name, whereas the field accessors below throw instead.
     */
    public SapFunctionParameter getParameter(String paramName) {
        return parameters.get(paramName);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(functionName).append("(\n");
        if (parameters != null) {
            for (SapFunctionParameter parameter : getParameters()) {
                sb.append("  ").append(parameter.name).append("(");
                List<SapColumn> fields = parameter.getFields();

                // A primitive parameter prints its single field's type inline, for example "
                // P(CHAR)"; a structured parameter prints each field on its own line indented four
                // spaces.
                if (parameter.isPrimitive) {
                    if (parameter.getPrimitiveField() != null) {
                        sb.append(parameter.getPrimitiveField().getDataType());
                    }
                } else {
                    sb.append("\n");
                    for (SapColumn field : fields) {
                        sb.append("    ").append(field.getColumnName()).append("(")
                                .append(field.getDataType()).append(")\n");
                    }
                    sb.append("  ");
                }
                sb.append(")\n");
            }
        }
        sb.append(")");
        return sb.toString();
    }

    public String getFunctionName() {
        return functionName;
    }

    public static class SapFunctionParameter {
        final String name;
        final Map<String, FieldEntry> fields;
        final boolean isPrimitive;

        public SapFunctionParameter(String name, List<SapColumn> fields, boolean isPrimitive) {
            this.name = name;
            // Field names must be unique within a parameter, or toMap throws
            // IllegalStateException.
            this.fields = fields.stream().collect(Collectors.toMap(SapColumn::getColumnName, column -> new FieldEntry(column)));
            this.isPrimitive = isPrimitive;
        }

        public List<SapColumn> getFields() {
            return fields.values().stream()
                    .map(FieldEntry::getField)
                    .sorted(Comparator.comparing(SapColumn::getColumnName))
                    .collect(Collectors.toList());
        }

        public void setPrimitiveValue(Object value) {
            if (!isPrimitive) {
                throw new SapRfcClientException("Not a primitive parameter");
            }
            // The first map value is used as the only field. If the parameter has no fields, the
            // value is dropped without any error.
            fields.values().stream().findFirst().ifPresent(fe -> fe.value = value);
        }

        public SapColumn getPrimitiveField() {
            if (!isPrimitive) {
                throw new SapRfcClientException("Not a primitive parameter");
            }
            // Returns null when a primitive parameter has no fields.
            return fields.values().stream().map(FieldEntry::getField).findFirst().orElse(null);
        }

        /**
         * Applies to primitive and structured parameters alike, looking the field up by its column
         * name.
         */
        public void setFieldValue(String fieldName, Object value) {
            FieldEntry fe = fields.get(fieldName);
            if (fe == null) {
                throw new SapRfcClientException(String.format("Parameter doesn't contain field %s", fieldName));
            }
            fe.value = value;
        }

        public Object getFieldValue(String fieldName) {
            FieldEntry fe = fields.get(fieldName);
            if (fe == null) {
                throw new SapRfcClientException(String.format("Parameter doesn't contain field %s", fieldName));
            }
            return fe.value;
        }

        /**
         * Primitive parameter "P" yields "P"; structured parameter "S" with field "F" yields
         * "S.F".
         */
        public String getPersistedFieldName(SapColumn field) {
            return isPrimitive() ? getName() : getName() + "." + field.getColumnName();
        }

        public String getName() {
            return name;
        }

        public boolean isPrimitive() {
            return isPrimitive;
        }

        /**
         * An inner (non-static) class; value stays null until a setter assigns it.
         */
        class FieldEntry {
            final SapColumn field;
            Object value;

            public FieldEntry(SapColumn field) {
                this.field = field;
            }

            public SapColumn getField() {
                return field;
            }

            public Object getValue() {
                return value;
            }
        }

    }
}
