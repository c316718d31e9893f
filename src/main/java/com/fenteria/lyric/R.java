package com.fenteria.lyric;

public final class R {
    public static final class style {
        public static final int activityAnimation = 2131165192;
        public static final int activityAnimation_alpha = 2131165193;
        public static final int activity_animation_3d = 2131165194;
        public static final int activity_input = 2131165195;
        public static final int activity_search = 2131165196;
        public static final int alert_dialog = 2131165197;
        public static final int alphaAnimation = 2131165198;
        public static final int animation_empty = 2131165199;
        public static final int animation_input = 2131165200;
        public static final int appTheme = 2131165201;
        public static final int baseTheme = 2131165202;
        public static final int baseTheme_fullscreen = 2131165203;
        public static final int context_munu_dialog = 2131165204;
        public static final int context_munu_dialog_animation = 2131165205;
        public static final int popupAnimation = 2131165206;
        public static final int popupAnimation_alpha = 2131165207;
        public static final int scaleAnimation = 2131165208;
        public static final int text_shadow = 2131165210;
        public static final int text_shadow_black = 2131165211;
        public static final int text_shadow_white = 2131165212;
        public static final int top_munu_dialog = 2131165214;
        public static final int top_munu_dialog_animation = 2131165215;
        public static final int transparent_activity = 2131165216;
        public static final int transparent_dialog = 2131165217;
        public static final int transparent_full_activity = 2131165218;
    }

    public static final class string {
        public static final int app_name = 2131230754;
    }

    public static final class layout {
        public static final int loadmore = 2130903074;
        public static final int progress = 2130903075;
        public static final int toast = 2130903079;
        public static final int widget_my_seekbar = 2130903082;
        public static final int widget_refresh_header = 2130903083;
    }

    public static final class id {
        public static final int backProgress = 2131493015;
        public static final int background = 2131493014;
        public static final int btn_title_left = 2131492864;
        public static final int btn_title_right = 2131492865;
        public static final int contentLay = 2131492990;
        public static final int headerView = 2131493018;
        public static final int image_download_tag_finish = 2131492866;
        public static final int image_download_tag_id = 2131492867;
        public static final int indexView = 2131492868;
        public static final int progress = 2131493016;
        public static final int pull_to_refresh_header = 2131493020;
        public static final int pull_to_refresh_header_parent = 2131493019;
        public static final int pull_to_refresh_image = 2131493021;
        public static final int pull_to_refresh_progress = 2131493022;
        public static final int thumb = 2131493017;
        public static final int titleLay = 2131492869;
        public static final int toast_image = 2131492996;
        public static final int toast_text = 2131492997;
        public static final int txtTitle = 2131492870;
    }

    public static final class drawable {
        public static final int fresh_arrow_gray = 2130837529;
        public static final int icon_fail = 2130837558;
        public static final int icon_success = 2130837559;
        public static final int progressbar_task = 2130837573;
        public static final int prompt_bg = 2130837574;
        public static final int record_img_stop = 2130837575;
        public static final int round_black_transparent = 2130837576;
        public static final int selector_bg_fast_scroll_index_view = 2130837583;
        public static final int selector_button_bottom = 2130837584;
        public static final int selector_button_foreground = 2130837585;
        public static final int selector_button_middle = 2130837586;
        public static final int selector_button_single = 2130837587;
        public static final int selector_button_top = 2130837588;
        public static final int spinner_48_outer_holo = 2130837602;
    }

    public static final class dimen {
        public static final int enterFadeDuration = 2131099667;
        public static final int exitFadeDuration = 2131099668;
    }

