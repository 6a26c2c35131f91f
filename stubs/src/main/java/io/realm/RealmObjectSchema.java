package io.realm;

import java.lang.reflect.Array;
import java.util.HashMap;

/** Stand-in for Realm Java 3.x {@code io.realm.RealmObjectSchema}: adds fields to and rewrites the stored rows of one class. */
public class RealmObjectSchema {

    /** Applied to each stored row by {@link #transform}. */
    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    private final RealmStore.Table table;

    RealmObjectSchema(RealmStore.Table table) {
        this.table = table;
    }

    /** Each row gets the type's default: 0 or false for primitives, null otherwise. A field already stored is left as it is. */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        if (!table.fields.contains(fieldName)) {
            table.fields.add(fieldName);
            Object zero = Array.get(Array.newInstance(fieldType, 1), 0);
            for (HashMap<String, Object> row : table.rows) {
                row.put(fieldName, zero);
            }
        }
        return this;
    }

    public RealmObjectSchema transform(Function function) {
        for (HashMap<String, Object> row : table.rows) {
            function.apply(new DynamicRealmObject(row));
        }
        return this;
    }
}
