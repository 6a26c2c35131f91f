/*
 * Holds the image and text views of a transfer row, looked up once by id in the constructor so
 * binding code can set the picture and label directly.
 */
package com.ixtevio.ui.main_menu.Adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixtevio.sample.R;

public class ShoeboxTransferPhotoItemViewHolder extends RecyclerView.ViewHolder {

    public ImageView imageView;
    public TextView textView;

    public ShoeboxTransferPhotoItemViewHolder(View itemView) {
        super(itemView);
        imageView = itemView.findViewById(R.id.image_shoebox);
        textView = itemView.findViewById(R.id.textview_shoebox);
    }
}
