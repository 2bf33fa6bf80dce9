package com.fenlenia.dgj.activity;

public final class R {

    public static final class string {
        public static final int xml_parser_failed=2131230721;
        public static final int socket_exception_error=2131230727;
        public static final int yangshengqi=2131231003;
        public static final int yijiankaisuo=2131230842;
        public static final int voice_call=2131230981;
        public static final int video=2131230979;
        public static final int user_name=2131231040;
        public static final int user_dlete=2131231124;
        public static final int unrecoverable_error=2131231225;
        public static final int unregister=2131230839;
        public static final int voice=2131231000;
        public static final int unable_to_get_loaction=2131231077;
        public static final int unable_to_connect=2131231049;
        public static final int text_ack_msg=2131230937;
        public static final int text_delivered_msg=2131230938;
        public static final int timeout=2131231219;
        public static final int time_error=2131230772;
        public static final int the_house=2131230840;
        public static final int tb_munion_tip_download_prefix=2131231217;
        public static final int sure_to_empty_this=2131231116;
        public static final int the_current_group=2131231091;
        public static final int the_current_network=2131231141;
        public static final int sure=2131230732;
        public static final int tv_save = 2131230805;
        public static final int tv_newuser = 2131230802;
        public static final int tv_login = 2131230799;
        public static final int tv_firstPage = 2131230800;
        public static final int tv_reg = 2131230801;
        public static final int tv_userName = 2131230808;
        public static final int tv_password = 2131230809;
        public static final int tv_setpwd = 2131230816;
        public static final int save_new_nickname = 2131231010;
        public static final int tv_name = 2131230820;
        public static final int tv_mibao = 2131230821;
        public static final int tv_mibaodaan = 2131230822;
        public static final int tv_conPwd = 2131230823;
        public static final int tv_requestSQ = 2131230824;
        public static final int tv_personInfo = 2131230825;
        public static final int tv_masterRZ = 2131230826;
        public static final int tv_accredit = 2131230827;
        public static final int tv_YZM = 2131230828;
        public static final int tv_auth = 2131230829;
        public static final int tv_back = 2131230830;
        public static final int tv_pingjia = 2131230831;
        public static final int tv_choosecell = 2131230832;
        public static final int tv_lastStep = 2131230833;
        public static final int update_contact_list_failed = 2131231197;
        public static final int update_black_list_failed = 2131231198;
        public static final int update_groups_failed = 2131231199;
        public static final int tv_apply = 2131230806;
        public static final int tv_nextstep = 2131230807;
        public static final int tv_change = 2131230804;
        public static final int tv_commit = 2131230803;
        public static final int setting = 2131231007;
        public static final int sd_card_does_not_exist = 2131231079;
        public static final int search = 2131231015;
        public static final int search_header = 2131230986;
        public static final int search_new = 2131231189;
        public static final int search_pubic_group = 2131231206;
        public static final int searching = 2131231213;
        public static final int select = 2131230744;
        public static final int select_contacts = 2131230989;
        public static final int send_fail = 2131230954;
        public static final int send_failure_please = 2131231087;
        public static final int send_successful = 2131231060;
        public static final int send_the_request_is = 2131231126;
        public static final int session = 2131231005;
        public static final int set = 2131230837;
        public static final int setpwd = 2131230817;
        public static final int shake = 2131231001;
        public static final int shangquan = 2131230845;
        public static final int share = 2131230745;
        public static final int sharing = 2131230746;
        public static final int shequfuwu = 2131230844;
        public static final int sinalogin_check_account = 2131230773;
        public static final int sinalogin_check_pass = 2131230774;
        public static final int sinalogin_check_server = 2131230775;
        public static final int soft_name = 2131230792;
        public static final int sp_time = 2131231226;
        public static final int sq = 2131230856;
        public static final int sqcx = 2131230857;
        public static final int sqxx = 2131230853;
        public static final int submit_report = 2131230736;
        public static final int temporary_does_not = 2131231129;
        public static final int title = 2131230896;
        public static final int title_activity_MyNoticeActivity = 2131230895;
        public static final int title_activity_acc_message = 2131230914;
        public static final int title_activity_accredit = 2131230932;
        public static final int title_activity_apply_auth = 2131230902;
        public static final int title_activity_bill_detail = 2131230910;
        public static final int title_activity_bill_list = 2131230927;
        public static final int title_activity_bxshen_qing = 2131230876;
        public static final int title_activity_cell_list = 2131230933;
        public static final int title_activity_change_house = 2131230904;
        public static final int title_activity_chat = 2131230901;
        public static final int title_activity_choose_cell = 2131230913;
        public static final int title_activity_community = 2131230880;
        public static final int title_activity_community_life = 2131230921;
        public static final int title_activity_evaluate_detail = 2131230912;
        public static final int title_activity_for_pwd_mi_bao = 2131230889;
        public static final int title_activity_forget_pwd = 2131230877;
        public static final int title_activity_friend = 2131230879;
        public static final int title_activity_get_address_info = 2131230905;
        public static final int title_activity_guideViewActivity = 2131230881;
        public static final int title_activity_home = 2131230873;
        public static final int title_activity_host_accredit = 2131230894;
        public static final int title_activity_load_auth_house = 2131230911;
        public static final int title_activity_login = 2131230795;
        public static final int title_activity_lord_auth = 2131230903;
        public static final int title_activity_main_page = 2131230926;
        public static final int title_activity_main_top_menu = 2131230882;
        public static final int title_activity_message = 2131230929;
        public static final int title_activity_message_detail = 2131230909;
        public static final int title_activity_message_detail2 = 2131230930;
        public static final int title_activity_modify_address = 2131230892;
        public static final int title_activity_modify_fankui = 2131230891;
        public static final int title_activity_modify_phone = 2131230920;
        public static final int title_activity_modify_pwd = 2131230884;
        public static final int title_activity_modify_real_name = 2131230915;
        public static final int title_activity_modify_signature = 2131230893;
        public static final int title_activity_modify_time = 2131230916;
        public static final int title_activity_music_play = 2131230917;
        public static final int title_activity_mycenter = 2131230874;
        public static final int title_activity_nick_name = 2131230888;
        public static final int title_activity_open_lock = 2131230936;
        public static final int title_activity_popwindow_left = 2131230935;
        public static final int title_activity_reg = 2131230872;
        public static final int title_activity_reg_house = 2131230928;
        public static final int title_activity_reg_suc = 2131230887;
        public static final int title_activity_repair = 2131230931;
        public static final int title_activity_repair_detail = 2131230906;
        public static final int title_activity_repair_evaluate = 2131230907;
        public static final int title_activity_seach_cell = 2131230908;
        public static final int title_activity_service = 2131230925;
        public static final int title_activity_set_new_pwd = 2131230890;
        public static final int title_activity_shopping = 2131230923;
        public static final int title_activity_smart_home = 2131230922;
        public static final int title_activity_sound_player = 2131230918;
        public static final int title_activity_sqxx = 2131230886;
        public static final int title_activity_test = 2131230875;
        public static final int title_activity_unlock = 2131230924;
        public static final int title_activity_user_info = 2131230883;
        public static final int title_activity_video_play = 2131230919;
        public static final int title_activity_view_pager = 2131230934;
        public static final int title_activity_welcome = 2131230878;
        public static final int title_activity_wybx = 2131230885;
        public static final int tv_acctime_ps = 2131231222;
        public static final int tv_address = 2131230865;
        public static final int tv_edit_realname = 2131230863;
        public static final int tv_edit_signature = 2131230864;
        public static final int tv_edit_userinfo = 2131230862;
        public static final int tv_nickName_ps = 2131231218;
        public static final int tv_pwd = 2131230814;
        public static final int tv_signature_ps = 2131231221;
        public static final int umeng_common_action_cancel = 2131231241;
        public static final int umeng_common_action_continue = 2131231240;
        public static final int umeng_common_action_info_exist = 2131231237;
        public static final int umeng_common_action_pause = 2131231239;
        public static final int umeng_common_download_failed = 2131231247;
        public static final int umeng_common_download_finish = 2131231248;
        public static final int umeng_common_download_notification_prefix = 2131231242;
        public static final int umeng_common_icon = 2131231251;
        public static final int umeng_common_info_interrupt = 2131231238;
        public static final int umeng_common_network_break_alert = 2131231246;
        public static final int umeng_common_patch_finish = 2131231249;
        public static final int umeng_common_pause_notification_prefix = 2131231243;
        public static final int umeng_common_silent_download_finish = 2131231250;
        public static final int umeng_common_start_download_notification = 2131231244;
        public static final int umeng_common_start_patch_notification = 2131231245;
        public static final int umeng_fb_back = 2131231253;
        public static final int umeng_fb_change_contact_title = 2131231256;
        public static final int umeng_fb_contact_email = 2131231270;
        public static final int umeng_fb_contact_info = 2131231257;
        public static final int umeng_fb_contact_info_hint = 2131231252;
        public static final int umeng_fb_contact_key_email = 2131231276;
        public static final int umeng_fb_contact_key_other = 2131231278;
        public static final int umeng_fb_contact_key_phone = 2131231277;
        public static final int umeng_fb_contact_key_qq = 2131231275;
        public static final int umeng_fb_contact_other = 2131231272;
        public static final int umeng_fb_contact_phone = 2131231271;
        public static final int umeng_fb_contact_qq = 2131231269;
        public static final int umeng_fb_contact_save = 2131231264;
        public static final int umeng_fb_count_down = 2131231284;
        public static final int umeng_fb_feedback = 2131231263;
        public static final int umeng_fb_no_record_permission = 2131231286;
        public static final int umeng_fb_notification_content_formatter_multiple_msg = 2131231262;
        public static final int umeng_fb_notification_content_formatter_single_msg = 2131231261;
        public static final int umeng_fb_notification_ticker_text = 2131231260;
        public static final int umeng_fb_please_select_picture = 2131231287;
        public static final int umeng_fb_press_speech = 2131231279;
        public static final int umeng_fb_questions_anwser = 2131231289;
        public static final int umeng_fb_questions_question = 2131231288;
        public static final int umeng_fb_record_fail = 2131231285;
        public static final int umeng_fb_record_time_short = 2131231283;
        public static final int umeng_fb_release_cancel = 2131231281;
        public static final int umeng_fb_release_send = 2131231280;
        public static final int umeng_fb_reply_content_default = 2131231259;
        public static final int umeng_fb_send = 2131231258;
        public static final int umeng_fb_send_fail = 2131231273;
        public static final int umeng_fb_sending = 2131231274;
        public static final int umeng_fb_slide_up_cancel = 2131231282;
        public static final int umeng_fb_time_minutes_ago = 2131231266;
        public static final int umeng_fb_time_pre_year_format = 2131231268;
        public static final int umeng_fb_time_right_now = 2131231265;
        public static final int umeng_fb_time_this_year_format = 2131231267;
        public static final int umeng_fb_title = 2131231254;
        public static final int umeng_fb_write_contact_title = 2131231255;
        public static final int update_black_list = 2131231195;
        public static final int update_contact_list = 2131231194;
        public static final int update_desc = 2131230776;
        public static final int update_groups = 2131231196;
        public static final int updated_at = 2131230770;
        public static final int updated_just_now = 2131230771;
        public static final int user_card = 2131230951;
        public static final int user_dleteOK = 2131231062;
        public static final int wybx = 2131230847;
        public static final int xmpp_host = 2131230870;
        public static final int xmpp_service_name = 2131230871;
        public static final int you_are_group = 2131231090;
        public static final int yzsq = 2131230859;
        public static final int zdxx = 2131230858;
        public static final int zhinengjiaju = 2131230843;
    }

