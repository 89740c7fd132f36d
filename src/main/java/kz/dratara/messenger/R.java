package kz.dratara.messenger;

public final class R {

    private R() {}

    public static final class color {

        private color() {}

        public static int colorPrimary = 2131099698;
        public static int iconBackground = 2131099770;
        public static int notification_icon_color = 2131100598;
        public static int splashscreen_background = 2131100614;
    }

    public static final class drawable {

        private drawable() {}

        public static int assets_brand_dratara_icon_transparent = 2131230839;
        public static int assets_brand_dratara_icon_white = 2131230840;
        public static int assets_brand_dratara_transparent = 2131230841;
        public static int ic_launcher_background = 2131230979;
        public static int node_modules_exporouter_assets_arrow_down = 2131231130;
        public static int node_modules_exporouter_assets_arrow_right = 2131231131;
        public static int node_modules_exporouter_assets_checkmark = 2131231132;
        public static int node_modules_exporouter_assets_error = 2131231133;
        public static int node_modules_exporouter_assets_file = 2131231134;
        public static int node_modules_exporouter_assets_forward = 2131231135;
        public static int node_modules_exporouter_assets_pkg = 2131231136;
        public static int node_modules_exporouter_assets_reactnavigation_elements_backicon = 2131231137;
        public static int node_modules_exporouter_assets_reactnavigation_elements_backiconmask = 2131231138;
        public static int node_modules_exporouter_assets_reactnavigation_elements_clearicon = 2131231139;
        public static int node_modules_exporouter_assets_reactnavigation_elements_closeicon = 2131231140;
        public static int node_modules_exporouter_assets_reactnavigation_elements_searchicon = 2131231141;
        public static int node_modules_exporouter_assets_sitemap = 2131231142;
        public static int node_modules_exporouter_assets_unmatched = 2131231143;
        public static int notification_icon = 2131231151;
        public static int dratara_launcher_foreground = 2131231160;
        public static int dratara_launcher_icon = 2131231161;
        public static int dratara_notification_icon = 2131231162;
        public static int dratara_tab_chat = 2131231163;
        public static int dratara_tab_chat_selected = 2131231164;
        public static int dratara_tab_contacts = 2131231165;
        public static int dratara_tab_contacts_selected = 2131231166;
        public static int dratara_tab_group = 2131231167;
        public static int dratara_tab_group_selected = 2131231168;
        public static int dratara_tab_phone = 2131231169;
        public static int dratara_tab_phone_selected = 2131231170;
        public static int dratara_tab_settings = 2131231171;
        public static int dratara_tab_settings_selected = 2131231172;
        public static int rn_edit_text_material = 2131231175;
        public static int splashscreen_logo = 2131231183;
    }

    public static final class integer {

        private integer() {}

        public static int react_native_dev_server_port = 2131427401;
    }

    public static final class mipmap {

        private mipmap() {}

        public static int ic_launcher = 2131755008;
        public static int ic_launcher_foreground = 2131755009;
        public static int ic_launcher_round = 2131755010;
    }

    public static final class raw {

        private raw() {}

        public static int assets_brand_codsoftware = 2131886080;
        public static int assets_preview_audiosample = 2131886081;
        public static int keep = 2131886083;
        public static int node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 2131886084;
    }

    public static final class string {

        private string() {}

        public static int app_name = 2131951645;
        public static int expo_splash_screen_resize_mode = 2131951795;
        public static int expo_system_ui_user_interface_style = 2131951796;
        public static int google_app_id = 2131951813;
        public static int google_crash_reporting_api_key = 2131951814;
        public static int project_id = 2131951956;
        public static int gcm_defaultSenderId = 2131951808;
        public static int google_storage_bucket = 2131951815;
        public static int google_api_key = 2131951812;
        public static int react_native_dev_server_ip = 2131951958;
    }

    public static final class style {

        private style() {}

        public static int AppTheme = 2132017165;
        public static int Theme_App_SplashScreen = 2132017799;
    }

    public static final class xml {

        private xml() {}

        public static int dratara_network_security = 2132148232;
    }
}
