// Stand-in for the Flutter engine's BinaryMessenger: calls pass as objects, with no codec.
package io.flutter.plugin.common

interface BinaryMessenger {
    fun send(channel: String, call: MethodCall)
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)
}
