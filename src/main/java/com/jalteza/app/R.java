package com.jalteza.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int logo = 0x7f010000;
    }

    public static final class style {
        private style() {}

        public static int Theme_JalteZa = 0x7f020000;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 0x7f030000;
    }
}
