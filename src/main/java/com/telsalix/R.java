package com.telsalix;

public final class R {
    public static final class attr {
        public static final int buttonSize = 2130968651;
        public static final int circleCrop = 2130968664;
        public static final int colorScheme = 2130968681;
        public static final int imageAspectRatio = 2130968787;
        public static final int imageAspectRatioAdjust = 2130968788;
        public static final int scopeUris = 2130968941;
    }
    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2131099733;
        public static final int common_google_signin_btn_text_dark_default = 2131099734;
        public static final int common_google_signin_btn_text_dark_disabled = 2131099735;
        public static final int common_google_signin_btn_text_dark_focused = 2131099736;
        public static final int common_google_signin_btn_text_dark_pressed = 2131099737;
        public static final int common_google_signin_btn_text_light = 2131099738;
        public static final int common_google_signin_btn_text_light_default = 2131099739;
        public static final int common_google_signin_btn_text_light_disabled = 2131099740;
        public static final int common_google_signin_btn_text_light_focused = 2131099741;
        public static final int common_google_signin_btn_text_light_pressed = 2131099742;
        public static final int common_google_signin_btn_tint = 2131099743;
    }
    public static final class drawable {
        public static final int common_full_open_on_phone = 2131230923;
        public static final int common_google_signin_btn_icon_dark = 2131230924;
        public static final int common_google_signin_btn_icon_dark_focused = 2131230925;
        public static final int common_google_signin_btn_icon_dark_normal = 2131230926;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2131230927;
        public static final int common_google_signin_btn_icon_disabled = 2131230928;
        public static final int common_google_signin_btn_icon_light = 2131230929;
        public static final int common_google_signin_btn_icon_light_focused = 2131230930;
        public static final int common_google_signin_btn_icon_light_normal = 2131230931;
        public static final int common_google_signin_btn_icon_light_normal_background = 2131230932;
        public static final int common_google_signin_btn_text_dark = 2131230933;
        public static final int common_google_signin_btn_text_dark_focused = 2131230934;
        public static final int common_google_signin_btn_text_dark_normal = 2131230935;
        public static final int common_google_signin_btn_text_dark_normal_background = 2131230936;
        public static final int common_google_signin_btn_text_disabled = 2131230937;
        public static final int common_google_signin_btn_text_light = 2131230938;
        public static final int common_google_signin_btn_text_light_focused = 2131230939;
        public static final int common_google_signin_btn_text_light_normal = 2131230940;
        public static final int common_google_signin_btn_text_light_normal_background = 2131230941;
        public static final int googleg_disabled_color_18 = 2131231087;
        public static final int googleg_standard_color_18 = 2131231088;
    }
    public static final class id {
        public static final int adjust_height = 2131296305;
        public static final int adjust_width = 2131296306;
        public static final int auto = 2131296321;
        public static final int dark = 2131296509;
        public static final int icon_only = 2131296674;
        public static final int light = 2131296729;
        public static final int none = 2131296943;
        public static final int standard = 2131297172;
        public static final int wide = 2131297349;
    }
    public static final class integer {
        public static final int google_play_services_version = 2131361799;
    }
    public static final class string {
        public static final int app_name = 2131623975;
        public static final int common_google_play_services_enable_button = 2131624028;
        public static final int common_google_play_services_enable_text = 2131624029;
        public static final int common_google_play_services_enable_title = 2131624030;
        public static final int common_google_play_services_install_button = 2131624031;
        public static final int common_google_play_services_install_text = 2131624032;
        public static final int common_google_play_services_install_title = 2131624033;
        public static final int common_google_play_services_notification_ticker = 2131624034;
        public static final int common_google_play_services_unknown_issue = 2131624035;
        public static final int common_google_play_services_unsupported_text = 2131624036;
        public static final int common_google_play_services_update_button = 2131624037;
        public static final int common_google_play_services_update_text = 2131624038;
        public static final int common_google_play_services_update_title = 2131624039;
        public static final int common_google_play_services_updating_text = 2131624040;
        public static final int common_google_play_services_wear_update_text = 2131624041;
        public static final int common_open_on_phone = 2131624042;
        public static final int common_signin_button_text = 2131624043;
        public static final int common_signin_button_text_long = 2131624044;
    }
    public static final class styleable {
        public static final int[] LoadingImageView = {2130968664, 2130968787, 2130968788};
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int[] SignInButton = {2130968651, 2130968681, 2130968941};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }
    public static final class xml {
        public static final int remote_config_defaults = com.jaldarix.ludo.R.xml.remote_config_defaults;
    }
}
