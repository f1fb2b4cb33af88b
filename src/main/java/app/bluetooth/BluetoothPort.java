/*
 * Keeps one Bluetooth RFCOMM connection to a printing device and exposes it as a Port. open()
 * clears any earlier session and calls connect(); write() sends bytes through the socket's output
 * stream; close() releases the socket and its streams. connect() first tries a standard RFCOMM
 * socket. After any failure it waits two seconds and tries once more with an insecure socket
 * through RetryConnect(). Every state change goes through setState(), which stores the code and,
 * when a Handler was given, posts the code as the message's what value. write() can only send data
 * after a successful open().
 */
package app.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import app.printer.Port;
import app.printing.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * 蓝牙打印设备类，提供设备的连接和写操作.
 * 状态值: 101 已连接, 102 连接断开/失败, 103 已关闭.
 */
public class BluetoothPort implements Port {
    private final String TAG = "BluetoothPort";
    /**
     * Service record UUID used by both the first socket and the insecure retry socket, so both
     * attempts target the same service on the device.
     */
    private final UUID serialUuid = UUID
            .fromString("00001101-0000-1000-8000-00805f9b34fb");
    /**
     * connect() sets the socket and its two streams together, and close() clears them together.
     * write() checks whether outputStream is null to decide whether to return -3.
     */
    private OutputStream outputStream;
    private InputStream inputStream;
    private BluetoothSocket socket;
    private BluetoothAdapter adapter;
    private BluetoothDevice device;
    private Handler handler;

    /**
     * Holds 101, 102 or 103.
     */
    private int state;

    public BluetoothPort(BluetoothDevice device, Handler handler) {
        this.handler = handler;
        this.device = device;
        // The default adapter is held only so connect() can cancel discovery; the device itself
        // comes from the caller.
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        // Starting at 103 lets the first open() skip the extra close().
        this.state = 103; // closed
    }

