/*
 * Stand-in for the maker's framework (not served by any registry): its DbUtils, the members the app
 * calls, on android.database.sqlite. A table is made from the entity class the first time it is used:
 * @Table names it (else the class name), @Id marks the key (else the field id), a numeric key counts
 * up unless @NoAutoIncrement, and every other field of a plain type is a column under its own name.
 */
package com.bratavik.framework.swordfish;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bratavik.framework.swordfish.db.annotation.Foreign;
import com.bratavik.framework.swordfish.db.annotation.Id;
import com.bratavik.framework.swordfish.db.annotation.NoAutoIncrement;
import com.bratavik.framework.swordfish.db.annotation.Table;
import com.bratavik.framework.swordfish.db.sqlite.Selector;
import com.bratavik.framework.swordfish.db.sqlite.WhereBuilder;
import com.bratavik.framework.swordfish.db.table.DbModel;
import com.bratavik.framework.swordfish.exception.DbException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DbUtils {
    private final SQLiteDatabase database;
    private final Set<Class<?>> madeTables = new HashSet<Class<?>>();
    private boolean allowTransaction;

    private DbUtils(SQLiteDatabase database) {
        this.database = database;
    }

    public static DbUtils create(Context context, String dbName) {
        return new DbUtils(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
    }

    public void configAllowTransaction(boolean allowTransaction) {
        this.allowTransaction = allowTransaction;
    }

    public static String tableName(Class<?> type) {
        Table table = type.getAnnotation(Table.class);
        return table != null && table.name().length() > 0 ? table.name() : type.getName().replace('.', '_');
    }

    private static Field idField(Class<?> type) {
        Field named = null;
        for (Field field : fields(type)) {
            if (field.isAnnotationPresent(Id.class)) {
                return field;
            }
            if (field.getName().equals("id") || (named == null && field.getName().equals("_id"))) {
                named = field;
            }
        }
        return named;
    }

    private static String column(Field field) {
        Foreign foreign = field.getAnnotation(Foreign.class);
        if (foreign != null) {
            return foreign.column();
        }
        Id id = field.getAnnotation(Id.class);
        return id != null && id.column().length() > 0 ? id.column() : field.getName();
    }

    private static boolean autoIncrement(Field id) {
        Class<?> t = id.getType();
        return !id.isAnnotationPresent(NoAutoIncrement.class)
                && (t == int.class || t == long.class || t == Integer.class || t == Long.class);
    }

    private static String sqlType(Class<?> t) {
        if (t == String.class) {
            return "TEXT";
        }
        if (t == int.class || t == long.class || t == short.class || t == byte.class || t == boolean.class
                || t == Integer.class || t == Long.class || t == Short.class || t == Byte.class || t == Boolean.class) {
            return "INTEGER";
        }
        if (t == double.class || t == float.class || t == Double.class || t == Float.class) {
            return "REAL";
        }
        return null;
    }

    /** The stored fields: instance fields of plain types, the class's own and its superclasses'. */
    private static List<Field> fields(Class<?> type) {
        List<Field> list = new ArrayList<Field>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int m = field.getModifiers();
                if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && !field.isSynthetic()
                        && (sqlType(field.getType()) != null || field.isAnnotationPresent(Foreign.class))) {
                    field.setAccessible(true);
                    list.add(field);
                }
            }
        }
        return list;
    }

    private void makeTable(Class<?> type) {
        if (!madeTables.add(type)) {
            return;
        }
        Field id = idField(type);
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"" + tableName(type) + "\" (");
        String sep = "";
        for (Field field : fields(type)) {
            sql.append(sep).append('"').append(column(field)).append("\" ")
                    .append(field.isAnnotationPresent(Foreign.class) ? "TEXT" : sqlType(field.getType()));
            if (field.equals(id)) {
                sql.append(autoIncrement(id) ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
            }
            sep = ",";
        }
        database.execSQL(sql.append(')').toString());
    }

    private static ContentValues values(Object entity, boolean withAutoId) throws IllegalAccessException {
        ContentValues values = new ContentValues();
        Field id = idField(entity.getClass());
        for (Field field : fields(entity.getClass())) {
            if (field.equals(id) && autoIncrement(id) && !withAutoId) {
                continue;
            }
            Object v = field.get(entity);
            String name = column(field);
            if (v != null && field.isAnnotationPresent(Foreign.class)) {
                v = idField(v.getClass()).get(v);
            }
            if (v == null) {
                values.putNull(name);
            } else if (v instanceof Boolean) {
                values.put(name, (Boolean) v ? 1 : 0);
            } else if (v instanceof Number) {
                if (v instanceof Double || v instanceof Float) {
                    values.put(name, ((Number) v).doubleValue());
                } else {
                    values.put(name, ((Number) v).longValue());
                }
            } else {
                values.put(name, v.toString());
            }
        }
        return values;
    }

    private long insert(Object entity, int conflict) throws DbException {
        try {
            makeTable(entity.getClass());
            Field id = idField(entity.getClass());
            Object key = id == null ? null : id.get(entity);
            boolean newRow = id != null && autoIncrement(id) && (key == null || ((Number) key).longValue() == 0);
            long row = database.insertWithOnConflict(tableName(entity.getClass()), null,
                    values(entity, !newRow), conflict);
            if (row == -1) {
                throw new DbException(new IllegalStateException("insert failed: " + tableName(entity.getClass())));
            }
            if (newRow) {
                if (id.getType() == int.class || id.getType() == Integer.class) {
                    id.set(entity, (int) row);
                } else {
                    id.set(entity, row);
                }
            }
            return row;
        } catch (IllegalAccessException e) {
            throw new DbException(e);
        } catch (android.database.SQLException e) {
            throw new DbException(e);
        }
    }

    public void save(Object entity) throws DbException {
        insert(entity, SQLiteDatabase.CONFLICT_ABORT);
    }

    public void saveOrUpdate(Object entity) throws DbException {
        insert(entity, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void saveOrUpdateAll(List<?> entities) throws DbException {
        if (entities == null) {
            return;
        }
        if (allowTransaction) {
            database.beginTransaction();
        }
        try {
            for (Object entity : entities) {
                saveOrUpdate(entity);
            }
            if (allowTransaction) {
                database.setTransactionSuccessful();
            }
        } finally {
            if (allowTransaction) {
                database.endTransaction();
            }
        }
    }

    public <T> List<T> findAll(Selector selector) throws DbException {
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) selector.getEntityType();
        List<T> list = new ArrayList<T>();
        try {
            makeTable(type);
            Cursor cursor = database.rawQuery(selector.toString(), null);
            try {
                while (cursor.moveToNext()) {
                    list.add(read(type, cursor));
                }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            throw new DbException(e);
        }
        return list;
    }

    private <T> T read(Class<T> type, Cursor cursor) throws Exception {
        java.lang.reflect.Constructor<T> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        T entity = constructor.newInstance();
        for (Field field : fields(type)) {
            int i = cursor.getColumnIndex(column(field));
            if (i < 0 || cursor.isNull(i)) {
                continue;
            }
            Class<?> t = field.getType();
            if (field.isAnnotationPresent(Foreign.class)) {
                field.set(entity, findById(t, cursor.getString(i)));
            } else if (t == String.class) {
                field.set(entity, cursor.getString(i));
            } else if (t == int.class || t == Integer.class) {
                field.set(entity, cursor.getInt(i));
            } else if (t == long.class || t == Long.class) {
                field.set(entity, cursor.getLong(i));
            } else if (t == short.class || t == Short.class) {
                field.set(entity, cursor.getShort(i));
            } else if (t == byte.class || t == Byte.class) {
                field.set(entity, (byte) cursor.getInt(i));
            } else if (t == boolean.class || t == Boolean.class) {
                field.set(entity, cursor.getInt(i) != 0);
            } else if (t == double.class || t == Double.class) {
                field.set(entity, cursor.getDouble(i));
            } else {
                field.set(entity, cursor.getFloat(i));
            }
        }
        return entity;
    }

    public <T> T findFirst(Selector selector) throws DbException {
        List<T> list = findAll(selector.limit(1));
        return list.isEmpty() ? null : list.get(0);
    }

    public <T> T findById(Class<T> type, Object id) throws DbException {
        return findFirst(Selector.from(type).where(column(idField(type)), "=", id));
    }

    public List<DbModel> findDbModelAll(Selector selector) throws DbException {
        List<DbModel> list = new ArrayList<DbModel>();
        try {
            makeTable(selector.getEntityType());
            Cursor cursor = database.rawQuery(selector.toString(), null);
            try {
                while (cursor.moveToNext()) {
                    DbModel model = new DbModel();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        model.add(cursor.getColumnName(i), cursor.getString(i));
                    }
                    list.add(model);
                }
            } finally {
                cursor.close();
            }
        } catch (android.database.SQLException e) {
            throw new DbException(e);
        }
        return list;
    }

    public void deleteById(Class<?> type, Object id) throws DbException {
        try {
            makeTable(type);
            database.execSQL("DELETE FROM \"" + tableName(type) + "\" WHERE "
                    + WhereBuilder.b().expr(column(idField(type)), "=", id));
        } catch (android.database.SQLException e) {
            throw new DbException(e);
        }
    }

    public void deleteAll(Class<?> type) throws DbException {
        try {
            makeTable(type);
            database.execSQL("DELETE FROM \"" + tableName(type) + "\"");
        } catch (android.database.SQLException e) {
            throw new DbException(e);
        }
    }

    public void deleteAll(List<?> entities) throws DbException {
        try {
            for (Object entity : entities) {
                deleteById(entity.getClass(), idField(entity.getClass()).get(entity));
            }
        } catch (IllegalAccessException e) {
            throw new DbException(e);
        }
    }
}
