/*
 * Converts Intel HEX text into a flat image starting at address 0. Gaps are filled with 0xFF and
 * the image is cut at the highest byte written. Each line is hex-decoded and checked for length
 * and checksum, then handled by type: data records copy bytes to base + address, 0x02 and 0x04 set
 * the base, the end record returns the image, and other types are ignored. Text with no end
 * record, or with an end record before any data, is rejected.
 */
package com.weltezo.flasher.core;

import java.util.Arrays;

/** Minimal Intel HEX parser -> flat binary (pure Java, no deps). */
public final class IntelHex {
    public static byte[] parse(String text, int maxSize) throws FlashException {
        // The 0 <= at and at + n <= maxSize check keeps every copy inside this buffer.
        byte[] out = new byte[Math.max(maxSize, 65536) * 2];
        Arrays.fill(out, (byte) 0xFF);   // unwritten gaps read as erased
        String[] lines = text.split("\r?\n");
        int base = 0, end = 0;
        for (int ln = 0; ln < lines.length; ln++) {
            String line = lines[ln].trim();
            if (line.isEmpty()) continue;
            if (line.charAt(0) != ':') throw new FlashException("HEX line " + (ln + 1) + ": does not start with ':' (not an Intel HEX file?)");
            // After the colon, the digit count must be even.
            if ((line.length() - 1) % 2 != 0) throw new FlashException("HEX line " + (ln + 1) + ": bad length");
            byte[] b = new byte[(line.length() - 1) / 2];
            for (int i = 0; i < b.length; i++) {
                int v = (Character.digit(line.charAt(1 + 2 * i), 16) << 4) | Character.digit(line.charAt(2 + 2 * i), 16);
                if (Character.digit(line.charAt(1 + 2 * i), 16) < 0 || Character.digit(line.charAt(2 + 2 * i), 16) < 0)
                    throw new FlashException("HEX line " + (ln + 1) + ": bad characters");
                b[i] = (byte) v;
            }
            // Needs at least count, two address bytes, type and checksum, and the total must be 5
            // plus the count.
            if (b.length < 5 || b.length != 5 + (b[0] & 0xFF)) throw new FlashException("HEX line " + (ln + 1) + ": bad length");
            int sum = 0; for (byte v : b) sum += v & 0xFF;
            // All bytes, including the checksum, must sum to 0 mod 256; for :00000001FF, 0x01 +
            // 0xFF = 0x100.
            if ((sum & 0xFF) != 0) throw new FlashException("HEX line " + (ln + 1) + ": checksum error (file corrupt)");
            int n = b[0] & 0xFF, addr = ((b[1] & 0xFF) << 8) | (b[2] & 0xFF), type = b[3] & 0xFF;
            if (type == 0x00) {
                // After a 0x04 record with value 0x0001 the base is 0x10000, so data at 0x0010
                // lands at 0x10010. A 0x02 record shifts its value left by 4 instead.
                int at = base + addr;
                if (at < 0 || at + n > maxSize) throw new FlashException("Firmware too large for this board (" + (at + n) + " > " + maxSize + " bytes)");
                System.arraycopy(b, 4, out, at, n);
                end = Math.max(end, at + n);
            } else if (type == 0x01) {
                if (end == 0) throw new FlashException("HEX file is empty");
                return Arrays.copyOf(out, end);
            } else if (type == 0x02) base = (((b[4] & 0xFF) << 8) | (b[5] & 0xFF)) << 4;
            else if (type == 0x04) base = (((b[4] & 0xFF) << 8) | (b[5] & 0xFF)) << 16;
        }
        throw new FlashException("HEX file has no end record (incomplete download?)");
    }
}
