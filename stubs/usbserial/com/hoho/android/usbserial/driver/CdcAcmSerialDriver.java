// Stand-in for usb-serial-for-android (not served by the registries here): a small working
// replacement with only the members this app calls, written from the app's callers.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.io.IOException;

/** CDC-ACM class device. */
public class CdcAcmSerialDriver extends CommonSerialDriver {
    public CdcAcmSerialDriver(UsbDevice device) { super(device); }

    void setLine(int baud, int dataBits, int stopBits, int parity) throws IOException {
        lineCoding(baud, dataBits, stopBits, parity);
    }

    void setModem(boolean dtr, boolean rts) throws IOException {
        control(0x21, 0x22, (dtr ? 1 : 0) | (rts ? 2 : 0), 0, null);
    }
}
