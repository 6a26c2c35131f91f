/*
 * Realm has no such class, and the file is not Realm's format but a Java-serialized map of rows,
 * so a file written by Realm makes load throw IllegalStateException. The objects are plain Java
 * objects whose fields hold the data. A single set of them is shared by every thread that opens
 * the same file, while Realm gives each thread its own instances.
 */
package io.realm;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/**
 * Part of the Realm stand-in (no Realm class of this name): the objects of one Realm file, kept per model class
 * in memory. A model's stored fields are its non-static, non-transient fields of plain types (primitives, numbers,
 * String, Date, byte[]), links to model objects and RealmLists. At each commit the rows of those fields are written
 * to the file with Java serialization, with the schema version; opening the file migrates older rows.
 */
final class RealmStore {

    /** One stored class: its class name, stored field names and rows (links as {@link Link}). */
    static final class Table implements Serializable {
        private static final long serialVersionUID = 1L;
        final String type;
        final ArrayList<String> fields = new ArrayList<>();
        final ArrayList<HashMap<String, Object>> rows = new ArrayList<>();

        Table(String type) {
            this.type = type;
        }
    }

    /** A stored link: the row of a table. */
    static final class Link implements Serializable {
        private static final long serialVersionUID = 1L;
        final String table;
        final int row;

        Link(String table, int row) {
            this.table = table;
            this.row = row;
        }
    }

    private static final Map<File, RealmStore> OPEN = new HashMap<>();
    private static final Map<Class<?>, Map<String, Field>> FIELDS = new ConcurrentHashMap<>();

    final RealmConfiguration config;
    private final ReentrantLock writeLock = new ReentrantLock();
    private final Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();
    private final Map<Class<?>, Map<Object, RealmObject>> byId = new HashMap<>();
    /** Undo steps of the open write transaction, null outside one. */
    private List<Runnable> undo;

    private RealmStore(RealmConfiguration config) {
        this.config = config;
    }

    static synchronized RealmStore open(RealmConfiguration config) {
        RealmStore store = OPEN.get(config.file);
        if (store == null) {
            store = new RealmStore(config);
            store.load();
            OPEN.put(config.file, store);
        }
        return store;
    }

    // region file

