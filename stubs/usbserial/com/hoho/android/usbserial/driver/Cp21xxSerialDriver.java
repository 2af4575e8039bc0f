// Stand-in for usb-serial-for-android (not served by the registries here): a small working
// replacement with only the members this app calls, written from the app's callers.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.io.IOException;

/** CP210x: IFC_ENABLE, SET_BAUDRATE, SET_LINE_CTL and SET_MHS interface requests. */
public class Cp21xxSerialDriver extends CommonSerialDriver {
    public Cp21xxSerialDriver(UsbDevice device) { super(device); }

    void setLine(int baud, int dataBits, int stopBits, int parity) throws IOException {
        control(0x41, 0x00, 1, 0, null);
        control(0x41, 0x1E, 0, 0, new byte[] { (byte) baud, (byte) (baud >> 8), (byte) (baud >> 16), (byte) (baud >> 24) });
        control(0x41, 0x03, (dataBits << 8) | (parity << 4) | (stopBits == 2 ? 2 : 0), 0, null);
    }

    void setModem(boolean dtr, boolean rts) throws IOException {
        control(0x41, 0x07, 0x0300 | (dtr ? 0x01 : 0) | (rts ? 0x02 : 0), 0, null);
    }
}
