package com.google.firebase.functions;

public final class R {
    public static final class attr {
        public static final int buttonSize = 2130968654;
        public static final int circleCrop = 2130968668;
        public static final int colorScheme = 2130968685;
        public static final int font = 2130968771;
        public static final int fontProviderAuthority = 2130968773;
        public static final int fontProviderCerts = 2130968774;
        public static final int fontProviderFetchStrategy = 2130968775;
        public static final int fontProviderFetchTimeout = 2130968776;
        public static final int fontProviderPackage = 2130968777;
        public static final int fontProviderQuery = 2130968778;
        public static final int fontStyle = 2130968779;
        public static final int fontWeight = 2130968780;
        public static final int imageAspectRatio = 2130968796;
        public static final int imageAspectRatioAdjust = 2130968797;
        public static final int scopeUris = 2130968959;
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2131034112;
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2131099736;
        public static final int common_google_signin_btn_text_dark_default = 2131099737;
        public static final int common_google_signin_btn_text_dark_disabled = 2131099738;
        public static final int common_google_signin_btn_text_dark_focused = 2131099739;
        public static final int common_google_signin_btn_text_dark_pressed = 2131099740;
        public static final int common_google_signin_btn_text_light = 2131099741;
        public static final int common_google_signin_btn_text_light_default = 2131099742;
        public static final int common_google_signin_btn_text_light_disabled = 2131099743;
        public static final int common_google_signin_btn_text_light_focused = 2131099744;
        public static final int common_google_signin_btn_text_light_pressed = 2131099745;
        public static final int common_google_signin_btn_tint = 2131099746;
        public static final int notification_action_color_filter = 2131099878;
        public static final int notification_icon_bg_color = 2131099879;
        public static final int notification_material_background_media_default_color = 2131099880;
        public static final int primary_text_default_material_dark = 2131099889;
        public static final int ripple_material_light = 2131099898;
        public static final int secondary_text_default_material_dark = 2131099902;
        public static final int secondary_text_default_material_light = 2131099903;
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165302;
        public static final int compat_button_inset_vertical_material = 2131165303;
        public static final int compat_button_padding_horizontal_material = 2131165304;
        public static final int compat_button_padding_vertical_material = 2131165305;
        public static final int compat_control_corner_material = 2131165306;
        public static final int notification_action_icon_size = 2131165444;
        public static final int notification_action_text_size = 2131165445;
        public static final int notification_big_circle_margin = 2131165446;
        public static final int notification_content_margin_start = 2131165447;
        public static final int notification_large_icon_height = 2131165448;
        public static final int notification_large_icon_width = 2131165449;
        public static final int notification_main_column_padding_top = 2131165450;
        public static final int notification_media_narrow_margin = 2131165451;
        public static final int notification_right_icon_size = 2131165452;
        public static final int notification_right_side_padding_top = 2131165453;
        public static final int notification_small_icon_background_padding = 2131165454;
        public static final int notification_small_icon_size_as_large = 2131165455;
        public static final int notification_subtext_size = 2131165456;
        public static final int notification_top_pad = 2131165457;
        public static final int notification_top_pad_large_text = 2131165458;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2131230931;
        public static final int common_google_signin_btn_icon_dark = 2131230932;
        public static final int common_google_signin_btn_icon_dark_focused = 2131230933;
        public static final int common_google_signin_btn_icon_dark_normal = 2131230934;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2131230935;
        public static final int common_google_signin_btn_icon_disabled = 2131230936;
        public static final int common_google_signin_btn_icon_light = 2131230937;
        public static final int common_google_signin_btn_icon_light_focused = 2131230938;
        public static final int common_google_signin_btn_icon_light_normal = 2131230939;
        public static final int common_google_signin_btn_icon_light_normal_background = 2131230940;
        public static final int common_google_signin_btn_text_dark = 2131230941;
        public static final int common_google_signin_btn_text_dark_focused = 2131230942;
        public static final int common_google_signin_btn_text_dark_normal = 2131230943;
        public static final int common_google_signin_btn_text_dark_normal_background = 2131230944;
        public static final int common_google_signin_btn_text_disabled = 2131230945;
        public static final int common_google_signin_btn_text_light = 2131230946;
        public static final int common_google_signin_btn_text_light_focused = 2131230947;
        public static final int common_google_signin_btn_text_light_normal = 2131230948;
        public static final int common_google_signin_btn_text_light_normal_background = 2131230949;
        public static final int googleg_disabled_color_18 = 2131231091;
        public static final int googleg_standard_color_18 = 2131231092;
        public static final int notification_action_background = 2131231331;
        public static final int notification_bg = 2131231332;
        public static final int notification_bg_low = 2131231333;
        public static final int notification_bg_low_normal = 2131231334;
        public static final int notification_bg_low_pressed = 2131231335;
        public static final int notification_bg_normal = 2131231336;
        public static final int notification_bg_normal_pressed = 2131231337;
        public static final int notification_icon_background = 2131231339;
        public static final int notification_template_icon_bg = 2131231341;
        public static final int notification_template_icon_low_bg = 2131231342;
        public static final int notification_tile_bg = 2131231343;
        public static final int notify_panel_notification_icon_bg = 2131231344;
    }

