// Stand-in for usb-serial-for-android (not served by the registries here): a small working
// replacement with only the members this app calls, written from the app's callers.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.io.IOException;

/** FTDI: SET_BAUD_RATE (3 MHz base, integer divisor), SET_DATA and MODEM_CTRL vendor requests, port 1. */
public class FtdiSerialDriver extends CommonSerialDriver {
    public FtdiSerialDriver(UsbDevice device) { super(device); }

    void setLine(int baud, int dataBits, int stopBits, int parity) throws IOException {
        int div = Math.round(3000000f / baud);
        if (div < 1 || div > 0x3FFF) throw new IOException("Unsupported baud rate " + baud);
        control(0x40, 0x03, div, 1, null);
        control(0x40, 0x04, dataBits | (parity << 8) | ((stopBits == 2 ? 2 : 0) << 11), 1, null);
    }

    void setModem(boolean dtr, boolean rts) throws IOException {
        control(0x40, 0x01, 0x0300 | (dtr ? 0x01 : 0) | (rts ? 0x02 : 0), 1, null);
    }
}
