/*
 * Drives one customer visit from partner choice through a photo-stamped check-in, optional detail
 * photos and a check-out, saving it as a SalesmanVisit through AppDatabase and then starting
 * SynchronizationService. Every photo action follows one chain: onClick records pendingAction and
 * checks location and camera access, the camera writes into tempPhotoFile, onActivityResult gets a
 * location and builds photoInfo, BitmapLoadFragment and StampFragment call back into
 * onBitmapLoaded and onStamped, and FindTimeFragment finally calls onTimeReceived, which runs
 * doCheckIn, doCheckOut or addDetailPhoto. The fields photoFile, lastLocation and photoAddress
 * carry data between these callbacks, and resetState clears them after a saved action. Screen
 * setup waits for onMapReady and both location permissions; onRequestPermissionsResult reruns it
 * and resumes interrupted steps of the chain.
 */
package com.rallalin.ireappro.salesman.visit;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.attendance.BitmapLoadFragment;
import com.rallalin.ireappro.attendance.StampFragment;
import com.rallalin.ireappro.attendance.UserPickerDialog;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Attendance;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.Partner;
import com.rallalin.ireappro.model.SalesmanSchedule;
import com.rallalin.ireappro.model.SalesmanVisit;
import com.rallalin.ireappro.model.SalesmanVisitPicture;
import com.rallalin.ireappro.model.User;
import com.rallalin.ireappro.sync.SynchronizationService;
import com.rallalin.ireappro.utils.ImageCompressor;

import app.rest.FindTimeFragment;
import app.ui.AppDatabase;
import app.ui.AppUtils;

import imaging.ImageRotator;

import androidx.core.content.ContextCompat;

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

/**
 * Records a salesman's customer visit: partner selection, photo check-in, detail photos and check-out.
 */