    public static final class id {
        public static final int action0 = 2131296267;
        public static final int action_container = 2131296275;
        public static final int action_divider = 2131296277;
        public static final int action_image = 2131296278;
        public static final int action_text = 2131296284;
        public static final int actions = 2131296285;
        public static final int adjust_height = 2131296306;
        public static final int adjust_width = 2131296307;
        public static final int async = 2131296336;
        public static final int auto = 2131296339;
        public static final int blocking = 2131296369;
        public static final int cancel_action = 2131296407;
        public static final int chronometer = 2131296437;
        public static final int dark = 2131296556;
        public static final int end_padder = 2131296625;
        public static final int forever = 2131296675;
        public static final int icon = 2131296758;
        public static final int icon_group = 2131296759;
        public static final int icon_only = 2131296761;
        public static final int info = 2131296773;
        public static final int italic = 2131296790;
        public static final int light = 2131296827;
        public static final int line1 = 2131296829;
        public static final int line3 = 2131296830;
        public static final int media_actions = 2131296864;
        public static final int none = 2131297073;
        public static final int normal = 2131297074;
        public static final int notification_background = 2131297078;
        public static final int notification_main_column = 2131297081;
        public static final int notification_main_column_container = 2131297082;
        public static final int right_icon = 2131297228;
        public static final int right_side = 2131297229;
        public static final int standard = 2131297313;
        public static final int status_bar_latest_event_content = 2131297318;
        public static final int text = 2131297336;
        public static final int text2 = 2131297338;
        public static final int time = 2131297358;
        public static final int title = 2131297363;
        public static final int wide = 2131297504;
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131361796;
        public static final int google_play_services_version = 2131361799;
        public static final int status_bar_notification_info_maxnum = 2131361802;
    }

    public static final class layout {
        public static final int notification_action = 2131427493;
        public static final int notification_action_tombstone = 2131427494;
        public static final int notification_media_action = 2131427496;
        public static final int notification_media_cancel_action = 2131427497;
        public static final int notification_template_big_media = 2131427498;
        public static final int notification_template_big_media_custom = 2131427499;
        public static final int notification_template_big_media_narrow = 2131427500;
        public static final int notification_template_big_media_narrow_custom = 2131427501;
        public static final int notification_template_custom_big = 2131427502;
        public static final int notification_template_icon_group = 2131427503;
        public static final int notification_template_lines_media = 2131427504;
        public static final int notification_template_media = 2131427505;
        public static final int notification_template_media_custom = 2131427506;
        public static final int notification_template_part_chronometer = 2131427507;
        public static final int notification_template_part_time = 2131427508;
    }

    public static final class string {
        public static final int common_google_play_services_enable_button = 2131624039;
        public static final int common_google_play_services_enable_text = 2131624040;
        public static final int common_google_play_services_enable_title = 2131624041;
        public static final int common_google_play_services_install_button = 2131624042;
        public static final int common_google_play_services_install_text = 2131624043;
        public static final int common_google_play_services_install_title = 2131624044;
        public static final int common_google_play_services_notification_channel_name = 2131624045;
        public static final int common_google_play_services_notification_ticker = 2131624046;
        public static final int common_google_play_services_unknown_issue = 2131624047;
        public static final int common_google_play_services_unsupported_text = 2131624048;
        public static final int common_google_play_services_update_button = 2131624049;
        public static final int common_google_play_services_update_text = 2131624050;
        public static final int common_google_play_services_update_title = 2131624051;
        public static final int common_google_play_services_updating_text = 2131624052;
        public static final int common_google_play_services_wear_update_text = 2131624053;
        public static final int common_open_on_phone = 2131624054;
        public static final int common_signin_button_text = 2131624055;
        public static final int common_signin_button_text_long = 2131624056;
        public static final int status_bar_notification_info_overflow = 2131624491;
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131689737;
        public static final int TextAppearance_Compat_Notification_Info = 2131689738;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131689739;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131689740;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131689741;
        public static final int TextAppearance_Compat_Notification_Media = 2131689742;
        public static final int TextAppearance_Compat_Notification_Time = 2131689743;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131689744;
        public static final int TextAppearance_Compat_Notification_Title = 2131689745;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131689746;
        public static final int Widget_Compat_NotificationActionContainer = 2131689868;
        public static final int Widget_Compat_NotificationActionText = 2131689869;
    }

    public static final class styleable {
        public static final int[] FontFamily = new int[]{R.attr.fontProviderAuthority, R.attr.fontProviderCerts, R.attr.fontProviderFetchStrategy, R.attr.fontProviderFetchTimeout, R.attr.fontProviderPackage, R.attr.fontProviderQuery};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
        public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, R.attr.font, R.attr.fontStyle, R.attr.fontWeight};
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int[] LoadingImageView = new int[]{R.attr.circleCrop, R.attr.imageAspectRatio, R.attr.imageAspectRatioAdjust};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
        public static final int[] SignInButton = new int[]{R.attr.buttonSize, R.attr.colorScheme, R.attr.scopeUris};
    }
}
