package com.dc.angry.api;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int anim_pop_enter = 0x7f01000c;
        public static int anim_pop_in_right = 0x7f01000d;
        public static int anim_window_in_right = 0x7f01000e;
        public static int anim_window_out_right = 0x7f01000f;

        private anim() {
        }
    }

    public static final class color {
        public static int dc_background_color = 0x7f060106;
        public static int dc_banner_tips_color = 0x7f060107;
        public static int dc_captcha_color = 0x7f060108;
        public static int dc_color_FFFFFF = 0x7f060109;
        public static int dc_color_f1f1f1 = 0x7f06010a;
        public static int dc_input_hint_color = 0x7f06010b;
        public static int dc_input_text_color = 0x7f06010c;
        public static int dc_main_button_text_color = 0x7f06010d;
        public static int dc_main_color = 0x7f06010e;
        public static int dc_normal_text_color = 0x7f06010f;
        public static int dc_protocol_highlight_color = 0x7f060110;
        public static int dc_sub_button_text_color = 0x7f060111;
        public static int dc_text_pre = 0x7f060112;
        public static int dc_tips_background_color = 0x7f060113;
        public static int dc_tips_text_color = 0x7f060114;
        public static int dc_title_color = 0x7f060115;
        public static int dc_transparent = 0x7f060116;
        public static int dc_user_center_main_color = 0x7f060117;
        public static int dc_user_center_sub_color = 0x7f060118;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_select_trans = 0x7f0800eb;
        public static int bg_select_white = 0x7f0800ec;
        public static int dc_bg_account_info = 0x7f08012c;
        public static int dc_bg_btn_main = 0x7f08012d;
        public static int dc_bg_btn_main_enable = 0x7f08012e;
        public static int dc_bg_select_check_icon = 0x7f08012f;
        public static int dc_bg_select_main_long_btn = 0x7f080130;
        public static int dc_bg_select_main_long_btn1 = 0x7f080131;
        public static int dc_bg_select_main_short_btn = 0x7f080132;
        public static int dc_bg_select_sub_btn = 0x7f080133;
        public static int dc_bg_select_text_click = 0x7f080134;
        public static int dc_bg_stroke_main = 0x7f080135;
        public static int dc_bg_tost = 0x7f080136;

        private drawable() {
        }
    }

    public static final class layout {
        public static int dc_dialog_transparent = 0x7f0d0042;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int dc_bg_account_info = 0x7f0f0002;
        public static int dc_bg_account_infos = 0x7f0f0003;
        public static int dc_bg_input = 0x7f0f0004;
        public static int dc_bg_login_big_interior = 0x7f0f0005;
        public static int dc_bg_login_big_outside = 0x7f0f0006;
        public static int dc_bg_login_mid_interior = 0x7f0f0007;
        public static int dc_bg_login_mid_outside = 0x7f0f0008;
        public static int dc_bg_login_s_interior = 0x7f0f0009;
        public static int dc_bg_login_s_outside = 0x7f0f000a;
        public static int dc_bg_main_long_button = 0x7f0f000b;
        public static int dc_bg_main_long_button_pre = 0x7f0f000c;
        public static int dc_bg_main_short_button = 0x7f0f000d;
        public static int dc_bg_main_short_pre_button = 0x7f0f000e;
        public static int dc_bg_sub_button = 0x7f0f000f;
        public static int dc_bg_sub_button_pre = 0x7f0f0010;
        public static int dc_box_nomol = 0x7f0f0011;
        public static int dc_box_select = 0x7f0f0012;
        public static int dc_consumption_order_empty = 0x7f0f0013;
        public static int dc_float_ball = 0x7f0f0014;
        public static int dc_icon_add = 0x7f0f0015;
        public static int dc_icon_back = 0x7f0f0016;
        public static int dc_icon_captcha = 0x7f0f0017;
        public static int dc_icon_close = 0x7f0f0018;
        public static int dc_icon_delete = 0x7f0f0019;
        public static int dc_icon_down = 0x7f0f001a;
        public static int dc_icon_email = 0x7f0f001b;
        public static int dc_icon_email_tips = 0x7f0f001c;
        public static int dc_icon_help = 0x7f0f001d;
        public static int dc_icon_id_name = 0x7f0f001e;
        public static int dc_icon_id_num = 0x7f0f001f;
        public static int dc_icon_invisible = 0x7f0f0020;
        public static int dc_icon_password = 0x7f0f0021;
        public static int dc_icon_paswd = 0x7f0f0022;
        public static int dc_icon_phone = 0x7f0f0023;
        public static int dc_icon_tag = 0x7f0f0024;
        public static int dc_icon_time = 0x7f0f0025;
        public static int dc_icon_ui_close = 0x7f0f0026;
        public static int dc_icon_up = 0x7f0f0027;
        public static int dc_icon_username = 0x7f0f0028;
        public static int dc_icon_visible = 0x7f0f0029;
        public static int dc_login_account = 0x7f0f002a;
        public static int dc_login_email = 0x7f0f002b;
        public static int dc_login_facebook = 0x7f0f002c;
        public static int dc_login_google = 0x7f0f002d;
        public static int dc_login_mobie = 0x7f0f002e;
        public static int dc_login_pgs = 0x7f0f002f;
        public static int dc_login_qq = 0x7f0f0030;
        public static int dc_login_quick = 0x7f0f0031;
        public static int dc_login_tap = 0x7f0f0032;
        public static int dc_login_twitter = 0x7f0f0033;
        public static int dc_login_vk = 0x7f0f0034;
        public static int dc_login_wechat = 0x7f0f0035;
        public static int dc_login_weibo = 0x7f0f0036;
        public static int dc_logo = 0x7f0f0037;
        public static int dc_loign_huawei = 0x7f0f0038;
        public static int dc_pay_alipay = 0x7f0f0039;
        public static int dc_user_account = 0x7f0f003a;
        public static int dc_user_agreement = 0x7f0f003b;
        public static int dc_user_bind = 0x7f0f003c;
        public static int dc_user_consumption_order = 0x7f0f003d;
        public static int dc_user_delete = 0x7f0f003e;
        public static int dc_user_email = 0x7f0f003f;
        public static int dc_user_exit_login = 0x7f0f0040;
        public static int dc_user_help = 0x7f0f0041;
        public static int dc_user_idcard = 0x7f0f0042;
        public static int dc_user_more = 0x7f0f0043;
        public static int dc_user_password = 0x7f0f0044;
        public static int dc_user_phone = 0x7f0f0045;
        public static int dc_user_secrecy = 0x7f0f0046;
        public static int dc_user_social = 0x7f0f0047;

        private mipmap() {
        }
    }

    public static final class string {
        public static int a_sdk_age_confirm_content = 0x7f120007;
        public static int a_sdk_age_confirm_content_age = 0x7f120008;
        public static int a_sdk_age_confirm_content_reward = 0x7f120009;
        public static int a_sdk_age_confirm_select_over = 0x7f12000a;
        public static int a_sdk_age_confirm_select_under = 0x7f12000b;
        public static int a_sdk_agreement_and_privacy_content = 0x7f12000c;
        public static int a_sdk_agreement_and_privacy_content1 = 0x7f12000d;
        public static int a_sdk_agreement_and_privacy_content_mainland = 0x7f12000e;
        public static int a_sdk_agreement_and_privacy_update_content = 0x7f12000f;
        public static int a_sdk_agreement_and_privacy_update_content1 = 0x7f120010;
        public static int a_sdk_agreement_and_privacy_update_content_mainland = 0x7f120011;
        public static int a_sdk_cancel = 0x7f120012;
        public static int a_sdk_cancel_mainland = 0x7f120013;
        public static int a_sdk_common_agree = 0x7f120014;
        public static int a_sdk_common_agree_mainland = 0x7f120015;
        public static int a_sdk_common_confirm = 0x7f120016;
        public static int a_sdk_common_confirm_mainland = 0x7f120017;
        public static int a_sdk_common_reject = 0x7f120018;
        public static int a_sdk_common_reject_again = 0x7f120019;
        public static int a_sdk_common_reject_mainland = 0x7f12001a;
        public static int a_sdk_oversea_common_reject_again = 0x7f12001b;
        public static int a_sdk_payer_party_list = 0x7f12001c;
        public static int a_sdk_personalized_advertising_content = 0x7f12001d;
        public static int a_sdk_personalized_advertising_content1 = 0x7f12001e;
        public static int a_sdk_personalized_advertising_content2 = 0x7f12001f;
        public static int a_sdk_personalized_advertising_content3 = 0x7f120020;
        public static int a_sdk_personalized_advertising_title = 0x7f120021;
        public static int a_sdk_privacy_policy = 0x7f120022;
        public static int a_sdk_privacy_policy_match = 0x7f120023;
        public static int a_sdk_privacy_policy_match_mainland = 0x7f120024;
        public static int a_sdk_reminder_tip_title = 0x7f120025;
        public static int a_sdk_third_party_list = 0x7f120026;
        public static int a_sdk_third_party_list_match = 0x7f120027;
        public static int a_sdk_user_agreement = 0x7f120028;
        public static int a_sdk_user_agreement_match = 0x7f120029;
        public static int a_sdk_user_agreement_match_mainland = 0x7f12002a;
        public static int dc_ad_close = 0x7f1200ba;
        public static int dc_ad_show_timeout_tips = 0x7f1200bf;
        public static int dc_agreement_and_privacy_tips = 0x7f1200c0;
        public static int dc_bind_social_title = 0x7f1200c1;
        public static int dc_common_question = 0x7f1200c2;
        public static int dc_dialog_cancel_tips_mainland = 0x7f1200c3;
        public static int dc_dialog_protocol_title = 0x7f1200c4;
        public static int dc_protocol_third_server_error = 0x7f1200c5;
        public static int dc_user_center_social_tips1 = 0x7f1200c6;

        private string() {
        }
    }

    public static final class style {
        public static int DcDialogHalfTransparent = 0x7f1300c8;
        public static int DcDialogTransparent = 0x7f1300c9;
        public static int dc_bg_inner_big = 0x7f1301c5;
        public static int dc_bg_inner_mid = 0x7f1301c6;
        public static int dc_bg_inner_small = 0x7f1301c7;
        public static int dc_bg_out_big = 0x7f1301c8;
        public static int dc_bg_out_mid = 0x7f1301c9;
        public static int dc_bg_out_small = 0x7f1301ca;
        public static int dc_comm_btn = 0x7f1301cb;
        public static int dc_edit_text = 0x7f1301cc;
        public static int dc_edit_text_w_h = 0x7f1301cd;
        public static int dc_text_tips = 0x7f1301ce;
        public static int dc_text_title = 0x7f1301cf;
        public static int dialog_anim_style = 0x7f1301d0;
        public static int popwin_anim_style = 0x7f1301d1;

        private style() {
        }
    }
}
