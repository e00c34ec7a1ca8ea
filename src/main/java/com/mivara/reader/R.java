package com.mivara.reader;

/**
 * R 资源类
 * 资源ID定义
 */
public final class R {
    public static final class style {
        public static final int AppTheme = 0x7f030000;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f020000;
        public static final int ic_launcher_bg = 0x7f020001;
        public static final int ic_launcher_fg = 0x7f020002;
    }

    public static final class color {
        public static final int ic_launcher_background = 0x7f010000;
    }
}
