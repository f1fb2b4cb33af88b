/*
 * Shows a camera barcode scanner in a title-less dialog with a transparent background and passes
 * each decoded text to a ScanResultListener. The constructor builds the whole UI and starts
 * continuous decoding, so the camera runs as soon as the dialog is created. Each hit pauses the
 * scanner, reports the text one second later, and resumes scanning only if the dialog is still
 * showing. dismiss turns the torch off and pauses the camera. A flash button toggles the torch and
 * is shown only on devices that report a camera flash.
 */
package com.rallalin.ireappro.sales;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.rallalin.ireappro.R;

import java.util.List;

public class BarcodeScanDialog extends Dialog implements View.OnClickListener {
    private final Context context;
    private final ScanResultListener listener;
    private ImageView closeButton;
    private ImageView flashButton;
    private DecoratedBarcodeView barcodeView;
    /**
     * Torch state is kept only here; the scanner view is never queried, so this flag and the
     * button icon must be changed together.
     */
    private boolean flashOn = false;

    public BarcodeScanDialog(Context context,ScanResultListener listener) {
        super(context);
        this.context =context;
        this.listener = listener;
        // The no-title feature must be requested before setContentView,
        // because requesting a window feature after content is added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.scanner_dialog);
        if (getWindow() != null)
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        closeButton = (ImageView)findViewById(R.id.close);
        flashButton = (ImageView) findViewById(R.id.flash);
        barcodeView = (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);

        // Continuous decoding keeps the callback firing for every decoded frame, which is why the
        // callback pauses the view itself.
        barcodeView.decodeContinuous(scanCallback);
        barcodeView.resume();
        // Clears the scanner's default status text.
        barcodeView.setStatusText("");
        if (hasFlash()){
            flashButton.setVisibility(View.VISIBLE);
        }else {
            flashButton.setVisibility(View.GONE);
        }

        closeButton.setOnClickListener(this);
        flashButton.setOnClickListener(this);
    }

    private boolean hasFlash() {
        return context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH);
    }

    @Override
    public void dismiss() {
        // The torch is switched off before pausing so the light does not stay on after the dialog
        // closes.
        barcodeView.setTorchOff();
        barcodeView.pause();
        super.dismiss();
    }

    private BarcodeCallback scanCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(final BarcodeResult result) {
            // Pausing first stops further decodes during the one-second delay, so one barcode in
            // view gives one callback instead of a burst.
            barcodeView.pause();
            // Report the result after a short pause, then resume scanning.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onCodeScanned(result.getText());
                    // If the dialog was closed within that second, dismiss has already paused the
                    // camera and it stays paused. The listener still receives the text.
                    if (BarcodeScanDialog.this.isShowing())
                        barcodeView.resume();
                }
            },1000);

        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {

        }
    };

    @Override
    public void onClick(View v) {
        // A flash tap flips flashOn and swaps the icon to match the new torch state.
        switch (v.getId()){
            case R.id.close:
                dismiss();
                break;
            case R.id.flash:
                if (!flashOn){
                    barcodeView.setTorchOn();
                    flashOn =true;
                    flashButton.setImageResource(R.drawable.ic_action_flash_on);
                }else {
                    barcodeView.setTorchOff();
                    flashOn =false;
                    flashButton.setImageResource(R.drawable.ic_action_flash_off);
                }
                break;
        }
    }

    public interface ScanResultListener{
        void onCodeScanned(String result);
    }
}
