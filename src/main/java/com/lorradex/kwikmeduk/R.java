package com.lorradex.kwikmeduk;

public final class R {
    private R() {
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f120000;

        private xml() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;

        private string() {
        }
    }

    public static final class layout {
        public static int activity_webview = 0x7f0b001c;

        private layout() {
        }
    }

    public static final class id {
        public static int progress_bar = 0x7f08018e;
        public static int splash_view = 0x7f0801c6;
        public static int webview = 0x7f080222;
        public static int watermark_view = 0x7f080221;
        public static int preview_view = 0x7f08018d;

        private id() {
        }
    }

    public static final class style {
        public static int Theme_HTMLTemplate = 0x7f1002ad;

        private style() {
        }
    }
}
