/*
 * Marks a Realm module for the SDK, listing no classes or options.
 */
package uk.co.ixtetix.android.smartcard.sdk.realm.modules;

import io.realm.annotations.RealmModule;

@RealmModule
public class SDKRealmModule {
}