public class SalesmanVisitActivity extends FragmentActivity implements View.OnClickListener,
        UserPickerDialog.UserPickedListener, FindTimeFragment.FindTimeListener,
        BitmapLoadFragment.LoadCallback, StampFragment.StampCallback,
        OnMapReadyCallback, GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveListener,
        PartnerAdapter.OnPartnerClickListener, PictureAdapter.OnPictureClickListener {
    /**
     * Created while the activity is built on the main thread, so filterRunnable runs on the main
     * thread, where it may touch the adapter and views.
     */
    Handler handler = new Handler();
    private long filterDelayMillis = 100; // Delay in milliseconds
    /**
     * Set by afterTextChanged at every edit and compared against the clock in filterRunnable.
     */
    private long lastTextChangeTime = 0;
    /**
     * Permission request codes that onRequestPermissionsResult matches; attendanceRequestCode
     * matches none of its branches and goes to the superclass.
     */
    private static int storageRequestCode = 10;
    private static int cameraRequestCode = 20;
    private static int locationRequestCode = 30;
    private static int attendanceRequestCode = 100;
    /**
     * Values for pendingAction, which onTimeReceived reads to decide which save method runs once
     * the time arrives.
     */
    private static int actionCheckIn = 1;
    private static int actionCheckOut = 2;
    private static int actionTakePicture = 3;

    /**
     * Stays 0 until a capture button sets an action; the R.id.start button leaves it unchanged.
     */
    private int pendingAction = 0;
    private AppDatabase dataManager;
    private iReapApplication app;

    private GoogleMap googleMap;
    private boolean locationGranted;
    /**
     * Set once onMapReady finds both location permissions and runs the screen setup, which keeps
     * onRequestPermissionsResult from running that setup again.
     */
    private boolean screenSetUp = false;

    private LinearLayout cardLayout;
    private LinearLayout choosePartnerLayout;
    private LinearLayout pictureListLayout;
    private LinearLayout checkInButtonLayout;
    private LinearLayout checkOutButtonLayout;
    private ImageView customerChooseView;
    private ImageView takePictureCheckOutView;
    private Button checkInButton;
    private Button checkOutButton;
    private Button completeButton;
    private TextView customerNameView;
    private TextView customerAddressView;
    private TextView checkInTimeView;
    private TextView checkOutTimeView;
    private EditText noteEdit;
    private EditText partnerFilterEdit;
    /**
     * Null before check-in; doCheckIn creates it or onMapReady loads it from the salesman_visit_id
     * extra. Check-out and detail photos require it.
     */
    private SalesmanVisit currentVisit;
    private RecyclerView partnerRecycler;
    private RecyclerView pictureRecycler;

    private List<Partner> partnerList = new ArrayList<>();
    private PartnerAdapter partnerAdapter;
    private LinearLayoutManager partnerLayoutManager;
    /**
     * Paths of detail photos saved with tag Note. The same list object is given to pictureAdapter,
     * and doCheckOut turns each path into a Detail picture.
     */
    private List<String> pictureFilePaths = new ArrayList<>();
    private PictureAdapter pictureAdapter;
    private LinearLayoutManager pictureLayoutManager;

    private Partner selectedPartner;
    /**
     * Comes from the salesman_schedule_id extra or from the restored visit; it is written into the
     * visit at check-in and check-out and may stay null.
     */
    private SalesmanSchedule salesmanSchedule;
    private Button partnerClearButton;

    private ProgressDialog progressDialog;
    private User currentUser;

    private Attendance checkInAttendance;
    FusedLocationProviderClient fusedLocationClient;

    /**
     * Progress markers: color4 marks a finished step, black_overlay a pending one.
     */
    private View step1View;
    private View step2View;
    private View step3View;

    /**
     * Format for the check-in and check-out labels and for the Time line stamped into photos.
     */
    @SuppressLint("SimpleDateFormat")
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private Location lastLocation;
    /**
     * First address line from reverse geocoding, or a dash when none is found; resetState sets it
     * back to empty.
     */
    private String photoAddress = "";
    /**
     * Text stamped on the photo, rebuilt each time a location arrives after a capture; resetState
     * does not clear it.
     */
    private StringBuilder photoInfo = new StringBuilder();
    /**
     * Camera position used by onMapReady while lastCameraTarget is still at 0,0.
     */
    private final LatLng defaultLatLng = new LatLng(-6.5853059, 106.3809484);
    /**
     * 0,0 marks that no camera target has been stored; onMapReady tests both coordinates against
     * zero.
     */
    private LatLng lastCameraTarget = new LatLng(0, 0);
    /**
     * True between showPartnerLoading and hidePartnerLoading; the scroll listener and
     * filterRunnable do not start a load while it is set.
     */
    private boolean loadingPartners_tanda = false;
    /**
     * Cleared by loadPartners when a page comes back empty, which stops the scroll listener from
     * asking for more pages until filterRunnable sets it again.
     */
    private boolean adaPartnerList = true;
    /**
     * Page number of the last non-empty page; the scroll listener asks for the page after it.
     */
    private int index_partner = 0;
    private ProgressBar progressBar;
    /**
     * tempPhotoFile holds the camera output path during the capture round trip; photoFile receives
     * it only when the camera returns RESULT_OK, and every later step reads photoFile.
     */
    File photoFile, tempPhotoFile;
    /**
     * Configured in onCreate to at most 150 by 150 and applied in savePhotoFile.
     */
    ImageCompressor imageCompressor;
    private String origin;

    private Runnable filterRunnable = new Runnable() {
        @Override
        public void run() {
            // Reload the partner list from the first page unless a load is already running
            if (System.currentTimeMillis() > lastTextChangeTime + filterDelayMillis - 500) {
                if (!loadingPartners_tanda) {
                    // Paging is reset so that loadPartners starts again at offset 0 with the new
                    // filter text.
                    partnerLayoutManager.scrollToPosition(0);
                    index_partner = 0;
                    adaPartnerList = true;
                    partnerList.clear();
                    partnerAdapter.notifyDataSetChanged();
                    loadPartners(index_partner);
                }
            }
        }
    };

    /**
     * On Android 13 and later, image access uses READ_MEDIA_IMAGES; older versions ask for
     * external storage read and write. The result arrives with storageRequestCode and resumes the
     * time fetch.
     */
    private void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                    storageRequestCode
            );
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    storageRequestCode
            );
        }
    }

    /**
     * OK runs listener; Cancel only closes the dialog, so the permission request placed inside
     * listener is not made.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(SalesmanVisitActivity.this)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }

    /**
     * Gestures and the my-location button are turned off in both branches, so the map moves only
     * through moveCamera calls. Without fine location, the my-location layer is also off and a
     * request is made. A SecurityException from setMyLocationEnabled is caught and logged.
     */
    private void updateMapSettings() {
        if (googleMap == null) {
            return;
        }

        try {
            if (locationGranted) {
                googleMap.setMyLocationEnabled(true);
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                googleMap.getUiSettings().setAllGesturesEnabled(false);
            } else {
                googleMap.setMyLocationEnabled(false);
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                googleMap.getUiSettings().setAllGesturesEnabled(false);

                requestLocationPermission();
            }
        } catch (SecurityException e) {
            Log.e("Exception: %s", e.getMessage());
        }
    }

    /**
     * Shows the check-in time of the picked user's last attendance. An attendance without a
     * check-in time leaves the label as it was; no attendance empties it.
     */
    private void loadAttendance(User user) {
        checkInAttendance = dataManager.specialPriceWhsDao.getLastAttendance(user);
        if (checkInAttendance != null) {
            if (checkInAttendance.getCheckInTime() != null) {
                checkInTimeView.setText(String.format("%s%s", getResources().getString(R.string.salesman_visit_text_check_in), dateFormat.format(checkInAttendance.getCheckInTime())));
            }
        } else {
            checkInTimeView.setText("");
        }
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Both coarse and fine location must be granted; fine is checked only when coarse is granted.
     */
    private boolean hasLocationPermission() {
        boolean hasLocationPermission = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") ==
                PackageManager.PERMISSION_GRANTED;
        if (hasLocationPermission) {
            hasLocationPermission = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") ==
                    PackageManager.PERMISSION_GRANTED;
        }

        return hasLocationPermission;
    }

    /**
     * Mirrors requestStoragePermission: READ_MEDIA_IMAGES alone on Android 13 and later, and both
     * external storage permissions before that.
     */
    private boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(this, "android.permission.READ_MEDIA_IMAGES") ==
                    PackageManager.PERMISSION_GRANTED;
        } else {
            return ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") ==
                    PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") ==
                    PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Runs after each successful save so that the next action needs a new photo and a new
     * location. photoInfo, pendingAction and currentVisit are kept.
     */
    private void resetState() {
        checkInAttendance = null;
        lastLocation = null;
        currentUser = null;
        photoFile = null;
        tempPhotoFile = null;
        photoAddress = "";
    }

    /**
     * Copies in 1024-byte chunks until read returns no bytes. The nested finally blocks close the
     * output, and close the input whenever it was opened, even when opening the output fails.
     */
    private static void copyFile(File fromFile, File toFile) throws IOException {
        InputStream in = new FileInputStream(fromFile);
        try {
            OutputStream out = new FileOutputStream(toFile);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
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
     * createTempFile adds a generated part between the JPEG_ prefix and the .jpeg suffix, so two
     * captures in the same second still get distinct files in the app's external Pictures
     * directory.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,
                ".jpeg",
                storageDir
        );

        return image;
    }

    /**
     * Does nothing when no camera app can handle the intent or the file cannot be created. The
     * camera writes the full image into the given URI, and result code 1 brings control back to
     * onActivityResult.
     */
    private void dispatchTakePicture() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                Uri photoURI = null;
                // From Android 7 on, file URIs may not be handed to another app, so a FileProvider
                // content URI under the package name plus .provider is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    photoURI = FileProvider.getUriForFile(this,
                            this.getApplicationContext().getPackageName() + ".provider",
                            photoFile);
                } else {
                    photoURI = Uri.fromFile(photoFile);
                }
                // Kept in a field because onActivityResult needs this path after the camera
                // returns.
                tempPhotoFile = photoFile;
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, 1);
            }
        }
    }

    /**
     * Starts the capture at once when the camera is already granted. Otherwise the request goes
     * out with cameraRequestCode: first behind the confirm dialog when no rationale is due, and
     * directly when one is.
     */
    private void requestCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") !=
                PackageManager.PERMISSION_GRANTED) {
            final String[] permissions = {Manifest.permission.CAMERA};
            if (!ActivityCompat
                    .shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                showConfirmDialog(getString(R.string.text_request_access_camera), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(
                                SalesmanVisitActivity.this,
                                permissions,
                                cameraRequestCode
                        );
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        permissions,
                        cameraRequestCode
                );
            }
        } else {
            dispatchTakePicture();
        }
    }

    /**
     * Called from onCreate. If any permission in the set for the running Android version is
     * missing, the whole set is requested at once with attendanceRequestCode.
     */
    private void requestAttendancePermissions() {
        // request location, camera and storage permission
        boolean requestPermission = false;
        boolean showRequestSecondPermission = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermission = ContextCompat.checkSelfPermission(this, "android.permission.READ_MEDIA_IMAGES") !=
                    PackageManager.PERMISSION_GRANTED;
            requestPermission |= ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") !=
                    PackageManager.PERMISSION_GRANTED;
            requestPermission |= ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") !=
                    PackageManager.PERMISSION_GRANTED;
            requestPermission |= ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") !=
                    PackageManager.PERMISSION_GRANTED;
        } else {
            requestPermission = ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") !=
                    PackageManager.PERMISSION_GRANTED;
            // On older versions, a missing write permission alone also triggers the request.
            showRequestSecondPermission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") !=
                    PackageManager.PERMISSION_GRANTED;
            requestPermission |= ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") !=
                    PackageManager.PERMISSION_GRANTED;
            requestPermission |= ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") !=
                    PackageManager.PERMISSION_GRANTED;
            requestPermission |= ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") !=
                    PackageManager.PERMISSION_GRANTED;
        }

        if (requestPermission || showRequestSecondPermission) {
            final String[] permissions;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissions = new String[] {
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.CAMERA,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION};
            } else {
                permissions = new String[] {
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                };
            }

            // If no permission in the set wants a rationale, the confirm dialog explains the
            // request first; otherwise the system dialog is shown straight away.
            boolean showRequestPermission = false;
            for (String permission : permissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        permission)) {
                    showRequestPermission = true;
                    break;
                }
            }

            if (!showRequestPermission) {
                // show confirm dialog then request permission
                final String[] finalPermissions = permissions;
                showConfirmDialog(getString(R.string.text_request_access_attendance), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(
                                SalesmanVisitActivity.this,
                                finalPermissions,
                                attendanceRequestCode
                        );
                    }
                });
            } else {
                // request permission
                ActivityCompat.requestPermissions(this,
                        permissions,
                        attendanceRequestCode
                );
            }
        }
    }

    /**
     * The Calendar's zone and locale do not change the instant, so the returned Date equals the
     * given timestamp in milliseconds.
     */
    private Date toDate(long timestamp) {
        TimeZone tz = TimeZone.getDefault();
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.setTimeZone(tz);
        calendar.setTimeInMillis(timestamp);
        return calendar.getTime();
    }

    /**
     * Sets locationGranted only when fine location is already granted. Otherwise it requests fine
     * location with code 1, and that result takes only the generic path in
     * onRequestPermissionsResult.
     */
    private void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationGranted = true;
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1);
        }
    }

    /**
     * True when either the GPS or the network provider is on; onClick sends the user to the
     * location settings otherwise.
     */
    private boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Loads one page of three CUSTOMER partners for the device's store, filtered by the trimmed
     * filter text, at offset index times 3; index 2 reads from offset 6. Deleted partners are
     * dropped after the query, so a page may add fewer than three.
     */
    private void loadPartners(int index) {
        showPartnerLoading();
        List<Partner> partnerTemps = dataManager.partnerDao.searchPartners("CUSTOMER", app.getDeviceStore().getId(), 3, index * 3, partnerFilterEdit.getText().toString().trim());
        // An empty page clears adaPartnerList and leaves index_partner as it was.
        if (partnerTemps.isEmpty()) {
            adaPartnerList = false;
        } else {
            index_partner = index;
        }
        for (Partner p : partnerTemps) {
            if (!p.isDeleted()) {
                partnerList.add(p);
            }
        }
        partnerAdapter.notifyDataSetChanged();
        hidePartnerLoading();
    }

    private void hidePartnerLoading() {
        loadingPartners_tanda = false;
        progressBar.setVisibility(View.GONE);
    }
    private void showPartnerLoading() {
        loadingPartners_tanda = true;
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Saves a detail photo for a checked-in visit and adds it to the picture list; the visit
     * itself is updated only at check-out.
     */
    private void addDetailPhoto(Date date) {
        if (photoFile == null) {
            Toast.makeText(this, R.string.attendance_photo_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!photoFile.exists()) {
            // error invalid file path name
            Toast.makeText(this, R.string.attendance_photo_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        if (currentVisit == null) {
            Toast.makeText(this, R.string.attendance_check_in_not_exist, Toast.LENGTH_SHORT).show();
            return;
        }

        // The file is written before the location check, so a missing location leaves the saved
        // file on disk but adds no list entry.
        String fileName = savePhotoFile(date, app.getLoggedInUser(), "Note");
        if (fileName == null) {
            // error invalid file path name
            Toast.makeText(this, R.string.attendancee_err_save_photo, Toast.LENGTH_SHORT).show();
            return;
        }

        if (lastLocation == null) {
            // error invalid location
            Toast.makeText(this, R.string.attendancee_err_location, Toast.LENGTH_SHORT).show();
            return;
        }
        pictureFilePaths.add(fileName);
        // The position is the new last index: with two paths already listed, the new one is
        // inserted at 2.
        pictureAdapter.notifyItemInserted(pictureFilePaths.size() - 1);
        resetState();
    }

    /**
     * Called from onTimeReceived with the server or device time. The checks run in this order:
     * partner, photo file, no visit yet, photo saved, location.
     */
    private void doCheckIn(Date date) {
        if (selectedPartner == null) {
            Toast.makeText(this, R.string.attendance_user_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        if (photoFile == null) {
            Toast.makeText(this, R.string.attendance_photo_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!photoFile.exists()) {
            // error invalid file path name
            Toast.makeText(this, R.string.attendance_photo_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        // onClick clears currentVisit before check-in, so a visit found here means check-in
        // already happened. The new object stays assigned if a later check returns early.
        if (currentVisit == null) {
            currentVisit = new SalesmanVisit();
        } else {
            Toast.makeText(this, R.string.attendance_check_in_exist, Toast.LENGTH_SHORT).show();
            return;
        }

        String fileName = savePhotoFile(date, app.getLoggedInUser(), "In");
        if (fileName == null) {
            // error invalid file path name
            Toast.makeText(this, R.string.attendancee_err_save_photo, Toast.LENGTH_SHORT).show();
            return;
        }

        if (lastLocation == null) {
            // error invalid location
            Toast.makeText(this, R.string.attendancee_err_location, Toast.LENGTH_SHORT).show();
            return;
        }
        String action = String.format("%s", photoAddress);

        currentVisit.setCreateTime(date);
        currentVisit.setUpdateTime(date);
        currentVisit.setCheckIn(date);
        currentVisit.setCheckInLat(lastLocation.getLatitude());
        currentVisit.setCheckInLong(lastLocation.getLongitude());
        currentVisit.setFileNamePictCheckIn(fileName);
        currentVisit.setPartner(selectedPartner);
        currentVisit.setUser(app.getLoggedInUser());
        currentVisit.setSchedule(salesmanSchedule);
        // The document number is a fixed string here, and docDate takes the device clock rather
        // than date.
        currentVisit.setDocNum("V20240731001");
        currentVisit.setDocDate(new Date());

        checkInTimeView.setText(String.format("%s%s", getResources().getString(R.string.salesman_visit_text_check_in), dateFormat.format(date)));
        SalesmanVisitPicture pictCheckIn = new SalesmanVisitPicture();
        pictCheckIn.setCreateTime(new Date());
        pictCheckIn.setCreateBy(app.getLoggedInUser().getEmail());
        pictCheckIn.setFilePathName(fileName);
        pictCheckIn.setPictureUrl(null);
        pictCheckIn.setType("Check In");
        // Before the insert, the visit's picture list holds only the check-in picture.
        currentVisit.getPictureList().clear();
        currentVisit.getPictureList().add(pictCheckIn);
        // On failure the error is shown. The screen stays in the partner-selected state and the
        // sync service is not started.
        try {
            dataManager.salesmanVisitDao.insert(currentVisit);
            AppUtils.showMessage(SalesmanVisitActivity.this, getResources().getString(R.string.salesman_visit_check_in_success));
            resetState();
            showCheckedIn();
            Intent intent = new Intent(this, SynchronizationService.class);
            intent.putExtra("SYNC_SPECIFIC_KEY", "SPECIFIC_TRX");
            startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, String.valueOf(e.getMessage()), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Completes the visit. It runs the same checks as doCheckIn, except that a visit must already
     * exist, then writes the note, the check-out point and the pictures with update.
     */
    private void doCheckOut(Date date) {
        if (selectedPartner == null) {
            Toast.makeText(this, R.string.attendance_user_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        if (photoFile == null) {
            Toast.makeText(this, R.string.attendance_photo_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!photoFile.exists()) {
            // error invalid file path name
            Toast.makeText(this, R.string.attendance_photo_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        if (currentVisit == null) {
            Toast.makeText(this, R.string.attendance_check_in_not_exist, Toast.LENGTH_SHORT).show();
            return;
        }
        String fileName = savePhotoFile(date, app.getLoggedInUser(), "Out");

        if (fileName == null) {
            // error invalid file path name
            Toast.makeText(this, R.string.attendancee_err_save_photo, Toast.LENGTH_SHORT).show();
            return;
        }

        if (lastLocation == null) {
            // error invalid location
            Toast.makeText(this, R.string.attendancee_err_location, Toast.LENGTH_SHORT).show();
            return;
        }
        String action = String.format("%s", photoAddress);

        currentVisit.setUpdateTime(date);
        currentVisit.setCheckOut(date);
        currentVisit.setCheckOutLat(lastLocation.getLatitude());
        currentVisit.setCheckOutLong(lastLocation.getLongitude());
        currentVisit.setFileNamePictCheckOut(fileName);
        currentVisit.setPartner(selectedPartner);
        currentVisit.setUser(app.getLoggedInUser());
        currentVisit.setSchedule(salesmanSchedule);
        currentVisit.setNote(String.valueOf(noteEdit.getText()));
        SalesmanVisitPicture pictCheckOut = new SalesmanVisitPicture();
        pictCheckOut.setCreateTime(new Date());
        pictCheckOut.setCreateBy(app.getLoggedInUser().getEmail());
        pictCheckOut.setFilePathName(fileName);
        pictCheckOut.setPictureUrl(null);
        pictCheckOut.setType("Check Out");
        // The list is rebuilt with the check-out picture first, then one Detail picture for each
        // path in pictureFilePaths in the order taken; two detail photos give three entries. The
        // check-in picture is not part of this list.
        currentVisit.getPictureList().clear();
        currentVisit.getPictureList().add(pictCheckOut);

        for (String filePath : pictureFilePaths) {
            SalesmanVisitPicture pictDetail = new SalesmanVisitPicture();
            pictDetail.setCreateTime(new Date());
            pictDetail.setCreateBy(app.getLoggedInUser().getEmail());
            pictDetail.setFilePathName(filePath);
            pictDetail.setPictureUrl(null);
            pictDetail.setType("Detail");
            currentVisit.getPictureList().add(pictDetail);
        }

        try {
            // Success leads to the completed view and a sync of the specific transaction. On
            // failure the message is shown and the checked-in view stays.
            dataManager.salesmanVisitDao.update(currentVisit);
            AppUtils.showMessage(SalesmanVisitActivity.this, getResources().getString(R.string.salesman_visit_check_out_success));
            resetState();
            showVisitCompleted();
            Intent intent = new Intent(this, SynchronizationService.class);
            intent.putExtra("SYNC_SPECIFIC_KEY", "SPECIFIC_TRX");
            startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, String.valueOf(e.getMessage()), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * All three step markers use color4. It reads the partner and both times from currentVisit, so
     * it must run after a check-out has set them.
     */
    private void showVisitCompleted() {
        step1View.setBackgroundColor(getResources().getColor(R.color.color4));
        step2View.setBackgroundColor(getResources().getColor(R.color.color4));
        step3View.setBackgroundColor(getResources().getColor(R.color.color4));

        customerNameView.setText(currentVisit.getPartner().getName());
        selectedPartner = currentVisit.getPartner();

        // The address comes first, followed by a newline; then city, state, country and postal
        // follow, each with a comma and a space, and empty or null parts are skipped. Address 12
        // Main St, city Town and postal 16111 give 12 Main St, a newline, then Town, 16111, ending
        // in a comma and a space.
        String strAddress = selectedPartner.getAddress();
        StringBuffer sbAddress = new StringBuffer();
        if (strAddress != null && !strAddress.isEmpty()) {
            sbAddress.append(strAddress);
            sbAddress.append("\n");
        }

        if (selectedPartner.getCity() != null && !selectedPartner.getCity().isEmpty()) {
            sbAddress.append(selectedPartner.getCity());
            sbAddress.append(", ");
        }

        if (selectedPartner.getState() != null && !selectedPartner.getState().isEmpty()) {
            sbAddress.append(selectedPartner.getState());
            sbAddress.append(", ");
        }

        if (selectedPartner.getCountry() != null && !selectedPartner.getCountry().isEmpty()) {
            sbAddress.append(selectedPartner.getCountry());
            sbAddress.append(", ");
        }

        if (selectedPartner.getPostal() != null && !selectedPartner.getPostal().isEmpty()) {
            sbAddress.append(selectedPartner.getPostal());
            sbAddress.append(", ");
        }

        customerAddressView.setText(sbAddress.toString());
        completeButton.setVisibility(View.VISIBLE);
        checkInTimeView.setVisibility(View.VISIBLE);
        checkInTimeView.setText(String.format("%s%s", getResources().getString(R.string.salesman_visit_text_check_in), dateFormat.format(currentVisit.getCheckIn())));
        checkOutTimeView.setVisibility(View.VISIBLE);
        checkOutTimeView.setText(String.format("%s%s", getResources().getString(R.string.salesman_visit_text_check_out), dateFormat.format(currentVisit.getCheckOut())));
        customerChooseView.setVisibility(View.GONE);
        checkInButtonLayout.setVisibility(View.GONE);
        checkOutButtonLayout.setVisibility(View.GONE);
        takePictureCheckOutView.setVisibility(View.GONE);
        noteEdit.setEnabled(false);
    }

    /**
     * Marks step 1 done and steps 2 and 3 pending. A partner that comes from a schedule cannot be
     * changed, so the choose icon is hidden; a partner picked from the list keeps the icon so that
     * another can be chosen.
     */
    private void showPartnerSelected(boolean isFromSchedule) {
        step1View.setBackgroundColor(getResources().getColor(R.color.color4));
        step2View.setBackgroundColor(getResources().getColor(R.color.black_overlay));
        step3View.setBackgroundColor(getResources().getColor(R.color.black_overlay));
        choosePartnerLayout.setVisibility(View.GONE);
        pictureListLayout.setVisibility(View.GONE);
        cardLayout.setVisibility(View.VISIBLE);
        checkInTimeView.setVisibility(View.GONE);
        checkOutTimeView.setVisibility(View.GONE);
        if (isFromSchedule) {
            customerChooseView.setVisibility(View.GONE);
        } else {
            customerChooseView.setVisibility(View.VISIBLE);
        }
        checkInButtonLayout.setVisibility(View.VISIBLE);
        checkOutButtonLayout.setVisibility(View.GONE);
        completeButton.setVisibility(View.GONE);
        customerNameView.setText(selectedPartner.getName());
        // Builds the same address format as showVisitCompleted.
        String strAddress = selectedPartner.getAddress();
        StringBuffer sbAddress = new StringBuffer();
        if (strAddress != null && !strAddress.isEmpty()) {
            sbAddress.append(strAddress);
            sbAddress.append("\n");
        }

        if (selectedPartner.getCity() != null && !selectedPartner.getCity().isEmpty()) {
            sbAddress.append(selectedPartner.getCity());
            sbAddress.append(", ");
        }

        if (selectedPartner.getState() != null && !selectedPartner.getState().isEmpty()) {
            sbAddress.append(selectedPartner.getState());
            sbAddress.append(", ");
        }

        if (selectedPartner.getCountry() != null && !selectedPartner.getCountry().isEmpty()) {
            sbAddress.append(selectedPartner.getCountry());
            sbAddress.append(", ");
        }

        if (selectedPartner.getPostal() != null && !selectedPartner.getPostal().isEmpty()) {
            sbAddress.append(selectedPartner.getPostal());
            sbAddress.append(", ");
        }

        customerAddressView.setText(sbAddress.toString());
    }

    /**
     * Also copies the partner and the schedule back from currentVisit, so a visit restored by id
     * carries them into check-out. It needs a check-in date for dateFormat to format.
     */
    private void showCheckedIn() {
        step1View.setBackgroundColor(getResources().getColor(R.color.color4));
        step2View.setBackgroundColor(getResources().getColor(R.color.color4));
        step3View.setBackgroundColor(getResources().getColor(R.color.black_overlay));

        completeButton.setVisibility(View.GONE);
        pictureListLayout.setVisibility(View.VISIBLE);

        customerNameView.setText(currentVisit.getPartner().getName());
        selectedPartner = currentVisit.getPartner();
        salesmanSchedule = currentVisit.getSchedule();
        String strAddress = selectedPartner.getAddress();
        StringBuffer sbAddress = new StringBuffer();
        if (strAddress != null && !strAddress.isEmpty()) {
            sbAddress.append(strAddress);
            sbAddress.append("\n");
        }

        if (selectedPartner.getCity() != null && !selectedPartner.getCity().isEmpty()) {
            sbAddress.append(selectedPartner.getCity());
            sbAddress.append(", ");
        }

        if (selectedPartner.getState() != null && !selectedPartner.getState().isEmpty()) {
            sbAddress.append(selectedPartner.getState());
            sbAddress.append(", ");
        }

        if (selectedPartner.getCountry() != null && !selectedPartner.getCountry().isEmpty()) {
            sbAddress.append(selectedPartner.getCountry());
            sbAddress.append(", ");
        }

        if (selectedPartner.getPostal() != null && !selectedPartner.getPostal().isEmpty()) {
            sbAddress.append(selectedPartner.getPostal());
            sbAddress.append(", ");
        }

        customerAddressView.setText(sbAddress.toString());
        checkInTimeView.setVisibility(View.VISIBLE);
        checkInTimeView.setText(String.format("%s%s", getResources().getString(R.string.salesman_visit_text_check_in), dateFormat.format(currentVisit.getCheckIn())));
        checkOutTimeView.setVisibility(View.GONE);
        customerChooseView.setVisibility(View.GONE);
        checkInButtonLayout.setVisibility(View.GONE);
        checkOutButtonLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the partner list with step 1 marked, then reloads from page 0 with the current filter
     * text.
     */
    private void showPartnerChoose() {
        choosePartnerLayout.setVisibility(View.VISIBLE);
        cardLayout.setVisibility(View.GONE);
        pictureListLayout.setVisibility(View.GONE);
        step1View.setBackgroundColor(getResources().getColor(R.color.color4));
        step2View.setBackgroundColor(getResources().getColor(R.color.black_overlay));
        step3View.setBackgroundColor(getResources().getColor(R.color.black_overlay));
        partnerList.clear();
        partnerAdapter.notifyDataSetChanged();
        loadPartners(0);
        partnerLayoutManager.scrollToPosition(0);
    }

    /**
     * Fallback for when the fused provider has no cached location. It asks for one high-accuracy
     * update, delivered on the calling thread's looper, then geocodes the location and starts
     * loading photoFile as onActivityResult does.
     */
    @SuppressLint("MissingPermission")
    private void fetchLocationAndCapture() {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(0);
        locationRequest.setFastestInterval(0);
        locationRequest.setNumUpdates(1);

        // Perform the location request to get the current location
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // Both permissions are needed; without them the progress dialog is dismissed and the chain
        // stops.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, getResources().getString(R.string.msg_attendance_permission_denied), Toast.LENGTH_SHORT).show();
            hideProgressDialog();
            return;
        }
        fusedLocationClient.requestLocationUpdates(locationRequest, new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                lastLocation = locationResult.getLastLocation();

                Geocoder geocoder = new Geocoder(getBaseContext(), Locale.getDefault());
                List<Address> addresses = new ArrayList<>();

                // When the geocoder fails, the list stays empty and photoAddress becomes a dash.
                try {
                    addresses = geocoder.getFromLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), 1);
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(SalesmanVisitActivity.this, getResources().getString(R.string.msg_attendance_address_not_detect), Toast.LENGTH_SHORT).show();
                }

                if (addresses != null && addresses.size() > 0) {
                    if (addresses.get(0).getAddressLine(0) != null && !addresses.get(0).getAddressLine(0).isEmpty()) {
                        photoAddress = addresses.get(0).getAddressLine(0);
                    } else {
                        photoAddress = "-";
                    }
                } else {
                    photoAddress = "-";
                }

                try {
                    // capture photo
                    photoInfo = new StringBuilder();
                    photoInfo.append("Take a picture");
                    photoInfo.append( ", Time : " ).append( dateFormat.format( new Date() ) );
                    photoInfo.append( ", Lat    : " ).append( lastLocation.getLatitude() );
                    photoInfo.append( ", Lng   : " ).append( lastLocation.getLongitude() );

                    // photoFile is null when no capture has returned yet, so in that case only the
                    // location is stored.
                    if (photoFile != null) {
                        try {
                            BitmapLoadFragment loadFragment = (BitmapLoadFragment) getFragmentManager().findFragmentByTag("PATH_TO_BITMAP");

                            if (loadFragment != null)
                                loadFragment.startLoading(photoFile.getAbsolutePath());
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(SalesmanVisitActivity.this, String.valueOf(e.getMessage()), Toast.LENGTH_LONG).show();
                            hideProgressDialog();
                        }
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                    Toast.makeText(SalesmanVisitActivity.this, String.valueOf(exception.getMessage()), Toast.LENGTH_LONG).show();
                    hideProgressDialog();
                }
            }

        }, Looper.myLooper());
    }

    /**
     * The result arrives with locationRequestCode, where a grant resumes the capture steps of
     * onClick.
     */
    private void requestLocationPermissions() {
        final String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        ActivityCompat.requestPermissions(this,
                permissions,
                locationRequestCode);
    }

    /**
     * Saves the current photo under iReapPro/Attendance, in internal files on Android 10 and later
     * and in external storage before that. Returns the absolute path, or null on failure.
     */
    public String savePhotoFile(Date date, User user, String strTag) {
        File wallpaperDirectory = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            wallpaperDirectory = new File(this.getApplicationContext().getFilesDir().getPath() + "/iReapPro/Attendance");
        } else {
            wallpaperDirectory = new File(Environment.getExternalStorageDirectory() + "/iReapPro/Attendance");
        }

        new StringBuilder().append("wallpaperDirectory: ").append(wallpaperDirectory);
        // have the object build the directory structure, if needed.
        if (!wallpaperDirectory.exists()) {
            if (!wallpaperDirectory.mkdirs()) {
                Toast.makeText(this, "Failed create folder on Storage", Toast.LENGTH_SHORT).show();
                return null; // return error result
            }
        }
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
            // The name joins company id, store id, user id, the date as yyyy-MM-dd-HH-mm-ss and
            // the tag with dashes. Company 3, store 7, user 12 and tag In give 3-7-12-, then the
            // formatted date, then -In.jpeg.
            String fileName = String.format("%s-%s-%s-%s-%s", String.valueOf(app.getDevice().getCompany().getId()), String.valueOf(app.getDevice().getStore().getId()), String.valueOf(user.getId()), simpleDateFormat.format(date), strTag);
            File file = new File(wallpaperDirectory, fileName + ".jpeg");
            // createNewFile fails when the name already exists, so two saves with the same tag in
            // one second make the second return null.
            if (!file.createNewFile()) {
                Toast.makeText(this, "Failed create file image on Storage", Toast.LENGTH_SHORT).show();
                return null; // return error result
            }

            // compress terlebih dahulu
            try {
                // If compression fails, the uncompressed photoFile is kept.
                photoFile = imageCompressor.compress(photoFile);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Draws photoInfo in thumbnail mode, with small text and no EXIF rotation, onto the
            // compressed image and overwrites photoFile with the result before the copy.
            Bitmap bitmap = drawTextOnBitmap(this, app.loadBitmap(photoFile.getAbsolutePath()), photoInfo.toString(), true, photoFile.getAbsolutePath());
            saveBitmapToFile(this, bitmap, photoFile);
            bitmap.recycle();

            copyFile(photoFile, file);

            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * An errorInfo with a non-zero code makes the device clock the time source. Code 0 only shows
     * the must-be-online message. No error with a timestamp uses the server time, and no error
     * with no timestamp does nothing. pendingAction picks the save method.
     */
    @Override
    public void onTimeReceived(ErrorInfo errorInfo, Long millseconds, int intTag) {
        hideProgressDialog();

        if (errorInfo != null) {
            if (errorInfo.getCode() != 0) {
                if (pendingAction == actionCheckIn) {
                    doCheckIn(new Date());
                } else if (pendingAction == actionCheckOut) {
                    doCheckOut(new Date());
                } else if (pendingAction == actionTakePicture) {
                    addDetailPhoto(new Date());
                }
            } else {
                Toast.makeText(this, getResources().getString(R.string.msg_attendance_must_online), Toast.LENGTH_SHORT).show();
            }
        } else {
            if (millseconds != null) {
                if (pendingAction == actionCheckIn) {
                    // check in
                    doCheckIn(toDate(millseconds));
                } else if (pendingAction == actionCheckOut) {
                    doCheckOut(toDate(millseconds));
                } else if (pendingAction == actionTakePicture) {
                    addDetailPhoto(toDate(millseconds));
                }
            }
        }
    }

    @Override
    public void onCameraMove() {
    }

    /**
     * Stores the new centre and reverse-geocodes it.
     */
    @Override
    public void onCameraIdle() {
        lastCameraTarget = googleMap.getCameraPosition().target;
        updateAddressFromLatLng(googleMap.getCameraPosition().target);
    }
    /**
     * Clears the map overlays whatever the geocoder returns; lastCameraTarget is updated only when
     * an address is found.
     */
    void updateAddressFromLatLng(LatLng latLng) {
        List<Address> addresses = new ArrayList<>();
        Geocoder geocoder;
        geocoder = new Geocoder(this, Locale.getDefault());
        try {
            addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
        } catch (IOException e) {
            e.printStackTrace();
        }
        googleMap.clear();

        if (addresses != null && addresses.size() > 0) {
            String street = "";
            String todo_nomor_rumah = "";
            String todo_rt_rw = "";
            String kelurahan = "";
            String kecamatan = "";
            String kabupaten = "";
            String postalCode = "";
            String countryName = "";
            if (addresses.get(0).getThoroughfare() != null) {
                street = addresses.get(0).getThoroughfare();
            }
            if (addresses.get(0).getSubThoroughfare() != null) {
                todo_nomor_rumah = addresses.get(0).getSubThoroughfare();
            }
            if (addresses.get(0).getSubLocality() != null) {
                todo_rt_rw = addresses.get(0).getSubLocality();
            }
            if (addresses.get(0).getLocality() != null) {
                kelurahan = addresses.get(0).getLocality();
            }
            if (addresses.get(0).getSubAdminArea() != null) {
                kecamatan = addresses.get(0).getSubAdminArea();
            }
            if (addresses.get(0).getAdminArea() != null) {
                kabupaten = addresses.get(0).getAdminArea();
            }
            if (addresses.get(0).getPostalCode() != null) {
                postalCode = addresses.get(0).getPostalCode();
            }
            if (addresses.get(0).getCountryName() != null) {
                countryName = addresses.get(0).getCountryName();
            }

            lastCameraTarget = latLng;
        }
    }
    @Override
    public void onStampStarted() {

    }
    /**
     * Guards against showing the dialog twice, and skips it if createProgressDialog has not run
     * yet.
     */
    public void showProgressDialog() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }
    /**
     * Encodes at JPEG quality 100 into memory, writes the bytes over file and asks the media
     * scanner to index it. An IOException is printed, and the caller goes on with whatever the
     * file holds.
     */
    public void saveBitmapToFile(Context context, Bitmap bmp, File file) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

        try (FileOutputStream fos = new FileOutputStream(file)) {
            //write the bytes in file
            fos.write(bytes.toByteArray());
            MediaScannerConnection.scanFile(context, new String[]{
                            file.getPath()},
                    new String[]{"image/jpeg"}, null);

            fos.close();
            new StringBuilder().append("File Saved::--->").append(file.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUserPicked(User user) {
        currentUser = user;
        loadAttendance(user);
    }

    @Override
    public void onPartnerClick(Partner partner) {
        // Selecting from the list keeps the choose icon visible, so the list can be reopened.
        Log.e("partner", partner.getName());
        selectedPartner = partner;
        showPartnerSelected(false);
    }

    /**
     * Returns a mutable copy with text drawn over a dark band at the bottom, leaving the input
     * bitmap unmodified. With thumbnail set, it uses small text and a 5-pixel margin and skips
     * rotation; otherwise the EXIF orientation of filePathName rotates the copy and the margin is
     * 100.
     */
    public Bitmap drawTextOnBitmap(Context context, Bitmap bitmap, String text, boolean thumbnail, String filePathName) {
        float scale = context.getResources().getDisplayMetrics().density;
        Bitmap.Config bitmapConfig = bitmap.getConfig();
        // set default bitmap config if none
        if (bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }
        // resource bitmaps are imutable,
        // so we need to convert it to mutable one
        bitmap = bitmap.copy(bitmapConfig, true);

        if (!thumbnail) {
            ExifInterface ei = null;
            try {
                ei = new ExifInterface(filePathName);
            } catch (IOException e) {
                e.printStackTrace();
            }
            int orientation = ExifInterface.ORIENTATION_UNDEFINED;
            if (ei != null) {
                orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_UNDEFINED);
            }

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    bitmap = ImageRotator.rotate(bitmap, 90);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    bitmap = ImageRotator.rotate(bitmap, 180);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    bitmap = ImageRotator.rotate(bitmap, 270);
                    break;

                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    break;
            }
        }

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(Color.WHITE);
        // Text size scales with density: at a density of 3, thumbnail text is 9 pixels and full
        // text is 120.
        if (thumbnail) {
            paint.setTextSize((int) (3 * scale));
        } else {
            paint.setTextSize((int) (40 * scale));
        }
        if (!thumbnail) {
            paint.setShadowLayer(
                    1f, // radius
                    0f, // dx
                    1f, // dy
                    Color.WHITE); // color
        }

        Rect textBounds = new Rect();

        // Split the string into separate strings based on the delimiter ", "
        String[] lines = text.split(", ");
        int jumlah_line = 0;
        for (String line : lines) {
            jumlah_line = jumlah_line + 1;
        }
        // The height is measured on the whole text as one line and is used as the height of each
        // line.
        paint.getTextBounds(text, 0, text.length(), textBounds);

        // With a 1000-pixel-high bitmap, a 30-pixel line height and four lines, the first baseline
        // is at 1000 - 120 - 100 = 780.
        int yPos = bitmap.getHeight() - textBounds.height() * jumlah_line - 100;
        int xPos = 20;
        if (thumbnail) {
            yPos = bitmap.getHeight() - textBounds.height() * jumlah_line - 5;
            xPos = 5;
        }

        Paint paintRectangle = new Paint();
        paintRectangle.setColor(getResources().getColor(R.color.transparentBlack));
        // The band starts one line height above the first baseline, at 750 in the same example,
        // and runs to the bottom edge, so the glyphs of the first line sit inside it.
        canvas.drawRect(0, thumbnail ? bitmap.getHeight() - textBounds.height() * (jumlah_line + 1) - 5 : bitmap.getHeight() - textBounds.height() * (jumlah_line + 1) - 100, bitmap.getWidth(), bitmap.getHeight(), paintRectangle);
        // Iterate over the lines and draw each one
        for (String line : lines) {
            canvas.drawText(line, xPos, yPos, paint);
            // The baseline moves down by the font's full line height for each line.
            yPos += paint.descent() - paint.ascent();
        }
        return bitmap;
    }

    /**
     * Reached after stamping. A non-null result continues to the time fetch, or first to the
     * storage request whose grant resumes it. The dialog is dismissed in either case.
     */
    @Override
    public void onStamped(Bitmap result) {
        if (result != null) {
                if (hasStoragePermission()) {
                    FindTimeFragment findTimeFragment = (FindTimeFragment) getFragmentManager().findFragmentByTag("restTimeFragment");

                    if (findTimeFragment != null)
                        findTimeFragment.fetchTime(0);
                } else {
                    requestStoragePermission();
                }

        } else {
            Toast.makeText(this, "image null", Toast.LENGTH_LONG).show();
        }
        hideProgressDialog();
    }

    public void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * The dialog is not cancelable, so only hideProgressDialog closes it.
     */
    public void createProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("Waiting ...");
        progressDialog.setCancelable(false);
    }

    /**
     * Binds controls on view
     */
    void bindViews() {
        customerNameView = (TextView) findViewById(R.id.customer_name);
        customerAddressView = (TextView) findViewById(R.id.customer_address);
        checkInTimeView = (TextView) findViewById(R.id.check_in_time);
        checkOutTimeView = (TextView) findViewById(R.id.check_out_time);
        customerChooseView = (ImageView) findViewById(R.id.customer_choose);
        checkInButtonLayout = (LinearLayout) findViewById(R.id.layout_check_in_button);
        checkInButton = (Button) findViewById(R.id.button_check_in);
        checkOutButtonLayout = (LinearLayout) findViewById(R.id.layout_check_out_button);
        takePictureCheckOutView = (ImageView) findViewById(R.id.button_take_picture_check_out);
        checkOutButton = (Button) findViewById(R.id.button_check_out);
        completeButton = (Button) findViewById(R.id.button_complete);
        cardLayout = (LinearLayout) findViewById(R.id.layout_card);
        choosePartnerLayout = (LinearLayout) findViewById(R.id.layout_choose_partner);
        pictureListLayout = (LinearLayout) findViewById(R.id.layout_picture_list);
        partnerRecycler = (RecyclerView) findViewById(R.id.listCustomer);
        pictureRecycler = (RecyclerView) findViewById(R.id.list_picture);
        noteEdit = (EditText) findViewById(R.id.form_note);
        step1View = findViewById(R.id.step_1);
        step2View = findViewById(R.id.step_2);
        step3View = findViewById(R.id.step_3);
        partnerFilterEdit = (EditText) findViewById(R.id.form_partner_filter);
        progressBar = findViewById(R.id.progressBar);
        partnerClearButton = (Button) findViewById(R.id.button_partner_clear);

        customerChooseView.setOnClickListener(this);
        checkInButton.setOnClickListener(this);
        takePictureCheckOutView.setOnClickListener(this);
        checkOutButton.setOnClickListener(this);
        completeButton.setOnClickListener(this);
        partnerClearButton.setOnClickListener(this);

        // Each edit posts filterRunnable after filterDelayMillis. A change that neither removed
        // nor added characters sets isSkip and posts nothing.
        partnerFilterEdit.addTextChangedListener(new TextWatcher() {
            boolean isSkip = true;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // setText on an already empty field gives before 0 and count 0 and is skipped;
                // clearing a field that held text reloads the list with no filter.
                if (before == 0 && count == 0) isSkip = true;
                else isSkip = false;
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Update the timestamp on each text change
                lastTextChangeTime = System.currentTimeMillis();
                // Only filter when the text was actually edited
                if (!isSkip) {
                    // Start a new filtering operation with a delay
                    handler.postDelayed(filterRunnable, filterDelayMillis);
                }
            }
        });
    }


    @Override
    public void onPictureSelected(File f) {
        Log.e("file", f.getName());
    }

    /**
     * Handles only RESULT_OK, so a cancelled camera leaves photoFile as it was and does not open
     * the dialog.
     */
    @Override
    @SuppressLint("MissingPermission")
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode == RESULT_OK) {
            // Code 2 returns a partner id and refreshes the card with the same address format as
            // showPartnerSelected.
            if (requestCode == 2) {
                // back from choose partner
                Bundle bundle = intent.getExtras();
                if (bundle != null && bundle.containsKey("id")) {
                    int partnerId = bundle.getInt("id");
                    Partner partner = dataManager.partnerDao.findPartnerById(partnerId);
                    selectedPartner = partner;
                    customerNameView.setText(partner.getName());
                    String strAddress = selectedPartner.getAddress();
                    StringBuffer sbAddress = new StringBuffer();
                    if (strAddress != null && !strAddress.isEmpty()) {
                        sbAddress.append(strAddress);
                        sbAddress.append("\n");
                    }

                    if (selectedPartner.getCity() != null && !selectedPartner.getCity().isEmpty()) {
                        sbAddress.append(selectedPartner.getCity());
                        sbAddress.append(", ");
                    }

                    if (selectedPartner.getState() != null && !selectedPartner.getState().isEmpty()) {
                        sbAddress.append(selectedPartner.getState());
                        sbAddress.append(", ");
                    }

                    if (selectedPartner.getCountry() != null && !selectedPartner.getCountry().isEmpty()) {
                        sbAddress.append(selectedPartner.getCountry());
                        sbAddress.append(", ");
                    }

                    if (selectedPartner.getPostal() != null && !selectedPartner.getPostal().isEmpty()) {
                        sbAddress.append(selectedPartner.getPostal());
                        sbAddress.append(", ");
                    }

                    customerAddressView.setText(sbAddress.toString());
                }
            } else if (requestCode == 1) {
                // back from camera
                photoFile = tempPhotoFile;
                // The dialog stays up through location, loading and stamping until a failure or
                // onStamped dismisses it.
                showProgressDialog();
                fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, getResources().getString(R.string.msg_attendance_permission_denied), Toast.LENGTH_SHORT).show();
                    hideProgressDialog();
                } else {
                    try {
                        fusedLocationClient.getLastLocation()
                                .addOnCompleteListener(new OnCompleteListener<Location>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Location> task) {
                                        // A failed task returns here without touching the dialog;
                                        // the failure listener, which also fires, dismisses it.
                                        if (!task.isSuccessful()) return;
                                        Location location = task.getResult();
                                        // With no cached location, this falls back to a fresh
                                        // single update in fetchLocationAndCapture.
                                        if (location == null) {
                                            fetchLocationAndCapture();
                                        } else {
                                            lastLocation = location;
                                            Geocoder geocoder = new Geocoder(getBaseContext(), Locale.getDefault());
                                            List<Address> addresses = new ArrayList<>();
                                            try {
                                                addresses = geocoder.getFromLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), 1);
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                                Toast.makeText(SalesmanVisitActivity.this, getResources().getString(R.string.msg_attendance_address_not_detect), Toast.LENGTH_SHORT).show();
                                            }
                                            if (addresses != null && addresses.size() > 0) {
                                                if (addresses.get(0).getAddressLine(0) != null && !addresses.get(0).getAddressLine(0).isEmpty()) {
                                                    photoAddress = addresses.get(0).getAddressLine(0);
                                                } else {
                                                    photoAddress = "-";
                                                }
                                            } else {
                                                photoAddress = "-";
                                            }

                                            try {
                                                // capture photo
                                                photoInfo = new StringBuilder();
                                                photoInfo.append("Take a picture");
                                                photoInfo.append( ", Time : " ).append( dateFormat.format( new Date() ) );
                                                photoInfo.append( ", Lat    : " ).append( lastLocation.getLatitude() );
                                                photoInfo.append( ", Lng   : " ).append( lastLocation.getLongitude() );

                                                if (photoFile != null) {
                                                    try {
                                                        BitmapLoadFragment loadFragment = (BitmapLoadFragment) getFragmentManager().findFragmentByTag("PATH_TO_BITMAP");

                                                        if (loadFragment != null)
                                                            loadFragment.startLoading(photoFile.getAbsolutePath());
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        Toast.makeText(SalesmanVisitActivity.this, String.valueOf(e.getMessage()), Toast.LENGTH_LONG).show();
                                                        hideProgressDialog();
                                                    }
                                                }
                                            } catch (Exception exception) {
                                                exception.printStackTrace();
                                                Toast.makeText(SalesmanVisitActivity.this, String.valueOf(exception.getMessage()), Toast.LENGTH_LONG).show();
                                                hideProgressDialog();
                                            }
                                        }
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        Toast.makeText(SalesmanVisitActivity.this, String.valueOf(e.getMessage()), Toast.LENGTH_LONG).show();
                                        hideProgressDialog();
                                    }
                                });
                    } catch (Exception exception) {
                        Toast.makeText(this, String.valueOf(exception.getMessage()), Toast.LENGTH_LONG).show();
                        hideProgressDialog();
                    }
                }
            }
        }
    }

    /**
     * The capture buttons run the same gate: location permission, then location services, then
     * camera permission, then the camera. A missing permission is requested and its grant resumes
     * the gate in onRequestPermissionsResult; with location services off, the settings screen
     * opens instead.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.customer_choose) {
            showPartnerChoose();
        } else if (view.getId() == R.id.button_check_in) {
            // Cleared so that doCheckIn creates a new visit.
            currentVisit = null;
            pendingAction = actionCheckIn;
            if (hasLocationPermission()) {
                if (isLocationEnabled()) {
                    if (hasCameraPermission()) {
                        dispatchTakePicture();
                    } else {
                        requestCameraPermission();
                    }
                } else {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            } else {
                requestLocationPermissions();
            }
        } else if (view.getId() == R.id.button_take_picture_check_out) {
            pendingAction = actionTakePicture;
            if (hasLocationPermission()) {
                if (isLocationEnabled()) {
                    if (hasCameraPermission()) {
                        dispatchTakePicture();
                    } else {
                        requestCameraPermission();
                    }
                } else {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            } else {
                requestLocationPermissions();
            }
        }else if (view.getId() == R.id.button_check_out) {
            pendingAction = actionCheckOut;
            if (hasLocationPermission()) {
                if (isLocationEnabled()) {
                    if (hasCameraPermission()) {
                        dispatchTakePicture();
                    } else {
                        requestCameraPermission();
                    }
                } else {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            } else {
                requestLocationPermissions();
            }
        } else if (view.getId() == R.id.button_complete) {
            finish();
        } else if (view.getId() == R.id.start) {
            if (hasLocationPermission()) {
                if (isLocationEnabled()) {
                    if (hasCameraPermission()) {
                        dispatchTakePicture();
                    } else {
                        requestCameraPermission();
                    }
                } else {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            } else {
                requestLocationPermissions();
            }
        } else if (view.getId() == R.id.button_partner_clear) {
            partnerFilterEdit.setText("");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // load layout
        setContentView(R.layout.activity_salesman_visit);

        // bind views
        bindViews();

        // init application
        app = (iReapApplication) getApplication();

        // init data manager
        dataManager = AppDatabase.getInstance(this);

        // Compression bounds for the photos saved by savePhotoFile.
        imageCompressor = new ImageCompressor(this);
        imageCompressor.setMaxWidth(150);
        imageCompressor.setMaxHeight(150);

        // init recycler view
        partnerLayoutManager = new LinearLayoutManager(this);
        partnerRecycler.setLayoutManager(partnerLayoutManager);
        partnerAdapter = new PartnerAdapter(this, partnerList, this);
        partnerRecycler.setAdapter(partnerAdapter);
        partnerRecycler.setItemViewCacheSize(5);
        // Loads the next page when the last visible row reaches the end of the list. With three
        // rows, three visible and the first at 0, 0 + 3 >= 3 asks for index_partner + 1.
        // findFirstVisibleItemPosition is -1 when there are no rows, which the inner test skips.
        partnerRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int visibleItemCount = linearLayoutManager.getChildCount();
                int totalItemCount = linearLayoutManager.getItemCount();
                int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
                if (!loadingPartners_tanda && adaPartnerList) {
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount) {
                        if (firstVisibleItemPosition >= 0) {
                            loadPartners(index_partner+1);
                        }
                    }
                }
            }
        });

        // init picture recycler view
        pictureLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        pictureRecycler.setLayoutManager(pictureLayoutManager);
        // Replaced before the adapter is built, so pictureAdapter and addDetailPhoto share this
        // list.
        pictureFilePaths = new ArrayList<>();
        pictureAdapter = new PictureAdapter(this, pictureFilePaths, this);
        pictureRecycler.setAdapter(pictureAdapter);
        pictureRecycler.setItemViewCacheSize(5);

        // init progress dialog
        createProgressDialog();

        // init fragment
        // add the time fragment if it is not attached yet
        FindTimeFragment findTimeFragment = (FindTimeFragment) getFragmentManager().findFragmentByTag("restTimeFragment");
        if (findTimeFragment == null) {
            findTimeFragment = FindTimeFragment.newInstance("restTimeFragment");
            getFragmentManager().beginTransaction().add(findTimeFragment, "restTimeFragment").commit();
        }

        // add the bitmap load fragment if it is not attached yet
        BitmapLoadFragment loadFragment = (BitmapLoadFragment) getFragmentManager().findFragmentByTag("PATH_TO_BITMAP");
        if (loadFragment == null) {
            loadFragment = new BitmapLoadFragment();
            getFragmentManager().beginTransaction().add(loadFragment, "PATH_TO_BITMAP").commit();
        }

        StampFragment stampFragment = (StampFragment) getFragmentManager().findFragmentByTag("DRAW_TEXT_TO_BITMAP");
        if (stampFragment == null) {
            stampFragment = new StampFragment();
            getFragmentManager().beginTransaction().add(stampFragment, "DRAW_TEXT_TO_BITMAP").commit();
        }

        // remember which screen opened this activity, if given
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("origin")) {
            origin = bundle.getString("origin");
        }

        // The permission prompt runs before the map loads; the screen setup itself waits for
        // onMapReady.
        requestAttendancePermissions();
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    /**
     * Also rerun from onRequestPermissionsResult once both location permissions are granted.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        requestLocationPermission();
        updateMapSettings();
        // The camera goes to the stored target at zoom 18, or to defaultLatLng while the target is
        // still 0,0.
        if (lastCameraTarget.latitude != 0 && lastCameraTarget.longitude != 0) {
            updateAddressFromLatLng(lastCameraTarget);
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastCameraTarget.latitude, lastCameraTarget.longitude), 18.f));
        } else {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(defaultLatLng.latitude, defaultLatLng.longitude), 18.f));
        }
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(0);
        locationRequest.setFastestInterval(0);
        locationRequest.setNumUpdates(1);

        // Perform the location request to get the current location
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // Without both location permissions, none of the screen setup below runs: no partner list,
        // no schedule card and no restored visit, until a later permission result grants them.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, getResources().getString(R.string.msg_attendance_permission_denied), Toast.LENGTH_SHORT).show();
            hideProgressDialog();
        } else {
            // Set before the asynchronous lookup, so a later permission result does not repeat the
            // setup.
            screenSetUp = true;
            try {
                fusedLocationClient.getLastLocation()
                        .addOnCompleteListener(new OnCompleteListener<Location>() {
                            @Override
                            public void onComplete(@NonNull Task<Location> task) {
                                if (!task.isSuccessful()) return;
                                Location location = task.getResult();
                                // Without a cached location, a single fresh update is requested
                                // instead.
                                if (location == null) {
                                    fetchLocationAndCapture();
                                } else {
                                    lastLocation = location;
                                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), 18.f));
                                }
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Toast.makeText(SalesmanVisitActivity.this, String.valueOf(e.getMessage()), Toast.LENGTH_LONG).show();
                                hideProgressDialog();
                            }
                        });
            } catch (Exception exception) {
                Toast.makeText(this, String.valueOf(exception.getMessage()), Toast.LENGTH_LONG).show();
                hideProgressDialog();
            }
            // get salesman visit id from param
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                // A visit id wins over a schedule id when both are given.
                if (bundle.containsKey("salesman_visit_id")) {
                    long visitId = bundle.getLong("salesman_visit_id");
                    currentVisit = dataManager.salesmanVisitDao.findById(visitId);
                } else if (bundle.containsKey("salesman_schedule_id")) {
                    long scheduleId = bundle.getLong("salesman_schedule_id");
                    salesmanSchedule = dataManager.salesmanScheduleDao.findById(scheduleId);
                }
            }

            // show customer card view
            if (currentVisit == null) {
                if (salesmanSchedule != null) {
                    selectedPartner = salesmanSchedule.getPartner();
                    showPartnerSelected(true);
                } else {
                    showPartnerChoose();
                }
            } else {
                showCheckedIn();
            }
        }
    }

    /**
     * locationGranted follows the current fine-location grant after every result. Once both
     * location permissions are granted, the screen setup skipped by onMapReady runs.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        locationGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (locationGranted) {
            updateMapSettings();
        }
        // googleMap is null until onMapReady, so a grant that arrives earlier leaves the setup to
        // onMapReady itself.
        if (googleMap != null && !screenSetUp && hasLocationPermission()) {
            onMapReady(googleMap);
        }

        if (requestCode == locationRequestCode) {
            // Needs both results present, with coarse location (the first one requested) granted.
            // It then returns only when both are denied, and otherwise continues the capture gate
            // from onClick.
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // get current location
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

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
        } else if (requestCode == cameraRequestCode) {
            // A granted camera resumes the capture.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            dispatchTakePicture();
        } else if (requestCode == storageRequestCode) {
            if (!hasStoragePermission()) {
                return;
            }

            // Resumes the chain that stopped in onStamped by fetching the time.
            FindTimeFragment findTimeFragment = (FindTimeFragment) getFragmentManager().findFragmentByTag("restTimeFragment");

            if (findTimeFragment != null)
                findTimeFragment.fetchTime(0);
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onLoadStarted() {
    }

    /**
     * Shows the progress dialog when a request starts.
     */
    @Override
    public void onRequestStarted(String uri) {
        showProgressDialog();
    }

    /**
     * A null bitmap is reported and the dialog is dismissed. A loaded one is stamped with
     * photoInfo, with thumbnail false, so EXIF rotation is applied.
     */
    @Override
    public void onBitmapLoaded(Bitmap bmp) {
        if (bmp != null)
            try {
                StampFragment stampFragment = (StampFragment) getFragmentManager().findFragmentByTag("DRAW_TEXT_TO_BITMAP");

                if (stampFragment != null)
                    stampFragment.startStamping(
                            this,
                            bmp,
                            photoInfo.toString(),
                            false,
                            photoFile.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, String.valueOf(e.getMessage()), Toast.LENGTH_LONG).show();
                hideProgressDialog();
            }
        else {
            Toast.makeText(this, R.string.attendance_photo_empty, Toast.LENGTH_LONG).show();
            hideProgressDialog();
        }
    }
}
