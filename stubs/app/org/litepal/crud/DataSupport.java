// Stands in for LitePal's org.litepal.crud.DataSupport (LitePal: no registry here serves it).
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.tablemanager.Connector;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A model's table is its lower-case simple class name, with an "id" primary key and one column per
 * declared non-static field of type String, int, long, boolean, float or double (and their boxes).
 * The model's own "id" field, if any, receives the row id.
 */
public class DataSupport {

    /** Inserts this object as a new row; false when the row is not written. */
    public boolean save() {
        try {
            SQLiteDatabase db = table(getClass());
            ContentValues values = new ContentValues();
            for (Field f : columns(getClass())) {
                Object v = f.get(this);
                if (v == null) {
                    values.putNull(f.getName());
                } else if (v instanceof Boolean) {
                    values.put(f.getName(), (Boolean) v ? 1 : 0);
                } else if (v instanceof Float || v instanceof Double) {
                    values.put(f.getName(), ((Number) v).doubleValue());
                } else if (v instanceof Number) {
                    values.put(f.getName(), ((Number) v).longValue());
                } else {
                    values.put(f.getName(), v.toString());
                }
            }
            long id = db.insert(tableName(getClass()), "id", values);
            if (id == -1) {
                return false;
            }
            Field idField = idField(getClass());
            if (idField != null) {
                if (idField.getType() == int.class || idField.getType() == Integer.class) {
                    idField.set(this, (int) id);
                } else {
                    idField.set(this, id);
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** conditions[0] is the where clause as written, the rest are its ? arguments. */
    public static ClusterQuery where(String... conditions) {
        return new ClusterQuery(conditions);
    }

    public static int delete(Class<?> modelClass, long id) {
        return table(modelClass).delete(tableName(modelClass), "id = ?", new String[]{String.valueOf(id)});
    }

    public static int deleteAll(Class<?> modelClass, String... conditions) {
        return table(modelClass).delete(tableName(modelClass), conditions.length > 0 ? conditions[0] : null,
                args(conditions));
    }

    public static class ClusterQuery {
        private final String[] conditions;

        ClusterQuery(String[] conditions) {
            this.conditions = conditions;
        }

        public <T> List<T> find(Class<T> modelClass) {
            List<T> models = new ArrayList<T>();
            Cursor cursor = table(modelClass).query(tableName(modelClass), null,
                    conditions.length > 0 ? conditions[0] : null, args(conditions), null, null, "id");
            try {
                List<Field> fields = columns(modelClass);
                if (idField(modelClass) != null) {
                    fields.add(idField(modelClass));
                }
                while (cursor.moveToNext()) {
                    T model = modelClass.getDeclaredConstructor().newInstance();
                    for (Field f : fields) {
                        int i = cursor.getColumnIndex(f.getName());
                        if (cursor.isNull(i)) {
                            continue;
                        }
                        Class<?> t = f.getType();
                        if (t == String.class) {
                            f.set(model, cursor.getString(i));
                        } else if (t == int.class || t == Integer.class) {
                            f.set(model, cursor.getInt(i));
                        } else if (t == long.class || t == Long.class) {
                            f.set(model, cursor.getLong(i));
                        } else if (t == boolean.class || t == Boolean.class) {
                            f.set(model, cursor.getInt(i) != 0);
                        } else if (t == float.class || t == Float.class) {
                            f.set(model, cursor.getFloat(i));
                        } else {
                            f.set(model, cursor.getDouble(i));
                        }
                    }
                    models.add(model);
                }
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            } finally {
                cursor.close();
            }
            return models;
        }
    }

    private static String[] args(String[] conditions) {
        return conditions.length > 1 ? Arrays.copyOfRange(conditions, 1, conditions.length) : null;
    }

    private static String tableName(Class<?> modelClass) {
        return modelClass.getSimpleName().toLowerCase();
    }

    /** Opens the database, creating the model's table if it is not there yet. */
    private static SQLiteDatabase table(Class<?> modelClass) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + tableName(modelClass)
                + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field f : columns(modelClass)) {
            Class<?> t = f.getType();
            sql.append(", ").append(f.getName()).append(t == String.class ? " TEXT"
                    : t == float.class || t == Float.class || t == double.class || t == Double.class ? " REAL" : " INTEGER");
        }
        SQLiteDatabase db = Connector.getDatabase();
        db.execSQL(sql.append(")").toString());
        return db;
    }

    private static Field idField(Class<?> modelClass) {
        for (Field f : modelClass.getDeclaredFields()) {
            if (f.getName().equals("id") && !Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                return f;
            }
        }
        return null;
    }

    private static final List<Class<?>> TYPES = Arrays.<Class<?>>asList(String.class, int.class, Integer.class,
            long.class, Long.class, boolean.class, Boolean.class, float.class, Float.class, double.class, Double.class);

    private static List<Field> columns(Class<?> modelClass) {
        List<Field> fields = new ArrayList<Field>();
        for (Field f : modelClass.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic() && !f.getName().equals("id")
                    && TYPES.contains(f.getType())) {
                f.setAccessible(true);
                fields.add(f);
            }
        }
        return fields;
    }
}
