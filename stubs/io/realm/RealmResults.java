// Stand-in for Realm Java's io.realm.RealmResults: the objects a query found.
package io.realm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public class RealmResults<E> extends ArrayList<E> {

    private final Realm.Store store;

    RealmResults(Realm.Store store, Collection<E> objects) {
        super(objects);
        this.store = store;
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> sort(String fieldName) {
        List<E> sorted = new ArrayList<>(this);
        sorted.sort(Comparator.nullsFirst(Comparator.comparing(
                object -> (Comparable<Object>) Realm.read(object, fieldName),
                Comparator.nullsFirst(Comparator.naturalOrder()))));
        return new RealmResults<>(store, sorted);
    }

    /**
     * This works outside a write transaction. Real Realm throws IllegalStateException there.
     */
    public boolean deleteAllFromRealm() {
        for (E object : this) {
            store.remove(object);
        }
        boolean any = !isEmpty();
        clear();
        return any;
    }
}
