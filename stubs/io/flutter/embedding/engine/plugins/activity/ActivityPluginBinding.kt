// Stand-in for the Flutter engine's ActivityPluginBinding.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

/**
 * Only activity and lifecycle; Flutter's binding also registers result listeners.
 */
class ActivityPluginBinding(val activity: Activity, val lifecycle: Any)
