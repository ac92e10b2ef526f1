/*
 * Keeps each object's describe, fields and records as maps keyed by lowercased object name; query
 * filters and sorts those records for parsed SOQL, and apply turns bulk rows into record changes,
 * each reported to changeListener.
 */
package standin.salesforce;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

/**
 * Part of the stand-in Salesforce server (no Salesforce org is here): the org's objects and their
 * records, kept in memory after loading them from the data file, with SOQL queries and the record
 * changes (insert, update, upsert, delete, hard delete) that bulk jobs make.
 */
class Org {
    static final List<String> SYSTEM_FIELDS = Arrays.asList("Id", "IsDeleted", "CreatedDate", "SystemModstamp");
    private static final DateTimeFormatter DATETIME_OUT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    private static final DateTimeFormatter DATETIME_IN = new DateTimeFormatterBuilder()
            .appendPattern("yyyy-MM-dd'T'HH:mm:ss").optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true).optionalEnd()
            .optionalStart().appendOffset("+HH:MM", "Z").optionalEnd()
            .optionalStart().appendOffset("+HHMM", "Z").optionalEnd().toFormatter();

    /** One object's describe and its records. */
    static class SObjectDef {
        Map<String, Object> describe;
        List<Map<String, Object>> fields;
        final List<Map<String, Object>> records = new ArrayList<>();

        String name() {
            return (String) describe.get("name");
        }

        /** The field of that name, ignoring case, or null. */
        Map<String, Object> field(String name) {
            return fields.stream().filter(f -> ((String) f.get("name")).equalsIgnoreCase(name)).findFirst().orElse(null);
        }
    }

    /** Outcome of one row of a bulk change. */
    static class Result {
        String id;
        boolean created;
        String error;
    }

    final Map<String, SObjectDef> objects = new LinkedHashMap<>();
    /** Told of each change: the object, and the change type with the record. */
    BiConsumer<SObjectDef, Object[]> changeListener = (o, c) -> { };
    private long idCounter = 1000;

    @SuppressWarnings("unchecked")
    Org(List<Map<String, Object>> objectData) {
        for (Map<String, Object> o : objectData) {
            SObjectDef def = new SObjectDef();
            def.describe = new LinkedHashMap<>(o);
            def.describe.remove("records");
            def.fields = (List<Map<String, Object>>) o.get("fields");
            for (Map<String, Object> r : (List<Map<String, Object>>) o.getOrDefault("records", new ArrayList<>())) {
                Map<String, Object> record = new LinkedHashMap<>(r);
                record.putIfAbsent("IsDeleted", false);
                def.records.add(record);
            }
            objects.put(def.name().toLowerCase(), def);
        }
    }

    SObjectDef object(String name) {
        return name == null ? null : objects.get(name.toLowerCase());
    }

    Map<String, Object> record(SObjectDef o, String id) {
        return o.records.stream().filter(r -> id.equals(r.get("Id"))).findFirst().orElse(null);
    }

    static String now() {
        return OffsetDateTime.now(ZoneOffset.UTC).format(DATETIME_OUT);
    }

    /** The query's object, and its records matching the WHERE clause, ordered and limited. */
    List<Map<String, Object>> query(Soql q, boolean all) {
        SObjectDef o = object(q.object);
        if (o == null) {
            throw new IllegalArgumentException("sObject type '" + q.object + "' is not supported.");
        }
        for (String f : q.fields) {
            if (o.field(f) == null) {
                throw new IllegalArgumentException("No such column '" + f + "' on entity '" + o.name() + "'.");
            }
        }
        // deleted records are seen by queryAll, or when the query asks for IsDeleted
        boolean deleted = all || q.where.toLowerCase().contains("isdeleted");
        List<Map<String, Object>> rows = o.records.stream()
                .filter(r -> deleted || !Boolean.TRUE.equals(r.get("IsDeleted")))
                .filter(q.condition).collect(Collectors.toList());
        for (int i = q.orderBy.size() - 1; i >= 0; i--) {
            String f = q.orderBy.get(i);
            Comparator<Map<String, Object>> c = (a, b) -> compareValues(o, f, a.get(canonical(o, f)), b.get(canonical(o, f)));
            rows.sort(q.descending.get(i) ? c.reversed() : c);
        }
        return q.limit >= 0 && rows.size() > q.limit ? rows.subList(0, q.limit) : rows;
    }

    Soql parse(String text) {
        SObjectDef[] target = new SObjectDef[1];
        Soql q = Soql.parse(text, (record, field, literal) -> compareValues(target[0], field, record.get(canonical(target[0], field)), literal));
        target[0] = object(q.object);
        return q;
    }

    private static String canonical(SObjectDef o, String field) {
        Map<String, Object> f = o.field(field);
        if (f == null) {
            throw new IllegalArgumentException("No such column '" + field + "' on entity '" + o.name() + "'.");
        }
        return (String) f.get("name");
    }

    /** Compares a value of the field with another value or literal, by the field's type. */
    private static int compareValues(SObjectDef o, String field, Object a, Object b) {
        if (a == null || b == null) {
            return a == null && b == null ? 0 : a == null ? -1 : 1;
        }
        String type = (String) o.field(field).get("type");
        Object x = typed(type, a.toString());
        Object y = typed(type, b.toString());
        @SuppressWarnings({ "unchecked", "rawtypes" })
        int c = ((Comparable) x).compareTo(y);
        return c;
    }

    /** A value's text as the field type's comparable value. */
    private static Object typed(String type, String s) {
        switch (type) {
            case "int": case "long": case "double": case "currency": case "percent":
                return new BigDecimal(s);
            case "boolean":
                return Boolean.valueOf(s);
            case "datetime":
                return OffsetDateTime.parse(s, DATETIME_IN).toInstant();
            case "date":
                return LocalDate.parse(s);
            default:
                return s;
        }
    }

    /** The stored form of a value given as text for a field: typed, date-times in UTC. */
    static Object parseValue(Map<String, Object> field, String s) {
        String type = (String) field.get("type");
        switch (type) {
            case "int": case "long":
                return Long.valueOf(s);
            case "double": case "currency": case "percent":
                return new BigDecimal(s);
            case "boolean":
                if (!s.equalsIgnoreCase("true") && !s.equalsIgnoreCase("false")) {
                    throw new IllegalArgumentException(s);
                }
                return Boolean.valueOf(s);
            case "datetime":
                return OffsetDateTime.parse(s, DATETIME_IN).withOffsetSameInstant(ZoneOffset.UTC).format(DATETIME_OUT);
            case "date":
                return LocalDate.parse(s).toString();
            default:
                return s;
        }
    }

    /** A stored value as bulk CSV text: date-times in UTC with Z. */
    static String csvValue(Map<String, Object> field, Object v) {
        if (v == null) {
            return "";
        }
        if (field != null && "datetime".equals(field.get("type"))) {
            return DateTimeFormatter.ISO_INSTANT.format(OffsetDateTime.parse(v.toString(), DATETIME_IN).toInstant().truncatedTo(java.time.temporal.ChronoUnit.MILLIS));
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    private String newId(SObjectDef o) {
        String prefix = (String) o.describe.getOrDefault("keyPrefix", "a00");
        // Builds an 18-character ID; for example, the first one for keyPrefix 001 is
        // 001000000001001AAA. The last three letters are fixed here, whereas Salesforce computes
        // them from the case of the first fifteen characters.
        return String.format("%s%012dAAA", prefix, ++idCounter);
    }

    /**
     * Applies one CSV row (values by header field) of a bulk job. Empty values leave a field
     * unchanged, #N/A clears it.
     */
    Result apply(SObjectDef o, String operation, String externalId, Map<String, String> row) {
        Result res = new Result();
        try {
            String id = row.getOrDefault("Id", "");
            res.id = id;
            switch (operation) {
                case "insert":
                    insert(o, row, res);
                    break;
                case "update":
                    update(o, existing(o, id), row);
                    break;
                case "upsert": {
                    String key = row.getOrDefault(externalId, "");
                    if (key.isEmpty()) {
                        throw new IllegalStateException("MISSING_ARGUMENT:" + externalId + " not specified");
                    }
                    Map<String, Object> match = o.records.stream()
                            .filter(r -> !Boolean.TRUE.equals(r.get("IsDeleted")) && key.equals(String.valueOf(r.get(externalId))))
                            .findFirst().orElse(null);
                    if (match == null) {
                        insert(o, row, res);
                    } else {
                        res.id = (String) match.get("Id");
                        update(o, match, row);
                    }
                    break;
                }
                case "delete": {
                    Map<String, Object> r = existing(o, id);
                    r.put("IsDeleted", true);
                    r.put("SystemModstamp", now());
                    changeListener.accept(o, new Object[] { "DELETE", r });
                    break;
                }
                case "hardDelete": {
                    Map<String, Object> r = existing(o, id);
                    o.records.remove(r);
                    changeListener.accept(o, new Object[] { "DELETE", r });
                    break;
                }
                default:
                    throw new IllegalStateException("INVALID_OPERATION:" + operation);
            }
        } catch (IllegalStateException e) {
            res.error = e.getMessage();
        }
        return res;
    }

    private Map<String, Object> existing(SObjectDef o, String id) {
        Map<String, Object> r = id.isEmpty() ? null : record(o, id);
        if (r == null || Boolean.TRUE.equals(r.get("IsDeleted"))) {
            throw new IllegalStateException(r == null ? "INVALID_CROSS_REFERENCE_KEY:invalid cross reference id" : "ENTITY_IS_DELETED:entity is deleted");
        }
        return r;
    }

    private void insert(SObjectDef o, Map<String, String> row, Result res) {
        List<String> missing = new ArrayList<>();
        for (Map<String, Object> f : o.fields) {
            String n = (String) f.get("name");
            String v = row.get(n);
            if (Boolean.FALSE.equals(f.get("nillable")) && !SYSTEM_FIELDS.contains(n) && (v == null || v.isEmpty() || v.equals("#N/A"))) {
                missing.add(n);
            }
        }
        if (!missing.isEmpty()) {
            throw new IllegalStateException("REQUIRED_FIELD_MISSING:Required fields are missing: " + missing);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("Id", newId(o));
        r.put("IsDeleted", false);
        // Sets only CreatedDate here, plus SystemModstamp through setValues; Salesforce also fills
        // LastModifiedDate and the created-by and modified-by user fields.
        r.put("CreatedDate", now());
        setValues(o, r, row);
        o.records.add(r);
        res.id = (String) r.get("Id");
        res.created = true;
        changeListener.accept(o, new Object[] { "CREATE", r });
    }

    private void update(SObjectDef o, Map<String, Object> r, Map<String, String> row) {
        Map<String, Object> copy = new LinkedHashMap<>(r);
        setValues(o, copy, row);
        r.putAll(copy);
        changeListener.accept(o, new Object[] { "UPDATE", r });
    }

    private void setValues(SObjectDef o, Map<String, Object> r, Map<String, String> row) {
        for (Map.Entry<String, String> e : row.entrySet()) {
            String n = e.getKey();
            if (SYSTEM_FIELDS.contains(n) || e.getValue().isEmpty()) {
                continue;
            }
            Map<String, Object> f = o.field(n);
            try {
                r.put(n, e.getValue().equals("#N/A") ? null : parseValue(f, e.getValue()));
            } catch (RuntimeException ex) {
                throw new IllegalStateException("INVALID_TYPE_ON_FIELD_IN_RECORD:" + n + ": value not of required type: " + e.getValue());
            }
        }
        r.put("SystemModstamp", now());
    }
}
