// Stand-in for usb-serial-for-android (not served by the registries here): a small working
// replacement with only the members this app calls, written from the app's callers.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/** One-port driver: bulk data on the first interface that has a bulk IN and OUT endpoint. */
public abstract class CommonSerialDriver implements UsbSerialDriver {
    final UsbDevice device;
    final Port port = new Port();
    UsbDeviceConnection connection;
    boolean dtr, rts;

    CommonSerialDriver(UsbDevice device) { this.device = device; }

    public UsbDevice getDevice() { return device; }
    /**
     * This always gives one port. The library's FTDI and CP210x drivers give one port per
     * interface on multi-port chips.
     */
    public List<UsbSerialPort> getPorts() { return Collections.singletonList(port); }

    /** Sends the chip's line-setting request(s). */
    abstract void setLine(int baud, int dataBits, int stopBits, int parity) throws IOException;
    /** Sends the chip's modem-control request for both lines. */
    abstract void setModem(boolean dtr, boolean rts) throws IOException;

    void control(int type, int request, int value, int index, byte[] data) throws IOException {
        int n = connection.controlTransfer(type, request, value, index, data, data == null ? 0 : data.length, 1000);
        if (n < 0) throw new IOException("control request 0x" + Integer.toHexString(request) + " failed");
    }

    /** CDC SET_LINE_CODING to interface 0: baud (LE), stop bits (0 = 1), parity, data bits. */
    void lineCoding(int baud, int dataBits, int stopBits, int parity) throws IOException {
        // The library's CDC driver rejects data bits outside 5 to 8 and unknown stop-bit values,
        // and sends 1 for one and a half stop bits. This stub checks nothing and sends every
        // stop-bit value other than 2 as one stop bit.
        control(0x21, 0x20, 0, 0, new byte[] { (byte) baud, (byte) (baud >> 8), (byte) (baud >> 16), (byte) (baud >> 24),
                (byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits });
    }

    class Port implements UsbSerialPort {
        UsbInterface intf;
        UsbEndpoint in, out;

        public UsbSerialDriver getDriver() { return CommonSerialDriver.this; }
        public int getPortNumber() { return 0; }

        public void open(UsbDeviceConnection c) throws IOException {
            if (connection != null) throw new IOException("Already open");
            for (int i = 0; i < device.getInterfaceCount() && out == null; i++) {
                UsbInterface f = device.getInterface(i);
                UsbEndpoint bi = null, bo = null;
                for (int k = 0; k < f.getEndpointCount(); k++) {
                    UsbEndpoint e = f.getEndpoint(k);
                    if (e.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                    if (e.getDirection() == UsbConstants.USB_DIR_IN) bi = e; else bo = e;
                }
                if (bi != null && bo != null) { intf = f; in = bi; out = bo; }
            }
            if (out == null) throw new IOException("No bulk data endpoints");
            if (!c.claimInterface(intf, true)) { out = null; throw new IOException("Could not claim data interface"); }
            connection = c;
        }

        public void close() throws IOException {
            UsbDeviceConnection c = connection;
            if (c == null) throw new IOException("Already closed");
            connection = null;
            c.releaseInterface(intf);
            c.close();
            in = out = null;
        }

        UsbDeviceConnection conn() throws IOException {
            UsbDeviceConnection c = connection;
            if (c == null) throw new IOException("Connection closed");
            return c;
        }

        public void setParameters(int baud, int dataBits, int stopBits, int parity) throws IOException {
            conn(); setLine(baud, dataBits, stopBits, parity);
        }

        public int read(byte[] dest, int timeoutMs) throws IOException {
            int n = conn().bulkTransfer(in, dest, dest.length, timeoutMs);
            if (connection == null) throw new IOException("Connection closed");
            return Math.max(n, 0);
        }

        public void write(byte[] src, int timeoutMs) throws IOException {
            for (int off = 0; off < src.length;) {
                int len = Math.min(src.length - off, 16384);
                int n = conn().bulkTransfer(out, src, off, len, timeoutMs);
                if (n < len) throw new IOException("Wrote " + Math.max(n, 0) + " of " + len + " bytes at offset " + off + " of " + src.length);
                off += len;
            }
        }

        public void setDTR(boolean value) throws IOException { conn(); setModem(value, rts); dtr = value; }
        public void setRTS(boolean value) throws IOException { conn(); setModem(dtr, value); rts = value; }
    }
}
