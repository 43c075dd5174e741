// Stand-in: the meter at the far end of the wire (a device, not served here). Its answer to the bytes written
// is a settable function; tests and the start example set it to play a meter from bytes they made, e.g.
// SerialMeter.answer = { written -> if (written.contentEquals(request)) reply else ByteArray(0) }.
// The default never answers.
package com.hoho.android.usbserial.driver

object SerialMeter {
    @Volatile
    var answer: (ByteArray) -> ByteArray = { ByteArray(0) }
}
