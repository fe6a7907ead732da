package com.google.android.gms.plus;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int ic_plusone_medium_off_client = 0x7f080343;
        public static final int ic_plusone_small_off_client = 0x7f080344;
        public static final int ic_plusone_standard_off_client = 0x7f080345;
        public static final int ic_plusone_tall_off_client = 0x7f080346;

        private drawable() {
        }
    }
}
