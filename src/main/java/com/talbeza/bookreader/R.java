package com.talbeza.bookreader;

public final class R {
    public static final class attr {
        public static final int buttonAlignment = 0x7f040051;
        public static final int buttonColor = 0x7f040057;
        public static final int buttonRaised = 0x7f04005b;
        public static final int cornerRadiusBottomEnd = 0x7f0400ac;
        public static final int cornerRadiusBottomStart = 0x7f0400ad;
        public static final int cornerRadiusTopEnd = 0x7f0400ae;
        public static final int cornerRadiusTopStart = 0x7f0400af;
        public static final int layout = 0x7f040130;
        public static final int leading = 0x7f04013c;
        public static final int primaryButtonText = 0x7f0401ac;
        public static final int secondaryButtonText = 0x7f0401c0;
        public static final int stackedMargin = 0x7f0401dc;
    }

    public static final class color {
        public static final int black_alpha_38 = 0x7f060033;
        public static final int black_body_color_list = 0x7f060034;
        public static final int black_title_color_list = 0x7f060035;
        public static final int blue_when_enabled = 0x7f060036;
        public static final int default_icon_color = 0x7f06004d;
        public static final int default_icon_color_blue = 0x7f06004e;
        public static final int default_text_color = 0x7f06004f;
        public static final int default_text_color_link = 0x7f060050;
        public static final int default_text_color_secondary = 0x7f060051;
        public static final int disabled_text_color = 0x7f060063;
        public static final int dropdown_dark_divider_color = 0x7f060064;
        public static final int dropdown_divider_color = 0x7f060065;
        public static final int modern_blue_300 = 0x7f060097;
        public static final int modern_blue_600 = 0x7f060098;
        public static final int modern_grey_100 = 0x7f060099;
        public static final int modern_grey_200 = 0x7f06009a;
        public static final int modern_grey_300 = 0x7f06009b;
        public static final int modern_grey_400 = 0x7f06009c;
        public static final int modern_grey_50 = 0x7f06009d;
        public static final int modern_grey_500 = 0x7f06009e;
        public static final int modern_grey_600 = 0x7f06009f;
        public static final int modern_grey_700 = 0x7f0600a0;
        public static final int modern_grey_800 = 0x7f0600a1;
        public static final int modern_grey_900 = 0x7f0600a2;
    }

    public static final class dimen {
        public static final int button_compat_corner_radius = 0x7f07004d;
        public static final int config_min_scaling_span = 0x7f070059;
        public static final int dropdown_icon_margin = 0x7f070088;
        public static final int dropdown_item_divider_height = 0x7f070089;
        public static final int dropdown_item_height = 0x7f07008a;
        public static final int dropdown_item_label_margin = 0x7f07008b;
        public static final int headline_size_large = 0x7f07008f;
        public static final int headline_size_medium = 0x7f070090;
        public static final int text_size_large = 0x7f070114;
        public static final int text_size_medium = 0x7f070115;
        public static final int text_size_small = 0x7f070116;
    }

    public static final class drawable {
        public static final int button_borderless_compat = 0x7f080063;
        public static final int button_compat = 0x7f080064;
        public static final int button_compat_shape = 0x7f080065;
        public static final int dropdown_label_color = 0x7f080081;
        public static final int dropdown_popup_background = 0x7f080082;
        public static final int dropdown_popup_background_down = 0x7f080083;
        public static final int dropdown_popup_background_up = 0x7f080084;
        public static final int nfbr_select_handle_end = 0x7f0800d3;
        public static final int nfbr_select_handle_line = 0x7f0800d4;
        public static final int nfbr_select_handle_start = 0x7f0800d5;
        public static final int publus_select_handle_end = 0x7f0800e3;
        public static final int publus_select_handle_line = 0x7f0800e4;
        public static final int publus_select_handle_start = 0x7f0800e5;
        public static final int viewer_scroll_h_a = 0x7f0800ec;
        public static final int viewer_scroll_v_a = 0x7f0800ed;
    }