    public static final class style {

        public static final int ActionBarTabStyle_Myactionbar = 2131492908;
        public static final int ActionBar_Solid_Myactionbar = 2131492904;
        public static final int ActionBar_Transparent_Myactionbar = 2131492905;
        public static final int ActionButton_CloseMode_Myactionbar = 2131492911;
        public static final int Activity_Theme = 2131492935;
        public static final int AnimActivity = 2131492936;
        public static final int AnimBottom = 2131492917;
        public static final int AnimHead = 2131492934;
        public static final int AnimTop2 = 2131492899;
        public static final int AnimationFade = 2131492919;
        public static final int AnimationPreview = 2131492932;
        public static final int AppBaseTheme = 2131492864;
        public static final int AppTheme = 2131492865;
        public static final int CustomCheckboxTheme = 2131492900;
        public static final int CustomDialog = 2131492896;
        public static final int CustomProgressDialog = 2131492897;
        public static final int CustomTabTextStyle = 2131492903;
        public static final int DropDownListView_Myactionbar = 2131492907;
        public static final int DropDownNav_Myactionbar = 2131492909;
        public static final int ImageScale = 2131492933;
        public static final int ImageloadingDialogStyle = 2131492931;
        public static final int Linearlayout_Style = 2131492916;
        public static final int MyActionBar = 2131492913;
        public static final int MyDialogStyle = 2131492928;
        public static final int MyDialogStyleTop = 2131492898;
        public static final int PopupAnimation = 2131492918;
        public static final int PopupMenu_Myactionbar = 2131492906;
        public static final int ProgressBar_Myactionbar = 2131492910;
        public static final int TextAppearance_Holo_Widget_ActionBar_Title_Own = 2131492914;
        public static final int Theme_Myactionbar = 2131492901;
        public static final int Theme_Myactionbar_Widget = 2131492912;
        public static final int TitleBackground = 2131492895;
        public static final int Transparent = 2131492920;
        public static final int activity_dialog = 2131492921;
        public static final int basePageColor = 2131492881;
        public static final int blend_theme_dialog = 2131492892;
        public static final int buttonStyle = 2131492884;
        public static final int cell_name_bg = 2131492869;
        public static final int chat_content_date_style = 2131492925;
        public static final int chat_text_date_style = 2131492924;
        public static final int chat_text_name_style = 2131492923;
        public static final int checkbox_style = 2131492883;
        public static final int customProgressBar = 2131492930;
        public static final int devide_line_eee = 2131492922;
        public static final int editStyle = 2131492879;
        public static final int head_style = 2131492868;
        public static final int hintStyle = 2131492894;
        public static final int horizontal_slide = 2131492926;
        public static final int houseTestStyle = 2131492888;
        public static final int inputStyle = 2131492890;
        public static final int login_button_style = 2131492886;
        public static final int login_button_style1 = 2131492887;
        public static final int menu_style = 2131492875;
        public static final int messageStyle = 2131492880;
        public static final int mutiInputStyle = 2131492915;
        public static final int mydialogstyle = 2131492867;
        public static final int navigation_bottom_radio = 2131492929;
        public static final int nornal_style = 2131492927;
        public static final int process_bar_style = 2131492902;
        public static final int roomRatingBar = 2131492874;
        public static final int room_background = 2131492889;
        public static final int spinner_style = 2131492885;
        public static final int startTheme = 2131492866;
        public static final int testStyle = 2131492876;
        public static final int textStyle_white = 2131492878;
        public static final int text_contentStyle = 2131492891;
        public static final int text_contentStyle2 = 2131492893;
        public static final int text_door_style = 2131492871;
        public static final int text_head_style_blue = 2131492870;
        public static final int text_head_style_white = 2131492873;
        public static final int text_room_name = 2131492872;
        public static final int text_title = 2131492877;
        public static final int umeng_fb_image_dialog_anim = 2131492938;
        public static final int umeng_fb_speech_dialog_style = 2131492937;
        public static final int whitebg = 2131492882;
    }

