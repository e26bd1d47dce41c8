package com.torlaro.iptv;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 0x7f0d001c;
        public static int activity_player = 0x7f0d001d;
        private layout() {}
    }

    public static final class id {
        public static int player_view = 0x7f0a00c1;
        public static int player_top_bar = 0x7f0a00c0;
        public static int player_back = 0x7f0a00bb;
        public static int player_title = 0x7f0a00bf;
        public static int player_subtitle = 0x7f0a00bd;
        public static int player_subtitle_file = 0x7f0a00be;
        public static int player_error = 0x7f0a00bc;
        private id() {}
    }

    public static final class drawable {
        public static int brand_mark = 0x7f080050;
        public static int player_panel = 0x7f0800c4;
        public static int player_pill = 0x7f0800c5;
        public static int player_top_scrim = 0x7f0800c7;
        public static int player_round_button = 0x7f0800c6;
        public static int ic_player_back = 0x7f0800b4;
        public static int ic_player_subtitles = 0x7f0800b5;
        public static int ic_launcher_foreground = 0x7f0800b3;
        public static int ic_launcher_background = 0x7f0800b2;
        public static int splash = 0x7f0800c8;
        public static int tv_banner = 0x7f0800cc;
        public static int tv_ic_live = 0x7f0800cd;
        public static int tv_ic_movie = 0x7f0800ce;
        public static int tv_ic_series = 0x7f0800cf;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0002;
        private mipmap() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f06003f;
        public static int tv_ground = 0x7f060064;
        private color() {}
    }

    public static final class string {
        public static int app_name = 0x7f10001c;
        public static int package_name = 0x7f100064;
        public static int custom_url_scheme = 0x7f100027;
        public static int player_back = 0x7f100065;
        public static int player_error = 0x7f100066;
        public static int player_error_format = 0x7f100067;
        public static int player_error_network = 0x7f100068;
        public static int player_error_refused = 0x7f100069;
        public static int player_subtitle_file = 0x7f10006b;
        public static int player_no_file_picker = 0x7f10006a;
        public static int player_subtitle_types = 0x7f10006c;
        public static int title_activity_main = 0x7f100079;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f110005;
        public static int AppTheme_NoActionBarLaunch = 0x7f110007;
        public static int AppTheme_Player = 0x7f110008;
        public static int AppTheme_NoActionBar = 0x7f110006;
        public static int AppTheme_Tv = 0x7f110009;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f130001;
        public static int config = 0x7f130000;
        private xml() {}
    }
}
