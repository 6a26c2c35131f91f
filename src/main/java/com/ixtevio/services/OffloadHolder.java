/*
 * Persists the state of an unfinished offload task as one Holder object, stored as JSON under a
 * single key in private SharedPreferences, so the task can be picked up again after the app
 * restarts. getInstance lazily builds the one shared instance, and its constructor loads the
 * stored JSON or starts from an empty Holder. Most setters change Holder under the static lock and
 * then call save, which rewrites the whole Holder. The path, root, size, mode and type setters,
 * setEnableDialog and removeItemToDelete change memory only, so their values reach storage only
 * when a later saving call writes the Holder.
 */
package com.ixtevio.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixtevio.kwiltkit.Helper.Exclude;
import com.ixtevio.kwiltkit.index.IndexItem;
import com.ixtevio.kwiltkit.kwiltserver.providers.StorageProviderSession;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to store unfinished photo offload process
 * Allows to retrieve list of unfinished offload tasks after restarting application from background
 */
public class OffloadHolder {
    /**
     * Created by the first getInstance call; only that first caller's Context is used to open the
     * preferences, and later Contexts are ignored.
     */
    private static OffloadHolder instance;
    /**
     * Static monitor that guards both the lazy creation and every synchronized read or write of
     * holder.
     */
    private static final Object lock = new Object();
    private static final String HOLDER_KEY = "holder_data";

    private SharedPreferences prefs;
    private Gson gson;
    private Holder holder = null;

    private OffloadHolder(Context context) {
        prefs = context.getSharedPreferences("offholder", Context.MODE_PRIVATE);

        // Null when nothing has been saved yet, as on a first launch, and then a fresh Holder is
        // used.
        String fromPrefs = prefs.getString(HOLDER_KEY, null);
        // The exclusion strategy makes Gson skip fields annotated with Exclude, both when saving
        // and when loading.
        gson = new GsonBuilder()
                .setExclusionStrategies(new AnnotationExclusionStrategy())
                .create();
        if (fromPrefs == null) {
            holder = new Holder();
        } else {
            holder = gson.fromJson(fromPrefs, Holder.class);
        }
    }

    /**
     * Creation happens inside the lock, so concurrent first calls still construct only one
     * instance.
     */
    public static OffloadHolder getInstance(Context context) {
        synchronized(lock) {
            if (instance == null) {
                instance = new OffloadHolder(context);
            }
            return instance;
        }
    }

    public String getPathFolder() {
        return holder.pathFolder;
    }

    /**
     * This and the other unsynchronized setters only change memory; the value is written once some
     * later call runs save.
     */
    public void setPathFolder(String pathFolder) {
        this.holder.pathFolder = pathFolder;
    }

    public String getRootFolder() {
        return holder.rootFolder;
    }

    public void setRootFolder(String rootFolder) {
        this.holder.rootFolder = rootFolder;
    }

    public int getInitialSize() {
        return holder.initialSize;
    }

    public void setInitialSize(int initialSize) {
        this.holder.initialSize = initialSize;
    }

    public int getTransferPhotoMode() {
        return holder.transferPhotoMode;
    }

    public void setTransferPhotoMode(int transferPhotoMode) {
        this.holder.transferPhotoMode = transferPhotoMode;
    }

    public int getTransferMediaType() {
        return holder.transferMediaType;
    }

    public void setTransferMediaType(int transferMediaType) {
        this.holder.transferMediaType = transferMediaType;
    }

    public boolean isIsDelete() {
        return holder.isDelete;
    }

    public boolean isShareItems() { return holder.isShareItems; }

    /**
     * apply writes asynchronously, and it always serializes the full Holder, so any earlier
     * memory-only changes are stored as well.
     */
    private void save() {
        prefs.edit().putString(HOLDER_KEY, gson.toJson(holder)).apply();
    }

    /**
     * if true photos should be deleted after offloading
     */
    public void setIsDelete(boolean isDelete) {
        synchronized(lock) {
            holder.isDelete = isDelete;
            save();
        }
    }
    public void setIsShareItems(boolean isShareItems) {
        synchronized(lock) {
            holder.isShareItems = isShareItems;
            save();
        }
    }

    public String getCustom_upload_dir() {
        synchronized (lock) {
            return holder.custom_upload_dir;
        }
    }

    public void setCustom_upload_dir(String custom_upload_dir) {
        synchronized (lock) {
            holder.custom_upload_dir = custom_upload_dir;
            save();
        }
    }

    public String getShoeboxName() {
        synchronized (lock) {
            return holder.nameShoeBox;
        }
    }

    public void setShoeboxName(String nameShoeBox) {
        synchronized (lock) {
            holder.nameShoeBox = nameShoeBox;
            save();
        }
    }

