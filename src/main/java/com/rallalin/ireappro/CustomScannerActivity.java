/*
 * Hosts a barcode scanner view from the journeyapps library and hands scanning, lifecycle events
 * and saved state to a CaptureManager configured from the launching intent. On devices without a
 * camera flash the flashlight button is hidden. Otherwise the torch callbacks keep its label in
 * step with the torch, and switchFlashlight reads that label to choose the next state. Key presses
 * go to the scanner view first.
 */
package com.rallalin.ireappro;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public class CustomScannerActivity extends Activity implements DecoratedBarcodeView.TorchListener {

    private CaptureManager captureManager;
    private DecoratedBarcodeView barcodeView;
    private Button flashlightButton;

    private boolean hasFlashlight() {
        return getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_scanner);

        barcodeView = (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);
        // Registering the listener lets onTorchOn and onTorchOff update the button label whenever
        // the torch changes.
        barcodeView.setTorchListener(this);

        flashlightButton = (Button) findViewById(R.id.switch_flashlight);

        // if the device does not have flashlight in its camera,
        // then remove the switch flashlight button...
        if (!hasFlashlight()) {
            flashlightButton.setVisibility(View.GONE);
        }

        captureManager = new CaptureManager(this, barcodeView);
        // Reads scan options from the launching intent and restores saved state before decode
        // starts scanning.
        captureManager.initializeFromIntent(getIntent(), savedInstanceState);
        captureManager.decode();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Each lifecycle callback is passed to captureManager after the superclass call, so the
        // capture follows the activity's lifecycle.
        captureManager.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        captureManager.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        captureManager.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Lets the capture manager add its own state to the bundle that initializeFromIntent reads
        // back on recreation.
        captureManager.onSaveInstanceState(outState);
    }

    /**
     * The current label decides the direction. Labels are set only by the torch callbacks onTorchOff() and
     * onTorchOn().
     */
    public void switchFlashlight(View view) {
        // Compares the button text with the turn-on string. Until a torch callback has set the
        // label, the layout's initial text decides.
        if (getString(R.string.turn_on_flashlight).equals(flashlightButton.getText())) {
            barcodeView.setTorchOn();
        } else {
            barcodeView.setTorchOff();
        }
    }

    @Override
    public void onTorchOff() {
        flashlightButton.setText(R.string.turn_on_flashlight);
    }

    @Override
    public void onTorchOn() {
        flashlightButton.setText(R.string.turn_off_flashlight);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets the key first; only keys it does not handle fall through to the
        // default handling.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }
}
