/*
 * Runs the product onboarding step. It greets the logged-in user by a name taken from their email,
 * then offers an introduction with skip and follow buttons. Following reveals a master data button
 * that opens StepTwoMasterActivity. The first onStart shows the intro after a one-second delay and
 * enqueues the start event. introShown stops later starts, such as returning from the master data
 * screen, from showing the intro again. Both skip buttons allow printing and clear back to
 * MainActivity; only the intro skip logs an event. Back presses are ignored.
 */
package com.rallalin.ireappro.onboarding.step_two;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallalin.ireappro.MainActivity;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.utils.CustomerJourneyService;

import app.rest.BaseActivity;

public class StepTwoMainActivity extends BaseActivity implements View.OnClickListener {
    private iReapApplication app;
    private LinearLayout mainPanel;
    private LinearLayout introducePanel;
    private LinearLayout masterDataButton;
    private LinearLayout stepTwoPanel;
    private LinearLayout stepTwoMessage;
    private TextView nameLabel;
    /**
     * Set on the first onStart. Nothing saves it, so a recreated activity shows the intro and logs
     * the start event again.
     */
    private boolean introShown;


    @Override
    protected int getLayoutResId() {
        return R.layout.activity_step_two_main;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_master_data) {
            // Unlike the sales step, this screen is started with no extras.
            startActivity(new Intent(this, StepTwoMasterActivity.class));
        }
        if (v.getId() == R.id.skip_from_introduce) {
            app.setPrintAllowed(true);
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            // This skip is the only one in this class that enqueues an event. The skip from the
            // step two message at the bottom of onClick does not.
            Intent mainIntent = new Intent(this, CustomerJourneyService.class);
            mainIntent.putExtra("customer_journey_key", "cj_21_boarding_product_skip");
            CustomerJourneyService.enqueueWork(this, mainIntent);
        }
        if (v.getId() == R.id.btn_follow_from_introduce) {
            mainPanel.setVisibility(View.VISIBLE);
            stepTwoPanel.setVisibility(View.VISIBLE);
            masterDataButton.setVisibility(View.VISIBLE);
            introducePanel.setVisibility(View.GONE);
            stepTwoMessage.setVisibility(View.VISIBLE);

            Intent mainIntent = new Intent(this, CustomerJourneyService.class);
            mainIntent.putExtra("customer_journey_key", "cj_22_boarding_product_follow");
            CustomerJourneyService.enqueueWork(this, mainIntent);
        }
        if (v.getId() == R.id.skip_from_step_two_message) {
            app.setPrintAllowed(true);
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();

        app = (iReapApplication) getApplication();

        mainPanel.setVisibility(View.VISIBLE);
        stepTwoPanel.setVisibility(View.GONE);
        // INVISIBLE keeps the button's space in the layout while it is hidden.
        masterDataButton.setVisibility(View.INVISIBLE);
        introducePanel.setVisibility(View.GONE);
        stepTwoMessage.setVisibility(View.GONE);

        // The name is the part of the email before the first "@". If there is no "@", it is the
        // whole email. This needs the logged-in user and its email to be non-null.
        String userName = app.getLoggedInUser().getEmail().split("@")[0];

        // Names are cut to 10 characters. For example, "abcdefghijkl@host" gives "abcdefghij",
        // while "abc@host" stays "abc".
        if (userName.length() > 10) {
            userName = userName.substring(0, 10);
        }

        // The shortened name fills the placeholder of the step_two_main_text_introduce format
        // string.
        nameLabel.setText(getResources().getString(R.string.step_two_main_text_introduce, userName));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // onStart also runs on return from the master data screen. The intro is shown and the
        // start event logged only on the first start of this screen.
        if (introShown) {
            return;
        }
        introShown = true;
        // The delayed task is not cancelled in onStop, so it may run after the screen has gone to
        // the background.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mainPanel.setVisibility(View.VISIBLE);
                stepTwoPanel.setVisibility(View.VISIBLE);
                masterDataButton.setVisibility(View.INVISIBLE);
                introducePanel.setVisibility(View.VISIBLE);
                stepTwoMessage.setVisibility(View.GONE);
            }
        }, 1000);

        Intent mainIntent = new Intent(this, CustomerJourneyService.class);
        mainIntent.putExtra("customer_journey_key", "cj_20_boarding_product_start");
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
        introducePanel = (LinearLayout) findViewById(R.id.introduce_message);
        stepTwoMessage = findViewById(R.id.step_two_main_message);
        masterDataButton = (LinearLayout) findViewById(R.id.button_master_data);

        nameLabel = (TextView) findViewById(R.id.nameText);

        findViewById(R.id.skip_from_introduce).setOnClickListener(this);
        findViewById(R.id.btn_follow_from_introduce).setOnClickListener(this);
        findViewById(R.id.skip_from_step_two_message).setOnClickListener(this);
        masterDataButton.setOnClickListener(this);

        // onCreate overrides both of these visibilities right after this call, hiding the intro
        // until the delayed task in onStart shows it.
        introducePanel.setVisibility(View.VISIBLE);
        stepTwoMessage.setVisibility(View.GONE);
    }
}
