package com.ixtevio.ui.login;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixtevio.kwiltkit.kwiltserver.accounts.ForgotPasswordOperation;
import com.ixtevio.kwiltkit.lifecycle.Lifecycle;
import com.ixtevio.sample.R;

/**
 * Forgot password: sends a password reset request for the e-mail address (prefilled from the
 * "email" extra); the server mails the link for choosing a new password. Shows the outcome.
 */
public class ResetPasswordActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        EditText email = findViewById(R.id.reset_email);
        Button send = findViewById(R.id.reset_send);
        TextView message = findViewById(R.id.reset_message);
        email.setText(getIntent().getStringExtra("email"));
        send.setOnClickListener(v -> {
            String address = email.getText().toString().trim();
            if (!Lifecycle.isValidEmail(address)) {
                message.setText(R.string.reset_password_email_invalid);
                return;
            }
            send.setEnabled(false);
            new ForgotPasswordOperation(address, error -> {
                send.setEnabled(true);
                message.setText(error == null ? getString(R.string.reset_password_sent) : error.message);
            }).execute();
        });
    }
}
