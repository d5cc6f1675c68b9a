/*
 * Stand-in for Realm's object store (io.realm), which cannot run on this JVM host: an in-memory
 * store that every instance shares, with only the members this app calls. Objects are copied in
 * and out as Realm does; a new process (Realm.init) starts with an empty store. A closed instance,
 * and the results and objects read through it, refuse further use, as Realm's do.
 */
package io.realm;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.realm.annotations.PrimaryKey;

public class Realm {
    public interface Transaction {
        void execute(Realm realm);
    }

    private static final Map<Class<?>, LinkedHashMap<Object, Object>> tables = new HashMap<>();
    private static final List<Object[]> listeners = new ArrayList<>();
    /** Raised on every write, so that results know when to read the store again. */
    static volatile int version;
    private static boolean initialized;
    private static final RealmConfiguration defaultConfiguration = new RealmConfiguration();
    /** Instances opened and not yet closed. */
    private static int open;
    private boolean closed;

    public static synchronized void init(Context context) {
        tables.clear();
        listeners.clear();
        version++;
        initialized = true;
        open = 0;
    }

    public static synchronized Realm getDefaultInstance() {
        if (!initialized) {
            throw new IllegalStateException("Realm.init(Context) must be called first");
        }
        open++;
        return new Realm();
    }

    public static RealmConfiguration getDefaultConfiguration() {
        return defaultConfiguration;
    }

    /**
     * The configuration is ignored, as there is one store, unlike Realm, which counts only that
     * configuration's instances.
     */
    public static synchronized int getGlobalInstanceCount(RealmConfiguration configuration) {
        return open;
    }

    /** Ends this instance: its change listeners go, and the shared store stays as it is. */
    public void close() {
        synchronized (Realm.class) {
            if (!closed) {
                closed = true;
                open--;
                listeners.removeIf(l -> l[0] == this);
            }
        }
    }

    void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    public <E> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    public void beginTransaction() {
        checkOpen();
    }

    public void commitTransaction() {
        checkOpen();
        List<Object[]> now;
        synchronized (Realm.class) {
            now = new ArrayList<>(listeners);
        }
        for (Object[] l : now) {
            @SuppressWarnings("unchecked")
            RealmChangeListener<Realm> listener = (RealmChangeListener<Realm>) l[1];
            listener.onChange((Realm) l[0]);
        }
    }

    /**
     * A throw from the transaction leaves its writes in place, unlike Realm, which cancels the
     * transaction and undoes them.
     */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        transaction.execute(this);
        commitTransaction();
    }

    public void addChangeListener(RealmChangeListener<Realm> listener) {
        checkOpen();
        synchronized (Realm.class) {
            listeners.add(new Object[] {this, listener});
        }
    }

    /** Inserts a copy of the object, or replaces the stored one with the same primary key. */
    public <E> E copyToRealmOrUpdate(E object) {
        // No open write transaction is required here, unlike Realm, which throws; the copy
        // returned is unmanaged, unlike Realm's managed object.
        checkOpen();
        E copy = copy(object);
        synchronized (Realm.class) {
            table(object.getClass()).put(value(copy, primaryKey(object.getClass())), copy);
            version++;
        }
        return copy;
    }

    /** Detached copies, which later writes do not change. */
    public <E> List<E> copyFromRealm(Iterable<E> objects) {
        checkOpen();
        List<E> copies = new ArrayList<>();
        for (E object : objects) {
            copies.add(copy(object));
        }
        return copies;
    }

    static synchronized List<Object> rows(Class<?> clazz) {
        return new ArrayList<>(table(clazz).values());
    }

    static synchronized void delete(Object object) {
        table(object.getClass()).remove(value(object, primaryKey(object.getClass())));
        version++;
    }

    private static LinkedHashMap<Object, Object> table(Class<?> clazz) {
        return tables.computeIfAbsent(clazz, c -> new LinkedHashMap<>());
    }

    private static String primaryKey(Class<?> clazz) {
        for (Field f : fields(clazz)) {
            if (f.isAnnotationPresent(PrimaryKey.class)) {
                return f.getName();
            }
        }
        throw new IllegalArgumentException(clazz + " has no @PrimaryKey");
    }

    static Object value(Object object, String name) {
        try {
            for (Field f : fields(object.getClass())) {
                if (f.getName().equals(name)) {
                    return f.get(object);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalArgumentException(object.getClass() + " has no field " + name);
    }

    @SuppressWarnings("unchecked")
    static <E> E copy(E object) {
        try {
            java.lang.reflect.Constructor<?> constructor = object.getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            E copy = (E) constructor.newInstance();
            for (Field f : fields(object.getClass())) {
                f.set(copy, f.get(object));
            }
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        return fields;
    }
}
