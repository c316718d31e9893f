/*
 * Stores one AbsDBModel subclass in one SQLite table by reflection. The model class comes from the
 * helper's generic type argument, and its public instance fields of String, integer, boolean and
 * floating types become columns. Rows are rebuilt through the model's no-argument constructor. The
 * static methods find the helper class registered for the model's exact class, build a fresh
 * helper, run one operation and close it. Tables are made with CREATE TABLE IF NOT EXISTS: every
 * registered table when the file is first created, and the helper's own table on each writable
 * open. Every read and write method runs under one static lock.
 */
package com.obtazo.library.abs;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * SQLite store of one model class: a table whose columns are the model's public fields, keyed by
 * uid. All helpers share the database named by AbsApplication.getDB_NAME(); models are paired
 * with their helper by registerDB before the first open.
 */
public abstract class AbsDbHelper<T extends AbsDBModel> extends SQLiteOpenHelper {
    /**
     * The version stays 1 and onUpgrade is empty, so a field added to a model never reaches a
     * table that already exists. CREATE TABLE IF NOT EXISTS leaves an existing table as it is.
     */
    private static final int DB_VERSION = 1;
    /**
     * Keyed by the model's exact class, so a subclass of a registered model needs its own entry.
     * Insertion order is the order in which onCreate creates the tables.
     */
    private static final Map<Class<? extends AbsDBModel>, Class<? extends AbsDbHelper<?>>> helpers = new LinkedHashMap<Class<? extends AbsDBModel>, Class<? extends AbsDbHelper<?>>>();
    /** One writer at a time across all helpers of the shared file. */
    private static final Object LOCK = new Object();

    /**
     * null selects the plain table name.
     */
    private final String uniqueId;
    private Class<T> modelClass;
    /**
     * Lazily filled by getColumns, so the field scan runs once per helper instance.
     */
    private LinkedHashMap<String, Field> columns;

    public AbsDbHelper() {
        this(null);
    }

    /**
     * uniqueId gives a table of its own (table name plus "_" plus uniqueId).
     */
    public AbsDbHelper(String uniqueId) {
        // Every helper opens the same file, so AbsApplication must be set up before any helper is
        // constructed, including those built by the static calls.
        super(AbsApplication.getInstance(), AbsApplication.getInstance().getDB_NAME(), null, DB_VERSION);
        this.uniqueId = uniqueId;
    }

    protected abstract String getTabName();

    /**
     * True: uid is an integer row id the database assigns.
     */
    protected boolean needAutoincrement() {
        return false;
    }

    /**
     * The returned text is passed verbatim as the ORDER BY clause, for example uid DESC; null
     * leaves the order to SQLite.
     */
    protected String getDefaultOrderBy() {
        return null;
    }

    public static void registerDB(Class<? extends AbsDBModel> model, Class<? extends AbsDbHelper<?>> helper) {
        synchronized (helpers) {
            // A second registration for the same model replaces the helper class registered
            // before.
            helpers.put(model, helper);
        }
    }

