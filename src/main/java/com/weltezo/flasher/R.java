package com.weltezo.flasher;

public final class R {

    private R() { }

    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher = 0x7f020000;
    }

    public static final class drawable {
        private drawable() { }
        public static int board_nodemcu = 0x7f010001;
        public static int board_nano = 0x7f010000;
    }

    public static final class xml {
        private xml() { }
        public static int device_filter = 0x7f040000;
    }

    public static final class raw {
        private raw() { }
        public static int esp8266_stub = 0x7f030000;
    }
}