    public static final class color {
        public static final int bg_gray = 2131427340;
        public static final int black = 2131427341;
        public static final int black_trans = 2131427342;
        public static final int black_transparent = 2131427343;
        public static final int blue = 2131427344;
        public static final int button_green = 2131427346;
        public static final int button_green_pressed = 2131427347;
        public static final int button_menu = 2131427348;
        public static final int button_menu_pressed = 2131427349;
        public static final int coffee = 2131427350;
        public static final int comment_bg = 2131427351;
        public static final int comment_content = 2131427352;
        public static final int comment_name = 2131427353;
        public static final int comment_time = 2131427354;
        public static final int commentcontent = 2131427355;
        public static final int commentgray = 2131427356;
        public static final int contents_text = 2131427357;
        public static final int dark_blue = 2131427358;
        public static final int dark_coffee = 2131427359;
        public static final int divider = 2131427361;
        public static final int gift_pressed = 2131427367;
        public static final int gold = 2131427368;
        public static final int gray = 2131427369;
        public static final int gray_font = 2131427370;
        public static final int gray_icon = 2131427371;
        public static final int gray_transparent = 2131427372;
        public static final int green = 2131427373;
        public static final int green_line = 2131427374;
        public static final int guide_bg = 2131427375;
        public static final int leftmenucontent = 2131427377;
        public static final int leftmenutitle = 2131427378;
        public static final int list_pressed_bg_gray = 2131427379;
        public static final int listcontent = 2131427380;
        public static final int listtitle = 2131427381;
        public static final int login_txt = 2131427382;
        public static final int mark_txt = 2131427383;
        public static final int meetingbg = 2131427384;
        public static final int more_picture = 2131427385;
        public static final int notify = 2131427386;
        public static final int orange = 2131427387;
        public static final int pink = 2131427388;
        public static final int pink_orange = 2131427389;
        public static final int possible_result_points = 2131427390;
        public static final int recommentedit = 2131427391;
        public static final int red = 2131427392;
        public static final int red_pink = 2131427393;
        public static final int red_title_bg = 2131427394;
        public static final int red_transparent = 2131427395;
        public static final int renzheng = 2131427396;
        public static final int renzheng_line = 2131427397;
        public static final int result_view = 2131427398;
        public static final int sectiontitle = 2131427400;
        public static final int selectsongs_line = 2131427401;
        public static final int tag = 2131427402;
        public static final int text_gray = 2131427406;
        public static final int title_level_1 = 2131427407;
        public static final int title_level_2 = 2131427408;
        public static final int title_level_3 = 2131427409;
        public static final int topnav = 2131427410;
        public static final int transparent = 2131427411;
        public static final int video_panel_bg = 2131427417;
        public static final int viewfinder_frame = 2131427418;
        public static final int viewfinder_laser = 2131427419;
        public static final int viewfinder_mask = 2131427420;
        public static final int white = 2131427421;
        public static final int white2 = 2131427422;
        public static final int white_transparent = 2131427423;
        public static final int white_transparent_bg = 2131427424;
        public static final int yellow = 2131427425;
    }

    public static final class attr {
        public static final int backProgressDrawable = 2130771979;
        public static final int blankHeadHeight = 2130771984;
        public static final int foreground = 2130771973;
        public static final int gap = 2130771974;
        public static final int itemSelector = 2130771972;
        public static final int margin = 2130771968;
        public static final int maxHeight = 2130771969;
        public static final int maxProgress = 2130771982;
        public static final int progress = 2130771983;
        public static final int progressBackground = 2130771981;
        public static final int progressDrawable = 2130771980;
        public static final int progressHeight = 2130771977;
        public static final int roundHeight = 2130771989;
        public static final int roundWidth = 2130771988;
        public static final int selected_color = 2130771986;
        public static final int size = 2130771985;
        public static final int strokeColor = 2130771991;
        public static final int strokeWidth = 2130771990;
        public static final int stroke_color = 2130771993;
        public static final int stroke_width = 2130771994;
        public static final int textColor = 2130771970;
        public static final int textSize = 2130771971;
        public static final int text_color = 2130771992;
        public static final int thumb = 2130771978;
        public static final int thumbHeight = 2130771975;
        public static final int thumbWidth = 2130771976;
        public static final int unselected_color = 2130771987;
    }