    @SuppressWarnings("unchecked")
    private void load() {
        if (!config.file.exists()) {
            return;
        }
        long version;
        LinkedHashMap<String, Table> stored;
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(config.file)))) {
            version = in.readLong();
            stored = (LinkedHashMap<String, Table>) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot read " + config.file, e);
        }
        // Realm rejects a configured schema version lower than the stored one with
        // IllegalArgumentException, while here the rows load unchanged and the file is then
        // rewritten with the lower version.
        if (version < config.schemaVersion && config.migration != null) {
            config.migration.migrate(new DynamicRealm(stored), version, config.schemaVersion);
        }
        Map<String, List<RealmObject>> built = new HashMap<>();
        for (Map.Entry<String, Table> entry : stored.entrySet()) {
            Class<?> type;
            try {
                type = entry.getValue().type == null ? null : Class.forName(entry.getValue().type, true, RealmStore.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                type = null;
            }
            if (type == null) {
                continue;
            }
            List<RealmObject> objects = table(type);
            for (int i = 0; i < entry.getValue().rows.size(); i++) {
                objects.add(newInstance(type));
            }
            built.put(entry.getKey(), objects);
        }
        for (Map.Entry<String, List<RealmObject>> entry : built.entrySet()) {
            List<HashMap<String, Object>> rows = stored.get(entry.getKey()).rows;
            for (int i = 0; i < rows.size(); i++) {
                RealmObject object = entry.getValue().get(i);
                for (Field field : fields(object.getClass()).values()) {
                    if (rows.get(i).containsKey(field.getName())) {
                        set(field, object, fromStored(rows.get(i).get(field.getName()), field.getType(), built));
                    }
                }
                object.realmStore = this;
                Object key = key(object);
                if (key != null) {
                    ids(object.getClass()).put(key, object);
                }
            }
        }
        if (version != config.schemaVersion) {
            save();
        }
    }

    private static Object fromStored(Object value, Class<?> type, Map<String, List<RealmObject>> built) {
        if (value instanceof Link) {
            List<RealmObject> objects = built.get(((Link) value).table);
            return objects == null ? null : objects.get(((Link) value).row);
        }
        if (value instanceof List && type == RealmList.class) {
            RealmList<RealmObject> list = new RealmList<>();
            for (Object link : (List<?>) value) {
                Object object = fromStored(link, null, built);
                if (object != null) {
                    list.add((RealmObject) object);
                }
            }
            return list;
        }
        if (!(value instanceof Number)) {
            return value;
        }
        Number n = (Number) value;
        if (type == int.class || type == Integer.class) return n.intValue();
        if (type == long.class || type == Long.class) return n.longValue();
        if (type == double.class || type == Double.class) return n.doubleValue();
        if (type == float.class || type == Float.class) return n.floatValue();
        if (type == short.class || type == Short.class) return n.shortValue();
        if (type == byte.class || type == Byte.class) return n.byteValue();
        return value;
    }

    /** Writes every stored object; links to objects no longer stored are dropped. */
    private synchronized void save() {
        IdentityHashMap<Object, Link> links = new IdentityHashMap<>();
        for (Map.Entry<Class<?>, List<RealmObject>> entry : tables.entrySet()) {
            for (int i = 0; i < entry.getValue().size(); i++) {
                links.put(entry.getValue().get(i), new Link(entry.getKey().getSimpleName(), i));
            }
        }
        LinkedHashMap<String, Table> out = new LinkedHashMap<>();
        for (Map.Entry<Class<?>, List<RealmObject>> entry : tables.entrySet()) {
            Table table = new Table(entry.getKey().getName());
            Collection<Field> fields = fields(entry.getKey()).values();
            for (Field field : fields) {
                table.fields.add(field.getName());
            }
            for (RealmObject object : entry.getValue()) {
                HashMap<String, Object> row = new HashMap<>();
                for (Field field : fields) {
                    Object value = get(field, object);
                    if (value instanceof RealmObject) {
                        value = links.get(value);
                    } else if (value instanceof RealmList) {
                        ArrayList<Link> list = new ArrayList<>();
                        for (Object linked : (RealmList<?>) value) {
                            if (links.containsKey(linked)) {
                                list.add(links.get(linked));
                            }
                        }
                        value = list;
                    }
                    row.put(field.getName(), value);
                }
                table.rows.add(row);
            }
            out.put(entry.getKey().getSimpleName(), table);
        }
        File temp = new File(config.file.getPath() + ".tmp");
        config.file.getParentFile().mkdirs();
        try (ObjectOutputStream o = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
            o.writeLong(config.schemaVersion);
            o.writeObject(out);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + config.file, e);
        }
        if (!temp.renameTo(config.file)) {
            throw new IllegalStateException("Cannot write " + config.file);
        }
    }

    // endregion
    // region transactions

    void begin() {
        if (writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        writeLock.lock();
        synchronized (this) {
            undo = new ArrayList<>();
        }
    }

    boolean inTransaction() {
        return writeLock.isHeldByCurrentThread();
    }

    void commit() {
        if (!inTransaction()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
        try {
            synchronized (this) {
                undo = null;
                // Each commit rewrites the whole file from every stored object, not only the
                // objects the transaction changed.
                save();
            }
        } finally {
            writeLock.unlock();
        }
    }

    void cancel() {
        synchronized (this) {
            List<Runnable> steps = undo;
            undo = null;
            for (int i = steps.size() - 1; i >= 0; i--) {
                steps.get(i).run();
            }
        }
        writeLock.unlock();
    }

    private void log(Runnable step) {
        if (undo != null) {
            undo.add(step);
        }
    }

    // endregion
    // region objects

    private List<RealmObject> table(Class<?> type) {
        return tables.computeIfAbsent(type, k -> new ArrayList<>());
    }

    private Map<Object, RealmObject> ids(Class<?> type) {
        return byId.computeIfAbsent(type, k -> new HashMap<>());
    }

    /** The value of the {@code id} field, which keys copyToRealmOrUpdate; null for a class without one. */
    private static Object key(RealmObject object) {
        // Realm keys objects by the field marked @PrimaryKey, while this stub keys them by any
        // stored field named id, whether annotated or not.
        Field id = fields(object.getClass()).get("id");
        return id == null ? null : get(id, object);
    }

    private void insert(RealmObject object, Object key) {
        object.realmStore = this;
        object.removed = false;
        table(object.getClass()).add(object);
        if (key != null) {
            ids(object.getClass()).put(key, object);
        }
    }

    @SuppressWarnings("unchecked")
    synchronized <E extends RealmObject> E upsert(E object, Map<Object, Object> done) {
        if (object.realmStore == this) {
            return object;
        }
        if (done.containsKey(object)) {
            return (E) done.get(object);
        }
        Object key = key(object);
        E target = key == null ? null : (E) ids(object.getClass()).get(key);
        if (target == null) {
            E added = (E) newInstance(object.getClass());
            insert(added, key);
            log(() -> delete(Collections.singletonList(added)));
            target = added;
        } else {
            E updated = target;
            E old = (E) newInstance(object.getClass());
            copyFields(updated, old, UnaryOperator.identity());
            log(() -> copyFields(old, updated, UnaryOperator.identity()));
        }
        done.put(object, target);
        copyFields(object, target, linked -> upsert(linked, done));
        return target;
    }

    synchronized void delete(Collection<? extends RealmObject> objects) {
        Set<Object> gone = Collections.newSetFromMap(new IdentityHashMap<>());
        for (RealmObject object : objects) {
            if (object.realmStore == this && !object.removed) {
                gone.add(object);
                object.removed = true;
                Object key = key(object);
                if (key != null) {
                    ids(object.getClass()).remove(key, object);
                }
                log(() -> insert(object, key));
            }
        }
        // Objects that link to a deleted one keep the reference in memory, where isValid then
        // gives false, until save drops the link from the file; Realm clears such links and list
        // entries as soon as the object is deleted.
        for (List<RealmObject> list : tables.values()) {
            list.removeIf(gone::contains);
        }
    }

    /** The stored objects of a class that the predicate accepts, in the order stored. */
    @SuppressWarnings("unchecked")
    synchronized <E extends RealmObject> List<E> select(Class<E> type, Predicate<Object> predicate) {
        List<E> found = new ArrayList<>();
        for (RealmObject object : table(type)) {
            if (predicate.test(object)) {
                found.add((E) object);
            }
        }
        return found;
    }

    /** An unmanaged copy, with linked objects copied too. */
    @SuppressWarnings("unchecked")
    static <E extends RealmObject> E detach(E object, Map<Object, Object> done) {
        if (done.containsKey(object)) {
            return (E) done.get(object);
        }
        E copy = (E) newInstance(object.getClass());
        done.put(object, copy);
        Object lock = object.realmStore != null ? object.realmStore : copy;
        synchronized (lock) {
            copyFields(object, copy, linked -> detach(linked, done));
        }
        return copy;
    }

    private static void copyFields(RealmObject from, RealmObject to, UnaryOperator<RealmObject> link) {
        for (Field field : fields(from.getClass()).values()) {
            Object value = get(field, from);
            if (value instanceof RealmObject) {
                value = link.apply((RealmObject) value);
            } else if (value instanceof RealmList) {
                RealmList<RealmObject> list = new RealmList<>();
                for (RealmObject linked : (RealmList<?>) value) {
                    list.add(link.apply(linked));
                }
                value = list;
            }
            set(field, to, value);
        }
    }

    // endregion
    // region fields and values

    static Map<String, Field> fields(Class<?> type) {
        return FIELDS.computeIfAbsent(type, k -> {
            Map<String, Field> fields = new LinkedHashMap<>();
            for (Class<?> c = k; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int mod = field.getModifiers();
                    Class<?> t = field.getType();
                    // Any primitive, char included, and any Number subclass such as BigDecimal
                    // counts as stored here, while Realm 3.x takes from these only boolean, byte,
                    // short, int, long, float, double and their boxes; fields marked with Realm's
                    // @Ignore are still stored, since only transient and static fields are
                    // skipped.
                    boolean plain = t.isPrimitive() || Number.class.isAssignableFrom(t) || t == Boolean.class
                            || t == String.class || t == Date.class || t == byte[].class
                            || RealmObject.class.isAssignableFrom(t) || t == RealmList.class;
                    if (plain && !Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !field.isSynthetic()
                            && !fields.containsKey(field.getName())) {
                        field.setAccessible(true);
                        fields.put(field.getName(), field);
                    }
                }
            }
            return fields;
        });
    }

    /** The stored value of a field, by the field's Java name. */
    static Object value(Object object, String fieldName) {
        Field field = fields(object.getClass()).get(fieldName);
        if (field == null) {
            throw new IllegalArgumentException("Field '" + fieldName + "' does not exist.");
        }
        return get(field, object);
    }

    private static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object object, Object value) {
        if (value == null && field.getType().isPrimitive()) {
            return;
        }
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static RealmObject newInstance(Class<?> type) {
        try {
            java.lang.reflect.Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return (RealmObject) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type + " needs a constructor without arguments", e);
        }
    }

    /** Numbers compare by value whatever their boxed type, so an int field equals a Long of the same value. */
    static Object normalize(Object value) {
        if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        return value instanceof Number ? (Object) ((Number) value).longValue() : value;
    }

    static boolean same(Object a, Object b) {
        return a == null ? b == null : b != null && normalize(a).equals(normalize(b));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            Object x = normalize(a);
            Object y = normalize(b);
            return x instanceof Long && y instanceof Long ? Long.compare((Long) x, (Long) y)
                    : Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ((Comparable) a).compareTo(b);
    }

    /** Nulls sort first in ascending order, as in Realm. */
    static Comparator<Object> order(String fieldName, Sort sort) {
        Comparator<Object> ascending = (a, b) -> {
            Object x = value(a, fieldName);
            Object y = value(b, fieldName);
            return x == null ? (y == null ? 0 : -1) : y == null ? 1 : compare(x, y);
        };
        return sort == Sort.DESCENDING ? ascending.reversed() : ascending;
    }

    // endregion
}
