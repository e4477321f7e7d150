/*
 * Prints a scripted Dart session: scan, one found device, connect, "hello" from the device, "ping"
 * back, disconnect, then every call made to Dart, with byte payloads shown as text.
 */
package com.jalveria.plugin.bluetooth

import java.util.UUID
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The start: a host loads the plug-in and plays a short Dart session. */
class HostExample : PluginHost() {
    @Test
    fun run() {
        fun dart(method: String, arguments: Any? = null) = println("$method -> ${bluetooth(method, arguments)}")

        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        val socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()))
        dart("startScan")
        found(device)
        dart("stopScan")
        dart("connect", device.address)
        socket.inputStreamFeeder.write("hello".toByteArray())
        // The found device gives the first call to Dart, and the read of "hello" from the
        // background thread gives the second.
        awaitCallsToDart(2)
        dart("write", "ping".toByteArray())
        println("the device received: " + String(ByteArray(4).also { socket.outputStreamSink.read(it) }))
        dart("disconnect")
        engine.callsToDart.forEach { println("to Dart: ${it.method} ${(it.arguments as? ByteArray)?.let(::String) ?: it.arguments}") }
    }
}
