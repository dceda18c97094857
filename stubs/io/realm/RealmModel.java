// Stand-in for Realm Java's io.realm.RealmModel (Realm's native library can't load here).
package io.realm;

public interface RealmModel {
}
