// Stand-in for usb-serial-for-android (not served by the registries here): a small working
// replacement with only the members this app calls, written from the app's callers.
package com.hoho.android.usbserial.driver;

import java.util.HashMap;
import java.util.Map;

/** Maps USB vendor/product ids to driver classes. */
public class ProbeTable {
    final Map<Long, Class<? extends UsbSerialDriver>> map = new HashMap<>();

    public ProbeTable addProduct(int vendorId, int productId, Class<? extends UsbSerialDriver> driver) {
        map.put(((long) vendorId << 16) | productId, driver);
        return this;
    }

    Class<? extends UsbSerialDriver> find(int vendorId, int productId) {
        return map.get(((long) vendorId << 16) | productId);
    }
}
