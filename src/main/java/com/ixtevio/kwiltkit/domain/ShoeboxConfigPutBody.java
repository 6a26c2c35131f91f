/*
 * JSON body for updating the Shoebox's friendly name and admin password, serialized under
 * snake_case keys.
 */
package com.ixtevio.kwiltkit.domain;

import com.google.gson.annotations.SerializedName;

public class ShoeboxConfigPutBody {
    /**
     * Gson writes this field as friendly_name and the password field as admin_password.
     */
    @SerializedName("friendly_name")
    private String friendlyName;
    @SerializedName("admin_password")
    private String adminPassword;

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getAdminPassword() {
        return adminPassword;
    }

    public void setAdminPassword(String adminPassword) {
        this.adminPassword = adminPassword;
    }

    /**
     * Either value may be null, and Gson's default settings then leave that key out of the body.
     */
    public ShoeboxConfigPutBody(String friendlyName, String adminPassword) {
        this.friendlyName = friendlyName;
        this.adminPassword = adminPassword;
    }

    /**
     * Prints the friendly name but writes a fixed placeholder in place of the admin password, so
     * logging the object does not show the password.
     */
    @Override
    public String toString() {
        return "ShoeboxConfigPutBody{" +
                "friendlyName='" + friendlyName + '\'' +
                ", adminPassword='<password omitted from logs>'" +
                '}';
    }
}
