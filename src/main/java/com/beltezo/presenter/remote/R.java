package com.beltezo.presenter.remote;

public final class R {
    private R() {}

    public static final class color {
        public static int dark_background = 0x7f020004;
        public static int icon_background = 0x7f020005;

        private color() {}
    }
    public static final class drawable {
        public static int banner = 0x7f040001;
        public static int ic_launcher_background = 0x7f040008;

        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;

        private mipmap() {}
    }
    public static final class string {
        public static int app_name = 0x7f090001;
        public static int songs_editorDiscardTitle = 0x7f090002;

        private string() {}
    }
    public static final class style {
        public static int Theme_PresenterRemote = 0x7f0a000a;

        private style() {}
    }
    public static final class xml {
        public static int update_paths = 0x7f0c0000;

        private xml() {}
    }
}
