/*
 * Lists the attendance records for the period and optional user passed in by the filter screen,
 * fifty rows per page. onCreate reads the "from", "to" and "user_id" extras, looks up the user and
 * sets the header texts. onStart clears the adapter and loads the first page, and an
 * EndlessScrollListener loads further pages as the list scrolls. Row actions come back through
 * AttendanceAdapter.ActionListener. They open a map of the check-in or check-out location, or a
 * picture dialog for the matching photo.
 */
package com.rallalin.ireappro.report;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.attendance.MapPreviewActivity;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Attendance;
import com.rallalin.ireappro.model.User;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import app.ui.AppDatabase;
import com.rallalin.ireappro.utils.EndlessScrollListener;
import app.picture.PictureDialog;

public class ReportAttendanceViewActivity extends ListActivity implements AttendanceAdapter.ActionListener {

  private AppDatabase dataManager;
  private iReapApplication app;
  /**
   * Both dates default to the time this activity object is created. They are replaced only when
   * both the "from" and "to" extras are present.
   */
  private Date fromDate = new Date();
  private Date toDate = new Date();
  private SimpleDateFormat dateFormat = new SimpleDateFormat(
      "yyyy/MM/dd");
  private TextView periodText;
  private TextView userNameText;
  private ListView listView;
  private AttendanceAdapter adapter;
  private ProgressBar progressBar;
  private EndlessScrollListener scrollListener;
  /**
   * Null means all users. It stays null when no user id or an id of 0 is passed, and it is handed
   * to the query as null.
   */
  private User user;
  private long userId = 0;
  private boolean loading = false;

  private void bindViews() {
    userNameText = (TextView) findViewById(R.id.user_name);
    periodText=(TextView)findViewById(R.id.period);
    listView=(ListView)findViewById(android.R.id.list);
    progressBar=(ProgressBar)findViewById(R.id.progressBar);
  }

  private void loadPage(int pageIndex){
    showLoading();
    // Each page holds 50 rows, and the offset is 50 times the zero-based page index. For example,
    // page index 2 reads from offset 100, which gives the 101st to 150th rows. The query runs on
    // the calling thread, so the progress bar is shown and hidden within this one call.
    List<Attendance> attendances = dataManager.specialPriceWhsDao.findByPeriod(user, fromDate, toDate, 50, 50*pageIndex);
    adapter.addAttendances(attendances);
    hideLoading();
  }

  private void hideLoading() {
    loading = false;
    progressBar.setVisibility(View.GONE);
  }

  private void showLoading() {
    loading = true;
    progressBar.setVisibility(View.VISIBLE);
  }

  @Override
  public void onInMapsClick(Attendance attendance) {
    Intent intent = new Intent(this, MapPreviewActivity.class);
    // Besides the check-in point, the report's period is passed on, and so is the user when one is
    // set, under the same keys the filter screen uses.
    intent.putExtra("lat", attendance.getCheckInLat());
    intent.putExtra("lon", attendance.getCheckInLong());
    intent.putExtra("address", attendance.getCheckInAddress());
    intent.putExtra("from", fromDate);
    intent.putExtra("to", toDate);
    if (user != null) {
      intent.putExtra("user_id", user.getId());
    }
    startActivity(intent);
  }

  @Override
  public void onOutMapsClick(Attendance attendance) {
    // Same as the check-in case, but with the check-out coordinates and address.
    Intent intent = new Intent(this, MapPreviewActivity.class);
    intent.putExtra("lat", attendance.getCheckOutLat());
    intent.putExtra("lon", attendance.getCheckOutLong());
    intent.putExtra("address", attendance.getCheckOutAddress());
    intent.putExtra("from", fromDate);
    intent.putExtra("to", toDate);
    if (user != null) {
      intent.putExtra("user_id", user.getId());
    }
    startActivity(intent);
  }

  @Override
  public void onOutPhotoClick(Attendance attendance) {
    PictureDialog dialog = new PictureDialog(this, attendance.getCheckOutPictUrl(), attendance.getFileNamePictCheckOut());
    dialog.show();
  }

  @Override
  public void onInPhotoClick(Attendance attendance) {
    PictureDialog dialog = new PictureDialog(this, attendance.getCheckInPictUrl(), attendance.getFileNamePictCheckIn());
    dialog.show();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_report_attendance_view);
    bindViews();
    dataManager = AppDatabase.getInstance(this);
    app = (iReapApplication) getApplication();
    TextView emptyView = (TextView) findViewById(R.id.empty);
    emptyView.setText(getResources().getString(R.string.text_nodata));
    listView.setItemsCanFocus(false);
    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    listView.setEmptyView(emptyView);
    scrollListener = new EndlessScrollListener() {
      @Override
      public boolean onLoadMore(int page, int totalItemsCount) {
        // loadPage takes a zero-based index, so the listener's page value is lowered by one before
        // use.
        loadPage(page-1);
        return true;
      }
    };
    listView.setOnScrollListener(scrollListener);
    adapter = new AttendanceAdapter(this, app, this);
    listView.setAdapter(adapter);
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      if (extras.containsKey("from") && extras.containsKey("to")) {
        fromDate = (Date) extras.get("from");
        toDate = (Date) extras.get("to");
        periodText.setText(String.format("%s - %s", dateFormat.format(fromDate), dateFormat.format(toDate)));
      }
      if (extras.containsKey("user_id")) {
        userId = extras.getLong("user_id");
        // A user id of 0 is treated like a missing one: no user is looked up and the all-users
        // label is shown.
        if (userId != 0){
          user = dataManager.userDao.getUserById(userId, false);
          userNameText.setText(user.getFullName());
        } else {
          userNameText.setText(getResources().getString(R.string.report_dailypayment_text_alluser));
        }
      } else {
        userNameText.setText(getResources().getString(R.string.report_dailypayment_text_alluser));
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Runs on every start, including the return from a map or picture screen. The scroll state is
    // reset and the list is rebuilt from page 0, so rows appended earlier are not shown twice.
    scrollListener.reset();
    adapter.clear();
    loadPage(0);
  }
}
