package io.realm;

/** Stand-in for Realm Java 3.x {@code io.realm.Sort}: the order of a sorted query. */
public enum Sort {
    ASCENDING, DESCENDING
}
