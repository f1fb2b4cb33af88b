package com.rallalin.ireappro.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * USB printer events of the payment screens: an attached device gets a permission request (or is
 * handed on at once when permission is already there), and the "USB_PERMISSION" answer goes to
 * the listener set last.
 */
public class UsbReceiver extends BroadcastReceiver {

    public static final String ACTION_USB_PERMISSION = "USB_PERMISSION";

    public interface UsbPermissionListener {
        void onPermissionGranted(UsbDevice device);

        void onPermissionDenied();
    }

    /** The same listener under the name some screens use. */
    public interface UsbListener extends UsbPermissionListener {
    }

    private static UsbPermissionListener listener;

    public static void setListener(UsbPermissionListener usbListener) {
        listener = usbListener;
    }

    /** Clears the listener only while it is still this one, so a newer screen's listener stays. */
    public static void clearListener(UsbPermissionListener usbListener) {
        if (listener == usbListener) listener = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction()) && device != null) {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            if (usbManager.hasPermission(device)) {
                if (listener != null) {
                    listener.onPermissionGranted(device);
                }
            } else {
                Intent permission = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
                usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, permission,
                        PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            }
        } else if (ACTION_USB_PERMISSION.equals(intent.getAction()) && listener != null) {
            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && device != null) {
                listener.onPermissionGranted(device);
            } else {
                listener.onPermissionDenied();
            }
        }
    }
}
