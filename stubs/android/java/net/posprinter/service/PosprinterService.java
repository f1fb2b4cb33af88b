// Stand-in for the vendor (net.posprinter, Xprinter) print service SDK, which no registry serves:
// a bound service whose binder is the app's EposPrinter, printing over a Bluetooth serial socket.
package net.posprinter.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import bluetooth2.EposPrinter;

public class PosprinterService extends Service {

    private final EposPrinter binder = new EposPrinter();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
