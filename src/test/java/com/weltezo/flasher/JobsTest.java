/*
 * End-to-end tests that drive the app through a Phone harness with text commands (plug, tap,
 * allow, pick, select, until) and check the screen text it returns. UsbLink, PhoneUsb and
 * PhoneInstaller are registered as Robolectric shadows. Each test builds a Phone from either the
 * OFFLINE or the SERVER folder, and @After closes it. Flash results are checked against
 * Board.plugged's memory, compared with the files the app was given. The ready and flash helpers
 * hold the fixed order a job needs: plug, scan, allow, then select an entry, press the button,
 * confirm and wait for the end.
 */
package com.weltezo.flasher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.weltezo.flasher.core.IntelHex;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** One test for each thing the app does (README, "What it does"), through MainActivity as the start runs it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { UsbLink.class, PhoneUsb.class, PhoneInstaller.class })
public class JobsTest {
    // Folders given to Phone. As updateWithAWrongHashStoresNothing shows, the folder's downloads/
    // subfolder holds firmware-manifest.json and the files it names. SERVER tests see updates,
    // while OFFLINE tests see only built-in firmware.
    static final String OFFLINE = "target/no-server", SERVER = "stubs/server";
    Phone p;

    // p stays null when a test fails before creating its Phone, hence the check.
    @After public void close() { if (p != null) p.close(); }

    // The allow has to follow the scan, which is what raises the permission prompt (see
    // usbPermissionAndPlugging).
    void ready(String board) throws Exception {
        p.cmd("plug " + board);
        p.cmd("tap Scan USB");
        p.cmd("allow");
    }

    /** Taps the entry, FLASH (or WIPE ONLY) and the confirm button, and waits for the end. */
    String flash(String entry, String button) throws Exception {
        p.cmd("tap " + entry);
        p.cmd("tap " + button);
        // The confirm button is tapped by its label prefix. While the job runs, FLASH shows as
        // "(off)", which this asserts. The job's end is the plain "[FLASH]" line coming back
        // within 60 s.
        assertTrue(p.cmd("tap Oo, i-").contains("[FLASH (off)]"));
        return p.until("[FLASH]\n", 60);
    }

    static byte[] file(String path) throws Exception { return Files.readAllBytes(new File(path).toPath()); }

    static byte[] asset(String name) throws Exception { return file("src/main/assets/fw/" + name); }

    @Test public void startShowsTheFlashPage() throws Exception {
        p = new Phone(OFFLINE);
        String s = p.screen();
        // The label t doubles as the assertion message, so a failure names the missing text.
        for (String t : new String[] { "[Flash]", "[Serial Monitor]", "No USB-serial device", "[Scan USB]", "[FLASH]",
                "[460800 (fast, default) v]", "[Auto (classic + alternate) v]", "[ ] Erase old data first", "[WIPE ONLY", "Ready.",
                "Wiring: NodeMCU LAN", "v1.1.0 \u00b7 STK500", "ESP8266 Sub Vendo - LAN\nv1.0.15 \u00b7 built in" })
            assertTrue(t, s.contains(t));
        // Order checks: the Acme Hotspot heading, then its UNO entry, then the MikroTik heading,
        // then its ESP8266 entries.
        assertTrue(s.indexOf("PARA SA: Acme Hotspot") < s.indexOf("Arduino UNO + W5500 LAN"));
        assertTrue(s.indexOf("Arduino UNO + W5500 LAN") < s.indexOf("PARA SA: MikroTik"));
        assertTrue(s.indexOf("PARA SA: MikroTik") < s.indexOf("ESP8266 MikroTik Vendo - LAN"));
    }

    @Test public void usbPermissionAndPlugging() throws Exception {
        p = new Phone(OFFLINE);
        // 1A86:55D4 is the vendor and product ID EspBoard reports, and the device shows as needing
        // permission until the prompt is answered.
        assertTrue(p.cmd("plug esp").contains("[CH9102 (1A86:55D4) - needs permission v]"));
        assertTrue(p.cmd("tap Scan USB").contains("Allow USB access in the popup..."));
        assertTrue(p.cmd("deny").contains("USB permission denied."));
        // After a denial, scanning again raises the prompt again, and allowing it then succeeds.
        p.cmd("tap Scan USB");
        String s = p.cmd("allow");
        assertTrue(s.contains("[CH9102 (1A86:55D4) - allowed v]"));
        assertTrue(s.contains("USB access allowed for CH9102. Ready to FLASH."));
        assertTrue(p.cmd("unplug").contains("[No USB-serial device - connect board via OTG v]"));
    }

