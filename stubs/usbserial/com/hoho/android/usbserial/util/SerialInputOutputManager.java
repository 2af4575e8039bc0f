// Stand-in for usb-serial-for-android (not served by the registries here): a small working
// replacement with only the members this app calls, written from the app's callers.
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

/** Reader thread: hands each non-empty read to the listener until stopped or a read fails. */
public class SerialInputOutputManager {
    public interface Listener {
        void onNewData(byte[] data);
        void onRunError(Exception e);
    }

    final UsbSerialPort port;
    final Listener listener;
    volatile boolean running;
    int readTimeout;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) { this.port = port; this.listener = listener; }

    public void setReadTimeout(int timeoutMs) { readTimeout = timeoutMs; }

    public void start() {
        running = true;
        new Thread(() -> {
            byte[] buf = new byte[4096];
            try {
                while (running) {
                    int n = port.read(buf, readTimeout);
                    if (n > 0 && running) listener.onNewData(java.util.Arrays.copyOf(buf, n));
                }
            } catch (Exception e) { if (running) listener.onRunError(e); }
        }, "usb-serial-io").start();
    }

    public void stop() { running = false; }
}
