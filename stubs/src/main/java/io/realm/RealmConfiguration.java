package io.realm;

import java.io.File;

/** Stand-in for Realm Java 3.x {@code io.realm.RealmConfiguration}: the file ({@code default.realm} in the app's files folder), schema version and migration. */
public class RealmConfiguration {
    final File file;
    final long schemaVersion;
    final RealmMigration migration;

    RealmConfiguration(File file, long schemaVersion, RealmMigration migration) {
        this.file = file;
        this.schemaVersion = schemaVersion;
        this.migration = migration;
    }

    /** Needs {@link Realm#init} first, as in Realm. */
    public static class Builder {
        private final File folder = Realm.filesDir();
        private long schemaVersion;
        private RealmMigration migration;

        public Builder() {
        }

        public Builder schemaVersion(long schemaVersion) {
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(new File(folder, "default.realm"), schemaVersion, migration);
        }
    }
}
