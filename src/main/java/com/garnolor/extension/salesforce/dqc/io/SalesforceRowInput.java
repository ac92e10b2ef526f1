/*
 * Turns rows returned by a Salesforce query into output records. The constructor creates one write
 * binding per configured column. mapColumns must then be called with the query's field list; for
 * each column it picks the source index and a converter from the field's type to the column's
 * type. rowToRecord applies those mappings to each row. Converters live in a static table keyed by
 * type pair, and a pair with no entry converts every value to null.
 */
package com.garnolor.extension.salesforce.dqc.io;

import com.garnolor.dqc.commons.type.DataType;
import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.util.DateUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.bindings.Binding;
import com.garnolor.dqc.tasks.common.column.ColumnDef;
import com.garnolor.extension.salesforce.connector.SObjectField;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class SalesforceRowInput {
    /**
     * Keys are "FROM-TO" strings built from the enum names; for example, INTEGER and BOOLEAN give
     * "INTEGER-BOOLEAN".
     */
    private static final Map<String, Function<Object, Object>> CONVERTORS = new HashMap<>();

    /**
     * Used for columns with no matching field. Index -1 makes rowToRecord skip the row lookup and
     * pass null through the identity function, so the column is set to null.
     */
    private static final ColumnMapping NO_SOURCE_COLUMN_MAPPING = new ColumnMapping(-1, value -> value);

    private static void addConvertor(DataTypeEnum from, DataTypeEnum to, Function<Object, Object> c) {
        CONVERTORS.put(from.name() + "-" + to.name(), c);
    }
    private static Function<Object, Object> getConvertor(DataTypeEnum from, DataTypeEnum to) {
        Function<Object, Object> c = CONVERTORS.get(from.name() + "-" + to.name());
        // An unregistered pair does not fail; it yields a converter that always returns null, so
        // DATETIME to INTEGER, for example, leaves the column empty.
        return c == null ? value -> null : c;
    }
    static {
        // same types
        for (DataTypeEnum e: DataTypeEnum.values()) {
            // Every type passes through unchanged to itself and to ANY, and no later entry in this
            // block replaces these.
            addConvertor(e, e, value -> value);
            addConvertor(e, DataTypeEnum.ANY, value -> value);
        }
        for (DataTypeEnum e: new DataTypeEnum[] { DataTypeEnum.BOOLEAN, DataTypeEnum.INTEGER, DataTypeEnum.LONG, DataTypeEnum.FLOAT }) {
            // These four types convert to STRING with toString; DATETIME and DAY get formatted
            // entries below.
            addConvertor(e, DataTypeEnum.STRING, value -> value == null ? null : value.toString());
        }

        // NUMBER
        addConvertor(DataTypeEnum.INTEGER, DataTypeEnum.BOOLEAN, value -> value == null ? null : ((Integer) value) == 0 ? Boolean.FALSE : Boolean.TRUE);
        // Any non-zero value is true: 5L gives TRUE and 0L gives FALSE, and for FLOAT, 0.5 is also
        // true.
        addConvertor(DataTypeEnum.LONG, DataTypeEnum.BOOLEAN, value -> value == null ? null : ((Number) value).longValue() == 0 ? Boolean.FALSE : Boolean.TRUE);
        addConvertor(DataTypeEnum.FLOAT, DataTypeEnum.BOOLEAN, value -> value == null ? null : ((Number) value).doubleValue() == 0 ? Boolean.FALSE : Boolean.TRUE);

        // BOOLEAN
        addConvertor(DataTypeEnum.STRING, DataTypeEnum.BOOLEAN, value -> {
            // Blank or whitespace-only text becomes null. Other text goes through Boolean.valueOf,
            // so only "true" in any letter case gives TRUE, and "yes", for example, gives FALSE.
            String s = StringUtil.trimToNull((String) value);
            return s == null ? null : Boolean.valueOf(s);
        });
        addConvertor(DataTypeEnum.BOOLEAN, DataTypeEnum.INTEGER, value -> value == null ? null : ((Boolean) value ? 1 : 0));
        addConvertor(DataTypeEnum.BOOLEAN, DataTypeEnum.LONG, value ->value == null ? null : ((Boolean) value ? 1L : 0L));
        addConvertor(DataTypeEnum.BOOLEAN, DataTypeEnum.FLOAT, value -> value == null ? null : ((Boolean) value ? 1f : 0f));

        // INTEGER/LONG
        addConvertor(DataTypeEnum.LONG, DataTypeEnum.INTEGER, value -> value == null ? null : ((Number) value).intValue());
        // intValue drops the fraction; for example, 3.9 becomes 3.
        addConvertor(DataTypeEnum.FLOAT, DataTypeEnum.INTEGER, value -> value == null ? null : ((Number) value).intValue());
        // LONG targets are produced as BigInteger, the same type that STRING to LONG creates
        // below.
        addConvertor(DataTypeEnum.INTEGER, DataTypeEnum.LONG, value -> value == null ? null : BigInteger.valueOf(((Number) value).longValue()));
        // The fraction is dropped before widening; for example, 2.7 becomes 2.
        addConvertor(DataTypeEnum.FLOAT, DataTypeEnum.LONG, value -> value == null ? null : BigInteger.valueOf(((Number) value).longValue()));

        // NUMERIC
        addConvertor(DataTypeEnum.INTEGER, DataTypeEnum.FLOAT, value -> value == null ? null : BigDecimal.valueOf(((Number) value).longValue()));
        // FLOAT targets are held as BigDecimal; the whole number is taken over exactly.
        addConvertor(DataTypeEnum.LONG, DataTypeEnum.FLOAT, value -> value == null ? null : BigDecimal.valueOf(((Number) value).longValue()));

        // STRING
        addConvertor(DataTypeEnum.STRING, DataTypeEnum.INTEGER, value -> {
            // Text that is not a valid int becomes null instead of failing the row: " 42 " gives
            // 42, while "4x" or an out-of-range value such as "3000000000" gives null.
            String s = StringUtil.trimToNull((String) value);
            try {
                return s == null ? null : Integer.valueOf(s);
            } catch (NumberFormatException ex) {
                return null;
            }
        });
        addConvertor(DataTypeEnum.STRING, DataTypeEnum.LONG, value -> {
            String s = StringUtil.trimToNull((String) value);
            try {
                return s == null ? null : new BigInteger(s);
            } catch (NumberFormatException ex) {
                return null;
            }
        });
        addConvertor(DataTypeEnum.STRING, DataTypeEnum.FLOAT, value -> {
            String s = StringUtil.trimToNull((String) value);
            try {
                // BigDecimal keeps the text's exact digits; for example, "1.50" stays 1.50 with
                // scale 2.
                return s == null ? null : new BigDecimal(s);
            } catch (NumberFormatException ex) {
                return null;
            }
        });

        // DATETIME
        addConvertor(DataTypeEnum.DATETIME, DataTypeEnum.DAY, value -> value == null ? null : DateUtil.clearTime((Date) value));
        addConvertor(DataTypeEnum.DATETIME, DataTypeEnum.STRING, value -> value == null ? null : DateUtil.formatUsDate((Date) value));

        // DAY
        addConvertor(DataTypeEnum.DAY, DataTypeEnum.DATETIME, value -> value);
        addConvertor(DataTypeEnum.DAY, DataTypeEnum.STRING, value -> value == null ? null : DateUtil.formatUsDay((Date) value));
    }

    
    private IRecordFormat outFmt;
    private Binding[] outBindings;
    private ColumnDef[] columns;
    private ColumnMapping[] columnMappings;
    
    public SalesforceRowInput(IRecordFormat outFmt, ColumnDef[] cfgCols) {
        this.outFmt = outFmt;
        outBindings = new Binding[cfgCols.length];
        columns = new ColumnDef[cfgCols.length];

        for (int i = 0; i < cfgCols.length; ++i) {
            outBindings[i] = outFmt.createBinding(cfgCols[i].getName(), AccessMode.WRITE);
            columns[i] = cfgCols[i];
        }
    }
    
    public void mapColumns(List<SObjectField> sfColumns) {
        // Rebuilt on each call, so the mappings always reflect the latest field list.
        columnMappings = new ColumnMapping[columns.length];

        for (int i = 0; i < columns.length; i++) {
            ColumnDef col = columns[i];
            
            // match columns
            for (int j = 0; j < sfColumns.size(); j++) {
                SObjectField sfCol = sfColumns.get(j);
                
                // The first field whose name matches, ignoring case, wins; later fields with the
                // same name are ignored.
                if (sfCol.getName().equalsIgnoreCase(col.getName())) {
                    // same name -> try to match type
                    columnMappings[i] = createColumnMapping(j, sfCol.getType(), col.getType());
                    break;
                }
            }
            if (columnMappings[i] == null) {
                // Source column not found -> null result

                columnMappings[i] = NO_SOURCE_COLUMN_MAPPING;
            }
        }  
    }
    
    private ColumnMapping createColumnMapping(int index, DataTypeEnum sfDataTypeEnum, DataType dataType) {
        // The column's type is turned into its enum so it can form the converter table key.
        DataTypeEnum dataTypeEnum = dataType.toEnum();
        Function<Object, Object> convertor = getConvertor(sfDataTypeEnum, dataTypeEnum);
        return new ColumnMapping(index, convertor);
    }

    private static class ColumnMapping {
        private int index;
        private Function<Object, Object> convertor;

        public ColumnMapping(int index, Function<Object, Object> convertor) {
            this.index = index;
            this.convertor = convertor;
        }
    } 
    
    public IRecord rowToRecord(List<Object> row) {
        IRecord r = outFmt.createNewRecord();
        for (int c = 0; c < outBindings.length; ++c) {
            ColumnMapping mapping = columnMappings[c];
            // mapColumns must have run first, because columnMappings is null until then.
            Object sfValue = mapping.index < 0 ? null : row.get(mapping.index);
            Object convertedValue = mapping.convertor.apply(sfValue);
            // Values go to the output bindings by configured column position, which is the same
            // index order used by columnMappings.
            outBindings[c].set(r, convertedValue);
        }
        
        return r;
    }
}
