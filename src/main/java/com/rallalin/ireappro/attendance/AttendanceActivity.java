/*
 * Runs the attendance screen, where a chosen user confirms their password, takes a photo and
 * records a check-in or check-out with time, coordinates and a street address. Taking the photo
 * starts a location lookup, then builds a caption and passes the image through the bitmap-load and
 * stamp fragments, which return it as a captioned thumbnail. A check-in or check-out first asks
 * the time fragment for a time, then validates the user, password, photo and location before
 * saving the record through the database DAO and starting the sync service. The steps share state
 * in fields: the chosen user, the open attendance record, the photo file, the last location and
 * address, the caption text and a state string that picks the progress dialog's message.
 */
package com.rallalin.ireappro.attendance;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.rallalin.ireappro.LoginActivity;
import com.rallalin.ireappro.MainActivity;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Attendance;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.User;
import com.rallalin.ireappro.sync.SynchronizationService;
import com.rallalin.ireappro.utils.ImageCompressor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.ui.ApiUrls;
import app.ui.AppDatabase;

import imaging.ImageRotator;

import androidx.core.content.ContextCompat;

import app.rest.FindTimeFragment;

/**
 * Acts as the callback target for the user picker dialog, the time fragment, the bitmap-load
 * fragment and the stamp fragment, so their results come back through the interface methods
 * implemented below.
 */
