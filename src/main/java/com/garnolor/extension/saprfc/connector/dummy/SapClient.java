/*
 * Stands in for a live client by returning fixed, generated metadata, rows and a function
 * description. connect() only sets the connected flag, and getTableNames, getColumns(String) and
 * getRows check that flag first, throwing SapRfcClientException if it is not set. getRows builds
 * its rows eagerly from the same per-column cycle that getColumns uses (column index modulo 3), so
 * each row's values line up with the returned column types. getFunction and execute give the same
 * parameter layout and result for any function name.
 */
package com.garnolor.extension.saprfc.connector.dummy;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.extension.saprfc.connector.SapRfcClientException;
import com.garnolor.extension.saprfc.connector.SapTableClass;
import com.garnolor.extension.saprfc.connector.api.SapClientApi;
import com.garnolor.extension.saprfc.connector.api.SapColumn;
import com.garnolor.extension.saprfc.connector.api.SapFunction;
import com.garnolor.extension.saprfc.connector.api.SapFunction.SapFunctionParameter;
import com.garnolor.extension.saprfc.connector.api.SapRowsIterable;
import com.garnolor.extension.saprfc.connector.api.SapTable;
import com.garnolor.extension.saprfc.connector.api.SapTableRow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import static com.garnolor.dqc.commons.type.DataTypeEnum.DATETIME;
import static com.garnolor.dqc.commons.type.DataTypeEnum.FLOAT;
import static com.garnolor.dqc.commons.type.DataTypeEnum.STRING;

/**
 * Sap client which returns consistent dummy values always.
 */
public class SapClient implements SapClientApi {
    /**
     * Shared width for getColumns and getRows; both loop over it, so changing it changes the
     * column list and the row width together. With 8, indices 0, 3 and 6 are strings, 1, 4 and 7
     * integers, and 2 and 5 datetimes.
     */
    private static final int columnsCount = 8;
    private final String hostname;
    private final String systemNumber;
    private boolean connected;

    /**
     * Stores hostname and systemNumber for getSapName; the connected flag starts false, so
     * connect() must be called before the methods that call checkConnected.
     */
    public SapClient(String hostname, String systemNumber, String sapRouter, String clientId,
                String readFunction, boolean unicode, String username, String password,
                int dataBatchSize) {
        this.hostname = hostname;
        this.systemNumber = systemNumber;
    }

    @Override
    public void setTablesFilter(String namePattern, SapTableClass tableClass, String query) {
    }

    @Override
    public void connect() throws RuntimeException {
        // Always succeeds; after this call the methods guarded by checkConnected stop throwing.
        connected = true;
    }

    /**
     * Guard used by getTableNames, getColumns(String) and getRows; it throws an unchecked
     * exception when connect() has not been called.
     */
    private void checkConnected() {
        if (!connected) {
            throw new SapRfcClientException("Not connected, call connect() first.");
        }
    }

    @Override
    public List<SapTable> getTableNames() {
        checkConnected();
        List<SapTable> tableNames = new ArrayList<>();
        // Sixteen entries, named "table 0" to "table 15", with descriptions "Desc 0" to "Desc 15".
        for (int i = 0; i < 16; i++) {
            tableNames.add(new SapTable("table " + i, "Desc " + i));
        }
        return tableNames;
    }

    @Override
    public String getSapName() {
        // For hostname "h" and systemNumber "00" this yields "h/00"; a null part appears as the
        // text null through string concatenation.
        return hostname + "/" + systemNumber;
    }

