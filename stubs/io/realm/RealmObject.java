/* Stand-in for Realm's RealmObject (see Realm.java): the base of the app's stored models. */
package io.realm;

public abstract class RealmObject {
    public final void deleteFromRealm() {
        Realm.delete(this);
    }
}
