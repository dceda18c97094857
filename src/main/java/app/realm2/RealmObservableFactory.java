/*
 * Builds sources that report changes to one stored object. Subscribing to a source from
 * observeObject or observeModel obtains observeRealm from realmConfig, bumps a per-thread
 * reference count for the object, and attaches a listener that wraps each reported change in an
 * ObjectChange and passes it to emitter.b while emitter.a() returns false. It then hands emitter.c
 * a cleanup that detaches the listener, closes observeRealm and drops the count. The last step of
 * subscribing passes the object itself, paired with a null changeset, to emitter.b.
 */
package app.realm2;

import io.realm.d_2;
import io.realm.f_2;
import io.realm.k_2;
import io.realm.p_2;
import io.realm.t_2;
import io.realm.w_2;
import io.realm.x_2;
import io.realm.y_2;

import java.util.IdentityHashMap;
import java.util.Map;

public class RealmObservableFactory implements RealmObservableSource {

    private ThreadLocal<ReferenceCounter<f_2>> dynamicCounts = new ThreadLocal<ReferenceCounter<f_2>>() {
        @Override
        protected ReferenceCounter<f_2> initialValue() {
            return new ReferenceCounter<>();
        }
    };

    private ThreadLocal<ReferenceCounter<f_2>> staticCounts = new ThreadLocal<ReferenceCounter<f_2>>() {
        @Override
        protected ReferenceCounter<f_2> initialValue() {
            return new ReferenceCounter<>();
        }
    };

    /**
     * Because each thread has its own counter, retain and release must run on the same thread: a
     * release on a thread whose counter never saw the object throws IllegalStateException.
     */
    private ThreadLocal<ReferenceCounter<w_2>> referenceCounters = new ThreadLocal<ReferenceCounter<w_2>>() {
        @Override
        protected ReferenceCounter<w_2> initialValue() {
            return new ReferenceCounter<>();
        }
    };

    public RealmObservableFactory() {
    }


    public o3.c_2<ObjectChange<f_2>> observeObject(d_2 realm,
                                                   final f_2 object) {

        // Only realmConfig is captured, so each subscription obtains its own observeRealm inside
        // the callback instead of sharing the caller's realm.
        final t_2 realmConfig = realm.I();

        return new x3.a_2<>(new o3.e_2<ObjectChange<f_2>>() {
            @Override
            public void a(final o3.d_2<ObjectChange<f_2>> emitter) throws Exception {

                final d_2 observeRealm = d_2.O(realmConfig);

                // Every subscription retains once here and its cleanup releases once, so two live
                // subscriptions on the same object hold a count of 2.
                referenceCounters.get().retain(object);

                final y_2<f_2> listener = new y_2<f_2>() {

                    @Override
                    public void a(f_2 changed, k_2 changeset) {
                        if (!emitter.a()) {
                            emitter.b(new ObjectChange<>(changed, changeset));
                        }
                    }
                };

                object.addChangeListener(listener);

                // The Runnable given to emitter.c undoes all three setup steps, and it is handed
                // over before the object is first passed to emitter.b.
                emitter.c(q3.c_2.b(new Runnable() {
                    @Override
                    public void run() {
                        // Remove listener and close Realm when disposed
                        object.removeChangeListener(listener);
                        observeRealm.close();
                        referenceCounters.get().release(object);
                    }
                }));

                // Emit current value
                emitter.b(new ObjectChange<>(object, null));
            }
        });
    }

    public <E extends w_2> o3.c_2<ObjectChange<E>> observeModel(p_2 realm,
                                                                final E model) {

        final t_2 realmConfig = realm.I();

        return new x3.a_2<>(new o3.e_2<ObjectChange<E>>() {
            @Override
            public void a(final o3.d_2<ObjectChange<E>> emitter) throws Exception {

                // Same flow as observeObject, but for any model type, with the listener attached
                // and removed through the static x_2 methods rather than on the object itself.
                final p_2 observeRealm = p_2.V(realmConfig);

                referenceCounters.get().retain(model);

                final y_2<E> listener = new y_2<E>() {

                    @Override
                    public void a(E changed, k_2 changeset) {
                        if (!emitter.a()) {
                            emitter.b(new ObjectChange<>(changed, changeset));
                        }
                    }
                };

                x_2.addChangeListener(model, listener);

                emitter.c(q3.c_2.b(new Runnable() {
                    @Override
                    public void run() {
                        // Remove listener and close Realm when disposed
                        x_2.removeChangeListener(model, listener);
                        observeRealm.close();
                        referenceCounters.get().release(model);
                    }
                }));

                // Emit current value
                emitter.b(new ObjectChange<>(model, null));
            }
        });
    }


    public o3.a_2<f_2> observeObjectFlowable(d_2 realm, final f_2 object) {
        final t_2 realmConfig = realm.I();
        o3.b_2<f_2> source = new o3.b_2<f_2>() {};
        int bufferSize = o3.a_2.b;
        return new w3.a_2<>(source, 5);
    }

    public <E extends w_2> o3.a_2<E> observeModelFlowable(p_2 realm,
                                                         final E model) {
        final t_2 realmConfig = realm.I();
        o3.b_2<E> source = new o3.b_2<E>() {};
        int bufferSize = o3.a_2.b;
        return new w3.a_2<>(source, 5);
    }

    @Override
    public boolean equals(Object o) {
        // Every instance equals every other, and hashCode returns a constant so that equal
        // instances hash alike.
        return o instanceof RealmObservableFactory;
    }

    @Override
    public int hashCode() {
        return 37;
    }

    /**
     * Counts references per key by identity, because IdentityHashMap compares keys with == rather
     * than equals, so two distinct objects that are equal are counted separately.
     */
    private static class ReferenceCounter<K> {
        private final Map<K, Integer> counts = new IdentityHashMap<K, Integer>();

        public void retain(K object) {
            Integer count = counts.get(object);
            // The first retain stores 1 and each later one adds 1, so three retains leave a count
            // of 3.
            if (count == null) {
                counts.put(object, 1);
            } else {
                counts.put(object, count + 1);
            }
        }

        public void release(K object) {
            Integer count = counts.get(object);
            if (count == null) {
                throw new IllegalStateException("Object does not have any references: " + object);
            }
            // Example: a count of 2 becomes 1; at exactly 1 the entry is removed, so a further
            // release finds null and throws.
            if (count > 1) {
                counts.put(object, count - 1);
            } else {
                if (count != 1) {
                    throw new IllegalStateException("Invalid reference count: " + count);
                }
                counts.remove(object);
            }
        }
    }
}
