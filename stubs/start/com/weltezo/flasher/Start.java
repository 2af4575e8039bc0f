// The start: runs MainActivity in Robolectric (its host here) and reads commands from standard
// input, one a line, printing what the screen shows after each. See README.
package com.weltezo.flasher;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Runs run() as a JUnit test under Robolectric with the USB and installer shadows, prints any
 * failure's trace, and exits 1 unless it passed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { UsbLink.class, PhoneUsb.class, PhoneInstaller.class })
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(Start.class);
        r.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test public void run() throws Exception {
        Phone p = new Phone(System.getProperty("server.dir", "stubs/server"));
        System.out.println(p.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try { System.out.println(p.cmd(line)); }
            catch (Exception e) { System.out.println("! " + e); }
        }
        p.close();
    }
}
