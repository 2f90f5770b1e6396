package com.pelraren.autoutils;

public final class R {

    public static final class id {
        public static final int auto_height = 2131296336;
        public static final int auto_notneed = 2131296337;
        public static final int auto_width = 2131296338;
        public static final int autoed = 2131296339;
        public static final int manualscroll = 2131296529;

        private id() {
        }
    }

    public static final class string {
        public static final int app_name = 2131689508;

        private string() {
        }
    }

    private R() {
    }
}
