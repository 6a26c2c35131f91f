package io.realm;

import java.util.ArrayList;

/** Stand-in for Realm Java 3.x {@code io.realm.RealmList}: a plain list of model objects; stored as links to the objects. */
public class RealmList<E extends RealmObject> extends ArrayList<E> {
    public RealmList() {
    }
}
