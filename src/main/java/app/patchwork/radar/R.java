package app.patchwork.radar;

public final class R {
    private R() {
    }

    public static final class font {
        private font() {
        }

        public static int oxanium = 0x7f050000;
    }

    public static final class color {
        private color() {
        }

        public static int widget_accent = 0x7f020010;
        public static int widget_border = 0x7f020011;
        public static int widget_ink = 0x7f020012;
        public static int widget_muted = 0x7f020013;
        public static int widget_rule = 0x7f020014;
        public static int widget_surface = 0x7f020015;
        public static int widget_tint = 0x7f020016;
        public static int launcher_background = 0x7f02000d;

    }

    public static final class drawable {
        private drawable() {
        }

        public static int widget_background = 0x7f040023;
        public static int ic_notification = 0x7f040015;
        public static int ic_patchwork = 0x7f040016;
    }

    public static final class id {
        private id() {
        }

        public static int widget_root = 0x7f060060;
        public static int widget_header = 0x7f06005a;
        public static int widget_game = 0x7f060059;
        public static int widget_updated = 0x7f060063;
        public static int widget_refresh = 0x7f06005f;
        public static int widget_lead = 0x7f06005d;
        public static int widget_image = 0x7f06005c;
        public static int widget_list = 0x7f06005e;
        public static int widget_empty = 0x7f060058;
        public static int widget_title = 0x7f060062;
        public static int widget_summary = 0x7f060061;
        public static int row_root = 0x7f06003f;
        public static int row_game = 0x7f06003e;
        public static int row_title = 0x7f060041;
        public static int row_time = 0x7f060040;
        public static int widget_hint = 0x7f06005b;
        public static int widget_deadline = 0x7f060057;
        public static int widget_countdown = 0x7f060056;
    }

    public static final class string {
        private string() {
        }

        public static int google_app_id = 0x7f0b0016;
        public static int app_name = 0x7f0b0000;
        public static int widget_games = 0x7f0b001e;
        public static int widget_agenda = 0x7f0b001b;
        public static int widget_description = 0x7f0b001d;

        public static int widget_compact = 0x7f0b001c;

        public static int google_api_key = 0x7f0b0015;
        public static int google_crash_reporting_api_key = 0x7f0b0017;
        public static int gcm_defaultSenderId = 0x7f0b0014;
        public static int google_storage_bucket = 0x7f0b0018;
        public static int project_id = 0x7f0b0019;
    }

    public static final class layout {
        private layout() {
        }

        public static int widget_agenda = 0x7f080008;
        public static int widget_schedule_row = 0x7f080009;
        public static int deadline_widget = 0x7f080001;

    }

    public static final class xml {
        private xml() {
        }

        public static int games_widget = 0x7f0e0002;
        public static int agenda_widget = 0x7f0e0000;
        public static int locales_config = 0x7f0e0003;
        public static int network_security_config = 0x7f0e0004;
        public static int deadline_widget = 0x7f0e0001;

    }

    public static final class style {
        private style() {
        }

        public static int Theme_Patchwork = 0x7f0c0005;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;

    }
}
