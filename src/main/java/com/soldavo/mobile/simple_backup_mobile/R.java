package com.soldavo.mobile.simple_backup_mobile;

public final class R {
    private R() { }

    public static final class color {
        private color() { }
        public static int launcher_background;
        static { launcher_background = 0x7f05003f; }
    }

    public static final class drawable {
        private drawable() { }
        public static int launch_background;
        public static int launch_image;
        public static int launcher_foreground;
        public static int launcher_logo;
        static {
            launch_background = 0x7f07007a;
            launch_image = 0x7f07007b;
            launcher_foreground = 0x7f07007c;
            launcher_logo = 0x7f07007d;
        }
    }

    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher;
        static { ic_launcher = 0x7f0c0000; }
    }

    public static final class style {
        private style() { }
        public static int LaunchTheme;
        public static int NormalTheme;
        static {
            LaunchTheme = 0x7f0e00a2;
            NormalTheme = 0x7f0e00a3;
        }
    }
}