    @Test public void tappedRowIsWhatFlashUses() throws Exception {
        p = new Phone(OFFLINE);
        // Tapping a row other than the first must make the confirm dialog name that row and its
        // version.
        p.cmd("tap ESP8266 MikroTik Vendo - LAN");
        String s = p.cmd("tap FLASH");
        assertTrue(s.contains("== dialog: Kumpirmahin bago i-flash"));
        assertTrue(s.contains("I-fa-flash mo ang:\nESP8266 MikroTik Vendo - LAN  v1.1.4"));
    }

    @Test public void localFileIsCheckedAndListedLast() throws Exception {
        p = new Phone(OFFLINE);
        // A text file must be refused and a real .hex accepted. The accepted file shows under its
        // temp name, after the last built-in entry.
        File bad = File.createTempFile("notes", ".txt"), hex = File.createTempFile("mine", ".hex");
        Files.write(bad.toPath(), "hello".getBytes());
        Files.write(hex.toPath(), asset("weltezo-nano-w5500-lan-v1.0.19-oldboot.hex"));
        assertTrue(p.cmd("tap Local file").contains("[opened android.intent.action.OPEN_DOCUMENT]"));
        assertTrue(p.cmd("pick " + bad).contains("That file is not an ESP8266 .bin"));
        p.cmd("tap Local file");
        String s = p.cmd("pick " + hex);
        assertTrue(s.contains("Local file loaded: " + hex.length() + " bytes."));
        assertTrue(s.indexOf("ESP8266 MikroTik Vendo - Wireless") < s.indexOf("Local file: " + hex.getName()));
        assertTrue(p.cmd("tap FLASH").contains("I-fa-flash mo ang:\nLocal file: " + hex.getName()));
    }

    @Test public void flashEspMultiFileImageAtFullSpeed() throws Exception {
        p = new Phone(SERVER);
        // On SERVER, the app-update dialog appears first and must be dismissed with Later before
        // the flash page takes taps.
        p.until("New app version", 30);
        p.cmd("tap Later");
        ready("esp");
        String s = flash("LAN + web files (4MB)", "FLASH");
        assertTrue(s, s.contains("DONE! ESP8266 Sub Vendo - LAN + web files (4MB) flashed and verified."));
        assertTrue(s.contains("Speed 460800 baud.") && s.contains("File 2/2 written and verified (MD5)."));
        byte[] flash = Board.plugged.flash, app = file(SERVER + "/downloads/jmcloud-esp8266-subvendo-lan-4mb-v1.0.16-app.bin"),
                fs = file(SERVER + "/downloads/jmcloud-esp8266-subvendo-lan-4mb-v1.0.16-fs.bin");
        assertArrayEquals(app, Arrays.copyOf(flash, app.length));
        // The 4 MB entry has two files: the app image at 0 and the web files at 0x100000. Each is
        // checked by slicing the board's flash at that offset.
        assertArrayEquals(fs, Arrays.copyOfRange(flash, 0x100000, 0x100000 + fs.length));
    }

    @Test public void flashNanoFallsBackToTheOptibootImageOfTheSameFirmware() throws Exception {
        p = new Phone(OFFLINE);
        ready("nano-optiboot");
        String s = flash("Arduino Nano + W5500 LAN (old bootloader)", "FLASH");
        assertTrue(s, s.contains("DONE! Arduino Nano + W5500 LAN (old bootloader) flashed and verified."));
        // The nano-optiboot board only talks at 115200, so the 8 syncs at 57600 fail. The app then
        // retries at 115200 with the Optiboot build of the same firmware.
        assertTrue(s.contains("No answer from the bootloader (8 sync attempts)") && s.contains("Trying Optiboot (115200)..."));
        assertTrue(s.contains("This Nano has the new bootloader \u2192 using Arduino Nano + W5500 LAN (Optiboot)"));
        // The second argument to IntelHex.parse is the image size limit (see
        // CoreTest.intelHexRules). Here it is 0x7800, the old-bootloader app area.
        byte[] image = IntelHex.parse(new String(asset("weltezo-nano-w5500-lan-v1.0.19-optiboot.hex"), "ISO-8859-1"), 0x7800);
        assertArrayEquals(image, Board.plugged.dump());
    }

