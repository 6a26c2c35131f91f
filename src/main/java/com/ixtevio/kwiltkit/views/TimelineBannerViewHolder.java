/*
 * Timeline banner with a fixed title, a background image and a subtitle that counts
 * storage-provider photos taken on today's month and day in any year. shouldDisplayBanner runs the
 * same Realm query synchronously to decide whether the banner appears. The constructor builds the
 * subtitle asynchronously on its own looper thread and sets it on the main thread.
 */
package com.ixtevio.kwiltkit.views;

import android.graphics.Color;
import android.os.HandlerThread;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtevio.kwiltkit.R;
import com.ixtevio.kwiltkit.domain.GetTimelineIndexItems;
import com.ixtevio.kwiltkit.domain.QueryParameters;
import com.ixtevio.kwiltkit.index.IndexItem;
import com.ixtevio.kwiltkit.lifecycle.Lifecycle;
import com.ixtevio.kwiltkit.util.NewAndroidAPI;
import com.ixtevio.kwiltkit.views.styles.ColorSchemeManager;

import io.realm.Realm;
import io.realm.RealmResults;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import rx.Emitter;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;

class TimelineBannerViewHolder extends BannerViewHolder {

    /**
     * Days either side of today to include; 0 makes between(day - RANGE, day + RANGE) match today
     * only, e.g. day 14 gives 14..14.
     */
    private static final int RANGE = 0;
    private TextView subtitleText;


    TimelineBannerViewHolder(View itemView, final int filterType, final ItemSelectionListener itemSelectionListener) {
        super(itemView, filterType, itemSelectionListener);

        ColorSchemeManager.INSTANCE.getCurrentScheme(itemView.getContext()).getMainColor();

        ImageView backgroundImage = (ImageView) itemView.findViewById(R.id.drawee_banner_background);
        TextView title = (TextView) itemView.findViewById(R.id.title);
        subtitleText = (TextView) itemView.findViewById(R.id.subtitle);

        title.setText(R.string.timeline_banner_title);
        title.setTextColor(Color.WHITE);

        subtitleText.setTextColor(Color.WHITE);
        buildSubtitleText();

        backgroundImage.setImageResource(R.drawable.timeline_banner_bkg);
    }

    /**
     * Calendar.MONTH is zero-based, so January is compared as 0 against the stored month field.
     * Realm.init runs first so the default instance can be opened here, and finally closes the
     * Realm even if the query throws.
     */
    static boolean shouldDisplayBanner() {
        Calendar currentDate = new GregorianCalendar();
        Integer month = currentDate.get(Calendar.MONTH);
        Integer day = currentDate.get(Calendar.DAY_OF_MONTH);
        Realm.init(Lifecycle.getInstance().getApplicationContext());
        Realm realm = Realm.getDefaultInstance();
        try {
            return realm
                    .where(IndexItem.class)
                    .in("mediaSourceId", QueryParameters.getStorageProviderIds())
                    .equalTo("month", month)
                    .between("day", day - RANGE, day + RANGE).count() != 0;
        } finally {
            realm.close();
        }
    }

    /**
     * Realm auto-refresh needs a Looper, so the query runs on a fresh HandlerThread, which is
     * started here and quit once the stream terminates.
     */
    private void buildSubtitleText() {
        final HandlerThread thread = new HandlerThread("backgroundThreadSubtitle");
        if (!thread.isAlive()) {
            thread.start();
        }
        Observable.create(new Action1<Emitter<String>>() {
            @Override
            public void call(Emitter<String> stringEmitter) {
                Realm realm = Realm.getDefaultInstance();
                realm.setAutoRefresh(true);
                Calendar calendar = new GregorianCalendar();
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                RealmResults<IndexItem> todayPhotos = realm.where(IndexItem.class)
                        .in("mediaSourceId", QueryParameters.getStorageProviderIds())
                        .equalTo("month", month)
                        .between("day", day - RANGE, day + RANGE)
                        .findAll();
                // With no matches nothing is emitted and the subtitle keeps its current text.
                if (todayPhotos.size() > 0) {
                    // minDate on recentTime gives the oldest match, and its year starts the
                    // sentence.
                    calendar.setTime(todayPhotos.minDate("recentTime"));
                    int earliestYear = calendar.get(Calendar.YEAR);
                    // getMonths() is zero-based like Calendar.MONTH, so month indexes it directly.
                    String monthName = DateFormatSymbols.getInstance(Locale.getDefault()).getMonths()[month];
                    // The day's ordinal suffix from GetTimelineIndexItems.SUFFIXES, indexed by day
                    // of month, is wrapped in tiny superscript HTML.
                    String formattedDay = String.valueOf(day) +
                            String.format("<sup><small><small><small>%s<small><small><small></sup>", GetTimelineIndexItems.SUFFIXES[day]);
                    // One match reads "1 photo" and any other count reads "photos"; the <br> and
                    // other tags are rendered by fromHtml on the main thread.
                    String subtitle = String.format("Since %s, you’ve taken<br>%s photo%s on %s",
                            earliestYear,
                            todayPhotos.size(),
                            todayPhotos.size() == 1 ? "" : "s",
                            monthName + " " + formattedDay
                            );
                    stringEmitter.onNext(subtitle);
                }
                // Closed before completing, so the Realm is released on the thread that opened it.
                realm.close();
                stringEmitter.onCompleted();
            }
        }, Emitter.BackpressureMode.BUFFER)
                .subscribeOn(AndroidSchedulers.from(thread.getLooper()))
                .doAfterTerminate(new Action0() {
                    @Override
                    public void call() {
                        thread.quit();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String subtitle) {
                        subtitleText.setText(NewAndroidAPI.fromHtml(subtitle));
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        Log.e("SubtitleText", "", e);
                    }
                });
    }


}