    public static final class style {
        public static final int BlackBody = 0x7f1000ca;
        public static final int BlackBodyDefault = 0x7f1000cb;
        public static final int BlackButtonText = 0x7f1000cc;
        public static final int BlackCaption = 0x7f1000cd;
        public static final int BlackCaptionDefault = 0x7f1000ce;
        public static final int BlackDisabledText1 = 0x7f1000cf;
        public static final int BlackDisabledText2 = 0x7f1000d0;
        public static final int BlackDisabledText3 = 0x7f1000d1;
        public static final int BlackHeadline1 = 0x7f1000d2;
        public static final int BlackHeadline2 = 0x7f1000d3;
        public static final int BlackHint1 = 0x7f1000d4;
        public static final int BlackHint2 = 0x7f1000d5;
        public static final int BlackLink = 0x7f1000d6;
        public static final int BlackTitle1 = 0x7f1000d7;
        public static final int BlackTitle2 = 0x7f1000d8;
        public static final int BlueButtonText1 = 0x7f1000d9;
        public static final int BlueButtonText2 = 0x7f1000da;
        public static final int BlueLink1 = 0x7f1000db;
        public static final int BlueLink2 = 0x7f1000dc;
        public static final int BlueLink3 = 0x7f1000dd;
        public static final int ButtonCompat = 0x7f1000e0;
        public static final int ButtonCompatBase = 0x7f1000e1;
        public static final int ButtonCompatBorderless = 0x7f1000e2;
        public static final int ButtonCompatBorderlessOverlay = 0x7f1000e3;
        public static final int ButtonCompatOverlay = 0x7f1000e4;
        public static final int DropdownPopupWindow = 0x7f1000e8;
        public static final int RobotoMediumStyle = 0x7f10012d;
        public static final int TextAppearance = 0x7f100141;
        public static final int WhiteBody = 0x7f1001d9;
        public static final int WhiteBodyIncognito = 0x7f1001da;
        public static final int WhiteButtonText = 0x7f1001db;
        public static final int WhiteHeadline1 = 0x7f1001dc;
        public static final int WhiteHeadline2 = 0x7f1001dd;
        public static final int WhiteHeadlineIncognito = 0x7f1001de;
        public static final int WhiteLink = 0x7f1001df;
        public static final int WhiteTitle1 = 0x7f1001e0;
        public static final int WhiteTitle2 = 0x7f1001e1;
    }

    public static final class styleable {
        public static final int[] AsyncViewStub = {0x7f040130};

        public static final int[] ButtonCompat = {0x7f040057, 0x7f04005b};

        public static final int[] DualControlLayout = {0x7f040051, 0x7f0401ac, 0x7f0401c0, 0x7f0401dc};

        public static final int[] RoundedCornerImageView = {0x7f0400ac, 0x7f0400ad, 0x7f0400ae, 0x7f0400af};

        public static final int[] TextViewWithLeading = {0x7f04013c};

        public static final int AsyncViewStub_layout = 0;

        public static final int ButtonCompat_buttonColor = 0;
        public static final int ButtonCompat_buttonRaised = 1;

        public static final int DualControlLayout_buttonAlignment = 0;
        public static final int DualControlLayout_primaryButtonText = 1;
        public static final int DualControlLayout_secondaryButtonText = 2;
        public static final int DualControlLayout_stackedMargin = 3;

        public static final int RoundedCornerImageView_cornerRadiusBottomEnd = 0;
        public static final int RoundedCornerImageView_cornerRadiusBottomStart = 1;
        public static final int RoundedCornerImageView_cornerRadiusTopEnd = 2;
        public static final int RoundedCornerImageView_cornerRadiusTopStart = 3;

        public static final int TextViewWithLeading_leading = 0;
    }

    public static final class id {
        public static final int apart = 0x7f090022;
        public static final int dropdown_label = 0x7f090058;
        public static final int dropdown_label_wrapper = 0x7f090059;
        public static final int dropdown_popup_window = 0x7f09005a;
        public static final int dropdown_sublabel = 0x7f09005b;
        public static final int end = 0x7f09005e;
        public static final int end_dropdown_icon = 0x7f09005f;
        public static final int start = 0x7f090123;
        public static final int start_dropdown_icon = 0x7f090124;
    }

    public static final class layout {
        public static final int dropdown_item = 0x7f0c002e;
    }

    public static final class integer {
        public static final int min_screen_width_bucket = 0x7f0a000a;
    }

}
