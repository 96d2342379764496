package tech.evnotor.zandomboka;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 0x7f080077;
        public static int ic_launcher_foreground = 0x7f080078;
        public static int ic_stat_zando = 0x7f08007d;
        public static int splash = 0x7f08008c;
        private drawable() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0c001c;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0002;
        public static int ic_launcher_foreground = 0x7f0d0001;
        private mipmap() {}
    }

    public static final class xml {
        public static int config = 0x7f120000;
        public static int file_paths = 0x7f120001;
        private xml() {}
    }

    public static final class raw {
        public static int zando_notification = 0x7f0e0001;
        public static int zando_sonnerie = 0x7f0e0002;
        private raw() {}
    }

    public static final class color {
        public static int zando_nuit = 0x7f06006d;
        public static int zando_orange = 0x7f06006e;
        public static int ic_launcher_background = 0x7f060048;
        private color() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001e;
        public static int capacitor_background_geolocation_notification_channel_name = 0x7f0f0026;
        public static int capacitor_background_geolocation_notification_icon = 0x7f0f0027;
        public static int custom_url_scheme = 0x7f0f003c;
        public static int gcm_defaultSenderId = 0x7f0f0049;
        public static int google_api_key = 0x7f0f004d;
        public static int google_app_id = 0x7f0f004e;
        public static int google_crash_reporting_api_key = 0x7f0f004f;
        public static int google_storage_bucket = 0x7f0f0050;
        public static int package_name = 0x7f0f0055;
        public static int project_id = 0x7f0f0056;
        public static int title_activity_main = 0x7f0f0059;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f100005;
        public static int AppTheme_NoActionBar = 0x7f100006;
        public static int AppTheme_NoActionBarLaunch = 0x7f100007;
        private style() {}
    }
}
