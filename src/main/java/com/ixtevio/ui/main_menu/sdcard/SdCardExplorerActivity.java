/*
 * Browses storage devices as a three-level tree and passes chosen files on. The list starts with
 * the devices from the remote sync that are shoeboxes. Tapping one loads its drives, and tapping a
 * drive or folder pushes it on mStackFolders and loads its children; the back button pops that
 * stack, returning to drives at depth one and to devices at depth zero. Each load runs on the io
 * scheduler, is delivered on the main thread and is kept in mRequests so it ends with the screen.
 * Selection mode, toggled by the select button, allows the transfer menu, whose copy action passes
 * the selected non-folder items to SdCardCopyActivity through its static DataHolder.
 */
package com.ixtevio.ui.main_menu.sdcard;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSource;
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSync;
import com.ixtevio.kwiltkit.domain.ShoeboxExplorerService;
import com.ixtevio.kwiltkit.domain.ShoeboxFileData;
import com.ixtevio.kwiltkit.index.IndexItem;
import com.ixtevio.kwiltkit.mediasources.MediaSource;
import com.ixtevio.kwiltkit.mediasources.MediaSourceState;
import com.ixtevio.sample.R;
import com.ixtevio.ui.single_image.SingleImageNewActivity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Browses the SD card and USB drives of the user's devices (device, drive, folders, files), lets the
 * user select files and hands them to SdCardCopyActivity to be copied to another drive.
 */
public class SdCardExplorerActivity extends AppCompatActivity {

    @BindView(R.id.btn_exit_shoebox)
    Button mExit;
    @BindView(R.id.txt_select_source)
    TextView mSelectSource;
    @BindView(R.id.ll_browser_container)
    LinearLayout mBrowserContainer;
    @BindView(R.id.btn_browser_back)
    ImageView mBrowserBack;
    @BindView(R.id.txt_folder_title)
    TextView mCurrentFolderTitle;
    @BindView(R.id.rv_shoeboxes)
    RecyclerView mListItems;
    @BindView(com.ixtevio.kwiltkit.R.id.loading_overlay)
    RelativeLayout mLoadingContainer;
    @BindView(com.ixtevio.kwiltkit.R.id.throbber_img)
    ImageView mLoadingIcon;
    @BindView(R.id.select)
    TextView btnSelect;
    @BindView(R.id.button_menu)
    ImageView btnMenu;
    @BindView(R.id.transfer_menu)
    LinearLayout transferMenu;

