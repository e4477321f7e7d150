/*
 * Checks the plug-in on channel kone_bluetooth through the test FlutterEngine. Scanning turns each
 * broadcast device into an onDeviceFound call carrying name and deviceType, until the activity
 * detaches. Connecting links Dart's write calls and the onRead calls to the shadow socket, and
 * sets or clears JNIUitls's callbacks.
 */
package com.jalveria.plugin.bluetooth

import android.bluetooth.BluetoothClass
import java.util.UUID
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.robolectric.util.ReflectionHelpers.callConstructor

class KoneBluetoothPluginTest : PluginHost() {
    @Test
    fun scanSendsFoundDevicesToDartUntilActivityDetached() {
        // stopScan before any scan gives null without throwing.
        assertNull(bluetooth("stopScan"))
        assertEquals(true, bluetooth("startScan"))
        val unnamed = adapter.getRemoteDevice("00:11:22:33:44:01")
        val computer = adapter.getRemoteDevice("00:11:22:33:44:02")
        shadowOf(computer).setName("PC")
        shadowOf(computer).setBluetoothClass(callConstructor(BluetoothClass::class.java,
                ClassParameter.from(Int::class.java, BluetoothClass.Device.Major.COMPUTER)))
        found(unnamed)
        found(computer)
        val maps = engine.callsToDart.map { assertEquals("onDeviceFound", it.method); it.arguments as Map<*, *> }
        // A missing name becomes an empty string; the computer class maps to deviceType 1, and a
        // device with no class set gets 0.
        assertEquals(listOf("" to 0, "PC" to 1), maps.map { it["name"] to it["deviceType"] })

        engine.detachFromActivity()
        found(unnamed)
        // After detach, a broadcast no longer reaches Dart, so the count stays at 2.
        assertEquals(2, engine.callsToDart.size)
    }

    @Test
    fun linkCarriesBytesBetweenDartAndDevice() {
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        val socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()))
        assertEquals(true, bluetooth("connect", device.address))
        assertNotNull(JNIUitls.swriter)

        socket.inputStreamFeeder.write(byteArrayOf(7))
        awaitCallsToDart(1)
        assertArrayEquals(byteArrayOf(7), engine.callsToDart.single { it.method == "onRead" }.arguments as ByteArray)
        bluetooth("write", byteArrayOf(8))
        assertEquals(8, socket.outputStreamSink.read())

        bluetooth("disconnect")
        // disconnect clears the native close callback.
        assertNull(JNIUitls.callCloseSocket)
    }
}
