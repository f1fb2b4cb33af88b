/*
 * Shows one line of text, built from the registration_info_email string with the "email" intent
 * extra filled in, and a button that opens the login screen.
 */
package com.rallalin.ireappro.registration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.rallalin.ireappro.LoginActivity;
import com.rallalin.ireappro.R;

/**
 * Last page of the company sign-up: tells where the confirmation e-mail went (extra "email") and
 * goes on to the login.
 */
public class RegistrationInfoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_info);
        ((TextView) findViewById(R.id.text_registration_info)).setText(
                getString(R.string.registration_info_email, getIntent().getStringExtra("email")));
        findViewById(R.id.button_registration_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(RegistrationInfoActivity.this, LoginActivity.class));
                // Finishing here drops this page from the back stack, so Back from the login
                // screen does not come back to the sign-up message.
                finish();
            }
        });
    }
}
