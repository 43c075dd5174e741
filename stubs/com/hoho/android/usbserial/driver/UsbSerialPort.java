// Stand-in: usb-serial-for-android's UsbSerialPort (the library is on no reachable registry), reduced to the
// members EvidenceSerialPort and UsbSerialManager call. A Java interface, so Kotlin sees port.dtr / port.rts.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.Closeable;
import java.io.IOException;

public interface UsbSerialPort extends Closeable {

    void open(UsbDeviceConnection connection) throws IOException;

    @Override
    void close() throws IOException;

    /** Returns the number of bytes read, 0 when nothing arrived within the timeout. */
    int read(byte[] dest, int timeout) throws IOException;

    int read(byte[] dest, int length, int timeout) throws IOException;

    void write(byte[] src, int timeout) throws IOException;

    void write(byte[] src, int length, int timeout) throws IOException;

    /** Parity 0 = none, 1 = odd, 2 = even, as in the library. */
    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    boolean getDTR() throws IOException;

    void setDTR(boolean value) throws IOException;

    boolean getRTS() throws IOException;

    void setRTS(boolean value) throws IOException;

    void purgeHwBuffers(boolean purgeWriteBuffers, boolean purgeReadBuffers) throws IOException;
}
