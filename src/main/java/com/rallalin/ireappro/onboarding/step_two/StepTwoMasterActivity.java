/*
 * Shows the step-two onboarding screen with most panels hidden, reveals them a second later, and
 * lets the user either open the article list or skip to the main screen. onCreate sets the
 * starting visibility, onStart schedules the reveal, and onClick routes the two tappable views.
 */
package com.rallalin.ireappro.onboarding.step_two;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.rallalin.ireappro.MainActivity;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;

import app.rest.BaseActivity;

public class StepTwoMasterActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout stepTwoMessagePanel, mainActivityPanel, stepTwoPanel, articlePanel;
    private iReapApplication app;
    private FrameLayout appBarLayout, backNavLayout;


    /**
     * Must run before the visibility calls in onCreate, since each panel field stays null until it
     * is looked up here.
     */
    void initViews() {
        mainActivityPanel = findViewById(R.id.layout_main_activity_panel);
        stepTwoPanel = findViewById(R.id.layout_step_two_panel);
        stepTwoMessagePanel = findViewById(R.id.step_two_main_message);
        articlePanel = findViewById(R.id.article);
        findViewById(R.id.skip_from_step_two_message).setOnClickListener(this);
        articlePanel.setOnClickListener(this);
        appBarLayout = findViewById(R.id.layout_app_bar);
        backNavLayout = findViewById(R.id.layout_back_nav);

    }
    @Override
    public void onClick(View v) {

        if(v.getId() == R.id.article) {
            Intent intent = new Intent(this, StepTwoArticleListActivity.class);
            startActivity(intent);
        }

        if(v.getId() == R.id.skip_from_step_two_message) {
            // Enables printing on the application before leaving onboarding; CLEAR_TOP drops any
            // activities above an existing MainActivity so the user lands on it.
            app.setPrintAllowed(true);
            Intent toMainActivity = new Intent(this, MainActivity.class);
            toMainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(toMainActivity);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_step_two_master;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        app = (iReapApplication) getApplication();


        mainActivityPanel.setVisibility(View.VISIBLE);
        stepTwoPanel.setVisibility(View.GONE);
        // INVISIBLE rather than GONE, so the article panel keeps its space in the layout while
        // hidden.
        articlePanel.setVisibility(View.INVISIBLE);
        stepTwoMessagePanel.setVisibility(View.GONE);

    }

    @Override
    protected void onStart() { // reveal all panels one second after the screen starts
        super.onStart();

        // The app bar and back navigation are shown here too, though onCreate never hides them.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mainActivityPanel.setVisibility(View.VISIBLE);
                stepTwoPanel.setVisibility(View.VISIBLE);
                articlePanel.setVisibility(View.VISIBLE);
                stepTwoMessagePanel.setVisibility(View.VISIBLE);
                appBarLayout.setVisibility(View.VISIBLE);
                backNavLayout.setVisibility(View.VISIBLE);
            }
        }, 1000);

    }

    /**
     * Left empty, so back neither finishes this screen nor leaves onboarding.
     */
    @Override
    public void onBackPressed() {}
}
