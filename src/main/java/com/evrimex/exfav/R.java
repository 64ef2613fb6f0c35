package com.evrimex.exfav;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static final int colorAccent = 0x7f050019;
        public static final int colorPrimary = 0x7f05001a;
        public static final int colorPrimaryDark = 0x7f05001b;
    }

    public static final class drawable {
        private drawable() {}

        public static final int ic_launcher_background = 0x7f07006b;
        public static final int ic_launcher_foreground = 0x7f07006a;
    }

    public static final class id {
        private id() {}

        public static final int btnChecked = 0x7f08010c;
        public static final int btn_ex = 0x7f08010d;
        public static final int btn_im = 0x7f08010e;
        public static final int btn_mn = 0x7f08010f;
        public static final int lvMain = 0x7f080110;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_ex_fav = 0x7f0a0035;
        public static final int activity_export_fav = 0x7f0a0036;
        public static final int activity_import_fav = 0x7f0a0037;
        public static final int activity_main = 0x7f0a0038;
    }

    public static final class mipmap {
        private mipmap() {}

        public static final int ic_launcher = 0x7f100000;
        public static final int ic_launcher_round = 0x7f100001;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 0x7f0c0140;
        public static final int import_btn = 0x7f0c0141;
    }
}
