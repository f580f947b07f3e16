package net.fenmeno.scribe;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_bg = 0x7f050000;
        public static int ic_fg = 0x7f050007;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        private mipmap() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0b0000;
        private style() {}
    }

    public static final class xml {
        public static int files = 0x7f0d0000;
        private xml() {}
    }
}
