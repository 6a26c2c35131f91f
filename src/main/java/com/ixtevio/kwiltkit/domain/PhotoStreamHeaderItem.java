/*
 * Holds the title of a heading row in the photo stream list and names the text-cell layout used to
 * draw it.
 */
package com.ixtevio.kwiltkit.domain;

import com.ixtevio.kwiltkit.R;

public class PhotoStreamHeaderItem implements PhotoStreamResourceProvider {

    private String title;


    public PhotoStreamHeaderItem(String title) {
        this.title = title;
    }

    public int getLayoutResource() {
        return R.layout.media_source_group_text_cell;
    }

    public String getTitle() {
        return title;
    }


    @Override
    public String toString() {
        return "PhotoStreamHeaderItem{" +
                "title='" + title + '\'' +
                '}';
    }
}
