package com.quavidex.ccgame;

public final class R {

    public static final class style {

        public static final int AppTheme = 2131099648;

        public static final int UnityThemeSelector = 2131099649;
    }

    public static final class string {

        public static final int app_name = 2131034112;

        public static final int white_list_url = 2131034113;
    }

    public static final class mipmap {

        public static final int ic_launcher = 2130903040;

        public static final int ic_launcher_round = 2130903041;
    }

    public static final class layout {

        public static final int layout_main_activity = 2130968576;

        public static final int layout_main_splash = 2130968577;
    }

    public static final class drawable {

        public static final int app_icon = 2130837504;
    }

    public static final class attr {

    }
}
