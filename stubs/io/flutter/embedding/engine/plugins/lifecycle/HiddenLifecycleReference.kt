// Stand-in for the Flutter engine's HiddenLifecycleReference: only the members this plug-in calls.
package io.flutter.embedding.engine.plugins.lifecycle

import androidx.lifecycle.Lifecycle

class HiddenLifecycleReference(val lifecycle: Lifecycle)
