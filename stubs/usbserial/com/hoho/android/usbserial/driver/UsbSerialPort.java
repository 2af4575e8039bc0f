// Stand-in for usb-serial-for-android (not served by the registries here): a small working
// replacement with only the members this app calls, written from the app's callers.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {
    int STOPBITS_1 = 1;
    int PARITY_NONE = 0;

    UsbSerialDriver getDriver();
    int getPortNumber();
    void open(UsbDeviceConnection connection) throws IOException;
    void close() throws IOException;
    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;
    /** Bytes read within timeoutMs (0 waits without limit), 0 when nothing came. */
    int read(byte[] dest, int timeoutMs) throws IOException;
    /** Sends the whole buffer or throws. */
    void write(byte[] src, int timeoutMs) throws IOException;
    void setDTR(boolean value) throws IOException;
    void setRTS(boolean value) throws IOException;
}
