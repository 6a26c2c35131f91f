/*
 * Mutable JSON body for starting an SD card copy on the Shoebox. The action and backup target have
 * defaults, and callers set the upload directory, folder, file ids and cookies before sending it.
 */
package com.ixtevio.kwiltkit.domain;

import java.util.List;

/**
 * Contains the parameters for a SDCard copy request to the Shoebox.
 * The field names match the names of the json request fields.
 */
public class SdCardCopyRequest {

    /**
     * Stays "start" unless setAction is called.
     */
    private String action = "start";
    /**
     * This default target string is sent unless setBackupTarget replaces it.
     */
    private String backup_target = "Transfers From SD Card";

    // properties
    private String custom_upload_dir;
    /**
     * Both directory fields stay null unless set, and Gson's default settings leave null fields
     * out of the JSON.
     */
    private String backup_folder;

    // arrays
    private List<FileId> file_ids;
    /**
     * Written only through setCookies; there is no getter.
     */
    private List<Cookie> cookies;

    // public methods

    public String getAction() {
        return this.action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getBackupTarget() {
        return this.backup_target;
    }

    public void setBackupTarget(String backup_target) {
        this.backup_target = backup_target;
    }

    public String getCustomUploadDir() {
        return this.custom_upload_dir;
    }

    public void setCustomUploadDir(String custom_upload_dir) {
        this.custom_upload_dir = custom_upload_dir;
    }

    public String getBackupFolder() {
        return this.backup_folder;
    }

    public void setBackupFolder(String backup_folder) {
        this.backup_folder = backup_folder;
    }

    public List<FileId> getFileIds() {
        return this.file_ids;
    }

    public void setFileIds(List<FileId> file_ids) {
        this.file_ids = file_ids;
    }

    public void setCookies(List<Cookie> cookies) {
        this.cookies = cookies;
    }

    // inner classes

    public class Cookie {
        private String name;
        private String value;

        /**
         * Cookie is a non-static inner class, so instances are made through an existing request,
         * as request.new Cookie(name, value).
         */
        public Cookie(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }
}
