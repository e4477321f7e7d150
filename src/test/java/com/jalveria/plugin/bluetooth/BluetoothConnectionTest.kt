/*
 * Drives BluetoothConnection over Robolectric's shadow RFCOMM socket: bytes fed to
 * inputStreamFeeder reach the read callback, and writes come out of outputStreamSink. The connect
 * helper's callbacks log lost-connection errors, answer retry with a fixed value and queue reads.
 * Failures come from java.io pipe rules, where a pipe end whose last thread has died makes the
 * other end throw. The paused main looper is advanced to time reconnects.
 */
package com.jalveria.plugin.bluetooth

import android.bluetooth.BluetoothAdapter
import android.os.Looper
import java.io.IOException
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.time.Duration
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.concurrent.thread
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BluetoothConnectionTest {
    private val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
    private val socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()))
    private val looper = shadowOf(Looper.getMainLooper())
    /**
     * Reads arrive on another thread, hence a blocking queue polled with a 5 s limit.
     */
    private val reads = LinkedBlockingQueue<ByteArray>()
    private val lost = mutableListOf<IOException>()

    private fun connect(retry: Boolean) =
            BluetoothConnection(device, { lost.add(it) }, { retry }) { reads.add(it) }.apply { assertTrue(connect()) }

    @Test
    fun bytesFlowBothWaysUntilClosed() {
        val connection = connect(false)
        socket.inputStreamFeeder.write(byteArrayOf(1, 2))
        assertArrayEquals(byteArrayOf(1, 2), reads.poll(5, SECONDS))
        connection.write(byteArrayOf(3))
        assertEquals(3, socket.outputStreamSink.read())

        // After close, writes are dropped and a second close is harmless, so the sink holds
        // nothing.
        connection.close()
        connection.write(byteArrayOf(4))
        connection.close()
        assertEquals(0, socket.outputStreamSink.available())
    }

    @Test
    fun lostWriteReconnectsTwoSecondsLaterWhenRetryAllowed() {
        val connection = connect(true)
        connection.write(byteArrayOf(1))
        // The device's reader ends: the next write fails.
        thread { socket.outputStreamSink.read() }.join()
        connection.write(byteArrayOf(2))
        val device = PipedInputStream()
        socket.setOutputStream(PipedOutputStream(device))

        // 1900 ms falls short of the 2 s delay, so byte 3 is not delivered; 200 ms later (2100 in
        // total) the link is back, and reading 4 proves that 3 never arrived.
        looper.idleFor(Duration.ofMillis(1900))
        connection.write(byteArrayOf(3))
        looper.idleFor(Duration.ofMillis(200))
        connection.write(byteArrayOf(4))
        assertEquals(4, device.read())
        // A drop after 2 minutes connected is retried too.
        looper.idleFor(Duration.ofMinutes(3))
        device.close()
        connection.write(byteArrayOf(5))
        looper.idleFor(Duration.ofMillis(2100))
        assertTrue(lost.isEmpty())
    }

    @Test
    fun lostReadReportsConnectLostWhenRetryRefused() {
        connect(false)
        // The device's feeder ends: the next read fails.
        thread { socket.inputStreamFeeder.write(1) }.join()
        assertNotNull(reads.poll(5, SECONDS))
        // Spins until the read thread's failure has posted work to the main looper, so the idle
        // below cannot run too early.
        while (looper.nextScheduledTaskTime == Duration.ZERO) Thread.sleep(10)
        looper.idleFor(Duration.ofMillis(2100))
        assertEquals(1, lost.size)
    }
}
