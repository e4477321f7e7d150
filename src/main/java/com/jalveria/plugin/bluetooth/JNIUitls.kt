package com.jalveria.plugin.bluetooth

/**
 * The bridge through which native code reaches the open connection: swriter writes to it,
 * callCloseSocket closes it. Both are null while no connection is open.
 */
object JNIUitls {
    var swriter: ((ByteArray) -> Unit)? = null
    var callCloseSocket: (() -> Unit)? = null
}
