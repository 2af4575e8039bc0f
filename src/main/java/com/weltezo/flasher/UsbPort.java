/*
 * Adapts a usb-serial-for-android port to the Port interface. By default a
 * SerialInputOutputManager thread queues each received chunk and keeps a running byte count plus
 * the last 24 bytes for debugRx, while read drains the queue one chunk at a time. Modem lines are
 * set with a control transfer chosen by driver class, and the driver's setDTR/setRTS is used only
 * when that transfer fails. stop ends the reader thread.
 */
package com.weltezo.flasher;

import android.hardware.usb.UsbDeviceConnection;

import com.hoho.android.usbserial.driver.Ch34xSerialDriver;
import com.hoho.android.usbserial.driver.Cp21xxSerialDriver;
import com.hoho.android.usbserial.driver.FtdiSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.util.SerialInputOutputManager;
import com.weltezo.flasher.core.Port;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Port impl over usb-serial-for-android. DTR/RTS are set with chip-specific
 *  control transfers, falling back to the driver's setDTR/setRTS. */
class UsbPort implements Port {
    interface Listener { void log(String m); }

    final UsbSerialPort p;
    final UsbDeviceConnection c;
    final Listener log;
    /**
     * dtr and rts remember the last levels set, so setDtr and setRts can change one line while
     * resending the other. warned limits the fallback log message to once per port.
     */
    boolean dtr, rts, warned;

    private final LinkedBlockingQueue<byte[]> rxQueue = new LinkedBlockingQueue<>();
    private volatile boolean run = true;
    private SerialInputOutputManager io;
    private volatile Exception readErr;
    /**
     * cur is the chunk being consumed and curPos is the next unread index in it. The last array
     * also serves as the lock for rxTotal and lastN.
     */
    private byte[] cur; private int curPos;
    private final byte[] last = new byte[24];
    private int lastN; private long rxTotal;

    UsbPort(UsbSerialPort p, UsbDeviceConnection c, Listener l) { this(p, c, l, true); }
    UsbPort(UsbSerialPort p, UsbDeviceConnection c, Listener l, boolean useIoManager) {
        this.p = p; this.c = c; log = l;
        // Without the IO manager nothing fills the queue, so read returns 0 after each timeout.
        if (!useIoManager) { run = false; return; }
        io = new SerialInputOutputManager(p, new SerialInputOutputManager.Listener() {
            public void onNewData(byte[] data) {
                if (data == null || data.length == 0) return;
                // The chunk is copied before queueing, so the stored bytes do not depend on
                // whether the manager reuses its buffer.
                byte[] d = data.clone();
                rxQueue.add(d);
                synchronized (last) {
                    rxTotal += d.length;
                    for (byte x : d) {
                        // Each byte shifts the 24-byte window left by one and lands at the end.
                        // For example, after 30 bytes the window holds bytes 7 to 30, and lastN is
                        // capped at 24.
                        System.arraycopy(last, 1, last, 0, last.length - 1);
                        last[last.length - 1] = x;
                    }
                    lastN = (int) Math.min(last.length, rxTotal);
                }
            }
            // Errors after stop() are ignored. An earlier error is kept and rethrown by read once
            // the queue is empty.
            public void onRunError(Exception e) { if (run) readErr = e; } });
        // Any failure setting the read timeout is ignored, and the manager starts anyway.
        try { io.setReadTimeout(0); } catch (Throwable t) {}
        io.start();
    }
    void stop() { run = false; if (io != null) { try { io.stop(); } catch (Exception e) {} io = null; } }

    public void write(byte[] data) throws Exception { p.write(data, 5000); }
    public int read(byte[] buf, int timeoutMs) throws Exception {
        if (cur == null || curPos >= cur.length) {
            // A timeout of 0 or less becomes a 1 ms wait.
            cur = rxQueue.poll(Math.max(1, timeoutMs), TimeUnit.MILLISECONDS);
            curPos = 0;
            if (cur == null) { if (readErr != null) throw readErr; return 0; }
        }
        // Each call returns data from at most one chunk. For example, a 10-byte chunk read into a
        // 4-byte buffer comes back as 4, 4, then 2 over three calls.
        int n = Math.min(buf.length, cur.length - curPos);
        System.arraycopy(cur, curPos, buf, 0, n);
        curPos += n; return n;
    }
    public void setDtr(boolean on) throws Exception { setLines(on, rts); }
    public void setRts(boolean on) throws Exception { setLines(dtr, on); }
    /**
     * 8 data bits, 1 stop bit, no parity.
     */
    public void setBaud(int baud) throws Exception { p.setParameters(baud, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE); }
    /**
     * Drops the queued chunks and the partly read one. rxTotal and the debug window are left
     * unchanged.
     */
    public void purgeInput() throws Exception { rxQueue.clear(); cur = null; }

