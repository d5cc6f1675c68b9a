/* Stand-in for Realm's RealmObject (see Realm.java): the base of the app's stored models. */
package io.realm;

public abstract class RealmObject {
    /** The instance that this object was read through; none for an unmanaged object. */
    transient Realm realm;

    public final void deleteFromRealm() {
        if (realm == null) {
            throw new IllegalStateException("Object not managed by Realm, so it cannot be removed.");
        }
        // No open write transaction is required here, unlike Realm, which throws.
        realm.checkOpen();
        Realm.delete(this);
    }
}
