/*
 * Adds firmware-list and flashing features around the main flasher screen. A cached id-to-system
 * map (META) is loaded from preferences and replaced from a downloaded manifest, and it is used to
 * sort the firmware list, draw category headers and prune entries the manifest no longer lists. A
 * wipe checkbox and a wipe-only button feed confirm(), which copies the user's choices into static
 * ACTIVE_* fields that espWipe, romWipeCheck, nanoImage, afterFlash and done read during and after
 * a flash. Multi-file images are downloaded and hash-checked by multiSync, recorded in MULTI and
 * preferences, restored by restoreMulti, and their parts past offset 0 are written by afterFlash.
 * META is swapped under LOCK, and the flags read while flashing are volatile.
 */
package com.weltezo.flasher;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltezo.flasher.core.EspLoader;
import com.weltezo.flasher.core.FlashException;
import com.weltezo.flasher.core.Listener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Mga dagdag na tampok ng flasher: kategorya ng firmware, meta sync,
 *  wipe bago mag-flash at multi-file na ESP8266 na imahe. */
public final class Ext {

    /**
     * System display names chosen by defaults(): an id containing "mikrotik" gets MT and any other
     * id gets HOT, and meta() passes the chosen name on to headers and the confirm dialog.
     */
    static final String MT  = "MikroTik (acme.example MT)";
    static final String HOT = "Acme Hotspot (vm100 / PC-based, server 10.0.0.1)";
    /** Board value ng multi-file na ESP8266 na imahe sa manifest. */
    static final String MULTI_BOARD = "esp8266-multi";
    /** Mga firmware id na hindi tinatanggal ng prune kahit wala sa manifest. */
    static final Set<String> NOT_YET = new HashSet<>(Arrays.asList(
            "uno-w5500-lan-optiboot"
    ));

    // ===== meta cache ====================================================
    static JSONObject META;
    /**
     * Guards loading and replacing META; meta() reads the field without it and relies on each
     * replacement being a whole new object.
     */
    static final Object LOCK = new Object();

    /** [system, systemName, label] na hinuhulaan mula sa firmware id;
     *  null kapag walang id. */
    static String[] defaults(String id) {
        // A null id, such as a user's local file, cannot be guessed, so callers treat a null
        // result as the "other" category.
        if (id == null) return null;
        // Any id without "mikrotik" falls back to hotspot, so unknown ids still land in a named
        // category.
        String system = id.contains("mikrotik") ? "mikrotik" : "hotspot";
        // The first matching test picks the connection text, in this order; for example
        // "nano-wireless-x" gets "Wi-Fi" because the wireless check runs before the nano prefix
        // check.
        String conn = id.contains("wireless") ? "Wi-Fi"
                    : id.startsWith("nano")  ? "Arduino Nano W5500 LAN"
                    : id.startsWith("uno")   ? "Arduino UNO W5500 LAN • Optiboot (115200)"
                    : id.contains("mikrotik") ? "naka-kable sa VLAN"
                    : "naka-kable sa LAN";
        // Only these two exact ids get a bootloader note appended; other nano-prefixed ids keep
        // the bare connection text.
        if (id.equals("nano-w5500-lan-oldboot"))
            conn += " • old bootloader (57600)";
        if (id.equals("nano-w5500-lan-optiboot"))
            conn += " • Optiboot (115200)";
        String systemName = system.equals("mikrotik") ? MT : HOT;
        // The label joins system name and connection with " • ", which confirm() later splits on
        // to show the connection part as its own note.
        return new String[] { system, systemName, "Para sa " + systemName + " • " + conn };
    }

    /** Binabasa ang naka-save na meta isang beses; sirang JSON = walang laman. */
    static void load(MainActivity a) {
        // Synchronized so two early callers cannot both parse preferences and race on assigning
        // META.
        synchronized (LOCK) {
            // Loads only once. Later updates come through syncMeta replacing META.
            if (META != null) return;
            try {
                // A missing key gives "{}", an empty object, so meta() then falls back to
                // defaults() for every id.
                META = new JSONObject(a.prefs().getString("ext.meta", "{}"));
            } catch (Throwable t) { META = new JSONObject(); }
        }
    }

    /** [system, systemName, detalye] para sa firmware na ito, o null kapag
     *  walang id (lokal na file ng gumagamit). */
    static String[] meta(Firmware f) {
        // f may be null; the id then stays null and defaults() yields null.
        String id = f == null ? null : f.id;
        try {
            JSONObject m = META;
            // Reads the current META reference once. syncMeta may swap in a new object but never
            // edits one in place.
            JSONObject j = m == null || id == null ? null : m.optJSONObject(id);
            // The guessed triple is computed up front and is the fallback for each field the
            // manifest entry lacks.
            String[] fb = defaults(id);
            if (j == null) return fb;
            // Manifest values win over guessed ones; only a key absent from the entry takes the
            // guess, while a key present as "" stays empty and is handled below.
            String sys  = j.optString("system", fb == null ? "" : fb[0]);
            String name = j.optString("systemName", fb == null ? "" : fb[1]);
            String lbl  = j.optString("label", "");
            // syncMeta stores "" for a missing system, so an empty system discards the whole
            // entry; for example {system:"", label:"X"} returns defaults(id) and X is ignored.
            if (sys.length() == 0) return fb;
            // A named system without a display name shows its key; system "lab" with blank
            // systemName and label gives ["lab", "lab", "Para sa lab"].
            if (name.length() == 0) name = sys;
            if (lbl.length() == 0) lbl = "Para sa " + name;
            return new String[] { sys, name, lbl };
        } catch (Throwable t) { return defaults(id); }
    }

