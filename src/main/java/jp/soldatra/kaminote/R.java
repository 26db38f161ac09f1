package jp.soldatra.kaminote;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class anim {
        public static final int openrec_activity_close_enter=0x7f040000;
        public static final int openrec_activity_close_exit=0x7f040001;
        public static final int openrec_activity_open_enter=0x7f040002;
        public static final int openrec_activity_open_exit=0x7f040003;
        public static final int openrec_fade_in=0x7f040004;
        public static final int openrec_fade_out=0x7f040005;
    }
    public static final class array {
        public static final int openrec_trimming_target_list=0x7f080000;
    }
    public static final class attr {
        public static final int metaButtonBarButtonStyle=0x7f010001;
        public static final int metaButtonBarStyle=0x7f010000;
    }
    public static final class color {
        public static final int openrec_base_gray=0x7f090000;
        public static final int openrec_black=0x7f090001;
        public static final int openrec_black_overlay=0x7f090002;
        public static final int openrec_dark_black_half=0x7f090003;
        public static final int openrec_divider=0x7f090004;
        public static final int openrec_edge_gray=0x7f090005;
        public static final int openrec_green_on=0x7f090006;
        public static final int openrec_rec=0x7f090007;
        public static final int openrec_white=0x7f090008;
        public static final int openrec_white_half=0x7f090009;
        public static final int openrec_white_overlay=0x7f09000a;
    }
    public static final class dimen {
        public static final int openrec_activity_horizontal_margin=0x7f0a0000;
        public static final int openrec_activity_vertical_margin=0x7f0a0001;
        public static final int openrec_bar_height=0x7f0a0002;
        public static final int openrec_face_camera_padding_size=0x7f0a0003;
        public static final int openrec_list_dialog_button_height=0x7f0a0004;
        public static final int openrec_list_dialog_button_textsize=0x7f0a0005;
        public static final int openrec_list_dialog_item_height=0x7f0a0006;
        public static final int openrec_list_dialog_item_textsize=0x7f0a0007;
        public static final int openrec_list_dialog_title_height=0x7f0a0008;
        public static final int openrec_list_dialog_title_textsize=0x7f0a0009;
        public static final int openrec_slider_wrapper_width=0x7f0a000a;
        public static final int openrec_text_size_large=0x7f0a000b;
        public static final int openrec_text_size_medium=0x7f0a000c;
        public static final int openrec_text_size_small=0x7f0a000d;
        public static final int openrec_text_size_xlarge=0x7f0a000e;
        public static final int openrec_trim_image_size=0x7f0a000f;
    }
    public static final class drawable {
        public static final int app_banner=0x7f020000;
        public static final int app_icon=0x7f020001;
        public static final int logo_openrec=0x7f020002;
        public static final int notification_icon=0x7f020003;
        public static final int openrec_agreement_yes_text_color=0x7f020004;
        public static final int openrec_back_portrait=0x7f020005;
        public static final int openrec_base_footer_01=0x7f020006;
        public static final int openrec_base_profile_pic_popup_01=0x7f020007;
        public static final int openrec_base_profile_pic_popup_02=0x7f020008;
        public static final int openrec_base_profile_pic_popup_03=0x7f020009;
        public static final int openrec_bu_check=0x7f02000a;
        public static final int openrec_bu_downback=0x7f02000b;
        public static final int openrec_bu_footer_back_button=0x7f02000c;
        public static final int openrec_bu_footer_back_off_01=0x7f02000d;
        public static final int openrec_bu_footer_back_on_01=0x7f02000e;
        public static final int openrec_bu_footer_next_button=0x7f02000f;
        public static final int openrec_bu_footer_next_off_01=0x7f020010;
        public static final int openrec_bu_footer_next_on_01=0x7f020011;
        public static final int openrec_bu_gamescreen_popup_check_off_01=0x7f020012;
        public static final int openrec_bu_gamescreen_popup_check_on_01=0x7f020013;
        public static final int openrec_bu_header_cancel_01=0x7f020014;
        public static final int openrec_bu_playvideo_pause_01=0x7f020015;
        public static final int openrec_bu_playvideo_play_01=0x7f020016;
        public static final int openrec_bu_playvideo_replay_01=0x7f020017;
        public static final int openrec_bu_popup_openrec_01=0x7f020018;
        public static final int openrec_community_button_bg=0x7f020019;
        public static final int openrec_community_button_text=0x7f02001a;
        public static final int openrec_community_movie_button_icon=0x7f02001b;
        public static final int openrec_community_mypage_button_icon=0x7f02001c;
        public static final int openrec_cornered_backgroud=0x7f02001d;
        public static final int openrec_edit_video_camera_go=0x7f02001e;
        public static final int openrec_edit_video_icon_pause=0x7f02001f;
        public static final int openrec_edit_video_icon_play=0x7f020020;
        public static final int openrec_edit_video_icon_popup_cancel=0x7f020021;
        public static final int openrec_edit_video_mic_back=0x7f020022;
        public static final int openrec_edit_video_mic_go=0x7f020023;
        public static final int openrec_edit_video_mic_pause=0x7f020024;
        public static final int openrec_edit_video_rec_red=0x7f020025;
        public static final int openrec_edit_video_seekbar_now=0x7f020026;
        public static final int openrec_edit_video_seekbar_start=0x7f020027;
        public static final int openrec_facebook_button=0x7f020028;
        public static final int openrec_header_icon_reload=0x7f020029;
        public static final int openrec_home_actionbar_background=0x7f02002a;
        public static final int openrec_icon_gamescreen_camera_01=0x7f02002b;
        public static final int openrec_icon_gamescreen_mic_01=0x7f02002c;
        public static final int openrec_icon_gamescreen_rec_on01=0x7f02002d;
        public static final int openrec_icon_gamescreen_screen_01=0x7f02002e;
        public static final int openrec_icon_mypage=0x7f02002f;
        public static final int openrec_icon_mypage_gray=0x7f020030;
        public static final int openrec_icon_playmovie=0x7f020031;
        public static final int openrec_icon_playmovie_gray=0x7f020032;
        public static final int openrec_niconico_button=0x7f020033;
        public static final int openrec_popup_webview_background=0x7f020034;
        public static final int openrec_post_video_dialog_background=0x7f020035;
        public static final int openrec_post_video_dialog_button=0x7f020036;
        public static final int openrec_rec_toggle_button=0x7f020037;
        public static final int openrec_seekbar_playvideo_point_01=0x7f020038;
        public static final int openrec_sns_help=0x7f020039;
        public static final int openrec_twitter_button=0x7f02003a;
        public static final int openrec_video_seek_bar=0x7f02003b;
        public static final int openrec_video_seek_bar_background=0x7f02003c;
        public static final int openrec_video_seek_bar_progress=0x7f02003d;
        public static final int openrec_video_seek_bar_progress_fill=0x7f02003e;
        public static final int openrec_video_upload_camera=0x7f02003f;
        public static final int openrec_video_upload_cancel=0x7f020040;
        public static final int openrec_video_upload_facebook_off=0x7f020041;
        public static final int openrec_video_upload_facebook_on=0x7f020042;
        public static final int openrec_video_upload_line=0x7f020043;
        public static final int openrec_video_upload_niconico_off=0x7f020044;
        public static final int openrec_video_upload_niconico_on=0x7f020045;
        public static final int openrec_video_upload_to_app=0x7f020046;
        public static final int openrec_video_upload_to_app_off=0x7f020047;
        public static final int openrec_video_upload_to_app_on=0x7f020048;
        public static final int openrec_video_upload_twitter_off=0x7f020049;
        public static final int openrec_video_upload_twitter_on=0x7f02004a;
        public static final int openrec_video_upload_upload=0x7f02004b;
        public static final int openrec_video_upload_url=0x7f02004c;
        public static final int openrec_video_upload_wechat=0x7f02004d;
        public static final int openrec_video_upload_youtube_off=0x7f02004e;
        public static final int openrec_video_upload_youtube_on=0x7f02004f;
        public static final int openrec_youtube_button=0x7f020050;
    }
    public static final class id {
        public static final int action_bar_back_button=0x7f0b0001;
        public static final int action_bar_title_text=0x7f0b0002;
        public static final int activity_openrec_controller=0x7f0b0019;
        public static final int agreement_no=0x7f0b0005;
        public static final int agreement_root=0x7f0b0003;
        public static final int agreement_title_text=0x7f0b0006;
        public static final int agreement_view=0x7f0b0008;
        public static final int agreement_yes=0x7f0b0007;
        public static final int alert_dialog_message=0x7f0b0042;
        public static final int alert_dialog_no=0x7f0b0043;
        public static final int alert_dialog_yes=0x7f0b0044;
        public static final int btn_open_app=0x7f0b0058;
        public static final int confirm_dialog_close=0x7f0b0046;
        public static final int confirm_dialog_message=0x7f0b0045;
        public static final int container=0x7f0b000c;
        public static final int count_down_time_text=0x7f0b0074;
        public static final int divider_above=0x7f0b002b;
        public static final int divider_below=0x7f0b002f;
        public static final int edit_video_controller_bottom_buttons=0x7f0b007a;
        public static final int edit_video_controller_camera_go_iv=0x7f0b007f;
        public static final int edit_video_controller_check_comp_iv=0x7f0b0077;
        public static final int edit_video_controller_check_iv=0x7f0b0087;
        public static final int edit_video_controller_complete_button=0x7f0b0076;
        public static final int edit_video_controller_controller_check_iv=0x7f0b008b;
        public static final int edit_video_controller_icon_popup_cancel_iv=0x7f0b0082;
        public static final int edit_video_controller_mic_back_iv=0x7f0b008a;
        public static final int edit_video_controller_mic_go_iv=0x7f0b007d;
        public static final int edit_video_controller_movie_button=0x7f0b007e;
        public static final int edit_video_controller_pre_rec_layout=0x7f0b007b;
        public static final int edit_video_controller_range_slider=0x7f0b0079;
        public static final int edit_video_controller_rec_comp_layout=0x7f0b0088;
        public static final int edit_video_controller_rec_complete_button=0x7f0b0086;
        public static final int edit_video_controller_rec_pause_resume_button=0x7f0b0083;
        public static final int edit_video_controller_rec_pause_resume_button_image=0x7f0b0084;
        public static final int edit_video_controller_rec_pause_resume_button_text=0x7f0b0085;
        public static final int edit_video_controller_rec_reset_button=0x7f0b0089;
        public static final int edit_video_controller_rec_retake_button=0x7f0b0081;
        public static final int edit_video_controller_recording_layout=0x7f0b0080;
        public static final int edit_video_controller_time_text=0x7f0b0078;
        public static final int edit_video_controller_voice_button=0x7f0b007c;
        public static final int edit_video_controller_wrapper=0x7f0b0075;
        public static final int edit_video_count_down=0x7f0b0020;
        public static final int edit_video_icon_layout=0x7f0b001d;
        public static final int edit_video_icon_video=0x7f0b001f;
        public static final int edit_video_icon_video_layout=0x7f0b001e;
        public static final int edit_video_rec_notice=0x7f0b001a;
        public static final int edit_video_rec_notice_image=0x7f0b001b;
        public static final int edit_video_start_stop_button=0x7f0b001c;
        public static final int edit_video_video=0x7f0b0018;
        public static final int edit_video_wrapper=0x7f0b0017;
        public static final int fragment_sns_auth_action_bar=0x7f0b0067;
        public static final int fragment_sns_auth_action_bar_back_button=0x7f0b0068;
        public static final int fragment_sns_auth_action_bar_title_text=0x7f0b0069;
        public static final int fragment_sns_auth_loading=0x7f0b006c;
        public static final int fragment_sns_auth_loading_layout=0x7f0b006b;
        public static final int fragment_sns_auth_web_view=0x7f0b006a;
        public static final int frame_webview=0x7f0b0009;
        public static final int fullscreen_video_controller_close_button=0x7f0b008c;
        public static final int fullscreen_video_controller_current_time_label=0x7f0b008f;
        public static final int fullscreen_video_controller_loading=0x7f0b008e;
        public static final int fullscreen_video_controller_seek_bar=0x7f0b0090;
        public static final int fullscreen_video_controller_start_stop_button=0x7f0b008d;
        public static final int fullscreen_video_controller_total_time_label=0x7f0b0091;
        public static final int header_bg=0x7f0b0022;
        public static final int header_reload_button=0x7f0b0014;
        public static final int header_return_button=0x7f0b0013;
        public static final int header_return_button_custom=0x7f0b0012;
        public static final int header_root=0x7f0b0004;
        public static final int header_tab=0x7f0b000e;
        public static final int headertop=0x7f0b000f;
        public static final int home_layout=0x7f0b000d;
        public static final int imageView2=0x7f0b0050;
        public static final int imageView3=0x7f0b0053;
        public static final int imageView4=0x7f0b0056;
        public static final int land_post_video_divider=0x7f0b003d;
        public static final int list_dialog_cancel=0x7f0b0049;
        public static final int list_dialog_item_layout=0x7f0b0048;
        public static final int list_dialog_title=0x7f0b0047;
        public static final int movie_button=0x7f0b0011;
        public static final int mypage_button=0x7f0b0010;
        public static final int openrec_full_screen_video_view=0x7f0b0000;
        public static final int openrec_status_button=0x7f0b0036;
        public static final int popup_webview_root=0x7f0b004a;
        public static final int post_video_back_button=0x7f0b0059;
        public static final int post_video_bg=0x7f0b0037;
        public static final int post_video_button_text=0x7f0b0039;
        public static final int post_video_cancel_button_text=0x7f0b003f;
        public static final int post_video_close=0x7f0b0025;
        public static final int post_video_close_wrapper=0x7f0b0024;
        public static final int post_video_comment=0x7f0b002d;
        public static final int post_video_comment_area=0x7f0b003e;
        public static final int post_video_comment_count=0x7f0b002e;
        public static final int post_video_comment_tx=0x7f0b002c;
        public static final int post_video_copy_url=0x7f0b0055;
        public static final int post_video_dialog_root=0x7f0b004c;
        public static final int post_video_edit_image=0x7f0b0028;
        public static final int post_video_edit_video_tx=0x7f0b0026;
        public static final int post_video_facebook_button=0x7f0b0032;
        public static final int post_video_loading=0x7f0b003a;
        public static final int post_video_niconico_button=0x7f0b0035;
        public static final int post_video_play_video=0x7f0b005a;
        public static final int post_video_root=0x7f0b0021;
        public static final int post_video_send_line=0x7f0b004f;
        public static final int post_video_send_wechat=0x7f0b0052;
        public static final int post_video_share_tx=0x7f0b0030;
        public static final int post_video_text=0x7f0b0023;
        public static final int post_video_thumbnail=0x7f0b0027;
        public static final int post_video_thumbnail_area=0x7f0b003b;
        public static final int post_video_title=0x7f0b0029;
        public static final int post_video_title_area=0x7f0b003c;
        public static final int post_video_title_count=0x7f0b002a;
        public static final int post_video_twitter_button=0x7f0b0033;
        public static final int post_video_upload=0x7f0b0038;
        public static final int post_video_upload_ll=0x7f0b0040;
        public static final int post_video_youtube_button=0x7f0b0034;
        public static final int rec_and_facecam_img=0x7f0b0060;
        public static final int rec_and_facecam_tx=0x7f0b0061;
        public static final int rec_and_voice_img=0x7f0b0063;
        public static final int rec_and_voice_tx=0x7f0b0064;
        public static final int rec_dialog_bg=0x7f0b005b;
        public static final int rec_dialog_message=0x7f0b005c;
        public static final int rec_dialog_playing_rec_toggle=0x7f0b0062;
        public static final int rec_dialog_screen_rec_toggle=0x7f0b005f;
        public static final int rec_dialog_voice_rec_toggle=0x7f0b0065;
        public static final int rec_dialog_yes=0x7f0b0066;
        public static final int rec_only_img=0x7f0b005d;
        public static final int rec_only_tx=0x7f0b005e;
        public static final int sns_help_button=0x7f0b0031;
        public static final int tab_web_activity_content=0x7f0b0041;
        public static final int tab_web_fragment_button_back=0x7f0b0071;
        public static final int tab_web_fragment_button_close=0x7f0b006f;
        public static final int tab_web_fragment_button_next=0x7f0b0072;
        public static final int tab_web_fragment_full_screen_container=0x7f0b0073;
        public static final int tab_web_fragment_layout=0x7f0b006d;
        public static final int tab_web_fragment_tab_bg=0x7f0b0070;
        public static final int tab_web_fragment_web_view=0x7f0b006e;
        public static final int textView=0x7f0b004d;
        public static final int textView2=0x7f0b004e;
        public static final int textView3=0x7f0b0051;
        public static final int textView4=0x7f0b0054;
        public static final int textView5=0x7f0b0057;
        public static final int view_play_fullscreen_video_controller=0x7f0b0094;
        public static final int view_play_fullscreen_video_layout=0x7f0b0092;
        public static final int view_play_fullscreen_video_user_layout=0x7f0b0093;
        public static final int web_view_help=0x7f0b004b;
        public static final int web_view_movie_page=0x7f0b0016;
        public static final int web_view_my_page=0x7f0b0015;
        public static final int webview_loading=0x7f0b000b;
        public static final int wrapper=0x7f0b000a;
    }
    public static final class integer {
        public static final int debug_flag=0x7f060000;
        public static final int google_play_services_version=0x7f060001;
    }
    public static final class layout {
        public static final int openrec_action_bar_view=0x7f030000;
        public static final int openrec_activity_agreement=0x7f030001;
        public static final int openrec_activity_agreement_land=0x7f030002;
        public static final int openrec_activity_auth_webview=0x7f030003;
        public static final int openrec_activity_change_profile_icon=0x7f030004;
        public static final int openrec_activity_home=0x7f030005;
        public static final int openrec_activity_openrec=0x7f030006;
        public static final int openrec_activity_openrec_land=0x7f030007;
        public static final int openrec_activity_post_video=0x7f030008;
        public static final int openrec_activity_post_video_land=0x7f030009;
        public static final int openrec_activity_post_video_mini=0x7f03000a;
        public static final int openrec_activity_post_video_mini_land=0x7f03000b;
        public static final int openrec_activity_sns_auth=0x7f03000c;
        public static final int openrec_activity_tab_web=0x7f03000d;
        public static final int openrec_fragment_alert_dialog=0x7f03000e;
        public static final int openrec_fragment_alert_dialog_singlebutton=0x7f03000f;
        public static final int openrec_fragment_confirm_dialog=0x7f030010;
        public static final int openrec_fragment_list_dialog=0x7f030011;
        public static final int openrec_fragment_loading=0x7f030012;
        public static final int openrec_fragment_popup_webview=0x7f030013;
        public static final int openrec_fragment_post_video_dialog=0x7f030014;
        public static final int openrec_fragment_rec_dialog=0x7f030015;
        public static final int openrec_fragment_sns_auth=0x7f030016;
        public static final int openrec_fragment_tab_web=0x7f030017;
        public static final int openrec_progress_dialog=0x7f030018;
        public static final int openrec_view_count_down=0x7f030019;
        public static final int openrec_view_edit_video_controller=0x7f03001a;
        public static final int openrec_view_edit_video_controller_land=0x7f03001b;
        public static final int openrec_view_fullscreen_video_controller=0x7f03001c;
        public static final int openrec_view_play_fullscreen_video=0x7f03001d;
    }
    public static final class raw {
        public static final int white_black_list_android=0x7f050000;
    }
    public static final class string {
        public static final int app_name=0x7f070046;
        public static final int install_openrectv_tips=0x7f070001;
        public static final int openrec_activity_animation_duration=0x7f070002;
        public static final int openrec_agreement_title=0x7f070003;
        public static final int openrec_agreement_yes=0x7f070004;
        public static final int openrec_api_host=0x7f070005;
        public static final int openrec_api_host_domain=0x7f070006;
        public static final int openrec_app_name=0x7f070007;
        public static final int openrec_cancel=0x7f070008;
        public static final int openrec_careful_share_message=0x7f070009;
        public static final int openrec_close=0x7f07000a;
        public static final int openrec_count_down_title=0x7f07000b;
        public static final int openrec_count_end_title=0x7f07000c;
        public static final int openrec_edit_video_edit_complete=0x7f07000d;
        public static final int openrec_edit_video_invalid_start_video=0x7f07000e;
        public static final int openrec_edit_video_rec_camera=0x7f07000f;
        public static final int openrec_edit_video_rec_complete=0x7f070010;
        public static final int openrec_edit_video_rec_confirm_remove_playing_video=0x7f070011;
        public static final int openrec_edit_video_rec_confirm_reset=0x7f070012;
        public static final int openrec_edit_video_rec_invalid_reset=0x7f070013;
        public static final int openrec_edit_video_rec_invalid_start=0x7f070014;
        public static final int openrec_edit_video_rec_rerecord=0x7f070015;
        public static final int openrec_edit_video_rec_reset=0x7f070016;
        public static final int openrec_edit_video_rec_stop=0x7f070017;
        public static final int openrec_edit_video_rec_voice=0x7f070018;
        public static final int openrec_edit_video_recoding=0x7f070019;
        public static final int openrec_edit_video_retake=0x7f07001a;
        public static final int openrec_error_load_image=0x7f07001b;
        public static final int openrec_error_start_camera=0x7f07001c;
        public static final int openrec_error_start_crop=0x7f07001d;
        public static final int openrec_error_start_gallery=0x7f07001e;
        public static final int openrec_error_trimming=0x7f07001f;
        public static final int openrec_home_return_to_game=0x7f070020;
        public static final int openrec_home_tab_mypage=0x7f070021;
        public static final int openrec_home_tab_play_movie=0x7f070022;
        public static final int openrec_locale_name=0x7f070023;
        public static final int openrec_nico_agreement_title=0x7f070024;
        public static final int openrec_no=0x7f070025;
        public static final int openrec_ok=0x7f070026;
        public static final int openrec_post_host_domain=0x7f070027;
        public static final int openrec_post_video_attention_disable_load_video=0x7f070028;
        public static final int openrec_post_video_attention_network_is_3g=0x7f070029;
        public static final int openrec_post_video_attention_network_unconnected=0x7f07002a;
        public static final int openrec_post_video_attention_nico_general=0x7f07002b;
        public static final int openrec_post_video_attention_trim=0x7f07002c;
        public static final int openrec_post_video_attention_video_length_over_30min=0x7f07002d;
        public static final int openrec_post_video_back_game=0x7f07002e;
        public static final int openrec_post_video_comment=0x7f07002f;
        public static final int openrec_post_video_comment_max_length=0x7f070030;
        public static final int openrec_post_video_copy_link=0x7f070031;
        public static final int openrec_post_video_dialog_text=0x7f070032;
        public static final int openrec_post_video_dialog_title=0x7f070033;
        public static final int openrec_post_video_edit_video=0x7f070034;
        public static final int openrec_post_video_play_video=0x7f070035;
        public static final int openrec_post_video_send_line=0x7f070036;
        public static final int openrec_post_video_send_wechat=0x7f070037;
        public static final int openrec_post_video_share=0x7f070038;
        public static final int openrec_post_video_share_to_openrec_tv=0x7f070039;
        public static final int openrec_post_video_title=0x7f07003a;
        public static final int openrec_post_video_title_back=0x7f07003b;
        public static final int openrec_post_video_upload=0x7f07003c;
        public static final int openrec_rec_dialog_message=0x7f07003d;
        public static final int openrec_rec_dialog_playing_rec=0x7f07003e;
        public static final int openrec_rec_dialog_screen_rec=0x7f07003f;
        public static final int openrec_rec_dialog_voice_rec=0x7f070040;
        public static final int openrec_rec_dialog_yes=0x7f070041;
        public static final int openrec_trimming_target_title=0x7f070042;
        public static final int openrec_yes=0x7f070043;
        public static final int openrecviewapp_package=0x7f070044;
        public static final int openrecviewapp_schema=0x7f070045;
        public static final int remote_project_id=0x7f070000;
    }
    public static final class style {
        public static final int AppTheme=0x7f0c0000;
        public static final int OpenrecButtonStyle=0x7f0c0001;
        public static final int OpenrecFullscreenActionBarTheme=0x7f0c0002;
        public static final int OpenrecFullscreenFragmentAnimation=0x7f0c0003;
        public static final int OpenrecFullscreenFragmentTheme=0x7f0c0004;
        public static final int OpenrecFullscreenTheme=0x7f0c0005;
        public static final int OpenrecOpenrecProgressDialogTheme=0x7f0c0006;
        public static final int OpenrecSansTextViewStyle=0x7f0c0007;
        public static final int OpenrecTextViewStyle=0x7f0c0008;
        public static final int OpenrecTheme=0x7f0c0009;
        public static final int OpenrecTranslucentTheme=0x7f0c000a;
        public static final int UnityThemeSelector=0x7f0c000b;
    }
    public static final class styleable {
        /** Attributes that can be used with a ButtonBarContainerTheme.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>

           <tr><td><code>{@link #ButtonBarContainerTheme_metaButtonBarButtonStyle jp.soldatra.kaminote:metaButtonBarButtonStyle}</code></td><td> Style for buttons within button bars </td></tr>
           <tr><td><code>{@link #ButtonBarContainerTheme_metaButtonBarStyle jp.soldatra.kaminote:metaButtonBarStyle}</code></td><td> Style for button bars </td></tr>
           </table>
           @see #ButtonBarContainerTheme_metaButtonBarButtonStyle
           @see #ButtonBarContainerTheme_metaButtonBarStyle
         */
        public static final int[] ButtonBarContainerTheme = {
            0x7f010000, 0x7f010001
        };
        /**
          <p>This symbol is the offset where the {@link jp.soldatra.kaminote.R.attr#metaButtonBarButtonStyle}
          attribute's value can be found in the {@link #ButtonBarContainerTheme} array.


          <p>Description: Style for buttons within button bars 
          <p>This is a private symbol.
          @attr name jp.soldatra.kaminote:metaButtonBarButtonStyle
        */
        public static final int ButtonBarContainerTheme_metaButtonBarButtonStyle = 1;
        /**
          <p>This symbol is the offset where the {@link jp.soldatra.kaminote.R.attr#metaButtonBarStyle}
          attribute's value can be found in the {@link #ButtonBarContainerTheme} array.


          <p>Description: Style for button bars 
          <p>This is a private symbol.
          @attr name jp.soldatra.kaminote:metaButtonBarStyle
        */
        public static final int ButtonBarContainerTheme_metaButtonBarStyle = 0;
    };
}
