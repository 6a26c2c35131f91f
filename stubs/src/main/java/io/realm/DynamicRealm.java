package io.realm;

import java.util.Map;

/** Stand-in for Realm Java 3.x {@code io.realm.DynamicRealm}: the stored rows of a Realm file, by class name, during a migration. */
public class DynamicRealm {
    private final RealmSchema schema;

    DynamicRealm(Map<String, RealmStore.Table> tables) {
        schema = new RealmSchema(tables);
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