    @Test public void wipeOnlyAndWipeBeforeFlash() throws Exception {
        p = new Phone(OFFLINE);
        ready("nano");
        // Filling with 0x42 makes the wipe visible. The first 30 KB (0x7800) must read 0xFF, which
        // is -1 as a byte, and the first byte past it must still hold 0x42.
        Arrays.fill(Board.plugged.flash, (byte) 0x42);
        String s = flash("Arduino Nano + W5500 LAN (old bootloader)", "WIPE ONLY");
        assertTrue(s, s.contains("DONE! WIPE SUCCESSFUL - the Nano application area was erased (0xFF) and verified"));
        assertTrue(s.contains("== dialog: Done - Wipe successful"));
        byte[] flash = Board.plugged.flash;
        for (int i = 0; i < 30 * 1024; i++) assertEquals(-1, flash[i]);
        assertEquals(0x42, flash[30 * 1024]);

        p.cmd("tap OK");
        ready("esp");
        // A byte at 3 MB lies far past the wireless image. It is gone only if "Erase old data
        // first" erased the whole chip, and only then does dump end where the image ends.
        Board.plugged.flash[0x300000] = 0x42;
        p.cmd("tap Erase old data first");
        s = flash("ESP8266 Sub Vendo - Wireless", "FLASH");
        assertTrue(s, s.contains("(Everything was wiped first.)") && s.contains("Flash chip erased."));
        assertArrayEquals(asset("jmcloud-esp8266-subvendo-wireless-v1.0.13.bin"), Board.plugged.dump());

        ready("nano-optiboot");
        Arrays.fill(Board.plugged.flash, (byte) 0x42);
        s = flash("Arduino Nano + W5500 LAN (Optiboot)", "FLASH");
        // 32256 bytes is 0x7E00, the Optiboot app area. Every byte from the image end up to 0x7E00
        // must become 0xFF, while 0x7E00 itself keeps 0x42.
        assertTrue(s, s.contains("Wipe: the whole app area (32256 bytes) will be set to 0xFF around the new firmware."));
        byte[] image = IntelHex.parse(new String(asset("weltezo-nano-w5500-lan-v1.0.19-optiboot.hex"), "ISO-8859-1"), 0x7800);
        flash = Board.plugged.flash;
        assertArrayEquals(image, Arrays.copyOf(flash, image.length));
        for (int i = image.length; i < 0x7E00; i++) assertEquals(-1, flash[i]);
        assertEquals(0x42, flash[0x7E00]);
    }

    @Test public void updateDownloadsVerifiesAndKeepsNewerFirmware() throws Exception {
        p = new Phone(SERVER);
        // The SERVER manifest offers v1.0.16 of the LAN firmware. It is downloaded, checked and
        // shown as updated without any tap.
        String s = p.until("Bagong firmware - downloaded & SHA-256 verified:\n\u2022 ESP8266 Sub Vendo - LAN \u2192 v1.0.16", 30);
        assertTrue(s.contains("ESP8266 Sub Vendo - LAN\nv1.0.16 \u00b7 updated"));
        p.close();
        // A fresh OFFLINE Phone still shows v1.0.16, so the update is stored across Phone
        // instances.
        p = new Phone(OFFLINE);
        s = p.screen();
        assertTrue(s.contains("ESP8266 Sub Vendo - LAN\nv1.0.16 \u00b7 updated"));
        assertTrue(s.contains("ESP8266 Sub Vendo - LAN + web files (4MB)\nv1.0.16 \u00b7 updated"));
        ready("esp");
        // The trailing newline picks the plain LAN row rather than the "+ web files" row, whose
        // label starts the same way.
        flash("ESP8266 Sub Vendo - LAN\n", "FLASH");
        assertArrayEquals(file(SERVER + "/downloads/jmcloud-esp8266-subvendo-lan-v1.0.16.bin"), Board.plugged.dump());
    }

