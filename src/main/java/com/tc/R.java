package com.tc;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static final int circle_background = 0x7f030000;

        public static final int circle_gap = 0x7f030001;

        public static final int circle_radius = 0x7f030002;

        public static final int circle_selected_background = 0x7f030003;

        public static final int click_remove_id = 0x7f030004;

        public static final int collapsed_height = 0x7f030005;

        public static final int compass_background = 0x7f030006;

        public static final int compass_src = 0x7f030007;

        public static final int cornerRadius = 0x7f030008;

        public static final int cover_image = 0x7f030009;

        public static final int cropToView = 0x7f03000a;

        public static final int defaultImage = 0x7f03000b;

        public static final int drag_enabled = 0x7f03000c;

        public static final int drag_handle_id = 0x7f03000d;

        public static final int drag_scroll_start = 0x7f03000e;

        public static final int drag_start_mode = 0x7f03000f;

        public static final int drop_animation_duration = 0x7f030010;

        public static final int fling_handle_id = 0x7f030011;

        public static final int float_alpha = 0x7f030012;

        public static final int float_background_color = 0x7f030013;

        public static final int is_animation = 0x7f030014;

        public static final int mCornerRadius = 0x7f030015;

        public static final int max_drag_scroll_speed = 0x7f030016;

        public static final int pause_image = 0x7f030017;

        public static final int proresss_animation = 0x7f030018;

        public static final int proresss_image = 0x7f030019;

        public static final int remove_animation_duration = 0x7f03001a;

        public static final int remove_enabled = 0x7f03001b;

        public static final int remove_mode = 0x7f03001c;

        public static final int slide_shuffle_speed = 0x7f03001d;

        public static final int sort_enabled = 0x7f03001e;

        public static final int track_drag_sort = 0x7f03001f;

        public static final int use_default_controller = 0x7f030020;
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] DragSortListView = new int[]{0x7f030004, 0x7f030005, 0x7f03000c, 0x7f03000d,
                0x7f03000e, 0x7f03000f, 0x7f030010, 0x7f030011, 0x7f030012, 0x7f030013, 0x7f030016, 0x7f03001a,
                0x7f03001b, 0x7f03001c, 0x7f03001d, 0x7f03001e, 0x7f03001f, 0x7f030020};

        public static final int DragSortListView_click_remove_id = 0;

        public static final int DragSortListView_collapsed_height = 1;

        public static final int DragSortListView_drag_enabled = 2;

        public static final int DragSortListView_drag_handle_id = 3;

        public static final int DragSortListView_drag_scroll_start = 4;

        public static final int DragSortListView_drag_start_mode = 5;

        public static final int DragSortListView_drop_animation_duration = 6;

        public static final int DragSortListView_fling_handle_id = 7;

        public static final int DragSortListView_float_alpha = 8;

        public static final int DragSortListView_float_background_color = 9;

        public static final int DragSortListView_max_drag_scroll_speed = 10;

        public static final int DragSortListView_remove_animation_duration = 11;

        public static final int DragSortListView_remove_enabled = 12;

        public static final int DragSortListView_remove_mode = 13;

        public static final int DragSortListView_slide_shuffle_speed = 14;

        public static final int DragSortListView_sort_enabled = 15;

        public static final int DragSortListView_track_drag_sort = 16;

        public static final int DragSortListView_use_default_controller = 17;

        public static final int[] TCCompass = new int[]{0x7f030006, 0x7f030007};

        public static final int TCCompass_compass_background = 0;

        public static final int TCCompass_compass_src = 1;

        public static final int[] TCImageView = new int[]{0x7f030008, 0x7f03000a};

        public static final int TCImageView_cornerRadius = 0;

        public static final int TCImageView_cropToView = 1;

        public static final int[] TCProgressBar = new int[]{0x7f030009, 0x7f030014, 0x7f030017, 0x7f030018,
                0x7f030019};

        public static final int TCProgressBar_cover_image = 0;

        public static final int TCProgressBar_is_animation = 1;

        public static final int TCProgressBar_pause_image = 2;

        public static final int TCProgressBar_proresss_animation = 3;

        public static final int TCProgressBar_proresss_image = 4;

        public static final int[] TCProgressbarImageView = new int[]{0x7f03000b, 0x7f030015};

        public static final int TCProgressbarImageView_defaultImage = 0;

        public static final int TCProgressbarImageView_mCornerRadius = 1;

        public static final int[] TCViewPagerIndicator = new int[]{0x7f030000, 0x7f030001, 0x7f030002, 0x7f030003};

        public static final int TCViewPagerIndicator_circle_background = 0;

        public static final int TCViewPagerIndicator_circle_gap = 1;

        public static final int TCViewPagerIndicator_circle_radius = 2;

        public static final int TCViewPagerIndicator_circle_selected_background = 3;
    }

    public static final class string {
        private string() {}
	
	public static final int tc_week_format = 0x7f090071;
	public static final int tc_day_format = 0x7f090052;
	public static final int tc_month_format = 0x7f09005f;
	public static final int tc_minute_format = 0x7f09005e;
	public static final int tc_hour_format = 0x7f09005a;
	public static final int tc_year_format = 0x7f090076;
	public static final int tc_second_format = 0x7f09006c;
	
        public static final int tc_access_token_invalid = 0x7f09004d;

        public static final int tc_bind_failed = 0x7f09004e;

        public static final int tc_bind_success = 0x7f09004f;

        public static final int tc_booking_date_pick_d_n = 0x7f090050;

        public static final int tc_booking_date_pick_m_d = 0x7f090051;

        public static final int tc_db_delete_all = 0x7f090053;

        public static final int tc_db_delete_item_by_id = 0x7f090054;

        public static final int tc_db_select_all = 0x7f090055;

        public static final int tc_db_select_item_by_id = 0x7f090056;

        public static final int tc_exit_dialog_msg = 0x7f090057;

        public static final int tc_get_friends_failed = 0x7f090058;

        public static final int tc_get_friends_success = 0x7f090059;

        public static final int tc_loading_text = 0x7f09005b;

        public static final int tc_mail = 0x7f09005c;

        public static final int tc_message = 0x7f09005d;

        public static final int tc_notification_download_failed = 0x7f090060;

        public static final int tc_notification_repost_failed = 0x7f090061;

        public static final int tc_notification_repost_ing = 0x7f090062;

        public static final int tc_notification_repost_success = 0x7f090063;

        public static final int tc_notification_send_failed = 0x7f090064;

        public static final int tc_notification_send_failed_and_save = 0x7f090065;

        public static final int tc_notification_send_ing = 0x7f090066;

        public static final int tc_notification_send_success = 0x7f090067;

        public static final int tc_notification_unzip_failed = 0x7f090068;

        public static final int tc_notification_unzip_ing = 0x7f090069;

        public static final int tc_notification_unzip_success = 0x7f09006a;

        public static final int tc_qq = 0x7f09006b;

        public static final int tc_share_failed = 0x7f09006d;

        public static final int tc_share_success = 0x7f09006e;

        public static final int tc_sina_weibo = 0x7f09006f;

        public static final int tc_tencent_weibo = 0x7f090070;

        public static final int tc_weixin = 0x7f090072;

        public static final int tc_weixin_not_support = 0x7f090073;

        public static final int tc_weixin_timeline = 0x7f090074;

        public static final int tc_weixin_timeline_not_support = 0x7f090075;
    }

    public static final class style {
        private style() {}
	
	public static final int tc_action_bar_updating_progressbar = 0x7f0a0002;
	public static final int tc_app_theme = 0x7f0a0003;
	public static final int tc_bg_dim_disable_dialog = 0x7f0a0004;
	public static final int tc_bg_dim_enable_dialog = 0x7f0a0005;
	public static final int tc_listview_style = 0x7f0a0006;
	
	public static final int tc_share_dialog_4cell = 0x7f0a0007;
	public static final int tc_share_dialog_6cell = 0x7f0a0009;
	public static final int tc_share_dialog_4text = 0x7f0a0008;
	public static final int tc_share_dialog_6text = 0x7f0a000a;

    }

    public static final class integer {
        private integer() {}
	
	public static final int tc_activity_downup_anim_time = 0x7f070000;
    }

    public static final class anim {
        private anim() {}
	public static final int tc_activity_downup_close_enter = 0x7f010002;
	
	public static final int tc_activity_downup_close_exit = 0x7f010003;
	
	public static final int tc_activity_downup_open_enter = 0x7f010004;
	
	
	public static final int tc_activity_downup_open_exit = 0x7f010005;

    }

    public static final class array {
        private array() {}
	
	public static final int tc_image_spans = 0x7f020000;
    }


    public static final class layout {
        private layout() {}
	public static final int tc_booking_date_picker = 0x7f080049;
	public static final int tc_action_bar = 0x7f080048;
	
	public static final int tc_booking_date_picker_list_item = 0x7f08004a;
	
	
	public static final int tc_loading_footer = 0x7f08004b;
	
	public static final int tc_share_dialog_4 = 0x7f08004c;
	public static final int tc_share_dialog_6 = 0x7f08004d;
	
	
	public static final int tc_simple_container_layout = 0x7f08004e;
	
		
	public static final int tc_simple_listview_layout = 0x7f08004f;
	public static final int tc_simple_tclistview_layout = 0x7f080050;
		
	
	public static final int tc_slide_fragment_above_container = 0x7f080051;
	
	public static final int tc_slide_fragment_behind_container = 0x7f080052;
	
	
	public static final int tc_webview_fragment_layout = 0x7f080053;
	
	public static final int tc_weixin_login_layout = 0x7f080054;

    }

    public static final class color {
        private color() {}

	public static final int tc_action_bar_bg_red = 0x7f040018;
	
	public static final int tc_action_bar_btn_bg_blue = 0x7f040019;
	
	public static final int tc_action_bar_btn_bg_red = 0x7f04001a;
	
	public static final int tc_dialog_android_blue = 0x7f04001b;
	
	
    }


    public static final class drawable {
        private drawable() {}
	public static final int retry_btn_default = 0x7f0500d4;
	
	public static final int retry_btn_press = 0x7f0500d5;
	
	public static final int retry_btn_selector = 0x7f0500d6;
	
	public static final int tc_no_anim_progress_cover_image = 0x7f050103;
	
	public static final int tc_progress_animation = 0x7f050116;
	
	public static final int tc_progress_cover_image = 0x7f050117;
	
	
	public static final int tc_no_anim_progress_image = 0x7f050104;
	
	public static final int tc_progress_pause_image = 0x7f050118;
	
	public static final int tc_compass = 0x7f0500f0;
	
	public static final int tc_compass_bg = 0x7f0500f1;
	
	public static final int tc_round_rectangle = 0x7f050119;
	
	public static final int tc_action_bar_aboutus = 0x7f0500d7;
	
	public static final int tc_action_bar_angle = 0x7f0500d8;
	
	public static final int tc_action_bar_arrow_left_light = 0x7f0500d9;
	
	public static final int tc_action_bar_arrow_left_normal = 0x7f0500da;
	
	public static final int tc_action_bar_arrow_right_light = 0x7f0500db;
	
	public static final int tc_action_bar_arrow_right_normal = 0x7f0500dc;
	
	public static final int tc_action_bar_back = 0x7f0500dd;
	
	public static final int tc_action_bar_bookmark = 0x7f0500de;
	
	public static final int tc_action_bar_cancel = 0x7f0500df;
	
	public static final int tc_action_bar_check_update = 0x7f0500e0;
	
	public static final int tc_action_bar_comment = 0x7f0500e1;
	
	public static final int tc_action_bar_cross = 0x7f0500e2;
	
	public static final int tc_action_bar_home = 0x7f0500e3;
	
	public static final int tc_action_bar_list = 0x7f0500e4;
	
	public static final int tc_action_bar_map = 0x7f0500e5;
	
	public static final int tc_action_bar_msg_tip = 0x7f0500e6;
	
	public static final int tc_action_bar_pin = 0x7f0500e7;
	
	public static final int tc_action_bar_record = 0x7f0500e8;
	
	public static final int tc_action_bar_refresh = 0x7f0500e9;
	
	public static final int tc_action_bar_search = 0x7f0500ea;
	
	public static final int tc_action_bar_send = 0x7f0500eb;
	
	public static final int tc_action_bar_setting = 0x7f0500ec;
	
	public static final int tc_action_bar_share = 0x7f0500ed;
	
	public static final int tc_action_bar_sure = 0x7f0500ee;
	
	public static final int tc_action_bar_three = 0x7f0500ef;
		
	public static final int tc_cover_tc_logo = 0x7f0500f2;
	
	public static final int tc_dashline_horizontal = 0x7f0500f3;
	
	
	public static final int tc_dashline_vertical = 0x7f0500f6;
	public static final int tc_dashline_item_horizontal = 0x7f0500f4;
	public static final int tc_dashline_item_vertical = 0x7f0500f5;
	
	public static final int tc_ios_dialog_bg = 0x7f0500f8;
	
	public static final int tc_ios_dialog_cancel_btn_bg = 0x7f0500f9;
	public static final int tc_ios_dialog_normal_btn_bg = 0x7f0500fa;
	public static final int tc_ios_dialog_pressed_btn_bg = 0x7f0500fb;
	
	
	
	public static final int tc_ios_style_rounded_btn_blue_bg = 0x7f0500fd;
	public static final int tc_ios_style_rounded_btn_blue_down = 0x7f0500fe;
	public static final int tc_ios_style_rounded_btn_blue_up = 0x7f0500ff;
	
	public static final int tc_ios_style_rounded_btn_grey_bg = 0x7f050100;
	public static final int tc_ios_style_rounded_btn_grey_down = 0x7f050101;
	public static final int tc_ios_style_rounded_btn_grey_up = 0x7f050102;
			
	public static final int tc_ios_cancel_btn = 0x7f0500f7;
	public static final int tc_ios_normal_btn = 0x7f0500fc;
	
	
	public static final int tc_off = 0x7f050108;
	public static final int tc_on = 0x7f050109;
	public static final int tc_progress1 = 0x7f05010a;
	public static final int tc_progress10 = 0x7f05010b;
	public static final int tc_progress11 = 0x7f05010c;
	public static final int tc_progress12 = 0x7f05010d;
	public static final int tc_progress2 = 0x7f05010e;
	public static final int tc_progress3 = 0x7f05010f;
	public static final int tc_progress4 = 0x7f050110;
	public static final int tc_progress5 = 0x7f050111;
	public static final int tc_progress6 = 0x7f050112;
	public static final int tc_progress7 = 0x7f050113;
	public static final int tc_progress8 = 0x7f050114;
	public static final int tc_progress9 = 0x7f050115;
	
	public static final int tc_share_dialog_4qq = 0x7f05011a;
	public static final int tc_share_dialog_4sina = 0x7f05011b;
	public static final int tc_share_dialog_4weixin = 0x7f05011c;
	public static final int tc_share_dialog_4weixin_timeline = 0x7f05011d;
	
	public static final int tc_share_dialog_6mail = 0x7f05011e;
	public static final int tc_share_dialog_6message = 0x7f05011f;
	public static final int tc_share_dialog_6sina = 0x7f050120;
	public static final int tc_share_dialog_6tencent = 0x7f050121;
	public static final int tc_share_dialog_6weixin = 0x7f050122;
	public static final int tc_share_dialog_6weixin_timeline = 0x7f050123;
	public static final int tc_share_dialog_bg = 0x7f050124;
			
	public static final int tc_viewpager_bg = 0x7f050125;
	
	public static final int tc_weixin_login_bg = 0x7f050126;
	
	public static final int tc_weixin_login_btn = 0x7f050127;
	
	public static final int tc_notification_ing = 0x7f050106;
	
	public static final int tc_notification_success = 0x7f050107;
	
	public static final int tc_notification_failed = 0x7f050105;
	
	public static final int weibosdk_common_shadow_top = 0x7f050139;
	
	public static final int weibosdk_empty_failed = 0x7f05013a;
	
	
    }

    public static final class id {
        private id() {}

	public static final int flingRemove = 0x7f060075;
	
	public static final int onDown = 0x7f0600c8;
	
	public static final int onLongPress = 0x7f0600c9;
	
	public static final int onMove = 0x7f0600ca;
	public static final int clickRemove = 0x7f060042;
	
	public static final int tc_webview = 0x7f060180;
	
	public static final int tc_webview_bad_net = 0x7f060181;
	
	public static final int tc_webview_bad_net_refresh = 0x7f060182;
	
	public static final int tc_webview_loading = 0x7f060183;
	
	public static final int tc_weixin_app_logo = 0x7f060184;
	
	public static final int tc_weixin_close = 0x7f060185;
	
	public static final int tc_weixin_login_btn = 0x7f060186;
		
	
	public static final int tc_date_picker_day_count = 0x7f06016a;
	
	public static final int tc_date_picker_date = 0x7f060169;
		
	public static final int tc_date_picker_cancel = 0x7f060168;
	public static final int tc_date_picker_sure = 0x7f06016e;
	public static final int tc_slide_fragment_behind_container = 0x7f06017f;
				
	public static final int tc_date_picker_list_date = 0x7f06016b;
	public static final int tc_date_picker_list_item_text = 0x7f06016d;
	public static final int tc_date_picker_list_day_count = 0x7f06016c;
	
	public static final int tc_action_bar_right_progressbar = 0x7f060163;
	public static final int tc_action_bar_title = 0x7f060167;
	
	
	
	public static final int tc_action_bar_statusbar_placeholder = 0x7f060166;
	
	public static final int tc_action_bar_left = 0x7f06015a;
	public static final int tc_action_bar_left_text = 0x7f06015e;
	public static final int tc_action_bar_left_msg_tip = 0x7f06015c;
	public static final int tc_action_bar_right_text = 0x7f060165;
	public static final int tc_action_bar_right_msg_tip = 0x7f060162;
	
	public static final int tc_slide_fragment_above_container = 0x7f06017e;
	public static final int tc_action_bar_left_second_btn = 0x7f06015d;
	public static final int tc_action_bar_right_second_btn = 0x7f060164;
	public static final int tc_action_bar = 0x7f060159;
	public static final int tc_action_bar_right_btn = 0x7f060161;
	public static final int tc_action_bar_left_btn = 0x7f06015b;
	
	public static final int tc_action_bar_middle_container = 0x7f06015f;
	public static final int tc_action_bar_right = 0x7f060160;
    
	public static final int tc_share_dialog_qq = 0x7f060172;
	public  static final int tc_share_dialog_mail = 0x7f060170;
	public static final int tc_share_dialog_weixin_timeline = 0x7f060178;
	
    	public static final int tc_share_dialog_weixin = 0x7f060176;
	   
	public static final int tc_share_dialog_sina = 0x7f060173;
	
	
	
	public static final int tc_share_dialog_cancel = 0x7f06016f;
	
	public static final int tc_share_dialog_weixin_cell = 0x7f060177;
	
	public static final int tc_share_dialog_message = 0x7f060171;
	
	public static final int tc_share_dialog_tencent = 0x7f060174;
	
	public static final int tc_share_dialog_weixin_timeline_cell = 0x7f060179;
	
	
	public static final int tc_share_dialog_tencent_cell = 0x7f060175;
	
	public static final int tc_simple_container = 0x7f06017a;
	
	public static final int tc_simple_listview = 0x7f06017b;
	
	public static final int tc_simple_listview_layout = 0x7f06017c;
	
	public static final int tc_simple_webview_layout = 0x7f06017d;
    }
}