    public String debugRx() {
        synchronized (last) {
            StringBuilder sb = new StringBuilder("RX total ").append(rxTotal).append(" bytes");
            if (lastN > 0) {
                sb.append(", last:");
                // Only the filled tail of the window is printed, oldest byte first.
                for (int i = last.length - lastN; i < last.length; i++)
                    sb.append(String.format(" %02x", last[i]));
            }
            return sb.toString();
        }
    }

    /** Liveness check on the IN path: reads the CH340 version via a vendor
     *  IN control transfer (0x5F). Logs only. */
    void selfTest() {
        try {
            UsbSerialDriver d = p.getDriver();
            if (!(d instanceof Ch34xSerialDriver)) {
                log.log("  self-test: " + (d == null ? "?" : d.getClass().getSimpleName())
                        + " (CH340 version read skipped)");
                return;
            }
            byte[] buf = new byte[2];
            // 0xC0 is a device-to-host vendor request. A result below 2, including a negative
            // error code, means no version was returned.
            int n = c.controlTransfer(0xC0, 0x5F, 0, 0, buf, 2, 1000);
            if (n < 2) {
                log.log("  CH340 self-test: version read returned " + n
                        + " bytes - IN path not responding to control transfer.");
                return;
            }
            int b0 = buf[0] & 0xFF, b1 = buf[1] & 0xFF;
            log.log(String.format("  CH340 self-test OK: version 0x%02x %02x (USB IN endpoint alive)", b0, b1));
            // The values 0x00 and 0xFF are only flagged with a warning and still count as a passed
            // test.
            if (b0 == 0 || b0 == 255)
                log.log("  WARNING: suspicious version byte 0x" + Integer.toHexString(b0)
                        + " - possible clone/init issue.");
        } catch (Exception e) { log.log("  CH340 self-test error: " + e.getMessage()); }
    }

    /**
     * Sends both line levels in one request, so changing one line never drops the other. ok holds
     * the transfer result, and a negative value means failure.
     */
    public void setLines(boolean d, boolean r) throws Exception {
        UsbSerialDriver drv = p.getDriver();
        int ok = -1; String how;
        try {
            if (drv instanceof Ch34xSerialDriver) {
                // CH34x vendor request 0xA4 takes the inverted modem-control bits.
                int mcr = (d ? (1<<5) : 0) | (r ? (1<<6) : 0);
                ok = c.controlTransfer(0x40, 0xA4, (~mcr) & 0xFFFF, 0, null, 0, 1000);
                how = "CH34x 0xA4";
            } else if (drv instanceof Cp21xxSerialDriver) {
                // CP210x SET_MHS: DTR 0x01 | RTS 0x02, enable mask in the high byte.
                ok = c.controlTransfer(0x41, 0x07,
                        0x0300 | (d ? 0x01 : 0) | (r ? 0x02 : 0), p.getPortNumber(), null, 0, 1000);
                how = "CP210x SET_MHS";
            } else if (drv instanceof FtdiSerialDriver) {
                // FTDI modem control (wIndex = 1-based port): bit0 DTR / bit1 RTS,
                // mask in the high byte.
                ok = c.controlTransfer(0x40, 0x01,
                        0x0300 | (d ? 0x01 : 0) | (r ? 0x02 : 0), p.getPortNumber() + 1, null, 0, 1000);
                how = "FTDI MODEM_CTRL";
            } else {
                // Drivers not matched above get the CDC class request on interface 0, with DTR in
                // bit 0 and RTS in bit 1.
                ok = c.controlTransfer(0x21, 0x22, (d ? 1 : 0) | (r ? 2 : 0), 0, null, 0, 1000);
                how = "CDC SET_CONTROL_LINE_STATE";
            }
        } catch (Exception e) { ok = -1; how = "error " + e.getMessage(); }
        if (ok < 0) {
            if (!warned) { warned = true; log.log("  control transfer failed (" + how + ") - using driver setDTR/setRTS"); }
            // When asserting DTR set RTS first; when releasing DTR set it first.
            if (d) { p.setRTS(r); p.setDTR(d); }
            else { p.setDTR(d); p.setRTS(r); }
        }
        // The levels are stored only after a path has completed, so if the driver fallback throws,
        // the previous levels remain.
        dtr = d; rts = r;
    }
}
