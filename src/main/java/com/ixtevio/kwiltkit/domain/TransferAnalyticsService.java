/*
 * Sends TransferAnalytics records to the server through ShoeboxService, which is built once from
 * RetrofitHelper's Retrofit inside a lazily created singleton. The observablySend methods only
 * return the request Observable. sendTransferAnalytics subscribes on the io scheduler and does not
 * wait for the result. A shared counter tracks failed sends: each record carries the current
 * count, a failure adds one, and a success subtracts the count that record reported. getUserId
 * supplies the user ID when the caller does not, trying the session account, then the Lifecycle
 * value, then DEFAULT_USERID.
 */
package com.ixtevio.kwiltkit.domain;

import android.text.TextUtils;

import com.ixtevio.kwiltkit.lifecycle.Lifecycle;
import com.ixtevio.kwiltkit.session.Account;
import com.ixtevio.kwiltkit.session.SessionManager;

import java.util.concurrent.atomic.AtomicInteger;

import retrofit2.Retrofit;

import rx.Observable;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class TransferAnalyticsService
{
    /**
     * The serial the one-argument sendTransferAnalytics sends; the observable one-argument variant
     * passes null instead.
     */
    public static final String UNKNOWN_SERIAL = "AAAA-AAAA-AAAA-AAAA";
    public static final String DEFAULT_SERIAL = "AAAA-AAAA-AAAA-AAAA";
    /**
     * Returned by getUserId when neither the session account nor Lifecycle gives a non-empty ID.
     */
    public static final String DEFAULT_USERID = "110462";

    private static TransferAnalyticsService instance;
    private static final Object singletonSyncHandle = new Object();

    private Retrofit retrofit;
    private ShoeboxService shoeboxService;
    /**
     * Shared by every send. It is atomic because the success and failure callbacks run on io
     * scheduler threads.
     */
    private AtomicInteger analyticsFailureCount = new AtomicInteger(0);

    private TransferAnalyticsService()
    {
        retrofit = RetrofitHelper.getRetrofit();
        shoeboxService = retrofit.create(ShoeboxService.class);
    }

    public static TransferAnalyticsService getInstance()
    {
        // The check and the creation happen under one lock, so concurrent first calls still build
        // only one instance.
        synchronized (singletonSyncHandle)
        {
            if (null == instance)
                instance = new TransferAnalyticsService();
        }

        return instance;
    }

    public Observable<Void> observablySendTransferAnalytics(String serial, String userId, TransferAnalytics transferAnalytics)
    {
        // The request is not made until something subscribes; the sendTransferAnalytics methods
        // are the ones that subscribe.
        return shoeboxService.sendTransferAnalytics(serial, userId, transferAnalytics);
    }

    public Observable<Void> observablySendTransferAnalytics(String serial, TransferAnalytics transferAnalytics)
    {
        return observablySendTransferAnalytics(serial, getUserId(), transferAnalytics);
    }

    public Observable<Void> observablySendTransferAnalytics(TransferAnalytics transferAnalytics)
    {
        return observablySendTransferAnalytics(null, getUserId(), transferAnalytics);
    }

    public void sendTransferAnalytics(final TransferAnalytics transferAnalytics, final String userId, final String serial) {
        try {
            //////////////////////////////////////////////////////////////////////////////
            // Fill in any fields we need for accurate reporting before sending.

            // Include aggregate analytics failure count property.
            final int analysticsFailureCountCurrent = analyticsFailureCount.get();
            // This snapshot is also the amount the success callback subtracts later, so the count
            // a record carries and the amount removed on success match. A count of zero becomes
            // null, so the field stays unset.
            if (analysticsFailureCountCurrent > 0) {
                transferAnalytics.setLostAnalyticsCount(analysticsFailureCountCurrent);
            } else {
                transferAnalytics.setLostAnalyticsCount(null);
            }

            //////////////////////////////////////////////////////////////////////////////
            // Send analytics and then decide what to do depending on whether it succeeded
            // or failed.

            observablySendTransferAnalytics(serial, userId, transferAnalytics)
                .subscribeOn(Schedulers.io())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void voidobj) {
                        // A success removes the failures it reported. For example, after three failed
                        // sends the next record carries 3, and if it gets through the count drops by 3.
                        int current;
                        // A compare-and-set loop is used instead of addAndGet so the count never
                        // drops below zero. If the count is 3 and two sends that both carried 3
                        // succeed, the first takes it to 0 and the second computes max(0, -3),
                        // which is also 0.
                        do {
                            current = analyticsFailureCount.get();
                        } while (!analyticsFailureCount.compareAndSet(current,
                            Math.max(0, current - analysticsFailureCountCurrent)));
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Each failure adds one and the record is dropped, with no retry here. The
                        // next record sent carries the larger count.
                        analyticsFailureCount.incrementAndGet();
                        Timber.e(throwable, "sendTransferAnalytics failed for: UserID=%s, Serial=%s, Hash=%d, %s",
                            userId,
                            serial,
                            transferAnalytics.hashCode(),
                            transferAnalytics);
                    }
                });
        } catch (Exception ex) {
            Timber.e(ex, "sendTransferAnalytics():  Unexpected exception sending analytics.");
        }
    }

    public void sendTransferAnalytics(final TransferAnalytics transferAnalytics, final String serial) {
        sendTransferAnalytics(transferAnalytics, getUserId(), serial);
    }

    public void sendTransferAnalytics(final TransferAnalytics transferAnalytics) {
        sendTransferAnalytics(transferAnalytics, getUserId(), UNKNOWN_SERIAL);
    }

    private String getUserId()
    {
        String retval = DEFAULT_USERID;

        try {

            Account account = SessionManager.getInstance().getAccount();
            // A null account is treated the same as an empty ID, so both fall through to the
            // Lifecycle value.
            String accountId = ((null != account) ? account.getUserId() : "");
            if (TextUtils.isEmpty(accountId)) {
                // No account user ID yet; fall back to the account ID saved by the lifecycle.
                accountId = Lifecycle.getInstance().getAccountId();

            }

            // TextUtils.isEmpty already returns true for null, so either check rejects a missing
            // Lifecycle ID.
            if (null != accountId && !TextUtils.isEmpty(accountId)) {
                retval = accountId;
            } else {
                Timber.i("getUserId():  Using default user ID");
            }
        } catch (Exception ex) {
            Timber.e(ex, "getUserId():  Unexpected exception getting user ID.  Returning default.");
        }

        return retval;
    }
}
