/*
 * Each test instance builds a fresh activity and engine with the plug-in attached. Dart calls go
 * through bluetooth(), device discovery is imitated by broadcasting ACTION_FOUND, and idling the
 * main looper delivers what the plug-in posts there.
 */
package com.jalveria.plugin.bluetooth

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The host's part: an activity, and the engine's stand-in with the plug-in attached to both. */
@RunWith(RobolectricTestRunner::class)
abstract class PluginHost {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val adapter = BluetoothAdapter.getDefaultAdapter()
    val looper = shadowOf(Looper.getMainLooper())
    val engine = FlutterEngine().apply {
        add(KoneBluetoothPlugin())
        attachToActivity(activity)
    }

    fun bluetooth(method: String, arguments: Any? = null) = engine.invokeMethod("kone_bluetooth", method, arguments)

    fun found(device: BluetoothDevice) {
        activity.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        // Broadcast receivers run on the main looper, so idling delivers the broadcast before this
        // returns.
        looper.idle()
    }

    /** Waits up to 5 s for the read thread's calls to Dart. */
    fun awaitCallsToDart(count: Int) = repeat(500) {
        // Never exits early: once count is reached the sleeps stop, and the remaining passes of
        // the 500 only idle.
        if (engine.callsToDart.size < count) Thread.sleep(10)
        looper.idle()
    }
}
