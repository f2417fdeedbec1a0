package fr.dorladex.foyer;

/** Resource id constants. */
public final class R {
    private R() {
        // Resource namespace only.
    }

    /** Colour references. */
    public static final class color {
        private color() {
            // Resource namespace only.
        }

        public static int foyer_accent = 2131099756;
        public static int ic_launcher_background = 2131099759;
    }

    /** Drawable references. */
    public static final class drawable {
        private drawable() {
            // Resource namespace only.
        }

        public static int ic_launcher_background = 2131230892;
        public static int ic_launcher_foreground = 2131230893;
        public static int ic_sc_carte = 2131230902;
        public static int ic_sc_message = 2131230903;
        public static int ic_sc_tache = 2131230904;
        public static int ic_stat_foyer = 2131230906;
        public static int ic_stat_position = 2131230907;
        public static int splash = 2131230983;
    }

    /** Layout references. */
    public static final class layout {
        private layout() {
            // Resource namespace only.
        }

        public static int activity_main = 2131492893;
    }

    /** Mipmap references. */
    public static final class mipmap {
        private mipmap() {
            // Resource namespace only.
        }

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;
    }

    /** String references. */
    public static final class string {
        private string() {
            // Resource namespace only.
        }

        public static int app_name = 2131820572;
        public static int custom_url_scheme = 2131820609;
        public static int gcm_defaultSenderId = 2131820624;
        public static int google_api_key = 2131820628;
        public static int google_app_id = 2131820629;
        public static int google_crash_reporting_api_key = 2131820630;
        public static int google_storage_bucket = 2131820631;
        public static int package_name = 2131820743;
        public static int project_id = 2131820749;
        public static int sc_carte_court = 2131820750;
        public static int sc_carte_long = 2131820751;
        public static int sc_messages_court = 2131820752;
        public static int sc_messages_long = 2131820753;
        public static int sc_tache_court = 2131820754;
        public static int sc_tache_long = 2131820755;
        public static int title_activity_main = 2131820764;
    }

    /** Style references. */
    public static final class style {
        private style() {
            // Resource namespace only.
        }

        public static int AppTheme = 2131886091;
        public static int AppTheme_NoActionBar = 2131886093;
        public static int AppTheme_NoActionBarLaunch = 2131886094;
    }

    /** XML resource references. */
    public static final class xml {
        private xml() {
            // Resource namespace only.
        }

        public static int config = 2132017152;
        public static int file_paths = 2132017153;
        public static int shortcuts = 2132017158;
    }
}
