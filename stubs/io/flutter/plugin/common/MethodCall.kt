// Stand-in for the Flutter engine's MethodCall.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?)
