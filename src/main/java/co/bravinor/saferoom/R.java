package co.bravinor.saferoom;

public final class R {
    private R() {}

    public static final class color {
        public static int sr_bg = 2131034877;
        public static int sr_bg_deep = 2131034878;
        public static int sr_surface = 2131034883;
        public static int sr_surface_alt = 2131034884;
        public static int sr_text = 2131034885;
        public static int sr_muted = 2131034882;
        public static int sr_gold = 2131034880;
        public static int sr_gold_lt = 2131034881;
        public static int sr_divider = 2131034879;
        public static int verdict_unsafe = 2131034897;
        public static int verdict_caution = 2131034894;
        public static int verdict_clear = 2131034895;
        public static int verdict_unknown = 2131034896;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165332;
        public static int ic_launcher_foreground = 2131165333;
        public static int card_bg = 2131165316;
        public static int badge_bg = 2131165307;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int brand_subtitle = 2131689508;

        private string() {}
    }

    public static final class style {
        public static int Theme_SafeRoom = 2131755636;

        private style() {}
    }
}
