/*
 * Home screen for salesman features. It shows today's visit and schedule counts and routes button
 * taps to the order list, the visit screen, the schedule list and a survey placeholder. onCreate
 * binds the views and gets the shared AppDatabase. onResume re-queries the counts and the
 * in-progress visit each time the screen returns, so the numbers reflect changes made on the
 * screens it opens.
 */
package com.rallalin.ireappro.salesman;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.ui.AppDatabase;
import app.ui.DialogHelper;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.SalesmanVisit;
import com.rallalin.ireappro.salesman.schedule.ScheduleListActivity;
import com.rallalin.ireappro.salesman.visit.SalesmanVisitActivity;
import com.rallalin.ireappro.salesorder.SalesOrderListActivity;

import java.util.Date;

public class SalesmanActivity extends Activity implements View.OnClickListener {

    private TextView visitCountView;
    private TextView scheduleCountView;
    private Button visitButton;
    private Button scheduleButton;
    private AppDatabase database;
    private iReapApplication app;

    private void bindViews(){
        visitCountView = (TextView) findViewById(R.id.visit_count);
        scheduleCountView = (TextView) findViewById(R.id.schedule_count);
        visitButton = (Button) findViewById(R.id.button_visit);
        scheduleButton = (Button) findViewById(R.id.button_schedule);
        visitButton.setOnClickListener(this);
        scheduleButton.setOnClickListener(this);
        // The survey button needs no field because its only action is an info dialog.
        findViewById(R.id.button_survey).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_order){
            Intent intent = new Intent(SalesmanActivity.this, SalesOrderListActivity.class);
            // Besides the extra, this clears the multi-team flag on the application object, which
            // is shared state that outlives this screen.
            intent.putExtra("condition",false);
            app.setMultiTeamEnabled(false);
            startActivity(intent);
        } else if (v.getId() == R.id.button_visit){
            // When a visit is in progress its id is passed so SalesmanVisitActivity reopens it.
            // Without the extra, the same activity starts with no visit id.
            SalesmanVisit visit = database.salesmanVisitDao.findInProgress();
            if (visit != null){
                Intent intent = new Intent(SalesmanActivity.this, SalesmanVisitActivity.class);
                intent.putExtra("salesman_visit_id",visit.getId());
                startActivity(intent);
            }else {
                Intent intent = new Intent(SalesmanActivity.this, SalesmanVisitActivity.class);
                startActivity(intent);
            }

        } else if (v.getId() == R.id.button_schedule){
            Intent intent = new Intent(SalesmanActivity.this, ScheduleListActivity.class);
            startActivity(intent);

        } else if (v.getId() == R.id.button_survey){
            DialogHelper.showInfo(getString(R.string.permission_title_coming_soon), getString(R.string.permission_coming_soon), SalesmanActivity.this);

        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_salesman);
        app = (iReapApplication) getApplication();
        database = AppDatabase.getInstance(this);
        bindViews();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both counts use the current date at resume time, so a screen left open past midnight
        // picks up the new day when it returns.
        int visitCount = database.salesmanVisitDao.findByDocDate(new Date(), true).size();

        int scheduleCount =  database.salesmanScheduleDao.countByDate(new Date()) ;

        visitCountView.setText(String.valueOf(visitCount));

        scheduleCountView.setText(String.valueOf(scheduleCount));

        // findInProgress yields a single visit or null, so the label shows a fixed "1" whenever
        // one is found.
        SalesmanVisit visit = database.salesmanVisitDao.findInProgress();
        if (visit != null){
            visitButton.setText("1 In Progress");
        }else {
            visitButton.setText("Add Visit");
        }
    }
}
