/*
 * Splits a BAPI table name at its first dash into function and table parameter names, e.g.
 * BAPI_X-ITEMS gives BAPI_X and ITEMS.
 */
package com.garnolor.extension.saprfc.connector.jco;

import com.garnolor.extension.saprfc.connector.SapRfcClientException;

class BapiTable {

    String function;
    String table;

    public BapiTable(String bapiTable) {
        int dash = getDashIndex(bapiTable);
        if (dash < 0) {
            throw new SapRfcClientException(
                    String.format("Can not find BAPI table '%s'. The name does not follow the 'BAPI_FUNCTION-TABLE_NAME' pattern.", bapiTable)
                    );
        }
        this.function = bapiTable.substring(0, dash);
        this.table = bapiTable.substring(dash + 1);
    }

    private static int getDashIndex(String bapiTable) {
        return bapiTable.indexOf('-');
    }

    /**
     * Requires a dash after the first character, so unlike the constructor a name such as -ITEMS
     * fails here.
     */
    static boolean isBapiTableName(String bapiTable) {
        int dash = bapiTable.indexOf('-');
        return dash > 0 ;
    }
}
