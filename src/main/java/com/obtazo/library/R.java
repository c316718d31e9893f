package com.obtazo.library;

public final class R {
    public static final class attr {
        public static final int backProgressDrawable=0x7f01000b;
        public static final int blankHeadHeight=0x7f010010;
        public static final int foreground=0x7f010005;
        public static final int gap=0x7f010006;
        public static final int itemSelector=0x7f010004;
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
        public static final int strokeColor=0x7f010017;
        public static final int strokeWidth=0x7f010016;
        public static final int stroke_color=0x7f010019;
        public static final int stroke_width=0x7f01001a;
        public static final int textColor=0x7f010002;
        public static final int textSize=0x7f010003;
        public static final int text_color=0x7f010018;
        public static final int thumb=0x7f01000a;
        public static final int thumbHeight=0x7f010007;
        public static final int thumbWidth=0x7f010008;
        public static final int unselected_color=0x7f010013;
    }
    public static final class color {
        public static final int bg_gray=0x7f0b000c;
        public static final int black=0x7f0b000d;
        public static final int black_trans=0x7f0b000e;
        public static final int black_transparent=0x7f0b000f;
        public static final int blue=0x7f0b0010;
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
        public static final int divider=0x7f0b0021;
        public static final int gift_pressed=0x7f0b0027;
        public static final int gold=0x7f0b0028;
        public static final int gray=0x7f0b0029;
        public static final int gray_font=0x7f0b002a;
        public static final int gray_icon=0x7f0b002b;
        public static final int gray_transparent=0x7f0b002c;
        public static final int green=0x7f0b002d;
        public static final int green_line=0x7f0b002e;
        public static final int guide_bg=0x7f0b002f;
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
        public static final int sectiontitle=0x7f0b0048;
        public static final int selectsongs_line=0x7f0b0049;
        public static final int tag=0x7f0b004a;
        public static final int text_gray=0x7f0b004e;
        public static final int title_level_1=0x7f0b004f;
        public static final int title_level_2=0x7f0b0050;
        public static final int title_level_3=0x7f0b0051;
        public static final int topnav=0x7f0b0052;
        public static final int transparent=0x7f0b0053;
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
        public static final int in_right_to_left=0x7f04000e;
        public static final int out_left_to_right=0x7f040010;
        public static final int out_right_to_left=0x7f040012;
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
       
    public static final class drawable {
        public static final int fresh_arrow_gray=0x7f020019;
        public static final int icon_fail=0x7f020036;
        public static final int icon_success=0x7f020037;
        public static final int progressbar_task=0x7f020045;
        public static final int prompt_bg=0x7f020046;
        public static final int round_black_transparent=0x7f020048;
        public static final int selector_bg_fast_scroll_index_view=0x7f02004f;
        public static final int selector_button_bottom=0x7f020050;
        public static final int selector_button_foreground=0x7f020051;
        public static final int selector_button_middle=0x7f020052;
        public static final int selector_button_single=0x7f020053;
        public static final int selector_button_top=0x7f020054;
        public static final int spinner_48_outer_holo=0x7f020062;
    }
    public static final class dimen {
        public static final int enterFadeDuration=0x7f060013;
        public static final int exitFadeDuration=0x7f060014;
    }

    public static final class id {
        public static final int backProgress=0x7f0c0097;
        public static final int background=0x7f0c0096;
        public static final int btn_title_left=0x7f0c0000;
        public static final int btn_title_right=0x7f0c0001;
        public static final int contentLay=0x7f0c007e;
        public static final int headerView=0x7f0c009a;
        public static final int image_download_tag_finish=0x7f0c0002;
        public static final int image_download_tag_id=0x7f0c0003;
        public static final int indexView=0x7f0c0004;
        public static final int progress=0x7f0c0098;
        public static final int pull_to_refresh_header=0x7f0c009c;
        public static final int pull_to_refresh_header_parent=0x7f0c009b;
        public static final int pull_to_refresh_image=0x7f0c009d;
        public static final int pull_to_refresh_progress=0x7f0c009e;
        public static final int thumb=0x7f0c0099;
        public static final int titleLay=0x7f0c0005;
        public static final int toast_image=0x7f0c0084;
        public static final int toast_text=0x7f0c0085;
        public static final int txtTitle=0x7f0c0006;
    }
    public static final class layout {
        public static final int toast=0x7f030027;
        public static final int loadmore=0x7f030022;
        public static final int progress=0x7f030023;
        public static final int widget_my_seekbar=0x7f03002a;
        public static final int widget_refresh_header=0x7f03002b;
    }

    public static final class string {
        public static final int app_name=0x7f080022;
    }

    public static final class style {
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
        public static final int text_shadow=0x7f07001a;
        public static final int text_shadow_black=0x7f07001b;
        public static final int text_shadow_white=0x7f07001c;
        public static final int top_munu_dialog=0x7f07001e;
        public static final int top_munu_dialog_animation=0x7f07001f;
        public static final int transparent_activity=0x7f070020;
        public static final int transparent_dialog=0x7f070021;
        public static final int transparent_full_activity=0x7f070022;
    }
    public static final class styleable {
        public static final int AutoWrapLayout_margin = 0;
        public static final int AutoWrapLayout_maxHeight = 1;

        public static final int FastScrollIndexView_itemSelector = 2;
        public static final int FastScrollIndexView_textColor = 0;
        public static final int FastScrollIndexView_textSize = 1;
        public static final int ForegroundImageView_foreground = 0;
        
        public static final int GroupAvatarImageView_gap = 0;
        public static final int MySeekBar_backProgressDrawable = 4;
        public static final int MySeekBar_maxProgress = 7;
        public static final int MySeekBar_progress = 8;
        public static final int MySeekBar_progressBackground = 6;
        public static final int MySeekBar_progressDrawable = 5;
        public static final int MySeekBar_progressHeight = 2;
        public static final int MySeekBar_thumb = 3;
        public static final int MySeekBar_thumbHeight = 0;
        public static final int MySeekBar_thumbWidth = 1;
        
        public static final int OverScrollListView_blankHeadHeight = 0;
        public static final int PointLay_selected_color = 1;
        public static final int PointLay_size = 0;
        public static final int PointLay_unselected_color = 2;
        public static final int RoundImageView_roundHeight = 1;
        public static final int RoundImageView_roundWidth = 0;
        public static final int RoundImageView_strokeColor = 3;
        public static final int RoundImageView_strokeWidth = 2;
        
        public static final int StrokeTextView_stroke_color = 1;
        public static final int StrokeTextView_stroke_width = 2;
        public static final int StrokeTextView_text_color = 0;
        public static final int[] AutoWrapLayout = {
            0x7f010000, 0x7f010001
        };
        public static final int[] FastScrollIndexView = {
            0x7f010002, 0x7f010003, 0x7f010004
        };
        public static final int[] ForegroundImageView = {
            0x7f010005
        };
        public static final int[] GroupAvatarImageView = {
            0x7f010006
        };
        public static final int[] MySeekBar = {
            0x7f010007, 0x7f010008, 0x7f010009, 0x7f01000a,
            0x7f01000b, 0x7f01000c, 0x7f01000d, 0x7f01000e,
            0x7f01000f
        };
        public static final int[] OverScrollListView = {
            0x7f010010
        };
        public static final int[] PointLay = {
            0x7f010011, 0x7f010012, 0x7f010013
        };
        public static final int[] RoundImageView = {
            0x7f010014, 0x7f010015, 0x7f010016, 0x7f010017
        };
        public static final int[] StrokeTextView = {
            0x7f010018, 0x7f010019, 0x7f01001a
        };
    }
}
