package com.ixtevio.kwiltkit.domain;

import java.util.List;

/**
 * The JSON body of a create-shared-link request: the account, the files to share and the session
 * cookie. The field names match the names of the json request fields.
 */
public class CreateSharedLinkRequest {

    private String account_id;
    private List<FileId> file_ids;
    private List<Cookie> cookies;

    public void setAccountId(String account_id) {
        this.account_id = account_id;
    }

    public void setFileIds(List<FileId> file_ids) {
        this.file_ids = file_ids;
    }

    public void setCookies(List<Cookie> cookies) {
        this.cookies = cookies;
    }

    public class Cookie {
        private String name;
        private String value;

        public Cookie(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }
}
