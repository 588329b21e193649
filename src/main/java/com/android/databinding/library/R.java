package com.android.databinding.library;

public final class R {
    private R() {
    }

    public static final class styleable {

        public static final int[] FontFamily = {2130968799, 2130968800, 2130968801, 2130968802, 2130968803, 2130968804};
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130968797, 2130968805, 2130968806, 2130968807, 2130969166};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;

        private styleable() {
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131820826;
        public static final int TextAppearance_Compat_Notification_Info = 2131820827;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131820829;
        public static final int TextAppearance_Compat_Notification_Time = 2131820832;
        public static final int TextAppearance_Compat_Notification_Title = 2131820834;
        public static final int Widget_Compat_NotificationActionContainer = 2131821002;
        public static final int Widget_Compat_NotificationActionText = 2131821003;
        private style() {
        }
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131755450;

        private string() {
        }
    }

    public static final class layout {

        public static final int notification_action = 2131493009;
        public static final int notification_action_tombstone = 2131493010;
        public static final int notification_template_custom_big = 2131493017;
        public static final int notification_template_icon_group = 2131493018;
        public static final int notification_template_part_chronometer = 2131493022;
        public static final int notification_template_part_time = 2131493023;

        private layout() {
        }
    }


    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131361815;

        private integer() {
        }
    }

    public static final class id {
        public static final int action_container = 2131296271;
        public static final int action_divider = 2131296273;
        public static final int action_image = 2131296274;
        public static final int action_text = 2131296280;
        public static final int actions = 2131296281;
        public static final int async = 2131296294;
        public static final int blocking = 2131296300;
        public static final int chronometer = 2131296336;
        public static final int dataBinding = 2131296360;
        public static final int forever = 2131296406;
        public static final int icon = 2131296434;
        public static final int icon_group = 2131296440;
        public static final int info = 2131296552;
        public static final int italic = 2131296555;
        public static final int line1 = 2131296704;
        public static final int line3 = 2131296706;
        public static final int normal = 2131296753;
        public static final int notification_background = 2131296754;
        public static final int notification_main_column = 2131296755;
        public static final int notification_main_column_container = 2131296756;
        public static final int right_icon = 2131296808;
        public static final int right_side = 2131296809;
        public static final int text = 2131296881;
        public static final int text2 = 2131296883;
        public static final int time = 2131296927;
        public static final int title = 2131296940;

        private id() {
        }
    }

    public static final class drawable {

        public static final int notification_action_background = 2131231117;
        public static final int notification_bg = 2131231118;
        public static final int notification_bg_low = 2131231119;
        public static final int notification_bg_low_normal = 2131231120;
        public static final int notification_bg_low_pressed = 2131231121;
        public static final int notification_bg_normal = 2131231122;
        public static final int notification_bg_normal_pressed = 2131231123;
        public static final int notification_icon_background = 2131231124;
        public static final int notification_template_icon_bg = 2131231125;
        public static final int notification_template_icon_low_bg = 2131231126;
        public static final int notification_tile_bg = 2131231127;
        public static final int notify_panel_notification_icon_bg = 2131231128;

        private drawable() {
        }

    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165294;
        public static final int compat_button_inset_vertical_material = 2131165295;
        public static final int compat_button_padding_horizontal_material = 2131165296;
        public static final int compat_button_padding_vertical_material = 2131165297;
        public static final int compat_control_corner_material = 2131165298;

        public static final int notification_action_icon_size = 2131165429;
        public static final int notification_action_text_size = 2131165430;
        public static final int notification_big_circle_margin = 2131165431;
        public static final int notification_content_margin_start = 2131165432;
        public static final int notification_large_icon_height = 2131165433;
        public static final int notification_large_icon_width = 2131165434;
        public static final int notification_main_column_padding_top = 2131165435;
        public static final int notification_media_narrow_margin = 2131165436;
        public static final int notification_right_icon_size = 2131165437;
        public static final int notification_right_side_padding_top = 2131165438;
        public static final int notification_small_icon_background_padding = 2131165439;
        public static final int notification_small_icon_size_as_large = 2131165440;
        public static final int notification_subtext_size = 2131165441;
        public static final int notification_top_pad = 2131165442;
        public static final int notification_top_pad_large_text = 2131165443;

        private dimen() {
        }
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131099785;
        public static final int notification_icon_bg_color = 2131099786;
        public static final int ripple_material_light = 2131099800;
        public static final int secondary_text_default_material_light = 2131099802;

        private color() {
        }
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2131034112;

        private bool() {
        }
    }
    public static final class attr {
        public static final int font = 2130968797;
        public static final int fontProviderAuthority = 2130968799;
        public static final int fontProviderCerts = 2130968800;
        public static final int fontProviderFetchStrategy = 2130968801;
        public static final int fontProviderFetchTimeout = 2130968802;
        public static final int fontProviderPackage = 2130968803;
        public static final int fontProviderQuery = 2130968804;
        public static final int fontStyle = 2130968805;
        public static final int fontWeight = 2130968807;

        private attr() {
        }
    }

}
