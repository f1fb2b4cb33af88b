/*
 * Keeps one Bluetooth RFCOMM link to a printer and turns the bytes it sends back into status
 * updates. openSession connects and opens the socket streams. About one second later, through the
 * handler, it marks the session connected and starts a ReadThread. That thread cuts the incoming
 * stream into packets that start with byte -64 and end with byte -63 and posts each to the
 * handler. The handler unpacks each packet with PacketCodec and clears the PrintStatus pending
 * flags that were set after commands went out through sendCommand. Read errors, end of stream and
 * failed opens post a reset message that runs closeSession.
 */
package p25;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import printer.HexDump;
import printer.PrintStatus;
import protocol.PacketCodec;

/**
 * <p>This class is used to control bluetooth session between this device and printer</p>
 *
 */
public class P25Session {

    public interface ReceiveCallback {
    }

    public interface SendCallback {
    }

    public interface AlignCallback {
    }

    public interface CloseCallback {
    }

    public interface SyncCallback {
    }

    interface ResetCallback {
    }

    public interface DataCallback {
    }

    /**
     * Set only by the handler on MSG_CONNECTED, about one second after a successful open;
     * ReadThread keeps reading while it is true, and closeSession clears it.
     */
    private boolean connected = false;
    private static P25Session instance;
    private BluetoothSocket socket;
    private BluetoothAdapter adapter;
    /**
     * True from the moment openSession has the socket streams until closeSession; openSession
     * returns early and sendCommand refuses to write based on it.
     */
    private boolean opened = false;
    private InputStream input;
    private OutputStream output;
    /**
     * Message codes for the handler below: MSG_DATA carries one framed packet under the bundle key
     * "data", MSG_RESET closes the session, MSG_CONNECTED starts reading.
     */
    private final int MSG_DATA = 1;
    private final int MSG_RESET = 2;
    private final int MSG_CONNECTED = 3;

