/*
 * Shows a banner image loaded from the file path that BannerConfigs supplies. On tap, it records
 * the click through BannerConfigs and reports the banner to the selection listener together with
 * the inherited geocoded location. shouldDisplayBanner lets callers ask InAppBannerAds whether to
 * show the banner before building the holder.
 */
package com.ixtevio.kwiltkit.views;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ixtevio.kwiltkit.Helper.BannerConfigs;
import com.ixtevio.kwiltkit.R;
import com.ixtevio.kwiltkit.domain.InAppBannerAds;
import com.ixtevio.kwiltkit.geocode.GeocodeLocation;

/**
 *
 * Banner view displaying the configured banner image
 *
 */

class MosaicBannerViewHolder extends BannerViewHolder {

    MosaicBannerViewHolder(final View itemView, final int filterType, final ItemSelectionListener itemSelectionListener) {
        super(itemView, filterType, itemSelectionListener);

        SimpleDraweeView bannerImage = itemView.findViewById(R.id.drawee_banner_background);
        bannerImage.setImageURI(Uri.parse("file://"  + BannerConfigs.getBannerPath(itemView.getContext())));
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                BannerConfigs.clickOnBanner(v.getContext());
                // When no location was set, an empty GeocodeLocation is created and kept, so the
                // listener never receives null.
                if (geocodeLocation == null) {
                    geocodeLocation = new GeocodeLocation();
                }

                itemSelectionListener.onBannerSelected(filterType, geocodeLocation);
            }
        });
    }

    static boolean shouldDisplayBanner(Context context){

        return InAppBannerAds.shouldDisplayBanner(context);
    }
}
