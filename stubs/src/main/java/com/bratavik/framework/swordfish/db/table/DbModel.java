/* Stand-in for the maker's framework (not served by any registry): one row of a column selection. */
package com.bratavik.framework.swordfish.db.table;

import java.util.HashMap;

public class DbModel {
    private final HashMap<String, String> values = new HashMap<String, String>();

    public void add(String column, String value) {
        values.put(column, value);
    }

    public String getString(String column) {
        return values.get(column);
    }

    public int getInt(String column) {
        return Integer.parseInt(values.get(column));
    }
}
