package com.selbelia.mntdisplay;

public final class R {

    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int tv_background = 2131034203;
        public static int tv_surface = 2131034206;
        public static int tv_surface_raised = 2131034207;
        public static int tv_text = 2131034208;
        public static int tv_text_muted = 2131034209;
        public static int tv_accent = 2131034201;
        public static int tv_accent_focus = 2131034202;
        public static int tv_border = 2131034204;
        public static int tv_overlay_scrim = 2131034205;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131492893;
        public static int app_launcher_name = 2131492892;
        public static int status_auth_mode = 2131493024;
        public static int status_active_config = 2131493021;
        public static int status_revision = 2131493049;
        public static int status_revision_superseded = 2131493050;
        public static int status_screen = 2131493052;
        public static int status_customer = 2131493029;
        public static int status_warnings = 2131493055;
        public static int status_app_version = 2131493023;
        public static int status_apk_sha256 = 2131493022;
        public static int status_signer_sha256 = 2131493054;
        public static int status_build_type = 2131493027;
        public static int status_base_url = 2131493026;
        public static int status_session_expiry = 2131493053;
        public static int status_loading = 2131493038;
        public static int status_load_timeout_in = 2131493037;
        public static int status_load_timed_out = 2131493036;
        public static int status_retry_in = 2131493047;
        public static int status_retry_now = 2131493048;
        public static int status_connecting = 2131493028;
        public static int status_no_config_title = 2131493041;
        public static int status_no_config_message = 2131493040;
        public static int status_hint_long_press = 2131493033;
        public static int status_key_store_unavailable = 2131493034;
        public static int status_preflight = 2131493043;
        public static int status_preflight_running = 2131493044;
        public static int status_run_preflight = 2131493051;
        public static int preflight_OK = 2131493003;
        public static int preflight_NO_NETWORK = 2131493002;
        public static int preflight_DNS_FAILURE = 2131492999;
        public static int preflight_TLS_FAILURE = 2131493005;
        public static int preflight_UNREACHABLE = 2131493006;
        public static int preflight_AUTH_FAILURE = 2131492997;
        public static int preflight_MALFORMED_CONFIG = 2131493001;
        public static int preflight_SERVER_ERROR = 2131493004;
        public static int preflight_DISPLAY_API_UNSUPPORTED = 2131492998;
        public static int preflight_LOCAL_HOST_RESOLVED_PUBLIC = 2131493000;
        public static int auth_mode_anonymous = 2131492899;
        public static int auth_mode_key = 2131492900;
        public static int auth_hint_expired = 2131492895;
        public static int auth_hint_revoked = 2131492897;
        public static int auth_hint_invalid = 2131492896;
        public static int auth_hint_screen_mismatch = 2131492898;
        public static int auth_hint_anonymous = 2131492894;
        public static int value_na = 2131493063;
        public static int value_yes = 2131493067;
        public static int value_no = 2131493064;
        public static int status_exit_to_tv = 2131493030;
        public static int status_exit_to_tv_note = 2131493032;
        public static int status_exit_to_tv_confirm = 2131493031;
        public static int confirm_ok = 2131492925;
        public static int status_warnings_none = 2131493056;
        public static int status_key_store_unavailable_code = 2131493035;
        public static int status_none = 2131493042;
        public static int pin_title = 2131492995;
        public static int pin_mask = 2131492994;
        public static int pin_hint = 2131492991;
        public static int pin_empty = 2131492990;
        public static int pin_checking = 2131492989;
        public static int pin_wrong = 2131492996;
        public static int pin_locked = 2131492993;
        public static int pin_incomplete = 2131492992;
        public static int setup_title = 2131493016;
        public static int setup_enter_pin = 2131493009;
        public static int setup_back_to_display = 2131493008;
        public static int setup_locked_title = 2131493011;
        public static int setup_locked_body = 2131493010;
        public static int setup_recovery_unreadable = 2131493012;
        public static int setup_unreadable_title = 2131493020;
        public static int setup_transient_title = 2131493018;
        public static int setup_transient_body = 2131493017;
        public static int setup_retry = 2131493013;
        public static int setup_unprovisioned = 2131493019;
        public static int setup_session_active = 2131493014;
        public static int setup_session_inactive = 2131493015;
        public static int tab_status = 2131493062;
        public static int tab_display = 2131493060;
        public static int tab_configurations = 2131493058;
        public static int tab_diagnostics = 2131493059;
        public static int tab_import = 2131493061;
        public static int confirm_yes = 2131492926;
        public static int confirm_no = 2131492924;
        public static int status_render_crashed = 2131493045;
        public static int status_render_recovered = 2131493046;
        public static int status_main_frame_blocked = 2131493039;
        public static int configs_clear_all = 2131492915;
        public static int configs_clear_all_note = 2131492916;
        public static int configs_clear_confirm_1 = 2131492917;
        public static int configs_clear_confirm_2 = 2131492918;
        public static int configs_cleared = 2131492919;
        public static int diag_uptime = 2131492947;
        public static int diag_device = 2131492930;
        public static int diag_storage = 2131492945;
        public static int diag_features = 2131492936;
        public static int diag_secret_store = 2131492944;
        public static int diag_network = 2131492939;
        public static int diag_webview = 2131492948;
        public static int diag_render_crashes = 2131492943;
        public static int diag_permissions = 2131492942;
        public static int diag_display_layout = 2131492931;
        public static int diag_key_events = 2131492938;
        public static int diag_intents = 2131492937;
        public static int diag_boot_verdict = 2131492929;
        public static int diag_boot_id = 2131492927;
        public static int diag_boot_log = 2131492928;
        public static int diag_subresource_tls_errors = 2131492946;
        public static int import_pick_folder = 2131492973;
        public static int import_pick_file = 2131492972;
        public static int import_scan_usb = 2131492987;
        public static int import_no_valid = 2131492969;
        public static int import_plan_invalid = 2131492978;
        public static int import_plan_mode = 2131492979;
        public static int import_plan_actions = 2131492977;
        public static int import_apply = 2131492963;
        public static int import_done = 2131492965;
        public static int import_nothing = 2131492970;
        public static int import_picker_stub = 2131492975;
        public static int import_picker_missing = 2131492974;
        public static int intake_label = 2131492988;
        public static int configs_activate = 2131492911;
        public static int configs_remove = 2131492922;
        public static int configs_active_marker = 2131492913;
        public static int configs_broken = 2131492914;
        public static int configs_empty = 2131492920;
        public static int configs_installed = 2131492921;
        public static int configs_activated = 2131492912;
        public static int configs_removed = 2131492923;
        public static int diag_open_settings = 2131492941;
        public static int diag_export_usb = 2131492935;
        public static int diag_no_removable = 2131492940;
        public static int diag_export_done = 2131492932;
        public static int diag_export_failed = 2131492933;
        public static int diag_export_needs_access = 2131492934;
        public static int import_plan_valid = 2131492981;
        public static int import_plan_title = 2131492980;
        public static int import_permission_denied = 2131492971;
        public static int import_read_failed = 2131492982;
        public static int import_rollback_confirm = 2131492983;
        public static int import_pin_required = 2131492976;
        public static int import_scan_result = 2131492986;
        public static int import_scan_no_volumes = 2131492985;
        public static int import_scan_no_files = 2131492984;
        public static int import_choose = 2131492964;
        public static int import_grant_legacy_read = 2131492967;
        public static int import_grant_all_files = 2131492966;
        public static int import_intake_received = 2131492968;
        public static int boot_channel_name = 2131492901;
        public static int boot_notification_title = 2131492903;
        public static int boot_notification_text = 2131492902;
        public static int store_operation_failed = 2131493057;
        public static int display_kiosk_lock = 2131492950;
        public static int display_kiosk_lock_note = 2131492951;
        public static int display_kiosk_lock_on = 2131492953;
        public static int display_kiosk_lock_off = 2131492952;
        public static int display_kiosk_state = 2131492954;
        public static int display_kiosk_changed = 2131492949;
        public static int display_layout_width = 2131492961;
        public static int display_layout_device_width = 2131492956;
        public static int display_layout_next = 2131492957;
        public static int display_layout_previous = 2131492958;
        public static int display_layout_changed = 2131492955;
        public static int display_layout_px = 2131492959;
        public static int display_layout_px_default = 2131492960;
        public static int display_layout_width_note = 2131492962;
        public static int value_on = 2131493066;
        public static int value_off = 2131493065;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_MntDisplay = 2131558669;
        public static int Theme_MntDisplay_Dialog = 2131558670;
        public static int TextAppearance_MntDisplay_Body = 2131558641;
        public static int TextAppearance_MntDisplay_Muted = 2131558642;
        public static int TextAppearance_MntDisplay_Title = 2131558643;
        public static int Widget_MntDisplay_Button = 2131558755;
        public static int Widget_MntDisplay_Button_Tab = 2131558756;
        public static int Widget_MntDisplay_PinBox = 2131558757;
    }

    public static final class id {
        private id() {
        }

        public static int display_root = 2131230800;
        public static int display_container = 2131230799;
        public static int status_overlay = 2131230882;
        public static int status_title = 2131230883;
        public static int status_message = 2131230881;
        public static int status_detail = 2131230879;
        public static int status_countdown = 2131230878;
        public static int kiosk_hint = 2131230818;
        public static int status_hint = 2131230880;
        public static int pin_box_0 = 2131230835;
        public static int pin_box_1 = 2131230836;
        public static int pin_box_2 = 2131230837;
        public static int pin_box_3 = 2131230838;
        public static int pin_hint = 2131230839;
        public static int pin_title = 2131230841;
        public static int pin_message = 2131230840;
        public static int setup_title = 2131230867;
        public static int setup_tabs = 2131230866;
        public static int setup_session = 2131230865;
        public static int setup_scroll = 2131230864;
        public static int setup_content = 2131230863;
        public static int tab_back = 2131230887;
        public static int tab_configurations = 2131230888;
        public static int tab_diagnostics = 2131230889;
        public static int tab_display = 2131230890;
        public static int tab_import = 2131230891;
        public static int tab_status = 2131230892;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher = 2131165279;
        public static int tv_button_bg = 2131165297;
        public static int dialog_background = 2131165272;
        public static int pin_box_bg = 2131165293;
        public static int banner = 2131165263;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_display = 2131427356;
        public static int activity_setup = 2131427357;
        public static int dialog_pin = 2131427359;
    }

    public static final class xml {
        private xml() {
        }

        public static int network_security_config = 2131689473;
        public static int data_extraction_rules = 2131689472;
    }
}
