package standin.sap;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.ext.DestinationDataProvider;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Stand-in SAP system (no SAP system is here), answering in the same JVM through the JCo stand-in.
 * It reads a system file (system property sap.standin.system) and serves RFC_READ_TABLE (also on
 * the dictionary views DD02V, DD03M, DD05Q and SWOTLV, computed from the file),
 * EM_GET_NUMBER_OF_ENTRIES, FUNCTION_IMPORT_INTERFACE and the BAPI functions the file declares.
 */
public class SapSystem {
    public static final String SYSTEM_PROPERTY = "sap.standin.system";
    private static final int DATA_WIDTH = 512;
    private static final Map<String, SapSystem> LOADED = new HashMap<>();
    private static final Map<String, Integer> JCO_TYPES = new HashMap<>();

    static {
        String[] abap = { "C", "D", "P", "T", "X", "N", "F", "I", "g" };
        int[] jco = { 0, 1, 2, 3, 4, 6, 7, 8, 29 };
        for (int i = 0; i < abap.length; i++) {
            JCO_TYPES.put(abap[i], jco[i]);
        }
    }

    /** The system file's content. */
    public static class SystemFile {
        public String host;
        public String systemNumber;
        public String client;
        public Map<String, String> users = new HashMap<>();
        public List<Table> tables = new ArrayList<>();
        public List<ForeignKey> foreignKeys = new ArrayList<>();
        public List<Bapi> functions = new ArrayList<>();
    }

    public static class Table {
        public String name;
        @JsonProperty("class")
        public String tableClass = "TRANSP";
        public String deliveryClass = "A";
        public Map<String, String> descriptions = new LinkedHashMap<>();
        public List<Field> fields = new ArrayList<>();
        public List<List<String>> rows = new ArrayList<>();
    }

    public static class Field {
        public String name;
        public String type = "C";
        public int length;
        public boolean key;
        public Map<String, String> descriptions = new LinkedHashMap<>();
        public String checkTable = "";

        Field() {
        }

        Field(String name, String type, int length) {
            this.name = name;
            this.type = type;
            this.length = length;
        }
    }

    public static class ForeignKey {
        public String table;
        public String field;
        public String checkTable;
        public String checkField;
    }

    public static class Bapi {
        public String name;
        public String shortText = "";
        public List<Parameter> imports = new ArrayList<>();
        public List<Parameter> tables = new ArrayList<>();
    }

    /** A parameter typed by a dictionary field (TABLE-FIELD), an elementary type or a structure. */
    public static class Parameter {
        public String name;
        public String field;
        public String type;
        public String structure;
        /** For a table parameter: the table whose rows fill it. */
        public String source;
    }

    private final SystemFile file;
    private final Map<String, Table> tables = new HashMap<>();

    SapSystem(SystemFile file) {
        this.file = file;
        for (Table t : file.tables) {
            tables.put(t.name, t);
        }
    }

    /** The system of the file named by the system property, or null where none is set. */
    public static synchronized SapSystem get() throws JCoException {
        String path = System.getProperty(SYSTEM_PROPERTY);
        if (path == null) {
            return null;
        }
        SapSystem system = LOADED.get(path);
        if (system == null) {
            try {
                system = new SapSystem(new ObjectMapper().readValue(new File(path), SystemFile.class));
            } catch (IOException e) {
                throw new JCoException(JCoException.JCO_ERROR_COMMUNICATION, "Cannot read SAP system file " + path + ": " + e.getMessage());
            }
            LOADED.put(path, system);
        }
        return system;
    }

