/*
 * Unit tests for Manifest.parse, verify and cmp, and for IntelHex.parse. Each test feeds small
 * literal inputs and checks the parsed fields or the text of the exception message.
 */
package com.weltezo.flasher.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** Rules the update and flash jobs rest on: manifest reading, hash checks, versions, Intel HEX. */
public class CoreTest {
    /**
     * Serves as the hash of an empty body: verify accepts new byte[0] against it.
     */
    static final String EMPTY_SHA = "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855";

    /**
     * Returns the rejection message, or fails the test when verify accepts the body.
     */
    static String rejected(Manifest.Entry e, byte[] body) {
        try { Manifest.verify(e, body); } catch (Exception x) { return x.getMessage(); }
        throw new AssertionError("accepted");
    }

    @Test public void manifestFieldsDefaultsAndApps() throws Exception {
        Manifest m = Manifest.parse("{\"firmware\":[{\"id\":\"a\",\"url\":\"https://h/d/a-v2.bin\",\"baud\":57600,\"size\":5},{\"id\":\"b\",\"file\":\"b.hex\"}],"
                + "\"apps\":{\"android\":{\"version\":\"1.2.0\"}}}");
        Manifest.Entry a = m.firmware.get(0), b = m.firmware.get(1);
        assertEquals("a-v2.bin", a.file);
        assertEquals(57600, a.baud);
        assertEquals(5, a.size);
        // All three fields are absent, and each comes back as "", so the concatenation is empty.
        assertEquals("", a.board + a.name + a.sha256);
        assertEquals("b.hex", b.file);
        assertEquals(0, b.baud);
        assertEquals("1.2.0", m.apps.get("android").version);
    }

    @Test public void verifyNeedsSizeAndHash() throws Exception {
        // An upper-case hash shows that verify lower-cases before comparing.
        Manifest.Entry e = Manifest.parse("{\"firmware\":[{\"file\":\"f.bin\",\"sha256\":\"" + EMPTY_SHA.toUpperCase() + "\"}]}").firmware.get(0);
        Manifest.verify(e, new byte[0]);
        e.size = 3;
        assertTrue(rejected(e, new byte[0]).contains("size 0 != 3"));
        e.size = 0;
        assertTrue(rejected(e, new byte[1]).contains("f.bin: SHA-256 mismatch"));
        e.sha256 = "";
        assertTrue(rejected(e, new byte[0]).contains("SHA-256 missing"));
    }

    @Test public void versionsCompareAsNumbers() {
        assertEquals(-1, Manifest.cmp("1.0.9", "1.0.15"));
        assertEquals(0, Manifest.cmp("1.1", "1.1.0"));
        assertEquals(1, Manifest.cmp("1.2.0", "1.1.0"));
    }

    @Test public void intelHexRules() throws Exception {
        // Two bytes land at 0 and one at 3, and the gap at 2 is filled with 0xFF. Each checksum
        // makes the record's bytes sum to 0 mod 256: 02+00+00+00+01+02 = 05, and 0x100-5 = 0xFB.
        assertArrayEquals(new byte[] { 1, 2, (byte) 0xFF, 3 }, IntelHex.parse(":020000000102FB\n:0100030003F9\n:00000001FF\n", 16));
        // The bad inputs are a wrong checksum (FE is needed), no end record, data at 0x10 past the
        // 16-byte limit, and a missing leading colon.
        for (String[] bad : new String[][] { { ":0100000001FF\n:00000001FF", "checksum" }, { ":0100000001FE", "no end record" },
                { ":020010000102EB\n:00000001FF", "too large" }, { "0100000001FE", "does not start" } }) {
            try { IntelHex.parse(bad[0], 16); fail(bad[0]); }
            catch (FlashException x) { assertTrue(x.getMessage(), x.getMessage().contains(bad[1])); }
        }
    }
}
