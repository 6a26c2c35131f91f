/*
 * Shows a two-way choice before a transfer starts. "Choose custom" hands off to
 * TransferPhotoActivity for manual selection. "Use default" reads the TransferPreferences saved as
 * JSON under "TP" in the "transfer" shared preferences and checks the connection and the chosen
 * media types. It then looks for the storage device matching the preferred destination, starts
 * NewOffloadPhotosService and opens TransferPhotoActivity in TRANSFERRING mode. When a check
 * fails, the menu is swapped for a message panel until OK swaps it back; onCreate must run first,
 * because every click handler reads the preferences it loads.
 */
package com.ixtevio.ui.transfer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.ixtevio.kwiltkit.connectivity.ConnectivityChecker;
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSource;
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSync;
import com.ixtevio.kwiltkit.domain.TransferAnalytics;
import com.ixtevio.kwiltkit.domain.TransferAnalyticsService;
import com.ixtevio.kwiltkit.mediasources.MediaSource;
import com.ixtevio.kwiltkit.session.SessionManager;
import com.ixtevio.sample.R;
import com.ixtevio.services.NewOffloadPhotosService;
import com.ixtevio.ui.main_menu.transferpreferences.model.TransferPreferences;

public class TransferChoicesActivity extends AppCompatActivity {

    @BindView(R.id.choose_menu_layout)
    View chooseMenu;
    @BindView(com.ixtevio.kwiltkit.R.id.dialog_layout)
    View dialogView;
    @BindView(R.id.dialog_message)
    TextView dialogMessage;
    /**
     * Set once in onCreate and read by onUseDefaultClick and transfer(). A fresh
     * TransferPreferences takes its place when nothing is stored under "TP", so the handlers never
     * see null.
     */
    TransferPreferences transferPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_choices);
        // Must come before the visibility calls below, because binding is what fills chooseMenu,
        // dialogView and dialogMessage.
        ButterKnife.bind(this);

        // Starts in menu state; chooseMenu and dialogView are always toggled as a pair, so exactly
        // one of them is visible.
        chooseMenu.setVisibility(View.VISIBLE);
        dialogView.setVisibility(View.GONE);
        SharedPreferences preferences = getSharedPreferences("transfer", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        // The null default makes Gson return null for a missing entry, which the check below turns
        // into default preferences.
        String json = preferences.getString("TP", null);
        transferPreferences = gson.fromJson(json, TransferPreferences.class);
        if (transferPreferences == null) {
            transferPreferences = new TransferPreferences();
        }
    }

    /**
     * Hides the menu and shows the message panel; onDialogOkClick reverses both visibility
     * changes.
     */
    private void showNoDefaultDialog(String message) {
        chooseMenu.setVisibility(View.GONE);
        dialogView.setVisibility(View.VISIBLE);
        dialogMessage.setText(message);
    }

    @OnClick(R.id.button_choose_custom)
    public void onChooseCustomClick() {
        startActivity(new Intent(this, TransferPhotoActivity.class));
        // Finishing here means Back from the next screen does not return to this menu.
        finish();
    }

    @OnClick(R.id.button_use_default)
    public void onUseDefaultClick() {
        // The order of checks sets which message wins. A mobile connection without cellular
        // permission is reported first, even if no media type is enabled. transfer() runs only
        // when both earlier checks pass.
        if (ConnectivityChecker.isConnectedMobile(this) && !transferPreferences.isUseCellularData()) {
            showNoDefaultDialog(getString(R.string.msg_transfer_choice_cellular));
        } else if (!transferPreferences.isOffloadPhotos() && !transferPreferences.isOffloadVideos()) {
            showNoDefaultDialog(getString(R.string.msg_transfer_choices_dialog));
        } else if (transfer()) {
            Intent intent = new Intent(this, TransferPhotoActivity.class);
            intent.putExtra("transferPhotoMode", TransferPhotoActivity.TransferPhotoMode.TRANSFERRING);
            startActivity(intent);
            finish();
        } else {
            showNoDefaultDialog(getString(R.string.msg_transfer_choice_destination));
        }
    }

    /**
     * Both cancel buttons, one from the kwiltkit resources and one from this app, close the screen
     * the same way.
     */
    @OnClick({com.ixtevio.kwiltkit.R.id.button_cancel, R.id.button_cancel_title})
    public void onCancelClick() {
        finish();
    }

    @OnClick(R.id.button_ok)
    public void onDialogOkClick() {
        chooseMenu.setVisibility(View.VISIBLE);
        dialogView.setVisibility(View.GONE);
    }

    /**
     * Returns true only when a shoebox matching the destination is found and an upload directory
     * is set; only then does it send analytics and start the service. Example: with storage device
     * ids [5, 9], where source 9 is a shoebox whose account holder equals the destination, shoebox
     * becomes source 9 and the loop stops.
     */
    private boolean transfer() {
        String destinationShoebox = transferPreferences.getDestinationShoebox();
        String uploadDir = transferPreferences.getUploadDir();
        // Find the shoebox that matches the preferred destination
        MediaSource shoebox = null;
        // The first matching source in the order returned by getStorageDevice wins; later matches
        // are ignored.
        for (Long id : RemoteDataSync.getInstance().getStorageDevice()) {
            MediaSource source = RemoteDataSource.getInstance().getMediaSourceById(id);
            if (source.isShoebox() && source.getAccountHolder().equals(destinationShoebox)) {
                shoebox = source;
                break;
            }
        }
        if (shoebox != null && uploadDir != null) {
            // Computed once so that the analytics event and the service receive the same media
            // type.
            int type = TransferPhotoActivity.TransferMediaType.getTransferMediaTypeFor(transferPreferences);
            // Send analytics for transfer init if we have authorised account
            if (SessionManager.getInstance().getAccount() != null) {
                TransferAnalytics transferAnalytics = new TransferAnalytics("init");
                transferAnalytics.setOffloadType(type);
                transferAnalytics.setAutotransfer(true);
                TransferAnalyticsService.getInstance().sendTransferAnalytics(transferAnalytics, shoebox.getAccountHolder());
            }
            Intent transferPhotoService = new Intent(this, NewOffloadPhotosService.class);
            transferPhotoService.putExtra("customUploadDir", uploadDir);
            transferPhotoService.putExtra("isDelete", false);
            transferPhotoService.putExtra("id", shoebox.getId());
            transferPhotoService.putExtra("transferPhotoMode", 0);
            transferPhotoService.putExtra("transferMediaType", type);
            // The session goes in through a Bundle because putSerializable needs it as a
            // Serializable value.
            Bundle extras = new Bundle();
            extras.putSerializable("session", shoebox.getSession());
            transferPhotoService.putExtras(extras);
            startService(transferPhotoService);
            return true;
        }
        return false;
    }
}