public class AttendanceActivity extends Activity implements View.OnClickListener,
        UserPickerDialog.UserPickedListener, FindTimeFragment.FindTimeListener,
        BitmapLoadFragment.LoadCallback, StampFragment.StampCallback {

    /**
     * Request codes passed to requestPermissions; onRequestPermissionsResult uses them to decide
     * which flow continues after the user answers.
     */
    private static int REQUEST_STORAGE_PERMISSION = 10;
    private static int REQUEST_CAMERA_PERMISSION = 20;
    private static int REQUEST_LOCATION_PERMISSION = 30;
    private static int REQUEST_ATTENDANCE_PERMISSIONS = 100;

    /**
     * Values stored in pendingAction so that onTimeReceived knows whether the time it receives
     * belongs to a check-in or a check-out.
     */
    private static int ACTION_CHECK_IN = 1;
    private static int ACTION_CHECK_OUT = 2;

    /**
     * Request code for the camera intent; onActivityResult acts only on this code with RESULT_OK.
     */
    private static final int ACTION_CAMERA = 1;
    /**
     * Tags under which the headless bitmap-load and stamp fragments are added in onCreate and
     * found again later.
     */
    private static final String TAG_PATH_TO_BITMAP = "PATH_TO_BITMAP";
    private static final String TAG_DRAW_TEXT_TO_BITMAP = "DRAW_TEXT_TO_BITMAP";

    private iReapApplication app;
    private Button startButton;
    private Button checkInButton;
    private Button checkOutButton;
    private ImageView thumbnail;

    private EditText checkInTimeField;
    private EditText checkOutTimeField;
    private TextView hintText;
    private EditText emailField;
    private EditText passwordField;
    private ImageButton userButton;
    private User user;
    private AppDatabase dataHelper;
    private Attendance attendance;

    /**
     * photoFile is the photo used for the record and is set only when the camera returns
     * RESULT_OK; tempPhotoFile holds the file handed to the camera until then, so a cancelled
     * capture leaves any earlier photo in place.
     */
    File photoFile;
    File tempPhotoFile;
    /**
     * Last fix from the fused location client; null until a fix arrives, and cleared by resetForm,
     * so a record cannot be saved without a fresh photo-time location.
     */
    private Location currentLocation;
    FusedLocationProviderClient locationClient;
    private String origin;
    private ProgressDialog progressDialog;
    ImageCompressor imageCompressor;

    /**
     * Zero means no action is pending; a click on check-in or check-out sets it before the
     * asynchronous time request.
     */
    private int pendingAction = 0;

    /**
     * Key read by updateProgressMessage to choose the dialog text; the save steps move it forward
     * so the dialog shows the step in progress.
     */
    private String state = "";

    @SuppressLint("SimpleDateFormat")
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Empty until geocoding runs, then the first address line, or "-" when the geocoder gives no
     * line or no result.
     */
    private String address = "";
    /**
     * Caption drawn on the photo, rebuilt each time a location arrives; drawAddressOnBitmap splits
     * it on ", " into one line per part.
     */
    private StringBuilder logBuilder = new StringBuilder();

    //meng-convert milisecond ke date dengan timezone default device
    private Date toDate(long millis) {
        // The returned Date holds the same instant as millis; the default time zone only matters
        // when it is later formatted with dateFormat.
        TimeZone timeZoneDef = TimeZone.getDefault();
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeZone(timeZoneDef);
        cal.setTimeInMillis(millis);
        return cal.getTime();
    }

    /**
     * True when either the GPS or the network provider is on; the start button sends the user to
     * the location settings screen when both are off.
     */
    private boolean isLocationEnabled() {
        LocationManager mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Runs the check-in checks in order and stops at the first failure with a toast and a hidden
     * dialog: user chosen, password matching, photo taken, photo file present, no open record.
     * Only then is the photo saved and a new record inserted with the given time.
     */
    private void performCheckIn(final Date now) {
        state = "STATE_CHECK_USER_SELECTED";
        updateProgressMessage();
        if (user == null) {
            hideProgressDialog();
            Toast.makeText(this, R.string.attendance_user_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        state = "STATE_CHECK_USER_VALIDATE";
        updateProgressMessage();
        if (!isPasswordValid()) {
            hideProgressDialog();
            Toast.makeText(this, R.string.error_login_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        state = "STATE_CHECK_PHOTO_CAPTURE";
        updateProgressMessage();
        if (photoFile == null) {
            hideProgressDialog();
            Toast.makeText(this, R.string.attendance_photo_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        state = "STATE_CHECK_PHOTO_EXIST";
        updateProgressMessage();
        if (!photoFile.exists()) {
            hideProgressDialog();
            Toast.makeText(this, R.string.attendance_photo_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        state = "STATE_CHECK_ATTENDANCE";
        updateProgressMessage();
        // A non-null record means loadAttendance found one for this user, so a second check-in is
        // refused in the else branch.
        if (attendance == null) {
            state = "STATE_CHECK_PHOTO";
            updateProgressMessage();
            // The photo is stamped and copied into the attendance folder before the location
            // check, and the record keeps the returned absolute path.
            String fileName = savePhoto(now, user, "In");
            if (fileName == null) {
                hideProgressDialog();
                Toast.makeText(this, R.string.attendancee_err_save_photo, Toast.LENGTH_SHORT).show();
                return;
            }

            // The location is filled in asynchronously after the photo is taken, so pressing
            // check-in before a fix arrives ends here.
            if (currentLocation == null) {
                hideProgressDialog();
                Toast.makeText(this, R.string.attendancee_err_location, Toast.LENGTH_SHORT).show();
                return;
            }
            attendance = new Attendance();
            state = "STATE_INSERT_ATTENDANCE";
            updateProgressMessage();

            // Formats the address field as it stands, so the record gets an empty string if
            // geocoding never ran, or "-".
            String lokasi = String.format("%s", address);

            attendance.setCreateTime(now);
            attendance.setUpdateTime(now);
            attendance.setCheckInTime(now);
            attendance.setCheckInLat(currentLocation.getLatitude());
            attendance.setCheckInLong(currentLocation.getLongitude());
            attendance.setCheckInAddress(lokasi);
            attendance.setFileNamePictCheckIn(fileName);
            attendance.setCheckInPictUrl(null);
            attendance.setUser(user);

            checkInTimeField.setText(dateFormat.format(now));
            try {
                // Inserts the new record; the picture URL stays null here, while the local file
                // name is kept in the record.
                dataHelper.specialPriceWhsDao.insert(attendance);
                hideProgressDialog();
                Toast.makeText(this, R.string.attendance_check_in_success, Toast.LENGTH_SHORT).show();
                resetForm();

                // Asks the sync service to push the specific transaction; the form was reset just
                // before, so the next attendance needs a new user and photo.
                Intent intent = new Intent(this, SynchronizationService.class);
                intent.putExtra("SYNC_SPECIFIC_KEY", "SPECIFIC_TRX");
                startService(intent);
                state = "STATE_ATTENDANCE_DONE";
            } catch (Exception e) {
                e.printStackTrace();
                // Clears the unsaved record so a retry goes through the check-in branch again and
                // does not fail as already checked in.
                attendance = null;
                hideProgressDialog();
                Toast.makeText(this, String.valueOf(e.getMessage()), Toast.LENGTH_LONG).show();
            }
        } else {
            // The user already has a record from loadAttendance, so no second insert is made.
            hideProgressDialog();
            Toast.makeText(this, R.string.attendance_check_in_exist, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Mirrors performCheckIn but needs the open record loaded when the user was picked, and
     * updates that record with check-out time, position, address and photo instead of inserting
     * one.
     */
    private void performCheckOut(final Date now) {
        state = "STATE_CHECK_USER_SELECTED";
        updateProgressMessage();
        if (user == null) {
            hideProgressDialog();
            Toast.makeText(this, R.string.attendance_user_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        state = "STATE_CHECK_USER_VALIDATE";
        updateProgressMessage();
        if (!isPasswordValid()) {
            hideProgressDialog();
            Toast.makeText(this, R.string.error_login_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        state = "STATE_CHECK_PHOTO_CAPTURE";
        updateProgressMessage();
        if (photoFile == null) {
            hideProgressDialog();
            Toast.makeText(this, R.string.attendance_photo_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        state = "STATE_CHECK_PHOTO_EXIST";
        updateProgressMessage();
        if (!photoFile.exists()) {
            hideProgressDialog();
            Toast.makeText(this, R.string.attendance_photo_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        state = "STATE_CHECK_ATTENDANCE";
        updateProgressMessage();
        // No record was found for this user in loadAttendance, so there is nothing to close.
        if (attendance == null) {
            hideProgressDialog();
            Toast.makeText(this, R.string.attendance_check_in_not_exist, Toast.LENGTH_SHORT).show();
            return;
        }
        state = "STATE_CHECK_PHOTO";
        updateProgressMessage();
        String fileName = savePhoto(now, user, "Out");
        if (fileName == null) {
            hideProgressDialog();
            Toast.makeText(this, R.string.attendancee_err_save_photo, Toast.LENGTH_SHORT).show();
            return;
        }

        if (currentLocation == null) {
            hideProgressDialog();
            Toast.makeText(this, R.string.attendancee_err_location, Toast.LENGTH_SHORT).show();
            return;
        }
        state = "STATE_INSERT_ATTENDANCE";
        updateProgressMessage();

        String lokasi = String.format("%s", address);

        // Only the update time and check-out fields change; the create and check-in fields set at
        // check-in stay as they are.
        attendance.setUpdateTime(now);
        attendance.setCheckOutTime(now);
        attendance.setCheckOutLat(currentLocation.getLatitude());
        attendance.setCheckOutLong(currentLocation.getLongitude());
        attendance.setCheckOutAddress(lokasi);
        attendance.setFileNamePictCheckOut(fileName);
        attendance.setCheckOutPictUrl(null);

        checkOutTimeField.setText(dateFormat.format(now));
        try {
            // On success the form is reset, which drops the record from memory, so another
            // check-out for the same user needs the user to be picked again.
            dataHelper.specialPriceWhsDao.update(attendance);
            hideProgressDialog();
            Toast.makeText(this, R.string.attendance_check_out_success, Toast.LENGTH_SHORT).show();
            resetForm();
            Intent intent = new Intent(this, SynchronizationService.class);
            intent.putExtra("SYNC_SPECIFIC_KEY", "SPECIFIC_TRX");
            startService(intent);
            state = "STATE_ATTENDANCE_DONE";
        } catch (Exception e) {
            // Unlike check-in, the record is kept on failure so that a retry updates the same
            // record.
            e.printStackTrace();
            hideProgressDialog();
            Toast.makeText(this, String.valueOf(e.getMessage()), Toast.LENGTH_LONG).show();
        }
    }

    @SuppressLint("MissingPermission")
    private void requestLocationUpdate() {
        // Asks for one high-accuracy fix with zero intervals; used when getLastLocation returns no
        // cached location.
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(0);
        locationRequest.setFastestInterval(0);
        locationRequest.setNumUpdates(1);

        locationClient = LocationServices.getFusedLocationProviderClient(this);
        // Both fine and coarse location must be granted; otherwise the request is not made and the
        // progress dialog is closed.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, getResources().getString(R.string.msg_attendance_permission_denied), Toast.LENGTH_SHORT).show();
            hideProgressDialog();
            return;
        }
        // The callback runs on the looper of the calling thread, here the main thread of the
        // completion listener, so it can touch views and fields directly.
        locationClient.requestLocationUpdates(locationRequest, new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                currentLocation = locationResult.getLastLocation();
                Geocoder geocoder = new Geocoder(getBaseContext(), Locale.getDefault());
                List<Address> addresses = new ArrayList<>();
                try {
                    // Asks for at most one address; an IOException leaves the empty list, which
                    // the next check turns into "-".
                    addresses = geocoder.getFromLocation(currentLocation.getLatitude(), currentLocation.getLongitude(), 1);
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(AttendanceActivity.this, getResources().getString(R.string.msg_attendance_address_not_detect), Toast.LENGTH_SHORT).show();
                }
                // Keeps the first address line only when it has text; every other case stores "-"
                // so the field is never left empty after a fix.
                if (addresses != null && addresses.size() > 0) {
                    if (addresses.get(0).getAddressLine(0) == null || addresses.get(0).getAddressLine(0).isEmpty()) {
                        address = "-";
                    } else {
                        address = addresses.get(0).getAddressLine(0);
                    }

                } else {
                    address = "-";
                }

                try {
                    // Builds four parts separated by ", ", which become four caption lines on the
                    // photo; the address is not part of the caption.
                    logBuilder = new StringBuilder();
                    logBuilder.append("Take a picture");
                    logBuilder.append(", Time : ").append(dateFormat.format(new Date()));
                    logBuilder.append(", Lat    : ").append(currentLocation.getLatitude());
                    logBuilder.append(", Lng   : ").append(currentLocation.getLongitude());

                    if (photoFile != null) {
                        try {
                            // Starts loading the taken photo in the headless fragment; the loaded
                            // bitmap comes back through onBitmapLoaded, which passes it to the
                            // stamp fragment.
                            BitmapLoadFragment fragment = (BitmapLoadFragment) getFragmentManager().findFragmentByTag(TAG_PATH_TO_BITMAP);
                            if (fragment != null) {
                                fragment.startLoading(photoFile.getAbsolutePath());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(AttendanceActivity.this, String.valueOf(e.getMessage()), Toast.LENGTH_LONG).show();
                            hideProgressDialog();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(AttendanceActivity.this, String.valueOf(e.getMessage()), Toast.LENGTH_LONG).show();
                    hideProgressDialog();
                }
            }
        }, Looper.myLooper());
    }

    private void requestLocationPermissions() {
        // The result arrives in onRequestPermissionsResult with REQUEST_LOCATION_PERMISSION, which
        // then continues to the camera.
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        }, REQUEST_LOCATION_PERMISSION);
    }

    private void requestStoragePermissions() {
        // From Android 13 (TIRAMISU) media access uses READ_MEDIA_IMAGES; older versions ask for
        // both external storage permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, REQUEST_STORAGE_PERMISSION);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            }, REQUEST_STORAGE_PERMISSION);
        }

    }

    /**
     * The negative button has no listener, so cancelling only closes the dialog and no permission
     * request is made.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }

    /**
     * Hashes the typed password with ApiUrls.hashPassword and compares it with the stored hash; a
     * user without a stored password never passes. The caller must have checked that user is not
     * null.
     */
    private boolean isPasswordValid() {
        String passwordSHA = ApiUrls.hashPassword(passwordField.getText().toString());
        return user.getPassword() != null && user.getPassword().equals(passwordSHA);
    }


    /**
     * Loads the user's record through the DAO; a found record becomes the open record used by
     * check-out and fills the check-in time field, while no record clears that field.
     */
    private void loadAttendance(User user) {
        attendance = dataHelper.specialPriceWhsDao.findByUser(user);
        if (attendance != null) {
            if (attendance.getCheckInTime() != null) {
                checkInTimeField.setText(dateFormat.format(attendance.getCheckInTime()));
            }

        } else {
            checkInTimeField.setText("");
        }
    }

    /**
     * Called with the time-fetch result. A non-null error with a non-zero code falls back to the
     * device clock; an error with code 0 stops with a must-be-online message; with no error the
     * server millis are used. For example, time 1000 with a pending check-in runs
     * performCheckIn(toDate(1000)).
     */
    @Override
    public void onTimeReceived(ErrorInfo errorInfo, Long time, int requestId) {
        hideProgressDialog();
        if (errorInfo != null) {
            if (errorInfo.getCode() != 0) {
                if (pendingAction == ACTION_CHECK_IN) {
                    Date now = new Date();
                    performCheckIn(now);
                } else if (pendingAction == ACTION_CHECK_OUT) {
                    Date now = new Date();
                    performCheckOut(now);
                }
            } else {
                Toast.makeText(this, getResources().getString(R.string.msg_attendance_must_online), Toast.LENGTH_SHORT).show();
            }

        } else if (time != null) {
            if (pendingAction == ACTION_CHECK_IN) {
                Date now = toDate(time);
                performCheckIn(now);
            } else if (pendingAction == ACTION_CHECK_OUT) {
                Date now = toDate(time);
                performCheckOut(now);
            }
        }
    }

    @Override
    public void onLoadStarted() {
    }

    /**
     * The message argument is not shown; the dialog text still comes from the current state.
     */
    @Override
    public void onRequestStarted(String message) {
        updateProgressMessage();
    }

    @Override
    public void onStampStarted() {
    }

    /**
     * Does nothing when the dialog was never created or is already hidden, so every failure path
     * can call it without checking.
     */
    public void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }


    void bindViews() {
        startButton = findViewById(R.id.start);
        thumbnail = findViewById(R.id.thumbnail);
        checkInButton = findViewById(R.id.check_in);
        checkOutButton = findViewById(R.id.check_out);

        checkInTimeField = findViewById(R.id.time_check_in);
        checkOutTimeField = findViewById(R.id.time_check_out);
        userButton = findViewById(R.id.user);
        emailField = findViewById(R.id.email);
        passwordField = findViewById(R.id.password);
        hintText = findViewById(R.id.text_hint_photo);

    }

    /**
     * Builds the file name company-store-user-timestamp-note and writes the stamped photo there.
     * For example, company 3, store 7, user 42 and note "In" give
     * "3-7-42-<yyyy-MM-dd-HH-mm-ss>-In.jpeg". Returns the file's absolute path, or null when the
     * folder or file cannot be created or an IOException occurs.
     */
    public String savePhoto(Date now, User user, String note) {
        String filename = null;
        state = "STATE_CREATE_FOLDER_PHOTO";
        updateProgressMessage();

        File wallpaperDirectory;
        // From Android 10 (Q) the folder lives in the app's internal files directory; older
        // versions use the shared external storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            wallpaperDirectory = new File(getApplicationContext().getFilesDir().getPath() + "/iReapPro/Attendance");
        } else {
            wallpaperDirectory = new File(Environment.getExternalStorageDirectory() + "/iReapPro/Attendance");
        }

        // mkdirs creates any missing parent folders; a false result means the folder could not be
        // made and the save stops.
        if (!wallpaperDirectory.exists()) {
            boolean mkdir = wallpaperDirectory.mkdirs();
            if (!mkdir) {
                hideProgressDialog();
                Toast.makeText(this, "Failed create folder on Storage", Toast.LENGTH_SHORT).show();
                return null;
            }
        }

        try {
            // The timestamp has second precision, so two saves for the same user, note and second
            // produce the same name.
            String prefix = String.format("%s-%s-%s-%s-%s", String.valueOf(app.getDevice().getCompany().getId()),
                    String.valueOf(app.getDevice().getStore().getId()),
                    String.valueOf(user.getId()),
                    new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(now), note);
            filename = prefix;

            state = "STATE_CREATE_FILE_PHOTO";
            updateProgressMessage();

            File file = new File(wallpaperDirectory, filename + ".jpeg");

            // createNewFile returns false when the file already exists, so a repeated name within
            // one second ends the save with null.
            boolean isCreated = file.createNewFile();
            if (!isCreated) {
                hideProgressDialog();
                Toast.makeText(this, "Failed create file image on Storage", Toast.LENGTH_SHORT).show();
                return null;
            }

            try {
                state = "STATE_PHOTO_COMPRESS";
                // Replaces photoFile with the compressor's output; if compression throws an
                // IOException the original photo is used unchanged.
                photoFile = imageCompressor.compress(photoFile);
            } catch (IOException e) {
                e.printStackTrace();
            }

            state = "STATE_ADD_ADDRESS_PHOTO";
            updateProgressMessage();

            // Stamps the caption in preview mode, so small text and no EXIF rotation, then writes
            // the result back over photoFile before copying it.
            Bitmap bitmap = drawAddressOnBitmap(this, app.loadBitmap(photoFile.getAbsolutePath()), logBuilder.toString(), true, photoFile.getAbsolutePath());
            saveBitmapToFile(this, bitmap, photoFile);
            bitmap.recycle();

            // copy this file to wallpaper location
            copyFile(photoFile, file);
            // The absolute path, not the bare prefix, is returned and stored in the record.
            filename = file.getAbsolutePath();

        } catch (IOException e) {
            filename = null;
            e.printStackTrace();
        }
        return filename;
    }

    /**
     * Shows the dialog if it is hidden, then maps the state key, compared without case, to a
     * string resource; any key not listed falls through to the done message. The dialog must
     * already exist, which onCreate ensures through showProgressDialog.
     */
    public void updateProgressMessage() {

        if (progressDialog != null) {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        // An empty state is the initial value and shows the waiting message.
        if (state.equalsIgnoreCase("")) {
            progressDialog.setMessage((getResources().getString(R.string.msg_attendance_waiting)));
        } else if (state.equalsIgnoreCase("STATE_CHECK_IN")) {
            progressDialog.setMessage((getResources().getString(R.string.msg_attendance_state_check_in)));
        } else if (state.equalsIgnoreCase("STATE_CHECK_TIME_SERVER")) {
            progressDialog.setMessage((getResources().getString(R.string.msg_attendance_state_check_time_server)));
        } else if (state.equalsIgnoreCase("STATE_CHECK_USER")) {
            progressDialog.setMessage((getResources().getString(R.string.msg_attendance_state_check_user)));
        } else if (state.equalsIgnoreCase("STATE_CHECK_USER_SELECTED")) {
            progressDialog.setMessage((getResources().getString(R.string.msg_attendance_state_check_user_selected)));
        } else if (state.equalsIgnoreCase("STATE_CHECK_USER_VALIDATE")) {
            progressDialog.setMessage((getResources().getString(R.string.msg_attendance_state_check_user_validate)));
        } else if (state.equalsIgnoreCase("STATE_CHECK_PHOTO_CAPTURE")) {
            progressDialog.setMessage((getResources().getString(R.string.msg_attendance_state_check_photo_capture)));
        } else if (state.equalsIgnoreCase("STATE_CHECK_PHOTO_EXIST")) {
            progressDialog.setMessage((getResources().getString(R.string.msg_attendance_state_check_photo_exist)));
        } else if (state.equalsIgnoreCase("STATE_CHECK_ATTENDANCE")) {
            progressDialog.setMessage((getResources().getString(R.string.msg_attendance_state_check_attendance)));
        } else if (state.equalsIgnoreCase("STATE_CHECK_PHOTO")) {
            progressDialog.setMessage((getResources().getString(R.string.msg_attendance_state_check_photo)));
        } else if (state.equalsIgnoreCase("STATE_PHOTO_COMPRESS")) {
            progressDialog.setMessage((getResources().getString(R.string.msg_attendance_state_check_photo_compress)));
        } else if (state.equalsIgnoreCase("STATE_CREATE_FOLDER_PHOTO")) {
            progressDialog.setMessage((getResources().getString(R.string.msg_attendance_state_create_folder_photo)));
        } else if (state.equalsIgnoreCase("STATE_CREATE_FILE_PHOTO")) {
            progressDialog.setMessage((getResources().getString(R.string.msg_attendance_state_create_file_photo)));
        } else if (state.equalsIgnoreCase("STATE_ADD_ADDRESS_PHOTO")) {
            progressDialog.setMessage((getResources().getString(R.string.msg_attendance_state_add_address_photo)));
        } else if (state.equalsIgnoreCase("STATE_INSERT_ATTENDANCE")) {
            progressDialog.setMessage((getResources().getString(R.string.msg_attendance_state_insert_attendance)));
        } else if (state.equalsIgnoreCase("STATE_TAKE_PHOTO")) {
            progressDialog.setMessage((getResources().getString(R.string.msg_attendance_state_take_photo)));
        } else if (state.equalsIgnoreCase("STATE_CHECK_ADDRESS")) {
            progressDialog.setMessage((getResources().getString(R.string.msg_attendance_state_check_address)));
        } else if (state.equalsIgnoreCase("STATE_ATTENDANCE_DONE")) {
            progressDialog.setMessage((getResources().getString(R.string.msg_attendance_state_attendance_done)));
        } else {
            progressDialog.setMessage((getResources().getString(R.string.msg_attendance_state_attendance_done)));
        }
    }


    /**
     * Only creates and configures the dialog; it is first shown by updateProgressMessage. It
     * cannot be cancelled by the user, so each flow has to call hideProgressDialog on every exit.
     */
    public void showProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("Waiting ...");
        progressDialog.setCancelable(false);
    }

    /**
     * Fills the email field, keeps the user for the checks, and loads any open record so the
     * check-in and check-out buttons act on it.
     */
    @Override
    public void onUserPicked(User user) {
        emailField.setText(user.getEmail());
        this.user = user;
        loadAttendance(user);
    }

    /**
     * Returns to the login screen when the activity was opened with origin "LOGIN", and to the
     * main screen in every other case, including when no origin was given.
     */
    @Override
    public Intent getParentActivityIntent() {
        if ("LOGIN".equals(origin)) {
            return new Intent(this, LoginActivity.class);
        }
        return new Intent(this, MainActivity.class);
    }

    /**
     * Receives the stamped image from the stamp fragment and shows it center-cropped in the
     * thumbnail, hiding the take-a-photo hint; this ends the photo flow, so the dialog is closed
     * in both branches.
     */
    @Override
    public void onStamped(Bitmap bitmap) {
        if (bitmap != null) {
            Glide.with(this)
                    .load(bitmap)
                    .apply(new RequestOptions().centerCrop().placeholder(R.drawable.ic_take_a_picture))
                    .into(thumbnail);
            hintText.setVisibility(View.GONE);
        } else {
            Toast.makeText(this, "image null", Toast.LENGTH_LONG).show();
        }
        hideProgressDialog();
    }

    /**
     * Encodes the bitmap fully in memory as JPEG before opening the file, so an encoding step
     * never leaves a half-written file. IOExceptions are printed and not passed on to the caller.
     */
    public void saveBitmapToFile(Context context, Bitmap bitmap, File file) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Quality 100 keeps the JPEG at its highest setting; the size comes from the bitmap's
        // dimensions.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        byte[] byteArray = bytes.toByteArray();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(byteArray);
            // Tells the media scanner about the new image with its MIME type so it can be indexed;
            // no completion callback is used.
            MediaScannerConnection.scanFile(context, new String[]{file.getPath()},
                    new String[]{"image/jpeg"}, null);
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Handles the camera result: the temporary file becomes the photo, then the last known
     * location is fetched, geocoded and turned into the caption before the photo is loaded for
     * stamping. Any other request code or result is ignored.
     */
    @SuppressLint("MissingPermission")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == ACTION_CAMERA) {

            // Taken over only on RESULT_OK, so a cancelled capture does not replace the current
            // photo.
            photoFile = tempPhotoFile;

            state = "STATE_TAKE_PHOTO";
            updateProgressMessage();

            locationClient = LocationServices.getFusedLocationProviderClient(this);

            // Without both location permissions the flow stops here and the photo is kept without
            // location or thumbnail.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, getResources().getString(R.string.msg_attendance_permission_denied), Toast.LENGTH_SHORT).show();
                hideProgressDialog();
                return;
            }


            try {

                // The listener runs when the cached-location task finishes; a failed task is
                // reported by the failure listener and ends the completion listener early.
                locationClient.getLastLocation()
                        .addOnCompleteListener(new OnCompleteListener<Location>() {
                            @Override
                            public void onComplete(Task<Location> task) {
                                // Returns without closing the dialog, which the failure listener
                                // does for this case.
                                if (!task.isSuccessful()) return;
                                Location location = task.getResult();
                                if (location == null) {
                                    // No cached fix exists, so a single fresh update is requested,
                                    // and its callback repeats the geocode and caption steps
                                    // below.
                                    requestLocationUpdate();
                                } else {
                                    currentLocation = location;
                                    Geocoder geocoder = new Geocoder(getBaseContext(), Locale.getDefault());
                                    List<Address> addresses = new ArrayList<>();
                                    try {
                                        addresses = geocoder.getFromLocation(currentLocation.getLatitude(), currentLocation.getLongitude(), 1);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        Toast.makeText(AttendanceActivity.this, getResources().getString(R.string.msg_attendance_address_not_detect), Toast.LENGTH_SHORT).show();
                                    }
                                    if (addresses != null && addresses.size() > 0) {
                                        if (addresses.get(0).getAddressLine(0) == null || addresses.get(0).getAddressLine(0).isEmpty()) {
                                            address = "-";
                                        } else {
                                            address = addresses.get(0).getAddressLine(0);
                                        }

                                    } else {
                                        address = "-";
                                    }

                                    try {
                                        logBuilder = new StringBuilder();
                                        logBuilder.append("Take a picture");
                                        logBuilder.append(", Time : ").append(dateFormat.format(new Date()));
                                        logBuilder.append(", Lat    : ").append(currentLocation.getLatitude());
                                        logBuilder.append(", Lng   : ").append(currentLocation.getLongitude());

                                        if (photoFile != null) {
                                            try {
                                                BitmapLoadFragment fragment = (BitmapLoadFragment) getFragmentManager().findFragmentByTag(TAG_PATH_TO_BITMAP);
                                                if (fragment != null) {
                                                    fragment.startLoading(photoFile.getAbsolutePath());
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                Toast.makeText(AttendanceActivity.this, String.valueOf(e.getMessage()), Toast.LENGTH_LONG).show();
                                                hideProgressDialog();
                                            }
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Toast.makeText(AttendanceActivity.this, String.valueOf(e.getMessage()), Toast.LENGTH_LONG).show();
                                        hideProgressDialog();
                                    }
                                }

                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Toast.makeText(AttendanceActivity.this, String.valueOf(e.getMessage()), Toast.LENGTH_LONG).show();
                        hideProgressDialog();
                    }
                });

            } catch (Exception e) {
                Toast.makeText(this, String.valueOf(e.getMessage()), Toast.LENGTH_LONG).show();
                hideProgressDialog();
            }

        }
    }

    /**
     * Routes the four buttons: check-in and check-out fetch a time first, start opens the camera
     * after the location checks, and user opens the picker dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.check_in: {
                pendingAction = ACTION_CHECK_IN;
                state = "STATE_CHECK_IN";
                updateProgressMessage();

                // The time request and the later photo save run only with storage permission;
                // without it the request is made and the storage result handler continues with
                // fetchTime.
                if (hasStoragePermissions()) {
                    FindTimeFragment fragment = (FindTimeFragment) getFragmentManager()
                            .findFragmentByTag("restTimeFragment");

                    if (fragment != null) {
                        state = "STATE_CHECK_TIME_SERVER";
                        updateProgressMessage();
                        // The result arrives asynchronously in onTimeReceived, which reads
                        // pendingAction to choose check-in.
                        fragment.fetchTime(0);
                    }
                } else {
                    hideProgressDialog();
                    requestStoragePermissions();
                }
            }
            break;
            case R.id.check_out: {
                pendingAction = ACTION_CHECK_OUT;
                state = "STATE_CHECK_OUT";
                updateProgressMessage();

                if (hasStoragePermissions()) {
                    FindTimeFragment fragment = (FindTimeFragment) getFragmentManager()
                            .findFragmentByTag("restTimeFragment");

                    if (fragment != null) {
                        fragment.fetchTime(0);
                    }
                } else {
                    hideProgressDialog();
                    requestStoragePermissions();
                }
            }
            break;

            // Needs location permission, enabled location services and the camera permission in
            // that order; each missing one leads to its own request or to the settings screen.
            case R.id.start:
                if (hasLocationPermissions()) {
                    if (isLocationEnabled()) {
                        if (hasCameraPermission()) {
                            dispatchTakePicture();
                        } else {
                            requestCameraPermission();
                        }
                    } else {
                        // Opens the system location settings; the user has to press start again
                        // after turning location on.
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                } else {
                    requestLocationPermissions();
                }
                break;
            case R.id.user: {
                UserPickerDialog dialog = new UserPickerDialog(this, app, this);
                dialog.show();
            }
            break;
            default:
                break;
        }
    }


    /**
     * Single-permission check used by the start button and after the location grant.
     */
    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Needs both coarse and fine location, matching the two permissions requested together.
     */
    private boolean hasLocationPermissions() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Uses the same version split as requestStoragePermissions, so a check and a request always
     * cover the same permissions.
     */
    private boolean hasStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
        } else {
            return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Clears user, record, photo, location, address and all fields after a successful save, so
     * each attendance starts from a new user pick and a new photo.
     */
    private void resetForm() {
        attendance = null;
        currentLocation = null;
        user = null;

        emailField.setText("");
        passwordField.setText("");
        checkInTimeField.setText("");
        checkOutTimeField.setText("");

        hintText.setVisibility(View.VISIBLE);


        photoFile = null;
        tempPhotoFile = null;
        address = "";
        Glide.with(this).load(R.drawable.ic_take_a_picture).into(thumbnail);
    }

    /**
     * Copies src to dst byte for byte, replacing dst's contents; the nested finally blocks close
     * the output and then the input even when a read or write fails.
     */
    private static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * createTempFile adds its own unique digits between prefix and suffix, so two calls in the
     * same second still get different files in the app's pictures directory.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // getExternalFilesDir is app-specific storage, which the camera app reaches only through
        // the URI granted below.
        return File.createTempFile(imageFileName, ".jpeg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
    }

    /**
     * Starts the camera with an output file so the full-size photo is written there; does nothing
     * if no camera app can handle the intent or the file cannot be created.
     */
    private void dispatchTakePicture() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // resolveActivity is null when no installed app handles image capture.
        if (intent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // if the File was successfully created
            if (photoFile != null) {
                Uri photoURI;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    photoURI = FileProvider.getUriForFile(this,
                            getApplicationContext().getPackageName() + ".provider",
                            photoFile);
                } else {
                    photoURI = Uri.fromFile(photoFile);
                }

                // Kept in the temporary field until onActivityResult confirms the capture.
                this.tempPhotoFile = photoFile;
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(intent, ACTION_CAMERA);
            }
        }
    }

    /**
     * Opens the camera directly when the permission is already granted; otherwise requests it,
     * showing the app's own explanation first when the system reports no rationale to show.
     */
    private void requestCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            final String[] permissions = new String[]{Manifest.permission.CAMERA};
            // The system reports false both before the first request and after a permanent denial;
            // in those cases the app's dialog comes first and the request runs only from its OK
            // button.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                showPermissionRationale(getString(R.string.text_request_access_camera), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(AttendanceActivity.this, permissions, REQUEST_CAMERA_PERMISSION);
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, permissions, REQUEST_CAMERA_PERMISSION);
            }
        } else {
            dispatchTakePicture();
        }
    }

    /**
     * Checks all attendance permissions at startup and requests the missing ones in a single call
     * under REQUEST_ATTENDANCE_PERMISSIONS, which onRequestPermissionsResult passes to the
     * superclass.
     */
    private void requestRequiredPermissions() {
        // Permissions not checked on this Android version keep 0, which equals PERMISSION_GRANTED,
        // so they never trigger the request below.
        int readMediaImagePermission = 0;
        int writeExternalStoragePermission = 0;
        int readExternalStoragePermission = 0;
        int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int coarseLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        int fineLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            readMediaImagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES);
        } else {
            writeExternalStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            readExternalStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        // One denied permission is enough to request the whole set for this Android version.
        if (readMediaImagePermission != PackageManager.PERMISSION_GRANTED || writeExternalStoragePermission != PackageManager.PERMISSION_GRANTED ||
                readExternalStoragePermission != PackageManager.PERMISSION_GRANTED || cameraPermission != PackageManager.PERMISSION_GRANTED ||
                coarseLocationPermission != PackageManager.PERMISSION_GRANTED || fineLocationPermission != PackageManager.PERMISSION_GRANTED) {
            String permissions[];
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissions = new String[]{Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.CAMERA,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION};
            } else {
                permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION};
            }

            // Stops at the first permission for which the system suggests a rationale.
            boolean showRationale = false;
            for (String p : permissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, p)) {
                    showRationale = true;
                    break;
                }
            }

            // When none of the permissions has a system rationale, the app's explanation is shown
            // and the request starts from its OK button; otherwise the request is made directly.
            if (!showRationale) {
                String[] finalPermissions = permissions;
                showPermissionRationale(getString(R.string.text_request_access_attendance),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(AttendanceActivity.this,
                                        finalPermissions, REQUEST_ATTENDANCE_PERMISSIONS);
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        permissions, REQUEST_ATTENDANCE_PERMISSIONS);
            }
            return;
        }
    }

    /**
     * Binds views and listeners, creates the compressor and the progress dialog, adds the three
     * headless fragments once, reads the origin extra and then checks the attendance permissions.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_attendance);
        bindViews();
        app = (iReapApplication) getApplication();
        dataHelper = AppDatabase.getInstance(this);

        startButton.setOnClickListener(this);
        checkInButton.setOnClickListener(this);
        checkOutButton.setOnClickListener(this);
        userButton.setOnClickListener(this);

        // The compressor is limited to 150 by 150, and savePhoto stamps its output in preview
        // mode.
        imageCompressor = new ImageCompressor(this);
        imageCompressor.setMaxHeight(150);
        imageCompressor.setMaxWidth(150);

        showProgressDialog();

        // Each fragment is looked up by tag before it is added, so after the activity is recreated
        // the restored fragment is reused instead of being added a second time.
        FindTimeFragment fragment = (FindTimeFragment) getFragmentManager().findFragmentByTag("restTimeFragment");
        if (fragment == null) {
            // add the fragment
            fragment = FindTimeFragment.newInstance("restTimeFragment");
            getFragmentManager().beginTransaction().add(fragment, "restTimeFragment").commit();
        }

        BitmapLoadFragment bitmapLoadFragment = (BitmapLoadFragment) getFragmentManager().findFragmentByTag(TAG_PATH_TO_BITMAP);
        if (bitmapLoadFragment == null) {
            // add the fragment
            bitmapLoadFragment = new BitmapLoadFragment();
            getFragmentManager().beginTransaction().add(bitmapLoadFragment, TAG_PATH_TO_BITMAP).commit();
        }

        StampFragment stampFragment = (StampFragment) getFragmentManager().findFragmentByTag(TAG_DRAW_TEXT_TO_BITMAP);
        if (stampFragment == null) {
            // add the fragment
            stampFragment = new StampFragment();
            getFragmentManager().beginTransaction().add(stampFragment, TAG_DRAW_TEXT_TO_BITMAP).commit();
        }

        // origin is read only when the extra is present; it stays null otherwise, and
        // getParentActivityIntent then returns the main screen.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("origin")) {
                origin = extras.getString("origin");
            }
        }

        // Runs last, after the views, dialog and fragments exist.
        requestRequiredPermissions();
    }

    /**
     * Continues the flow that asked for a permission: location leads on to the camera steps,
     * camera opens the camera, storage restarts the time request, and any other code goes to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        if (requestCode == REQUEST_LOCATION_PERMISSION) {

            // Expects both location results and requires the first to be granted, then continues
            // when either fine or coarse is granted.
            if (grantResults.length == 2 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    if (isLocationEnabled()) {
                        if (hasCameraPermission()) {
                            dispatchTakePicture();
                        } else {
                            requestCameraPermission();
                        }
                    } else {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                }
            }
        } else if (requestCode == REQUEST_CAMERA_PERMISSION) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                dispatchTakePicture();
            }
        } else if (requestCode == REQUEST_STORAGE_PERMISSION) {
            // pendingAction still holds the button pressed before the request, so the time result
            // resumes that same check-in or check-out.
            if (hasStoragePermissions()) {
                FindTimeFragment fragment = (FindTimeFragment) getFragmentManager().findFragmentByTag("restTimeFragment");
                if (fragment != null) {
                    fragment.fetchTime(0);
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        // The loaded bitmap goes to StampFragment with isPreview false, so EXIF rotation and
        // full-size text apply. A null result is reported and the dialog is dismissed.
        if (bitmap != null) {
            try {
                StampFragment fragment = (StampFragment) getFragmentManager()
                        .findFragmentByTag(TAG_DRAW_TEXT_TO_BITMAP);

                if (fragment != null) {
                    // Uses the caption built when the location arrived and the photo path for the
                    // EXIF orientation; photoFile must still be set, or the exception is caught
                    // and shown.
                    fragment.startStamping(AttendanceActivity.this, bitmap, logBuilder.toString(), false, photoFile.getAbsolutePath());
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, String.valueOf(e.getMessage()), Toast.LENGTH_LONG).show();
                hideProgressDialog();
            }
        } else {
            Toast.makeText(this, R.string.attendance_photo_empty, Toast.LENGTH_LONG).show();
            hideProgressDialog();
        }
    }

    /**
     * Returns a mutable copy of the bitmap with the caption drawn one part per line over a
     * translucent band at the bottom. Preview mode uses small text near the edge and no rotation;
     * full mode first rotates by the EXIF orientation of filePath, then uses large text with a
     * shadow.
     */
    public Bitmap drawAddressOnBitmap(Context mContext, Bitmap bitmap, String gText, boolean isPreview, String filePath) {
        Resources resources = mContext.getResources();
        float scale = resources.getDisplayMetrics().density;

        Bitmap.Config bitmapConfig = bitmap.getConfig();
        // set default bitmap config if none
        if (bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }
        // resource bitmaps are imutable,
        // so we need to convert it to mutable one
        bitmap = bitmap.copy(bitmapConfig, true);

        // The EXIF data comes from the file, not the bitmap; if it cannot be read the orientation
        // counts as undefined and no rotation is made.
        if (!isPreview) {
            ExifInterface exifInterface = null;
            try {
                exifInterface = new ExifInterface(filePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
            int orientation = exifInterface != null ? exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED) : ExifInterface.ORIENTATION_UNDEFINED;
            // Only 90, 180 and 270 degree tags rotate the image; normal, flipped and undefined
            // values leave it as it is.
            switch (orientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    bitmap = ImageRotator.rotate(bitmap, 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    bitmap = ImageRotator.rotate(bitmap, 180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    bitmap = ImageRotator.rotate(bitmap, 270);
                    break;
            }
        }

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);

        // Sizes scale with screen density; at density 2 the text is 6 px in preview and 80 px at
        // full size.
        if (isPreview) {
            paint.setTextSize((int) (3 * scale));
        } else {
            paint.setTextSize((int) (40 * scale));
        }

        if (!isPreview) {
            paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);
        }

        Rect bounds = new Rect();
        // Counts the caption parts; the four-part caption from the location step gives four lines.
        String[] stringCount = gText.split(", ");
        int count = 0;
        for (String ignored : stringCount) {
            count++;
        }
        // Bounds are measured on the whole caption as one line, so their height is the tallest
        // glyph span and is used as the line height.
        paint.getTextBounds(gText, 0, gText.length(), bounds);
        int x = 20;
        // Places the first baseline so all lines end above a 100 px margin. For example, height
        // 1000, line height 30 and four lines give y = 1000 - 120 - 100 = 780; preview uses a 5 px
        // margin and x = 5.
        int y = (bitmap.getHeight() - bounds.height() * count) - 100;

        if (isPreview) {
            y = (bitmap.getHeight() - bounds.height() * count) - 5;
            x = 5;
        }

        // translucent band behind the text lines
        Paint bandPaint = new Paint();
        // The band starts one line height above the first baseline and runs to the bottom edge;
        // with the numbers above its top is 1000 - 150 - 100 = 750.
        bandPaint.setColor(getResources().getColor(R.color.transparentBlack));
        canvas.drawRect(0,
                isPreview ? bitmap.getHeight() - (bounds.height() * (count + 1)) - 5
                        : bitmap.getHeight() - (bounds.height() * (count + 1)) - 100, // top
                bitmap.getWidth(),  // right
                bitmap.getHeight(), // bottom
                bandPaint);

        // Each next baseline moves down by descent minus ascent, the font's full line height,
        // which can differ from the measured bounds height.
        for (String textLine : gText.split(", ")) {
            canvas.drawText(textLine, x, y, paint);
            int newY = (int) (y + (paint.descent() - paint.ascent()));
            y = newY;
        }

        return bitmap;
    }
}
