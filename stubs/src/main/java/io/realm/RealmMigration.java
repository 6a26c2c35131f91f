package io.realm;

/** Stand-in for Realm Java 3.x {@code io.realm.RealmMigration}: run when the stored schema version is older than the configured one. */
public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
