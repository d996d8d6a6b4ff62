/* Stand-in for the maker's framework (not served by any registry): the WHERE clause of a Selector. */
package com.bratavik.framework.swordfish.db.sqlite;

public class WhereBuilder {
    private final StringBuilder clause = new StringBuilder();

    public static WhereBuilder b() {
        return new WhereBuilder();
    }

    /** Appends a raw SQL condition, led by a space. */
    public WhereBuilder expr(String sql) {
        clause.append(' ').append(sql);
        return this;
    }

    /** Appends "column op value", joined to what is there with AND; text values are quoted. */
    public WhereBuilder expr(String column, String op, Object value) {
        if (clause.length() > 0) {
            clause.append(" AND");
        }
        clause.append(' ').append(column).append(' ').append(op).append(' ').append(literal(value));
        return this;
    }

    static String literal(Object value) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Number) {
            return value.toString();
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }

    @Override
    public String toString() {
        return clause.toString();
    }
}
