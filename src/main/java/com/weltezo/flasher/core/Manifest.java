/*
 * Reads the firmware manifest JSON into a list of firmware entries and a map of app entries keyed
 * by platform. It also gives the download path its two checks: verify rejects a body on a size
 * mismatch, a malformed or missing hash, or a SHA-256 mismatch, and cmp orders dotted version
 * strings. Fields missing from the JSON come back as empty strings or 0 through the opt getters,
 * so the string fields are never null.
 */
package com.weltezo.flasher.core;

import com.weltezo.flasher.Ext;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** The online firmware-manifest.json: firmware entries and app builds per platform. */
public final class Manifest {
    public static final class Entry {
        public String id, name, board, version, file, url, sha256;
        public int baud;
        public long size;

        Entry(JSONObject j) {
            id = j.optString("id"); name = j.optString("name"); board = j.optString("board");
            version = j.optString("version"); url = j.optString("url"); sha256 = j.optString("sha256");
            baud = j.optInt("baud"); size = j.optLong("size");
            file = j.optString("file", url.substring(url.lastIndexOf('/') + 1));
        }
    }

    public final List<Entry> firmware = new ArrayList<>();
    public final Map<String, Entry> apps = new HashMap<>();

    public static Manifest parse(String json) throws Exception {
        JSONObject root = new JSONObject(json);
        Manifest m = new Manifest();
        JSONArray fw = root.optJSONArray("firmware");
        // A missing firmware array leaves the list empty, while an element that is not an object
        // makes getJSONObject throw.
        for (int i = 0; fw != null && i < fw.length(); i++) m.firmware.add(new Entry(fw.getJSONObject(i)));
        JSONObject apps = root.optJSONObject("apps");
        // A null iterator stands for an absent apps object, so the loop body never runs.
        for (Iterator<String> k = apps == null ? null : apps.keys(); k != null && k.hasNext();) {
            String p = k.next();
            m.apps.put(p, new Entry(apps.getJSONObject(p)));
        }
        return m;
    }

    /** Throws unless the body has the entry's size (when given) and its SHA-256; a missing hash rejects it. */
    public static void verify(Entry e, byte[] body) throws Exception {
        // A size of 0, which is also the value when the manifest gives none, skips the length
        // check.
        if (e.size > 0 && body.length != e.size)
            throw new FlashException(e.file + ": size " + body.length + " != " + e.size);
        String want = e.sha256.toLowerCase();
        // Lower-casing first lets an upper-case hash match. Anything that is not exactly 64 hex
        // digits, including the empty default, counts as no hash.
        if (!want.matches("[0-9a-f]{64}")) throw new FlashException(e.file + ": SHA-256 missing from manifest");
        if (!want.equals(Ext.sha256(body))) throw new FlashException(e.file + ": SHA-256 mismatch");
    }

    /**
     * Compares dotted numeric versions and returns -1, 0 or 1. Parts compare as numbers, so
     * "1.0.9" < "1.0.15". Missing parts count as 0, so "1.1" equals "1.1.0". A non-numeric part
     * throws NumberFormatException.
     */
    public static int cmp(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length ? Integer.parseInt(y[i]) : 0;
            if (p != q) return p < q ? -1 : 1;
        }
        return 0;
    }
}