    public StorageProviderSession getSession() {
        synchronized (lock) {
            return holder.session;
        }
    }

    public void setSession(StorageProviderSession session) {
        synchronized (lock) {
            holder.session = session;
            save();
        }
    }

    public long getShoeboxId() {
        synchronized (lock) {
            return holder.shoeboxId;
        }
    }

    public void setShoeboxId(long shoeboxId) {
        synchronized (lock) {
            holder.shoeboxId = shoeboxId;
            save();
        }
    }

    public List<IndexItem> getIndexItems() {
        synchronized (lock) {
            return holder.indexItems;
        }
    }

    /**
     * Copies the items into a new ArrayList, so later changes to the caller's list do not change
     * the stored one; a null argument throws from addAll.
     */
    public void setIndexItems(List<IndexItem> indexItems) {
        synchronized (lock) {
            holder.indexItems = new ArrayList<>();
            holder.indexItems.addAll(indexItems);
            save();
        }
    }

    /**
     * Not saved, so the flag is kept only in memory unless a later saving call writes the Holder.
     */
    public void setEnableDialog(boolean enableDialog) {
        synchronized (lock) {
            holder.enableDialog = enableDialog;
        }
    }

    public boolean getEnableDialog() {
        synchronized (lock) {
            return holder.enableDialog;
        }
    }

    /**
     * List.remove drops only the first element equal to item and leaves the list unchanged when
     * there is no match.
     */
    public void removeItem(IndexItem item) {
        synchronized (lock) {
            holder.indexItems.remove(item);
            save();
        }
    }

    public List<IndexItem> getItemsToDelete() {
        synchronized (lock) {
            return holder.itemsToDelete;
        }
    }

    public void removeItemToDelete(IndexItem item){
        synchronized(lock) {
            holder.itemsToDelete.remove(item);
        }
    }

    /**
     * The list starts out null on a new Holder, so it is created on the first add.
     */
    public void addItemToDelete(IndexItem item) {
        synchronized (lock) {
            if (holder.itemsToDelete == null) {
                holder.itemsToDelete = new ArrayList<>();
            }
            holder.itemsToDelete.add(item);
            save();
        }
    }

    public void clearItemsToDelete() {
        synchronized (lock) {
            if (holder.itemsToDelete != null) {
                holder.itemsToDelete.clear();
                save();
            }
        }
    }

    /**
     * False both when no item list was ever stored and when the stored list is empty.
     */
    public boolean isDataPresent() {
        synchronized (lock) {
            return (holder.indexItems != null && !holder.indexItems.isEmpty());
        }
    }

    /**
     * Resets only the fields tied to one transfer; pathFolder, rootFolder, nameShoeBox,
     * skippedItems, itemsToDelete, isShareItems and enableDialog keep their values.
     */
    public void complete() {
        synchronized (lock) {
            holder.isDelete = false;
            holder.custom_upload_dir = null;
            holder.session = null;
            holder.shoeboxId = 0;
            holder.transferPhotoMode = 0;
            holder.transferMediaType = 0;
            holder.initialSize = 0;

            if (holder.indexItems != null) {
                holder.indexItems.clear();
            }
            save();
        }
    }

    public void incrementSkipped() {
        synchronized (lock) {
            holder.skippedItems++;
            save();
        }
    }

    /**
     * There is no lower bound, so decrementing at zero stores a negative count.
     */
    public void decrementSkipped() {
        synchronized (lock) {
            holder.skippedItems--;
            save();
        }
    }

    public void clearSkipped() {
        synchronized (lock) {
            holder.skippedItems = 0;
            save();
        }
    }

    public int getSkipped() {
        synchronized (lock) {
            return this.holder.skippedItems;
        }
    }

    /**
     * Plain data object that Gson serializes whole; its field names are the JSON keys, so renaming
     * a field loses the stored value on the next load.
     */
    private class Holder {
        int initialSize = 0;
        int skippedItems = 0;
        String pathFolder = null;
        String rootFolder = null;
        String custom_upload_dir;
        String nameShoeBox;
        long shoeboxId;
        boolean isDelete;
        boolean enableDialog = false;
        boolean isShareItems = false;
        int transferPhotoMode;
        int transferMediaType;
        StorageProviderSession session;
        List<IndexItem> indexItems;
        List<IndexItem> itemsToDelete;
    }

    /**
     * Applied in the constructor: it skips any field carrying Exclude and never excludes a whole
     * class.
     */
    public class AnnotationExclusionStrategy implements ExclusionStrategy {

        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            return f.getAnnotation(Exclude.class) != null;
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }
}
