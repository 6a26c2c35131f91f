/*
 * Lists three kinds of index entries: media, folders and user albums.
 */
package com.ixtevio.kwiltkit.index;

public enum IndexItemType {
    Media,
    Folder,
    UserAlbum
}
