// Stand-in for usb-serial-for-android (not served by the registries here): a small working
// replacement with only the members this app calls, written from the app's callers.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

/** PL2303: takes the same CDC-style line coding and line state requests. */
public class ProlificSerialDriver extends CdcAcmSerialDriver {
    public ProlificSerialDriver(UsbDevice device) { super(device); }
}
