/*
 * onCreate reads the device's IP address, admin flag and name from the intent and picks one of two
 * modes. In verify mode the name and confirm fields are hidden. Every text change runs
 * shoeboxNameChanged(), which enables Next. submit() builds one Rx chain: a configuration request
 * (new devices only), then a serial request, then a bind with the serial's productKey. A
 * successful bind triggers a storage-provider sync on an io thread, then the chain returns to the
 * main thread to finish or show an error. onDestroy drops the pending chain.
 */
package com.ixtevio.ui.main_menu.Activity.Shoeboxes;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSync;
import com.ixtevio.kwiltkit.domain.BindMediaConnectDevice;
import com.ixtevio.kwiltkit.domain.ShoeboxConfigPutBody;
import com.ixtevio.kwiltkit.domain.ShoeboxConfigService;
import com.ixtevio.kwiltkit.domain.ShoeboxSerialGetResponse;
import com.ixtevio.sample.R;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import timber.log.Timber;

/**
 * Last step of the legacy device setup. A new device (no admin yet) gets a name and an admin
 * password; for a device that has an admin, the user gives its admin password. The device is then
 * bound to the user's account. The result always carries "isCancel" (true when the user cancelled).
 */
public class ShoeboxSetupAccountActivity extends AppCompatActivity {

    @BindView(ly.kite.R.id.title)
    TextView mTitle;
    @BindView(R.id.detail)
    TextView mDetail;
    @BindView(R.id.shoeboxName)
    EditText mShoeboxName;
    @BindView(R.id.password)
    EditText mPassword;
    @BindView(R.id.confirmPassword)
    EditText mConfirmPassword;
    @BindView(R.id.nextButton)
    Button mNext;
    @BindView(R.id.cancelButton)
    Button mCancel;
    @BindView(com.ixtevio.kwiltkit.R.id.loading_overlay)
    RelativeLayout mLoadingContainer;
    @BindView(com.ixtevio.kwiltkit.R.id.throbber_img)
    ImageView mLoadingIcon;
    @BindView(R.id.txt_error_message)
    TextView mErrorMessage;

