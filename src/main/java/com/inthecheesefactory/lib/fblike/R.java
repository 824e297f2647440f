package com.inthecheesefactory.lib.fblike;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int com_facebook_blue=0x7f0b0014;
        public static final int com_facebook_button_background_color=0x7f0b0015;
        public static final int com_facebook_button_background_color_disabled=0x7f0b0016;
        public static final int com_facebook_button_background_color_pressed=0x7f0b0017;
        public static final int com_facebook_button_like_background_color_selected=0x7f0b0018;
        public static final int com_facebook_button_login_silver_background_color=0x7f0b0019;
        public static final int com_facebook_button_login_silver_background_color_pressed=0x7f0b001a;
        public static final int com_facebook_button_send_background_color=0x7f0b001b;
        public static final int com_facebook_button_send_background_color_pressed=0x7f0b001c;
        public static final int com_facebook_likeboxcountview_border_color=0x7f0b001d;
        public static final int com_facebook_likeboxcountview_text_color=0x7f0b001e;
        public static final int com_facebook_likeview_text_color=0x7f0b001f;
        public static final int com_facebook_share_button_text_color=0x7f0b0020;
    }
    public static final class dimen {
        public static final int com_facebook_likeboxcountview_border_radius=0x7f090052;
        public static final int com_facebook_likeboxcountview_border_width=0x7f090053;
        public static final int com_facebook_likeboxcountview_caret_height=0x7f090054;
        public static final int com_facebook_likeboxcountview_caret_width=0x7f090055;
        public static final int com_facebook_likeboxcountview_text_padding=0x7f090056;
        public static final int com_facebook_likeboxcountview_text_size=0x7f090057;
        public static final int com_facebook_likeview_edge_padding=0x7f090058;
        public static final int com_facebook_likeview_internal_padding=0x7f090059;
        public static final int com_facebook_likeview_text_size=0x7f09005a;
        public static final int com_facebook_profilepictureview_preset_size_large=0x7f09005b;
        public static final int com_facebook_profilepictureview_preset_size_normal=0x7f09005c;
        public static final int com_facebook_profilepictureview_preset_size_small=0x7f09005d;
        public static final int com_facebook_share_button_compound_drawable_padding=0x7f09005e;
        public static final int com_facebook_share_button_padding_bottom=0x7f09005f;
        public static final int com_facebook_share_button_padding_left=0x7f090060;
        public static final int com_facebook_share_button_padding_right=0x7f090061;
        public static final int com_facebook_share_button_padding_top=0x7f090062;
        public static final int com_facebook_share_button_text_size=0x7f090063;
        public static final int com_facebook_tooltip_horizontal_padding=0x7f090064;
    }
    public static final class drawable {
        public static final int com_facebook_button_background=0x7f02005c;
        public static final int com_facebook_button_icon=0x7f02005d;
        public static final int com_facebook_button_like_background=0x7f02005e;
        public static final int com_facebook_button_like_icon_selected=0x7f02005f;
        public static final int com_facebook_button_login_silver_background=0x7f020060;
        public static final int com_facebook_button_send_background=0x7f020061;
        public static final int com_facebook_button_send_icon=0x7f020062;
        public static final int com_facebook_close=0x7f020063;
        public static final int com_facebook_profile_picture_blank_portrait=0x7f020064;
        public static final int com_facebook_profile_picture_blank_square=0x7f020065;
        public static final int com_facebook_tooltip_black_background=0x7f020066;
        public static final int com_facebook_tooltip_black_bottomnub=0x7f020067;
        public static final int com_facebook_tooltip_black_topnub=0x7f020068;
        public static final int com_facebook_tooltip_black_xout=0x7f020069;
        public static final int com_facebook_tooltip_blue_background=0x7f02006a;
        public static final int com_facebook_tooltip_blue_bottomnub=0x7f02006b;
        public static final int com_facebook_tooltip_blue_topnub=0x7f02006c;
        public static final int com_facebook_tooltip_blue_xout=0x7f02006d;
        public static final int messenger_bubble_large_blue=0x7f0200c7;
        public static final int messenger_bubble_large_white=0x7f0200c8;
        public static final int messenger_bubble_small_blue=0x7f0200c9;
        public static final int messenger_bubble_small_white=0x7f0200ca;
        public static final int messenger_button_blue_bg_round=0x7f0200cb;
        public static final int messenger_button_blue_bg_selector=0x7f0200cc;
        public static final int messenger_button_send_round_shadow=0x7f0200cd;
        public static final int messenger_button_white_bg_round=0x7f0200ce;
        public static final int messenger_button_white_bg_selector=0x7f0200cf;
    }
    public static final class id {
        public static final int automatic=0x7f0c0041;
        public static final int bottom=0x7f0c003b;
        public static final int box_count=0x7f0c0038;
        public static final int btnLoginToLike=0x7f0c00c1;
        public static final int button=0x7f0c0039;
        public static final int center=0x7f0c003e;
        public static final int com_facebook_body_frame=0x7f0c00ae;
        public static final int com_facebook_button_xout=0x7f0c00b0;
        public static final int com_facebook_fragment_container=0x7f0c00ac;
        public static final int com_facebook_login_activity_progress_bar=0x7f0c00ad;
        public static final int com_facebook_tooltip_bubble_view_bottom_pointer=0x7f0c00b2;
        public static final int com_facebook_tooltip_bubble_view_text_body=0x7f0c00b1;
        public static final int com_facebook_tooltip_bubble_view_top_pointer=0x7f0c00af;
        public static final int display_always=0x7f0c0042;
        public static final int inline=0x7f0c003c;
        public static final int large=0x7f0c0044;
        public static final int left=0x7f0c003f;
        public static final int likeView=0x7f0c00c3;
        public static final int messenger_send_button=0x7f0c00c4;
        public static final int never_display=0x7f0c0043;
        public static final int normal=0x7f0c000b;
        public static final int open_graph=0x7f0c0035;
        public static final int page=0x7f0c0036;
        public static final int right=0x7f0c0040;
        public static final int small=0x7f0c0045;
        public static final int standard=0x7f0c003a;
        public static final int top=0x7f0c003d;
        public static final int tvLogin=0x7f0c00c2;
        public static final int unknown=0x7f0c0037;
    }
    public static final class layout {
        public static final int com_facebook_activity_layout=0x7f030020;
        public static final int com_facebook_login_fragment=0x7f030021;
        public static final int com_facebook_tooltip_bubble=0x7f030022;
        public static final int login_to_like=0x7f03002c;
        public static final int messenger_button_send_blue_large=0x7f03002d;
        public static final int messenger_button_send_blue_round=0x7f03002e;
        public static final int messenger_button_send_blue_small=0x7f03002f;
        public static final int messenger_button_send_white_large=0x7f030030;
        public static final int messenger_button_send_white_round=0x7f030031;
        public static final int messenger_button_send_white_small=0x7f030032;
    }
    public static final class string {
        public static final int app_name=0x7f060048;
        public static final int com_facebook_image_download_unknown_error=0x7f06003b;
        public static final int com_facebook_internet_permission_error_message=0x7f06003c;
        public static final int com_facebook_internet_permission_error_title=0x7f06003d;
        public static final int com_facebook_like_button_liked=0x7f060080;
        public static final int com_facebook_like_button_not_liked=0x7f060081;
        public static final int com_facebook_loading=0x7f06003e;
        public static final int com_facebook_loginview_cancel_action=0x7f06003f;
        public static final int com_facebook_loginview_log_in_button=0x7f060040;
        public static final int com_facebook_loginview_log_in_button_long=0x7f060082;
        public static final int com_facebook_loginview_log_out_action=0x7f060041;
        public static final int com_facebook_loginview_log_out_button=0x7f060042;
        public static final int com_facebook_loginview_logged_in_as=0x7f060043;
        public static final int com_facebook_loginview_logged_in_using_facebook=0x7f060044;
        public static final int com_facebook_send_button_text=0x7f060083;
        public static final int com_facebook_share_button_text=0x7f060084;
        public static final int com_facebook_tooltip_default=0x7f060085;
        public static final int messenger_send_button_text=0x7f060030;
    }
    public static final class style {
        public static final int MessengerButton=0x7f070086;
        public static final int MessengerButtonText=0x7f07008d;
        public static final int MessengerButtonText_Blue=0x7f07008e;
        public static final int MessengerButtonText_Blue_Large=0x7f07008f;
        public static final int MessengerButtonText_Blue_Small=0x7f070090;
        public static final int MessengerButtonText_White=0x7f070091;
        public static final int MessengerButtonText_White_Large=0x7f070092;
        public static final int MessengerButtonText_White_Small=0x7f070093;
        public static final int MessengerButton_Blue=0x7f070087;
        public static final int MessengerButton_Blue_Large=0x7f070088;
        public static final int MessengerButton_Blue_Small=0x7f070089;
        public static final int MessengerButton_White=0x7f07008a;
        public static final int MessengerButton_White_Large=0x7f07008b;
        public static final int MessengerButton_White_Small=0x7f07008c;
        public static final int com_facebook_button=0x7f070111;
        public static final int com_facebook_button_like=0x7f070112;
        public static final int com_facebook_button_send=0x7f070113;
        public static final int com_facebook_button_share=0x7f070114;
        public static final int com_facebook_loginview_default_style=0x7f070115;
        public static final int com_facebook_loginview_silver_style=0x7f070116;
        public static final int tooltip_bubble_text=0x7f070119;
    }
    public static final class styleable {
        public static final int[] com_facebook_like_view= { 2130772183, 2130772184, 2130772185, 2130772186, 2130772187, 2130772188 };
        public static final int[] com_facebook_login_view= { 2130772189, 2130772190, 2130772191, 2130772192 };
        public static final int[] com_facebook_profile_picture_view= { 2130772193, 2130772194 };
    }
}
