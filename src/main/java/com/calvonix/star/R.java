package com.calvonix.star;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int bar_icon = 0x7f070054;


        private drawable() {}
    }
}