    /**
     * Builds a new helper on every call through its declared no-argument constructor, which must
     * exist and gives uniqueId null. The static methods therefore always work on the base table.
     * An unregistered model class fails with IllegalStateException.
     */
    @SuppressWarnings("unchecked")
    private static <M extends AbsDBModel> AbsDbHelper<M> getHelper(M model) {
        Class<? extends AbsDbHelper<?>> clz;
        synchronized (helpers) {
            clz = helpers.get(model.getClass());
        }
        if (clz == null) {
            throw new IllegalStateException("no helper registered for " + model.getClass().getName());
        }
        try {
            Constructor<? extends AbsDbHelper<?>> c = clz.getDeclaredConstructor();
            c.setAccessible(true);
            return (AbsDbHelper<M>) c.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Inserts the model; returns its row id (the new uid when autoincremented), -1 on failure.
     */
    public static long saveDBModel(AbsDBModel model, boolean saveChildren) {
        AbsDbHelper<AbsDBModel> helper = getHelper(model);
        // The helper is closed in finally even when the operation throws, so each static call
        // releases its own connection.
        try {
            return helper.save(model);
        } finally {
            helper.close();
        }
    }

    public static boolean updateDBModel(AbsDBModel model, boolean saveChildren) {
        AbsDbHelper<AbsDBModel> helper = getHelper(model);
        try {
            return helper.update(model);
        } finally {
            helper.close();
        }
    }

    public static boolean saveOrUpdateDBModel(AbsDBModel model, boolean saveChildren) {
        AbsDbHelper<AbsDBModel> helper = getHelper(model);
        try {
            return helper.saveOrUpdate(model, saveChildren);
        } finally {
            helper.close();
        }
    }

    public static boolean deleteDBModel(AbsDBModel model) {
        AbsDbHelper<AbsDBModel> helper = getHelper(model);
        try {
            return helper.delete(model);
        } finally {
            helper.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The file is shared, so the first open creates the tables of every registered pair.
        List<Class<? extends AbsDbHelper<?>>> all;
        // The registry is copied under its lock so the loop does not hold it while constructing
        // helpers. A helper that fails is printed, and the others still get their tables.
        synchronized (helpers) {
            all = new ArrayList<Class<? extends AbsDbHelper<?>>>(helpers.values());
        }
        for (Class<? extends AbsDbHelper<?>> clz : all) {
            try {
                Constructor<? extends AbsDbHelper<?>> c = clz.getDeclaredConstructor();
                c.setAccessible(true);
                ((AbsDbHelper<?>) c.newInstance()).createTable(db);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // onCreate runs only when the file is first created, so this covers helpers registered
        // later and uniqueId tables. A read-only open skips it.
        if (!db.isReadOnly()) {
            createTable(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private String getTable() {
        // Example: tab name video with uniqueId 42 gives video_42.
        return uniqueId == null ? getTabName() : getTabName() + "_" + uniqueId;
    }

    private void createTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(getTable()).append(" (");
        // The uid column is always declared here and skipped in the loop. Example: fields uid,
        // title (String) and count (int) without autoincrement give CREATE TABLE IF NOT EXISTS t
        // (uid TEXT PRIMARY KEY, title TEXT, count INTEGER).
        sql.append(needAutoincrement() ? "uid INTEGER PRIMARY KEY AUTOINCREMENT" : "uid TEXT PRIMARY KEY");
        for (Map.Entry<String, Field> e : getColumns().entrySet()) {
            if (!e.getKey().equals("uid")) {
                sql.append(", ").append(e.getKey()).append(' ').append(sqlType(e.getValue().getType()));
            }
        }
        db.execSQL(sql.append(')').toString());
    }

    @SuppressWarnings("unchecked")
    private Class<T> getModelClass() {
        if (modelClass == null) {
            // Walks up from the runtime class until a superclass is declared with a concrete
            // AbsDBModel type argument. For example, a helper declared as extends
            // AbsDbHelper<Video> resolves Video; if no such superclass is found, the result stays
            // null.
            for (Class<?> c = getClass(); c != null && modelClass == null; c = c.getSuperclass()) {
                Type t = c.getGenericSuperclass();
                if (t instanceof ParameterizedType) {
                    Type arg = ((ParameterizedType) t).getActualTypeArguments()[0];
                    if (arg instanceof Class && AbsDBModel.class.isAssignableFrom((Class<?>) arg)) {
                        modelClass = (Class<T>) arg;
                    }
                }
            }
        }
        return modelClass;
    }

    /**
     * Public instance fields of a stored type, by name; a field hidden by a subclass counts once.
     */
    private LinkedHashMap<String, Field> getColumns() {
        if (columns == null) {
            LinkedHashMap<String, Field> map = new LinkedHashMap<String, Field>();
            // getFields includes inherited public fields, so uid from AbsDBModel is found. Java
            // does not guarantee their order, which also sets the column order, and for a repeated
            // name the first field seen is kept.
            for (Field f : getModelClass().getFields()) {
                int mod = f.getModifiers();
                // Fields whose type sqlType does not map, such as char, arrays or other objects,
                // are neither stored nor read.
                if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod) && sqlType(f.getType()) != null && !map.containsKey(f.getName())) {
                    map.put(f.getName(), f);
                }
            }
            columns = map;
        }
        return columns;
    }

    private static String sqlType(Class<?> t) {
        if (t == String.class) {
            return "TEXT";
        } else if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == short.class || t == Short.class
                || t == byte.class || t == Byte.class || t == boolean.class || t == Boolean.class) {
            return "INTEGER";
        } else if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
            return "REAL";
        }
        return null;
    }

    private ContentValues toValues(T t) throws IllegalAccessException {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, Field> e : getColumns().entrySet()) {
            Object v = e.getValue().get(t);
            // A null uid is left out of the values. With autoincrement, a set uid must be numeric
            // text: "17" is stored as 17, and other text throws NumberFormatException.
            if (e.getKey().equals("uid") && (v == null || needAutoincrement())) {
                if (v == null) {
                    continue;
                }
                values.put("uid", Long.parseLong(v.toString()));
                continue;
            }
            putValue(values, e.getKey(), v);
        }
        return values;
    }

    private static void putValue(ContentValues values, String key, Object v) {
        // Booleans become 1 or 0, Float and Double are stored as double, other numbers as long,
        // and anything else as its toString text.
        if (v == null) {
            values.putNull(key);
        } else if (v instanceof Boolean) {
            values.put(key, (Boolean) v ? 1 : 0);
        } else if (v instanceof Number) {
            if (v instanceof Float || v instanceof Double) {
                values.put(key, ((Number) v).doubleValue());
            } else {
                values.put(key, ((Number) v).longValue());
            }
        } else {
            values.put(key, v.toString());
        }
    }

    private static String toArg(Object v) {
        if (v instanceof Boolean) {
            // Selection arguments are text, so booleans use the same 1 and 0 as putValue; null
            // becomes the text null.
            return (Boolean) v ? "1" : "0";
        }
        return String.valueOf(v);
    }

    private T fromCursor(Cursor c) throws Exception {
        // The model needs a no-argument constructor. Model columns that the cursor lacks keep
        // their constructor values.
        Constructor<T> ctr = getModelClass().getDeclaredConstructor();
        ctr.setAccessible(true);
        T t = ctr.newInstance();
        for (Map.Entry<String, Field> e : getColumns().entrySet()) {
            int i = c.getColumnIndex(e.getKey());
            if (i < 0) {
                continue;
            }
            Field f = e.getValue();
            Class<?> type = f.getType();
            if (c.isNull(i)) {
                // SQL NULL sets wrapper fields to null but leaves primitive fields at their
                // constructor value, since null cannot be assigned to them.
                if (!type.isPrimitive()) {
                    f.set(t, null);
                }
            } else if (type == String.class) {
                f.set(t, c.getString(i));
            } else if (type == int.class || type == Integer.class) {
                f.set(t, c.getInt(i));
            } else if (type == long.class || type == Long.class) {
                f.set(t, c.getLong(i));
            } else if (type == short.class || type == Short.class) {
                f.set(t, c.getShort(i));
            } else if (type == byte.class || type == Byte.class) {
                f.set(t, (byte) c.getInt(i));
            } else if (type == boolean.class || type == Boolean.class) {
                f.set(t, c.getInt(i) != 0);
            } else if (type == float.class || type == Float.class) {
                f.set(t, c.getFloat(i));
            } else {
                // Only double and Double reach this branch, as sqlType maps no other remaining
                // type.
                f.set(t, c.getDouble(i));
            }
        }
        return t;
    }

    private long save(T t) {
        synchronized (LOCK) {
            try {
                // insert returns -1 when the row cannot be added, for example on a duplicate uid.
                // Example: an autoincrement insert that returns 5 sets uid to "5".
                long id = getWritableDatabase().insert(getTable(), null, toValues(t));
                if (id != -1 && needAutoincrement()) {
                    getColumns().get("uid").set(t, String.valueOf(id));
                }
                return id;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return -1;
            }
        }
    }

    private boolean update(T t) {
        synchronized (LOCK) {
            try {
                Object uid = getColumns().get("uid").get(t);
                // Matches the row by its uid text; false when uid is null or no row changed.
                return uid != null && getWritableDatabase().update(getTable(), toValues(t), "uid = ?", new String[] { uid.toString() }) > 0;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Updates the row of t's uid, or inserts t when there is none.
     */
    public boolean saveOrUpdate(T t, boolean saveChildren) {
        synchronized (LOCK) {
            // Holding LOCK across both steps stops another helper in this process from inserting
            // the same uid between the failed update and the insert. update and save take the same
            // lock again, which Java monitors allow.
            return update(t) || save(t) != -1;
        }
    }

    public T queryOne(String uid) {
        // Runs without ORDER BY and returns the first match, or null when there is none.
        List<T> list = query("uid = ?", new String[] { uid }, null);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * All rows, in getDefaultOrderBy() order.
     */
    public List<T> query() {
        return query(null, null, getDefaultOrderBy());
    }

    /**
     * Rows whose columns equal the values of equal and contain the values of like; either map
     * may be null. A null orderBy means getDefaultOrderBy().
     */
    public List<T> search(Map<String, Object> equal, Map<String, Object> like, String orderBy) {
        StringBuilder where = new StringBuilder();
        List<String> args = new ArrayList<String>();
        if (equal != null) {
            // Keys are appended to the SQL as column names and values are bound. Example: equal
            // {type=1} and like {title=cat} give type = ? AND title LIKE ? with arguments 1 and
            // %cat%.
            for (Map.Entry<String, Object> e : equal.entrySet()) {
                where.append(where.length() > 0 ? " AND " : "").append(e.getKey()).append(" = ?");
                args.add(toArg(e.getValue()));
            }
        }
        if (like != null) {
            for (Map.Entry<String, Object> e : like.entrySet()) {
                where.append(where.length() > 0 ? " AND " : "").append(e.getKey()).append(" LIKE ?");
                // Like values go through string concatenation, not toArg, so true searches for
                // %true%.
                args.add("%" + e.getValue() + "%");
            }
        }
        // An empty condition becomes null, which selects every row.
        return query(where.length() > 0 ? where.toString() : null, args.toArray(new String[args.size()]),
                orderBy != null ? orderBy : getDefaultOrderBy());
    }

    private List<T> query(String where, String[] args, String orderBy) {
        List<T> list = new ArrayList<T>();
        synchronized (LOCK) {
            // The writable database is used even for reads, so onOpen has created the table before
            // the query runs.
            Cursor c = getWritableDatabase().query(getTable(), null, where, args, null, null, orderBy);
            try {
                while (c.moveToNext()) {
                    list.add(fromCursor(c));
                }
            } catch (Exception e) {
                // Failures while building a model are rethrown unchecked, and the cursor is closed
                // either way.
                throw new IllegalStateException(e);
            } finally {
                c.close();
            }
        }
        return list;
    }

    /**
     * Sets column to value in every row.
     */
    public boolean update(String column, Object value) {
        ContentValues values = new ContentValues();
        putValue(values, column, value);
        synchronized (LOCK) {
            // There is no WHERE clause, so every row changes; returns true when at least one row
            // did.
            return getWritableDatabase().update(getTable(), values, null, null) > 0;
        }
    }

    /**
     * Sets column to newValue in the rows where it equals oldValue.
     */
    public boolean update(String column, Object oldValue, Object newValue) {
        ContentValues values = new ContentValues();
        putValue(values, column, newValue);
        synchronized (LOCK) {
            // oldValue is bound through toArg, so true matches a stored 1.
            return getWritableDatabase().update(getTable(), values, column + " = ?", new String[] { toArg(oldValue) }) > 0;
        }
    }

    public boolean delete(T t) {
        synchronized (LOCK) {
            try {
                Object uid = getColumns().get("uid").get(t);
                return uid != null && getWritableDatabase().delete(getTable(), "uid = ?", new String[] { uid.toString() }) > 0;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    public boolean deleteAll() {
        synchronized (LOCK) {
            // Returns false also when the table was already empty.
            return getWritableDatabase().delete(getTable(), null, null) > 0;
        }
    }
}