    /**
     * Shows whichever level is current; setItems gets the device as its second argument for drives
     * and folders, and null for the device list.
     */
    private SdCardAdapter mAdapter;
    /** The open folders, the one shown on top. Empty while a device's drives are shown. */
    private final ArrayDeque<ShoeboxFileData> mStackFolders = new ArrayDeque<>();
    /** The device being browsed; null while the device list is shown. */
    private ShoeboxFileData mCurrentShoebox;
    /** The drive and folder requests, released with the screen. */
    private final CompositeSubscription mRequests = new CompositeSubscription();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sdcard_explorer);
        ButterKnife.bind(this);

        mListItems.setLayoutManager(new LinearLayoutManager(this));
        mListItems.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        mAdapter = new SdCardAdapter(this);
        // Each tap takes one of three paths by item kind. A device opens its drives. A container,
        // drive or folder, is pushed before its content is requested, so back can return to it. A
        // photo or video opens the viewer. Other files, and positions without an item, do nothing.
        mAdapter.setOnItemClickListener((v, position) -> {
            ShoeboxFileData item = mAdapter.getItem(position);
            if (item == null) {
                return;
            }
            if (item.getType() == ShoeboxFileData.Type.SHOEBOX) {
                mCurrentShoebox = item;
                getPartitions();
            } else if (item.isContainer()) {
                mStackFolders.push(item);
                getFolderFiles(item);
            } else if (item.isPhotoOrVideo()) {
                openPhotoOrVideo(item);
            }
        });
        mListItems.setAdapter(mAdapter);
        transferMenu.setVisibility(View.GONE);
        // The screen always starts at the device list.
        showShoeboxes();
    }

    /** Lists the user's devices. */
    private void showShoeboxes() {
        // Clearing the current device and the folder stack keeps both consistent with the device
        // list; selection mode is switched off and the select button hidden on this level.
        mCurrentShoebox = null;
        mStackFolders.clear();
        updateSelectButton(false);
        mSelectSource.setVisibility(View.VISIBLE);
        mBrowserContainer.setVisibility(View.GONE);
        btnSelect.setVisibility(View.GONE);
        ArrayList<ShoeboxFileData> shoeboxes = new ArrayList<>();
        // Only ids that resolve to a media source marked as a shoebox become rows. Each row copies
        // the source's session and state, which getPartitions checks before any request.
        for (Long id : RemoteDataSync.getInstance().getStorageDevice()) {
            MediaSource source = RemoteDataSource.getInstance().getMediaSourceById(id);
            if (source != null && source.isShoebox()) {
                ShoeboxFileData shoebox = new ShoeboxFileData();
                shoebox.setMediaSourceId(source.getId());
                shoebox.setName(source.getFriendlyName());
                shoebox.setType(ShoeboxFileData.Type.SHOEBOX);
                shoebox.setAccountHolder(source.getAccountHolder());
                shoebox.setSession(source.getSession());
                shoebox.setState(source.getState());
                shoeboxes.add(shoebox);
            }
        }
        mAdapter.setItems(shoeboxes, null);
        // An empty list is still set, so no earlier rows remain, and a short toast explains it.
        if (shoeboxes.isEmpty()) {
            Toast.makeText(this, R.string.havent_add_shoebox, Toast.LENGTH_SHORT).show();
        }
    }

    /** Lists the drives of the current device. */
    private void getPartitions() {
        // A device whose state is Offline, or that has no session, gets only a dialog; the current
        // view, stack and list stay as they were.
        if (mCurrentShoebox.getState() == MediaSourceState.Offline || mCurrentShoebox.getSession() == null) {
            showMessage(R.string.shoebox_is_offline);
            return;
        }
        // Entering drive level empties the stack, which is the depth-zero state browserBack relies
        // on to go back to devices.
        mStackFolders.clear();
        mSelectSource.setVisibility(View.GONE);
        mBrowserContainer.setVisibility(View.VISIBLE);
        btnSelect.setVisibility(View.VISIBLE);
        mCurrentFolderTitle.setText(mCurrentShoebox.getName());
        // The overlay is hidden again in both the success and the error callback.
        loading(true);
        mRequests.add(new ShoeboxExplorerService().getShoeboxPartitions(mCurrentShoebox.getSession())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    loading(false);
                    // A missing data object, a null child list and an empty one all end the same
                    // way: an empty list plus a drive-not-found dialog.
                    if (response.getData() != null && response.getData().getChildren() != null
                            && !response.getData().getChildren().isEmpty()) {
                        mAdapter.setItems(response.getData().getChildren(), mCurrentShoebox);
                    } else {
                        mAdapter.setItems(new ArrayList<>(), mCurrentShoebox);
                        showMessage(R.string.error_drive_not_found);
                    }
                }, e -> {
                    loading(false);
                    showMessage(R.string.problem_when_get_drive);
                }));
    }

    /** Lists the content of a folder (or drive) of the current device. */
    private void getFolderFiles(ShoeboxFileData folder) {
        // The title changes before the request returns; the list keeps the old rows until a
        // response or an error replaces them.
        mCurrentFolderTitle.setText(folder.getName());
        loading(true);
        // Folder content is requested by the folder's id with the current device's session, so
        // mCurrentShoebox must be set, as it is on the tap path that reaches a folder.
        mRequests.add(new ShoeboxExplorerService().getShoeboxFolderFiles(folder.getId(), mCurrentShoebox.getSession())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    loading(false);
                    // Null data or null children give an empty list rather than an error dialog.
                    ArrayList<ShoeboxFileData> children = response.getData() != null ? response.getData().getChildren() : null;
                    mAdapter.setItems(children != null ? children : new ArrayList<>(), mCurrentShoebox);
                }, e -> {
                    // The list is emptied, so it never shows another folder's items under this
                    // title.
                    loading(false);
                    mAdapter.setItems(new ArrayList<>(), mCurrentShoebox);
                    showMessage(R.string.problem_when_get_folder);
                }));
    }

    /** Opens one photo or video in the viewer, from which it can also be copied. */
    private void openPhotoOrVideo(ShoeboxFileData item) {
        // The viewer gets a one-item list holding a single raw entry built from this file.
        IndexItem indexItem = new IndexItem();
        indexItem.setRaw(true);
        indexItem.setRawId(item.getId());
        // The numeric id is the hashCode of the file's id. The thumbnail lookup widens the same
        // hash to long, so it finds an entry only where the adapter stored one under that key.
        indexItem.setId(item.getId().hashCode());
        indexItem.setThumbnailUrl(mAdapter.thumbnailUrls.get((long) item.getId().hashCode()));
        // A source URL from the listing is used first; otherwise one is built from the file with
        // the current device's session.
        indexItem.setSourceUrl(item.getSourceUrl() != null ? item.getSourceUrl() : item.buildSourceURL(mCurrentShoebox.getSession()));
        indexItem.setMimeType(item.getMimeType());
        indexItem.setMediaSourceId(mCurrentShoebox.getMediaSourceId());
        indexItem.setCollectionId(-1);
        List<IndexItem> items = new ArrayList<>(1);
        items.add(indexItem);
        // The file is also kept in the static CopyHolder, so a copy started from the viewer can
        // reach it.
        CopyHolder.fileForCopy = item;
        SingleImageNewActivity.Companion.startActivity(this, item.getName(), "", false, 0, items, 1234, 0, null, true, true, true);
    }

    @OnClick(R.id.btn_exit_shoebox)
    public void exit() {
        // Exit follows the same order as system back, so it first closes the menu or selection
        // mode.
        onBackPressed();
    }

    /** Up one level: folder → parent folder → drives → devices. */
    @OnClick(R.id.btn_browser_back)
    public void browserBack() {
        // Any open copy menu closes on each level change. Example: with a drive, then folder A,
        // then folder B stacked, back pops B and reloads A; with only the drive stacked it lists
        // the drives; with none it lists devices.
        transferMenu.setVisibility(View.GONE);
        if (mStackFolders.size() > 1) {
            mStackFolders.pop();
            getFolderFiles(mStackFolders.peek());
        } else if (mStackFolders.size() == 1) {
            getPartitions();
        } else {
            showShoeboxes();
        }
    }

    @OnClick(R.id.select)
    public void selectClicked() {
        // Toggles selection mode from the adapter's flag, which onBackPressed also reads.
        updateSelectButton(!mAdapter.isSelectionEnabled());
    }

    @OnClick(R.id.button_menu)
    public void menuClicked() {
        transferMenu.setVisibility(View.VISIBLE);
    }

    @OnClick(com.ixtevio.kwiltkit.R.id.button_cancel)
    public void cancelClicked() {
        transferMenu.setVisibility(View.GONE);
    }

    /** Hands the selected files to the copy screen. */
    @OnClick(R.id.button_copy)
    public void copyClicked() {
        transferMenu.setVisibility(View.GONE);
        List<ShoeboxFileData> selected = new ArrayList<>();
        // Folders and drives are dropped, so only plain files go to the copy screen; a selection
        // made only of containers counts as empty.
        for (ShoeboxFileData item : mAdapter.getSelectedItems()) {
            if (!item.isContainer()) {
                selected.add(item);
            }
        }
        if (selected.isEmpty()) {
            Toast.makeText(this, R.string.you_havent_selected_any_files, Toast.LENGTH_SHORT).show();
            return;
        }
        // Selection mode ends before the copy screen starts, and the list travels through the
        // static DataHolder rather than the intent.
        updateSelectButton(false);
        SdCardCopyActivity.DataHolder.setData(selected);
        startActivity(new Intent(this, SdCardCopyActivity.class));
    }

    private void updateSelectButton(boolean selectionMode) {
        // In selection mode the button reads cancel, the exit button hides and the menu button
        // shows; outside it, the reverse. The adapter flag changes together with the views.
        btnSelect.setText(selectionMode ? R.string.cancel : R.string.select);
        mExit.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
        btnMenu.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        mAdapter.setSelectionEnabled(selectionMode);
    }

    /** Back closes the copy menu, then selection mode, then the screen. */
    @Override
    public void onBackPressed() {
        if (transferMenu.getVisibility() == View.VISIBLE) {
            transferMenu.setVisibility(View.GONE);
        } else if (mAdapter.isSelectionEnabled()) {
            updateSelectButton(false);
        } else {
            super.onBackPressed();
            // The slide transition applies only when the screen really closes.
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    @Override
    protected void onDestroy() {
        // Unsubscribes pending drive and folder requests, so their callbacks don't touch the views
        // after destroy.
        mRequests.clear();
        super.onDestroy();
    }

    private void showMessage(int message) {
        // A cancelable dialog whose single OK button only dismisses it.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(R.string.OK, null)
                .setCancelable(true)
                .show();
    }

    private void loading(boolean loading) {
        mLoadingContainer.setVisibility(loading ? View.VISIBLE : View.GONE);
        // The throbber image's background must be an AnimationDrawable, or this cast fails.
        AnimationDrawable throbber = (AnimationDrawable) mLoadingIcon.getBackground();
        if (loading) {
            throbber.start();
        } else {
            throbber.stop();
        }
    }
}
