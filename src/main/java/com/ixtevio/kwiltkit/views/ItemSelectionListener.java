/*
 * Declares the callbacks a tile raises back to its host for index items: banner, image, long image
 * and group selection, sharing, options, deletion and checking. The tile holders here call
 * onGroupSelected on a tap and onSelectOption from the option icon.
 */
package com.ixtevio.kwiltkit.views;

import android.view.View;

import com.ixtevio.kwiltkit.geocode.GeocodeLocation;
import com.ixtevio.kwiltkit.index.IndexItem;

import java.util.List;

public interface ItemSelectionListener {
    void onBannerSelected(int i, GeocodeLocation geocodeLocation);

    void onImageSelected(List<IndexItem> list, IndexItem indexItem, int i, View view);

    void onLongImageSelectedImage(IndexItem indexItem);

    void onGroupSelected(IndexItem indexItem, View view);

    void shareImage(IndexItem indexItem);

    void shareMessengerImage(IndexItem indexItem);

    void onSelectOption(IndexItem indexItem);

    void onDeleteImage(IndexItem indexItem);

    void onFinishDelete();

    void onCheck(IndexItem indexItem);
}
