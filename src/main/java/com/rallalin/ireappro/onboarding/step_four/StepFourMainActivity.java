/*
 * Runs the last onboarding step, which offers a link to the web admin login or a skip back to the
 * main screen, and reports the visitor's choices as customer journey events. onCreate binds the
 * views and shows only the main panel. Each onStart posts a task that, after one second, marks
 * "already_display_website" in the default preferences and reveals all three panels; the start
 * event is enqueued only once per instance. The skip button allows printing and clears back to
 * MainActivity, while the accept button opens the browser and keeps this screen open. Back presses
 * are ignored.
 */
package com.rallalin.ireappro.onboarding.step_four;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;

import com.rallalin.ireappro.MainActivity;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.utils.CustomerJourneyService;

import app.rest.BaseActivity;

public class StepFourMainActivity extends BaseActivity implements View.OnClickListener {
    private iReapApplication app;
    private LinearLayout mainPanel;
    private LinearLayout webAdminPanel;
    private LinearLayout stepTwoPanel;
    /**
     * Set by the first onStart so later starts do not enqueue the start event again. Nothing saves
     * it, so a recreated activity starts with false and logs the event once more.
     */
    private boolean startLogged;


    @Override
    protected int getLayoutResId() {
        return R.layout.activity_step_four_main;
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.skip_from_step_three_message_continue_webadmin) {
            // Every onboarding skip handler calls setPrintAllowed(true) before going to
            // MainActivity.
            app.setPrintAllowed(true);
            Intent mainIntent = new Intent(this, CustomerJourneyService.class);
            mainIntent.putExtra("customer_journey_key", "cj_34_boarding_web_admin_skip");
            CustomerJourneyService.enqueueWork(this, mainIntent);

            Intent intent = new Intent(this, MainActivity.class);
            // With CLEAR_TOP, if MainActivity is already in the task, the activities above it,
            // this one included, are closed rather than a second copy being stacked on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        if (v.getId() == R.id.accept_from_step_three_message_continue_webadmin) {
            Intent mainIntent = new Intent(this, CustomerJourneyService.class);
            mainIntent.putExtra("customer_journey_key", "cj_35_boarding_web_admin_follow");
            CustomerJourneyService.enqueueWork(this, mainIntent);

            // This screen is not finished, so coming back from the browser runs onStart again: the
            // delayed reveal repeats, but the start event does not.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://webadmin.example/login"));
            startActivity(i);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews assigns the panel fields, so it must run before the visibility calls below or
        // they would hit null fields.
        initViews();

        app = (iReapApplication) getApplication();

        mainPanel.setVisibility(View.VISIBLE);
        stepTwoPanel.setVisibility(View.GONE);

        webAdminPanel.setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The task is posted again on every onStart and is not cancelled in onStop, so it can run
        // after the screen has gone to the background.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(StepFourMainActivity.this);
                SharedPreferences.Editor editor = pref.edit();
                // This is the only write of this flag here. It goes from false to true once and is
                // never reset.
                boolean sentData = pref.getBoolean("already_display_website", false);
                if (!sentData) {
                    editor.putBoolean("already_display_website", true).apply();
                }

                mainPanel.setVisibility(View.VISIBLE);
                stepTwoPanel.setVisibility(View.VISIBLE);
                webAdminPanel.setVisibility(View.VISIBLE);
            }
        }, 1000);

        // onStart runs on every return to the foreground, so the start event is enqueued only on
        // the first start of this screen.
        if (startLogged) {
            return;
        }
        startLogged = true;
        Intent mainIntent = new Intent(this, CustomerJourneyService.class);
        mainIntent.putExtra("customer_journey_key", "cj_33_boarding_web_admin_start");
        CustomerJourneyService.enqueueWork(this, mainIntent);
    }

    @Override
    public void onBackPressed() {
        // disallow back press
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    void initViews() {
        mainPanel = (LinearLayout) findViewById(R.id.layout_main_activity_panel);
        stepTwoPanel = findViewById(R.id.layout_step_two_panel);
        webAdminPanel = (LinearLayout) findViewById(R.id.step_four_show_webadmin);

        findViewById(R.id.skip_from_step_three_message_continue_webadmin).setOnClickListener(this);
        findViewById(R.id.accept_from_step_three_message_continue_webadmin).setOnClickListener(this);
        // onCreate sets this panel to GONE again, and it stays hidden until the delayed task in
        // onStart reveals it.
        webAdminPanel.setVisibility(View.GONE);
    }
}
