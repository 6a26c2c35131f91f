/*
 * Keeps the state of an SD card copy or delete run in one Holder object and stores it as JSON in
 * the private "copyholder" SharedPreferences under a single key, so the state survives restarts.
 * The constructor restores the stored Holder or starts an empty one. Most setters change a field
 * and then call save(), which writes the whole Holder again. complete() resets the fields of the
 * current run, while the delete list, the skip counter and the initial size have their own reset
 * calls.
 */
package com.ixtevio.ui.main_menu.sdcard;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixtevio.kwiltkit.domain.ShoeboxFileData;
import com.ixtevio.kwiltkit.kwiltserver.providers.StorageProviderSession;

import java.util.ArrayList;
import java.util.List;

public class CopyHolder {
    private static final String HOLDER_KEY = "holder_data";
    private SharedPreferences prefs;
    private Holder holder = null;
    private Gson gson;
    /**
     * Static, so every instance sees the same value, and it is not part of Holder, so save() never
     * writes it and it does not survive a process restart.
     */
    public static ShoeboxFileData fileForCopy;

    /**
     * Static rather than per instance, so saves from different CopyHolder objects never serialize
     * and write at the same time.
     */
    private static final Object lock = new Object();

    public CopyHolder(Context context) {
        prefs = context.getSharedPreferences("copyholder", Context.MODE_PRIVATE);
        String holderData = prefs.getString(HOLDER_KEY, null);
        gson = new GsonBuilder().create();

        // With no stored string a fresh Holder is used, with counters at 0 and all references
        // null.
        if (holderData == null) {
            holder = new Holder();
        } else {
            holder = gson.fromJson(holderData, Holder.class);
        }
        // A stored string without itemsToDelete leaves the list null after Gson parses it, so it
        // is replaced here. items gets no such repair, so getShoeboxFileDatas can return null
        // until setShoeboxFileDatas is called.
        if(holder.itemsToDelete == null){
            holder.itemsToDelete = new ArrayList<>();
        }
    }

    public int getInitialSize(){
        return holder.initialSize;
    }

    /**
     * Changes memory only; the new size reaches storage with the next call that runs save().
     */
    public void setInitialSize(int size){
        holder.initialSize = size;
    }

    public boolean isIsDelete() {
        return holder.isDelete;
    }

    /**
     * Serializes the whole Holder on every change. apply() updates the in-memory preferences at
     * once and writes to disk in the background.
     */
    private void save() {
        synchronized (lock) {
            String holderData = gson.toJson(holder);
            prefs.edit().putString(HOLDER_KEY, holderData).apply();
        }
    }


    public void setIsDelete(boolean isDelete) {
        this.holder.isDelete = isDelete;
        save();
    }

    public String getCustom_upload_dir() {
        return holder.custom_upload_dir;
    }

    public void setCustom_upload_dir(String custom_upload_dir) {
        this.holder.custom_upload_dir = custom_upload_dir;
        save();
    }

    public String getCustom_backup_dir() {
        return holder.custom_backup_dir;
    }


    public void setCustom_backup_dir(String custom_backup_dir) {
        this.holder.custom_backup_dir = custom_backup_dir;
        save();
    }

    public StorageProviderSession getSession() {
        return holder.session;
    }

    public void setSession(StorageProviderSession session) {
        this.holder.session = session;
        save();
    }

    public List<ShoeboxFileData> getShoeboxFileDatas() {
        return holder.items;
    }

    public void setShoeboxFileDatas(List<ShoeboxFileData> shoeboxFileDatas) {
        // Copies into a new list, so later changes to the caller's list do not alter the stored
        // items.
        this.holder.items = new ArrayList<>();
        this.holder.items.addAll(shoeboxFileDatas);
        save();
    }

    public void removeItem(ShoeboxFileData item) {
        // Removes only the first element that equals the item under ShoeboxFileData.equals.
        this.holder.items.remove(item);
        save();
    }

    public List<ShoeboxFileData> getItemsToDelete() {
        return holder.itemsToDelete;
    }

    public void addItemToDelete(ShoeboxFileData itemsToDelete) {
        if(this.holder.itemsToDelete == null){
            this.holder.itemsToDelete = new ArrayList<>();
        }
        this.holder.itemsToDelete.add(itemsToDelete);
        save();
    }

    public void clearItemsToDelete() {
        if(this.holder.itemsToDelete != null){
            this.holder.itemsToDelete.clear();
            save();
        }
    }

    public boolean isDataPresent() {
        return holder.items != null && !holder.items.isEmpty();
    }

    /**
     * Leaves itemsToDelete, initialSize and skippedItems untouched; clearItemsToDelete,
     * clearSkipped and setInitialSize reset those separately.
     */
    public void complete() {
        this.holder.isDelete = false;
        holder.custom_upload_dir = null;
        holder.custom_backup_dir = null;
        holder.session = null;
        if(holder.items != null) {
            holder.items.clear();
        }
        save();
    }

    public void incrementSkipped(){
        this.holder.skippedItems++;
        save();
    }
    public void decrementSkipped(){
        this.holder.skippedItems--;
        save();
    }
    public void clearSkipped(){
        this.holder.skippedItems = 0;
        save();
    }
    public int getSkipped() {
        return this.holder.skippedItems;
    }

    /**
     * Everything Gson writes into the stored JSON string; a field added here is saved and restored
     * automatically.
     */
    private class Holder {
        boolean isDelete;
        String custom_upload_dir;
        String custom_backup_dir;
        StorageProviderSession session;
        List<ShoeboxFileData> items;
        List<ShoeboxFileData> itemsToDelete;
        int initialSize = 0;
        int skippedItems = 0;
    }
}
