// Stands in for LitePal's org.litepal.crud.DataSupport (LitePal: no registry here serves it).
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.tablemanager.Connector;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A model's table is its lower-case simple class name, with an "id" primary key and one column per
 * declared String or boolean field, the types its callers' model has. The model's own long "id"
 * field receives the row id.
 */
public class DataSupport {

    /** Inserts this object as a new row; false when the row is not written. */
    public boolean save() {
        try {
            SQLiteDatabase db = table(getClass());
            ContentValues values = new ContentValues();
            for (Field f : columns(getClass())) {
                Object v = f.get(this);
                if (v instanceof Boolean) {
                    values.put(f.getName(), (Boolean) v);
                } else {
                    values.put(f.getName(), (String) v);
                }
            }
            long id = db.insert(tableName(getClass()), "id", values);
            if (id == -1) {
                return false;
            }
            idField(getClass()).set(this, id);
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
                while (cursor.moveToNext()) {
                    T model = modelClass.getDeclaredConstructor().newInstance();
                    idField(modelClass).set(model, cursor.getLong(cursor.getColumnIndex("id")));
                    for (Field f : columns(modelClass)) {
                        int i = cursor.getColumnIndex(f.getName());
                        f.set(model, f.getType() == boolean.class ? cursor.getInt(i) != 0 : cursor.getString(i));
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
            sql.append(", ").append(f.getName()).append(f.getType() == String.class ? " TEXT" : " INTEGER");
        }
        SQLiteDatabase db = Connector.getDatabase();
        db.execSQL(sql.append(")").toString());
        return db;
    }

    private static Field idField(Class<?> modelClass) throws NoSuchFieldException {
        Field f = modelClass.getDeclaredField("id");
        f.setAccessible(true);
        return f;
    }

    private static List<Field> columns(Class<?> modelClass) {
        List<Field> fields = new ArrayList<Field>();
        for (Field f : modelClass.getDeclaredFields()) {
            if (f.getType() == String.class || f.getType() == boolean.class) {
                f.setAccessible(true);
                fields.add(f);
            }
        }
        return fields;
    }
}
