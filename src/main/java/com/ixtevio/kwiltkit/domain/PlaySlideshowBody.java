/*
 * Request body for starting or stopping a slideshow; Gson uses the field names as JSON keys, so
 * action, cookies and file_ids go on the wire exactly as spelled. The Action constants give the
 * action values. FileId and Cookie are inner classes, so they are created through an existing
 * body, as body.new FileId(...). FileIdType values are written as the lowercase strings given in
 * their SerializedName.
 */
package com.ixtevio.kwiltkit.domain;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PlaySlideshowBody {

    private String action;
    private List<Cookie> cookies;
    private List<FileId> file_ids;


    /**
     * Leaves every field null.
     */
    public PlaySlideshowBody(){}

    public PlaySlideshowBody(String action, List<Cookie> cookies, List<FileId> file_ids) {
        this.action = action;
        this.cookies = cookies;
        this.file_ids = file_ids;
    }


    public class FileId {
        private String id;
        /**
         * With Gson's default settings a null mimetype or id_type is left out of the JSON.
         */
        private String mimetype = null;
        private FileIdType id_type = null;

        public FileId(String id, String mimetype, FileIdType id_type){
            this.id = id;
            this.id_type = id_type;
            this.mimetype = mimetype;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getMimetype() {
            return mimetype;
        }

        public void setMimetype(String mimetype) {
            this.mimetype = mimetype;
        }

        public FileIdType getId_type() {
            return id_type;
        }

        public void setId_type(FileIdType id_type) {
            this.id_type = id_type;
        }
    }


    public class Cookie {
        private String name;
        private String value;

        public Cookie(String name, String value){
            this.name = name;
            this.value = value;
        }

    }


    public enum FileIdType {
        @SerializedName("indexed")
        INDEXED,
        @SerializedName("local")
        LOCAL,
        @SerializedName("rogue")
        ROGUE
    }

    /**
     * Holds only the accepted action strings; they are compile-time constants.
     */
    public final class Action {
        public final static String START = "start";
        public final static String STOP = "stop";
    }
}
