/*
 * Drives the STK500 v1 bootloader over a Port. sync toggles the reset lines and waits for the
 * INSYNC/OK handshake. flash then enters programming mode, writes the 0xFF-padded image one
 * 128-byte page at a time, reads every page back for comparison and leaves programming mode. Every
 * command goes through cmd, which reads replies from one shared Reader, so stray bytes from one
 * reply reach the next. flash does no reset itself, so it expects a board that sync has already
 * brought into the bootloader.
 */
package com.weltezo.flasher.core;

import java.util.Arrays;

/** STK500 v1 client for the Arduino bootloader (Nano old bootloader 57600, Optiboot 115200). */
public class Stk500 {
    static final int INSYNC = 0x14, OK = 0x10, EOP = 0x20;
    static final int GET_SYNC = 0x30, ENTER_PROGMODE = 0x50, LEAVE_PROGMODE = 0x51;
    static final int LOAD_ADDRESS = 0x55, PROG_PAGE = 0x64, READ_PAGE = 0x74;
    /** ATmega328P flash page size in bytes. */
    static final int PAGE = 128;

    private final Port port;
    private final Reader reader;
    private final Listener listener;

    public Stk500(Port port, Listener listener) {
        this.port = port; this.reader = new Reader(port); this.listener = listener;
    }

    /** Auto-resets the board through DTR/RTS, then sends GET_SYNC until it is answered. */
    public void sync(int attempts) throws Exception {
        // Drops both lines, then raises them 100 ms later; this change on DTR/RTS is what reaches
        // the board's reset. The 50 ms pause comes before the purge.
        port.setLines(false, false);
        Thread.sleep(100);
        port.setLines(true, true);
        Thread.sleep(50);
        // Purging drops bytes left over from before the reset, so the first byte read belongs to a
        // sync reply.
        reader.clear();
        for (int i = 0; i < attempts; i++) {
            port.write(new byte[] { GET_SYNC, EOP });
            long deadline = System.currentTimeMillis() + 300;
            // Both reply bytes share one 300 ms deadline. A wrong first byte skips the second
            // read, and the next attempt writes GET_SYNC again.
            if (reader.readByte(deadline) == INSYNC && reader.readByte(deadline) == OK) {
                // The pause and clear throw away late answers to earlier GET_SYNCs, so that cmd
                // starts in step.
                Thread.sleep(20);
                reader.clear();
                listener.log("Bootloader in sync.");
                return;
            }
        }
        throw new FlashException("No answer from the bootloader (" + attempts + " sync attempts). " + port.debugRx(), true);
    }

    /** Sends a command and reads INSYNC, n data bytes and OK. */
    byte[] cmd(String what, byte[] c, int n) throws Exception {
        port.write(c);
        // One 2 s deadline covers the whole reply, not each byte.
        long deadline = System.currentTimeMillis() + 2000;
        int b = reader.readByte(deadline);
        if (b < 0) throw new FlashException(what + ": no reply from the bootloader");
        if (b != INSYNC) throw new FlashException(what + ": bootloader out of sync (0x" + Integer.toHexString(b) + ")");
        byte[] data = new byte[n];
        for (int i = 0; i < n; i++) {
            int v = reader.readByte(deadline);
            if (v < 0) throw new FlashException(what + ": reply cut short");
            data[i] = (byte) v;
        }
        b = reader.readByte(deadline);
        // A timeout here gives b = -1, which is reported as "did not confirm (-1)".
        if (b != OK) throw new FlashException(what + ": bootloader did not confirm (" + b + ")");
        return data;
    }

    void loadAddress(int byteAddr) throws Exception {
        // LOAD_ADDRESS takes a word address, low byte first. For example, byte address 0x0180
        // becomes word 0xC0, sent as C0 00.
        int w = byteAddr / 2;
        cmd("load address", new byte[] { LOAD_ADDRESS, (byte) w, (byte) (w >> 8), EOP }, 0);
    }

    /** Writes the image page by page, reads every page back and compares. */
    public void flash(byte[] image) throws Exception {
        // Rounds up to whole pages: 300 bytes gives 3 pages, and img is 384 bytes with 84 bytes of
        // 0xFF padding. The read-back compares against this padded image.
        int pages = (image.length + PAGE - 1) / PAGE;
        byte[] img = Arrays.copyOf(image, pages * PAGE);
        Arrays.fill(img, image.length, img.length, (byte) 0xFF);
        cmd("enter programming mode", new byte[] { ENTER_PROGMODE, EOP }, 0);
        listener.log("Writing " + image.length + " bytes (" + pages + " pages)...");
        listener.progress("write", 1);
        for (int p = 0; p < pages; p++) {
            loadAddress(p * PAGE);
            byte[] c = new byte[5 + PAGE];
            // Frame layout: command, length high byte 0, length low byte PAGE, memory type 'F',
            // 128 data bytes, EOP.
            c[0] = PROG_PAGE; c[1] = 0; c[2] = (byte) PAGE; c[3] = 'F'; c[c.length - 1] = EOP;
            System.arraycopy(img, p * PAGE, c, 4, PAGE);
            cmd("write page " + p, c, 0);
            // Write progress runs from 1 to 90 and verify from 90 to 100. After the third of 4
            // pages this reports 1 + 267/4 = 67.
            listener.progress("write", 1 + 89 * (p + 1) / pages);
        }
        listener.log("Verifying (read-back)...");
        for (int p = 0; p < pages; p++) {
            loadAddress(p * PAGE);
            byte[] got = cmd("read page " + p, new byte[] { READ_PAGE, 0, (byte) PAGE, 'F', EOP }, PAGE);
            for (int i = 0; i < PAGE; i++)
                if (got[i] != img[p * PAGE + i])
                    throw new FlashException(String.format("Verify failed at 0x%04x: wrote 0x%02x, read 0x%02x",
                            p * PAGE + i, img[p * PAGE + i] & 0xFF, got[i] & 0xFF));
            listener.progress("verify", 90 + 10 * (p + 1) / pages);
        }
        listener.log("Verified OK (" + image.length + " bytes read back).");
        // Programming mode is left only after every page matched, because a mismatch throws before
        // this line.
        cmd("leave programming mode", new byte[] { LEAVE_PROGMODE, EOP }, 0);
    }
}
