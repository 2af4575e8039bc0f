// Stand-in for a board on the phone's USB port (a device): a CDC-ACM USB-serial device with a
// flash memory. Bytes pass only while the phone's line speed matches the board's. It runs its
// bootloader after the reset its subclass knows, and otherwise "runs" what its flash holds: it
// prints a line naming the image (size and MD5) and echoes each line sent to it.
package com.weltezo.flasher;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

abstract class Board {
    static volatile Board plugged;

    final String name;
    final byte[] flash;
    final UsbDevice device;
    int hostBaud = 9600, speed = 115200;
    boolean dtr, rts, inLoader;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final StringBuilder line = new StringBuilder();

    Board(String name, int flashSize, int vendorId, int productId) {
        this.name = name;
        flash = new byte[flashSize];
        Arrays.fill(flash, (byte) 0xFF);
        UsbInterface control = new UsbInterface(0, 0, "control", UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new Parcelable[] { new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 16) });
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[] { new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
        UsbConfiguration conf = new UsbConfiguration(1, "serial", 0x80, 50);
        conf.setInterfaces(new Parcelable[] { control, data });
        device = new UsbDevice.Builder("/dev/bus/usb/001/00" + (productId & 7), vendorId, productId, UsbConstants.USB_CLASS_COMM, 0, 0,
                "Acme", name, "1.0", new UsbConfiguration[] { conf }, null, false, false, false, false, false).build(new android.hardware.usb.IUsbSerialReader.Default());
    }

    /** Called with the new line state; dtr/rts still hold the old one. */
    abstract void lines(boolean newDtr, boolean newRts);
    /** Bytes for the bootloader. */
    abstract void loader(byte[] in);

    synchronized void setBaud(int baud) { hostBaud = baud; }

    synchronized void setLines(boolean d, boolean r) { lines(d, r); dtr = d; rts = r; }

    synchronized void fromHost(byte[] in) {
        if (hostBaud != speed) return;
        if (inLoader) { loader(in); return; }
        for (byte b : in) {
            if (b == '\n') { emit(("echo: " + line + "\r\n").getBytes()); line.setLength(0); }
            else if (b != '\r') line.append((char) (b & 0xFF));
        }
    }

    synchronized void emit(byte[] b) {
        if (hostBaud != speed) return;
        out.write(b, 0, b.length);
        notifyAll();
    }

    synchronized void wake() { notifyAll(); }

    /** Waits up to timeout ms (0: until the link closes) for the board's output; -1 on timeout. */
    synchronized int toHost(byte[] buf, int off, int len, int timeout, UsbLink link) {
        long end = timeout <= 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
        try {
            while (out.size() == 0 && !link.closed && plugged == this && System.currentTimeMillis() < end)
                wait(Math.max(1, Math.min(50, end - System.currentTimeMillis())));
        } catch (InterruptedException e) { return -1; }
        if (out.size() == 0 || link.closed) return -1;
        byte[] all = out.toByteArray();
        int n = Math.min(len, all.length);
        System.arraycopy(all, 0, buf, off, n);
        out.reset();
        out.write(all, n, all.length - n);
        return n;
    }

    /** Leaves the bootloader and runs what the flash holds. */
    void runApp() {
        inLoader = false;
        speed = 115200;
        byte[] img = dump();
        emit((name + " running image of " + img.length + " bytes, MD5 " + md5(img) + "\r\n").getBytes());
    }

    static byte[] digest(byte[] b) {
        try { return MessageDigest.getInstance("MD5").digest(b); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String md5(byte[] b) { return String.format("%032x", new java.math.BigInteger(1, digest(b))); }

    /** The flash up to its last programmed byte (trailing 0xFF left off). */
    synchronized byte[] dump() {
        int n = flash.length;
        while (n > 0 && flash[n - 1] == (byte) 0xFF) n--;
        return Arrays.copyOf(flash, n);
    }

    static Board make(String kind) {
        switch (kind) {
            case "esp": return new EspBoard();
            case "nano": return new NanoBoard("Arduino Nano (old bootloader)", 57600, 0x7800);
            case "nano-optiboot": return new NanoBoard("Arduino Nano (Optiboot)", 115200, 0x7E00);
            case "uno": return new NanoBoard("Arduino UNO (Optiboot)", 115200, 0x7E00);
            default: throw new IllegalArgumentException("boards: esp, nano, nano-optiboot, uno");
        }
    }
}
