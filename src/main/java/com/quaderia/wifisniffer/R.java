package com.quaderia.wifisniffer;

/** Resource identifiers for the application. */
public final class R {
    private R() {}

    /** String resources. */
    public static final class string {
        private string() {}

        /** Application name. */
        public static int app_name = 2131427329;

        /** Notification channel title. */
        public static int channel_notification_title = 2131427338;

        /** Notification channel idle text. */
        public static int channel_notification_idle = 2131427337;

        /** Notification channel name for updates. */
        public static int channel_updates_title = 2131427339;

        /** Notification text when throttled. */
        public static int notif_throttled = 2131427428;

        /** Notification text when starting. */
        public static int notif_starting = 2131427426;

        /** Notification text when scanning is active. */
        public static int notif_scanning = 2131427425;

        /** Notification text when no fix is available. */
        public static int notif_no_fix = 2131427424;

        /** Notification action label for stopping. */
        public static int notif_stop = 2131427427;

        /** Update notification title. */
        public static int notif_update_title = 2131427430;

        /** Update notification body. */
        public static int notif_update_body = 2131427429;
    }

    /** Color resources. */
    public static final class color {
        private color() {}

        /** Launcher icon background color. */
        public static int ic_launcher_background = 2130968591;
    }

    /** Drawable resources. */
    public static final class drawable {
        private drawable() {}

        /** Status bar wifi icon. */
        public static int ic_stat_wifi = 2131099676;

        /** Launcher foreground icon. */
        public static int ic_launcher_foreground = 2131099675;
    }

    /** Mipmap resources. */
    public static final class mipmap {
        private mipmap() {}

        /** Application launcher icon. */
        public static int ic_launcher = 2131361792;
    }

    /** Style resources. */
    public static final class style {
        private style() {}

        /** Application theme. */
        public static int Theme_WiFiSniffer = 2131492874;
    }

    /** XML resources. */
    public static final class xml {
        private xml() {}

        /** Network security configuration. */
        public static int network_security_config = 2131623937;

        /** File paths. */
        public static int file_paths = 2131623936;
    }
}
