/* Stand-in for the maker's framework (not served by any registry): a SELECT on an entity's table. */
package com.bratavik.framework.swordfish.db.sqlite;

import com.bratavik.framework.swordfish.DbUtils;

public class Selector {
    private final Class<?> entityType;
    private String columns = "*";
    private WhereBuilder where;
    private String orderBy;
    private int limit = -1;
    private int offset;

    private Selector(Class<?> entityType) {
        this.entityType = entityType;
    }

    public static Selector from(Class<?> entityType) {
        return new Selector(entityType);
    }

    public Class<?> getEntityType() {
        return entityType;
    }

    public Selector select(String... columns) {
        this.columns = String.join(",", columns);
        return this;
    }

    public Selector where(WhereBuilder where) {
        this.where = where;
        return this;
    }

    public Selector where(String column, String op, Object value) {
        this.where = WhereBuilder.b().expr(column, op, value);
        return this;
    }

    public Selector orderBy(String column) {
        return orderBy(column, false);
    }

    public Selector orderBy(String column, boolean desc) {
        String order = column + (desc ? " DESC" : "");
        orderBy = orderBy == null ? order : orderBy + "," + order;
        return this;
    }

    public Selector limit(int limit) {
        this.limit = limit;
        return this;
    }

    public Selector offset(int offset) {
        this.offset = offset;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sql = new StringBuilder("SELECT ").append(columns)
                .append(" FROM \"").append(DbUtils.tableName(entityType)).append('"');
        if (where != null && where.toString().trim().length() > 0) {
            sql.append(" WHERE").append(where);
        }
        if (orderBy != null) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        if (limit >= 0) {
            sql.append(" LIMIT ").append(limit).append(" OFFSET ").append(offset);
        }
        return sql.toString();
    }
}
