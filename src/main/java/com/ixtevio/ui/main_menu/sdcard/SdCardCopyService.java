package com.ixtevio.ui.main_menu.sdcard;

import com.ixtevio.kwiltkit.domain.FileId;
import com.ixtevio.kwiltkit.domain.RetrofitHelper;
import com.ixtevio.kwiltkit.domain.SdCardCopyCancelResponse;
import com.ixtevio.kwiltkit.domain.SdCardCopyRequest;
import com.ixtevio.kwiltkit.domain.SdCardCopyStatusResponse;
import com.ixtevio.kwiltkit.domain.SdCardDeleteResponse;
import com.ixtevio.kwiltkit.domain.ShoeboxFileData;
import com.ixtevio.kwiltkit.domain.ShoeboxService;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServer;
import com.ixtevio.kwiltkit.kwiltserver.providers.StorageProviderSession;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

import timber.log.Timber;

/**
 * Copies files from the device's SD card to one of its drives and deletes SD card files, through the
 * device's HTTP API. A copy runs one file at a time: each file is started with a copy request and
 * its status is polled until it completes. The job is kept in a CopyHolder, so an interrupted copy
 * can be resumed; progress and completion are published on the static subjects for the copy screen.
 */
public class SdCardCopyService {

    /** Interval between two status requests of a running copy or delete. */
    private static final long STATUS_POLL_MILLISECONDS = 1000;

    /** Set by the copy screen when the user cancels; the copy stops before its next file. */
    public static volatile boolean cancelCopy = false;

    /** Overall progress of the running copy in percent; -1 while no copy runs. */
    public static final BehaviorSubject<Float> overallCopyProgress = BehaviorSubject.create(-1f);

    /** Emits true when a copy has gone through all of its files (not after a cancel). */
    public static final PublishSubject<Boolean> copyCompleted = PublishSubject.create();

    /** Copy id the device gave the file being copied now, or null. */
    private static volatile String currentCopyId;

    public static String getCurrentCopyId() {
        return currentCopyId;
    }

    /**
     * Starts copying the files to the upload dir of the chosen drive, into the backup folder
     * (the copy date). The job is stored in the holder first.
     */
    public void sdCardCopyTemp(StorageProviderSession session, List<ShoeboxFileData> files, String customUploadDir, String backupFolder, CopyHolder holder) {
        holder.setInitialSize(files.size());
        holder.setSession(session);
        holder.setCustom_upload_dir(customUploadDir);
        holder.setCustom_backup_dir(backupFolder);
        holder.setShoeboxFileDatas(files);
        sdCardCopyTemp(holder);
    }

    /**
     * Copies the files still left in the holder, with its session and folders (resumes a copy).
     */
    public void sdCardCopyTemp(CopyHolder holder) {
        cancelCopy = false;
        StorageProviderSession session = holder.getSession();
        List<ShoeboxFileData> files = new ArrayList<>(holder.getShoeboxFileDatas());
        int total = Math.max(holder.getInitialSize(), files.size());
        ShoeboxService shoeboxService = createService(session);
        overallCopyProgress.onNext(progress(total, files.size(), 0));
        @SuppressWarnings("unchecked")
        Observable<Boolean> copies = Observable.from(files)
                .concatMap(new SdCardCopyTempFunction(this, files, holder.getCustom_upload_dir(), holder.getCustom_backup_dir(), shoeboxService, session, holder, total));
        copies.subscribeOn(Schedulers.io())
                .subscribe(o -> {
                }, e -> {
                    Timber.e(e, "sdCardCopyTemp():  Exception");
                    finishCopy(holder);
                }, () -> finishCopy(holder));
    }

    /**
     * Copies one file: starts the copy, follows its status, then records the file as done (to be
     * offered for deletion) or skipped. Emits whether the file was copied.
     */
    Observable<Boolean> copyFile(List files, String customUploadDir, String backupFolder, ShoeboxService shoeboxService, StorageProviderSession session, CopyHolder holder, int total, ShoeboxFileData item) {
        if (cancelCopy) {
            return Observable.empty();
        }
        SdCardCopyRequest request = buildRequest(Collections.singletonList(item));
        request.setCustomUploadDir(customUploadDir);
        request.setBackupFolder(backupFolder);
        return shoeboxService.sdCardCopy(session.getRefreshToken(), request)
                .switchMap(r -> {
                    if (!r.isSuccess()) {
                        return Observable.just(false);
                    }
                    if (r.isComplete() || r.getCopyStateId() == null) {
                        return Observable.just(r.isComplete() && isEmpty(r.getErrors()));
                    }
                    currentCopyId = r.getCopyStateId();
                    return pollStatus(shoeboxService.sdCardCopyStatus(session.getRefreshToken(), r.getCopyStateId()),
                            s -> overallCopyProgress.onNext(progress(total, holder.getShoeboxFileDatas().size(), s.getPercentTotal())));
                })
                .onErrorReturn(e -> {
                    Timber.e(e, "sdCardCopy():  Exception");
                    return false;
                })
                .doOnNext(copied -> {
                    currentCopyId = null;
                    if (cancelCopy) {
                        return;
                    }
                    holder.removeItem(item);
                    if (copied) {
                        holder.addItemToDelete(item);
                    } else {
                        holder.incrementSkipped();
                    }
                    overallCopyProgress.onNext(progress(total, holder.getShoeboxFileDatas().size(), 0));
                });
    }

