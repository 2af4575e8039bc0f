// Stand-in for the phone's hands, screen and system popups: runs MainActivity in Robolectric and
// carries out the start's commands (tap, select, type, pick, plug, unplug, allow, deny, installer,
// wait, shot, dump), then tells what the screen shows.
package com.weltezo.flasher;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

/**
 * Drives MainActivity under Robolectric in place of the phone's user and system. cmd splits a line
 * into a command word and its argument, then acts on the views, the open dialog, the USB and
 * installer shadows or the plugged Board. After each command it idles the main looper and returns
 * screen()'s text. idle() also collects the activities the app started, keeping a document picker
 * for "pick" and logging each one in events, which screen() prints once and then clears. The
 * constructor resets the static plug, permission and install state that these classes share with
 * the shadows.
 */
class Phone {
    final ActivityController<MainActivity> controller;
    final MainActivity a;
    final UpdateServer server;
    final StringBuilder events = new StringBuilder();
    Intent picker;
    String last = "";

    Phone(String serverDir) throws Exception {
        server = new UpdateServer(new File(serverDir));
        Board.plugged = null;
        PhoneUsb.request = null;
        PhoneInstaller.committed = null;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        idle();
    }

    /** Runs one command line and returns what the screen then shows. */
    String cmd(String line) throws Exception {
        String[] w = line.trim().split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        UsbManager um = (UsbManager) a.getSystemService(Context.USB_SERVICE);
        switch (w[0]) {
            case "tap": tap(arg); break;
            case "select": select(arg); break;
            // Unlike typing on a phone, which fills only the focused field, this sets the text in
            // every shown EditText at once.
            case "type": for (View v : views(a.getWindow().getDecorView())) if (v instanceof EditText && v.isShown()) ((EditText) v).setText(arg); break;
            case "pick":
                if (picker == null) throw new IllegalStateException("no file picker is open");
                shadowOf(a).receiveResult(picker, MainActivity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(arg).getAbsoluteFile())));
                picker = null;
                break;
            case "plug": {
                cmd("unplug");
                Board b = Board.make(arg);
                shadowOf(um).addOrUpdateUsbDevice(b.device, false);
                Board.plugged = b;
                Intent i = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, b.device);
                a.sendBroadcast(i);
                controller.newIntent(i);
                break;
            }
            case "unplug": {
                Board b = Board.plugged;
                if (b == null) break;
                Board.plugged = null;
                shadowOf(um).removeUsbDevice(b.device);
                b.wake();
                a.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, b.device));
                break;
            }
            case "allow": case "deny": ((PhoneUsb) Shadow.extract(um)).answer(a, w[0].equals("allow")); break;
            case "installer": PhoneInstaller.answer(arg.equals("ok")); break;
            case "wait": for (long end = System.currentTimeMillis() + (long) (Double.parseDouble(arg) * 1000); System.currentTimeMillis() < end;) { idle(); Thread.sleep(20); } break;
            case "shot": {
                View root = a.getWindow().getDecorView();
                Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bm));
                try (FileOutputStream o = new FileOutputStream(arg)) { bm.compress(Bitmap.CompressFormat.PNG, 100, o); }
                break;
            }
            case "dump": Files.write(new File(arg).toPath(), Board.plugged.dump()); break;
            default: throw new IllegalArgumentException("commands: tap, select, type, pick, plug, unplug, allow, deny, installer, wait, shot, dump");
        }
        idle();
        return last = screen();
    }

    /** Runs the main looper until the screen (or the last command's) shows text, or fails after the given seconds. */
    String until(String text, int seconds) throws Exception {
        String s = last;
        last = "";
        for (long end = System.currentTimeMillis() + seconds * 1000L; !s.contains(text); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("screen never showed \"" + text + "\":\n" + s);
            idle();
            s = screen();
        }
        return s;
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null;) {
            if (Intent.ACTION_OPEN_DOCUMENT.equals(i.getAction())) picker = i;
            events.append("[opened ").append(i.getAction()).append(i.getData() != null ? " " + i.getData() : "").append("]\n");
        }
    }

    AlertDialog dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? d : null;
    }

    void tap(String text) {
        AlertDialog d = dialog();
        if (d != null) {
            for (int k : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL }) {
                Button b = d.getButton(k);
                if (b != null && b.isShown() && b.getText().toString().contains(text)) { b.performClick(); return; }
            }
        }
        for (View v : views(a.getWindow().getDecorView())) {
            if (!(v instanceof TextView) || !v.isShown() || !((TextView) v).getText().toString().contains(text)) continue;
            for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null)
                if (c.isClickable()) { c.performClick(); return; }
        }
        throw new IllegalArgumentException("nothing to tap shows \"" + text + "\"");
    }

    void select(String text) {
        for (View v : views(a.getWindow().getDecorView())) {
            if (!(v instanceof Spinner) || !v.isShown()) continue;
            Spinner s = (Spinner) v;
            for (int i = 0; i < s.getCount(); i++)
                if (String.valueOf(s.getItemAtPosition(i)).contains(text)) { s.setSelection(i); return; }
        }
        throw new IllegalArgumentException("no spinner offers \"" + text + "\"");
    }

    static List<View> views(View v) {
        List<View> out = new java.util.ArrayList<>();
        out.add(v);
        if (v instanceof ViewGroup && !(v instanceof Spinner)) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(views(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** The texts of the visible views, the open dialog, and the links or pickers the app opened. */
    String screen() {
        StringBuilder sb = new StringBuilder();
        for (View v : views(a.getWindow().getDecorView())) {
            if (!v.isShown()) continue;
            if (v instanceof Spinner) sb.append("[").append(((Spinner) v).getSelectedItem()).append(" v]\n");
            else if (v instanceof EditText) sb.append("[input: ").append(((EditText) v).getText()).append("]\n");
            else if (v instanceof CheckBox) sb.append(((CheckBox) v).isChecked() ? "[x] " : "[ ] ").append(((CheckBox) v).getText()).append('\n');
            else if (v instanceof Button) sb.append("[").append(((Button) v).getText()).append(v.isEnabled() ? "]\n" : " (off)]\n");
            else if (v instanceof TextView && ((TextView) v).length() > 0) sb.append(((TextView) v).getText()).append('\n');
        }
        AlertDialog d = dialog();
        if (d != null) {
            sb.append("== dialog: ").append(shadowOf(d).getTitle()).append(" ==\n").append(shadowOf(d).getMessage()).append('\n');
            for (int k : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE })
                if (d.getButton(k) != null && d.getButton(k).getText().length() > 0) sb.append("[").append(d.getButton(k).getText()).append("] ");
            sb.append('\n');
        }
        sb.append(events);
        events.setLength(0);
        return sb.toString();
    }

    void close() { controller.pause().stop().destroy(); server.stop(); Board.plugged = null; }
}