    @Test public void updateWithAWrongHashStoresNothing() throws Exception {
        File dir = Files.createTempDirectory("server").toFile(), dl = new File(dir, "downloads");
        dl.mkdirs();
        Files.write(new File(dl, "fw.bin").toPath(), asset("jmcloud-esp8266-subvendo-lan-v1.0.15.bin"));
        // Sixty-four zeros pass verify's format check, so the failure comes from comparing with
        // the file's computed hash.
        Files.write(new File(dl, "firmware-manifest.json").toPath(), ("{\"firmware\":[{\"id\":\"esp8266-subvendo-lan\",\"board\":\"esp8266\","
                + "\"version\":\"1.0.16\",\"url\":\"https://acme.example/downloads/fw.bin\",\"sha256\":\"" + "0".repeat(64) + "\"}]}").getBytes());
        // The parent of downloads/ is the folder Phone expects, as with SERVER.
        p = new Phone(dl.getParent());
        p.cmd("tap Check for updates");
        String s = p.until("Update check failed (fw.bin: SHA-256 mismatch)", 30);
        assertTrue(s.contains("ESP8266 Sub Vendo - LAN\nv1.0.15 \u00b7 built in"));
        // The failed check leaves no stored path for the entry, and the built-in v1.0.15 stays
        // listed.
        assertFalse(p.a.prefs().contains("esp8266-subvendo-lan.path"));
    }

    @Test public void appUpdateGoesThroughTheInstaller() throws Exception {
        p = new Phone(SERVER);
        p.until("== dialog: New app version 1.2.0", 30);
        p.cmd("tap Update now");
        assertTrue(p.until("[opened android.content.pm.action.CONFIRM_INSTALL]", 30).contains("App v1.2.0 downloaded & SHA-256 verified."));
        assertTrue(p.cmd("installer ok").contains("App updated."));

        p.cmd("tap Check for updates");
        p.until("== dialog: New app version 1.2.0", 30);
        p.cmd("tap Update now");
        p.until("[opened android.content.pm.action.CONFIRM_INSTALL]", 30);
        // In the second round the installer reports failure. The app then shows the reason and
        // opens the APK's download URL in a browser.
        String s = p.cmd("installer fail");
        assertTrue(s.contains("Install not completed (INSTALL_FAILED_INVALID_APK)."));
        assertTrue(s.contains("[opened android.intent.action.VIEW https://acme.example/downloads/acme-vendo-flasher-1.2.0.apk]"));
    }

    @Test public void serialMonitorTalksToTheBoard() throws Exception {
        p = new Phone(OFFLINE);
        p.cmd("plug esp");
        p.cmd("tap Serial Monitor");
        p.cmd("tap Connect");
        // The serial monitor connects at 115200, the speed Board runs its app at.
        assertTrue(p.cmd("allow").contains("[connected @ 115200]"));
        p.cmd("tap Reset");
        // The board's flash is blank, so after Reset it reports an image of 0 bytes. Sent lines
        // come back as "echo:" lines.
        p.until("ESP8266 NodeMCU running image of 0 bytes, MD5 d41d8cd98f00b204e9800998ecf8427e", 30);
        p.cmd("type hello");
        p.cmd("tap Send");
        p.until("echo: hello", 30);
        p.until("> hello", 30);
        // Clear empties the log, so the echo no longer shows.
        assertFalse(p.cmd("tap Clear").contains("echo: hello"));
        p.cmd("tap Disconnect");
        assertTrue(p.until("[disconnected]", 30).contains("[Connect]"));
        p.cmd("tap Clear");
        p.cmd("tap Connect");
        // Unplugging during a session ends it just as Disconnect does.
        p.cmd("unplug");
        assertTrue(p.until("[disconnected]", 30).contains("[Connect]"));
    }

    @Test public void helpLinkOpensTheBrowser() throws Exception {
        p = new Phone(OFFLINE);
        assertTrue(p.cmd("tap Wiring: NodeMCU wireless").contains("[opened android.intent.action.VIEW https://acme.example/downloads/esp8266-wiring-wireless.jpg]"));
    }

    @Test public void boardsThatNeverAnswer() throws Exception {
        p = new Phone(OFFLINE);
        ready("esp");
        // An ESP board with a Nano entry: neither Nano speed gets an answer.
        String s = flash("Arduino Nano + W5500 LAN (old bootloader)", "FLASH");
        assertTrue(s, s.contains("FAILED: The Nano did not answer at 57600 or 115200.") && s.contains("== dialog: Flash failed"));
        p.cmd("tap OK");
        ready("nano");
        // The reverse case, a Nano board with an ESP entry, using the Classic reset choice from
        // the reset dropdown.
        p.cmd("select Classic");
        s = flash("ESP8266 Sub Vendo - Wireless", "FLASH");
        assertTrue(s, s.contains("FAILED: No answer from the ESP8266 bootloader."));
    }
}