    /** Deletes the files from the SD card. */
    public Observable<SdCardDeleteResponse> sdCardDelete(StorageProviderSession session, List<ShoeboxFileData> files) {
        SdCardCopyRequest request = buildRequest(files);
        request.setAction("delete");
        return createService(session).sdCardDelete(session.getRefreshToken(), request);
    }

    /** Cancels the copy with this id on the device. */
    public Observable<SdCardCopyCancelResponse> sdCardCopyCancel(StorageProviderSession session, String copyId) {
        return createService(session).sdCardCopyCancel(session.getRefreshToken(), copyId);
    }

    /**
     * Follows a pending delete until the device reports it complete. Emits true once if it
     * completed without errors, false otherwise.
     */
    public static Observable<Boolean> watchForSdDeleteStatus(StorageProviderSession session, String deleteId) {
        return pollStatus(createService(session).sdCardDeleteStatus(session.getRefreshToken(), deleteId), s -> {
        }, false);
    }

    /**
     * Repeats the status request until it fails, completes or the copy is cancelled; emits whether
     * it completed without errors.
     */
    private static Observable<Boolean> pollStatus(Observable<SdCardCopyStatusResponse> status, Action1<SdCardCopyStatusResponse> onStatus) {
        return pollStatus(status, onStatus, true);
    }

    /** As above; the cancel flag only ends the polling when stopOnCancel is set. */
    private static Observable<Boolean> pollStatus(Observable<SdCardCopyStatusResponse> status, Action1<SdCardCopyStatusResponse> onStatus, boolean stopOnCancel) {
        return Observable.interval(STATUS_POLL_MILLISECONDS, TimeUnit.MILLISECONDS)
                .concatMap(t -> status)
                .doOnNext(s -> {
                    if (s.isSuccess()) {
                        onStatus.call(s);
                    }
                })
                .takeFirst(s -> !s.isSuccess() || s.isComplete() || (stopOnCancel && cancelCopy))
                .map(s -> s.isSuccess() && s.isComplete() && isEmpty(s.getErrors()));
    }

    private void finishCopy(CopyHolder holder) {
        currentCopyId = null;
        holder.complete();
        overallCopyProgress.onNext(-1f);
        if (!cancelCopy) {
            copyCompleted.onNext(true);
        }
    }

    /** The request naming the files, with the session cookie the device checks. */
    private static SdCardCopyRequest buildRequest(List<ShoeboxFileData> files) {
        SdCardCopyRequest request = new SdCardCopyRequest();
        List<FileId> fileIds = new ArrayList<>(files.size());
        for (ShoeboxFileData file : files) {
            fileIds.add(new FileId(file.getId(), false, file.getMimeType()));
        }
        request.setFileIds(fileIds);
        List<SdCardCopyRequest.Cookie> cookies = new ArrayList<>();
        for (HttpCookie cookie : KwiltServer.getActiveServer().getCookieStore().getCookies()) {
            if (cookie.getName().equals("HIPPLAYCSID")) {
                cookies.add(request.new Cookie(cookie.getName(), cookie.getValue()));
                break;
            }
        }
        request.setCookies(cookies);
        return request;
    }

    private static ShoeboxService createService(StorageProviderSession session) {
        String url;
        if (session.getScheme().equalsIgnoreCase("https") && session.getPort() == 443) {
            url = String.format("%s://%s/", session.getScheme(), session.getHost());
        } else {
            url = String.format("%s://%s:%s/", session.getScheme(), session.getHost(), session.getPort());
        }
        return new Retrofit.Builder()
                .client(RetrofitHelper.getOkHttpClient())
                .baseUrl(url)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ShoeboxService.class);
    }

    /** Percent of the files done, counting the file being copied with its own percentage. */
    private static float progress(int total, int left, float percentCurrent) {
        return total == 0 ? 100f : (total - left + percentCurrent / 100f) * 100f / total;
    }

    private static boolean isEmpty(List<String> errors) {
        return errors == null || errors.isEmpty();
    }
}
