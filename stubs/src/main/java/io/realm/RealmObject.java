package io.realm;

import java.util.Collections;

/**
 * Stand-in for Realm Java 3.x {@code io.realm.RealmObject}, the base of model classes. An object is managed when
 * its Realm's store holds it; deleted objects are no longer valid. The marks are transient, so Gson skips them.
 */
public abstract class RealmObject {
    transient RealmStore realmStore;
    transient boolean removed;

    public final void deleteFromRealm() {
        if (realmStore == null) {
            throw new IllegalStateException("Object malformed: missing object in Realm.");
        }
        realmStore.delete(Collections.singletonList(this));
    }

    public final boolean isValid() {
        return realmStore == null || !removed;
    }

    public boolean isManaged() {
        return realmStore != null;
    }
}
