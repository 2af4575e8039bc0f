// Stand-in for an ESP8266 NodeMCU with a CH9102 (a device): the ROM serial loader and the flasher
// helper over SLIP, on a 4 MB flash kept in memory. Checksums and MD5 come from what it holds.
package com.weltezo.flasher;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

class EspBoard extends Board {
    boolean helper, escape, inFrame;
    final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    int writeAt, blockSize;

    EspBoard() { super("ESP8266 NodeMCU", 4 << 20, 0x1A86, 0x55D4); }

    /** Auto-reset wiring: RTS pulls EN low, DTR pulls GPIO0 low (each only while the other is off). */
    void lines(boolean d, boolean r) {
        boolean wasRunning = !(rts && !dtr), running = !(r && !d);
        if (wasRunning || !running) return;
        if (d && !r) { inLoader = true; helper = false; inFrame = false; frame.reset(); speed = 115200; }
        else runApp();
    }

    void loader(byte[] in) {
        for (byte x : in) {
            int b = x & 0xFF;
            if (b == 0xC0) {
                if (inFrame && frame.size() > 0) command(ByteBuffer.wrap(frame.toByteArray()).order(ByteOrder.LITTLE_ENDIAN));
                frame.reset(); inFrame = true; escape = false;
            } else if (!inFrame) continue;
            else if (escape) { frame.write(b == 0xDC ? 0xC0 : 0xDB); escape = false; }
            else if (b == 0xDB) escape = true;
            else frame.write(b);
        }
    }

    void command(ByteBuffer f) {
        if (f.limit() < 8 || f.get(0) != 0) return;
        int op = f.get(1) & 0xFF, chk = f.getInt(4);
        byte[] data = Arrays.copyOfRange(f.array(), 8, f.limit());
        ByteBuffer d = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        switch (op) {
            case 0x08: reply(op, 0, null, 0); return;                                   // SYNC
            case 0x0A: reply(op, d.getInt(0) == 0x40001000 ? 0xFFF0C101 : 0, null, 0); return; // READ_REG
            case 0x05: reply(op, 0, null, helper ? 5 : 0); return;                      // MEM_BEGIN
            case 0x07:                                                                  // MEM_DATA
            case 0x03: {                                                                // FLASH_DATA
                int n = d.getInt(0), seq = d.getInt(4), sum = 0xEF;
                for (int i = 16; i < 16 + n; i++) sum ^= data[i] & 0xFF;
                if (sum != chk || (op == 0x07 && helper)) { reply(op, 0, null, sum != chk ? 7 : 5); return; }
                if (op == 0x03) for (int i = 0; i < n; i++) flash[writeAt + seq * blockSize + i] &= data[16 + i];
                reply(op, 0, null, 0);
                return;
            }
            case 0x06:                                                                  // MEM_END
                reply(op, 0, null, 0);
                // In this stub, MEM_DATA checks the checksum but stores nothing, and MEM_END with
                // flag 0 just switches to helper mode and sends OHAI. The real ROM loader copies
                // the data to RAM and jumps to the entry point.
                if (d.getInt(0) == 0) { helper = true; emit(slip("OHAI".getBytes())); }
                return;
            case 0x0F: reply(op, 0, null, helper ? 0 : 5); if (helper) speed = d.getInt(0); return; // CHANGE_BAUD
            case 0x02: {                                                                // FLASH_BEGIN
                int size = d.getInt(0), blocks = d.getInt(4), offset = d.getInt(12);
                blockSize = d.getInt(8); writeAt = offset;
                int end = offset + (helper ? size : blocks * blockSize);
                Arrays.fill(flash, offset & ~0xFFF, Math.min(flash.length, (end + 0xFFF) & ~0xFFF), (byte) 0xFF);
                reply(op, 0, null, 0);
                return;
            }
            // Both commands are acknowledged with their arguments ignored. The stub never reboots
            // on FLASH_END and never changes flash geometry, whereas the real loader acts on those
            // arguments.
            case 0x04: case 0x0B: reply(op, 0, null, 0); return;                        // FLASH_END, SPI_SET_PARAMS
            case 0x13:                                                                  // MD5 (helper)
                reply(op, 0, helper ? digest(Arrays.copyOfRange(flash, d.getInt(0), d.getInt(0) + d.getInt(4))) : null, helper ? 0 : 5);
                return;
            case 0xD0:                                                                  // erase whole flash (helper)
                if (helper) Arrays.fill(flash, (byte) 0xFF);
                reply(op, 0, null, helper ? 0 : 5);
                return;
            default: reply(op, 0, null, 5);
        }
    }

    /** Response: direction 1, opcode, length, value, data, then status and error bytes. */
    void reply(int op, int val, byte[] data, int error) {
        if (data == null) data = new byte[0];
        ByteBuffer r = ByteBuffer.allocate(10 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        r.put((byte) 1).put((byte) op).putShort((short) (data.length + 2)).putInt(val).put(data)
                .put((byte) (error != 0 ? 1 : 0)).put((byte) error);
        emit(slip(r.array()));
    }

    static byte[] slip(byte[] in) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0xC0);
        for (byte b : in) {
            if (b == (byte) 0xC0) { o.write(0xDB); o.write(0xDC); }
            else if (b == (byte) 0xDB) { o.write(0xDB); o.write(0xDD); }
            else o.write(b);
        }
        o.write(0xC0);
        return o.toByteArray();
    }
}