    public static final class styleable {

        public static final int [] JazzyViewPager = {
            2130771982, 2130771983, 2130771984, 2130771985
        };

        public static final int[] SlidingMenu = {
            2130771970
        };

        public static final int JazzyViewPager_outlineEnabled = 2;

        public static final int SlidingMenu_rightPadding = 0;

        public static final int JazzyViewPager_fadeEnabled = 1;

        public static final int JazzyViewPager_outlineColor = 3;

        public static final int JazzyViewPager_style = 0;

    	public static final int refreshableView_interceptAllMoveEvents = 0;
    	public static final int []refreshableView = {
    		2130771993
    	};

        public static final int CustomImageView_type = 1;
        public static final int CustomImageView_src = 2;
    	public static final int CustomImageView_borderRadius = 0;
        public static final int[] CustomImageView = {
            2130771971, 2130771972, 2130771973
        };

        public static final int CircleImageView_border_width = 0;
        public static final int CircleImageView_border_color = 1;
        public static final int[] CircleImageView = {
            2130771968, 2130771969
        };

        public static final int Carousel_Items = 3;
        public static final int Carousel_Names = 8;
        public static final int Carousel_SelectedItem = 4;
        public static final int Carousel_UseReflection = 2;
        public static final int Carousel_android_animationDuration = 1;
        public static final int Carousel_android_gravity = 0;
        public static final int Carousel_maxQuantity = 7;
        public static final int Carousel_maxTheta = 5;
        public static final int Carousel_minQuantity = 6;
        public static final int[] Carousel = {
            16842927, 16843026, 2130771986, 2130771987, 2130771988, 2130771989,
            2130771990, 2130771991, 2130771992
        };

        public static final int TitleIndicator_clipPadding = 1;
        public static final int TitleIndicator_footerColor = 6;
        public static final int TitleIndicator_footerLineHeight = 5;
        public static final int TitleIndicator_footerTriangleHeight = 7;
        public static final int TitleIndicator_textColor = 2;
        public static final int TitleIndicator_textSizeNormal = 3;
        public static final int TitleIndicator_textSizeSelected = 4;
        public static final int TitleIndicator_titlePadding = 0;
        public static final int[] TitleIndicator = {
            2130771974, 2130771975, 2130771976, 2130771977, 2130771978,
            2130771979, 2130771980, 2130771981
        };
    }
}
