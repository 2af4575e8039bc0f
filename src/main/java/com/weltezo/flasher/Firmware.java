/*
 * Builds the fixed catalog of flashable firmware images, each record holding display text, a board
 * kind, a family key, an asset file name, a version, a drawable for the board, a baud and a wiring
 * image link. Every call to all() constructs new objects, so changing the non-final version, id or
 * localPath fields in one returned list never affects another list.
 */
package com.weltezo.flasher;

import java.util.ArrayList;
import java.util.List;

class Firmware {
    static final String DL = "https://vendohub.example/downloads/";
    final String title, desc, kind, family, asset;
    /**
     * These stay mutable, unlike the fields above: id is filled in by all() after construction,
     * and localPath starts null and is not set anywhere in this class.
     */
    String version, id, localPath;
    /**
     * img is a drawable resource id. nanoBaud is the serial speed named in the nano-kind
     * descriptions (57600 or 115200) and is 0 for the esp8266 entries.
     */
    final int img, nanoBaud;
    final String wiring;

    Firmware(String t, String d, String k, String fam, String a, String v, int i, int nb, String w) {
        title = t; desc = d; kind = k; family = fam; asset = a; version = v; img = i; nanoBaud = nb; wiring = w;
    }

    static List<Firmware> all() {
        List<Firmware> l = new ArrayList<>();
        l.add(new Firmware("ESP8266 Sub Vendo - LAN",
                "NodeMCU/Wemos + W5500 or ENC28J60 (JuanFi LAN pinout). Main = VendoHub PC/Orange Pi.",
                "esp8266", "jmcloud-esp8266-subvendo-lan", "jmcloud-esp8266-subvendo-lan-v1.0.15.bin", "1.0.15",
                R.drawable.board_nodemcu, 0, "https://vendohub.example/downloads/esp8266-lan-juanfi-pinmap.png"));
        l.add(new Firmware("ESP8266 Sub Vendo - Wireless",
                "NodeMCU/Wemos on WiFi (JuanFi pinout). Main = VendoHub PC/Orange Pi.",
                "esp8266", "jmcloud-esp8266-subvendo-wireless", "jmcloud-esp8266-subvendo-wireless-v1.0.13.bin", "1.0.13",
                R.drawable.board_nodemcu, 0, "https://vendohub.example/downloads/esp8266-wiring-wireless.jpg"));
        l.add(new Firmware("ESP8266 MikroTik Vendo - LAN",
                "For MikroTik hotspot only (NodeMCU calls the router).",
                "esp8266", "mikrotik/jmcloud-esp8266-mikrotik-lan", "jmcloud-esp8266-mikrotik-lan-v1.1.4.bin", "1.1.4",
                R.drawable.board_nodemcu, 0, "https://vendohub.example/downloads/esp8266-lan-juanfi-pinmap.png"));
        l.add(new Firmware("ESP8266 MikroTik Vendo - Wireless",
                "For MikroTik hotspot only, WiFi NodeMCU.",
                "esp8266", "mikrotik/jmcloud-esp8266-mikrotik-wireless", "jmcloud-esp8266-mikrotik-wireless-v1.1.4.bin", "1.1.4",
                R.drawable.board_nodemcu, 0, "https://vendohub.example/downloads/esp8266-wiring-wireless.jpg"));
        // The family key adds a suffix after a pipe, so the two entries that share a base name
        // stay distinct. Each suffix matches that entry's baud.
        l.add(new Firmware("Arduino Nano + W5500 LAN (old bootloader)",
                "Cheap CH340 Nano clones - 57600 baud.",
                "nano", "weltezo-nano-w5500-lan|oldboot", "weltezo-nano-w5500-lan-v1.0.19-oldboot.hex", "1.0.19",
                R.drawable.board_nano, 57600, "https://vendohub.example/downloads/nano-w5500-lan-wiring.png"));
        l.add(new Firmware("Arduino Nano + W5500 LAN (Optiboot)",
                "Genuine Nano / new bootloader - 115200 baud.",
                "nano", "weltezo-nano-w5500-lan|optiboot", "weltezo-nano-w5500-lan-v1.0.19-optiboot.hex", "1.0.19",
                R.drawable.board_nano, 115200, "https://vendohub.example/downloads/nano-w5500-lan-wiring.png"));
        // Ids pair with entries only by position, so this array must follow the order of the six
        // add calls above. The loop stops at the shorter of the two, so an entry with no matching
        // id keeps a null id.
        String[] ids = { "esp8266-subvendo-lan", "esp8266-subvendo-wireless", "esp8266-mikrotik-lan",
                "esp8266-mikrotik-wireless", "nano-w5500-lan-oldboot", "nano-w5500-lan-optiboot" };
        for (int i = 0; i < ids.length && i < l.size(); i++) l.get(i).id = ids[i];
        // The UNO entry is created after the index loop and gets its id directly, so it does not
        // disturb the positional pairing. It reuses the nano kind, the board image and the wiring
        // link.
        Firmware uno = new Firmware("Arduino UNO + W5500 LAN (Optiboot)",
                "Arduino UNO (ATmega328P) - Optiboot 115200 baud only.",
                "nano", "weltezo-uno-w5500-lan|optiboot", "weltezo-uno-w5500-lan-v1.0.19-optiboot.hex", "1.0.19",
                R.drawable.board_nano, 115200, "https://vendohub.example/downloads/nano-w5500-lan-wiring.png");
        uno.id = "uno-w5500-lan-optiboot";
        l.add(uno);
        return l;
    }
}
