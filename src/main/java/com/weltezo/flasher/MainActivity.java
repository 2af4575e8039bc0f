/*
 * Runs a single-screen Android tool that writes firmware to boards attached over USB OTG and also
 * serves as a serial terminal. onCreate builds both pages in code, registers a receiver for USB
 * permission, attach and detach broadcasts, scans for USB-serial drivers and starts a quiet
 * background manifest check. Firmware comes from the list held in fws, from downloaded updates
 * recorded in SharedPreferences, or from a picked local file. startFlash opens the chosen port on
 * a worker thread and hands it to the ESP8266 loader or the STK500 path, and posts log, progress
 * and status back through the main-thread handler. The busy flag keeps flashing and the monitor
 * from sharing the port.
 */
package com.weltezo.flasher;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.Ch34xSerialDriver;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.weltezo.flasher.core.EspLoader;
import com.weltezo.flasher.core.FlashException;
import com.weltezo.flasher.core.IntelHex;
import com.weltezo.flasher.core.Listener;
import com.weltezo.flasher.core.Manifest;
import com.weltezo.flasher.core.Stk500;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MainActivity extends Activity {
    /**
     * Action of the broadcast built in withPort and passed to requestPermission; usbRx matches on
     * it to resume the deferred step.
     */
    static final String ACTION_PERM = "com.weltezo.flasher.USB_PERMISSION";
    static final String DOWNLOADS_URL = "https://acme.example/downloads";
    /**
     * Request code for the document picker; onActivityResult ignores results that carry any other
     * code.
     */
    static final int PICK = 7;
    /**
     * Main-looper handler that every worker thread (update check, flashing, monitor reader, send)
     * uses to reach the views.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * afterPerm holds the action waiting for a USB permission answer; usbRx runs and clears it on
     * a grant and only clears it on a denial.
     */
    LinearLayout flashPage; LinearLayout monPage; Runnable afterPerm;
    UsbDevice pendingDev;
    // firmware page
    Spinner devSpin; int sel = 0;
    /**
     * Blocks a second flash and the monitor while a flash runs; it is set in the confirm callback
     * and cleared only by a post from the worker's finally block.
     */
    volatile boolean busy;
    Button flashBtn; ProgressBar bar; TextView status, log, usbInfo;
    /**
     * The picked file lives outside fws: localFw describes it and localData holds its bytes, which
     * load returns directly instead of reading a path or asset.
     */
    LinearLayout list; Firmware localFw; byte[] localData; String localName;
    Button monBtn; Spinner monBaud; TextView monOut;
    Spinner espBaud, resetSpin;
    List<Firmware> fws;

    /**
     * Converts dp to pixels, rounding to the nearest pixel: at density 2.75, dp(10) gives
     * (int)(27.5+0.5)=28.
     */
    int dp(int x){return (int)(x * getResources().getDisplayMetrics().density + 0.5f);}
    TextView tv(String s, int sp, int color, boolean b){TextView t=new TextView(this);t.setText(s);t.setTextSize(sp);t.setTextColor(color);if(b)t.setTypeface(Typeface.DEFAULT_BOLD);return t;}
    /**
     * Each button gets its own GradientDrawable, which the tab click handlers later cast back and
     * recolour.
     */
    Button btn(String s, int color){Button b=new Button(this);b.setText(s);b.setTextColor(0xffffffff);b.setAllCaps(false);GradientDrawable g=new GradientDrawable();g.setColor(color);g.setCornerRadius(dp(10));b.setBackground(g);return b;}
    /**
     * Only the top margin is converted from dp; width and height are passed through unchanged, so
     * callers convert fixed heights with dp themselves.
     */
    LinearLayout.LayoutParams lp(int w,int h,int top){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(w,h);p.topMargin=dp(top);return p;}

    static final int BLUE=0xFF2563EB, DARK=0xFF0F172A;

    @Override protected void onCreate(Bundle b){
        super.onCreate(b);
        // Keeps the display on while this window is shown, which covers long flashes and monitor
        // sessions.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Changed only on the main thread, but also read by the update and flash workers.
        fws=java.util.Collections.synchronizedList(Firmware.all());
        LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setBackgroundColor(0xfff1f5f9);
        LinearLayout head=new LinearLayout(this);head.setOrientation(LinearLayout.VERTICAL);head.setBackgroundColor(DARK);head.setPadding(dp(16),dp(14),dp(16),dp(10));
        head.addView(tv("Acme Vendo Flasher",20,0xffffffff,true));
        head.addView(tv("Select firmware \u2192 plug board with OTG \u2192 FLASH. Drivers built in (CH340, CP210x, FTDI, PL2303, CDC).",12,0xff94a3b8,false));
        LinearLayout tabs=new LinearLayout(this);tabs.setPadding(0,dp(8),0,0);
        Button tFlash=btn("Flash",BLUE), tMon=btn("Serial Monitor",0xff334155);
        // Zero width with weight 1 splits the row evenly between the two tabs.
        tabs.addView(tFlash,new LinearLayout.LayoutParams(0,dp(42),1));tabs.addView(tMon,new LinearLayout.LayoutParams(0,dp(42),1));
        head.addView(tabs);root.addView(head);

        // Both pages are built before setContentView, and the monitor page starts hidden.
        flashPage=buildFlashPage(); monPage=buildMonPage();monPage.setVisibility(View.GONE);
        // Only the flash page is wrapped in a ScrollView; the monitor page scrolls its own output
        // view.
        ScrollView sc=new ScrollView(this);sc.addView(flashPage);
        root.addView(sc, new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        root.addView(monPage, new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        // Switching tabs only toggles visibility and recolours the backgrounds; neither page is
        // rebuilt, so spinner choices, the log and monitor output survive a switch.
        tFlash.setOnClickListener(v->{sc.setVisibility(View.VISIBLE);monPage.setVisibility(View.GONE);((GradientDrawable)tFlash.getBackground()).setColor(BLUE);((GradientDrawable)tMon.getBackground()).setColor(0xff334155);});
        tMon.setOnClickListener(v->{sc.setVisibility(View.GONE);monPage.setVisibility(View.VISIBLE);((GradientDrawable)tMon.getBackground()).setColor(BLUE);((GradientDrawable)tFlash.getBackground()).setColor(0xff334155);});
        setContentView(root);

        IntentFilter f=new IntentFilter(ACTION_PERM);f.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);f.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // From API 33 registerReceiver takes an export flag; RECEIVER_NOT_EXPORTED stops other
        // apps from sending ACTION_PERM to usbRx.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(usbRx,f,Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(usbRx,f);
        // Order matters: refreshUsb needs devSpin and usbInfo from buildFlashPage, and loadStore
        // must add stored families to fws before renderList draws them.
        refreshUsb();
        loadStore();
        renderList();
        checkOnline(true); // silent auto-update check on start
    }

    /**
     * unregisterReceiver throws if the receiver is not registered, so the call is wrapped; stopMon
     * then closes any open monitor port.
     */
    @Override protected void onDestroy(){super.onDestroy();try{unregisterReceiver(usbRx);}catch(Exception ignored){}stopMon();}

    /**
     * Any new intent delivered to this running activity only triggers a rescan of USB drivers.
     */
    @Override protected void onNewIntent(Intent intent){super.onNewIntent(intent);refreshUsb();}

    // ===== Flash page =====
    LinearLayout buildFlashPage(){
        LinearLayout p=new LinearLayout(this);p.setOrientation(LinearLayout.VERTICAL);p.setPadding(dp(12),dp(10),dp(12),dp(24));
        p.addView(tv("0. USB port (board)",15,DARK,true));
        LinearLayout row=new LinearLayout(this);row.setGravity(Gravity.CENTER_VERTICAL);
        devSpin=new Spinner(this);row.addView(devSpin,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        Button scan=btn("Scan USB",0xff0f766e);row.addView(scan,new LinearLayout.LayoutParams(dp(110),dp(44)));
        p.addView(row);
        devSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            // The device spinner writes devSel, not sel; sel indexes the firmware cards.
            public void onItemSelected(AdapterView<?> a,View v,int i,long id){devSel=i;}public void onNothingSelected(AdapterView<?> a){}});
        scan.setOnClickListener(v->{
            refreshUsb();
            UsbSerialDriver d=findDriver();
            // If the chosen board lacks permission, the rescan and success message wait in
            // withPort until the user answers the system dialog; otherwise the fresh scan result
            // is shown straight away.
            if(d!=null&&!um().hasPermission(d.getDevice())) withPort(()->{refreshUsb();setStatus("USB access allowed for "+chipName(d)+". Ready to FLASH.",0xff15803d);});
            else setStatus(drivers.isEmpty()?"No USB-serial device found.":"Found: "+describe(d),drivers.isEmpty()?0xffb91c1c:0xff15803d);
        });
        usbInfo=tv("",13,0xff334155,true);p.addView(usbInfo);

        p.addView(tv("1. Choose firmware",15,DARK,true),lp(MATCH_PARENT,WRAP_CONTENT,10));
        list=new LinearLayout(this);list.setOrientation(LinearLayout.VERTICAL);p.addView(list);
        // Draws the list from fws as it stands now; onCreate redraws it after loadStore adds
        // stored updates.
        renderList();
        LinearLayout store=new LinearLayout(this);
        Button pick=btn("Local file (.bin/.hex)",0xff475569),chk=btn("Check for updates",0xff0f766e);
        store.addView(pick,new LinearLayout.LayoutParams(0,dp(44),1));store.addView(new View(this),new LinearLayout.LayoutParams(dp(8),1));store.addView(chk,new LinearLayout.LayoutParams(0,dp(44),1));
        p.addView(store,lp(MATCH_PARENT,WRAP_CONTENT,8));
        // ACTION_OPEN_DOCUMENT with any MIME type lets the user pick from any provider;
        // onActivityResult checks the file type by its first byte.
        pick.setOnClickListener(v->{Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT);i.addCategory(Intent.CATEGORY_OPENABLE);i.setType("*/*");startActivityForResult(i,PICK);});
        chk.setOnClickListener(v->checkOnline());

        p.addView(tv("2. ESP8266 upload speed (lower it if flashing fails)",15,DARK,true),lp(MATCH_PARENT,WRAP_CONTENT,14));
        espBaud=new Spinner(this);
        // Item order must match the baud table in startFlash, which indexes it by position.
        espBaud.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item,
            new String[]{"460800 (fast, default)","921600 (fastest)","230400","115200 (safest)"}));
        p.addView(espBaud);
        p.addView(tv("ESP8266 reset mode (if it says 'No answer')",15,DARK,true),lp(MATCH_PARENT,WRAP_CONTENT,10));
        resetSpin=new Spinner(this);
        // The position is passed unchanged as EspLoader.resetMode, so item order is tied to how
        // EspLoader reads that number.
        resetSpin.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item,
            new String[]{"Auto (classic + alternate)","Classic NodeMCU/Wemos","Alternate wiring","Manual: hold FLASH + tap RST"}));
        p.addView(resetSpin);
        p.addView(tv("Nano: the app tries the other bootloader automatically. ESP8266: if the fast speed fails, it retries at 115200.",12,0xff64748b,false));

        Ext.addWipeBox(this, p);
        flashBtn=btn("FLASH",BLUE);flashBtn.setTextSize(20);
        p.addView(flashBtn,lp(MATCH_PARENT,dp(58),14));flashBtn.setOnClickListener(v->startFlash());
        Ext.addWipeBtn(this, p);
        // Progress runs from 0 to 100; progress callbacks set it directly and success forces it to
        // 100.
        bar=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);bar.setMax(100);p.addView(bar,lp(MATCH_PARENT,dp(18),10));
        status=tv("Ready.",15,0xff334155,true);p.addView(status,lp(MATCH_PARENT,WRAP_CONTENT,6));
        // lastLines reads the last lines of this view back for the failure dialog.
        log=tv("",11,0xffe2e8f0,false);log.setTypeface(Typeface.MONOSPACE);log.setBackgroundColor(0xff020617);log.setPadding(dp(8),dp(8),dp(8),dp(8));log.setMinLines(8);p.addView(log,lp(MATCH_PARENT,WRAP_CONTENT,8));

        p.addView(tv("Help",15,DARK,true),lp(MATCH_PARENT,WRAP_CONTENT,14));
        p.addView(tv("• Use a USB OTG adapter/cable and a DATA micro-USB cable (some cables are charge-only).\n"+
            "• ESP8266 without auto-reset: hold FLASH/BOOT, tap RST, release FLASH, then press FLASH here.\n"+
            "• Nano: if it never answers, press RESET on the Nano just as you tap FLASH.\n"+
            "• Power the board from the phone only while flashing (disconnect 12V coin slot / relay).",13,0xff334155,false));
        LinearLayout dl=new LinearLayout(this);dl.setOrientation(LinearLayout.VERTICAL);
        for(String[] l:new String[][]{
            {"Wiring: NodeMCU LAN (JuanFi pinout)","https://acme.example/downloads/esp8266-lan-juanfi-pinmap.png"},
            {"Wiring: NodeMCU wireless","https://acme.example/downloads/esp8266-wiring-wireless.jpg"},
            {"Wiring: Arduino Nano + W5500","https://acme.example/downloads/nano-w5500-lan-wiring.png"},
            {"acme.example Downloads",DOWNLOADS_URL}}){
            TextView t=tv(l[0],14,BLUE,false);t.setPadding(0,dp(6),0,dp(6));
            // Underlined so the entry looks like a link.
            t.setPaintFlags(t.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
            // Each lambda captures its own array l, so every entry opens its own URL.
            t.setOnClickListener(v->open(l[1]));
            dl.addView(t);
        }
        p.addView(dl);
        p.addView(tv("v"+BuildInfo.VER+" \u00b7 STK500 (Nano / UNO) + esptool protocol (ESP8266) \u00b7 MD5/read-back verify",11,0xff94a3b8,false),lp(MATCH_PARENT,WRAP_CONTENT,10));
        return p;
    }
    /**
     * A failure to start a viewer, for example when no app can open the URL, is dropped silently.
     */
    void open(String url){
        try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));}catch(Exception ignored){}
    }
    /**
     * Rebuilds every card from scratch on each call, including after a tap; the local file is
     * appended after fws, so its index equals fws.size(), which is what selected() and
     * onActivityResult rely on.
     */
    void renderList(){
        Ext.prepare(this);
        list.removeAllViews();
        // Copying through the synchronized wrapper takes a snapshot under its lock, so the loop
        // below never iterates fws itself while the update worker may be reading it.
        List<Firmware> all=new ArrayList<>(fws);
        if(localFw!=null)all.add(localFw);
        for(int i=0;i<all.size();i++){
            Firmware f=all.get(i);
            Ext.addHeader(list,this,all,i);
            LinearLayout c=new LinearLayout(this);c.setPadding(dp(8),dp(8),dp(8),dp(8));c.setGravity(Gravity.CENTER_VERTICAL);
            // The selected card gets a 3dp blue border and the others a 1dp grey one.
            GradientDrawable gd=new GradientDrawable();gd.setColor(0xffffffff);gd.setCornerRadius(dp(12));gd.setStroke(dp(sel==i?3:1),sel==i?BLUE:0xffcbd5e1);c.setBackground(gd);
            ImageView iv=new ImageView(this);iv.setImageResource(f.img);iv.setScaleType(ImageView.ScaleType.FIT_CENTER);c.addView(iv,new LinearLayout.LayoutParams(dp(84),dp(56)));
            LinearLayout t=new LinearLayout(this);t.setOrientation(LinearLayout.VERTICAL);t.setPadding(dp(10),0,0,0);
            t.addView(tv(f.title,15,DARK,true));
            // The badge reads 'updated' when the entry points at a downloaded file and 'built in'
            // when it has an asset; it is empty for the local file and for families added from the
            // manifest that have no file yet.
            t.addView(tv("v"+f.version+(f.localPath!=null?" \u00b7 updated":f.asset==null?"":" \u00b7 built in"),12,0xff0f766e,true));
            t.addView(tv(Ext.desc(f),12,0xff64748b,false));
            c.addView(t,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
            // idx is copied per iteration so each card's listener selects its own index.
            final int idx=i;c.setOnClickListener(v->{sel=idx;renderList();});
            list.addView(c,lp(MATCH_PARENT,WRAP_CONTENT,6));
        }
    }
    /**
     * Indices below fws.size() are list entries; any other index maps to localFw, which is null
     * until a file is picked, and startFlash then does nothing.
     */
    Firmware selected(){return sel<fws.size()? fws.get(sel):localFw;}

    @Override protected void onActivityResult(int r,int res,Intent d){
        super.onActivityResult(r,res,d);
        if(r==PICK&&res==RESULT_OK&&d!=null&&d.getData()!=null){
            try(InputStream in=getContentResolver().openInputStream(d.getData())){
                byte[] data=readAll(in);
                String name=d.getData().getLastPathSegment();
                // The type is decided by the first byte only: Intel HEX records start with ':',
                // and an ESP8266 image starts with 0xE9. A zero-byte file matches neither and is
                // rejected.
                boolean hex = data.length>0 && data[0]==':';
                boolean bin = data.length>0 && (data[0]&0xff)==0xE9;
                if(!(hex||bin)){setStatus("That file is not an ESP8266 .bin (must start with 0xE9) or an Arduino .hex.",0xffb91c1c);return;}
                localData=data;localName=name;
                // The board kind and picture follow the detected type; nanoBaud is 57600, so
                // flashNano tries the old bootloader first for a local HEX file.
                localFw=new Firmware("Local file: "+name,hex?"Arduino Nano HEX (tries 57600 then 115200)":"ESP8266 firmware .bin (written at 0x0)",
                    hex?"nano":"esp8266",null,null,"-",hex?R.drawable.board_nano:R.drawable.board_nodemcu,57600,null);
                // Points the selection at the slot after fws, where renderList places localFw.
                sel=fws.size();
                renderList();setStatus("Local file loaded: "+data.length+" bytes.",0xff15803d);
            }catch(Exception e){setStatus("Cannot read file: "+e.getMessage(),0xffb91c1c);}
        }
    }
    /**
     * Reads in 16 KB chunks until read returns 0 or -1 and returns everything read; the stream is
     * left open for the caller's try-with-resources to close.
     */
    static byte[] readAll(InputStream in)throws IOException{ByteArrayOutputStream o=new ByteArrayOutputStream();byte[] b=new byte[16384];int n;while((n=in.read(b))>0)o.write(b,0,n);return o.toByteArray();}
    /**
     * Allows 15 s to connect and 60 s per read; any status other than 200 throws, and the body is
     * decoded as ISO-8859-1, which maps each byte to one char.
     */
    static String httpGet(String url,int t)throws IOException{
        HttpURLConnection c=(HttpURLConnection)new URL(url).openConnection();
        c.setConnectTimeout(15000);c.setReadTimeout(60000);c.setRequestProperty("User-Agent","Acme-Vendo-Flasher/"+BuildInfo.VER);
        if(c.getResponseCode()!=200)throw new IOException("HTTP "+c.getResponseCode());
        try(InputStream in=c.getInputStream()){return new String(readAll(in),"ISO-8859-1");}
    }
    /**
     * Same request as httpGet, but it returns the raw bytes and names the URL in the error; the
     * manifest and firmware downloads use it.
     */
    static byte[] httpBytes(String url)throws IOException{
        HttpURLConnection c=(HttpURLConnection)new URL(url).openConnection();
        c.setConnectTimeout(15000);c.setReadTimeout(60000);c.setRequestProperty("User-Agent","Acme-Vendo-Flasher/"+BuildInfo.VER);
        if(c.getResponseCode()!=200)throw new IOException("HTTP "+c.getResponseCode()+" for "+url);
        try(InputStream in=c.getInputStream()){return readAll(in);}
    }

    // ===== Firmware store (auto-update) =====
    SharedPreferences prefs(){return getSharedPreferences("fwstore",MODE_PRIVATE);}
    /**
     * Restores downloaded updates from prefs: an id counts only if its .v and .path keys exist and
     * the file is still on disk. Unknown ids become new families when their board is nano or
     * esp8266. A stored version replaces the list entry only when Manifest.cmp ranks it above the
     * current one, so a newer built-in version is kept.
     */
    void loadStore(){
        SharedPreferences pr=prefs();
        for(String id:pr.getStringSet("ids",new HashSet<String>())){
            String v=pr.getString(id+".v",null),path=pr.getString(id+".path",null);
            if(v==null||path==null||!new File(path).exists())continue;
            Firmware f=byId(id);
            // Missing keys fall back to the id as name, esp8266 as board and 57600 as baud; a
            // family that newFamily rejects is skipped.
            if(f==null){f=newFamily(id,pr.getString(id+".name",id),pr.getString(id+".board","esp8266"),pr.getInt(id+".baud",57600));if(f==null)continue;fws.add(f);}
            if(Manifest.cmp(v,f.version)>0){f.version=v;f.localPath=path;}
        }
        Ext.afterLoad(this);
    }
    /**
     * The loop sits inside synchronized(fws) because iterating a synchronized list requires
     * holding its lock, and the update worker calls this too.
     */
    Firmware byId(String id){synchronized(fws){for(Firmware f:fws)if(id.equals(f.id))return f;}return null;}
    /**
     * Accepts only nano or esp8266 and returns null for any other board, which callers use to skip
     * the entry. The version starts at "0", the value a stored or downloaded version must beat
     * under Manifest.cmp, and a baud of zero or less becomes 57600.
     */
    Firmware newFamily(String id,String name,String board,int baud){
        boolean nano="nano".equals(board);
        if(!nano&&!"esp8266".equals(board))return null;
        Firmware f=new Firmware(name,"Added from acme.example update",nano?"nano":"esp8266",null,null,
            "0",nano?R.drawable.board_nano:R.drawable.board_nodemcu,baud>0?baud:57600,"https://acme.example/downloads/");
        f.id=id;return f;
    }

    void checkOnline(){checkOnline(false);}
    /**
     * On a background thread this downloads the manifest, passes the raw JSON to Ext.sync, then,
     * for each entry that is new or newer, downloads the file, checks it with Manifest.verify,
     * saves it under files/fw and records it in prefs before posting the list change. quiet
     * suppresses the start, no-change and failure messages, but not the report of a real update.
     */
    void checkOnline(boolean quiet){
        if(!quiet)setStatus("Checking acme.example for updates...",BLUE);
        new Thread(()->{
            try{
                byte[] jb=httpBytes("https://acme.example/downloads/firmware-manifest.json");
                String json=new String(jb,"UTF-8");
                Ext.sync(this,json);
                Manifest m=Manifest.parse(json);
                int updated=0;StringBuilder lines=new StringBuilder();
                for(Manifest.Entry e:m.firmware){
                    // Entries for board esp8266-multi are skipped here.
                    if("esp8266-multi".equals(e.board))continue;
                    Firmware f=byId(e.id);
                    // Skips an unknown id whose board newFamily rejects, or a known id whose
                    // manifest version Manifest.cmp does not rank above the current one.
                    if(f==null?newFamily(e.id,e.name,e.board,e.baud)==null:Manifest.cmp(e.version,f.version)<=0)continue;
                    ui.post(()->setStatus("Downloading "+e.file+"...",BLUE));
                    byte[] body=httpBytes(e.url);
                    // verify runs before anything is written, so a body it rejects throws out of
                    // the whole loop and nothing of that entry or any later entry is saved.
                    Manifest.verify(e,body);
                    File dir=new File(getFilesDir(),"fw");dir.mkdirs();
                    // Example: id esp-lan, version 2.1 and board esp8266 give
                    // files/fw/esp-lan-v2.1.bin; only board nano gets .hex.
                    File out=new File(dir,e.id+"-v"+e.version+(e.board.equals("nano")?".hex":".bin"));
                    try(FileOutputStream fos=new FileOutputStream(out)){fos.write(body);}
                    SharedPreferences pr=prefs();
                    // The set returned by getStringSet must not be modified, so a copy is edited
                    // and written back.
                    Set<String> ids=new HashSet<>(pr.getStringSet("ids",new HashSet<String>()));
                    ids.add(e.id);
                    pr.edit().putStringSet("ids",ids).putString(e.id+".v",e.version).putString(e.id+".path",out.getAbsolutePath())
                      .putString(e.id+".name",e.name).putString(e.id+".board",e.board).putInt(e.id+".baud",e.baud).apply();
                    // A new Firmware may be created on this worker, but it is added to fws only on
                    // the main thread.
                    if(f==null)f=newFamily(e.id,e.name,e.board,e.baud);
                    final Firmware target=f;
                    ui.post(()->{
                        // The entry is added only if no entry with this id exists when the post
                        // runs.
                        if(byId(e.id)==null)fws.add(target);
                        target.version=e.version;target.localPath=out.getAbsolutePath();
                        renderList();
                    });
                    updated++;lines.append("\n\u2022 ").append(e.name.isEmpty()?e.id:e.name).append(" \u2192 v"+e.version);
                }
                int u=updated;String ml=lines.toString();
                // apps is looked up by platform key; an android entry whose version is above
                // BuildInfo.VER opens the update prompt.
                Manifest.Entry app=m.apps.get("android");
                ui.post(()->{
                    if(u>0)setStatus("Bagong firmware - downloaded & SHA-256 verified:"+ml,0xff15803d);
                    else if(!quiet)setStatus("All firmware is already the latest.",0xff15803d);
                    if(app!=null&&Manifest.cmp(app.version,BuildInfo.VER)>0)appUpdate(app);
                });
            }catch(Exception e){
                // In quiet mode any failure, including having no network, is dropped; built-in
                // firmware stays usable.
                if(!quiet)ui.post(()->setStatus("Update check failed ("+e.getMessage()+"). Built-in firmware still works offline.",0xffb91c1c));
            }
        }).start();
    }
    /**
     * Upd.start runs only from the positive button; Later just dismisses the dialog.
     */
    void appUpdate(Manifest.Entry a){
        new AlertDialog.Builder(this).setTitle("New app version "+a.version)
          .setMessage("Acme Vendo Flasher v"+a.version+" is available (you have v"+BuildInfo.VER+"). Update now? The app downloads it, checks SHA-256, then asks you to confirm the install. Your downloaded firmware is kept.")
          .setPositiveButton("Update now",(d,w)->Upd.start(this,a))
          .setNegativeButton("Later",null).show();
    }

    // ===== USB =====
    UsbManager um(){return(UsbManager)getSystemService(USB_SERVICE);}
    /**
     * Starts from the library's default probe table and adds three product IDs under vendor
     * 0x1A86, mapping one to the CDC driver and two to the CH34x driver.
     */
    static UsbSerialProber prober(){
        ProbeTable t=UsbSerialProber.getDefaultProbeTable();
        t.addProduct(0x1A86,0x55D4,CdcAcmSerialDriver.class); // CH9102
        t.addProduct(0x1A86,0x7522,Ch34xSerialDriver.class);  // CH340
        t.addProduct(0x1A86,0x5523,Ch34xSerialDriver.class);  // CH341
        return new UsbSerialProber(t);
    }
    /**
     * Names the chip by USB vendor ID first and falls back to the driver class name without
     * "SerialDriver". Any vendor 0x1A86 product other than 0x55D4 is reported as CH340, including
     * 0x5523.
     */
    static String chipName(UsbSerialDriver d){
        String n=d.getClass().getSimpleName().replace("SerialDriver","");
        int vid=d.getDevice().getVendorId(),pid=d.getDevice().getProductId();
        if(vid==0x1A86)n=pid==0x55D4?"CH9102":"CH340";
        else if(vid==0x10C4)n="CP210x";else if(vid==0x0403)n="FTDI";else if(vid==0x067B)n="PL2303";
        else if(n.startsWith("CdcAcm"))n="USB CDC";
        return n;
    }
    String describe(UsbSerialDriver d){
        // Example: a board with IDs 0x10C4 and 0xEA60 and permission granted shows as "CP210x
        // (10C4:EA60) - allowed".
        return chipName(d)+" ("+String.format("%04X:%04X",d.getDevice().getVendorId(),d.getDevice().getProductId())+") "
            +(um().hasPermission(d.getDevice())?"- allowed":"- needs permission");
    }
    /**
     * devSel is clamped to the last driver, so a list that shrank after unplugging still yields a
     * driver; an empty list gives null.
     */
    UsbSerialDriver findDriver(){ return drivers.isEmpty()?null:drivers.get(Math.min(devSel,drivers.size()-1)); }

    /**
     * drivers is replaced wholesale by each refreshUsb, and devSel keeps the spinner index across
     * rescans.
     */
    List<UsbSerialDriver> drivers=new ArrayList<>(); int devSel=0;
    void refreshUsb(){
        drivers=prober().findAllDrivers(um());
        List<String> names=new ArrayList<>();
        for(UsbSerialDriver d:drivers)names.add(describe(d));
        // Counts USB devices that no driver claimed, so the empty message can say that some device
        // was seen.
        int otherUsb=um().getDeviceList().size()-drivers.size();
        if(names.isEmpty())names.add(otherUsb>0?"USB device found but no serial driver matches ("+otherUsb+")":"No USB-serial device - connect board via OTG");
        devSpin.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item,names));
        // The previous devSel is reselected when it is still in range.
        if(devSel<drivers.size())devSpin.setSelection(devSel);
        usbInfo.setText(drivers.isEmpty()
            ?"USB: no board detected. Use an OTG adapter + DATA cable (some phones: turn on OTG in Settings)."
            :"USB: "+drivers.size()+" serial device(s) found. Driver built in.");
        usbInfo.setTextColor(drivers.isEmpty()?0xffb91c1c:0xff15803d);
    }

    /**
     * Runs r at once when permission is held; otherwise it stores r in afterPerm and asks Android,
     * and usbRx runs r after a grant. Only one action waits at a time, so a second request
     * replaces the first.
     */
    void withPort(Runnable r){
        UsbSerialDriver d=findDriver();
        if(d==null){setStatus("No USB serial board found. Check OTG adapter, use a DATA cable, and turn on OTG in phone settings if your phone has that option.",0xffb91c1c);return;}
        if(!um().hasPermission(d.getDevice())){
            this.afterPerm=r;
            // From API 31 a PendingIntent must declare its mutability; it is mutable so the system
            // can add the grant result to the broadcast.
            int flags = Build.VERSION.SDK_INT>=31 ? PendingIntent.FLAG_MUTABLE : 0;
            Intent i=new Intent(ACTION_PERM);
            // The explicit package sends the broadcast only to this app, matching the not-exported
            // receiver.
            i.setPackage(getPackageName());
            um().requestPermission(d.getDevice(),PendingIntent.getBroadcast(this,0,i,flags));
            setStatus("Allow USB access in the popup...",BLUE);
        }else r.run();
    }
    UsbDeviceConnection lastConn;
    /**
     * Opens port 0 of the selected driver at the given baud, 8N1. Every failure surfaces as a
     * FlashException with a user-facing message, and a setup failure closes both port and
     * connection first. On success the connection is kept in lastConn for UsbPort, and the caller
     * must close the port.
     */
    UsbSerialPort openPort(int baud)throws Exception{
        UsbSerialDriver d=findDriver();if(d==null)throw new FlashException("Board disconnected. Tap Scan USB.");
        if(!um().hasPermission(d.getDevice()))throw new FlashException("No USB permission for "+chipName(d)+". Tap Scan USB and ALLOW.");
        UsbDeviceConnection c=um().openDevice(d.getDevice());
        if(c==null)throw new FlashException("Android refused to open the USB device. Unplug/replug the OTG cable, tap Scan USB, then ALLOW.");
        UsbSerialPort p=d.getPorts().get(0);
        try{p.open(c);p.setParameters(baud,8,UsbSerialPort.STOPBITS_1,UsbSerialPort.PARITY_NONE);}
        catch(Exception e){try{p.close();}catch(Exception ig){}c.close();throw new FlashException("Cannot open "+chipName(d)+" serial port: "+e.getMessage());}
        lastConn=c;return p;
    }
    /**
     * Permission answers run or drop afterPerm; attach and detach both rescan, and a detach first
     * stops the monitor so the reader ends.
     */
    final BroadcastReceiver usbRx=new BroadcastReceiver(){@Override public void onReceive(Context ctx,Intent i){
        if(ACTION_PERM.equals(i.getAction())){
            if(!i.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED,false)){
                afterPerm=null;
                setStatus("USB permission denied. Tap Scan USB / FLASH again and tap ALLOW.",0xffb91c1c);
            }else if(afterPerm!=null){Runnable r=afterPerm;afterPerm=null;r.run();}
        }else{
            if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(i.getAction())){
                stopMon();
            }
            refreshUsb();
        }
    }};

    // ===== Flash flow =====
    void setStatus(String s,int color){status.setText(s);status.setTextColor(color);}
    /**
     * Posts to the main thread, so any thread may call it; setStatus above must be called on the
     * main thread.
     */
    void addLog(String s){ui.post(()->{log.append(s+"\n");});}
    /**
     * Refuses while busy or with nothing selected and stops the monitor so the port is free;
     * Ext.confirm decides whether the flash runs. The callback sets busy and reads the baud
     * spinner on the main thread before the worker starts.
     */
    void startFlash(){
        if(busy)return;
        Firmware f=selected();if(f==null)return;
        stopMon();
        Ext.confirm(this,f,()->{
        busy=true;flashBtn.setEnabled(false);log.setText("");bar.setProgress(0);setStatus("Starting...",BLUE);
        // Spinner position picks from this table: position 0 gives 460800, and position 3 gives
        // 115200.
        int uploadBaud=new int[]{460800,921600,230400,115200}[espBaud.getSelectedItemPosition()];
        new Thread(()->{
            Listener L=new Listener(){
                // Lines starting with a space are detail only; every other line also becomes the
                // status line.
                public void log(String m){addLog(m);if(!m.startsWith(" "))ui.post(()->setStatus(m,BLUE));}
                // Action "write" shows Writing, and any other action shows Verifying.
                public void progress(String a,int p){ui.post(()->{bar.setProgress(p);setStatus((a.equals("write")?"Writing... ":"Verifying... ")+p+"%",BLUE);});}
            };
            try{
                if(f.kind.equals("esp8266"))flashEsp(f,L,uploadBaud);
                else flashNano(f,L);
                ui.post(()->{bar.setProgress(100);setStatus(Ext.done(this,f),0xff15803d);});
            }catch(Exception e){
                // FlashException messages are shown as they are; other exceptions are shown
                // through toString, which includes their class name.
                String msg=e instanceof FlashException?e.getMessage():"Error: "+e;
                addLog("ERROR: "+msg);
                ui.post(()->{setStatus("FAILED: "+msg,0xffb91c1c);
                    // addLog posted the ERROR line first, so when this runnable runs on the same
                    // handler, lastLines already includes it.
                    new AlertDialog.Builder(this).setTitle("Flash failed").setMessage(msg+"\n\nLast steps:\n"+lastLines(8)).setPositiveButton("OK",null).show();});
            }finally{ui.post(()->{busy=false;flashBtn.setEnabled(true);});}
        }).start();
        });
    }
    String lastLines(int n){String[] a=log.getText().toString().split("\n");StringBuilder sb=new StringBuilder();for(int i=Math.max(0,a.length-n);i<a.length;i++)sb.append(a[i]).append('\n');return sb.toString();}

    /**
     * Sources are checked in this order: the picked file's bytes, then a downloaded file, then the
     * bundled asset under fw/.
     */
    byte[] load(Firmware f)throws IOException{
        if(f==localFw)return localData;
        if(f.localPath!=null){
            try(InputStream in=new FileInputStream(f.localPath)){return readAll(in);}
        }
        try(InputStream in=getAssets().open("fw/"+f.asset)){return readAll(in);}
    }
    /**
     * Makes up to two passes: the first at the chosen upload speed and the second at 115200. Each
     * pass opens the port at 115200 and passes the target baud to flashAll. There is no retry when
     * the chosen speed is already 115200, when the chip never answered, or when it reports it is
     * not an ESP8266.
     */
    void flashEsp(Firmware f,Listener L,int uploadBaud)throws Exception{
        byte[] fw=load(f);
        byte[] stub;try(InputStream in=getResources().openRawResource(R.raw.esp8266_stub)){stub=readAll(in);}
        L.log("Firmware "+(f==localFw?localName:f.title+" v"+f.version)+": "+fw.length+" bytes");
        L.log("USB: "+describe(findDriver()));
        for(int pass=0;pass<2;pass++){
            int baud=pass==0?uploadBaud:115200;
            UsbSerialPort port=openPort(115200); // the port is always opened at 115200
            UsbPort io=null;
            try{
                io=new UsbPort(port,lastConn,L::log);
                io.selfTest();
                EspLoader e=new EspLoader(io,L);
                e.resetMode=resetSpin.getSelectedItemPosition();
                e.flashAll(stub,fw,baud);
                return;
            }catch(FlashException ex){
                // Example: 921600 fails with some other FlashException; pass 0 logs it and pass 1
                // retries at 115200, and a second failure is thrown.
                if(pass==1||baud<=115200||ex.noAnswer||ex.getMessage().contains("not an ESP8266"))throw ex;
                L.log("Failed at "+baud+" baud ("+ex.getMessage()+") - retrying everything at 115200...");
            }finally{if(io!=null)io.stop();try{port.close();}catch(Exception ig){}}
        }
    }
    /**
     * Tries up to two bootloader speeds and stops at the first one that syncs; any failure other
     * than no-answer aborts at once, and if both stay silent the final exception is thrown with
     * true as its second argument.
     */
    void flashNano(Firmware f,Listener L)throws Exception{
        // 57600 = old bootloader, 115200 = Optiboot. Try the one that
        // matches this firmware first, then fall back to the other bootloader.
        int[] bauds=f.nanoBaud==115200?new int[]{115200,57600}:new int[]{57600,115200};
        int tries=bauds.length;
        if("uno-w5500-lan-optiboot".equals(f.id))tries=1; // only the first bootloader is tried for this image
        for(int k=0;k<tries;k++){
            int baud=bauds[k];
            Firmware fw=f;
            // When the bootloader answers at a baud other than this firmware's own, the Nano image
            // of the same firmware family made for that baud is flashed instead. A local file is
            // never swapped.
            if(f!=localFw&&baud!=f.nanoBaud&&f.family!=null){
                // The family key is the text before the first '|' with the bar kept:
                // "vendo-lan|57600" gives "vendo-lan|". If several entries match, the last one in
                // fws wins.
                String fam=f.family.split("\\|")[0]+"|";
                synchronized(fws){for(Firmware c2:fws)if(c2.kind.equals("nano")&&c2.nanoBaud==baud&&c2.family!=null&&c2.family.startsWith(fam))fw=c2;}
            }
            L.log("Trying "+(baud==57600?"old bootloader (57600)":"Optiboot (115200)")+"...");
            UsbSerialPort port=openPort(baud);try{
                // The UsbPort is kept in stopper so the finally block can stop it even when sync
                // or flashing throws.
                UsbPort io=new UsbPort(port,lastConn,L::log);stopper=io;io.selfTest();
                Stk500 stk=new Stk500(io,L);
                stk.sync(8);
                // The substitute image is chosen before sync but logged and loaded only after the
                // board answers.
                if(fw!=f)L.log("This Nano has the "+(baud==57600?"old":"new")+" bootloader \u2192 using "+fw.title);
                byte[] hex=IntelHex.parse(new String(load(fw),"ISO-8859-1"),0x7800);
                L.log("Firmware "+hex.length+" bytes");
                // The app area ends below the bootloader that answered: Optiboot (512 bytes) or the old one (2 KB).
                Ext.WIPE_END=baud==115200?32256:30*1024;
                hex=Ext.nanoImage(hex,L);
                stk.flash(hex);
                return;
            }catch(FlashException e){
                L.log("  "+e.getMessage());
                // Only a no-answer failure lets the loop move on to the next baud.
                if(!e.noAnswer)throw e;
            }finally{
                if(stopper!=null)stopper.stop();stopper=null;
                try{port.close();}catch(Exception ig){}
            }
        }
        throw new FlashException("The Nano did not answer at 57600 or 115200. Check: DATA cable + OTG, nothing connected to D0/D1, try pressing RESET on the Nano right when you tap FLASH.",true);
    }
    UsbPort stopper;

    // ===== Serial monitor =====
    UsbSerialPort monPort; volatile boolean monRun;
    LinearLayout buildMonPage(){
        LinearLayout p=new LinearLayout(this);p.setOrientation(LinearLayout.VERTICAL);p.setPadding(dp(10),dp(8),dp(10),dp(8));
        LinearLayout row=new LinearLayout(this);row.setGravity(Gravity.CENTER_VERTICAL);
        monBaud=new Spinner(this);
        monBaud.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item,
            new String[]{"115200","57600","74880","9600"}));
        row.addView(monBaud,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        monBtn=btn("Connect",0xff0f766e);row.addView(monBtn,new LinearLayout.LayoutParams(0,dp(44),1));
        Button rst=btn("Reset",0xff475569),clr=btn("Clear",0xff475569);
        row.addView(rst,new LinearLayout.LayoutParams(0,dp(44),1));row.addView(clr,new LinearLayout.LayoutParams(0,dp(44),1));
        p.addView(row);
        monOut=tv("",11,0xffa7f3d0,false);monOut.setTypeface(Typeface.MONOSPACE);monOut.setBackgroundColor(0xff020617);
        monOut.setPadding(dp(8),dp(8),dp(8),dp(8));monOut.setMovementMethod(new ScrollingMovementMethod());
        // Zero height with weight 1 makes the output fill the rest of the page, and bottom gravity
        // keeps new text at the bottom.
        monOut.setGravity(Gravity.BOTTOM);p.addView(monOut,lp(MATCH_PARENT,0,8));((LinearLayout.LayoutParams)monOut.getLayoutParams()).weight=1;
        LinearLayout inRow=new LinearLayout(this);
        EditText monIn=new EditText(this);monIn.setHint("command, e.g. show");monIn.setSingleLine(true);
        Button send=btn("Send",BLUE);
        inRow.addView(monIn,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));inRow.addView(send,new LinearLayout.LayoutParams(dp(90),dp(44)));
        p.addView(inRow,lp(MATCH_PARENT,WRAP_CONTENT,6));
        p.addView(tv("Nano commands: show \u00b7 server 10.0.0.1:3900 \u00b7 static IP [GW] \u00b7 dhcp \u00b7 ppp N \u00b7 gap ms \u00b7 deb ms \u00b7 bill N \u00b7 coin N \u00b7 unbind \u00b7 factory \u00b7 reboot. ESP8266 boot log is 74880 baud, normal log 115200 (SETUP / FORGET).",11,0xff64748b,false),lp(MATCH_PARENT,WRAP_CONTENT,4));
        // Toggles the connection: disconnects if running, otherwise connects after the permission
        // step.
        monBtn.setOnClickListener(v->{if(monRun)stopMon();else withPort(this::startMon);});
        rst.setOnClickListener(v->{ // pulse the control lines to reset the board
            final UsbSerialPort pp=monPort; if(pp==null)return;
            // Wraps the monitor's port in a UsbPort only to drive the control lines, set to
            // (false,true) for 120 ms and then to (false,false), off the main thread; errors are
            // ignored.
            new Thread(()->{try{UsbPort io=new UsbPort(pp,lastConn,msg->{},false);io.setLines(false,true);
                Thread.sleep(120);io.setLines(false,false);}catch(Exception ig){}}).start();
        });
        clr.setOnClickListener(v->monOut.setText(""));
        send.setOnClickListener(v->{
            final UsbSerialPort pp=monPort; final String cmd=monIn.getText().toString();
            if(pp==null||cmd.isEmpty())return;monIn.setText("");
            // Adds a newline and writes with a 2 s timeout off the main thread; the echo appears
            // only after the write succeeds.
            new Thread(()->{try{pp.write((cmd+"\n").getBytes("UTF-8"),2000);ui.post(()->monOut.append("> "+cmd+"\n"));}
                catch(Exception e){ui.post(()->monOut.append("[send failed: "+e.getMessage()+"]\n"));}}).start();
        });
        return p;
    }
    /**
     * Refuses during a flash; if the port cannot open, the message goes to the monitor output and
     * the state stays disconnected.
     */
    void startMon(){
        if(busy)return;
        try{monPort=openPort(Integer.parseInt((String)monBaud.getSelectedItem()));}
        catch(Exception e){monOut.append("[cannot open: "+e.getMessage()+"]\n");return;}
        monRun=true;monBtn.setText("Disconnect");monOut.append("[connected @ "+monBaud.getSelectedItem()+"]\n");
        final UsbSerialPort port=monPort;
        new Thread(()->{
            byte[] buf=new byte[4096];
            while(monRun){try{int n=port.read(buf,200);
                // ISO-8859-1 keeps one char per byte; carriage returns are removed so CRLF line
                // ends print as single newlines.
                if(n>0){String s=new String(buf,0,n,"ISO-8859-1").replace("\r","");ui.post(()->{monOut.append(s);
                    // Once the output exceeds 60000 chars, the oldest 30000 are dropped: 60100
                    // chars become the last 30100.
                    if(monOut.length()>60000)monOut.setText(monOut.getText().subSequence(30000,monOut.length()));});}
            }catch(Exception e){break;}}
            ui.post(()->monOut.append("[disconnected]\n"));
        }).start();
    }
    /**
     * Clears monRun and monPort before closing, so the reader exits and the buttons see no port;
     * it also works with no monitor running, and the button update is skipped when monBtn is still
     * null.
     */
    void stopMon(){monRun=false;final UsbSerialPort p=monPort;monPort=null;if(p!=null)try{p.close();}catch(Exception ig){}if(monBtn!=null)ui.post(()->monBtn.setText("Connect"));}
}
