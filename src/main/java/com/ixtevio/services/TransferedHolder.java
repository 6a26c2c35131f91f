/*
 * Keeps a process-wide set of transferred item ids, stored as a JSON list of longs in the
 * "transfered" shared preferences. init must run before getInstance, which throws otherwise. Reads
 * and writes of the list are done under one lock, and every write saves the whole list again. The
 * userAskedAlready flag is static and is never saved.
 */
package com.ixtevio.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class TransferedHolder {
    private static final String IDS_KEY = "ids";
    private static final String PREFS_NAME = "transfered";
    private static TransferedHolder instance;
    private static boolean userAskedAlready;
    private Gson gson;
    private List<Long> ids;
    private final Object lock = new Object();
    private SharedPreferences prefs;

    public static boolean isUserAskedAlready() {
        return userAskedAlready;
    }

    public static void setUserAskedAlready(boolean asked) {
        userAskedAlready = asked;
    }

    /**
     * Only the first call creates the instance; later calls, even with another Context, are
     * ignored.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new TransferedHolder(context);
        }
    }

    public static TransferedHolder getInstance() {
        if (instance != null) {
            return instance;
        }
        throw new IllegalStateException("Call init() first");
    }

    private TransferedHolder(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, 0);
        // Null means nothing was saved yet, so the list starts empty.
        String string = this.prefs.getString(IDS_KEY, null);
        this.gson = new Gson();
        if (string == null) {
            this.ids = new ArrayList<>();
        } else {
            this.ids = (List) this.gson.fromJson(string, new TypeToken<ArrayList<Long>>() {
            }.getType());
        }
    }

    public boolean isItemTransfered(Long id) {
        boolean contains;
        synchronized (this.lock) {
            // A linear search on the list. Since adds never check for duplicates, an id may be
            // stored more than once.
            contains = this.ids.contains(id);
        }
        return contains;
    }

    public void addItem(Long id) {
        synchronized (this.lock) {
            this.ids.add(id);
            String json = this.gson.toJson(this.ids);
            // apply() commits to memory at once and writes to disk in the background, so this call
            // does not block on storage.
            this.prefs.edit().putString(IDS_KEY, json).apply();
        }
    }

    public void addItems(List<Long> list) {
        synchronized (this.lock) {
            // Every id in the list is appended in order, and the full list is saved once for the
            // batch.
            this.ids.addAll(list);
            String json = this.gson.toJson(this.ids);
            this.prefs.edit().putString(IDS_KEY, json).apply();
        }
    }
}
