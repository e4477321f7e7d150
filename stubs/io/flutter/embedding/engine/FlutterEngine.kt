// Stand-in for the host's Flutter engine: it loads plug-ins and plays Dart.
package io.flutter.embedding.engine

import android.app.Activity
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.embedding.engine.plugins.lifecycle.HiddenLifecycleReference
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class FlutterEngine : BinaryMessenger {
    private val plugins = mutableListOf<FlutterPlugin>()
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    private val binding = FlutterPlugin.FlutterPluginBinding(this)
    private var activityLifecycle: ActivityLifecycle? = null
    val callsToDart = mutableListOf<MethodCall>()

    fun add(plugin: FlutterPlugin) {
        plugins.add(plugin)
        plugin.onAttachedToEngine(binding)
    }

    fun attachToActivity(activity: Activity) {
        val binding = ActivityPluginBinding(activity, HiddenLifecycleReference(ActivityLifecycle().also { activityLifecycle = it }))
        plugins.filterIsInstance<ActivityAware>().forEach { it.onAttachedToActivity(binding) }
    }

    fun detachFromActivity() {
        activityLifecycle?.destroy()
        plugins.filterIsInstance<ActivityAware>().forEach { it.onDetachedFromActivity() }
    }

    /** Calls the channel's handler as Dart would; an error or notImplemented answer throws. */
    fun invokeMethod(channel: String, method: String, arguments: Any? = null): Any? {
        var answer: Any? = null
        handlers.getValue(channel).onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = error("$errorCode $errorMessage")
            override fun notImplemented() = throw UnsupportedOperationException(method)
        })
        return answer
    }

    override fun send(channel: String, call: MethodCall) {
        check(Looper.getMainLooper().isCurrentThread) { "${call.method} sent off the main thread" }
        callsToDart.add(call)
    }

    override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** androidx's LifecycleRegistry comes only in an AAR. */
    private class ActivityLifecycle : Lifecycle(), LifecycleOwner {
        private val observers = mutableListOf<LifecycleObserver>()
        override var currentState = State.RESUMED
        override val lifecycle get() = this
        /**
         * A new observer gets no catch-up events here, unlike androidx's LifecycleRegistry, which
         * replays events up to the current state on addObserver.
         */
        override fun addObserver(observer: LifecycleObserver) { observers.add(observer) }
        override fun removeObserver(observer: LifecycleObserver) { observers.remove(observer) }

        fun destroy() {
            currentState = State.DESTROYED
            // Only a DefaultLifecycleObserver gets onDestroy, with no pause or stop first;
            // LifecycleRegistry sends ON_PAUSE, ON_STOP and ON_DESTROY to every kind of observer.
            observers.forEach { (it as? DefaultLifecycleObserver)?.onDestroy(this) }
        }
    }
}
