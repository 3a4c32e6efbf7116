package ai.zenvatia.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int corner = 2131230871;
        public static int ic_ble_capture_notification = 2131230882;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131230966;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131230967;
        public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131230968;
        public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131230969;
        public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131230970;
        public static int rn_edit_text_material = 2131230990;
        public static int src_image_app_background = 2131230992;
        public static int toast_bg = 2131230994;

        private drawable() {}
    }

    public static final class id {
        public static int toast_text = 2131296830;

        private id() {}
    }

    public static final class integer {
        public static int react_native_dev_server_port = 2131361863;

        private integer() {}
    }

    public static final class layout {
        public static int float_window = 2131492912;
        public static int toast_custom = 2131492995;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int logo = 2131689473;

        private mipmap() {}
    }

    public static final class raw {
        public static int keep = 2131820544;
        public static int src_voice_custommodel = 2131820545;
        public static int src_voice_error = 2131820546;
        public static int src_voice_fail = 2131820547;
        public static int src_voice_heartbeat = 2131820548;
        public static int src_voice_heartbeat_listening = 2131820549;
        public static int src_voice_recording_end = 2131820550;
        public static int src_voice_recording_start = 2131820551;
        public static int src_voice_recordingmode = 2131820552;
        public static int src_voice_send = 2131820553;
        public static int src_voice_todolist_mode = 2131820554;
        public static int src_voice_translationmode = 2131820555;
        public static int src_voice_waiting = 2131820556;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131886110;
        public static int background_playback_channel_description = 2131886112;
        public static int background_playback_channel_name = 2131886113;
        public static int background_playback_notification_text = 2131886114;
        public static int ble_capture_channel_description = 2131886115;
        public static int ble_capture_channel_name = 2131886116;
        public static int ble_capture_notification_connected = 2131886117;
        public static int ble_capture_notification_connecting = 2131886118;
        public static int ble_capture_notification_idle = 2131886119;
        public static int ble_capture_notification_recording = 2131886120;
        public static int ble_capture_notification_scanning = 2131886121;
        public static int ble_capture_notification_stop = 2131886122;
        public static int ble_capture_notification_title = 2131886123;
        public static int react_native_dev_server_ip = 2131886345;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131951629;
        public static int AppTheme_Starting = 2131951630;

        private style() {}
    }

    public static final class xml {
        public static int shared_file_provider_paths = 2132082696;

        private xml() {}
    }
}