    /**
     * The device address from the intent; every configuration and serial request goes to it.
     */
    private String mIpAddress;
    /** True when the device already has an admin: only its password is asked. */
    private boolean mHasAdmin;
    /**
     * Held so that onDestroy can stop a submit that is still running; it stays null until Next is
     * first tapped.
     */
    private Subscription mSubmitSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shoebox_setup_account);
        ButterKnife.bind(this);

        // The extras use the key constants from ShoeboxDiscoveryActivity, so that screen's keys
        // must match the ones read here.
        mIpAddress = getIntent().getStringExtra(ShoeboxDiscoveryActivity.CURRENT_SHOEBOX_IP_ADDRESS);
        mHasAdmin = getIntent().getBooleanExtra(ShoeboxDiscoveryActivity.SHOEBOX_HAS_ADMIN, false);
        mShoeboxName.setText(getIntent().getStringExtra(ShoeboxDiscoveryActivity.CURRENT_SHOEBOX_NAME));
        if (mHasAdmin) {
            mTitle.setText(R.string.shoebox_setup_account_verify_title);
            mDetail.setText(R.string.shoebox_setup_account_verify_detail);
            mShoeboxName.setVisibility(View.GONE);
            mConfirmPassword.setVisibility(View.GONE);
        } else {
            mTitle.setText(R.string.shoebox_setup_account_title);
            mDetail.setText(R.string.shoebox_setup_account_detail);
        }
        // Hides the overlay and stops the throbber so the form starts idle.
        showLoading(false);
        // Sets Next's starting state from the fields as they are now, without waiting for a text
        // change.
        shoeboxNameChanged();
    }

    /** Enables Next once the fields are filled in, and clears the last error. */
    @OnTextChanged({R.id.shoeboxName, R.id.password, R.id.confirmPassword})
    public void shoeboxNameChanged() {
        mErrorMessage.setVisibility(View.GONE);
        // In verify mode only the password counts. Otherwise the trimmed name and the confirm
        // field must also be non-empty. For example, a name of "  " trims to length 0 and keeps
        // Next disabled.
        boolean filled = mPassword.getText().length() > 0
                && (mHasAdmin || (mShoeboxName.getText().toString().trim().length() > 0
                && mConfirmPassword.getText().length() > 0));
        mNext.setEnabled(filled);
    }

    @OnClick(R.id.nextButton)
    public void submit() {
        // The same trimmed name is sent both to the device configuration and to the bind call; in
        // verify mode it is the hidden field's text from the intent.
        String name = mShoeboxName.getText().toString().trim();
        String password = mPassword.getText().toString();
        // Only a new device gets a confirm check; on a mismatch the method returns before the
        // overlay is shown.
        if (!mHasAdmin && !password.equals(mConfirmPassword.getText().toString())) {
            showError(getString(R.string.password_do_not_match));
            return;
        }
        showLoading(true);
        // In verify mode the configuration step is replaced by a fixed true, so the chain goes
        // straight to the serial request.
        Observable<Boolean> configured = mHasAdmin ? Observable.just(true)
                : new ShoeboxConfigService().putShoeboxConfig(mIpAddress, new ShoeboxConfigPutBody(name, password));
        // A false result from configuration becomes an error, so it ends in the error handler with
        // the generic configure message rather than the bind messages.
        mSubmitSubscription = configured
                .flatMap(ok -> ok ? new ShoeboxConfigService().getShoeboxSerial(mIpAddress)
                        : Observable.<ShoeboxSerialGetResponse>error(new IllegalStateException("configuration refused")))
                .flatMap(serial -> new BindMediaConnectDevice(serial.productKey, name, password).executeWithErrorResponse())
                .observeOn(Schedulers.io())
                .doOnNext(error -> {
                    if (error == null) {
                        // Runs on an io thread, because observeOn(io) comes before this step, and
                        // only after a bind that returned no error.
                        RemoteDataSync.getInstance().syncStorageProviders();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(error -> {
                    // A null from the bind call means success; any other value is shown as an
                    // error that depends on the mode.
                    if (error == null) {
                        finishWithResult(false);
                    } else {
                        showError(mHasAdmin ? getString(R.string.setup_invalid_device_password)
                                : getString(R.string.setup_failed_bind_problem));
                    }
                }, e -> {
                    // Every failure in the chain ends here, including network errors and a refused
                    // configuration.
                    Timber.e(e, "submit():  Exception");
                    showError(getString(R.string.error_configure_shoebox));
                });
    }

    @OnClick(R.id.cancelButton)
    public void cancel() {
        // A cancel still returns RESULT_OK, so the caller must read "isCancel" to tell a cancel
        // from a finished setup.
        finishWithResult(true);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back always finishes through finishWithResult and the caller
        // always gets the extra.
        finishWithResult(true);
    }

    @Override
    protected void onDestroy() {
        // Unsubscribing stops the callbacks from touching views or finishing after destroy.
        if (mSubmitSubscription != null) {
            mSubmitSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    private void finishWithResult(boolean isCancel) {
        Intent intent = new Intent();
        intent.putExtra("isCancel", isCancel);
        // RESULT_OK is used for both outcomes; only the extra tells them apart.
        setResult(RESULT_OK, intent);
        finish();
    }

    private void showError(String message) {
        showLoading(false);
        mErrorMessage.setText(message);
        mErrorMessage.setVisibility(View.VISIBLE);
    }

    private void showLoading(boolean isShow) {
        mLoadingContainer.setVisibility(isShow ? View.VISIBLE : View.GONE);
        // The throbber's background must be an AnimationDrawable, or this cast throws.
        AnimationDrawable throbber = (AnimationDrawable) mLoadingIcon.getBackground();
        if (isShow) {
            throbber.start();
        } else {
            throbber.stop();
        }
    }
}
