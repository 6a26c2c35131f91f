package io.realm;

import java.util.Date;
import java.util.Map;

/** Stand-in for Realm Java 3.x {@code io.realm.DynamicRealmObject}: reads and writes one stored row by field name. */
public class DynamicRealmObject {
    private final Map<String, Object> row;

    DynamicRealmObject(Map<String, Object> row) {
        this.row = row;
    }

    public Date getDate(String fieldName) {
        return (Date) row.get(fieldName);
    }

    public String getString(String fieldName) {
        return (String) row.get(fieldName);
    }

    public void setInt(String fieldName, int value) {
        row.put(fieldName, value);
    }

    public void setString(String fieldName, String value) {
        row.put(fieldName, value);
    }
}
