/* Stand-in for Realm's RealmConfiguration (see Realm.java): the one default store. */
package io.realm;

public class RealmConfiguration {
}
