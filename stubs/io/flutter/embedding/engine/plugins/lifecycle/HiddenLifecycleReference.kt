// Stand-in for the Flutter engine's HiddenLifecycleReference.
package io.flutter.embedding.engine.plugins.lifecycle

import androidx.lifecycle.Lifecycle

class HiddenLifecycleReference(val lifecycle: Lifecycle)
