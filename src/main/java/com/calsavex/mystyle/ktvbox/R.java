package com.calsavex.mystyle.ktvbox;

public final class R {
    public static final class anim {
        public static final int activity_close=0x7f040000;
        public static final int activity_hide=0x7f040001;
        public static final int activity_open=0x7f040002;
        public static final int activity_show=0x7f040003;
        public static final int alpha_hide=0x7f040004;
        public static final int alpha_show=0x7f040005;
        public static final int context_dialog_hide=0x7f040006;
        public static final int context_dialog_show=0x7f040007;
        public static final int fade_in=0x7f040008;
        public static final int fade_out=0x7f040009;
        public static final int hold=0x7f04000a;
        public static final int in_bottom_to_up=0x7f04000b;
        public static final int in_left_to_right=0x7f04000c;
        public static final int in_leftright=0x7f04000d;
        public static final int in_right_to_left=0x7f04000e;
        public static final int in_rightleft=0x7f04000f;
        public static final int out_left_to_right=0x7f040010;
        public static final int out_leftright=0x7f040011;
        public static final int out_right_to_left=0x7f040012;
        public static final int out_rightleft=0x7f040013;
        public static final int out_up_to_bottom=0x7f040014;
        public static final int popup_hide=0x7f040015;
        public static final int popup_show=0x7f040016;
        public static final int push_bottom_in=0x7f040017;
        public static final int push_bottom_out=0x7f040018;
        public static final int push_left_in=0x7f040019;
        public static final int push_left_out=0x7f04001a;
        public static final int scale_hide=0x7f04001b;
        public static final int scale_show=0x7f04001c;
        public static final int slide_in=0x7f04001d;
        public static final int slide_out=0x7f04001e;
        public static final int top_dialog_hide=0x7f04001f;
        public static final int top_dialog_show=0x7f040020;
    }
    public static final class array {
        public static final int camera_id_name_bar=0x7f090000;
        public static final int camera_id_name_family=0x7f090001;
        public static final int camera_id_value=0x7f090002;
        public static final int effect_type_guide=0x7f090003;
        public static final int live_bandwidth_and_fps=0x7f090004;
        public static final int live_bandwidth_and_fps_value=0x7f090005;
        public static final int live_camera_resolution_back_value=0x7f090006;
        public static final int live_camera_resolution_front_value=0x7f090007;
        public static final int lyric_type_model=0x7f090008;
        public static final int lyric_type_value=0x7f090009;
        public static final int main_menu=0x7f09000a;
        public static final int qr_code_hide_in_minute=0x7f09000b;
        public static final int qr_code_hide_in_minute_value=0x7f09000c;
        public static final int qr_code_location_entries=0x7f09000d;
        public static final int qr_code_location_values=0x7f09000e;
        public static final int room_number_forbidden_character=0x7f09000f;
        public static final int sound_bit_rate_model=0x7f090010;
        public static final int surface_stretch_model=0x7f090011;
        public static final int surface_stretch_model_value=0x7f090012;
    }
    public static final class attr {
        public static final int backProgressDrawable=0x7f01000b;
        public static final int blankHeadHeight=0x7f010010;
        public static final int foreground=0x7f010005;
        /**  custom GroupAvatarImageView attr 
         */
        public static final int gap=0x7f010006;
        public static final int itemSelector=0x7f010004;
        /**  attrs for custom AutoWrapLayout 
         */
        public static final int margin=0x7f010000;
        public static final int maxHeight=0x7f010001;
        public static final int maxProgress=0x7f01000e;
        public static final int progress=0x7f01000f;
        public static final int progressBackground=0x7f01000d;
        public static final int progressDrawable=0x7f01000c;
        public static final int progressHeight=0x7f010009;
        public static final int roundHeight=0x7f010015;
        public static final int roundWidth=0x7f010014;
        public static final int selected_color=0x7f010012;
        public static final int size=0x7f010011;
        /**  Custom Round image att 
         */
        public static final int strokeColor=0x7f010017;
        public static final int strokeWidth=0x7f010016;
        public static final int stroke_color=0x7f010019;
        /**  custom stroke text view attr
         */
        public static final int stroke_width=0x7f01001a;
        /**  attr for custom FastScrollIndexView 
         */
        public static final int textColor=0x7f010002;
        public static final int textSize=0x7f010003;
        public static final int text_color=0x7f010018;
        /**  attr for custom my own seekbar 
         */
        public static final int thumb=0x7f01000a;
        public static final int thumbHeight=0x7f010007;
        public static final int thumbWidth=0x7f010008;
        public static final int unselected_color=0x7f010013;
    }
    public static final class bool {
        public static final int auto_open_wifi_ap_default=0x7f0a0000;
        public static final int defaultDebug=0x7f0a0001;
        public static final int hdmi_in_audio_enable_default=0x7f0a0002;
        public static final int open_prop_animation=0x7f0a0003;
    }
    public static final class color {
        public static final int Cyan1=0x7f0b0000;
        public static final int TextColorBlack=0x7f0b0001;
        public static final int TextColorGray=0x7f0b0002;
        public static final int TextColorWhite=0x7f0b0003;
        public static final int ToastBgColor=0x7f0b0004;
        public static final int app_color_cyan=0x7f0b0005;
        public static final int app_color_deepcyan=0x7f0b0006;
        public static final int app_color_deepgreen=0x7f0b0007;
        public static final int app_color_green=0x7f0b0008;
        public static final int app_testredtext=0x7f0b0009;
        public static final int app_white=0x7f0b000a;
        public static final int bgColor=0x7f0b000b;
        public static final int bg_gray=0x7f0b000c;
        public static final int black=0x7f0b000d;
        public static final int black_trans=0x7f0b000e;
        public static final int black_transparent=0x7f0b000f;
        public static final int blue=0x7f0b0010;
        public static final int btnColor=0x7f0b0011;
        public static final int button_green=0x7f0b0012;
        public static final int button_green_pressed=0x7f0b0013;
        public static final int button_menu=0x7f0b0014;
        public static final int button_menu_pressed=0x7f0b0015;
        public static final int coffee=0x7f0b0016;
        public static final int comment_bg=0x7f0b0017;
        public static final int comment_content=0x7f0b0018;
        public static final int comment_name=0x7f0b0019;
        public static final int comment_time=0x7f0b001a;
        public static final int commentcontent=0x7f0b001b;
        public static final int commentgray=0x7f0b001c;
        public static final int contents_text=0x7f0b001d;
        public static final int dark_blue=0x7f0b001e;
        public static final int dark_coffee=0x7f0b001f;
        public static final int dialog_tiltle_blue=0x7f0b0020;
        public static final int divider=0x7f0b0021;
        public static final int downLoadBackFocus=0x7f0b0022;
        public static final int downLoadBackNomal=0x7f0b0023;
        public static final int downLoadBackPressed=0x7f0b0024;
        public static final int downLoadTextNomal=0x7f0b0025;
        public static final int downLoadTextPressed=0x7f0b0026;
        public static final int gift_pressed=0x7f0b0027;
        public static final int gold=0x7f0b0028;
        public static final int gray=0x7f0b0029;
        public static final int gray_font=0x7f0b002a;
        public static final int gray_icon=0x7f0b002b;
        public static final int gray_transparent=0x7f0b002c;
        public static final int green=0x7f0b002d;
        public static final int green_line=0x7f0b002e;
        /**  指引页的背景色
         */
        public static final int guide_bg=0x7f0b002f;
        public static final int ktv_yellow=0x7f0b0030;
        public static final int leftmenucontent=0x7f0b0031;
        public static final int leftmenutitle=0x7f0b0032;
        public static final int list_pressed_bg_gray=0x7f0b0033;
        public static final int listcontent=0x7f0b0034;
        public static final int listtitle=0x7f0b0035;
        public static final int login_txt=0x7f0b0036;
        public static final int mark_txt=0x7f0b0037;
        public static final int meetingbg=0x7f0b0038;
        public static final int more_picture=0x7f0b0039;
        public static final int notify=0x7f0b003a;
        public static final int orange=0x7f0b003b;
        public static final int pink=0x7f0b003c;
        public static final int pink_orange=0x7f0b003d;
        public static final int possible_result_points=0x7f0b003e;
        public static final int recommentedit=0x7f0b003f;
        public static final int red=0x7f0b0040;
        public static final int red_pink=0x7f0b0041;
        public static final int red_title_bg=0x7f0b0042;
        public static final int red_transparent=0x7f0b0043;
        public static final int renzheng=0x7f0b0044;
        public static final int renzheng_line=0x7f0b0045;
        public static final int result_view=0x7f0b0046;
        public static final int secondbtntextColor=0x7f0b0047;
        public static final int sectiontitle=0x7f0b0048;
        public static final int selector_btn_color=0x7f0b0062;
        public static final int selectsongs_line=0x7f0b0049;
        public static final int tag=0x7f0b004a;
        public static final int tb_munion_item_force=0x7f0b004b;
        public static final int textColorforCheckBox=0x7f0b004c;
        public static final int textColorforItemTitle=0x7f0b004d;
        public static final int text_gray=0x7f0b004e;
        public static final int title_level_1=0x7f0b004f;
        public static final int title_level_2=0x7f0b0050;
        public static final int title_level_3=0x7f0b0051;
        public static final int topnav=0x7f0b0052;
        public static final int transparent=0x7f0b0053;
        public static final int txt_ktv_line=0x7f0b0054;
        public static final int txt_ktv_song=0x7f0b0055;
        /**  主页内容区的gray文字颜色
         */
        public static final int txtgray=0x7f0b0056;
        public static final int txtone=0x7f0b0057;
        public static final int txtthree=0x7f0b0058;
        public static final int video_panel_bg=0x7f0b0059;
        public static final int viewfinder_frame=0x7f0b005a;
        public static final int viewfinder_laser=0x7f0b005b;
        public static final int viewfinder_mask=0x7f0b005c;
        public static final int white=0x7f0b005d;
        public static final int white2=0x7f0b005e;
        public static final int white_transparent=0x7f0b005f;
        public static final int white_transparent_bg=0x7f0b0060;
        public static final int yellow=0x7f0b0061;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
        public static final int app_margin_10=0x7f060002;
        public static final int app_margin_20=0x7f060003;
        public static final int app_margin_40=0x7f060004;
        public static final int app_padding_10=0x7f060005;
        public static final int app_padding_100=0x7f060006;
        public static final int app_padding_20=0x7f060007;
        public static final int app_padding_32=0x7f060008;
        public static final int app_padding_4=0x7f060009;
        public static final int app_padding_40=0x7f06000a;
        public static final int app_padding_8=0x7f06000b;
        public static final int app_textSize_12=0x7f06000c;
        public static final int app_textSize_16=0x7f06000d;
        public static final int app_textSize_20=0x7f06000e;
        public static final int app_textSize_30=0x7f06000f;
        public static final int app_textSize_50=0x7f060010;
        /**  Text view font size
         */
        public static final int app_textSize_8=0x7f060011;
        public static final int app_width_340=0x7f060012;
        public static final int enterFadeDuration=0x7f060013;
        public static final int exitFadeDuration=0x7f060014;
        public static final int gift_show_width_heigth=0x7f060015;
        public static final int loading_dialog_image_height=0x7f060016;
        public static final int loading_dialog_image_width=0x7f060017;
        public static final int loading_dialog_view_height=0x7f060018;
        public static final int loading_dialog_view_width=0x7f060019;
        public static final int scancode_view_height=0x7f06001a;
        public static final int scancode_view_width=0x7f06001b;
        public static final int signal_imgView_height=0x7f06001c;
        public static final int signal_imgView_width=0x7f06001d;
        public static final int title_height=0x7f06001e;
    }
    public static final class drawable {
        public static final int animation_live_playing=0x7f020000;
        public static final int animation_live_recording=0x7f020001;
        public static final int animation_loading=0x7f020002;
        public static final int animation_song_playing=0x7f020003;
        public static final int animation_xmpp_signalmark=0x7f020004;
        public static final int app_button_select_green=0x7f020005;
        public static final int app_icon=0x7f020006;
        public static final int app_login=0x7f020007;
        public static final int bg_choice_song_next=0x7f020008;
        public static final int bg_choice_song_parent=0x7f020009;
        public static final int bg_free_time=0x7f02000a;
        public static final int bg_free_time_text1=0x7f02000b;
        public static final int bg_free_time_text2=0x7f02000c;
        public static final int bg_free_time_text3=0x7f02000d;
        public static final int bg_main_menu=0x7f02000e;
        public static final int bg_main_menu_item=0x7f02000f;
        public static final int bg_main_menu_item_focused=0x7f020010;
        public static final int bg_main_menu_item_normal=0x7f020011;
        public static final int bg_song_list_view=0x7f020012;
        public static final int bg_step_activity=0x7f020013;
        public static final int bg_step_button=0x7f020014;
        public static final int btn_bound=0x7f020015;
        public static final int btn_input=0x7f020016;
        public static final int btn_ktv=0x7f020017;
        public static final int close=0x7f020018;
        public static final int fresh_arrow_gray=0x7f020019;
        public static final int group_live_red_point=0x7f02001a;
        public static final int group_live_red_point_transparent=0x7f02001b;
        public static final int group_live_time_bg=0x7f02001c;
        public static final int ic_3d_ktv_logo=0x7f02001d;
        public static final int ic_box_reset=0x7f02001e;
        public static final int ic_close_ek=0x7f02001f;
        public static final int ic_effect_guide_1=0x7f020020;
        public static final int ic_effect_guide_2=0x7f020021;
        public static final int ic_launcher=0x7f020022;
        public static final int ic_live_tag=0x7f020023;
        public static final int ic_loading=0x7f020024;
        public static final int ic_mute=0x7f020025;
        public static final int ic_qr_code_default=0x7f020026;
        public static final int ic_qr_code_display=0x7f020027;
        public static final int ic_qrcode_scan_guide_1=0x7f020028;
        public static final int ic_qrcode_scan_guide_2=0x7f020029;
        public static final int ic_qrcode_scan_guide_3=0x7f02002a;
        public static final int ic_qrcode_scan_guide_top=0x7f02002b;
        public static final int ic_reboot_app=0x7f02002c;
        public static final int ic_reboot_system=0x7f02002d;
        public static final int ic_song_download_finished=0x7f02002e;
        public static final int ic_song_playing1=0x7f02002f;
        public static final int ic_song_playing2=0x7f020030;
        public static final int ic_song_playing3=0x7f020031;
        public static final int ic_song_playing4=0x7f020032;
        public static final int ic_song_playing5=0x7f020033;
        public static final int ic_switch_camera=0x7f020034;
        public static final int icon_defaultuser=0x7f020035;
        public static final int icon_fail=0x7f020036;
        public static final int icon_success=0x7f020037;
        public static final int kiss=0x7f020038;
        public static final int kiss_anima=0x7f020039;
        public static final int ktv_default=0x7f02003a;
        public static final int ktv_gray=0x7f02003b;
        public static final int ktv_icon_exclamation=0x7f02003c;
        public static final int ktv_list_selector_background=0x7f02003d;
        public static final int ktv_love=0x7f02003e;
        public static final int ktv_one=0x7f02003f;
        public static final int ktv_three=0x7f020040;
        public static final int ktv_two=0x7f020041;
        public static final int ktv_yellow=0x7f020042;
        public static final int linearlayout_color_selector=0x7f020043;
        public static final int open=0x7f020044;
        public static final int progressbar_task=0x7f020045;
        public static final int prompt_bg=0x7f020046;
        public static final int record_img_stop=0x7f020047;
        public static final int round_black_transparent=0x7f020048;
        public static final int round_deep_green=0x7f020049;
        public static final int round_edit_bg=0x7f02004a;
        public static final int round_edit_bg_focused=0x7f02004b;
        public static final int round_green=0x7f02004c;
        public static final int round_yellow_3dp=0x7f02004d;
        public static final int search=0x7f02004e;
        public static final int selector_bg_fast_scroll_index_view=0x7f02004f;
        public static final int selector_button_bottom=0x7f020050;
        public static final int selector_button_foreground=0x7f020051;
        public static final int selector_button_middle=0x7f020052;
        public static final int selector_button_single=0x7f020053;
        public static final int selector_button_top=0x7f020054;
        public static final int selector_checkbox=0x7f020055;
        public static final int selector_setting=0x7f020056;
        /**  bg of signal 
         */
        public static final int signal_background=0x7f020057;
        public static final int signal_off_0=0x7f020058;
        public static final int signal_off_1=0x7f020059;
        public static final int signal_off_2=0x7f02005a;
        public static final int signal_off_3=0x7f02005b;
        public static final int signal_off_4=0x7f02005c;
        public static final int sm_pro1=0x7f02005d;
        public static final int sm_pro2=0x7f02005e;
        public static final int sm_pro3=0x7f02005f;
        public static final int sm_pro4=0x7f020060;
        public static final int sm_pro5=0x7f020061;
        public static final int spinner_48_outer_holo=0x7f020062;
        public static final int split_line=0x7f020063;
        public static final int tb_munion_icon=0x7f020064;
        public static final int tb_munion_item_selector=0x7f020065;
        public static final int textview_shape=0x7f020066;
        public static final int textview_transparency_shape=0x7f020067;
        public static final int umeng_common_gradient_green=0x7f020068;
        public static final int umeng_common_gradient_orange=0x7f020069;
        public static final int umeng_common_gradient_red=0x7f02006a;
        public static final int umeng_update_btn_check_off_focused_holo_light=0x7f02006b;
        public static final int umeng_update_btn_check_off_holo_light=0x7f02006c;
        public static final int umeng_update_btn_check_off_pressed_holo_light=0x7f02006d;
        public static final int umeng_update_btn_check_on_focused_holo_light=0x7f02006e;
        public static final int umeng_update_btn_check_on_holo_light=0x7f02006f;
        public static final int umeng_update_btn_check_on_pressed_holo_light=0x7f020070;
        public static final int umeng_update_button_cancel_bg_focused=0x7f020071;
        public static final int umeng_update_button_cancel_bg_normal=0x7f020072;
        public static final int umeng_update_button_cancel_bg_selector=0x7f020073;
        public static final int umeng_update_button_cancel_bg_tap=0x7f020074;
        public static final int umeng_update_button_check_selector=0x7f020075;
        public static final int umeng_update_button_close_bg_selector=0x7f020076;
        public static final int umeng_update_button_ok_bg_focused=0x7f020077;
        public static final int umeng_update_button_ok_bg_normal=0x7f020078;
        public static final int umeng_update_button_ok_bg_selector=0x7f020079;
        public static final int umeng_update_button_ok_bg_tap=0x7f02007a;
        public static final int umeng_update_close_bg_normal=0x7f02007b;
        public static final int umeng_update_close_bg_tap=0x7f02007c;
        public static final int umeng_update_dialog_bg=0x7f02007d;
        public static final int umeng_update_title_bg=0x7f02007e;
        public static final int umeng_update_wifi_disable=0x7f02007f;
        public static final int while_line=0x7f020080;
    }
    public static final class id {
        public static final int action_settings=0x7f0c009f;
        public static final int ad_image=0x7f0c007f;
        public static final int backProgress=0x7f0c0097;
        public static final int background=0x7f0c0096;
        public static final int bt_bindKtv=0x7f0c0012;
        public static final int bt_removeBind=0x7f0c0016;
        public static final int bt_setting=0x7f0c0011;
        public static final int btn_go_to_off_line=0x7f0c000d;
        public static final int btn_reconnect=0x7f0c000c;
        public static final int btn_request_music_test=0x7f0c003d;
        public static final int btn_server_status_refresh=0x7f0c002b;
        public static final int btn_setting=0x7f0c000b;
        public static final int btn_title_left=0x7f0c0000;
        public static final int btn_title_right=0x7f0c0001;
        public static final int camera_surface=0x7f0c0008;
        public static final int contentLay=0x7f0c007e;
        public static final int et_ktvId=0x7f0c0028;
        public static final int et_ktvRoomNo=0x7f0c0010;
        public static final int fg_box_setting=0x7f0c0007;
        public static final int headerView=0x7f0c009a;
        public static final int imageView=0x7f0c0032;
        public static final int image_download_tag_finish=0x7f0c0002;
        public static final int image_download_tag_id=0x7f0c0003;
        public static final int img1=0x7f0c0076;
        public static final int img2=0x7f0c0077;
        public static final int img3=0x7f0c0078;
        public static final int img4=0x7f0c0079;
        public static final int img5=0x7f0c007a;
        public static final int img6=0x7f0c007b;
        public static final int img7=0x7f0c007c;
        public static final int img8=0x7f0c007d;
        public static final int img_gif=0x7f0c0030;
        public static final int imrl_mRealtiveLayout=0x7f0c000e;
        public static final int indexView=0x7f0c0004;
        public static final int iv=0x7f0c004f;
        public static final int iv_3d_ktv_logo=0x7f0c001b;
        public static final int iv_box_loading=0x7f0c002e;
        public static final int iv_effect_guide=0x7f0c0051;
        public static final int iv_ktvBoxCode=0x7f0c001c;
        public static final int iv_ktv_custom_logo=0x7f0c001d;
        public static final int iv_live_tag=0x7f0c005a;
        public static final int iv_mute=0x7f0c0022;
        public static final int iv_qrcode_scan_guide_1=0x7f0c006b;
        public static final int iv_signalMark=0x7f0c001e;
        public static final int iv_song_singer_head=0x7f0c0047;
        public static final int iv_song_singer_head_front=0x7f0c0048;
        public static final int iv_song_status=0x7f0c0073;
        public static final int layout_search=0x7f0c0027;
        public static final int ll_boxMessageInfo1=0x7f0c0034;
        public static final int ll_boxMessageInfo2=0x7f0c0036;
        public static final int ll_boxMessageInfo3=0x7f0c0038;
        public static final int ll_boxMessageInfo4=0x7f0c003a;
        public static final int ll_box_info_status=0x7f0c002a;
        public static final int ll_guide_step=0x7f0c0069;
        public static final int ll_popularity=0x7f0c0075;
        public static final int ll_qr_code_info=0x7f0c001a;
        public static final int ll_selected_songs_parent=0x7f0c0021;
        public static final int loading=0x7f0c0083;
        public static final int lv_ktvNameList=0x7f0c0029;
        public static final int lv_server_status=0x7f0c002c;
        public static final int lyricView=0x7f0c0025;
        public static final int playerChronometer=0x7f0c0056;
        public static final int previewSurfaceView=0x7f0c0059;
        public static final int pull_to_refresh_header=0x7f0c009c;
        public static final int pull_to_refresh_header_parent=0x7f0c009b;
        public static final int pull_to_refresh_image=0x7f0c009d;
        public static final int pull_to_refresh_progress=0x7f0c009e;
        public static final int progress=0x7f0c0098;
        public static final int progress_frame=0x7f0c0081;
        public static final int promoter_frame=0x7f0c0080;
        public static final int publishChronometer=0x7f0c005b;
        public static final int rl1=0x7f0c003f;
        public static final int rl2=0x7f0c0041;
        public static final int rl3=0x7f0c0043;
        public static final int rl_box_reset=0x7f0c0062;
        public static final int rl_close_ek=0x7f0c0066;
        public static final int rl_ktvboxallinfo=0x7f0c0033;
        public static final int rl_parent=0x7f0c0045;
        public static final int rl_player=0x7f0c0055;
        public static final int rl_publisher=0x7f0c0058;
        public static final int rl_qr_code_display=0x7f0c0060;
        public static final int rl_qrcode_scan_guide=0x7f0c0068;
        public static final int rl_qrcode_scan_guide_1=0x7f0c006a;
        public static final int rl_reboot_app=0x7f0c0064;
        public static final int rl_recorded=0x7f0c006c;
        public static final int rl_selected_song_next=0x7f0c006f;
        public static final int rl_selected_song_parent=0x7f0c0072;
        public static final int rl_switch_camera=0x7f0c005e;
        public static final int song_listView=0x7f0c0019;
        public static final int status_msg=0x7f0c0082;
        public static final int sv_danmaku=0x7f0c0023;
        public static final int thumb=0x7f0c0099;
        public static final int titleLay=0x7f0c0005;
        public static final int toast_image=0x7f0c0084;
        public static final int toast_text=0x7f0c0085;
        public static final int tv=0x7f0c0050;
        public static final int tv_appVersion=0x7f0c0009;
        public static final int tv_appVersionInBound=0x7f0c0013;
        public static final int tv_avg_ping=0x7f0c004e;
        public static final int tv_box_loading=0x7f0c002f;
        public static final int tv_box_reset=0x7f0c0063;
        public static final int tv_close_ek=0x7f0c0067;
        public static final int tv_deviceId=0x7f0c0035;
        public static final int tv_error_message=0x7f0c000a;
        public static final int tv_groupId=0x7f0c0037;
        public static final int tv_ktvName=0x7f0c0014;
        public static final int tv_ktvRoomNo=0x7f0c0015;
        public static final int tv_ktvboundName=0x7f0c003c;
        public static final int tv_ktvboxInfo=0x7f0c003e;
        public static final int tv_label=0x7f0c0053;
        public static final int tv_live_cast_title=0x7f0c0057;
        public static final int tv_player_name=0x7f0c0074;
        public static final int tv_publish_play_tag=0x7f0c005c;
        public static final int tv_publish_record_tag=0x7f0c005d;
        public static final int tv_qr_code_display=0x7f0c0061;
        public static final int tv_randomCode=0x7f0c0039;
        public static final int tv_reboot_app=0x7f0c0065;
        public static final int tv_recorded_title_view=0x7f0c006e;
        public static final int tv_scan_and_join=0x7f0c001f;
        public static final int tv_searchKtvList=0x7f0c000f;
        public static final int tv_server_address=0x7f0c004c;
        public static final int tv_server_host=0x7f0c004d;
        public static final int tv_server_name=0x7f0c004b;
        public static final int tv_song_index=0x7f0c0070;
        public static final int tv_song_name=0x7f0c0049;
        public static final int tv_song_singer_name=0x7f0c0071;
        public static final int tv_switch_camera=0x7f0c005f;
        public static final int tv_timeCount=0x7f0c0017;
        public static final int tv_value=0x7f0c0054;
        public static final int tv_wifi_info=0x7f0c0020;
        public static final int tv_xmpp_account_uid=0x7f0c003b;
        public static final int txtTitle=0x7f0c0006;
        public static final int txt_group_check_count=0x7f0c0024;
        public static final int txt_no=0x7f0c0046;
        public static final int txt_popularity=0x7f0c004a;
        public static final int txt_title=0x7f0c0044;
        public static final int umeng_common_icon_view=0x7f0c0086;
        public static final int umeng_common_notification=0x7f0c008a;
        public static final int umeng_common_notification_controller=0x7f0c0087;
        public static final int umeng_common_progress_bar=0x7f0c008d;
        public static final int umeng_common_progress_text=0x7f0c008c;
        public static final int umeng_common_rich_notification_cancel=0x7f0c0089;
        public static final int umeng_common_rich_notification_continue=0x7f0c0088;
        public static final int umeng_common_title=0x7f0c008b;
        public static final int umeng_update_content=0x7f0c0091;
        public static final int umeng_update_frame=0x7f0c008e;
        public static final int umeng_update_id_cancel=0x7f0c0094;
        public static final int umeng_update_id_check=0x7f0c0092;
        public static final int umeng_update_id_close=0x7f0c0090;
        public static final int umeng_update_id_ignore=0x7f0c0095;
        public static final int umeng_update_id_ok=0x7f0c0093;
        public static final int umeng_update_wifi_indicator=0x7f0c008f;
        public static final int vf_free_time=0x7f0c0052;
        public static final int view1=0x7f0c0040;
        public static final int view2=0x7f0c0042;
        public static final int viewStub=0x7f0c0026;
        public static final int vp_adv=0x7f0c0018;
        public static final int vv_recorded=0x7f0c006d;
        public static final int webView=0x7f0c002d;
        public static final int web_gif=0x7f0c0031;
    }
    public static final class integer {
        public static final int flip_duration=0x7f0d0000;
        public static final int flip_interval=0x7f0d0001;
    }
    public static final class layout {
        public static final int activity_boxsetting=0x7f030000;
        public static final int activity_hdmi_in=0x7f030001;
        public static final int activity_login=0x7f030002;
        public static final int activity_mystylektvbox_barrage=0x7f030003;
        public static final int activity_mystylektvbox_bound=0x7f030004;
        public static final int activity_mystylektvbox_boxinfo_affirm=0x7f030005;
        public static final int activity_mystylektvbox_main=0x7f030006;
        public static final int activity_mystylektvbox_searchktvlist=0x7f030007;
        public static final int activity_status=0x7f030008;
        public static final int activity_web=0x7f030009;
        public static final int box_loading_dialog=0x7f03000a;
        public static final int gif_view=0x7f03000b;
        public static final int gift_webview_with_name=0x7f03000c;
        public static final int gift_with_name=0x7f03000d;
        public static final int include_line=0x7f03000e;
        public static final int include_main_info=0x7f03000f;
        public static final int item_list_header=0x7f030010;
        public static final int item_list_user=0x7f030011;
        public static final int item_server_info=0x7f030012;
        public static final int layout_blinds_view=0x7f030013;
        public static final int layout_effect_guide=0x7f030014;
        public static final int layout_free_statue=0x7f030015;
        public static final int layout_ktv_textview=0x7f030016;
        public static final int layout_label_and_status=0x7f030017;
        public static final int layout_live_player=0x7f030018;
        public static final int layout_live_publisher=0x7f030019;
        public static final int layout_main_menu=0x7f03001a;
        public static final int layout_qrcode_scan_guide=0x7f03001b;
        public static final int layout_recorded_video=0x7f03001c;
        public static final int layout_selected_song_next=0x7f03001d;
        public static final int layout_selected_song_parent=0x7f03001e;
        public static final int layout_server_info_head=0x7f03001f;
        public static final int layout_song_list_item=0x7f030020;
        public static final int layout_song_list_item2=0x7f030021;
        public static final int loadmore=0x7f030022;
        public static final int progress=0x7f030023;
        public static final int search_list_item=0x7f030024;
        public static final int tb_munion_aditem=0x7f030025;
        public static final int tb_munion_adview=0x7f030026;
        public static final int toast=0x7f030027;
        public static final int umeng_common_download_notification=0x7f030028;
        public static final int umeng_update_dialog=0x7f030029;
        public static final int widget_my_seekbar=0x7f03002a;
        public static final int widget_refresh_header=0x7f03002b;
    }
    public static final class menu {
        public static final int main=0x7f0e0000;
    }
    public static final class string {
        public static final int UMAppUpdate=0x7f080000;
        public static final int UMBreak_Network=0x7f080001;
        public static final int UMDialog_InstallAPK=0x7f080002;
        public static final int UMGprsCondition=0x7f080003;
        public static final int UMIgnore=0x7f080004;
        public static final int UMNewVersion=0x7f080005;
        public static final int UMNotNow=0x7f080006;
        public static final int UMTargetSize=0x7f080007;
        public static final int UMToast_IsUpdating=0x7f080008;
        public static final int UMUpdateCheck=0x7f08001b;
        public static final int UMUpdateContent=0x7f080009;
        public static final int UMUpdateNow=0x7f08000a;
        public static final int UMUpdateSize=0x7f08000b;
        public static final int UMUpdateTitle=0x7f08000c;
        public static final int action_settings=0x7f08001c;
        public static final int app_bound=0x7f08001d;
        public static final int app_bound_again=0x7f08001e;
        public static final int app_bound_select_ktv=0x7f08001f;
        public static final int app_ktv_id=0x7f080020;
        public static final int app_ktv_search=0x7f080021;
        public static final int app_name=0x7f080022;
        public static final int app_room_no=0x7f080023;
        public static final int app_scanningcodetext=0x7f080024;
        public static final int app_setting=0x7f080025;
        public static final int app_setting_check_update=0x7f080026;
        public static final int app_setting_update=0x7f080027;
        public static final int auto_open_wifi_ap=0x7f080028;
        public static final int box_check=0x7f080029;
        public static final int box_message_special_effect=0x7f08002a;
        public static final int box_mode_change_close=0x7f08002b;
        public static final int box_mode_change_open=0x7f08002c;
        public static final int camera_id=0x7f08002d;
        public static final int camera_id_default=0x7f08002e;
        public static final int camera_id_default_family=0x7f08002f;
        public static final int camera_support_pre_size_not_found=0x7f080030;
        public static final int display_action=0x7f080031;
        public static final int group_live_abort=0x7f080032;
        public static final int group_live_close=0x7f080033;
        public static final int group_live_connecting=0x7f080034;
        public static final int group_live_error_encoder=0x7f080035;
        public static final int group_live_error_no_video=0x7f080036;
        public static final int group_live_fps_abnormal=0x7f080037;
        public static final int group_live_on_resume=0x7f080038;
        public static final int group_live_play_error=0x7f080039;
        public static final int group_live_someone_end=0x7f08003a;
        public static final int group_live_someone_ending=0x7f08003b;
        public static final int group_live_someone_start=0x7f08003c;
        public static final int group_live_someone_starting=0x7f08003d;
        public static final int group_live_start_error=0x7f08003e;
        public static final int group_live_success=0x7f08003f;
        public static final int group_live_title=0x7f080040;
        public static final int hdmi_camera_not_plugged=0x7f080041;
        public static final int hdmi_in_audio_enable=0x7f080042;
        public static final int hello_world=0x7f080043;
        public static final int input_surface_view_stretch_model=0x7f080044;
        public static final int input_surface_view_stretch_model_default=0x7f080045;
        public static final int key_setting_is_debug=0x7f080046;
        public static final int kfun=0x7f080047;
        public static final int kfun_ip_hint=0x7f080048;
        public static final int live_bandwidth_and_fps=0x7f080049;
        public static final int live_bandwidth_and_fps_default=0x7f08004a;
        public static final int live_camera_resolution=0x7f08004b;
        public static final int live_camera_resolution_default=0x7f08004c;
        public static final int lyric_type=0x7f08004d;
        public static final int lyric_type_default=0x7f08004e;
        public static final int open_prop_animation=0x7f08004f;
        public static final int qr_code_hide_in_minute=0x7f080050;
        public static final int qr_code_hide_in_minute_default=0x7f080051;
        public static final int qr_code_location=0x7f080052;
        public static final int qr_code_location_default=0x7f080053;
        public static final int qr_display=0x7f080054;
        public static final int reboot=0x7f080055;
        public static final int sound_bit_rate=0x7f080056;
        public static final int sound_bit_rate_default=0x7f080057;
        public static final int tb_munion_tip_download_prefix=0x7f080058;
        public static final int umeng_common_action_cancel=0x7f08000d;
        public static final int umeng_common_action_continue=0x7f08000e;
        public static final int umeng_common_action_info_exist=0x7f08000f;
        public static final int umeng_common_action_pause=0x7f080010;
        public static final int umeng_common_download_failed=0x7f080011;
        public static final int umeng_common_download_finish=0x7f080012;
        public static final int umeng_common_download_notification_prefix=0x7f080013;
        public static final int umeng_common_icon=0x7f080059;
        public static final int umeng_common_info_interrupt=0x7f080014;
        public static final int umeng_common_network_break_alert=0x7f080015;
        public static final int umeng_common_patch_finish=0x7f080016;
        public static final int umeng_common_pause_notification_prefix=0x7f080017;
        public static final int umeng_common_silent_download_finish=0x7f080018;
        public static final int umeng_common_start_download_notification=0x7f080019;
        public static final int umeng_common_start_patch_notification=0x7f08001a;
        public static final int usb_camera_not_plugged=0x7f08005a;
        public static final int usb_camera_plug_in=0x7f08005b;
        public static final int usb_camera_plug_out=0x7f08005c;
        public static final int wifi_ap_name=0x7f08005d;
        public static final int wifi_ap_name_and_password=0x7f08005e;
        public static final int wifi_ap_name_and_password_display=0x7f08005f;
        public static final int wifi_ap_name_and_password_display_no_password=0x7f080060;
        public static final int wifi_ap_name_hint=0x7f080061;
        public static final int wifi_ap_password=0x7f080062;
        public static final int wifi_ap_password_default=0x7f080063;
        public static final int wifi_ap_password_hint=0x7f080064;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        /**  Application theme. 
         All customizations that are NOT specific to a particular API-level can go here. 
         */
        public static final int AppTheme=0x7f070001;
        public static final int App_LikeBigButtonStyle=0x7f070002;
        public static final int App_Transparent=0x7f070003;
        public static final int BaseThemeForMyStyleKTVBoxDark=0x7f070004;
        public static final int BaseThemeForMyStyleKTVBoxLight=0x7f070005;
        public static final int Ktvbox_ButtonStyle=0x7f070006;
        public static final int Ktvbox_MainLinearLayoutStyle=0x7f070007;
        public static final int activityAnimation=0x7f070008;
        public static final int activityAnimation_alpha=0x7f070009;
        public static final int activity_animation_3d=0x7f07000a;
        public static final int activity_input=0x7f07000b;
        public static final int activity_search=0x7f07000c;
        public static final int alert_dialog=0x7f07000d;
        public static final int alphaAnimation=0x7f07000e;
        public static final int animation_empty=0x7f07000f;
        public static final int animation_input=0x7f070010;
        public static final int appTheme=0x7f070011;
        public static final int baseTheme=0x7f070012;
        public static final int baseTheme_fullscreen=0x7f070013;
        public static final int context_munu_dialog=0x7f070014;
        public static final int context_munu_dialog_animation=0x7f070015;
        public static final int popupAnimation=0x7f070016;
        public static final int popupAnimation_alpha=0x7f070017;
        public static final int scaleAnimation=0x7f070018;
        public static final int setting_button=0x7f070019;
        public static final int text_shadow=0x7f07001a;
        public static final int text_shadow_black=0x7f07001b;
        public static final int text_shadow_white=0x7f07001c;
        public static final int theme_main=0x7f07001d;
        public static final int top_munu_dialog=0x7f07001e;
        public static final int top_munu_dialog_animation=0x7f07001f;
        public static final int transparent_activity=0x7f070020;
        public static final int transparent_dialog=0x7f070021;
        public static final int transparent_full_activity=0x7f070022;
    }
    public static final class styleable {
        /** Attributes that can be used with a AutoWrapLayout.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #AutoWrapLayout_margin com.calsavex.mystyle.ktvbox:margin}</code></td><td></td></tr>
           <tr><td><code>{@link #AutoWrapLayout_maxHeight com.calsavex.mystyle.ktvbox:maxHeight}</code></td><td></td></tr>
           </table>
           @see #AutoWrapLayout_margin
           @see #AutoWrapLayout_maxHeight
         */
        public static final int[] AutoWrapLayout = {
            0x7f010000, 0x7f010001
        };
        /**
          <p>Refer to <code>margin</code> attribute of the
          <code>com.calsavex.mystyle.ktvbox:margin</code> value to reference a margin in the view.
          <p>This corresponds to the global attribute
          resource symbol <code>margin</code>.
          
          @attr name com.calsavex.mystyle.ktvbox:margin
        */
        public static final int AutoWrapLayout_margin = 0;
        /**
          <p>Refer to <code>maxHeight</code> attribute of the
          <code>com.calsavex.mystyle.ktvbox:maxHeight</code> value to reference a maxHeight in the view.
          <p>This corresponds to the global attribute
          resource symbol <code>maxHeight</code>.
          
          @attr name com.calsavex.mystyle.ktvbox:maxHeight
        */
        public static final int AutoWrapLayout_maxHeight = 1;
        /** Attributes that can be used with a FastScrollIndexView.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #FastScrollIndexView_itemSelector com.calsavex.mystyle.ktvbox:itemSelector}</code></td><td></td></tr>
           <tr><td><code>{@link #FastScrollIndexView_textColor com.calsavex.mystyle.ktvbox:textColor}</code></td><td>sets the color of the index item's textview</td></tr>
           <tr><td><code>{@link #FastScrollIndexView_textSize com.calsavex.mystyle.ktvbox:textSize}</code></td><td>sets the size of the index item's textview</td></tr>
           </table>
           @see #FastScrollIndexView_itemSelector
           @see #FastScrollIndexView_textColor
           @see #FastScrollIndexView_textSize
         */
        public static final int[] FastScrollIndexView = {
            0x7f010002, 0x7f010003, 0x7f010004
        };
        /**
          <p>Refer to <code>itemSelector</code> attribute of the
          <code>com.calsavex.mystyle.ktvbox:itemSelector</code> value to reference a itemSelector in the view.
          <p>This corresponds to the global attribute
          resource symbol <code>itemSelector</code>.
          
          @attr name com.calsavex.mystyle.ktvbox:itemSelector
        */
        public static final int FastScrollIndexView_itemSelector = 2;
        /**
          <p>Refer to <code>textColor</code> attribute of the
          <code>com.calsavex.mystyle.ktvbox:textColor</code> value to reference a textColor in the view.
          <p>This corresponds to the global attribute
          resource symbol <code>textColor</code>.
          
          @attr name com.calsavex.mystyle.ktvbox:textColor
        */
        public static final int FastScrollIndexView_textColor = 0;
        /**
          <p>Refer to <code>textSize</code> attribute of the
          <code>com.calsavex.mystyle.ktvbox:textSize</code> value to reference a textSize in the view.
          <p>This corresponds to the global attribute
          resource symbol <code>textSize</code>.
          
          @attr name com.calsavex.mystyle.ktvbox:textSize
        */
        public static final int FastScrollIndexView_textSize = 1;
        /** Attributes that can be used with a ForegroundImageView.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #ForegroundImageView_foreground com.calsavex.mystyle.ktvbox:foreground}</code></td><td></td></tr>
           </table>
           @see #ForegroundImageView_foreground
         */
        public static final int[] ForegroundImageView = {
            0x7f010005
        };
        /**
          <p>Refer to <code>foreground</code> attribute of the
          <code>com.calsavex.mystyle.ktvbox:foreground</code> value to reference a foreground in the view.
          <p>This corresponds to the global attribute
          resource symbol <code>foreground</code>.
          
          @attr name com.calsavex.mystyle.ktvbox:foreground
        */
        public static final int ForegroundImageView_foreground = 0;
        /** Attributes that can be used with a GroupAvatarImageView.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #GroupAvatarImageView_gap com.calsavex.mystyle.ktvbox:gap}</code></td><td></td></tr>
           </table>
           @see #GroupAvatarImageView_gap
         */
        public static final int[] GroupAvatarImageView = {
            0x7f010006
        };
        /**
          <p>Refer to <code>gap</code> attribute of the
          <code>com.calsavex.mystyle.ktvbox:gap</code> value to reference a gap in the view.
          <p>This corresponds to the global attribute
          resource symbol <code>gap</code>.
          
          @attr name com.calsavex.mystyle.ktvbox:gap
        */
        public static final int GroupAvatarImageView_gap = 0;
        /** Attributes that can be used with a MySeekBar.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #MySeekBar_backProgressDrawable com.calsavex.mystyle.ktvbox:backProgressDrawable}</code></td><td></td></tr>
           <tr><td><code>{@link #MySeekBar_maxProgress com.calsavex.mystyle.ktvbox:maxProgress}</code></td><td></td></tr>
           <tr><td><code>{@link #MySeekBar_progress com.calsavex.mystyle.ktvbox:progress}</code></td><td></td></tr>
           <tr><td><code>{@link #MySeekBar_progressBackground com.calsavex.mystyle.ktvbox:progressBackground}</code></td><td></td></tr>
           <tr><td><code>{@link #MySeekBar_progressDrawable com.calsavex.mystyle.ktvbox:progressDrawable}</code></td><td></td></tr>
           <tr><td><code>{@link #MySeekBar_progressHeight com.calsavex.mystyle.ktvbox:progressHeight}</code></td><td></td></tr>
           <tr><td><code>{@link #MySeekBar_thumb com.calsavex.mystyle.ktvbox:thumb}</code></td><td></td></tr>
           <tr><td><code>{@link #MySeekBar_thumbHeight com.calsavex.mystyle.ktvbox:thumbHeight}</code></td><td></td></tr>
           <tr><td><code>{@link #MySeekBar_thumbWidth com.calsavex.mystyle.ktvbox:thumbWidth}</code></td><td></td></tr>
           </table>
           @see #MySeekBar_backProgressDrawable
           @see #MySeekBar_maxProgress
           @see #MySeekBar_progress
           @see #MySeekBar_progressBackground
           @see #MySeekBar_progressDrawable
           @see #MySeekBar_progressHeight
           @see #MySeekBar_thumb
           @see #MySeekBar_thumbHeight
           @see #MySeekBar_thumbWidth
         */
        public static final int[] MySeekBar = {
            0x7f010007, 0x7f010008, 0x7f010009, 0x7f01000a,
            0x7f01000b, 0x7f01000c, 0x7f01000d, 0x7f01000e,
            0x7f01000f
        };
        /**
          <p>Refer to <code>backProgressDrawable</code> attribute of the
          <code>com.calsavex.mystyle.ktvbox:backProgressDrawable</code> value to reference a backProgressDrawable in the view.
          <p>This corresponds to the global attribute
          resource symbol <code>backProgressDrawable</code>.
          
          @attr name com.calsavex.mystyle.ktvbox:backProgressDrawable
        */
        public static final int MySeekBar_backProgressDrawable = 4;
        /**
          <p>Refer to <code>maxProgress</code> attribute of the
          <code>com.calsavex.mystyle.ktvbox:maxProgress</code> value to reference a maxProgress in the view.
          <p>This corresponds to the global attribute
          resource symbol <code>maxProgress</code>.
          
          @attr name com.calsavex.mystyle.ktvbox:maxProgress
        */
        public static final int MySeekBar_maxProgress = 7;
        /**
          <p>Refer to <code>progress</code> attribute of the
          <code>com.calsavex.mystyle.ktvbox:progress</code> value to reference a progress in the view.
          <p>This corresponds to the global attribute
          resource symbol <code>progress</code>.
          
          @attr name com.calsavex.mystyle.ktvbox:progress
        */
        public static final int MySeekBar_progress = 8;
        /**
          <p>Refer to <code>progressBackground</code> attribute of the
          <code>com.calsavex.mystyle.ktvbox:progressBackground</code> value to reference a progressBackground in the view.
          <p>This corresponds to the global attribute
          resource symbol <code>progressBackground</code>.
          
          @attr name com.calsavex.mystyle.ktvbox:progressBackground
        */
        public static final int MySeekBar_progressBackground = 6;
        /**
          <p>Refer to <code>progressDrawable</code> attribute of the
          <code>com.calsavex.mystyle.ktvbox:progressDrawable</code> value to reference a progressDrawable in the view.
          <p>This corresponds to the global attribute
          resource symbol <code>progressDrawable</code>.
          
          @attr name com.calsavex.mystyle.ktvbox:progressDrawable
        */
        public static final int MySeekBar_progressDrawable = 5;
        /**
          <p>Refer to <code>progressHeight</code> attribute of the
          <code>com.calsavex.mystyle.ktvbox:progressHeight</code> value to reference a progressHeight in the view.
          <p>This corresponds to the global attribute
          resource symbol <code>progressHeight</code>.
          
          @attr name com.calsavex.mystyle.ktvbox:progressHeight
        */
        public static final int MySeekBar_progressHeight = 2;
        /**
          <p>Refer to <code>thumb</code> attribute of the
          <code>com.calsavex.mystyle.ktvbox:thumb</code> value to reference a thumb in the view.
          <p>This corresponds to the global attribute
          resource symbol <code>thumb</code>.
          
          @attr name com.calsavex.mystyle.ktvbox:thumb
        */
        public static final int MySeekBar_thumb = 3;
        /**
          <p>Refer to <code>thumbHeight</code> attribute of the
          <code>com.calsavex.mystyle.ktvbox:thumbHeight</code> value to reference a thumbHeight in the view.
          <p>This corresponds to the global attribute
          resource symbol <code>thumbHeight</code>.
          
          @attr name com.calsavex.mystyle.ktvbox:thumbHeight
        */
        public static final int MySeekBar_thumbHeight = 0;
        /**
          <p>Refer to <code>thumbWidth</code> attribute of the
          <code>com.calsavex.mystyle.ktvbox:thumbWidth</code> value to reference a thumbWidth in the view.
          <p>This corresponds to the global attribute
          resource symbol <code>thumbWidth</code>.
          
          @attr name com.calsavex.mystyle.ktvbox:thumbWidth
        */
        public static final int MySeekBar_thumbWidth = 1;
        /** Attributes that can be used with a OverScrollListView.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #OverScrollListView_blankHeadHeight com.calsavex.mystyle.ktvbox:blankHeadHeight}</code></td><td></td></tr>
           </table>
           @see #OverScrollListView_blankHeadHeight
         */
        public static final int[] OverScrollListView = {
            0x7f010010
        };
        /**
          <p>Refer to <code>blankHeadHeight</code> attribute of the
          <code>com.calsavex.mystyle.ktvbox:blankHeadHeight</code> value to reference a blankHeadHeight in the view.
          <p>This corresponds to the global attribute
          resource symbol <code>blankHeadHeight</code>.
          
          @attr name com.calsavex.mystyle.ktvbox:blankHeadHeight
        */
        public static final int OverScrollListView_blankHeadHeight = 0;
        /** Attributes that can be used with a PointLay.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #PointLay_selected_color com.calsavex.mystyle.ktvbox:selected_color}</code></td><td></td></tr>
           <tr><td><code>{@link #PointLay_size com.calsavex.mystyle.ktvbox:size}</code></td><td></td></tr>
           <tr><td><code>{@link #PointLay_unselected_color com.calsavex.mystyle.ktvbox:unselected_color}</code></td><td></td></tr>
           </table>
           @see #PointLay_selected_color
           @see #PointLay_size
           @see #PointLay_unselected_color
         */
        public static final int[] PointLay = {
            0x7f010011, 0x7f010012, 0x7f010013
        };
        /**
          <p>Refer to <code>selected_color</code> attribute of the
          <code>com.calsavex.mystyle.ktvbox:selected_color</code> value to reference a selected_color in the view.
          <p>This corresponds to the global attribute
          resource symbol <code>selected_color</code>.
          
          @attr name com.calsavex.mystyle.ktvbox:selected_color
        */
        public static final int PointLay_selected_color = 1;
        /**
          <p>Refer to <code>size</code> attribute of the
          <code>com.calsavex.mystyle.ktvbox:size</code> value to reference a size in the view.
          <p>This corresponds to the global attribute
          resource symbol <code>size</code>.
          
          @attr name com.calsavex.mystyle.ktvbox:size
        */
        public static final int PointLay_size = 0;
        /**
          <p>Refer to <code>unselected_color</code> attribute of the
          <code>com.calsavex.mystyle.ktvbox:unselected_color</code> value to reference a unselected_color in the view.
          <p>This corresponds to the global attribute
          resource symbol <code>unselected_color</code>.
          
          @attr name com.calsavex.mystyle.ktvbox:unselected_color
        */
        public static final int PointLay_unselected_color = 2;
        /** Attributes that can be used with a RoundImageView.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #RoundImageView_roundHeight com.calsavex.mystyle.ktvbox:roundHeight}</code></td><td></td></tr>
           <tr><td><code>{@link #RoundImageView_roundWidth com.calsavex.mystyle.ktvbox:roundWidth}</code></td><td></td></tr>
           <tr><td><code>{@link #RoundImageView_strokeColor com.calsavex.mystyle.ktvbox:strokeColor}</code></td><td></td></tr>
           <tr><td><code>{@link #RoundImageView_strokeWidth com.calsavex.mystyle.ktvbox:strokeWidth}</code></td><td></td></tr>
           </table>
           @see #RoundImageView_roundHeight
           @see #RoundImageView_roundWidth
           @see #RoundImageView_strokeColor
           @see #RoundImageView_strokeWidth
         */
        public static final int[] RoundImageView = {
            0x7f010014, 0x7f010015, 0x7f010016, 0x7f010017
        };
        /**
          <p>Refer to <code>roundHeight</code> attribute of the
          <code>com.calsavex.mystyle.ktvbox:roundHeight</code> value to reference a roundHeight in the view.
          <p>This corresponds to the global attribute
          resource symbol <code>roundHeight</code>.
          
          @attr name com.calsavex.mystyle.ktvbox:roundHeight
        */
        public static final int RoundImageView_roundHeight = 1;
        /**
          <p>Refer to <code>roundWidth</code> attribute of the
          <code>com.calsavex.mystyle.ktvbox:roundWidth</code> value to reference a roundWidth in the view.
          <p>This corresponds to the global attribute
          resource symbol <code>roundWidth</code>.
          
          @attr name com.calsavex.mystyle.ktvbox:roundWidth
        */
        public static final int RoundImageView_roundWidth = 0;
        /**
          <p>Refer to <code>strokeColor</code> attribute of the
          <code>com.calsavex.mystyle.ktvbox:strokeColor</code> value to reference a strokeColor in the view.
          <p>This corresponds to the global attribute
          resource symbol <code>strokeColor</code>.
          
          @attr name com.calsavex.mystyle.ktvbox:strokeColor
        */
        public static final int RoundImageView_strokeColor = 3;
        /**
          <p>Refer to <code>strokeWidth</code> attribute of the
          <code>com.calsavex.mystyle.ktvbox:strokeWidth</code> value to reference a strokeWidth in the view.
          <p>This corresponds to the global attribute
          resource symbol <code>strokeWidth</code>.
          
          @attr name com.calsavex.mystyle.ktvbox:strokeWidth
        */
        public static final int RoundImageView_strokeWidth = 2;
        /** Attributes that can be used with a StrokeTextView.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #StrokeTextView_stroke_color com.calsavex.mystyle.ktvbox:stroke_color}</code></td><td></td></tr>
           <tr><td><code>{@link #StrokeTextView_stroke_width com.calsavex.mystyle.ktvbox:stroke_width}</code></td><td></td></tr>
           <tr><td><code>{@link #StrokeTextView_text_color com.calsavex.mystyle.ktvbox:text_color}</code></td><td></td></tr>
           </table>
           @see #StrokeTextView_stroke_color
           @see #StrokeTextView_stroke_width
           @see #StrokeTextView_text_color
         */
        public static final int[] StrokeTextView = {
            0x7f010018, 0x7f010019, 0x7f01001a
        };
        /**
          <p>Refer to <code>stroke_color</code> attribute of the
          <code>com.calsavex.mystyle.ktvbox:stroke_color</code> value to reference a stroke_color in the view.
          <p>This corresponds to the global attribute
          resource symbol <code>stroke_color</code>.
          
          @attr name com.calsavex.mystyle.ktvbox:stroke_color
        */
        public static final int StrokeTextView_stroke_color = 1;
        /**
          <p>Refer to <code>stroke_width</code> attribute of the
          <code>com.calsavex.mystyle.ktvbox:stroke_width</code> value to reference a stroke_width in the view.
          <p>This corresponds to the global attribute
          resource symbol <code>stroke_width</code>.
          
          @attr name com.calsavex.mystyle.ktvbox:stroke_width
        */
        public static final int StrokeTextView_stroke_width = 2;
        /**
          <p>Refer to <code>text_color</code> attribute of the
          <code>com.calsavex.mystyle.ktvbox:text_color</code> value to reference a text_color in the view.
          <p>This corresponds to the global attribute
          resource symbol <code>text_color</code>.
          
          @attr name com.calsavex.mystyle.ktvbox:text_color
        */
        public static final int StrokeTextView_text_color = 0;
    };
    public static final class xml {
        public static final int box_setting=0x7f050000;
    }
}