    @Override
    public List<SapColumn> getColumns(String tableName) {
        checkConnected();
        List<SapColumn> columns = new ArrayList<>(columnsCount);
        for (int i = 0; i < columnsCount; i++) {
            DataTypeEnum dataTypeEnum;
            String typeText;
            int dataType;
            int fbLength;
            boolean key = false;
            // Column kind cycles by i % 3: 0 gives a key STRING column with fbLength 123, 1 an
            // INTEGER and 2 a DATETIME. getRows uses the same cycle for its values, so both
            // switches must change together.
            switch (i % 3) {
                case 0:
                    typeText = "O";
                    dataType = 0;
                    fbLength = 123;
                    dataTypeEnum = STRING;
                    key = true;
                    break;
                case 1:
                    typeText = "I";
                    dataType = 8;
                    fbLength = 6;
                    dataTypeEnum = DataTypeEnum.INTEGER;
                    break;
                default:
                    typeText = "D";
                    dataType = 1;
                    fbLength = 8;
                    dataTypeEnum = DATETIME;
                    break;
            }
            // The second argument is i + 1, so column 0 gets 1 and column 7 gets 8; every column
            // shares the same description text and tableName does not affect the result.
            columns.add(new SapColumn("column " + i, i + 1, dataType, typeText, dataTypeEnum, fbLength, 0, "Some description here", key, null));
        }
        return columns;
    }

    @Override
    public SapRowsIterable getRows(String tableName, List<String> tableKeys, int rowsLimit) {
        checkConnected();
        // rowsLimit is both capacity and loop bound: 0 yields an empty iterable, and a negative
        // value makes the ArrayList constructor throw IllegalArgumentException.
        List<SapTableRow> retVal = new ArrayList<>(rowsLimit);
        // Fetched once before the loop so the returned iterable reports the matching column list;
        // this call also repeats the connection check.
        List<SapColumn> columns = getColumns(tableName);
        for (int i = 0; i < rowsLimit; i++) {
            List<Object> row = new ArrayList<>(columnsCount);
            for (int j = 0; j < columnsCount; j++) {
                final Object value;
                // Same j % 3 cycle as getColumns. For tableName "T", row 1, column 3 holds "T
                // value 1.3", column 4 holds Integer 1, and column 5 holds the date one day after
                // the base instant.
                switch (j % 3) {
                    case 0:
                        value = tableName + " value " + i + "." + j;
                        break;
                    case 1:
                        value = i;
                        break;
                    default:
                        // Each row i is i whole days after the base instant, in milliseconds. For
                        // example, row 2 is 1608336000000 + 2 * 86400000 = 1608508800000. The L
                        // on 24 makes the product long from the first factor, so a large rowsLimit
                        // cannot overflow int.
                        value = new Date(1608336000000L + i * 24L * 3600 * 1000);
                        break;
                }
                row.add(value);
            }
            retVal.add(new SapTableRow(row));
        }
        // All rows are built before returning, so each call to iterator() starts a new pass over
        // the same list.
        return new SapRowsIterable() {
            @Override
            public List<SapColumn> getColumns() {
                return columns;
            }

            @Override
            public Iterator<SapTableRow> iterator() {
                return retVal.iterator();
            }
        };
    }

    @Override
    public List<SapTable> getTables(List<String> tableNames) {
        // Needs no connect(); each name maps to a table whose description is "Description " plus
        // the name, for example "Description T" for "T".
        return tableNames.stream()
                .map(tn -> new SapTable(tn, "Description " + tn))
                .collect(Collectors.toList());
    }

    /**
     * Each name is resolved through getColumns(String), so this throws when not connected;
     * duplicate names in the list make Collectors.toMap throw IllegalStateException.
     */
    public Map<String, List<SapColumn>> getColumns(List<String> tableNames) {
        return tableNames.stream()
                .collect(Collectors.toMap(Function.identity(), this::getColumns));
    }