    /** Checks host and system number (group 102), then client, user and password (group 103). */
    public void logon(Properties p) throws JCoException {
        String host = p.getProperty(DestinationDataProvider.JCO_ASHOST);
        if (!file.host.equalsIgnoreCase(host) || !file.systemNumber.equals(p.getProperty(DestinationDataProvider.JCO_SYSNR))) {
            throw new JCoException(JCoException.JCO_ERROR_COMMUNICATION,
                    "Connect to SAP gateway failed\npartner '" + host + "' not reached");
        }
        String user = p.getProperty(DestinationDataProvider.JCO_USER, "");
        String password = file.users.entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(user))
                .map(Map.Entry::getValue).findFirst().orElse(null);
        if (!file.client.equals(p.getProperty(DestinationDataProvider.JCO_CLIENT)) || password == null
                || !password.equals(p.getProperty(DestinationDataProvider.JCO_PASSWD))) {
            throw new JCoException(JCoException.JCO_ERROR_LOGON_FAILURE, "Name or password is incorrect (repeat logon)");
        }
    }

    /** A new call of the named function, or null if the system has no such function. */
    public JCoFunction createFunction(String name) {
        switch (name) {
            case "RFC_READ_TABLE":
                return new JCoFunction(name, new JCoParameterList().add("QUERY_TABLE", null).add("DELIMITER", null)
                        .add("NO_DATA", null).add("ROWSKIPS", 0).add("ROWCOUNT", 0),
                        new JCoParameterList().add("OPTIONS", table(new Field("TEXT", "C", 72)))
                                .add("FIELDS", table(new Field("FIELDNAME", "C", 30), new Field("OFFSET", "N", 6),
                                        new Field("LENGTH", "N", 6), new Field("TYPE", "C", 1), new Field("FIELDTEXT", "C", 60)))
                                .add("DATA", table(new Field("WA", "C", DATA_WIDTH))));
            case "EM_GET_NUMBER_OF_ENTRIES":
                return new JCoFunction(name, new JCoParameterList(), new JCoParameterList()
                        .add("IT_TABLES", table(new Field("TABNAME", "C", 30), new Field("TABROWS", "I", 10))));
            case "FUNCTION_IMPORT_INTERFACE":
                // Only the import and tables lists are built, unlike SAP's
                // FUNCTION_IMPORT_INTERFACE, which also returns export, changing and exception
                // lists.
                return new JCoFunction(name, new JCoParameterList().add("FUNCNAME", null), new JCoParameterList()
                        .add("IMPORT_PARAMETER", table(new Field("PARAMETER", "C", 30), new Field("DBFIELD", "C", 61), new Field("TYP", "C", 30)))
                        .add("TABLES_PARAMETER", table(new Field("PARAMETER", "C", 30), new Field("DBSTRUCT", "C", 30))));
            default:
                Bapi bapi = bapi(name);
                if (bapi == null) {
                    return null;
                }
                JCoParameterList imports = new JCoParameterList();
                for (Parameter p : bapi.imports) {
                    imports.add(p.name, p.structure == null ? null : new JCoStructure(metaData(tables.get(p.structure).fields)));
                }
                JCoParameterList tableParams = new JCoParameterList();
                for (Parameter p : bapi.tables) {
                    tableParams.add(p.name, new JCoTable(metaData(tables.get(p.structure).fields)));
                }
                return new JCoFunction(name, imports, tableParams);
        }
    }

    private Bapi bapi(String name) {
        return file.functions.stream().filter(f -> f.name.equals(name)).findFirst().orElse(null);
    }

    private static JCoTable table(Field... fields) {
        return new JCoTable(metaData(java.util.Arrays.asList(fields)));
    }

    private static JCoMetaData metaData(List<Field> fields) {
        JCoMetaData m = new JCoMetaData();
        for (Field f : fields) {
            // An include marker (".INCLUDE") is a dictionary row only, not a component.
            if (f.name.startsWith(".")) {
                continue;
            }
            m.add(f.name, JCO_TYPES.getOrDefault(f.type, 0), f.length);
        }
        return m;
    }

    public void execute(JCoFunction f) throws JCoException {
        switch (f.getName()) {
            case "RFC_READ_TABLE":
                readTable(f);
                break;
            case "EM_GET_NUMBER_OF_ENTRIES": {
                JCoTable t = f.getTableParameterList().getTable("IT_TABLES");
                for (int i = 0; i < t.getNumRows(); i++) {
                    t.setRow(i);
                    Table table = tables.get(t.getString("TABNAME"));
                    t.setValue("TABROWS", table == null ? 0 : table.rows.size());
                }
                break;
            }
            case "FUNCTION_IMPORT_INTERFACE":
                importInterface(f);
                break;
            default:
                callBapi(f);
        }
    }

    private static JCoException abapException(String key, String message) {
        return new JCoException(JCoException.JCO_ERROR_ABAP_EXCEPTION, key + ": " + message);
    }

    private void readTable(JCoFunction f) throws JCoException {
        JCoParameterList in = f.getImportParameterList();
        String name = in.getString("QUERY_TABLE").trim();
        Table table = name.equals("DD02V") ? dd02v() : name.equals("DD03M") ? dd03m()
                : name.equals("DD05Q") ? dd05q() : name.equals("SWOTLV") ? swotlv() : tables.get(name);
        // No authority is checked here, unlike SAP's RFC_READ_TABLE, which raises NOT_AUTHORIZED
        // for a table the user may not read.
        if (table == null) {
            throw abapException("TABLE_NOT_AVAILABLE", name);
        }
        JCoTable fieldsTable = f.getTableParameterList().getTable("FIELDS");
        List<Field> fields = new ArrayList<>();
        for (int i = 0; i < fieldsTable.getNumRows(); i++) {
            fieldsTable.setRow(i);
            String fieldName = fieldsTable.getString("FIELDNAME").trim();
            Field field = table.fields.stream().filter(x -> x.name.equals(fieldName)).findFirst()
                    .orElseThrow(() -> abapException("FIELD_NOT_VALID", fieldName));
            fields.add(field);
        }
        if (fields.isEmpty()) {
            fields.addAll(table.fields);
        }
        int width = fields.stream().mapToInt(x -> x.length).sum();
        if (width > DATA_WIDTH) {
            throw abapException("DATA_BUFFER_EXCEEDED", "rows of " + width + " characters exceed " + DATA_WIDTH);
        }
        fieldsTable.clear();
        // DELIMITER is never read, so offsets and work areas carry no separator, unlike SAP's
        // RFC_READ_TABLE, which puts the delimiter between the fields and shifts the offsets by
        // it.
        int offset = 0;
        for (Field field : fields) {
            fieldsTable.appendRow();
            fieldsTable.setValue("FIELDNAME", field.name);
            fieldsTable.setValue("OFFSET", String.format("%06d", offset));
            fieldsTable.setValue("LENGTH", String.format("%06d", field.length));
            fieldsTable.setValue("TYPE", field.type);
            fieldsTable.setValue("FIELDTEXT", description(field.descriptions));
            offset += field.length;
        }

        StringBuilder options = new StringBuilder();
        JCoTable optionsTable = f.getTableParameterList().getTable("OPTIONS");
        for (int i = 0; i < optionsTable.getNumRows(); i++) {
            optionsTable.setRow(i);
            options.append(optionsTable.getString("TEXT"));
        }
        Predicate<Function<String, String>> where;
        try {
            where = WhereClause.parse(options.toString());
        } catch (IllegalArgumentException e) {
            throw abapException("OPTION_NOT_VALID", e.getMessage());
        }

        JCoTable data = f.getTableParameterList().getTable("DATA");
        data.clear();
        if (!in.getString("NO_DATA").trim().isEmpty()) {
            return;
        }
        int skip = ((Number) in.getValue("ROWSKIPS")).intValue();
        int count = ((Number) in.getValue("ROWCOUNT")).intValue();
        for (List<String> row : table.rows) {
            Function<String, String> values = fieldName -> {
                for (int i = 0; i < table.fields.size(); i++) {
                    if (table.fields.get(i).name.equals(fieldName)) {
                        return value(row, i);
                    }
                }
                throw new IllegalArgumentException("Unknown field " + fieldName);
            };
            try {
                if (!where.test(values)) {
                    continue;
                }
            } catch (IllegalArgumentException e) {
                throw abapException("OPTION_NOT_VALID", e.getMessage());
            }
            if (skip > 0) {
                skip--;
                continue;
            }
            if (count > 0 && data.getNumRows() >= count) {
                break;
            }
            StringBuilder wa = new StringBuilder();
            for (Field field : fields) {
                wa.append(format(field, value(row, table.fields.indexOf(field))));
            }
            data.appendRow();
            data.setValue("WA", wa.toString());
        }
    }

    private static String value(List<String> row, int i) {
        String v = i >= 0 && i < row.size() ? row.get(i) : null;
        return v == null ? "" : v;
    }

    /** A value in RFC_READ_TABLE's fixed-width layout for its type. */
    static String format(Field field, String value) {
        int len = field.length;
        switch (field.type) {
            case "N":
                return pad(value.isEmpty() ? "0" : value, len, '0', true);
            case "D":
                return pad(value.isEmpty() ? "00000000" : value, len, ' ', false);
            case "T":
                return pad(value.isEmpty() ? "000000" : value, len, ' ', false);
            case "X":
                return pad(value.toUpperCase(), len, '0', false);
            case "I":
            case "P":
                return number(value.isEmpty() ? "" : numberText(new BigDecimal(value)), len);
            case "F":
                return number(value.isEmpty() ? "" : String.format(Locale.ROOT, "%.16E", Double.parseDouble(value)), len);
            default:
                return pad(value, len, ' ', false);
        }
    }

    /** Right-aligned with the sign behind, as ABAP moves a packed or integer number into text. */
    private static String numberText(BigDecimal n) {
        return n.abs().toPlainString() + (n.signum() < 0 ? "-" : "");
    }

    /** Right-aligned; a number too wide keeps its last digits behind a '*'. */
    private static String number(String s, int len) {
        return s.length() > len ? "*" + s.substring(s.length() - len + 1) : pad(s, len, ' ', true);
    }

    private static String pad(String s, int len, char c, boolean left) {
        if (s.length() >= len) {
            return left ? s.substring(s.length() - len) : s.substring(0, len);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = s.length(); i < len; i++) {
            sb.append(c);
        }
        return left ? sb + s : s + sb;
    }

    private static String description(Map<String, String> descriptions) {
        // The English text is taken whatever logon language was given, unlike SAP, which gives
        // FIELDTEXT in the logon language.
        String d = descriptions.get("E");
        return d != null ? d : descriptions.values().stream().findFirst().orElse("");
    }

    private static Table view(String name, Field... fields) {
        Table t = new Table();
        t.name = name;
        t.tableClass = "VIEW";
        t.fields = java.util.Arrays.asList(fields);
        return t;
    }

    private static Field c(String name, int length) {
        return new Field(name, "C", length);
    }

    /** Tables: one row per table and description language. */
    private Table dd02v() {
        Table v = view("DD02V", c("TABNAME", 30), c("TABCLASS", 8), c("CONTFLAG", 1), c("DDLANGUAGE", 1), c("DDTEXT", 60));
        for (Table t : file.tables) {
            Map<String, String> d = t.descriptions.isEmpty() ? Collections.singletonMap("", "") : t.descriptions;
            d.forEach((lang, text) -> v.rows.add(java.util.Arrays.asList(t.name, t.tableClass, t.deliveryClass, lang, text)));
        }
        return v;
    }

    /** Fields: one row per field and description language. */
    private Table dd03m() {
        // Only these columns exist, unlike SAP's DD03M, which has many more, such as the data
        // element and domain, so a FIELDS row that names another column gets FIELD_NOT_VALID here.
        Table v = view("DD03M", c("TABNAME", 30), c("FIELDNAME", 30), new Field("POSITION", "N", 4), c("KEYFLAG", 1),
                c("INTTYPE", 1), new Field("LENG", "N", 6), c("CHECKTABLE", 30), c("DDLANGUAGE", 1), c("DDTEXT", 60));
        for (Table t : file.tables) {
            for (int i = 0; i < t.fields.size(); i++) {
                Field f = t.fields.get(i);
                String position = String.valueOf(i + 1);
                Map<String, String> d = f.descriptions.isEmpty() ? Collections.singletonMap("", "") : f.descriptions;
                d.forEach((lang, text) -> v.rows.add(java.util.Arrays.asList(t.name, f.name, position, f.key ? "X" : "",
                        f.type, String.valueOf(f.length), f.checkTable, lang, text)));
            }
        }
        return v;
    }

    /** Foreign keys: the field of a table that refers to a check table's field. */
    private Table dd05q() {
        Table v = view("DD05Q", c("TABNAME", 30), c("FIELDNAME", 30), c("CHECKTABLE", 30), c("CHECKFIELD", 30), c("FORTABLE", 30), c("FORKEY", 30));
        for (ForeignKey k : file.foreignKeys) {
            v.rows.add(java.util.Arrays.asList(k.table, k.field, k.checkTable, k.checkField, k.table, k.field));
        }
        return v;
    }

    /** Business object methods: the declared BAPI functions. */
    private Table swotlv() {
        Table v = view("SWOTLV", c("ABAPNAME", 30), c("SHORTTEXT", 80));
        for (Bapi b : file.functions) {
            v.rows.add(java.util.Arrays.asList(b.name, b.shortText));
        }
        return v;
    }

    private void importInterface(JCoFunction f) throws JCoException {
        String name = f.getImportParameterList().getString("FUNCNAME").trim();
        Bapi bapi = bapi(name);
        if (bapi == null) {
            throw abapException("FU_NOT_FOUND", name);
        }
        JCoTable imports = f.getTableParameterList().getTable("IMPORT_PARAMETER");
        for (Parameter p : bapi.imports) {
            imports.appendRow();
            imports.setValue("PARAMETER", p.name);
            imports.setValue("DBFIELD", p.field == null ? "" : p.field);
            imports.setValue("TYP", p.field != null ? "" : p.structure != null ? p.structure : p.type);
        }
        JCoTable tableParams = f.getTableParameterList().getTable("TABLES_PARAMETER");
        for (Parameter p : bapi.tables) {
            tableParams.appendRow();
            tableParams.setValue("PARAMETER", p.name);
            tableParams.setValue("DBSTRUCT", p.structure);
        }
    }

    /**
     * Fills each table parameter from the rows of its source table, field by field name. An import
     * parameter typed by a field of the source table (SOURCE-FIELD) and given a value keeps only the
     * rows with that value.
     */
    private void callBapi(JCoFunction f) {
        Bapi bapi = bapi(f.getName());
        JCoParameterList imports = f.getImportParameterList();
        for (Parameter p : bapi.tables) {
            JCoTable out = f.getTableParameterList().getTable(p.name);
            out.clear();
            Table source = p.source == null ? null : tables.get(p.source);
            if (source == null) {
                continue;
            }
            List<Field> structure = tables.get(p.structure).fields;
            rows:
            for (List<String> row : source.rows) {
                for (Parameter i : bapi.imports) {
                    String given = imports.getString(i.name).trim();
                    if (i.field != null && i.field.startsWith(source.name + "-") && !given.isEmpty()) {
                        String fieldName = i.field.substring(source.name.length() + 1);
                        int index = source.fields.indexOf(source.fields.stream().filter(x -> x.name.equals(fieldName)).findFirst().orElse(null));
                        if (!given.equals(value(row, index))) {
                            continue rows;
                        }
                    }
                }
                out.appendRow();
                for (int i = 0; i < source.fields.size(); i++) {
                    String fieldName = source.fields.get(i).name;
                    if (structure.stream().anyMatch(x -> x.name.equals(fieldName))) {
                        out.setValue(fieldName, value(row, i));
                    }
                }
            }
        }
    }
}
