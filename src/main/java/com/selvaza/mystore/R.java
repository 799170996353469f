package com.selvaza.mystore;

public final class R {
    private R() {
    }

    public static final class animator {
        public static int item_scale_animator = 0x7f020006;

        private animator() {
        }
    }

    public static final class drawable {
        public static int background = 0x7f070050;
        public static int bear = 0x7f070051;
        public static int dialog_button_selector = 0x7f07005a;
        public static int focus_border_glow_shape = 0x7f07005b;
        public static int focus_border_shape = 0x7f07005c;
        public static int ic_installed = 0x7f070063;
        public static int ic_launcher_background = 0x7f070064;
        public static int ic_launcher_foreground = 0x7f070065;
        public static int icon2561 = 0x7f070066;
        public static int item_background_selector = 0x7f070067;
        public static int item_placeholder_background = 0x7f070068;
        public static int tv_banner = 0x7f070079;

        private drawable() {
        }
    }

    public static final class id {
        public static int app_grid = 0x7f08004b;
        public static int app_icon = 0x7f08004c;
        public static int app_title = 0x7f08004d;
        public static int background_image = 0x7f080054;
        public static int btn_cancel = 0x7f080060;
        public static int btn_launch = 0x7f080061;
        public static int btn_reinstall = 0x7f080062;
        public static int btn_uninstall_direct = 0x7f080063;
        public static int date_text = 0x7f08007b;
        public static int dialog_title = 0x7f080083;
        public static int download_progress = 0x7f08008a;
        public static int header_container = 0x7f0800a6;
        public static int installed_icon = 0x7f0800b5;
        public static int logo_image = 0x7f0800c4;
        public static int marquee_text = 0x7f0800c5;
        public static int placeholder_grid = 0x7f0800e1;
        public static int title_text = 0x7f080132;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int dialog_installed_app_options = 0x7f0b001e;
        public static int item_app = 0x7f0b0021;
        public static int item_app_placeholder = 0x7f0b0022;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;
        public static int tv_banner = 0x7f0c0003;

        private mipmap() {
        }
    }

    public static final class string {
        public static int action_cancel = 0x7f0d001b;
        public static int action_cannot_launch = 0x7f0d001c;
        public static int action_cannot_uninstall = 0x7f0d001d;
        public static int action_launch = 0x7f0d001e;
        public static int action_reinstall = 0x7f0d001f;
        public static int action_uninstall_direct = 0x7f0d0020;
        public static int app_icon_description = 0x7f0d0022;
        public static int app_name = 0x7f0d0023;
        public static int installed_description = 0x7f0d002b;
        public static int options_title = 0x7f0d002c;
        public static int store_title = 0x7f0d002f;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Mystore = 0x7f0e010a;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f100000;
        public static int network_security_config = 0x7f100001;

        private xml() {
        }
    }
}
