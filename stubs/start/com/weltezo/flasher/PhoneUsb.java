// Stand-in for the phone's USB permission popup: a shadow of android.hardware.usb.UsbManager that
// keeps the app's permission request until the start answers it (allow / deny).
package com.weltezo.flasher;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class PhoneUsb extends ShadowUsbManager {
    static PendingIntent request;
    static UsbDevice requested;

    @Implementation protected void requestPermission(UsbDevice device, PendingIntent pi) {
        requested = device;
        request = pi;
    }

    /** Answers the open popup: grants or not, then sends the app's PendingIntent with the result. */
    void answer(Context ctx, boolean allow) throws Exception {
        PendingIntent pi = request;
        if (pi == null) throw new IllegalStateException("no USB permission popup is open");
        request = null;
        if (allow) grantPermission(requested);
        pi.send(ctx, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, requested).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, allow));
    }
}
