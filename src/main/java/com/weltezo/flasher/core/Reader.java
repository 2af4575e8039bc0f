package com.weltezo.flasher.core;

/** Serves a Port's input a byte at a time, reading it in chunks. */
public class Reader {
    private final Port port;
    private final byte[] buf = new byte[4096];
    private int pos, len;

    public Reader(Port port) { this.port = port; }

    /** Next byte as 0..255, or -1 once the absolute deadline (currentTimeMillis) passes. */
    public int readByte(long deadline) throws Exception {
        while (pos >= len) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) return -1;
            len = port.read(buf, (int) Math.min(left, 200));
            pos = 0;
        }
        return buf[pos++] & 0xFF;
    }

    /** Drops what is held and purges the port's input. */
    public void clear() throws Exception {
        pos = len = 0;
        port.purgeInput();
    }
}
