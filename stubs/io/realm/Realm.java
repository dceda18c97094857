// Stand-in for Realm Java's io.realm.Realm (its native library and bytecode transform can't run
// on this JVM): an in-memory object store per configuration name, kept for the life of the
// process. Objects are stored as they are; primary keys are the fields marked @PrimaryKey.
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import io.realm.annotations.PrimaryKey;

public class Realm implements Closeable {

    private static final Map<String, Store> STORES = new HashMap<>();

    private final Store store;

    private Realm(Store store) {
        this.store = store;
    }

    public static void init(Context context) {
    }

    /**
     * Each call returns a new Realm over the shared store. Real Realm instead hands back a
     * reference-counted instance cached per thread.
     */
    public static synchronized Realm getInstance(RealmConfiguration configuration) {
        Store store = STORES.get(configuration.getRealmFileName());
        if (store == null) {
            store = new Store();
            STORES.put(configuration.getRealmFileName(), store);
        }
        return new Realm(store);
    }

    /**
     * This removes the store even while Realm instances are open. Real Realm throws
     * IllegalStateException until they are all closed.
     */
    public static synchronized boolean deleteRealm(RealmConfiguration configuration) {
        return STORES.remove(configuration.getRealmFileName()) != null;
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    /**
     * There is no rollback, so changes made before an exception stay. Writes also work outside a
     * transaction here, where real Realm throws IllegalStateException.
     */
    public void executeTransaction(Transaction transaction) {
        synchronized (store) {
            transaction.execute(this);
        }
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, clazz);
    }

    /**
     * This returns the stored objects themselves. Real Realm returns detached copies.
     */
    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        for (E object : objects) {
            copies.add(object);
        }
        return copies;
    }

    public void insertOrUpdate(RealmModel object) {
        store.put(object);
    }

    public void insertOrUpdate(Collection<? extends RealmModel> objects) {
        for (RealmModel object : objects) {
            store.put(object);
        }
    }

    public <E extends RealmModel> E createObject(Class<E> clazz) {
        if (primaryKey(clazz) != null) {
            throw new IllegalArgumentException("'" + clazz.getSimpleName() + "' has a primary key, use 'createObject(Class<E>, Object)' instead.");
        }
        E object = newObject(clazz);
        store.put(object);
        return object;
    }

    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        Field key = primaryKey(clazz);
        if (key == null) {
            throw new IllegalStateException("'" + clazz.getSimpleName() + "' has no primary key defined.");
        }
        if (store.find(clazz, key, primaryKeyValue) != null) {
            throw new IllegalStateException("Primary key value already exists: " + primaryKeyValue);
        }
        E object = newObject(clazz);
        try {
            key.set(object, primaryKeyValue);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
        store.put(object);
        return object;
    }

    /**
     * This does nothing, so a closed Realm stays usable, unlike in real Realm.
     */
    @Override
    public void close() {
    }

    private static <E> E newObject(Class<E> clazz) {
        try {
            return clazz.getConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    static Field field(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in '" + clazz.getSimpleName() + "'.");
    }

    static Object read(Object object, String fieldName) {
        try {
            return field(object.getClass(), fieldName).get(object);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }

    static Field primaryKey(Class<?> clazz) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * The stored objects of one Realm, by class in insertion order.
     */
    static class Store {
        private final Map<Class<?>, List<Object>> tables = new LinkedHashMap<>();

        synchronized <E> List<E> all(Class<E> clazz) {
            List<E> objects = new ArrayList<>();
            List<Object> table = tables.get(clazz);
            if (table != null) {
                for (Object object : table) {
                    objects.add(clazz.cast(object));
                }
            }
            return objects;
        }

        synchronized Object find(Class<?> clazz, Field key, Object value) {
            List<Object> table = tables.get(clazz);
            if (table != null) {
                for (Object object : table) {
                    try {
                        if (Objects.equals(key.get(object), value)) {
                            return object;
                        }
                    } catch (IllegalAccessException ex) {
                        throw new IllegalStateException(ex);
                    }
                }
            }
            return null;
        }

        synchronized void put(Object object) {
            List<Object> table = tables.computeIfAbsent(object.getClass(), c -> new ArrayList<>());
            Field key = primaryKey(object.getClass());
            if (key != null) {
                try {
                    Object existing = find(object.getClass(), key, key.get(object));
                    if (existing != null) {
                        table.set(table.indexOf(existing), object);
                        manage(object);
                        return;
                    }
                } catch (IllegalAccessException ex) {
                    throw new IllegalStateException(ex);
                }
            }
            if (!table.contains(object)) {
                table.add(object);
            }
            manage(object);
        }

        synchronized void remove(Object object) {
            List<Object> table = tables.get(object.getClass());
            if (table != null) {
                table.remove(object);
            }
        }

        private void manage(Object object) {
            if (object instanceof RealmObject) {
                ((RealmObject) object).store = this;
            }
        }
    }
}
