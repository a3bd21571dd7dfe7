package com.torvonix.portal;

public final class R {

    private R() {}
    public static final class drawable {
        public static int portal_icon = 0x7f040013;
        public static int portal_more = 0x7f040014;

        private drawable() {}
    }
    public static final class id {
        public static int portal_back = 0x7f050037;
        public static int portal_error = 0x7f050038;
        public static int portal_error_text = 0x7f050039;
        public static int portal_home = 0x7f05003a;
        public static int portal_menu = 0x7f05003b;
        public static int portal_progress = 0x7f05003c;
        public static int portal_retry = 0x7f05003d;
        public static int portal_root = 0x7f05003e;
        public static int portal_section = 0x7f05003f;
        public static int portal_web = 0x7f050040;

        private id() {}
    }
    public static final class layout {
        public static int activity_portal = 0x7f070000;

        private layout() {}
    }
    public static final class string {
        public static int app_name = 0x7f080001;
        public static int portal_back = 0x7f080009;
        public static int portal_brand = 0x7f08000a;
        public static int portal_home = 0x7f08000b;
        public static int portal_more = 0x7f08000c;
        public static int portal_retry = 0x7f08000d;

        private string() {}
    }
    public static final class style {
        public static int PortalAction = 0x7f090000;
        public static int Theme_Portal = 0x7f090006;

        private style() {}
    }
    public static final class xml {
        public static int data_extraction_rules = 0x7f0b0000;
        public static int file_paths = 0x7f0b0001;
        public static int network_security_config = 0x7f0b0002;

        private xml() {}
    }
}
