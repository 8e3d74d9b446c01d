package com.ralredex.taquilla;

public final class R {
    private R() {}

    public static final class color {
        public static int launcher_background = 0x7f020004;
        public static int window_background = 0x7f020007;
        private color() {}
    }

    public static final class id {
        public static int error_view = 0x7f05002b;
        public static int progress = 0x7f050038;
        public static int retry_button = 0x7f05003a;
        public static int root = 0x7f05003d;
        public static int web_view = 0x7f050057;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f070000;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
        private mipmap() {}
    }

    public static final class string {
        public static int action_accept = 0x7f090000;
        public static int action_bluetooth_printer = 0x7f090001;
        public static int action_cancel = 0x7f090002;
        public static int action_change_printer = 0x7f090003;
        public static int action_exit = 0x7f090004;
        public static int action_pair_printer = 0x7f090005;
        public static int action_retry = 0x7f090006;
        public static int action_save = 0x7f090007;
        public static int app_name = 0x7f090009;
        public static int load_error_message = 0x7f090011;
        public static int navigation_blocked = 0x7f090012;
        public static int options_dialog_message = 0x7f090013;
        public static int printer_bluetooth_off = 0x7f090014;
        public static int printer_failed_message = 0x7f090015;
        public static int printer_failed_title = 0x7f090016;
        public static int printer_no_bluetooth = 0x7f090017;
        public static int printer_permission_denied = 0x7f090018;
        public static int printer_picker_empty = 0x7f090019;
        public static int printer_picker_title = 0x7f09001a;
        public static int printer_sending = 0x7f09001b;
        public static int printer_test_line = 0x7f09001c;
        public static int webview_unsupported_message = 0x7f09001e;
        public static int webview_unsupported_title = 0x7f09001f;
        public static int whatsapp_unavailable = 0x7f090020;
        private string() {}
    }

    public static final class style {
        public static int Theme_Taquilla = 0x7f0a0005;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f0c0000;
        public static int data_extraction_rules = 0x7f0c0001;
        private xml() {}
    }
}
