// Stand-in for Realm Java's io.realm.RealmObject: a stored object of the in-memory Realm.
package io.realm;

public abstract class RealmObject implements RealmModel {

    transient Realm.Store store;

    public final void deleteFromRealm() {
        if (store == null) {
            throw new IllegalStateException("Object is not managed by Realm, so it cannot be removed.");
        }
        store.remove(this);
    }
}
