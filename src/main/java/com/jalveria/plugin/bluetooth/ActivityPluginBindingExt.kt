/*
 * Registers broadcast receivers on a Flutter plugin's activity and ties their removal to that
 * activity's lifecycle. registerReceiver2 registers the receiver and adds a lifecycle observer
 * that unregisters it on destroy, while unregisterReceiver2 removes it at once. Both swallow any
 * exception from unregisterReceiver, so a receiver removed early and again at destroy causes no
 * error.
 */
package com.jalveria.plugin.bluetooth

import android.content.BroadcastReceiver
import android.content.IntentFilter
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.embedding.engine.plugins.lifecycle.HiddenLifecycleReference

fun ActivityPluginBinding.registerReceiver2(broadcastReceiver: BroadcastReceiver, filter: IntentFilter) {
    activity.registerReceiver(broadcastReceiver, filter)
    // Unregister automatically when the activity is destroyed
    (lifecycle as HiddenLifecycleReference).lifecycle.addObserver(object : DefaultLifecycleObserver {
        override fun onCreate(owner: LifecycleOwner) {
            super.onCreate(owner)
        }

        override fun onDestroy(owner: LifecycleOwner) {
            // Covers a receiver that unregisterReceiver2 has already removed, which makes
            // unregisterReceiver throw.
            try {
                activity.unregisterReceiver(broadcastReceiver)
            } catch (e: Exception) {
            }
        }

        override fun onPause(owner: LifecycleOwner) {
            super.onPause(owner)
        }

        override fun onResume(owner: LifecycleOwner) {
            super.onResume(owner)
        }

        override fun onStart(owner: LifecycleOwner) {
            super.onStart(owner)
        }

        override fun onStop(owner: LifecycleOwner) {
            super.onStop(owner)
        }
    })
}

fun ActivityPluginBinding.unregisterReceiver2(broadcastReceiver: BroadcastReceiver) {
    try {
        activity.unregisterReceiver(broadcastReceiver)
    } catch (e: Exception) {
    }
}
