package com.fendavia.tvremote;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher = 2130837504;
        public static int ic_launcher_foreground = 2130837505;
        public static int ic_remote = 2130837506;
        public static int remote_bar_bg = 2130837507;
    }

    public static final class id {
        private id() {
        }

        public static int rb_home = 2130903040;
        public static int rb_mute = 2130903041;
        public static int rb_play = 2130903042;
        public static int rb_power = 2130903043;
        public static int rb_voldown = 2130903044;
        public static int rb_volup = 2130903045;
    }

    public static final class layout {
        private layout() {
        }

        public static int remote_bar_note = 2130968576;
        public static int remote_bar_widget = 2130968577;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131034112;
    }

    public static final class color {
        private color() {
        }

        public static int bg = 2130771968;
        public static int icon_bg = 2130771969;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131099648;
    }

    public static final class xml {
        private xml() {
        }

        public static int network_security_config = 2131165184;
        public static int remote_widget_info = 2131165185;
    }
}
