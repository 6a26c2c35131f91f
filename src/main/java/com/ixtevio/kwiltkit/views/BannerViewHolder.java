/*
 * Holds one banner row of a RecyclerView and passes taps on its banner layout to the listener,
 * together with the filter type fixed at construction and the holder's current location. The
 * adapter can set geocodeLocation before a tap. If it is still null, an empty GeocodeLocation is
 * created so the listener never receives null.
 */
package com.ixtevio.kwiltkit.views;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixtevio.kwiltkit.R;
import com.ixtevio.kwiltkit.geocode.GeocodeLocation;
import com.ixtevio.kwiltkit.views.styles.ColorSchemeManager;

public class BannerViewHolder extends RecyclerView.ViewHolder {

  private RelativeLayout bannerLayout;
  private TextView titleText;
  public GeocodeLocation geocodeLocation;

  public BannerViewHolder(View itemView, final int filterType, final ItemSelectionListener itemSelectionListener) {
    super(itemView);
    bannerLayout = (RelativeLayout) itemView.findViewById(R.id.banner);
    titleText = (TextView) itemView.findViewById(R.id.title);
    ColorSchemeManager.INSTANCE.getCurrentScheme(itemView.getContext()).getMainColor();
    bannerLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The created location stays on the holder, so later taps reuse it until the field is
        // reassigned.
        if (geocodeLocation == null) {
          geocodeLocation = new GeocodeLocation();
        }
        itemSelectionListener.onBannerSelected(filterType, geocodeLocation);
      }
    });
  }
}
