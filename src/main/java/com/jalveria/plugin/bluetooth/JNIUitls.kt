/*
 * Process-wide callback slots; each assignment replaces the previous callback outright.
 */
package com.jalveria.plugin.bluetooth

/** Native code writes to and closes the open connection through these; null while none is open. */
object JNIUitls {
    var swriter: ((ByteArray) -> Unit)? = null
    var callCloseSocket: (() -> Unit)? = null
}