    /**
     * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
     * first calls getInstance; ReadThread posts to it, which moves packet handling and session
     * teardown off the reading thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DATA:
                    byte[] data = msg.getData().getByteArray("data");
                    System.out.println("---receive data packaged---\n" + HexDump.hexDumpRange(data, 0, data.length, true));

                    // The framed bytes still include the -64 start and -63 end markers;
                    // PacketCodec.unpack turns them into the response whose first byte is checked
                    // below.
                    byte[] resp = PacketCodec.unpack(data, 0, data.length);
                    System.out.println("---receive data unpackaged---\n" + HexDump.hexDumpRange(resp, 0, resp.length, true));

                    // the first byte of the unpacked response decides which pending flags are cleared
                    switch (resp[0]) {
                        // Code -112 and code 72 clear only resetPending, code 3 clears the text,
                        // align, close, send and image flags, and code 21 clears all six; any
                        // other first byte leaves every flag as it was.
                        case -112:
                            if (PrintStatus.resetPending) {
                                PrintStatus.resetPending = false;
                            }
                            break;
                        case 3:
                            if (PrintStatus.textPending) {
                                PrintStatus.textPending = false;
                            }
                            if (PrintStatus.alignPending) {
                                PrintStatus.alignPending = false;
                            }
                            if (PrintStatus.closePending) {
                                PrintStatus.closePending = false;
                            }
                            if (PrintStatus.sendPending) {
                                PrintStatus.sendPending = false;
                            }
                            if (PrintStatus.imagePending) {
                                PrintStatus.imagePending = false;
                            }
                            break;
                        case 21:
                            if (PrintStatus.textPending) {
                                PrintStatus.textPending = false;
                            }
                            if (PrintStatus.alignPending) {
                                PrintStatus.alignPending = false;
                            }
                            if (PrintStatus.closePending) {
                                PrintStatus.closePending = false;
                            }
                            if (PrintStatus.sendPending) {
                                PrintStatus.sendPending = false;
                            }
                            if (PrintStatus.imagePending) {
                                PrintStatus.imagePending = false;
                            }
                            if (PrintStatus.resetPending) {
                                PrintStatus.resetPending = false;
                            }
                            break;
                        case 72:
                            if (PrintStatus.resetPending) {
                                PrintStatus.resetPending = false;
                            }
                            break;
                    }
                    break;
                case MSG_RESET:
                    // Comes from ReadThread on a read error or end of stream, or from openSession
                    // after a failed open; closeSession clears connected, which ends the reading
                    // loop.
                    P25Session.getInstance().closeSession();
                    break;
                case MSG_CONNECTED:
                    // Must be set before the thread starts, since ReadThread leaves its loop at
                    // once while connected is false.
                    P25Session.getInstance().connected = true;


                    // A new reader is started each time this message is handled; it runs until
                    // connected turns false.
                    ReadThread t = new ReadThread();
                    t.start();

                    break;

            }
        }
    };


    private P25Session() {
    }

    /**
     * @return the only instance of class P25Session
     * @brief This function gets the only instance of class P25Session
     */
    public static P25Session getInstance() {
        // Double-checked locking: the outer test skips the lock once the instance exists, the
        // inner one stops two threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (P25Session.class) {
                if (instance == null) {
                    instance = new P25Session();
                }
            }
        }
        return instance;
    }

    /**
     * <p> open connection to printer with Bluetooth technology.</p>
     *
     * @param printerBluetoothAddress Bluetooth address of connected printer
     * @return
     * true - open bluetooth connection successfully, false - open bluetooth connection failure
     * @brief <p> This function opens connection to printer</p>
     */
    public boolean openSession(String printerBluetoothAddress) {
        try {
            String address = null;
            // An already open session is reused, even when a different address is passed.
            if (opened) {
                return true;
            } else {
                // Drops a reset still queued from an earlier failure, which would otherwise close
                // this new session when it fires.
                handler.removeMessages(MSG_RESET);
                socket = null;

                // A null address throws here and ends in the catch below, which returns false and
                // schedules a reset.
                address = printerBluetoothAddress.trim();
                if (!BluetoothAdapter.checkBluetoothAddress(address)) {
                    Log.e("P25Library", "P25Session.openSession(..):Bluetooth address is invalid");
                    handler.sendEmptyMessageDelayed(MSG_RESET, 1000);
                    // Thrown inside the try, so it is caught below and openSession still returns
                    // false.
                    throw new RuntimeException("P25Session.openSession(..):Bluetooth address is invalid");
                }
                adapter = BluetoothAdapter.getDefaultAdapter();
                BluetoothDevice device = adapter.getRemoteDevice(address);

                // Only an unpaired device is paired first, through createBond reached by
                // reflection; a device already bonded or still bonding goes straight to the
                // connect in the else branch. If createBond returns false, socket stays null and
                // the null check below reports failure.
                if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                    Method createBondMethod = BluetoothDevice.class.getMethod("createBond");
                    Boolean returnValue = (Boolean) createBondMethod.invoke(device);
                    if (returnValue.booleanValue()) {
                        UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
                        // The service-record socket is replaced by one from createRfcommSocket on
                        // channel 1, reached by reflection, and only that second socket is
                        // connected; connect() blocks until the link is up or throws.
                        socket = device.createRfcommSocketToServiceRecord(uuid);
                        Method m = device.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
                        socket = (BluetoothSocket) m.invoke(device, 1);
                        socket.connect();
                    }
                } else {
                    UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
                    socket = device.createRfcommSocketToServiceRecord(uuid);
                    Method m = device.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
                    socket = (BluetoothSocket) m.invoke(device, 1);
                    socket.connect();
                }
                if (socket != null) {
                    input = socket.getInputStream();
                    output = socket.getOutputStream();
                    opened = true;
                    // Reading starts only when this delayed message is handled, so isConnected
                    // stays false for about one second after a successful return.
                    handler.sendEmptyMessageDelayed(MSG_CONNECTED, 1000);
                } else {
                    handler.sendEmptyMessageDelayed(MSG_RESET, 1000);
                    return false;
                }
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("P25Library", "P25Session.openSession(..):Internal exception");
            // Closing a half-open socket here releases the connection before the reset message
            // runs closeSession.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            handler.sendEmptyMessageDelayed(MSG_RESET, 1000);
            return false;
        }

    }


    /**
     * @brief This function closes connection to printer
     */
    public boolean closeSession() {
        // Flags are cleared first so the reading loop ends after its current read; closing the
        // socket below makes a blocked read throw, which ends that read.
        opened = false;
        connected = false;
        // Keeps a delayed MSG_CONNECTED from an open that just happened from restarting the reader
        // after this close.
        handler.removeMessages(MSG_CONNECTED);
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Close failures are only printed, so the result is always true.
        return true;
    }

    /**
     * This function sends commands to printer
     *
     * @param cmd byte[] array, the command
     */
    public boolean sendCommand(byte cmd[]) {
        // Refuses to write until openSession has succeeded and again after closeSession.
        if (!opened) {
            Log.e("P25Library", "P25Session:session is not opened,please open session first");
            return false;
        }
        if (socket == null || output == null) {
            return true;
        }
        try {
            // The whole command is written and flushed in one call; a write error returns false
            // but does not reset the session.
            output.write(cmd);
            output.flush();

            System.out.println("---send message---\n" + HexDump.hexDump(cmd));
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("P25Library", "P25Session:send command internal exception");
            return false;
        }
        return true;
    }

    /**
     * @return bluetooth connection status
     */
    public boolean isConnected() {
        // Reports the handler-set flag rather than opened, so it lags a successful openSession by
        // the one-second connect delay.
        return connected;
    }

    /**
     * This class is a thread to monitor data in input stream
     */
    class ReadThread extends Thread {

        /**
         * Bytes of the packet being collected; kept between reads so a packet split across several
         * reads is joined, and null while no start byte has been seen, which drops bytes outside a
         * packet.
         */
        List<Byte> piece = null;

        @Override
        public void run() {

            // Runs until closeSession clears connected.
            while (connected) {
                if (input == null) {
                    continue;
                }
                try {
                    // read() blocks until at least one byte arrives, fills at most 2048 bytes, and
                    // returns -1 at end of stream, which resets the session.
                    byte[] buffer = new byte[2048];
                    int length = input.read(buffer);
                    if (length < 0) {
                        handler.sendEmptyMessage(MSG_RESET);
                        break;
                    }
                    if (length > 0) {
                        byte[] data = new byte[length];
                        System.arraycopy(buffer, 0, data, 0, length);

                        System.out.println("---data thread---\n" + HexDump.hexDump(data));

                        for (int i = 0; i < length; i++) {
                            // A start byte -64 begins a fresh packet, discarding any unfinished
                            // one, and is kept as its first byte. For input 05 C0 11 C1 the 05 is
                            // dropped and C0 11 C1 is posted as one packet.
                            if (data[i] == -64) {//begin
                                piece = new ArrayList<Byte>();
                            }

                            if (piece != null) {
                                piece.add(data[i]);
                            }
                            // end of packet
                            if (data[i] == -63 && piece != null) {
                                // The end byte -63 was added just above, so the posted packet
                                // holds both markers; piece is reset so bytes up to the next start
                                // byte are skipped.
                                byte[] dataSend = new byte[piece.size()];
                                for (int j = 0; j < piece.size(); j++) {
                                    dataSend[j] = piece.get(j);
                                }
                                piece = null;
                                Message msg = new Message();
                                Bundle b = new Bundle();
                                b.putByteArray("data", dataSend);
                                msg.setData(b);
                                msg.what = MSG_DATA;
                                // Each packet gets its own Message and Bundle, so packets queued
                                // before the handler runs do not overwrite each other.
                                handler.sendMessage(msg);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // An error posts a reset but does not leave the loop; the loop stops once the
                    // reset's closeSession clears connected.
                    handler.sendEmptyMessage(MSG_RESET);
                }

            }

        }

    }


}
