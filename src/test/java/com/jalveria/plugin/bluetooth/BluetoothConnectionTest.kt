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
    private val reads = LinkedBlockingQueue<ByteArray>()
    private val lost = LinkedBlockingQueue<IOException>()

    private fun connection(retry: Boolean) =
            BluetoothConnection(device, { lost.add(it) }, { retry }) { reads.add(it) }

    private val looper = shadowOf(Looper.getMainLooper())

    @Test
    fun bytesFlowBothWaysUntilClosed() {
        val connection = connection(false)
        assertTrue(connection.connect())
        socket.inputStreamFeeder.write(byteArrayOf(1, 2))
        assertArrayEquals(byteArrayOf(1, 2), reads.poll(5, SECONDS))
        connection.write(byteArrayOf(3))
        assertEquals(3, socket.outputStreamSink.read())

        connection.close()
        connection.write(byteArrayOf(4))
        connection.close()
        assertEquals(0, socket.outputStreamSink.available())
    }

    @Test
    fun lostWriteReconnectsTwoSecondsLaterWhenRetryAllowed() {
        val connection = connection(true)
        assertTrue(connection.connect())
        connection.write(byteArrayOf(1))
        // The device's reading thread ends, so the next write fails.
        thread { socket.outputStreamSink.read() }.join()
        connection.write(byteArrayOf(2))
        val device = PipedInputStream()
        socket.setOutputStream(PipedOutputStream(device))

        looper.idleFor(Duration.ofMillis(1900))
        connection.write(byteArrayOf(3))
        looper.idleFor(Duration.ofMillis(200))
        connection.write(byteArrayOf(4))
        assertEquals(4, device.read())
        assertTrue(lost.isEmpty())
    }

    @Test
    fun lostReadReportsConnectLostWhenRetryRefused() {
        val connection = connection(false)
        assertTrue(connection.connect())
        // The feeding thread ends, so the read after its bytes fails.
        thread { socket.inputStreamFeeder.write(1) }.join()
        assertArrayEquals(byteArrayOf(1), reads.poll(5, SECONDS))
        while (looper.nextScheduledTaskTime == Duration.ZERO) Thread.sleep(10)
        looper.idleFor(Duration.ofMillis(2100))
        assertNotNull(lost.poll())
    }
}