    /**
     * Retries the connection with an insecure RFCOMM socket.
     *
     * @return true if the retry failed
     */
    @SuppressLint("NewApi")
    private boolean RetryConnect() {
        Logger.debug(TAG, "jdoe at BluetoothPort.java " + "RetryConnect()  ----begin");
        boolean ioError = false;
        Logger.debug(TAG, "jdoe at BluetoothPort.java "
                + "RetryConnect() android SDK version is:" + android.os.Build.VERSION.SDK_INT);
        try {
            // The insecure variant runs only as a second attempt, after the standard socket in
            // connect() has failed and been closed.
            socket = device.createInsecureRfcommSocketToServiceRecord(serialUuid);
            socket.connect();
            ioError = false;
        } catch (Exception e) {
            Logger.error(TAG, "jdoe at BluetoothPort.java " + "RetryConnect() connect failed");
            // A failed connect leaves the new socket in the field, so it is closed here. The field
            // is not cleared, and connect() then calls close(), which closes it again.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            e.printStackTrace();
            ioError = true;
        }
        return ioError;
    }
    /**
     * Returns true on success, the opposite sense of RetryConnect(). A null device gives false
     * with state 102 at once. Otherwise a failed first attempt, whether from an IOException or any
     * other exception, closes the socket, sleeps two seconds and hands over to RetryConnect().
     * Streams are fetched only once a socket has connected, and a failure to get them counts as a
     * connection failure.
     */
    @SuppressLint("NewApi")
    private boolean connect() {
        boolean ioError = false;
        Logger.debug(TAG, "jdoe at BluetoothPort.java " + "connect2Device()  ----begin");
        // Any running discovery scan is cancelled first, since the Bluetooth API advises against
        // connecting while discovering.
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
        if (device == null) {
            Logger.debug(TAG, "jdoe at BluetoothPort.java " + "connect2Device() mDevice == null");
            // The state is set to 102 before close(), so close() keeps 102 instead of switching to
            // 103, and the Handler sees a single 102 message.
            setState(102); // disconnected
            close();
            return false;
        }
        try {
                socket = device
                        .createRfcommSocketToServiceRecord(serialUuid);
                socket.connect();
        } catch (IOException e) {
            Logger.debug(TAG, "jdoe at BluetoothPort.java " + "connect2Device() ConnectThread failed. retry.");
            Logger.debug(TAG, "jdoe at BluetoothPort.java " + "connect2Device() IOException e.getMessage" + e.getMessage());
            e.printStackTrace();
            try {
                // Free the failed socket before retrying.
                if (socket != null) {
                    socket.close();
                }
                // An interrupted sleep is only printed, so the retry then runs at once.
                Thread.sleep(2000);
            } catch (IOException ee) {
                ee.printStackTrace();
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            ioError = RetryConnect();
        } catch (Exception e) {
            Logger.debug(TAG, "jdoe at BluetoothPort.java " + "connect2Device() Exception e.getMessage" + e.getMessage());

            try {
                // Free the failed socket before retrying.
                if (socket != null) {
                    socket.close();
                }
                Thread.sleep(2000);
            } catch (IOException ee) {
                ee.printStackTrace();
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            ioError = RetryConnect();
        }
        if (!ioError) {
            try {
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();

            } catch (IOException e) {
                Logger.error(TAG, "jdoe at BluetoothPort.java " + "connect2Device() Get Stream failed");
                e.printStackTrace();
                ioError = true;
            }
        }
        // Example starting from 103: on failure, setState(102) posts 102 and close() leaves the
        // state at 102; on success the state moves from 103 to 101 and 101 is posted.
        if (ioError) {
            setState(102); // disconnected
            close();
        } else {
            setState(101); // connected
        }
        Logger.debug(TAG, "jdoe at BluetoothPort.java " + "connect2Device()  ----end");
        return !ioError;
    }

    /**
     * Set the current state of the connection
     *
     * @param state An integer defining the current connection state
     */
    private synchronized void setState(int state) {
        Logger.debug(TAG, "jdoe at BluetoothPort.java " + "setState()  ----begin.");
        Logger.debug(TAG, "jdoe at BluetoothPort.java " + "setState() " + this.state + " -> " + state);
        // Only a change is stored and posted, so repeating the current code is a no-op; for
        // example, close() on a port already at 103 posts nothing.
        if (this.state != state) {
            this.state = state;

            // Give the new state to the Handler
            if (handler != null) {
                // The message's what field carries the state code, so the Handler can switch on
                // 101, 102 or 103.
                handler.obtainMessage(state).sendToTarget();
            }
        }
        Logger.debug(TAG, "jdoe at BluetoothPort.java " + "setState()  ----end.");
    }

    /**
     * 打开端口.
     *
     * @return OK true; Failed return false
     */
    @Override
    public boolean open() {
        Logger.debug(TAG, "jdoe at BluetoothPort.java " + "open()  ----begin");
        Logger.debug(TAG, "jdoe at BluetoothPort.java " +
                "open() connect to: " + device.getName());

        /** Check if user re-open the port */
        if (this.state != 103) {
            // Any state other than 103 means an earlier session may still hold a socket, so it is
            // released first. After a failed connect the state stays 102 through this close().
            this.close();
        }
        boolean flag = connect();

        Logger.debug(TAG, "jdoe at BluetoothPort.java " + "open()  ----end");
        return flag;
    }

    /**
     * 关闭端口.
     */
    @Override
    public void close() {
        Logger.debug(TAG, "jdoe at BluetoothPort.java " + "close()  ----begin.");
        // The socket is closed before its streams. If one close throws, the remaining closes in
        // this block are skipped, but the fields are still nulled below.
        try {
            if (null != socket) {
                socket.close();
            }
            if (null != outputStream) {
                outputStream.close();
            }
            if (null != inputStream) {
                inputStream.close();
            }
        } catch (IOException ioe) {
            Logger.error(TAG, "jdoe at BluetoothPort.java " +
                    "close() close socket failed");
            ioe.printStackTrace();
        }
        socket = null;
        outputStream = null;
        inputStream = null;
        /**
         * Keep the disconnected state; otherwise mark the port as closed.
         */
        if (this.state != 102) {
            this.setState(103);
        }
        Logger.debug(TAG, "jdoe at BluetoothPort.java " + "close()  ----end.");
    }


    /**
     * 设备写数据.
     *
     * @param data
     *            准备写入到设备的数据
     * @return -1是IO异常. -2 是发生其他异常错误. -3 是输出流为空. 其他整数表示写入的字节数
     */
    @Override
    public int write(byte[] data) {
        Logger.debug(TAG, "jdoe at BluetoothPort.java " + "write()  ----begin.");
        try {
            // Returns -3 when open() was never called or did not succeed, or after close(); data
            // is not looked at in that case.
            if (null == outputStream) {
                Logger.error(TAG, "jdoe at BluetoothPort.java "
                        + "write()  outputStream is null.");
                return -3;
            }
            outputStream.write(data);
            // flush is called after each write so no bytes are left waiting in the stream between
            // calls.
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
            Logger.error(TAG, "jdoe at BluetoothPort.java "
                    + "write() IOException write error.");
            return -1;
        } catch (Exception e) {
            Logger.error(TAG, "jdoe at BluetoothPort.java "
                    + "write() Exception write error.");
            e.printStackTrace();
            return -2;
        }
        Logger.debug(TAG, "jdoe at BluetoothPort.java " + "write()  ----end.");
        // On success the full array length is reported, since write(byte[]) either writes every
        // byte or throws.
        return data.length;
    }


}
