/*
 * Bridges the "kone_bluetooth" method channel to Android Bluetooth. Dart calls startScan,
 * stopScan, connect, write and disconnect, and the plugin sends onDeviceFound, onConnectLost and
 * onRead back through toDart. At most one BluetoothConnection is held. connect closes the previous
 * connection and, on success, installs the new connection's write and close into JNIUitls. Devices
 * are sent to Dart as the maps built by deviceMap.
 */
package com.jalveria.plugin.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.HashMap

class KoneBluetoothPlugin : FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {
    private var channel: MethodChannel? = null
    private var activityBinding: ActivityPluginBinding? = null
    private var connection: BluetoothConnection? = null
    /**
     * Looked up again on every access rather than cached.
     */
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val foundReceiver = object : BroadcastReceiver() {
        // Sends null to Dart when the intent carries no device extra.
        override fun onReceive(context: Context, intent: Intent) =
                toDart("onDeviceFound", intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)?.deviceMap)
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "kone_bluetooth").also { it.setMethodCallHandler(this) }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // Kept only so scan receivers can be registered. A configuration change sets it to null
        // and then to the new binding.
        activityBinding = binding
    }

    override fun onDetachedFromActivity() {
        activityBinding = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = onAttachedToActivity(binding)

    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Each branch's value becomes the reply: startScan and connect return Booleans, and the
        // other branches return null. Unknown methods return early, so success is skipped.
        result.success(when (call.method) {
            "startScan" -> {
                // Without an attached activity no receiver is registered, but discovery still
                // starts, so no onDeviceFound events arrive.
                activityBinding?.registerReceiver2(foundReceiver, IntentFilter(BluetoothDevice.ACTION_FOUND))
                adapter.startDiscovery()
            }
            "stopScan" -> {
                adapter.cancelDiscovery()
                activityBinding?.unregisterReceiver2(foundReceiver)
                null
            }
            "connect" -> {
                connection?.close()
                // The argument must be an address string. shouldRetry reads adapter.isEnabled, so
                // reconnects stop once Bluetooth is turned off.
                val link = BluetoothConnection(adapter.getRemoteDevice(call.arguments as String),
                        { toDart("onConnectLost", it.message) }, { adapter.isEnabled }) { toDart("onRead", it) }
                connection = link
                // The hooks are set only on success. A failed link still stays in connection until
                // the next connect or disconnect.
                link.connect().also {
                    if (it) {
                        JNIUitls.swriter = link::write
                        JNIUitls.callCloseSocket = link::close
                    }
                }
            }
            "write" -> {
                // A ByteArray argument is expected here; the standard codec delivers a Dart
                // Uint8List as one.
                connection?.write(call.arguments as ByteArray)
                null
            }
            "disconnect" -> {
                // Closing can still lead to an onConnectLost call through the read thread's
                // failure path.
                connection?.close()
                connection = null
                null
            }
            else -> return result.notImplemented()
        })
    }

    /** Flutter takes calls to Dart on the main thread only; onRead arrives on the read thread. */
    private fun toDart(method: String, arguments: Any?) {
        mainHandler.post { channel?.invokeMethod(method, arguments) }
    }
}

private fun BluetoothDevice.isDeviceConnected(): Boolean {
    return try {
        // Calls the hidden isConnected method by reflection and reports false on any failure.
        javaClass.getMethod("isConnected").invoke(this) as Boolean
    } catch (e: Exception) {
        false
    }
}

fun BluetoothClass?.majorClassToType(): Int {
    if (this == null) return 0;

    // Maps the major class to a small code, for example PHONE to 2. Any unlisted class maps to 0,
    // the same code as null.
    return when (this.majorDeviceClass) {
        BluetoothClass.Device.Major.COMPUTER -> 1
        BluetoothClass.Device.Major.PHONE -> 2
        BluetoothClass.Device.Major.PERIPHERAL -> 3
        BluetoothClass.Device.Major.IMAGING -> 4
        BluetoothClass.Device.Major.MISC -> 5
        else -> 0
    }
}

val BluetoothDevice.deviceMap: Map<String, Any>
    get() {
        val deviceData: MutableMap<String, Any> = HashMap()
        deviceData["address"] = address
        // A null name becomes "", so the map holds no null values.
        deviceData["name"] = if (name == null) "" else name
        deviceData["type"] = type
        deviceData["isConnected"] = isDeviceConnected()
        deviceData["bondState"] = bondState
        // bluetoothClass may be null, and the nullable receiver then returns 0.
        deviceData["deviceType"] = bluetoothClass.majorClassToType()
        return deviceData
    }