    // ===== kategorya ====================================================
    static int order(String system) {
        // Sort rank: hotspot 0, mikrotik 1, any other named system 5, and no metadata 9, so local
        // files sink to the end.
        return "hotspot".equals(system) ? 0 : "mikrotik".equals(system) ? 1
             : system == null ? 9 : 5;
    }

    /**
     * Shows the metadata label when there is one, else the firmware's own description.
     */
    public static String desc(Firmware f) {
        try {
            String[] m = meta(f);
            if (m != null) return m[2];
        } catch (Throwable t) { }
        // Reached when there is no metadata, for example a local file without an id.
        return f.desc;
    }

    /** Inaayos ang listahan ayon sa system (hotspot, mikrotik, iba pa) at
     *  pinapanatili ang napiling firmware. */
    public static void prepare(MainActivity a) {
        try {
            load(a);
            List<Firmware> fws = a.fws;
            // Remembers the selected object rather than its index, because sorting moves items.
            final Firmware sf = (a.sel >= 0 && a.sel < fws.size())
                    ? fws.get(a.sel) : null;
            // A selection at or past the end stays "past the end" instead of being mapped to an
            // item, and is restored as the new size.
            boolean tail = a.sel >= fws.size();
            // Collections.sort is stable, so firmware within one system keep their existing
            // relative order and only the category rank reorders them.
            Collections.sort(fws, new Comparator<Firmware>() {
                public int compare(Firmware x, Firmware y) {
                    String[] mx = Ext.meta(x), my = Ext.meta(y);
                    return Ext.order(mx == null ? null : mx[0])
                            - Ext.order(my == null ? null : my[0]);
                }
            });
            // Finds the remembered entry at its new position after the sort.
            if (sf != null) a.sel = fws.indexOf(sf);
            else if (tail) a.sel = fws.size();
        } catch (Throwable t) { }
    }

    // ===== header ng kategorya sa listahan ==============================
    public static void addHeader(LinearLayout list, Context ctx,
                                  List<Firmware> fws, int i) {
        // Called once per row index i; a header is emitted only where the category differs from
        // the previous row, so rows must already be grouped by prepare()'s sort.
        try {
            String[] m = meta(fws.get(i));
            // Rows without metadata form the "other" group and share one header.
            String sys = m == null ? "other" : m[0];
            if (i > 0) {
                String[] pm = meta(fws.get(i - 1));
                String prev = pm == null ? "other" : pm[0];
                if (prev.equals(sys)) return;        // parehong kategorya, walang bagong header
            }
            TextView h = new TextView(ctx);
            h.setText("PARA SA: " + (m == null ? "Other (your own file / unknown system)" : m[1]));
            h.setTypeface(Typeface.DEFAULT_BOLD);
            h.setTextSize(13);
            h.setTextColor(0xFFFFFFFF);
            // Colour by category: one shade for hotspot, one for mikrotik and a neutral one for
            // the rest.
            h.setBackgroundColor("hotspot".equals(sys) ? 0xFF1E3A8A
                    : "mikrotik".equals(sys) ? 0xFF9A3412 : 0xFF475569);
            // 8dp in pixels; at density 2.0 this gives 16px side padding and 8px top and bottom.
            int p = (int)(8 * ctx.getResources().getDisplayMetrics().density);
            h.setPadding(p, p / 2, p, p / 2);
            h.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The top margin separates a header from the last row of the previous group.
            lp.topMargin = p;
            list.addView(h, lp);
        } catch (Throwable t) { }
    }

    // ===== wipe checkbox ================================================
    static CheckBox BOX;

    // ===== wipe flags, per-flash ========================================
    static volatile boolean ACTIVE_WIPE, ACTIVE_ONLY;
    /**
     * One-shot flag set only around the wipe-only button's startFlash call; confirm() reads and
     * clears it, so a flash started any other way is never wipe-only.
     */
    static boolean PENDING_ONLY;
    /** Dulo ng app area na pinupuno ng 0xFF kapag wipe (Nano; UNO ay mas malaki). */
    static volatile int WIPE_END = 30 * 1024;

    public static void addWipeBox(MainActivity a, LinearLayout into) {
        try {
            CheckBox box = new CheckBox(a);
            box.setChecked(false);   // opt-in
            box.setText("Erase old data first (wipe)\n"
                    + "ESP8266: erase the WHOLE flash (firmware + saved WiFi/config)\n"
                    + "Nano: overwrite the whole app area with 0xFF (bootloader is kept)");
            box.setTextSize(13);
            box.setTextColor(0xFF0F172A);
            // Kept statically so confirm() can read the tick state later; each call replaces the
            // stored reference.
            BOX = box;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = (int)(10 * a.getResources().getDisplayMetrics().density);
            into.addView(box, lp);
        } catch (Throwable t) { }
    }