    @Override
    public void close() throws Exception {
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public long getRowsCount(String sapTable) {
        // Returns 0 for any table name.
        return 0;
    }

    @Override
    public List<Relationship> getRelationships(Set<String> sapTableNames) {
        // Returns an empty immutable list for any set of names.
        return Collections.emptyList();
    }

    @Override
    public SapFunction getFunction(String functionName) {
        // The same fourteen parameters are built for any functionName, in the insertion order the
        // LinkedList keeps. The third constructor argument is true for USERNAME, EX_ADDRESS,
        // FORCE_SYSTEM_ASSIGNMENT, SELF_REGISTER and TECH_USER, and false for the other nine.
        List<SapFunctionParameter> parameters = new LinkedList<>();
        parameters.add(new SapFunctionParameter("USERNAME", Collections.singletonList(createField("BAPIUSERNAME", STRING)), true));
        parameters.add(new SapFunctionParameter("PASSWORD", Collections.singletonList(createField("BAPIPASSWORD", STRING)), false));
        parameters.add(new SapFunctionParameter("LOGONDATA", Arrays.asList(
                createField("SECURITY_POLICY", STRING),
                createField("CODVS", STRING),
                createField("PWDSALTEDHASH", STRING),
                createField("CODVN", STRING),
                createField("GLTGB", STRING),
                createField("TZONE", STRING),
                createField("CLASS", STRING),
                createField("BCODE", STRING),
                createField("LTIME", STRING),
                createField("CODVC", STRING),
                createField("GLTGV", STRING),
                createField("ACCNT", STRING),
                createField("PASSCODE", STRING),
                createField("USTYP", STRING)), false));
        parameters.add(new SapFunctionParameter("DEFAULTS", Arrays.asList(
                createField("KOSTL(STRING)", STRING),
                createField("SPLD(STRING)", STRING),
                createField("DATFM(STRING)", STRING),
                createField("DCPFM(STRING)", STRING),
                createField("START_MENU(STRING)", STRING),
                createField("LANGU(STRING)", STRING),
                createField("TIMEFM(STRING)", STRING),
                createField("CATTKENNZ(STRING)", STRING),
                createField("SPDA(STRING)", STRING),
                createField("SPDB(STRING)", STRING),
                createField("SPLG(STRING)", STRING),
                createField("STCOD(STRING)", STRING)), false));
        parameters.add(new SapFunctionParameter("ADDRESS", Arrays.asList(
                createField("INITIALS", STRING),
                createField("HOMECITYNO", STRING),
                createField("CHCKSTATUS", STRING),
                createField("LANGU_P", STRING),
                createField("INHOUSE_ML", STRING),
                createField("CITY_NO", STRING),
                createField("FIRSTNAME", STRING),
                createField("ADR_NOTES", STRING),
                createField("ROOM_NO_P", STRING),
                createField("PREFIX1", STRING),
                createField("LANGU_CR_P", STRING),
                createField("FLOOR", STRING),
                createField("MIDDLENAME", STRING),
                createField("LANGUCPISO", STRING),
                createField("COUNTRY", STRING),
                createField("PO_BOX_CIT", STRING),
                createField("LASTNAME", STRING),
                createField("HOUSE_NO2", STRING),
                createField("HOUSE_NO3", STRING),
                createField("FULLNAME", STRING),
                createField("FLOOR_P", STRING),
                createField("FULLNAME_X", STRING),
                createField("FAX_EXTENS", STRING),
                createField("POSTL_COD2", STRING),
                createField("POSTL_COD1", STRING),
                createField("TEL1_EXT", STRING),
                createField("POSTL_COD3", STRING),
                createField("TITLE_ACA1", STRING),
                createField("TITLE_ACA2", STRING),
                createField("DEPARTMENT", STRING),
                createField("NAME_2", STRING),
                createField("ADDR_NO", STRING),
                createField("PREFIX2", STRING),
                createField("NAME_3", STRING),
                createField("FUNCTION", STRING),
                createField("ROOM_NO", STRING),
                createField("REGION", STRING),
                createField("NAME", STRING),
                createField("DELI_SERV_TYPE", STRING),
                createField("NICKNAME", STRING),
                createField("DISTRCT_NO", STRING),
                createField("DELIV_DIS", STRING),
                createField("PBOXCIT_NO", STRING),
                createField("TITLE_SPPL", STRING),
                createField("SORT2_P", STRING),
                createField("POBOX_CTRY", STRING),
                createField("NAMEFORMAT", STRING),
                createField("LOCATION", STRING),
                createField("SECONDNAME", STRING),
                createField("TEL1_NUMBR", STRING),
                createField("PCODE1_EXT", STRING),
                createField("PO_CTRYISO", STRING),
                createField("STR_ABBR", STRING),
                createField("DISTRICT", STRING),
                createField("NAME_4", STRING),
                createField("BUILD_LONG", STRING),
                createField("TIME_ZONE", STRING),
                createField("BUILDING", STRING),
                createField("HOME_CITY", STRING),
                createField("COMM_TYPE", STRING),
                createField("SORT2", STRING),
                createField("PO_BOX", STRING),
                createField("PCODE3_EXT", STRING),
                createField("NAMCOUNTRY", STRING),
                createField("SORT1", STRING),
                createField("LANGU_ISO", STRING),
                createField("TITLE_P", STRING),
                createField("LANGU", STRING),
                createField("STREET", STRING),
                createField("COUNTRYISO", STRING),
                createField("LANGUP_ISO", STRING),
                createField("E_MAIL", STRING),
                createField("INITS_SIG", STRING),
                createField("PO_BOX_REG", STRING),
                createField("PO_BOX_LOBBY", STRING),
                createField("BUILDING_P", STRING),
                createField("DELI_SERV_NUMBER", STRING),
                createField("PERS_NO", STRING),
                createField("BIRTH_NAME", STRING),
                createField("DONT_USE_P", STRING),
                createField("FAX_NUMBER", STRING),
                createField("CITY", STRING),
                createField("TAXJURCODE", STRING),
                createField("REGIOGROUP", STRING),
                createField("DONT_USE_S", STRING),
                createField("STREET_NO", STRING),
                createField("TITLE", STRING),
                createField("SORT1_P", STRING),
                createField("PCODE2_EXT", STRING),
                createField("C_O_NAME", STRING),
                createField("STR_SUPPL2", STRING),
                createField("PO_W_O_NO", STRING),
                createField("STR_SUPPL3", STRING),
                createField("TRANSPZONE", STRING),
                createField("STR_SUPPL1", STRING),
                createField("HOUSE_NO", STRING)), false));
        parameters.add(new SapFunctionParameter("COMPANY", Collections.singletonList(createField("COMPANY", STRING)), false));
        parameters.add(new SapFunctionParameter("SNC", Arrays.asList(
                createField("PNAME", STRING),
                createField("GUIFLAG", STRING)), false));
        parameters.add(new SapFunctionParameter("REF_USER", Collections.singletonList(createField("REF_USER", STRING)), false));
        parameters.add(new SapFunctionParameter("ALIAS", Collections.singletonList(createField("USERALIAS", STRING)), false));
        parameters.add(new SapFunctionParameter("EX_ADDRESS", Collections.singletonList(createField("BAPIADDRESS", STRING)), true));
        // The only parameter whose fields are not all STRING: it has one FLOAT and two DATETIME
        // fields.
        parameters.add(new SapFunctionParameter("UCLASS", Arrays.asList(
                createField("COUNTRY_SURCHARGE", FLOAT),
                createField("SYSID", STRING),
                createField("LIC_TYPE", STRING),
                createField("BNAME_CHARGEABLE", STRING),
                createField("SPEC_VERS", STRING),
                createField("SUBSTITUTE_UNTIL", DATETIME),
                createField("SUBSTITUTE_FROM", DATETIME),
                createField("CLIENT", STRING)), false));
        parameters.add(new SapFunctionParameter("FORCE_SYSTEM_ASSIGNMENT",
                Collections.singletonList(createField("SYSTEM_ASSIGNMENT", STRING)), true));
        parameters.add(new SapFunctionParameter("SELF_REGISTER", Collections.singletonList(createField("REGISTER", STRING)), true));
        parameters.add(new SapFunctionParameter("TECH_USER", Collections.singletonList(createField("TECH_INDICATOR", STRING)), true));
        return new SapFunction(functionName, parameters);
    }

    @Override
    public List<String> getFunctions(String filter) {
        // Fixed list of three names for any filter; Arrays.asList gives a fixed-size list, so
        // callers cannot add or remove entries.
        return Arrays.asList("BAPI_USER_CREATE", "BAPI_USER_CREATE1", "BAPI_USER_CREATE2");
    }

    private SapColumn createField(String name, DataTypeEnum type) {
        // Every function field gets the same fixed attributes: 0 in both numeric slots after the
        // name, type text "C", 10 in the slot getColumns fills with fbLength, and not a key. Only
        // the name and data type differ between fields.
        return new SapColumn(name, 0, 0, "C", type, 10, 0, "", false, null);
    }

    @Override
    public String execute(SapFunction function) {
        // Returns the same fixed string for any function, without reading its parameters.
        return "<XML/>";
    }
}
