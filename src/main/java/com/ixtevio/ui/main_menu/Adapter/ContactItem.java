/*
 * Holds one contact's id, name, email and optional photo URI; the package-private fields are read
 * directly by the invite adapter.
 */
package com.ixtevio.ui.main_menu.Adapter;

import android.net.Uri;

public class ContactItem {
    String id;
    String name;
    String email;
    Uri photo_uri;
    public ContactItem(String id, String name, String email, Uri photo_uri){
        this.id = id;
        this.name = name;
        this.email = email;
        this.photo_uri = photo_uri;
    }
}
