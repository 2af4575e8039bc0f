// Stand-in for usb-serial-for-android (not served by the registries here): a small working
// replacement with only the members this app calls, written from the app's callers.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.io.IOException;

/** CH340/CH341: vendor requests 0x9A (write registers) and 0xA4 (modem control, inverted bits). */
public class Ch34xSerialDriver extends CommonSerialDriver {
    public Ch34xSerialDriver(UsbDevice device) { super(device); }

    void setLine(int baud, int dataBits, int stopBits, int parity) throws IOException {
        // 12 MHz clock through a prescaler (1, 1/8, 1/64, 1/512) and a divisor of up to 256.
        int ps = 3, div = 0;
        for (; ps >= 0; ps--) {
            div = Math.round((12000000f / (1 << (3 * (3 - ps)))) / baud);
            if (div <= 256) break;
        }
        if (ps < 0 || div < 2) throw new IOException("Unsupported baud rate " + baud);
        control(0x40, 0x9A, 0x1312, ((256 - div) << 8) | 0x80 | ps, null);
        int lcr = 0xC0 | (dataBits - 5) | (stopBits == 2 ? 0x04 : 0) | (parity != 0 ? 0x08 | ((parity - 1) << 4) : 0);
        control(0x40, 0x9A, 0x2518, lcr, null);
    }

    void setModem(boolean dtr, boolean rts) throws IOException {
        control(0x40, 0xA4, ~((dtr ? 1 << 5 : 0) | (rts ? 1 << 6 : 0)) & 0xFFFF, 0, null);
    }
}
