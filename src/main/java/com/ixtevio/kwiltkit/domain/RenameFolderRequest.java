/*
 * Mutable JSON body for a folder rename: an action that defaults to start, the source and
 * destination pairs, and cookies.
 */
package com.ixtevio.kwiltkit.domain;

import java.util.List;

public class RenameFolderRequest {
    /**
     * Stays "start" until setAction changes it.
     */
    private String action = "start";

    // arrays
    private List<FileRenameId> file_ids;
    /**
     * Has a setter but no getter.
     */
    private List<Cookie> cookies;

    // public methods

    public String getAction() {
        return this.action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public List<FileRenameId> getFileIds() {
        return this.file_ids;
    }

    public void setFileIds(List<FileRenameId> file_ids) {
        this.file_ids = file_ids;
    }

    public void setCookies(List<Cookie> cookies) {
        this.cookies = cookies;
    }

    // inner classes

    public class FileRenameId {
        private String src;
        private String dst;

        /**
         * FileRenameId is a non-static inner class, so it is created through an existing request,
         * as request.new FileRenameId(src, dst).
         */
        public FileRenameId(String src, String dst) {
            this.src = src;
            this.dst = dst;
        }
    }

    public class Cookie {
        private String name;
        private String value;

        /**
         * Also an inner class, so it is created through a request instance.
         */
        public Cookie(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }
}
