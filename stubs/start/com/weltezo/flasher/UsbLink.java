// Stand-in for the phone's USB host stack: a shadow of android.hardware.usb.UsbDeviceConnection
// that links the connection the app opens to the plugged stand-in board (Board.plugged).
package com.weltezo.flasher;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

@Implements(UsbDeviceConnection.class)
public class UsbLink {
    volatile boolean closed;

    @Implementation protected boolean claimInterface(UsbInterface intf, boolean force) { return !closed; }
    @Implementation protected boolean releaseInterface(UsbInterface intf) { return !closed; }

    @Implementation protected void close() {
        closed = true;
        Board b = Board.plugged;
        if (b != null) b.wake();
    }

    @Implementation
    protected int controlTransfer(int type, int request, int value, int index, byte[] buf, int len, int timeout) {
        return controlTransfer(type, request, value, index, buf, 0, len, timeout);
    }

    /** CDC SET_LINE_CODING carries the speed, SET_CONTROL_LINE_STATE DTR (bit 0) and RTS (bit 1). */
    @Implementation
    protected int controlTransfer(int type, int request, int value, int index, byte[] buf, int off, int len, int timeout) {
        Board b = Board.plugged;
        if (b == null || closed || type != 0x21) return -1;
        if (request == 0x20 && len >= 7) {
            b.setBaud((buf[off] & 0xFF) | (buf[off + 1] & 0xFF) << 8 | (buf[off + 2] & 0xFF) << 16 | (buf[off + 3] & 0xFF) << 24);
            return len;
        }
        if (request == 0x22) { b.setLines((value & 1) != 0, (value & 2) != 0); return 0; }
        return -1;
    }

    @Implementation protected int bulkTransfer(UsbEndpoint ep, byte[] buf, int len, int timeout) {
        return bulkTransfer(ep, buf, 0, len, timeout);
    }

    /** OUT bytes go to the board; IN returns what the board sent within the timeout (0 waits until closed). */
    @Implementation protected int bulkTransfer(UsbEndpoint ep, byte[] buf, int off, int len, int timeout) {
        Board b = Board.plugged;
        if (b == null || closed) return -1;
        if (ep.getDirection() == UsbConstants.USB_DIR_OUT) { b.fromHost(Arrays.copyOfRange(buf, off, off + len)); return len; }
        return b.toHost(buf, off, len, timeout, this);
    }
}
