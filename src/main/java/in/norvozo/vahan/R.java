package in.norvozo.vahan;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 2131230868;
        public static int ic_launcher_foreground = 2131230869;
        public static int ic_launcher_monochrome = 2131230870;

        public static int ic_shortcut_scan = 2131230881;
        public static int ic_shortcut_scan_fg = 2131230882;
        public static int ic_shortcut_vehicle = 2131230883;
        public static int ic_shortcut_vehicle_fg = 2131230884;
        public static int ic_shortcut_history = 2131230879;
        public static int ic_shortcut_history_fg = 2131230880;
        public static int ic_shortcut_wallet = 2131230885;
        public static int ic_shortcut_wallet_fg = 2131230886;

        public static int splash = 2131230960;

        private drawable() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2131099747;
        public static int colorAccent = 2131099696;
        public static int colorPrimary = 2131099697;
        public static int colorPrimaryDark = 2131099698;
        public static int shortcut_background = 2131100387;
        public static int shortcut_foreground = 2131100388;
        public static int splash_background = 2131100389;

        private color() {}
    }

    public static final class id {
        public static int FirstFragment = 2131296261;
        public static int SecondFragment = 2131296269;
        public static int action_FirstFragment_to_SecondFragment = 2131296309;
        public static int action_SecondFragment_to_FirstFragment = 2131296310;
        public static int nav_graph = 2131296568;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131492893;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {}
    }

    public static final class navigation {
        public static int nav_graph = 2131689472;

        private navigation() {}
    }

    public static final class string {
        public static int app_name = 2131820572;
        public static int title_activity_main = 2131820743;
        public static int package_name = 2131820719;
        public static int custom_url_scheme = 2131820592;

        public static int shortcut_scan_long = 2131820733;
        public static int shortcut_scan_short = 2131820734;
        public static int shortcut_vehicle_long = 2131820735;
        public static int shortcut_vehicle_short = 2131820736;
        public static int shortcut_history_long = 2131820731;
        public static int shortcut_history_short = 2131820732;
        public static int shortcut_wallet_long = 2131820737;
        public static int shortcut_wallet_short = 2131820738;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131886089;
        public static int AppTheme_NoActionBar = 2131886091;
        public static int AppTheme_NoActionBarLaunch = 2131886092;

        private style() {}
    }

    public static final class xml {
        public static int config = 2132017152;
        public static int file_paths = 2132017153;
        public static int shortcuts = 2132017154;

        private xml() {}
    }
}
