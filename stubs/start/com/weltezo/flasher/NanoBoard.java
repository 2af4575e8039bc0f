// Stand-in for an Arduino Nano / UNO (a device): the STK500 v1 bootloader (old bootloader at 57600
// or Optiboot at 115200) over a 32 KB flash kept in memory, reset by the auto-reset capacitor on DTR/RTS.
package com.weltezo.flasher;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

class NanoBoard extends Board {
    final int loaderBaud, appEnd;
    byte[] buf = new byte[0];
    int addr;
    long lastCommand;

    NanoBoard(String name, int loaderBaud, int appEnd) {
        super(name, 32 * 1024, 0x2341, 0x0043);
        this.loaderBaud = loaderBaud; this.appEnd = appEnd;
    }

    /** A line going on pulses RESET through the capacitor: the bootloader starts, and runs the app after 1 s without commands. */
    void lines(boolean d, boolean r) {
        if ((dtr || rts) || !(d || r)) return;
        inLoader = true; speed = loaderBaud; buf = new byte[0]; lastCommand = System.currentTimeMillis();
        Thread t = new Thread(() -> {
            try {
                for (boolean wait = true; wait;) {
                    Thread.sleep(100);
                    synchronized (this) {
                        wait = inLoader && System.currentTimeMillis() - lastCommand < 1000;
                        if (!wait && inLoader) runApp();
                    }
                }
            } catch (InterruptedException ignored) { }
        });
        t.setDaemon(true);
        t.start();
    }

    void loader(byte[] in) {
        lastCommand = System.currentTimeMillis();
        byte[] b = Arrays.copyOf(buf, buf.length + in.length);
        System.arraycopy(in, 0, b, buf.length, in.length);
        while (b.length > 0) {
            int c = b[0] & 0xFF;
            if (c == 0x64 && b.length < 3) break;
            int size = b.length >= 3 ? ((b[1] & 0xFF) << 8) | (b[2] & 0xFF) : 0;
            int total = 2 + (c == 0x55 ? 2 : c == 0x74 ? 3 : c == 0x64 ? 3 + size : 0);
            if (b.length < total) break;
            if (b[total - 1] != 0x20) { emit(new byte[] { 0x15 }); b = new byte[0]; break; }
            ByteArrayOutputStream r = new ByteArrayOutputStream();
            r.write(0x14);
            if (c == 0x55) addr = ((b[1] & 0xFF) | (b[2] & 0xFF) << 8) * 2;
            if (c == 0x64 && addr + size <= appEnd) System.arraycopy(b, 4, flash, addr, size);
            if (c == 0x74) r.write(flash, addr, Math.min(size, flash.length - addr));
            r.write(0x10);
            emit(r.toByteArray());
            if (c == 0x51) runApp();
            b = Arrays.copyOfRange(b, total, b.length);
        }
        buf = b;
    }
}
