/*
 * Holds an action that defaults to "stop" and an upload directory set by the constructor; getters
 * and setters read and replace both.
 */
package com.ixtevio.kwiltkit.domain;

public class EjectDriveRequest
{
    private String action = "stop";
    private String custom_upload_dir;

    public EjectDriveRequest(String uploadDir)
    {
        custom_upload_dir = uploadDir;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getCustom_upload_dir() {
        return custom_upload_dir;
    }

    public void setCustom_upload_dir(String custom_upload_dir) {
        this.custom_upload_dir = custom_upload_dir;
    }
}
