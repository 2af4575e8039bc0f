/*
 * Drives an ESP8266 ROM bootloader over a serial Port. Each command is an 8-byte little-endian
 * header plus payload, SLIP-framed and written out, and replies come back as frames read through a
 * shared Reader. flashAll runs the whole job in order: connect resets and syncs, readReg checks
 * the chip id, and runStub loads a helper into RAM. If the helper runs, the code may call
 * changeBaud and then flash with an MD5 check. If it fails, the code reconnects and uses flashRom,
 * and either path ends with hardReset. The baud field tracks the port speed, and replies are
 * matched by opcode so that stale frames are skipped.
 */
package com.weltezo.flasher.core;

import com.weltezo.flasher.Ext;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.Arrays;

/** ESP8266 ROM-bootloader client. Protocol: SLIP framing + ROM SLIP flasher commands. */
public class EspLoader {

    // ROM bootloader command opcodes
    static final int FLASH_BEGIN = 0x02, FLASH_DATA = 0x03, FLASH_END = 0x04;
    static final int MEM_BEGIN = 0x05, MEM_END = 0x06, MEM_DATA = 0x07;
    static final int SYNC = 0x08, READ_REG = 0x0a, CHANGE_BAUD = 0x0f, MD5 = 0x13;

    // chip id value an ESP8266 reports
    static final int ESP8266_MAGIC = 0xFFF0C101;

    // block sizes: flash writes through the helper, and RAM uploads of the helper
    static final int STUB_BLOCK = 0x4000;
    /**
     * RAM_BLOCK sizes the MEM_DATA chunks in runStub, and STUB_BLOCK sizes the FLASH_DATA chunks
     * in flash, where every block, including the last, is padded to the full STUB_BLOCK.
     */
    static final int RAM_BLOCK = 0x1800;

    /** Reset strategies used by connect(). */
    public static final int RESET_AUTO = 0, RESET_CLASSIC = 1, RESET_ALT = 2, RESET_MANUAL = 3;

    private final Port port;
    /**
     * Buffers bytes from the same port; connect and changeBaud call clear() on it so that leftover
     * bytes are not taken as part of the next reply.
     */
    private final Reader reader;
    private final Listener listener;
    /**
     * Starts at 115200 and changes only in changeBaud or in flashAll's failed-speed path;
     * changeBaud sends it as the current rate.
     */
    private int baud = 115200;
    /**
     * Read by connect(); only RESET_ALT and RESET_AUTO ever select the alternate mapping, so
     * RESET_CLASSIC behaves as classic on every attempt.
     */
    public int resetMode = RESET_AUTO;

    public EspLoader(Port port, Listener listener) {
        this.port = port; this.reader = new Reader(port); this.listener = listener;
    }

