package com.ixtevio.ui.login;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.ixtevio.ui.main_menu.Activity.Shoeboxes.ShoeboxFirstStepActivity;

/**
 * Entry of the legacy device setup: opens its first step and closes itself.
 */
public class SetupWizardActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, ShoeboxFirstStepActivity.class));
        finish();
    }
}