    public static final class styleable {
        public static final int[] AutoWrapLayout = new int[]{2130771968, 2130771969};
        public static final int AutoWrapLayout_margin = 0;
        public static final int AutoWrapLayout_maxHeight = 1;
        public static final int[] FastScrollIndexView = new int[]{2130771970, 2130771971, 2130771972};
        public static final int FastScrollIndexView_itemSelector = 2;
        public static final int FastScrollIndexView_textColor = 0;
        public static final int FastScrollIndexView_textSize = 1;
        public static final int[] ForegroundImageView = new int[]{2130771973};
        public static final int ForegroundImageView_foreground = 0;
        public static final int[] GroupAvatarImageView = new int[]{2130771974};
        public static final int GroupAvatarImageView_gap = 0;
        public static final int[] MySeekBar = new int[]{
                2130771975,
                2130771976,
                2130771977,
                2130771978,
                2130771979,
                2130771980,
                2130771981,
                2130771982,
                2130771983};
        public static final int MySeekBar_backProgressDrawable = 4;
        public static final int MySeekBar_maxProgress = 7;
        public static final int MySeekBar_progress = 8;
        public static final int MySeekBar_progressBackground = 6;
        public static final int MySeekBar_progressDrawable = 5;
        public static final int MySeekBar_progressHeight = 2;
        public static final int MySeekBar_thumb = 3;
        public static final int MySeekBar_thumbHeight = 0;
        public static final int MySeekBar_thumbWidth = 1;
        public static final int[] OverScrollListView = new int[]{2130771984};
        public static final int OverScrollListView_blankHeadHeight = 0;
        public static final int[] PointLay = new int[]{2130771985, 2130771986, 2130771987};
        public static final int PointLay_selected_color = 1;
        public static final int PointLay_size = 0;
        public static final int PointLay_unselected_color = 2;
        public static final int[] RoundImageView = new int[]{2130771988, 2130771989, 2130771990, 2130771991};
        public static final int RoundImageView_roundHeight = 1;
        public static final int RoundImageView_roundWidth = 0;
        public static final int RoundImageView_strokeColor = 3;
        public static final int RoundImageView_strokeWidth = 2;
        public static final int[] StrokeTextView = new int[]{2130771992, 2130771993, 2130771994};
        public static final int StrokeTextView_stroke_color = 1;
        public static final int StrokeTextView_stroke_width = 2;
        public static final int StrokeTextView_text_color = 0;
    }

    public static final class anim {
        public static final int activity_close = 2130968576;
        public static final int activity_hide = 2130968577;
        public static final int activity_open = 2130968578;
        public static final int activity_show = 2130968579;
        public static final int alpha_hide = 2130968580;
        public static final int alpha_show = 2130968581;
        public static final int context_dialog_hide = 2130968582;
        public static final int context_dialog_show = 2130968583;
        public static final int fade_in = 2130968584;
        public static final int fade_out = 2130968585;
        public static final int hold = 2130968586;
        public static final int in_bottom_to_up = 2130968587;
        public static final int in_left_to_right = 2130968588;
        public static final int in_right_to_left = 2130968590;
        public static final int out_left_to_right = 2130968592;
        public static final int out_right_to_left = 2130968594;
        public static final int out_up_to_bottom = 2130968596;
        public static final int popup_hide = 2130968597;
        public static final int popup_show = 2130968598;
        public static final int push_bottom_in = 2130968599;
        public static final int push_bottom_out = 2130968600;
        public static final int push_left_in = 2130968601;
        public static final int push_left_out = 2130968602;
        public static final int scale_hide = 2130968603;
        public static final int scale_show = 2130968604;
        public static final int slide_in = 2130968605;
        public static final int slide_out = 2130968606;
        public static final int top_dialog_hide = 2130968607;
        public static final int top_dialog_show = 2130968608;
    }
}