    // ---- SLIP framing ----
    static byte[] slip(byte[] in) {
        // Opens and closes with 0xC0 and escapes 0xC0 as DB DC and 0xDB as DB DD; for example
        // {0x01, 0xC0} becomes C0 01 DB DC C0.
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0xC0);
        for (byte b : in) {
            int v = b & 0xFF;
            if (v == 0xC0) { o.write(0xDB); o.write(0xDC); }
            else if (v == 0xDB) { o.write(0xDB); o.write(0xDD); }
            else o.write(v);
        }
        o.write(0xC0);
        return o.toByteArray();
    }

    /**
     * One deadline, t0 + timeoutMs, covers the whole frame rather than each byte. Everything
     * before the first 0xC0 is discarded, then bytes are collected and unescaped until the closing
     * flag.
     */
    byte[] readFrame(int timeoutMs) throws Exception {
        long t0 = System.currentTimeMillis();
        int b;
        do {
            b = reader.readByte(t0 + timeoutMs);
            if (b < 0) throw new FlashException("timeout");
        } while (b != 0xC0);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        while (true) {
            int c = reader.readByte(t0 + timeoutMs);
            if (c < 0) throw new FlashException("timeout");
            if (c == 0xC0) {
                // Back-to-back flags, such as the end of one frame followed by the start of the
                // next, therefore yield no empty frame.
                if (o.size() == 0) continue; // ignore leading flag
                return o.toByteArray();
            }
            if (c == 0xDB) {
                int e = reader.readByte(t0 + timeoutMs);
                if (e == 0xDC) o.write(0xC0);
                else if (e == 0xDD) o.write(0xDB);
                else throw new FlashException("bad SLIP escape");
            } else {
                o.write(c);
            }
        }
    }

    /**
     * Packs each int as 4 little-endian bytes in argument order; le(1, 2) gives 01 00 00 00 02 00
     * 00 00. It builds every command's parameter block.
     */
    public static byte[] le(int... vals) {
        ByteBuffer b = ByteBuffer.allocate(4 * vals.length).order(ByteOrder.LITTLE_ENDIAN);
        for (int v : vals) b.putInt(v);
        return b.array();
    }

    /** Response of a command: value field + data. */
    public static class Resp { int val; byte[] data; Resp() {} }

    /**
     * Request layout: direction byte 0x00, opcode, 16-bit payload length, 32-bit checksum, then
     * the payload. A reply is accepted only if it has at least 8 bytes, direction 0x01 and the
     * same opcode. Its val is the int at offset 4, and data is everything from byte 8 on.
     */
    Resp command(int op, byte[] data, int chk, int timeoutMs) throws Exception {
        ByteBuffer h = ByteBuffer.allocate(8 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        h.put((byte) 0x00).put((byte) op).putShort((short) data.length).putInt(chk).put(data);
        port.write(slip(h.array()));
        long deadline = System.currentTimeMillis() + timeoutMs;
        // Skips up to 100 non-matching frames. Each read gets only the time left before the shared
        // deadline (at least 1 ms), so running out of time surfaces as readFrame's timeout
        // exception.
        for (int guard = 0; guard < 100; guard++) {
            byte[] f = readFrame((int) Math.max(1, deadline - System.currentTimeMillis()));
            if (f.length >= 8 && f[0] == 0x01 && (f[1] & 0xFF) == op) {
                ByteBuffer rb = ByteBuffer.wrap(f).order(ByteOrder.LITTLE_ENDIAN);
                Resp r = new Resp();
                r.val = rb.getInt(4);
                r.data = Arrays.copyOfRange(f, 8, f.length);
                return r;
            }
            // not ours - keep waiting (stale response from previous op)
        }
        throw new FlashException("no valid response");
    }

    public Resp check(String what, int op, byte[] data, int chk, int timeout) throws Exception {
        // The last two data bytes are status and error code. A non-zero status throws, with the
        // error code in hex; for example a trailing 01 05 reports error 0x5. Otherwise both bytes
        // are trimmed off.
        Resp r = command(op, data, chk, timeout);
        if (r.data.length < 2) throw new FlashException(what + ": short response");
        int status = r.data[r.data.length - 2] & 0xFF;
        int error = r.data[r.data.length - 1] & 0xFF;
        if (status != 0) throw new FlashException(what + " failed (error 0x" + Integer.toHexString(error) + ")");
        r.data = Arrays.copyOf(r.data, r.data.length - 2);
        return r;
    }

    static int checksum(byte[] data, int off, int len) {
        // XOR of the data bytes, seeded with 0xEF; {0x01, 0x02} gives 0xEF^0x01^0x02 = 0xEC.
        // Callers pass only the block bytes, never the 16-byte block header.
        int c = 0xEF;
        for (int i = off; i < off + len; i++) c ^= data[i] & 0xFF;
        return c;
    }

    // ---- reset into the ROM bootloader ----
    void lines(boolean dtr, boolean rts, String what) throws Exception {
        // Sets both lines together and logs the state, so every reset step shows up in the log.
        port.setLines(dtr, rts);
        listener.log("  DTR=" + (dtr ? 1 : 0) + " RTS=" + (rts ? 1 : 0) + "  " + what);
    }

    /**
     * Both mappings run the same pattern on swapped lines. One line is asserted for 100 ms, then
     * the other is asserted for holdMs, then both are released.
     */
    void resetIntoBootloader(int holdMs, boolean alt) throws Exception {
        lines(false, false, "idle");
        Thread.sleep(10);
        if (!alt) {// classic: RTS pulls EN low, then DTR pulls GPIO0 low
            lines(false, true, "EN low (reset)");
            Thread.sleep(100);
            lines(true, false, "EN high + GPIO0 low (bootloader)");
        } else {   // swapped DTR/RTS mapping
            lines(true, false, "alt: EN low (reset)");
            Thread.sleep(100);
            lines(false, true, "alt: EN high + GPIO0 low (bootloader)");
        }
        Thread.sleep(holdMs);
        lines(false, false, "release");
    }

    void resetIntoBootloader(int holdMs) throws Exception {
        // Uses the classic DTR/RTS mapping.
        resetIntoBootloader(holdMs, false);
    }

    /** Try sync for up to timeoutMs; true if a valid sync response arrived. */
    boolean trySync(byte[] syncData, int timeoutMs) throws Exception {
        // Retries SYNC with 120 ms per try until the overall deadline. Only FlashException is
        // retried, so any other exception propagates. On success, drainSync empties the extra sync
        // replies before any later command runs.
        long dl = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < dl) {
            try { command(SYNC, syncData, 0, 120); drainSync(); return true; }
            catch (FlashException ignored) { /* retry */ }
        }
        return false;
    }

    /**
     * Connects to the ROM bootloader. In manual mode (user holds FLASH, presses+releases RST,
     * keeps holding FLASH) the port is only sync-hammered, with NO DTR/RTS pulses.
     */
    public void connect(int attempts) throws Exception {
        // 36-byte SYNC payload: four fixed bytes followed by 32 bytes of 0x55.
        byte[] syncData = new byte[36];
        syncData[0] = 0x07; syncData[1] = 0x07; syncData[2] = 0x12; syncData[3] = 0x20;
        Arrays.fill(syncData, 4, 36, (byte) 0x55);

        // Manual mode sends no line pulses and gives one 20 s sync window. On failure, the
        // exception carries noAnswer=true so callers can tell it from other errors.
        if (resetMode == RESET_MANUAL) {
            listener.log("MANUAL: hold the FLASH button, press and release RST, keep holding FLASH 2 s. Waiting up to 20 s...");
            reader.clear();
            if (!trySync(syncData, 20000)) {
                listener.log("  " + port.debugRx());
                throw new FlashException("No answer from the ESP8266 bootloader in manual mode. " + port.debugRx()
                    + ". If RX is 0 bytes: TX/RX path dead (charge-only cable, bad OTG adapter, or broken USB chip).", true);
            }
            listener.log("Connected to ESP bootloader.");
            return;
        }

        // automatic mode: AUTO alternates the reset mapping every attempt; hold time changes every second attempt
        for (int i = 0; i < attempts; i++) {
            // With attempts=6 in AUTO, the attempts are: i=0 classic 50 ms, 1 alternate 50, 2
            // classic 550, 3 alternate 550, 4 classic 50, 5 alternate 50.
            boolean alt = (resetMode == RESET_ALT) || (resetMode == RESET_AUTO && i % 2 == 1);
            int hold = ((i / 2) % 2 == 0) ? 50 : 550;
            listener.log("Reset into bootloader (" + (alt ? "alternate" : "classic") + ", " + hold + " ms), attempt " + (i + 1) + "/" + attempts);
            // Cleared before the reset as well, so bytes from an earlier attempt are not counted.
            reader.clear();
            resetIntoBootloader(hold, alt);
            Thread.sleep(30);
            reader.clear(); // drop boot ROM garbage before syncing
            if (trySync(syncData, 900)) {
                listener.log("Connected to ESP bootloader (" + (alt ? "alternate" : "classic") + " reset).");
                return;
            }
            listener.log("  no sync. " + port.debugRx());
        }
        // Reached after every attempt fails; with attempts <= 0 it is thrown at once, without any
        // reset.
        throw new FlashException("No answer from the ESP8266 bootloader. " + port.debugRx()
            + ".\n- RX 0 bytes: the board sends nothing back -> DATA cable/OTG adapter problem.\n"
            + "- RX has bytes but no sync: reset not reaching bootloader -> choose Reset mode 'Manual' and use the FLASH+RST buttons.", true);
    }

    private void drainSync() throws Exception {
        // after sync: read and discard the extra sync responses the ROM sends
        for (int i = 0; i < 10; i++) {
            // Each read waits 100 ms and the first timeout ends the loop, so draining costs at
            // most about one second.
            try { readFrame(100); } catch (FlashException e) { break; }
        }
    }

    public int readReg(int addr) throws Exception {
        // Returns the reply's value field directly; it uses command() rather than check(), so
        // status bytes are not examined.
        return command(READ_REG, le(addr), 0, 1000).val;
    }

    /**
     * Upload the tiny flasher helper into the SRAM, then boot it.
     */
    public void runStub(byte[] blob) throws Exception {
        // The blob starts with five little-endian ints: entry, text address, text length, data
        // address and data length. The text bytes follow from offset 20, then the data bytes.
        ByteBuffer b = ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN);
        int entry = b.getInt(0), textAddr = b.getInt(4), textLen = b.getInt(8);
        int dataAddr = b.getInt(12), dataLen = b.getInt(16);
        byte[] text = Arrays.copyOfRange(blob, 20, 20 + textLen);
        byte[] data = Arrays.copyOfRange(blob, 20 + textLen, 20 + textLen + dataLen);
        for (int part = 0; part < 2; part++) {
            byte[] seg = (part == 0) ? text : data;
            int addr = (part == 0) ? textAddr : dataAddr;
            // Rounds up: a 0x2000-byte segment needs 2 blocks of RAM_BLOCK 0x1800, and the second
            // carries 0x800 bytes.
            int blocks = (seg.length + RAM_BLOCK - 1) / RAM_BLOCK;
            // MEM_BEGIN parameters: segment size, block count, block size, load address.
            check("load helper (mem begin)", MEM_BEGIN, le(seg.length, blocks, RAM_BLOCK, addr), 0, 3000);
            for (int i = 0; i < blocks; i++) {
                int off = i * RAM_BLOCK, n = Math.min(RAM_BLOCK, seg.length - off);
                byte[] payload = new byte[16 + n];
                // Each MEM_DATA payload is a 16-byte header (length, sequence number, two zero
                // words) followed by the bytes. Unlike flash(), the last block here is not padded.
                System.arraycopy(le(n, i, 0, 0), 0, payload, 0, 16);
                System.arraycopy(seg, off, payload, 16, n);
                check("load helper (mem data)", MEM_DATA, payload, checksum(seg, off, n), 3000);
            }
        }
        // The first word is 1 when entry is 0 and 0 otherwise, followed by the entry address.
        check("start helper", MEM_END, le(entry == 0 ? 1 : 0, entry), 0, 3000);
        // The helper's first frame must read exactly OHAI. Any other frame, or none within 3 s,
        // aborts.
        byte[] ok = readFrame(3000);
        if (!"OHAI".equals(new String(ok, "ISO-8859-1"))) throw new FlashException("Flasher helper did not start");
        listener.log("Flasher helper running.");
    }

    public void changeBaud(int target) throws Exception {
        // Sends the new rate and the current one. Only after the reply arrives, still at the old
        // speed, is the local port switched; the 50 ms pause and clear() then drop bytes that
        // arrived around the switch.
        command(CHANGE_BAUD, le(target, baud), 0, 3000);
        port.setBaud(target);
        baud = target;
        Thread.sleep(50);
        reader.clear();
        listener.log("Speed " + target + " baud.");
    }

    public void flash(byte[] fw, int offset) throws Exception {
        // pad to 4 bytes
        int length = fw.length;
        // Rounds up to a multiple of 4 and fills the extra bytes with 0xFF; 10 bytes become 12.
        // The MD5 below covers this padded image.
        int padded = (length + 3) & ~3;
        fw = Arrays.copyOf(fw, padded);
        Arrays.fill(fw, length, padded, (byte) 0xFF);

        // Rounds up, and the last block is padded with 0xFF to the full STUB_BLOCK before sending.
        int blocks = (fw.length + STUB_BLOCK - 1) / STUB_BLOCK;
        listener.log("Erasing " + (fw.length / 1024) + " KB...");
        listener.progress("write", 1);
        // FLASH_BEGIN parameters: size, block count, block size, flash offset. The timeout grows 1
        // ms per 30 bytes, so a 1 MiB image gets 30000 + 34952 = 64952 ms.
        check("erase / flash begin", FLASH_BEGIN, le(fw.length, blocks, STUB_BLOCK, offset), 0,
            30000 + fw.length / 30); // erase time
        for (int i = 0; i < blocks; i++) {
            int off = i * STUB_BLOCK, n = Math.min(STUB_BLOCK, fw.length - off);
            byte[] block = new byte[STUB_BLOCK];
            Arrays.fill(block, (byte) 0xFF);
            System.arraycopy(fw, off, block, 0, n);
            byte[] payload = new byte[16 + block.length];
            System.arraycopy(le(block.length, i, 0, 0), 0, payload, 0, 16);
            System.arraycopy(block, 0, payload, 16, block.length);
            check("write block " + i, FLASH_DATA, payload, checksum(block, 0, block.length), 10000);
            // Progress runs from 1 up to 90; with 4 blocks, after index 1 it is 1 + 89*2/4 = 45.
            listener.progress("write", 1 + 89 * (i + 1) / blocks);
        }
        // verify the written region by MD5
        listener.log("Verifying (MD5)...");
        listener.progress("verify", 92);
        // MD5 parameters: flash offset, padded length, and two zero words.
        Resp md5 = check("verify (MD5)", MD5, le(offset, fw.length, 0, 0), 0, 30000);
        String flashMd5 = null;
        // The digest may come back as 32 ASCII hex characters (lowercased) or as raw bytes
        // (hex-encoded). Either way it becomes lowercase hex to compare with the local digest.
        if (md5.data.length == 32) flashMd5 = new String(md5.data, "ISO-8859-1").toLowerCase();
        else flashMd5 = hex(md5.data);
        String ours = hex(MessageDigest.getInstance("MD5").digest(fw));
        if (!ours.equals(flashMd5))
            throw new FlashException("Verify failed: flash MD5 " + flashMd5 + " != file MD5 " + ours);
        listener.log("Verified OK (MD5 " + ours + ").");
        listener.progress("verify", 98);
        // FLASH_END with argument 1; its failure is ignored because the image has already been
        // verified by then.
        try { check("finish", FLASH_END, le(1), 0, 2000); } catch (FlashException ignored) {}
    }

    /**
     * Erase size passed to FLASH_BEGIN in ROM mode, computed from the sector count
     * and the sectors left up to the next 64KB boundary.
     */
    static int romEraseSize(int flashAddr, int length) {
        // The result can be smaller than the length. Address 0 and length 0x3000 give 3 sectors, 3
        // head sectors, 3 < 6, so (3+1)/2 = 2 blocks, which is 0x2000. Length 0x40000 gives 64
        // sectors, 16 head sectors, 64 - 16 = 48, which is 0x30000.
        int sectors = (length + 0x1000 - 1) / 0x1000;
        int offset = (flashAddr / 0x1000) % 16;      // start relative to 64KB block
        int start = 16 - offset;                     // sectors up to the next 64KB boundary
        int headSectors = Math.min(sectors, start);
        int blocks = sectors < 2 * headSectors ? (sectors + 1) / 2 : sectors - headSectors;
        return blocks * 0x1000;
    }

    /**
     * ROM mode (no helper): 1024-byte checksummed blocks written by the stock ROM loader,
     * no MD5 verify.
     */
    public void flashRom(byte[] fw, int offset) throws Exception {
        int length = fw.length;
        int padded = (length + 3) & ~3;
        fw = Arrays.copyOf(fw, padded);
        Arrays.fill(fw, length, padded, (byte) 0xFF);

        // Each 1024-byte block is padded with 0xFF to full size, like in flash().
        int blockSize = 0x400;                       // ROM-mode flash write block
        int blocks = (fw.length + blockSize - 1) / blockSize;
        listener.log("ROM mode: erasing " + (fw.length / 1024) + " KB...");
        listener.progress("write", 1);
        // Uses the adjusted erase size from romEraseSize, with a timeout of 60 s plus 1 ms per 20
        // bytes.
        check("erase / flash begin (ROM)", FLASH_BEGIN,
            le(romEraseSize(offset, fw.length), blocks, blockSize, offset), 0,
            60000 + fw.length / 20);
        for (int i = 0; i < blocks; i++) {
            int off = i * blockSize, n = Math.min(blockSize, fw.length - off);
            byte[] block = new byte[blockSize];
            Arrays.fill(block, (byte) 0xFF);
            System.arraycopy(fw, off, block, 0, n);
            byte[] payload = new byte[16 + block.length];
            System.arraycopy(le(block.length, i, 0, 0), 0, payload, 0, 16);
            System.arraycopy(block, 0, payload, 16, block.length);
            // up to 3 tries per block
            FlashException err = null;
            // Resends the same payload up to 3 times. Only FlashException is retried, and the last
            // one is rethrown.
            for (int attempt = 0; attempt < 3; attempt++) {
                try { check("write block " + i, FLASH_DATA, payload, checksum(block, 0, block.length), 5000); err = null; break; }
                catch (FlashException e) { err = e; }
            }
            if (err != null) {
                throw err;
            }
            // Reports progress every 8th block and on the last one, reaching 1 + 97 = 98.
            if (i % 8 == 0 || i == blocks - 1)
                listener.progress("write", 1 + 97 * (i + 1) / blocks);
        }
        // Finishing errors are ignored, as in flash().
        try { check("finish", FLASH_END, le(1), 0, 2000); } catch (FlashException ignored) {}
        listener.log("Written in ROM mode (" + blocks + " checksummed blocks; MD5 verify needs the helper, skipped).");
    }

    /** Pulse the reset line to leave the bootloader and run the new program. */
    public void hardReset() throws Exception {
        // classic EN pulse (GPIO0/DTR stays released -> normal boot)
        port.setLines(false, true);
        // Holds RTS alone for 120 ms, the classic reset step with DTR released, then drops both
        // lines.
        Thread.sleep(120);
        port.setLines(false, false);
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        // %02x on a byte formats its unsigned value, so 0xAB prints as ab.
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    public void flashAll(byte[] stubBlob, byte[] fw, int requestedBaud) throws Exception {
        // connect
        connect(6);

        // confirm it's our chip type (read chip id register)
        int magic = readReg(0x40001000);
        // Read right after connect; any other chip id stops before anything is loaded or written.
        if (magic != ESP8266_MAGIC)
            throw new FlashException(String.format("This board is not an ESP8266 (chip id 0x%08x). Pick the right firmware for your board.", magic));
        listener.log("Chip: ESP8266 - loading flasher helper at 115200...");

        // Upload the helper. If that fails, fall back to ROM mode at 115200.
        try { runStub(stubBlob); }
        catch (FlashException e) {
            // On helper failure, Ext.romWipeCheck runs, then connect(3) re-establishes the
            // session. ROM-mode writes start at offset 0, and afterFlash gets true to mark ROM
            // mode.
            listener.log("Helper did not start (" + e.getMessage() + ") - falling back to ROM mode at 115200.");
            Ext.romWipeCheck();
            connect(3);
            flashRom(fw, 0);
            Ext.afterFlash(this, listener, true);
            hardReset();
            listener.progress("verify", 100);
            return;
        }

        // switch to the requested speed now that the helper runs
        if (requestedBaud > baud) {
            // Raises the speed only, never lowers it. On any Exception, the port, baud and reader
            // are reset to 115200 and flashing continues.
            try { changeBaud(requestedBaud); }
            catch (Exception e) { listener.log("High speed failed, staying at " + baud); port.setBaud(115200); baud = 115200; reader.clear(); }
        }

        // When Ext.espWipe returns true, the write and afterFlash step are skipped and only
        // hardReset follows.
        if (!Ext.espWipe(this)) {
            flash(fw, 0);
            Ext.afterFlash(this, listener, false);    // post-flash step
        }
        hardReset(); // run app
        listener.progress("verify", 100);
    }

    /** WIPE: erase the whole flash chip (command 0xD0, 180 s timeout). */
    public void eraseAll() throws Exception {
        listener.log("Wipe: erasing the WHOLE flash chip (can take up to a minute)...");
        // Empty payload and zero checksum; check() throws unless the trailing status byte is zero.
        check("erase whole flash", 0xD0, new byte[0], 0, 180000);
        listener.log("Flash chip erased.");
    }

}
