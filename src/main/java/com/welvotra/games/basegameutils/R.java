package com.welvotra.games.basegameutils;

public final class R {
    public static final class attr {
    }
    public static final class string {
        public static int gamehelper_app_misconfigured=0x7f020001;
        public static int gamehelper_license_failed=0x7f020002;
        public static int gamehelper_sign_in_failed=0x7f020000;
        public static int gamehelper_unknown_error=0x7f020003;
    }
}