    // ===== wipe-only button =============================================
    public static void addWipeBtn(final MainActivity a, LinearLayout into) {
        try {
            Button b = a.btn("WIPE ONLY (erase board of the selected firmware)", 0xFFB91C1C);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int)(46 * a.getResources().getDisplayMetrics().density));
            lp.topMargin = (int)(8 * a.getResources().getDisplayMetrics().density);
            into.addView(b, lp);
            b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // Without a selection the board type is unknown, since confirm() derives ESP
                // versus Nano/UNO from the chosen firmware.
                if (a.selected() == null) {
                    a.setStatus("Pumili muna ng firmware sa list (ESP8266 o Nano) - "
                            + "doon malalaman kung anong board ang buburahin.", 0xFFB91C1C);
                    return;
                }
                // The finally clears the flag even when startFlash throws or never reaches
                // confirm(), so it cannot leak into a later normal flash.
                PENDING_ONLY = true;
                try { a.startFlash(); } finally { PENDING_ONLY = false; }
            } });
        } catch (Throwable t) { }
    }

    // ===== kumpirmasyon bago mag-flash / mag-wipe =======================
    public static void confirm(final MainActivity a, final Firmware f, final Runnable go) {
        // Snapshots and clears the one-shot flag first, so no later flash sees it.
        final boolean wipeOnly = PENDING_ONLY;
        PENDING_ONLY = false;
        // Wipe-only forces a wipe even with the checkbox unticked.
        final boolean wipe = wipeOnly
                || (BOX != null && BOX.isChecked());   // wipe-only = lagi nagbubura
        // Board detection: kind "esp8266" means ESP; otherwise an id starting with "uno" means UNO
        // and everything else is treated as Nano.
        final boolean esp = f != null && "esp8266".equals(f.kind);
        final boolean uno = f != null && f.id != null && f.id.startsWith("uno");
        String fMsg;
        try {
            String[] m = meta(f);
            String sys = m == null ? "HINDI ALAM (local file mo)" : m[1];
            // The note is the label text after the first bullet, where +2 skips the bullet and the
            // following space; "Para sa X • Wi-Fi" gives "Wi-Fi".
            String note = (m != null && m[2].contains("•"))
                    ? m[2].substring(m[2].indexOf("•") + 2) : "";
            String wipeMsg = !wipe ? ""
                    : esp ? "\n\nWIPE: buburahin muna ang BUONG flash ng ESP8266 "
                            + "(firmware at saved WiFi/config)."
                         : "\n\nWIPE: buburahin muna ang buong app area ng "
                            + (uno ? "UNO" : "Nano") + " (0xFF). Mananatili ang bootloader.";
            // Parts are listed only for a real flash of a known multi-file id; wipe-only writes no
            // files.
            List<FirmwarePart> listedParts = wipeOnly || f == null
                    ? null : MULTI.get(f.id);
            String mMsg = "";
            // A single part adds no message; parts at offsets 0 and 4096 produce "2 files ... 0x0
            // + 0x1000.".
            if (listedParts != null && listedParts.size() > 1) {
                StringBuilder sb = new StringBuilder("\n\n" + listedParts.size()
                        + " files ang isusulat ng sunod-sunod (kailangan ng 4MB flash): ");
                for (int k = 0; k < listedParts.size(); k++)
                    sb.append(k > 0 ? " + " : "")
                            .append("0x").append(Integer.toHexString(listedParts.get(k).off));
                mMsg = sb.append(".").toString();
            }
            // In wipe-only mode f.title is read, so a null f throws here and the catch below
            // supplies a short generic message.
            fMsg = wipeOnly
                    ? ("WIPE ONLY - walang ifa-flash.\nBoard: "
                        + (esp ? "ESP8266" : uno ? "Arduino UNO" : "Arduino Nano")
                        + " (base sa napiling firmware: " + f.title + ")" + wipeMsg
                        + "\n\nWalang firmware ang board pagkatapos. Tuloy?")
                    : ("I-fa-flash mo ang:\n" + f.title
                        + (f.version != null ? "  v" + f.version : "")
                        + "\n\nPARA SA: " + sys
                        + (note.length() > 0 ? "\n" + note : "")
                        + mMsg
                        + wipeMsg
                        + "\n\nTama ba ang system na ito? Kapag mali ang firmware, "
                           + "hindi gagana ang vendo.");
        } catch (Throwable t) {
            // Fallback text when building the detailed message failed for any reason.
            fMsg = wipeOnly ? "I-wipe ang board?"
                    : "I-flash ang napiling firmware?";
        }
        // Multi-file: sinusuri ulit ang SHA-256 ng bawat file bago galawin ang board.
        final List<FirmwarePart> parts =
                (wipeOnly || f == null) ? null : MULTI.get(f.id);
        // If any part is missing, the wrong size or the wrong hash, the flash stops here before
        // the port is opened, and no ACTIVE_* field changes.
        if (parts != null && !intact(parts)) {
            try {
                new AlertDialog.Builder(a).setTitle("Sira ang na-download na firmware")
                        .setMessage("Hindi tumugma ang SHA-256 ng na-download na files ng "
                                + f.title + ". Walang binago sa board. Pindutin ang "
                                + "refresh / buksan ulit ang app habang online para ma-download ulit.")
                        .setPositiveButton("OK", null).show();
            } catch (Throwable t) { }
            return;
        }
        // Choices are written to the ACTIVE_* flags only when the user confirms. Cancelling leaves
        // the previous flash's flags untouched.
        final Runnable run = new Runnable() { public void run() {
            // ACTIVE_PARTS is null for wipe-only and single-file flashes, which makes afterFlash
            // do nothing.
            ACTIVE_PARTS = parts;
            ACTIVE_WIPE = wipe;
            ACTIVE_ONLY = wipeOnly;
            // withPort receives the caller's flash routine, so the fields above must be set before
            // it runs.
            a.withPort(go);
        } };

        try {
            new AlertDialog.Builder(a)
                    .setTitle(wipeOnly ? "Kumpirmahin ang WIPE" : "Kumpirmahin bago i-flash")
                    .setMessage(fMsg)
                    .setCancelable(true)
                    .setPositiveButton(wipeOnly ? "Oo, i-wipe" : "Oo, i-flash",
                            new DialogInterface.OnClickListener() {
                        // Only the positive button runs the flash; Cancel or dismissing the dialog
                        // leaves the board and the flags untouched.
                        public void onClick(DialogInterface d, int w) { run.run(); }
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        } catch (Throwable t) {
            // walang dialog: tuloy agad
            run.run();
        }
    }

    // ===== ESP8266 wipe =================================================
    /** Binubura ang buong flash kapag wipe; true kapag wipe lang (walang flash). */
    public static boolean espWipe(EspLoader l) throws Exception {
        // Returns false without erasing when wipe is off, so the caller continues its normal
        // flash.
        if (!ACTIVE_WIPE) return false;
        l.eraseAll();
        // True tells the caller to stop after the erase, because there is nothing to write.
        return ACTIVE_ONLY;
    }

    /** Sa ROM mode walang wipe; hinihinto ang flash bago may mabago. */
    public static void romWipeCheck() throws FlashException {
        // Throws before any write, so a requested wipe is never silently skipped in ROM mode; with
        // wipe off this does nothing.
        if (ACTIVE_WIPE) throw new FlashException("Wipe needs the flasher "
                + "helper, which did not start on this board. Nothing was "
                + "changed. Try again (hold FLASH + tap RST), or untick "
                + "\"Erase old data first\" to flash without wiping.");
    }

    /** Nano/UNO: pinupuno ng 0xFF ang buong app area, kasama ang bagong
     *  firmware sa simula kung hindi wipe lang. */
    public static byte[] nanoImage(byte[] src, Listener L) {
        // Without wipe the original array is returned as is.
        if (!ACTIVE_WIPE) return src;
        // Builds a WIPE_END-byte image of 0xFF; a 10,000-byte firmware with wipe on becomes 30,720
        // bytes, the firmware followed by 20,720 bytes of 0xFF.
        byte[] out = new byte[WIPE_END];
        Arrays.fill(out, (byte)0xFF);
        // Wipe-only skips the copy and leaves everything 0xFF; a firmware longer than WIPE_END is
        // cut to WIPE_END bytes.
        if (!ACTIVE_ONLY) System.arraycopy(src, 0, out, 0, Math.min(src.length, out.length));
        // Logging failures are swallowed so a listener problem cannot abort the flash.
        try { L.log("Wipe: the whole app area (" + WIPE_END + " bytes) will be set to 0xFF"
                + (ACTIVE_ONLY ? "." : " around the new firmware.")); } catch (Throwable t) { }
        return out;
    }

    // ===== mensahe pagkatapos =========================================
    public static String done(MainActivity a, Firmware f) {
        try {
            boolean esp = f != null && "esp8266".equals(f.kind);
            // Uses the fields set by the confirm() that started this run.
            if (ACTIVE_ONLY) {
                String what = esp
                    ? "the ESP8266 flash chip was fully erased."
                    : "the Nano application area was erased (0xFF) and verified; bootloader kept.";
                String wMsg = "The board was wiped successfully: " + what
                    + "\n\nIt has no firmware now - choose a firmware and press FLASH.";
                // Wipe-only also shows a dialog, because the board now has no firmware.
                try { new AlertDialog.Builder(a).setTitle("Done - Wipe successful")
                        .setMessage(wMsg).setPositiveButton("OK", null).show(); }
                catch (Throwable t) { }
                return "DONE! WIPE SUCCESSFUL - " + what;
            }
            // Any exception here, such as a null f, falls to the generic message below.
            return "DONE! " + f.title + " flashed and verified."
                + (ACTIVE_WIPE ? " (Everything was wiped first.)" : "")
                + " The board is restarting.";
        } catch (Throwable t) { return "DONE! Flashed and verified."; }
    }

    // ===== sync ng manifest =============================================
    public static void sync(MainActivity a, String blob) {
        // The two syncs are isolated, so a bad multi-file section cannot block metadata updates
        // and vice versa.
        try { syncMeta(a, blob); } catch (Throwable t) { }
        try { multiSync(a, blob); } catch (Throwable t) { }
    }

    /** Sine-save ang system/systemName/label ng bawat kilalang firmware at
     *  tinatago ang wala na sa manifest. */
    static void syncMeta(final MainActivity a, String blob) {
        try {
            load(a);
            // The manifest is an object with a "firmware" array; a missing or empty array leaves
            // the cache and the list untouched.
            JSONArray fw = new JSONObject(blob).optJSONArray("firmware");
            if (fw == null || fw.length() == 0) return;
            final Set<String> ids = new HashSet<String>();
            JSONObject meta = new JSONObject();
            for (int i = 0; i < fw.length(); i++) {
                JSONObject j = fw.getJSONObject(i);
                String id = j.optString("id", "");
                // Entries without an id cannot be keyed and are skipped.
                if (id.length() == 0) continue;
                String board = j.optString("board", "");
                // Only these three board kinds count; a listed firmware whose manifest entry has
                // another board is not in ids, so prune may remove it.
                if (!board.equals("esp8266") && !board.equals("nano") && !board.equals(MULTI_BOARD))
                    continue;
                ids.add(id);
                JSONObject e = new JSONObject();
                // All three keys are always written, possibly as "", which meta() treats as
                // absent.
                e.put("system", j.optString("system", ""));
                e.put("systemName", j.optString("systemName", ""));
                e.put("label", j.optString("label", ""));
                meta.put(id, e);
            }
            // With no usable entry the old cache is kept and nothing is pruned, so a broken
            // manifest cannot hide every firmware.
            if (ids.isEmpty()) return;
            synchronized (LOCK) {
                // Swaps in a whole new object, which is what lets meta() read META without the
                // lock.
                META = meta;
            }
            // Persisted so load() on the next start sees the same metadata.
            a.prefs().edit().putString("ext.meta", meta.toString()).apply();
            // prune changes the firmware list and redraws it, so it runs through the UI handler.
            a.ui.post(new Runnable() { public void run() {
                prune(a, ids);
            } });
        } catch (Throwable t) { }
    }

    /** Tinatanggal sa listahan at disk ang firmware na wala na sa manifest,
     *  maliban kung lahat ay matatanggal. */
    static void prune(MainActivity a, Set<String> known) {
        try {
            SharedPreferences sp = a.prefs();
            // Copies the stored set before changing it, because SharedPreferences sets must not be
            // modified in place.
            Set<String> hidden = new HashSet<String>(sp.getStringSet("ext.hidden", new HashSet<String>()));
            // Ids that are back in the manifest are unhidden.
            hidden.removeAll(known);
            List<Firmware> fws = a.fws;
            Firmware sf = (a.sel >= 0 && a.sel < fws.size()) ? fws.get(a.sel) : null;
            List<Firmware> gone = new ArrayList<Firmware>();
            for (Firmware fw : fws)
                if (fw.id != null && !known.contains(fw.id) && !NOT_YET.contains(fw.id)) gone.add(fw);
            // If every listed firmware would go, nothing is removed and only the unhidden ids are
            // saved; a list of 3 with 3 unknown ids stays as is.
            if (gone.size() >= fws.size()) {
                sp.edit().putStringSet("ext.hidden", hidden).apply();
                return;
            }
            SharedPreferences.Editor ed = sp.edit();
            // Same copy-before-edit rule for the stored id set.
            Set<String> ids = new HashSet<String>(sp.getStringSet("ids", new HashSet<String>()));
            for (Firmware fw : gone) {
                hidden.add(fw.id);
                fws.remove(fw);
                ids.remove(fw.id);
                // Clears each per-firmware preference key kept under this id.
                ed.remove(fw.id + ".v").remove(fw.id + ".path").remove(fw.id + ".name")
                        .remove(fw.id + ".board").remove(fw.id + ".baud");
                try {
                    if (fw.localPath != null) {
                        File file = new File(fw.localPath);
                        // Deletes only a file whose direct parent is the app's fw directory, so a
                        // firmware pointing at a file elsewhere leaves that file alone.
                        if (file.getParentFile() != null
                                && file.getParentFile().equals(new File(a.getFilesDir(), "fw")))
                            file.delete();
                    }
                } catch (Throwable t) { }
            }
            ed.putStringSet("ids", ids).putStringSet("ext.hidden", hidden).apply();
            // Reselects the remembered firmware; if it was pruned, the selection falls back to the
            // first item.
            a.sel = sf != null && fws.contains(sf) ? fws.indexOf(sf) : 0;
            a.renderList();
        } catch (Throwable t) { }
    }

    // ===== pagkatapos i-load ang listahan ===============================
    public static void afterLoad(final MainActivity a) {
        // Multi-file entries are restored first so the hidden filter below also applies to them,
        // and a failure there does not stop the filter.
        try { restoreMulti(a); } catch (Throwable t) { }
        try {
            load(a);
            Set<String> hid = a.prefs().getStringSet("ext.hidden", null);
            // With no hidden set there is nothing to filter.
            if (hid == null || hid.isEmpty()) return;
            List<Firmware> gone = new ArrayList<>();
            for (Firmware fw : a.fws) if (fw.id != null && hid.contains(fw.id)) gone.add(fw);
            // Same guard as prune: the whole list is never hidden.
            if (gone.size() >= a.fws.size()) return;
            // Only the in-memory list is filtered, so hidden entries are removed again on each
            // load.
            a.fws.removeAll(gone);
        } catch (Throwable t) { }
    }

    // ===== multi-file na ESP8266 na imahe ===============================
    /** Isang file ng multi-file na imahe: lokal na path, SHA-256, offset sa flash at laki. */
    static final class FirmwarePart {
        String path;
        String sha;
        /**
         * Flash offset in bytes; parseParts gives -1 when the key is missing.
         */
        int off;
        /**
         * Expected byte length; parseParts gives -1 when the key is missing, which no file length
         * matches.
         */
        long size;

        FirmwarePart(String path, int off, String sha, long size) {
            this.path = path;
            this.off = off;
            this.sha = sha;
            this.size = size;
        }
    }
    /**
     * Parts of the firmware being flashed, set by confirm() and read by afterFlash; element 0 is
     * the offset-0 file that the main flash writes.
     */
    static volatile List<FirmwarePart> ACTIVE_PARTS;

    /**
     * Lower-case hex with two digits per byte, 64 characters in all, the same form multiSync
     * requires of manifest hashes.
     */
    public static String sha256(byte[] b) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : d) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    static byte[] readFile(String path) throws Exception {
        FileInputStream in = new FileInputStream(path);
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            // Copies the whole file into memory in 64 KiB chunks.
            byte[] ch = new byte[65536]; int n;
            while ((n = in.read(ch)) > 0) bo.write(ch, 0, n);
            return bo.toByteArray();
        } finally { try { in.close(); } catch (Throwable t) { } }
    }

    /**
     * Maps id to offset-sorted parts for each multi-file firmware installed in this process;
     * filled by install() and read by confirm().
     */
    static final Map<String, List<FirmwarePart>> MULTI = new HashMap<>();

    /**
     * Callers pass parts sorted by offset with the first at 0, so parts.get(0) is the file the
     * normal single-file flash writes.
     */
    static void install(MainActivity a, String id, String name, int baud,
                         final String ver, final List<FirmwarePart> parts) {
        MULTI.put(id, parts);
        Firmware fw = null;
        // If ids repeat, the last match wins.
        for (Firmware x : a.fws) if (id.equals(x.id)) fw = x;
        if (fw == null) {
            fw = a.newFamily(id, name, "esp8266", baud);
            // When newFamily returns null the parts stay in MULTI, but no list entry is added.
            if (fw == null) return;
            a.fws.add(fw);
        }
        fw.version = ver;
        fw.localPath = parts.get(0).path;
    }

    /** JSON -> listahan ng parts na naka-sort ayon sa offset; null kapag may sirang entry. */
    static List<FirmwarePart> parseParts(JSONArray pa) {
        // Missing fields take the values path "", off -1, sha "" and size -1, which the later
        // length, offset and hash checks reject.
        List<FirmwarePart> out = new ArrayList<FirmwarePart>();
        for (int i = 0; i < pa.length(); i++) {
            JSONObject pj = pa.optJSONObject(i);
            // A non-object element makes the whole list unusable.
            if (pj == null) return null;
            out.add(new FirmwarePart(pj.optString("path", ""),
                    pj.optInt("off", -1), pj.optString("sha", ""),
                    pj.optLong("size", -1)));
        }
        // Sorted by offset so index 0 is the lowest; explicit comparisons avoid the overflow that
        // subtracting ints could cause.
        Collections.sort(out, new Comparator<FirmwarePart>() {
            public int compare(FirmwarePart x, FirmwarePart y) {
                return x.off < y.off ? -1 : x.off > y.off ? 1 : 0; }});
        return out;
    }

    /** Ibinabalik ang naka-save na multi-file firmware na buo pa sa disk. */
    static void restoreMulti(MainActivity a) throws Exception {
        // An object keyed by id, each value holding v, name, baud and parts as written by
        // multiSync.
        JSONObject mm = new JSONObject(a.prefs().getString("ext.multi", "{}"));
        for (Iterator<String> ik = mm.keys(); ik.hasNext();) {
            String id = ik.next();
            JSONObject j = mm.optJSONObject(id);
            if (j == null || j.optJSONArray("parts") == null) continue;
            List<FirmwarePart> parts = parseParts(j.getJSONArray("parts"));
            // Needs at least two parts, with the lowest at offset 0.
            if (parts == null || parts.size() < 2 || parts.get(0).off != 0) continue;
            boolean whole = true;
            for (FirmwarePart p : parts)   // lahat ng file dapat nasa disk at tama ang laki
                whole &= new File(p.path).isFile() && new File(p.path).length() == p.size;
            if (!whole) continue;
            // A missing version defaults to "0".
            install(a, id, j.optString("name", id), j.optInt("baud", 0),
                    j.optString("v", "0"), parts);
        }
    }

    /** Dina-download ang bago o sirang multi-file firmware mula sa manifest;
     *  sinusulat lang sa disk kapag pumasa ang lahat ng file sa laki at SHA-256. */
    static void multiSync(final MainActivity a, String blob) throws Exception {
        JSONArray fw = new JSONObject(blob).optJSONArray("firmware");
        if (fw == null) return;
        File dir = new File(a.getFilesDir(), "fw");
        // Creates the private download directory; mkdirs does nothing when it already exists.
        dir.mkdirs();
        // Record of downloaded sets, updated and saved after each successful id.
        JSONObject multi = new JSONObject(a.prefs().getString("ext.multi", "{}"));
        for (int i = 0; i < fw.length(); i++) {
            JSONObject j = fw.optJSONObject(i);
            // Only multi-file entries are handled here, and each needs an id and at least two
            // parts.
            if (j == null || !MULTI_BOARD.equals(j.optString("board"))) continue;
            final String id = j.optString("id", "");
            JSONArray pa = j.optJSONArray("parts");
            if (id.length() == 0 || pa == null || pa.length() < 2) continue;
            final String ver = j.optString("version", "0");
            final String name = j.optString("name", id);
            final int baud = j.optInt("baud", 0);
            JSONObject cur = multi.optJSONObject(id);
            // The download is skipped only when the stored version is the same or newer, the part
            // count matches and each stored file still hashes correctly; stored "1.2" against
            // manifest "1.10" gives vcmp 1, since 10 > 2, so the set is downloaded.
            if (cur != null && vcmp(ver, cur.optString("v", "0")) <= 0
                    && cur.optJSONArray("parts") != null) {
                List<FirmwarePart> have =
                        parseParts(cur.getJSONArray("parts"));
                if (have != null && have.size() == pa.length() && intact(have))
                    continue;   // buo na ang parehong bersyon
            }
            try {
                List<FirmwarePart> out = new ArrayList<FirmwarePart>();
                List<byte[]> data = new ArrayList<byte[]>();
                // Tracks offsets so a duplicate is rejected when add() returns false.
                Set<Integer> offs = new HashSet<Integer>();
                boolean start = false;
                for (int q = 0; q < pa.length(); q++) {
                    JSONObject p = pa.getJSONObject(q);
                    int off = p.getInt("offset");
                    // Lower-cased so an upper-case manifest hash still matches sha256().
                    String sh = p.getString("sha256").toLowerCase();
                    long sz = p.getLong("size");
                    // Each part must sit on a 4096-byte boundary with a unique offset, a
                    // 64-character lower-case hex hash and a positive size; any failure abandons
                    // this id.
                    if (off < 0 || off % 4096 != 0 || !offs.add(off)
                            || !sh.matches("[0-9a-f]{64}") || sz <= 0)
                        throw new Exception("bad parts in manifest");
                    // Records whether some part starts at offset 0; this is checked after the
                    // loop.
                    start |= off == 0;
                    String url = p.getString("url");
                    say(a, "Downloading " + name + " (file " + (q + 1) + "/" + pa.length() + ") ...", 0xFF1D4ED8);
                    // Every part is held in memory until all of them pass, so a failure part way
                    // through leaves the disk unchanged.
                    byte[] b = MainActivity.httpBytes(url);
                    if (b == null || b.length != sz) throw new Exception(
                            "size mismatch (file " + (q + 1) + ")");
                    if (!sha256(b).equals(sh)) throw new Exception(
                            "SHA-256 mismatch (file " + (q + 1) + ")");
                    // The offset-0 file must begin with byte 0xE9, compared as an unsigned value.
                    if (off == 0 && (b[0] & 0xFF) != 0xE9) throw new Exception(
                            "file 1 is not an ESP8266 image");
                    data.add(b);
                    // File names include id, version and part number; inDir rejects an id that
                    // would place the file outside the fw directory.
                    out.add(new FirmwarePart(inDir(dir, id + "-v" + ver + "-p"
                            + (q + 1) + ".bin").getPath(), off, sh, sz));
                }
                if (!start) throw new Exception("no file at 0x0");
                // Writing starts only after every part has passed; files of the same id and
                // version share names, so a re-download overwrites them.
                for (int k = 0; k < out.size(); k++) {
                    FileOutputStream fo = new FileOutputStream(out.get(k).path);
                    try { fo.write(data.get(k)); } finally { fo.close(); }
                }
                // Sorted copy, because the manifest order need not follow offsets.
                final List<FirmwarePart> ok = new ArrayList<FirmwarePart>(out);
                Collections.sort(ok, new Comparator<FirmwarePart>() {
                    public int compare(FirmwarePart x, FirmwarePart y) {
                        return x.off < y.off ? -1 : x.off > y.off ? 1 : 0; }});
                final JSONObject nm = new JSONObject().put("v", ver).put("name", name).put("baud", baud);
                JSONArray na = new JSONArray();
                for (FirmwarePart p : ok)
                    na.put(new JSONObject().put("path", p.path).put("off", p.off)
                            .put("sha", p.sha).put("size", p.size));
                nm.put("parts", na);
                // binubura ang lumang files na hindi na ginagamit ng bagong bersyon
                JSONObject oldm = multi.optJSONObject(id);
                if (oldm != null && oldm.optJSONArray("parts") != null) {
                    List<FirmwarePart> old = parseParts(oldm.getJSONArray("parts"));
                    if (old != null)
                        for (FirmwarePart po : old) {
                            boolean reused = false;
                            for (FirmwarePart n2 : ok) reused |= n2.path.equals(po.path);
                            if (!reused) new File(po.path).delete();
                        }
                }
                // The record is saved only after the files are on disk.
                multi.put(id, nm);
                a.prefs().edit().putString("ext.multi", multi.toString()).apply();
                // List changes run on the UI thread, and the id leaves the hidden set so a
                // previously pruned id shows again.
                a.ui.post(new Runnable() { public void run() {
                    try {
                        install(a, id, name, baud, ver, ok);
                        Set<String> keep = new HashSet<String>(a.prefs().getStringSet("ext.hidden",
                                new HashSet<String>()));
                        keep.remove(id);
                        a.prefs().edit().putStringSet("ext.hidden", keep).apply();
                        a.renderList();
                        a.setStatus("Bagong firmware: " + name + " v" + ver + " (" + ok.size()
                                + " files, SHA-256 verified)", 0xFF15803D);
                    } catch (Throwable t) { }
                } });
            } catch (Throwable t) {
                // A failure for one id is reported, and the loop goes on to the next entry.
                say(a, "Hindi na-download ang " + name + ": " + t.getMessage(), 0xFFB91C1C);
            }
        }
    }

    /** File na direktang nasa loob ng dir; exception kapag lumalabas ang pangalan. */
    private static File inDir(File dir, String name) throws Exception {
        File f = new File(dir, name);
        // Compares canonical paths so a name with separators or ".." is rejected; "../x.bin"
        // resolves outside dir and throws.
        if (!dir.getCanonicalFile().equals(f.getCanonicalFile().getParentFile()))
            throw new Exception("bad file name in manifest");
        return f;
    }

    /**
     * Reads and hashes every part, and any read error counts as not intact.
     */
    static boolean intact(List<FirmwarePart> parts) {
        try {
            for (FirmwarePart f : parts) {
                byte[] b = readFile(f.path);
                if (b.length != f.size || !sha256(b).equals(f.sha)) return false;
            }
            return true;
        } catch (Throwable t) { return false; }
    }

    /**
     * Posts status updates to the UI thread so code on other threads can report progress.
     */
    static void say(final MainActivity a, final String s, final int c) {
        try { a.ui.post(new Runnable() { public void run() {
            try { a.setStatus(s, c); } catch (Throwable t) { }
        } }); } catch (Throwable t) { }
    }

    // ===== pagsulat ng iba pang files ng multi-file na imahe ============
    /** Pagkatapos ma-flash ang unang file (offset 0), isinusulat ang iba pa,
     *  sinusuri muna ang SHA-256 ng bawat isa. */
    public static void afterFlash(EspLoader loader, Listener listener, boolean rom) throws Exception {
        // Reads the volatile reference once.
        List<FirmwarePart> parts = ACTIVE_PARTS;
        // Runs only for multi-file flashes that write firmware; wipe-only and single-file flashes
        // skip all of this.
        if (parts != null && parts.size() >= 2 && !ACTIVE_ONLY) {
            // SPI_SET_PARAMS: 4MB flash para maisulat ang mga offset na lampas 1MB
            try {
                // A failure to set parameters is ignored and writing continues.
                loader.check("spi params", 11, EspLoader.le(0, 4194304, 65536, 4096, 256, 65535), 0, 3000);
            } catch (Throwable t) { }
            // Starts at index 1, because part 0 (offset 0) was written by the normal flash before
            // this call.
            for (int i = 1; i < parts.size(); i++) {
                FirmwarePart p = parts.get(i);
                // Re-reads and re-hashes each part right before writing it; a mismatch throws
                // before that part is written, so parts already written stay on the board.
                byte[] b = readFile(p.path);
                if (b.length != p.size || !sha256(b).equals(p.sha))
                    throw new FlashException("Firmware file " + (i + 1)
                            + " is corrupt (SHA-256 mismatch). Nothing more was written - press refresh to download again.");
                try {
                    listener.log("File " + (i + 1) + "/" + parts.size() + ": writing " + b.length
                            + " bytes at 0x" + Integer.toHexString(p.off)
                            + (rom ? " (ROM mode)" : "") + " ...");
                } catch (Throwable t) { }
                // rom selects the ROM-mode write path; otherwise the helper path writes the part.
                if (rom) loader.flashRom(b, p.off);
                else loader.flash(b, p.off);
                try {
                    listener.log("File " + (i + 1) + "/" + parts.size() + " written and verified (MD5).");
                } catch (Throwable t) { }
            }
        }
    }

    /** Ikinukumpara ang dalawang bersyon ayon sa mga numero nito. */
    static int vcmp(String x, String y) {
        // Splits on runs of non-digits and compares numeric fields left to right, counting missing
        // fields as 0; "1.2" against "1.2.0" gives 0, and "v2" splits into "" and "2", with the
        // empty field counting as 0.
        String[] xs = x.split("[^0-9]+"), ys = y.split("[^0-9]+");
        for (int i=0;i<Math.max(xs.length,ys.length);i++){int vA=0,vB=0;
            // A field too large for int fails to parse and counts as 0.
            try{if(i<xs.length&&xs[i].length()>0)vA=Integer.parseInt(xs[i]);}catch(Throwable t){}
            try{if(i<ys.length&&ys[i].length()>0)vB=Integer.parseInt(ys[i]);}catch(Throwable t){}
            if(vA!=vB)return vA<vB?-1:1;
        }
        return 0;
    }

}
