package com.jalveria.plugin.bluetooth

import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import java.util.HashMap

/**
 * Calls the hidden isConnected method by reflection; any failure counts as not connected.
 */
private fun BluetoothDevice.isDeviceConnected(): Boolean {
    return try {
        val m = this.javaClass.getMethod("isConnected")
        m.invoke(this) as Boolean
    } catch (e: Exception) {
        false
    }
}

/**
 * A null class or any major class not listed maps to 0.
 */
fun BluetoothClass?.majorClassToType(): Int {
    if (this == null) return 0;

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
        // A null name is stored as an empty string, because the map only holds non-null values.
        deviceData["name"] = if (name == null) "" else name
        deviceData["type"] = type
        deviceData["isConnected"] = isDeviceConnected()
        deviceData["bondState"] = bondState
        deviceData["deviceType"] = bluetoothClass.majorClassToType()
        return deviceData
    }
