/*
 * Keeps one RFCOMM link to a Bluetooth device, with a background read loop and automatic
 * reconnects. connect opens a socket for a fixed service UUID, falls back to a reflected channel-1
 * socket, and then starts a thread that passes each chunk read to onRead. A read or write
 * IOException clears socket and posts a message to a main-looper handler. After retryDelay, the
 * handler calls connect again until shouldRetry, the retry limit, the time window or closed stops
 * it, and then reports onConnectLost. close sets closed, which ends the read loop and blocks
 * writes and retries, and it clears the JNIUitls hooks.
 */
package com.jalveria.plugin.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import kotlin.properties.Delegates

class BluetoothConnection(
        private val device: BluetoothDevice,
        private val onConnectLost: (IOException) -> Unit,
        private var shouldRetry: (() -> Boolean)?,
        private val onRead: (ByteArray) -> Unit
) {
    private var socket: BluetoothSocket? = null
    private var inputStream: InputStream? = null
    private var outputStream: OutputStream? = null
    /**
     * Once set, closed is never cleared, so a closed instance cannot be reused and a new one is
     * needed.
     */
    private var closed = false
    /**
     * Set when a drop is first handled, so its retries share one start time.
     */
    private var time: Long by Delegates.notNull()
    /**
     * 2 * 60 * 1000 = 120000 ms: no retry is made once 2 minutes have passed since the first
     * retry check.
     */
    private val maxRetryWindow = 2 * 60 * 1000
    private val maxRetries = 8;
    @Volatile
    private var retryCount = 1
    /**
     * Delay of 2000 ms before each retry check, both after the first failure and between failed
     * reconnects.
     */
    private val retryDelay = 2 * 1000L
    fun close() {
        // Repeated calls return here, so the hooks are cleared and the socket is closed only once.
        if (closed) return
        closed = true;
        JNIUitls.swriter = null;
        JNIUitls.callCloseSocket = null;
        try {
            outputStream?.flush()
        } catch (re: Exception) {

        }
        try {
            Thread.sleep(111);
            socket?.close();
        } catch (re: Exception) {

        }
    }

    /**
     * Returns true when either socket connects and the read thread has started. Returns false when
     * both attempts fail. Throws IOException if socket creation or stream access fails.
     */
    fun connect(): Boolean {
        val uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")
        var isConnected = false

        try {
            socket = device.createRfcommSocketToServiceRecord(uuid)
            Log.i(TAG, "socket start connect");

            // A failed first connect is only logged, so the fallback below still runs.
            try {
                socket!!.connect()
                isConnected = true
            } catch (e: IOException) {
                Log.e(TAG, e.toString())
            }
        } catch (e: IOException) {
            Log.i(TAG, e.toString());
            throw e;
        }

        if (!isConnected) {
            // Fall back to the hidden createRfcommSocket(int) on channel 1
            try {
                Log.e(TAG, "trying fallback...")
                socket = device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                        .invoke(device, 1) as BluetoothSocket
                socket!!.connect()

                Log.e(TAG, "Connected")
            } catch (e2: Exception) {
                Log.e(TAG, "Couldn't establish Bluetooth connection!")
                return false
            }
        }
        try {
            inputStream = socket!!.getInputStream();
            outputStream = socket!!.getOutputStream();
            Log.i(TAG, "socket connected 1");
            Thread {
                val buf = ByteArray(1024);
                var bytes = 0;
                Log.i(TAG, "socket connected 2");
                // closed is only checked between reads. A close() that closes the socket under a
                // blocked read lands in the catch, and the handler then reports onConnectLost
                // because closed is set.
                while (!closed) {
                    Log.i(TAG, "waiting read  Thread:" + Thread.currentThread().id);
                    try {
                        bytes = inputStream!!.read(buf);
                        // Copies only the bytes just read from the reused buffer. For example, 5
                        // bytes read yield a 5-byte array, with no stale bytes from earlier reads.
                        val bufBytes = buf.copyOf(bytes);

                        Log.d(TAG, "read 0x " + bufBytes.joinToString(",") { byte ->
                            String.format("%02x", byte)
                        });
                        onRead(bufBytes)
                        Log.d(TAG, "onRead ed data ");
                    } catch (e: IOException) {
                        Log.e(TAG, "onRead err " + e);
                        socket = null
                        handler.sendMessageDelayed(handler.obtainMessage(1, e), retryDelay)
                        // Leave without closing so that the handler can retry
                        return@Thread
                    }
                }
                close()
            }.start();
        } catch (e: IOException) {
            Log.i(TAG, e.toString());
            throw e
        }
        // Each successful connect, including a reconnect, restores the full retry budget.
        retryCount = 1
        return true;
    }

    fun getDevice(): BluetoothDevice {
        return device
    }

    fun setShouldRetry(shouldRetry: (() -> Boolean)?) {
        this.shouldRetry = shouldRetry
    }

    /**
     * Runs on the main looper, so every reconnect attempt, and its blocking socket connect,
     * happens on the main thread. msg.obj is always the IOException that caused the drop.
     */
    private val handler = Handler(Looper.getMainLooper()) { msg ->
        val ex = msg.obj as IOException;
        Log.w(TAG, "已重试 $retryCount $closed");
        // Only the first message after a drop records the start of the two-minute window.
        if (retryCount == 1) time = System.currentTimeMillis()
        // Reports the loss if there is no retry callback or it returns false, or if retryCount
        // hits 8, closed is set, or the window has passed. Since retryCount starts at 1, at most 7
        // reconnects follow each drop.
        if (shouldRetry?.invoke() != true || retryCount >= maxRetries || closed || System.currentTimeMillis() - time > maxRetryWindow) {
            onConnectLost.invoke(ex);
        } else {
            retryCount++
            Log.w(TAG, "重新尝试开启 $retryCount");
            // On failure or an exception, the same exception is rescheduled through the same
            // handler. On success, connect has already started a new reader and reset retryCount.
            if (!try { connect() } catch (e: IOException) { false }) {
                socket = null
                msg.target.sendMessageDelayed(msg.target.obtainMessage(1, ex), retryDelay)
            }
        }
        // Returning true marks the message as handled.
        true
    }

    fun write(bytes: ByteArray) {

        // Writes made while closed or unconnected are dropped without any signal to the caller.
        if (closed || socket?.isConnected != true) return;
        try {
            Log.i(TAG, "write 0x " + bytes.joinToString(" ") { byte ->
                String.format("%02x", byte)
            });
            outputStream!!.write(bytes)
            Log.i(TAG, "write ok");
            outputStream!!.flush()
            Log.i(TAG, "write flush");
        } catch (e: IOException) {
            e.printStackTrace()
            Log.i(TAG, "write err " + e);
            // A failed write is handled like a failed read: the socket is cleared and a retry
            // check is scheduled.
            socket = null
            handler.sendMessageDelayed(handler.obtainMessage(1, e), retryDelay)
            return
        }
    }

    companion object {
        private const val TAG = "KoneBluetoothPlugin"
    }
}
