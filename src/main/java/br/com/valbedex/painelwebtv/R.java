package br.com.valbedex.painelwebtv;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f040000;
        public static int ic_launcher_foreground = 0x7f040001;
        public static int ic_notification = 0x7f040002;
        public static int tv_banner = 0x7f04000f;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f080000;
        public static int choose_startup_app = 0x7f080004;
        public static int config_shortcut_name = 0x7f080005;
        public static int connect_same_network = 0x7f080006;
        public static int local_configuration_unavailable = 0x7f08000a;
        public static int open_panel = 0x7f08000b;
        public static int save_and_open = 0x7f08000c;
        public static int vertical_video_solo_label = 0x7f08000e;
        public static int enable_screen_control = 0x7f080009;
        public static int device_admin_label = 0x7f080008;
        public static int device_admin_description = 0x7f080007;
        public static int auto_start_label = 0x7f080003;
        public static int auto_install_service_label = 0x7f080002;
        public static int auto_install_service_description = 0x7f080001;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_PainelWebTV = 0x7f090005;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f0b0000;
        public static int data_extraction_rules = 0x7f0b0001;
        public static int network_security_config = 0x7f0b0003;
        public static int device_admin = 0x7f0b0002;
        public static int update_auto_confirm = 0x7f0b0004;

        private xml() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f020000;

        private color() {
        }
    }
}
