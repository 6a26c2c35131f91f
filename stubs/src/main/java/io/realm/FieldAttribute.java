package io.realm;

/** Stand-in for Realm Java 3.x {@code io.realm.FieldAttribute}; the stand-in keeps no indexes, so it only names the attribute. */
public enum FieldAttribute {
    INDEXED
}
