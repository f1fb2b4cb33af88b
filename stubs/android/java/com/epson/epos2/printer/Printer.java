// Stand-in for the Epson ePOS2 SDK (not served by any registry): only what this app calls. The
// add* calls queue ESC/POS bytes, sendData writes them to a "BT:<address>" target over a Bluetooth
// serial socket and reports the result to the ReceiveListener. Other targets (TCP) can't connect.
package com.epson.epos2.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;

import com.epson.epos2.Epos2Exception;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

import escpos.PrinterCommands;

public class Printer {
    public static final int FALSE = 0;
    public static final int TRUE = 1;
    public static final int PARAM_DEFAULT = -2;
    public static final int MODEL_ANK = 0;
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_RIGHT = 2;
    public static final int FONT_A = 0;
    public static final int FONT_B = 1;
    public static final int CUT_FEED = 1;
    public static final int PAPER_OK = 0;
    public static final int PAPER_NEAR_END = 1;
    public static final int PAPER_EMPTY = 2;
    public static final int SWITCH_OFF = 0;
    public static final int SWITCH_ON = 1;
    public static final int NO_ERR = 0;
    public static final int MECHANICAL_ERR = 1;
    public static final int AUTOCUTTER_ERR = 2;
    public static final int UNRECOVER_ERR = 3;
    public static final int AUTORECOVER_ERR = 4;
    public static final int HEAD_OVERHEAT = 1;
    public static final int MOTOR_OVERHEAT = 2;
    public static final int BATTERY_OVERHEAT = 3;
    public static final int WRONG_PAPER = 4;
    public static final int BATTERY_LEVEL_0 = 0;
    public static final int BATTERY_LEVEL_1 = 1;
    public static final int BATTERY_LEVEL_6 = 6;
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_ERR_FAILURE = 255;

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private BluetoothSocket socket;
    private ReceiveListener listener;
    private int jobs;

    /**
     * The series, language and context are ignored here, whereas the Epson SDK uses them to pick
     * the printer model and language.
     */
    public Printer(int series, int lang, Context context) {
    }

    /**
     * Only "BT:" plus a valid Bluetooth address connects, and the timeout is ignored; the SDK also
     * accepts TCP and USB targets.
     */
    public void connect(String target, int timeout) throws Epos2Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (target == null || !target.startsWith("BT:") || adapter == null
                || !BluetoothAdapter.checkBluetoothAddress(target.substring(3))) {
            throw new Epos2Exception(Epos2Exception.ERR_CONNECT);
        }
        try {
            socket = adapter.getRemoteDevice(target.substring(3)).createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
        } catch (IOException | SecurityException e) {
            socket = null;
            throw new Epos2Exception(Epos2Exception.ERR_CONNECT);
        }
    }

    public void disconnect() throws Epos2Exception {
        if (socket == null) {
            throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
        }
        try {
            socket.close();
        } catch (IOException e) {
            throw new Epos2Exception(Epos2Exception.ERR_DISCONNECT);
        } finally {
            socket = null;
        }
    }

    public void beginTransaction() throws Epos2Exception {
        if (socket == null) {
            throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
        }
    }

    public void endTransaction() throws Epos2Exception {
        beginTransaction();
    }

    public void setReceiveEventListener(ReceiveListener listener) {
        this.listener = listener;
    }

    public void clearCommandBuffer() {
        buffer.reset();
    }

    public PrinterStatusInfo getStatus() {
        return new PrinterStatusInfo(socket != null);
    }

    public void addText(String text) throws Epos2Exception {
        if (text == null) {
            throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        }
        add(text.getBytes());
    }

    public void addFeedLine(int lines) throws Epos2Exception {
        add(PrinterCommands.feedLines(lines));
    }

    public void addFeed(int lines) throws Epos2Exception {
        addFeedLine(lines);
    }

    public void addFeedPosition(int position) throws Epos2Exception {
        add(PrinterCommands.LF);
    }

    public void addTextAlign(int align) throws Epos2Exception {
        add(new byte[]{0x1B, 0x61, (byte) align});
    }

    public void addTextFont(int font) throws Epos2Exception {
        add(new byte[]{0x1B, 0x4D, (byte) font});
    }

    public void addCommand(byte[] data) throws Epos2Exception {
        add(data);
    }

    /**
     * The type is ignored and a partial cut is always sent.
     */
    public void addCut(int type) throws Epos2Exception {
        add(PrinterCommands.CUT_PARTIAL);
    }

    public void addPulse(int drawer, int time) throws Epos2Exception {
        // The drawer number is sent as given, but the pulse time is ignored and fixed pulse bytes
        // go out.
        add(new byte[]{0x1B, 0x70, (byte) drawer, 0x19, (byte) 0xFA});
    }

    /** Prints the logo stored in the printer under the key codes. */
    public void addLogo(int key1, int key2) throws Epos2Exception {
        // key1 and key2 are ignored and the same stored-logo command is always sent, while the SDK
        // prints the logo stored under those keys.
        add(new byte[]{0x1C, 0x70, 0x01, 0x00});
    }

    public void addImage(Bitmap data, int x, int y, int width, int height, int color, int mode,
                         int halftone, double brightness, int compress) throws Epos2Exception {
        // Position, size, colour, mode, halftone, brightness and compression are all ignored; only
        // the bitmap is converted.
        if (data == null) {
            throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        }
        add(PrinterCommands.rasterImageCommand(data));
    }

    /**
     * Writes on the calling thread and calls the listener before returning, and the timeout is
     * ignored; the SDK sends in the background and reports later.
     */
    public void sendData(int timeout) throws Epos2Exception {
        if (socket == null) {
            throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
        }
        int code = CODE_SUCCESS;
        try {
            socket.getOutputStream().write(buffer.toByteArray());
            socket.getOutputStream().flush();
        } catch (IOException e) {
            code = CODE_ERR_FAILURE;
        }
        buffer.reset();
        if (listener != null) {
            listener.onPtrReceive(this, code, getStatus(), String.valueOf(++jobs));
        }
    }

    private void add(byte[] data) {
        buffer.write(data, 0, data.length);
    }
}
