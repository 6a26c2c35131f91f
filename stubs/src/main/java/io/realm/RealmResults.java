package io.realm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * Stand-in for Realm Java 3.x {@code io.realm.RealmResults}: the objects a query found, as a list of the stored
 * (managed) objects, taken when the query ran.
 */
public class RealmResults<E extends RealmObject> extends ArrayList<E> {
    private final Realm realm;

    RealmResults(Realm realm, Collection<E> objects) {
        super(objects);
        this.realm = realm;
    }

    public E first() {
        if (isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return get(0);
    }

    public E first(E defaultValue) {
        return isEmpty() ? defaultValue : get(0);
    }

    /** A new result in the given order; equal values keep their order. */
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        RealmResults<E> sorted = new RealmResults<>(realm, this);
        sorted.sort(RealmStore.order(fieldName, sortOrder));
        return sorted;
    }

    /** Deletes the objects from the Realm and empties this result; true when there was something to delete. */
    public boolean deleteAllFromRealm() {
        boolean any = !isEmpty();
        realm.store.delete(this);
        clear();
        return any;
    }

    public Date minDate(String fieldName) {
        return extreme(this, fieldName, -1);
    }

    /** The smallest (sign -1) or largest (sign 1) non-null date of the field, or null. */
    static Date extreme(Collection<? extends RealmObject> objects, String fieldName, int sign) {
        Date best = null;
        for (RealmObject object : objects) {
            Date value = (Date) RealmStore.value(object, fieldName);
            if (value != null && (best == null || Integer.signum(value.compareTo(best)) == sign)) {
                best = value;
            }
        }
        return best;
    }
}
