// Stand-in for usb-serial-for-android (not served by the registries here): a small working
// replacement with only the members this app calls, written from the app's callers.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/** Finds a driver for each attached device whose vendor/product id is in the table. */
public class UsbSerialProber {
    final ProbeTable table;

    public UsbSerialProber(ProbeTable table) { this.table = table; }

    public static ProbeTable getDefaultProbeTable() {
        return new ProbeTable()
                .addProduct(0x1A86, 0x7523, Ch34xSerialDriver.class)
                .addProduct(0x10C4, 0xEA60, Cp21xxSerialDriver.class)
                .addProduct(0x0403, 0x6001, FtdiSerialDriver.class)
                .addProduct(0x067B, 0x2303, ProlificSerialDriver.class)
                .addProduct(0x2341, 0x0043, CdcAcmSerialDriver.class);
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager manager) {
        List<UsbSerialDriver> out = new ArrayList<>();
        for (UsbDevice d : manager.getDeviceList().values()) {
            Class<? extends UsbSerialDriver> c = table.find(d.getVendorId(), d.getProductId());
            if (c == null) continue;
            try { out.add(c.getConstructor(UsbDevice.class).newInstance(d)); }
            catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
        }
        return out;
    }
}
