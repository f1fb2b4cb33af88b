/*
 * Runs the sales onboarding step: an introduction with skip and follow buttons, then a sales
 * button that opens StepThreeSalesListActivity. onStart picks the first state. A "start" extra
 * jumps straight to the follow state after one second. Otherwise the intro is shown after one
 * second and the start event is enqueued, but only the first time. The follow button switches the
 * panels to the same state the "start" path reaches and logs its own event. Both skip buttons
 * allow printing and clear back to MainActivity; only the intro skip logs an event. Back presses
 * are ignored.
 */
package com.rallalin.ireappro.onboarding.step_three;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;

import com.rallalin.ireappro.MainActivity;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.utils.CustomerJourneyService;

import app.rest.BaseActivity;

public class StepThreeMainActivity extends BaseActivity implements View.OnClickListener {
    private iReapApplication app;
    private LinearLayout mainPanel;
    private LinearLayout introducePanel;
    private LinearLayout salesButton;
    private LinearLayout stepTwoPanel;
    private LinearLayout stepTwoMessage;
    /**
     * This flag only matters when there is no "start" extra. With the extra, the delayed follow
     * state is posted on every onStart whatever the flag holds.
     */
    private boolean introShown;


    @Override
    protected int getLayoutResId() {
        return R.layout.activity_step_three_main;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.sales) {
            Intent intent = new Intent(this, StepThreeSalesListActivity.class);
            // The sales list gets a boolean "navigation" extra set to true.
            intent.putExtra("navigation", true);
            startActivity(intent);
        }
        if (v.getId() == R.id.skip_from_introduce) {
            app.setPrintAllowed(true);
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The skip event is enqueued after MainActivity is started. It still uses this
            // activity as its context.
            startActivity(intent);

            Intent mainIntent = new Intent(this, CustomerJourneyService.class);
            mainIntent.putExtra("customer_journey_key", "cj_25_boarding_sales_skip");
            CustomerJourneyService.enqueueWork(this, mainIntent);
        }
        if (v.getId() == R.id.btn_follow_from_introduce) {
            // These five visibility calls match the delayed task in onStart's "start" branch, so
            // both paths end in the same layout.
            mainPanel.setVisibility(View.VISIBLE);
            stepTwoPanel.setVisibility(View.VISIBLE);
            salesButton.setVisibility(View.VISIBLE);
            introducePanel.setVisibility(View.GONE);
            stepTwoMessage.setVisibility(View.VISIBLE);

            Intent mainIntent = new Intent(this, CustomerJourneyService.class);
            mainIntent.putExtra("customer_journey_key", "cj_26_boarding_sales_follow");
            CustomerJourneyService.enqueueWork(this, mainIntent);
        }
        // This skip logs no journey event, unlike the intro skip above.
        if (v.getId() == R.id.skip_from_step_three_message) {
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
        // INVISIBLE hides the sales button but keeps its space in the layout, while the GONE
        // panels take no space.
        salesButton.setVisibility(View.INVISIBLE);
        introducePanel.setVisibility(View.GONE);
        stepTwoMessage.setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Bundle extras = getIntent().getExtras();
        // getExtras() is null when the intent carries no extras, hence the null check before
        // containsKey.
        if (extras != null && extras.containsKey("start")) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mainPanel.setVisibility(View.VISIBLE);
                    stepTwoPanel.setVisibility(View.VISIBLE);
                    salesButton.setVisibility(View.VISIBLE);
                    introducePanel.setVisibility(View.GONE);
                    stepTwoMessage.setVisibility(View.VISIBLE);
                }
            }, 1000);

        } else if (!introShown) {
            // onStart also runs on return from the sales list. The intro is shown and the start
            // event logged only on the first start of this screen.
            introShown = true;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mainPanel.setVisibility(View.VISIBLE);
                    stepTwoPanel.setVisibility(View.VISIBLE);
                    salesButton.setVisibility(View.INVISIBLE);
                    introducePanel.setVisibility(View.VISIBLE);
                    stepTwoMessage.setVisibility(View.GONE);
                }
            }, 1000);

            // Sits in the same branch as the intro reveal, so the start event is tied to the first
            // start without a "start" extra.
            Intent mainIntent = new Intent(this, CustomerJourneyService.class);
            mainIntent.putExtra("customer_journey_key", "cj_24_boarding_sales_start");
            CustomerJourneyService.enqueueWork(this, mainIntent);
        }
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
        salesButton = (LinearLayout) findViewById(R.id.sales);

        findViewById(R.id.skip_from_introduce).setOnClickListener(this);
        findViewById(R.id.btn_follow_from_introduce).setOnClickListener(this);
        findViewById(R.id.skip_from_step_three_message).setOnClickListener(this);
        salesButton.setOnClickListener(this);

        // onCreate hides introducePanel again right after this call, so the intro only shows once
        // the delayed task in onStart runs.
        introducePanel.setVisibility(View.VISIBLE);
        stepTwoMessage.setVisibility(View.GONE);
    }
}
