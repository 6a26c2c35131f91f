package io.realm;

import java.util.Map;

/** Stand-in for Realm Java 3.x {@code io.realm.RealmSchema}: the stored classes of a Realm file, by simple class name. */
public class RealmSchema {
    private final Map<String, RealmStore.Table> tables;

    RealmSchema(Map<String, RealmStore.Table> tables) {
        this.tables = tables;
    }

    /** Every model class has a schema in Realm, so a class the file holds no rows of gets an empty one. */
    public RealmObjectSchema get(String className) {
        RealmStore.Table table = tables.get(className);
        if (table == null) {
            table = new RealmStore.Table(null);
            tables.put(className, table);
        }
        return new RealmObjectSchema(table);
    }
}
